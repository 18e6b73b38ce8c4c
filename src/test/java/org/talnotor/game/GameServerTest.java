/*
 * Runs each test against an in-memory GameService started on a free port with three accounts, all
 * with the password "secret". Each test builds GameServer clients aimed at that port and checks
 * the boolean and list results of login, room, message and object calls. Clients made through
 * login are recorded so that stop() can log them out before the service shuts down. Events reach a
 * registered Recorder asynchronously, so the tests assert on them with await rather than checking
 * at once.
 */
package org.talnotor.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.GameService;

class GameServerTest {

	/**
	 * Records every callback as one line, e.g. "message bob hi chat".
	 */
	static class Recorder implements RoomListener, ServerListener {
		/**
		 * await reads this list while callbacks may add to it from another thread, so a
		 * copy-on-write list keeps contains from hitting a concurrent change.
		 */
		List<String> calls = new CopyOnWriteArrayList<>();

		@Override
		public void message(String from, String text, String type) {
			// The joined text must match an await argument exactly, e.g. "message alice hello
			// there chat".
			calls.add("message " + from + " " + text + " " + type);
		}

		@Override
		public void addObject(String from, String objId, Map<String, String> attributes) {
			// The attributes print through Map.toString, so Map.of("x", "1") gives "{x=1}"; only
			// one-key maps are awaited, so entry order cannot change the text.
			calls.add("addObject " + from + " " + objId + " " + attributes);
		}

		@Override
		public void updateObject(String from, String objId, Map<String, String> attributes) {
			calls.add("updateObject " + from + " " + objId + " " + attributes);
		}

		@Override
		public void removeObject(String from, String objId) {
			calls.add("removeObject " + from + " " + objId);
		}

		/**
		 * Polls until the call has arrived, for at most five seconds.
		 */
		void await(String call) throws InterruptedException {
			// 500 rounds of 10 ms sleeps give the five-second limit; the loop ends early once the
			// call is seen.
			for (int i = 0; i < 500 && !calls.contains(call); i++) {
				Thread.sleep(10);
			}
			// The check repeats after the loop so that a timeout fails with the recorded calls in
			// its message.
			assertTrue(calls.contains(call), call + " not in " + calls);
		}
	}

	GameService service;
	List<GameServer> clients = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the service choose a free port, which server() then reads back through
		// getPort.
		service = new GameService(0, "alice:secret", "bob:secret", "carol:secret");
	}

	@AfterEach
	void stop() {
		// Each client in the list is logged out before the service stops, so logout still has a
		// service to reach.
		clients.forEach(GameServer::logout);
		service.stop();
	}

	GameServer server() {
		GameServer server = new GameServer("http://localhost:" + service.getPort());
		server.setEventCheckPeriod(20);
		return server;
	}

	GameServer login(String name) {
		GameServer server = server();
		assertTrue(server.login(name, "secret"));
		clients.add(server);
		return server;
	}

	@Test
	void loginAndLogout() {
		// A wrong password must give false rather than throw.
		assertFalse(server().login("alice", "wrong"));
		GameServer alice = server();
		assertTrue(alice.login("alice", "secret"));
		assertTrue(alice.createRoom("lobby", "chat", null));
		alice.logout();
		// After logout the client no longer returns the room it created.
		assertNull(alice.getRoom("lobby"));
		// The client is added only here, so stop() logs out the session opened by the two logins
		// below.
		clients.add(alice);
		assertTrue(alice.login("alice", "secret"));
		// A second login on a client that is already logged in still succeeds.
		assertTrue(alice.login("alice", "secret"));
	}

	@Test
	void rooms() {
		GameServer alice = login("alice");
		GameServer carol = login("carol");
		// Listing bob makes him an occupant without his ever joining, which the occupant list
		// below shows.
		assertTrue(alice.createRoom("lobby", "chat", List.of("bob")));
		// The name is taken, so creation fails and carol gets no room until she joins.
		assertFalse(carol.createRoom("lobby", "chat", null));
		assertNull(carol.getRoom("lobby"));
		assertTrue(carol.joinRoom("lobby"));
		assertNotNull(carol.getRoom("lobby"));
		assertFalse(carol.joinRoom("nowhere"));
		// The order is creator, then listed occupants, then joiners.
		assertEquals(List.of("alice", "bob", "carol"), alice.listOfOccupants("lobby"));
		assertEquals(List.of("lobby"), carol.listOfRooms());
		assertTrue(carol.leaveRoom("lobby"));
		assertNull(carol.getRoom("lobby"));
		assertEquals(List.of("alice", "bob"), alice.listOfOccupants("lobby"));
	}

	@Test
	void roomMessages() throws Exception {
		GameServer alice = login("alice");
		GameServer bob = login("bob");
		Recorder recorder = new Recorder();
		assertTrue(alice.createRoom("lobby", "chat", null));
		assertTrue(bob.joinRoom("lobby"));
		bob.getRoom("lobby").addListener(recorder);
		assertTrue(alice.message("lobby", "hello there", "chat"));
		recorder.await("message alice hello there chat");
	}

	@Test
	void directMessages() throws Exception {
		GameServer alice = login("alice");
		GameServer bob = login("bob");
		Recorder recorder = new Recorder();
		bob.addListener(recorder);
		assertTrue(alice.directMessage("bob", "psst", "whisper"));
		// An unknown recipient gives false; the awaited message below comes only from the first
		// call.
		assertFalse(alice.directMessage("nobody", "psst", "whisper"));
		recorder.await("message alice psst whisper");
	}

	@Test
	void objects() throws Exception {
		GameServer alice = login("alice");
		GameServer bob = login("bob");
		Recorder recorder = new Recorder();
		assertTrue(alice.createRoom("board", "game", List.of("bob")));
		assertTrue(bob.joinRoom("board"));
		bob.getRoom("board").addListener(recorder);

		// The id holds a space and a slash, so reaching it by id checks that it survives being
		// placed in a request path.
		assertTrue(alice.addObject("board", "a b/c", Map.of("x", "1")));
		assertTrue(alice.addObject("board", "pawn", Map.of()));
		// Objects are listed in the order they were added.
		assertEquals(List.of("a b/c", "pawn"), alice.listOfObjects("board"));
		assertTrue(alice.updateObject("board", "a b/c", Map.of("x", "2")));
		assertFalse(alice.updateObject("board", "ghost", Map.of()));
		assertEquals(Map.of("x", "2"), bob.getObject("board", "a b/c"));
		// A missing object gives null rather than an empty map.
		assertNull(bob.getObject("board", "ghost"));
		recorder.await("addObject alice a b/c {x=1}");
		recorder.await("updateObject alice a b/c {x=2}");

		assertTrue(alice.removeObject("board", "pawn"));
		// The second removal finds nothing and fails.
		assertFalse(alice.removeObject("board", "pawn"));
		recorder.await("removeObject alice pawn");
		assertTrue(alice.removeAllObjects("board"));
		// removeAllObjects reaches the listener as one removeObject call per remaining object.
		recorder.await("removeObject alice a b/c");
		assertEquals(List.of(), alice.listOfObjects("board"));
	}
}
