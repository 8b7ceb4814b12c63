/**
 * Lazily builds the shared MidpSoundPlayer and registers three sounds by index; playSound loads
 * them on first use, then maps repeat 0 to one play and any other value to 10000.
 */
public final class SoundManager {

	private static boolean initialized = false;

	public static void loadSounds() {
		AudioHolder.audio = new MidpSoundPlayer();
		AudioHolder.audio.register(2, "Explosion", 1, 500);
		AudioHolder.audio.register(0, "South_Park_Theme", 1, 21000);
		AudioHolder.audio.register(1, "New_High_Score", 1, 10000);
		initialized = true;
	}

	public static void playSound(int sound, int repeat) {
		if(initialized) {
			try {
				AudioHolder.audio.playAt(sound, repeat == 0 ? 1 : 10000, 255);
			} catch (Exception e) {
			}
		} else {
			loadSounds();
			AudioHolder.audio.playAt(sound, repeat == 0 ? 1 : 10000, 255);
		}
	}

}
