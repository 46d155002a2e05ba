package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The sound job as the shell joins it: a mode's sounds are readied when its game starts, played
 * by id while sound is on, freed when it is left, and never readied while sound is off.
 */
public class SoundTest extends EmulatorTest {
	private static void toMenu() {
		press(SOFT_LEFT, DOWN, DOWN, FIRE);
		assertEquals(Game.MAIN_MENU, Game.getScreen());
	}

	@Test
	public void soundOnReadiesAndPlaysTheModesSoundsAndSoundOffNone() {
		// A first run has sound on, and ShellTest turns it back on.
		assertEquals(1, HighScoreTable.getFlag(1));
		playMode(1);
		// Mode 2 readies sounds 21 and 30 but not 16.
		assertNotNull(Game.sounds.sounds[30]);
		assertNotNull(Game.sounds.sounds[21]);
		assertNull(Game.sounds.sounds[16]);
		final Player swing = Game.sounds.players[30];
		assertNotNull(swing);
		press(FIRE);
		waitUntil(new Condition() {
			public boolean holds() {
				// Fire plays sound 30 again with a new player in place of the old one.
				return Game.sounds.players[30] != swing && Game.sounds.players[30] != null;
			}
		}, 5000);
		toMenu();
		assertNull(Game.sounds.sounds[30]);
		assertNull(Game.sounds.players[30]);

		// Options, toggle sound off, back to the menu.
		press(DOWN, FIRE, FIRE, SOFT_RIGHT);
		assertEquals(0, HighScoreTable.getFlag(1));
		playMode(1);
		frames(30);
		// With sound off, nothing from 16 to 30 is readied or played.
		for (int id = 16; id <= 30; ++id) {
			assertNull(Game.sounds.sounds[id]);
			assertNull(Game.sounds.players[id]);
		}
	}
}
