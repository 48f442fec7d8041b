/**
 * Actor subtype that adds an equipment type, a required level, attack and defense bonuses and a
 * two-level table of stat bonuses. The rest of the class is byte code constants for states,
 * facing, groups, action type and kind, and the class itself reads none of them.
 */
public final class Fighter extends Actor {

    byte equipType;
    byte requiredLevel;

    short attackBonus;
    short defenseBonus;

    short[][] statBonuses;

    public static final byte STATE_IDLE = 0;
    public static final byte STATE_RUN = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_ATTACK = 3;
    public static final byte STATE_HURT = 4;
    public static final byte STATE_GUARD = 5;
    public static final byte STATE_SKILL = 6;
    public static final byte STATE_DEAD = 7;

    public static final byte DIR_LEFT = 0;
    public static final byte DIR_RIGHT = 1;

    /**
     * Group codes run without gaps from GROUP_NONE at 0 to GROUP_MAX at 17.
     */
    public static final byte GROUP_NONE = 0;
    public static final byte GROUP_PLAYER = 1;
    public static final byte GROUP_ENEMY = 2;
    public static final byte GROUP_NEUTRAL = 3;
    public static final byte GROUP_BOSS = 4;
    public static final byte GROUP_ITEM = 5;
    public static final byte GROUP_EFFECT = 6;
    public static final byte GROUP_TRAP = 7;
    public static final byte GROUP_MISC = 8;
    public static final byte GROUP_SUMMON = 9;
    public static final byte GROUP_SPECIAL = 10;
    public static final byte GROUP_UI = 11;
    public static final byte GROUP_EXTRA = 12;
    public static final byte GROUP_ALT = 13;
    public static final byte GROUP_RESERVED = 14;
    public static final byte GROUP_LAST = 15;
    public static final byte GROUP_END = 16;
    public static final byte GROUP_MAX = 17;

    public static final byte ACT_NORMAL = 0;
    public static final byte ACT_SPECIAL = 1;

    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;

    /**
     * Sets the same stack limit of 99 that Actor's field initializer already gives, so Fighter's
     * value does not depend on that default.
     */
    public Fighter() {
        stackLimit = 99;
    }
}
