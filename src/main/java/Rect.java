/**
 * Holds a rectangle as a corner plus width and height, with the far edges at x+width and y+height
 * treated as exclusive; intersect clips it in place to another rectangle, and include grows it in
 * place to cover one.
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * The third and fourth arguments are stored as width and height, not as far corners.
	 */
	public final void setBounds(int min_x, int min_y, int max_x, int max_y) {
		x = min_x;
		y = min_y;
		width = max_x;
		height = max_y;
	}

	public final void copyFrom(Rect other) {
		x = other.x;
		y = other.y;
		width = other.width;
		height = other.height;
	}

	public final boolean intersect(Rect other) {
		if (other.x >= x + width || other.y >= y + height
				|| x >= other.x + other.width || y >= other.y + other.height) {
			// Disjoint or merely edge-touching rectangles leave this one zeroed.
			width = 0;
			height = 0;
			x = 0;
			y = 0;
			return false;
		}

		// Trace: (0,0,10,10) clipped by (5,5,10,10) moves the corner to (5,5) with width and
		// height 5, returning true.
		if (x < other.x) {
			width -= other.x - x;
			x = other.x;
		}

		if (y < other.y) {
			height -= other.y - y;
			y = other.y;
		}

		if (x + width > other.x + other.width) {
			width = other.x + other.width - x;
		}

		if (y + height > other.y + other.height) {
			height = other.y + other.height - y;
		}
		if (width <= 0 || height <= 0) {
			return false;
		}
		return true;
	}

	public final boolean overlaps(Rect other) {
		if (other.x < x + width && other.y < y + height && x < other.x + other.width && y < other.y + other.height) {
			return true;
		}
		return false;
	}

	public final void include(Rect other) {
		unite(other.x, other.y, other.width, other.height);
	}

	private void unite(int min_x, int min_y, int max_x, int max_y) {
		int width0 = x + width;
		int width1 = min_x + max_x;
		if (min_x < x) {
			x = min_x;
		}
		if (width0 > width1) {
			width = width0 - x;
		} else {
			width = width1 - x;
		}
		int height0 = y + height;
		int height1 = min_y + max_y;
		if (min_y < y) {
			y = min_y;
		}
		if (height0 > height1) {
			height = height0 - y;
		} else {
			height = height1 - y;
		}
	}
}
