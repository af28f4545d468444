/*
 * Writes one animation record into anim.mbf, loads it as a TileMap in stop, wrap or bounce mode,
 * and checks how resolveIndex advances a packed state. Groups spanning 10 and 5 give totalSpan 15:
 * positions 0 to 9 are group 0, 10 to 14 group 1.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {
    @BeforeClass
    public static void loadContainer() throws IOException {
        Emulator.boot();
        // One record: two groups spanning 10 and 5, one entry each.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeByte(2);
        out.writeByte(2);
        for (int span = 10; span >= 5; span -= 5) {
            out.writeShort(span);
            out.writeByte(1);
            out.writeByte(0);
            out.writeShort(0);
            out.writeShort(0);
        }
        Emulator.writeResource("anim.mbf", GameCanvasTest.container(new byte[][] {bytes.toByteArray()}));
    }

    private static TileMap load(int mode) throws IOException {
        GameCanvas.loadResource("anim.mbf");
        TileMap map = TileMap.load(0, mode);
        assertEquals(15, map.totalSpan);
        return map;
    }

    private static int state(int position, int index, int direction) {
        // Position sits in the top 16 bits and the group index from bit 2 up. The direction is in
        // the low two bits: the tests use 1 for forward, 2 for backward and 0 for stopped.
        return position << 16 | index << 2 | direction;
    }

    @Test
    public void stopModeHaltsOnTheLastGroup() throws IOException {
        TileMap map = load(0);
        assertEquals(state(12, 1, 1), map.resolveIndex(state(0, 0, 1), 12));
        // 12 + 8 = 20 passes the end at 15; the position stays 20, not clamped, and direction
        // drops to 0.
        assertEquals(state(20, 1, 0), map.resolveIndex(state(12, 1, 1), 8));
    }

    @Test
    public void wrapModeStartsAgainFromTheFirstGroup() throws IOException {
        TileMap map = load(1);
        // 12 + 5 = 17 wraps to 17 - 15 = 2, in group 0.
        assertEquals(state(2, 0, 1), map.resolveIndex(state(12, 1, 1), 5));
    }

    @Test
    public void bounceModeTurnsAtBothEnds() throws IOException {
        TileMap map = load(2);
        int back = map.resolveIndex(state(14, 1, 1), 3);
        // 14 + 3 = 17 passes 15 and turns backward with the position kept at 17; going back 10
        // then gives 7, in group 0.
        assertEquals(state(17, 1, 2), back);
        assertEquals(state(7, 0, 2), map.resolveIndex(back, 10));
        // Turning at the start holds the position at 0, so the next forward step counts from there.
        int forward = map.resolveIndex(state(7, 0, 2), 10);
        assertEquals(state(0, 0, 1), forward);
        assertEquals(state(10, 1, 1), map.resolveIndex(forward, 10));
    }
}
