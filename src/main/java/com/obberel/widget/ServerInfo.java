/*
 * Plain holder for one server's parsed page values, all kept as strings.
 */
package com.obberel.widget;

public class ServerInfo {
	public String address;
	public String port;
	public String status;
	public String game;
	public String map;
	public String totalPlayers;
	public String ingamePlayers;
	public String mapUrl;
	public String pass;
}
