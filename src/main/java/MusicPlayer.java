/*
 * Plays one MIDI resource at a time from /music/. Each new track closes the previous player. The
 * enabled flag gates all playback. trackIndex still records the requested track while playback is
 * disabled.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	private Player player;
	public int enabled = 0;
	public int trackIndex = 5;
	private int volume = 80;
	private String[] trackFiles = { "0.mid", "1.mid", "2.mid", "3.mid", "4.mid", "5.mid" };

	/**
	 * trackNo must be 0 to 5, the range of trackFiles. trackIndex is set before the enabled check.
	 */
	public final void playTrack(int trackNo, int loopCount) {
		this.trackIndex = trackNo;
        if (this.enabled != 0) {
			stop();
            // Builds an absolute resource path, so trackNo 3 opens "/music/3.mid".
            InputStream is = "".getClass().getResourceAsStream("/music/"+ this.trackFiles[trackNo]);
            try {
				player = Manager.createPlayer(is, "audio/midi");
				player.realize();
				player.prefetch();
				// This value is replaced by loopCount before start. An invalid loopCount such as 0
				// throws, and the empty catches swallow that.
				player.setLoopCount(-1);
				VolumeControl volumeControl = (VolumeControl) player
						.getControl("VolumeControl");
				volumeControl.setLevel(volume);
            } catch (Exception e) {
				e.printStackTrace();
            }
            // Kept separate from the creation block, so a failed create still reaches here. Any
            // exception from the old or null player is swallowed.
            try {
				//启动多媒体设备的播放操作
				player.setLoopCount(loopCount);
				player.start();
            } catch (MediaException e) {
            } catch (Exception e) {
            }

        }
	}

	/**
	 * Calling this before any track has played hits a null player. The resulting exception is
	 * caught and ignored.
	 */
	public final void stop() {
        try {
			player.stop();
			player.deallocate();
			player.close();
        } catch (Exception localException) {
        }
	}
}
