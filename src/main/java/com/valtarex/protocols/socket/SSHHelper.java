/*
 * Connects to an SSH server and runs the SSH2 key exchange just far enough to capture the server's
 * RSA public key. It then wraps that key in an X509 certificate built with the local private key
 * from PKIHelper. The main method builds transport preferences with buildSshProperties and seeds
 * the shared static generator with initSecureRandom before it opens the socket. A
 * HelperSSH2TransportEventAdapter attached to the transport yields the key after the exchange
 * completes. Every property key, value, log text and algorithm name comes from the strings table,
 * which decodeString(xorChars(...)) builds at class load.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.mindbright.jca.security.SecureRandom;
import com.mindbright.jca.security.interfaces.RSAPublicKey;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.RandomSeed;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

public class SSHHelper
{
    /**
     * Created on first use by getRandomSeed and then reused by every later call in this class.
     */
    public static RandomSeed m_randomSeed = null;
    /**
     * Created by the first initSecureRandom call and reseeded by each later one; the same instance
     * is passed to every SSH2Transport this class builds.
     */
    public static SecureRandomAndPad m_secureRandom = null;

    /**
     * Returns the certificate, or null when connecting or the exchange fails. The hostname is what
     * gets connected to; ipAddress only appears in log text and in the certificate name
     * strings[78] + ipAddress.
     */
    public static X509Certificate getSshServerPubKeyCertificate(String ipAddress, String hostname, int port){
        X509Certificate cert = null;
        SSH2Transport transport = null;
        Socket sshSocket = null;
        try {
            Properties props = buildSshProperties(hostname);
            SSH2Preferences prefs = new SSH2Preferences(props);

            // Must run before the transport is constructed, because m_secureRandom is still null
            // on the very first call until this creates it.
            initSecureRandom();

            Trace.logFine(strings[92], strings[81] +
                            ipAddress + strings[88] + 
                            hostname + "" + 
                            port);

            // The port is used as given; an unreachable host throws IOException here, which the
            // outer catch logs, leaving cert null.
            sshSocket = new Socket(hostname, port);
            transport = new SSH2Transport(sshSocket, prefs, m_secureRandom);
            Trace.logFine(strings[89], strings[93] +
                            ipAddress);

            // The server key is exchanged in plain text, but the transport.boot command initiates
            // the key exchange algorithm. The HelperSSH2TransportEventAdapter retrieves the public key
            // during this process. 
            HelperSSH2TransportEventAdapter adapter = new HelperSSH2TransportEventAdapter();
            transport.setEventHandler(adapter);
            
            try {
                Trace.logFine(strings[97], strings[84]);
                transport.boot();
                
                Trace.logFine(strings[79], strings[94]);
                
               // The public key is read only after this call returns, so the adapter is queried
               // once the exchange has run.
               transport.waitForKEXComplete();
                
                // The cast assumes an RSA host key; a key of another type throws
                // ClassCastException, and a null key makes getModulus throw. The catch below logs
                // both, and cert stays null.
                RSAPublicKey pk = (RSAPublicKey)adapter.getPublicKey();

                // Convert the SSH library's public key into a JCA public key for the PKI code
                RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(pk.getModulus(), pk.getPublicExponent());
                
                // The algorithm name comes from the strings table; it has to accept an
                // RSAPublicKeySpec, otherwise generatePublic throws into the catch below.
                KeyFactory keyFactory = KeyFactory.getInstance(strings[71]);
                PublicKey pubkey = keyFactory.generatePublic(rsaPublicKeySpec);
                
                // extract our private key that we will need to make the cert
                KeyPair kp = PKIHelper.getKeyPair();
                // Pairs the server's public key with the local private key, so generateCertificate
                // receives the server key together with the locally held private key.
                KeyPair pair = new KeyPair(pubkey,kp.getPrivate());
                cert = PKIHelper.generateCertificate(strings[78] + ipAddress, pair);
                
                Trace.logFine(strings[96], strings[76]);
                
            } catch( Exception e) {
                Trace.logError(strings[86], strings[85] + ipAddress + strings[95] +
                                e.getMessage(), e);
            }
        }
        catch (IOException e) {
            // Reached for IOExceptions raised before the inner block, from the Socket or
            // SSH2Transport constructors.
            Trace.logError(strings[73], strings[80] + e.getMessage(), e);
            
        }
        finally {
            // Once a transport exists, normalDisconnect alone ends the session; the raw socket is
            // closed directly only when the transport was never built.
            try {
                if (transport != null) {
                    transport.normalDisconnect(strings[77]);
                }
                else if (sshSocket != null) {
                    sshSocket.close();
                }
            }
            catch (IOException e1) {
                Trace.logError(strings[90], strings[72] + e1.getMessage(), e1);
                
            }
        }
        
        return cert;
    }
    /**
     * Every entry is a fixed key/value pair from the strings table, except the hostname, the SSH2
     * package version and the entry added only when tracing is on. All entries come from the
     * strings table, so the settings cannot be read from the code.
     */
    private static Properties buildSshProperties(String hostname) {
        Properties props = new Properties();

        props.put(strings[4], strings[49]);
        props.put(strings[31], strings[29]);
        props.put(strings[1], strings[25]);
        props.put(strings[42], strings[7]);
        props.put(strings[39], strings[5]);
        props.put(strings[58], strings[28]);
        props.put(strings[64], strings[12]);
        props.put(strings[44], strings[21]);
        props.put(strings[26], "");
        props.put(strings[18], "");
        // The version string is computed by the SSH library from the given name, the numbers 1 and
        // 0, and one more table entry.
        props.put(strings[32], SSH2.getPackageVersion(
                        strings[65], 1, 0, strings[68]));
        props.put(strings[66], strings[23]);
        props.put(strings[59], hostname);
        props.put(strings[27], strings[61]);
        props.put(strings[52], strings[13]);
        props.put(strings[54], strings[2]);
        props.put(strings[48], strings[3]);
        props.put(strings[67], strings[0]);
        props.put(strings[20], strings[33]);
        props.put(strings[16], strings[14]);
        props.put(strings[6], strings[24]);
        props.put(strings[51], "");
        props.put(strings[36], strings[17]);
        props.put(strings[47], strings[11]);
        props.put(strings[46], strings[62]);
        props.put(strings[40], "");
        props.put(strings[34], "");
        props.put(strings[9], "");
        props.put(strings[55], strings[37]);
        props.put(strings[8], strings[41]);
        props.put(strings[10], strings[22]);
        props.put(strings[15], strings[60]);
        props.put(strings[38], strings[45]);
        props.put(strings[35], strings[57]);
        props.put(strings[43], "");
        props.put(strings[30], "");
        props.put(strings[50], strings[53]);
        props.put(strings[19], strings[56]);

        // Added only while tracing is enabled, so the transport's settings differ between traced
        // and untraced runs.
        if (Trace.isTraceEnabled()) {
            props.put(strings[63], "");
        }

        return props;
    }
    
    /**
     * The first call builds the generator from 20 seed bytes and reseeds it again only when
     * SSLHelper.flowFlag is set. Each later call reseeds it from the available entropy, capped at
     * 20 bytes. Every call ends by resetting the pad seed.
     */
    private static void initSecureRandom() {

        RandomSeed randomSeed = getRandomSeed();        
        if (m_secureRandom == null) {
            byte[] bytes = randomSeed.getBytesBlocking(20, false); 
            m_secureRandom = new SecureRandomAndPad(new SecureRandom(bytes));

            if (SSLHelper.flowFlag) {
                // Available bits are turned into whole bytes and capped at 20: 96 bits gives 12
                // bytes, 400 bits gives 50 and is cut to 20, and fewer than 8 bits gives 0.
                int size = randomSeed.getAvailableBits() / 8;
                m_secureRandom.setSeed(randomSeed.getBytesBlocking(size > 20 ? 20 : size));
            }
        }
        else {
            int size = randomSeed.getAvailableBits() / 8;
            m_secureRandom.setSeed(randomSeed.getBytesBlocking(size > 20 ? 20 : size));
        }
        // Runs on every call, after either branch.
        m_secureRandom.setPadSeed(randomSeed.getBytes(20));
    }
    
    private static RandomSeed getRandomSeed() {
        if (m_randomSeed == null) {
            m_randomSeed = new RandomSeed(strings[70], strings[69]);
        }
        return m_randomSeed;
    }
    /**
     * Fourteen rows of seven give 98 entries, indexed 0 to 97. The array is filled when the class
     * initialises, after the two static fields above, so it is ready before any method runs.
     */
    private static final String[] strings = new String[] {
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
    };
    
    /**
     * Only a one-character string is altered, by XOR with 0x5a. Longer or empty strings pass
     * through unchanged, and the returned array is then overwritten in place by decodeString.
     */
    private static char[] xorChars(String s)
    {
        char[] chars = s.toCharArray();
        int len = chars.length;
        
        if (len == 1)
        {
            chars[0] = (char) (chars[0] ^ 0x5a);
        }
        
        return chars;
    }

    /**
     * XORs each character with a key picked by its index mod 5, cycling through 75, 0x49, 'T',
     * 0x1A and 'Z'. Index 7, for example, uses key slot 2 ('T'). Interning makes equal results
     * share one String instance.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0, y = chars.length; i < y; i++)
        {
            chars[i] = (char) ((int) chars[i] ^ (int) ((i % 5 == 0) ? 75
                    : ((i % 5 == 1) ? 0x49
                            : ((i % 5 == 2) ? (byte) 'T' : ((i % 5 == 3) ? 0x1A
                                    : (byte) 'Z')))));
            
        }
        
        return new String(chars).intern();
    }
}
