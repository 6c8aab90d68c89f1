/*
 * Each call builds a new DefaultHttpClient, passing any given parameters or connection manager
 * straight through; nothing is cached between calls.
 */
package com.lanvino.common.mdm.nomdm;

import com.lanvino.common.mdm.MdmHttpUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/*
 * Plain Apache HTTP clients, for builds without MDM.
 */
public class NoMdmHttpUtils implements MdmHttpUtils {

	@Override
	public HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	@Override
	public HttpClient getHttpClient(HttpParams params) {
		return new DefaultHttpClient(params);
	}

	@Override
	public HttpClient getHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
		// The client uses the caller's connection manager, so the caller chooses pooling.
		return new DefaultHttpClient(connectionManager, params);
	}
}
