import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * The game on GameScreen's engine: the menu screen and the round screen, what the player has won
 * and unlocked, the session of rounds that can be continued, and the record store that keeps them.
 */
public final class GameBase extends GameScreen {
	private static final String STORE = "save";

	/**
	 * A session of rounds runs and can be continued.
	 */
	public boolean saved;
	public boolean soundOn = true;
	/**
	 * Two top-five tables, 0 for tournaments and 1 for timed distance, highest first.
	 */
	public int[][] topIds = new int[2][5];
	public int[][] topScores = { { 5000, 4000, 3000, 2000, 1000 }, { 5000, 4000, 3000, 2000, 1000 } };

	private boolean[] owned = { true, true, true, true, false, false, false, false };
	private int[] cars = new int[2];
	private int[] carOwners = new int[2];
	private int carCount;
	private FrameImage[] carFrames = new FrameImage[2];
	private int[] opponents = new int[8];
	private int step;
	private int gameType;
	private int mode;
	private int score;
	private byte[] session;

	private Component screen;
	private int loadPhase = -1;

	private int backgroundFrom, backgroundTo;
	private boolean vertical;
	private Rect band = new Rect();

	public GameBase(GameMidlet app, Display display, String pack) {
		super(app, display, pack);
	}

	/**
	 * The classes of layout entries by type id.
	 */
	public LinkedNode createNode(int type) {
		switch (type) {
			case 1:
				return new MenuList(this);
			case 2:
				return new ListMenu(this);
			case 3:
				return new GridMenu(this);
			case 4:
				return new Label(this);
			case 5:
				return new RankMenu(this);
			case 6:
				return new CardGameScreen(this);
			case 7:
				return new RaceScreen(this);
			default:
				return new Component(this, 0);
		}
	}

	protected void onLoad() throws IOException {
		loadFromRecordStore(STORE);
		setSoundEnabled(soundOn);
		initBottomBar();
		goTo(13);
	}

	protected void onExit() throws IOException {
		keepSession();
		saveToRecordStore(STORE, true);
	}

	public void goTo(int state) throws IOException {
		goTo(state, false);
	}

	/**
	 * A state below 1000 shows the menu screen in that state; 1001 is the round. With loading the
	 * screen is loaded a stage a frame behind the loading bar.
	 */
	public void goTo(int state, boolean loading) throws IOException {
		if (state < 1000 && screen != null && screen.screenId != 1001) {
			((CardGameScreen) screen).setState(state);
			return;
		}
		if (screen != null) {
			keepSession();
			removeItem(screen);
			screen.destroy();
		}
		clearImageCache();
		screen = loadItem(98, state < 1000 ? 0 : 1);
		screen.setSize(getScreenWidth(), getViewHeight());
		screen.start();
		// The state is set before the screen joins the items, so no update sees it without one;
		// onLoad comes here on the MIDlet's thread while the display's thread runs the items.
		if (state < 1000)
			((CardGameScreen) screen).setState(state);
		// A screen being loaded joins the items once it is loaded, so no key or event reaches it
		// before its round exists.
		if (loading) {
			loadPhase = 0;
			setLoadProgress(0);
			showMessage(getString(96));
		} else
			addItem(screen);
	}

	/**
	 * Each frame of loading runs the round's next stage; at 100 the round starts, or the saved one
	 * comes back.
	 */
	protected void onEvent(int event) throws IOException {
		if (event != 2 || loadPhase < 0)
			return;
		RaceScreen race = (RaceScreen) screen;
		setLoadProgress(race.loadStage(loadPhase++));
		if (loadProgress >= 100) {
			loadPhase = -1;
			addItem(race);
			if (saved && session != null) {
				loadCharacters(cars[0], cars[1]);
				race.readState(new DataInputStream(new ByteArrayInputStream(session)));
			} else {
				race.startRace();
			}
		}
	}

	/**
	 * Takes the running round's state while the session can be continued.
	 */
	private void keepSession() throws IOException {
		if (saved && screen != null && screen.screenId == 1001 && loadPhase < 0) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			((RaceScreen) screen).writeState(new DataOutputStream(bytes));
			session = bytes.toByteArray();
		}
	}

	protected void saveState(DataOutputStream out) throws IOException {
		out.writeBoolean(soundOn);
		for (int table = 0; table < 2; table++) {
			for (int i = 0; i < 5; i++) {
				out.writeInt(topIds[table][i]);
				out.writeInt(topScores[table][i]);
			}
		}
		for (int character = 0; character < 8; character++)
			out.writeBoolean(owned[character]);
		boolean keep = saved && session != null;
		out.writeBoolean(keep);
		if (keep) {
			out.writeByte(gameType);
			out.writeByte(mode);
			out.writeByte(step);
			out.writeInt(score);
			out.writeByte(carCount);
			for (int car = 0; car < 2; car++) {
				out.writeByte(cars[car]);
				out.writeByte(carOwners[car]);
			}
			for (int i = 0; i < 8; i++)
				out.writeByte(opponents[i]);
			out.writeInt(session.length);
			out.write(session);
		}
	}

	protected void loadState(DataInputStream in) throws IOException {
		soundOn = in.readBoolean();
		for (int table = 0; table < 2; table++) {
			for (int i = 0; i < 5; i++) {
				topIds[table][i] = in.readInt();
				topScores[table][i] = in.readInt();
			}
		}
		for (int character = 0; character < 8; character++)
			owned[character] = in.readBoolean();
		saved = in.readBoolean();
		if (saved) {
			gameType = in.readByte();
			mode = in.readByte();
			step = in.readByte();
			score = in.readInt();
			carCount = in.readByte();
			for (int car = 0; car < 2; car++) {
				cars[car] = in.readByte();
				carOwners[car] = in.readByte();
			}
			for (int i = 0; i < 8; i++)
				opponents[i] = in.readByte();
			session = new byte[in.readInt()];
			in.readFully(session);
		}
	}

	public Component getCurrent() {
		return getFirstItem();
	}

	/**
	 * Size 0 is the small plain font, 1 medium and 2 large, both bold.
	 */
	public Font getFont(int size) {
		return Font.getFont(Font.FACE_PROPORTIONAL, size == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
	}

	/**
	 * 0 to bound - 1.
	 */
	public int nextBelow(int bound) {
		return nextRandomBelow(bound);
	}

	/**
	 * The background behind both screens: a gradient between two colours, top to bottom when
	 * vertical, else left to right.
	 */
	public void setBackground(int from, int to, boolean vertical) {
		backgroundFrom = from;
		backgroundTo = to;
		this.vertical = vertical;
	}

	/**
	 * Fills the clip with the gradient, or with the first colour alone when gradient is false.
	 */
	public void drawBackground(GameGraphics g, boolean gradient) {
		if (!gradient) {
			g.fillRect(null, backgroundFrom);
			return;
		}
		int length = vertical ? getViewHeight() : getScreenWidth();
		for (int i = 0; i < length; i += 4) {
			if (vertical)
				band.setBounds(0, i, getScreenWidth(), 4);
			else
				band.setBounds(i, 0, 4, getViewHeight());
			g.fillRect(band, packRgb(mix(16, i, length), mix(8, i, length), mix(0, i, length)));
		}
	}

	private int mix(int shift, int i, int length) {
		int from = backgroundFrom >> shift & 0xff;
		int to = backgroundTo >> shift & 0xff;
		return from + (to - from) * i / length;
	}

	/**
	 * A colour that runs from yellow to orange and back each second.
	 */
	public static int pulseColor(int ms) {
		int wave = fixedSin(ms % 1000 * 411775 / 1000);
		return packRgb(255, 160 + (wave * 95 >> 16), 32);
	}

	/**
	 * Gives the menu the highlight of the time; a time of 0 keeps it still.
	 */
	public void tick(MenuList menu, int time) {
		int color = pulseColor(time);
		if (menu.highlight != color) {
			menu.highlight = color;
			menu.repaint();
		}
	}

	/**
	 * The game type: 0 tournament, 1 two picks, 2 timed distance.
	 */
	public void selectGameType(int type) {
		gameType = type;
		mode = type;
	}

	public int getGameType() {
		return gameType;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isOwned(int character) {
		return owned[character];
	}

	public void unlock(int character) {
		owned[character] = true;
	}

	/**
	 * Empties the cars of the round; addCar then appends them.
	 */
	public void clearCars() {
		carCount = 0;
	}

	/**
	 * Appends a car of the character, 1 for the player's and 0 for the computer's.
	 */
	public void addCar(int character, int owner) {
		cars[carCount] = character;
		carOwners[carCount++] = owner;
	}

	public void setCharacter(int car, int character) {
		cars[car] = character;
	}

	public int getCharacter(int car) {
		return cars[car];
	}

	public int getOwner(int car) {
		return carOwners[car];
	}

	public int getCarCount() {
		return carCount;
	}

	/**
	 * The tournament's opponents in order.
	 */
	public void setOpponent(int index, int character) {
		opponents[index] = character;
	}

	public int getOpponent(int index) {
		return opponents[index];
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	/**
	 * Makes ready what the round draws of the two characters (-1 for none); with no session
	 * running, the score starts again.
	 */
	public void loadCharacters(int first, int second) throws IOException {
		if (!saved)
			score = 0;
		carFrames[0] = getSprite(99, 17 + first, -1, -1, 99, 25);
		carFrames[1] = second < 0 ? null : getSprite(99, 17 + second, -1, -1, 99, 25);
	}

	public FrameImage getCarFrame(int car) {
		return carFrames[car];
	}

	public int getScore() {
		return score;
	}

	public void addBonus(int points) {
		score += points;
	}
}
