import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;

/**
 * What the player has won and set outlives the MIDlet; a round left or quit comes back as it
 * was, or is dropped, as the player answers.
 */
public class SaveTest {
	private static final int L = Phone.SOFT_LEFT, R = Phone.SOFT_RIGHT;

	@Test
	public void settingsTablesAndCharactersOutliveTheMidlet() throws Exception {
		GameBase game = Phone.start(true);
		int[] table = { 5000, 4000, 3000, 2000, 1000 };
		assertTrue(game.soundOn);
		for (int c = 0; c < 8; c++)
			assertEquals(c < 4, game.isOwned(c));
		assertArrayEquals(new int[][] { table, table }, game.topScores);
		assertArrayEquals(new int[2][5], game.topIds);

		Phone.press(L, L, L, L);
		// 42 goes into the tournament table, 7 into the timed-distance one.
		finishRun(game, 0, 4500, 52, 50);
		finishRun(game, 2, 6000, 55);
		// Sound off in state 8; help (state 9) unlocks every character on left or right.
		Phone.press(Phone.DOWN, L, Phone.FIRE, R);
		assertFalse(game.soundOn);
		Phone.press(Phone.DOWN, Phone.DOWN, L);
		assertEquals(9, Phone.state(game.getCurrent()));
		Phone.press(Phone.LEFT, R);

		game = Phone.start(false);
		assertFalse(game.soundOn);
		for (int c = 0; c < 8; c++)
			assertTrue(game.isOwned(c));
		assertArrayEquals(new int[][] { { 5000, 4500, 4000, 3000, 2000 }, { 6000, 5000, 4000, 3000, 2000 } }, game.topScores);
		assertArrayEquals(new int[][] { { 0, 42, 0, 0, 0 }, { 7, 0, 0, 0, 0 } }, game.topIds);
		// Finished runs leave no session, so the language list opens the menu at once.
		Phone.press(L, L, L, L);
		assertEquals(1, Phone.state(game.getCurrent()));
	}

	@Test
	public void roundComesBackAsItWasAfterLeavingOrQuitting() throws Exception {
		GameBase game = Phone.start(true);
		Phone.press(L, L, L, L);
		startRound(game, 0);
		// Up one cell, beside a block; a shot at it leaves a blast on the board when the round is left.
		Phone.press(Phone.FIRE, Phone.UP);
		CardSprite player = ((RaceScreen) game.getCurrent()).getPlayerCar();
		Phone.until(() -> !(Boolean) Phone.field(player, "moving"));
		Phone.press(Phone.LEFT, Phone.FIRE);
		Phone.until(() -> {
			for (CardSprite c = CardSprite.getFirst(0); c != null; c = c.getNext(0))
				if (c.kind == 4)
					return true;
			return false;
		});
		Phone.press(R);
		paused(game, 8);
		GameBase playing = game;
		// The score and stage that won rounds would have brought.
		locked(game, () -> {
			playing.addBonus(250);
			playing.setStep(3);
		});
		String left = snapshot(game);
		assertTrue(left, left.matches("[1-9]\\d* [1-9]\\d* 250 3\n(?s).*"));
		Phone.press(R);
		assertEquals(1, Phone.state(game.getCurrent()));
		assertTrue(game.saved);

		game = Phone.start(false);
		newProcess();
		assertEquals(left, continueRound(game));

		// Hidden (the round pauses under dialog 8), then destroyed.
		locked(game, game::hideNotify);
		paused(game, 8);
		left = snapshot(game);
		game = Phone.start(false);
		newProcess();
		assertEquals(left, continueRound(game));
	}

	@Test
	public void dialogAnswersContinueOrDropTheSession() throws Exception {
		GameBase game = Phone.start(true);
		Phone.press(L, L, L, L);
		startRound(game, 0);
		Phone.press(Phone.FIRE, R, R);
		assertTrue(game.saved);
		// New game with a session: 57 left continues the round, not a new one.
		Phone.press(L);
		assertEquals(GameScreen.getString(57), dialog(game));
		Phone.press(L);
		GameBase g = game;
		Phone.until(() -> g.loadProgress >= 100 && g.getCurrent() instanceof RaceScreen && Phone.state(g.getCurrent()) == -1);
		// 57 right asks 58; its left answer drops the session and opens the game types.
		Phone.press(R, R, L, R);
		assertEquals(GameScreen.getString(58), dialog(game));
		Phone.press(L);
		assertEquals(2, Phone.state(game.getCurrent()));
		assertFalse(game.saved);

		startRound(game, -1);
		Phone.press(Phone.FIRE, R, R);
		assertTrue(game.saved);
		// At the start 57 right drops the session for good.
		game = Phone.start(false);
		Phone.press(L, L, L, L, R);
		assertEquals(1, Phone.state(game.getCurrent()));
		assertFalse(game.saved);
		game = Phone.start(false);
		Phone.press(L, L, L, L);
		assertEquals(1, Phone.state(game.getCurrent()));
	}

	/**
	 * From state 1 (or with -1 from state 2) into a new round of the game type, at its banner.
	 */
	private static void startRound(GameBase game, int type) throws Exception {
		if (type >= 0)
			Phone.press(L);
		for (int i = 0; i < type; i++)
			Phone.press(Phone.DOWN);
		Phone.press(L, L);
		Phone.until(() -> game.loadProgress >= 100 && game.getCurrent() instanceof RaceScreen && Phone.state(game.getCurrent()) > 1);
	}

	/**
	 * A run of the type lost with the score; the rank entry takes the digit keys; back to state 1.
	 */
	private static void finishRun(GameBase game, int type, int score, int... digits) throws Exception {
		startRound(game, type);
		Phone.press(Phone.FIRE);
		// The points and the knockout that the computer's shots would bring.
		locked(game, () -> {
			game.addBonus(score);
			((RaceScreen) game.getCurrent()).getPlayerCar().changeHealth(-1000, 0);
		});
		Phone.press(Phone.FIRE);
		assertFalse(game.saved);
		assertEquals(12, Phone.state(game.getCurrent()));
		Phone.press(digits);
		Phone.press(L, R);
		assertEquals(1, Phone.state(game.getCurrent()));
	}

	/**
	 * CardSprite's clock and ids as a freshly loaded class has them, as in a new start of the phone.
	 */
	private static void newProcess() throws Exception {
		for (String name : new String[] { "now", "nextId" }) {
			Field field = CardSprite.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(null, 0);
		}
	}

	/**
	 * Waits until the round under the dialog has paused.
	 */
	private static void paused(GameBase game, int title) throws Exception {
		assertEquals(GameScreen.getString(title), dialog(game));
		Object race = Phone.field(game, "screen");
		Phone.until(() -> (Boolean) Phone.field(race, "paused"));
	}

	/**
	 * Through the language list to dialog 57 and its left answer; the round as the first frame
	 * that shows it running again has it, before its next update; then the round plays on.
	 */
	private static String continueRound(GameBase game) throws Exception {
		Phone.press(L, L, L);
		assertEquals(15, Phone.state(game.getCurrent()));
		Phone.press(L);
		assertEquals(GameScreen.getString(57), dialog(game));
		NoUiDisplayComponent display = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
		DisplayRepaintListener phone = (DisplayRepaintListener) Phone.field(display, "displayRepaintListener");
		String[] seen = new String[1];
		display.addDisplayRepaintListener(image -> {
			phone.repaintInvoked(image);
			try {
				if (seen[0] == null && game.getCurrent() instanceof RaceScreen && Phone.state(game.getCurrent()) == -1)
					seen[0] = snapshot(game);
			} catch (Exception e) {
				seen[0] = e.toString();
			}
		});
		try {
			Phone.press(L);
			Phone.until(() -> seen[0] != null);
		} finally {
			display.addDisplayRepaintListener(phone);
		}
		assertTrue(game.saved);
		// And it plays on: its clock runs.
		Object race = Phone.field(game, "screen");
		int at = (Integer) Phone.field(race, "elapsed");
		Phone.until(() -> (Integer) Phone.field(race, "elapsed") > at);
		return seen[0];
	}

	/**
	 * Time, distance, score, stage; every thing with its place and values (health 1, power 23);
	 * the board's cells.
	 */
	private static String snapshot(GameBase game) throws Exception {
		Object race = Phone.field(game, "screen");
		StringBuilder s = new StringBuilder();
		s.append(Phone.field(race, "elapsed")).append(' ').append(Phone.field(race, "distance")).append(' ').append(game.getScore()).append(' ').append(game.getStep());
		for (CardSprite c = CardSprite.getFirst(0); c != null; c = c.getNext(0))
			s.append('\n').append(c.id).append(' ').append(c.kind).append(' ').append(c.x).append(',').append(c.y).append(Arrays.toString(c.stats));
		s.append('\n');
		for (CardSprite[] row : (CardSprite[][]) Phone.field(race, "cells"))
			for (CardSprite c : row)
				s.append(c == null ? -1 : c.id).append(',');
		return s.toString();
	}

	/**
	 * The title of the dialog on top, or null.
	 */
	private static String dialog(GameBase game) throws Exception {
		Component top = game.getCurrent();
		return top instanceof Navigator ? (String) Phone.field(((Vector<?>) Phone.field(top, "children")).elementAt(0), "text") : null;
	}

	private interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs between the display thread's updates and paints.
	 */
	private static void locked(GameBase game, Step step) throws Exception {
		synchronized (Phone.field(game, "paintLock")) {
			step.run();
		}
	}
}
