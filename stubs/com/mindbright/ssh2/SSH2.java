// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Only the version string helper.
package com.mindbright.ssh2;

/** SSH2 protocol helpers. */
public final class SSH2 {
    private SSH2() {
    }

    /** @return the version text of a package, e.g. for the SSH client version string */
    public static String getPackageVersion(String name, int major, int minor, String comment) {
        return name + " " + major + "." + minor + " " + comment;
    }
}
