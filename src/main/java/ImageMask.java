import java.io.DataInputStream;
import java.io.IOException;

/**
 * The frame table of a sprite sheet, a pack entry beside the image: a short count, then per frame
 * the source rectangle (x, y, width, height) and the draw offset (x, y), all shorts.
 */
public final class ImageMask {
	final Rect[] sources;
	final Rect[] frames;

	public ImageMask(DataInputStream in) throws IOException {
		int count = in.readShort();
		sources = new Rect[count];
		frames = new Rect[count];
		for (int i = 0; i < count; i++) {
			sources[i] = new Rect();
			frames[i] = new Rect();
			sources[i].setBounds(in.readShort(), in.readShort(), in.readShort(), in.readShort());
			frames[i].setBounds(in.readShort(), in.readShort(), sources[i].width, sources[i].height);
		}
	}
}
