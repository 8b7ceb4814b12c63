public final class SoundManager {

	private static boolean initialized = false;

	static {
		// Unused table of key codes
		int[] keyCodes = {
				48, 49, 50,
				51, 52, 53,
				54, 55, 56,
				57, -1, -2,
				-3, -4,
				-7, -6,
				42, 35, -5
		};
	}

	public static void loadSounds() {
		AudioHolder.audio = new MidpSoundPlayer();
		AudioHolder.audio.register(2, "Explosion", 1, 500);
		AudioHolder.audio.register(0, "South_Park_Theme", 1, 21000);
		AudioHolder.audio.register(1, "New_High_Score", 1, 10000);
		initialized = true;
	}

	public static void playSound(int sound, int repeat) {
		if(true == initialized) {
			try {
				// A repeat of 0 plays once and any other value asks for 10000 plays. Errors while
				// playing are ignored here.
				AudioHolder.audio.playAt(sound, repeat == 0 ? 1 : 10000, 255);
			} catch (Exception e) {
			}
		} else {
			// The first call registers every sound before playing.
			loadSounds();
			AudioHolder.audio.playAt(sound, repeat == 0 ? 1 : 10000, 255);
		}
	}

}
