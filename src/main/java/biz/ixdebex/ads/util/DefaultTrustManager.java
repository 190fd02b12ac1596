/*
 * Builds an X509 trust manager from the platform's default factory algorithm initialised with the
 * system trust store, keeps the first manager it offers, and forwards every client check, server
 * check and issuer query to it unchanged.
 */
package biz.ixdebex.ads.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that delegates all checks to the platform's default X509
 * trust manager.
 */
public final class DefaultTrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager = null;

	public DefaultTrustManager(KeyStore ks) throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the system's default trusted certificates.
		tmf.init((KeyStore) null);
		TrustManager tms[] = tmf.getTrustManagers();
		if (tms.length == 0)
			throw new NoSuchAlgorithmException("no trust manager found");
		// The first manager is cast directly; a non-X509 manager would throw ClassCastException
		// here.
		defaultTrustManager = (X509TrustManager) tms[0];
	}

	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
	{
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	public final X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
