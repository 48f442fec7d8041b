public class SoundPlayer {
    static boolean enabled;
    static int battleTrack;
    static int volume;

    static void play(int track, int loops) {
    }

    static void stop(int track) {
    }

    static void pause() {
    }

    static void resume() {
    }

    static void setVolume(int v) {
    }
}
