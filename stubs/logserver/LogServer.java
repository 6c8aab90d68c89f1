package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the log server that SendLog uploads to, which cannot be reached: a JDK HttpServer
 * on 127.0.0.1 (a free port) that keeps a WebDAV-like tree under /androidlogs in memory. HEAD
 * answers 200 for an existing folder or file and 404 otherwise; MKCOL makes a folder (201), or
 * answers 405 when it exists and 409 when its parent does not; PUT stores a file in an existing
 * folder (201; 409 without the folder). refuseUploads(true) makes it answer every PUT 403. Point
 * the app at it with the setting SendLogServerUrl = url().
 */
public class LogServer {
	private static final String ROOT = "/androidlogs";

	private final HttpServer mServer;
	private final Set<String> mFolders = new HashSet<String>();
	private final Map<String, byte[]> mFiles = new TreeMap<String, byte[]>();
	private volatile boolean mRefuseUploads;

	public LogServer() throws IOException {
		mFolders.add(ROOT);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext(ROOT, this::handle);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + ROOT;
	}

	public void stop() {
		mServer.stop(0);
	}

	public void refuseUploads(boolean refuse) {
		mRefuseUploads = refuse;
	}

	/** The files held, by path under the root. */
	public synchronized Map<String, byte[]> files() {
		Map<String, byte[]> files = new TreeMap<String, byte[]>();
		for (Map.Entry<String, byte[]> file : mFiles.entrySet())
			files.put(file.getKey().substring(ROOT.length() + 1), file.getValue());
		return files;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		String parent = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		int status;
		synchronized (this) {
			switch (exchange.getRequestMethod()) {
			case "HEAD":
				status = mFolders.contains(path) || mFiles.containsKey(path) ? 200 : 404;
				break;
			case "MKCOL":
				status = mFolders.contains(path) || mFiles.containsKey(path) ? 405 : !mFolders.contains(parent) ? 409 : 201;
				if (status == 201)
					mFolders.add(path);
				break;
			case "PUT":
				status = mRefuseUploads ? 403 : !mFolders.contains(parent) ? 409 : 201;
				if (status == 201)
					mFiles.put(path, body);
				break;
			default:
				status = 405;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
