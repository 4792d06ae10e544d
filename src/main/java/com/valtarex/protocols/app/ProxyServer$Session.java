package com.valtarex.protocols.app;

public class ProxyServer$Session
{
    private long id;
    private long expiry;
    private String host;
    private int port;

    final ProxyServer server;

    private ProxyServer$Session(ProxyServer _server, long _id, String _host, int _port)
    {
        super();
        server = _server;
        expiry = System.currentTimeMillis() + 3600000; // 1 hour
        id = _id;
        host = _host;
        port = _port;
    }

    public long getId()
    {
        return id;
    }

    public int getPort()
    {
        return port;
    }

    public String getHost()
    {
        return host;
    }

    public boolean isExpired()
    {
        return (expiry < System.currentTimeMillis());
    }

}
