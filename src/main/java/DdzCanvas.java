/*
 * Runs a three-player card game on one canvas as a state machine. Key presses enter through
 * handleKeyPress, which sends them to a handler for currentState; that handler changes the
 * DoudizhuAi model and asks for the next state through setNextState. paintScreen draws whatever
 * currentState shows, and updateStatus rewrites the status-bar text each frame. A requested state
 * waits in pendingState until enterPendingState copies it into currentState and resets the hint
 * timers, so input and drawing keep using the old state until then. The human's hand is kept both
 * as 20 encoded slots (zero empty, negative selected) and as 54-bit masks per player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DdzCanvas extends BaseCanvas {
    /**
     * Row 0 is replaced by the imgPeopleOnCard array from loadCardImages, and rows 1 and 2 by the
     * images splitImage cuts from players 1 and 2's pictures. A row's real length therefore comes
     * from those sources, not from the 9 given here.
     */
    Image[][] imgCards = new Image[4][9];
    static String menuCap[] = {
        "\u8001\u5343\u624B", "\u679C  \u76D8", "\u732A  \u5934"};

    /**
     * Row index into ptHand and ptPlay, chosen from the screen size in the constructor; both
     * tables have five rows, so it must stay within 0 to 4.
     */
    public static int screenLevel = 0;
    /**
     * Horizontal pixel distance between adjacent drawn cards; every card-drawing loop adds it
     * after each card, and the constructor resets it per screen width.
     */
    public static int cardStep = 10;
    public static final byte stateChoose = 4;
    public static final byte stateScore = 9;
    public static final byte stateDeal = 12;//发牌
    public static final byte stateBid = 13;//叫分
    public static final byte statePlay = 14;//游戏主状态
    public static final byte stateColor = 15;
    public static final byte stateSettle = 16;//确定地主
    public static final byte stateAbout = 19;
    public static final byte stateConfirm = 20;
    public static final byte stateQuit = 21;
    public static final byte stateOver = 22;
    public static final byte stateMenu = 23;
    public static final byte stateStart = 27;
    public static final byte stateEnd = 28;
    public static final byte stateResult = 7;
    public static final int stateHelp = 0x02;
    public static final int stateMenuSub = 0x01;
    public static final int keyLeft = 0;
    public static final int keyRight = 3;
    public static final int keyDown = 5;
    public static final int keyUp = 6;
    /**
     * Meaning depends on the state: the reveal index while dealing, a key-press count in
     * stateColor, and the before- or after-turn tick counter in statePlay.
     */
    private int stepCounter;//回合步骤
    private DoudizhuAi ai;//游戏数据模型
    /**
     * Cycles 0, 1, 2 through nextPlayer; it indexes ptHand, ptPlay, hands, lastPlayed and the
     * count arrays.
     */
    private byte currentPlayer;//当前出牌的玩家, 0 = 自己
    private boolean mustFollowError;//所选的牌不能出
    private boolean passError;
    /**
     * Used by handlePlayKey directly as an index into encodedHand. drawCursor wraps it into 0 to
     * remainingCards[0] - 1 on each paint, so it can leave that range for at most one key press.
     */
    private int handCursor; //current selected card
    private String statusText;//状态栏文字
    public static Font smallFont;
    public int currentState;
    /**
     * -1 means no pending change; enterPendingState returns at once while it is negative.
     */
    public int pendingState;//用于状态切换的临时变量
    /**
     * Frames left before the next hint replaces the status text; showBidPrompt and showPlayHint
     * set it to 20 after each change and count it down first.
     */
    public int delayTicks; //提示文字的计时器
    public int hintStep;//用于显示单个文字的步骤
    public long frameCount;
    private int menuIndex;
    public int lastKey;
    private int returnState;//返回此状态
    public static Random random = new Random(
            System.currentTimeMillis());
    private Graphics screenGraphics;
    private ImageDigits numIcons;
    private ImageDigits miniCards;
    private ImageDigits smallTurnIcon;
    /**
     * Chooses which pair of frames of smallTurnIcon paintScreen shows next to the current player;
     * -1 hides the icon.
     */
    private int highlightIndex;
    /**
     * Counts down from 10 once per statePlay paint, so the icon shows for ten frames.
     */
    private int highlightTicks;
    /**
     * Top of the bottom soft-key frame; with bottomBarH it is two pixels taller than the font and
     * sits six pixels above the screen bottom.
     */
    private int bottomBarY;
    private int bottomBarH;
    public static final byte stateGreet = 20;
    public static final byte stateKeyed = 3;
    /**
     * While true, the score state draws the single summary page and ignores all keys except 5, 6
     * and 7.
     */
    boolean showingSummary;
    PackedResource paklib;
    private String[] mainMenu = {
        "\u7EE7\u7EED\u6E38\u620F", "\u6E38\u620F\u8BF4\u660E", "\u9000\u51FA\u6E38\u620F"};
    public static int SCREEN_X;
    public static int SCREEN_Y;
    Image imgTurn;
    Image imgCardBack;
    Image imgBoot;
    Image[] imgPeopleOnCard;
    private String helpContent[];//帮助文字
    private int helpOffs;
    private int helpOffsCount;
    private int helpCapCount;
    private int helpAll;
    /**
     * Score page index: 0 shows this round's deltas, 1 shows running totals. handleScoreKey moves
     * it forward, and enterPendingState sets it back to 0 when the score state is entered.
     */
    private int scoreOpt = 0;
    private int bottomRow;
    int lineHeightSmall;
    int iconOffsX;
    int iconOffsY;
    int iconSelected = 0;
    public int bestScore = 0;
    /**
     * Count of rounds with a positive score delta, tallied in handleScoreKey; coin counts the
     * negative ones, and their sum is the games-played count that selects rewardType.
     */
    public int stars = 0;
    public int coin = 0;
    public static boolean menuCheckIsWin = false;
    public int cardZoomBt = 5;
    public int cardZoomMid = 0;
    public int boardPicOffset = 0;
    public int timeMin = 60;
    public boolean inputLocked = false;
    Image imgStars;
    Image imgClock;
    int nCardLowOffset = 14;
    int nColHeight = 25;
    boolean bLowLight = false;
    boolean bShowOk = false;
    int bgIndex;
    int lastBgIndex;
    int effectIndex = -1;
    int effectFrame = 0;
    int bgAri;
    int dealCount;
    int deskLeft;
    int deskTop2;
    int[] hearts;
    int[] heartsy;
    PackedResource bgPak;
    long beginTime;
    long endTime;
    String score[];
    String scoreTxt[];
    String caption = "";
    /**
     * Avatar x positions, one row per screenLevel and one column per player 0 to 2; ptPlay gives
     * the matching y positions, and only the first three columns are read.
     */
    private static int[][] ptHand = {
        {49, 5, 93},
        {72, 5, 139},
        {104, 5, 203},
        {160, 5, 310},
        {49, 5, 93},};
    private static int[][] ptPlay = {
        {70, 5, 5},
        {120, 25, 25},
        {230, 30, 30},
        {230, 30, 30},
        {90, 5, 5},
    };
    long lastTick;
    int subMode;
    int cursor;
    long scoreTime = 0L;
    int rewardType = 0;
    int nextAiLvl = 0;

    /**
     * Normalizes SCREEN_Y into a few supported heights, then picks layout, screenLevel and
     * cardStep and loads the images. The height checks run in order, so 144 becomes 208 and passes
     * untouched through the later ranges, 140 becomes 149, and 190 becomes 204. Any resulting
     * height above 140 moves the five-pixel zoom offset from the bottom hand to the cursor.
     */
    public DdzCanvas() {
        SCREEN_X = BaseCanvas.SCREEN_X;
        SCREEN_Y = BaseCanvas.SCREEN_Y;
        if (SCREEN_Y == 144) {
            SCREEN_Y = 208;
        }
        if (SCREEN_Y >= 178 && SCREEN_Y <= 205) {
            SCREEN_Y = 204;
        }
        if (SCREEN_Y > 128 && SCREEN_Y < 150) {
            SCREEN_Y = 149;
        }
        if (SCREEN_Y < 128) {
            SCREEN_Y = 116;
        }
        if (SCREEN_Y > 250 && SCREEN_Y < 330) {
            SCREEN_Y = 320;
        }
        if (SCREEN_Y > 140) {
            cardZoomBt = 0;
            cardZoomMid = 5;
        }
        statusText = "";
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        // Line pitch for small text with three pixels of spacing, kept for layouts outside this
        // class's drawing code.
        lineHeightSmall = smallFont.getHeight() + 3;
        pendingState = -1;
        // Help lines per page: the height divided by the 11/10 line pitch, minus one spare line.
        // For example, a 12-pixel font gives a 13-pixel pitch, and 208 / 13 - 1 = 15 lines.
        helpCapCount = SCREEN_Y / (smallFont.getHeight() * 11 / 10) - 1;

        paklib = new PackedResource("/co_DDZ.pak", true);

        bottomBarY = SCREEN_Y - smallFont.getHeight() - 6;
        bottomBarH = smallFont.getHeight() + 4;
        currentState = -1;

        if (SCREEN_X == 176) {
            screenLevel = 1;
            cardStep = 10;
        }

        if (SCREEN_X == 240) {
            screenLevel = 2;
            cardStep = 13;
        }
        if (SCREEN_X == 320) {
            screenLevel = 3;
            cardStep = 16;
        }

        if (SCREEN_X == 128) {
            screenLevel = 0;
            cardStep = 7;
        }

        // Runs after the width checks but before the 208 check, so a 160-pixel-high screen gets
        // level 4 unless it is also 208 wide, which ends at level 3.
        if (SCREEN_Y == 160) {
            screenLevel = 4;
        }
        if (SCREEN_X == 208) {
            screenLevel = 3;
            cardStep = 12;
        }

        ai = new DoudizhuAi();
        imgCardBack = paklib.createImage("/cardBack.png");
        imgTurn = paklib.createImage("/adr.png");
        numIcons = new ImageDigits(paklib.createImage("/num.png"), 7, 10);
        smallTurnIcon = new ImageDigits(
                paklib.createImage("/brow.png"), 19, 19);
        // The card sheet's frame size differs by screen, and every card-drawing method addresses
        // frames through miniCards, so column and row numbers stay the same at any size.
        if (SCREEN_X != 128) {
            miniCards = new ImageDigits(paklib.createImage("/card.png"), 14,
                    25);
        } else {
            // the smallest screen takes its card sheet from the shared pack
            miniCards = new ImageDigits(GameScreen.sharedPak.createImage("/card.png"), 11,
                    17);
        }
        imgBoot = paklib.createImage("/adu.png");
        imgStars = paklib.createImage("/boss.png");
        loadCardImages();

        // Sits four font heights above the bottom edge.
        bottomRow = SCREEN_Y - 4 * smallFont.getHeight();
        // Seeds boardPicOffset from timeMin, which starts at 60.
        boardPicOffset = timeMin;
    }

    /**
     * Folds a random int into the inclusive range by remainder. For (1, 4) the span is 4, so a
     * draw of 7 gives 7 % 4 + 1 = 4; nextPlayer uses this range to pick the turn icon.
     */
    public static int randomInRange(int startInclusive, int endInclusive)
    {
        if (startInclusive == endInclusive) {
            return startInclusive;
        }
        return Math.abs(random.nextInt())
                % (endInclusive - startInclusive + 1) + startInclusive;
    }

    public static int nextRandomInt()
    {
        return random.nextInt();
    }

    /**
     * Called once per frame. It bumps frameCount and, for the deal, bid, play, stateColor and
     * score states, rebuilds statusText from the bids, total scores or the hint cycles below.
     */
    public void updateStatus()
    {
        frameCount++;
        switch (currentState) {
            case stateDeal:
                statusText = "\u53D1\u724C\u4E2D...";
                break;

            case stateBid:
                showBidPrompt();
                break;

            case statePlay:
                showPlayHint();
                break;

            case stateColor:
                statusText = "\u4E09\u5BB6\u7ED9\u5206:" + ai.bids[0] + " "
                        + ai.bids[1] + " " + ai.bids[2];
                break;

            case stateScore:
                statusText = "\u4E09\u5BB6\u5206\u6570:" + DoudizhuAi.scores[0] + " "
                        + DoudizhuAi.scores[1] + " " + DoudizhuAi.scores[2] + "\u4E0B\u4E00\u8F6E..";
                break;

            default:
                break;
        }
    }

    /**
     * Applies a request made by setNextState and resets the hint cycle, so status text restarts
     * from its first step in the new state. For the help state it wraps the help text to the
     * screen width and works out the page count.
     */
    public void enterPendingState()
    {
        if (pendingState < 0) {
            return;
        }
        currentState = pendingState;
        pendingState = -1;
        delayTicks = 0;
        hintStep = 0;
        switch (currentState) {
            case stateChoose:
                helpContent = GameScreen.wrapText(paklib.getString("/help.txt"), SCREEN_X - 20);
                helpAll = helpContent.length;
                // Rounds the page count up: 40 lines at 15 per page give 2 full pages plus a
                // remainder, so 3 pages.
                helpOffsCount = helpAll / helpCapCount;
                if (helpAll % helpCapCount != 0) {
                    helpOffsCount++;
                }
                helpOffs = 0;
                break;

            case stateScore:
                scoreOpt = 0;
                break;

            case stateAbout:
                menuIndex = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Only records the request; currentState changes later in enterPendingState. Entering the
     * score state clears showingSummary so the per-round table is shown first.
     */
    public void setNextState(int state)
    {
        pendingState = state;
        if (stateScore == state) {
            showingSummary = false;
        }
        if (stateBid == state) {
            System.gc();
        }
    }

    /**
     * Handles keys in the pause menu. Keys 1/50 and 2/56 move the selection with wrap-around, key
     * 7 resumes play, and a select key resumes play, opens help (which returns to play) or leaves
     * through awardCoins.
     */
    private void handleMenuKey(int key)
    {
        switch (key) {
            default:
                break;

            case 7:
                setNextState(statePlay);
                return;

            case 1:
            case 50:
                if (--menuIndex < 0) {
                    menuIndex = mainMenu.length - 1;
                }
                break;

            case 2:
            case 56:
                if (++menuIndex >= mainMenu.length) {
                    menuIndex = 0;
                }
                break;

            case 5:
            case 6:
            case 53:
                switch (menuIndex) {
                    case 0:
                        setNextState(statePlay);
                        return;

                    case 1:
                        returnState = statePlay;
                        setNextState(stateChoose);
                        return;

                    case 2:
                        awardCoins();
                        return;

                    default:
                        return;
                }
        }
    }

    public void handleKeyRelease(int keyCode)
    {
    }

    /**
     * Translates the raw key code and sends it to the handler for the current state; nothing
     * happens while inputLocked is set. Several states use any key as a signal to advance rather
     * than reading its value.
     */
    public void handleKeyPress(int keyCode)
    {
        if (inputLocked) {
            return;
        }
        int key = BaseCanvas.translateKey(keyCode);
        switch (currentState) {
            case stateChoose:
                handleHelpKey(key);
                break;

            // Any key leaves the result screen. The model is updated, and play starts with the
            // leader moving first and the turn counter at zero.
            case stateResult:
                ai.updateAfterPlay();
                setNextState(statePlay);
                currentPlayer = ai.leader;
                stepCounter = 0;
                break;

            case stateScore:
                // Once the summary page is up, only 7, 5 or 6 closes it, and the key is used up
                // without reaching handleScoreKey.
                if (showingSummary) {
                    if (key != 7 && key != 5 && key != 6) {
                        break;
                    }
                    showingSummary = false;
                    break;
                }
                handleScoreKey(key);
                break;

            // State 11 drops the model and the card sheet; any later state that paints cards or
            // reads ai would throw a NullPointerException.
            case 11:
                ai = null;
                miniCards = null;
                break;

            // Each key reveals one more card of the human's hand.
            case stateDeal:
                revealCards();
                break;

            case stateBid:
                // Keys 3/52 and 4/54 move over the four bid boxes with wrap-around. The boxes map
                // to bids 1, 2, 3 and 0 (pass), and the digit keys 0 to 3 choose directly. A bid
                // of 3 goes straight to settling; any other bid goes to stateColor first.
                switch (key) {
                    case 3:
                    case 52:
                        iconSelected--;
                        if (iconSelected < 0) {
                            iconSelected = 3;
                        }
                        break;

                    case 4:
                    case 54:
                        iconSelected++;
                        if (iconSelected > 3) {
                            iconSelected = 0;
                        }
                        break;

                    case 5:
                    case 53:
                        if (iconSelected == 0) {
                            ai.bids[0] = 1;
                            setNextState(stateColor);
                        } else if (iconSelected == 1) {
                            ai.bids[0] = 2;
                            setNextState(stateColor);
                        } else if (iconSelected == 2) {
                            ai.bids[0] = 3;
                            setNextState(stateSettle);
                        } else if (iconSelected == 3) {
                            ai.bids[0] = 0;
                            setNextState(stateColor);
                        }
                        break;

                    case 48:
                        //'0'
                        ai.bids[0] = 0;
                        setNextState(stateColor);
                        break;

                    case 49:
                        //'1'
                        ai.bids[0] = 1;
                        setNextState(stateColor);
                        break;

                    case 50:
                        //'2'
                        ai.bids[0] = 2;
                        setNextState(stateColor);
                        break;

                    case 51:
                        //'3'
                        ai.bids[0] = 3;
                        setNextState(stateSettle);
                        break;

                    default:
                        break;
                }
                break;

            case statePlay:
                handlePlayKey(key);
                break;

            // Stays here for ten key presses; on the eleventh it moves to settling and clears the
            // hint timers.
            case stateColor:
                if (stepCounter == 10) {
                    setNextState(stateSettle);
                    stepCounter = 0;
                    delayTicks = 0;
                    hintStep = 0;
                } else {
                    stepCounter++;
                }
                break;

            // If no leader has been set yet (for example, by an opponent's bid of 3 in
            // showBidPrompt), the model is asked to find one. If there is still none, the round
            // goes straight to scoring; otherwise it goes to the result screen.
            case stateSettle:
                if (ai.leader == -1) {
                    ai.findLeader();
                }
                if (ai.leader == -1) {
                    setNextState(stateScore);
                    stepCounter = 0;
                } else {
                    setNextState(stateResult);
                    stepCounter = 0;
                }
                break;

            case stateAbout:
                handleMenuKey(key);
                break;

            // Pass confirmation. Confirming shows the pass icon and makes stepCounter nonzero, so
            // handlePlayKey counts on to 12 and hands the turn over; key 7 returns to play and
            // keeps the turn.
            case stateQuit:
                switch (key) {
                    case 5:
                    case 6:
                    case 53:
                        setNextState(statePlay);
                        startDelay(0);
                        stepCounter++;
                        break;

                    case 7:
                        setNextState(statePlay);
                        break;

                    default:
                        break;
                }
                break;

            // After the reveal, any key starts bidding with freshly randomized bids.
            case stateOver:
                ai.randomizeBids();
                setNextState(stateBid);
                break;

            default:
                break;
        }
    }

    /**
     * Any failure while loading gives null instead of an exception.
     */
    public static Image loadImage(String name)
    {
        try {
            Image image = Image.createImage(name);
            return image;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Shows a width-by-height window of img at (x, y), taken from pixel offset (selCol, selRow)
     * inside the image. The image is shifted left and up by that offset and clipped, and
     * afterwards the clip goes back to the full screen.
     */
    public static void drawImageClipped( Graphics g, Image img,
            int x, int y, int selCol, int selRow, int width, int height)
    {
        int clipX = x;
        int clipY = y;
        int clipW = width;
        int clipH = height;

        int imgX = clipX - selCol;
        int imgY = clipY - selRow;

        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(img, imgX, imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_X, SCREEN_Y);
    }

    /**
     * Draws a filled panel with a dark outer border and a light inner border one pixel in; w and h
     * are the full outer size.
     */
    private void drawFrame( Graphics g, int x, int y, int w, int h)
    {
        g.setColor(12467123);
        g.fillRect(x, y, w, h);
        g.setColor(7806576);
        g.drawRect(x, y, w -1, h -1);
        g.setColor(15759590);
        g.drawRect(x + 1, y + 1, w - 3, h-3);
    }

    /**
     * Fills the screen with the panel colour and two borders, then leaves the colour set to yellow
     * for the text drawn next.
     */
    public void drawBackground( Graphics g)
    {
        g.setColor(12467123);
        g.fillRect(0, 0, SCREEN_X, SCREEN_Y);
        g.setColor(7806576);
        g.drawRect(1, 1, SCREEN_X - 3, SCREEN_Y - 3);
        g.setColor(15759590);
        g.drawRect(2, 2, SCREEN_X - 5, SCREEN_Y - 5);
        g.setColor(0xFFFF00);
    }

    /**
     * Records the effect type and restarts its frame count. Only type 0 prepares data: 20 random
     * positions with x in 0 to SCREEN_X - 41 and y in 0 to SCREEN_Y - 51.
     */
    public void spawnEffect( int type)
    {
        effectIndex = type;
        effectFrame = 0;
        switch (type) {

            case 0:
                this.hearts = new int[20];
                heartsy = new int[20];
                for (int i = 0; i < 20; i++) {
                    hearts[i] = (Math.abs(random.nextInt())
                            % (SCREEN_X - 40));
                    heartsy[i] = (Math.abs(random.nextInt())
                            % (SCREEN_Y - 50));
                }
                break;

            default:
                break;
        }

    }


    /**
     * Draws the current state. The first Graphics passed in is kept in screenGraphics.
     */
    public void paintScreen(Graphics g)
    {
        if (screenGraphics == null) {
            screenGraphics = g;
        }
        g.setFont(smallFont);
        switch (currentState) {
            case stateChoose:
                drawHelp(g);
                break;

            case stateScore:
                drawScoreScreen(g);
                break;

            case stateDeal:
                drawPlayerHeaders(g);
                drawBottomHand(g);
                drawStatusBar(g);
                break;

            case stateBid:
                drawPlayerHeaders(g);
                drawBottomHand(g);
                drawStatusBar(g);
                drawColorChoices(g);
                break;

            case statePlay:
                drawPlayerHeaders(g);
                // Places the leader marker beside the leader's avatar: above it for player 0, to
                // the right of it for player 1 and to the left of it for player 2.
                if (ai.leader == 0) {
                    g.drawImage(imgStars, ptHand[screenLevel][ai.leader]
                            + imgStars.getWidth() / 2, ptPlay[screenLevel][ai.leader]
                            - imgStars.getHeight(), 0);
                }
                if (ai.leader == 1) {
                    g.drawImage(imgStars, ptHand[screenLevel][ai.leader]
                            + imgCards[1][0].getHeight(), ptPlay[screenLevel][ai.leader],
                            0);
                }
                if (ai.leader == 2) {
                    g.drawImage(imgStars, ptHand[screenLevel][ai.leader]
                            - imgStars.getWidth(), ptPlay[screenLevel][ai.leader], 0);
                }
                drawBottomHand(g);
                drawAllPlayed(g);
                drawStatusBar(g);
                drawCursor(g);
                drawHandCards(g);
                // Animates the turn icon over ten paints. Frame highlightIndex * 2 shows while
                // ticks run 10 to 6, and the next frame while they run 5 to 1; for example, index
                // 2 shows frames 4 then 5.
                if (highlightIndex >= 0 && highlightTicks > 0) {
                    smallTurnIcon.drawFrame( g, ptHand[screenLevel][currentPlayer] + 5,
                            ptPlay[screenLevel][currentPlayer] - 7, highlightIndex * 2 + 
							(10 - highlightTicks)/5, 0);
                    highlightTicks--;
                }
                break;

            case stateColor:
                drawStatusBar(g);
                break;

            case stateAbout:
                drawPlayerHeaders(g);
                drawMenu(g);
                break;

            // Centers a prompt box 50 pixels from the top, sized to the text plus five pixels of
            // padding on each side, and draws the confirm and cancel soft keys under it.
            case stateQuit:
            {
                drawPlayerHeaders(g);
                String quitText = "\u8981\u8FC7\u724C\u5417\uff1F";
                int nw = smallFont.stringWidth(quitText) + 10;
                int nh = smallFont.getHeight() + 4;
                int nx = (SCREEN_X - nw) >> 1;
                int ny = 50;
                drawFrame(g, nx, ny, nw, nh);
                g.setColor(0xFFFF00);
                g.drawString(quitText, nx + 5, ny + 2, 0x14);
                drawFrame(g, 0, bottomBarY, SCREEN_X,
                        bottomBarH);

                drawSoftKeys(g, "\u786E\u5B9A", "\u53D6\u6D88", 0xFFFFFF);
            }
            break;

            case stateMenu:
                drawGameOver(g);
                break;

            default:
                break;
        }
    }

    /**
     * Draws the left label left-aligned and the right label right-aligned (anchors 20 and 24) on
     * the bottom line. The clip set here stays in force after the method returns.
     */
    private void drawSoftKeys( Graphics g, String left, String right, int color)
    {
        g.setColor(color);
        g.setClip(6, (SCREEN_Y - smallFont.getHeight() - 3),
                SCREEN_X, SCREEN_Y - smallFont.getHeight() - 3);
        g.drawString(left, 6, SCREEN_Y - smallFont.getHeight() - 3, 20);
        g.drawString(right, SCREEN_X - 6, SCREEN_Y - smallFont.getHeight() - 3, 24);
    }

    /**
     * Sizes the box to the third item's width plus ten pixels and centers it; items sit on an
     * 11/10 font-height pitch, and the selected one is yellow.
     */
    private void drawMenu(Graphics g)
    {
        int nCapMax = smallFont.stringWidth(mainMenu[2]) + 10;

        int total_height = smallFont.getHeight() * mainMenu.length + smallFont.getHeight() / 10 * (mainMenu.length - 1) + 6;

        int nx = (SCREEN_X - nCapMax) >> 1;
        int ny = (SCREEN_Y - total_height) >> 1;

        //-- draw menu frame
        g.setColor(12467123);
        g.fillRect(nx, ny, nCapMax, total_height);
        g.setColor(7806576);
        g.drawRect(nx + 1, ny + 1, nCapMax - 3, total_height - 3);
        g.setColor(15759590);
        g.drawRect(nx + 2, ny + 2, nCapMax - 5, total_height - 5);

        //-- draw items
        for (int i = 0; i < mainMenu.length; i++) {
            if (i == menuIndex) {
                g.setColor(0xFFFF00);
            } else {
                g.setColor(0xFFFFFF);
            }

            g.drawString(mainMenu[i], nx + 5, ny + 3 + (smallFont.getHeight() * 11 / 10)
                    * i, 20);
        }
    }

    /**
     * Shows one page of wrapped help lines and stops early on a short last page. The left arrow
     * appears when there is an earlier page and the right arrow when there is a later one.
     */
    private void drawHelp( Graphics g)
    {
        drawBackground(g);

        if (helpContent != null) {
            for (int i = 0; i < helpCapCount; i++) {
                int lno = helpOffs * helpCapCount;
                if ((lno + i) >= helpAll) {
                    break;
                }
                g.drawString(helpContent[lno + i], 5, 5
                        + i * (smallFont.getHeight() * 11 / 10), 0x14);
            }
        }
        if (helpOffs != 0) {
            drawImageAt(g, imgTurn, 0, 0, 2);
        }
        if (helpOffs != helpOffsCount - 1) {
            g.drawImage(imgTurn, SCREEN_X - imgTurn.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves one page back or forward and clamps to the first and last page; key 7 drops the text
     * and returns to returnState.
     */
    private void handleHelpKey( int key)
    {
        switch (key) {

            case 1:
            case 3:
            case 50:
            case 52:
                helpOffs--;
                if (helpOffs < 0) {
                    helpOffs = 0;
                }
                break;


            case 2:
            case 4:
            case 54:
            case 56:
                helpOffs++;
                if (helpOffs >= helpOffsCount) {
                    helpOffs = helpOffsCount - 1;
                }
                break;

            case 7:
                helpContent = null;
                setNextState(returnState);
                break;

            default:
                break;
        }
    }

    /**
     * While another player is bidding, three messages rotate, each held for 20 ticks. An opponent
     * bid of 3 ends bidding at once with that opponent as leader. On the human's turn only the
     * prompt is shown.
     */
    private void showBidPrompt()
    {
        if (ai.turn != 0) {
            if (delayTicks != 0) {
                delayTicks--;
                return;
            }
            hintStep++;
            switch (hintStep) {
                case 1:
                    if (ai.turn == 1) {
                        statusText = "下家给"+ai.bids[1]+"分";
                        if (ai.bids[1] == 3) {
                            setNextState(stateSettle);
                            ai.leader = 1;
                        }
                    }
                    break;

                case 2:
                    statusText = "上家给"+ai.bids[2]+"分";
                    if (ai.bids[2] == 3) {
                        setNextState(stateSettle);
                        ai.leader = 2;
                    }
                    break;

                case 3:
                    statusText = "请选择分数";
                    hintStep = 0;
                    break;

                default:
                    break;
            }
            delayTicks = 20;
        } else {
            statusText = "请选择分数";
        }
    }

    /**
     * On the human's turn, a refused play or pass message takes priority for 20 ticks and is
     * cleared once shown. After that the hint cycle runs, with five steps or six depending on
     * ai.hasNegativeCard(). On an opponent's turn a waiting message is shown and the cycle is
     * reset.
     */
    private void showPlayHint()
    {
        if (currentPlayer == 0) {
            if (delayTicks != 0) {
                delayTicks--;
                return;
            }
            if (mustFollowError) {
                statusText = "\u4E0D\u80FD\u51FA\u6B64\u724C";
                delayTicks = 20;
                hintStep = 0;
                mustFollowError = false;
                return;
            }

            if (passError) {
                statusText = "\u73B0\u5728\u4E0D\u80FDpass";
                delayTicks = 20;
                hintStep = 0;
                passError = false;
                return;
            }
            hintStep++;
            if (!ai.hasNegativeCard()) {
                switch (hintStep) {
                    case 1:
                        statusText = "\u8BE5\u4F60\u51FA\u724C\u4E86";
                        break;

                    case 2:
                        statusText = "5\u952E\u8FC7\u724C";
                        break;

                    case 3:
                        statusText = "2\u952E\u9009\u62E9\u724C";
                        break;


                    case 4:
                        statusText = "4/6\u952E\u79FB\u52A8";
                        break;

                    case 5:
                        statusText = "\u5DE6\u8F6F\u952E\u83DC\u5355";
                        hintStep = 0;
                        break;

                    default:
                        break;
                }
            } else {
                switch (hintStep) {
                    case 1:
                        statusText = "\u8BE5\u4F60\u51FA\u724C\u4E86";
                        break;

                    case 2:
                        statusText = "2\u952E\u9009\u62E9\u724C";
                        break;

                    case 3:
                        statusText = "8\u952E\u53D6\u6D88\u724C";
                        break;

                    case 4:
                        statusText = "4/6\u952E\u79FB\u52A8";
                        break;

                    case 5:
                        statusText = "5\u952E\u51FA\u724C";
                        break;

                    case 6:
                        statusText = "\u5DE6\u8F6F\u952E\u83DC\u5355";
                        hintStep = 0;
                        break;

                    default:
                        break;
                }
            }
            delayTicks = 20;
        } else {
            statusText = "\u8BF7\u7A0D\u5019...";
            delayTicks = 0;
            hintStep = 0;
        }
    }

    /**
     * Copies one card per call from previousHand into encodedHand, in the slot order given by
     * cardOrder. After all 20 slots are done, the next call moves to stateOver.
     */
    private void revealCards()
    {
        if (stepCounter <= 19) {
            ai.encodedHand[(ai.cardOrder[stepCounter])] = ai.previousHand[(ai.cardOrder[stepCounter])];
            stepCounter++;
        } else {
            setNextState(stateOver);
            stepCounter = 0;
        }
    }

    /**
     * Drives both the opponents' turns and the human's input, one call per key press. An opponent
     * plays on the first call, then ten calls count down before nextPlayer. After the human plays
     * or confirms a pass, eleven more calls pass before the turn moves on.
     */
    private void handlePlayKey( int key)
    {
        if (currentPlayer != 0) {
            if (stepCounter == 0) {
                ai.playTurn( currentPlayer);
                if (ai.lastPlayed[currentPlayer] == 0L) {
                    startDelay(0);
                }
                stepCounter = 10;
            } else {
                stepCounter--;
                if (stepCounter == 0) {
                    nextPlayer();
                }
            }
            return;
        }
        if (stepCounter != 0) {
            stepCounter++;
            if (stepCounter == 12) {
                nextPlayer();
                stepCounter = 0;
            }
            return;
        }
        // Clears the human's previous play, so a refused attempt leaves no stale mask behind.
        ai.lastPlayed[0] = 0L;
        switch (key) {
            default:
                break;

            case 1:
            case 50:
                // Select marks the card under the cursor by setting its high bit, which makes the
                // slot negative; deselect clears it again. Each one acts only if the card is not
                // already in that state.
                if (ai.encodedHand[handCursor] >= 0) {
                    ai.encodedHand[handCursor] = ai.setHighBit(ai.encodedHand[handCursor]);
                }
                break;

            case 2:
            case 56:
                if (ai.encodedHand[handCursor] < 0) {
                    ai.encodedHand[handCursor] = ai.clearHighBit(ai.encodedHand[handCursor]);
                }
                break;

            case 3:
            case 52:
                handCursor--;
                break;

            case 4:
            case 54:
                handCursor++;
                break;

            case 5:
            case 53:
                // The model rebuilds lastPlayed[0] from the selected slots; an empty mask means
                // nothing was selected, which is treated as a pass attempt.
                ai.decodeHand();

                if (ai.lastPlayed[0] != 0L) {
                    if (ai.canBeatLastPlayed()) {
                        // Empties the played slots before compactHand, so only unplayed cards
                        // remain.
                        for (int t = 0; t < 20; t++) {
                            if (ai.encodedHand[t] < 0) {
                                ai.encodedHand[t] = 0;
                            }
                        }
                        int[] played = new int[25];
                        int playedCount = 0;
                        // Collects the indices of the set bits of the play mask, 0 to 53, in
                        // ascending order. played has room for 25, so this assumes no play
                        // holds more than 25 cards.
                        for (int m = 0; m < 54; m++) {
                            if (((ai.lastPlayed[0] >> m) & 1L) == 1L) {
                                played[playedCount] = m;
                                playedCount++;
                            }
                        }

                        // four cards of one rank
                        if (playedCount == 4) {
                            // Four cards of one rank share index / 4; for example, indices 20, 21,
                            // 22 and 23 all give 5, which starts effect 0.
                            int sameRank = 0;
                            for (int k = 0; k < 4; k++) {
                                if (played[k] / 4 == played[0] / 4) {
                                    sameRank++;
                                }
                            }

                            if (sameRank == 4) {
                                spawnEffect(0);
                            }

                        }
                        if (playedCount > 8) {
                            spawnEffect(1);
                        }


                        ai.compactHand();
                        // Takes the played bits out of the human's mask, then recounts that mask
                        // and the play mask to refresh the card counts shown on screen.
                        ai.hands[0] -= ai.lastPlayed[0];
                        stepCounter++;
                        byte handCount = 0;
                        byte playCount = 0;
                        for (byte bb = 0; bb < 54; bb++) {
                            if (((ai.hands[currentPlayer] >> bb) & 1L) > 0L) {
                                handCount++;
                            }

                            if (((ai.lastPlayed[currentPlayer] >> bb) & 1L) > 0L) {
                                playCount++;
                            }
                        }
                        ai.remainingCards[0] = handCount;
                        ai.lastCounts[0] = playCount;
                    } else {
                        mustFollowError = true;
                        delayTicks = 0;
                        ai.lastPlayed[0] = 0L;
                    }
                } else {
                    // A leader still holding all 20 cards must lead and may not pass.
                    if (ai.leader == 0 && ai.remainingCards[0] == 20) {
                        passError = true;
                        delayTicks = 0;
                        ai.lastPlayed[0] = 0L;
                        return;
                    }
                    // Passing is also refused when ai.isOthersPassed() is true; otherwise the pass
                    // goes to the confirmation state.
                    if (ai.isOthersPassed()) {
                        passError = true;
                        delayTicks = 0;
                        ai.lastPlayed[0] = 0L;
                        return;
                    } else {
                        setNextState(stateQuit);
                    }
                }
                break;

            case 6:
                setNextState(stateAbout);
                break;
            case 7:
                // Key 7 ends the game only when the model's mode is 3.
                if (DoudizhuAi.mode == 3) {
                    setNextState(stateEnd);
                }
                break;

        }


    }

    /**
     * An empty mask for the player who just moved means that player has won: the round is scored
     * and the score state begins. Otherwise the turn moves to the next seat, and a random icon
     * from 1 to 4 is shown.
     */
    private void nextPlayer()
    {
        if (ai.hands[currentPlayer] <= 0L) {
            ai.scoreRound(currentPlayer);
            setNextState(stateScore);
            return;
        } else {
            currentPlayer++;
            currentPlayer %= 3;
            startDelay(randomInRange(1, 4));
            return;
        }
    }

    /**
     * Draws a bordered table with two nested rounded panels, inset 10 and 30 pixels.
     */
    private void drawBackdrop( Graphics g)
    {
        g.setColor(0xB5A56B);
        g.fillRect(0, 0, SCREEN_X, SCREEN_Y);
        g.setColor(0x844A8C);
        g.drawRect(0, 0, SCREEN_X, SCREEN_Y);
        g.drawRect(1, 1, SCREEN_X - 2, SCREEN_Y - 2);
        g.drawRect(2, 2, SCREEN_X - 4, SCREEN_Y - 4);
        g.setColor(0x8C7B5A);
        g.fillRoundRect(10, 10, SCREEN_X - 20,
                SCREEN_Y - 20, 150, 150);
        g.setColor(0x7B6B3A);
        g.fillRoundRect(30, 30, SCREEN_X - 60,
                SCREEN_Y - 60, 150, 150);
    }

    /**
     * Loads pictures for players 1 and 2 and splits each into imgCards rows; slot 0 of
     * imgPeopleOnCard stays null. Row 0 then points to the picture array itself, so imgCards[0][1]
     * is player 1's whole picture, and drawPlayerHeaders uses it for player 0.
     */
    private void loadCardImages()
    {
        imgPeopleOnCard = new Image[3];

        for (int t = 1; t < imgPeopleOnCard.length; t++) {
            imgPeopleOnCard[t] = loadImage("/b" + t + "0.png");
            int colW = imgPeopleOnCard[t].getWidth();
            int rowH = imgPeopleOnCard[t].getHeight();
            imgCards[t] = BaseCanvas.splitImage(imgPeopleOnCard[t],
                    colW, rowH);

        }

        imgCards[0] = imgPeopleOnCard;
    }

    /**
     * Draws the table, each player's picture at its ptHand/ptPlay position and, for players 1 and
     * 2, a card back in the top corner with their remaining count as two digits.
     */
    private void drawPlayerHeaders( Graphics g)
    {
        drawBackdrop(g);
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                g.drawImage(imgCards[i][1], ptHand[screenLevel][i], ptPlay[screenLevel][i],
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(imgCards[i][0], ptHand[screenLevel][i], ptPlay[screenLevel][i],
                        Graphics.TOP | Graphics.LEFT);
            }
            if (i == 1) {
                g.drawImage(imgCardBack, 5, 9, Graphics.TOP | Graphics.LEFT);
                numIcons.drawNumber(g, ai.remainingCards[i - 0], 2, 10, 10, Graphics.TOP | Graphics.LEFT, true, -1);
            } else if (i == 2) {
                int tx = SCREEN_X - imgCards[i][0].getWidth() - 5;
                g.drawImage(imgCardBack, tx, 9, Graphics.TOP | Graphics.LEFT);
                numIcons.drawNumber(g, ai.remainingCards[i], 2, tx, 10, Graphics.TOP | Graphics.LEFT, true, -1);
            }
        }
    }

    /**
     * Lays out every card in ai.deck in one row from just left of center at the top; bits 52 and
     * 53 use the two frames in row 13.
     */
    private void drawHandCards( Graphics g)
    {
        int posX = SCREEN_X / 2 - 10;
        int posY = 6;
        for (int m = 0; m < 54; m++) {
            if (((ai.deck >> m) & 1L) > 0L) {
                if (m == 52) {
                    miniCards.drawFrame(  g, posX, posY, 1, 13);
                    posX += cardStep;
                } else if (m == 53) {
                    miniCards.drawFrame( g, posX, posY, 0, 13);
                    posX += cardStep;
                } else {
                    miniCards.drawFrame( g, posX, posY, m & 3, m / 4);
                    posX += cardStep;
                }
            }
        }
    }

    /**
     * Places the pointer above the card under the cursor and wraps the cursor first. Positions
     * above 16 are on the second row; for example, with 20 cards, cursor 18, step 10 and low
     * offset 14, x = SCREEN_X - 33 + 10 + 2.
     */
    private void drawCursor( Graphics g)
    {
        //draw cursor
        int offsetX = handCursor * cardStep + 2;
        int offsetY = SCREEN_Y - 26 + 5;
        if (handCursor >= ai.remainingCards[0]) {
            handCursor = 0;
        }
        if (handCursor < 0) {
            handCursor = ai.remainingCards[0] - 1;
        }
        if (handCursor > 16) {
            offsetX = SCREEN_X - (ai.remainingCards[0] - 17)
                    * (nCardLowOffset - 3) + (handCursor - 17) * cardStep + 2;
            offsetY -= nColHeight + 4;
        }

        g.drawImage(imgBoot, offsetX, offsetY - nColHeight - cardZoomMid,
                Graphics.TOP | Graphics.LEFT);


    }

    /**
     * Draws the human's hand near the bottom edge. When more than 17 slots hold cards, the extra
     * cards go on a right-aligned row above.
     */
    public void drawBottomHand(Graphics g)
    {
        int posX = 0;
        int posY = SCREEN_Y - nColHeight - 18;
        
        posY += cardZoomBt;
        int handCount = 0;
        int splitSlot = 0x0;
        // splitSlot ends as the last slot checked while the count is 17, so the first row gets
        // exactly 17 cards. With all 20 slots full it is 16, and slots 17 to 19 go on the upper
        // row, which starts at SCREEN_X - 33.
        for (int t = 0; t < 20; t++) {
            if (ai.encodedHand[t] != 0) {
                handCount++;
            }
            if (handCount == 17) {
                splitSlot = t;
            }
        }


        // more than 17 cards: the rest go on a second row
        if (handCount > 17) {
            drawHandRow(g, 0, splitSlot + 1, posX, posY);
            int posX2 = SCREEN_X - (handCount - 17) * (nCardLowOffset - 3);
            int posY2 = posY - nColHeight - 4;
            drawHandRow(g, splitSlot + 1, 20, posX2, posY2);
        } else {
            drawHandRow(g, 0, 20, posX, posY);
        }

    }

    /**
     * getRank values below 4 pick the sheet column and getSuit minus one the row. Values 4 and 5
     * use the two frames in row 13, and any other value draws nothing and does not move posX.
     * Selected (negative) cards are drawn five pixels higher.
     */
    private void drawHandRow( Graphics g, int start, int end, int posX, int posY)
    {
        for (int t = start; t < end; t++) {
            if (ai.encodedHand[t] == 0) {
                continue;
            }
            if (ai.getRank(ai.encodedHand[t]) < 4) {
                // selected cards (negative) are raised
                if (ai.encodedHand[t] < 0) {
                    miniCards.drawFrame( g, posX, posY - 5,
                            ai.getRank(ai.encodedHand[t]), ai.getSuit(ai.encodedHand[t]) - 1);
                } else {
                    miniCards.drawFrame( g, posX, posY,
                            ai.getRank(ai.encodedHand[t]), ai.getSuit(ai.encodedHand[t]) - 1);
                }

                posX += cardStep;

            } else {
                switch (ai.getRank(ai.encodedHand[t])) {
                    case 4:
                        if (ai.encodedHand[t] < 0) {
                            miniCards.drawFrame( g, posX, posY - 5, 1, 13);
                        } else {
                            miniCards.drawFrame( g, posX, posY, 1, 13);
                        }
                        posX += cardStep;
                        break;
                    case 5:
                        if (ai.encodedHand[t] < 0) {
                            miniCards.drawFrame( g, posX, posY - 5, 0, 13);
                        } else {
                            miniCards.drawFrame( g, posX, posY, 0, 13);
                        }
                        posX += cardStep;
                        break;
                    default:
                        break;
                }
            }

        }
    }

    private void drawPlayedCards( int playerId, Graphics g)
    {
        int posX = 0;
        int posY = 0;
        switch (playerId) {
            default:
                break;

            case 0:
            {
                // Centers the play around the middle of the screen by moving left half the card
                // count times the card step. For example, 6 cards with cardStep 10 start 30 pixels
                // left of center.
                posX = SCREEN_X / 2 - (cardStep) * (ai.lastCounts[0] >> 1);
                int offset = 60;
                if (SCREEN_X == 176) {
                    offset = 90;
                }
                if (SCREEN_X == 240) {
                    offset = 127;
                }
                if (SCREEN_Y == 160) {
                    offset = 65;
                }
                posY = offset;
                break;
            }

            // Opponents' plays are centered on fixed points near their side of the screen, 40
            // pixels from the left or 45 from the right, and drawn 20 pixels higher on 128-wide
            // screens.
            case 1:
                posX = 40 - cardStep * (ai.lastCounts[1] >> 1);
                posY = 60;
                if (SCREEN_X == 128) {
                    posY = 40;
                }
                break;

            case 2:
                posX = SCREEN_X - 45 - cardStep * (ai.lastCounts[2] >> 1);
                posY = 60;
                if (SCREEN_X == 128) {
                    posY = 40;
                }
                break;

        }
        if (ai.lastPlayed[playerId] == 0L) {
            return;
        }
        // Bits below 52 map to column t & 3 and row t / 4; for example, bit 21 gives column 1, row
        // 5. Bits 52 and 53 use row 13.
        for (int t = 0; t < 54; t++) {
            if (((ai.lastPlayed[playerId] >> t) & 1L) > 0L) {
                if (t == 52) {
                    miniCards.drawFrame(  g, posX, posY, 1, 13);
                    posX += cardStep;
                } else if (t == 53) {
                    miniCards.drawFrame(  g, posX, posY, 0, 13);
                    posX += cardStep;
                } else {
                    miniCards.drawFrame( g, posX, posY, t & 3, t / 4);
                    posX += cardStep;
                }
            }
        }
    }


    /**
     * Draws a mask from the top-left corner and starts a new row after each 17 cards, moving down
     * one card height plus ten pixels.
     */
    private void drawCardsFromMask( Graphics g, long mask)
    {
        int posX = 0;
        byte posY = 10;
        int offset = -128;

        int row = 0;
        if (mask == 0L) {
            return;
        }
        for (int t = 0; t < 54; t++) {
            if (((mask >> t) & 1L) > 0L) {
                if (t == 52) {
                    miniCards.drawFrame(  g, posX, posY, 1, 13);
                    posX += cardStep;
                    row++;
                }

                else if (t == 53) {
                    miniCards.drawFrame(  g, posX, posY, 0, 13);
                    posX += cardStep;
                    row++;
                }

                else {
                    miniCards.drawFrame(g, posX, posY, t & 3, t / 4);
                    posX += cardStep;
                    row++;
                }
                if (row >= 17) {
                    posY += nColHeight + 10;
                    posX = 0;
                    row = 0;
                }
            }
        }
    }

    /**
     * Player 0's play is drawn last, so it overlaps the others where they meet.
     */
    private void drawAllPlayed( Graphics g)
    {
        drawPlayedCards( 1, g);
        drawPlayedCards( 2, g);
        drawPlayedCards( 0, g);
    }

    /**
     * Draws the status line centered in a framed bar along the bottom edge, with dark text when
     * menuCheckIsWin is set and white text otherwise.
     */
    private void drawStatusBar( Graphics g)
    {

        int fontHeight = smallFont.getHeight();
        g.setColor(12467123);
        g.fillRect(0, SCREEN_Y - fontHeight - 2, SCREEN_X, fontHeight + 2);
        g.setColor(7806576);
        g.drawRect(0, SCREEN_Y - fontHeight - 2, SCREEN_X - 1, fontHeight + 1);
        g.setColor(15759590);
        g.drawRect(1, SCREEN_Y - fontHeight - 1, SCREEN_X - 3, fontHeight - 1);
        if (menuCheckIsWin) {
            g.setColor(0x39107B);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.drawString(statusText, (SCREEN_X - smallFont.stringWidth(statusText)) >> 1,

        SCREEN_Y - fontHeight - 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centers four 35-pixel bid boxes, placed 37 pixels apart, in the middle of the screen; on a
     * 176-wide screen they start at x = 18. The yellow frame follows iconSelected, and the labels
     * run 1, 2, 3 and pass, matching handleKeyPress.
     */
    public void drawColorChoices( Graphics g)
    {
        int sideCap = 35;
        iconOffsX = SCREEN_X / 2 - (sideCap * 4) / 2;
        iconOffsY = SCREEN_Y / 2;

        g.setColor(0xD2753F);
        for (int i = 0; i < 4; i++) {
            g.fillRect(iconOffsX + i * (sideCap + 2), iconOffsY
                    - (3), sideCap, sideCap);
        }
        g.setColor(0xFF982B);
        for (int i = 0; i < 4; i++) {
            g.drawRect(iconOffsX + i * (sideCap + 2) + 1, iconOffsY
                    - (3) + 1, sideCap - 3, sideCap - 3);
        }

        //draw selection rectangle
        g.setColor(0xFFFF00);
        g.drawRoundRect(iconOffsX - 2 + iconSelected
                * (sideCap + 3), iconOffsY - (4), sideCap, sideCap,
                6, 6);

        //draw icons
        String box[] = {"1\u5206", "2\u5206", "3\u5206", "\u5F03"};
        for (int i = 0; i < 4; i++) {
            GameScreen.drawOutlinedText(g, box[i], 3 + iconOffsX + i
                    * (sideCap + 3), 2 + iconOffsY, 0, 0);
        }
    }

    /**
     * Shows a fixed end-of-game panel with one confirm soft key.
     */
    private void drawGameOver( Graphics g)
    {
        drawPlayerHeaders(g);
        int ny = 10;
        drawFrame(g, (SCREEN_X >> 1) - 60, ny, 120, 80);
        ny += 6;
        String preS = "";
        String txt = "\u6E38\u620F\u7ED3\u675F";
        g.setColor(0xFFFF00);
        g.drawString(txt, (SCREEN_X - smallFont.stringWidth(txt)) >> 1,
                ny, 0x14);
        g.drawLine((SCREEN_X >> 1) - 50, ny + 17,
                (SCREEN_X >> 1) + 50, ny + 17);

        g.setColor(0xFFFFFF);
        ny += 23;
        txt = "\u9000\u51FA\u6E38\u620F";
        g.drawString(txt, (SCREEN_X - smallFont.stringWidth(txt)) >> 1,
                ny, 0x14);

        drawFrame(g, 0, bottomBarY, SCREEN_X, bottomBarH);
        drawSoftKeys(g, "\u786E\u5B9A", "", 0xFFFFFF);
    }

    /**
     * Shows the summary page while showingSummary is set. Otherwise it draws a panel saying
     * whether the leader won (true when currentPlayer, the one who emptied the hand, is the
     * leader), then either this round's deltas or the running totals according to scoreOpt.
     * bestScore is raised on every paint that reaches the end.
     */
    private void drawScoreScreen( Graphics g)
    {
      drawPlayerHeaders(g);
      if( showingSummary)
      {
          g.setColor(0);
          g.fillRect(0, 0, SCREEN_X, SCREEN_Y);
        int cy = 10 - (menuIndex * 3);
        g.setColor(0xFFFF00);
        scoreTime++;
        g.drawString( "\u60A8\u7684\u5206\u6570:" + ai.scoreDelta[ 0],
                (SCREEN_X - smallFont.stringWidth(
                "\u60A8\u7684\u5206\u6570:" + ai.scoreDelta[0])) >> 1,
                SCREEN_Y / 2 - 30, 0);
        
        g.drawString( "\u603B\u5171\u83B7\u5F97\u7684\u7ECF\u9A8C\uFF1A",
                (SCREEN_X - smallFont.stringWidth(
                "\u60A8\u83B7\u5F97\u7684\u7ECF\u9A8C:")) >> 1,
                SCREEN_Y / 2 - 10, 0);
        g.drawString( ""+DoudizhuAi.totalScore,
                (SCREEN_X - smallFont.stringWidth(
                ""+DoudizhuAi.totalScore)) >> 1,
                SCREEN_Y / 2 + 10, 0);
        return;
      }
      int ny = 10;
      drawFrame(g, (SCREEN_X >> 1) - 60, ny, 120, smallFont.getHeight() * 4
              + smallFont.getHeight() * 11 / 10 * 3 + 6);
      ny += 3;
      String preS = "";
      String txt;
      if( currentPlayer == ai.leader)
        txt = "\u5730\u4E3B\u80DC\u5229";
      else
        txt = "\u5730\u4E3B\u5931\u8D25";
      g.setColor(0xFFFF00);
      g.drawString(txt, (SCREEN_X - smallFont.stringWidth(txt)) >> 1, ny, 20);
      g.setColor(0xFFFFFF);
      g.drawLine((SCREEN_X >> 1) - 50, ny + smallFont.getHeight() + 1,
              (SCREEN_X >> 1) + 50, ny + smallFont.getHeight() + 1);
      if( scoreOpt == 0)
      {
        ny += smallFont.getHeight() * 11 / 10;
        txt = "\u672C\u5BB6 \u672C\u8F6E" + ai.scoreDelta[0] + "\u5206";
        g.drawString(txt, (SCREEN_X - smallFont.stringWidth(txt)) >> 1, ny, 20);
        ny += smallFont.getHeight() * 11 / 10;
        txt = "\u4E0B\u5BB6 \u672C\u8F6E" + ai.scoreDelta[1] + "\u5206";
        g.drawString(txt, (SCREEN_X - smallFont.stringWidth(txt)) >> 1, ny, 20);
        ny += smallFont.getHeight() * 11 / 10;
        txt = "\u4E0A\u5BB6 \u672C\u8F6E" + ai.scoreDelta[2] + "\u5206";
        g.drawString(txt, (SCREEN_X - smallFont.stringWidth(txt)) >> 1, ny, 20);
        g.setColor(0xFFFF00);
        ny += smallFont.getHeight() * 11 / 10 + 5;
        // Shows stars + coin + 1 because the current round has not been tallied yet;
        // handleScoreKey adds it on the next confirm.
        g.drawString( "\u5DF2\u73A9:" + (stars + coin + 1) + "\u5C40",
           (SCREEN_X - smallFont.stringWidth( "已玩:" + (stars + coin) + "局")) >> 1, ny, 20);
        drawFrame(g, 0, bottomBarY, SCREEN_X, bottomBarH);

        drawSoftKeys(g, "\u4E0B\u4E00\u9875", "", 0xFFFFFF);
      } else
      {
        ny += smallFont.getHeight() * 11 / 10;
        txt = "\u672C\u5BB6 \u603B"+DoudizhuAi.scores[0]+"\u5206";
        g.drawString(txt, (SCREEN_X - smallFont.stringWidth(txt)) >> 1, ny, 20);
        ny += smallFont.getHeight() * 11 / 10;
        txt = "\u4E0B\u5BB6 \u603B"+DoudizhuAi.scores[1]+"\u5206";
        g.drawString(txt, (SCREEN_X - smallFont.stringWidth(txt)) >> 1, ny, 20);
        ny += smallFont.getHeight() * 11 / 10;
        txt = "\u4E0A\u5BB6 \u603B"+DoudizhuAi.scores[2]+"\u5206";
        g.drawString(txt, (SCREEN_X - smallFont.stringWidth(txt)) >> 1, ny, 20);
         drawFrame(g, 0, bottomBarY, SCREEN_X, bottomBarH);
        drawSoftKeys(g, "\u7EE7\u7EED", "\u9000\u51FA\u6E38\u620F", 0xFFFFFF);

      }
      if( DoudizhuAi.scores[ 0] > bestScore)
      {
        bestScore = DoudizhuAi.scores[0];
      }
    }

    /**
     * The first confirm tallies the round as a win or loss, moves to the totals page and opens the
     * summary. A confirm on the totals page starts a new round, and key 7 leaves through
     * awardCoins.
     */
    private void handleScoreKey( int key)
    {
        switch (key) {
            default:
                break;

            case 5:
            case 6:
            case 53:
                if (scoreOpt == 0) {
                    if (ai.scoreDelta[0] > 0) {
                        spawnEffect(2);
                        stars++;
                    } else if (ai.scoreDelta[0] < 0) {
                        coin++;
                    }
                    scoreOpt = 1;
                    showingSummary = true;
                    // The games-played count decides the reward: 1 gives 0, 2 gives 2, 3 gives 1,
                    // 4 gives 3, 21 gives 3, and 5 to 20 gives 3 on a random odd draw.
                    int as = stars + coin;
                    rewardType = -1;
                    if (as == 1) {
                        rewardType = 0;
                    } else if (as == 2) {
                        rewardType = 2;
                    } else if (as == 3) {
                        rewardType = 1;
                    } else if (as == 4) {
                        rewardType = 3;
                    } else if (as < 21) {
                        // Java's remainder keeps the sign of the draw, so only positive odd values
                        // match here.
                        if (random.nextInt() % 2 == 1) {
                            rewardType = 3;
                        }
                    } else if (as == 21) {
                        rewardType = 3;
                    }
                    // With no reward picked yet, one draw in the remainder range gives type 2;
                    // otherwise a second draw can set bonus mode 7 and type 4; if neither matches,
                    // type 0 is used.
                    if (rewardType == -1) {
                        if (random.nextInt() % 20 == 2) {
                            rewardType = 2;
                        } else if (random.nextInt() % 20 == 3) {
                            DoudizhuAi.bonusMode = 7;
                            rewardType = 4;
                        }
                        if (rewardType == -1) {
                            rewardType = 0;
                        }
                    }
                    if (SCREEN_Y != 204) {
                    }
                } else {
                    startNewRound();
                    scoreOpt = 0;
                }
                break;

            case 7:
                awardCoins();
                break;

        }
    }

    /**
     * Reuses the turn-icon highlight: it picks the frame pair and restarts the ten-paint
     * animation.
     */
    private void startDelay( int sp)
    {
        highlightIndex = sp;
        highlightTicks = 10;
    }

    /**
     * Resets the model, hides the turn icon, gives the human the first move, deals and encodes the
     * hands, rebuilds the reveal order and then enters the deal state, where key presses reveal
     * the cards.
     */
    public void startNewRound()
    {
        ai.reset();
        startDelay(-1);
        stepCounter = 0;
        currentPlayer = 0;
        ai.dealHands();
        ai.encodeHand();
        ai.rebuildOrder();
        setNextState(stateDeal);
    }

    /**
     * Treats img as a grid of frameW-by-frameH cells, numbered left to right and then top to
     * bottom. For example, a 70-pixel-wide sheet with 14-pixel frames has 5 columns, so frame 7 is
     * read from x 28, y frameH.
     */
    public static void drawImageFrame(Graphics g, Image img, int x, int y, int frame, int frameW, int frameH, int transform)
    {
        int cols = img.getWidth() / frameW;
        BaseCanvas.drawRegion(g, img, frame % cols * frameW, frame / cols * frameH, frameW, frameH, transform, x, y);
    }

    /**
     * Draws the whole image at (x, y) with the given transform.
     */
    public static void drawImageAt(Graphics g, Image img, int x, int y, int transform)
    {
        BaseCanvas.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
    }

    /**
     * Reads one big-endian int per entry of DoudizhuAi.scores, so raw needs four bytes per player.
     * Any exception, including too few bytes, is only printed, and the entries already read stay
     * updated.
     */
    public void loadScores( byte[] raw)
    {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(in);
            int n = 0;
            while (n < DoudizhuAi.scores.length) {
                DoudizhuAi.scores[n] = dis.readInt();
                n++;
            }
            dis.close();
            in.close();
            dis = null;
            in = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds up the width of each character one by one.
     */
    public static int stringWidthOf(String str, Font fnt)
    {
        int stringWidth = 0;
        for (int i = 0; i < str.length(); i++) {
            stringWidth += fnt.charWidth(str.charAt(i));
        }
        return stringWidth;
    }

    /**
     * Fills the area with one colour through drawRGB with alpha on, so the top byte of argb sets
     * transparency. A negative area draws nothing, and a zero area uses an empty array.
     */
    public static void fillRectColor(Graphics g, int argb, int x, int y, int width, int height)
    {

        if (width * height < 0) {
            return;
        }
        int[] rgb = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            rgb[i] = argb;
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
	
	/**
	 * Adds this game's total score to the player's spawnCount with a floor of zero, ends the
	 * battle flag and moves the outer screen to its next state.
	 */
	public void awardCoins() 
   {
    		GameScreen.player.spawnCount += DoudizhuAi.totalScore;
    		if(GameScreen.player.spawnCount<=0){
    			GameScreen.player.spawnCount=0;
   			}
		   GameScreen.battle=false;
		   GameScreen.screenState=GameScreen.nextState;
		   
   }
    /**
     * Drops the images, the pack and the model so the collector can reclaim them. After this, any
     * paint or key handling that reads them would throw a NullPointerException.
     */
    public void releaseImages(){
        imgTurn = null;
        imgBoot = null;
        imgCardBack = null;
        numIcons = null;
        smallTurnIcon = null;
        miniCards = null;
        imgStars = null;
        imgPeopleOnCard = null;
        imgCards = (Image[][]) null;
        paklib = null;
        ai = null;
        System.gc();
    }
}
