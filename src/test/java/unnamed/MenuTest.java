/*
 * Drives the booted game through its title, main menu, help, ranking and sound setting with
 * simulated key presses, then checks saving to record stores and the exit. All tests share one
 * running game and run in name order. Each one starts on the screen its predecessor left, mostly
 * the main menu. j17 destroys the MIDlet, so it must stay last. Game state is read and written
 * through PhoneTest's reflective helpers.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title and its menus, in the order a player meets them; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends PhoneTest {
	@Test
	public void j01_startShowsSplashThenGame() throws Exception {
		// splashLoaded was sampled in boot right after start, so this proves the splash images
		// existed before the canvas handed over.
		assertTrue(splashLoaded);
		assertSame(game, Display.getDisplay(midlet).getCurrent());
	}

	@Test
	public void j02_loadingLoadsTitleArtAndRecords() throws Exception {
		assertNotNull(image(0));
		for (int i = 157; i <= 159; i++)
			assertNotNull(image(i));
		// Image 1 must still be empty at the title, so loading stopped after the indices checked
		// above.
		assertNull(image(1));
		assertEquals(157, box().imageCursor);
		// The table is expected in descending order, highest score first.
		assertArrayEquals(new int[] { 300, 200, 100 }, (int[]) get("highScores"));
	}

	@Test
	public void j03_titleAndMainMenu() throws Exception {
		press(FIRE);
		waitFor("the main menu", () -> game.screenState == 8);
		// The menu opens on choice 1, and UP from 1 wraps to 5, the last entry; DOWN wraps back to
		// 1.
		assertEquals(1, box().choice);
		press(UP);
		assertEquals(5, box().choice);
		press(DOWN);
		assertEquals(1, box().choice);
		press(SOFT_LEFT);
		// SOFT_LEFT leaves the menu for the title, and SOFT_RIGHT there returns to it.
		waitFor("the title", () -> game.screenState == 2);
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> game.screenState == 8);
	}

	@Test
	public void j04_helpScrollsAndGoesBack() throws Exception {
		// One DOWN from choice 1 picks the second entry; hasMore must be 1, or the help text would
		// have nothing to scroll.
		press(DOWN);
		press(FIRE);
		waitFor("help", () -> game.screenState == 5 && box().hasMore == 1);
		press(DOWN);
		assertEquals(1, box().scrollLine);
		press(UP);
		assertEquals(0, box().scrollLine);
		press(SOFT_LEFT);
		waitFor("the main menu", () -> game.screenState == 8);
	}

	@Test
	public void j05_rankingShowsPaddedScores() throws Exception {
		// Two DOWNs reach the third entry, which relies on the menu coming back with choice 1
		// after each visit.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("the ranking", () -> game.screenState == 10 && game.stateStep == 1);
		// Entries are joined by underscores, and each score is padded to eight digits, so 300
		// shows as 00000300.
		assertEquals("1\u4f4d 00000300_2\u4f4d 00000200_3\u4f4d 00000100", text(15));
		press(FIRE);
		waitFor("the main menu", () -> game.screenState == 8);
	}

	@Test
	public void j06_soundSettingStopsAndStartsMusic() throws Exception {
		// Music must already be playing at the menu for the stop and restart below to mean
		// anything.
		assertEquals(Player.STARTED, music());
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		waitFor("the sound setting", () -> game.screenState == 15);
		// DOWN picks the second sound option, which sets soundOff and closes the player;
		// confirming the first option later clears it and restarts track 0.
		press(DOWN);
		press(FIRE);
		waitFor("the main menu", () -> game.screenState == 8);
		assertEquals(1, num("soundOff"));
		assertEquals(Player.CLOSED, music());
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		waitFor("the sound setting", () -> game.screenState == 15);
		press(FIRE);
		waitFor("the main menu", () -> game.screenState == 8);
		assertEquals(0, num("soundOff"));
		assertEquals(0, num("currentMusic"));
		assertEquals(Player.STARTED, music());
	}

	@Test
	public void j16_recordsKeepScoresInHalvesAndSettings() throws Exception {
		// The live array is changed in place, so saveRecords writes the new first score.
		int[] scores = (int[]) get("highScores");
		scores[0] = 123456;
		set("soundOff", 1);
		game.saveRecords();
		// 123456 is split across two stores: the part above four digits in rankAA ("12") and the
		// last four digits in rankA ("3456"); third place stays 100 in rankC.
		assertEquals("12", record("rankAA"));
		assertEquals("3456", record("rankA"));
		assertEquals("100", record("rankC"));
		assertEquals("1", record("SNDOFF"));
		// Clearing both values before loadRecords proves they come back from the stores, not from
		// memory.
		scores[0] = 0;
		set("soundOff", 0);
		game.loadRecords();
		assertEquals(123456, ((int[]) get("highScores"))[0]);
		assertEquals(1, num("soundOff"));
		set("soundOff", 0);
	}

	@Test
	public void j17_exitSavesStopsMusicAndDestroys() throws Exception {
		// Choice is forced to 1 so that UP wraps to the last entry, the exit, whatever j16 left.
		box().choice = 1;
		press(UP);
		press(FIRE);
		waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		// The exit saved SNDOFF as "0", matching the soundOff that j16 reset.
		assertEquals("0", record("SNDOFF"));
		assertEquals(Player.CLOSED, music());
	}
}
