public class BattleUnit {
    String name;
    byte face;
    int modelId;
    int height;
    int posX;
    int posY;
    byte side;
    byte slot;
    byte aiType;
    byte speedLevel;
    byte level;
    int exp;
    int expNext;
    int hp;
    int maxHp;
    short mp;
    short maxMp;
    short attack;
    short defense;
    short agility;
    int luck;
    short agilityGrowth;
    short agilityGrowthB;
    short talentPoints;
    byte[][] skillLevels = new byte[3][4];
    short[][] equipment = new short[4][];
    short[][] skills;
    ItemData skill;
    short[][] statusEffects = new short[16][2];
    byte status;
    int gauge;
    int actionFrame;
    int turnCount;
    int damageTaken;
    int goldValue;
    boolean acting;
    boolean busy;
    boolean critical;
    boolean hittable;
    BattleUnit[] targets;

    void init(byte[] d, String name) {
    }

    void setLevel(int lv) {
    }

    void recalcStats() {
    }

    void resetBattleState() {
    }

    void revive() {
    }

    void resetState() {
    }

    void update() {
    }

    void draw() {
    }

    void setAnimation(byte pose) {
    }

    void endTurn() {
    }

    boolean isAlive() {
        return hp > 0;
    }

    boolean hasStatus(int i) {
        return false;
    }

    boolean cannotAct() {
        return false;
    }

    void updateStatus() {
    }

    void updateAfterHit() {
    }

    boolean givesReward() {
        return side == 1;
    }

    void clearCooldowns() {
    }

    void applySkillEffect(byte st) {
    }

    void bumpHitCount(int r, int c) {
    }

    void applyHitEffects() {
    }
}
