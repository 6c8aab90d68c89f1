package com.lanvino.common.util.https;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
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
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (Exception e) {
			// the connection keeps the default checks
		}
	}
}
