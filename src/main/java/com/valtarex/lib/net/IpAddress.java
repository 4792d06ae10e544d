package com.valtarex.lib.net;

/**
 * An IP address (IPv4 or IPv6), the type of the AidpDiscoverInfo addresses.
 */
public final class IpAddress
{
}
