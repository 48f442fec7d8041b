/*
 * Plays one MIDI track at a time from /music/<n>.mid through MMAPI. play does nothing when the
 * same track is already loaded with sound enabled. Otherwise it closes the current player,
 * realizes and prefetches a new one with the given loop count, and starts it through resume.
 * setVolume clamps the volume to 0..100, applies it and saves the system settings.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    static boolean enabled;
    static int battleTrack = 1;
    static int volume;
    static Player player;
    static int track = -1;

    /**
     * Sets the shared static defaults when an instance is created.
     */
    SoundPlayer() {
        enabled = true;
        volume = 60;
    }

    static void play(int track, int loops) {
        if (enabled && player != null && track == SoundPlayer.track) {
            return;
        }
        stop(SoundPlayer.track);
        try {
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            player.prefetch();
            SoundPlayer.track = track;
            resume();
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure player is null, so pause, resume and stop do nothing.
            player = null;
        }
    }

    static void stop(int track) {
        // Only closes when the given track is the one loaded.
        if (player != null && track == SoundPlayer.track) {
            player.close();
            player = null;
            SoundPlayer.track = -1;
        }
    }

    static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    static void resume() {
        try {
            if (player != null) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
                // Volume 0 stops playback instead of starting it silently.
                if (volume > 0) {
                    player.start();
                } else {
                    player.stop();
                }
            }
        } catch (Exception e) {
        }
    }

    static void setVolume(int v) {
        volume = Math.max(0, Math.min(100, v));
        resume();
        SaveManager.save();
    }
}
