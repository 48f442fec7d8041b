/*
 * Drives one battle from start to finish with simulated key presses, then checks BattleUnit and
 * BattleScreen rules on their own. Tests 1 to 7 share state and must run in order. Test 1 starts a
 * fight and keeps its units in u, the next tests act on those units turn by turn, test 6 wins, and
 * test 7 starts and loses a second fight. Tests 8 to 11 build fresh units with unit() and call
 * their methods directly. A daemon thread started in start() records every change of
 * MainCanvas.state, so a test can check the order of screens it passed through.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTest {
    /**
     * The watcher thread writes this list and the test methods read it, so it is wrapped as
     * synchronized; it holds each changed state in the order seen.
     */
    static final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
    static BattleUnit[] u;

    @BeforeAll
    static void start() {
        Phone.newGame();
        Thread watch = new Thread(() -> {
            // last starts at 999, so the first state read counts as a change and is recorded; the
            // loop never ends and yields between reads.
            for (int last = 999; ; Thread.yield()) if (MainCanvas.state != last) states.add(last = MainCanvas.state);
        });
        // A daemon thread does not keep the JVM alive once the tests finish.
        watch.setDaemon(true);
        watch.start();
    }

    static void walk(int key, int steps) {
        // Stops early once state 7 is left, for instance when an encounter starts mid-walk; each
        // step holds the key for two frames and then lets six frames run.
        for (int i = 0; i < steps && MainCanvas.state == 7; i++) { Phone.hold(key, 2); Phone.frames(6); }
    }

    static void turnOf(int i) {
        // Fails with the unit's index if state 2 with that active unit does not arrive within the
        // 600 limit given to waitFor.
        assertTrue(Phone.waitFor(() -> BattleScreen.state == 2 && BattleScreen.activeUnit == i, 600), "turn of unit " + i);
    }

    static void keys(int... k) { for (int c : k) { Phone.key(c); Phone.frames(2); } }

    /**
     * An action counts as done only when the unit has stopped acting and nothing else in the
     * battle is busy, so hp is final before the caller reads it.
     */
    static void acted(BattleUnit a) { assertTrue(Phone.waitFor(() -> !a.acting && !BattleScreen.anyBusy(), 100)); }

    @Test @Order(1)
    void wanderingEnemyTouchingThePlayerStartsABattle() {
        walk(-2, 3);
        keys(-5, -5, -5);
        assertTrue(Phone.waitFor(() -> GameMain.stageId == 2 && MainCanvas.state == 7, 200), "野外 entered");
        // Cleared after entering stage 2, so the check below sees only the states recorded from
        // this encounter onward.
        states.clear();
        walk(-1, 2);
        walk(-4, 4);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 19, 300));
        Phone.frames(2);
        // The three states starting at the first 20 must be 20, 22 and 19 in that order, with
        // neither intermediate state skipped.
        assertEquals(Arrays.asList(20, 22, 19), states.subList(states.indexOf(20), states.indexOf(20) + 3));
        u = BattleScreen.units;
        // Party members sit at indices 0 to 2 and enemies start at 3, a layout the later tests
        // rely on.
        assertTrue(u.length >= 5 && u[0].side == 0 && u[3].side == 1 && GameMain.inCombat);
    }

    @Test @Order(2)
    void skillSpendsMpAndSaysShortOfMp() {
        turnOf(0);
        // With 5 mp the skill cannot be paid, so the fire presses give a type 1 message and
        // BattleScreen moves to state 7 instead of acting.
        u[0].mp = 5;
        keys(-3, -5, -5);
        assertEquals(1, MainCanvas.dialogType);
        assertTrue(new String(MainCanvas.messageLines[0][0]).contains("内力不够"));
        assertEquals(7, BattleScreen.state);
        while (MainCanvas.dialogType != 0) keys(-5);
        // Going from 48 to 38 shows the skill costs 10 mp; it must also hurt every enemy from
        // index 3 on.
        u[0].mp = 48;
        keys(-5, -5);
        acted(u[0]);
        assertEquals(38, u[0].mp);
        for (int i = 3; i < u.length; i++) assertTrue(u[i].hp < u[i].maxHp, "破风斩 hits every enemy");
    }

    @Test @Order(3)
    void itemHealsAnAlly() {
        // Adds two of item 0,0; using one raises u[1] from 50 to 150 hp and leaves a count of 1 in
        // the first bag entry.
        GameMain.addItem(0, 0, 2, false);
        u[1].hp = 50;
        turnOf(1);
        keys(-4, -5, -5, -5);
        acted(u[1]);
        assertEquals(150, u[1].hp);
        assertEquals(1, ((short[]) GameMain.bagItems.elementAt(0))[2]);
    }

    @Test @Order(4)
    void poisonHurtsAtEachTurnAndCountsDown() {
        turnOf(2);
        keys(-3, -5, -2, -2, -5, -5);
        acted(u[2]);
        BattleUnit e = null;
        for (int i = 3; i < u.length; i++) if (u[i].hasStatus(2)) e = u[i];
        // The first value is the turns left and the second is the damage per turn: after the
        // enemy's turn the count falls to 2 and its hp drops by at least 8.
        assertArrayEquals(new short[] {3, 8}, e.statusEffects[2]);
        int hp = e.hp, heroes = u[0].hp + u[1].hp + u[2].hp;
        // e is reassigned in the loop above, so the lambda needs this effectively final copy.
        BattleUnit p = e;
        assertTrue(Phone.waitFor(() -> p.turnCount > 0 && !BattleScreen.anyBusy(), 300));
        assertEquals(2, e.statusEffects[2][0]);
        assertTrue(e.hp <= hp - 8);
        // The enemies also take their turns in the meantime, so the heroes' total hp must have
        // fallen.
        assertTrue(u[0].hp + u[1].hp + u[2].hp < heroes, "enemies attacked by their AI");
    }

    @Test @Order(5)
    void attackTargetChosenWithArrowsShowsDamage() {
        turnOf(0);
        u[0].luck = 0;
        Phone.paint();
        int[] hp = new int[u.length];
        for (int i = 0; i < u.length; i++) hp[i] = u[i].hp;
        // Fire opens target selection, -1 moves the cursor off the first enemy and fire confirms;
        // a damage popup must appear within 20 polls.
        keys(-5, -1, -5);
        assertTrue(Phone.waitFor(() -> BattleScreen.popups.size() > 0, 20));
        acted(u[0]);
        assertEquals(hp[3], u[3].hp, "the cursor moved off the first enemy");
        // Damage is summed over every enemy after u[3], which must be unhurt; with luck zeroed,
        // the total must equal attack minus half of u[4]'s defense, the same formula as in test 8.
        int hit = 0;
        for (int i = 4; i < u.length; i++) hit += hp[i] - u[i].hp;
        assertEquals(u[0].attack - u[4].defense / 2, hit);
    }

    @Test @Order(6)
    void winGivesRewardsAndLevelUpWithTalentPointThenMap() {
        BattleUnit hero = GameMain.roles[0];
        // One point short of the next level, so any experience from this win gives exactly one
        // level-up, to level 2.
        hero.exp = hero.expNext - 1;
        int money = GameMain.money;
        // Example with five units: two enemies give 32767 / 100 / 2 + 1 = 164, and 164 * 100 * 2 =
        // 32800 exceeds the short range, so the money check passes only if the combined reward is
        // not cut to a short.
        int gold = 32767 / 100 / (u.length - 3) + 1; // together past a short
        for (int i = 3; i < u.length; i++) u[i].goldValue = gold;
        // Each enemy is left with at most 1 hp, so plain attacks end the fight quickly.
        for (int i = 3; i < u.length; i++) u[i].hp = Math.min(u[i].hp, 1);
        // Until state 11 arrives, each hero turn gets two fire presses to attack; the loop also
        // stops when neither state comes within 600 polls, and the assertions below then fail.
        while (BattleScreen.state != 11 && Phone.waitFor(() -> BattleScreen.state == 2 || BattleScreen.state == 11, 600))
            if (BattleScreen.state == 2) keys(-5, -5);
        Phone.frames(6);
        assertTrue(GameMain.money >= money + gold * 100 * (u.length - 3));
        keys(-5);
        assertTrue(Phone.waitFor(() -> GameMain.battleScreen.levelUpName != null, 50));
        assertEquals(2, hero.level);
        assertEquals(1, hero.talentPoints);
        // Reaching level 2 grants one talent point, which the level-up screen reports in
        // levelUpPoints.
        assertEquals(1, GameMain.battleScreen.levelUpPoints);
        while (MainCanvas.state == 19) keys(-5);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 7 && !GameMain.inCombat, 200));
    }

    @Test @Order(7)
    void lossOffersPaidReviveThenGameOverThenTitle() {
        // Zeroed so that the loss leads to state 99 with pay point 5, the paid revive.
        SmsPayment.sentCounts[0] = 0;
        walk(-3, 6);
        walk(-2, 7);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 19, 300));
        // Every non-null role is set to 1 hp so the enemies win.
        for (BattleUnit h : GameMain.roles) if (h != null) h.hp = 1;
        while (MainCanvas.state == 19 && Phone.waitFor(() -> BattleScreen.state == 2 || MainCanvas.state != 19, 600))
            if (BattleScreen.state == 2) keys(-5, -5);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 99, 100));
        assertEquals(5, SmsPayment.currentPayIndex);
        // Right soft declines the revive and leads to state 8; fire from there returns to the
        // title, state 2.
        keys(-7);
        assertEquals(8, MainCanvas.state);
        keys(-5);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 2, 300));
        Phone.assertNoException();
    }

    static BattleUnit unit(int type, int level) {
        BattleUnit b = new BattleUnit();
        // Type and level go in the first and third bytes, and the unit is named "u".
        b.init(new byte[] {(byte) type, 100, (byte) level}, "u");
        return b;
    }

    @Test @Order(8)
    void skillRowsDamageThenHealAndEndTheTurn() {
        BattleUnit a = unit(0, 5), b = unit(3, 5);
        a.luck = 0;
        b.hittable = true;
        // Loads a's first skill as its action; twenty update calls cover the whole action, which
        // must deal attack minus half of b's defense and end a's turn.
        GameMain.loadSkillToRole(a, a.skills[0], true);
        a.targets = new BattleUnit[] {b};
        a.acting = true;
        for (int i = 0; i < 20; i++) a.update();
        assertEquals(b.maxHp - (a.attack - b.defense / 2), b.hp);
        assertFalse(a.acting);
        assertEquals(1, a.turnCount);
        GameMain.loadSkillToRole(a, new short[] {2, 1}, true);
        a.acting = true;
        // actionFrame is reset so the second skill row plays from its start against the same
        // target.
        a.actionFrame = 0;
        for (int i = 0; i < 20; i++) a.update();
        assertEquals(b.maxHp, b.hp, "30% + 20 heals the hit back");
    }

    @Test @Order(9)
    void levelsGiveATalentPointEveryTwoLevelsAndRaiseStats() {
        BattleUnit a = unit(0, 1);
        int hp = a.maxHp;
        // Level 2 grants a point, which is then spent; level 3 grants none; talentPointsGained
        // still reports 1 for reaching level 4, and setLevel(4) grants it. maxHp rises by 20 for
        // each of the three levels.
        a.setLevel(2);
        a.talentPoints--;
        a.setLevel(3);
        assertEquals(0, a.talentPoints);
        assertEquals(1, GameMain.battleScreen.talentPointsGained(a, 4), "even after spending");
        a.setLevel(4);
        assertEquals(1, a.talentPoints);
        assertEquals(hp + 3 * 20, a.maxHp);
        int atk = a.attack;
        // After these three calls, attack must exceed the earlier value by exactly the talentTable
        // value indexed by roleTalents[0][0][0].
        a.bumpHitCount(0, 0);
        a.applyHitEffects();
        a.recalcStats();
        assertEquals(atk + GameMain.talentTable[GameMain.roleTalents[0][0][0]].value, a.attack, "talent 刚猛");
    }

    @Test @Order(10)
    void statusesCountDownPerTurnAndAilmentsStopActing() {
        BattleUnit a = unit(3, 1);
        a.statusEffects[2] = new short[] {2, 8};
        a.statusEffects[10][0] = 1;
        // A count of 1 in status 10 is enough on its own to stop the unit from acting.
        assertTrue(a.cannotAct());
        // updateStatus counts down only after endTurn, so the poison count is still 2 here; two
        // ended turns bring the poison entry to {0, 0}.
        a.updateStatus();
        assertEquals(2, a.statusEffects[2][0], "no turn ended yet");
        a.endTurn();
        a.updateStatus();
        assertFalse(a.cannotAct());
        a.endTurn();
        a.updateStatus();
        assertArrayEquals(new short[] {0, 0}, a.statusEffects[2]);
    }

    @Test @Order(11)
    void speedLevelsFollowAgilityWhereverTheFastestStands() throws Exception {
        // assignSpeedLevels is private, so it is called by reflection on the shared BattleScreen.
        java.lang.reflect.Method assign = BattleScreen.class.getDeclaredMethod("assignSpeedLevels");
        assign.setAccessible(true);
        List<String> levels = new ArrayList<>();
        // Runs once with the fastest unit first and once with it last; the fastest unit's speed
        // level and a slower unit's level must come out the same both times.
        for (int fast : new int[] {0, 5}) {
            BattleUnit[] us = new BattleUnit[6];
            for (int i = 0; i < us.length; i++) {
                us[i] = unit(3, 1);
                us[i].agility = (short) (i == fast ? 50 : 10);
            }
            // Replaces BattleScreen.units; this test is last in the order, so the shared battle is
            // not needed afterward.
            BattleScreen.units = us;
            assign.invoke(GameMain.battleScreen);
            levels.add(us[fast].speedLevel + "/" + us[fast == 0 ? 1 : 0].speedLevel);
        }
        assertEquals(levels.get(0), levels.get(1));
    }
}
