/*
 * Checks, once start-up has finished, that ResourceManager and the tables it installs hold the
 * values the game code relies on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The loading job over the shipped files: the index, the tables and the texts the code reads.
 */
public class ResourcesTest extends EmulatorTest {
	@Test
	public void indexLoadsEveryResourceAndInstallsTheMenuTables() {
		// Every resource counted in the index has been loaded once start-up completes.
		assertEquals(ResourceManager.getResourceCount(), ResourceManager.getLoadedCount());
		assertEquals(27, Game.stateTable.length);
		assertEquals(4, Game.stateTable[17][0]);
		assertTrue(GameRandom.menuData.length > 8);
		assertEquals(154, ResourceManager.readShortAt(GameRandom.menuData[8], 0));
	}

	@Test
	public void tablesHoldTheValuesTheCodeDependsOn() {
		assertEquals(1024, ResourceManager.getElement(160, 256));
		assertEquals(0, GameView.sinScaled(0, 1024));
		// Angle 768 gives the sine's minimum, so the result is minus the scale.
		assertEquals(-1024, GameView.sinScaled(768, 1024));
		assertEquals(0x10, ResourceManager.findValue(0, 0, 250539758, 1));
		assertEquals(0x400, ResourceManager.findValue(0, 0, '5', 1));
		assertEquals(9, GameRandom.getFrameCount(0));
		assertEquals(8, GameRandom.getSpriteHeight(0));
	}

	@Test
	public void lazyImagesComeBackAfterRelease() {
		// Releasing resource 39 drops its image, and getImage must bring it back, here 240 wide.
		ResourceManager.releaseResource(39);
		assertNotNull(ResourceManager.getImage(39));
		assertEquals(240, ResourceManager.getWidth(39));
	}

	@Test
	public void languageFileHoldsTheRankAndScoreTexts() {
		// The current language is cleared first, so the texts come from this load of the EN file.
		ResourceManager.currentLanguage = null;
		ResourceManager.loadLanguage("EN");
		assertEquals("Score: ", ResourceManager.getText(92));
		assertEquals("A new record!", ResourceManager.getText(89));
		assertTrue(ResourceManager.getTextCount() > 183);
	}
}
