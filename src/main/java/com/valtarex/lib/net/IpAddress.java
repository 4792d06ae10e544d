package com.valtarex.lib.net;

/**
 * An IP address (IPv4 or IPv6), held as its bytes in network order.
 */
public final class IpAddress
{
    private final byte[] address;

    public IpAddress(byte[] address)
    {
        this.address = address.clone();
    }
}
