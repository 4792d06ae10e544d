// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Only the type is used; nothing is handed on.
package com.mindbright.jca.security;

/** A public key, as the SSH transport hands it to its event handler. */
public interface PublicKey {
}
