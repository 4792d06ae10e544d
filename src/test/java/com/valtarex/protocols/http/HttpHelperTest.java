/*
 * Checks that httpPing returns true for a loopback server that answers and false for a port nobody
 * listens on.
 */
package com.valtarex.protocols.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpHelperTest
{
    @Test
    void pingAnswersWhetherAServerListens() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A response length of -1 tells HttpServer there is no body, so the reply is just the
            // 200 status.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try
        {
            assertTrue(HttpHelper.httpPing("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        }
        finally
        {
            server.stop(0);
        }

        // Binding port 0 and closing at once gives a port that was free a moment ago and now
        // refuses connects.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertFalse(HttpHelper.httpPing("http://127.0.0.1:" + closed.getLocalPort() + "/"));
    }
}
