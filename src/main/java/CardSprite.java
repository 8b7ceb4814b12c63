import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Every thing on the arena: the characters' cars, the blocks, the pickups, the shots, their blasts
 * and the points that rise from a hit, and the one character of the menu's preview. Positions are
 * cells of RaceScreen's 30 x 30 board in 16.16 fixed point, with a height; x and y are the pixels
 * of RaceScreen.layoutRect's projection. List 0 holds all live things in the order they came,
 * list 1 the same in the order they are drawn, far to near.
 */
public final class CardSprite {
	private static final int CAR = 0, BLOCK = 1, PICKUP = 2, SHOT = 3, BLAST = 4, POINTS = -8;
	private static final int MAX_HEALTH = 1000, MAX_POWER = 1000;
	private static final int FIRST_CELL = 1, LAST_CELL = 28;
	/**
	 * Cell steps of the commands 1 (up) to 4 (left).
	 */
	private static final int[] STEP_COL = { 0, 0, 1, 0, -1 };
	private static final int[] STEP_ROW = { 0, -1, 0, 1, 0 };

	/**
	 * Power, speed and armour of the eight characters, 1 to 5.
	 */
	public static int[][] attributes = { { 3, 3, 3 }, { 4, 2, 3 }, { 2, 4, 3 }, { 3, 4, 2 }, { 5, 2, 2 }, { 2, 5, 2 }, { 2, 2, 5 }, { 4, 4, 4 } };

	private static GameBase game;
	private static RaceScreen race;
	private static CardSprite[] firsts = new CardSprite[2];
	private static int nextId;
	private static int now;
	private static Rect projection = new Rect();

	public int x, y;
	/**
	 * Which way the portrait of drawPortrait faces: 1 right, 2 left.
	 */
	public int scale;
	public int kind;
	/**
	 * Unique among the things of a round; fromId finds the thing again.
	 */
	public int id;
	/**
	 * Counts the ticks the thing has lived, for its animation.
	 */
	public int phase;
	/**
	 * Of a car: 0 character, 1 health, 2 health gauge (0 to 65536), 5 action (0 still, 1 walking,
	 * 2 special: a key release is ignored), 9 hurt until, 10 special until, 11 next shot at,
	 * 12 next thought (computer), 22 car index, 23 power, 24 power gauge, 33 power-ups held
	 * (bit 0 speed, 1 range, 2 shield), 36 HUD face (0 well, 1 hurt, 2 out); 27, 28 and 34 animate
	 * the preview. Of a pickup: 0 its power-up. Of a shot: 0 the shooter's car index, 3 its range
	 * in cells, 4 how far it has flown (16.16). Of points: 8 the points.
	 */
	public int[] stats = new int[40];

	private CardSprite[] nexts = new CardSprite[2];
	private int col, row, height;
	private int dir = 2;
	private int held;
	private boolean moving;
	private int targetCol, targetRow;
	private boolean blocking;
	private int born;
	private boolean dead;

	/**
	 * The game and the round the things belong to; no round for the preview.
	 */
	public static void setup(GameBase context, RaceScreen screen) {
		game = context;
		race = screen;
		release();
	}

	/**
	 * Drops every thing.
	 */
	public static void release() {
		firsts[0] = null;
		firsts[1] = null;
	}

	public static void releaseAll() {
		release();
		game = null;
		race = null;
	}

	public static void resetBoard() {
		release();
		nextId = 0;
	}

	/**
	 * A thing of the kind at the cell; -1, -1 is off the board.
	 */
	public static CardSprite create(int kind, int col, int row) {
		CardSprite thing = new CardSprite();
		thing.kind = kind;
		thing.id = nextId++;
		thing.col = GameScreen.intToFixed(col);
		thing.row = GameScreen.intToFixed(row);
		thing.append();
		thing.project();
		return thing;
	}

	private void append() {
		if (firsts[0] == null) {
			firsts[0] = this;
		} else {
			CardSprite last = firsts[0];
			while (last.nexts[0] != null)
				last = last.nexts[0];
			last.nexts[0] = this;
		}
	}

	/**
	 * A block on the tile of the 7 x 7 grid; without blocking it only marks the floor.
	 */
	public static void placeTile(int col, int row, boolean blocking) {
		CardSprite block = create(BLOCK, 4 * col + 3, 4 * row + 3);
		block.blocking = blocking;
		if (blocking)
			race.setCell(4 * row + 3, 4 * col + 3, block);
	}

	/**
	 * A pickup of a random power-up on a random free cell.
	 */
	public static void spawnPickup() {
		int col, row;
		do {
			col = FIRST_CELL + RandomSource.nextBelow(LAST_CELL);
			row = FIRST_CELL + RandomSource.nextBelow(LAST_CELL);
		} while (race.getCell(row, col) != null);
		CardSprite pickup = create(PICKUP, col, row);
		pickup.stats[0] = RandomSource.nextBelow(3);
		race.setCell(row, col, pickup);
	}

	/**
	 * Car i of the round's cars with its character and full health, facing the middle; a pickup
	 * under it goes.
	 */
	public static CardSprite createCar(int i, int col, int row) throws IOException {
		CardSprite taken = race.getCell(row, col);
		if (taken != null)
			taken.dead = true;
		CardSprite car = create(CAR, col, row);
		car.stats[22] = i;
		car.stats[0] = game.getCharacter(i);
		car.dir = i == 0 ? 2 : 4;
		car.changeHealth(MAX_HEALTH, 0);
		race.setCell(row, col, car);
		return car;
	}

	/**
	 * A shot, blast or points thing where the source is (anywhere for none).
	 */
	public static CardSprite spawn(CardSprite source, int kind, int time) {
		CardSprite thing = create(kind, -1, -1);
		thing.born = time;
		if (source != null)
			thing.placeOn(source);
		return thing;
	}

	/**
	 * Puts the thing where the car is, a points thing above its head.
	 */
	public void placeOn(CardSprite car) {
		col = car.col;
		row = car.row;
		height = car.height + (kind == POINTS ? GameScreen.intToFixed(4) : 0);
		dir = car.dir;
		stats[0] = car.stats[22];
		project();
	}

	public static CardSprite fromId(int id) {
		for (CardSprite thing = firsts[0]; thing != null; thing = thing.nexts[0])
			if (thing.id == id)
				return thing;
		return null;
	}

	/**
	 * 0 stop, 1 to 4 walk up, right, down or left, 5 fire, 6 the special.
	 */
	public void issueCommand(int command) throws IOException {
		switch (command) {
			case 0:
				held = 0;
				break;
			case 5:
				fire();
				break;
			case 6:
				special();
				break;
			default:
				held = command;
				if (!moving)
					dir = command;
				break;
		}
	}

	/**
	 * Changes health by the amount; a car brought to 0 is out and the round hears of it.
	 */
	public void changeHealth(int amount, int time) throws IOException {
		boolean alive = stats[1] > 0;
		stats[1] = GameScreen.clamp(stats[1] + amount, 0, MAX_HEALTH);
		stats[2] = stats[1] * 65536 / MAX_HEALTH;
		race.animateGauges(time);
		if (alive && stats[1] == 0) {
			held = 0;
			stats[5] = 0;
			if (stats[10] > time)
				endSpecial(time);
			race.onCarOut(this);
		}
	}

	/**
	 * Changes power by the amount; at full power the special can be used.
	 */
	public void changePower(int amount, int time) {
		stats[23] = GameScreen.clamp(stats[23] + amount, 0, MAX_POWER);
		stats[24] = stats[23] * 65536 / MAX_POWER;
		race.animateGauges(time);
	}

	private void fire() {
		if (now < stats[11])
			return;
		stats[11] = now + 400;
		CardSprite shot = spawn(this, SHOT, now);
		shot.stats[3] = range();
	}

	/**
	 * How many cells a shot flies: six, nine with the range power-up.
	 */
	private int range() {
		return (stats[33] & 2) != 0 ? 9 : 6;
	}

	/**
	 * With full power and no other special running: three seconds of double speed that no release
	 * stops and no shot hurts, then a hit on the other car.
	 */
	private void special() {
		if (stats[23] < MAX_POWER || race.hasTrack())
			return;
		changePower(-MAX_POWER, now);
		stats[5] = 2;
		stats[10] = now + 3000;
		race.setTrackIndex(stats[0]);
	}

	private void endSpecial(int time) throws IOException {
		stats[5] = moving ? 1 : 0;
		stats[10] = 0;
		race.setTrackIndex(-1);
		CardSprite other = other();
		if (stats[1] > 0 && other != null && other.stats[1] > 0)
			hit(other, 150 + 50 * attributes[stats[0]][0], time);
	}

	private CardSprite other() {
		for (CardSprite thing = firsts[0]; thing != null; thing = thing.nexts[0])
			if (thing.kind == CAR && thing != this)
				return thing;
		return null;
	}

	/**
	 * Damage from this car to the other: less through armour and the shield, none during the
	 * other's special. The hit shakes the view and explodes; the player's hits score their damage
	 * and 1000 more for a knockout.
	 */
	private void hit(CardSprite victim, int damage, int time) throws IOException {
		spawn(victim, BLAST, time);
		race.shake(time, 300);
		SoundManager.playSound(2, 0);
		if (victim.stats[5] == 2)
			return;
		damage = damage * 6 / (4 + attributes[victim.stats[0]][2]);
		if ((victim.stats[33] & 4) != 0)
			damage >>= 1;
		victim.stats[9] = time + 500;
		changePower(damage, time);
		victim.changeHealth(-damage, time);
		if (game.getOwner(stats[22]) == 1) {
			int points = victim.stats[1] == 0 ? damage + 1000 : damage;
			game.addBonus(points);
			spawn(victim, POINTS, time).stats[8] = points;
		}
	}

	/**
	 * Moves everything by the time step (seconds in 16.16) and lets the computer's car think.
	 */
	public static void applyStep(int time, int dt) throws IOException {
		now = time;
		for (CardSprite thing = firsts[0]; thing != null; thing = thing.nexts[0]) {
			if (thing.dead)
				continue;
			switch (thing.kind) {
				case CAR:
					thing.stepCar(time, dt);
					break;
				case SHOT:
					thing.stepShot(time, dt);
					break;
				case BLAST:
					thing.dead = time - thing.born > 400;
					break;
				case POINTS:
					thing.height += GameScreen.fixedMul(GameScreen.intToFixed(3), dt);
					thing.dead = time - thing.born > 1000;
					break;
				default:
					break;
			}
			thing.project();
		}
	}

	private void stepCar(int time, int dt) throws IOException {
		if (stats[1] <= 0) {
			stats[36] = 2;
			return;
		}
		stats[36] = time < stats[9] ? 1 : 0;
		if (stats[10] != 0 && time >= stats[10])
			endSpecial(time);
		if (game.getOwner(stats[22]) == 0 && time >= stats[12])
			think(time);
		if (moving) {
			int speed = GameScreen.intToFixed(6 + attributes[stats[0]][1] + ((stats[33] & 1) != 0 ? 4 : 0)) >> 1;
			if (stats[5] == 2)
				speed <<= 1;
			int travel = GameScreen.fixedMul(speed, dt);
			int toCol = GameScreen.intToFixed(targetCol) - col;
			int toRow = GameScreen.intToFixed(targetRow) - row;
			if (travel >= Math.abs(toCol + toRow)) {
				arrive();
			} else {
				col += STEP_COL[dir] * travel;
				row += STEP_ROW[dir] * travel;
			}
		}
		if (!moving && held != 0)
			walk(held, time);
		if (stats[5] != 2)
			stats[5] = moving ? 1 : 0;
	}

	/**
	 * Reaches the next cell, leaves the old one and counts ten for the distance.
	 */
	private void arrive() {
		int fromCol = targetCol - STEP_COL[dir], fromRow = targetRow - STEP_ROW[dir];
		if (race.getCell(fromRow, fromCol) == this)
			race.setCell(fromRow, fromCol, null);
		col = GameScreen.intToFixed(targetCol);
		row = GameScreen.intToFixed(targetRow);
		moving = false;
		race.addDistance(10);
	}

	/**
	 * Starts a step in the direction when the next cell is on the board and free; a pickup there is
	 * taken.
	 */
	private void walk(int direction, int time) {
		dir = direction;
		int nextCol = (col >> 16) + STEP_COL[direction];
		int nextRow = (row >> 16) + STEP_ROW[direction];
		if (nextCol < FIRST_CELL || nextCol > LAST_CELL || nextRow < FIRST_CELL || nextRow > LAST_CELL)
			return;
		CardSprite there = race.getCell(nextRow, nextCol);
		if (there != null) {
			if (there.kind != PICKUP)
				return;
			there.dead = true;
			stats[33] |= 1 << there.stats[0];
			changePower(150, time);
			if (game.getOwner(stats[22]) == 1) {
				game.addBonus(100);
				spawn(this, POINTS, time).stats[8] = 100;
			}
		}
		race.setCell(nextRow, nextCol, this);
		targetCol = nextCol;
		targetRow = nextRow;
		moving = true;
	}

	/**
	 * The computer's car: the special at full power, now and then a shot when in line with the
	 * player and in range, else a step that brings it closer; now and then a random step.
	 */
	private void think(int time) throws IOException {
		stats[12] = time + 250;
		CardSprite player = other();
		if (player == null || player.stats[1] <= 0) {
			held = 0;
			return;
		}
		if (stats[23] >= MAX_POWER)
			special();
		int dc = (player.col >> 16) - (col >> 16);
		int dr = (player.row >> 16) - (row >> 16);
		if ((dc == 0 || dr == 0) && Math.abs(dc + dr) <= range()) {
			held = 0;
			if (!moving) {
				dir = dc > 0 ? 2 : dc < 0 ? 4 : dr > 0 ? 3 : 1;
				if (RandomSource.nextBelow(3) == 0)
					fire();
			}
			return;
		}
		// In line but too far: along the line; else across the smaller gap, to come in line.
		boolean alongColumns = dr == 0 || dc != 0 && Math.abs(dc) <= Math.abs(dr);
		held = alongColumns ? (dc > 0 ? 2 : 4) : (dr > 0 ? 3 : 1);
		if (RandomSource.nextBelow(4) == 0)
			held = 1 + RandomSource.nextBelow(4);
	}

	/**
	 * A shot flies ten cells a second; it ends on a block, at the board's edge, at its range, or on
	 * a car other than its shooter's, which it hits.
	 */
	private void stepShot(int time, int dt) throws IOException {
		int travel = GameScreen.fixedMul(GameScreen.intToFixed(10), dt);
		col += STEP_COL[dir] * travel;
		row += STEP_ROW[dir] * travel;
		stats[4] += travel;
		if (stats[4] >= GameScreen.intToFixed(stats[3])) {
			dead = true;
			return;
		}
		int cellCol = GameScreen.fixedCeil(col + 32768), cellRow = GameScreen.fixedCeil(row + 32768);
		if (cellCol < 0 || cellCol > 29 || cellRow < 0 || cellRow > 29) {
			dead = true;
			return;
		}
		CardSprite there = race.getCell(cellRow, cellCol);
		if (there == null || there.kind == PICKUP || there.kind == CAR && there.stats[22] == stats[0])
			return;
		dead = true;
		if (there.kind == CAR) {
			CardSprite shooter = fromCar(stats[0]);
			shooter.hit(there, 40 + 15 * attributes[shooter.stats[0]][0], time);
		} else {
			spawn(this, BLAST, time);
		}
	}

	private static CardSprite fromCar(int index) {
		for (CardSprite thing = firsts[0]; thing != null; thing = thing.nexts[0])
			if (thing.kind == CAR && thing.stats[22] == index)
				return thing;
		return null;
	}

	/**
	 * Ages every thing by the ticks, drops the dead from the board and the lists, and sorts what
	 * is left into the drawing order.
	 */
	public static void advanceAll(int ticks) {
		CardSprite kept = null;
		for (CardSprite thing = firsts[0]; thing != null; thing = thing.nexts[0]) {
			thing.phase += ticks;
			if (thing.dead) {
				if (thing.kind == PICKUP && race.getCell(thing.row >> 16, thing.col >> 16) == thing)
					race.setCell(thing.row >> 16, thing.col >> 16, null);
				if (kept == null)
					firsts[0] = thing.nexts[0];
				else
					kept.nexts[0] = thing.nexts[0];
			} else {
				kept = thing;
			}
		}
		sortDrawn();
	}

	/**
	 * Far things first: a smaller column plus row is further back, and at the same place the lower
	 * thing goes first.
	 */
	private static void sortDrawn() {
		firsts[1] = null;
		for (CardSprite thing = firsts[0]; thing != null; thing = thing.nexts[0]) {
			int depth = thing.depth();
			if (firsts[1] == null || firsts[1].depth() > depth) {
				thing.nexts[1] = firsts[1];
				firsts[1] = thing;
			} else {
				CardSprite before = firsts[1];
				while (before.nexts[1] != null && before.nexts[1].depth() <= depth)
					before = before.nexts[1];
				thing.nexts[1] = before.nexts[1];
				before.nexts[1] = thing;
			}
		}
	}

	private int depth() {
		return col + row + (height >> 2);
	}

	private void project() {
		RaceScreen.layoutRect(col, row, height, projection);
		x = projection.x;
		y = projection.y;
	}

	public static CardSprite getFirst(int list) {
		return firsts[list];
	}

	public CardSprite getNext(int list) {
		return nexts[list];
	}

	/**
	 * Like getFirst, leaving out a hurt car in the blinks it is not shown.
	 */
	public static CardSprite getFirstDrawn(int list) {
		CardSprite thing = firsts[list];
		return thing == null || thing.shown() ? thing : thing.getNextDrawn(list);
	}

	public CardSprite getNextDrawn(int list) {
		CardSprite thing = nexts[list];
		while (thing != null && !thing.shown())
			thing = thing.nexts[list];
		return thing;
	}

	private boolean shown() {
		return kind != CAR || stats[1] <= 0 || now >= stats[9] || now / 60 % 2 == 0;
	}

	/**
	 * Draws the thing on the board. A car stands on a marker (rank frame 0 the player's, 1 the
	 * computer's); its frame is a walk step of its direction (frames 0 to 15), a shot (16 to 19)
	 * or lying out (20 to 23).
	 */
	public void drawOnBoard(GameGraphics g) {
		FrameImage image;
		int frame;
		switch (kind) {
			case CAR:
				FrameImage marker = race.getRankSprite();
				marker.setFrame(game.getOwner(stats[22]) == 1 ? 0 : 1);
				marker.draw(g, x, y);
				image = game.getCarFrame(stats[22]);
				if (stats[1] <= 0)
					frame = 19 + dir;
				else if (now < stats[11] - 200)
					frame = 15 + dir;
				else
					frame = (dir - 1) * 4 + (moving ? phase / 3 % 4 : 0);
				break;
			case BLOCK:
				image = race.getPositionSprite();
				frame = blocking ? 0 : 1;
				break;
			case PICKUP:
				image = race.getGearSprite();
				frame = stats[0];
				break;
			case SHOT:
				image = race.getBoostSprite();
				frame = dir - 1;
				break;
			case BLAST:
				image = race.getNitroSprite();
				frame = Math.min(3, (now - born) / 100);
				break;
			default:
				drawPoints(g);
				return;
		}
		image.setFrame(frame);
		image.draw(g, x, y);
	}

	/**
	 * The points in digits of the score's sprite, centred above the point.
	 */
	private void drawPoints(GameGraphics g) {
		FrameImage digits = race.getLapCounterSprite();
		String text = String.valueOf(stats[8]);
		int left = x - text.length() * digits.getWidth() / 2;
		for (int i = 0; i < text.length(); i++) {
			digits.setFrame(text.charAt(i) - '0');
			digits.draw(g, left, y);
			left += digits.getWidth();
		}
	}

	/**
	 * The character's portrait, frame 26 + scale.
	 */
	public void drawPortrait(GameGraphics g) {
		FrameImage image = game.getCarFrame(stats[22]);
		image.setFrame(26 + scale);
		image.draw(g, x, y);
	}

	/**
	 * The preview of the menu: pose 24 + stats[34] of car 0's character.
	 */
	public void draw(GameGraphics g) {
		FrameImage image = game.getCarFrame(0);
		image.setFrame(24 + stats[34]);
		image.draw(g, x, y);
	}

	public static void writeThings(DataOutputStream out) throws IOException {
		int count = 0;
		for (CardSprite thing = firsts[0]; thing != null; thing = thing.nexts[0])
			if (!thing.dead)
				count++;
		out.writeInt(nextId);
		out.writeInt(now);
		out.writeInt(count);
		for (CardSprite thing = firsts[0]; thing != null; thing = thing.nexts[0]) {
			if (thing.dead)
				continue;
			out.writeInt(thing.id);
			out.writeInt(thing.kind);
			out.writeInt(thing.col);
			out.writeInt(thing.row);
			out.writeInt(thing.height);
			out.writeInt(thing.dir);
			out.writeInt(thing.held);
			out.writeBoolean(thing.moving);
			out.writeInt(thing.targetCol);
			out.writeInt(thing.targetRow);
			out.writeBoolean(thing.blocking);
			out.writeInt(thing.born);
			out.writeInt(thing.phase);
			out.writeInt(thing.scale);
			for (int i = 0; i < thing.stats.length; i++)
				out.writeInt(thing.stats[i]);
		}
	}

	/**
	 * Brings back the things writeThings wrote, and their clock, in place of those there are.
	 */
	public static void readThings(DataInputStream in) throws IOException {
		release();
		nextId = in.readInt();
		now = in.readInt();
		for (int count = in.readInt(); count > 0; count--) {
			CardSprite thing = new CardSprite();
			thing.id = in.readInt();
			thing.kind = in.readInt();
			thing.col = in.readInt();
			thing.row = in.readInt();
			thing.height = in.readInt();
			thing.dir = in.readInt();
			thing.held = in.readInt();
			thing.moving = in.readBoolean();
			thing.targetCol = in.readInt();
			thing.targetRow = in.readInt();
			thing.blocking = in.readBoolean();
			thing.born = in.readInt();
			thing.phase = in.readInt();
			thing.scale = in.readInt();
			for (int i = 0; i < thing.stats.length; i++)
				thing.stats[i] = in.readInt();
			thing.append();
			thing.project();
		}
		sortDrawn();
	}
}
