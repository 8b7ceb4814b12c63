import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound through SoundManager and MidpSoundPlayer on the emulator, whose MIDI players realize and
 * start silently here: their states show what plays. Slot 0 is the theme, 1 the high score.
 */
public class SoundTest {
	@Test
	public void playersFollowTheMenuTheSettingPauseAndARound() throws Exception {
		GameBase game = Phone.start(true);
		assertEquals(Player.STARTED, player(0).getState());
		Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.DOWN, Phone.SOFT_LEFT);
		assertEquals(8, Phone.state(game.getCurrent()));
		// Sound off stops the theme, and nothing starts while it is off.
		Phone.press(Phone.FIRE);
		assertEquals(Player.REALIZED, player(0).getState());
		SoundManager.playSound(1, 0);
		assertEquals(0, holding());
		Phone.press(Phone.FIRE);
		assertEquals(Player.STARTED, player(0).getState());
		// Hidden, the MIDlet lets the player go; shown again, it starts it.
		synchronized (Phone.field(game, "paintLock")) {
			game.hideNotify();
			assertEquals(Player.REALIZED, player(0).getState());
			game.showNotify();
			assertEquals(Player.STARTED, player(0).getState());
		}
		// The phone paints a canvas it shows again, which restarts the game's loop.
		game.repaint();
		// A round stops the theme.
		Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
		Phone.until(() -> game.loadProgress >= 100 && game.getCurrent() instanceof RaceScreen);
		assertEquals(Player.REALIZED, player(0).getState());
		assertEquals(0, holding());
	}

	@Test
	public void playerGetsThePlaysSoundManagerAsksFor() throws Exception {
		Phone.start(true);
		int[] loopCounts = (int[]) Phone.field(AudioHolder.audio, "loopCounts");
		// The menu's theme repeats: 10000 plays.
		assertEquals(9999, loopCounts[0]);
		assertEquals(10000, Phone.field(player(0), "iLoopCount"));
		SoundManager.playSound(1, -1);
		assertEquals(10000, Phone.field(player(1), "iLoopCount"));
		SoundManager.playSound(1, 0);
		assertEquals(0, loopCounts[1]);
		assertEquals(1, Phone.field(player(1), "iLoopCount"));
	}

	@Test
	public void onlyOnePlayerHoldsResources() throws Exception {
		Phone.start(true);
		// The menu's theme plays; the next sound lets it go before it takes its own.
		SoundManager.playSound(1, 0);
		assertEquals(Player.STARTED, player(1).getState());
		assertEquals(1, holding());
		// MidpSoundPlayer itself lets every other player go, when it starts one and when it
		// resumes one.
		AudioHolder.audio.startPlayer(0);
		assertEquals(Player.STARTED, player(0).getState());
		assertEquals(1, holding());
		AudioHolder.audio.getPosition(1, 0);
		assertEquals(Player.STARTED, player(1).getState());
		assertEquals(1, holding());
	}

	private static Player player(int slot) throws Exception {
		return ((Player[]) Phone.field(AudioHolder.audio, "players"))[slot];
	}

	/**
	 * The players that are prefetched or started.
	 */
	private static int holding() throws Exception {
		int count = 0;
		for (Player player : (Player[]) Phone.field(AudioHolder.audio, "players"))
			if (player != null && player.getState() >= Player.PREFETCHED)
				count++;
		return count;
	}
}
