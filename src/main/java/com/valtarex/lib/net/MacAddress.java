package com.valtarex.lib.net;

/**
 * A 48-bit Ethernet MAC address, held as its bytes in network order.
 */
public final class MacAddress
{
    private final byte[] address;

    public MacAddress(byte[] address)
    {
        this.address = address.clone();
    }
}
