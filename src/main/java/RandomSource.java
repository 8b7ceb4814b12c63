import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * What the round asks of the running game: sprites, random numbers, fonts and the top item.
 */
public final class RandomSource {
	private RandomSource() {
	}

	public static FrameImage createFrame(int pack, int index, int targetPack, int targetIndex, int maskPack, int maskIndex) throws IOException {
		return GameScreen.instance.getSprite(pack, index, targetPack, targetIndex, maskPack, maskIndex);
	}

	public static int nextBelow(int bound) {
		return game().nextBelow(bound);
	}

	public static Font getFont(int size) {
		return game().getFont(size);
	}

	public static Component getCurrentLayer() {
		return game().getCurrent();
	}

	private static GameBase game() {
		return (GameBase) GameScreen.instance;
	}
}
