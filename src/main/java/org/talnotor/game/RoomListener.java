/*
 * Callbacks GameRoom makes for a room's polled events, each with the sender and that event's data.
 */
package org.talnotor.game;

import java.util.Map;

public interface RoomListener {

	void message(String from, String text, String type);

	void addObject(String from, String objId, Map<String, String> attributes);
	
	void updateObject(String from, String objId, Map<String,String> attributes);
	
	void removeObject(String from, String objId);
}
