/*
 * Sends a JSON body by HTTP POST with Basic authorization and returns the response status code and
 * body together in a WamResponseDO. put sets the headers, logs the request with the Authorization
 * value masked, then passes it to handleHttpResponse, which runs it and reads the whole body.
 * Every failure reaches the caller as a GenbandException that carries only a message.
 */
package com.lanvino.common.util.genband;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class WamClient {

	private static final String WC = "WamClient";

	/**
	 * This method is used to send a POST request with a JSON body to back-end
	 * using specified request url, authentication key and user agent.
	 */
	public static WamResponseDO put(String data, String requestUrl, String caCert, String authentication, String userAgent, boolean ignoreSopiCertVerify) throws GenbandException {
		try {
			setTlsCertVerify(requestUrl, ignoreSopiCertVerify);

			HttpClient httpClient = MdmUtils.getAppropriateHttpUtils().getHttpClient();
			HttpPost request = new HttpPost(requestUrl);
						
			request.setHeader("User-agent", userAgent);
			request.setHeader("Accept", "application/json");
			request.setHeader("Connection", "close");
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Authorization", "Basic " + authentication);
			// getPort() gives -1 when the URL has no explicit port, so only the host is sent; a
			// URL with port 8443 on host a yields "a:8443".
			request.setHeader("Host", request.getURI().getPort() == -1 ? request.getURI().getHost() : request.getURI().getHost() + ":" + request.getURI().getPort());
			request.setEntity(new StringEntity(data));
						
			printRequestHeaders(request);
			
			Log.d(WC, "Body:\n" + data); 
			return handleHttpResponse(httpClient, request);
			
		} catch (Exception e) {
			// This also catches the GenbandException from handleHttpResponse and wraps it again,
			// which keeps its message, including any unknown-host prefix.
			throw new GenbandException(e.getMessage());
		}
	}

	/**
	 * This method is used to check a response from back-end.
	 * It returns the status code and the body of the response.
	 */
	private static WamResponseDO handleHttpResponse(HttpClient httpClient, HttpUriRequest httpRequest) throws GenbandException {

		BufferedReader reader = null;

		try {
			HttpResponse response = httpClient.execute(httpRequest);
			StatusLine statusLine = response.getStatusLine();

			Log.d(WC, "Http response code: " + statusLine.getStatusCode() + "; message:" + statusLine.getReasonPhrase());

			// The reader uses the platform default charset, because none is given.
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer stringbuffer = new StringBuffer();
			String line;
			// readLine strips line terminators, so a body of "a\nb" becomes "ab".
			while ((line = reader.readLine()) != null)
				stringbuffer.append(line);

			String body = stringbuffer.toString();
			Log.d(WC, "Http response body: [" + body + "]");

			// The status code is returned unchecked; a 404 with an error body still comes back as
			// a normal result.
			return new WamResponseDO(statusLine.getStatusCode(), body);

		} catch (UnknownHostException e) {
			throw new GenbandException(Utils.getResourceString("tUnknownHost") + " : " + e.getMessage());
		} catch (IOException e) {
			throw new GenbandException(e.getMessage());
		} finally {
			// reader is still null if execute or getContent threw before the reader was created.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.d(WC, e.getMessage());
				}
			}
		}
	}

	/**
	 * This method is used to print required http request headers
	 */
	private static void printRequestHeaders(HttpUriRequest httpRequest) {
		Log.d(WC, "Request URI: " + httpRequest.getURI().toString());
		Log.d(WC, "Headers:\n");
		for (Header header : httpRequest.getAllHeaders()) {
			// credentials are not written to the log
			String value = "Authorization".equalsIgnoreCase(header.getName()) ? "<hidden>" : header.getValue();
			Log.d(WC, header.getName() + ":" + value);
		}
		Log.d(WC, "===================\n");
	}

	/**
	 * Currently does nothing.
	 */
	private static void setTlsCertVerify(String requestUrl, boolean ignoreSopiCertVerify)
			throws Exception {
	}
}
