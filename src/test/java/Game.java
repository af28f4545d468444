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

    /** Waits, as the game loop runs, until the game is in the given state. */
    static void awaitState(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (SNBMidlet.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + SNBMidlet.state + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a static field of SNBMidlet, private ones too. */
    static Object field(String name) throws Exception {
        Field field = SNBMidlet.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Calls a static no-argument or int-argument method of SNBMidlet, private ones too. */
    static Object call(String name, int argument) throws Exception {
        Method method = SNBMidlet.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    /** Presses a key until the game reaches the given state (screens ignore keys while they fade in). */
    static void pressUntil(int keyCode, int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (SNBMidlet.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + SNBMidlet.state + ", expected " + state);
            }
            press(keyCode);
        }
    }

    /** Presses and releases a key, giving the loop a few frames to see each. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
