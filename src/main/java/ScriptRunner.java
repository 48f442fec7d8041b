/**
 * Interprets one event's rows, each an opcode followed by argument indices, with pc pointing at
 * the next row. step runs a single row and returns whether stepping should stop for now, and
 * callers loop until it returns true. The static active and hasPending fields mark the script that
 * drives the game, and resetActive clears them along with the event index. Rows that hand control
 * elsewhere set waiting and register this runner with the resume row. runPending jumps to a given
 * row and clears waiting.
 */
public class ScriptRunner {
    static boolean hasPending;
    static int savedLayer;
    static ScriptRunner active;
    short[][] rows;
    int pc;
    boolean waiting;
    boolean reentered;

    ScriptRunner(short[][] rows) {
        this.rows = rows;
    }

    void runPending(short arg) {
        pc = arg;
        waiting = false;
    }

    static void resetActive() {
        active = null;
        hasPending = false;
        EventSystem.scriptEvent = -1;
    }

    int num(short[] r, int k) {
        // Arguments are indices resolved through Config.getInt against the loaded text and number
        // tables.
        return Config.getInt(r[k], EventSystem.textData, EventSystem.numberData);
    }

    String text(short[] r, int k) {
        return Config.getString(r[k], EventSystem.textData);
    }

    // one command; true when the runner stops for now (waits, yields to the frame, or ends)
    boolean step() {
        if (waiting) {
            return true;
        }
        if (pc >= rows.length) {
            // Only the active runner clears the shared state. Setup runners just stop.
            if (active == this) {
                resetActive();
            }
            return true;
        }
        // pc moves forward before the row runs, so jumps overwrite it and waiting rows resume at
        // the next row.
        short[] r = rows[pc++];
        switch (r[0]) {
            case 0: // end
                // Jumps past the end and returns false, so the next step performs the
                // end-of-script cleanup.
                pc = rows.length;
                return false;
            case 1: // if a != b goto row
                if (num(r, 1) != num(r, 2)) {
                    // r[3] is an absolute row index.
                    pc = r[3];
                }
                return false;
            case 2: // set switch
                // Only the low 14 bits of the first argument select the switch.
                Config.switches[r[1] & 0x3FFF] = (byte) num(r, 2);
                return false;
            case 3: // GameMain.initNewGame
                GameMain.initNewGame(new short[]{r[1], r[2], r[3], r[4]});
                return false;
            case 4: // GameMain.initRoles
                GameMain.initRoles(Config.split(text(r, 1), ","), Config.getShorts(r[2], EventSystem.shortData));
                return false;
            case 5: // TileMap.loadConfig
                short[] args = new short[8];
                System.arraycopy(r, 1, args, 0, 8);
                GameMain.gameView.loadConfig(args);
                return false;
            case 6: // GameMain.loadNpcs
                // Each NPC uses 6 shorts, and leftover shorts are dropped. A row of length 13
                // gives 2 NPCs.
                short[][] npcs = new short[(r.length - 1) / 6][6];
                for (int i = 0; i < npcs.length; i++) {
                    System.arraycopy(r, 1 + i * 6, npcs[i], 0, 6);
                }
                GameMain.loadNpcs(npcs);
                return false;
            case 7: // portraits
                String[] heads = Config.split(text(r, 1), ",");
                PakLoader.loadHeads(heads);
                ImageRenderer.loadPakSubset(5, heads);
                return false;
            case 8: // map title
                EventSystem.showMessages = Config.getBool(r[1], EventSystem.textData);
                return false;
            case 9: // MainCanvas.showMessages
                String[] lines = new String[r.length - 1];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = text(r, i + 1);
                }
                MainCanvas.showMessages(lines);
                // Returns true so stepping stops for this frame after the messages open.
                return true;
            case 10: // MainCanvas.showSpeech
                MainCanvas.showSpeech(num(r, 1), num(r, 2), num(r, 3), text(r, 4), text(r, 5), false, false);
                return true;
            case 11: // MainCanvas.showOptions, answer to tempValue
                // Runs in two passes. The first pass steps pc back, opens the options and stops.
                // The next step reruns the same row and stores the chosen index in tempValue.
                if (!reentered) {
                    reentered = true;
                    pc--;
                    MainCanvas.showOptions(text(r, 1), Config.split(text(r, 2), ","), Config.getBool(r[3], EventSystem.textData));
                    return true;
                }
                reentered = false;
                Config.tempValue = MainCanvas.optionIndex;
                return false;
            case 12: // GameMain.addItem
                GameMain.addItem(num(r, 1), num(r, 2), num(r, 3), true);
                return true;
            case 13: // GameMain.addMoney
                GameMain.addMoney(num(r, 1));
                return true;
            case 14: // GameMain.unlockAchievement
                GameMain.unlockAchievement(num(r, 1));
                return false;
            case 15: // TaskLog.add
                TaskLog.add(num(r, 1));
                return false;
            case 16: // GameUi.startBuy
                GameUi.startBuy(num(r, 1), Config.getShorts(r[2], EventSystem.shortData), num(r, 3));
                return true;
            case 17: // GameMain.addScriptedEnemy
                GameMain.addScriptedEnemy(num(r, 1), num(r, 2), num(r, 3), text(r, 4));
                return false;
            case 18: // scripted battle, resumed by BattleScreen.runCallback
                waiting = true;
                // The callback gets pc, which already points at the row after the battle.
                GameMain.battleScreen.setCallback(this, (short) pc);
                GameMain.startEncounter(false, Config.getBool(r[1], EventSystem.textData), Config.getBool(r[2], EventSystem.textData), false);
                return true;
            case 19: // Walker.setPath, resumed by its callback
                waiting = true;
                GameMain.npcs[num(r, 1)].setCallback(this, (short) pc);
                GameMain.npcs[num(r, 1)].setPath(Config.getShorts(r[2], EventSystem.shortData));
                return true;
            case 20: // stage change
                GameMain.setTarget(num(r, 2), num(r, 3), num(r, 4), true);
                GameMain.changeStage(num(r, 1));
                // Drops this script so it does not keep running after the stage change.
                resetActive();
                return true;
            case 21: // TutorialScript.start
                TutorialScript.start(num(r, 1));
                return true;
            case 22: // stage music track, played by GameMain.enterStage
                TileMap.musicTrack = num(r, 1);
                return false;
            case 23: // GameMain.enterCutscene, the ending
                GameMain.enterCutscene();
                resetActive();
                return true;
            case 24: // SmsPayment.selectPayPoint, the pay dialog (state 99)
                MainCanvas.instance.cache.selectPayPoint(num(r, 1));
                return true;
        }
        // Unknown opcodes are skipped.
        return false;
    }
}
