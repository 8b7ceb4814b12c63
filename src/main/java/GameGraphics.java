import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the platform Graphics for one paint. Coordinates given here are moved by the origin that
 * translate and setOrigin set; the clip is kept as a Rect in screen coordinates, with a stack
 * that save and restore walk.
 */
public final class GameGraphics {
	private Graphics graphics;
	private int width, height;
	private int originX, originY;
	private Rect view = new Rect();
	private Rect clip = new Rect();
	private Rect area = new Rect();
	private Rect[] saved = new Rect[8];
	private int savedCount;

	public GameGraphics(Graphics graphics, int width, int height) {
		for (int i = 0; i < saved.length; i++)
			saved[i] = new Rect();
		setSize(width, height);
		setGraphics(graphics);
		resetClip();
	}

	public void setGraphics(Graphics graphics) {
		this.graphics = graphics;
		applyClip();
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void beginPaint() {
		savedCount = 0;
	}

	/**
	 * Drops what the items left on the stack and goes back to the clip of the view.
	 */
	public void endPaint() {
		savedCount = 0;
		clip.copyFrom(view);
		applyClip();
	}

	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	public void translate(int dx, int dy) {
		originX += dx;
		originY += dy;
	}

	/**
	 * Sets the view: the area that clipTo keeps each item inside. Not moved by the origin.
	 */
	public void setClip(int x, int y, int w, int h) {
		view.setBounds(x, y, w, h);
		clip.copyFrom(view);
		applyClip();
	}

	/**
	 * Replaces the clip with the rectangle.
	 */
	public void setClip(Rect r) {
		toScreen(r);
		clip.copyFrom(area);
		applyClip();
	}

	/**
	 * The clip of one item: the rectangle inside the view.
	 */
	public void clipTo(Rect r) {
		toScreen(r);
		clip.copyFrom(area);
		clip.intersect(view);
		applyClip();
	}

	/**
	 * Narrows the clip to the rectangle; true if anything is left.
	 */
	public boolean clipRect(Rect r) {
		toScreen(r);
		boolean left = clip.intersect(area);
		applyClip();
		return left;
	}

	/**
	 * Sets the clip to the rectangle inside the clip saved at the given stack level, 0 being the
	 * first saved one; at a level not saved yet, inside the current clip.
	 */
	public void pushClip(Rect r, int level) {
		toScreen(r);
		if (level < savedCount)
			clip.copyFrom(saved[level]);
		clip.intersect(area);
		applyClip();
	}

	public Rect getClip() {
		return clip;
	}

	public void resetClip() {
		clip.setBounds(0, 0, width, height);
		applyClip();
	}

	public void save() {
		saved[savedCount++].copyFrom(clip);
	}

	public void restore() {
		clip.copyFrom(saved[--savedCount]);
		applyClip();
	}

	/**
	 * A null rectangle fills the whole clip.
	 */
	public void fillRect(Rect r, int color) {
		graphics.setColor(color);
		if (r == null) {
			graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
		} else {
			toScreen(r);
			graphics.fillRect(area.x, area.y, area.width, area.height);
		}
	}

	/**
	 * Outlines the rectangle inside its own area.
	 */
	public void drawRect(Rect r, int color) {
		toScreen(r);
		graphics.setColor(color);
		graphics.drawRect(area.x, area.y, area.width - 1, area.height - 1);
	}

	public void drawLine(int x1, int y1, int x2, int y2, int color) {
		graphics.setColor(color);
		graphics.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY);
	}

	public void drawImage(Image image, int x, int y) {
		graphics.drawImage(image, x + originX, y + originY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawString(Font font, String s, int color, int x, int y) {
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(s, x + originX, y + originY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Style 0 is plain, 1 has a shadow in the outline colour one pixel down and right, 2 is
	 * outlined all round.
	 */
	public void drawStyledString(Font font, String s, int style, int color, int outline, int x, int y) {
		if (style == 1) {
			drawString(font, s, outline, x + 1, y + 1);
		} else if (style == 2) {
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					if (dx != 0 || dy != 0)
						drawString(font, s, outline, x + dx, y + dy);
		}
		drawString(font, s, color, x, y);
	}

	private void toScreen(Rect r) {
		area.copyFrom(r);
		area.x += originX;
		area.y += originY;
	}

	private void applyClip() {
		if (graphics != null)
			graphics.setClip(clip.x, clip.y, clip.width, clip.height);
	}
}
