import javax.microedition.lcdui.Image;

/**
 * An image drawn one frame at a time. Without a frame table the whole image is the only frame.
 */
public final class FrameImage {
	private Image image;
	private Rect[] sources;
	private Rect[] frames;
	private int frame;
	private Rect clip = new Rect();

	public FrameImage(Image image, ImageMask mask) {
		this.image = image;
		if (mask != null) {
			sources = mask.sources;
			frames = mask.frames;
		} else {
			sources = new Rect[] { new Rect() };
			frames = new Rect[] { new Rect() };
			sources[0].setBounds(0, 0, image.getWidth(), image.getHeight());
			frames[0].copyFrom(sources[0]);
		}
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	/**
	 * x and y are the draw offset of the current frame, width and height its size.
	 */
	public Rect getFrameBounds() {
		return frames[frame];
	}

	public int getWidth() {
		return frames[frame].width;
	}

	/**
	 * Draws the current frame with its offset from (x, y).
	 */
	public void draw(GameGraphics g, int x, int y) {
		Rect source = sources[frame];
		x += frames[frame].x;
		y += frames[frame].y;
		clip.setBounds(x, y, source.width, source.height);
		g.save();
		if (g.clipRect(clip))
			g.drawImage(image, x - source.x, y - source.y);
		g.restore();
	}
}
