/*
 * Speaks JSON over HTTP with the game service at a base address. Each request goes to
 * "<base>/<path>" with the stored credentials as Basic authorization, and each reply body is read
 * as one JSON object. An error status or a failed connection reaches the caller as an IOException.
 */
package org.talnotor.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class JsonService {

	/**
	 * Base address of the service, e.g. "http://localhost:8080".
	 */
	String url;
	String username;
	String password;

	public JsonService(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sends the body as UTF-8 JSON and returns the reply object, or null for an empty reply.
	 */
	public JsonObject post(String path, JsonObject body) throws IOException {
		HttpURLConnection connection = open(path);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(connection);
	}

	/**
	 * Returns the reply object, or null for an empty reply.
	 */
	public JsonObject get(String path) throws IOException {
		return read(open(path));
	}

	HttpURLConnection open(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path).openConnection();
		String credentials = username + ":" + password;
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return connection;
	}

	/**
	 * getInputStream throws an IOException for an error status, e.g. 401 or 404.
	 */
	JsonObject read(HttpURLConnection connection) throws IOException {
		String text;
		try (InputStream in = connection.getInputStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (text.isBlank()) {
			return null;
		}
		try (JsonReader reader = Json.createReader(new StringReader(text))) {
			return reader.readObject();
		}
	}
}
