/*
 * Fetches a server's status page from the monitoring site, parses it with jsoup into a ServerInfo,
 * and separately downloads the map picture as a Bitmap. getInfo reports failures as
 * RuntimeExceptions whose messages come from string resources, so callers can show them directly.
 */
package com.obberel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MonitoringAPI {

	public static String SERVER_URL = "http://monitoring-rus.ru/server_info/<address>:<port>/";
	public static String DEFAULT_MAP = "http://monitoring-rus.ru/images/maps/default.jpg";

	public ServerInfo getInfo(Context context, String address, String port) throws Exception {
		ServerInfo serverInfo = new ServerInfo();
		// Placeholders are replaced textually; address and port are inserted exactly as given.
		String url = SERVER_URL.replace("<address>", address).replace("<port>", port);
		try {
			// Fetches and parses with a 3000 ms timeout; an IOException ends in the network_error
			// message below.
			Document doc = Jsoup.parse(new URL(url), 3000);
			Elements fonts = doc.getElementsByTag("font");
			for (Element font : fonts) {
				// The page marks an unknown server by a font element whose text contains the
				// not_found_tag string.
				if (font.text().contains(
						context.getString(R.string.not_found_tag))) {
					throw new RuntimeException(context.getString(R.string.server_not_found));
				}
			}
			serverInfo.status = findValue(doc, "status");
			serverInfo.game = findValue(doc, "game_name_full");
			serverInfo.map = findValue(doc, "server_map");
			serverInfo.pass = findValue(doc, "pass");
			serverInfo.totalPlayers = findValue(doc, "server_maxplayers");
			serverInfo.ingamePlayers = findValue(doc, "server_players");
			Elements image = doc.getElementsByAttributeValue("class",
					"si_map_image");
			if (image != null && !image.isEmpty()) {
				Element imageElement = image.get(0);
				// Takes the first element carrying src inside the first map-image element; a path
				// without a scheme gets the site root prefixed.
				String src = imageElement.getElementsByAttribute("src").get(0)
						.attr("src");
				if (!src.contains("://")) {
					src = "http://monitoring-rus.ru/" + src;
				}
				serverInfo.mapUrl = src;
			} else {
				serverInfo.mapUrl = DEFAULT_MAP;
			}
		} catch (IOException e) {
			throw new RuntimeException(context.getString(R.string.network_error));
		}

		return serverInfo;
	}

	/**
	 * Joins the text of every element whose anchor attribute equals the name, separated by spaces;
	 * no match yields an empty string.
	 */
	String findValue(Document doc, String attribName) {
		Elements value = doc.getElementsByAttributeValue("anchor", attribName);
		if (value != null) {
			return value.text();
		} else {
			return "error";
		}
	}

	public Bitmap imageDownloader(String imageURL) {
		Bitmap imageBitmap = null;
		String proxyHost = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		try {
			URL imgUrl = new URL(imageURL);
			HttpURLConnection urlConn;
			// Uses the system HTTP proxy when one is configured; a port of zero or less means
			// there is none.
			if (port > 0) {
				SocketAddress address = new InetSocketAddress(proxyHost, port);
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, address);
				urlConn = (HttpURLConnection) imgUrl.openConnection(proxy);

			} else {
				urlConn = (HttpURLConnection) imgUrl.openConnection();
			}
		
			urlConn.setDoInput(true);
			urlConn.connect();
			InputStream in = urlConn.getInputStream();
			imageBitmap = BitmapFactory.decodeStream(in);	
			in.close();
		} catch (Exception e) {
		}
		// Null when connecting, reading or decoding failed.
		return imageBitmap;
	}
}
