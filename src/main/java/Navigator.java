import java.io.IOException;

/**
 * A dialog box above the screen: a title, a text and the captions of the two soft keys. The left
 * soft key or fire answers 7000 and the right soft key 7001; the box then removes itself and hands
 * the answer to its owner.
 */
public final class Navigator extends Component {
	private Component owner;
	private boolean navigated;

	private Navigator(Component owner, boolean navigated) {
		super(owner.host, 0);
		this.owner = owner;
		this.navigated = navigated;
	}

	/**
	 * The answer goes to owner.handleCommand. A caption id of -1 takes the default caption.
	 */
	public static void openDialog(Component owner, int titleId, int textId, int leftId, int rightId) throws IOException {
		open(new Navigator(owner, false), titleId, textId, leftId, rightId);
	}

	/**
	 * The answer goes to owner.onNavigate.
	 */
	public static void navigate(Component owner, int titleId, int textId, int leftId, int rightId) throws IOException {
		open(new Navigator(owner, true), titleId, textId, leftId, rightId);
	}

	private static void open(Navigator box, int titleId, int textId, int leftId, int rightId) throws IOException {
		GameBase host = box.host;
		int width = host.getScreenWidth() - 24;
		box.setStyle(1);
		box.setColor(0x202060);
		box.setDepth(100);
		box.setSize(width, host.getViewHeight());
		int y = 6;
		for (int i = 0; i < 2; i++) {
			int id = i == 0 ? titleId : textId;
			if (id != -1) {
				Label text = new Label(host);
				text.init();
				text.setSize(width - 12, host.getViewHeight());
				text.setText(GameScreen.getString(id));
				box.addChild(text);
				text.show();
				text.setPosition(width - text.getWidth() >> 1, y);
				y += text.getHeight() + 6;
			}
		}
		MenuList left = new MenuList(host);
		MenuList right = new MenuList(host);
		left.init();
		right.init();
		box.addChild(left);
		box.addChild(right);
		// A caption is a line of the small font with MenuList's padding of 2 round it.
		box.setSize(width, y + host.getFont(0).getHeight() + 8);
		left.setAlignment(1, 3);
		right.setAlignment(3, 3);
		left.setTextId(leftId == -1 ? 6 : leftId, true);
		right.setTextId(rightId == -1 ? 7 : rightId, true);
		box.setPosition(host.getScreenWidth() - width >> 1, host.getViewHeight() - box.getHeight() >> 1);
		host.addItem(box);
	}

	public boolean handleKey(int digitBits, int action) throws IOException {
		if (action == 0x200000 || action == 0x10000)
			answer(7000);
		else if (action == 0x400000)
			answer(7001);
		return true;
	}

	private void answer(int answer) throws IOException {
		host.removeItem(this);
		if (navigated)
			owner.onNavigate(answer);
		else
			owner.handleCommand(answer);
	}
}
