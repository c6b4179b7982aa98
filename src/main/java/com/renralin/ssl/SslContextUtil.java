/*
 * Builds an SSLContext from encoded CA certificate bytes, certificate bytes and a PEM private key.
 * createSslContext first decrypts the key, then places it with its certificate in an in-memory key
 * store for the key managers. It places the CA certificate in a second in-memory store for the
 * trust managers, and initialises the context with both. The one password both decrypts the PEM
 * key and protects the temporary key entry.
 */
package com.renralin.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

/**
 * 创建SSLContext实例
 * 
 * 
 */
public abstract class SslContextUtil {
	private static final int X509_INDEX = 0;
	private static final int SUNX509_INDEX = 1;

	/**
	 * Maps the platform argument to a key manager algorithm: 0 gives "X509" and 1 gives "SunX509";
	 * createKeyManagerFactory rejects any other value.
	 */
	private static final Map KEY_MANAGER_ALGORITHMS = new HashMap();

	static {
		KEY_MANAGER_ALGORITHMS.put(new Integer(X509_INDEX), "X509");
		KEY_MANAGER_ALGORITHMS.put(new Integer(SUNX509_INDEX), "SunX509");
	}

	public static SSLContext createSslContext(int platform, byte[] ca, byte[] cert, byte[] key, String password) {
		// Registering Bouncy Castle supports the PEM parsing below; a provider already installed
		// under the same name is not added twice.
		Security.addProvider(new BouncyCastleProvider());
		try {
			PrivateKey privateKey = readPrivateKey(key, password);

			KeyManagerFactory keyManagerFactory = createKeyManagerFactory(platform, cert, privateKey, password);
			TrustManagerFactory trustManagerFactory = createTrustManagerFactory(ca);

			return initSslContext(keyManagerFactory, trustManagerFactory);
		} catch (Exception e) {
			// Checked failures, and the unchecked platform error, reach the caller wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private static SSLContext initSslContext(KeyManagerFactory keyManagerFactory, TrustManagerFactory trustManagerFactory) throws KeyManagementException,
			NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("SSL");
		// A null SecureRandom makes the context use the default source of randomness.
		context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		return context;
	}

	private static TrustManagerFactory createTrustManagerFactory(byte[] ca) throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		Certificate trustCertificate = parseCertificate(ca);
		KeyStore keyStore = newKeyStore();
		// Only this certificate is trusted; peers are checked against it, not against the
		// platform's default trust store.
		keyStore.setCertificateEntry("ca", trustCertificate);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
		trustManagerFactory.init(keyStore);
		return trustManagerFactory;
	}

	private static KeyManagerFactory createKeyManagerFactory(int platform, byte[] cert, PrivateKey key, String keyPassword)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		KeyStore keyStore = newKeyStore();
		Certificate certificate = parseCertificate(cert);
		// This entry password must match the one passed to init below, or the key manager cannot
		// recover the key.
		keyStore.setKeyEntry("key", key, keyPassword.toCharArray(), new Certificate[] { certificate });

		// For example, platform 1 yields "SunX509", while platform 2 finds no entry and throws.
		String algorithm = (String) KEY_MANAGER_ALGORITHMS.get(new Integer(platform));
		if (algorithm == null) {
			throw new RuntimeException("platfrom error:" + platform);
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
		keyManagerFactory.init(keyStore, keyPassword.toCharArray());
		return keyManagerFactory;
	}

	private static Certificate parseCertificate(byte[] cert) throws CertificateException {
		// generateCertificate reads the first certificate in the bytes, in DER or PEM form.
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
		return certificateFactory.generateCertificate(new ByteArrayInputStream(cert));
	}

	private static PrivateKey readPrivateKey(byte[] key, String password) throws IOException {
		// parse the PEM-encoded key pair from the given bytes
		PEMReader privatekeyParser = new PEMReader(new InputStreamReader(new ByteArrayInputStream(key)), new PemPasswordFinder(password));
		// The cast expects the first PEM object to be a key pair; only its private half is
		// returned.
		KeyPair privateKeyPair = (KeyPair) privatekeyParser.readObject();
		privatekeyParser.close();
		return privateKeyPair.getPrivate();
	}

	private static KeyStore newKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store; entries cannot be set before a store is
		// loaded.
		keyStore.load(null);
		return keyStore;
	}
}
