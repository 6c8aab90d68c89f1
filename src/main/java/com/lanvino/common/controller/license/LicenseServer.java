/*
 * Validates a licence by posting the request as XML over HTTP and filling the caller's
 * LicenseResponse with the result. validateLicense first stamps the type on the response. It then
 * sends the body with a fixed length and reads the success stream on 200 or the error stream
 * otherwise. LicenseParser turns that text into a licence or an error. Transport and parse
 * failures are not thrown; they become EInternalStatus values, and the connection is disconnected
 * on every path.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.LicenseParser;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLException;

/**
 * The licence server: the request is posted as XML to the server's URL (the setting
 * CpLicenseServerUrl); a 200 answer carries the licence, any other an error document.
 */
public class LicenseServer implements ILicenseValidator
{
	/**
	 * Where the validation failed on this side; eInternalOk when the server's answer was read.
	 * The other names are those of the ELicenseVerificationError they give.
	 */
	public enum EInternalStatus
	{
		eInternalOk,
		eTimedout,
		eEmptyResponse,
		eCannotLoadUrl,
		eBadServerCertificate,
		eInternalError
	}

	/**
	 * Used for both the connect timeout and the read timeout, so a silent server can hold the call
	 * for up to 30 s in each phase.
	 */
	private static final int TIMEOUT_MS = 30000;

	@Override
	public LicenseResponse validateLicense( ELicenseType type, LicenseRequest request, LicenseResponse response, String serverUrl )
	{
		response.setLicenseType( type );
		HttpURLConnection conn = null;
		try
		{
			byte[] body = LicenseParser.serializeRequest( request ).getBytes( "UTF-8" );
			conn = (HttpURLConnection) new URL( serverUrl ).openConnection();
			conn.setConnectTimeout( TIMEOUT_MS );
			conn.setReadTimeout( TIMEOUT_MS );
			conn.setRequestMethod( "POST" );
			conn.setDoOutput( true );
			conn.setRequestProperty( "Content-Type", "text/xml" );
			// Fixed-length mode sends the body without buffering it, and exactly body.length bytes
			// must then be written. The length counts UTF-8 bytes, not characters.
			conn.setFixedLengthStreamingMode( body.length );
			OutputStream out = conn.getOutputStream();
			out.write( body );
			out.close();

			int code = conn.getResponseCode();
			response.setHttpResponseCode( code );
			// A non-200 body arrives on the error stream. getErrorStream may return null; read
			// turns that into an empty string, which leads to eEmptyResponse.
			String answer = read( code == 200 ? conn.getInputStream() : conn.getErrorStream() );
			Log.d( "lcn", "licence server answered " + code );
			// An empty body counts as eEmptyResponse even with code 200, and the early return
			// still runs the finally block.
			if( answer.length() == 0 )
				return response.setInternalStatus( EInternalStatus.eEmptyResponse );
			if( code == 200 )
				response.setClientLicense( LicenseParser.parseResponse( answer ) );
			else
				response.setError( LicenseParser.parseError( answer ) );
		}
		catch( SocketTimeoutException e )
		{
			// SocketTimeoutException and SSLException are both IOExceptions, so they must be
			// caught before the general IOException handler; otherwise a timeout would be reported
			// as eCannotLoadUrl.
			response.setInternalStatus( EInternalStatus.eTimedout );
		}
		catch( SSLException e )
		{
			response.setInternalStatus( EInternalStatus.eBadServerCertificate );
		}
		catch( IOException e )
		{
			Log.e( "lcn", "licence server not reached: " + e );
			response.setInternalStatus( EInternalStatus.eCannotLoadUrl );
		}
		catch( Exception e )
		{
			// Reached by non-IO failures, such as an XmlPullParserException from parsing the
			// answer.
			Log.e( "lcn", "licence server answer not read: " + e );
			response.setInternalStatus( EInternalStatus.eInternalError );
		}
		finally
		{
			if( conn != null )
				conn.disconnect();
		}
		return response;
	}

	/**
	 * Reads the whole stream and decodes it as UTF-8; a null stream gives an empty string.
	 */
	private static String read( InputStream in ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if( in != null )
		{
			byte[] buffer = new byte[4096];
			for( int n; ( n = in.read( buffer ) ) > 0; )
				bytes.write( buffer, 0, n );
			in.close();
		}
		return bytes.toString( "UTF-8" );
	}
}
