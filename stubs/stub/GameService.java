/*
 * Stand-in for the JSON game service that GameServer talks to, so the client and TestClient can run
 * on this machine. It keeps accounts, rooms, objects and event queues in memory and answers the
 * requests GameServer makes over HTTP, checking each one's Basic credentials. Start it with
 * "GameService PORT USER:PASSWORD..."; it serves until stopped.
 */
package stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameService {

	static class Room {
		Set<String> occupants = new LinkedHashSet<>();
		Map<String, JsonObject> objects = new LinkedHashMap<>();
		Map<String, List<JsonObject>> queues = new HashMap<>();

		/**
		 * Queues the event for every occupant but the sender.
		 */
		void send(String sender, JsonObject event) {
			for (String occupant : occupants) {
				if (!occupant.equals(sender)) {
					queue(queues, occupant).add(event);
				}
			}
		}
	}

	Map<String, String> passwords = new HashMap<>();
	Map<String, Room> rooms = new LinkedHashMap<>();
	Map<String, List<JsonObject>> systemQueues = new HashMap<>();
	HttpServer server;

	/**
	 * Port 0 takes a free port. Requests are handled one at a time on the server's own thread.
	 */
	public GameService(int port, String... accounts) throws IOException {
		for (String account : accounts) {
			String[] pair = account.split(":", 2);
			passwords.put(pair[0], pair[1]);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new GameService(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String sender = account(exchange.getRequestHeaders().getFirst("Authorization"));
		String path = exchange.getRequestURI().getRawPath().substring(1);
		JsonObject reply = null;
		if (sender != null && exchange.getRequestMethod().equals("GET")) {
			reply = get(path.split("/"));
		} else if (sender != null) {
			try (JsonReader reader = Json.createReader(exchange.getRequestBody())) {
				JsonObject body = reader.readObject();
				reply = path.equals("system") ? system(sender, body)
						: room(sender, rooms.get(path.substring(path.indexOf('/') + 1)), body);
			}
		}
		byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(sender == null ? 401 : reply == null ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * The account named by Basic credentials, or null when they are missing or wrong.
	 */
	String account(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
				.split(":", 2);
		return pair.length == 2 && pair[1].equals(passwords.get(pair[0])) ? pair[0] : null;
	}

	/**
	 * "rooms", or "room/<name>/<URL-encoded id>"; null where nothing is found.
	 */
	JsonObject get(String[] parts) {
		if (parts.length == 1 && parts[0].equals("rooms")) {
			JsonArrayBuilder names = Json.createArrayBuilder();
			rooms.keySet().forEach(names::add);
			return Json.createObjectBuilder().add("rooms", names).build();
		}
		Room room = parts.length == 3 ? rooms.get(parts[1]) : null;
		JsonObject attributes = room == null ? null
				: room.objects.get(URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
		return attributes == null ? null : Json.createObjectBuilder().add("attributes", attributes).build();
	}

	JsonObject system(String sender, JsonObject body) {
		String name = body.getString("name", "");
		Room room = rooms.get(name);
		switch (body.getString("command")) {
		case "login":
		case "logout":
			return reply(true, null);
		case "create_room":
			if (room != null) {
				return reply(false, null);
			}
			room = new Room();
			room.occupants.add(sender);
			if (body.containsKey("occupants")) {
				for (JsonString occupant : body.getJsonArray("occupants").getValuesAs(JsonString.class)) {
					room.occupants.add(occupant.getString());
				}
			}
			rooms.put(name, room);
			return reply(true, null);
		case "join_room":
			if (room != null) {
				room.occupants.add(sender);
			}
			return reply(room != null, null);
		case "leave_room":
			return reply(room != null && room.occupants.remove(sender), null);
		case "msg":
			String to = body.getString("to");
			if (!passwords.containsKey(to)) {
				return reply(false, null);
			}
			queue(systemQueues, to).add(event("msg", sender, body, "text", "text_type"));
			return reply(true, null);
		case "get_events":
			return events(systemQueues, sender);
		default:
			return reply(false, null);
		}
	}

	JsonObject room(String sender, Room room, JsonObject body) {
		if (room == null || !room.occupants.contains(sender)) {
			return reply(false, null);
		}
		String command = body.getString("command");
		String objId = body.getString("objId", null);
		switch (command) {
		case "msg":
			room.send(sender, event("msg", sender, body, "text", "text_type"));
			return reply(true, null);
		case "update_object":
			if (!room.objects.containsKey(objId)) {
				return reply(false, null);
			}
			// the rest as for add_object
		case "add_object":
			room.objects.put(objId, body.getJsonObject("attributes"));
			room.send(sender, event(command, sender, body, "objId", "attributes"));
			return reply(true, null);
		case "remove_object":
			if (room.objects.remove(objId) == null) {
				return reply(false, null);
			}
			room.send(sender, event(command, sender, body, "objId"));
			return reply(true, null);
		case "remove_all_objects":
			for (String id : room.objects.keySet()) {
				JsonObject removed = Json.createObjectBuilder().add("objId", id).build();
				room.send(sender, event("remove_object", sender, removed, "objId"));
			}
			room.objects.clear();
			return reply(true, null);
		case "list_objects":
			JsonArrayBuilder ids = Json.createArrayBuilder();
			room.objects.keySet().forEach(ids::add);
			return reply(true, Json.createObjectBuilder().add("objects", ids).build());
		case "list_occupants":
			JsonArrayBuilder occupants = Json.createArrayBuilder();
			room.occupants.forEach(occupant -> occupants.add(Json.createObjectBuilder().add("account", occupant)));
			return reply(true, Json.createObjectBuilder().add("occupants", occupants).build());
		case "get_events":
			return events(room.queues, sender);
		default:
			return reply(false, null);
		}
	}

	static List<JsonObject> queue(Map<String, List<JsonObject>> queues, String account) {
		return queues.computeIfAbsent(account, key -> new ArrayList<>());
	}

	/**
	 * An event of the given type from the sender, with the named fields copied from the body.
	 */
	static JsonObject event(String type, String sender, JsonObject body, String... keys) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("type", type).add("from", sender);
		for (String key : keys) {
			builder.add(key, body.get(key));
		}
		return builder.build();
	}

	/**
	 * Hands over the account's queued events and empties its queue.
	 */
	static JsonObject events(Map<String, List<JsonObject>> queues, String account) {
		JsonArrayBuilder events = Json.createArrayBuilder();
		queue(queues, account).forEach(events::add);
		queues.remove(account);
		return reply(true, Json.createObjectBuilder().add("events", events).build());
	}

	static JsonObject reply(boolean success, JsonObject result) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("success", String.valueOf(success));
		if (result != null) {
			builder.add("result", result);
		}
		return builder.build();
	}
}
