/*
 * Drives the shell through the emulator's keys and checks screen numbers, flags and the record
 * store after each step. Each test starts from the main menu with item 0 chosen. The one test that
 * toggles sound toggles it back, so later tests in the same JVM see the flag unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The shell as GameMidlet joins it: start-up, menus, options, mode select, the game screen,
 * pause and the landscape notice.
 */
public class ShellTest extends EmulatorTest {
	@Test
	public void startUpLoadsEverythingAndShowsTheMainMenu() {
		assertTrue(Game.getProgress() >= 7);
		assertTrue(Game.isInitialized());
		assertEquals(1, Game.getMode());
		assertEquals("Play", ResourceManager.getText(160));
		assertEquals(4, Game.transitionTable[Game.MAIN_MENU].length);
	}

	@Test
	public void optionsToggleSoundAndKeepItInTheRecordStore() throws Exception {
		// Item 1 of the main menu opens the options, screen 3, where FIRE toggles the sound flag.
		press(DOWN, FIRE);
		assertEquals(3, Game.getScreen());
		final int sound = HighScoreTable.getFlag(1);
		press(FIRE);
		assertEquals(1 - sound, HighScoreTable.getFlag(1));
		// The toggle is written at once: byte 7 of record 1 in the settings store holds the flag.
		final RecordStore store = RecordStore.openRecordStore("settings", false);
		final byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1 - sound, saved[7]);
		press(FIRE);
		assertEquals(sound, HighScoreTable.getFlag(1));
		press(SOFT_RIGHT);
		assertEquals(Game.MAIN_MENU, Game.getScreen());
	}

	@Test
	public void listSelectionWrapsAroundBothEnds() {
		// The main menu has four items, so UP from item 0 wraps to 3.
		press(UP);
		assertEquals(3, HighScoreTable.getCurrentIndex());
		press(DOWN);
		assertEquals(0, HighScoreTable.getCurrentIndex());
	}

	@Test
	public void modeSelectShowsInstructionsOnceThenGoesStraightToTheGame() {
		press(FIRE);
		assertEquals(1, Game.getScreen());
		press(RIGHT);
		frames(6);
		assertEquals(1, HighScoreTable.getCurrentIndex());
		// Clearing flag 9 marks mode 2's instructions as unseen, so FIRE shows them first on
		// screen 10. The second entry below goes straight to the game.
		HighScoreTable.setFlag(9, 0);
		press(FIRE);
		assertEquals(10, Game.getScreen());
		press(FIRE);
		waitUntil(PLAYING, 5000);
		assertEquals(17, Game.getScreen());
		assertEquals(2, GameView.getMode());
		assertTrue(Game.isLevelLoaded());

		press(SOFT_LEFT);
		assertEquals(2, Game.getScreen());
		press(DOWN, DOWN, FIRE);
		assertEquals(Game.MAIN_MENU, Game.getScreen());
		assertFalse(Game.isLevelLoaded());

		press(FIRE, RIGHT);
		frames(6);
		press(FIRE);
		waitUntil(PLAYING, 5000);
		assertEquals(2, GameView.getMode());
	}

	@Test
	public void pauseResumesAndPlaysAgain() {
		playMode(0);
		assertEquals(1, GameView.getMode());
		press(SOFT_LEFT);
		assertEquals(2, Game.getScreen());
		assertEquals(1, Game.getMode());
		press(SOFT_RIGHT);
		assertEquals(17, Game.getScreen());
		// A system pause opens the pause screen, where item 1 starts the game again.
		GameMidlet.instance.notifyPaused();
		GameRandom.pauseGame();
		frames(2);
		assertEquals(2, Game.getScreen());
		press(DOWN, FIRE);
		waitUntil(PLAYING, 5000);
		assertTrue(Game.isLevelLoaded());
	}

	@Test
	public void landscapeShowsTheNoticeAndPortraitRestoresTheScreen() {
		press(DOWN, FIRE);
		// A landscape size brings up the notice, screen 26. Portrait returns to the options screen
		// that was left open.
		GameRandom.setSize(320, 240);
		frames(3);
		assertEquals(26, Game.getScreen());
		GameRandom.setSize(240, 320);
		frames(3);
		assertEquals(3, Game.getScreen());
	}
}
