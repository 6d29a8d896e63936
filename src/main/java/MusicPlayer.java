/*
 * Loads the three MIDI resources named in trackNames into byte arrays on construction and plays
 * them on demand through MIDP media players. Each track's Player is created on its first playTrack
 * call and then cached in players. currentTrack records the last track started, so switching to
 * another track stops and rewinds the previous one. readAll turns a resource stream into a single
 * byte array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
	
	private String trackNames[] = {"death.mid","pickup.mid","titlemusic.mid"};
	// MIDI
	private byte trackData[][] = new byte[3][];
	private Player players[] = new Player[3];
	private int currentTrack = -1;

	/** Creates a new instance of MusicPlayer */
	public MusicPlayer() {
		for (int track = 0; track < trackNames.length; track++) {
			
			try {
				// MIDI
				DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(trackNames[track]));
				// Any failure while loading is printed, and that slot's data stays null.
				trackData[track] = MusicPlayer.readAll(dis);
			
				dis.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void playTrack(int track) {
		// -1 is the same 'no track' value currentTrack starts with, and it plays nothing.
		if (track == -1) {
			return;
		}

		try {
			track = normalizeIndex(track);
			
			// MIDI
			if (players[track] == null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(trackData[track]);
				players[track] = Manager.createPlayer(bais, "audio/midi");
			}
			Player player = players[track];
			player.prefetch();

			// Now it's safe to start playing it, once the other track still playing is stopped and
			// rewound
			if (currentTrack != -1 && currentTrack != track && players[currentTrack].getState() == Player.STARTED) {
				players[currentTrack].stop();
				players[currentTrack].setMediaTime(0);
			}
			currentTrack = track;
			player.start();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private int normalizeIndex(int track) {
		// Every case falls through to default, so any index is returned unchanged.
		switch (track) {
			case 0:
			case 1:
			case 2:

			default:
				return track;
		}
	}

	private static byte[] readAll(DataInput dataInputStream) {
		// Reads with readByte in 1024-byte chunks until EOFException and grows the result by each
		// chunk's length: 2500 bytes grow it to 1024, then 2048, then 2500. An empty final chunk,
		// from a length that is an exact multiple of 1024, appends nothing. Any other exception
		// returns null.
		byte[] buf = new byte[1024];
		byte[] read = new byte[0];
		boolean atEnd = false;

		try {
			while (!atEnd) {
				int i = 0;

				try {
					while (i < buf.length) {
						buf[i] = dataInputStream.readByte();
						i++;
					}
				}
				catch (EOFException e) {
					atEnd = true;
				}

				// Reallocate
				if (i > 0) {
					byte old[] = read;
					read = new byte[old.length + i];

					if (old.length > 0) {
						System.arraycopy(old, 0, read, 0, old.length);
					}
					System.arraycopy(buf, 0, read, old.length, i);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return read;
	}
	
}
