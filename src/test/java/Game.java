import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/** Starts the real game once in the headless emulator and drives it through the canvas's key events. */
final class Game {
    private static boolean started;

    private Game() {
    }

    static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "SNBMidlet"});
            started = true;
        }
    }

    /**
     * Waits, as the game loop runs, until the game is in the given state and has run its first update there: stateTime
     * can already count while that update runs, so two more frames are waited for.
     */
    static void awaitState(int state) throws Exception {
        if (!reached(state, 20000)) {
            throw new AssertionError("state " + SNBMidlet.state + ", expected " + state);
        }
        awaitFrames(2);
    }

    /**
     * Waits until the game loop has begun the given number of frames more, so that every frame begun before has run
     * its update and postFrame. A busy machine makes frames slow, not fewer.
     */
    static void awaitFrames(int count) throws Exception {
        Field field = GameMidlet.class.getDeclaredField("frameStart");
        field.setAccessible(true);
        long frame = field.getLong(null);
        long end = System.currentTimeMillis() + 20000;
        while (count > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no frame for 20 s, in state " + SNBMidlet.state);
            }
            Thread.sleep(5);
            long now = field.getLong(null);
            if (now != frame) {
                frame = now;
                end = System.currentTimeMillis() + 20000;
                count--;
            }
        }
    }

    /** Reads a static field of SNBMidlet, private ones too. */
    static Object field(String name) throws Exception {
        Field field = SNBMidlet.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Sets a static field of SNBMidlet, to give the game a precondition a player can't reach quickly. */
    static void set(String name, Object value) throws Exception {
        Field field = SNBMidlet.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Moves a list's focus with Up and Down until the given row has it. */
    static void moveTo(int row) throws Exception {
        for (int i = 0; i < 20 && (Integer) field("selectedRow") != row; i++) {
            press((Integer) field("selectedRow") > row ? -1 : -2);
        }
        if ((Integer) field("selectedRow") != row) {
            throw new AssertionError("focus stays on row " + field("selectedRow") + ", expected " + row);
        }
    }

    /** Calls a static no-argument method of SNBMidlet, private ones too. */
    static Object call(String name) throws Exception {
        Method method = SNBMidlet.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    /** Calls a static int-argument method of SNBMidlet, private ones too. */
    static Object call(String name, int argument) throws Exception {
        Method method = SNBMidlet.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    /** Calls a static method of SNBMidlet with two int arguments, private ones too. */
    static Object call(String name, int first, int second) throws Exception {
        Method method = SNBMidlet.class.getDeclaredMethod(name, int.class, int.class);
        method.setAccessible(true);
        return method.invoke(null, first, second);
    }

    /**
     * Presses a key until the game acts on it, then waits for the given state. A screen that ignores the key (a page
     * turn, a list that is still fading in) gets it again; once the game is leaving the screen (another state, a next
     * state asked for, a fade-out begun) it gets no second press, however long the next state takes to set up: that
     * press would act on the next state.
     */
    static void pressUntil(int keyCode, int state) throws Exception {
        int from = SNBMidlet.state;
        for (int i = 0; i < 40 && !reached(state, 0); i++) {
            press(keyCode);
            if (SNBMidlet.state != from || SNBMidlet.nextState >= 0 || (Integer) field("fadeTime") > 0) {
                break;
            }
        }
        awaitState(state);
    }

    /** Watches for a set-up state for some milliseconds, so a state that lasts only a few frames is seen. */
    private static boolean reached(int state, int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // stateTime counts from the frame after the state's setup.
            if (SNBMidlet.state == state && SNBMidlet.stateTime > 0) {
                return true;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Presses and releases a key once any fade of the screen is over (states 23 and 6 ignore keys while it runs), and
     * returns once the updates that saw each have run.
     */
    static void press(int keyCode) throws Exception {
        for (int i = 0; i < 400 && (Integer) field("fadeTime") > 0; i++) {
            awaitFrames(1);
        }
        GameCanvas.instance.keyPressed(keyCode);
        awaitFrames(2);
        GameCanvas.instance.keyReleased(keyCode);
        awaitFrames(2);
    }
}
