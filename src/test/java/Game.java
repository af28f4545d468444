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

    /** Waits, as the game loop runs, until the game is in the given state and has set it up. */
    static void awaitState(int state) throws InterruptedException {
        if (!reached(state, 20000)) {
            throw new AssertionError("state " + SNBMidlet.state + ", expected " + state);
        }
        Thread.sleep(100);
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
        for (int i = 0; i < 20 && (Integer) field("firstVisibleRow") != row; i++) {
            press((Integer) field("firstVisibleRow") > row ? -1 : -2);
        }
        if ((Integer) field("firstVisibleRow") != row) {
            throw new AssertionError("focus stays on row " + field("firstVisibleRow") + ", expected " + row);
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

    /**
     * Presses a key until the game reaches the given state (screens ignore keys while they fade in), and waits a few
     * frames more.
     */
    static void pressUntil(int keyCode, int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!reached(state, 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + SNBMidlet.state + ", expected " + state);
            }
            GameCanvas.instance.keyPressed(keyCode);
            boolean done = reached(state, 150);
            GameCanvas.instance.keyReleased(keyCode);
            // A state that loads data takes a while to come; a second press would act on it.
            if (done || reached(state, 500)) {
                break;
            }
        }
        Thread.sleep(100);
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

    /** Presses and releases a key, giving the loop a few frames to see each. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
