/*
 * Keeps a list of running effect animations. spawn appends an entry, update moves each entry
 * through the step durations of its effect's first motion and drops it after the last step, and
 * draw queues each entry's current frame at its position and depth.
 */
import java.util.Vector;

public class EffectManager {
    static Vector effects = new Vector();

    // entry: {x, y, id, depth, step, tick}
    static void spawn(int x, int y, int id, int flag, int depth) {
        effects.addElement(new int[]{x, y, id, depth, 0, 0});
    }

    static void update() {
        // Goes backwards so removing an entry does not skip the next one.
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] e = (int[]) effects.elementAt(i);
            byte[][] steps = PakLoader.effectMotions[e[2]][0];
            if (++e[5] >= ImageRenderer.getMotionValue(steps[e[4]], 2)) {
                e[5] = 0;
                if (++e[4] >= steps.length) {
                    effects.removeElementAt(i);
                }
            }
        }
    }

    static void draw() {
        for (int i = 0; i < effects.size(); i++) {
            int[] e = (int[]) effects.elementAt(i);
            int id = e[2];
            byte[] step = PakLoader.effectMotions[id][0][e[4]];
            ImageRenderer.queueByteSpriteParts(3, id, PakLoader.effectFrames[id], PakLoader.effectClips[id], e[0] - ImageRenderer.getMotionValue(step, 3), e[1] - ImageRenderer.getMotionValue(step, 5), ImageRenderer.getMotionValue(step, 0), false, (byte) 2, e[3]);
        }
    }
}
