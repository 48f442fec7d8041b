/*
 * Checks music and volume through the sound prompt, the title settings, the stage and battle
 * tracks, the system menu volume screen and pausing. The tests run in order on one game. playing
 * requires both SoundPlayer's track number and a Player in the STARTED state. run executes a task
 * on the event thread and waits for it. A volume of 0 shows up as the player left PREFETCHED,
 * ready but not playing.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.media.Player;
import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoundTest {
    static boolean playing(int track) {
        return SoundPlayer.track == track && SoundPlayer.player.getState() == Player.STARTED;
    }

    static void run(Runnable r) {
        javax.microedition.lcdui.Display.getDisplay(Phone.midlet).callSerially(r);
        Phone.sync();
    }

    /** Columns of the volume bar's row that differ between two volumes. */
    static int barDiff(int[] a, int[] b) {
        int n = 0;
        // Compares 76 pixels of row 166, starting at x 82.
        for (int x = 82; x < 82 + 76; x++) if (a[166 * 240 + x] != b[166 * 240 + x]) n++;
        return n;
    }

    @Test @Order(1)
    void soundPromptYesStartsTheTitleMusicNoLeavesItSilent() {
        Phone.toTitle();
        assertTrue(playing(0), "title music");
        assertTrue(SoundPlayer.volume > 0);
        // setState runs on the event thread to bring the prompt back.
        run(() -> MainCanvas.setState((byte) -2)); // the prompt once more, answered no
        // Right soft answers the prompt with no.
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 2, 1200));
        assertEquals(0, SoundPlayer.volume);
        assertEquals(0, SoundPlayer.track);
        assertEquals(Player.PREFETCHED, SoundPlayer.player.getState(), "silent");
        Phone.assertNoException();
    }

    @Test @Order(2)
    void titleSettingsStepTheVolumeBy20DrawTheBarAndKeepIt() {
        while (MainCanvas.frameTick != 2) Phone.key(-4);
        Phone.key(-5);
        assertEquals(4, MainCanvas.state);
        // Each right press adds 20, so one press takes the volume from 0 to 20.
        Phone.key(-4);
        assertEquals(20, SoundPlayer.volume);
        assertTrue(playing(0), "raising the volume from 0 starts the music");
        int[] low = Phone.paint();
        // Five presses from 20 would reach 120, but the volume stops at 100.
        for (int i = 0; i < 5; i++) Phone.key(-4);
        assertEquals(100, SoundPlayer.volume);
        int[] high = Phone.paint();
        // Left takes it to 80. Leaving and re-entering the screen must keep that value.
        Phone.key(-3);
        Phone.key(-7);
        assertEquals(2, MainCanvas.state);
        Phone.key(-5);
        assertEquals(80, SoundPlayer.volume);
        // Five presses from 80 would go below 0, but the volume stops at 0.
        for (int i = 0; i < 5; i++) Phone.key(-3);
        assertEquals(0, SoundPlayer.volume);
        assertEquals(Player.PREFETCHED, SoundPlayer.player.getState(), "volume 0 is silent");
        // Two right presses leave the volume at 40, which test 4 starts from.
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-7);
        assertTrue(playing(0));
        Phone.assertNoException();
        // The bar is 76 * volume / 100 columns wide: 20 gives 15.2, kept as 15, and 100 gives 76,
        // so the two differ in 61 columns. This assertion runs last, after the keys and the log
        // check.
        assertEquals(76 - 15, barDiff(low, high), "bar 76 * volume / 100 wide");
    }

    @Test @Order(3)
    void stageAndBattleMusicSwitch() {
        // The title player is kept so the stage can be shown to create a new one.
        Player title = SoundPlayer.player;
        Phone.newGame();
        assertTrue(playing(TileMap.musicTrack));
        assertEquals(2, TileMap.musicTrack, "stage 1's own track: not the title's 0 nor the battle's 1");
        assertNotSame(title, SoundPlayer.player, "the stage track starts afresh");
        // Holds down for 30 frames, then presses FIRE three times to reach stage 2.
        Phone.hold(-2, 30);
        for (int i = 0; i < 3; i++) { Phone.key(-5); Phone.frames(10); }
        assertTrue(Phone.waitFor(() -> GameMain.stageId == 2 && MainCanvas.state == 7, 300), "stage 2");
        assertTrue(playing(3), "stage 2's own track");
        Phone.hold(-1, 2); Phone.frames(6); Phone.hold(-1, 2); Phone.frames(6);
        // Walks right at most four times, stopping once a battle leaves the map.
        for (int i = 0; i < 4 && MainCanvas.state == 7; i++) { Phone.hold(-4, 2); Phone.frames(10); }
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 19, 200), "battle");
        assertTrue(playing(SoundPlayer.battleTrack));
        assertNotEquals(TileMap.musicTrack, SoundPlayer.battleTrack);
        for (int i = 0; i < 600 && MainCanvas.state != 7; i++) {
            // Presses FIRE only in these battle states, for at most 600 rounds of three frames
            // each, until the map returns.
            if (MainCanvas.state == 19 && (BattleScreen.state == 2 || BattleScreen.state == 3 || BattleScreen.state >= 11)) Phone.key(-5);
            Phone.frames(3);
        }
        assertEquals(7, MainCanvas.state);
        assertTrue(playing(TileMap.musicTrack), "back to the stage track");
        Phone.assertNoException();
    }

    @Test @Order(4)
    void systemMenuVolumeAtZeroSilencesTheStage() {
        Phone.key(-6);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 3, 200));
        while (GameUi.selectedRow != 6) Phone.key(-2);
        Phone.key(-5);
        while (GameUi.systemMenuIndex != 5) Phone.key(-2);
        Phone.key(-5);
        assertEquals(4, MainCanvas.state);
        // Two left presses take the 40 from test 2 down to 0.
        Phone.key(-3);
        Phone.key(-3);
        assertEquals(0, SoundPlayer.volume);
        assertEquals(Player.PREFETCHED, SoundPlayer.player.getState());
        // One right press to 20 restarts the stage track.
        Phone.key(-4);
        assertTrue(playing(TileMap.musicTrack));
        // The first right soft press returns to the 系统 list, and two more lead to the map.
        Phone.key(-7);
        assertEquals(29, MainCanvas.state);
        Phone.key(-7);
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 7, 100));
        Phone.assertNoException();
    }

    @Test @Order(5)
    void hideNotifyPausesTheMusicAndRightSoftResumes() {
        // Calls hideNotify on the event thread, as the platform does when the app is hidden.
        run(() -> MainCanvas.instance.hideNotify());
        assertEquals(Player.PREFETCHED, SoundPlayer.player.getState(), "paused");
        run(() -> MainCanvas.instance.showNotify());
        // showNotify opens the pause screen, state 9, with the music still paused.
        assertEquals(9, MainCanvas.state, "pause screen");
        Phone.frames(3);
        assertEquals(Player.PREFETCHED, SoundPlayer.player.getState(), "still paused");
        assertEquals(0, Phone.paint()[0] & 0xFFFFFF, "black pause screen");
        // Right soft leaves the pause screen and resumes the stage track.
        Phone.key(-7);
        assertEquals(7, MainCanvas.state);
        assertTrue(playing(TileMap.musicTrack));
        Phone.assertNoException();
    }
}
