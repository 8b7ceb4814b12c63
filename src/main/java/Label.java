import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text of several rows: '$' starts a new row and long rows wrap at spaces to the width. show lays
 * the text out and fits the size to it, as many rows as the height given before holds; the rest
 * is reached by scrolling.
 */
public final class Label extends Component {
	private String text = "";
	private int textId = -1;
	private int color = 0xffffff;
	private int fontSize;
	private Vector lines;
	private int first;
	private int rows;

	public Label(GameScreen host) {
		super(host, 0);
	}

	/**
	 * After the base entry: string id (-1 none), text colour and font size.
	 */
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		textId = in.readShort();
		color = in.readInt();
		fontSize = in.readByte();
	}

	public void setText(String text) {
		this.text = text;
		textId = -1;
	}

	public void show() {
		if (textId != -1)
			text = GameScreen.getString(textId);
		Font font = host.getFont(fontSize);
		lines = new Vector();
		int widest = 0;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('$', start);
			if (end == -1)
				end = text.length();
			widest = Math.max(widest, wrap(font, text.substring(start, end)));
			start = end + 1;
		}
		// A text ending in '$' leaves no empty last row.
		if (text.endsWith("$"))
			lines.removeElementAt(lines.size() - 1);
		first = 0;
		rows = Math.min(lines.size(), Math.max(1, getHeight() / font.getHeight()));
		setSize(widest, rows * font.getHeight());
		super.show();
	}

	/**
	 * Adds the row as lines no wider than the label; returns the widest.
	 */
	private int wrap(Font font, String row) {
		int widest = 0;
		do {
			int end = row.length();
			while (end > 1 && font.stringWidth(row.substring(0, end)) > getWidth()) {
				int space = row.lastIndexOf(' ', end - 1);
				end = space > 0 ? space : end - 1;
			}
			String line = row.substring(0, end);
			lines.addElement(line);
			widest = Math.max(widest, font.stringWidth(line));
			row = row.substring(end).trim();
		} while (row.length() > 0);
		return widest;
	}

	public void dispose() {
		lines = null;
		super.dispose();
	}

	public void scrollUp() {
		if (first > 0) {
			first--;
			repaint();
		}
	}

	public void scrollDown() {
		if (lines != null && first + rows < lines.size()) {
			first++;
			repaint();
		}
	}

	public void paint(GameGraphics g) {
		super.paint(g);
		if (lines == null)
			return;
		Font font = host.getFont(fontSize);
		for (int i = 0; i < rows && first + i < lines.size(); i++)
			g.drawStyledString(font, (String) lines.elementAt(first + i), 1, color, 0x000000, getOriginX(), getOriginY() + i * font.getHeight());
	}
}
