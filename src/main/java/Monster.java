/**
 * Actor subtype that holds an effect kind, a target mode, a usable-in code, a percent and a flat
 * value, an action id and a status type, plus byte codes for monster types and movement modes.
 */
public final class Monster extends Actor {

    byte effectKind;
    byte targetMode;
    byte usableIn;

    short percent;
    short flatValue;

    byte actionId;
    byte statusType;

    /**
     * Type codes run without gaps from 0 to 11, and move codes run from 0 to 6.
     */
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_MELEE = 1;
    public static final byte TYPE_RANGED = 2;
    public static final byte TYPE_FLYING = 3;
    public static final byte TYPE_BOSS = 4;
    public static final byte TYPE_SUMMON = 5;
    public static final byte TYPE_TRAP = 6;
    public static final byte TYPE_SUPPORT = 7;
    public static final byte TYPE_PASSIVE = 8;
    public static final byte TYPE_GROUND = 9;
    public static final byte TYPE_AIR = 10;
    public static final byte TYPE_MISC = 11;

    public static final byte MOVE_NONE = 0;
    public static final byte MOVE_WALK = 1;
    public static final byte MOVE_RUN = 2;
    public static final byte MOVE_JUMP = 3;
    public static final byte MOVE_DASH = 4;
    public static final byte MOVE_FALL = 5;
    public static final byte MOVE_CLIMB = 6;

    /**
     * Repeats Actor's default stack limit of 99.
     */
    public Monster() {
        stackLimit = 99;
    }
}
