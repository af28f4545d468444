/*
 * Checks game rules by setting static fields of SNBMidlet and named fields of Game, calling game
 * methods through Game.call, and reading the results back. All tests share that static state and
 * the emulator's record store, so each test sets the fields it depends on itself. smallMap lays
 * out the map that the two map tests use.
 */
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
        // Each progress field gets a value unlike its default, so a load that fell back to
        // defaults would fail the checks below.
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
        SNBMidlet.languageName = "fr";
        Game.call("saveSettings");
        // Changing fields after saving means the assertions pass only if loading overwrites them;
        // null levelRecords also requires loading to supply a new array, since index 59 is read
        // afterwards.
        SNBMidlet.unlockedMask = 0;
        SNBMidlet.levelRecords = null;
        SNBMidlet.soundEnabled = false;
        SNBMidlet.languageName = "";

        Game.call("loadProgress");
        Game.call("loadSettings");
        assertEquals(5, SNBMidlet.levelIndex);
        assertTrue(SNBMidlet.active);
        // difficulty is never assigned in this test, so the 2 must come from loading; only
        // unlockedLevel and selectedSlot were given 2 before saving.
        assertEquals(2, SNBMidlet.difficulty);
        assertEquals(0x26, SNBMidlet.unlockedMask);
        assertEquals(0x1f, SNBMidlet.coinTotal);
        assertEquals(1, SNBMidlet.playerCount);
        assertEquals(77, SNBMidlet.levelRecords[59]);
        assertEquals(2, SNBMidlet.selectedSlot);
        assertTrue(SNBMidlet.soundEnabled);
        assertEquals("fr", SNBMidlet.languageName);

        // A record of another version, as an older build leaves it: a fresh start.
        GameCanvas.saveRecord("g", new byte[] {39, 118, 1});
        GameCanvas.saveRecord("p", new byte[] {39, 120, 1});
        // With both records replaced, both loads must return defaults, where levelRecords entries
        // and selectedSlot are -1 rather than zero.
        Game.call("loadProgress");
        Game.call("loadSettings");
        assertEquals(0, SNBMidlet.levelIndex);
        assertEquals(1, SNBMidlet.difficulty);
        assertEquals(0, SNBMidlet.unlockedMask);
        assertEquals(-1, SNBMidlet.levelRecords[59]);
        assertEquals(-1, SNBMidlet.selectedSlot);
        assertEquals(false, SNBMidlet.soundEnabled);
        assertEquals("", SNBMidlet.languageName);
    }

    @Test
    public void finishingTheFinalLevelCountsPlaysAndLeadsToTheTitle() throws Exception {
        // The test treats levelIndex 14 as the final level: completing it must take playerCount
        // from 0 to 1, set hardMode and set the next state and screen.
        SNBMidlet.levelIndex = 14;
        SNBMidlet.playerCount = 0;
        SNBMidlet.hardMode = false;
        Game.call("completeLevel");
        assertEquals(1, SNBMidlet.playerCount);
        assertTrue(SNBMidlet.hardMode);
        assertEquals(6, SNBMidlet.nextState);
        assertEquals(36, SNBMidlet.nextScreenAfter);
        // A second completion, with hardMode already set, still counts and takes playerCount to 2.
        Game.call("completeLevel");
        assertEquals(2, SNBMidlet.playerCount);
    }

    @Test
    public void damageDownToZeroHealthKeepsThePlayerAliveAndMoreKills() throws Exception {
        SNBMidlet.levelIndex = 2;
        SNBMidlet.playerState = 0;
        SNBMidlet.flashTimer = 0;
        SNBMidlet.currentEnergy = 100;
        // A hit of 100 on 100 energy leaves exactly 0 and must not reach playerState 14; only the
        // following hit of 1 does.
        Game.call("applyDamage", 100, 0);
        assertEquals(0, SNBMidlet.currentEnergy);
        assertTrue(SNBMidlet.playerState != 14);
        SNBMidlet.flashTimer = 0;
        Game.call("applyDamage", 1, 0);
        assertEquals(14, SNBMidlet.playerState);
    }

    @Test
    public void objectAddedByTheSceneStartsWithItsOwnTypesHealth() throws Exception {
        smallMap();
        Game.set("frameOrder", new int[0]);
        Game.set("pathCoords", new short[][] {{10, 20, 30, 20}});
        int[] durations = new int[36];
        durations[0] = 100;
        // Index 32 is 8 * 4, type 8's entry, while index 0 holds type 0's 100; reading 5000 in
        // records[10] shows health comes from the added type, not from typeIndex.
        durations[8 * 4] = 5000;
        Game.set("durationTable", durations);
        SNBMidlet.difficulty = 1;
        // The record loaded last was of type 0.
        Game.set("typeIndex", 0);
        Game.call("addObject", 8, 0);
        int[] records = (int[]) Game.field("frameOrder");
        // frameOrder started empty, so its 19 entries are the one new record.
        assertEquals(19, records.length);
        assertEquals(8, records[12]);
        assertEquals(5000, records[10]);
    }

    @Test
    public void closingTheGatesAgainBlocksEveryCellThatOpeningCleared() throws Exception {
        smallMap();
        // A gate anchored in row 5 of column 3 blocks rows 2 to 4, the cells collectObject clears.
        SNBMidlet.objectData = new int[] {3 * 22 + 11, 5 * 22 - 1, 0, 1, 0, 1, 0};
        Game.call("updateObjectBoxes");
        assertEquals(0, SNBMidlet.objectData[3]);
        byte[] tiles = (byte[]) Game.field("tileFlags");
        // Only column 3 is checked: rows 2 to 4 must be flagged 1 and all other rows must stay 0.
        for (int row = 0; row < 10; row++) {
            assertEquals("row " + row, row >= 2 && row <= 4 ? 1 : 0, tiles[row * 10 + 3]);
        }
    }

    @Test
    public void shotBelowABossPartMissesIt() throws Exception {
        SNBMidlet.finalBossEvent = 0;
        SNBMidlet.enemyIndex = 0;
        Game.set("enemySpriteCount", 1);
        SNBMidlet.partBaseY = 0;
        SNBMidlet.partBaseX = 0;
        // Part 2 is 20 wide and 30 high, centred on x 50, its bottom at y 100.
        SNBMidlet.partData = new int[80];
        // Part 2's fields begin at index 16, x in 16.16 fixed point and y in pixels, so the part
        // spans x 40 to 60 and y 70 to 100.
        SNBMidlet.partData[16] = 50 << 16;
        SNBMidlet.partData[17] = 100;
        SNBMidlet.partData[20] = 20;
        SNBMidlet.partData[21] = 30;
        SNBMidlet.effectData = new int[30];
        SNBMidlet.speedScale = 0;
        // One shot, entry 0 set to 1, at x 50 and y 130, which is 30 below the part's bottom, so
        // the first check must leave it.
        SNBMidlet.drawQueue = new int[] {1, 3, 50 << 16, 0, 130, 1000, 1, 1};
        SNBMidlet.effectCount = 1;
        Game.call("checkItemHits");
        assertEquals(1, SNBMidlet.drawQueue[0]);
        // At y 95 the shot is inside 70 to 100, and the hit clears entry 0.
        SNBMidlet.drawQueue[4] = 95;
        Game.call("checkItemHits");
        assertEquals(0, SNBMidlet.drawQueue[0]);
    }

    @Test
    public void bossLaneRunEndsAtItsRestPointAndItsBeamStartsAtTheMover() throws Exception {
        SNBMidlet.bossAnims = new TileMap[4];
        SNBMidlet.themeAnims = new TileMap[4];
        SNBMidlet.iconStates = new int[128];
        SNBMidlet.isNight = false;
        SNBMidlet.endX = 240;
        // The last leg of an even run in a side lane moves up: passing the rest point ends the run.
        Game.set("laneMode", 1);
        // phaseCount 2 with phaseCounter 1 makes this the last leg of an even run, and legTime
        // already equals moveDuration; posY must end at playerFixedY and stage at 4.
        SNBMidlet.phaseCount = 2;
        SNBMidlet.phaseCounter = 1;
        SNBMidlet.direction = -1;
        SNBMidlet.playerFixedY = 100 << 16;
        SNBMidlet.legBaseY = 110 << 16;
        SNBMidlet.bossY = 50;
        SNBMidlet.playerY = 10;
        Game.set("moveRange", 20 << 16);
        Game.set("moveLimit", 15 << 16);
        Game.set("moveDuration", 400);
        Game.set("legTime", 400);
        Game.call("updateProjectile");
        assertEquals(100 << 16, SNBMidlet.posY);
        assertEquals(4, Game.field("stage"));

        // The lane's beam starts at the mover: in lane 2 it reaches from there to the right.
        Game.set("laneMode", 2);
        Game.set("bossPhase", 9);
        Game.set("moveRange", 20 << 16);
        Game.set("moveDuration", 400);
        Game.set("elapsed", 400);
        SNBMidlet.moveSign = 0;
        SNBMidlet.baseX = 300 << 16;
        SNBMidlet.posY = 100 << 16;
        Game.call("updateSubState");
        // The expected 2220 is the mover's x, 300 from baseX, plus endX 240 shifted left by 3,
        // which is 1920.
        assertEquals(300 + (240 << 3), SNBMidlet.iconStates[SNBMidlet.beamIndex + 2]);
    }

    /** A 10 by 10 cell map in 2 by 2 regions, all cells open. */
    private static void smallMap() throws Exception {
        // 220 pixels over 10 cells gives 22 per cell, regions of 110 pixels cover 5 cells each
        // way, and the 100 zero bytes of tileFlags leave every cell open.
        Game.set("mapColumns", 10);
        SNBMidlet.mapRows = 10;
        SNBMidlet.mapPixelWidth = 220;
        Game.set("mapPixelHeight", 220);
        Game.set("tileFlags", new byte[100]);
        Game.set("regionCellWidth", 110);
        Game.set("regionCellHeight", 110);
        Game.set("regionColumns", 2);
        Game.set("regionRows", 2);
    }
}
