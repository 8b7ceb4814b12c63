import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * A vertical list of items given by string ids in the layout, one of them selected.
 */
public class ListMenu extends MenuList {
	private int[] ids = new int[0];
	private String[] items = new String[0];
	private int selected;
	private boolean wrap;
	/**
	 * A list is one column; GridMenu lays its cells out in more.
	 */
	protected int columns = 1;
	private Rect row = new Rect();

	public ListMenu(GameScreen host) {
		super(host);
	}

	/**
	 * After the MenuList entry: the wrap flag and the item count, then a string id per item.
	 */
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		wrap = in.readBoolean();
		ids = new int[in.readByte()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = in.readShort();
		items = new String[ids.length];
	}

	public final void moveUp() {
		select(selected - 1);
	}

	public final void moveDown() {
		select(selected + 1);
	}

	/**
	 * Past either end the selection wraps round, or stays when the list does not wrap.
	 */
	private void select(int index) {
		if (index < 0)
			index = wrap ? ids.length - 1 : 0;
		else if (index >= ids.length)
			index = wrap ? 0 : ids.length - 1;
		selected = index;
		repaint();
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * Shows the text in place of the item's string until the list is disposed.
	 */
	public final void setItem(String text, int index) {
		items[index] = text;
		repaint();
	}

	public void dispose() {
		for (int i = 0; i < items.length; i++)
			items[i] = null;
		super.dispose();
	}

	private String getItem(int index) {
		return items[index] != null ? items[index] : GameScreen.getString(ids[index]);
	}

	public void paint(GameGraphics g) {
		super.paint(g);
		Font font = host.getFont(style[1]);
		int rowHeight = font.getHeight() + 4;
		int cellWidth = getWidth() / columns;
		for (int i = 0; i < ids.length; i++) {
			String item = getItem(i);
			row.setBounds(getOriginX() + i % columns * cellWidth, getOriginY() + i / columns * rowHeight, cellWidth, rowHeight);
			int color = style[0];
			if (i == selected) {
				g.drawRect(row, style[0]);
				if (highlight != -1)
					color = highlight;
			}
			g.drawStyledString(font, item, style[3], color, style[2], row.x + (cellWidth - font.stringWidth(item) >> 1), row.y + 2);
		}
	}
}
