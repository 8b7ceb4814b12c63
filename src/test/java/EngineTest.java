/*
 * Runs the engine on the live game and checks it through the game's own calls, with private
 * members reached by reflection. Each test starts the game with Phone.start(true). It changes game
 * state only inside blocks synchronized on GameScreen's paintLock field and lets frames run
 * between those blocks with Phone.frames. Probe items record the events the engine sends them, and
 * the rect and assertRect helpers build rectangles and compare them as "x,y WxH" strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The engine rules under both screens, on the running game: the item list and its dirty areas,
 * keys, packs and the component tree.
 */
public class EngineTest {
	@Test
	public void itemsKeepDepthOrderAndMarkDirtyAreasLocally() throws Exception {
		GameBase game = Phone.start(true);
		// State 0: the menu screen no longer repaints itself each frame.
		Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
		Component screen = game.getCurrent();
		// Probes a and c share depth 5 and b has depth 9, so depth alone puts b highest, and the
		// newer c sits nearer to it than a.
		Probe a = new Probe(game, 5, 10, 20), b = new Probe(game, 9, 30, 30), c = new Probe(game, 5, 100, 100);
		synchronized (lock()) {
			game.addItem(a);
			game.addItem(b);
			game.addItem(c);
			// firstItem has the highest depth; of equal depths the newer is nearer it.
			assertSame(b, game.getFirstItem());
			assertSame(c, b.getPrev());
			assertSame(a, c.getPrev());
			assertSame(screen, a.getPrev());
			assertEquals("01", a.tops.toString());
			assertEquals("0", b.tops.toString());
			assertEquals("", c.tops.toString());
		}
		Phone.frames(3);
		synchronized (lock()) {
			// Three frames are enough for painting to clear both dirty areas, so the widths add up
			// to zero.
			assertEquals(0, a.dirtyRect.width + b.dirtyRect.width);
			a.invalidated = b.invalidated = 0;
			// Local areas; an update reaches the items above where it overlaps them.
			game.updateItem(a, rect(5, 5, 10, 10));
			assertRect(5, 5, 10, 10, a.dirtyRect);
			assertEquals(0, b.dirtyRect.width);
			assertEquals(0, a.invalidated + b.invalidated);
			// A refresh also invalidates the items it reaches. The screen below was dirty already,
			// so the items above it are marked over its whole dirty area (screen 15,25 30x20).
			game.refreshItem(a, rect(25, 15, 10, 10));
			// On screen a is at 10,20, so the refresh covers 35,35 10x10. The union of the two
			// local areas, 5..35 by 5..25, is 5,5 30x20. On screen the dirty area is 15,25 30x20,
			// reaching 45,45. Seen from b at 30,30, that gives 0,0 15x15.
			assertRect(5, 5, 30, 20, a.dirtyRect);
			assertRect(0, 0, 15, 15, b.dirtyRect);
			assertEquals(1, a.invalidated);
			assertEquals(1, b.invalidated);
		}
		Phone.frames(3);
		synchronized (lock()) {
			// A resize marks the old area, and the new one clipped to the view.
			a.setSize(20, 20);
			// The old 40x40 area of a on screen runs over 10..50 by 20..60. Its overlap with b at
			// 30,30 is 30..50 by 30..60, which is 0,0 20x30 local to b.
			assertRect(0, 0, 20, 30, b.dirtyRect);
			a.setSize(250, 50);
			// With a at x 10, the clipped width of 230 ends at x 240.
			assertRect(0, 0, 230, 50, a.bounds);
			assertRect(0, 0, 230, 50, a.dirtyRect);
			game.removeItem(b);
			assertEquals("0", c.tops.toString());
			game.removeItem(c);
			// Removing an item sends events to the items left below it, and a's record grows from
			// "01" to "010".
			assertEquals("010", a.tops.toString());
			game.removeItem(a);
		}
		assertSame(screen, game.getFirstItem());
	}

	@Test
	public void anItemLeavingInItsUpdateLeavesTheRestOfThePass() throws Exception {
		GameBase game = Phone.start(true);
		StringBuilder log = new StringBuilder();
		synchronized (lock()) {
			for (int depth = 5; depth <= 7; depth++) {
				char name = (char) ('a' + depth - 5);
				Component item = new Component(game, 0) {
					public void update(int time) {
						log.append(name);
						if (name == 'b')
							game.removeItem(this);
					}
				};
				item.setDepth(depth);
				game.addItem(item);
			}
		}
		Phone.frames(3);
		synchronized (lock()) {
			// The first pass runs a, b, c from the lowest depth up. After b leaves in its own
			// update, c still runs in that pass, and the next pass runs only a and c.
			assertTrue(log.toString(), log.toString().startsWith("abcac"));
		}
	}

	@Test
	public void keysMapToActionsAndQueueInARingOf32() throws Exception {
		GameBase game = Phone.start(true);
		Method mapKey = method("mapKey"), enqueue = method("enqueueKey"), dequeue = method("dequeueKey");
		// Each pair is a key code and the action bits mapKey must return for it. Digit keys carry
		// a digit bit, and some carry a direction bit as well.
		int[][] keys = { { -21, 0x200000 }, { 21, 0x200000 }, { -22, 0x400000 }, { 22, 0x400000 }, { -5, 0x200000 }, { -1, 0x4000 }, { -4, 0x2000 },
				{ 48, 0x1 }, { 50, 0x4004 }, { 53, 0x10020 }, { 57, 0x40200 }, { 42, 0x400 }, { 35, 0x800 } };
		for (int[] key : keys)
			assertEquals("key " + key[0], key[1], mapKey.invoke(game, key[0]));
		synchronized (lock()) {
			for (int key = 1; key <= 20; key++)
				enqueue.invoke(game, key);
			for (int key = 1; key <= 10; key++)
				assertEquals(key, dequeue.invoke(game));
			// 22 more fill the ring across its end; the one after them is dropped.
			for (int key = 21; key <= 43; key++)
				enqueue.invoke(game, key);
			for (int key = 11; key <= 42; key++)
				assertEquals(key, dequeue.invoke(game));
			assertEquals(0, dequeue.invoke(game));
		}
	}

	@Test
	public void packsGiveStringsAndLayoutTrees() throws Exception {
		GameBase game = Phone.start(true);
		assertEquals("OK", GameScreen.getString(0));
		assertEquals("", GameScreen.getString(20));
		assertEquals("Continue the saved game?", GameScreen.getString(57));
		assertEquals("/de.lng", GameScreen.getString(103));
		synchronized (lock()) {
			Component menu = game.loadItem(98, 0);
			assertTrue(menu instanceof CardGameScreen);
			assertEquals(240, menu.getWidth());
			// The getChild arguments are child ids of the tree loaded from entry 0 of pack 98.
			assertTrue(menu.getChild(1824786460).getChild(948629543) instanceof ListMenu);
			assertTrue(menu.getChild(-1040481403).getChild(316926287) instanceof GridMenu);
			assertTrue(menu.getChild(2021988933).getChild(-2146921549) instanceof RankMenu);
			assertTrue(menu.getChild(-1387054053) instanceof Label);
			Component race = game.loadItem(98, 1);
			assertTrue(race instanceof RaceScreen);
			assertTrue(race.getChild(-899348299) instanceof Label);
			try {
				game.loadItem(98, 2);
				fail();
			} catch (IOException e) {
			}
		}
	}

	@Test
	public void componentTreeSearchesAndPlacesChildren() throws Exception {
		GameBase game = Phone.start(true);
		Component root = new Component(game, 1), layer = new Component(game, 2), leaf = new Component(game, 3), twin = new Component(game, 3);
		root.setPosition(10, 20);
		layer.setPosition(5, 6);
		leaf.setPosition(1, 2);
		root.addChild(layer);
		layer.addChild(leaf);
		assertSame(leaf, root.getChild(3));
		assertNull(root.getChild(4));
		root.addChild(twin);
		// With two descendants of id 3, the direct child twin is returned rather than the deeper
		// leaf.
		assertSame(twin, root.getChild(3));
		// The origins add up down the tree: 10+5+1 = 16 and 20+6+2 = 28.
		assertEquals(16, leaf.getOriginX());
		assertEquals(28, leaf.getOriginY());
		Rect screen = new Rect(), local = new Rect();
		leaf.localToScreen(screen, rect(1, 1, 2, 2));
		// The origin 16,28 plus the local 1,1 gives 17,29, and screenToLocal takes it back.
		assertRect(17, 29, 2, 2, screen);
		leaf.screenToLocal(local, screen);
		assertRect(1, 1, 2, 2, local);
		layer.toggleChild(leaf);
		// Each toggleChild call flips the private shown flag, which is read through Phone.field.
		assertFalse((Boolean) Phone.field(leaf, "shown"));
		layer.toggleChild(leaf);
		assertTrue((Boolean) Phone.field(leaf, "shown"));
	}

	/**
	 * A 40 x 40 item that counts what it hears: top changes (0, 1) and invalidations (2).
	 */
	private static final class Probe extends Component {
		final StringBuilder tops = new StringBuilder();
		int invalidated;

		Probe(GameScreen host, int depth, int x, int y) {
			super(host, 0);
			setDepth(depth);
			setPosition(x, y);
			setSize(40, 40);
		}

		public boolean onEvent(int event) {
			if (event < 2)
				tops.append(event);
			else if (event == 2)
				invalidated++;
			return false;
		}
	}

	private static Object lock() throws Exception {
		return Phone.field(GameScreen.instance, "paintLock");
	}

	private static Method method(String name) throws Exception {
		// Returns the first declared GameScreen method with that name, whatever its parameters
		// are, and makes it callable.
		for (Method method : GameScreen.class.getDeclaredMethods())
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method;
			}
		throw new NoSuchMethodException(name);
	}

	private static Rect rect(int x, int y, int width, int height) {
		Rect rect = new Rect();
		rect.setBounds(x, y, width, height);
		return rect;
	}

	private static void assertRect(int x, int y, int width, int height, Rect rect) {
		// Comparing the two sides as single strings makes a failure show both rectangles in full.
		assertEquals(x + "," + y + " " + width + "x" + height, rect.x + "," + rect.y + " " + rect.width + "x" + rect.height);
	}
}
