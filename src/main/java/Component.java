import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A rectangle of the screen with children. A top-level component is an item of GameScreen's list
 * (attached); bounds and dirtyRect are then in its own coordinates, and getOriginX/Y give its
 * position on screen. A child's position is relative to its parent.
 */
public class Component extends LinkedNode {
	protected GameBase host;
	public boolean attached;
	public Rect bounds = new Rect();
	public Rect dirtyRect = new Rect();
	public int frameDelay;
	public int screenId;

	private int id;
	private int x, y, width, height;
	private int depth;
	private int style;
	private int color = -1;
	private boolean shown = true;
	protected Component parent;
	private Vector children = new Vector();
	private Rect area = new Rect();

	public Component(GameScreen host, int id) {
		this.host = (GameBase) host;
		this.id = id;
	}

	public final int getId() {
		return id;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getOriginX() {
		return parent == null ? x : parent.getOriginX() + x;
	}

	public final int getOriginY() {
		return parent == null ? y : parent.getOriginY() + y;
	}

	public final void setPosition(int x, int y) {
		repaint();
		this.x = x;
		this.y = y;
		moved();
	}

	public final void setSize(int width, int height) {
		repaint();
		this.width = width;
		this.height = height;
		moved();
	}

	private void moved() {
		if (attached)
			host.layoutItem(this);
		repaint();
	}

	public final int getDepth() {
		return depth;
	}

	public final void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * Style 1 is a panel: filled with the colour (black when none is set) under a gray top line.
	 */
	public final void setStyle(int style) {
		this.style = style;
	}

	/**
	 * A colour of -1 leaves the area unfilled.
	 */
	public final void setColor(int color) {
		this.color = color;
		repaint();
	}

	/**
	 * The place of this component among its parent's children.
	 */
	public final int getIndex() {
		return parent == null ? 0 : parent.children.indexOf(this);
	}

	public final void localToScreen(Rect out, Rect local) {
		out.copyFrom(local);
		out.x += getOriginX();
		out.y += getOriginY();
	}

	public final void screenToLocal(Rect out, Rect screen) {
		out.copyFrom(screen);
		out.x -= getOriginX();
		out.y -= getOriginY();
	}

	public final void addChild(Component child) {
		child.parent = this;
		children.addElement(child);
		child.repaint();
	}

	/**
	 * Searches the whole subtree, children before grandchildren.
	 */
	public final Component getChild(int id) {
		for (int i = 0; i < children.size(); i++) {
			Component child = (Component) children.elementAt(i);
			if (child.id == id)
				return child;
		}
		for (int i = 0; i < children.size(); i++) {
			Component found = ((Component) children.elementAt(i)).getChild(id);
			if (found != null)
				return found;
		}
		return null;
	}

	public final void toggleChild(Component child) {
		child.shown = !child.shown;
		child.repaint();
	}

	public void paint(GameGraphics g) {
		if (color != -1 || style == 1) {
			area.setBounds(getOriginX(), getOriginY(), width, height);
			g.fillRect(area, color == -1 ? GameScreen.colorBlack : color);
			if (style == 1)
				g.drawLine(area.x, area.y, area.x + width - 1, area.y, GameScreen.colorGray);
		}
		for (int i = 0; i < children.size(); i++) {
			Component child = (Component) children.elementAt(i);
			if (child.shown)
				child.paint(g);
		}
	}

	/**
	 * Completes a component built in code, as start does for one loaded from a layout.
	 */
	public void init() throws IOException {
		start();
	}

	/**
	 * Reads a layout entry after its type id: id, position, size, depth, style, colour and shown
	 * flag, then the children, each a type id for host.createNode and its own entry.
	 */
	public void load(DataInputStream in) throws IOException {
		id = in.readInt();
		x = in.readShort();
		y = in.readShort();
		width = in.readShort();
		height = in.readShort();
		depth = in.readByte();
		style = in.readByte();
		color = in.readInt();
		shown = in.readBoolean();
		for (int count = in.readByte(); count > 0; count--) {
			Component child = (Component) host.createNode(in.readShort());
			child.load(in);
			addChild(child);
		}
	}

	public void start() throws IOException {
		for (int i = 0; i < children.size(); i++)
			((Component) children.elementAt(i)).start();
	}

	public void destroy() throws IOException {
		for (int i = 0; i < children.size(); i++)
			((Component) children.elementAt(i)).destroy();
	}

	/**
	 * Lays the subtree out for display; dispose drops what show prepared.
	 */
	public void show() {
		for (int i = 0; i < children.size(); i++)
			((Component) children.elementAt(i)).show();
		repaint();
	}

	public void dispose() {
		for (int i = 0; i < children.size(); i++)
			((Component) children.elementAt(i)).dispose();
		repaint();
	}

	/**
	 * Marks the whole area for redraw, giving every item under it event 2.
	 */
	public final void refresh() {
		mark(null, true);
	}

	public final void repaint() {
		mark(null, false);
	}

	public final void repaint(Rect rect) {
		mark(rect, false);
	}

	/**
	 * Passes a local rectangle (null for the whole area) up to the attached item, where GameScreen
	 * marks it dirty.
	 */
	private void mark(Rect rect, boolean refresh) {
		if (attached) {
			if (refresh)
				host.refreshItem(this, rect);
			else
				host.updateItem(this, rect);
		} else if (parent != null) {
			if (rect == null)
				area.setBounds(0, 0, width, height);
			else
				area.copyFrom(rect);
			area.x += x;
			area.y += y;
			parent.mark(area, refresh);
		}
	}

	public final boolean handleEvent(int event) throws IOException {
		return onEvent(event);
	}

	/**
	 * Events: 0 became the top item, 1 lost the top, 2 invalidated, 3 pause, 4 resume.
	 */
	public boolean onEvent(int event) throws IOException {
		return false;
	}

	/**
	 * digitBits holds the key's own bit (0x1 for '0' up to 0x200 for '9'), action the game action
	 * and soft key bits.
	 */
	public boolean onKeyPressed(int digitBits, int action) throws IOException {
		return handleKey(digitBits, action);
	}

	public boolean onKeyReleased(int action) throws IOException {
		return false;
	}

	public boolean handleKey(int digitBits, int action) throws IOException {
		return false;
	}

	/**
	 * The answer of a dialog opened with Navigator.openDialog.
	 */
	public boolean handleCommand(int commandId) throws IOException {
		return false;
	}

	/**
	 * The answer of a dialog opened with Navigator.navigate.
	 */
	public boolean onNavigate(int answer) throws IOException {
		return false;
	}

	public void update(int time) throws IOException {
	}
}
