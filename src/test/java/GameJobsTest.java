import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs, in the order a player meets them, on one running game: each test starts where the one before
 * left the game. Keys go through the canvas, the game loop runs on its own thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Test
    public void a_startShowsSplashThenLanguageList() throws Exception {
        Game.start();
        Game.awaitState(29);
        Game.awaitState(24);
        assertEquals(2, ((String[]) Game.field("languageNames")).length);
    }

    @Test
    public void b_secondLanguageIsFrench() throws Exception {
        // A device with audio (the emulator reports none): the options screens then show their sound row.
        Game.set("audioSupported", true);
        Game.moveTo(1);
        // The start's promo page passes by itself.
        Game.pressUntil(FIRE, 35);
        assertEquals(1, Game.field("loadMode"));
        Game.awaitState(13);
        Game.pressUntil(SOFT_LEFT, 19);
        assertEquals("Français", Game.call("readStringAt", 85));
        assertEquals("fr", Game.field("languageName"));
    }

    @Test
    public void c_mainMenuCursorSkipsHiddenRows() throws Exception {
        // Row 0 (continue) is hidden with no run going; of rows 2-4, only the one menu group's row 2 shows.
        assertEquals(1, Game.field("selectedRow"));
        int[][] moves = {{DOWN, 2}, {DOWN, 5}, {DOWN, 6}, {UP, 5}, {UP, 2}, {UP, 1}, {UP, 1}};
        for (int[] move : moves) {
            Game.press(move[0]);
            assertEquals(move[1], Game.field("selectedRow"));
        }
    }

    @Test
    public void ca_menuRowTwoOpensPromoPageAndItsDetailText() throws Exception {
        Game.moveTo(2);
        Game.pressUntil(FIRE, 35);
        assertEquals(0, Game.field("loadMode"));
        Game.press(FIRE);
        assertEquals(true, Game.field("detailView"));
        Game.press(SOFT_RIGHT);
        assertEquals(35, SNBMidlet.state);
        assertEquals(false, Game.field("detailView"));
        Game.pressUntil(SOFT_RIGHT, 19);
    }

    @Test
    public void d_optionsToggleWritesSettingsRecord() throws Exception {
        Game.moveTo(5);
        Game.pressUntil(FIRE, 12);
        Game.press(RIGHT);
        assertTrue(SNBMidlet.soundEnabled);
        byte[] record = GameCanvas.loadRecord("p");
        assertEquals(10105, new DataInputStream(new ByteArrayInputStream(record)).readShort());
        assertEquals(1, record[2]);
        Game.pressUntil(SOFT_RIGHT, 19);
    }

    @Test
    public void e_helpPagesThenBack() throws Exception {
        Game.moveTo(6);
        Game.pressUntil(FIRE, 16);
        Game.press(FIRE);
        assertEquals(1, Game.field("animStep"));
        Game.press(FIRE);
        assertEquals(2, Game.field("animStep"));
        Game.pressUntil(FIRE, 19);
        Game.pressUntil(FIRE, 16);
        Game.pressUntil(SOFT_RIGHT, 19);
    }

    @Test
    public void f_aboutThenBack() throws Exception {
        Game.moveTo(7);
        Game.pressUntil(FIRE, 14);
        Game.pressUntil(FIRE, 19);
    }

    @Test
    public void g_difficultyThenStoryPageThenSkip() throws Exception {
        // A player who has finished the game once, last on the second difficulty, gets the difficulty choice.
        SNBMidlet.playerCount = 1;
        SNBMidlet.difficulty = 2;
        Game.moveTo(1);
        Game.pressUntil(FIRE, 15);
        Game.moveTo(0);
        Game.pressUntil(FIRE, 34);
        assertEquals(1, SNBMidlet.difficulty);
        int page = (Integer) Game.field("pageIndex");
        Game.press(FIRE);
        assertEquals(page + 1, Game.field("pageIndex"));
        // Skip goes straight to loading, without the fade.
        Game.pressUntil(SOFT_RIGHT, 27);
        assertEquals(34, SNBMidlet.previousState);
    }

    @Test
    public void h_loadingThenIntroFadeThenPlay() throws Exception {
        Game.awaitState(6);
        Game.pressUntil(FIRE, 0);
        assertEquals(0, SNBMidlet.levelIndex);
        assertEquals(44, SNBMidlet.playerX);
        assertLoopAlive();
    }

    @Test
    public void ha_eachBreathSlotsSpecialOpensItsGates() throws Exception {
        // Walking right collects the four breath slots, each with a message that waits for Fire, and stops at a gate.
        GameCanvas.instance.keyPressed(RIGHT);
        for (int x = -1, still = 0; still < 40; still = x == SNBMidlet.playerX ? still + 1 : 0) {
            x = SNBMidlet.playerX;
            Game.awaitFrames(1);
            if (SNBMidlet.state == 7) {
                GameCanvas.instance.keyReleased(RIGHT);
                Game.pressUntil(FIRE, 0);
                GameCanvas.instance.keyPressed(RIGHT);
            }
        }
        GameCanvas.instance.keyReleased(RIGHT);
        int[] gates = (int[]) Game.field("objectData");
        for (int slot = 0; slot < 4; slot++) {
            // '#' picks the next slot, '8' starts its special, which freezes the level until it ends.
            for (int i = 0; i < 4 && (Integer) Game.field("selectedSlot") != slot; i++) {
                Game.press(35);
            }
            // Waits until the player stands, as a player does before starting a special.
            for (int i = 0; i < 200 && SNBMidlet.playerState != 0; i++) {
                Game.awaitFrames(1);
            }
            Game.set("boost", Game.field("boostCap"));
            Game.press(56);
            assertTrue((Boolean) Game.field("worldFrozen"));
            for (int i = 0; i < 1000 && (Boolean) Game.field("worldFrozen"); i++) {
                Game.awaitFrames(1);
            }
            assertEquals("slot " + slot + "'s special ends", false, Game.field("worldFrozen"));
            for (int i = 0; i < gates.length; i += 7) {
                assertTrue("gate at x " + gates[i], gates[i + 4] > slot || gates[i + 3] == 1);
            }
        }
    }

    @Test
    public void i_exitReachedCompletesLevelAndSavesUnlock() throws Exception {
        // The gates are open: walking right reaches the exit at x 840.
        GameCanvas.instance.keyPressed(RIGHT);
        Game.awaitState(6);
        Game.awaitState(23);
        GameCanvas.instance.keyReleased(RIGHT);
        assertEquals(2, SNBMidlet.unlockedMask);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("g")));
        assertEquals(10103, record.readShort());
        record.skipBytes(1 + 4 + 1 + 2);
        assertEquals(2, record.readInt());
    }

    @Test
    public void j_levelSelectRefusesLockedRowAndLoadsUnlockedOne() throws Exception {
        Game.moveTo(1);
        Game.press(FIRE);
        assertEquals(23, SNBMidlet.state);
        assertEquals(0, SNBMidlet.levelIndex);
        Game.moveTo(0);
        Game.pressUntil(FIRE, 27);
        assertEquals(1, SNBMidlet.levelIndex);
        Game.awaitState(6);
        Game.pressUntil(FIRE, 0);
    }

    @Test
    public void k_pauseResumesThenQuitsToMainMenu() throws Exception {
        Game.pressUntil(SOFT_LEFT, 2);
        Game.moveTo(0);
        Game.pressUntil(FIRE, 0);
        Game.pressUntil(SOFT_LEFT, 2);
        Game.moveTo(4);
        Game.pressUntil(FIRE, 5);
        Game.pressUntil(FIRE, 19);
    }

    @Test
    public void ka_newGameRefusedKeepsTheRunsLevel() throws Exception {
        // With a run on, New game asks first; refusing leaves the run on level 1.
        assertTrue(SNBMidlet.active);
        Game.moveTo(1);
        Game.pressUntil(FIRE, 18);
        Game.pressUntil(SOFT_RIGHT, 19);
        assertEquals(1, SNBMidlet.levelIndex);
    }

    @Test
    public void l_everyKindOfLevelLoadsAndRuns() throws Exception {
        // Continue: a level was finished, so row 0 shows.
        Game.moveTo(0);
        Game.pressUntil(FIRE, 23);
        int[] levels = {1, 2, 3, 14};
        int[] kinds = {1024, 1, 2, 512};
        for (int i = 0; i < levels.length; i++) {
            // Every level unlocked (a level start reloads the saved mask; the way back saves it).
            SNBMidlet.unlockedMask = 0x7ffe;
            toLevelSelect();
            playLevel(levels[i]);
            assertEquals(kinds[i], SNBMidlet.levelFlags[SNBMidlet.levelIndex]);
            Game.awaitFrames(100);
            assertTrue("level " + levels[i] + " left play: state " + SNBMidlet.state,
                    SNBMidlet.state == 0 || SNBMidlet.state == 7 || SNBMidlet.state == 8);
            assertLoopAlive();
        }
        toLevelSelect();
    }

    @Test
    public void m_noHealthLeftEndsInGameOverThenLevelSelect() throws Exception {
        playLevel(2);
        // No health left, next to the harmful wall at x 430.
        SNBMidlet.currentEnergy = 0;
        Game.set("playerFixedX", 430 << 16);
        Game.awaitState(6);
        Game.awaitState(1);
        Game.pressUntil(FIRE, 23);
        assertLoopAlive();
    }

    @Test
    public void n_exitConfirmedStopsTheMidlet() throws Exception {
        Game.pressUntil(SOFT_RIGHT, 18);
        Game.pressUntil(FIRE, 19);
        Game.moveTo(8);
        Game.pressUntil(FIRE, 18);
        Game.pressUntil(FIRE, 32);
        // The exit's promo page passes by itself, and its end stops the MIDlet.
        Game.awaitState(35);
        assertEquals(2, Game.field("loadMode"));
        for (int i = 0; i < 100 && !Integer.valueOf(3).equals(midlet("state")); i++) {
            Thread.sleep(100);
        }
        assertEquals(3, midlet("state"));
        assertEquals(null, midlet("thread"));
    }

    /** Loads a level from the level select: the row, loading, and the intro fade that waits for a key. */
    private static void playLevel(int level) throws Exception {
        Game.moveTo(level - 1);
        Game.pressUntil(FIRE, 27);
        assertEquals(level, SNBMidlet.levelIndex);
        Game.awaitState(6);
        Game.pressUntil(FIRE, 0);
    }

    /** From play back to the level select, as a player does: pause, restart, confirm; dialogs are closed. */
    private static void toLevelSelect() throws Exception {
        for (int i = 0; i < 100 && SNBMidlet.state != 23; i++) {
            if (SNBMidlet.state == 0) {
                Game.press(SOFT_LEFT);
            } else if (SNBMidlet.state == 2) {
                Game.moveTo(1);
                Game.press(FIRE);
            } else {
                Game.press(FIRE);
            }
        }
        Game.awaitState(23);
    }

    /** The game thread is alive, so the loop has not died on an exception. */
    private static void assertLoopAlive() throws Exception {
        Thread thread = (Thread) midlet("thread");
        assertTrue(thread != null && thread.isAlive());
    }

    private static Object midlet(String name) throws Exception {
        Field field = GameMidlet.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
