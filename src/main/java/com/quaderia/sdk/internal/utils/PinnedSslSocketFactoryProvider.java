/*
 * Supplies an SSLSocketFactory whose TLS connections trust only one certificate authority,
 * embedded as PEM text. getSocketFactory builds the factory on first use and caches it.
 * createPinnedSocketFactory checks the text against a fixed byte length and MD5 digest, parses it,
 * and places it alone in an empty key store. It then builds a TLS context from trust managers over
 * that store, and every caught failure yields null instead of an exception.
 */
package com.quaderia.sdk.internal.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class PinnedSslSocketFactoryProvider {

	/**
	 * Shared cache guarded by the class lock. It stays null after a failed build, so each later
	 * call tries again.
	 */
	private static SSLSocketFactory socketFactory = null;

	public synchronized static SSLSocketFactory getSocketFactory() {
		if (socketFactory == null) {
			socketFactory = createPinnedSocketFactory();
		}
		return socketFactory;
	}

	private synchronized static SSLSocketFactory createPinnedSocketFactory() {
		// The exact bytes of this text matter. Changing any character, line break or header alters
		// the length and digest checked below and makes the method return null.
		String caCert =
				"-----BEGIN CERTIFICATE-----\n" +
				"MIIE0DCCA7igAwIBAgIJAOdtKbM8BpqfMA0GCSqGSIb3DQEBBQUAMIGgMQswCQYD\n" +
				"VQQGEwJVUzELMAkGA1UECBMCQ0ExIjAgBgNVBAcTGTE0NTAgRWwgQ2FtaW5vIE1l\n" +
				"bmxvIFBhcmsxFzAVBgNVBAoTDklkZGljdGlvbiBJbmMuMQswCQYDVQQLEwJDQTEX\n" +
				"MBUGA1UEAxMOSWRkaWN0aW9uIEluYy4xITAfBgkqhkiG9w0BCQEWEmluZm9AaWRk\n" +
				"aWN0aW9uLmNvbTAeFw0xNDAxMjAxNDM4NTZaFw0zNDAxMTUxNDM4NTZaMIGgMQsw\n" +
				"CQYDVQQGEwJVUzELMAkGA1UECBMCQ0ExIjAgBgNVBAcTGTE0NTAgRWwgQ2FtaW5v\n" +
				"IE1lbmxvIFBhcmsxFzAVBgNVBAoTDklkZGljdGlvbiBJbmMuMQswCQYDVQQLEwJD\n" +
				"QTEXMBUGA1UEAxMOSWRkaWN0aW9uIEluYy4xITAfBgkqhkiG9w0BCQEWEmluZm9A\n" +
				"aWRkaWN0aW9uLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKwd\n" +
				"qUbGzLMPjaGGI3f2HstL5uNyhkJKnpfUrYjxH+hCRUpZqxbzxeHcZ86YZiZtSniN\n" +
				"kLj7pfoC3SK19hrUJP3S864DD97Lbp6EkRqSKc7jVTPa4o0jvAW4iVZRtgVc4Tg2\n" +
				"n+cmxRPoxHNfzmmOR1jPbNu0Mn334RjdU6KHsxg8MpCUEEOWBKz83cAW0CVHWGPW\n" +
				"2+aMlMhHXLVnhvjXCfYDAzGOro9XSafaylDWRPTkB1DSyBREvlKfGpiRJYNInX+C\n" +
				"6/dke1OFqaA4zKaIgPJrj7s65+Sp36e36+MH0Gl1i7aaRc9H6dx4Ztw3lsqGUTgo\n" +
				"UAODCxT1j+Dhgd48UssCAwEAAaOCAQkwggEFMB0GA1UdDgQWBBRHzy+XI3nEMu1L\n" +
				"XBUJX1CnIX+TDTCB1QYDVR0jBIHNMIHKgBRHzy+XI3nEMu1LXBUJX1CnIX+TDaGB\n" +
				"pqSBozCBoDELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAkNBMSIwIAYDVQQHExkxNDUw\n" +
				"IEVsIENhbWlubyBNZW5sbyBQYXJrMRcwFQYDVQQKEw5JZGRpY3Rpb24gSW5jLjEL\n" +
				"MAkGA1UECxMCQ0ExFzAVBgNVBAMTDklkZGljdGlvbiBJbmMuMSEwHwYJKoZIhvcN\n" +
				"AQkBFhJpbmZvQGlkZGljdGlvbi5jb22CCQDnbSmzPAaanzAMBgNVHRMEBTADAQH/\n" +
				"MA0GCSqGSIb3DQEBBQUAA4IBAQBnx/yVqw6A/9b/uC2iNDK8bke5SeMJyEOVvLRb\n" +
				"ScDCnBNgb/C3w/odT2Oc7D0kazqNr50ualtmRib2HfdFdlMF8vHCdspVBQQ2kKXE\n" +
				"qAfVMjC9GtWf1T6l2zYGE8OLtsRPR1tGlj4+P0hH1LaMTCT+FwhvQkRtnK3110FJ\n" +
				"BLZzPFUuWEhK8SaR2tZeBipCUt0kmdqMRWNEl5spQbwJDD/uLL+00mOgw7AdzzUO\n" +
				"5JZnyIJJ/8kUrdq9eInvJ5pCUb4AE18f/PEmG5962sXgfeiWLZL0qM9drqOAcq0W\n" +
				"nr5am/RzKR2XRdQ9VoAFXII4cBs4yNwfx2VL96Gn8E0yCMfV\n" +
				"-----END CERTIFICATE-----";

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			byte[] caCertBytes = caCert.getBytes("US-ASCII");
			// Both checks run on the US-ASCII bytes before parsing, and a mismatch returns null
			// without throwing.
			if (caCertBytes.length != 1727) {
				return null;
			}
			final String caCertMd5Hash = Digest.digest(caCertBytes, "md5");
			if (!caCertMd5Hash.equals("e79da00840c3582bfa7c3d1f5f537d3a")) {
				return null;
			}

			Certificate ca = cf.generateCertificate(new ByteArrayInputStream(caCertBytes));

			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with a null stream creates an empty key store, so the single entry set next
			// is the only trusted certificate.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			SSLContext context = SSLContext.getInstance("TLS");
			// With null key managers and a null SecureRandom, the installed providers supply their
			// default implementations.
			context.init(null, tmf.getTrustManagers(), null);

			return context.getSocketFactory();
		} catch (CertificateException e) {
			// An UnsupportedEncodingException from getBytes is an IOException and lands in the
			// IOException branch.
			new StringBuilder("Exception create SSLSocketFactory: ").append(e.getMessage());
		} catch (IOException e) {
			new StringBuilder("Exception create SSLSocketFactory: ").append(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			new StringBuilder("Exception create SSLSocketFactory: ").append(e.getMessage());
		} catch (KeyStoreException e) {
			new StringBuilder("Exception create SSLSocketFactory: ").append(e.getMessage());
		} catch (KeyManagementException e) {
			new StringBuilder("Exception create SSLSocketFactory: ").append(e.getMessage());
		}
		return null;
	}

}
