/*
 * Checks GameCanvas's input bits, soft-key events, record store and resource-container lookup on a
 * booted emulator. Each test begins from cleared input, and the container test builds its own
 * /b.mbf-style file on the class path.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class GameCanvasTest {
    @Before
    public void setUp() {
        Emulator.boot();
        // Clearing and flushing here keeps keys or events left by an earlier test out of this one.
        GameCanvas.resetInputState();
        GameCanvas.flushInput();
    }

    @Test
    public void keyBitsLastOneFrameWhileHeldKeysStayPressed() {
        GameCanvas canvas = GameCanvas.instance;
        // Key 53 maps to bit 512: on the frame after the press it is both newly down and held.
        canvas.keyPressed(53);
        GameCanvas.flushInput();
        assertEquals(512, GameCanvas.keysDown);
        assertEquals(512, GameCanvas.keysPressed);
        // A repeat sets no new down bit, so keysDown clears at the flush while keysPressed keeps
        // the held key.
        canvas.keyRepeated(53);
        GameCanvas.flushInput();
        assertEquals(0, GameCanvas.keysDown);
        assertEquals(512, GameCanvas.keysPressed);
        canvas.keyReleased(53);
        GameCanvas.flushInput();
        assertEquals(512, GameCanvas.keysUp);
        // The up bit lasts one frame; by the next flush the key is no longer held.
        GameCanvas.flushInput();
        assertEquals(0, GameCanvas.keysPressed);
        canvas.keyPressed(-7);
        canvas.keyPressed(35);
        canvas.keyPressed(54);
        // Keys pressed in one frame combine their bits: -7, 35 and 54 give 524288, 2048 and 8.
        GameCanvas.flushInput();
        assertEquals(524288 | 2048 | 8, GameCanvas.keysDown);
    }

    @Test
    public void softKeyGivesItsRecordedEventForOneFrame() {
        GameCanvas.setEvents(new byte[] {0, 1, 2});
        // With events 1 and 2 recorded, the left soft key (-6) yields 2 and the right (-7) yields
        // 1, each for one commit only.
        GameCanvas.recordEvent(1);
        GameCanvas.recordEvent(2);
        GameCanvas.instance.keyPressed(-6);
        GameCanvas.commitPendingEvent();
        assertEquals(2, GameCanvas.softKeyEvent);
        GameCanvas.commitPendingEvent();
        assertEquals(-1, GameCanvas.softKeyEvent);
        GameCanvas.instance.keyPressed(-7);
        GameCanvas.commitPendingEvent();
        assertEquals(1, GameCanvas.softKeyEvent);
        // A soft key with no event of its type recorded gives none.
        GameCanvas.resetEvents();
        GameCanvas.instance.keyPressed(-7);
        GameCanvas.commitPendingEvent();
        assertEquals(-1, GameCanvas.softKeyEvent);
    }

    @Test
    public void recordStoreIsReplacedReadAndDeleted() {
        GameCanvas.saveRecord("t", new byte[] {1, 2});
        GameCanvas.saveRecord("t", new byte[] {3});
        assertArrayEquals(new byte[] {3}, GameCanvas.loadRecord("t"));
        GameCanvas.saveRecord("t", null);
        assertNull(GameCanvas.loadRecord("t"));
    }

    /** A container of the /b.mbf kind: length, then base, count, 8-byte index entries and the records. */
    static byte[] container(byte[][] records) throws IOException {
        // Record offsets count from the end of the index, so the two test records sit at offsets 0
        // and 2, with a base of 16.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        out.writeInt(records.length * 8);
        out.writeInt(records.length);
        int offset = 0;
        for (int i = 0; i < records.length; i++) {
            out.writeInt(records[i].length);
            out.writeInt(offset);
            offset += records[i].length;
        }
        for (int i = 0; i < records.length; i++) {
            out.write(records[i]);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream fileOut = new DataOutputStream(file);
        // The payload is prefixed with its own length, as in the real archive.
        fileOut.writeInt(payload.size());
        fileOut.write(payload.toByteArray());
        return file.toByteArray();
    }

    @Test
    public void recordLookupFindsEachRecordAndRefusesAnIndexPastTheCount() throws IOException {
        Emulator.writeResource("records.mbf", container(new byte[][] {{11, 12}, {21, 22, 23}}));
        GameCanvas.loadResource("records.mbf");
        assertEquals(21, GameCanvas.openRecordStream(1).readByte());
        assertEquals(11, GameCanvas.openRecordStream(0).readByte());
        // Index 2 equals the count, so the lookup gives null rather than reading past the index.
        assertNull(GameCanvas.openRecordStream(2));
        GameCanvas.closeResource();
    }
}
