/*
 * Holds an address, a private key and two certificate chains, and serves as a pool key. equals
 * compares all four values, with arrays compared element by element, while hashCode uses only the
 * address. Since equal keys always share an address, the hash contract holds.
 */
package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * This class is used to hold objects that are needed for ADSAP2 equality checks,
 * as well as being used as a key to the connection pool.
 */
public class Adsap2Key {
	private String address = null;
	private PrivateKey privateKey = null;
	private X509Certificate clientCertificateChain[] = null;
	private X509Certificate trustedCertificateChain[] = null;

	public Adsap2Key(String address, PrivateKey privateKey, X509Certificate clientCertificateChain[], X509Certificate trustedCertificateChain[]) {
		this.address = address;
		this.privateKey = privateKey;
		this.clientCertificateChain = clientCertificateChain;
		this.trustedCertificateChain = trustedCertificateChain;
	}

	public Adsap2Key(String address, PrivateKey privateKey, X509Certificate clientCertificate, X509Certificate trustedCertificate) {
		// Each certificate is wrapped in a one-element array. A null certificate therefore becomes
		// {null}, which valuesEqual does not treat as equal to a null array.
		this(address, privateKey, new X509Certificate[] {clientCertificate}, new X509Certificate[] {trustedCertificate});
	}

	public String getAddress() {
		return address;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate[] getClientCertificateChain() {
		return clientCertificateChain;
	}

	public X509Certificate[] getTrustedCertificateChain() {
		return trustedCertificateChain;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when address is null.
		return address.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Adsap2Key)) {
			return false;
		}

		Adsap2Key key = (Adsap2Key) obj;

		return 
			valuesEqual(address, key.address) &&
			valuesEqual(privateKey, key.privateKey) &&
			valuesEqual(clientCertificateChain, key.clientCertificateChain) &&
			valuesEqual(trustedCertificateChain, key.trustedCertificateChain);
	}

	/**
	 * The comparison is null-safe: two nulls are equal, and one null is not. Arrays are compared
	 * with Arrays.equals using each element's equals, so two different arrays holding the same
	 * certificates are equal. Any other value uses its own equals.
	 */
	private boolean valuesEqual(Object value1, Object value2) {
		if (value1 == null) {
			return value2 == null;
		}

		if (value2 == null) {
			return false;
		}

		if ((value1 instanceof Object[]) && (value2 instanceof Object[])) {
			return Arrays.equals((Object[]) value1, (Object[]) value2);
		}

		return value1.equals(value2);
	}
}
