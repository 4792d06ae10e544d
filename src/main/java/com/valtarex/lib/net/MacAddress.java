package com.valtarex.lib.net;

/**
 * A 48-bit Ethernet MAC address, the type of AidpDiscoverInfo.getMacAddress().
 */
public final class MacAddress
{
}
