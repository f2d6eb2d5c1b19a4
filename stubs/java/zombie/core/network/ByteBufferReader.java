/* Stand-in for the host game, not the game itself: a reader over a received packet. */
package zombie.core.network;

import java.nio.ByteBuffer;

public class ByteBufferReader {
    private final ByteBuffer buffer;

    public ByteBufferReader(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int getInt() {
        return buffer.getInt();
    }

    public double getDouble() {
        return buffer.getDouble();
    }
}
