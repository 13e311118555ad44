package errorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's error-report server: a small loopback HTTP server. It takes a posted
 * crash report and answers {"result":1}, or {"result":0} when the report is empty.
 * Run: java -cp target/classes errorserver.ErrorReportServer [port] (the manifest's
 * error_report_url uses 18089).
 */
public class ErrorReportServer {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] report = exchange.getRequestBody().readAllBytes();
				System.out.println("error report (" + report.length + " bytes)");
				byte[] reply = ("{\"result\":" + (report.length > 0 ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		start(port);
		System.out.println("error-report server on 127.0.0.1:" + port);
	}
}
