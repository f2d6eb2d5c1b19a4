/* Stand-in for the game server's query port, not a game server: a UDP responder on a loopback port
 * that answers the info query ServerQuery sends, first with a challenge and then, to the query that
 * carries it back, with the name, map, players and maximum given on its command line.
 * Usage: QueryServer PORT NAME MAP PLAYERS MAXIMUM */
package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public final class QueryServer implements Runnable {
    private static final byte[] QUERY = Arrays.copyOf(new byte[] {-1, -1, -1, -1, 'T'}, 25);

    static {
        System.arraycopy("Source Engine Query".getBytes(StandardCharsets.US_ASCII), 0, QUERY, 5, 19);
    }

    private final DatagramSocket socket;
    private final byte[] info;
    private final byte[] challenge = new byte[4];

    public QueryServer(int port, String name, String map, int players, int maximum) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        new SecureRandom().nextBytes(challenge);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(new byte[] {-1, -1, -1, -1, 'I', 17});
        for (String text : new String[] {name, map, "projectzomboid", "Project Zomboid"}) {
            reply.write(text.getBytes(StandardCharsets.UTF_8));
            reply.write(0);
        }
        // The game's short id, then players, maximum, bots, server type, environment, visibility,
        // anti-cheat and the version text.
        reply.write(new byte[] {0x38, (byte) 0xA8, (byte) players, (byte) maximum, 0, 'd', 'l', 0, 0});
        reply.write(new byte[] {'1', '.', '0', 0});
        info = reply.toByteArray();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1400];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] query = Arrays.copyOf(buffer, packet.getLength());
                byte[] answer = null;
                if (Arrays.equals(query, QUERY)) {
                    answer = new byte[] {-1, -1, -1, -1, 'A', challenge[0], challenge[1], challenge[2], challenge[3]};
                } else if (query.length == QUERY.length + 4
                        && Arrays.equals(Arrays.copyOf(query, QUERY.length), QUERY)
                        && Arrays.equals(Arrays.copyOfRange(query, QUERY.length, query.length), challenge)) {
                    answer = info;
                }
                if (answer != null) socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (Exception closed) {
                // A closed socket ends the loop; a bad packet is dropped.
            }
        }
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] arguments) throws Exception {
        QueryServer server = new QueryServer(Integer.parseInt(arguments[0]), arguments[1], arguments[2],
            Integer.parseInt(arguments[3]), Integer.parseInt(arguments[4]));
        System.out.println("query port " + server.port());
        server.run();
    }
}
