// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Only the host key callback, called by SSH2Transport.
package com.mindbright.ssh2;

/** Receives the events of an SSH2 transport; accepts every host key unless overridden. */
public class SSH2TransportEventAdapter {
    /**
     * Called during key exchange with the server's host key.
     *
     * @return true to accept the host key
     */
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature signature) {
        return true;
    }
}
