package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound bank: GameView readies a mode's sounds by id (16-30) and frees them; each id is
 * /res/sID.wav, played through the MIDP media API with a new Player each time (a Player that
 * reaches its end may close itself).
 */
public final class KeyState {
	final byte[][] sounds = new byte[32][];

	final Player[] players = new Player[32];

	private final boolean[] loops = new boolean[32];

	public final void setKey(final int id, final boolean loop) {
		// An id already loaded is kept, along with the loop setting from its first call.
		if (sounds[id] != null) {
			return;
		}
		try {
			final InputStream in = getClass().getResourceAsStream("/res/s" + id + ".wav");
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Copied fully into memory. Any failure, including a missing resource, leaves the id
			// unloaded without notice.
			for (int b = in.read(); b != -1; b = in.read()) {
				data.write(b);
			}
			in.close();
			sounds[id] = data.toByteArray();
			loops[id] = loop;
		} catch (Exception e) {
		}
	}

	public final void release(final int id) {
		// Clears the data before closing the player, so play on this id then returns at once.
		sounds[id] = null;
		stop(id);
	}

	final void play(final int id) {
		if (sounds[id] == null) {
			return;
		}
		// Closes this id's previous player, so an id never plays twice at once.
		stop(id);
		try {
			// Read from memory, so the media API may mark and reset the stream while it finds the
			// format.
			final Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
			if (loops[id]) {
				// A loop count of -1 repeats until the player is closed.
				player.setLoopCount(-1);
			}
			player.start();
			players[id] = player;
		} catch (Exception e) {
		}
	}

	private void stop(final int id) {
		if (players[id] != null) {
			players[id].close();
			players[id] = null;
		}
	}
}
