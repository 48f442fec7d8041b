/**
 * Holds one combatant's stats and its battle turn logic. init reads the per-type tables, and
 * setLevel and recalcStats then derive stats from the level formula, growth, equipment, talents
 * and achievement flags. Each frame update advances the pose timer. While acting, it runs every
 * row of the current skill's table whose frame equals actionFrame, which poses, hits each target,
 * applies a status or ends the turn, and then it moves actionFrame forward. Rows of statusEffects
 * hold {rounds, value}, and updateStatus counts them down once per finished turn. The static
 * casting field carries the caster's skill into each target's applySkillEffect, so skill, targets
 * and acting must be set before update runs.
 */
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
    short attackGrowth;
    short defenseGrowth;
    short talentPoints;
    /**
     * A 3 by 4 talent grid indexed like GameMain.roleTalents[face]. Each positive level adds level
     * times the talent value to one stat in recalcStats.
     */
    byte[][] skillLevels = new byte[3][4];
    /**
     * Four equipment slots. A null slot is skipped, and each other entry is resolved through
     * GameMain.getItemOf and cast to Fighter.
     */
    short[][] equipment = new short[4][];
    short[][] skills;
    ItemData skill;
    /**
     * Sixteen rows of {remaining rounds, value}. Row 1 marks defeat (set by updateAfterHit,
     * cleared by revive), and rows 10 and 11 block action through cannotAct.
     */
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
    byte type;
    byte pose;
    int poseTick;
    boolean turnDone;
    TalentEntry lastTalent;
    /**
     * Shared by all units: update stores the acting unit's skill here, so applySkillEffect, which
     * runs on the target instance, reads the caster's chance, rounds and value.
     */
    static ItemData casting;
    // skill.table ops: {op, frame, args}; run when actionFrame == frame
    static final byte OP_POSE = 0, OP_HIT = 1, OP_STATUS = 2, OP_END = 3;
    // talent kind 0 attack, 1 defense, 2 max hp, 3 max mp, 4 agility, 5 luck -> stat index of recalcStats
    static final byte[] TALENT_STAT = {2, 3, 0, 1, 4, 5};

    /**
     * Reads d[0] as the type index and d[2] as the level. Skills start as {id, 1}, and a null
     * skill list gives an empty array.
     */
    void init(byte[] d, String name) {
        type = d[0];
        this.name = name;
        byte[] h = PakLoader.fighterInfo[type];
        face = h[0];
        modelId = h[1];
        aiType = h[2];
        exp = h[3];
        goldValue = h[4];
        byte[] ids = PakLoader.fighterSkills[type];
        skills = new short[ids == null ? 0 : ids.length][];
        for (int i = 0; i < skills.length; i++)
            skills[i] = new short[]{ids[i], 1};
        // setLevel must come first because resetBattleState copies the maxHp and maxMp it
        // computes.
        setLevel(d[2]);
        resetBattleState();
    }

    void setLevel(int lv) {
        // Gives one talent point per even level crossed, using the old level, so going from level
        // 3 to 6 adds 3 - 1 = 2 points.
        talentPoints += lv / 2 - level / 2;
        level = (byte) lv;
        expNext = GameMain.levelExp(lv);
        recalcStats();
    }

    /**
     * Indices of s are 0 max hp, 1 max mp, 2 attack, 3 defense, 4 agility and 5 luck. For stats 0
     * to 4 the formula row holds pairs {base, per level}, so base 100 and per level 20 at level 5
     * gives 200. Luck is the flat value f[10].
     */
    void recalcStats() {
        int[] f = PakLoader.formulas[type];
        int[] s = new int[6];
        for (int k = 0; k < 5; k++)
            s[k] = f[2 * k] + f[2 * k + 1] * level;
        s[5] = f[10];
        s[2] += attackGrowth;
        s[3] += defenseGrowth;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] == null)
                continue;
            Fighter e = (Fighter) GameMain.getItemOf(equipment[i]);
            s[2] += e.attackBonus;
            s[3] += e.defenseBonus;
            // Bonus rows are {stat, percent, flat} and only touch stats 0 and 1. The percent
            // applies to the running sum, so s[0] = 200 with {0, 10, 5} becomes 200 + 20 + 5 =
            // 225, and the order of the equipment slots matters.
            for (int j = 0; e.statBonuses != null && j < e.statBonuses.length; j++)
                if (e.statBonuses[j][0] < 2)
                    s[e.statBonuses[j][0]] += s[e.statBonuses[j][0]] * e.statBonuses[j][1] / 100 + e.statBonuses[j][2];
        }
        for (int r = 0; r < skillLevels.length; r++)
            for (int c = 0; c < skillLevels[r].length; c++)
                if (skillLevels[r][c] > 0) {
                    TalentEntry t = GameMain.talentTable[GameMain.roleTalents[face][r][c]];
                    s[TALENT_STAT[t.kind]] += skillLevels[r][c] * t.value;
                }
        // Adds 2% for each achievement flag from 27 to 32 that is set, up to 112%. With 3 flags an
        // attack of 50 becomes 50 * 106 / 100 = 53, and integer division truncates. Luck is not
        // scaled.
        int pct = 100;
        for (int i = 27; i <= 32; i++)
            if (GameMain.achievementFlags[i] > 0)
                pct += 2;
        maxHp = s[0] * pct / 100;
        maxMp = (short) (s[1] * pct / 100);
        attack = (short) (s[2] * pct / 100);
        defense = (short) (s[3] * pct / 100);
        agility = (short) (s[4] * pct / 100);
        luck = s[5];
        // Only lowers current hp and mp to fit a smaller maximum. It never refills them.
        hp = Math.min(hp, maxHp);
        mp = (short) Math.min(mp, maxMp);
    }

    /**
     * Heals fully and clears every status row, including the defeat marker.
     */
    void resetBattleState() {
        hp = maxHp;
        mp = maxMp;
        statusEffects = new short[16][2];
        setAnimation((byte) 0);
    }

    /**
     * Comes back with 1 hp. Only the defeat row is cleared, and the other rows were already wiped
     * when updateAfterHit handled the death.
     */
    void revive() {
        hp = 1;
        statusEffects[1][0] = 0;
        status = 0;
        setAnimation((byte) 0);
    }

    void resetState() {
        gauge = 0;
        actionFrame = 0;
        turnCount = 0;
        damageTaken = 0;
        acting = false;
        busy = false;
        critical = false;
        turnDone = false;
        hittable = true;
        targets = null;
        // The unit's height is the second value of the model's first frame size. Hit popups use it
        // to appear above the head.
        height = ImageRenderer.decodeShortPair(PakLoader.fighterFrames[modelId][0])[1];
    }

    void update() {
        poseTick++;
        // Pose 4 is the hit reaction set by hit, and it falls back to idle after 8 ticks.
        if (pose == 4 && poseTick > 8)
            setAnimation((byte) 0);
        if (acting) {
            casting = skill;
            // Runs every row whose frame matches in this tick, in table order, so several ops can
            // share a frame. After OP_END clears acting, the table stops running on later updates.
            for (int i = 0; i < skill.table.length; i++) {
                short[] row = skill.table[i];
                if (row[1] != actionFrame)
                    continue;
                switch (row[0]) {
                    case OP_POSE:
                        setAnimation((byte) row[2]);
                        break;
                    case OP_HIT:
                        for (int j = 0; j < targets.length; j++)
                            hit(targets[j]);
                        break;
                    case OP_STATUS:
                        for (int j = 0; j < targets.length; j++)
                            if (targets[j].isAlive())
                                targets[j].applySkillEffect(skill.statusType);
                        break;
                    case OP_END:
                        setAnimation((byte) 0);
                        endTurn();
                        break;
                }
            }
            actionFrame++;
        }
        // Busy stays true while a skill runs or while the hit reaction shows.
        busy = acting || pose == 4;
    }

    private void hit(BattleUnit t) {
        // Type 3 restores instead of damaging. Kinds 1 and 2 refill mp by a percent of max plus a
        // flat value, capped at max. Kinds 1 and 3 then go through applySkillEffect, and every
        // other kind heals through GameMain.applyHealSkill. The popup shows the net gain in hp
        // plus mp.
        if (skill.typeId == 3) {
            int before = t.hp + t.mp;
            if (skill.restoreKind == 1 || skill.restoreKind == 2)
                t.mp = (short) Math.min(t.maxMp, t.mp + ImageRenderer.percentOf(t.maxMp, skill.power) + skill.flatValue);
            if (skill.restoreKind == 1 || skill.restoreKind == 3)
                t.applySkillEffect(skill.statusType);
            else
                GameMain.applyHealSkill(this, t);
            BattleScreen.addPopup(t.hp + t.mp - before, 1, t.posX, t.posY - t.height, t.posY + 2000);
            if (t.isAlive())
                t.setAnimation((byte) 0);
            return;
        }
        // Type 0 skills never crit. The roll uses the attacker's luck and is stored on this unit
        // before BattleScreen.damage(this, ...) runs, and popup style 2 marks a crit.
        critical = skill.typeId != 0 && ImageRenderer.chance(luck);
        t.damageTaken = BattleScreen.damage(this, t, skill);
        t.hp = Math.max(0, t.hp - t.damageTaken);
        BattleScreen.addPopup(t.damageTaken, critical ? 2 : 0, t.posX, t.posY - t.height, t.posY + 2000);
        // Pose 4 shows the hit reaction and pose 5 the defeat. updateAfterHit then handles a
        // death.
        t.setAnimation(t.isAlive() ? (byte) 4 : (byte) 5);
        t.updateAfterHit();
    }

    /**
     * Each motion step lasts its value 2 ticks, with a minimum of 1, and the step is found by
     * walking poseTick modulo the total. With durations 3, 2 and 4 the total is 9, poseTick 13
     * gives t = 4, step 0 takes 3, and step 1 is drawn. A missing pose motion falls back to motion
     * 0.
     */
    void draw() {
        byte[][][] motions = PakLoader.fighterMotions[modelId];
        byte[][] m = motions[pose] != null ? motions[pose] : motions[0];
        int total = 0;
        for (int i = 0; i < m.length; i++)
            total += Math.max(1, ImageRenderer.getMotionValue(m[i], 2));
        int step = 0;
        for (int t = poseTick % total; t >= Math.max(1, ImageRenderer.getMotionValue(m[step], 2)); step++)
            t -= Math.max(1, ImageRenderer.getMotionValue(m[step], 2));
        // The frame width centers the sprite on posX. The sprite is flipped unless side is 1, and
        // its depth of posY + 1000 keeps it under the +2000 popups.
        int w = ImageRenderer.decodeShortPair(PakLoader.fighterFrames[modelId][ImageRenderer.getMotionValue(m[step], 0)])[0];
        ImageRenderer.queueByteSpriteParts(4, modelId, PakLoader.fighterFrames[modelId], PakLoader.fighterClips[modelId],
                posX - w / 2 - ImageRenderer.getMotionValue(m[step], 3), posY - ImageRenderer.getMotionValue(m[step], 5),
                ImageRenderer.getMotionValue(m[step], 0), side != 1, (byte) 2, posY + 1000);
    }

    void setAnimation(byte pose) {
        this.pose = pose;
        poseTick = 0;
    }

    void endTurn() {
        gauge = 0;
        acting = false;
        turnCount++;
        // turnDone lets updateStatus count statuses down once for this turn.
        turnDone = true;
    }

    boolean isAlive() {
        return hp > 0;
    }

    boolean hasStatus(int i) {
        return statusEffects[i][0] > 0;
    }

    boolean cannotAct() {
        return hasStatus(10) || hasStatus(11);
    }

    /**
     * Skips rows 0 and 1, so the defeat marker persists. A status with 2 rounds lasts two finished
     * turns, and its value is cleared when the rounds reach 0.
     */
    void updateStatus() {
        if (!turnDone)
            return;
        turnDone = false;
        for (int i = 2; i < statusEffects.length; i++)
            if (statusEffects[i][0] > 0 && --statusEffects[i][0] == 0)
                statusEffects[i][1] = 0;
    }

    /**
     * On death, wipes every status and sets only the defeat row.
     */
    void updateAfterHit() {
        if (isAlive())
            return;
        statusEffects = new short[16][2];
        statusEffects[1][0] = 1;
        status = 1;
        setAnimation((byte) 5);
    }

    boolean givesReward() {
        return side == 1;
    }

    void clearCooldowns() {
        // These rows include both action-blocking statuses, 10 and 11.
        byte[] ailments = {2, 5, 7, 10, 11};
        for (int i = 0; i < ailments.length; i++) {
            statusEffects[ailments[i]][0] = 0;
            statusEffects[ailments[i]][1] = 0;
        }
    }

    void applySkillEffect(byte st) {
        // Type 3 skills remove status st, and status 15 also clears the whole ailment set. Other
        // skills roll statusChance, and on success they overwrite any existing rounds and value.
        if (casting.typeId == 3) {
            if (st == 15)
                clearCooldowns();
            statusEffects[st][0] = 0;
            statusEffects[st][1] = 0;
        } else if (ImageRenderer.chance(casting.statusChance)) {
            statusEffects[st][0] = casting.statusRounds;
            statusEffects[st][1] = casting.statusValue;
        }
    }

    /**
     * Raises one talent and remembers its entry. applyHitEffects reads lastTalent, so this call
     * must come first.
     */
    void bumpHitCount(int r, int c) {
        skillLevels[r][c]++;
        lastTalent = GameMain.talentTable[GameMain.roleTalents[face][r][c]];
    }

    void applyHitEffects() {
        if (lastTalent.kind == 2)
            hp += lastTalent.value;
        if (lastTalent.kind == 3)
            mp += lastTalent.value;
    }
}
