/*
 * Drives a GameServer from the console: the server is built from the first program argument, then
 * each console line is split on whitespace and dispatched by its leading command word to the
 * matching server call, and the result is printed. Rooms that are created or joined successfully
 * get a ClientListener, so their messages are echoed with the room name in front.
 */
package org.talnotor.game.client;

import java.util.List;
import java.util.Map;

import org.talnotor.game.GameRoom;
import org.talnotor.game.GameServer;
import org.talnotor.game.RoomListener;

public class TestClient {

    /**
     * Only chat messages are handled; the three object callbacks throw
     * UnsupportedOperationException to whatever invoked them.
     */
    static class ClientListener implements RoomListener {

        String name;

        /**
         * The argument is the room name, kept as the label printed before each echoed message.
         */
        public ClientListener(String room) {
            this.name = room;
        }

        @Override
        public void message(String from, String message, String type) {
            System.out.println(name + " - " + from + ": " + message);
        }

        @Override
        public void addObject(String from, String objId, Map<String, String> attributes) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void updateObject(String from, String objId, Map<String, String> attributes) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void removeObject(String from, String objId) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    public static void main(String[] args) {

        // At least one program argument is required, otherwise args[0] throws
        // ArrayIndexOutOfBoundsException.
        GameServer server = new GameServer(args[0]);
        String line;

        // System.console() is null when no console is attached, and readLine returns null at end
        // of input, which ends the loop; a blank line instead exits the JVM at once with status 0.
        while ((line = System.console().readLine()) != null) {
            if (line.isBlank()) {
                System.exit(0);
            } else if (line.startsWith("login ")) {
                // Missing arguments are not checked, so "login bob" throws
                // ArrayIndexOutOfBoundsException on params[2].
                String[] params = line.split("\\s+");
                System.out.println("login result = " + server.login(params[1], params[2]));
            } else if (line.startsWith("create_room ")) {
                String[] params = line.split("\\s+");
                boolean result = server.createRoom(params[1], params[2], null);
                System.out.println("create_room room = " + params[1] + "type = " + params[2]);
                System.out.println("create_room result = " + result);
                if (result) {
                    // The listener is added only after createRoom succeeds, by looking the room up
                    // under the same name.
                    GameRoom room = server.getRoom(params[1]);
                    room.addListener(new ClientListener(params[1]));
                }
            } else if (line.startsWith("join_room ")) {
                String[] params = line.split("\\s+");
                boolean result = server.joinRoom(params[1]);
                System.out.println("join_room result = " + result);
                if (result) {
                    GameRoom room = server.getRoom(params[1]);
                    room.addListener(new ClientListener(params[1]));
                }
            } else if (line.startsWith("msg ")) {
                String[] params = line.split("\\s+");
                // message text is everything after the room and type arguments
                StringBuilder builder = new StringBuilder();
                // Words from index 3 are rejoined with single spaces, so extra whitespace
                // collapses and a trailing space is always left; "msg lobby chat hi  there" sends
                // "hi there " to lobby with type chat.
                for (int i = 3; i < params.length; i++) {
                    builder.append(params[i]).append(' ');
                }
                boolean result = server.message(params[1], builder.toString(), params[2]);
                System.out.println("msg result = " + result);
            } else if (line.startsWith("leave_room ")) {
                String[] params = line.split("\\s+");
                System.out.println("leave_room result = " + server.leaveRoom(params[1]));
            } else if (line.startsWith("list_room ")) {
                String[] params = line.split("\\s+");
                List<String> occupants = server.listOfOccupants(params[1]);
                System.out.println(params[1] + " : " + String.join(",", occupants));
            } else if (line.startsWith("list_rooms")) {
                List<String> rooms = server.listOfRooms();
                System.out.println("Rooms : " + String.join(",", rooms));
            } else if (line.equals("logout")) {
                server.logout();
            } else {
                System.out.println("ERROR: Unrecognized command!!");
            }
        }
    }
}
