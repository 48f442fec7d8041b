package a.b.a;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the leaderboard SDK client (its service is not reachable here).
 * It is never signed in: int_() is false, there is no user or rank, requests are dropped.
 */
public class a_2 {
    public a_2(MIDlet midlet, Display display, Canvas canvas, a.b.a.a.a_2 listener, int width, int height,
            int leftSoftKey, int rightSoftKey, int gameId, int channelId, String product) {
    }

    /** Whether the player is signed in. */
    public boolean int_() {
        return false;
    }

    /** The signed-in user, or null. */
    public User do_() {
        return null;
    }

    /** The player's rank, or null. */
    public Rank if_() {
        return null;
    }

    public void a(int request) {
    }

    public void a(int page, int item) {
    }

    public void a(int score, String rankName, int rank, int extra, String userId, String userName, String tag) {
    }

    public static class User {
        public String new_;
        public String a;
    }

    public static class Rank {
        public String if_;
        public int new_;
    }
}
