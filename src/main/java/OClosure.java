import java.util.TimerTask;

class OClosure extends TimerTask {
    private final byte type;

    OClosure(byte type) {
        this.type = type;
    }

    public void run() {
        switch (type) {
            case 0:
                GameMain.startGameLoad();
                break;

            case 1:
                GameMain.startSecondScene();
                if (MainCanvas.anyUnlocked())
                    MainCanvas.frameTick = 1;
                break;

            case 2:
                GameMain.loadMenuScene();
                MainCanvas.handleMenuAction(GameMain.sceneSoundId);
                break;

            case 3:
                GameMain.loadFxGroup();
                MainCanvas.handleMenuAction(GameMain.sceneSoundId);
                break;

            case 4:
                GameMain.returnToMenu();
                MainCanvas.handleMenuAction((byte) 13);
                break;

            case 5:
                GameMain.restartStage();
                MainCanvas.handleMenuAction(GameMain.sceneSoundId);
                break;

            case 6:
                GameMain.reloadStage();
                MainCanvas.handleMenuAction((byte) 13);
                break;

            case 7:
                GameMain.refreshBattle();
                GameMain.shakeTicks = 0;
                TileMap.setCamera(0, 0);
                MainCanvas.handleMenuAction((byte) 22);
                break;

            case 8:
                GameMain.refreshUi();
                GameMain.resetStage();
                MainCanvas.handleMenuAction((byte) 7);
                break;

            case 9:
                GameMain.resetCounter();
                MainCanvas.handleMenuAction(GameMain.sceneSoundId);
                break;

            case 10:
                GameMain.clearHook();
                MainCanvas.handleMenuAction(GameMain.sceneSoundId);
                break;

            case 11:
                GameMain.resetToMap();
                MainCanvas.handleMenuAction(GameMain.sceneSoundId);
                break;

            case 12:
                GameMain.reloadRoles();
                MainCanvas.dialogType = 0;
                break;
        }
        GameMain.sceneSoundFlag = true;
    }
}
