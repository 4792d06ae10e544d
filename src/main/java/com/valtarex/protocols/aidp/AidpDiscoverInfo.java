package com.valtarex.protocols.aidp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.snmp.AsnObject;

/**
 * This class holds the information received in an AIDP Discover Reply message.
 *
 */
public class AidpDiscoverInfo {
    /** Static IPV4 Address Supported IP Mode MASK  */
    public static final int MODE_STATIC_IPV4 = 0x01;

    /** Dynamic IPV4 Address Supported IP Mode MASK  */
    public static final int MODE_DYNAMIC_IPV4 = 0x02;

    /** Static IPV6 Address Supported IP Mode MASK  */
    public static final int MODE_STATIC_IPV6= 0x04;

    /** Dynamic IPV6 Address Supported IP Mode MASK  */
    public static final int MODE_DYNAMIC_IPV6= 0x08;

    /** Number of objects built with the full constructor while counting is enabled */
    public static int constructionCount;

    /** interface device model */
    private int model;

    /** interface MAC address */
    MacAddress macAddress;

    /** interface IP address */
    IpAddress ipAddress;

    /** interface IP subnetMask */
    IpAddress subnetMask;

    /** interface Gateway address */
    IpAddress gateway;

    /** interface hostname */
    String hostname = "";

    /** interface supported modes */
    int supportedModes = AidpDiscoverInfo.MODE_STATIC_IPV4;

    /** interface network prefix length */
    int networkPrefixLength = 64;

    /**
     * A constructor that takes in the information from an AIDP Discover Reply Packet.
     *
     * @param macAddress the MAC address of the interface
     * @param ipAddress the current IP address of the interface
     * @param subnetMask the current subnet mask of the interface
     * @param gateway the current gateway of the interface
     */
    public AidpDiscoverInfo(int model, MacAddress macAddress, IpAddress ipAddress, IpAddress subnetMask, IpAddress gateway)
    {
        this.model = model;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
    }

    /**
     * A constructor that takes in the information from an AIDP Discover Reply Packet.
     *
     * @param macAddress the MAC address of the interface
     * @param ipAddress the current IP address of the interface
     * @param subnetMask the current subnet mask of the interface
     * @param gateway the current gateway of the interface
     * @param hostname the current hostname of the interface
     * @param networkPrefixLength the IP neteork prefix length used for CIDR
     * @param supportedModes the list of supported modes assembled into a single integer using the MODE_MASK constants.
     */
    public AidpDiscoverInfo(int model, MacAddress macAddress, IpAddress ipAddress, IpAddress subnetMask, IpAddress gateway,
            String hostname, int networkPrefixLength, int supportedModes)
    {
        this.model = model;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
        this.hostname = hostname;
        this.supportedModes = supportedModes;
        this.networkPrefixLength = networkPrefixLength;
        if(AsnObject.countFlag != 0)
            constructionCount++;
    }

    /**
     * Get the model value from the discover info.
     *
     * @return the integer value of the model
     */
    public int getModel()
    {
        return model;

    }
    /**
     * Get the mac address from the discover info.
     *
     * @return the mac address
     */
    public MacAddress getMacAddress()
    {
        return macAddress;

    }

    /**
     * Gets the ip address of the interface.
     *
     * @return the ip address of the interface
     */
    public IpAddress getIpAddress()
    {
        return ipAddress;
    }

    /**
     * Get the subnetMask value from the discover info.
     *
     * @return the ip subnet mask
     */
    public IpAddress getSubnetMask()
    {
        return subnetMask;

    }

    /**
     * Get the gateway value from the discover info.
     *
     * @return the gateway address
     */
    public IpAddress getGateway()
    {
        return gateway;
    }

    /**
     * Get the hostname from the discover info.
     *
     * @return the hostname
     */
    public String getHostname()
    {
        return hostname;

    }

    /**
     * Get the supportedModes value from the discover reply info.
     *
     * @return the supportedModes bit map
     */
    public int getSupportedModes()
    {
        return supportedModes;
    }

    /**
     * Returns true if the interface supports static IPV4.
     *
     * @return supported modes field as a boolean
     */
    public boolean isStaticIpv4Supported() {
        return (supportedModes & MODE_STATIC_IPV4) == MODE_STATIC_IPV4;
    }

    /**
     * Returns true if the interface supports dynamic IPV4.
     *
     * @return supported modes field as a boolean
     */
    public boolean isDyanmicIpv4Supported() {
        return (supportedModes & MODE_DYNAMIC_IPV4) == MODE_DYNAMIC_IPV4;
    }

    /**
     * Returns true if the interface supports static IPV6.
     *
     * @return supported modes field as a boolean
     */
    public boolean isStaticIpv6Supported() {
        return (supportedModes & MODE_STATIC_IPV6) == MODE_STATIC_IPV6;
    }

    /**
     * Returns true if the interface supports dynamic IPV6.
     *
     * @return supported modes field as a boolean
     */
    public boolean isDyanmicIpv6Supported() {
        return (supportedModes & MODE_DYNAMIC_IPV6) == MODE_DYNAMIC_IPV6;
    }

    /**
     * set the IP network prefix length (in bits)
     *
     * @param prefixLength the prefix length in bits
     */
    public void setNetworkPrefixLength(int prefixLength) {
        networkPrefixLength = prefixLength;
    }
    /**
     * get the IP network prefix length (in bits)
     *
     * @return the prefix length in bits
     */
    public int getNetworkPrefixLength() {
        return networkPrefixLength;
    }

 }
