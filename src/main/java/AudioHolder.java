/**
 * The sounds of the game in 16 slots, one playing at a time. A subclass loads, starts and releases
 * the platform players.
 */
public abstract class AudioHolder {
	public static AudioHolder audio;
	private static boolean enabled = true;

	protected String[] prefixes = new String[16];
	/**
	 * Plays of each slot less one.
	 */
	protected int[] loopCounts = new int[16];
	private int[] durations = new int[16];
	private int playing = -1;
	private int startedAt;
	private boolean paused;

	/**
	 * Names the sound's resource, sets its plays and loads it; durationMs is the length of one
	 * play.
	 */
	public final void register(int index, String name, int plays, int durationMs) {
		prefixes[index] = name;
		loopCounts[index] = plays - 1;
		durations[index] = durationMs;
		loadSound(index);
	}

	/**
	 * Stops what plays and starts the slot; a volume of 0 or less, or sound turned off, plays
	 * nothing.
	 */
	public final void playAt(int index, int plays, int volume) {
		stop();
		if (!enabled || volume <= 0)
			return;
		loopCounts[index] = plays - 1;
		startPlayer(index);
		playing = index;
		startedAt = GameScreen.elapsedMs();
		paused = false;
	}

	public final void stop() {
		if (playing != -1)
			stopPlayer(playing);
		playing = -1;
		paused = false;
	}

	public final void pause() {
		if (playing != -1 && !paused) {
			releasePlayer(playing);
			paused = true;
		}
	}

	/**
	 * Starts the paused sound again and counts its plays from now.
	 */
	public final void resume() {
		if (paused) {
			paused = false;
			getPosition(playing, 0);
			startedAt = GameScreen.elapsedMs();
		}
	}

	/**
	 * Releases the player once all its plays have had their time.
	 */
	public final void update() {
		if (playing != -1 && !paused && (long) GameScreen.elapsedMs() - startedAt > (long) durations[playing] * (loopCounts[playing] + 1))
			stop();
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	protected abstract void loadSound(int index);

	protected abstract void startPlayer(int index);

	protected abstract void stopPlayer(int index);

	/**
	 * Starts the player where it stands unless it is started; see MidpSoundPlayer.
	 */
	protected abstract int getPosition(int index, int position);

	protected abstract void releasePlayer(int index);
}
