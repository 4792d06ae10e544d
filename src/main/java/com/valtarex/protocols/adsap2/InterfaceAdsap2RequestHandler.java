package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * Serves the requests that an Adsap2Server receives from its clients.
 */
public interface InterfaceAdsap2RequestHandler
{
    /**
     * Returns the certificates trusted for clients connecting from the given peer.
     *
     * @param clientPeerId the address of the client
     */
    public X509Certificate[] getCertificates(String clientPeerId);

    /**
     * Called when the server has stopped.
     */
    public void serverStopped();

    /**
     * Processes a request received from a client and returns the reply to send back.
     *
     * @param clientPeerId the address of the client
     * @param requestMessage the request received
     */
    public Adsap2Message handleRequest(String clientPeerId, Adsap2Message requestMessage)
        throws ExceptionRequestFailed, ExceptionNotSupported;
}
