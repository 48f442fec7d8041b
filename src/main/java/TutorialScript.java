/*
 * Drives a scripted tutorial. start selects a step table, and each drawStep call first runs
 * advanceStep, which interprets rows whose first value is a step code, then draws any highlight
 * box and the text page. Progress lives in static fields shared by these methods: waitTicks counts
 * calls before stepIndex advances. A negative count holds the script until a text page is
 * dismissed or, with waitingForTalent, until the active role has no talent points left. onKey only
 * flags a page scroll, which drawTextPage consumes on its next call.
 */
import javax.microedition.lcdui.Canvas;

public final class TutorialScript
{
    static final byte   CHARS_PER_LINE  = 10;
    static final byte   DEFAULT_STAGE   = 2;
    static int          pageStart;
    static int          revealEnd;
    static boolean      scrollRequested;
    static final byte   STEP_TARGET = 0;        // 指示菜单项
    static final byte   STEP_TEXT   = 1;        // 显示文字
    static final byte   STEP_KEY    = 2;        // 按键
    static final byte   STEP_HIGHLIGHT = 3;        // 动画指向
    static final byte   STEP_PRESS  = 4;        // 按键动画
    static final byte   STEP_WAIT   = 5;        // 等待几步
    static final byte   STEP_WAIT_TALENT    = 6;
    static final byte   STEP_OPEN_MENU  = 7;

    // 完整教学
    static short[][] defaultSteps = { { 5, 2 }, { 1, 0, 1 }, { 5, 2 }, { 7, 4 }, { 5, 2 }, { 1, 1, 1 }, { 5, 2 }, { 2, 4 }, { 5, 2 }, { 1, 2, 1 }, { 5, 2 }, { 2, 4 }, { 5, 2 }, { 1, 3, 1 }, { 5, 2 }, { 1, 4, 1 }, { 5, 5 }, { 1, 5, 1 }, { 6, 0 }, { 1, 6, 1 } };
    /**
     * Indexed by the second value of each STEP_TEXT row; each string goes to
     * GameUi.parseColoredText as written, '#' sequences included.
     */
    static String[] tutorialTexts = { "角色每2级会获得一个#B天赋点#A。", "在菜单中选择#B修炼#A可以强化各项天赋。", "选择角色后按#B确定#A进入该角色天赋。", "选择[烈阳术]技能按#B确定#A，即可提升该技能的等级。", "提升过的技能威力将大大增强，同时消耗的内力也会增加，请合理安排每一个天赋点。", "现在自己尝试一下升级[烈阳术]技能", "教学结束" };
    static boolean      running;
    static boolean      textActive;
    static short        stepTarget = -1;
    static short        stepTargetAlt = -1;
    static short        highlightX = -1, highlightY = -1, highlightWidth = -1, highlightHeight  = -1;     // 动画位置
    static short        pressCount = -1, pressCountAlt = -1;
    static short[][]    steps;

    static short        pageType; // 0 页面在上, 1 页面在下
    static int          stepIndex;
    static int          waitTicks;
    static int          progress;
    /**
     * Filled by GameUi.parseColoredText: row 0 holds the characters drawn, and row 1 holds the
     * code passed to ImageRenderer.colorForCode for each of them.
     */
    static char [][]    textLines = new char[2][];
    static final byte   DEFAULT_MODE = 0;

    final static void start( int tutorialId )
    {
        switch ( tutorialId )
        {
            case 0:
                MainCanvas.dialogType   = 6;
                initStep( DEFAULT_MODE );
                // Set after initStep cleared it; when this countdown reaches zero stepIndex
                // becomes 1, so the first row executed is row 1.
                waitTicks   = 10;
                break;
        }
    }

    static final void initStep( int mode )
    {
        running         = true;
        stepIndex       = 0;
        waitTicks       = 0;
        textActive      = false;
        stepTarget      = -1;
        stepTargetAlt   = -1;
        progress        = 0;
        pressCount      = -1;
        pressCountAlt   = -1;

        switch ( mode )
        {
            case DEFAULT_MODE:
                steps = defaultSteps;
                break;
        }
    }

    final static void drawStep( int absoluteX, int absoluteY, int baseZ )
    {
        advanceStep();

        if ( !running )
            return;

        // While a press animation is set, progress steps 0, 10, ..., 90 and wraps to 0, one step
        // per call.
        if ( pressCount != -1 && pressCountAlt != -1 )
        {
            progress += 10;
            if ( progress >= 100 )
                progress = 0;
        }

        // The box colour alternates every two frames: frameCount % 4 / 2 is 0 for counts 0 and 1,
        // and 1 for counts 2 and 3.
        if ( highlightX != -1 && highlightY != -1 )
            ImageRenderer.queueRect( absoluteX + highlightX, absoluteY + highlightY, highlightWidth, highlightHeight, false, ( byte )0, GMIDlet.frameCount % 4 / 2 == 0 ? 0x415702 : 0xbcff00, baseZ );

        if ( textActive )
            drawTextPage( TileMap.cameraX, TileMap.cameraY, baseZ );
    }


    static final void advanceStep()
    {
        if ( !running )
            return;

        if ( waitingForTalent )
        {
            // Only the first active role is checked; setting waitTicks to 1 lets the next call
            // count down and advance to the following row.
            if ( GameMain.roles[ GameMain.activeRoleIndices[ 0 ] ].talentPoints == 0 )
            {
                waitingForTalent    = false;
                waitTicks   = 1;
            }
        
            return;
        }

        // Positive counts tick down once per call and advance stepIndex on reaching zero, clearing
        // keyDone for the next key step. A negative count is left untouched, so the script holds
        // on the current row.
        if ( waitTicks != 0 )
        {
            if ( waitTicks > 0 )
                if ( --waitTicks == 0 )
                {
                    keyDone = false;
                    stepIndex++;
                }
            return;
        }

        // Past the last row the tutorial ends and MainCanvas.dialogType is reset to 0.
        if ( stepIndex >= steps.length )
        {
            MainCanvas.dialogType   = 0;
            running                 = false;
            return;
        }
        

        switch ( steps[ stepIndex ][ 0 ] )
        {
            case STEP_TEXT: // 有文字页面，需要等待
                textActive      = true;
                // -1 keeps the script on this row until drawTextPage dismisses the page and
                // advances stepIndex itself.
                waitTicks       = -1;
                pageStart     = 0;
                revealEnd      = 0;
                GameUi.parseColoredText( tutorialTexts[ steps[ stepIndex ][ 1 ] ], textLines );
                pageType = steps[ stepIndex ][ 2 ];
                break;

            case STEP_HIGHLIGHT: // 显示一个框指向位置
                highlightX         = steps[ stepIndex ][ 1 ];
                highlightY         = steps[ stepIndex ][ 2 ];
                highlightWidth         = steps[ stepIndex ][ 3 ];
                highlightHeight     = steps[ stepIndex ][ 4 ];
                // A highlight row needs five values. An all -1 position clears the box with a
                // one-call wait; otherwise the box stays for 10 calls before the next row.
                waitTicks       = ( highlightX == -1 && highlightY == -1 ) ? 1 : 10;
                break;

            case STEP_KEY: // 模拟一次按键，然后等待一帧
            {
                // The row's second value indexes this table, so key rows must use 0 to 6.
                int[] keyMap = { -1, -2, -3, -4, -6, -7, 48 };
                if ( !keyDone )
                {
                    // simulatedKey holds the code only during the keyPressed call and is reset to
                    // -1 right after it.
                    MainCanvas.simulatedKey = ( byte )keyMap[ steps[ stepIndex ][ 1 ] ];
                    MainCanvas.instance.keyPressed( keyMap[ steps[ stepIndex ][ 1 ] ] );
                    MainCanvas.simulatedKey = -1;
                    keyDone = true;
                }
                waitTicks = 1;
            }
            break;

            case STEP_PRESS: // 按键动画
                pressCount      = steps[ stepIndex ][ 1 ];
                pressCountAlt   = steps[ stepIndex ][ 2 ];
                waitTicks       = ( pressCount == -1 && pressCountAlt == -1 ) ? 1 : 10;
                break;

            case STEP_WAIT: // 等待显示页面
                // Example: {5, 2} sets 2, and the next two calls count it down and move on.
                waitTicks = steps[ stepIndex ][ 1 ];
                break;

            case STEP_TARGET: // 光标指向
                stepTarget      = steps[ stepIndex ][ 1 ];
                stepTargetAlt   = steps[ stepIndex ][ 2 ];
                waitTicks       = ( stepTarget == -1 && stepTargetAlt == -1 ) ? 1 : 10;
                break;

            case STEP_WAIT_TALENT: // 等待天赋点用完
                waitTicks   = -1;
                waitingForTalent    = true;
                break;

            case STEP_OPEN_MENU:
                // The scene change is scheduled through GameMain while the menu row is set
                // directly; the one-call wait then advances the script.
                GameMain.scheduleSceneThen( ( byte )9, ( byte )3 );
                GameUi.selectedRow      = 3;
                waitTicks               = 1;
                break;
        }
    }

    static boolean waitingForTalent = false;
    static boolean keyDone = false;
    static final void onKey( int key )
    {
        switch ( key )
        {
            case Canvas.KEY_NUM5:
            // Both KEY_NUM5 and code -5 request a scroll, but only while a page is shown; the flag
            // is handled on the next drawTextPage call.
            case -5:
                if ( textActive )
                    scrollRequested = true;
                break;
        }
    }

    private final static void drawTextPage( int absoluteX, int absoluteY, int z )
    {
        // Counts characters, not rows: a page holds 20 characters, shown as two rows of
        // CHARS_PER_LINE.
        final int lineCount = textLines[ 0 ].length;

        if ( scrollRequested )
        {
            scrollRequested = false;

            // Each press does one of three things. Example with 45 characters: a press while 7 are
            // shown reveals up to 20; the next press starts a new page at 20; a press once all 45
            // are shown ends the step and returns without drawing.
            if ( revealEnd >= lineCount )
            {
                waitTicks   = 0;
                textActive  = false;
                stepIndex++;
                return;
            }
            else if ( revealEnd < TutorialScript.pageStart + 20 )
            {
                revealEnd = Math.min( TutorialScript.pageStart + 20, lineCount );
            }
            else
                TutorialScript.pageStart = revealEnd;
        }

        final int x     = absoluteX;
        // pageType 0 places the panel 73 pixels below the camera origin, and pageType 1 places it
        // 320 below.
        final int y     = absoluteY + ( ( pageType == 0 ) ? 73 : 320 );
        MainCanvas.drawTextPanel( x, y, z );

        final int startX      = x + 6;
        final int startY      = y - 38 + MainCanvas.fontHeight / 2;
        ImageRenderer.queueOutlinedText( "教学", absoluteX + 5, absoluteY + 20, ( byte )2, 0x2f2b00, 0xffffff, z+1 );

        int i   = TutorialScript.pageStart;
        int j   = 0;

        // Draws rows of up to CHARS_PER_LINE characters, each spaced fontHeight across and 20
        // down; the do-while draws nothing when revealEnd equals pageStart.
        do
        {
            final int stop      = Math.min( i + CHARS_PER_LINE, revealEnd );

            // Characters equal to 'A' use anchor 0 and the colour for code 'A'; all others use
            // anchor 2 and their own code's colour.
            for ( int k = i; k < stop; k++ )
                if ( textLines[ 0 ][ k ] != 'A' )
                    ImageRenderer.queueText( "" + textLines[ 0 ][ k ], startX + ( k - i ) * MainCanvas.fontHeight, startY + 20 * j, ( byte )2, ImageRenderer.colorForCode( textLines[ 1 ][ k ] ), z );
                else
                    ImageRenderer.queueText( "" + textLines[ 0 ][ k ], startX + ( k - i ) * MainCanvas.fontHeight, startY + 20 * j, ( byte )0, ImageRenderer.colorForCode( 'A' ), z );

            i   = stop;
            j++;
        }
        while ( i < revealEnd );

        // Reveals one more character per call up to the page end, giving a typing effect that a
        // press can skip.
        if ( revealEnd < Math.min( TutorialScript.pageStart + 20, lineCount ) )
            revealEnd++;
    }
}
