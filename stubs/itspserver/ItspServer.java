package itspserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ITSP template server, which cannot be reached: a JDK HttpServer on 127.0.0.1
 * (a free port) that answers every GET with the account templates added to it, written in the
 * branding format (a branding element holding templates of setting name/value pairs). Point the
 * app at it with the setting ItspServerUrl = url().
 */
public class ItspServer {
	private final HttpServer mServer;
	private final List<String> mTemplates = new ArrayList<String>();

	public ItspServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::answer);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/templates";
	}

	/** A SIP account template of that name with the given setting names and values. */
	public synchronized void addSipTemplate(String name, String... namesAndValues) {
		StringBuilder template = new StringBuilder("\t\t<template name=\"" + name + "\" type=\"Itsp\" accountType=\"Sip\">\n");
		for (int i = 0; i < namesAndValues.length; i += 2)
			template.append("\t\t\t<setting name=\"" + namesAndValues[i] + "\" value=\"" + namesAndValues[i + 1] + "\"/>\n");
		mTemplates.add(template.append("\t\t</template>\n").toString());
	}

	public void stop() {
		mServer.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<branding>\n\t<templates>\n");
		synchronized (this) {
			for (String template : mTemplates)
				body.append(template);
		}
		byte[] bytes = body.append("\t</templates>\n</branding>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
