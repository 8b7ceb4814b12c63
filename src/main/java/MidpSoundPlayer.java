import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidpSoundPlayer extends AudioHolder {

	/**
	 * There are 16 fixed slots, so every index passed in must be 0 to 15.
	 */
	private Player[] players = new Player[16];

	private boolean loadPlayer(int index, String extension, String contentType) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream("/" + prefixes[index] + extension);
			players[index] = Manager.createPlayer(is, contentType);
			players[index].realize();
			try {
				((VolumeControl) players[index].getControl("VolumeControl")).setLevel(75);
			} catch (Exception e) {
			}
			return true;
		} catch (Exception ex) {
			// Any failure, including a missing resource, returns false so loadSound tries the next
			// format; the player and stream of this attempt are closed first.
			try {
				if (players[index] != null)
					players[index].close();
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			return false;
		}
	}

	// Tries MIDI first, then MP3, then AMR
	protected final void loadSound(int index) {
		if (loadPlayer(index, ".mid", "audio/midi"))
			return;
		if (loadPlayer(index, ".mp3", "audio/mp3"))
			return;
		if (loadPlayer(index, ".amr", "audio/amr"))
			return;
	}

	protected final void startPlayer(int which) {
		try {
			if (players[which].getState() == Player.STARTED)
				return;
			// Before prefetching, every other prefetched or started player is deallocated, so only
			// one player holds audio resources at a time.
			if (players[which].getState() != Player.PREFETCHED) {
				for (int i = 0; i < 16; i++)
					releasePlayer(i);
				players[which].prefetch();
			}

			try {
				players[which].setMediaTime(0);
				// The player takes the total number of plays, so the stored count plus one is
				// passed.
				players[which].setLoopCount(loopCounts[which] + 1);
			} catch (Exception ex) {
			}
			players[which].start();
		} catch (Exception ex) {
		}
	}

	protected final void stopPlayer(int which) {
		releasePlayer(which);
	}

	/**
	 * Returns 0 if the player is already started. Otherwise it prefetches, reads the media time,
	 * starts playback and returns that time. On failure it returns position unchanged.
	 */
	protected final int getPosition(int which, int position) {
		try {
			if (players[which].getState() == Player.STARTED)
				return 0;
			if (players[which].getState() != Player.PREFETCHED) {
				for (int i = 0; i < 16; i++)
					releasePlayer(i);
				players[which].prefetch();
			}

			try {
				position = (int) players[which].getMediaTime();
			} catch (Exception ex) {
			}
			players[which].start();
		} catch (Exception ex) {
		}
		return position;
	}

	/**
	 * Players that are null, unrealized or realized are left alone. Others are stopped if started,
	 * then deallocated.
	 */
	protected final void releasePlayer(int which) {
		if (players[which] == null)
			return;
		if (players[which].getState() == Player.UNREALIZED)
			return;
		if (players[which].getState() == Player.REALIZED)
			return;
		try {
			if (players[which].getState() == Player.STARTED)
				players[which].stop();
			players[which].deallocate();
		} catch (Exception ex) {
		}
	}

}
