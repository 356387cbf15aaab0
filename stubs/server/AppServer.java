/*
 * Stand-in for the app's server, which is not in this repository. Run it with
 *   java stubs/server/AppServer.java PORT DATA_DIR
 * It listens on 127.0.0.1:PORT and
 *   - GET /blob?key=K serves the bytes of the file K in DATA_DIR (404 when there is none);
 *   - POST /register keeps the push registration (the form body) as a line of
 *     DATA_DIR/registrations.txt;
 *   - a POST to any other path keeps its body as a file in DATA_DIR/received/;
 * printing a line for each request and answering 200.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServer {

	public static void main(String[] args) throws IOException {
		final File dataDir = new File(args[1]);
		final File received = new File(dataDir, "received");
		received.mkdirs();
		final AtomicInteger count = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.length + " bytes");
			if (path.equals("/blob")) {
				String query = String.valueOf(exchange.getRequestURI().getRawQuery());
				String key = URLDecoder.decode(query.replaceFirst("^.*?key=([^&]*).*$", "$1"), StandardCharsets.UTF_8);
				File blob = new File(dataDir, key);
				boolean found = !key.contains("/") && !key.contains("\\") && blob.isFile();
				answer(exchange, found ? 200 : 404, found ? Files.readAllBytes(blob.toPath()) : new byte[0]);
				return;
			}
			if (path.equals("/register")) {
				Files.write(new File(dataDir, "registrations.txt").toPath(),
						(new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} else {
				Files.write(new File(received, count.incrementAndGet() + path.replaceAll("[^A-Za-z0-9]", "_")).toPath(), body);
			}
			answer(exchange, 200, new byte[0]);
		});
		server.start();
		System.out.println("App server stand-in on 127.0.0.1:" + args[0] + ", data in " + dataDir);
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
