package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound bank: GameView readies a mode's sounds by id (16-30) and frees them; each id plays
 * /res/sID.wav through the MIDP media API.
 */
public final class KeyState {
	final Player[] players = new Player[32];

	public final void setKey(final int id, final boolean loop) {
		if (players[id] != null) {
			return;
		}
		try {
			// Read whole, so the media API may mark and reset the stream while it finds the format.
			final InputStream in = getClass().getResourceAsStream("/res/s" + id + ".wav");
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				data.write(b);
			}
			in.close();
			final Player player = Manager.createPlayer(new ByteArrayInputStream(data.toByteArray()), "audio/x-wav");
			player.realize();
			player.prefetch();
			player.setLoopCount(loop ? -1 : 1);
			players[id] = player;
		} catch (Exception e) {
		}
	}

	public final void release(final int id) {
		if (players[id] != null) {
			players[id].close();
			players[id] = null;
		}
	}
}
