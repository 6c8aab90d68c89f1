package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the licence server, which cannot be had: a JDK HTTP server on 127.0.0.1 that keeps
 * every request posted to it and refuses each one, 403 with the error document
 * &lt;Error type="LicenseNotFountException"&gt;No licence for this key&lt;/Error&gt;. It never
 * grants a licence. Point ESetting.CpLicenseServerUrl at getUrl().
 */
public class RefusingLicenseServer {
	public static final String REFUSAL = "No licence for this key";

	private final HttpServer mServer;
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();

	public RefusingLicenseServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				mRequests.add(read(exchange.getRequestBody()));
				byte[] body = ("<?xml version='1.0' encoding='UTF-8' ?><Error type=\"LicenseNotFountException\">" + REFUSAL + "</Error>").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.sendResponseHeaders(403, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/license";
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * The request documents received, oldest first.
	 */
	public List<String> getRequests() {
		return mRequests;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}
}
