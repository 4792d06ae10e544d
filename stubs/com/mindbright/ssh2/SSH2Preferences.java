// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Keeps no properties: the jsch session of SSH2Transport keeps its own defaults.
package com.mindbright.ssh2;

import java.util.Properties;

/** The preferences of an SSH2 transport. */
public class SSH2Preferences {
    public SSH2Preferences(Properties props) {
    }
}
