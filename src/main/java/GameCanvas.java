/*
 * A full-screen canvas that links the platform to the static game loop in GameMidlet. It paints
 * only when the loop has flagged a frame as ready, and it forwards show and hide notices to
 * GameMidlet.handleEvent. Key callbacks are collected into pending bitmasks, which flushInput
 * publishes once per frame. Up to eight sound players are cached, and one current player's loop
 * count drives replays through onPlayerEnd and replayPendingSound. Resources are cached by
 * absolute path in one Hashtable. loadResource sets the shared dataStream that openRecordStream
 * and locateRecord seek within, so it must run before either of them.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas {
    /**
     * Set by the constructor; static methods such as loadSound, loadResource and mapKeyCode go
     * through it, so a canvas must exist before they are called.
     */
    public static GameCanvas instance;
    /**
     * Non-null only while paint runs; setViewport and Sprite.drawFrame draw through it.
     */
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    /** True while the canvas is shown: set in showNotify, cleared in hideNotify. */
    public static boolean isVisible;

    private static boolean soundEnabled = true;
    /**
     * players, volumes and soundNames are parallel tables indexed by slot 0..7; a slot is free
     * while its name is null.
     */
    private static final Player[] players = new Player[8];
    private static final int[] volumes = new int[8];
    private static final String[] soundNames = new String[8];
    private static final SoundPlayerListener playerListener = new SoundPlayerListener();
    /**
     * The only player treated as playing; stopCurrentPlayer, onPlayerEnd, resumePlayer and
     * stopSound all compare against it.
     */
    private static Player currentPlayer;
    /**
     * Plays still owed to the current sound; a negative value loops forever.
     */
    private static int loopCount;
    private static int currentSound;
    /**
     * Set by onPlayerEnd and consumed by replayPendingSound, which the game loop calls each frame.
     */
    private static boolean needsReplay;
    /**
     * One type byte per event index, read by recordEvent to bind that index to a soft key.
     */
    private static byte[] eventTypes;
    private static int leftSoftKeyEvent = -1;
    private static int rightSoftKeyEvent = -1;
    /**
     * Published by commitPendingEvent and holds a soft-key event for a single frame; -1 means
     * none.
     */
    public static int softKeyEvent = -1;
    private static int pendingEvent = -1;
    /**
     * keysDown, keysUp and keysPressed are the per-frame masks the game reads; the pending fields
     * below are filled by the key callbacks between frames.
     */
    public static int keysDown;
    public static int keysUp;
    public static int keysPressed;
    public static boolean keyTypedLast;
    private static int pendingDown;
    private static int pendingUp;
    private static int pendingPressed;
    public static boolean keyTyped;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Absolute byte offset of the located record within dataStream, or -1 when locateRecord found
     * none.
     */
    private static int recordOffset;
    private static DataInputStream dataStream;
    /**
     * Keyed by absolute path; values are byte arrays (from loadResource or readResource) or Images
     * (from loadImage).
     */
    private static Hashtable resourceCache;

    static {
        resourceCache = new Hashtable(256);
    }

    public GameCanvas() {
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * @see javax.microedition.lcdui.Canvas#paint(Graphics g)
     */
    public final void paint(Graphics g) {
        // Repaints the platform asks for outside a loop frame draw nothing.
        if (!GameMidlet.frameReady) {
            return;
        }
        graphics = g;
        DirectUtils.getDirectGraphics(g);
        GameMidlet.paintFrame();
        // Clearing both fields makes each loop frame paint at most once and keeps setViewport from
        // touching a Graphics that is no longer valid.
        graphics = null;
        GameMidlet.frameReady = false;
    }

    public final void showNotify() {
        isVisible = true;
        // Event 3 lets a paused game resume when the canvas is shown again.
        GameMidlet.handleEvent(3);
    }

    public final void hideNotify() {
        isVisible = false;
        // Event 1 pauses a running game immediately.
        GameMidlet.handleEvent(1);
    }

    private static void stopCurrentPlayer() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception exception) {
            }
            currentPlayer = null;
        }
    }

    public static boolean canPlayAudio() {
        try {
            // Passing null lists the content types for every protocol; audio counts as playable
            // only if both MIDI and WAV appear, and any exception counts as unsupported.
            String[] contentTypes = Manager.getSupportedContentTypes(null);
            boolean hasMidi = false;
            boolean hasWav = false;
            for (int i = 0; i < contentTypes.length; i++) {
                if (contentTypes[i].equals("audio/midi")) {
                    hasMidi = true;
                }
                if (contentTypes[i].equals("audio/x-wav")) {
                    hasWav = true;
                }
            }
            return hasMidi && hasWav;
        } catch (Exception exception) {
            return false;
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            // Disabling stops the sound that is playing; enabling again does not restart it.
            stopCurrentPlayer();
        }
    }

    public static int loadSound(String name, boolean wav) {
        int found = -1;
        int freeSlot = -1;
        // A name match returns its existing slot at once; otherwise freeSlot ends as the last
        // empty slot, so with slots 1 and 3 empty a new sound goes to slot 3.
        for (int i = 0; i < 8; i++) {
            if (soundNames[i] == null) {
                freeSlot = i;
            } else if (soundNames[i].equals(name)) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            return found;
        }
        // All eight slots are taken by other names.
        if (freeSlot < 0) {
            return -1;
        }
        InputStream stream = null;
        try {
            // The extension is added to the name as given, with no leading slash, so "hit" with
            // wav true looks up "hit.wav" relative to the class.
            stream = instance.getClass().getResourceAsStream(name + (wav ? ".wav" : ".mid"));
        } catch (Exception exception) {
        }
        Player player;
        try {
            player = Manager.createPlayer(stream, wav ? "audio/x-wav" : "audio/midi");
        } catch (Exception exception) {
            player = null;
        }
        try {
            // Failures in realize or listener registration are ignored; the player is still stored
            // if it was created.
            player.realize();
        } catch (Exception exception) {
        }
        try {
            player.addPlayerListener(playerListener);
        } catch (Exception exception) {
        }
        if (player != null) {
            players[freeSlot] = player;
            soundNames[freeSlot] = name;
            // New sounds start at full volume.
            volumes[freeSlot] = 100;
            return freeSlot;
        }
        return -1;
    }

    public static void playSound(int slot, int loops) {
        // Out-of-range or empty slots and disabled sound make this a no-op.
        if (slot < 0 || slot >= 8 || !soundEnabled || players[slot] == null) {
            return;
        }
        // Only one sound plays at a time, so starting one stops the previous one.
        stopCurrentPlayer();
        Player player = players[slot];
        try {
            player.prefetch();
        } catch (Exception exception) {
        }
        try {
            // Rewinding makes a replayed or restarted sound begin from the start.
            player.setMediaTime(0L);
        } catch (Exception exception) {
        }
        try {
            player.start();
        } catch (Exception exception) {
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            control.setLevel(volumes[slot]);
        } catch (Exception exception) {
        }
        try {
            Thread.sleep(50L);
        } catch (Exception exception) {
        }
        currentPlayer = player;
        // With loops 3, onPlayerEnd counts down to 2 and then 1 across replays, giving three
        // plays; 1 plays once; a negative value repeats until stopped.
        loopCount = loops;
        currentSound = slot;
        needsReplay = false;
    }

    public static void onPlayerEnd(Player player) {
        // End notices from a player that is no longer current are ignored, so a stopped sound
        // cannot schedule a replay.
        if (player != currentPlayer) {
            return;
        }
        // Only a flag is set here; the replay itself runs on the game loop through
        // replayPendingSound.
        if (loopCount > 1) {
            needsReplay = true;
            loopCount--;
        } else if (loopCount < 0) {
            needsReplay = true;
        }
    }

    public static void resumePlayer(Player player) {
        if (player != currentPlayer) {
            return;
        }
        try {
            player.start();
        } catch (Exception exception) {
        }
    }

    public static void stopSound(int slot) {
        // Only the current player can be stopped; a slot that is not playing is left alone.
        if (slot < 0 || slot >= 8) {
            return;
        }
        if (players[slot] == currentPlayer) {
            stopCurrentPlayer();
        }
    }

    public static void replayPendingSound() {
        if (needsReplay) {
            needsReplay = false;
            // playSound receives the already decremented count and clears needsReplay again.
            playSound(currentSound, loopCount);
        }
    }

    public static boolean isVibrationSupported() {
        return false;
    }

    public static void setEvents(byte[] events) {
        // Bindings from the previous table are cleared before the new table is installed.
        resetEvents();
        eventTypes = events;
    }

    public static void recordEvent(int index) {
        // Types 0 and 2 bind the index to soft key 0, type 1 binds it to soft key 1, and other
        // types bind nothing; index must be within eventTypes.
        switch (eventTypes[index]) {
            case 0:
                leftSoftKeyEvent = index;
                break;
            case 1:
                rightSoftKeyEvent = index;
                break;
            case 2:
                leftSoftKeyEvent = index;
        }
    }

    public static void resetEvents() {
        leftSoftKeyEvent = -1;
        rightSoftKeyEvent = -1;
        softKeyEvent = -1;
        pendingEvent = -1;
    }

    /**
     * Called once per frame so softKeyEvent holds a soft-key event for exactly one frame.
     */
    public static void commitPendingEvent() {
        softKeyEvent = pendingEvent;
        pendingEvent = -1;
    }

    public static int getEvent(int type) {
        // Type 0 selects soft key 0; any other value selects soft key 1.
        return type == 0 ? leftSoftKeyEvent : rightSoftKeyEvent;
    }

    private static void setPendingEvent(int keyCode) {
        // A soft key with no bound event leaves pendingEvent unchanged.
        if (keyCode == 0 && leftSoftKeyEvent >= 0) {
            pendingEvent = leftSoftKeyEvent;
        } else if (keyCode == 1 && rightSoftKeyEvent >= 0) {
            pendingEvent = rightSoftKeyEvent;
        }
    }

    public static void resetInputState() {
        // Clears both the published and the pending masks, so no press carries into the next
        // frame.
        keysDown = 0;
        keysUp = 0;
        keysPressed = 0;
        keyTypedLast = false;
        pendingDown = 0;
        pendingUp = 0;
        pendingPressed = 0;
        keyTyped = false;

    }

    /**
     * @see javax.microedition.lcdui.Canvas#keyPressed(int keyCode)
     */
    public final void keyPressed(int keyCode) {
        // Any nonzero code marks a key as typed, even one that maps to no bit.
        if (keyCode != 0) {
            keyTyped = true;
        }
        int mask = mapKeyCode(keyCode);
        // Soft keys queue their bound event at press time, and commitPendingEvent publishes it
        // next frame.
        if ((mask & 0x40000) != 0) {
            setPendingEvent(0);
        } else if ((mask & 0x80000) != 0) {
            setPendingEvent(1);
        }

        pendingDown |= mask;
        // The pressed bit stays set across frames until flushInput sees the release.
        pendingPressed |= mask;
    }

    public final void keyReleased(int keyCode) {
        int mask = mapKeyCode(keyCode);
        pendingUp |= mask;
    }

    public final void keyRepeated(int keyCode) {
        if (keyCode != 0) {
            keyTyped = true;
        }
        int mask = mapKeyCode(keyCode);
        // The bit is removed from pendingDown, so a key whose press and repeat fall in the same
        // frame shows as held but not newly down.
        pendingPressed |= mask;
        pendingDown &= ~mask;
    }

    public static void flushInput() {
        // Down and up are one-frame edges; pressed persists. For example, a key pressed in frame 1
        // shows in keysDown and keysPressed; in frame 2 only keysPressed is set; in the frame
        // after its release keysUp and keysPressed are both set, and after that neither is.
        keysDown = pendingDown;
        keysUp = pendingUp;
        keysPressed = pendingPressed;
        keyTypedLast = keyTyped;
        pendingDown = 0;
        pendingUp = 0;
        // Bits released this frame are dropped from the held set only after being published once.
        pendingPressed &= ~keysUp;
        keyTyped = false;
    }

    private static int mapKeyCode(int keyCode) {
        // Every mapped key yields one distinct bit; unknown keys yield 0.
        if (keyCode == 0) {
            return 0;
        }
        // Codes -6 or 6 map to 0x40000 and -7 or 7 map to 0x80000, the two bits keyPressed treats
        // as soft keys 0 and 1.
        if (keyCode == -6 || keyCode == 6) {
            return 262144;
        }
        if (keyCode == -7 || keyCode == 7) {
            return 524288;
        }
        int action = 0;
        switch (keyCode) {
            case KEY_POUND:
                action = 2048;
                break;
            case KEY_STAR:
                action = 4096;
                break;
            case KEY_NUM0:
                action = 16;
                break;
            case KEY_NUM1:
                action = 4;
                break;
            case KEY_NUM2:
                action = 32;
                break;
            case KEY_NUM3:
                action = 64;
                break;
            case KEY_NUM4:
                action = 256;
                break;
            case KEY_NUM5:
                action = 512;
                break;
            case KEY_NUM6:
                action = 8;
                break;
            case KEY_NUM7:
                action = 1024;
                break;
            case KEY_NUM8:
                action = 2;
                break;
            case KEY_NUM9:
                action = 128;
        }
        // Only codes with no digit, star or pound bit fall through to game actions; getGameAction
        // rejects an invalid code with IllegalArgumentException, which maps to 0.
        if (action == 0) {
            try {
                switch (instance.getGameAction(keyCode)) {
                    case UP:
                        action = 32768;
                        break;
                    case LEFT:
                        action = 8192;
                        break;
                    case RIGHT:
                        action = 16384;
                        break;
                    case DOWN:
                        action = 65536;
                        break;
                    case FIRE:
                        action = 131072;
                }
            } catch (IllegalArgumentException exception) {
                action = 0;
            }
        }
        return action;
    }

    public static void setViewport(int x, int y, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (graphics != null) {
            // translate is relative, so subtracting the current translation sets an absolute
            // origin; from (5,0), asking for (10,20) translates by (5,20).
            graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
            // The clip is in translated coordinates, and Sprite.drawFrame restores it from
            // viewWidth and viewHeight after each draw.
            graphics.setClip(0, 0, width, height);
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            // Deleting first leaves the store with a single record, id 1, which is the one
            // loadRecord reads. A missing store is fine, but any other failure aborts without
            // writing, and null data only deletes.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        } catch (Exception exception) {
            return;
        }
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                try {
                    store.addRecord(data, 0, data.length);
                } finally {
                    // The store is closed even when addRecord fails; write errors are swallowed.
                    store.closeRecordStore();
                }
            } catch (Exception exception) {
            }
        }
    }

    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Returns record 1, or null on any failure, including a missing store.
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            return null;
        }
    }

    public static void loadResource(String path) throws IOException {
        // The file layout is a 4-byte length followed by that many bytes; only the body is cached
        // and read.
        path = toAbsolutePath(path);
        byte[] cached = (byte[]) resourceCache.get(path);
        if (cached != null) {
            // A ByteArrayInputStream marks position 0, so locateRecord and openRecordStream can
            // reset back to the start of the body.
            dataStream = new DataInputStream(new ByteArrayInputStream(cached));
            return;
        }
        DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
        int size = stream.readInt();
        byte[] data = new byte[size];
        stream.readFully(data);
        stream.close();
        resourceCache.put(path, data);
        dataStream = new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void closeResource() {
        // dataStream is nulled only when close succeeds.
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
            } catch (Exception exception) {
            }
        }
    }

    public static DataInputStream openStream(String path) throws IOException {
        path = toAbsolutePath(path);
        DataInputStream stream = null;
        // Each call wraps the cached bytes in a new stream; a missing resource gives null.
        byte[] data = readResource(path);
        if (data != null) {
            stream = new DataInputStream(new ByteArrayInputStream(data));
        }
        return stream;
    }

    public static DataInputStream openRecordStream(int index) throws IOException {
        DataInputStream stream = null;
        locateRecord(index);
        // Returns the shared dataStream positioned at the record, or null when the index is out of
        // range. A later call moves the same stream, so earlier readers lose their position.
        if (recordOffset >= 0) {
            dataStream.reset();
            dataStream.skipBytes(recordOffset);
            stream = dataStream;
        }
        return stream;
    }

    public static byte[] readResource(String path) throws IOException {
        path = toAbsolutePath(path);
        byte[] data = (byte[]) resourceCache.get(path);
        if (data != null) {
            return data;
        }
        InputStream stream = instance.getClass().getResourceAsStream(path);
        if (stream != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            int value;
            // Reads byte by byte until end of stream and caches the whole file.
            while ((value = stream.read()) >= 0) {
                buffer.write(value);
            }
            stream.close();
            data = buffer.toByteArray();
            buffer.close();
            resourceCache.put(path, data);
        }
        return data;
    }

    public static Image loadImage(String path) throws IOException {
        path = toAbsolutePath(path);
        Image image = null;
        Object cached = resourceCache.get(path);
        if (cached != null) {
            // Raw bytes cached by readResource are decoded again on every call; only images loaded
            // by path are cached as Image objects.
            if (cached instanceof byte[]) {
                byte[] data = (byte[]) cached;
                image = Image.createImage(data, 0, data.length);
            } else {
                image = (Image) cached;
            }
        } else {
            image = Image.createImage(path);
            resourceCache.put(path, image);
        }
        return image;
    }

    /**
     * Resource lookups need a leading slash; paths without one are made absolute.
     */
    private static String toAbsolutePath(String path) {
        String fullPath = path;
        // For example, "a/b" becomes "/a/b", while "/a/b" is kept as it is.
        if (path.indexOf('/') != 0) {
            fullPath = "/" + path;
        }
        return fullPath;
    }

    private static void locateRecord(int index) throws IOException {
        // The body starts with an int base and an int count, followed by 8-byte entries of two
        // ints, of which only the second, an offset, is used.
        recordOffset = -1;
        // Only the low 12 bits count, so the index lies in 0..4095.
        index &= 4095;
        dataStream.reset();
        int base = dataStream.readInt();
        if (index < dataStream.readInt()) {
            dataStream.skipBytes(index * 8);
            dataStream.readInt();
            // The 8 skips the two header ints: with base 100 and entry offset 40, the record
            // starts 148 bytes into the body.
            recordOffset = base + dataStream.readInt() + 8;
        }
    }
}
