import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;

/**
 * The round (RaceScreen on CardSprite's board) started from the menu and played by keys;
 * then its rules. Fields are read for results and written only to skip waiting (race time,
 * distance, health, power, the tournament step) or to keep the computer's car still; what the
 * test thread changes, it changes under the game's paint lock, between two frames.
 */
public class RoundTest {
	private static final int L = Phone.SOFT_LEFT, R = Phone.SOFT_RIGHT, KEY_1 = 49, CELL = 1 << 16;

	private static GameBase game;
	private static RaceScreen race;
	private static Vector<Integer> loading;

	// The loading bar, the banner, moving, firing and a knockout.
	@Test
	public void loadBannerPlayKnockout() throws Exception {
		round(1, 0, 1);
		assertEquals(Arrays.asList(16, 32, 50, 70, 80, 83, 95, 99, 100), loading);
		assertEquals(2, state());
		assertEquals(game.getCharacter(0), player().stats[0]);
		assertEquals(game.getCharacter(1), opponent().stats[0]);
		assertEquals(1000, player().stats[1]);
		assertEquals(1000, opponent().stats[1]);
		Phone.press(Phone.FIRE);
		assertEquals(-1, state());

		Phone.hold(Phone.RIGHT);
		Phone.until(() -> col(player()) >= 6 * CELL);
		Phone.release(Phone.RIGHT);
		Phone.until(() -> standing(player()));
		int stop = col(player());
		Phone.frames(60);
		assertEquals(stop, col(player()));
		assertEquals(4 * CELL, row(player()));

		Phone.press(Phone.FIRE);
		assertTrue(shotOf(player()));

		knockOut(opponent());
		assertEquals(1, state());
		assertEquals(GameScreen.getString(75 + opponent().stats[0]), hudText());
	}

	// Two won rounds, the distance stage of step 2, then a lost round with a high score.
	@Test
	public void tournament() throws Exception {
		round(0, 0);
		assertEquals(0, game.getStep());
		assertEquals(game.getOpponent(0), opponent().stats[0]);
		win();
		assertEquals(2, state());
		assertEquals(1, game.getStep());
		assertEquals(0, game.getMode());
		assertEquals(game.getOpponent(1), opponent().stats[0]);
		win();
		assertEquals(3, state());
		assertEquals(2, game.getStep());
		assertEquals(2, game.getMode());
		assertNull(opponent());
		Phone.press(Phone.FIRE);
		reachGoal();
		assertEquals(1, state());
		Phone.press(L);
		assertEquals(2, state());
		assertEquals(0, game.getMode());
		assertEquals(game.getOpponent(2), opponent().stats[0]);
		assertTrue(game.getScore() > game.topScores[0][4]);
		Phone.press(Phone.FIRE);
		knockOut(player());
		assertEquals(0, state());
		Phone.press(L);
		assertEquals(12, menuState());
	}

	// The timed distance round: the HUD's clock, the goal met, the next goal, the goal missed.
	@Test
	public void timedDistance() throws Exception {
		round(2, 0);
		assertEquals(3, state());
		assertNull(opponent());
		int rounds = (Integer) Phone.field(race, "rounds");
		assertTrue(rounds >= 1 && rounds <= 7);
		assertEquals(3000, goal());
		Phone.press(Phone.FIRE);
		assertEquals(-1, state());
		// The clock's half of the HUD: 0:59 left, then 0:58 twice.
		int[] at59 = clockPanel(60200), at58 = clockPanel(61200);
		assertFalse(Arrays.equals(at59, at58));
		assertTrue(Arrays.equals(at58, clockPanel(61400)));

		int score = game.getScore();
		reachGoal();
		assertEquals(1, state());
		assertEquals(score + 5000, game.getScore());
		Phone.press(L);
		assertEquals(3, state());
		assertEquals(3500, goal());
		Phone.press(Phone.FIRE);
		setElapsed(119990);
		Phone.until(() -> state() != -1);
		assertEquals(0, state());
		assertEquals(GameScreen.getString(73), hudText());
		Phone.press(L);
		// 5000 beats the fifth of table 1.
		assertEquals(12, menuState());
	}

	// Dialog 56 in the banner and result, dialog 8 in play and when the MIDlet is hidden.
	@Test
	public void dialogs() throws Exception {
		round(1, 0, 1);
		Phone.press(R);
		assertEquals(GameScreen.getString(56), dialog());
		Phone.press(R);
		assertSame(race, game.getCurrent());
		assertEquals(2, state());
		Phone.press(Phone.FIRE);

		// Paused while an arrow is held: the walk stops, though the dialog takes the release.
		Phone.hold(Phone.RIGHT);
		Phone.press(R);
		Phone.release(Phone.RIGHT);
		assertEquals(GameScreen.getString(8), dialog());
		assertTrue(paused());
		Phone.press(L);
		assertSame(race, game.getCurrent());
		assertFalse(paused());
		assertEquals(0, Phone.field(player(), "held"));

		// Another screen of the phone hides the MIDlet (hideNotify) and leaves again (showNotify).
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form(""));
		Phone.until(() -> dialog() != null);
		display.setCurrent(game);
		Phone.frames(2);
		assertEquals(GameScreen.getString(8), dialog());
		assertTrue(paused());
		Phone.press(L);
		assertSame(race, game.getCurrent());
		assertFalse(paused());
		int before = elapsed();
		Phone.until(() -> elapsed() > before);

		knockOut(opponent());
		Phone.press(R);
		assertEquals(GameScreen.getString(56), dialog());
		Phone.press(L);
		assertEquals(1, menuState());
	}

	// The pause dialog as the emulator's window brings it: minimised, the MIDlet is paused
	// (pauseApp), restored, started again (startApp); dialog 8 is then answered.
	@Test
	public void pausedAndStartedAgain() throws Exception {
		round(1, 0, 1);
		Phone.press(Phone.FIRE);
		synchronized (lock()) {
			MIDletBridge.getMIDletAccess().pauseApp();
		}
		assertEquals(GameScreen.getString(8), dialog());
		assertTrue(paused());
		MIDletBridge.getMIDletAccess().startApp();
		Phone.press(L);
		assertSame(race, game.getCurrent());
		int before = elapsed();
		Phone.until(() -> elapsed() > before);
	}

	// The board: a block and the edge stop a car, a pickup is taken.
	@Test
	public void movementAndBlocking() throws Exception {
		round(1, 0, 1);
		Phone.press(Phone.FIRE);
		idle(opponent());
		CardSprite car = player();
		moveTo(car, 3, 4);
		// The block of tile (0, 0) stands at cell (3, 3).
		Phone.press(Phone.UP);
		Phone.frames(60);
		assertTrue(standing(car));
		assertEquals(3 * CELL, col(car));
		assertEquals(4 * CELL, row(car));
		assertSame(car, race.getCell(4, 3));

		Phone.hold(Phone.LEFT);
		Phone.until(() -> col(car) == CELL && standing(car));
		Phone.frames(60);
		assertEquals(CELL, col(car));
		Phone.release(Phone.LEFT);

		// A pickup of a power-up the car lacks, in the corner: the step onto it ends at the edge.
		moveTo(car, 1, 2);
		int bit = (car.stats[33] & 1) == 0 ? 0 : (car.stats[33] & 2) == 0 ? 1 : 2;
		CardSprite pickup;
		synchronized (lock()) {
			pickup = CardSprite.create(2, 1, 1);
			pickup.stats[0] = bit;
			race.setCell(1, 1, pickup);
		}
		int score = game.getScore(), power = car.stats[23];
		assertEquals(0, car.stats[33] & 1 << bit);
		Phone.press(Phone.UP);
		Phone.until(() -> row(car) == CELL && standing(car));
		assertEquals(1 << bit, car.stats[33] & 1 << bit);
		assertEquals(power + 150, car.stats[23]);
		assertEquals(score + 100, game.getScore());
		assertSame(car, race.getCell(1, 1));
		Phone.frames(2);
		assertNull(CardSprite.fromId(pickup.id));
	}

	// Knockouts: the player's gives state 0 and its message, and its right soft key does nothing;
	// a won versus round ends on the menu too.
	@Test
	public void knockoutAndResult() throws Exception {
		round(1, 0, 1);
		Phone.press(Phone.FIRE);
		Phone.hold(Phone.RIGHT);
		Phone.until(() -> !standing(player()));
		knockOut(player());
		Phone.release(Phone.RIGHT);
		assertEquals(0, state());
		assertEquals(0, player().stats[2]);
		assertEquals(GameScreen.getString(65 + opponent().stats[0]), hudText());
		Phone.press(R);
		assertSame(race, game.getCurrent());
		Phone.press(L);
		assertEquals(1, menuState());
		assertFalse(game.saved);

		round(1, 0, 1);
		Phone.press(Phone.FIRE);
		knockOut(opponent());
		assertEquals(1, state());
		Phone.press(L);
		assertEquals(1, menuState());
	}

	// The special: full power only, the streak background of the character, no release stops
	// it, after 3 s a hit on the other car; a knockout by it scores 1000 more.
	@Test
	public void special() throws Exception {
		round(1, 2, 1);
		Phone.press(Phone.FIRE);
		CardSprite car = player(), other = opponent();
		idle(other);
		Phone.press(KEY_1);
		assertEquals(-1, track());
		assertFalse(car.stats[5] == 2);
		synchronized (lock()) {
			car.changePower(1000, 0);
		}
		Phone.press(KEY_1);
		assertEquals(2, car.stats[0]);
		assertEquals(2, track());
		assertEquals(2, car.stats[5]);
		assertEquals(0, car.stats[23]);

		// Released after the first step, the car runs on to the edge three cells up.
		Phone.hold(Phone.UP);
		Phone.release(Phone.UP);
		Phone.until(() -> standing(car));
		assertEquals(CELL, row(car));
		assertEquals(2, track());
		int damage = (150 + 50 * CardSprite.attributes[2][0]) * 6 / (4 + CardSprite.attributes[other.stats[0]][2]) >> ((other.stats[33] & 4) >> 2);
		int score = game.getScore(), health = other.stats[1];
		setElapsed(elapsed() + 3000);
		Phone.until(() -> track() == -1);
		assertEquals(health - damage, other.stats[1]);
		assertEquals(score + damage, game.getScore());
		assertFalse(car.stats[5] == 2);

		synchronized (lock()) {
			other.changeHealth(1 - other.stats[1], 0);
			car.changePower(1000, 0);
		}
		Phone.press(KEY_1);
		assertEquals(2, track());
		score = game.getScore();
		setElapsed(elapsed() + 3000);
		Phone.until(() -> state() == 1);
		assertEquals(0, other.stats[1]);
		assertEquals(score + damage + 1000, game.getScore());
	}

	// The time limit: the round runs to 120 s, the result follows 1.5 s later; a short distance
	// gets no bonus and state 0. The board of the timed round has no blocks.
	@Test
	public void timeLimitAndGoal() throws Exception {
		round(2, 0);
		Phone.press(Phone.FIRE);
		CardSprite car = player();
		moveTo(car, 3, 4);
		moveTo(car, 3, 3);
		assertEquals(3 * CELL, row(car));
		int walked = distance();
		Phone.hold(Phone.UP);
		Phone.until(() -> row(car) == CELL && standing(car));
		Phone.release(Phone.UP);
		assertEquals(walked + 20, distance());
		int score = game.getScore();
		setElapsed(119900);
		Phone.until(() -> (Boolean) Phone.field(race, "finished"));
		assertEquals(-1, state());
		Phone.until(() -> state() != -1);
		assertTrue(elapsed() >= 121500);
		assertEquals(0, state());
		assertEquals(score, game.getScore());
		Phone.press(L);
		assertEquals(1, menuState());
	}

	// Tournament steps: a loss with a low score ends on the menu; a won round unlocks the opponent
	// of the step, and step 8 ends the run.
	@Test
	public void tournamentAdvance() throws Exception {
		round(0, 0);
		Phone.press(Phone.FIRE);
		knockOut(player());
		Phone.press(L);
		assertEquals(1, menuState());

		round(0, 0);
		assertFalse(game.isOwned(5));
		assertFalse(game.isOwned(7));
		// Skips the rounds of steps 0 to 5.
		game.setStep(6);
		win();
		assertTrue(game.isOwned(game.getOpponent(6)));
		assertEquals(7, game.getStep());
		assertEquals(2, state());
		assertEquals(game.getOpponent(7), opponent().stats[0]);
		win();
		assertTrue(game.isOwned(7));
		assertEquals(1, menuState());
	}

	// Race time: at most 100 ms a frame, still while paused, no jump on resuming; dialog 8's
	// right answer leaves for the menu.
	@Test
	public void clockAndPause() throws Exception {
		round(1, 0, 1);
		Phone.press(Phone.FIRE);
		Phone.frames(5);
		int before;
		long released;
		synchronized (lock()) {
			before = elapsed();
			Thread.sleep(500);
			// Taken before the display can go on, however late this thread runs after.
			released = System.currentTimeMillis();
		}
		Phone.until(() -> elapsed() != before);
		// The frames after the stalled one add their own time, no more than the time since.
		int step = elapsed() - before;
		long since = System.currentTimeMillis() - released;
		assertTrue("stepped " + step + " in " + since, step >= 100 && step <= 100 + since + 5);

		Phone.press(R);
		int held = elapsed();
		Thread.sleep(300);
		Phone.frames(20);
		assertEquals(held, elapsed());
		// Resumed, the clock counts from the answer on, not from before the pause.
		long answered = System.currentTimeMillis();
		Phone.press(L);
		Phone.until(() -> elapsed() != held);
		step = elapsed() - held;
		since = System.currentTimeMillis() - answered;
		assertTrue("stepped " + step + " in " + since, step <= since + 5);

		Phone.press(R);
		Phone.press(R);
		assertEquals(1, menuState());
	}

	/**
	 * A fresh game, from the menu to the round of the game type with picks made after the given
	 * moves right, waiting for the banner and keeping the loading values seen; fire is pressed
	 * once more while it loads.
	 */
	private static void round(int type, int... moves) throws Exception {
		game = Phone.start(true);
		Phone.press(L, L, L, L, L);
		for (int i = 0; i < type; i++)
			Phone.press(Phone.DOWN);
		Phone.press(L);
		for (int pick = 0; pick < moves.length; pick++) {
			for (int i = 0; i < moves[pick]; i++)
				Phone.press(Phone.RIGHT);
			if (pick < moves.length - 1)
				Phone.press(L);
		}
		// Each frame of the display is one stage of loading: the repaint of every frame keeps the
		// bar's value, then hands the screen on to Phone.
		NoUiDisplayComponent display = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
		Field listener = NoUiDisplayComponent.class.getDeclaredField("displayRepaintListener");
		listener.setAccessible(true);
		DisplayRepaintListener phone = (DisplayRepaintListener) listener.get(display);
		loading = new Vector<Integer>();
		display.addDisplayRepaintListener(image -> {
			if (game.loadProgress < 100 && loading.isEmpty()) {
				// A second fire, as of a quick double press, comes while the round loads.
				MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
				MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.FIRE);
			}
			if (game.loadProgress < 100 || game.getCurrent() instanceof RaceScreen)
				keep(game.loadProgress);
			phone.repaintInvoked(image);
		});
		try {
			Phone.press(L);
			Phone.until(() -> game.getCurrent() instanceof RaceScreen && state() >= 2);
			Phone.frames(2);
		} finally {
			display.addDisplayRepaintListener(phone);
		}
	}

	private static void keep(int progress) {
		if (loading.isEmpty() || loading.get(loading.size() - 1).intValue() != progress)
			loading.add(progress);
	}

	/**
	 * Starts the round, knocks the opponent out and confirms the result.
	 */
	private static void win() throws Exception {
		Phone.press(Phone.FIRE);
		knockOut(opponent());
		assertEquals(1, state());
		Phone.press(L);
	}

	/**
	 * Covers the goal in the timed round and lets its time run out: the 5000 rise over the car,
	 * then the result.
	 */
	private static void reachGoal() throws Exception {
		synchronized (lock()) {
			Phone.set(race, "distance", goal());
		}
		setElapsed(119990);
		Phone.until(() -> points(5000));
		Phone.until(() -> state() != -1);
	}

	/**
	 * Takes all the car's health at the race time, between two frames.
	 */
	private static void knockOut(CardSprite car) throws Exception {
		synchronized (lock()) {
			car.changeHealth(-5000, elapsed());
		}
		Phone.frames(2);
	}

	/**
	 * Keeps the computer's car from thinking again: it ends its step and stands.
	 */
	private static void idle(CardSprite car) throws Exception {
		synchronized (lock()) {
			car.stats[12] = Integer.MAX_VALUE;
			car.issueCommand(0);
		}
	}

	/**
	 * Steps the car to the cell by single presses of the arrows; a press that a slow test thread
	 * lets run on for two cells is undone by the next.
	 */
	private static void moveTo(CardSprite car, int c, int r) throws Exception {
		for (int i = 0; i < 8 && (col(car) != c * CELL || row(car) != r * CELL); i++) {
			Phone.press(col(car) > c * CELL ? Phone.LEFT : col(car) < c * CELL ? Phone.RIGHT : row(car) > r * CELL ? Phone.UP : Phone.DOWN);
			Phone.until(() -> standing(car));
		}
	}

	/**
	 * Between two ticks: a car that reaches a cell and goes on is not moving for a moment.
	 */
	private static boolean standing(CardSprite car) throws Exception {
		synchronized (lock()) {
			return !(Boolean) Phone.field(car, "moving");
		}
	}

	private static void setElapsed(int ms) throws Exception {
		synchronized (lock()) {
			Phone.set(race, "elapsed", ms);
		}
	}

	/**
	 * The right half of the HUD strip (time and distance left) with race time set to ms.
	 */
	private static int[] clockPanel(int ms) throws Exception {
		setElapsed(ms);
		// The screen a repaint hands over can be the one before the new time was drawn.
		Phone.frames(3);
		// The whole frame as Phone keeps it for pixel().
		Field screen = Phone.class.getDeclaredField("screen");
		screen.setAccessible(true);
		screen.set(null, null);
		Phone.frames(2);
		int[] rgb = (int[]) screen.get(null);
		int top = race.getOriginY() + race.getHeight() - 35;
		int[] half = new int[35 * 120];
		for (int y = 0; y < 35; y++)
			System.arraycopy(rgb, (top + y) * 240 + 120, half, y * 120, 120);
		return half;
	}

	/**
	 * The title of the dialog on top, or null.
	 */
	private static String dialog() throws Exception {
		Component top = game.getCurrent();
		if (!(top instanceof Navigator))
			return null;
		return (String) Phone.field(((Vector<?>) Phone.field(top, "children")).elementAt(0), "text");
	}

	private static Object lock() throws Exception {
		return Phone.field(game, "paintLock");
	}

	private static boolean shotOf(CardSprite car) {
		for (CardSprite thing = CardSprite.getFirst(0); thing != null; thing = thing.getNext(0))
			if (thing.kind == 3 && thing.stats[0] == car.stats[22])
				return true;
		return false;
	}

	private static boolean points(int points) {
		for (CardSprite thing = CardSprite.getFirst(0); thing != null; thing = thing.getNext(0))
			if (thing.kind == -8 && thing.stats[8] == points)
				return true;
		return false;
	}

	private static int menuState() throws Exception {
		Component screen = game.getCurrent();
		assertTrue(screen instanceof CardGameScreen);
		return Phone.state(screen);
	}

	private static int state() throws Exception {
		race = (RaceScreen) game.getCurrent();
		return Phone.state(race);
	}

	private static String hudText() throws Exception {
		return (String) Phone.field(Phone.field(race, "hud"), "text");
	}

	private static CardSprite player() throws Exception {
		return (CardSprite) Phone.field(race, "playerCar");
	}

	private static CardSprite opponent() throws Exception {
		return (CardSprite) Phone.field(race, "opponentCar");
	}

	private static int elapsed() throws Exception {
		return (Integer) Phone.field(race, "elapsed");
	}

	private static int distance() throws Exception {
		return (Integer) Phone.field(race, "distance");
	}

	private static int goal() throws Exception {
		return (Integer) Phone.field(race, "goalDistance");
	}

	private static int track() throws Exception {
		return (Integer) Phone.field(race, "trackIndex");
	}

	private static boolean paused() throws Exception {
		return (Boolean) Phone.field(race, "paused");
	}

	private static int col(CardSprite car) throws Exception {
		return (Integer) Phone.field(car, "col");
	}

	private static int row(CardSprite car) throws Exception {
		return (Integer) Phone.field(car, "row");
	}
}
