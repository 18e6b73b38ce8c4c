/*
 * Holds a room's name and its listeners, and turns each JSON event polled for that room into a
 * call on every listener. The call is chosen by the event's type field, and attribute objects are
 * turned into string maps.
 */
package org.talnotor.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonObject;

public class GameRoom {

	String name;
	List<RoomListener> listeners = new ArrayList<>();

	public GameRoom(String room) {
		name = room;
	}

	public void addListener(RoomListener l) {
		listeners.add(l);
	}

	public void removeListeer(RoomListener l) {
		listeners.remove(l);
	}

	/**
	 * The type is read inside the loop, so with no listeners nothing is parsed. An unrecognised
	 * type is ignored.
	 */
	public void executeEvent(JsonObject obj) {
		for (RoomListener l : listeners) {
			String type = obj.getJsonString("type").getString();
			if (type.equals("msg")) {
				l.message(obj.getJsonString("from").getString(), obj.getJsonString("text").getString(), obj.getJsonString("text_type").getString());
			} else if (type.equals("add_object")) {
				l.addObject(obj.getJsonString("from").getString(), obj.getJsonString("objId").getString(),
						convertToMap(obj.getJsonObject("attributes")));
			} else if (type.equals("update_object")) {
				l.updateObject(obj.getJsonString("from").getString(), obj.getJsonString("objId").getString(),
						convertToMap(obj.getJsonObject("attributes")));
			} else if (type.equals("remove_object")) {
				l.removeObject(obj.getJsonString("from").getString(), obj.getJsonString("objId").getString());
			}
		}
	}

	/**
	 * Each attribute value must be a JSON string, since getJsonString casts to that kind. An empty
	 * object gives an empty map.
	 */
	Map<String, String> convertToMap(JsonObject obj) {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : obj.keySet()) {
			map.put(key, obj.getJsonString(key).getString());
		}
		return map;
	}
}
