/*
 * Plays the start of the game as one ordered run, each test continuing from where the player
 * stands: a new game into the village, walking against walls, talking to each NPC in turn, warping
 * to the wilds and the sword tomb and back, and starting the tutorial. step presses one key and
 * waits for the player to come to rest. talk fires at the NPC ahead and answers its dialogs for as
 * long as its script stays pending. The last two tests call Config's reference and parsing helpers
 * directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

/** The village script from the title on: one walk through stage 1's NPC events, the warps, and Config's references. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapScriptTest {
    static Walker player() { return GameMain.npcs[GameMain.playerIndex]; }

    static void step(int key) {
        Phone.key(key);
        // atDest together with state -1 means the move has finished; the waitFor result is
        // ignored, so a blocked move just returns.
        Phone.waitFor(() -> player().atDest && player().state == -1, 60);
    }

    /** FIRE at the NPC ahead, then FIRE through its dialogs while its event runs on the map; option n takes picks[n] downs first. */
    static void talk(int... picks) {
        // n counts choice dialogs; each one takes the next entry of picks, so picks needs one
        // entry per choice shown.
        int n = 0;
        Phone.key(-5);
        while (ScriptRunner.hasPending && MainCanvas.state == 7) {
            // No dialog is open yet, so the script gets another frame to run.
            if (MainCanvas.dialogType == 0) { Phone.frames(1); continue; }
            if (MainCanvas.dialogType == 4) for (int i = picks[n++]; i > 0; i--) Phone.key(-2);
            // A type 1 dialog is answered only once dialogStep reaches 3; other dialog types are
            // answered at once.
            Phone.waitFor(() -> MainCanvas.dialogType != 1 || MainCanvas.dialogStep == 3, 20);
            Phone.key(-5);
            Phone.frames(3);
        }
    }

    static void waitForStage(int id) {
        assertTrue(Phone.waitFor(() -> GameMain.stageId == id && MainCanvas.state == 7, 400), "stage " + id);
        // Five more frames let the new stage settle before the test continues.
        Phone.frames(5);
    }

    @Test @Order(1)
    void newGameEntersTheVillageAndItsEntryEventShowsTheTitle() {
        Phone.newGame();
        assertEquals(9, GameMain.npcs.length, "player and eight NPCs");
        assertEquals(160, player().posX);
        assertEquals(200, player().posY);
        assertEquals("村庄", TileMap.message);
        assertTrue(EventSystem.showMessages, "entry event ran");
        int[] on = Phone.paint();
        // Painting with showMessages on and then off must give different pixels, which shows the
        // title is drawn; the flag is restored afterward.
        EventSystem.showMessages = false;
        int[] off = Phone.paint();
        EventSystem.showMessages = true;
        assertFalse(java.util.Arrays.equals(on, off), "title drawn");
        Phone.assertNoException();
    }

    @Test @Order(2)
    void arrowsWalkWallsBlockAndTheCameraFollows() {
        assertEquals(48, TileMap.cameraX);
        // Holding -3 for 80 frames walks left until the border wall stops the player at x 16, with
        // the camera clamped at 0.
        Phone.hold(-3, 80);
        Phone.waitFor(() -> player().atDest && player().state == -1, 60);
        assertEquals(16, player().posX, "stopped by the border wall");
        assertEquals(0, TileMap.cameraX);
        // Key 54 moves one 16 pixel tile to x 32; the -4 steps then return to the start at x 160.
        step(54);
        assertEquals(32, player().posX);
        while (player().posX < 160) step(-4);
        // The village head is in the way, so y stays 200 and the player only turns to face
        // direction 0, ready for the next test's talk.
        step(50);
        assertEquals(200, player().posY, "the village head blocks");
        assertEquals(0, player().currentDir);
    }

    @Test @Order(3)
    void fireAtTheVillageHeadRunsDialogueAndAChoiceThatBranches() {
        // Choice index 1 declines and gives nothing; index 0 accepts and brings portrait 1, 100
        // money, two herbs, the herb task and an achievement.
        talk(1);
        assertEquals(0, GameMain.money, "declined");
        talk(0);
        assertEquals(1, MainCanvas.portraitIndex);
        assertNotNull(PakLoader.headClips[1], "portrait loaded");
        assertEquals(100, GameMain.money);
        assertEquals(2, GameMain.countItems(0, 0), "金创药 x2");
        assertEquals(0, ((short[]) TaskLog.tasks.elementAt(0))[1], "herb task given");
        assertTrue(GameMain.achievementShown, "achievement shown");
        // A third talk finds switch 1 set and gives no second reward and no second task.
        talk();
        assertEquals(100, GameMain.money, "switch 1 set: no second reward");
        assertEquals(1, TaskLog.tasks.size());
    }

    @Test @Order(4)
    void theMerchantOpensTheShop() {
        step(-4);
        talk();
        assertEquals(53, MainCanvas.state);
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 7, 60));
    }

    @Test @Order(5)
    void theMasterStartsABattleAndSpeaksOnceItIsWon() {
        step(-2);
        talk();
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 19, 300), "battle");
        // Up to 400 fire presses fight the battle through until the map returns.
        for (int i = 0; i < 400 && MainCanvas.state != 7; i++) Phone.key(-5);
        assertEquals(7, MainCanvas.state);
        assertTrue(ScriptRunner.hasPending, "event resumed by the battle's callback");
        talk();
        assertFalse(ScriptRunner.hasPending);
    }

    @Test @Order(6)
    void theKidWalksHisPathAndGoesOnWhenHeArrives() {
        step(-3);
        talk();
        // The kid's walk ends at 112, 280, and the script's last line plays only after he arrives.
        assertEquals(112, GameMain.npcs[4].posX);
        assertEquals(280, GameMain.npcs[4].posY);
        assertFalse(ScriptRunner.hasPending, "the last line came after the walk");
    }

    @Test @Order(7)
    void theGuardWarpsToTheWildsAndKey3ToTheSwordTomb() {
        step(-2);
        step(-2);
        // Accepting the guard's choice warps to stage 2 and sets switch 82 to 1; key 51 then jumps
        // to stage 44 at 176, 320.
        talk(0);
        waitForStage(2);
        assertEquals("野外", TileMap.message);
        assertEquals(1, Config.switches[82]);
        Phone.key(51);
        waitForStage(44);
        assertEquals("剑冢", TileMap.message);
        assertEquals(176, player().posX);
        assertEquals(320, player().posY);
        Phone.assertNoException();
    }

    @Test @Order(8)
    void theSpiritLeadsBackAndTheElderStartsTheTutorial() {
        // Choice index 1 with the spirit returns to stage 1 at x 48; the next talk starts
        // TutorialScript with a type 6 dialog.
        talk(1);
        waitForStage(1);
        assertEquals(48, player().posX);
        talk();
        assertTrue(TutorialScript.running);
        assertEquals(6, MainCanvas.dialogType);
    }

    @Test @Order(9)
    void referencesResolveLiteralsPoolEntriesAndVariables() {
        String[] strs = {"a", "true"};
        int[] ints = {70000};
        short[][] arrs = {{1, 2}};
        // Worked cases: -5 comes back as the literal -5; 16384 is 0x4000 and selects pool entry 0,
        // giving 70000, "a" or arrs[0]; 16385 selects entry 1, "true"; 0x8000 | 99 reads
        // switches[99]; and 0xBFFF reads tempValue, which getString returns as "9".
        assertEquals(-5, Config.getInt((short) -5, strs, ints));
        // As a string, -1 gives the text "null", while 3 as an array reference gives a real null.
        assertEquals("null", Config.getString((short) -1, strs));
        assertNull(Config.getShorts((short) 3, arrs));
        assertEquals(70000, Config.getInt((short) 16384, strs, ints));
        assertEquals("a", Config.getString((short) 16384, strs));
        assertTrue(Config.getBool((short) 16385, strs));
        assertSame(arrs[0], Config.getShorts((short) 16384, arrs));
        Config.switches[99] = 4;
        Config.tempValue = 9;
        assertEquals(4, Config.getInt((short) (0x8000 | 99), strs, ints));
        assertEquals("9", Config.getString((short) 0xBFFF, strs));
        assertTrue(Config.getBool((short) (0x8000 | 99), strs));
    }

    @Test @Order(10)
    void splitDropsCarriageReturnsAndOneTrailingEmptyToken() {
        // Carriage returns are removed and only the final empty token is dropped; the empty token
        // between two commas is kept.
        assertArrayEquals(new String[] {"a", "b"}, Config.split("a\r\nb\r\n", "\n"));
        assertArrayEquals(new String[] {"x", "", "y"}, Config.split("x,,y,", ","));
        assertEquals(12, Config.parseInt(" 12 "));
    }
}
