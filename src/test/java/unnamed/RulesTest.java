/*
 * Calls the game's own methods directly, through reflection or on fresh MessageBox objects, to pin
 * down the rules for input, menus, text layout, record storage, terrain, speed, stamina, scoring
 * and stage order. The game idles on its title while its fields are overwritten. The tests have no
 * fixed order, so each one sets every field its calls read rather than relying on another test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, tried on the booted game while it waits on its title. */
public class RulesTest extends PhoneTest {
	@BeforeClass
	public static void loadStageArt() throws Exception {
		// Loads images 1 to 156, which are still empty at the title, so that drawing in updateGame
		// and drawResults has art.
		for (int i = 1; i < 157; i++)
			box().loadImage(i);
	}

	@Test
	public void keysStayHeldUntilReleasedKeysAreCleared() throws Exception {
		MessageBox keys = new MessageBox();
		// A key seen once stays in updateKeys' result after release, until CMD_KEY_PRESSED answers
		// 1 for it and clears flags to 0; after a fresh update, the same query with last argument
		// 0 answers 0.
		assertEquals(32, keys.updateKeys(MessageBox.MSG_5, 8, 1));
		assertEquals(32 | 65536, keys.updateKeys(0, 8, 1));
		assertEquals(32 | 65536, keys.updateKeys(MessageBox.MSG_5, 8, 2));
		assertEquals(65536, keys.updateKeys(0, 0, 3));
		assertEquals(1, keys.dispatch(MessageBox.CMD_KEY_PRESSED, 65536, -1));
		assertEquals(0, keys.flags);
		keys.updateKeys(0, 8, 1);
		assertEquals(0, keys.dispatch(MessageBox.CMD_KEY_PRESSED, 65536, 0));
	}

	@Test
	public void choicesMoveWrapAndConfirm() throws Exception {
		// ";a;b;c;" gives three choices, starting at 1. Each move sets keysBlockedUntil, so it is
		// reset to let the next move through.
		MessageBox menu = textBox(";a;b;c;");
		menu.dispatch(MessageBox.CMD_SET_BOX, 0, 0);
		assertEquals(1, menu.choice);
		menu.flags = 8192;
		// Flags 8192 move up from 1 and wrap to 3, answering -1; flags 32768 move down from 3 and
		// wrap to 1.
		assertEquals(-1, menu.dispatch(MessageBox.CMD_MOVE_CHOICE, 0, 3));
		assertEquals(3, menu.choice);
		menu.keysBlockedUntil = 0;
		menu.flags = 32768;
		menu.dispatch(MessageBox.CMD_MOVE_CHOICE, 0, 3);
		assertEquals(1, menu.choice);
		menu.keysBlockedUntil = 0;
		// With no move flag the command answers 0, while flags 131072 confirm and answer 1.
		assertEquals(0, menu.dispatch(MessageBox.CMD_MOVE_CHOICE, 0, 3));
		menu.flags = 131072;
		assertEquals(1, menu.dispatch(MessageBox.CMD_MOVE_CHOICE, 0, 3));
		// After the box is placed and sized, moving between choices must keep textX at 3.
		menu.dispatch(MessageBox.CMD_SET_BOX_POS, 3, 124);
		menu.dispatch(MessageBox.CMD_SET_BOX_SIZE, 170, 80);
		for (int move = 0; move < 2; move++) {
			menu.keysBlockedUntil = 0;
			menu.flags = 32768;
			menu.dispatch(MessageBox.CMD_MOVE_CHOICE, 0, 3);
			assertEquals(3, menu.textX);
		}
	}

	@Test
	public void textWrapsAndSizesItsBox() throws Exception {
		MessageBox text = textBox("one_two", "head;a;b;", text(8), "i_W");
		int line = text.font.getHeight();
		// Two lines each take the font height plus 1, centred in the 205-pixel image; the headed
		// menu adds one and a half lines, and text 8 wraps within 160 pixels but runs past 190.
		text.dispatch(MessageBox.CMD_SET_BOX, 0, 0);
		assertEquals(2 * (line + 1), text.textHeight);
		assertEquals((205 - text.textHeight) / 2, text.textY);
		text.dispatch(MessageBox.CMD_SET_BOX, 1, 0);
		assertEquals(line * 3 / 2 + 2 * (line + 1), text.textHeight);
		text.dispatch(MessageBox.CMD_SET_BOX, 2, 0);
		assertTrue(text.textWidth <= 160);
		assertTrue(text.textHeight > 190);
		text.dispatch(MessageBox.CMD_SET_BOX, 3, 0);
		text.dispatch(MessageBox.CMD_DRAW_BOX, 3, 0);
		// After drawing, "i_W" is as wide as its wider line, "W".
		assertEquals(text.font.stringWidth("W"), text.textWidth);
	}

	@Test
	public void recordCommandsWriteAndReadTheLastRecord() throws Exception {
		MessageBox records = textBox("kanuTest", "kanuEmpty");
		records.data = "abc".getBytes();
		// Each write adds a record, and READ answers the length of the last one, so "xyz" comes
		// back; a one-byte buffer reads 0.
		assertEquals(1, records.dispatch(MessageBox.CMD_WRITE_RECORD, 0, 3));
		records.data = "xyz".getBytes();
		assertEquals(1, records.dispatch(MessageBox.CMD_WRITE_RECORD, 0, 3));
		records.data = new byte[3];
		assertEquals(3, records.dispatch(MessageBox.CMD_READ_RECORD, 0, 3));
		assertEquals("xyz", new String(records.data));
		assertEquals(3, records.dispatch(MessageBox.CMD_READ_RECORD, 1, 3));
		records.data = new byte[1];
		assertEquals(0, records.dispatch(MessageBox.CMD_READ_RECORD, 0, 3));
	}

	@Test
	public void obstaclesLeaveCornersOpenAndGoalsAreFound() throws Exception {
		// Boxes touching at the corner 20,20 count as overlapping, while one starting at x 21 does
		// not.
		assertEquals(1, game.intersects(0, 0, 20, 20, 20, 20, 40, 40));
		assertEquals(0, game.intersects(0, 0, 20, 20, 21, 0, 40, 20));
		set("mapWidth", 16);
		((byte[]) get("mapData"))[2 * 16 + 3] = (byte) 0x81;
		set("stage", 1);
		set("playerX", 100);
		set("playerY", 1000);
		// A 16-wide map gets an obstacle cell; 60,35 reports 1 and 73,47 reports 0.
		assertEquals(1, game.checkTerrain(60, 35));
		assertEquals(0, game.checkTerrain(73, 47));
		set("playerX", 200);
		set("playerY", 40);
		// With the arguments unchanged, the result follows the player: at 200,40 on stage 1 it is
		// 2, and at 1420,150 on stage 5 it is 3.
		assertEquals(2, game.checkTerrain(200, 1000));
		set("stage", 5);
		set("playerX", 1420);
		set("playerY", 150);
		assertEquals(3, game.checkTerrain(200, 1000));
	}

	@Test
	public void ridingWestAlongTheTopWallIntoTheCornerCountsNoKill() throws Exception {
		set("stage", 1);
		// Rebuilds stage 1, since other tests may have altered mapData and mapWidth.
		call("resetStage");
		call("loadStage", 0);
		set("difficulty", 0);
		set("playerX", 100);
		set("playerY", 9);
		set("direction", 12);
		set("gameMode", 1);
		// Runs 100 frames facing direction 12 along y 9, refilling stamina each frame; the player
		// must end west of x 50 with all kill counts still 0.
		for (int i = 0; i < 100; i++) {
			set("stamina", 1000);
			call("updateGame", get("offscreenGraphics"));
		}
		assertTrue(num("playerX") < 50);
		assertArrayEquals(new int[4], (int[]) get("killCounts"));
	}

	@Test
	public void speedIndexFollowsTheDistanceTable() throws Exception {
		// Each case lists difficulty, speed before the call and expected speedIndex. updateSpeed
		// adds 1 first, so 35 stays at index 8 while 36 reaches 9, and 287 ends at 288.
		int[][] cases = { { 0, 28, 8 }, { 0, 35, 8 }, { 0, 36, 9 }, { 0, 211, 20 }, { 2, 287, 26 } };
		set("coasting", 0);
		for (int[] c : cases) {
			set("difficulty", c[0]);
			set("speed", c[1]);
			call("updateSpeed");
			assertEquals("speed " + (c[1] + 1), c[2], num("speedIndex"));
		}
		assertEquals(288, num("speed"));
		set("coasting", 1);
		set("speedIndex", 12);
		// While coasting, index 12 drops to 5 with speed 11, and a second call drops it to 2.
		call("updateSpeed");
		assertEquals(5, num("speedIndex"));
		assertEquals(11, num("speed"));
		call("updateSpeed");
		assertEquals(2, num("speedIndex"));
	}

	@Test
	public void staminaDrainsByDifficultySpeedAndEndings() throws Exception {
		// difficulty, stamina, speedIndex, endings, drain
		int[][] cases = { { 0, 500, 5, 0, 2 }, { 0, 500, 11, 0, 1 }, { 0, 150, 5, 0, 1 }, { 1, 500, 5, 0, 4 },
				{ 1, 500, 11, 0, 3 }, { 1, 500, 16, 0, 2 }, { 1, 150, 5, 0, 2 }, { 2, 150, 5, 0, 4 },
				{ 2, 500, 16, 1, 3 } };
		set("stage", 1);
		call("resetStage");
		call("loadStage", 0);
		// Each case runs one frame and expects stamina lowered by the drain: for example,
		// difficulty 1 at stamina 500 drains 4 at index 5, 3 at 11 and 2 at 16, but only 2 at
		// stamina 150.
		for (int[] c : cases) {
			set("difficulty", c[0]);
			set("stamina", c[1]);
			set("speedIndex", c[2]);
			set("clearCount", c[3]);
			set("gameMode", 1);
			call("updateGame", get("offscreenGraphics"));
			assertEquals(c[1] - c[4], num("stamina"));
		}
		set("clearCount", 0);
	}

	@Test
	public void resultsTallyKillsAndStaminaBonus() throws Exception {
		set("progress", new int[5]);
		set("killCounts", new int[] { 2, 1, 1, 87 });
		set("score", 0);
		Graphics g = (Graphics) get("offscreenGraphics");
		// The 20 calls finish the tally. Kills {2,1,1,87} give 2·10 + 20 + 40 + 87 = 147, and a
		// tally starting at 599990 stops at 599999.
		for (int i = 0; i < 20; i++)
			call("drawResults", g);
		assertEquals(4, ((int[]) get("progress"))[4]);
		assertEquals(2 * 10 + 20 + 40 + 87, num("score"));
		set("progress", new int[5]);
		set("score", 599990);
		for (int i = 0; i < 20; i++)
			call("drawResults", g);
		assertEquals(599999, num("score"));
	}

	@Test
	public void highScoresTakeOnlyHigherScores() throws Exception {
		set("highScores", new int[] { 300, 200, 100 });
		set("score", 100);
		// A score equal to the last entry is not entered; 250 pushes 200 down and is saved to
		// rankB, and 301 takes first place.
		call("updateHighScores");
		assertArrayEquals(new int[] { 300, 200, 100 }, (int[]) get("highScores"));
		set("score", 250);
		call("updateHighScores");
		assertArrayEquals(new int[] { 300, 250, 200 }, (int[]) get("highScores"));
		assertEquals("250", record("rankB"));
		set("score", 301);
		call("updateHighScores");
		assertArrayEquals(new int[] { 301, 300, 250 }, (int[]) get("highScores"));
	}

	@Test
	public void nextStageFollowsTheGoalTaken() throws Exception {
		set("goalKind", (byte) 1);
		// From stage 5, goalKind 1 leads to stage 7, goalKind 2 to stage 6, and 0 to -1.
		assertEquals(7, call("nextStage", 5));
		set("goalKind", (byte) 2);
		assertEquals(6, call("nextStage", 5));
		set("goalKind", (byte) 0);
		assertEquals(-1, call("nextStage", 5));
	}

	/**
	 * Borrows the game box's font and images and draws into a 176 × 205 image, the height the
	 * centring check divides.
	 */
	private static MessageBox textBox(String... strings) throws Exception {
		MessageBox box = new MessageBox();
		box.strings = strings;
		box.font = box().font;
		box.images = box().images;
		box.graphics = Image.createImage(176, 205).getGraphics();
		box.dispatch(MessageBox.CMD_SET_IMAGES, 157, 0);
		return box;
	}
}
