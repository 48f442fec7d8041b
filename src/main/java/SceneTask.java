/*
 * Runs one loading or scene-change step on a timer thread, chosen by the type code given at
 * construction, and then sets GameMain.sceneLoaded. Most cases end by switching MainCanvas to
 * GameMain.nextState or to a fixed state code.
 */
import java.util.TimerTask;

class SceneTask extends TimerTask {
    private final byte type;

    SceneTask(byte type) {
        this.type = type;
    }

    public void run() {
        switch (type) {
            case 0:
                GameMain.loadPartOne();
                break;

            case 1:
                GameMain.loadPartTwo();
                // When a saved game is present, frameTick is set to 1 after the second load part.
                if (MainCanvas.hasSavedGame())
                    MainCanvas.frameTick = 1;
                break;

            case 2:
                GameMain.loadUiImages();
                MainCanvas.setState(GameMain.nextState);
                break;

            case 3:
                GameMain.unloadUiImages();
                MainCanvas.setState(GameMain.nextState);
                break;

            case 4:
                GameMain.continueStage();
                MainCanvas.setState((byte) 13);
                break;

            case 5:
                GameMain.leaveStage();
                MainCanvas.setState(GameMain.nextState);
                break;

            case 6:
                GameMain.reloadStage();
                MainCanvas.setState((byte) 13);
                break;

            case 7:
                GameMain.enterBattle();
                // The flash counter and the camera are reset before the switch to state 22.
                GameMain.flashTicks = 0;
                TileMap.setCamera(0, 0);
                MainCanvas.setState((byte) 22);
                break;

            case 8:
                // The battle is finished before the return from it, and then state 7 is set.
                GameMain.finishBattle();
                GameMain.returnFromBattle();
                MainCanvas.setState((byte) 7);
                break;

            case 9:
                GameMain.startMenuSlideIn();
                MainCanvas.setState(GameMain.nextState);
                break;

            case 10:
                GameMain.idle();
                MainCanvas.setState(GameMain.nextState);
                break;

            case 11:
                GameMain.exitBattle();
                MainCanvas.setState(GameMain.nextState);
                break;

            case 12:
                GameMain.loadPartyRes();
                // This case changes no state; it only resets dialogType to 0.
                MainCanvas.dialogType = 0;
                break;
        }
        // Set after every case, including type codes the switch does not list.
        GameMain.sceneLoaded = true;
    }
}
