import java.util.Vector;

public class EffectManager {
    static Vector effects = new Vector();

    static void spawn(int x, int y, int id, int flag, int depth) {
    }

    static void update() {
    }

    static void draw() {
    }
}
