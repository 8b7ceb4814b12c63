import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * The splash states follow each other on their timers and on the left soft key, each showing
 * its own layer and the soft-key captions; the right soft key quits through destroyApp.
 */
public class StartTest {
	@Test
	public void splashSkipAndQuit() throws Exception {
		GameBase game = Phone.start(true);
		Component menu = game.getCurrent();
		assertTrue(menu instanceof CardGameScreen);
		assertEquals(13, Phone.state(menu));
		// The splash layer of state 13 is filled black, the one of 14 dark blue.
		assertEquals(0x000000, Phone.pixel(120, 20));
		Thread.sleep(2100);
		Phone.frames(2);
		assertEquals(14, Phone.state(menu));
		assertEquals(0x102040, Phone.pixel(120, 20));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, Phone.state(menu));
		assertEquals(0x103060, Phone.pixel(120, 20));
		// The bottom bar shows the captions of strings 0 and 3 at its two ends.
		MenuList left = (MenuList) Phone.field(game, "leftButton");
		MenuList right = (MenuList) Phone.field(game, "rightButton");
		assertEquals(GameScreen.getString(0), left.text);
		assertEquals(GameScreen.getString(3), right.text);
		assertEquals(240, right.getX() + right.getWidth());
		assertFalse(Phone.pixel(left.getOriginX() + 4, 297 - left.getHeight() / 2) == 0 && Phone.pixel(right.getOriginX() + right.getWidth() - 4, 290) == 0);
		Phone.press(Phone.FIRE);
		assertEquals(15, Phone.state(menu));

		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SOFT_RIGHT);
		// destroyApp drops the game after GameBase.onExit, which writes the record store.
		Phone.until(() -> Phone.field(game.app, "game") == null);
		assertEquals(1, RecordStore.openRecordStore("save", false).getNumRecords());
	}
}
