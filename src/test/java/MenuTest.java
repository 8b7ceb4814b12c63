import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu screen's states driven by the phone's keys (state, strings, tables and flags read
 * back), then the rules they rest on.
 */
public class MenuTest {
	private static final int SL = Phone.SOFT_LEFT, SR = Phone.SOFT_RIGHT, UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;

	private GameBase game;
	private CardGameScreen menu;

	/** A fresh game, moved on from the splash (13 -> 14 -> 0 -> 15 -> 1) by left soft keys. */
	private void start(int softKeys) throws Exception {
		game = Phone.start(true);
		menu = (CardGameScreen) game.getCurrent();
		for (int i = 0; i < softKeys; i++)
			Phone.press(SL);
	}

	private int state() throws Exception {
		return Phone.state(menu);
	}

	private Object get(String name) throws Exception {
		return Phone.field(menu, name);
	}

	private static String text(Object component) throws Exception {
		return (String) Phone.field(component, "text");
	}

	private static Vector<?> lines(Object label) throws Exception {
		return (Vector<?>) Phone.field(label, "lines");
	}

	private static int intField(Object owner, String name) throws Exception {
		return ((Integer) Phone.field(owner, name)).intValue();
	}

	/** The title of the open dialog, or null when the screen is on top. */
	private String dialog() throws Exception {
		Component top = game.getCurrent();
		if (!(top instanceof Navigator))
			return null;
		return text(((Vector<?>) Phone.field(top, "children")).elementAt(0));
	}

	private String dialogText() throws Exception {
		return text(((Vector<?>) Phone.field(game.getCurrent(), "children")).elementAt(1));
	}

	/**
	 * A key that ends the MIDlet: no frames follow it. The emulator's launcher then takes the
	 * place of the ended MIDlet; the next start waits for that.
	 */
	private void pressToQuit(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Phone.until(() -> Phone.field(game.app, "game") == null);
	}

	/** goTo(1001, true) replaced the menu by the round and its loading has ended (read under the
	 * lock the display thread runs the game under). */
	private void raceStarted() throws Exception {
		Object lock = Phone.field(game, "paintLock");
		Phone.until(() -> {
			synchronized (lock) {
				return game.getCurrent() instanceof RaceScreen && intField(game, "loadPhase") < 0;
			}
		});
	}

	/** Opens state 12 as a round's end does, with the game type, cars and score given. */
	private void enterRank(int type, int cars, int score) throws Exception {
		synchronized (Phone.field(game, "paintLock")) {
			game.selectGameType(type);
			game.clearCars();
			for (int car = 0; car < cars; car++)
				game.addCar(car, car == 0 ? 1 : 0);
			Phone.set(game, "score", Integer.valueOf(score));
			menu.setState(12);
		}
		Phone.frames(2);
		assertEquals(12, state());
		// A round's end brings a new screen; this one keeps the digits of its last entry.
		while (((RankMenu) get("rankMenu")).getCount() > 0)
			Phone.press(SR);
	}

	@Test
	public void languageList() throws Exception {
		start(3);
		assertEquals(15, state());
		// Moving in the list (and its wrap) is checked in listAndGridMovement.
		Phone.press(DOWN, SL);
		assertEquals(1, state());
		assertEquals("Neues Spiel", GameScreen.getString(13));
		// With a saved session the pack opens dialog 57 instead: see dialogAnswers.
		start(3);
		pressToQuit(SR);
	}

	@Test
	public void mainMenu() throws Exception {
		start(4);
		ListMenu list = (ListMenu) get("listMenu");
		int[] opens = { 2, 8, 7, 9, 10 };
		for (int i = 0; i < 5; i++) {
			assertEquals(i, list.getSelected());
			Phone.press(FIRE);
			assertEquals(opens[i], state());
			Phone.press(SR);
			assertEquals(1, state());
			if (i < 4)
				Phone.press(DOWN);
		}
		Phone.press(UP, SL);
		assertEquals(9, state());
		Phone.press(SR, SR);
		assertEquals(GameScreen.getString(55), dialog());
		Phone.press(SR);
		assertSame(menu, game.getCurrent());
		assertEquals(1, state());
		Phone.press(SR);
		assertEquals(GameScreen.getString(55), dialog());
		pressToQuit(SL);
	}

	@Test
	public void soundToggle() throws Exception {
		start(4);
		Phone.press(DOWN, FIRE);
		assertEquals(8, state());
		assertSound(true);
		Phone.press(FIRE);
		assertSound(false);
		// Back and in again: the item is read from the flag.
		Phone.press(SR, FIRE);
		assertEquals(8, state());
		assertSound(false);
		Phone.press(SL);
		assertSound(true);
		assertEquals(0, intField(AudioHolder.audio, "playing"));
	}

	private void assertSound(boolean on) throws Exception {
		assertEquals(GameScreen.getString(on ? 44 : 45), ((String[]) Phone.field(get("listMenu"), "items"))[0]);
		assertEquals(on, game.soundOn);
		assertEquals(on, Phone.field(AudioHolder.audio, "enabled"));
		if (!on)
			assertEquals(-1, intField(AudioHolder.audio, "playing"));
	}

	@Test
	public void highScores() throws Exception {
		start(4);
		game.topIds[1][0] = 4711;
		Phone.press(DOWN, DOWN, FIRE);
		assertEquals(7, state());
		assertPage(0, "1) 0");
		Phone.press(RIGHT);
		assertPage(1, "1) 4711");
		Phone.press(RIGHT);
		assertPage(0, "1) 0");
		Phone.press(LEFT);
		assertPage(1, "1) 4711");
	}

	private void assertPage(int page, String firstRow) throws Exception {
		assertEquals(page, intField(menu, "selectedPage"));
		assertEquals(GameScreen.getString(page == 0 ? 26 : 28), text(get("menuItems")));
		Label ids = (Label) get("topLabel"), scores = (Label) get("bottomLabel");
		// Rows end in '$', which leaves no empty sixth row.
		assertEquals(Arrays.asList(firstRow, "2) 0", "3) 0", "4) 0", "5) 0"), lines(ids));
		assertEquals(Arrays.asList("5000", "4000", "3000", "2000", "1000"), lines(scores));
		assertEquals(ids.getOriginY(), scores.getOriginY());
		assertTrue(ids.getOriginX() + ids.getWidth() < scores.getOriginX());
		assertTrue(scores.getOriginX() + scores.getWidth() <= 240);
	}

	@Test
	public void helpAndAbout() throws Exception {
		start(4);
		Phone.press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(9, state());
		Label help = (Label) get("topLabel");
		// Six '$' rows, some too wide for the screen, all shown inside it.
		assertTrue(lines(help).size() > 6);
		assertTrue(help.getOriginX() >= 8 && help.getOriginX() + help.getWidth() <= 232);
		assertTrue(help.getOriginY() + help.getHeight() <= game.getViewHeight());
		assertFalse(game.isOwned(4));
		Phone.press(LEFT);
		for (int i = 0; i < 8; i++)
			assertTrue(game.isOwned(i));
		Phone.press(SR, DOWN, FIRE);
		assertEquals(10, state());
		assertEquals(Arrays.asList(GameScreen.getString(47).split("\\$")), lines(get("topLabel")));
	}

	@Test
	public void newGame() throws Exception {
		// Tournament: one pick, the opponents' order drawn, the first one met.
		start(4);
		Phone.press(FIRE, FIRE);
		assertEquals(11, state());
		assertEquals(GameScreen.getString(26), get("hintText"));
		Phone.press(RIGHT, RIGHT, FIRE);
		raceStarted();
		int[] order = new int[8];
		for (int i = 0; i < 8; i++)
			order[i] = game.getOpponent(i);
		int[] first = Arrays.copyOf(order, 4);
		Arrays.sort(first);
		assertEquals("[0, 1, 2, 3]", Arrays.toString(first));
		assertEquals("[6, 4, 5, 7]", Arrays.toString(Arrays.copyOfRange(order, 4, 8)));
		assertEquals(0, game.getStep());
		assertCars(2, 2, order[0]);

		// Two picks: the first is held, back drops it, the second starts.
		start(4);
		Phone.press(FIRE, DOWN, FIRE);
		assertEquals(GameScreen.getString(27), get("hintText"));
		Object hint = ((Component) Phone.field(menu, "currentLayer")).getChild(860290091);
		assertEquals(GameScreen.getString(29), text(hint));
		Phone.press(RIGHT, FIRE);
		assertEquals(11, state());
		assertEquals(1, intField(menu, "pendingSlot"));
		hint = ((Component) Phone.field(menu, "currentLayer")).getChild(860290091);
		assertEquals(GameScreen.getString(30), text(hint));
		Phone.press(SR);
		assertEquals(11, state());
		assertEquals(-1, intField(menu, "pendingSlot"));
		assertEquals(GameScreen.getString(29), text(((Component) Phone.field(menu, "currentLayer")).getChild(860290091)));
		Phone.press(SR);
		assertEquals(2, state());
		Phone.press(FIRE, FIRE, RIGHT, FIRE);
		raceStarted();
		assertCars(2, 1, 2);

		// Timed distance: one pick, no opponent.
		start(4);
		Phone.press(FIRE, DOWN, DOWN, FIRE);
		assertEquals(GameScreen.getString(28), get("hintText"));
		Phone.press(RIGHT, RIGHT, RIGHT, FIRE);
		raceStarted();
		assertEquals(1, game.getCarCount());
		assertEquals(3, game.getCharacter(0));
		assertEquals(1, game.getOwner(0));
	}

	private void assertCars(int count, int player, int opponent) {
		assertEquals(count, game.getCarCount());
		assertEquals(player, game.getCharacter(0));
		assertEquals(1, game.getOwner(0));
		assertEquals(opponent, game.getCharacter(1));
		assertEquals(0, game.getOwner(1));
	}

	@Test
	public void highScoreEntry() throws Exception {
		start(4);
		enterRank(2, 1, 4500);
		RankMenu rank = (RankMenu) get("rankMenu");
		MenuList right = (MenuList) Phone.field(game, "rightButton");
		// Confirm with no digits does nothing.
		Phone.press(SL);
		assertEquals(12, state());
		Phone.press(49, 50, 51);
		assertEquals(123, rank.getEntryId());
		assertEquals(GameScreen.getString(4), right.text);
		Phone.press(SR);
		assertEquals(12, rank.getEntryId());
		Phone.press(SR, SR);
		assertEquals(0, rank.getCount());
		assertEquals(12, state());
		assertEquals(GameScreen.getString(3), right.text);
		Phone.press(SR);
		assertEquals(1, state());

		// Timed distance with one car goes to table 1, shown on its page.
		enterRank(2, 1, 4500);
		Phone.press(55, 53, FIRE);
		assertEquals(7, state());
		assertEquals(1, intField(menu, "selectedPage"));
		assertEquals(GameScreen.getString(28), text(get("menuItems")));
		assertEquals("2) 75", lines(get("topLabel")).elementAt(1));
		assertEquals("4500", lines(get("bottomLabel")).elementAt(1));
	}

	@Test
	public void topFiveInsertionAndTableChoice() throws Exception {
		start(4);
		int[] before = game.topScores[1].clone();
		// Between two scores: lower ones shift down, the last drops out.
		enterRank(0, 2, 3500);
		Phone.press(49, SL);
		assertEquals(0, intField(menu, "selectedPage"));
		assertEquals("[5000, 4000, 3500, 3000, 2000]", Arrays.toString(game.topScores[0]));
		assertEquals("[0, 0, 1, 0, 0]", Arrays.toString(game.topIds[0]));
		// A tie goes below the score it ties.
		enterRank(0, 2, 3500);
		Phone.press(50, SL);
		assertEquals("[5000, 4000, 3500, 3500, 3000]", Arrays.toString(game.topScores[0]));
		assertEquals("[0, 0, 1, 2, 0]", Arrays.toString(game.topIds[0]));
		// No higher than the fifth: dropped, the table is still shown.
		enterRank(0, 2, 3000);
		Phone.press(51, SL);
		assertEquals(7, state());
		assertEquals("[5000, 4000, 3500, 3500, 3000]", Arrays.toString(game.topScores[0]));
		assertEquals("[0, 0, 1, 2, 0]", Arrays.toString(game.topIds[0]));
		// Timed distance with two cars also goes to table 0.
		enterRank(2, 2, 9000);
		Phone.press(52, SL);
		assertEquals(0, intField(menu, "selectedPage"));
		assertEquals(9000, game.topScores[0][0]);
		assertEquals(4, game.topIds[0][0]);
		assertTrue(Arrays.equals(before, game.topScores[1]));
	}

	@Test
	public void lockRules() throws Exception {
		start(4);
		Phone.press(FIRE, FIRE);
		GridMenu grid = (GridMenu) get("gridMenu");
		String[] cells = (String[]) Phone.field(grid, "items");
		for (int i = 0; i < 8; i++) {
			assertEquals(i < 4, game.isOwned(i));
			assertEquals(i < 4 ? null : GameScreen.getString(39), cells[i]);
		}
		// A locked preview is covered by the square in pulseColor's colour (red 255, blue 32).
		Phone.press(RIGHT, RIGHT, RIGHT, RIGHT);
		Phone.set(menu, "velocityX", Integer.valueOf(0));
		Phone.set(menu, "velocityY", Integer.valueOf(0));
		Phone.frames(2);
		int x, y;
		synchronized (Phone.field(game, "paintLock")) {
			Rect square = (Rect) get("cursorRect");
			x = square.x + 6;
			y = square.y + 6;
		}
		int colour = Phone.pixel(x, y);
		assertEquals(0xff0020, colour & 0xff00ff);
		// Confirming it does nothing.
		Phone.press(FIRE);
		assertSame(menu, game.getCurrent());
		assertEquals(11, state());
		// The about screen's right key unlocks all; the grid then names them and the pick starts.
		Phone.press(SR, SR, UP, FIRE);
		assertEquals(10, state());
		Phone.press(RIGHT, SR, DOWN, FIRE, FIRE);
		assertEquals(11, state());
		assertNull(((String[]) Phone.field(grid, "items"))[4]);
		assertEquals(4, grid.getSelected());
		Phone.press(FIRE);
		raceStarted();
		assertEquals(4, game.getCharacter(0));
		// Unlocks are kept by the record store.
		game = Phone.start(false);
		assertTrue(game.isOwned(7));
	}

	@Test
	public void labelWrapsAndScrolls() throws Exception {
		start(4);
		Phone.press(DOWN, DOWN, DOWN, FIRE);
		Label help = (Label) get("topLabel");
		Vector<?> lines = lines(help);
		Font font = game.getFont(0);
		int width = game.getScreenWidth() - 16;
		int at = 0;
		// Each '$' row becomes lines broken at spaces, each as long as fits in the width.
		for (String row : GameScreen.getString(46).split("\\$")) {
			String joined = (String) lines.elementAt(at++);
			while (joined.length() < row.length()) {
				String line = (String) lines.elementAt(at++);
				String previous = (String) lines.elementAt(at - 2);
				assertTrue(font.stringWidth(previous + " " + line.split(" ")[0]) > width);
				joined += " " + line;
			}
			assertEquals(row, joined);
		}
		assertEquals(at, lines.size());
		for (Object line : lines)
			assertTrue(font.stringWidth((String) line) <= width);

		// A box of three rows scrolls between the first line and the last three.
		synchronized (Phone.field(game, "paintLock")) {
			help.setSize(width, 3 * font.getHeight());
			help.show();
		}
		assertEquals(3, intField(help, "rows"));
		Phone.press(UP);
		assertEquals(0, intField(help, "first"));
		for (int i = 0; i < lines.size(); i++)
			Phone.press(DOWN);
		assertEquals(lines.size() - 3, intField(help, "first"));
		Phone.press(UP);
		assertEquals(lines.size() - 4, intField(help, "first"));
	}

	@Test
	public void dialogAnswers() throws Exception {
		// A round started is a saved session when the game starts again.
		start(4);
		Phone.press(FIRE, FIRE, FIRE);
		raceStarted();
		// 57 over the language list: yes continues the round.
		restartSaved();
		Phone.press(SL);
		raceContinued();

		// No drops the saved flag and opens the main menu.
		restartSaved();
		Phone.press(SR);
		assertNull(dialog());
		assertEquals(1, state());
		assertFalse(game.saved);
		// 55 refused; new game with the session kept: 57, no, 58 / 59, no keeps menu and session.
		Phone.press(SR, SR);
		game.saved = true;
		Phone.press(FIRE, SR);
		assertEquals(GameScreen.getString(58), dialog());
		assertEquals(GameScreen.getString(59), dialogText());
		Phone.press(SR);
		assertNull(dialog());
		assertEquals(1, state());
		assertTrue(game.saved);
		// 57, yes continues the round.
		Phone.press(FIRE);
		assertEquals(GameScreen.getString(57), dialog());
		Phone.press(SL);
		raceContinued();

		// 57, no, 58, yes: the session is dropped and the game types open.
		restartSaved();
		Phone.press(SR);
		game.saved = true;
		Phone.press(FIRE, SR, SL);
		assertFalse(game.saved);
		assertEquals(2, state());
	}

	/** Ends the game and starts it again up to dialog 57 over the language list. */
	private void restartSaved() throws Exception {
		game = Phone.start(false);
		menu = (CardGameScreen) game.getCurrent();
		Phone.press(SL, SL, SL);
		assertTrue(game.saved);
		Phone.press(SL);
		assertEquals(15, state());
		assertEquals(GameScreen.getString(57), dialog());
	}

	/** The round the session holds: the player's pick against the tournament's first opponent. */
	private void raceContinued() throws Exception {
		raceStarted();
		assertEquals(0, game.getCharacter(0));
		assertEquals(2, game.getCarCount());
		assertTrue(((RaceScreen) game.getCurrent()).getPlayerCar() != null);
	}

	@Test
	public void listAndGridMovement() throws Exception {
		start(3);
		ListMenu languages = (ListMenu) get("listMenu");
		Phone.press(UP);
		assertEquals(1, languages.getSelected());
		Phone.press(DOWN);
		assertEquals(0, languages.getSelected());
		Phone.press(SL);
		ListMenu main = (ListMenu) get("listMenu");
		Phone.press(UP);
		assertEquals(4, main.getSelected());
		Phone.press(DOWN);
		assertEquals(0, main.getSelected());

		Phone.press(FIRE, FIRE);
		GridMenu grid = (GridMenu) get("gridMenu");
		Phone.press(LEFT);
		assertEquals(7, grid.getSelected());
		assertCard(7);
		Phone.press(RIGHT, RIGHT, RIGHT);
		assertEquals(2, grid.getSelected());
		assertCard(2);
		// Up and down do not move the grid.
		Phone.press(UP, DOWN, DOWN);
		assertEquals(2, grid.getSelected());
	}

	/** The three labels show the character's attributes after strings 49..51; the preview is it. */
	private void assertCard(int character) throws Exception {
		Component layer = (Component) get("currentLayer");
		int[] ids = { -1397310501, 2046017614, 2028753173 };
		for (int i = 0; i < 3; i++)
			assertEquals(GameScreen.getString(49 + i) + CardSprite.attributes[character][i], text(layer.getChild(ids[i])));
		assertEquals(character, ((CardSprite) get("cardSprite")).stats[0]);
	}
}
