import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.microemu.app.Headless;

/** Boots MicroEmulator's default device once, headless, with an in-memory record store. */
final class Emulator {
    private static boolean booted;

    private Emulator() {
    }

    static synchronized void boot() {
        if (!booted) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {});
            booted = true;
        }
        if (GameCanvas.instance == null) {
            new GameCanvas();
        }
    }

    /** Writes a file at the root of the test class path, where getResourceAsStream("/name") finds it. */
    static void writeResource(String name, byte[] data) throws IOException {
        File root = new File(Emulator.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }
}
