import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on, on the game's code with no game loop running (the emulator serves the record store). */
public class GameRulesTest {
    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    @Test
    public void savedRecordsReadBackAndAnotherVersionGivesDefaults() throws Exception {
        SNBMidlet.levelIndex = 5;
        SNBMidlet.active = true;
        SNBMidlet.unlockedLevel = 2;
        SNBMidlet.unlockedMask = 0x26;
        SNBMidlet.coinTotal = 0x1f;
        SNBMidlet.playerCount = 1;
        SNBMidlet.levelRecords = new int[60];
        SNBMidlet.levelRecords[59] = 77;
        SNBMidlet.selectedSlot = 2;
        Game.call("saveProgress");
        SNBMidlet.soundEnabled = true;
        SNBMidlet.levelName = "fr";
        Game.call("saveSettings");
        SNBMidlet.unlockedMask = 0;
        SNBMidlet.levelRecords = null;
        SNBMidlet.soundEnabled = false;
        SNBMidlet.levelName = "";

        Game.call("loadProgress");
        Game.call("loadSettings");
        assertEquals(5, SNBMidlet.levelIndex);
        assertTrue(SNBMidlet.active);
        assertEquals(2, SNBMidlet.difficulty);
        assertEquals(0x26, SNBMidlet.unlockedMask);
        assertEquals(0x1f, SNBMidlet.coinTotal);
        assertEquals(1, SNBMidlet.playerCount);
        assertEquals(77, SNBMidlet.levelRecords[59]);
        assertEquals(2, SNBMidlet.selectedSlot);
        assertTrue(SNBMidlet.soundEnabled);
        assertEquals("fr", SNBMidlet.levelName);

        // A record of another version, as an older build leaves it: a fresh start.
        GameCanvas.saveRecord("g", new byte[] {39, 118, 1});
        GameCanvas.saveRecord("p", new byte[] {39, 120, 1});
        Game.call("loadProgress");
        Game.call("loadSettings");
        assertEquals(0, SNBMidlet.levelIndex);
        assertEquals(1, SNBMidlet.difficulty);
        assertEquals(0, SNBMidlet.unlockedMask);
        assertEquals(-1, SNBMidlet.levelRecords[59]);
        assertEquals(-1, SNBMidlet.selectedSlot);
        assertEquals(false, SNBMidlet.soundEnabled);
        assertEquals("", SNBMidlet.levelName);
    }

    @Test
    public void finishingTheFinalLevelCountsPlaysAndLeadsToTheTitle() throws Exception {
        SNBMidlet.levelIndex = 14;
        SNBMidlet.playerCount = 0;
        SNBMidlet.hardMode = false;
        Game.call("beginStage");
        assertEquals(1, SNBMidlet.playerCount);
        assertTrue(SNBMidlet.hardMode);
        assertEquals(6, SNBMidlet.nextState);
        assertEquals(36, SNBMidlet.nextScreenAfter);
        Game.call("beginStage");
        assertEquals(2, SNBMidlet.playerCount);
    }

    @Test
    public void damageDownToZeroHealthKeepsThePlayerAliveAndMoreKills() throws Exception {
        SNBMidlet.levelIndex = 2;
        SNBMidlet.state2 = 0;
        SNBMidlet.flashTimer = 0;
        SNBMidlet.bonusCount = 100;
        applyDamage(100);
        assertEquals(0, SNBMidlet.bonusCount);
        assertTrue(SNBMidlet.state2 != 14);
        SNBMidlet.flashTimer = 0;
        applyDamage(1);
        assertEquals(14, SNBMidlet.state2);
    }

    private static void applyDamage(int damage) throws Exception {
        java.lang.reflect.Method method = SNBMidlet.class.getDeclaredMethod("applyDamage", int.class, int.class);
        method.setAccessible(true);
        method.invoke(null, damage, 0);
    }
}
