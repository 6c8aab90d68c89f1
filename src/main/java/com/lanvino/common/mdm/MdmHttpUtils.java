package com.lanvino.common.mdm;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;

/*
 * Provides the HTTP clients the app uses, so that in MDM builds their traffic can go through the
 * MDM's secure channel.
 */
public interface MdmHttpUtils {
	public HttpClient getHttpClient();
	public HttpClient getHttpClient(HttpParams params);
	public HttpClient getHttpClient(ClientConnectionManager connectionManager, HttpParams params);
}
