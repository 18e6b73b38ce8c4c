/*
 * Client for a JSON game service. Each public operation builds a command object, posts it to the
 * "system" path or to a "room/<name>" path through JsonService, and reads a string "success" flag
 * from the reply. After login, a Timer runs EventGrabber every eventCheckPeriod milliseconds. It
 * asks each joined room, then the system path, for queued events and hands them to GameRoom or
 * ServerListener dispatch. The rooms list is state shared with the polling thread: createRoom and
 * joinRoom add to it on success, and leaveRoom and logout remove from it.
 */
package org.talnotor.game;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.talnotor.json.JsonService;

public class GameServer {

	/**
	 * Receive system-level events from executeEvent, which the polling task calls on the timer's
	 * thread.
	 */
	List<ServerListener> listeners = new ArrayList<>();

	/**
	 * Carries the credentials set by login; every request below goes through its post or get.
	 */
	JsonService service;

	/**
	 * Encodes an object id for a URL path with UTF-8, e.g. "a b/c" becomes "a+b%2Fc". UTF-8 is
	 * always supported, so the empty fallback is not reached in practice.
	 */
	private static String encodeString(String str) {
		try {
			return URLEncoder.encode(str, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
	}

	public long getEventCheckPeriod() {
		return eventCheckPeriod;
	}

	/**
	 * A new period only matters if set before login, because the timer is scheduled once with the
	 * value read there.
	 */
	public void setEventCheckPeriod(long eventCheckPeriod) {
		this.eventCheckPeriod = eventCheckPeriod;
	}

	/**
	 * One timer and one polling task per login; a new login replaces them and logout cancels the
	 * timer.
	 */
	Timer timer = new Timer();
	EventGrabber grabber = new EventGrabber();
	/**
	 * Rooms this client has created or joined; the poller asks only these for events.
	 */
	List<GameRoom> rooms;
	
	/**
	 * Milliseconds between event polls, half a second by default.
	 */
	private long eventCheckPeriod = 500;

	/**
	 * Linear search by exact name; returns the first match, or null when the client is not in that
	 * room.
	 */
	public GameRoom getRoom(String name) {
		for (GameRoom room : rooms) {
			if (room.name.equals(name)) {
				return room;
			}
		}
		return null;
	}

	public String getUsername() {
		return service.getUsername();
	}

	// polls the server for room and system events and dispatches them
	class EventGrabber extends TimerTask {

		@Override
		public void run() {
			// One immutable request body is reused for every poll in this run.
			JsonObject getEvents = Json.createObjectBuilder().add("command", "get_events").build();

			for (GameRoom room : rooms) {
				try {
					JsonObject status = service.post("room/" + room.name, getEvents);
					JsonObject result = status.getJsonObject("result");
					JsonArray queue = result.getJsonArray("events");
					// Events are dispatched in the order the server queued them.
					for (int i = 0; i < queue.size(); i++) {
						room.executeEvent(queue.getJsonObject(i));
					}
				} catch (IOException ex) {
					Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

			try {
				JsonObject status = service.post("system", getEvents);
				JsonObject result = status.getJsonObject("result");
				JsonArray queue = result.getJsonArray("events");
				for (int i = 0; i < queue.size(); i++) {
					executeEvent(queue.getJsonObject(i));
				}
			} catch (IOException ex) {
				Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Starts with no rooms, and nothing is polled until login succeeds.
	 */
	public GameServer(String url) {
		rooms = new CopyOnWriteArrayList<GameRoom>();
		service = new JsonService(url);
	}

	public void addListener(ServerListener l) {
		listeners.add(l);
	}

	public void removeListeer(ServerListener l) {
		listeners.remove(l);
	}

	/**
	 * Only "msg" events reach a ServerListener; other types are dropped.
	 */
	public void executeEvent(JsonObject obj) {
		for (ServerListener l : listeners) {
			String type = obj.getJsonString("type").getString();
			if (type.equals("msg")) {
				l.message(obj.getJsonString("from").getString(), obj.getJsonString("text").getString(),
						obj.getJsonString("text_type").getString());
			}
		}
	}

	/**
	 * The credentials are stored on the service before the request, so the login call itself
	 * carries them. A null reply or an IOException returns false without starting the poller.
	 */
	public boolean login(String username, String password) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "login");
		try {
			service.setUsername(username);
			service.setPassword(password);
			JsonObject result = service.post("system", builder.build());
			if (result == null) {
				return false;
			}
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		timer.cancel();
		timer = new Timer();
		grabber = new EventGrabber();
		// First poll after 2 ms, then one every eventCheckPeriod ms, e.g. every 500 ms by default.
		timer.schedule(grabber, 2, getEventCheckPeriod());
		return true;
	}

	/**
	 * If the logout request throws, the method returns early, leaving the timer running and the
	 * room list intact. Polling stops and rooms clear only after a reply.
	 */
	public void logout() {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "logout");
		try {
			service.post("system", builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return;
		}
		timer.cancel();
		rooms.clear();
	}

	/**
	 * Occupants are sent only when the list is non-null and non-empty; otherwise the key is left
	 * out. The room enters the local list only on success, so the poller never asks about a room
	 * the server refused.
	 */
	public boolean createRoom(String name, String type, List<String> occupants) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "create_room").add("type", type)
				.add("name", name);
		if ((occupants != null) && (!occupants.isEmpty())) {
			JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			for (String person : occupants) {
				arrayBuilder = arrayBuilder.add(person);
			}
			builder.add("occupants", arrayBuilder);
		}
		JsonObject result = null;
		try {
			result = service.post("system", builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		// Success needs a string "success" field that strips to "true", e.g. " true " passes. A
		// missing field, any other text or a non-string value gives false.
		boolean success = result.getString("success", "false").strip().equals("true");
		if (success) {
			rooms.add(new GameRoom(name));
		}
		return success;
	}

	/**
	 * Same flow as createRoom, without options; a successful join makes the poller include this
	 * room.
	 */
	public boolean joinRoom(String name) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "join_room").add("name", name);
		JsonObject result = null;
		try {
			result = service.post("system", builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		boolean success = result.getString("success", "false").strip().equals("true");
		if (success) {
			rooms.add(new GameRoom(name));
		}
		return success;
	}

	/**
	 * The local room is dropped whatever the server answered, so polling for it stops even when
	 * the reply reports failure. Only an IOException keeps it.
	 */
	public boolean leaveRoom(String name) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "leave_room").add("name", name);
		JsonObject result;
		try {
			result = service.post("system", builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		boolean success = result.getString("success", "false").strip().equals("true");
		GameRoom room = getRoom(name);
		if (room != null) {
			rooms.remove(room);
		}
		return success;
	}

	/**
	 * Posted to the system path with a "to" recipient, while message posts to the room's own path
	 * without one.
	 */
	public boolean directMessage(String to, String text, String type) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "msg").add("to", to)
				.add("text_type", type).add("text", text);
		JsonObject result;
		try {
			result = service.post("system", builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		return result.getString("success", "false").strip().equals("true");
	}

	/**
	 * The room name goes into the path as given, unlike the object id, which getObject encodes.
	 */
	public boolean message(String roomName, String text, String type) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "msg").add("text_type", type).add("text",
				text);
		JsonObject result;
		try {
			result = service.post("room/" + roomName, builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		return result.getString("success", "false").strip().equals("true");
	}

	/**
	 * Issues a GET on room/<name>/<encoded id> and returns null on IOException. An empty
	 * attributes object gives an empty map.
	 */
	public Map<String, String> getObject(String roomName, String objId) {
		JsonObject result;
		try {
			result = service.get("room/" + roomName + "/" + encodeString(objId));
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
		return convertToMap(result.getJsonObject("attributes"));
	}

	/**
	 * Same conversion as GameRoom.convertToMap; every attribute value must be a JSON string.
	 */
	static Map<String, String> convertToMap(JsonObject obj) {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : obj.keySet()) {
			map.put(key, obj.getJsonString(key).getString());
		}
		return map;
	}

	/**
	 * Each map entry becomes a string field of the nested "attributes" object, so an empty map
	 * sends an empty object.
	 */
	public boolean addObject(String roomName, String objId, Map<String, String> attributes) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "add_object").add("objId", objId);
		JsonObjectBuilder attributeBuilder = Json.createObjectBuilder();
		attributes.keySet().forEach(key -> attributeBuilder.add(key, attributes.get(key)));
		builder.add("attributes", attributeBuilder);
		JsonObject result;
		try {
			result = service.post("room/" + roomName, builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		return result.getString("success", "false").strip().equals("true");
	}

	/**
	 * Same payload shape as addObject, sent under the "update_object" command.
	 */
	public boolean updateObject(String roomName, String objId, Map<String, String> attributes) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "update_object").add("objId", objId);
		JsonObjectBuilder attributeBuilder = Json.createObjectBuilder();
		attributes.keySet().forEach(key -> attributeBuilder.add(key, attributes.get(key)));
		builder.add("attributes", attributeBuilder);
		JsonObject result;
		try {
			result = service.post("room/" + roomName, builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		return result.getString("success", "false").strip().equals("true");
	}

	/**
	 * Needs only the id; the reply is read the same way as in the other room commands.
	 */
	public boolean removeObject(String roomName, String objId) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "remove_object").add("objId", objId);
		JsonObject result;
		try {
			result = service.post("room/" + roomName, builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		return result.getString("success", "false").strip().equals("true");
	}

	public boolean removeAllObjects(String roomName) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "remove_all_objects");
		JsonObject result;
		try {
			result = service.post("room/" + roomName, builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		return result.getString("success", "false").strip().equals("true");
	}

	/**
	 * An IOException, a failed reply or a missing objects array all yield an empty list, never
	 * null.
	 */
	public List<String> listOfObjects(String roomName) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "list_objects");
		List<String> list = new ArrayList<String>();
		JsonObject result;
		try {
			result = service.post("room/" + roomName, builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return list;
		}
		boolean success = result.getString("success", "false").strip().equals("true");
		if (success) {
			JsonArray objs = result.getJsonObject("result").getJsonArray("objects");
			if (objs == null) {
				return list;
			}
			objs.forEach(objId -> {
				// toString gives the serialised JSON form, e.g. the text "board" with its quotes,
				// which becomes board. Escapes inside the name stay as written.
				String str = objId.toString();
				// strip the surrounding quotes of the JSON string
				list.add(str.substring(1, str.length() - 1));
			});
		}

		return list;
	}

	/**
	 * Each occupant is an object, and its "account" string is collected. The list is empty on
	 * IOException, on failure, or when result or occupants is missing.
	 */
	public List<String> listOfOccupants(String roomName) {
		JsonObjectBuilder builder = Json.createObjectBuilder().add("command", "list_occupants");
		List<String> list = new ArrayList<String>();
		JsonObject result;
		try {
			result = service.post("room/" + roomName, builder.build());
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return list;
		}
		boolean success = result.getString("success", "false").strip().equals("true");
		if (success && result.getJsonObject("result") != null) {
			JsonArray occupants = result.getJsonObject("result").getJsonArray("occupants");
			if (occupants != null) {
				occupants.forEach(occupant -> {
					list.add(occupant.asJsonObject().getString("account"));
				});
			}
		}
		return list;
	}

	/**
	 * A GET of the rooms path; unlike the other list calls, it checks no success flag.
	 */
	public List<String> listOfRooms() {
		List<String> list = new ArrayList<String>();
		JsonObject result;
		try {
			result = service.get("rooms");
		} catch (IOException ex) {
			Logger.getLogger(GameServer.class.getName()).log(Level.SEVERE, null, ex);
			return list;
		}
		JsonArray resultRooms = result.getJsonArray("rooms");
		if (resultRooms != null) {
			// Every double quote is removed, so "lobby" yields lobby, and a quote inside a name is
			// removed as well.
			resultRooms.forEach(room -> list.add(room.toString().replace("\"", "")));
		}
		return list;
	}

}
