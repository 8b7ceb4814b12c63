/**
 * Entry of the number that goes beside a new high score: digit keys append a digit, back removes
 * the last one, and a cursor blinks after them.
 */
public final class RankMenu extends MenuList {
	private static final int MAX_DIGITS = 6;
	private StringBuffer digits = new StringBuffer();

	public RankMenu(GameScreen host) {
		super(host);
	}

	/**
	 * digitBits carries 0x1 for key 0 up to 0x200 for key 9.
	 */
	public boolean handleKey(int digitBits, int action) {
		if (action == 0x400000) {
			if (digits.length() > 0)
				digits.setLength(digits.length() - 1);
		} else {
			for (int digit = 0; digit < 10; digit++)
				if (digitBits == 1 << digit && digits.length() < MAX_DIGITS)
					digits.append(digit);
		}
		return true;
	}

	public int getCount() {
		return digits.length();
	}

	public int getEntryId() {
		return digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
	}

	/**
	 * The cursor shows for 300 ms and hides for 300 ms.
	 */
	public void update(int time) {
		String shown = digits.toString() + (time / 300 % 2 == 0 ? "_" : " ");
		if (!shown.equals(text))
			setText(shown, true);
	}
}
