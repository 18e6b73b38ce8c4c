/*
 * Callback for system-level messages that GameServer dispatches from its polled queue.
 */
package org.talnotor.game;

public interface ServerListener {

	void message(String from, String text, String type);
}
