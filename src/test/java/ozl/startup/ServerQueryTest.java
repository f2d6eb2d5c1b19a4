/*
 * Checks ServerQuery.parse against info replies that reply builds byte by byte, with gameId
 * supplying an extra game-id block. One well-formed reply must give its name, map, players and
 * maximum, and two replies with valid extra data must parse as well. Every other reply differs
 * from the good one in a single field or byte, and each of them must give null.
 */
package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ServerQueryTest {
    /** An info reply: header, protocol, four texts, short id, players, maximum, five bytes, version, extra. */
    private static byte[] reply(String folder, int id, int players, int maximum, int... extra) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(new byte[] {-1, -1, -1, -1, 'I', 17});
        for (String text : new String[] {"Name", "Map", folder, "Game", "1.0"}) {
            if (text.equals("1.0")) {
                // The short id goes low byte first: 43064 gives 0x38 and then 0xA8, and 43065
                // changes only the first byte. The id, the counts and the five fixed bytes sit
                // just before the version text, so they are written when the loop reaches "1.0".
                bytes.write(id & 255);
                bytes.write(id >> 8);
                bytes.writeBytes(new byte[] {(byte) players, (byte) maximum, 0, 'd', 'l', 0, 0});
            }
            bytes.writeBytes(text.getBytes(StandardCharsets.UTF_8));
            bytes.write(0);
        }
        for (int value : extra) bytes.write(value);
        return bytes.toByteArray();
    }

    /**
     * Extra data that holds only a game id: flag byte 0x01, then the 64-bit id little-endian, each
     * byte masked to 0..255 because reply takes ints.
     */
    private static int[] gameId(long id) {
        byte[] bytes = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x01).putLong(id).array();
        int[] values = new int[9];
        for (int index = 0; index < 9; index++) values[index] = bytes[index] & 255;
        return values;
    }

    @Test
    void readsTheGamesInfoReplyAndRefusesAnyOther() {
        ServerQuery.Result result = ServerQuery.parse(reply("projectzomboid", 43064, 7, 32));
        assertNotNull(result);
        assertEquals("Name Map 7 32", result.name + " " + result.map + " " + result.players + " " + result.maximum);
        // A game id with bit 32 set on top of 108600 is expected to pass, while 108601 further
        // down must fail.
        assertNotNull(ServerQuery.parse(reply("projectzomboid", 43064, 7, 32, gameId(108600L | 1L << 32))));
        // 0xA0 sets the port flag 0x80, followed by the two bytes 1, 2, and the keywords flag
        // 0x20, followed by the zero-ended text "k", so the reply ends exactly there.
        assertNotNull(ServerQuery.parse(reply("projectzomboid", 43064, 7, 32, 0xA0, 1, 2, 'k', 0)),
            "port and keywords");

        assertNull(ServerQuery.parse(reply("other", 43064, 7, 32)), "another game");
        assertNull(ServerQuery.parse(reply("projectzomboid", 43065, 7, 32)), "another id");
        assertNull(ServerQuery.parse(reply("projectzomboid", 43064, 33, 32)), "more players than room");
        assertNull(ServerQuery.parse(reply("projectzomboid", 43064, 0, 0)), "no room");
        assertNull(ServerQuery.parse(reply("projectzomboid", 43064, 7, 32, gameId(108601))), "another game id");
        assertNull(ServerQuery.parse(reply("projectzomboid", 43064, 7, 32, 0x02)), "unknown extra data");
        // The port flag with only one of its two bytes must fail rather than read past the end.
        assertNull(ServerQuery.parse(reply("projectzomboid", 43064, 7, 32, 0x80, 1)), "cut short");
        // A zero flag byte followed by one more byte leaves data unread, which must fail too.
        assertNull(ServerQuery.parse(reply("projectzomboid", 43064, 7, 32, 0, 0)), "trailing bytes");
        byte[] challenge = reply("projectzomboid", 43064, 7, 32);
        challenge[4] = 'A';
        assertNull(ServerQuery.parse(challenge), "not an info reply");
        byte[] broken = reply("projectzomboid", 43064, 7, 32);
        // Index 6 is the first byte of "Name"; 0xC3 opens a two-byte UTF-8 sequence, but the next
        // byte is 'a', which is not a continuation byte.
        broken[6] = (byte) 0xC3;
        assertNull(ServerQuery.parse(broken), "malformed UTF-8");
    }
}
