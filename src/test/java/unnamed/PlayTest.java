/*
 * Plays one game from the title through its stages to the ending, then a failed run, in the order
 * fixed by the method names. The tests share the running game, and each picks up where the last
 * one stopped, so skipping or reordering one breaks the rest. Positions, stamina and similar
 * fields are set by reflection to reach walls, enemies and goals quickly instead of steering
 * there. Progress is checked by waiting on screen and mode fields rather than relying on fixed
 * sleeps.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A run through the stages, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends PhoneTest {
	@Test
	public void t1_j07_newGameSetsDifficultyAndTellsTheStory() throws Exception {
		set("goalKind", (byte) 2); // as left by stage 5's second goal in an earlier run
		press(FIRE);
		waitFor("the main menu", () -> game.screenState == 8 && game.stateStep == 1);
		press(FIRE);
		waitFor("the difficulty", () -> game.screenState == 11 && game.stateStep == 1);
		// DOWN then FIRE chooses the second difficulty, which the game stores as 1.
		press(DOWN);
		press(FIRE);
		waitFor("the story", () -> game.screenState == 17 && num("stepIndex") == 1);
		assertEquals(1, num("difficulty"));
		// Each KEY_5 shows one more story line, counted in blinkCounter, while images 43 and 44
		// stay loaded; the fourth press, after the loop, leaves the story for the stage art.
		for (int line = 1; line <= 3; line++) {
			press(KEY_5);
			int shown = line;
			waitFor("dialogue line " + line, () -> num("blinkCounter") == shown);
			assertNotNull(image(43));
			assertNotNull(image(44));
		}
		press(KEY_5);
		waitFor("the stage art", () -> game.screenState == 18);
		assertNotNull(image(68));
		assertNotNull(image(21));
		assertNotNull(image(147));
	}

	@Test
	public void t2_j08_stageStartShowsMapAndPlaysStageMusic() throws Exception {
		waitFor("stage 1", () -> game.screenState == 18 && game.stateStep == 1);
		assertEquals(1, num("stage"));
		byte[] map = (byte[]) get("mapData");
		// Two fixed cells of stage 1's map are checked, proving the map was loaded before riding.
		assertEquals((byte) 0x81, map[0]);
		assertEquals(0, map[96 * 16 + 5]);
		assertTrue(((int[]) get("spriteData"))[0] > 0);
		waitFor("the stage music", () -> num("currentMusic") == 1);
		assertEquals(Player.STARTED, music());
		press(KEY_5);
		// KEY_5 starts riding, and the later ride checks all wait for gameMode 1.
		waitFor("the ride", () -> game.screenState == 3 && num("gameMode") == 1);
	}

	@Test
	public void t3_j09_ridingSpeedsTurnsSlowsAndBounces() throws Exception {
		// Speed builds up on its own, and riding has already cost stamina.
		waitFor("speed", () -> num("speedIndex") >= 9);
		assertTrue(num("stamina") < 1000);
		Image screen = (Image) get("offscreenImage");
		int[] pixel = new int[1];
		// Reads one pixel 12 px in and 8 px above the bottom of the offscreen image and compares
		// its colour, ignoring alpha, with the stamina bar's; it is polled because the bar appears
		// on a later frame.
		waitFor("the stamina bar", () -> {
			screen.getRGB(pixel, 0, 1, 12, game.canvasHeight - 8, 1, 1);
			return (pixel[0] & 0xFFFFFF) == 0x2D50FF;
		});
		// RIGHT sets direction 2, KEY_4 sets it back to 0, and KEY_8 then lowers the speed.
		press(RIGHT);
		assertEquals(2, num("direction"));
		press(KEY_4);
		assertEquals(0, num("direction"));
		int speed = num("speed");
		press(KEY_8);
		assertTrue(num("speed") < speed);
		set("stamina", 1000);
		set("speed", 100);
		set("playerY", 80);
		// With full stamina, speed 100 and the player at y 80, the ride hits a wall: blocked goes
		// to 1, then back to 0 with playerY larger than at the hit, which is the bounce.
		waitFor("the wall", () -> num("blocked") == 1);
		int y = num("playerY");
		waitFor("the bounce", () -> num("blocked") == 0);
		assertTrue(num("playerY") > y);
	}

	@Test
	public void t4_j10_fightingKnocksEnemiesAway() throws Exception {
		// spriteData is the live array, so the writes below put an entry at 150,1295, five pixels
		// from the player, and set its slot 11 to 1.
		int[] enemies = (int[]) get("spriteData");
		set("stamina", 500);
		set("playerX", 150);
		set("playerY", 1300);
		enemies[9] = 150;
		enemies[10] = 1295;
		enemies[11] = 1;
		// The hit shows as killCounts[1] becoming 1 and stamina rising above 500; monsterStates[3]
		// must then lie in 0..15, and hitPosition must equal where the enemy stood.
		waitFor("the hit", () -> ((int[]) get("killCounts"))[1] == 1);
		assertTrue(num("stamina") > 500);
		int flight = ((int[]) get("monsterStates"))[3];
		assertTrue(flight >= 0 && flight < 16);
		assertArrayEquals(new int[] { 150, 1295 }, game.hitPosition);
		waitFor("the enemy flying", () -> enemies[9] != 150 || enemies[10] != 1295);
	}

	@Test
	public void t5_j11_pauseStopsPlayAndResumes() throws Exception {
		set("stamina", 1000);
		press(SOFT_LEFT);
		// SOFT_LEFT toggles the pause. An unchanged playerY after 300 ms proves the player is
		// frozen, and a second SOFT_LEFT resumes play.
		waitFor("the pause", () -> num("paused") == 1);
		int y = num("playerY");
		Thread.sleep(300);
		assertEquals(y, num("playerY"));
		press(SOFT_LEFT);
		waitFor("the ride", () -> num("playerY") != y);
	}

	@Test
	public void t6_j12_pauseMenuChoicesAndHiding() throws Exception {
		set("stamina", 1000);
		// SOFT_RIGHT opens the pause menu: its first entry resumes, its second opens help, and
		// SOFT_LEFT in help returns to the ride.
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> game.screenState == 6);
		press(FIRE);
		waitFor("the ride", () -> game.screenState == 3);
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		waitFor("help", () -> game.screenState == 5);
		press(SOFT_LEFT);
		waitFor("the ride", () -> game.screenState == 3);
		// With on at 1 the second sound option is taken, so the player must close. With on at 0
		// the first option is confirmed, so music must play again.
		for (int on = 1; on >= 0; on--) {
			press(SOFT_RIGHT);
			press(DOWN);
			press(DOWN);
			press(FIRE);
			waitFor("the sound setting", () -> game.screenState == 15 && game.stateStep == 1);
			if (on == 1)
				press(DOWN);
			press(FIRE);
			waitFor("the ride", () -> game.screenState == 3);
			assertEquals(on, num("soundOff"));
			assertEquals(on == 1 ? Player.CLOSED : Player.STARTED, music());
		}
		// Showing another displayable hides the canvas; the game then switches to the pause menu
		// with the player prefetched, and showing the canvas again restarts it.
		Display.getDisplay(midlet).setCurrent(new Form(""));
		waitFor("the music stopped", () -> game.screenState == 6 && music() == Player.PREFETCHED);
		Display.getDisplay(midlet).setCurrent(game);
		waitFor("the music again", () -> music() == Player.STARTED);
		// Three DOWNs from the pause menu's first entry select the fourth, which returns to the
		// title with music 0.
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		waitFor("the title", () -> game.screenState == 2 && game.stateStep == 1);
		assertEquals(0, num("currentMusic"));
	}

	@Test
	public void t7_j13_stageClearTalliesAndGoesOn() throws Exception {
		// ride starts over from the title that t6 left.
		ride();
		set("playerX", 200);
		set("playerY", 45);
		// The tally is done once progress[4] reaches 4, the same end drawResults reaches in
		// RulesTest.
		waitFor("the results", () -> num("gameMode") == 2 && ((int[]) get("progress"))[4] == 4);
		int[] kills = (int[]) get("killCounts");
		// kills[3] holds the stamina bonus, stamina / 5. The score weights killCounts 0 to 2 by
		// 10, 20 and 40 and adds that bonus.
		assertEquals(num("stamina") / 5, kills[3]);
		assertEquals(kills[0] * 10 + kills[1] * 20 + kills[2] * 40 + kills[3], num("score"));
		press(KEY_5);
		waitFor("stage 2", () -> game.screenState == 18 && game.stateStep == 1 && num("stage") == 2);
		press(KEY_5);
		waitFor("the ride", () -> game.screenState == 3 && num("gameMode") == 1);
		// KEY_5 is pressed first, and then the player is placed at 210,100, where stage 2's goal
		// dialogue opens.
		press(KEY_5);
		set("playerX", 210);
		set("playerY", 100);
		waitFor("the goal dialogue", () -> num("gameMode") == 6 && game.dialogueLine == 1);
		// dialogueLine is still 1 after 300 ms, so the dialogue waits for keys instead of
		// advancing by itself.
		Thread.sleep(300);
		assertEquals(1, game.dialogueLine);
		talk(5);
		waitFor("the stage end", () -> num("gameMode") == 8 && num("boxText") == 58);
		press(KEY_5);
		waitFor("the results", () -> num("gameMode") == 2 && ((int[]) get("progress"))[4] == 4);
		press(KEY_5);
		waitFor("stage 3", () -> game.screenState == 18 && game.stateStep == 1 && num("stage") == 3);
	}

	@Test
	public void t8_j15_endingRaisesLaterDrain() throws Exception {
		press(KEY_5);
		// The player is placed at 80,40 on stage 3 to reach its goal; stage is then set to 8, so
		// the stage after the results is 9.
		waitFor("the ride", () -> game.screenState == 3 && num("gameMode") == 1);
		set("playerX", 80);
		set("playerY", 40);
		waitFor("the results", () -> num("gameMode") == 2 && ((int[]) get("progress"))[4] == 4);
		set("stage", 8);
		press(KEY_5);
		waitFor("stage 9", () -> game.screenState == 18 && game.stateStep == 1 && num("stage") == 9);
		press(KEY_5);
		waitFor("the ride", () -> game.screenState == 3 && num("gameMode") == 1);
		set("playerX", 140);
		set("playerY", 100);
		waitFor("the goal dialogue", () -> num("gameMode") == 6 && game.dialogueLine == 1);
		// Stage 9's goal dialogue has eight lines, and its end text is 63; the results after it
		// lead to the ending.
		talk(8);
		waitFor("the stage end", () -> num("gameMode") == 8 && num("boxText") == 63);
		press(KEY_5);
		waitFor("the results", () -> num("gameMode") == 2 && ((int[]) get("progress"))[4] == 4);
		press(KEY_5);
		waitFor("the ending", () -> num("gameMode") == 9 && num("boxText") == 64);
		set("highScores", new int[] { 3, 2, 1 });
		// The small table set just before guarantees the run's score tops it, so the expected
		// table is score, 3, 2.
		int score = num("score");
		press(KEY_5);
		waitFor("the title", () -> game.screenState == 2);
		// clearCount is now 1 and stays set for t9, since the ending raised it.
		assertEquals(1, num("clearCount"));
		assertTableAfterTitleTwice(score, 3, 2);
	}

	@Test
	public void t9_j14_failureEndsAtTheTitleWithTheScoreEnteredOnce() throws Exception {
		ride();
		set("highScores", new int[] { 300, 200, 100 });
		set("score", 7000);
		set("stamina", 0);
		// Zero stamina during the ride fails the mission, which ends in results and then the
		// title.
		waitFor("mission failed", () -> num("gameMode") == 3 && num("stepIndex") == 1);
		press(KEY_5);
		waitFor("the results", () -> num("gameMode") == 2 && ((int[]) get("progress"))[4] == 4);
		int score = num("score");
		press(KEY_5);
		assertTableAfterTitleTwice(score, 300, 200);
		// rankA keeps only the last four digits of the score, as j16 showed.
		assertEquals(String.valueOf(score % 10000), record("rankA"));
	}

	/** The game's score stands in the table once, at the title and after it is entered again. */
	private static void assertTableAfterTitleTwice(int... table) throws Exception {
		// Checks the table at the title, then again after a visit to the menu and back, so a score
		// entered twice would show.
		waitFor("the title", () -> game.screenState == 2 && game.stateStep == 1);
		assertArrayEquals(table, (int[]) get("highScores"));
		press(FIRE);
		waitFor("the main menu", () -> game.screenState == 8 && game.stateStep == 1);
		press(SOFT_LEFT);
		waitFor("the title", () -> game.screenState == 2 && game.stateStep == 1);
		assertArrayEquals(table, (int[]) get("highScores"));
	}

	/** From the title: a new easy game, through the story, to riding stage 1. */
	private static void ride() throws Exception {
		press(FIRE);
		waitFor("the main menu", () -> game.screenState == 8 && game.stateStep == 1);
		press(FIRE);
		waitFor("the difficulty", () -> game.screenState == 11 && game.stateStep == 1);
		// FIRE keeps the first difficulty; four KEY_5 presses pass the three story lines and then
		// the move to the stage art.
		press(FIRE);
		waitFor("the story", () -> game.screenState == 17 && num("stepIndex") == 1);
		for (int line = 0; line < 4; line++)
			press(KEY_5);
		waitFor("stage 1", () -> game.screenState == 18 && game.stateStep == 1);
		press(KEY_5);
		waitFor("the ride", () -> game.screenState == 3 && num("gameMode") == 1);
	}

	/** Confirms the goal dialogue line by line, from its first line to its last. */
	private static void talk(int lines) throws Exception {
		for (int line = 2; line <= lines; line++) {
			press(KEY_5);
			int shown = line;
			waitFor("line " + line, () -> game.dialogueLine == shown);
		}
		press(KEY_5);
	}
}
