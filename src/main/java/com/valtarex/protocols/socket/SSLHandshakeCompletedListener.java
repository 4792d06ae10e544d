package com.valtarex.protocols.socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * A HandshakeCompletedListener to detect when an SSL handshake is completed.
 */
public class SSLHandshakeCompletedListener implements
                HandshakeCompletedListener {
    boolean completed = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent e) {
        setCompleted(true);
    }

    synchronized void setCompleted(boolean complete) {
        completed = complete;
    }

    /**
     * @return true if the SSL handshake is completed, false otherwise.
     */
    public synchronized boolean isHandshakeCompleted() {
        return completed;
    }
}
