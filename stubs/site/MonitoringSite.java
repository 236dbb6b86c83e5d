/*
 * Stand-in for the monitoring site, which cannot be reached from here. It serves the server page
 * /server_info/<address>:<port>/ that MonitoringAPI scrapes, built from the servers in the data
 * file (servers.txt beside this file, read anew on every request), and the map pictures in maps/.
 * Start it alone from the project's root: java stubs/site/MonitoringSite.java PORT
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MonitoringSite {

	public static final Path DIR = Paths.get("stubs", "site");
	/** The words that the site prints when it does not know a server. */
	static final String NOT_FOUND = "Server not found";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), DIR.resolve("servers.txt"));
		System.out.println("Monitoring site stand-in on http://localhost:" + server.getAddress().getPort());
	}

	/** Starts the site on the port (0 for a free one), serving the servers listed in the file. */
	public static HttpServer start(int port, Path servers) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/server_info/", exchange -> serverPage(exchange, servers));
		server.createContext("/maps/", exchange -> {
			Path picture = DIR.resolve("maps").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
			if (Files.isRegularFile(picture)) {
				send(exchange, 200, "image/png", Files.readAllBytes(picture));
			} else {
				send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	/**
	 * A line of the data file: address:port, status, game, map, password, players, max players
	 * and the map picture's file name in maps/ ("-" for none), separated by tabs.
	 */
	static void serverPage(HttpExchange exchange, Path servers) throws IOException {
		String wanted = exchange.getRequestURI().getPath().replaceAll("^/server_info/|/$", "");
		String body = "<html><body><font color=\"red\">" + NOT_FOUND + "</font></body></html>";
		for (String line : Files.readAllLines(servers, StandardCharsets.UTF_8)) {
			String[] field = line.split("\t");
			if (field.length == 8 && field[0].equals(wanted)) {
				String picture = field[7].equals("-") ? "images/maps/default.jpg"
						: "http://" + exchange.getRequestHeaders().getFirst("Host") + "/maps/" + field[7];
				body = "<html><body><div class=\"si_map_image\"><img src=\"" + picture + "\"></div><table>"
						+ row("Status", "status", field[1]) + row("Game", "game_name_full", field[2])
						+ row("Map", "server_map", field[3]) + row("Password", "pass", field[4])
						+ row("Players", "server_players", field[5])
						+ row("Slots", "server_maxplayers", field[6]) + "</table></body></html>";
			}
		}
		send(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static String row(String label, String anchor, String value) {
		return "<tr><td>" + label + "</td><td anchor=\"" + anchor + "\">" + value + "</td></tr>";
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
