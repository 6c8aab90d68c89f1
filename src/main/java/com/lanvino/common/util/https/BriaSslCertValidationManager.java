package com.lanvino.common.util.https;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Whether HTTPS server certificates are checked (the VerifyHttpsCert setting). While checking is
 * off, a connection handed to setVerifyHttpsCert accepts any certificate and host name.
 */
public class BriaSslCertValidationManager {
	private static volatile boolean sIgnoreHttpsCert = false;

	public static void setIgnoreHttpsCert(boolean ignore) {
		sIgnoreHttpsCert = ignore;
	}

	public static void setVerifyHttpsCert(HttpURLConnection connection) {
		if (!sIgnoreHttpsCert || !(connection instanceof HttpsURLConnection))
			return;
		try {
			((HttpsURLConnection) connection).setSSLSocketFactory(acceptAnyCertificate().getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(ANY_HOST);
		} catch (Exception e) {
			// the connection keeps the default checks
		}
	}

	/**
	 * Whether the SOPI server's certificate is checked (the account's GenbandAccIgnoreSopiCertVerify).
	 * The SOAP transport opens its own connections, so this sets the checks of HTTPS connections
	 * opened from now on: none while ignore is true, the platform's again once it is false.
	 */
	public static synchronized void setIgnoreSopiCertVerify(boolean ignore) {
		if (sDefaultFactory == null) {
			sDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
			sDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		}
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(ignore ? acceptAnyCertificate().getSocketFactory() : sDefaultFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(ignore ? ANY_HOST : sDefaultVerifier);
		} catch (Exception e) {
			// the platform's checks stay
		}
	}

	private static SSLSocketFactory sDefaultFactory;
	private static HostnameVerifier sDefaultVerifier;

	private static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	private static SSLContext acceptAnyCertificate() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context;
	}
}
