/*
 * Runs the game's whole screen as one full-screen 240×320 canvas. paint switches on the static
 * byte state to draw the current screen, keyPressed folds number keys onto direction codes and
 * sends them to that screen's handler, and setState changes screens while resetting the shared
 * per-screen counters. Most drawing is queued through ImageRenderer with a depth value and flushed
 * after the switch. A second layer chosen by dialogType (message box, speech, scrolling text,
 * option menu, busy label, tutorial step) is drawn over every state except 9 and takes keys before
 * the screen does. Startup walks states -4, -3, -2 and then -1, showNotify parks play in state 9
 * until a back key restores it, and a requested score upload is advanced one step per paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The a(int, e) method near the end of the class is the callback required by the implemented
 * interface; the canvas passes itself to the uploader in initUploader.
 */
public final class MainCanvas extends Canvas implements a.b.a.a.a_2 {
    /**
     * When true, the constructor creates no SmsPayment and title entry 6 does nothing.
     */
    static boolean isDemo = false;
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * Font.getFont(face, style, size) with face and style 0 (system, plain) and sizes 8, 0 and 16,
     * which are MIDP's small, medium and large size constants.
     */
    protected static final Font fontSmall = Font.getFont(0, 0, 8);
    protected static final Font fontMedium = Font.getFont(0, 0, 0);
    protected static final Font fontLarge = Font.getFont(0, 0, 16);
    /**
     * Static fields initialise in textual order, so fontHeight and charWidth are already set when
     * the static block below derives lineWidth from charWidth.
     */
    public static int fontHeight = MainCanvas.fontSmall.getHeight();
    /**
     * Width of the single character in the literal, measured in the small font; all
     * character-count layout here (centring, wrapping, panel widths) multiplies by this one value.
     */
    public static int charWidth = MainCanvas.fontSmall.stringWidth("\u5b57");
    /**
     * Negative codes as this class compares them; normalizeKey also folds keys 2, 8, 4, 6 and 5
     * onto the first four of these and onto KEY_FIRE.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_BACK = -11;
    /**
     * These byte codes equal the characters '0' to '9', '*' and '#', the same values MIDP reports
     * for the keypad.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    /**
     * paint and keyPressed switch on literal numbers, not on these names, so those switches are
     * what decide which screen a value shows.
     */
    protected static final byte STATE_KEY_SOFT_LEFT_PRESS = -5;
    protected static final byte STATE_KEY_SOFT_RIGHT_PRESS = -4;
    protected static final byte STATE_TITLE_MENU = -3;
    protected static final byte STATE_SPLASH = -2;
    protected static final byte STATE_LOADING = -1;
    protected static final byte STATE_MAIN = 0;
    protected static final byte STATE_NEW_GAME = 1;
    protected static final byte STATE_OPTIONS = 2;
    protected static final byte STATE_SHOP = 3;
    protected static final byte STATE_BATTLE = 4;
    protected static final byte STATE_RESULT = 5;
    protected static final byte STATE_ITEMS = 6;
    protected static final byte STATE_SKILLS = 7;
    protected static final byte STATE_EQUIP = 8;
    protected static final byte STATE_MESSAGE = 9;
    protected static final byte STATE_TRANSITION = 12;
    protected static final byte STATE_DIALOG = 13;
    protected static final byte STATE_SAVE = 14;
    protected static final byte STATE_LOAD = 15;
    protected static final byte STATE_PAUSE = 16;
    protected static final byte STATE_EXIT = 17;
    protected static final byte STATE_QUEST = 18;
    protected static final byte STATE_HELP = 19;
    protected static final byte STATE_CREDITS = 20;
    protected static final byte STATE_ENDING = 22;
    protected static final byte STATE_ARENA = 23;
    protected static final byte STATE_CHARACTER = 24;
    protected static final byte STATE_STAGE = 25;
    protected static final byte STATE_BOSS = 27;
    protected static final byte STATE_REWARD = 29;
    protected static final byte STATE_PURCHASE = 30;
    protected static final byte STATE_SELL = 31;
    protected static final byte STATE_REPAIR = 32;
    protected static final byte STATE_UPGRADE = 33;
    protected static final byte STATE_RECIPE = 34;
    protected static final byte STATE_TRIAL = 35;
    protected static final byte STATE_MAP = 36;
    protected static final byte STATE_EVENT = 37;
    protected static final byte STATE_QUICK = 38;
    protected static final byte STATE_OPTION_MENU = 39;
    protected static final byte STATE_RANKING = 41;
    protected static final byte STATE_GALLERY = 42;
    protected static final byte STATE_UPLOAD = 52;
    protected static final byte STATE_CONFIRM = 53;
    protected static final byte STATE_SETTING = 54;
    protected static final byte STATE_SYSTEM = 58;
    protected static final byte STATE_DEBUG = 59;
    protected static final byte STATE_CLEAR = 60;
    protected static final byte STATE_GAME_OVER = 61;
    protected static final byte STATE_PAUSE_MENU = 99;
    protected static final byte STATE_INFO = 115;
    /**
     * Starting at -4 makes the first paint show the first splash image; setState copies the old
     * value into prevState before each change.
     */
    static byte state = -4;
    static byte prevState = -4;
    MenuScreen debugMenu;
    static final byte PAGE_ID_A = 23;
    static final byte PAGE_ID_B = 82;
    /**
     * Per-state counter cleared by setState. Depending on the state it counts splash or transition
     * frames, acts as the title menu cursor, or acts as the page index on the state-115 screen.
     */
    static int frameTick;
    /**
     * Advanced once per unpaused paint and never reset here; screens use it for blinking (modulo 3
     * or 4) and colour cycling.
     */
    static int globalTick;
    GameMain gameData;
    static MainCanvas instance;
    SmsPayment cache;
    /**
     * Only used when useBackBuffer is true; with it false, paint draws straight onto the Graphics
     * it is given.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    static boolean useBackBuffer;
    /**
     * Set on every key press that passes the input lock and cleared on any release.
     */
    static boolean keyHeld;
    static byte keyHeldCode;
    byte dirtyFlag;
    /**
     * Set when fire or the left soft key is pressed, cleared on release, by setState and when the
     * pause screen is left.
     */
    public static boolean softKeyPressed;
    int frameCount;
    Image splashImage;
    int fighterFrame;
    /**
     * Title menu row for each cursor position: the title screen multiplies the entry by 18 to pick
     * a strip of a sprite image. For example, cursor 2 reads 4 and shows the strip at y offset 72.
     */
    private byte[] titleLabelRows;
    static byte savedTitleCursor;
    /**
     * animStep indexes the drop-in offset table in drawTitleScreen, and slideX is how far the side
     * image has slid in (0 to 300).
     */
    short animStep;
    short slideX;
    static final byte DIR_UP = 0;
    static final byte DIR_DOWN = 1;
    static final byte DIR_LEFT = 2;
    static final byte DIR_RIGHT = 3;
    static final byte DIR_NONE_A = 4;
    static final byte DIR_NONE_B = 5;
    static final byte DIR_NONE_C = 6;
    static String[] moreGameNames;
    static String[] moreGameDescriptions;
    /**
     * Frames shown on the current state-115 page; drawn as a bar 2 px per frame and reset on page
     * change.
     */
    byte tickCounter;
    static String[] tips;
    String currentTip;
    static int dotFrame;
    byte textLineIndex;
    /**
     * Each counts 0 to 5. Finishing one effect zeroes the other, so fadeIn and fadeOut have to
     * alternate to replay.
     */
    static int fadeInStep;
    static int fadeOutStep;
    /**
     * Width in pixels of a wipe column and half the side of a battle-transition cell; the static
     * block sets it to 15.
     */
    static byte cellSize;
    static byte wipeStep;
    /**
     * Overlay selector: 0 none, 1 message box, 2 speech, 3 scrolling text, 4 option menu, 5 busy
     * label, 6 tutorial step.
     */
    static byte dialogType;
    /**
     * While a tutorial step of kind 2 is showing, any value other than -1 lets key presses pass
     * through to the current screen.
     */
    static byte simulatedKey;
    public static final int MAX_SLOTS = 11;
    /**
     * Index into dialogOffsets. Steps 0 to 2 slide the box in, step 3 holds until a key is
     * pressed, and steps 4 to 7 slide it out.
     */
    public static byte dialogStep;
    /**
     * One entry per message; each holds the two char arrays that GameUi.parseColoredText fills.
     */
    static char[][][] messageLines;
    int[] dialogOffsets;
    static byte linesPerPage;
    /**
     * Blank final assigned in the static block as charWidth + 1; it sets the horizontal spacing of
     * scrolling-text columns.
     */
    static final byte lineWidth;
    static final byte DIALOG_MARGIN = 20;
    static final byte DIALOG_PADDING = 22;
    static final byte DIALOG_SPEED = 1;
    /**
     * Scrolling-text state. textMargin trims the visible band top and bottom, scrollOffset moves
     * the text each frame, scrollLimit is the offset at which skipping becomes allowed, and
     * scrollEnd is the offset at which the overlay closes.
     */
    static int textMargin;
    static int scrollOffset;
    static int scrollLimit;
    public static char[][] scrollText;
    static boolean scrollDone;
    static int scrollEnd;
    /**
     * Speech pages hold charsPerLine × speechLinesPerPage characters (12 × 2 = 24 with the static
     * defaults). speechPageStart is where the current page begins and speechRevealEnd is how many
     * characters are typed so far.
     */
    static byte charsPerLine;
    static byte speechLinesPerPage;
    static char[][] speechText;
    static int speechPageStart;
    static int speechRevealEnd;
    static int portraitIndex;
    static int portraitSide;
    static int portraitFrame;
    static String titleText;
    static boolean speechAdvanceRequested;
    public static final int SLOT_LIMIT = 7;
    /**
     * Callers read this after an option menu closes: it keeps the highlighted index on confirm and
     * is set to -1 on cancel.
     */
    static int optionIndex;
    static String optionTitle;
    static String[] optionItems;
    static boolean optionCancelable;
    static final byte BUSY_TEAM_CHANGE = 0;
    static String busyText;
    /**
     * State that was current when showNotify switched to the pause screen; handleBackKey restores
     * it.
     */
    byte savedState;
    /**
     * Touch rectangles as {x, y, width, height}, matched in pointerPressed by position in this
     * array.
     */
    int[][] touchAreas;
    a.b.a.a_2 uploader;
    /**
     * 0 while waiting, 1 when the callback reports success (uploadResult is then set), 2 when it
     * reports failure.
     */
    static byte uploadStatus;
    static String uploadResult;
    int uploadTimer;
    static boolean uploadPending;
    int uploadStep;
    static int uploadScore;
    static String uploadTag;
    
    /**
     * instance is set before GameMain, SoundPlayer, SmsPayment and MenuScreen are built, so it is
     * already assigned while their constructors run. MenuScreen takes gameData, so it has to come
     * after GameMain.
     */
    public MainCanvas() {
        this.dirtyFlag = 0;
        this.frameCount = 1;
        this.titleLabelRows = new byte[] { 0, 1, 4, 2, 3, 5, 6, 7, 10 };
        this.animStep = 0;
        this.slideX = 0;
        this.textLineIndex = 0;
        this.dialogOffsets = new int[] { 120, 60, 30, 0, -30, -60, -120, -240 };
        // Example: a tap at (210, 300) falls inside entry 3, {200, 280, 40, 40}, so pointerPressed
        // sends keyPressed(-7).
        this.touchAreas = new int[][] { { 123, 7, 42, 15 }, { 19, 8, 50, 14 }, { 0, 280, 40, 40 }, { 200, 280, 40, 40 }, { 100, 280, 40, 40 } };
        this.setFullScreenMode(true);
        MainCanvas.instance = this;
        this.gameData = new GameMain();
        new SoundPlayer();
        if (!MainCanvas.isDemo) {
            this.cache = new SmsPayment();
        }
        this.initUploader();
        this.debugMenu = new MenuScreen(this.gameData);
    }
    
    /**
     * Per-frame order: queue the upload overlay if one is pending, draw the paused debug menu or
     * the state's screen, queue the dialog overlay, flush the queue, then copy the back buffer if
     * one is in use.
     */
    protected void paint(final Graphics graphics) {
        this.updateUpload();
        if (!MainCanvas.useBackBuffer) {
            MainCanvas.backGraphics = graphics;
        }
        // Resets the clip to the full screen each frame, so a clip set while drawing earlier
        // cannot limit this frame.
        MainCanvas.backGraphics.setClip(0, 0, 240, 320);
        // While MenuScreen.paused is set, only the menu is drawn. globalTick, the GameMain timers
        // and the state's update code do not run, so the game stands still.
        if (MenuScreen.paused) {
            this.debugMenu.paint(MainCanvas.backGraphics, TileMap.cameraX, TileMap.cameraY, 30000);
            ImageRenderer.flushQueue(MainCanvas.backGraphics);
            return;
        }
        this.debugMenu.drawDebugOverlay(TileMap.cameraX, TileMap.cameraY, 30000);
        MainCanvas.backGraphics.setFont(MainCanvas.fontSmall);
        // Game time advances per painted frame: globalTick and GameMain.updateTimers step once per
        // repaint.
        ++MainCanvas.globalTick;
        GameMain.updateTimers();
        switch (MainCanvas.state) {
            // States -5 to -3 all go through drawSplash. It has branches only for -4 and -3, so
            // for -5 it just fills the screen black.
            case -5: {
                this.drawSplash(MainCanvas.backGraphics, -5);
                break;
            }
            case -4: {
                this.drawSplash(MainCanvas.backGraphics, -4);
                break;
            }
            case -3: {
                this.drawSplash(MainCanvas.backGraphics, -3);
                break;
            }
            case -2: {
                this.drawSoundPrompt(MainCanvas.backGraphics);
                break;
            }
            case -1: {
                this.fillScreen(MainCanvas.backGraphics, 0);
                this.drawLoading(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 1: {
                this.fillScreen(MainCanvas.backGraphics, 0);
                this.drawLoadingTips(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 2: {
                this.fillScreen(MainCanvas.backGraphics, 0);
                this.drawTitleScreen(MainCanvas.backGraphics);
                break;
            }
            case 3: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawGameMenu();
                break;
            }
            case 4: {
                GameUi.drawVolumeScreen();
                break;
            }
            case 5: {
                GameUi.drawHelpScreen();
                break;
            }
            case 6: {
                GameUi.drawAboutScreen();
                break;
            }
            case 7: {
                // State 7 is the only state that calls gameData.update before rendering.
                this.gameData.update();
                this.gameData.render(MainCanvas.backGraphics);
                break;
            }
            case 8: {
                this.fillScreen(MainCanvas.backGraphics, 0);
                this.drawGameOver(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 9: {
                this.drawPause(MainCanvas.backGraphics);
                break;
            }
            // States 12 and 27 share the archive list. When the list was reached from the title
            // (prevState 2), the title is drawn behind it instead of the map.
            case 12:
            case 27: {
                if (MainCanvas.prevState == 2) {
                    this.drawTitleScreen(MainCanvas.backGraphics);
                    GameUi.drawArchiveList();
                    break;
                }
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawArchiveList();
                break;
            }
            // NPCs keep moving under the wipe; when drawWipe reports the end, updateWipe moves on
            // to state 15.
            case 13: {
                this.gameData.updateNpcs();
                this.gameData.render(MainCanvas.backGraphics);
                this.updateWipe();
                break;
            }
            case 14: {
                this.drawBattleTransition(MainCanvas.backGraphics);
                break;
            }
            case 15: {
                // startMapPlay changes to state 7 on its first frame, so state 15 is drawn for
                // exactly one paint.
                this.startMapPlay(MainCanvas.backGraphics);
                this.gameData.renderBasic(MainCanvas.backGraphics);
                break;
            }
            case 16: {
                this.fillScreen(MainCanvas.backGraphics, 0);
                this.drawClearMessages();
                break;
            }
            case 17: {
                this.fillScreen(MainCanvas.backGraphics, 0);
                this.drawExitProgress(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 18: {
                GameUi.drawUploadScreen();
                break;
            }
            case 19: {
                GameMain.battleScreen.update();
                GameMain.battleScreen.draw();
                break;
            }
            case 20: {
                this.gameData.render(MainCanvas.backGraphics);
                this.drawTransition();
                break;
            }
            case 22: {
                // State 22 draws the battle with the fade-in bands on top; fadeIntoBattle switches
                // to plain battle state 19 when the bands have passed.
                GameMain.battleScreen.update();
                GameMain.battleScreen.draw();
                this.fadeIntoBattle();
                break;
            }
            case 23: {
                this.drawLoadingTips(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 24:
            case 99: {
                // Both states draw through cache, which is only created outside demo mode.
                this.cache.drawPayDialog(TileMap.cameraX, TileMap.cameraY, 12000);
                break;
            }
            case 25: {
                this.gameData.drawBanner(20000);
                break;
            }
            case 29: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawSystemMenu();
                break;
            }
            case 30: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawTaskLog();
                break;
            }
            case 31: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawCharacterPanel();
                break;
            }
            case 32: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawBagScreen();
                break;
            }
            case 33: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawSkillScreen();
                break;
            }
            case 34: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawItemTarget();
                break;
            }
            case 36: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawSkillTarget();
                break;
            }
            case 37: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawBagScreen();
                GameUi.drawPopupMenu();
                break;
            }
            case 38: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawEquipPanel();
                break;
            }
            case 39: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawTalentScreen();
                break;
            }
            case 41: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawEquipScreen();
                break;
            }
            case 42: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawAchievementScreen();
                break;
            }
            case 52: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawSellScreen();
                break;
            }
            case 53: {
                // The buy screens can open from battle or from the map, so the backdrop follows
                // GameMain.inCombat.
                if (GameMain.inCombat) {
                    GameMain.battleScreen.draw();
                }
                else {
                    this.gameData.render(MainCanvas.backGraphics);
                }
                GameUi.drawBuyScreen();
                break;
            }
            case 54: {
                if (GameMain.inCombat) {
                    GameMain.battleScreen.draw();
                }
                else {
                    this.gameData.render(MainCanvas.backGraphics);
                }
                GameUi.drawBuyQuantity();
                break;
            }
            case 58: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawSellQuantity();
                break;
            }
            case 59: {
                this.gameData.render(MainCanvas.backGraphics);
                GameUi.drawMallScreen();
                break;
            }
            case 60: {
                GameUi.drawQuitPrompt();
                break;
            }
            case 61: {
                GameUi.drawReturnPrompt();
                break;
            }
            case 115: {
                this.drawMoreGames(MainCanvas.backGraphics, TileMap.cameraX, TileMap.cameraY);
                break;
            }
        }
        // The pause screen is the only state with no overlay; every other state gets drawDialog on
        // top.
        if (MainCanvas.state != 9) {
            this.drawDialog();
        }
        ImageRenderer.flushQueue(MainCanvas.backGraphics);
        // Only reached with a back buffer in use; otherwise everything was already drawn to the
        // screen's Graphics.
        if (MainCanvas.useBackBuffer) {
            graphics.drawImage(MainCanvas.backBuffer, 0, 0, 0);
        }
    }
    
    /**
     * Adds 0 to 3 dots, each count lasting two frames: dotFrame % 8 / 2 gives, for example, 5 % 8
     * = 5 and 5 / 2 = 2, so two dots.
     */
    void drawLoading(final int n, final int n2) {
        String s = "\u521d\u59cb\u52a0\u8f7d\u4e2d";
        for (int i = MainCanvas.dotFrame % 8 / 2; i >= 1; --i) {
            s += ".";
        }
        ImageRenderer.queueText(s, n + 240 - 120, n2 + 320, (byte)2, 16777215, 12000);
        ++MainCanvas.dotFrame;
    }
    
    // Maps the number keys 2/4/5/6/8 onto the direction and fire codes.
    public static int normalizeKey(final int n) {
        // Any other code, including the soft keys and '#', is returned unchanged. Example: 56
        // returns -2, the same as a press of the down direction.
        switch (n) {
            case -2:
            case 56: {
                return -2;
            }
            case -4:
            case 54: {
                return -4;
            }
            case -5:
            case 53: {
                return -5;
            }
            case -3:
            case 52: {
                return -3;
            }
            default: {
                return (n == -1 || n == 50) ? -1 : n;
            }
        }
    }
    
    public void keyPressed(final int n) {
        final int normalizeKey = normalizeKey(n);
        // The debug menu and the '#' check below both see the raw key code, so '#' opens debug
        // page 0 from any state and is never normalised.
        if (MenuScreen.paused) {
            this.debugMenu.onKeyPressed(n);
            return;
        }
        if (n == 35) {
            this.debugMenu.setPage((byte)0);
            return;
        }
        // Every key except '#' is also offered to the debug menu's speed control, even when a
        // screen below uses it too.
        this.debugMenu.adjustSpeed(n);
        // On the pause screen, only handleBackKey receives keys; dialogs and screen handlers are
        // skipped.
        if (MainCanvas.state == 9) {
            this.handleBackKey(normalizeKey);
            return;
        }
        // An open overlay takes the key first. Only when handleDialogKey returns false (no
        // overlay, or a tutorial pass-through) does the key reach the screen.
        if (this.handleDialogKey(normalizeKey)) {
            return;
        }
        // softKeyPressed is set before the input-lock test, so it changes even when the key is
        // then dropped.
        if (normalizeKey == -5 || normalizeKey == -6) {
            MainCanvas.softKeyPressed = true;
        }
        // The lock lifts itself once GameMain.inputLockTimer exceeds 20, so a key pressed after
        // that point is handled.
        if (GameMain.inputLockTimer > 20) {
            GameMain.inputLocked = false;
        }
        if (GameMain.inputLocked) {
            return;
        }
        MainCanvas.keyHeld = true;
        switch (MainCanvas.state) {
            case -2: {
                this.handleSoundPromptKey(normalizeKey);
                break;
            }
            case 2: {
                this.handleTitleMenuKey(normalizeKey);
                break;
            }
            case 3: {
                GameUi.handleGameMenuKey(normalizeKey);
                break;
            }
            case 4: {
                GameUi.handleVolumeKey(normalizeKey);
                break;
            }
            case 5: {
                GameUi.handleHelpKey(normalizeKey);
                break;
            }
            case 6: {
                GameUi.handleAboutKey(normalizeKey);
                break;
            }
            case 7: {
                this.gameData.handleKey(normalizeKey);
                break;
            }
            case 8: {
                // Any key on state 8 schedules scene 11 and then title state 2.
                GameMain.scheduleSceneThen((byte)11, (byte)2);
                break;
            }
            case 12: {
                GameUi.handleArchiveKey(normalizeKey, true);
                break;
            }
            case 18: {
                GameUi.handleUploadKey(normalizeKey);
                break;
            }
            case 19: {
                GameMain.battleScreen.keyPressed(normalizeKey);
                break;
            }
            case 25: {
                // Keys are ignored while the banner is still sliding; they only count once
                // bannerSlide passes 174.
                if (GameMain.bannerSlide > 174) {
                    this.gameData.hideBanner(normalizeKey);
                    break;
                }
                break;
            }
            case 27: {
                GameUi.handleArchiveKey(normalizeKey, false);
                break;
            }
            case 29: {
                GameUi.handleSystemMenuKey(normalizeKey);
                break;
            }
            case 30: {
                GameUi.handleTaskLogKey(normalizeKey);
                break;
            }
            case 31: {
                GameUi.handleCharacterKey(normalizeKey);
                break;
            }
            case 32: {
                GameUi.handleBagKey(normalizeKey);
                break;
            }
            case 33: {
                GameUi.handleSkillScreenKey(normalizeKey);
                break;
            }
            case 34: {
                GameUi.handleItemTargetKey(normalizeKey);
                break;
            }
            case 35: {
                GameUi.handleFilterKey(normalizeKey);
                break;
            }
            case 36: {
                GameUi.handleSkillTargetKey(normalizeKey);
                break;
            }
            case 37: {
                GameUi.handleUseMenuKey(normalizeKey);
                break;
            }
            case 38: {
                GameUi.handleEquipKey(normalizeKey);
                break;
            }
            case 39: {
                GameUi.handleTalentKey(normalizeKey);
                break;
            }
            case 41: {
                GameUi.handleEquipScreenKey(normalizeKey);
                break;
            }
            case 42: {
                GameUi.handleAchievementKey(normalizeKey);
                break;
            }
            case 52: {
                GameUi.handleSellScreenKey(normalizeKey);
                break;
            }
            case 53: {
                GameUi.handleBuyScreenKey(normalizeKey);
                break;
            }
            case 54: {
                GameUi.handleBuyQuantityKey(normalizeKey);
                break;
            }
            case 58: {
                GameUi.handleSellQuantityKey(normalizeKey);
                break;
            }
            case 59: {
                GameUi.handleMallKey(normalizeKey);
                break;
            }
            case 60: {
                GameUi.handleQuitPromptKey(normalizeKey);
                break;
            }
            case 61: {
                GameUi.handleReturnPromptKey(normalizeKey);
                break;
            }
            case 99: {
                this.cache.onPayKey(normalizeKey);
                break;
            }
            case 115: {
                this.handleMoreGamesKey(normalizeKey);
                break;
            }
        }
    }
    
    /**
     * Any release clears both held flags whichever key was pressed before. Only state 7 receives
     * the release itself, and GameUi.clearScroll runs every time.
     */
    public void keyReleased(final int n) {
        this.debugMenu.onKeyReleased(n);
        MainCanvas.keyHeld = false;
        MainCanvas.softKeyPressed = false;
        switch (MainCanvas.state) {
            case 7: {
                this.gameData.handleKeyRelease(n);
                break;
            }
        }
        GameUi.clearScroll();
    }
    
    /**
     * Every screen change goes through here, so frameTick, dotFrame and GameUi.scrollOffset start
     * at 0 in the new state. Two setState calls in one frame leave prevState pointing at the
     * middle state.
     */
    public static void setState(final byte state) {
        MainCanvas.frameTick = 0;
        MainCanvas.prevState = MainCanvas.state;
        MainCanvas.state = state;
        MainCanvas.softKeyPressed = false;
        GameUi.scrollOffset = 0;
        MainCanvas.dotFrame = 0;
    }
    
    /**
     * Each splash image loads on first use and is drawn centred (anchor 1|2 is HCENTER|VCENTER).
     * The field is cleared on leaving, so the next splash loads its own image.
     */
    private void drawSplash(final Graphics graphics, final int n) {
        this.fillScreen(graphics, 0);
        switch (n) {
            case -4: {
                if (this.splashImage == null) {
                    this.splashImage = ImageRenderer.createImage("/sp.png");
                }
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, 120, 160, 1 | 2);
                }
                // Scene 0 is scheduled once, on the first frame of state -4; after 20 frames the
                // state moves to -3.
                if (MainCanvas.frameTick == 0) {
                    GameMain.scheduleScene((byte)0);
                }
                if (++MainCanvas.frameTick >= 20) {
                    setState((byte)(-3));
                    this.splashImage = null;
                    break;
                }
                break;
            }
            case -3: {
                if (this.splashImage == null) {
                    this.splashImage = ImageRenderer.createImage("/cp.png");
                }
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, 120, 160, 1 | 2);
                }
                // The second splash needs both 20 frames and GameMain.sceneLoaded, so it stays up
                // until the scene scheduled during the first splash reports loaded.
                if (++MainCanvas.frameTick >= 20 && GameMain.sceneLoaded) {
                    setState((byte)(-2));
                    this.splashImage = null;
                    break;
                }
                break;
            }
        }
    }
    
    private void drawExitPrompt(final Graphics graphics, final int n) {
        this.fillScreen(graphics, 0);
        ImageRenderer.queueText(new String[] { "\u662f\u5426\u9000\u51fa" }[0], TileMap.cameraX + 120, TileMap.cameraY + 160, (byte)4, 16777215, 50);
        this.drawSoftKeys("\u786e\u5b9a", "\u53d6\u6d88", 50);
    }
    
    /**
     * Only runs when motion data exists for fighter n. Every third global frame it picks a new
     * frame from the motion list, using GMIDlet.frameCount modulo the list length, then shifts the
     * sprite by the negated values 3 and 5 of that frame's motion entry.
     */
    private void drawFighterAnimation(final int n) {
        if (PakLoader.fighterMotions[n] != null) {
            final int length = PakLoader.fighterMotions[n][0].length;
            if (GMIDlet.frameCount % 3 == 0) {
                this.fighterFrame = ImageRenderer.getMotionValue(PakLoader.fighterMotions[n][0][GMIDlet.frameCount % length], 0);
            }
            final int n2 = ImageRenderer.getMotionValue(PakLoader.fighterMotions[n][0][this.fighterFrame], 3) * -1;
            final int n3 = ImageRenderer.getMotionValue(PakLoader.fighterMotions[n][0][this.fighterFrame], 5) * -1;
            ImageRenderer.queueByteSpriteParts(4, n, PakLoader.fighterFrames[n], PakLoader.fighterClips[n], TileMap.cameraX + 120 + n2, TileMap.cameraY + 160 - 30 + n3, this.fighterFrame, false, (byte)2, 50);
        }
    }
    
    private void drawSoundPrompt(final Graphics graphics) {
        this.fillScreen(graphics, 0);
        ImageRenderer.queueImage(6, 0, TileMap.cameraX + 120, TileMap.cameraY + 160, (byte)4, (byte)0, 50);
        this.drawFighterAnimation(GameMain.introFighterId);
        this.drawSoftKeys("\u786e\u5b9a", "\u53d6\u6d88", 50);
    }
    
    private void handleChar(final int n) {
        switch (n) {
            default: {
                return;
            }
        }
    }
    
    /**
     * The -7 case has no break, so after stopping sound 0 and zeroing the volume it runs the -6/-5
     * branch too. All three keys then call play, enter loading state -1 and schedule scene 1.
     */
    private void handleSoundPromptKey(final int n) {
        switch (n) {
            case -7: {
                SoundPlayer.stop(0);
                SoundPlayer.volume = 0;
            }
            case -6:
            case -5: {
                SoundPlayer.play(0, -1);
                setState((byte)(-1));
                GameMain.scheduleScene((byte)1);
            }
        }
    }
    
    /**
     * True as soon as any archive slot's first byte is non-zero; false when archiveCount is 0.
     */
    static boolean hasSavedGame() {
        for (int i = 0; i < SaveManager.archiveCount; ++i) {
            if (SaveManager.archiveData[i][0] != 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Title animation. Over eight frames animStep walks the offset table, so image 4 falls from y
     * -220 to 0 and image 5 rises to y 24. Image 6 then slides in from x 307 at 60 px per frame
     * until slideX reaches 300. Only after that are the menu strip and its two arrows drawn; the
     * arrows move 1 px every five frames.
     */
    private void drawTitleScreen(final Graphics graphics) {
        TileMap.setCamera(0, 0);
        this.clearScreen();
        GameMain.gameView.updateSparks(4500);
        final short[] array = { 80, 140, 220, 290, 310, 300, 300, 300 };
        ImageRenderer.queueImage(8, 0, TileMap.cameraX, TileMap.cameraY, (byte)0, (byte)0, 0);
        ImageRenderer.queueImage(8, 4, TileMap.cameraX + 15, TileMap.cameraY - 300 + array[this.animStep], (byte)0, (byte)0, 0);
        ImageRenderer.queueImage(8, 5, TileMap.cameraX + 115, TileMap.cameraY + 24 + 300 - array[this.animStep], (byte)0, (byte)0, 0);
        if (this.animStep == array.length - 1) {
            ImageRenderer.queueImage(8, 6, TileMap.cameraX + 7 + 300 - this.slideX, TileMap.cameraY + 153, (byte)0, (byte)0, 0);
            if (this.slideX >= 300) {
                ImageRenderer.queueImage(8, 3, 52 - GMIDlet.frameCount % 10 / 5, 305, (byte)2, (byte)0, 10);
                // frameTick serves as the title cursor here; the row from titleLabelRows times 18
                // selects the strip shown at (72, 306).
                ImageRenderer.queueImageSized(8, 1, 72, 306, 0, this.titleLabelRows[MainCanvas.frameTick] * 18, 105, 18, (byte)2, (byte)0, 10);
                ImageRenderer.queueImage(8, 3, 184 + GMIDlet.frameCount % 10 / 5, 305, (byte)2, (byte)1, 10);
            }
        }
        if (this.animStep < array.length - 1) {
            ++this.animStep;
        }
        else if (this.slideX < 300) {
            this.slideX += 10 * 6;
        }
        else {
            this.slideX = 300;
        }
    }
    
    /**
     * Left and right wrap over the nine cursor positions. For example, left from 0 gives (0 + 9 -
     * 1) % 9 = 8. Fire or the left soft key act on the current position, and savedTitleCursor
     * records the position for most entries.
     */
    private void handleTitleMenuKey(final int n) {
        final int length = this.titleLabelRows.length;
        switch (n) {
            case -3: {
                MainCanvas.frameTick = (MainCanvas.frameTick + length - 1) % length;
                break;
            }
            case -4: {
                MainCanvas.frameTick = (MainCanvas.frameTick + 1) % length;
                break;
            }
            case -6:
            case -5: {
                switch (MainCanvas.frameTick) {
                    case 0: {
                        MainCanvas.savedTitleCursor = 1;
                        GameMain.pendingSaveSlot = -1;
                        // If loading the global events throws, the stack trace is printed and the
                        // new game still starts: scene 4 is scheduled, state 1 is entered and
                        // scriptPending is set.
                        try {
                            noOp("\u5168\u5c40\u4e8b\u4ef6", false);
                            EventSystem.loadGlobalEvents();
                            noOp("\u5168\u5c40\u4e8b\u4ef6", true);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        GameMain.scheduleScene((byte)4);
                        setState((byte)1);
                        GameMain.scriptPending = true;
                        break;
                    }
                    case 1: {
                        MainCanvas.savedTitleCursor = 0;
                        setState((byte)27);
                        break;
                    }
                    case 2: {
                        MainCanvas.savedTitleCursor = 2;
                        setState((byte)4);
                        break;
                    }
                    case 3: {
                        MainCanvas.savedTitleCursor = 3;
                        setState((byte)5);
                        break;
                    }
                    case 4: {
                        MainCanvas.savedTitleCursor = 4;
                        setState((byte)6);
                        break;
                    }
                    case 5: {
                        MainCanvas.savedTitleCursor = 5;
                        setState((byte)60);
                        break;
                    }
                    case 6: {
                        if (!MainCanvas.isDemo) {
                            GameMain.scheduleSceneThen((byte)2, (byte)115);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        MainCanvas.savedTitleCursor = 6;
                        GMIDlet.instance.openPurchaseUrl();
                        break;
                    }
                    case 8: {
                        this.uploader.a(1, 12);
                        break;
                    }
                    case 10: {
                        MainCanvas.savedTitleCursor = 10;
                        setState((byte)61);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    private void drawLoadingSpinner() {
        ImageRenderer.queueImageSized(8, 2, 184, 319, 0, new byte[] { 0, 0, 0, 0, 0, 1, 2, 3 }[MainCanvas.globalTick % 8] * 19, 55, 19, (byte)2, (byte)0, 10);
    }
    
    public void drawMoreGames(final Graphics graphics, final int n, final int n2) {
        this.fillScreen(graphics, 0);
        ImageRenderer.queueImage(7, MainCanvas.frameTick + 3, n + 32, n2 + 30, (byte)0, (byte)0, 1);
        ImageRenderer.queueText(MainCanvas.moreGameNames[MainCanvas.frameTick], n + 120, n2 + 90, (byte)3, 16777215, 1);
        final String[] splitText = splitText(MainCanvas.moreGameDescriptions[MainCanvas.frameTick], 10);
        for (int i = 0; i < splitText.length; ++i) {
            ImageRenderer.queueText(splitText[i], n + 120, n2 + 110 + i * 20, (byte)3, 16777215, 1);
        }
        ImageRenderer.queueImage(7, 2, n + 40, n2 + 30 + 165 + 10, (byte)0, (byte)0, 1);
        ImageRenderer.queueImage(7, 1, n + 67, n2 + 255, (byte)0, (byte)0, 1);
        ImageRenderer.queueRect(n + 70, n2 + 258, this.tickCounter * 2, 3, true, (byte)0, 16711680, 1);
        ImageRenderer.queueImage(7, 0, n + 3 + ((MainCanvas.globalTick % 4 < 2) ? 0 : -1), n2 + 220, (byte)0, (byte)0, 1);
        ImageRenderer.queueImage(7, 0, n + 240 - 18 + ((MainCanvas.globalTick % 4 < 2) ? 0 : 1), n2 + 220, (byte)0, (byte)1, 1);
        if (++this.tickCounter > 50) {
            this.tickCounter = 0;
            MainCanvas.frameTick = ((MainCanvas.frameTick == MainCanvas.moreGameNames.length - 1) ? 0 : (MainCanvas.frameTick + 1));
        }
        this.drawSoftKeys("\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355", 1);
    }
    
    /**
     * Changing page by hand resets tickCounter, which restarts the automatic page timer. The left
     * soft key opens the link for the current page, and the right soft key schedules scene 3 and
     * then the title state.
     */
    void handleMoreGamesKey(final int n) {
        switch (n) {
            case -4: {
                this.tickCounter = 0;
                MainCanvas.frameTick = ((MainCanvas.frameTick == MainCanvas.moreGameNames.length - 1) ? 0 : (MainCanvas.frameTick + 1));
                break;
            }
            case -3: {
                this.tickCounter = 0;
                MainCanvas.frameTick = ((MainCanvas.frameTick == 0) ? (MainCanvas.moreGameNames.length - 1) : (MainCanvas.frameTick - 1));
                break;
            }
            case -6: {
                GMIDlet.instance.openTjUrl(MainCanvas.frameTick);
                break;
            }
            case -7: {
                GameMain.scheduleSceneThen((byte)3, (byte)2);
                break;
            }
        }
    }
    
    /**
     * On the first frame after setState, dotFrame is 0, so a random tip is chosen and not yet
     * drawn; later frames draw it in 11-character lines starting at y 140. Each entry into a
     * loading state therefore shows a fresh tip.
     */
    private void drawLoadingTips(final int n, final int n2) {
        if (MainCanvas.dotFrame != 0) {
            final String[] splitText = splitText(this.currentTip, 11);
            for (int i = 0; i < splitText.length; ++i) {
                ImageRenderer.queueText(splitText[i], n + 120, n2 + 160 - 20 + i * 20, (byte)4, 16775337, 12000);
            }
        }
        else {
            this.currentTip = MainCanvas.tips[ImageRenderer.randomUpTo(MainCanvas.tips.length - 1)];
        }
        String s = "\u8f7d\u5165\u4e2d";
        for (int i = MainCanvas.dotFrame % 8 / 2; i >= 1; --i) {
            s += ".";
        }
        ImageRenderer.queueText(s, n + 240 - 80, n2 + 320, (byte)2, 16777215, 12000);
        ++MainCanvas.dotFrame;
    }
    
    private void drawLoadingText(final int n, final int n2) {
        String s = "\u8f7d\u5165\u4e2d";
        for (int i = MainCanvas.dotFrame % 8 / 2; i >= 1; --i) {
            s += ".";
        }
        ImageRenderer.queueText(s, n + 240 - 80, n2 + 320, (byte)2, 16777215, 12000);
        ++MainCanvas.dotFrame;
    }
    
    /**
     * Resets the game view only on the first frame, then moves to state 7 in that same call,
     * because frameTick is already 1 after the increment.
     */
    private void startMapPlay(final Graphics graphics) {
        if (MainCanvas.frameTick == 0) {
            GameMain.gameView.resetState();
        }
        if (++MainCanvas.frameTick >= 1) {
            setState((byte)7);
        }
    }
    
    /**
     * Draws three fixed lines at y 130, 150 and 170. From frame 30 onward it schedules scene 5
     * followed by the title state.
     */
    private void drawClearMessages() {
        TileMap.setCamera(0, 0);
        this.clearScreen();
        final String[] array = { "\u5df2\u901a\u5173", "\u656c\u8bf7\u671f\u5f85\u4e0b\u4e00\u90e8", "\u611f\u8c22\u4f7f\u7528\uff01" };
        for (int i = 0; i < array.length; ++i) {
            ImageRenderer.queueText(array[i], 120, 50 * 2 + 30 + i * 20, (byte)4, 16777215, 20);
        }
        if (++MainCanvas.frameTick >= 30) {
            GameMain.scheduleSceneThen((byte)5, (byte)2);
        }
    }
    
    /**
     * Centres the label inside the 98 px interior of a 100 px panel. With four characters of width
     * 12, x = 80 + (98 - 48) / 2 = 105. The prompt below shows white on every third tick and grey
     * otherwise.
     */
    private void drawGameOver(final int n, final int n2) {
        this.clearScreen();
        final int n3 = 80;
        final int n4 = 148;
        ImageRenderer.queuePanel(11, 27, n + n3, n4 + n2, 100, 24, true, 20000);
        final String s = "\u6e38\u620f\u5931\u8d25";
        ImageRenderer.queueText(s, n + n3 + (98 - s.length() * MainCanvas.charWidth) / 2, n2 + n4 + 2, (byte)0, 0, 20000);
        ImageRenderer.queueText("\u6309\u4efb\u610f\u952e\u56de\u4e3b\u83dc\u5355", n + 120, n2 + 320 - 30, (byte)4, (MainCanvas.globalTick % 3 == 0) ? 16777215 : 12301493, 20000);
    }
    
    /**
     * Same centring in a 138 px interior; on the 11th frame after entering, the application exits.
     */
    private void drawExitProgress(final int n, final int n2) {
        this.clearScreen();
        final int n3 = 50;
        final int n4 = 148;
        ImageRenderer.queuePanel(11, 27, n + n3, n4 + n2, 140, 24, true, 20000);
        final String s = "\u6b63\u5728\u9000\u51fa\u6e38\u620f";
        ImageRenderer.queueText(s, n + n3 + (138 - s.length() * MainCanvas.charWidth) / 2, n2 + n4 + 2, (byte)0, 0, 20000);
        if (++MainCanvas.frameTick > 10) {
            GMIDlet.exitApp();
        }
    }
    
    /**
     * Nothing is drawn until fadeOut has swept fully. From then on the screen is covered in black
     * and the loading tips are shown. Scene 7 is scheduled only on the first covered frame,
     * because the post-increment reads 0 just once.
     */
    private void drawTransition() {
        if (fadeOut()) {
            ImageRenderer.queueRect(TileMap.cameraX, TileMap.cameraY, 240, 320, true, (byte)0, 0, 12000);
            if (MainCanvas.frameTick++ == 0) GameMain.scheduleScene((byte)7);
            this.drawLoadingTips(TileMap.cameraX, TileMap.cameraY);
        }
    }
    
    /**
     * Four 80 px bands, each a sprite plus a black rectangle to its right, move 60 px per call. It
     * returns true on the fifth call, pins fadeInStep at 5 and zeroes fadeOutStep. Calling it
     * again before a fadeOut returns true immediately.
     */
    public static boolean fadeIn() {
        for (int i = 0; i < 4; ++i) {
            ImageRenderer.queueImage(9, 22, TileMap.cameraX - 120 + 60 * i + MainCanvas.fadeInStep * 60, TileMap.cameraY + 80 * i, (byte)0, (byte)1, 10000);
            ImageRenderer.queueRect(TileMap.cameraX - 120 + 60 * i + MainCanvas.fadeInStep * 60 + 120, TileMap.cameraY + 80 * i, 480 - 80 * i, 80, true, (byte)0, 0, 10000);
        }
        if (++MainCanvas.fadeInStep > 4) {
            MainCanvas.fadeInStep = 5;
            MainCanvas.fadeOutStep = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Mirror of fadeIn: the black rectangle sits to the left of each band's sprite and trails it
     * as the bands move right. After five calls it pins fadeOutStep at 5 and zeroes fadeInStep.
     */
    public static boolean fadeOut() {
        for (int i = 0; i < 4; ++i) {
            ImageRenderer.queueImage(9, 22, TileMap.cameraX - 5 * 16 * i + MainCanvas.fadeOutStep * 60, TileMap.cameraY + 5 * 16 * i, (byte)0, (byte)0, 10000);
            ImageRenderer.queueRect(TileMap.cameraX - 5 * 16 * i + MainCanvas.fadeOutStep * 60 - 240 * 2, TileMap.cameraY + 80 * i, 240 * 2, 80, true, (byte)0, 0, 10000);
        }
        if (++MainCanvas.fadeOutStep > 4) {
            MainCanvas.fadeOutStep = 5;
            MainCanvas.fadeInStep = 0;
            return true;
        }
        return false;
    }
    
    private void fadeIntoBattle() {
        if (fadeIn()) {
            setState((byte)19);
            GameMain.battleScreen.setState((byte)0);
        }
    }
    
    /**
     * With cellSize 15 there are 240 / 15 + 1 = 17 columns, and n = 60 / 20 = 3. The wipe draws
     * while wipeStep is at most 17 + 15 / 3 = 22, so for 23 frames, then resets and returns true.
     * Columns not yet reached are solid; a reached column starts 12 px wide and moves right 3 px
     * and loses 3 px per frame. For example, column 0 at step 2 is at x 6 and 6 px wide.
     */
    static boolean drawWipe() {
        final byte b = (byte)(240 / MainCanvas.cellSize + 1);
        final int n = 10 * 6 / 20;
        if (MainCanvas.wipeStep <= b + MainCanvas.cellSize / n) {
            for (int i = 0; i < b; ++i) {
                if (MainCanvas.wipeStep >= i) {
                    ImageRenderer.queueRect(TileMap.cameraX + n * (MainCanvas.wipeStep - i) + i * MainCanvas.cellSize, TileMap.cameraY, Math.max(0, 12 - n * (MainCanvas.wipeStep - i)), 320, true, (byte)0, 0, 9999);
                }
                else {
                    ImageRenderer.queueRect(TileMap.cameraX + i * MainCanvas.cellSize, TileMap.cameraY, MainCanvas.cellSize, 320, true, (byte)0, 0, 9999);
                }
            }
            ++MainCanvas.wipeStep;
            return false;
        }
        MainCanvas.wipeStep = 0;
        return true;
    }
    
    private void updateWipe() {
        if (drawWipe()) {
            setState((byte)15);
        }
    }
    
    private void drawBattleTransition(final Graphics graphics) {
        // For frames 0 to 8, each 30 px cell gets a black square 4 px wider per frame, placed 2 px
        // further up and left per frame, so it stays centred on the cell. At frame 8 the 32 px
        // squares cover their cells, and the next frame fills the whole screen and picks the next
        // state.
        if (MainCanvas.frameTick <= 10 * 4 / 5) {
            final int n = MainCanvas.cellSize * 2;
            for (int i = 0; i < 320 / n + 1; ++i) {
                for (int j = 0; j < 240 / n + 1; ++j) {
                    ImageRenderer.queueRect(TileMap.cameraX + j * n + n / 2 - MainCanvas.frameTick * 10 * 6 / 30, TileMap.cameraY + i * n + n / 2 - MainCanvas.frameTick * 10 * 6 / 30, MainCanvas.frameTick * 4, MainCanvas.frameTick * 4, true, (byte)0, 0, 20000);
                }
            }
        }
        else {
            ImageRenderer.queueRect(TileMap.cameraX, TileMap.cameraY, 240, 320, true, (byte)0, 0, 20000);
            if (GameMain.inCutscene) {
                setState((byte)16);
            }
            else if (GameMain.inCombat) {
                if (BattleScreen.autoBattle) {
                    GameMain.resetRoles(GameMain.activeRoleIndices);
                    setState((byte)23);
                    GameMain.scheduleScene((byte)8);
                }
                else if (BattleScreen.battleOutcome == 0) {
                    // If an SMS of the first kind has been sent, the active roles are revived in
                    // place and battle state 19 resumes. The early return skips the frameTick
                    // increment. Otherwise the payment point is selected and the state stays 14,
                    // so this check repeats every frame.
                    if (SmsPayment.sentCounts[0] != 0) {
                        for (byte b = 0; b < GameMain.activeRoleIndices.length; ++b) {
                            GameMain.roles[GameMain.activeRoleIndices[b]].resetBattleState();
                            GameMain.roles[GameMain.activeRoleIndices[b]].status = 0;
                        }
                        BattleScreen.battleOutcome = -1;
                        BattleScreen.frozen = true;
                        BattleScreen.state = 1;
                        showMessages(new String[] { "\u611f\u53d7\u5230\u795e\u79d8\u529b\u91cf", "\u4e3b\u89d2\u590d\u6d3b\u4e86" });
                        setState((byte)19);
                        return;
                    }
                    MainCanvas.instance.cache.selectPayPoint(5);
                }
                else {
                    GameMain.reviveRoles(GameMain.activeRoleIndices);
                    setState((byte)23);
                    GameMain.scheduleScene((byte)8);
                }
            }
            else {
                setState((byte)1);
                GameMain.scheduleScene((byte)6);
            }
        }
        ++MainCanvas.frameTick;
    }
    
    /**
     * Draws directly and at once, so anything queued in the same frame is drawn over it when the
     * queue is flushed.
     */
    public void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }
    
    public void clearScreen() {
        GameMain.queueScreenFill(0, 0);
    }
    
    /**
     * Either label may be null to leave that side empty; both sit 2 px above the bottom edge, one
     * at the left side and one at the right.
     */
    public void drawSoftKeys(final String s, final String s2, final int n) {
        if (s != null) {
            ImageRenderer.queueText(s, TileMap.cameraX + 2, TileMap.cameraY + 320 - 2, (byte)2, 16775337, n);
        }
        if (s2 != null) {
            ImageRenderer.queueText(s2, TileMap.cameraX + 240 - 2, TileMap.cameraY + 320 - 2, (byte)8, 16775337, n);
        }
    }
    
    /**
     * Returns ceil(length / n) pieces, the last one shorter. For example, 13 characters with n =
     * 10 give pieces of 10 and 3 characters; an empty string gives an empty array.
     */
    public static String[] splitText(final String s, final int n) {
        final String[] array = new String[(byte)((s.length() + n - 1) / n)];
        for (int i = 0; i < array.length; ++i) {
            array[i] = s.substring(i * n, Math.min(i * n + n, s.length()));
        }
        return array;
    }
    
    /**
     * Only the one overlay chosen by dialogType is drawn per frame; type 0 and unknown types draw
     * nothing.
     */
    private void drawDialog() {
        switch (MainCanvas.dialogType) {
            case 1: {
                this.drawMessageBox(TileMap.cameraX, TileMap.cameraY, 12000);
                break;
            }
            case 2: {
                drawSpeech(TileMap.cameraX, TileMap.cameraY, 11000);
                break;
            }
            case 3: {
                this.drawScrollingText(TileMap.cameraX, TileMap.cameraY, 11000);
                break;
            }
            case 4: {
                this.drawOptionsMenu(TileMap.cameraX, TileMap.cameraY, 11000);
                break;
            }
            case 5: {
                this.drawBusyLabel(TileMap.cameraX, TileMap.cameraY, 11000);
                break;
            }
            case 6: {
                TutorialScript.drawStep(TileMap.cameraX, TileMap.cameraY, 11000);
                break;
            }
        }
    }
    
    /**
     * Returns true, consuming the key, for every overlay except type 0 and the tutorial
     * pass-through cases. Type 5 has no branch and so blocks all keys. A message box consumes keys
     * too, but only a key during the hold step starts its slide-out.
     */
    private boolean handleDialogKey(final int n) {
        switch (MainCanvas.dialogType) {
            case 0: {
                return false;
            }
            case 1: {
                if (MainCanvas.dialogStep == 3) {
                    MainCanvas.dialogStep = 4;
                    break;
                }
                break;
            }
            case 2: {
                this.handleSpeechKey(n);
                break;
            }
            case 3: {
                this.handleScrollKey(n);
                break;
            }
            case 4: {
                this.handleOptionsKey(n);
                break;
            }
            case 6: {
                // Tutorial steps whose first value is 2 let keys through while simulatedKey is
                // set; steps whose first value is 6 let only the listed direction, fire, left soft
                // and 5 codes through. Anything else goes to TutorialScript.onKey if its text is
                // active.
                if (TutorialScript.steps[TutorialScript.stepIndex][0] == 2 && MainCanvas.simulatedKey != -1) {
                    return false;
                }
                if (TutorialScript.steps[TutorialScript.stepIndex][0] == 6) {
                    final int[] array = { -1, -2, -3, -4, -6, 53, -5 };
                    for (int i = 0; i < array.length; ++i) {
                        if (n == array[i]) {
                            return false;
                        }
                    }
                }
                if (TutorialScript.textActive) {
                    TutorialScript.onKey(n);
                    break;
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Replaces any message already on screen and restarts the slide-in. An active tutorial (type
     * 6) is not replaced, so the new lines are parsed but not shown until dialogType becomes 1.
     */
    public static void showMessages(final String[] array) {
        MainCanvas.dialogStep = 0;
        final int length = array.length;
        MainCanvas.messageLines = new char[length][2][];
        for (int i = 0; i < length; ++i) {
            GameUi.parseColoredText(array[i], MainCanvas.messageLines[i]);
        }
        if (MainCanvas.dialogType != 6) {
            MainCanvas.dialogType = 1;
        }
    }
    
    /**
     * Several messages give one line each, wrapped at 99 characters; a single message is wrapped
     * at 11 characters. Example: one 25-character message gives 3 lines, height 4 + 66 = 70, and a
     * 76 px panel at y 123. Each frame advances dialogStep except step 3, and reaching step 8
     * closes the box.
     */
    public void drawMessageBox(final int n, final int n2, final int n3) {
        if (MainCanvas.messageLines == null) {
            return;
        }
        int length = MainCanvas.messageLines.length;
        if (length == 1) {
            length = (MainCanvas.messageLines[0][0].length + 11 - 1) / 11;
        }
        final int n4 = 4 + 22 * length;
        final int n5 = n;
        final int n6 = n2 + 160;
        ImageRenderer.queuePanel(11, 27, n5 + this.dialogOffsets[MainCanvas.dialogStep], n6 - n4 / 2 - 2, 240, n4 + 3 * 2, true, n3);
        final int n7 = n5 + 120 + this.dialogOffsets[MainCanvas.dialogStep];
        final int n8 = n6 - n4 / 2 + 13 - MainCanvas.fontHeight / 2;
        for (int i = 0; i < MainCanvas.messageLines.length; ++i) {
            ImageRenderer.queueCharRow(MainCanvas.messageLines[i], n7, n8 + MainCanvas.fontHeight * i + 1, MainCanvas.charWidth, MainCanvas.fontHeight, (MainCanvas.messageLines.length == 1) ? 11 : 99, (byte)3, n3);
        }
        if (MainCanvas.dialogStep != 3) {
            ++MainCanvas.dialogStep;
        }
        if (MainCanvas.dialogStep == this.dialogOffsets.length) {
            MainCanvas.dialogType = 0;
        }
    }
    
    /**
     * The literal "null" clears the text without opening the overlay. With textMargin 60,
     * linesPerPage = 200 / 22 = 9. For 90 characters and lineWidth 13, scrollLimit = 90 / 9 × 13 =
     * 130 and scrollEnd = 260 + 220 + 50 = 530; the integer division comes first.
     */
    public static void showTextScroll(final String s, final int n) {
        if (s.equals("null")) {
            MainCanvas.scrollText = null;
            return;
        }
        MainCanvas.textMargin = n;
        MainCanvas.scrollOffset = 0;
        MainCanvas.scrollText = new char[2][];
        GameUi.parseColoredText(s, MainCanvas.scrollText);
        MainCanvas.scrollDone = false;
        MainCanvas.dialogType = 3;
        MainCanvas.linesPerPage = (byte)((320 - 2 * MainCanvas.textMargin) / 22);
        MainCanvas.scrollLimit = MainCanvas.scrollText[0].length;
        MainCanvas.scrollLimit /= MainCanvas.linesPerPage;
        MainCanvas.scrollLimit *= MainCanvas.lineWidth;
        MainCanvas.scrollLimit /= 1;
        MainCanvas.scrollEnd = 320 - MainCanvas.textMargin;
        MainCanvas.scrollEnd += MainCanvas.scrollText[0].length / MainCanvas.linesPerPage * 22;
        MainCanvas.scrollEnd += 50;
        MainCanvas.scrollEnd /= 1;
    }
    
    /**
     * The text is clipped to the band between the margins, and the clip is restored to the full
     * screen afterwards so later queued items are not cut. scrollOffset grows by 1 each frame and
     * by another 1 on even frames. Passing scrollLimit shows the skip label and allows the left
     * soft key to close; scrollEnd, checked on even frames only, closes the overlay on its own.
     */
    private void drawScrollingText(final int n, final int n2, final int n3) {
        if (MainCanvas.scrollText != null) {
            final int length = MainCanvas.scrollText.length;
            ImageRenderer.queueClip(n, n2 + MainCanvas.textMargin, 240, 320 - MainCanvas.textMargin * 2, n3);
            final int n4 = n + 20;
            MainCanvas.linesPerPage = (byte)((320 - 2 * MainCanvas.textMargin) / 22);
            ImageRenderer.queueCharColumns(MainCanvas.scrollText, n4 + MainCanvas.scrollOffset * 1, n2 + 320 - MainCanvas.textMargin - MainCanvas.linesPerPage * 22, MainCanvas.lineWidth + 20, 22, MainCanvas.linesPerPage, (byte)2, n3);
            ImageRenderer.queueClip(n, n2, 240, 320, n3);
            if (++MainCanvas.scrollOffset >= MainCanvas.scrollLimit) {
                MainCanvas.scrollDone = true;
            }
            if (GMIDlet.frameCount % 2 == 0 && ++MainCanvas.scrollOffset >= MainCanvas.scrollEnd) {
                MainCanvas.dialogType = 0;
            }
        }
        if (MainCanvas.scrollDone) {
            ImageRenderer.queueText("\u8df3\u8fc7", n + 6 * 2, n2 + 320 - 10 + MainCanvas.fontHeight / 2, (byte)2, 16777215, n3);
        }
    }
    
    private void drawScrollingTextAlt(final int n, final int n2, final int n3) {
        if (MainCanvas.scrollText != null) {
            final int length = MainCanvas.scrollText.length;
            ImageRenderer.queueClip(n, n2 + MainCanvas.textMargin, 240, 320 - MainCanvas.textMargin * 2, n3);
            final int n4 = n + 20;
            MainCanvas.linesPerPage = (byte)(200 / MainCanvas.lineWidth);
            ImageRenderer.queueCharRow(MainCanvas.scrollText, n4, n2 + 320 - MainCanvas.textMargin - MainCanvas.scrollOffset * 1 + 5, MainCanvas.lineWidth, 22, MainCanvas.linesPerPage, (byte)2, n3);
            ImageRenderer.queueClip(n, n2, 240, 320, n3);
            if (++MainCanvas.scrollOffset >= MainCanvas.scrollLimit) {
                MainCanvas.scrollDone = true;
            }
            if (GMIDlet.frameCount % 2 == 0 && ++MainCanvas.scrollOffset >= MainCanvas.scrollEnd) {
                MainCanvas.dialogType = 0;
            }
        }
        if (MainCanvas.scrollDone) {
            ImageRenderer.queueText("\u8df3\u8fc7", n + 6 * 2, n2 + 320 - 10 + MainCanvas.fontHeight / 2, (byte)2, 16777215, n3);
        }
    }
    
    /**
     * Only the left soft key acts, and only after scrollDone; until then the overlay consumes
     * every key.
     */
    void handleScrollKey(final int n) {
        switch (n) {
            case -6: {
                if (MainCanvas.scrollDone) {
                    MainCanvas.dialogType = 0;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * speechText is the two-slot array made in the static block, refilled here. The reveal
     * counters restart at 0, so the text types out from the first character.
     */
    public static void showSpeech(final int portraitIndex, final int portraitSide, final int portraitFrame, final String titleText, final String text, final boolean b, final boolean b2) {
        MainCanvas.portraitIndex = portraitIndex;
        MainCanvas.portraitSide = portraitSide;
        MainCanvas.portraitFrame = portraitFrame;
        MainCanvas.speechPageStart = 0;
        MainCanvas.speechRevealEnd = 0;
        MainCanvas.titleText = titleText;
        if (!MainCanvas.titleText.equals("null")) {
            MainCanvas.titleText = MainCanvas.titleText;
        }
        GameUi.parseColoredText(text, MainCanvas.speechText);
        MainCanvas.dialogType = 2;
    }
    
    /**
     * Typewriter pages of charsPerLine × speechLinesPerPage characters (24 by default). Example
     * with 30 characters: one character per frame up to 24, then a key starts the next page at 24,
     * characters 25 to 30 appear, and another key closes the overlay. A key mid-page shows the
     * rest of that page at once.
     */
    public static void drawSpeech(final int n, final int n2, final int n3) {
        final int length = MainCanvas.speechText[0].length;
        if (MainCanvas.speechAdvanceRequested) {
            MainCanvas.speechAdvanceRequested = false;
            if (MainCanvas.speechRevealEnd >= length) {
                MainCanvas.dialogType = 0;
                return;
            }
            if (MainCanvas.speechRevealEnd < MainCanvas.speechPageStart + MainCanvas.charsPerLine * MainCanvas.speechLinesPerPage) {
                MainCanvas.speechRevealEnd = Math.min(MainCanvas.speechPageStart + MainCanvas.charsPerLine * MainCanvas.speechLinesPerPage, length);
            }
            else {
                MainCanvas.speechPageStart = MainCanvas.speechRevealEnd;
            }
        }
        drawPortrait(n, n2, n3);
        drawTextPanel(n, n2 + 320, n3);
        drawListTitle(n, n2 + 320 - 37 * 2, n3);
        ImageRenderer.queueCharRowOffset(MainCanvas.speechText, n + (230 - MainCanvas.charsPerLine * MainCanvas.charWidth) / 2, n2 + 320 - 23 * 2, MainCanvas.charWidth, 20, MainCanvas.speechPageStart, MainCanvas.speechRevealEnd, MainCanvas.charsPerLine, (byte)0, n3);
        if (MainCanvas.speechRevealEnd < Math.min(MainCanvas.speechPageStart + MainCanvas.charsPerLine * MainCanvas.speechLinesPerPage, length)) {
            ++MainCanvas.speechRevealEnd;
        }
    }
    
    /**
     * Only fire (-5, which includes key 5 after normalizeKey) requests an advance; drawSpeech acts
     * on it next frame.
     */
    void handleSpeechKey(final int n) {
        switch (n) {
            case -5: {
                MainCanvas.speechAdvanceRequested = true;
                break;
            }
        }
    }
    
    /**
     * With the portrait on side 0, the name plate moves to x + 126 and its image is flipped. The
     * name is centred on x 56 of the plate and shifted 10 px left or right by side. A title of
     * "null" hides the plate.
     */
    private static void drawListTitle(int n, final int n2, final int n3) {
        if (MainCanvas.portraitSide == 0) {
            n = n + 240 - 114;
        }
        if (!MainCanvas.titleText.equals("null")) {
            ImageRenderer.queueImage(11, 51, n, n2, (byte)0, (MainCanvas.portraitSide == 0) ? (byte)1 : (byte)0, n3);
            final int n4 = MainCanvas.titleText.length() * MainCanvas.charWidth;
            final int n5 = MainCanvas.fontHeight;
            int n6;
            if (MainCanvas.portraitSide == 0) {
                n6 = 56 - n4 / 2 - 10;
            }
            else {
                n6 = 56 - n4 / 2 + 10;
            }
            ImageRenderer.queueOutlinedText(MainCanvas.titleText, n + n6, n2 + 4 + (18 - MainCanvas.fontHeight) / 2, (byte)0, 3091200, 16777215, n3 + 1);
        }
    }
    
    /**
     * No portrait is drawn for a negative index or when the head image is not loaded. Side 0 draws
     * at the left edge flipped; any other side draws at x + 240 with the other anchor.
     */
    private static void drawPortrait(final int n, final int n2, final int n3) {
        if (MainCanvas.portraitIndex >= 0) {
            if (ImageRenderer.getImage(5, MainCanvas.portraitIndex) == null) {
                return;
            }
            final boolean b = MainCanvas.portraitSide == 0;
            ImageRenderer.queueByteSpriteParts(5, MainCanvas.portraitIndex, PakLoader.headFrames[MainCanvas.portraitIndex], PakLoader.headClips[MainCanvas.portraitIndex], n + ((MainCanvas.portraitSide == 0) ? 0 : 240), n2 + 320 - 45, MainCanvas.portraitFrame, b, (MainCanvas.portraitSide == 0) ? (byte)2 : (byte)8, n3);
        }
    }
    
    /**
     * n2 is the panel's bottom edge; callers pass camera y + 320, so the 52 px panel sits at the
     * bottom of the screen.
     */
    static void drawTextPanel(final int n, final int n2, final int n3) {
        ImageRenderer.queuePanel(11, 27, n, n2 - 52, 240, 52, true, n3);
    }
    
    /**
     * Opens an option menu with the first item selected; the result is read from optionIndex once
     * dialogType returns to 0.
     */
    static void showOptions(final String optionTitle, final String[] optionItems, final boolean optionCancelable) {
        MainCanvas.optionTitle = optionTitle;
        MainCanvas.optionItems = optionItems;
        MainCanvas.optionIndex = 0;
        MainCanvas.optionCancelable = optionCancelable;
        MainCanvas.dialogType = 4;
    }
    
    /**
     * The panel is 7 characters plus 4 px wide and one font line per item plus 4 px tall, centred
     * on screen. For example, 3 items with a 16 px font and 12 px characters give 88 × 52 at (76,
     * 134). The highlight colour cycles every frame through four values.
     */
    public void drawOptionsMenu(final int n, final int n2, final int n3) {
        final int n4 = 7 * MainCanvas.charWidth + 2 * 2;
        final int n5 = MainCanvas.optionItems.length * MainCanvas.fontHeight + 2 * 2;
        final int n6 = n + (240 - n4) / 2;
        final int n7 = n2 + (320 - n5) / 2;
        ImageRenderer.queuePanel(11, 27, n6, n7, n4, n5, true, n3);
        final int[] array = { 5453607, 6833457, 8147514, 6833457 };
        ImageRenderer.queueRect(n6 + 3, n7 + 3 + MainCanvas.optionIndex * MainCanvas.fontHeight, n4 - 3 * 2, (n5 - 3 - 4) / MainCanvas.optionItems.length, true, (byte)0, array[MainCanvas.globalTick % array.length], n3);
        for (int i = 0; i < MainCanvas.optionItems.length; ++i) {
            ImageRenderer.queueText(MainCanvas.optionItems[i], n6 + n4 / 2, n7 + 2 + MainCanvas.fontHeight / 2 + i * MainCanvas.fontHeight, (byte)4, (i == MainCanvas.optionIndex) ? 16777215 : 0, n3);
        }
        if (!MainCanvas.optionTitle.equals("null")) {
            drawTextPanel(n, n2 + 320, n3);
            GameUi.drawWrappedText(MainCanvas.optionTitle, n + 20 / 2, n2 + 320 - 46 + 4, 20, 0, n3, MainCanvas.charsPerLine, (byte)0);
        }
    }
    
    /**
     * Up and down clamp at the ends and do not wrap. Right soft cancels only when optionCancelable
     * is set, setting the index to -1; fire or left soft confirm and keep the index.
     */
    private void handleOptionsKey(final int n) {
        switch (n) {
            case -2: {
                MainCanvas.optionIndex = Math.min(MainCanvas.optionIndex + 1, MainCanvas.optionItems.length - 1);
                break;
            }
            case -1: {
                MainCanvas.optionIndex = Math.max(MainCanvas.optionIndex - 1, 0);
                break;
            }
            case -7: {
                if (MainCanvas.optionCancelable) {
                    MainCanvas.dialogType = 0;
                    MainCanvas.optionIndex = -1;
                    break;
                }
                break;
            }
            case -6:
            case -5: {
                MainCanvas.dialogType = 0;
                break;
            }
        }
    }
    
    /**
     * Opens the busy overlay, which consumes all keys while shown. Only value 0 sets a label and
     * schedules scene 12; any other value shows an empty panel.
     */
    static void showTeamChanged(final int n) {
        MainCanvas.dialogType = 5;
        MainCanvas.busyText = "";
        switch (n) {
            case 0: {
                MainCanvas.busyText = "\u961f\u4f0d\u53d8\u66f4\u4e2d";
                GameMain.scheduleScene((byte)12);
                break;
            }
        }
    }
    
    /**
     * 100 × 30 panel centred on screen with the label at its centre.
     */
    public void drawBusyLabel(final int n, final int n2, final int n3) {
        final int n4 = n + 120;
        final int n5 = n2 + 160;
        final int n6 = 50 * 2;
        final int n7 = 15 * 2;
        ImageRenderer.queuePanel(11, 27, n4 - n6 / 2, n5 - n7 / 2, n6, n7, true, n3);
        ImageRenderer.queueText(MainCanvas.busyText, n4, n5, (byte)4, 0, n3);
    }
    
    /**
     * Each case applies one reward, queues a message and returns to map state 7 or battle state
     * 19. Cases 2 and 8 continue the battle; case 2 also revives the party and unfreezes the
     * battle loop with battleOutcome -1. Levels are capped at 99, so 98 becomes 99.
     * SmsPayment.updatePaidCount runs for every value, including ones with no case.
     */
    static void applyReward(final int n) {
        switch (n) {
            case 0: {
                BattleScreen.expRate = 200;
                showMessages(new String[] { "\u4e24\u500d\u7ecf\u9a8c\u5f00\u653e" });
                setState((byte)7);
                break;
            }
            case 1: {
                BattleScreen.goldRate = 200;
                showMessages(new String[] { "\u4e24\u500d\u91d1\u94b1\u5f00\u653e" });
                setState((byte)7);
                break;
            }
            case 2: {
                for (byte b = 0; b < GameMain.activeRoleIndices.length; ++b) {
                    GameMain.roles[GameMain.activeRoleIndices[b]].resetBattleState();
                    GameMain.roles[GameMain.activeRoleIndices[b]].status = 0;
                }
                GameMain.money += 5000;
                showMessages(new String[] { "\u83b7\u5f975000\u6587" });
                BattleScreen.battleOutcome = -1;
                BattleScreen.frozen = true;
                BattleScreen.state = 1;
                setState((byte)19);
                break;
            }
            case 4: {
                showMessages(new String[] { "\u60a8\u5f00\u901a\u4e86\u795e\u517d\u529f\u80fd", "7\u53f7\u952e\u5f00\u542f/\u53d6\u6d88" });
                setState((byte)7);
                break;
            }
            case 5: {
                for (byte b = 0; b < GameMain.activeRoleIndices.length; ++b) {
                    GameMain.roles[GameMain.activeRoleIndices[b]].setLevel(Math.min(GameMain.roles[GameMain.activeRoleIndices[b]].level + 3, 99));
                }
                showMessages(new String[] { "\u7b49\u7ea7\u63d0\u53473\u7ea7", "\u8bf7\u5c3d\u5feb\u4fdd\u5b58" });
                setState((byte)7);
                break;
            }
            case 6: {
                GameMain.money += 20000;
                showMessages(new String[] { "\u83b7\u5f9720000\u6587", "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f" });
                setState((byte)7);
                break;
            }
            case 8: {
                GameMain.money += 5000;
                showMessages(new String[] { "\u83b7\u5f975000\u6587" });
                GameMain.battleScreen.useInstantKill();
                setState((byte)19);
                break;
            }
            case 10: {
                setState((byte)7);
                break;
            }
            case 40: {
                for (int i = 0; i < GameMain.roles.length; ++i) {
                    if (GameMain.roles[i] != null && GameMain.roles[i].side == 0) {
                        GameMain.roles[i].talentPoints += 5;
                    }
                }
                showMessages(new String[] { "\u6240\u6709\u89d2\u8272\u5df2\u83b7\u5f975\u70b9\u5929\u8d4b\u70b9", "\u8bf7\u5c3d\u5feb\u4fdd\u5b58" });
                setState((byte)7);
                break;
            }
        }
        SmsPayment.updatePaidCount();
    }
    
    /**
     * Values 0 and 5 return to prevState, and 6 does too unless that was state 24, which goes to
     * 14 instead. Value 2 revives the party and shows game over state 8, 8 resumes battle, 10
     * returns to the map, and any other value opens state 59.
     */
    static void handleResultChoice(final int n) {
        switch (n) {
            case 0: {
                setState(MainCanvas.prevState);
                break;
            }
            case 2: {
                GameMain.reviveRoles(GameMain.activeRoleIndices);
                setState((byte)8);
                break;
            }
            case 5: {
                setState(MainCanvas.prevState);
                break;
            }
            case 6: {
                if (MainCanvas.prevState == 24) {
                    setState((byte)14);
                    break;
                }
                setState(MainCanvas.prevState);
                break;
            }
            case 8: {
                GameMain.battleScreen.setState((byte)2);
                setState((byte)19);
                break;
            }
            case 10: {
                setState((byte)7);
                break;
            }
            default: {
                setState((byte)59);
                break;
            }
        }
    }
    
    /**
     * Positive states other than 9 and 99 are parked in pause state 9 by direct assignment, not
     * setState, so frameTick and prevState are kept for the resume. Splash, loading and title
     * states are not paused. Only state 99 resumes sound here; paused play resumes it in
     * handleBackKey.
     */
    public void showNotify() {
        if (MainCanvas.state > 0 && MainCanvas.state != 9 && MainCanvas.state != 99) {
            this.savedState = MainCanvas.state;
            MainCanvas.state = 9;
        }
        if (MainCanvas.state == 99) {
            SoundPlayer.resume();
        }
        this.repaint();
    }
    
    public void hideNotify() {
        SoundPlayer.pause();
        this.repaint();
    }
    
    /**
     * Draws directly, not through the queue. The text blinks red on every third tick and is
     * anchored TOP|HCENTER (0x10|1).
     */
    void drawPause(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor((MainCanvas.globalTick % 3 == 0) ? 16711680 : 16777215);
        graphics.drawString("\u6682 \u505c", 120, 160, 0x10 | 1);
        graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de", 120, 160 + 20, 0x10 | 1);
    }
    
    /**
     * Only right soft or -11 leave the pause; the saved state is restored directly, so its
     * counters continue where they were.
     */
    void handleBackKey(final int n) {
        if (n == -7 || n == -11) {
            MainCanvas.state = this.savedState;
            SoundPlayer.resume();
            MainCanvas.softKeyPressed = false;
        }
    }
    
    /**
     * Edges count as inside. continue keeps checking the other rectangles, so a tap where two
     * overlap sends both keys.
     */
    public void pointerPressed(final int n, final int n2) {
        for (int i = 0; i < this.touchAreas.length; ++i) {
            if (n >= this.touchAreas[i][0] && n <= this.touchAreas[i][0] + this.touchAreas[i][2] && n2 >= this.touchAreas[i][1] && n2 <= this.touchAreas[i][1] + this.touchAreas[i][3]) {
                switch (i) {
                    case 0: {
                        this.keyPressed(51);
                        continue;
                    }
                    case 1: {
                        this.keyPressed(48);
                        continue;
                    }
                    case 2: {
                        this.keyPressed(-6);
                        continue;
                    }
                    case 3: {
                        this.keyPressed(-7);
                        continue;
                    }
                    case 4: {
                        this.keyPressed(35);
                        continue;
                    }
                }
            }
        }
    }
    
    static void noOp(final String s, final boolean b) {
    }
    
    public void initUploader() {
        this.uploader = new a.b.a.a_2(GMIDlet.instance, Display.getDisplay(GMIDlet.instance), this, this, this.getWidth(), this.getHeight(), -6, -7, 149, 83, "Z600");
    }
    
    /**
     * Only records the request; updateUpload does the work over later paints while uploadPending
     * stays true.
     */
    static void requestScoreUpload(final int uploadScore, final String uploadTag) {
        MainCanvas.uploadPending = true;
        MainCanvas.uploadScore = uploadScore;
        MainCanvas.uploadTag = uploadTag;
    }
    
    /**
     * Only event 3 is handled. A result of 0 stores the text from e.a() and sets status 1, and -1
     * sets status 2; other results leave the status unchanged.
     */
    public void a(final int n, final a.b.a.a.e e) {
        if (n == 3) {
            switch (e.if_()) {
                case 0: {
                    MainCanvas.uploadResult = e.a();
                    MainCanvas.uploadStatus = 1;
                    break;
                }
                case -1: {
                    MainCanvas.uploadStatus = 2;
                    break;
                }
            }
        }
    }
    
    /**
     * Runs each paint while an upload is pending. A score of 0 or less shows a message and
     * cancels. Otherwise the screen is covered and, while uploader.int_() is true, even steps do
     * work and odd steps wait. Status 0 advances a waiting step after 50 frames; status 1 or 2
     * advances at once. Both switches run in the same frame, so an action and an advance can
     * coincide.
     */
    void updateUpload() {
        if (!MainCanvas.uploadPending) {
            return;
        }
        if (MainCanvas.uploadScore <= 0) {
            showMessages(new String[] { "\u5f53\u524d\u672a\u83b7\u5f97\u4efb\u4f55\u79ef\u5206" });
            MainCanvas.uploadPending = false;
            return;
        }
        final String[] array = { "\u6b63\u5728\u4e0a\u4f20" };
        ImageRenderer.queueRect(TileMap.cameraX, TileMap.cameraY, 240, 320, true, (byte)0, 0, 20000);
        ImageRenderer.queueText(array[0], TileMap.cameraX + 120, TileMap.cameraY + 160, (byte)3, 16777215, 20000);
        if (this.uploader.int_()) {
            switch (this.uploadStep) {
                case 0: {
                    this.uploader.a(1001);
                    ++this.uploadStep;
                    break;
                }
                case 2: {
                    // A null from do_() sends the sequence back to step 0, which repeats the first
                    // request.
                    if (this.uploader.do_() == null) {
                        this.uploadStep = 0;
                        break;
                    }
                    ++this.uploadStep;
                    break;
                }
                case 4: {
                    this.uploader.a(1002);
                    break;
                }
                case 6: {
                    this.uploader.if_();
                    ++this.uploadStep;
                    break;
                }
                case 8: {
                    // Final step: submits the score and tag, then clears the request and resets
                    // the step and timer, and GameUi.uploadFinished is set.
                    this.uploader.a(MainCanvas.uploadScore, (this.uploader.if_() == null) ? "" : this.uploader.if_().if_, (this.uploader.if_() == null) ? 0 : this.uploader.if_().new_, 0, (MainCanvas.uploadScore == 0) ? "" : this.uploader.do_().new_, (MainCanvas.uploadScore == 0) ? "" : this.uploader.do_().a, MainCanvas.uploadTag);
                    MainCanvas.uploadScore = 0;
                    MainCanvas.uploadTag = null;
                    MainCanvas.uploadPending = false;
                    GameUi.uploadFinished = true;
                    this.uploadStep = 0;
                    this.uploadTimer = 0;
                    break;
                }
            }
            switch (MainCanvas.uploadStatus) {
                case 0: {
                    if (++this.uploadTimer >= 50) {
                        ++this.uploadStep;
                        this.uploadTimer = 0;
                        break;
                    }
                    break;
                }
                case 1:
                case 2: {
                    ++this.uploadStep;
                    this.uploadTimer = 0;
                    break;
                }
            }
        }
        else {
            this.uploader.a(1, 10);
            this.uploadStep = 0;
            MainCanvas.uploadPending = false;
        }
    }
    
    static {
        MainCanvas.frameTick = 0;
        MainCanvas.globalTick = 0;
        // With this false, no back buffer is created and paint uses the screen Graphics directly.
        MainCanvas.useBackBuffer = false;
        if (MainCanvas.useBackBuffer) {
            MainCanvas.backBuffer = Image.createImage(240, 320);
            MainCanvas.backGraphics = MainCanvas.backBuffer.getGraphics();
        }
        MainCanvas.keyHeldCode = -1;
        MainCanvas.softKeyPressed = false;
        MainCanvas.savedTitleCursor = 0;
        MainCanvas.tips = new String[] { "\u57ce\u5e02\u5546\u4eba\u51fa\u552e\u88c5\u5907", "\u6280\u80fd\u4fee\u70bc\u81f3\u5173\u91cd\u8981", "3\u952e\u8fdb\u5165\u5251\u51a2", "\u6218\u6597\u5546\u5e97\u4fbf\u6377\u975e\u51e1", "\u6709\u5bb3\u72b6\u6001\u9700\u7acb\u5373\u89e3\u9664", "\u5efa\u8bae\u5173\u95ed\u6e38\u620f\u97f3\u4e50", "7\u952e\u9a7e\u9a6d\u795e\u517d\u4e0d\u4f1a\u9047\u654c", "\u6ce8\u610f\u5b58\u6863\u51cf\u5c11\u635f\u5931", "\u6536\u96c6\u5251\u4e4b\u788e\u7247\u6709\u597d\u5904", "\u4f7f\u7528\u7834\u6307\u4ee4\u79d2\u6740\u4e00\u5207", "\u652f\u7ebf\u4efb\u52a1\u53ef\u83b7\u6781\u54c1\u88c5\u5907", "\u5404\u79cd\u4e39\u836f\u63d0\u5347\u5c5e\u6027", "\u66f4\u6362\u88c5\u5907\u53ef\u63d0\u5347\u5b9e\u529b" };
        MainCanvas.dotFrame = 0;
        MainCanvas.fadeInStep = 0;
        MainCanvas.fadeOutStep = 0;
        // 10 * 3 / 2 = 15 px columns for the wipe and 30 px cells for the battle transition.
        MainCanvas.cellSize = 10 * 3 / 2;
        MainCanvas.simulatedKey = -1;
        MainCanvas.linesPerPage = 8;
        // 5 * 2 / 10 is 1, so each scrolling-text column is one pixel wider than a character.
        lineWidth = (byte)(MainCanvas.charWidth + 5 * 2 / 10);
        // 50 * 6 / 5 = 60 px margin, leaving a 200 px band, or 9 lines of 22 px.
        MainCanvas.textMargin = 50 * 6 / 5;
        MainCanvas.charsPerLine = 12;
        MainCanvas.speechLinesPerPage = 2;
        // Two slots because GameUi.parseColoredText fills two arrays per text; showSpeech reuses
        // this array for every speech.
        MainCanvas.speechText = new char[2][];
        // Preset score and tag; nothing is sent until requestScoreUpload sets uploadPending, and
        // it also overwrites both values.
        MainCanvas.uploadScore = 10 * 4;
        MainCanvas.uploadTag = "1:\u5bcc\u7532\u5929\u4e0b";
    }
}
