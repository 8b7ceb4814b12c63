import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * One line of text. The alignment places the text inside the box (1 left or top, 2 centre, 3 right
 * or bottom); a fitted box takes the size of its text and is placed inside its parent the same way.
 */
public class MenuList extends Component {
	/**
	 * Text colour, font size, outline colour, text style (GameGraphics.drawStyledString), padding,
	 * fill colour (-1 none), border colour, border width (0 none).
	 */
	protected int[] style = { 0xffffff, 0, 0x000000, 2, 2, -1, 0, 0 };
	/**
	 * The colour GameBase.tick gives the text (or, in a list, the selected item); -1 uses the text
	 * colour.
	 */
	public int highlight = -1;
	protected String text = "";
	private int textId = -1;
	private int alignH, alignV;
	private boolean fit = true;
	private Rect box = new Rect();

	public MenuList(GameScreen host) {
		super(host, 0);
	}

	public MenuList(GameScreen host, int[] style) {
		this(host);
		System.arraycopy(style, 0, this.style, 0, this.style.length);
	}

	public final void setAlignment(int horizontal, int vertical) {
		alignH = horizontal;
		alignV = vertical;
	}

	public final void setText(String text, boolean fit) {
		this.text = text;
		this.fit = fit;
		textId = -1;
		if (fit) {
			Font font = host.getFont(style[1]);
			int pad = style[4];
			setSize(font.stringWidth(text) + 2 * pad, font.getHeight() + 2 * pad);
			if (parent != null)
				setPosition(place(alignH, getX(), parent.getWidth(), getWidth()), place(alignV, getY(), parent.getHeight(), getHeight()));
		}
		repaint();
	}

	/**
	 * An id of -1 leaves no text.
	 */
	public final void setTextId(int id, boolean fit) {
		setText(id == -1 ? "" : GameScreen.getString(id), fit);
		textId = id;
	}

	/**
	 * After the base entry: string id, horizontal and vertical alignment, fit flag, text colour and
	 * font size.
	 */
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		textId = in.readShort();
		alignH = in.readByte();
		alignV = in.readByte();
		fit = in.readBoolean();
		style[0] = in.readInt();
		style[1] = in.readByte();
	}

	/**
	 * Text given by string id is read again, so it follows the language pack loaded last.
	 */
	public void show() {
		if (textId != -1)
			setTextId(textId, fit);
		super.show();
	}

	public void paint(GameGraphics g) {
		super.paint(g);
		box.setBounds(getOriginX(), getOriginY(), getWidth(), getHeight());
		if (style[5] != -1)
			g.fillRect(box, style[5]);
		if (style[7] > 0)
			g.drawRect(box, style[6]);
		if (text.length() > 0) {
			Font font = host.getFont(style[1]);
			int pad = style[4];
			int x = place(alignH == 0 ? 1 : alignH, 0, getWidth() - 2 * pad, font.stringWidth(text));
			int y = place(alignV == 0 ? 1 : alignV, 0, getHeight() - 2 * pad, font.getHeight());
			g.drawStyledString(font, text, style[3], highlight == -1 ? style[0] : highlight, style[2], box.x + pad + x, box.y + pad + y);
		}
	}

	/**
	 * Where a length goes inside a room: 1 at the start, 2 centred, 3 at the end, 0 where it was.
	 */
	private static int place(int alignment, int current, int room, int length) {
		switch (alignment) {
			case 1:
				return 0;
			case 2:
				return room - length >> 1;
			case 3:
				return room - length;
			default:
				return current;
		}
	}
}
