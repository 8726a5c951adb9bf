package houseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the house-ad, action and error-report servers, which can't be had here. One small
 * HTTP server on this machine (stubs/hosts maps the app's hosts to it):
 * - /newad2.php answers with the ad records of a text file, one record a line
 *   ("type|lang|image|text|title|description|package|required package|percent", '#' starts a
 *   comment), joined by "--": the records of the posted type, and for a banner request the
 *   dialog records too. The file is read again on every request.
 * - a GET of any other page answers with the file of that name beside the ads file, if there is
 *   one (the ads' images), and any other request prints the form fields it receives, one a line.
 * Start: java -cp target/classes houseserver.HouseServer ADS_FILE [PORT]
 */
public class HouseServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		start(port, new File(args[0]), System.out);
		System.out.println("House-ad stand-in listening on port " + port);
	}

	public static HttpServer start(int port, final File adsFile, final PrintStream log) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> fields = readForm(exchange);
			String path = exchange.getRequestURI().getPath();
			File asset = new File(adsFile.getAbsoluteFile().getParentFile(), new File(path).getName());
			byte[] body = new byte[0];
			if (path.endsWith("/newad2.php"))
				body = ads(adsFile, fields.get("type")).getBytes(StandardCharsets.UTF_8);
			else if (exchange.getRequestMethod().equals("GET") && asset.isFile())
				body = Files.readAllBytes(asset.toPath());
			else
				synchronized (log) {
					log.println(path + " " + fields);
				}
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static String ads(File adsFile, String type) throws IOException {
		List<String> records = new ArrayList<>();
		for (String line : Files.readAllLines(adsFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String recType = line.split("\\|", 2)[0];
			if (recType.equals(type) || ("1".equals(type) && recType.equals("2")))
				records.add(line);
		}
		return String.join("--", records);
	}
}
