import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    Thread gameThread;
    /**
     * Used for every text draw and measurement; it must exist before fontHeight, wrapText or any
     * menu layout is computed.
     */
    TextRenderer textRenderer;
    /**
     * Lines read by loadMenuResources from a CR LF separated resource. Menu item ids and
     * menuChoice values index it directly for labels and titles, so those ids must stay in step
     * with the resource's line order.
     */
    String[] stringTable;

    /**
     * Cleared to end the loop in run, which then writes the game record (unless hasSaved is set),
     * releases sound and exits the application.
     */
    boolean running = true;
    /**
     * Set once a round has been set up; paint draws the playfield only while it is set, and it
     * stays set on the result and stats screens after a round ends.
     */
    boolean inGame;
    /**
     * Set while a round is running. run advances the game only when inGame and playing are both
     * set, so the pause menu and the end of a round freeze every timer-driven update.
     */
    boolean playing;
    /**
     * While set, processInput ignores every key and paint draws nothing but the splash image.
     */
    boolean splashShowing;
    /**
     * While set, the next processed key clears the title and runs initGame.
     */
    boolean titleShowing;
    /**
     * When set, keys go to the menu handlers and paint draws paintMenu on top; game actions
     * receive keys only while it is clear and inGame is set.
     */
    boolean inMenu;
    /**
     * Adds the resume item (id 2) to the main list; it is set when a round is paused or left, and
     * it is the first field of the game record.
     */
    boolean canContinue;
    /**
     * When set, neither the score record nor the game record is written, canContinue is forced
     * false, and the main list gains item 3.
     */
    boolean hasSaved;
    /**
     * Tells the score table where to return: to the list that opened it when true, or to a rebuilt
     * main menu after a finished round when false.
     */
    boolean openedFromMenu;
    /**
     * While set, paint skips its black fill and draws only the loading screen.
     */
    boolean loading;
    /**
     * Chooses the win image over the lose image once the round has ended.
     */
    boolean targetReached;
    /**
     * Set at start-up while the sound prompt shows; any list key other than select, back or pound
     * does nothing until it is answered.
     */
    boolean introActive;

    /**
     * Up to 8 characters of the name being entered; nameLength counts how many are used.
     */
    char[] charBuffer;
    /**
     * Scratch buffer for record reads and writes. bufferPos is the cursor every read and write
     * helper advances, so it must be reset to 0 before each pass and the fields must be visited in
     * the same order both ways.
     */
    byte[] saveBuffer;
    int bufferPos;
    int nameLength;
    /**
     * Ten ranks, best first, kept in parallel with highScoreValues; stored names are cut or padded
     * to exactly 8 characters.
     */
    String[] highScoreNames;
    int[] highScoreValues;
    String[] statLabels;

    /**
     * Read from the application properties in initGame; when present, the main list gains the link
     * item (id 4).
     */
    String siteUrl;
    String linkPrefix;
    boolean hasSiteLink;

    /**
     * Score needed to win a round. It is never allowed below 60, rises by 10 each time a winning
     * score enters the high-score table, and sets hitChance in resetGame.
     */
    int targetScore;
    long jumpStartTime;

    int jumpStartY;

    /**
     * Initial vertical jump speed in 1/64 px per ms (negative is upward), chosen in buildScene
     * from the player's standing height.
     */
    int jumpLaunchSpeed;
    /**
     * Round statistics shown on the stats screen and kept in the game record.
     */
    int knockDownCount;
    int lostCount;
    /**
     * Time of the last object spawn; another object may appear 1333 ms later.
     */
    long lastSpawnTime;
    /**
     * Result pictures loaded in checkTimeout for the current level; paint falls back to a plain
     * fill when the chosen one is null.
     */
    Image loseImage;
    Image winImage;
    /**
     * Level background composed once in buildScene; paint draws it first each frame. fieldImage,
     * headImage, arrowSprite and tailImage are only held while being drawn into it.
     */
    Image sceneImage;
    Image fieldImage;
    Image headImage;
    /**
     * Kept apart from sceneImage and drawn each frame over the scene animation while sceneActive
     * is set.
     */
    Image headOverlayImage;
    Image tailImage;
    /**
     * arrowImage is the blinking marker over the climbable span; it is dropped once the player has
     * climbed.
     */
    Image arrowSprite;
    Image arrowImage;
    Image heartImage;
    /**
     * Menu pictures, dropped by clearMenuImages before a level loads and reloaded by
     * loadMenuImages.
     */
    Image backgroundImage;
    Image catImage;
    Image catGlowImage;
    Image headerImage;
    Image loadingBackground;
    Image loadingHeader;
    /**
     * Normal and mirrored copies of the player and enemy pictures; turnPlayer and turnEnemy put
     * one of each pair into its sprite slot.
     */
    Image playerImage;
    Image playerMirrorImage;
    Image enemyImage;
    Image enemyMirrorImage;
    Image titleImage;
    Image splashImage;

    /**
     * Two bytes per state: animData[s] is the first frame id and animData[s + 1] the frame count,
     * so state ids are even and a state's last frame is animData[s] + animData[s + 1] - 1.
     */
    byte[] animData;
    /**
     * Seven bytes per sprite id: [0] and [1] the source x and y in its image (read as unsigned),
     * [2] and [3] width and height, and [6] the index into spriteImages.
     */
    byte[][] spriteTable;
    /**
     * Per frame id, a list of (dx, dy, sprite id) triples; dx is the offset from the anchor x and
     * dy the height above the anchor line.
     */
    byte[][] animTable;
    /**
     * Image slots addressed by spriteTable[id][6]; drawSprite skips any sprite whose slot is null.
     */
    Image[] spriteImages;
    /**
     * Sprite ids of the icons on the five stats rows, in the order of statValues and statLabels.
     */
    int[] statIconIds;
    int[] statValues;
    /**
     * Makes the first loadSprites call load the shared sprite entries and each later call load the
     * level's.
     */
    boolean baseSpritesLoaded;

    /**
     * Even state id of the player, indexing animData; -2 is the climb down, which plays state 16's
     * frames backwards.
     */
    int playerState;
    /**
     * Current frame id into animTable, normally within the range animData gives for playerState.
     */
    int playerFrame;
    /**
     * The player's anchor point; playerY is the foot line, with 312 as the ground, and playerX is
     * kept at least half the frame's width from each screen edge.
     */
    int playerX, playerY;
    /**
     * Animation state of the scene point: 0 shows a fixed frame, 2 plays once whenever an item
     * spawns there.
     */
    int sceneState;
    int sceneFrame;
    int sceneX, sceneY;
    /**
     * Enemy state id: 32 moves at walkSpeed, 36 at chargeSpeed, 34 loops over a landed item, 10
     * and 12 are the tackle, and 64 is a 1000 ms stop.
     */
    int attackState;
    int attackFrame;
    int attackX;
    /**
     * 0 while the enemy uses its normal picture and moves left, -1 while it uses the mirrored one
     * and moves right; it is passed to drawing as flipFlag.
     */
    int facing;
    /**
     * Random extra wait, 0 to 1999 ms, added to the 6000 ms before the enemy returns.
     */
    int attackDelay;
    /**
     * Type of the item knocked loose by a tackle, an even id from 38 to 50; types 44 and 48 stay
     * on the ground after landing.
     */
    int dropType;
    int dropFrame;
    int dropX, dropY;

    /**
     * Jump arc values: start point, speeds in 1/64 px per ms, and the last x and y, which let the
     * arc restart at its top.
     */
    int jumpStartX;
    int jumpSpeedX;
    int dropSpeedX;
    int jumpSpeedY;
    int jumpCurrentX;
    int jumpPrevY;
    int dropStartY;
    int dropSpeedY;
    int dropCurrentX;
    int dropPrevY;
    /**
     * Sparkle burst shown at a caught item; effectSize grows by 3 each drawn frame.
     */
    int effectX, effectY;
    int effectSize;

    /**
     * Screen positions where the head and tail pictures were drawn into the background.
     */
    int headX, headY;
    int tailX, tailY;
    /**
     * The climbable span: standing or walking with playerX strictly inside arrowLeft to arrowLeft
     * + arrowWidth lets select or down start the climb.
     */
    int arrowLeft;
    int arrowTop;
    int arrowWidth;
    /**
     * Top-left of the blinking marker above the climbable span.
     */
    int arrowX, arrowY;
    boolean arrowVisible;
    /**
     * 24 offsets from the screen centre copied from the layout block chosen in loadLayout;
     * buildScene uses 8 of them per level.
     */
    short[] layoutOffsets;

    /**
     * Sound index of the music; playSound treats every lower index as an effect.
     */
    static int musicIndex;
    static boolean soundOn;
    static boolean vibrationOn;

    /**
     * Last pressed key, written by keyPressed on the event thread and read and cleared by the loop
     * thread; 0 means no key.
     */
    int keyCode;
    /**
     * Cleared by keyPressed and set by processInput, so keyReleased can tell whether the press has
     * been acted on.
     */
    boolean keyHandled;
    /**
     * Set when a key is released before it was processed, so tick clears keyCode only after the
     * key's action has run once.
     */
    boolean keyReleasedFlag;
    /**
     * Marks a fresh press, so the loop uses firstRepeatDelay before the first repeat.
     */
    boolean keyPending;

    /**
     * Repeat waits in 4 ms steps: 7 is 28 ms, 70 is 280 ms before the first repeat, and 20 is 80
     * ms between later ones.
     */
    long repeatWait;
    long firstRepeatDelay;
    long repeatDelay;

    int caughtCount;
    int tackleCount;
    /**
     * Set while the enemy is on screen; while clear, updateEnemies waits for its return.
     */
    boolean attackActive;

    /**
     * Set by paint on the first loading frame and reused by later loading frames, which draw only
     * the percentage and the bar.
     */
    int loadingHeaderHeight;
    int loadingTextY;
    int loadingTextWidth;
    int loadPercent;

    int playerFlip;
    /**
     * Extra plays of enemy state 34.
     */
    int attackReplayCount;

    /**
     * Number of object slots; it sizes the slot arrays and also the game record, so changing it
     * changes the record layout.
     */
    int objectCount;

    // Per object: [0] type, [1] frame, [2] x, [3] y, [4] vertical speed
    int[][] objectSlots;
    /**
     * objectActive marks a used slot; hitFlags marks a harmful object that has caught the player;
     * fallingFlags marks one playing its landing frames.
     */
    boolean[] objectActive;
    boolean[] hitFlags;
    boolean[] fallingFlags;

    /**
     * jumpElapsed, dropElapsed, effectElapsed, enemyGoneElapsed and aimElapsed are also written to
     * the game record; tickElapsed is kept in memory only.
     */
    long jumpElapsed;
    long dropElapsed;
    long effectElapsed;
    long tickElapsed;
    long enemyGoneElapsed;
    long aimElapsed;

    /**
     * playerVisible gates both drawing and updatePlayer and is toggled by the cooldown blink;
     * idleTiming marks that the idle timer has started.
     */
    boolean sceneActive;
    boolean playerVisible;
    boolean idleTiming;
    /**
     * Extra plays of the player's current hit or knock-down animation, or of the enemy's tackle; a
     * value n plays it n + 1 times.
     */
    int replayCount;
    /**
     * Frames of blinking protection after a tackle; collisions need it below 0, and run counts it
     * down from 20 to -1.
     */
    int cooldown;
    /**
     * dropActive while the knocked-loose item is shown; dropReady once it has landed, which lets
     * the enemy go for types 44 and 48.
     */
    boolean dropActive;
    boolean dropReady;
    boolean effectActive;
    /**
     * When the player last came to a stop; the idle animation starts idleDelay ms later.
     */
    long lastMoveTime;
    long enemyGoneTime;
    long dropStartTime;
    long effectStart;
    long lastTickTime;

    /**
     * Level 0 to 2, choosing resources and the layout offsets; levelVariant, 0 or 1, chooses the
     * enemy and extra frame data.
     */
    int levelIndex;
    int levelVariant;
    /**
     * Random wait of 500 to 1999 ms before the idle animation.
     */
    int idleDelay;
    int currentScore;
    /**
     * Round time in ticks of 2000 ms, starting at 100; tackles and hits take extra ticks away.
     */
    int timeLeft;
    /**
     * Threshold for randomInt(1000) rolls: a roll above it makes the enemy stop or turn, and a
     * roll above hitChance + 100 spawns a harmful object, so lower values make both more frequent.
     */
    int hitChance;

    /**
     * Enemy foot line used by checkCollision and the enemy's shadow; the enemy itself is always
     * drawn at 312.
     */
    int enemyY;
    /**
     * Pixels the marker drops on alternate frames while it blinks.
     */
    int arrowOffset;
    boolean arrowBlink;

    int effectDuration;
    /**
     * Half width in px of the player's catch zone, 13 or 15 as set by buildScene.
     */
    int hitRange;
    /**
     * Top of the first visible list row, recomputed on every paintMenu call.
     */
    int rowStartY;
    /**
     * Time the enemy's 1000 ms stop began.
     */
    long aimStart;

    /**
     * stepSize is the player's walk step; walkSpeed and chargeSpeed are the enemy's px per frame.
     */
    int stepSize;
    int walkSpeed;
    int chargeSpeed;

    /**
     * Selected cell of letterGrid in name entry.
     */
    int selectedColumn;
    int selectedRow;
    char[][] letterGrid;

    /**
     * Fill colour used when the menu background picture is missing.
     */
    int bgColor;
    /**
     * Depth of the menu stack; the three saved arrays hold choice, index and scroll for each level
     * above, four deep.
     */
    int menuDepth;
    int columnWidth;
    /**
     * Text rows that fit: updateScrollbar sets it for messages, and the entries to the score table
     * set it for ranks.
     */
    int visibleRows;
    int totalRows;
    int dropStartX;
    /**
     * rowHeight and columnWidth size the cells of the name-entry grid.
     */
    int rowHeight;
    /**
     * Text line height plus 2 px; the base unit of all menu layout.
     */
    int fontHeight;
    int rowGap;
    /**
     * highlightDir flips between 1 and -1 every second drawn frame to bob the selected label's
     * letters.
     */
    int highlightDir;
    int highlightPhase;

    /**
     * Speed of objects in px per frame; initGame sets it to 8.
     */
    int objectSpeed;

    /**
     * Number of list rows that fit between menuTop and menuBottom.
     */
    int visibleItemCount;
    /**
     * Screen handled by the menu code: 0 lists, 1 pause list, 2 round stats, 3 scrolling text, 4
     * high scores, 5 name entry.
     */
    int menuMode;
    /**
     * Ids of the current list's items; each id selects the action in activateItem and is also the
     * stringTable index of its label.
     */
    int[] menuItems;
    /**
     * menuIndex is the selected item; menuScroll is the first item shown.
     */
    int menuIndex;
    int menuScroll;
    /**
     * Id of the list shown: 0 the top list, 1, 5, 9, 12, 13 or 14 a sublist titled by
     * stringTable[menuChoice], and -1 a text or score screen.
     */
    int menuChoice;
    int[] savedMenuChoices;
    int[] savedMenuIndex;
    int[] savedMenuScroll;

    /**
     * Wrapped lines of the text screen; scrollPosition is the first shown line there and the first
     * shown rank in the score table.
     */
    String[] messageLines;
    int scrollPosition;
    /**
     * One-frame nudges of the scroll hints, set by a move and reset after they are drawn.
     */
    int downHintOffset;
    int upHintOffset;

    /**
     * centerX and centerY are the middle of the fixed 240x320 screen; menuTop and menuBottom bound
     * the list area.
     */
    int centerX;
    int menuTop;
    int menuBottom;
    int menuHeight;
    int centerY;
    int headerHeight;

    /**
     * Left and right text margin in px; the text screen's scroll thumb sits in the right one.
     */
    int sideMargin;
    /**
     * Scroll thumb state for the text screen, set by updateScrollbar.
     */
    boolean scrollable;
    int scrollAreaHeight;
    int scrollThumbHeight;
    int minThumbHeight;

    /**
     * Shared generator behind randomInt.
     */
    static final Random random;

    static {
        soundOn = false;
        vibrationOn = true;
        random = new Random();
        // Sound starts off and vibration on. musicIndex 8 is the music's sound index and also the
        // bound below which indices count as effects.
        musicIndex = 8;
    }

    /**
     * The *Elapsed fields hold elapsed durations. Rebasing them on the current time continues every
     * timer where saveTimers left it.
     */
    private void restoreTimers() {
        // For example, a jump paused 300 ms after launch restarts its arc 300 ms in, however long
        // the pause lasted.
        long pauseTime = System.currentTimeMillis();
        jumpStartTime = pauseTime - jumpElapsed;
        dropStartTime = pauseTime - dropElapsed;
        effectStart = pauseTime - effectElapsed;
        lastTickTime = pauseTime - tickElapsed;
        enemyGoneTime = pauseTime - enemyGoneElapsed;
        aimStart = pauseTime - aimElapsed;
    }

    /**
     * Sizes the text screen's scroll thumb from totalRows. With fontHeight 16, (320 - 32) / 16 =
     * 18 rows fit and the track is 285 px, so 30 lines give a thumb of 285 * 18 / 30 = 171 px,
     * never smaller than minThumbHeight.
     */
    private void updateScrollbar() {
        visibleRows = (320 - (fontHeight << 1)) / fontHeight;
        scrollAreaHeight = 320 - (fontHeight << 1) - 3;
        if (totalRows - visibleRows > 0) {
            scrollThumbHeight = (scrollAreaHeight * visibleRows) / totalRows;
            if (scrollThumbHeight < minThumbHeight) {
                scrollThumbHeight = minThumbHeight;
            }
            scrollable = true;
        } else {
            scrollThumbHeight = scrollAreaHeight;
            scrollable = false;
        }
    }

    /**
     * Draws one sprite id at (x, y) by clipping to its width and height and drawing its whole
     * image shifted so the sprite's source rectangle lands in the clip. flipFlag is 0 or -1. With
     * -1 the slot holds a mirrored copy, the clip extends left from x, and the image goes to x +
     * cx - imageWidth, which places the mirrored source columns exactly in that clip. Id 0 and
     * sprites with a null image slot draw nothing.
     */
    private void drawSprite(Graphics g, int x, int y, int frameId, int flipFlag) {
        if (frameId > 0 && spriteImages[spriteTable[frameId][6]] != null) {
            g.setClip(x - (spriteTable[frameId][2] & flipFlag), y, spriteTable[frameId][2], spriteTable[frameId][3]);
            int cx, cy;
            // The offsets are stored as bytes; adding 256 to a negative one reads it as 0 to 255,
            // so a sprite can sit anywhere in a 256 px image.
            if ((cx = spriteTable[frameId][0]) < 0) {
                cx += 256;
            }
            if ((cy = spriteTable[frameId][1]) < 0) {
                cy += 256;
            }
            // Anchor 20 is TOP | LEFT. (flipFlag << 1) + 1 is 1 normally and -1 mirrored, and
            // flipFlag & width is 0 or the image width.
            g.drawImage(spriteImages[spriteTable[frameId][6]], x - (cx * ((flipFlag << 1) + 1)) - (flipFlag & spriteImages[spriteTable[frameId][6]].getWidth()), y - cy, 20);
            // Restoring the full clip keeps this sprite's rectangle from cutting off whatever is
            // drawn next.
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws a whole frame by drawing each (dx, dy, sprite id) triple at x + dx, y - dy, with dx
     * negated when flipFlag is -1, so y acts as the frame's foot line. An id outside animTable, or
     * one with a null entry, draws nothing because the length lookup throws and frameCount stays
     * 0.
     */
    private void drawSpriteFrames(Graphics g, int x, int y, int frameId, int flipFlag) {
        int frameCount = 0;

        try {
            frameCount = animTable[frameId].length;
        } catch (Exception e) {}

        for (int i = 0; i < frameCount; i += 3) {
            drawSprite(g, x + ((flipFlag << 1) + 1) * animTable[frameId][i], y - animTable[frameId][i + 1], animTable[frameId][i + 2], flipFlag);
        }
    }

    /**
     * Sets the defaults used before initGame and creates, but does not start, the loop thread.
     */
    public GameCanvas() {
        playing = false;
        inGame = false;
        inMenu = true;
        baseSpritesLoaded = false;
        hasSaved = false;
        hasSiteLink = false;
        centerX = 120;
        centerY = 160;
        keyHandled = true;
        keyReleasedFlag = false;
        keyPending = false;
        repeatWait = 7L;
        firstRepeatDelay = 70L;
        repeatDelay = 20L;
        keyCode = 0;
        caughtCount = 0;
        knockDownCount = 0;
        tackleCount = 0;
        lostCount = 0;
        // Seven image slots, addressed by spriteTable[id][6].
        spriteImages = new Image[7];
        objectCount = 5;
        // The four per-object arrays are parallel, one entry per slot.
        objectSlots = new int[objectCount][5];
        objectActive = new boolean[objectCount];
        hitFlags = new boolean[objectCount];
        fallingFlags = new boolean[objectCount];
        stepSize = 6;
        targetReached = false;
        facing = 0;
        walkSpeed = 4;
        chargeSpeed = 6;
        openedFromMenu = true;
        charBuffer = new char[8];
        nameLength = 0;
        highScoreNames = new String[10];
        highScoreValues = new int[10];
        // 24 layout values: 8 for each of the three levels.
        layoutOffsets = new short[24];
        splashShowing = true;
        titleShowing = false;
        arrowVisible = true;
        arrowOffset = 3;
        arrowBlink = true;
        loading = false;
        loadPercent = 0;
        siteUrl = null;
        linkPrefix = null;
        objectSpeed = 6;
        // Default threshold; resetGame recomputes it from targetScore for each round.
        hitChance = 700;
        menuMode = 0;
        canContinue = false;
        introActive = true;
        scrollable = false;
        scrollPosition = 0;
        visibleRows = 0;
        scrollThumbHeight = 0;
        minThumbHeight = 2;
        rowGap = 3;
        menuIndex = 0;
        savedMenuIndex = new int[4];
        menuScroll = 0;
        savedMenuScroll = new int[4];
        menuChoice = 0;
        savedMenuChoices = new int[4];
        menuDepth = 0;
        visibleItemCount = 0;
        menuHeight = 0;
        headerHeight = 0;
        highlightDir = -1;
        highlightPhase = 0;
        statIconIds = new int[] { 103, 102, 104, 100, 101 };
        statValues = new int[5];
        // 6 by 6 name grid of Cyrillic capitals, a hyphen, the delete cell at row 5 column 3, and
        // two blank cells.
        letterGrid = new char[][] { { '\u0410', '\u0411', '\u0412', '\u0413', '\u0414', '\u0415' },
                { '\u0416', '\u0417', '\u0418', '\u0419', '\u041a', '\u041b' },
                { '\u041c', '\u041d', '\u041e', '\u041f', '\u0420', '\u0421' },
                { '\u0422', '\u0423', '\u0424', '\u0425', '\u0426', '\u0427' },
                { '\u0428', '\u0429', '\u042c', '\u042b', '\u042a', '\u042d' },
                { '\u042e', '\u042f', '-', '\u009c', ' ', ' ' } };
        selectedColumn = 0;
        selectedRow = 0;
        upHintOffset = 0;
        downHintOffset = 0;
        // A fixed colour fill used whenever the menu background picture could not be loaded.
        bgColor = 16545140;
        gameThread = new Thread(this);
    }

    /**
     * Makes this canvas the current screen, then starts the loop in run; it can be called once,
     * since a thread can be started only once.
     */
    final void start() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        gameThread.start();
    }

    /**
     * The order here matters. textRenderer must exist before fontHeight. loadLayout fills
     * layoutOffsets. spriteTable must be allocated before loadSprites. loadMenuResources reads
     * spriteTable[95] and builds stringTable, which the link prefix needs. loadState runs last,
     * before the main menu is rebuilt.
     */
    private void initGame() {
        textRenderer = new TextRenderer();
        sideMargin = 7;
        fontHeight = textRenderer.lineHeight() + 2;
        loadLayout();
        spriteTable = new byte[122][7];
        loadSprites();
        loadAnimData();
        // Objects move 8 px a frame from here on.
        objectSpeed = 8;

        // The SiteURL property is tried first, and MIDlet-Info-URL only when it is missing or
        // cannot be read.
        if (siteUrl == null) {
            try {
                siteUrl = GameMidlet.instance.getAppProperty("SiteURL");
            } catch (Exception ex) {
                ;
            }
        }

        if (siteUrl == null) {
            try {
                siteUrl = GameMidlet.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception ex) {
                ;
            }
        }

        loadMenuResources();

        // With a link, the prefix string is kept for the text screen shown when the platform
        // cannot open it.
        if (siteUrl != null) {
            linkPrefix = stringTable[31];
            hasSiteLink = true;
        }

        loadScore();

        // A top score of 0 is taken as no stored table, so every rank gets the placeholder name
        // and 0.
        if (highScoreValues[0] == 0) {
            for (int si = 0; si < highScoreValues.length; si++) {
                highScoreNames[si] = "<------>";
                highScoreValues[si] = 0;
            }
        }

        loadState();
        // The main menu is rebuilt here so the link item and Continue appear. loadMenuResources
        // built it while hasSiteLink and canContinue were still false.
        selectMenu(0);
    }

    /**
     * Fills animTable from three resources in turn: one for this level and variant, one for the
     * variant, then a shared one. The first byte of the level resource gives the total number of
     * frame ids and its second byte how many entries it holds; each of the other two starts with
     * its own count. Each entry is a length byte followed by that many bytes of triples, and ids
     * continue where the previous resource stopped.
     */
    private void loadLevelData() {
        // Dropping the old table first lets it be collected before the new arrays are allocated.
        animTable = null;
        byte[] levelData = ResourceLoader.ByteResource.read("/cac" + levelIndex + "" + levelVariant + ".png", -1);
        animTable = new byte[levelData[0]][];
        int pos = 2;
        byte levelCount = levelData[1];
        int animIndex;

        for (animIndex = 0; animIndex < levelCount; animIndex++) {
            byte length = levelData[pos++];
            animTable[animIndex] = new byte[length];

            for (int k = 0; k < length; k++) {
                animTable[animIndex][k] = levelData[pos++];
            }
        }

        byte[] variantData = ResourceLoader.ByteResource.read("/cad" + levelVariant + ".png", -1);
        int variantEnd = levelCount + variantData[0];
        int variantPos = 1;

        for (; animIndex < variantEnd; animIndex++) {
            byte length = variantData[variantPos++];
            animTable[animIndex] = new byte[length];

            for (int k = 0; k < length; k++) {
                animTable[animIndex][k] = variantData[variantPos++];
            }
        }

        byte[] commonData = ResourceLoader.ByteResource.read("/cat.png", -1);
        int commonEnd = variantEnd + commonData[0];
        int commonPos = 1;

        for (; animIndex < commonEnd; animIndex++) {
            byte length = commonData[commonPos++];
            animTable[animIndex] = new byte[length];

            for (int k = 0; k < length; k++) {
                animTable[animIndex][k] = commonData[commonPos++];
            }
        }
    }

    /**
     * Fills spriteTable and the image slots. The first call, from initGame, loads only the shared
     * sprite entries and image slot 4. Every later call, from buildScene, loads slots 2, 3 and 5
     * if still null, replaces the player pictures in slots 0 and 1 and the enemy in slot 6 for
     * levelIndex and levelVariant, and overwrites the level's sprite entries. A picture that fails
     * to load leaves its slot null, so its sprites are skipped.
     */
    private void loadSprites() {
        if (!baseSpritesLoaded) {
            try {
                spriteImages[4] = ResourceLoader.loadImage("/t2.png");
            } catch (Exception ex) {
                ;
            }

            byte[] baseData = ResourceLoader.ByteResource.read("/cut.png", -1);
            // The shared resource starts with the first sprite id and the count, followed by 7
            // bytes per sprite.
            int slot = baseData[0];
            int slotEnd = baseData[1] + slot;
            int pos = 2;

            for (; slot < slotEnd; slot++) {
                for (int k = 0; k < 7; k++) {
                    spriteTable[slot][k] = baseData[pos];
                    pos++;
                }
            }

            baseSpritesLoaded = true;
            return;
        }

        try {
            if (spriteImages[2] == null) {
                spriteImages[2] = ResourceLoader.loadImage("/t0.png");
            }
        } catch (Exception ex) {
            ;
        }

        try {
            if (spriteImages[3] == null) {
                spriteImages[3] = ResourceLoader.loadImage("/t1.png");
            }
        } catch (Exception ex) {
            ;
        }

        try {
            if (spriteImages[5] == null) {
                spriteImages[5] = ResourceLoader.loadImage("/t3.png");
            }
        } catch (Exception ex) {
            ;
        }

        // Slots 0, 1 and 6 are cleared first, so a failed load leaves them empty rather than
        // holding the previous level's pictures.
        spriteImages[0] = null;
        spriteImages[1] = null;
        spriteImages[6] = null;
        playerImage = null;
        playerMirrorImage = null;
        enemyImage = null;
        enemyMirrorImage = null;

        try {
            playerImage = ResourceLoader.loadImage("/c" + (levelIndex << 1) + ".png");
            // Mode 2 makes a mirrored copy. turnPlayer puts it in the slot when the player
            // faces the other way.
            playerMirrorImage = makeTransparentImage(playerImage, 0, 0, playerImage.getWidth(), playerImage.getHeight(), 2);
            spriteImages[0] = playerImage;
        } catch (Exception ex) {
            ;
        }

        // playerFlip, and facing below, go back to 0 because slots 0 and 6 now hold unmirrored
        // pictures.
        playerFlip = 0;

        try {
            spriteImages[1] = ResourceLoader.loadImage("/c" + ((levelIndex << 1) + 1) + ".png");
        } catch (Exception ex) {
            ;
        }

        try {
            enemyImage = ResourceLoader.loadImage("/dg" + levelVariant + ".png");
            enemyMirrorImage = makeTransparentImage(enemyImage, 0, 0, enemyImage.getWidth(), enemyImage.getHeight(), 2);
            spriteImages[6] = enemyImage;
        } catch (Exception ex) {
            ;
        }

        facing = 0;
        // The level's sprite entries start at id 1, with their count as the first byte; the
        // variant resource gives its own first id and count.
        byte[] levelSprites = ResourceLoader.ByteResource.read("/cuc" + levelIndex + ".png", -1);
        byte levelCount = levelSprites[0];
        int pos = 1;

        for (int slot = 1; slot <= levelCount; slot++) {
            for (int k = 0; k < 7; k++) {
                spriteTable[slot][k] = levelSprites[pos];
                pos++;
            }
        }

        byte[] variantSprites = ResourceLoader.ByteResource.read("/cud" + levelVariant + ".png", -1);
        int slot = variantSprites[0];
        int slotEnd = variantSprites[1] + slot;
        int variantPos = 2;

        for (; slot < slotEnd; slot++) {
            for (int k = 0; k < 7; k++) {
                spriteTable[slot][k] = variantSprites[variantPos];
                variantPos++;
            }
        }
    }

    /**
     * Reads the state table: the first byte is the number of states, followed by a first-frame and
     * count byte pair for each.
     */
    private void loadAnimData() {
        byte[] data = ResourceLoader.ByteResource.read("/ua.png", -1);
        byte count = data[0];
        animData = new byte[count * 2];

        for (int k = 0; k < count * 2; k++) {
            animData[k] = data[k + 1];
        }
    }

    /**
     * Builds the splash picture from a resource that carries its own header. The first two bytes
     * of the first read form a big-endian offset and the third, less 3, the length of the second
     * read; the picture is decoded from that data after its first 3 bytes. Any failure returns
     * null, and paint then shows only black.
     */
    private static Image loadSplash() {
        Image image = null;
        String name = "lz";

        try {
            byte[] header = ResourceLoader.ByteResource.read(name, 3);
            byte[] imageData = ResourceLoader.ByteResource.read(name, 3 + combineBytes(header[0], header[1]), header[2] - 3);
            image = Image.createImage(imageData, 3, imageData.length - 3);
        } catch (Exception ex) {
            ;
        }

        return image;
    }

    /**
     * Counts the round down one tick every 2000 ms, and ends it whenever timeLeft is 0 or less,
     * which penalties can also cause. Ending stops play, removes the enemy and objects, records
     * the five stats, frees the level pictures and loads the result picture and sound for the
     * outcome.
     */
    private void checkTimeout() {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastTickTime > 2000L) {
            timeLeft--;
            // Counting from now rather than adding 2000 means a tick is never shorter than 2000
            // ms, only later by up to one frame.
            lastTickTime = currentTime;
        }

        if (timeLeft > 0) {
            return;
        }

        playing = false;
        playerVisible = false;
        sceneActive = false;
        attackActive = false;
        // A delay of 65535 puts any enemy return more than 71 s away, since 6000 + 65535 = 71535
        // ms.
        attackDelay = 65535;

        for (int i = 0; i < objectActive.length; i++) {
            objectActive[i] = false;
        }

        // The order matches statIconIds and statLabels, row by row, on the stats screen.
        statValues[0] = caughtCount;
        statValues[1] = knockDownCount;
        statValues[2] = tackleCount;
        statValues[3] = lostCount;
        statValues[4] = currentScore;

        clearImages();

        // paint shows winImage when the target is reached, and loseImage otherwise.
        if (currentScore < targetScore) {
            targetReached = false;
            try {
                loseImage = ResourceLoader.loadImage("/n" + levelIndex + ".png");
            } catch (Exception ex) {
                ;
            }
            playEffect(6);
        } else {
            targetReached = true;
            try {
                winImage = ResourceLoader.loadImage("/d" + levelIndex + ".png");
            } catch (Exception ex) {
                ;
            }
            playEffect(5);
        }
    }

    /**
     * Advances the scene point's animation: state 2, started when an item spawns, plays once and
     * then returns to state 0, whose first frame stays shown without advancing.
     */
    private void updateScene() {
        switch (sceneState) {
        case 0:
            return;

        case 2:
            sceneFrame++;

            if (sceneFrame > (animData[sceneState] + animData[sceneState + 1] - 1)) {
                sceneState = 0;
                sceneFrame = animData[sceneState];
            }

            break;
        }
    }

    /**
     * Advances the enemy one frame. Off screen, it returns 6000 + attackDelay ms after leaving. On
     * screen it walks (32), may stop for 1000 ms (64) on random rolls, charges (36) when the
     * player is within 60 px ahead, and tackles on contact (10 or 12). A landed item of type 44 or
     * 48 draws it over to loop state 34 and removes the item.
     */
    private void updateEnemies() {
        if (attackActive) {
            int roll;

            switch (attackState) {
            default:
                break;

            case 32:
                // Walk frames loop within state 32's range.
                attackFrame++;

                if (attackFrame > animData[attackState] + animData[attackState + 1] - 1) {
                    attackFrame = animData[attackState];
                }

                if (facing == 0) {
                    attackX -= walkSpeed;

                    // Walking fully off screen ends the pass. The respawn timer runs from
                    // enemyGoneTime.
                    if (attackX < -spriteWidth(attackFrame)) {
                        attackActive = false;
                        enemyGoneTime = System.currentTimeMillis();
                    }

                    // A landed item of type 44 or 48 draws the enemy: it turns round when the item
                    // lies behind it, or stops over it once the item is within half its width.
                    if (dropActive && dropReady && (dropType == 44 || dropType == 48)) {
                        if (dropX > attackX) {
                            turnEnemy(1);
                        } else if (attackX + (spriteWidth(attackFrame) >> 1) > dropX && attackX - (spriteWidth(attackFrame) >> 1) < dropX) {
                            attackState = 34;
                            attackFrame = animData[attackState];
                            attackReplayCount = 3;
                            dropActive = false;
                            dropReady = false;
                        }
                    }

                    if (playerX < attackX) {
                        // The window is within 5 px of (240 + playerX)/2, midway between the
                        // player and the right edge, so playerX 100 gives 166..174. With hitChance
                        // 700, the roll passes about 30% of the time on each frame.
                        if (attackX > ((240 + playerX) >> 1) - 5 && attackX < ((240 + playerX) >> 1) + 5 && randomInt(1000) > hitChance) {
                            attackState = 64;
                            attackFrame = animData[attackState];
                            aimStart = System.currentTimeMillis();
                        }

                        // The charge starts when the player is less than 60 px ahead, is not in
                        // state 18, and has no cooldown left.
                        if (playerState != 18 && cooldown < 0 && playerX > attackX - 60) {
                            attackState = 36;
                            attackFrame = animData[attackState];
                        }
                    }
                } else {
                    attackX += walkSpeed;

                    if (attackX > 240 + spriteWidth(attackFrame)) {
                        attackActive = false;
                        enemyGoneTime = System.currentTimeMillis();
                    }

                    if (dropActive && dropReady && (dropType == 44 || dropType == 48)) {
                        if (dropX < attackX) {
                            turnEnemy(-1);
                        } else if (attackX + (spriteWidth(attackFrame) >> 1) > dropX && attackX - (spriteWidth(attackFrame) >> 1) < dropX) {
                            attackState = 34;
                            attackFrame = animData[attackState];
                            attackReplayCount = 3;
                            dropActive = false;
                            dropReady = false;
                        }
                    }

                    // Walking right, the stop window is centred on playerX / 2, midway between the
                    // left edge and the player, so playerX 100 gives attackX 46 to 54.
                    if (playerX > attackX) {
                        if (attackX > (playerX >> 1) - 5 && attackX < (playerX >> 1) + 5 && randomInt(1000) > hitChance) {
                            attackState = 64;
                            attackFrame = animData[attackState];
                            aimStart = System.currentTimeMillis();
                        }

                        if (playerState != 18 && cooldown < 0 && playerX < attackX + 60) {
                            attackState = 36;
                            attackFrame = animData[attackState];
                        }
                    }
                }

                return;

            // State 34 plays four times (attackReplayCount 3) over the item, then the walk resumes
            // in the same direction.
            case 34:
                attackFrame++;

                if (attackFrame > animData[attackState] + animData[attackState + 1] - 1) {
                    if (attackReplayCount == 0) {
                        attackState = 32;
                        attackFrame = animData[attackState];
                    } else {
                        attackFrame = animData[attackState];
                        attackReplayCount--;
                    }
                }

                return;

            // A tackle replays replayCount more times, so a value of 2 plays it 3 times. Then the
            // player gets up, the enemy walks away from beside him, and an item is knocked loose.
            case 12:
            case 10:
                attackFrame++;

                if (attackFrame > animData[attackState] + animData[attackState + 1] - 1) {
                    // Each completed pass of the tackle vibrates once.
                    vibrate();

                    if (replayCount != 0) {
                        attackFrame = animData[attackState];
                        replayCount--;
                        return;
                    }

                    playerVisible = true;
                    playerState = 4;
                    playerY = 312;
                    playerFrame = animData[playerState];
                    attackState = 32;
                    attackFrame = animData[attackState];

                    // The enemy is placed one sprite width from the player on the side toward the
                    // screen centre and turned to walk away from him in that direction.
                    if (playerX > 120) {
                        attackX = playerX - spriteWidth(attackFrame);
                        turnEnemy(-1);
                    } else {
                        attackX = playerX + spriteWidth(attackFrame);
                        turnEnemy(1);
                    }

                    // A tackle costs 5 ticks, and the knocked-loose item costs more by type: 38
                    // costs 3, 42 costs 2, 46 costs 5, the rest 1. Type 46 therefore takes 10
                    // ticks in all, 20 s of round time.
                    timeLeft -= 5;
                    tackleCount++;
                    dropActive = true;
                    // randomInt(7) << 1 gives 0 to 12, so the type is one of the seven even ids 38
                    // to 50.
                    dropType = 38 + (randomInt(7) << 1);

                    switch (dropType) {
                    case 38:
                        timeLeft -= 3;
                        break;

                    case 40:
                    case 44:
                    case 48:
                    case 50:
                        timeLeft--;
                        break;

                    case 42:
                        timeLeft -= 2;
                        break;

                    case 46:
                        timeLeft -= 5;
                        break;
                    }

                    dropFrame = animData[dropType];
                    dropX = playerX;
                    // The item starts from half the player's height and is thrown upward with
                    // dropSpeedY -12.
                    dropY = playerY - (maxSpriteTop(playerFrame) >> 1);
                    dropStartTime = System.currentTimeMillis();
                    dropStartX = playerX;
                    dropStartY = playerY;
                    dropSpeedY = -12;
                    // facing was just set by turnEnemy, so the item flies the way the
                    // enemy walks.
                    dropSpeedX = (facing == 0) ? -4 : 4;
                    dropCurrentX = 0;
                    dropPrevY = 0;
                    // A cooldown of 20 gives the player 21 frames of blinking during which no
                    // collision counts.
                    cooldown = 20;
                }

                return;

            case 36:
                attackFrame++;

                if (attackFrame > animData[attackState] + animData[attackState + 1] - 1) {
                    attackFrame = animData[attackState];
                }

                if (facing == 0) {
                    // The charge uses chargeSpeed (6), which is faster than the walk's
                    // walkSpeed (4).
                    attackX -= chargeSpeed;

                    if (attackX < -spriteWidth(attackFrame)) {
                        attackActive = false;
                        enemyGoneTime = System.currentTimeMillis();
                    }

                    // With the player still ahead, contact tackles him: he is hidden, the enemy
                    // moves to the midpoint in state 10 or 12, and turnPlayer sets his picture for
                    // this side.
                    if (playerX <= attackX) {
                        if (checkCollision()) {
                            playerVisible = false;
                            attackState = 10 + (randomInt(2) << 1);
                            attackFrame = animData[attackState];
                            attackX = (attackX + playerX) >> 1;
                            turnPlayer(-1);
                            replayCount = 2;
                            playEffect(2);
                        }
                    } else if (attackX <= playerX + (spriteWidth(animData[attackState]) << 1) && randomInt(1000) > hitChance) {
                        attackState = 64;
                        attackFrame = animData[attackState];
                        aimStart = System.currentTimeMillis();
                    }
                } else {
                    attackX += chargeSpeed;

                    if (attackX > 240 + spriteWidth(attackFrame)) {
                        attackActive = false;
                        enemyGoneTime = System.currentTimeMillis();
                    }

                    if (playerX > attackX) {
                        if (checkCollision()) {
                            playerVisible = false;
                            attackState = 10 + (randomInt(2) << 1);
                            attackFrame = animData[attackState];
                            attackX = (attackX + playerX) >> 1;
                            turnPlayer(1);
                            replayCount = 2;
                            playEffect(2);
                        }
                    } else if (attackX >= playerX - (spriteWidth(animData[attackState]) << 1) && randomInt(1000) > hitChance) {
                        attackState = 64;
                        attackFrame = animData[attackState];
                        aimStart = System.currentTimeMillis();
                    }
                }

                return;

            // After 1000 ms, a 50% roll and a second roll above hitChance make the enemy turn
            // toward a player behind it; either way it then walks again.
            case 64:
                if (System.currentTimeMillis() - aimStart > 1000L) {
                    if (randomInt(1000) > 500) {
                        if (facing == 0) {
                            roll = randomInt(1000);

                            if (playerX > attackX && roll > hitChance) {
                                turnEnemy(1);
                            }
                        } else {
                            roll = randomInt(1000);

                            if (playerX < attackX && roll > hitChance) {
                                turnEnemy(-1);
                            }
                        }
                    }

                    attackState = 32;
                    attackFrame = animData[attackState];
                }

                return;
            }
        } else if (System.currentTimeMillis() - enemyGoneTime > 6000 + attackDelay) {
            attackActive = true;
            attackState = 32;
            attackFrame = animData[attackState];

            // It enters from the side away from the player: with the player right of centre it
            // comes in at the left edge, walking right.
            if (playerX > 120) {
                attackX = -spriteWidth(attackFrame);
                turnEnemy(1);
            } else {
                attackX = 240 + spriteWidth(attackFrame);
                turnEnemy(-1);
            }

            // enemyY 314 lies below the ground line, so checkCollision's height test and the
            // shadow divisor treat the enemy as standing on the ground.
            enemyY = 314;
            attackDelay = randomInt(2000);
        }
    }

    // Moves the dropped item along a ballistic arc until it lands.
    private void updateDrop() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - dropStartTime;
        // The dropped item follows a ballistic arc. Its vertical speed is dropSpeedY/64 px per
        // ms, plus a gravity term of (2t²/3)/4096 px. With dropSpeedY -12 the top is reached
        // near t = 576 ms, at -108 + 54 = 54 px above the start.
        dropY = (int) (dropStartY + ((elapsed * dropSpeedY) >> 6) + ((2L * elapsed * elapsed / 3L) >> 12));
        dropX = (int) (dropStartX + ((elapsed * dropSpeedX) >> 6));
        // dropCurrentX holds the current x, so that both the restart below and the landing keep
        // the horizontal position.
        dropCurrentX = dropX;

        // An unchanged y marks the top of the arc: the arc restarts there with zero vertical
        // speed, so gravity alone brings the item down. dropPrevY starts at 0, which keeps the
        // first frame from triggering this.
        if (dropY - dropPrevY == 0) {
            dropStartTime = currentTime;
            dropSpeedY = 0;
            dropStartY = dropPrevY;
            dropStartX = dropCurrentX;
        }

        dropPrevY = dropY;

        if (dropY > 312) {
            dropY = 312;
            dropReady = true;
            dropStartX = dropCurrentX;
            dropSpeedX = 0;

            if (dropType != 44 && dropType != 48) {
                dropActive = false;
            }
        }

        // The item's frames loop within its type's range.
        dropFrame++;

        if (dropFrame > (animData[dropType] + animData[dropType + 1] - 1)) {
            dropFrame = animData[dropType];
        }
    }

    /**
     * Runs one input step, then clears keys that must act only once per press: 5, the two soft
     * keys, -5 and pound. Held direction and jump keys keep keyCode and repeat. A key released
     * before it was processed is also cleared here, after its single action.
     */
    private final void tick() {
        processInput();

        if (keyReleasedFlag || keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5 || keyCode == KEY_POUND || keyCode == -7) {
            keyCode = 0;
            keyReleasedFlag = false;
        }
    }

    /**
     * Sends keyCode to the menu handlers when inMenu is set, otherwise to game actions when inGame
     * is set. During the splash every key is ignored; on the title any key runs initGame. -7 runs
     * confirmMenu or pauses, -6, -5 and 5 select, pound answers the sound prompt or pauses, 2, 4,
     * 6 and 8 move, and 1 and 3 jump diagonally.
     */
    private final void processInput() {
        // Marks the press as seen, so a later release can clear keyCode directly.
        keyHandled = true;

        if (splashShowing) {
            return;
        }

        if (titleShowing) {
            titleShowing = false;
            titleImage = null;
            initGame();
            return;
        }

        switch (keyCode) {
        case -7:
            if (inMenu) {
                confirmMenu();
                return;
            }

            if (inGame) {
                pauseGame();
            }

            break;

        case -6:
        case -5:
            if (inMenu) {
                activateItem();
                return;
            }

            if (inGame) {
                actionSelect();
                return;
            }

            break;

        // keyPressed already maps -1 to -4 onto the number keys, so direction is handled only by
        // those cases.
        case -4:
        case -3:
        case -2:
        case -1:
        case 0:
            return;

        case KEY_POUND:
            if (inMenu) {
                dismissIntro();
                return;
            }

            if (inGame) {
                actionPause();
                return;
            }

            break;

        case KEY_NUM0:
            return;

        case KEY_NUM1:
            if (inGame) {
                actionJumpLeft();
                return;
            }

            break;

        case KEY_NUM2:
            if (inMenu) {
                navigateUp();
                return;
            }

            if (inGame) {
                actionUp();
                return;
            }

            break;

        case KEY_NUM3:
            if (inGame) {
                actionJumpRight();
                return;
            }

            break;

        case KEY_NUM4:
            if (inMenu) {
                navigateLeft();
                return;
            }

            if (inGame) {
                actionLeft();
                return;
            }

            break;

        case KEY_NUM5:
            if (inMenu) {
                activateItem();
                return;
            }

            if (inGame) {
                actionSelect();
                return;
            }

            break;

        case KEY_NUM6:
            if (inMenu) {
                navigateRight();
                return;
            }

            if (inGame) {
                actionRight();
                return;
            }

            break;

        case KEY_NUM7:
            return;

        case KEY_NUM8:
            if (inMenu) {
                navigateDown();
                return;
            }

            if (inGame) {
                actionDown();
                return;
            }

            break;

        case KEY_NUM9:
            return;

        default:
            break;
        }
    }

    /**
     * Moves each used object slot one frame, handles its contact with the player, then may spawn
     * one new object. Items 38 to 50 rise from the scene point, turn above the screen and fall at
     * a random x; touching the player scores them, and reaching 320 loses them. Harmful objects 52
     * to 62 fall at the player's x; on contact they hold him in a hit state, and the type decides
     * what follows and how much time it costs.
     */
    private void updateObjects() {
        int spawnSlot;

        for (int index = 0; index < objectActive.length; index++) {
            if (objectActive[index]) {
                switch (objectSlots[index][0]) {
                default:
                    break;

                case 38:
                case 40:
                case 42:
                case 44:
                case 46:
                case 48:
                case 50:
                    objectSlots[index][1]++;

                    // Item frames loop within their type's range.
                    if (objectSlots[index][1] > (animData[objectSlots[index][0]] + animData[objectSlots[index][0] + 1] - 1)) {
                        objectSlots[index][1] = animData[objectSlots[index][0]];
                    }

                    // The speed is kept in [4]. Items start at -objectSpeed, which is 8 after
                    // initGame, so they rise 8 px a frame.
                    objectSlots[index][3] += objectSlots[index][4];

                    // Above y -20 a rising item turns round and restarts at a random x from 0 to
                    // 239, now falling 8 px a frame.
                    if (objectSlots[index][3] < -20) {
                        objectSlots[index][4] = -objectSlots[index][4];
                        objectSlots[index][2] = randomInt(240);
                    }

                    // An item that reaches 320 is lost and counted in lostCount.
                    if (objectSlots[index][3] >= 320) {
                        objectActive[index] = false;
                        lostCount++;
                    }

                    // A caught item adds points by type: 38 adds 2, 42 adds 3 and 46 adds 5, each
                    // with a 500 ms sparkle burst at the catch point; the others add 1.
                    if (isColliding(index)) {
                        switch (objectSlots[index][0]) {
                        default:
                            break;

                        case 38:
                            currentScore += 2;
                            effectActive = true;
                            effectStart = System.currentTimeMillis();
                            effectDuration = 500;
                            effectSize = 30;
                            effectX = objectSlots[index][2];
                            effectY = objectSlots[index][3];
                            break;

                        case 40:
                        case 44:
                        case 48:
                        case 50:
                            currentScore++;
                            break;

                        case 42:
                            currentScore += 3;
                            effectActive = true;
                            effectStart = System.currentTimeMillis();
                            effectDuration = 500;
                            effectSize = 30;
                            effectX = objectSlots[index][2];
                            effectY = objectSlots[index][3];
                            break;

                        case 46:
                            currentScore += 5;
                            effectActive = true;
                            effectStart = System.currentTimeMillis();
                            effectDuration = 500;
                            effectSize = 30;
                            effectX = objectSlots[index][2];
                            effectY = objectSlots[index][3];
                            break;
                        }

                        objectActive[index] = false;
                        caughtCount++;

                        // Type 38 plays sound 7 when caught, every other item sound 0.
                        if (objectSlots[index][0] != 38) {
                            playEffect(0);
                        } else {
                            playEffect(7);
                        }
                    }

                    break;

                // Types 52 and 60 fall straight at their speed until they either catch the player
                // or reach the ground.
                case 52:
                case 60:
                    if (!fallingFlags[index]) {
                        if (hitFlags[index]) {
                            // Once the player is caught, object and player sink together at double
                            // speed. When the player touches ground, the round loses 4 time and
                            // replayCount replays the fall twice.
                            objectSlots[index][3] += objectSlots[index][4] * 2;
                            playerY += objectSlots[index][4] * 2;

                            if (playerY >= 312) {
                                playerState = (objectSlots[index][0] == 52) ? 26 : 28;
                                playerFrame = animData[playerState];
                                playerY = 312;
                                playerX = (objectSlots[index][2] + playerX) >> 1;
                                objectActive[index] = false;
                                fallingFlags[index] = false;
                                hitFlags[index] = false;
                                replayCount = 2;
                                timeLeft -= 4;
                                knockDownCount++;
                                turnPlayer(-1);
                                vibrate();
                                playEffect(1);
                            }
                        } else {
                            objectSlots[index][3] += objectSlots[index][4];
                        }
                    } else if (fallingFlags[index]) {
                        objectSlots[index][1]++;
                        objectSlots[index][3] += objectSlots[index][4];
                    }

                    // First contact with the ground starts the landing frames.
                    if (objectSlots[index][3] >= 312 && !hitFlags[index]) {
                        if (!fallingFlags[index]) {
                            fallingFlags[index] = true;
                            objectSlots[index][1]++;
                        } else if (objectSlots[index][1] >= (animData[objectSlots[index][0]] + animData[objectSlots[index][0] + 1]) || hitFlags[index]) {
                            objectActive[index] = false;
                            fallingFlags[index] = false;
                            hitFlags[index] = false;
                        }
                    }

                    // The player's foot line is set to the object's y plus his height, so the two
                    // move as one; contact in the air adds 8 extra plays of the hit animation.
                    if (!hitFlags[index] && isColliding(index)) {
                        hitFlags[index] = true;
                        playerState = 24;
                        playerFrame = animData[playerState];

                        if (playerY < 312) {
                            replayCount += 8;
                        }

                        playerY = objectSlots[index][3] + maxSpriteTop(playerFrame);
                    }

                    break;

                // Type 54 works like 52 but costs 1 tick, ends in state 20 with sound 3, flickers
                // between its first two frames while falling, and pins only a player who is in the
                // air.
                case 54:
                    if (!fallingFlags[index]) {
                        if (hitFlags[index]) {
                            objectSlots[index][3] += objectSlots[index][4] * 2;
                            playerY += objectSlots[index][4] * 2;

                            if (playerY >= 312) {
                                playerState = 20;
                                playerFrame = animData[playerState];
                                playerY = 312;
                                playerX = (objectSlots[index][2] + playerX) >> 1;
                                objectActive[index] = false;
                                fallingFlags[index] = false;
                                hitFlags[index] = false;
                                replayCount = 2;
                                timeLeft--;
                                knockDownCount++;
                                vibrate();
                                playEffect(3);
                            }
                        } else {
                            objectSlots[index][1]++;

                            // While falling, the frame alternates between the first two of its
                            // range.
                            if (objectSlots[index][1] > (animData[objectSlots[index][0]] + 1)) {
                                objectSlots[index][1] = animData[objectSlots[index][0]];
                            }

                            objectSlots[index][3] += objectSlots[index][4];
                        }
                    } else if (fallingFlags[index]) {
                        objectSlots[index][1]++;
                    }

                    if (objectSlots[index][3] >= 312 && !hitFlags[index]) {
                        if (!fallingFlags[index]) {
                            fallingFlags[index] = true;
                        } else if (objectSlots[index][1] >= (animData[objectSlots[index][0]] + animData[objectSlots[index][0] + 1])) {
                            objectActive[index] = false;
                            fallingFlags[index] = false;
                            hitFlags[index] = false;
                        }
                    }

                    if (!hitFlags[index] && isColliding(index)) {
                        hitFlags[index] = true;
                        playerState = 24;
                        playerFrame = animData[playerState];
                        turnPlayer(-1);

                        if (playerY < 312) {
                            replayCount += 8;
                            playerY = objectSlots[index][3] + maxSpriteTop(playerFrame);
                        }
                    }

                    break;

                // Type 56 drops to the ground line and rests there while its landing frames play;
                // a player standing under it then goes into state 30, and updatePlayer ends the
                // round when that animation finishes.
                case 56:
                    if (!fallingFlags[index] && !hitFlags[index]) {
                        objectSlots[index][1]++;

                        // While falling, the frame stops at the second of its range.
                        if (objectSlots[index][1] > (animData[objectSlots[index][0]] + 1)) {
                            objectSlots[index][1]--;
                        }

                        objectSlots[index][3] += objectSlots[index][4];

                        if (objectSlots[index][3] > 312) {
                            objectSlots[index][3] = 312;
                        }
                    }

                    if (objectSlots[index][3] >= 312) {
                        if (!hitFlags[index] && isColliding(index)) {
                            hitFlags[index] = true;
                            playerState = 30;
                            playerFrame = animData[playerState];
                            // The player is jittered up to 10 px around the object's x and around
                            // y 302.
                            playerX = objectSlots[index][2] + (randomInt(20) - 10);
                            playerY = 302 + (randomInt(20) - 10);
                            knockDownCount++;
                            vibrate();
                            playEffect(1);
                        }

                        if (!fallingFlags[index]) {
                            fallingFlags[index] = true;
                            objectSlots[index][1]++;
                        } else {
                            objectSlots[index][1]++;

                            if (objectSlots[index][1] >= (animData[objectSlots[index][0]] + animData[objectSlots[index][0] + 1])) {
                                objectActive[index] = false;
                                fallingFlags[index] = false;
                                hitFlags[index] = false;
                            }
                        }
                    }

                    break;

                // Types 58 and 62 pin the player like 52, but on touchdown the object stays and
                // finishes its landing frames with him, costing 2 ticks; the hit animation then
                // plays 3 times for 58 or 4 times for 62.
                case 58:
                case 62:
                    if (!fallingFlags[index]) {
                        if (hitFlags[index]) {
                            objectSlots[index][3] += objectSlots[index][4] * 2;
                            playerY += objectSlots[index][4] * 2;

                            if (playerY >= 312) {
                                playerState = (objectSlots[index][0] == 58) ? 24 : 22;
                                playerFrame = animData[playerState];
                                playerY = 312;
                                playerX = (objectSlots[index][2] + playerX) >> 1;
                                fallingFlags[index] = true;
                                replayCount = (objectSlots[index][0] == 58) ? 2 : 3;
                                timeLeft -= 2;
                                knockDownCount++;
                                vibrate();
                                playEffect(1);
                            }
                        } else {
                            objectSlots[index][3] += objectSlots[index][4];
                        }
                    } else if (fallingFlags[index] && hitFlags[index]) {
                        objectSlots[index][1]++;
                        objectSlots[index][3] += objectSlots[index][4];

                        if (objectSlots[index][1] >= (animData[objectSlots[index][0]] + animData[objectSlots[index][0] + 1])) {
                            objectActive[index] = false;
                            fallingFlags[index] = false;
                            hitFlags[index] = false;
                            playerY = 312;
                        }
                    }

                    if (objectSlots[index][3] >= 312 && !hitFlags[index]) {
                        if (!fallingFlags[index]) {
                            fallingFlags[index] = true;
                            objectSlots[index][1]++;
                        } else {
                            objectSlots[index][1]++;

                            if (objectSlots[index][1] >= (animData[objectSlots[index][0]] + animData[objectSlots[index][0] + 1])) {
                                objectActive[index] = false;
                                fallingFlags[index] = false;
                                hitFlags[index] = false;
                            }
                        }
                    }

                    if (!hitFlags[index] && isColliding(index)) {
                        hitFlags[index] = true;
                        playerState = (objectSlots[index][0] == 58) ? 24 : 22;
                        playerFrame = animData[playerState];

                        if (playerY < 312) {
                            replayCount += 8;
                            playerY = objectSlots[index][3] + maxSpriteTop(playerFrame);
                        }
                    }

                    break;
                }
            }
        }

        // The first free slot is used; with all 5 in use nothing spawns and the timer keeps
        // running, so a freed slot is filled on the next frame.
        if (System.currentTimeMillis() - lastSpawnTime > 1333L) {
            for (spawnSlot = 0; spawnSlot < objectActive.length && objectActive[spawnSlot]; spawnSlot++) {
                ;
            }

            if (spawnSlot < objectActive.length && !objectActive[spawnSlot]) {
                objectActive[spawnSlot] = true;
                fallingFlags[spawnSlot] = false;
                hitFlags[spawnSlot] = false;

                // With hitChance 700, a roll above 800 (199 of 1000 values) spawns a harmful
                // object 52 to 62; otherwise an item 38 to 50.
                if (randomInt(1000) > 100 + hitChance) {
                    objectSlots[spawnSlot][0] = 52 + (randomInt(6) << 1);
                } else {
                    objectSlots[spawnSlot][0] = 38 + (randomInt(7) << 1);
                }

                objectSlots[spawnSlot][1] = animData[objectSlots[spawnSlot][0]];

                if (objectSlots[spawnSlot][0] > 50) {
                    objectSlots[spawnSlot][2] = playerX;
                    objectSlots[spawnSlot][3] = 0;
                    // Harmful objects fall at 2 * objectSpeed (16 px a frame) from the top, at the
                    // player's current x.
                    objectSlots[spawnSlot][4] = objectSpeed << 1;
                } else {
                    // Items start 20 px above the scene point and 7 px to its right, and start the
                    // scene's one-shot animation from its second frame.
                    objectSlots[spawnSlot][2] = sceneX + 7;
                    objectSlots[spawnSlot][4] = -objectSpeed;
                    objectSlots[spawnSlot][3] = sceneY - 20;
                    sceneState = 2;
                    sceneFrame = animData[sceneState] + 1;
                }

                lastSpawnTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Reads the score record into a 200-byte buffer: ten 8-character names of 16 bytes each (160
     * bytes), then ten 4-byte values (40 bytes).
     */
    private void loadScore() {
        saveBuffer = new byte[200];
        saveBuffer = ResourceLoader.readRecord("score", saveBuffer);
        bufferPos = 0;
        readStrings(saveBuffer, highScoreNames);
        readInts(saveBuffer, highScoreValues);
        saveBuffer = null;
    }

    /**
     * Paints one frame synchronously and then sleeps so the frame takes at least 77 ms, about 13
     * frames a second; a 30 ms paint is followed by a 47 ms sleep.
     */
    private void renderFrame() {
        long frameStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed;

        if ((elapsed = System.currentTimeMillis() - frameStart) < 77L) {
            try {
                Thread.sleep(77L - elapsed);
            } catch (Exception ex) {
                ;
            }
        }
    }

    // Field order must match saveState.
    private void loadState() {
        // The buffer holds 256 + 20 * objectCount bytes; with 5 objects the fields use 341 of the
        // 356.
        saveBuffer = new byte[256 + 20 * objectCount];
        ResourceLoader.readRecord("game", saveBuffer);
        bufferPos = 0;
        canContinue = readBoolean(saveBuffer);
        // hasSaved hides the resume item even when the record says the round could continue.
        if (hasSaved) {
            canContinue = false;
        }
        caughtCount = readInt(saveBuffer);
        knockDownCount = readInt(saveBuffer);
        tackleCount = readInt(saveBuffer);
        lostCount = readInt(saveBuffer);
        currentScore = readInt(saveBuffer);
        timeLeft = readInt(saveBuffer);
        targetScore = readInt(saveBuffer);
        // A stored target below 60, as from a record of zeros, is raised to the minimum.
        if (targetScore < 60) {
            targetScore = 60;
        }
        levelIndex = readInt(saveBuffer);
        levelVariant = readInt(saveBuffer);
        lastSpawnTime = readLong(saveBuffer);

        for (int objIndex = 0; objIndex < objectSlots.length; objIndex++) {
            readInts(saveBuffer, objectSlots[objIndex]);
        }

        readBooleans(saveBuffer, objectActive);
        readBooleans(saveBuffer, hitFlags);
        readBooleans(saveBuffer, fallingFlags);
        sceneActive = readBoolean(saveBuffer);
        sceneState = readInt(saveBuffer);
        sceneFrame = readInt(saveBuffer);
        sceneX = readInt(saveBuffer);
        sceneY = readInt(saveBuffer);
        playerVisible = readBoolean(saveBuffer);
        playerState = readInt(saveBuffer);
        playerFrame = readInt(saveBuffer);
        playerX = readInt(saveBuffer);
        playerY = readInt(saveBuffer);
        playerFlip = readInt(saveBuffer);
        // Durations go into the *Elapsed fields; restoreTimers turns them into start times when
        // the round resumes.
        jumpElapsed = readLong(saveBuffer);
        lastMoveTime = readLong(saveBuffer);
        idleTiming = readBoolean(saveBuffer);
        jumpStartX = readInt(saveBuffer);
        jumpStartY = readInt(saveBuffer);
        jumpSpeedX = readInt(saveBuffer);
        jumpSpeedY = readInt(saveBuffer);
        jumpCurrentX = readInt(saveBuffer);
        jumpPrevY = readInt(saveBuffer);
        replayCount = readInt(saveBuffer);
        cooldown = readInt(saveBuffer);
        targetReached = readBoolean(saveBuffer);
        attackActive = readBoolean(saveBuffer);
        attackState = readInt(saveBuffer);
        attackFrame = readInt(saveBuffer);
        attackX = readInt(saveBuffer);
        enemyY = readInt(saveBuffer);
        facing = readInt(saveBuffer);
        enemyGoneElapsed = readLong(saveBuffer);
        attackDelay = readInt(saveBuffer);
        aimElapsed = readLong(saveBuffer);
        attackReplayCount = readInt(saveBuffer);
        dropActive = readBoolean(saveBuffer);
        dropReady = readBoolean(saveBuffer);
        dropType = readInt(saveBuffer);
        dropX = readInt(saveBuffer);
        dropY = readInt(saveBuffer);
        dropFrame = readInt(saveBuffer);
        dropElapsed = readLong(saveBuffer);
        dropStartX = readInt(saveBuffer);
        dropStartY = readInt(saveBuffer);
        dropSpeedX = readInt(saveBuffer);
        dropSpeedY = readInt(saveBuffer);
        dropCurrentX = readInt(saveBuffer);
        dropPrevY = readInt(saveBuffer);
        effectActive = readBoolean(saveBuffer);
        effectX = readInt(saveBuffer);
        effectY = readInt(saveBuffer);
        effectElapsed = readLong(saveBuffer);
        effectSize = readInt(saveBuffer);
        lastTickTime = readLong(saveBuffer);
        arrowVisible = readBoolean(saveBuffer);
        saveBuffer = null;
    }

    /**
     * Swaps the player's image slot between the normal and the mirrored copy. The slot is that of
     * the first sprite in state 4's first frame. playerFlip, 0 for normal and -1 for mirrored, is
     * passed to drawing as flipFlag, so slot and flag must change together. dir -1 selects normal
     * and any other value mirrored; a repeated call changes nothing.
     */
    private void turnPlayer(int dir) {
        byte spriteSlot;
        if (dir == -1) {
            if (playerFlip != 0) {
                spriteSlot = spriteTable[animTable[animData[4]][2]][6];
                spriteImages[spriteSlot] = playerImage;
                playerFlip = 0;
            }
        } else if (playerFlip == 0) {
            spriteSlot = spriteTable[animTable[animData[4]][2]][6];
            spriteImages[spriteSlot] = playerMirrorImage;
            playerFlip = -1;
        }
    }

    /**
     * Works as turnPlayer does, for the enemy: it swaps the slot of state 32's first sprite and
     * sets facing. dir -1 gives the normal picture, moving left; any other value the mirrored one,
     * moving right; a repeated call changes nothing.
     */
    private void turnEnemy(int dir) {
        byte spriteSlot;

        if (dir == -1) {
            if (facing != 0) {
                spriteSlot = spriteTable[animTable[animData[32]][2]][6];
                spriteImages[spriteSlot] = enemyImage;
                facing = 0;
            }
        } else if (facing == 0) {
            spriteSlot = spriteTable[animTable[animData[32]][2]][6];
            spriteImages[spriteSlot] = enemyMirrorImage;
            facing = -1;
        }
    }

    /**
     * Writes the 200-byte layout loadScore reads; callers skip it when hasSaved is set.
     */
    private void saveScore() {
        saveBuffer = new byte[200];
        bufferPos = 0;
        writeStrings(saveBuffer, highScoreNames);
        writeInts(saveBuffer, highScoreValues);
        ResourceLoader.writeRecord("score", saveBuffer);
        saveBuffer = null;
    }

    // Field order must match loadState.
    private void saveState() {
        // The size must equal loadState's, since both are derived from objectCount.
        saveBuffer = new byte[256 + 20 * objectCount];
        bufferPos = 0;
        writeBoolean(saveBuffer, canContinue);
        writeInt(saveBuffer, caughtCount);
        writeInt(saveBuffer, knockDownCount);
        writeInt(saveBuffer, tackleCount);
        writeInt(saveBuffer, lostCount);
        writeInt(saveBuffer, currentScore);
        writeInt(saveBuffer, timeLeft);
        writeInt(saveBuffer, targetScore);
        writeInt(saveBuffer, levelIndex);
        writeInt(saveBuffer, levelVariant);
        writeLong(saveBuffer, lastSpawnTime);

        for (int objIndex = 0; objIndex < objectSlots.length; objIndex++) {
            writeInts(saveBuffer, objectSlots[objIndex]);
        }

        writeBooleans(saveBuffer, objectActive);
        writeBooleans(saveBuffer, hitFlags);
        writeBooleans(saveBuffer, fallingFlags);
        writeBoolean(saveBuffer, sceneActive);
        writeInt(saveBuffer, sceneState);
        writeInt(saveBuffer, sceneFrame);
        writeInt(saveBuffer, sceneX);
        writeInt(saveBuffer, sceneY);
        writeBoolean(saveBuffer, playerVisible);
        writeInt(saveBuffer, playerState);
        writeInt(saveBuffer, playerFrame);
        writeInt(saveBuffer, playerX);
        writeInt(saveBuffer, playerY);
        writeInt(saveBuffer, playerFlip);
        // The *Elapsed values are those saveTimers last computed, so resuming continues each timer
        // from the pause.
        writeLong(saveBuffer, jumpElapsed);
        writeLong(saveBuffer, lastMoveTime);
        writeBoolean(saveBuffer, idleTiming);
        writeInt(saveBuffer, jumpStartX);
        writeInt(saveBuffer, jumpStartY);
        writeInt(saveBuffer, jumpSpeedX);
        writeInt(saveBuffer, jumpSpeedY);
        writeInt(saveBuffer, jumpCurrentX);
        writeInt(saveBuffer, jumpPrevY);
        writeInt(saveBuffer, replayCount);
        writeInt(saveBuffer, cooldown);
        writeBoolean(saveBuffer, targetReached);
        writeBoolean(saveBuffer, attackActive);
        writeInt(saveBuffer, attackState);
        writeInt(saveBuffer, attackFrame);
        writeInt(saveBuffer, attackX);
        writeInt(saveBuffer, enemyY);
        writeInt(saveBuffer, facing);
        writeLong(saveBuffer, enemyGoneElapsed);
        writeInt(saveBuffer, attackDelay);
        writeLong(saveBuffer, aimElapsed);
        writeInt(saveBuffer, attackReplayCount);
        writeBoolean(saveBuffer, dropActive);
        writeBoolean(saveBuffer, dropReady);
        writeInt(saveBuffer, dropType);
        writeInt(saveBuffer, dropX);
        writeInt(saveBuffer, dropY);
        writeInt(saveBuffer, dropFrame);
        writeLong(saveBuffer, dropElapsed);
        writeInt(saveBuffer, dropStartX);
        writeInt(saveBuffer, dropStartY);
        writeInt(saveBuffer, dropSpeedX);
        writeInt(saveBuffer, dropSpeedY);
        writeInt(saveBuffer, dropCurrentX);
        writeInt(saveBuffer, dropPrevY);
        writeBoolean(saveBuffer, effectActive);
        writeInt(saveBuffer, effectX);
        writeInt(saveBuffer, effectY);
        writeLong(saveBuffer, effectElapsed);
        writeInt(saveBuffer, effectSize);
        writeLong(saveBuffer, lastTickTime);
        writeBoolean(saveBuffer, arrowVisible);

        ResourceLoader.writeRecord("game", saveBuffer);
        saveBuffer = null;
    }

    /**
     * Starts a round on an already built level: zeroes score and counters, sets 100 ticks (200 s
     * before penalties), clears every object, and puts the player at the right edge in state 6.
     * The enemy is due 6000 to 7999 ms later. hitChance falls by 1.3 per point of target above 60:
     * a target of 80 gives 700 - 26 = 674.
     */
    private void resetGame() {
        stopMusic();
        currentScore = 0;
        caughtCount = 0;
        knockDownCount = 0;
        tackleCount = 0;
        lostCount = 0;
        targetReached = false;

        if (targetScore < 60) {
            targetScore = 60;
        }

        timeLeft = 100;

        for (int slotIndex = 0; slotIndex < objectActive.length; slotIndex++) {
            objectActive[slotIndex] = false;
            hitFlags[slotIndex] = false;
            fallingFlags[slotIndex] = false;
        }

        sceneState = 0;
        sceneFrame = animData[sceneState];
        sceneActive = true;
        playerState = 6;
        playerFrame = animData[playerState];
        playerX = 240 - (spriteWidth(playerFrame) >> 1) - 1;
        playerVisible = true;
        playerY = 312;
        idleTiming = true;
        replayCount = 0;
        cooldown = 0;
        // Both pictures go back to normal so each slot agrees with its flag at the start.
        turnPlayer(-1);
        enemyGoneTime = System.currentTimeMillis();
        attackDelay = randomInt(2000);
        turnEnemy(-1);
        attackActive = false;
        effectActive = false;
        dropActive = false;
        dropReady = false;
        playing = true;
        inGame = true;
        lastTickTime = System.currentTimeMillis();
        idleDelay = randomInt(1500) + 500;
        hitChance = 700 - (targetScore - 60) * 13 / 10;
    }

    /**
     * Places the pause list in a band centred on the screen; paintMenu draws that band from the
     * same menuHeight.
     */
    private void layoutListVertical() {
        menuTop = ((320 - menuHeight) >> 1) + rowGap;
        menuBottom = menuTop + menuHeight - rowGap;
        // menuHeight is 6 rows of (fontHeight + rowGap), centred vertically. This gives 5 visible
        // rows for any font: (6(f + 3) - 3)/(f + 3) floors to 5.
        visibleItemCount = (menuBottom - menuTop) / (fontHeight + rowGap);
    }

    /**
     * Fits the list between the header and footer sprite 95. With headerHeight 80, fontHeight 16
     * and a 20 px footer, the area runs from 114 to 284 and holds 170 / 19 = 8 rows. At least one
     * row is allowed even when nothing fits.
     */
    private void layoutMenuFooter() {
        menuTop = headerHeight + 18 + fontHeight;
        menuBottom = 320 - fontHeight - spriteTable[95][3];
        visibleItemCount = (menuBottom - menuTop) / (fontHeight + rowGap);

        if (visibleItemCount < 1) {
            visibleItemCount = 1;
        }
    }

    /**
     * A hit needs the enemy's centre or either edge within 13 px of the player's x. The player
     * must be in state 14, 4, 6 or 8 and not blinking. With enemyY 314, the height test passes
     * when playerY > 317 minus the enemy's height.
     */
    private boolean checkCollision() {
        // Each edge is pulled in by 5 px, so grazing contact does not count.
        int halfWidth = (spriteWidth(attackFrame) >> 1) - 5;
        boolean hit = false;

        if (cooldown < 0 && (playerState == 14 || playerState == 4 || playerState == 6 || playerState == 8) && enemyY - maxSpriteTop(attackFrame) < playerY - 3) {
            if (attackX + halfWidth > playerX - 13 && attackX + halfWidth < playerX + 13) {
                hit = true;
            } else if (attackX - halfWidth > playerX - 13 && attackX - halfWidth < playerX + 13) {
                hit = true;
            } else if (attackX > playerX - 13 && attackX < playerX + 13) {
                hit = true;
            }
        }

        return hit;
    }

    // Picks the layout block whose screen size is closest to 240x320.
    private void loadLayout() {
        // The resource is a list of big-endian 16-bit values in blocks of 26: a screen width and
        // height followed by 24 offsets.
        byte[] posData = ResourceLoader.ByteResource.read("/pos.png", -1);
        short[] posShorts = new short[posData.length >> 1];
        int dataLen = posData.length;

        for (int pi = 0; pi < dataLen; pi++) {
            posShorts[pi >> 1] = (short) ((unsignedByteValue(posData[pi++]) << 8) | unsignedByteValue(posData[pi]));
        }

        // Only a block within a combined difference of 1024 px qualifies, and on a tie the earlier
        // block wins; 240x320 scores 0, 176x208 scores 64 + 112 = 176.
        int bestDist = 1024;
        int selectedIdx = -1;
        int groupCount = posShorts.length / 26;

        for (int gi = 0; gi < groupCount; gi++) {
            int dist;
            if ((dist = Math.abs(240 - posShorts[gi * 26]) + Math.abs(320 - posShorts[gi * 26 + 1])) < bestDist) {
                bestDist = dist;
                selectedIdx = gi;
            }
        }

        for (int bi = 0; bi < 24; bi++) {
            layoutOffsets[bi] = posShorts[selectedIdx * 26 + 2 + bi];
        }
    }

    /**
     * Pauses a running round into the pause list (menuMode 1) and turns the running timers into
     * durations with saveTimers. Once the round is over it acts as select instead, moving on to
     * the stats screen.
     */
    private void pauseGame() {
        if (!playing) {
            actionSelect();
            return;
        }

        inMenu = true;
        playing = false;

        if (!hasSaved) {
            canContinue = true;
        }

        menuMode = 1;
        menuItems = new int[] { 2, 15, 16, 0, 9 };
        menuChoice = 0;
        menuIndex = 0;
        menuScroll = 0;
        menuDepth = 0;
        layoutListVertical();
        saveTimers();
    }

    /**
     * Down while standing or walking inside the climbable span starts the climb (state 16),
     * centring the player on the span; from state 18 it starts the climb down; in a jump it adds
     * to the vertical speed.
     */
    private void actionDown() {
        if (playing && playerVisible) {
            idleTiming = false;

            if (playerState == 8 || playerState == 4) {
                if (playerX > arrowLeft && playerX < arrowLeft + arrowWidth) {
                    playerState = 16;
                    playerX = arrowLeft + (arrowWidth >> 1);
                    playEffect(4);
                }

                playerFrame = animData[playerState];
            } else if (playerState == 18) {
                playerState = -2;
            } else if (playerState == 14) {
                // The position is recomputed from jumpStartTime, so a change of jumpSpeedY applies
                // to the whole elapsed time. At dt 320 ms, one press moves the player 5 px down at
                // once.
                jumpSpeedY++;
            }
        }
    }

    /**
     * Sets the player's normal picture and steps stepSize px left. Standing or idle switches to
     * walking first, so the first press already moves. In a straight jump (jumpSpeedX 0) the press
     * shifts the arc's start, drifting the player sideways in the air.
     */
    private void actionLeft() {
        if (playing && playerVisible) {
            if (playerState == 4 || playerState == 6 || playerState == 18 || playerState == 8 || playerState == 14) {
                turnPlayer(-1);
            }

            if (playerState == 4 || playerState == 6) {
                idleTiming = false;
                playerState = 8;
                playerFrame = animData[playerState];
            }

            if (playerState == 8) {
                playerX -= stepSize;
            }

            if (playerState == 14 && jumpSpeedX == 0) {
                jumpStartX -= stepSize;
            }
        }
    }

    private void actionPause() {
        pauseGame();
    }

    /**
     * Mirrors actionLeft: the mirrored picture and steps to the right.
     */
    private void actionRight() {
        if (playing && playerVisible) {
            if (playerState == 4 || playerState == 6 || playerState == 18 || playerState == 8 || playerState == 14) {
                turnPlayer(1);
            }

            if (playerState == 4 || playerState == 6) {
                idleTiming = false;
                playerState = 8;
                playerFrame = animData[playerState];
            }

            if (playerState == 8) {
                playerX += stepSize;
            }

            if (playerState == 14 && jumpSpeedX == 0) {
                jumpStartX += stepSize;
            }
        }
    }

    /**
     * After a round it opens the stats screen (menuMode 2) with the menu pictures; during play it
     * starts the climb or the climb down, as down does, but does nothing in a jump.
     */
    private void actionSelect() {
        if (!playing) {
            menuMode = 2;
            winImage = null;
            loseImage = null;
            loadMenuImages();
            inMenu = true;
        } else if (playerVisible) {
            idleTiming = false;

            if (playerState == 8 || playerState == 4) {
                if (playerX > arrowLeft && playerX < arrowLeft + arrowWidth) {
                    playerState = 16;
                    playerX = arrowLeft + (arrowWidth >> 1);
                    playEffect(4);
                }

                playerFrame = animData[playerState];
            } else if (playerState == 18) {
                playerState = -2;
            }
        }
    }

    /**
     * A jump starts only from standing or walking; the arc begins at the current position with
     * jumpLaunchSpeed and no sideways speed.
     */
    private void actionUp() {
        if (playing && playerVisible) {
            idleTiming = false;

            if (playerState == 8 || playerState == 4) {
                playerState = 14;
                jumpStartTime = System.currentTimeMillis();
                jumpStartX = playerX;
                jumpStartY = playerY;
                jumpSpeedY = jumpLaunchSpeed;
                jumpSpeedX = 0;
                jumpCurrentX = 0;
                jumpPrevY = 0;
                playerFrame = animData[playerState];
            }
        }
    }

    /**
     * Like actionUp with a sideways speed of 4/64 px per ms: a -14 jump lasts about 1344 ms from
     * launch to landing, carrying the player roughly 84 px.
     */
    private void actionJumpLeft() {
        if (playing && playerVisible) {
            idleTiming = false;

            if (playerState == 8 || playerState == 4) {
                playerState = 14;
                jumpStartTime = System.currentTimeMillis();
                jumpStartX = playerX;
                jumpStartY = playerY;
                jumpSpeedY = jumpLaunchSpeed;
                turnPlayer(-1);
                jumpSpeedX = -4;
                jumpCurrentX = 0;
                jumpPrevY = 0;
                playerFrame = animData[playerState];
            }
        }
    }

    /**
     * Mirrors actionJumpLeft to the right.
     */
    private void actionJumpRight() {
        if (playing && playerVisible) {
            idleTiming = false;

            if (playerState == 8 || playerState == 4) {
                playerState = 14;
                jumpStartTime = System.currentTimeMillis();
                jumpStartX = playerX;
                jumpStartY = playerY;
                jumpSpeedY = jumpLaunchSpeed;
                turnPlayer(1);
                jumpSpeedX = 4;
                jumpCurrentX = 0;
                jumpPrevY = 0;
                playerFrame = animData[playerState];
            }
        }
    }

    /**
     * Only passes the event on; the loop keeps running while the canvas is hidden.
     */
    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Loads the menu pictures, sizes the list area, reads stringTable, builds the main list and
     * sets the stats labels and name-grid cell sizes. headerHeight takes the height of
     * catGlowImage, else catImage, else headerImage, else 0.
     */
    private void loadMenuResources() {
        loadMenuImages();
        headerHeight = (headerImage == null) ? 0 : headerImage.getHeight();
        headerHeight = (catImage == null) ? headerHeight : catImage.getHeight();
        headerHeight = (catGlowImage == null) ? headerHeight : catGlowImage.getHeight();
        layoutMenuFooter();

        int dataIndex = 0;
        byte[] fileData = ResourceLoader.ByteResource.read("/file.png", -1);
        byte strCount = fileData[dataIndex++];
        int lastPos = 1;
        dataIndex = 1;
        stringTable = new String[strCount];

        // Strings are separated by CR LF.
        for (int strIndex = 0; strIndex < strCount; strIndex++) {
            while (dataIndex < fileData.length && fileData[dataIndex++] != 13) {
                ;
            }

            if (dataIndex == fileData.length) {
                stringTable[strIndex] = new String(fileData, lastPos, dataIndex - lastPos);
            } else {
                stringTable[strIndex] = new String(fileData, lastPos, dataIndex - lastPos - 1);
            }

            dataIndex++;
            lastPos = dataIndex;
        }

        // The main list is built here while canContinue and hasSiteLink are still false; initGame
        // rebuilds it once both are known.
        selectMenu(0);
        statLabels = new String[] { stringTable[25], stringTable[26], stringTable[27], stringTable[28], stringTable[29] };
        // Grid rows share the height left under the heart picture (64 px if missing) and two text
        // lines; columns split the width inside the margins, e.g. (240 - 14) / 6 = 37 px.
        rowHeight = (320 - (heartImage == null ? 64 : heartImage.getHeight()) - (fontHeight << 1)) / 6;
        columnWidth = (240 - (sideMargin << 1)) / 6;
        menuHeight = (fontHeight + rowGap) * 6;
    }

    /**
     * Shows the loading screen while buildScene prepares the level. The header picture is kept for
     * the first frame, then menu pictures are freed. That first frame, at loadPercent 0, draws
     * background and title and fixes the text positions; the pictures are dropped before
     * buildScene, whose frames redraw only the percentage and bar.
     */
    private void enterLoading() {
        loading = true;
        loadPercent = 0;
        loadingHeader = headerImage;
        clearMenuImages();

        try {
            loadingBackground = ResourceLoader.loadImage("/backl.png");
        } catch (Exception ex) {
            ;
        }

        renderFrame();
        loadingHeader = null;
        loadingBackground = null;
        buildScene();
        loading = false;
    }

    /**
     * The -7 key in menus: it accepts an entered name, answers the sound prompt with sound off, or
     * goes back one level; on the stats screen it does nothing.
     */
    private void confirmMenu() {
        String playerName;

        if (menuMode == 5) {
            // An empty name is ignored. Otherwise it is ranked, saved, and the score list is
            // shown. openedFromMenu false makes leaving that list return to the main menu.
            if (nameLength == 0) {
                return;
            }

            playerName = "";

            for (int ci = 0; ci < nameLength; ci++) {
                playerName = playerName + charBuffer[ci];
            }

            insertScore(playerName, currentScore);

            if (!hasSaved) {
                saveScore();
            }

            menuMode = 4;
            visibleRows = (320 - ((fontHeight) * 3) - (headerImage == null ? 30 : headerImage.getHeight())) / (fontHeight + rowGap);
            scrollPosition = 0;
            openedFromMenu = false;
            return;
        }

        if (introActive) {
            soundOn = false;
            introActive = false;
            return;
        }

        if (menuMode != 2) {
            navigateBack();
        }
    }

    /**
     * Goes up one menu level using the saved stack. In the pause list it leaves the exit question,
     * or resumes play from the list itself. From the score table it returns to its opener, or to a
     * fresh main menu after a round. In lists and text screens it pops a sublist, or at the top
     * pushes the exit question with its second item preselected.
     */
    private void navigateBack() {
        if (menuMode != 0 && menuMode != 3) {
            if (menuMode == 1) {
                if (menuChoice != 0) {
                    menuDepth--;
                    menuScroll = savedMenuScroll[menuDepth];
                    menuIndex = savedMenuIndex[menuDepth];
                    menuChoice = savedMenuChoices[menuDepth];
                    menuItems = new int[] { 2, 15, 16, 0, 9 };
                    layoutListVertical();
                    return;
                }

                inMenu = false;
                playing = true;
                // restoreTimers puts back the durations saved at the pause, so no timer counts the
                // paused time.
                restoreTimers();
            } else if (menuMode == 4) {
                if (openedFromMenu) {
                    menuDepth--;
                    menuScroll = savedMenuScroll[menuDepth];
                    menuIndex = savedMenuIndex[menuDepth];
                    menuChoice = savedMenuChoices[menuDepth];
                } else {
                    menuDepth = 0;
                    menuScroll = 0;
                    menuIndex = 0;
                    menuChoice = 0;
                    selectMenu(0);

                    if (!hasSaved) {
                        canContinue = true;
                    }

                    clearImages();
                    loadMenuImages();
                    layoutMenuFooter();
                }

                menuMode = 0;
            }
        } else {
            if (menuChoice != 0) {
                if (menuMode == 3) {
                    menuMode = 0;
                    menuChoice = 0;
                }

                menuDepth--;
                menuScroll = savedMenuScroll[menuDepth];
                menuIndex = savedMenuIndex[menuDepth];
                menuChoice = savedMenuChoices[menuDepth];
                selectMenu(menuChoice);
            } else {
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuScroll[menuDepth] = menuScroll;
                savedMenuIndex[menuDepth] = menuIndex;
                menuDepth++;
                menuChoice = 9;
                menuScroll = 0;
                menuIndex = 1;
                selectMenu(9);
            }
        }
    }

    /**
     * Key 8. In name entry it moves down a row.
     * The two trailing blanks of the last row can never be selected.
     */
    private void navigateDown() {
        if (!introActive) {
            if (menuMode == 5) {
                selectedRow++;

                if (selectedColumn > 3 && selectedRow == 5) {
                    selectedRow = 4;
                }

                if (selectedRow >= 6) {
                    selectedRow = 5;
                }
            } else if (menuMode == 3) {
                if (scrollable) {
                    scrollPosition++;

                    if (scrollPosition > messageLines.length - visibleRows) {
                        scrollPosition = messageLines.length - visibleRows;
                    }
                }
            } else if (menuMode == 4) {
                // The table scrolls only when fewer than all 10 ranks fit, and stops with rank 10
                // on the last visible row.
                if (visibleRows < 10) {
                    scrollPosition++;

                    if (scrollPosition > 10 - visibleRows) {
                        scrollPosition = 10 - visibleRows;
                    }

                    downHintOffset = 3;
                }
            } else {
                // The list wraps from the last item to the first and scrolls one row to keep the
                // selection in view.
                menuIndex++;

                if (menuIndex >= menuItems.length) {
                    menuIndex = 0;
                    menuScroll = 0;
                }

                if (menuIndex - menuScroll >= visibleItemCount) {
                    menuScroll++;
                }

                downHintOffset = 3;
            }
        }
    }

    /**
     * Left in the name grid moves one column; on the settings or pause list it turns the selected
     * setting off, stopping the music for sound.
     */
    private void navigateLeft() {
        if (!introActive) {
            if (menuMode == 5) {
                selectedColumn--;

                if (selectedColumn < 0) {
                    selectedColumn = 0;
                }
            } else if ((menuMode == 0 && menuChoice == 5) || menuMode == 1) {
                if (menuItems[menuIndex] == 15) {
                    soundOn = false;
                    stopMusic();
                } else if (menuItems[menuIndex] == 16) {
                    vibrationOn = false;
                }
            }
        }
    }

    /**
     * The pound key answers the sound prompt with sound off.
     */
    private void dismissIntro() {
        if (introActive) {
            soundOn = false;
            introActive = false;
        }
    }

    /**
     * Right in the name grid moves one column but never onto the last row's blanks; on a setting
     * it turns it on, and in the settings list also starts the music.
     */
    private void navigateRight() {
        if (!introActive) {
            if (menuMode == 5) {
                selectedColumn++;

                if (selectedRow == 5 && selectedColumn >= 4) {
                    selectedColumn = 3;
                }

                if (selectedColumn >= 6) {
                    selectedColumn = 5;
                }
            } else if (menuMode == 0 && menuChoice == 5) {
                if (menuItems[menuIndex] == 15) {
                    soundOn = true;
                    playMusic();
                } else if (menuItems[menuIndex] == 16) {
                    vibrationOn = true;
                }
            } else if (menuMode == 1) {
                if (menuItems[menuIndex] == 15) {
                    soundOn = true;
                } else if (menuItems[menuIndex] == 16) {
                    vibrationOn = true;
                }
            }
        }
    }

    /**
     * The select action in menus. On the sound prompt it turns sound and music on. In lists it
     * runs the selected item id: some open sublists, pushing the current position on the stack,
     * some start or resume play, and item 10 carries out the question named by menuChoice. On the
     * stats, score, name and text screens it moves on, types or deletes a letter, or goes back.
     */
    private void activateItem() {
        if (introActive) {
            soundOn = true;
            introActive = false;
            playMusic();
            return;
        }

        if (menuMode == 0) {
            switch (menuItems[menuIndex]) {
            case 1:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = 1;
                menuIndex = 0;
                menuScroll = 0;
                selectMenu(1);
                break;

            // Resumes a stored round: the level is built from the loaded levelIndex and variant,
            // then the loaded durations are rebased.
            case 2:
                inMenu = false;
                enterLoading();
                inGame = true;
                playing = true;
                restoreTimers();
                break;

            case 3:
                inGame = true;
                break;

            // Asks the platform to open siteUrl and ends the loop, so the record is saved and the
            // application exits; if the request throws, the link is shown as text instead.
            case 4:
                try {
                    GameMidlet.instance.platformRequest(siteUrl);
                    running = false;
                } catch (Exception ex) {
                    savedMenuChoices[menuDepth] = menuChoice;
                    savedMenuIndex[menuDepth] = menuIndex;
                    savedMenuScroll[menuDepth] = menuScroll;
                    menuDepth++;
                    menuChoice = -1;
                    setMessage(linkPrefix + siteUrl);
                    menuMode = 3;
                }

                break;

            case 5:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = 5;
                menuIndex = 0;
                menuScroll = 0;
                selectMenu(5);
                break;

            case 6:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = -1;
                menuMode = 4;
                // Ranks that fit under the header and above two text lines: fontHeight 16 and an
                // 80 px header give (320 - 48 - 80) / 19 = 10, so all ten show.
                visibleRows = (320 - ((fontHeight) * 3) - (headerImage == null ? 30 : headerImage.getHeight())) / (fontHeight + rowGap);
                scrollPosition = 0;
                openedFromMenu = true;
                break;

            case 7:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = -1;
                byte[] helpData = ResourceLoader.ByteResource.read("/help.png", -1);
                setMessage(new String(helpData, 0, helpData.length));
                menuMode = 3;
                break;

            case 8:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = -1;
                byte[] aboutData = ResourceLoader.ByteResource.read("/about.png", -1);
                setMessage(new String(aboutData, 0, aboutData.length));
                menuMode = 3;
                break;

            case 9:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = 9;
                menuIndex = 1;
                menuScroll = 0;
                selectMenu(9);
                break;

            // Item 10 answers the question in menuChoice: 9 exits, and 12 to 14 start level 0 to 2
            // with a random variant 0 or 1.
            case 10:
                switch (menuChoice) {
                case 9:
                    running = false;
                    break;

                case 12:
                    inMenu = false;
                    levelIndex = 0;
                    levelVariant = randomInt(2);
                    enterLoading();
                    resetGame();
                    break;

                case 13:
                    inMenu = false;
                    levelIndex = 1;
                    levelVariant = randomInt(2);
                    enterLoading();
                    resetGame();
                    break;

                case 14:
                    inMenu = false;
                    levelIndex = 2;
                    levelVariant = randomInt(2);
                    enterLoading();
                    resetGame();
                }

                break;

            case 11:
                navigateBack();
                break;

            // Ids 12 to 14 set their two-item list directly, since selectMenu has no case for
            // them.
            case 12:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = 12;
                menuIndex = 0;
                menuScroll = 0;
                menuItems = new int[] { 10, 11 };
                break;

            case 13:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = 13;
                menuIndex = 0;
                menuScroll = 0;
                menuItems = new int[] { 10, 11 };
                break;

            case 14:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = 14;
                menuIndex = 0;
                menuScroll = 0;
                menuItems = new int[] { 10, 11 };
                break;

            case 15:
                soundOn = !soundOn;

                if (!soundOn) {
                    stopMusic();
                } else {
                    playMusic();
                }

                break;

            case 16:
                vibrationOn = !vibrationOn;
                return;
            }
        } else if (menuMode == 1) {
            switch (menuItems[menuIndex]) {
            // Item 0 leaves the round for the main menu, reloading the menu pictures and marking
            // the round as resumable.
            case 0:
                clearImages();
                loadMenuImages();
                layoutMenuFooter();
                menuMode = 0;
                menuChoice = 0;
                menuIndex = 0;
                menuScroll = 0;
                menuDepth = 0;

                if (!hasSaved) {
                    canContinue = true;
                }

                inGame = false;
                selectMenu(0);
                break;

            // Item 2 resumes the paused round and frees the menu pictures.
            case 2:
                inMenu = false;
                playing = true;
                restoreTimers();
                clearMenuImages();
                break;

            case 9:
                savedMenuChoices[menuDepth] = menuChoice;
                savedMenuIndex[menuDepth] = menuIndex;
                savedMenuScroll[menuDepth] = menuScroll;
                menuDepth++;
                menuChoice = 9;
                menuIndex = 1;
                menuScroll = 0;
                selectMenu(9);
                break;

            case 10:
                if (menuChoice == 9) {
                    running = false;
                }

                break;

            case 11:
                navigateBack();
                break;

            // In the pause list, turning sound on does not start the music.
            case 15:
                soundOn = !soundOn;

                if (!soundOn) {
                    stopMusic();
                }

                break;

            case 16:
                vibrationOn = !vibrationOn;
                return;
            }
        } else if (menuMode == 2) {
            // Only a score that reaches the target and also beats the lowest table entry leads to
            // name entry, which raises the next target by 10.
            if (currentScore < targetScore || !isHighScore(currentScore)) {
                menuMode = 4;
                visibleRows = (320 - ((fontHeight) * 3) - (headerImage == null ? 30 : headerImage.getHeight())) / (fontHeight + rowGap);
                scrollPosition = 0;
                openedFromMenu = false;
            } else {
                menuMode = 5;
                targetScore += 10;
            }
        } else if (menuMode == 4) {
            if (openedFromMenu) {
                currentScore = 0;
                timeLeft = 100;
                navigateBack();
                return;
            }

            // From the table after a round, select starts another round on the same level and
            // variant.
            enterLoading();
            resetGame();
            inMenu = false;
        } else if (menuMode == 5) {
            // The delete cell removes the last letter; any other cell is added while fewer than 8
            // are entered.
            if (letterGrid[selectedRow][selectedColumn] == '\u009c') {
                if (nameLength > 0) {
                    nameLength--;
                }
            } else if (nameLength < 8) {
                charBuffer[nameLength] = letterGrid[selectedRow][selectedColumn];
                nameLength++;
            }
        } else if (menuMode == 3) {
            navigateBack();
        }
    }

    /**
     * Mirrors navigateDown. The list wraps to the last item, then menuScroll advances until that
     * item is in view: with 6 items and 5 rows, up from the first item selects index 5 and scrolls
     * to 1.
     */
    private void navigateUp() {
        if (!introActive) {
            if (menuMode == 5) {
                selectedRow--;

                if (selectedRow < 0) {
                    selectedRow = 0;
                }
            } else if (menuMode == 3) {
                if (scrollable) {
                    scrollPosition--;

                    if (scrollPosition < 0) {
                        scrollPosition = 0;
                    }
                }
            } else if (menuMode == 4) {
                scrollPosition--;

                if (scrollPosition < 0) {
                    scrollPosition = 0;
                }

                upHintOffset = -3;
            } else {
                menuIndex--;

                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }

                if (menuIndex - menuScroll < 0) {
                    menuScroll--;

                    if (menuScroll < 0) {
                        menuScroll = 0;
                    }
                }

                for (; menuIndex - menuScroll >= visibleItemCount; menuScroll++) {
                    ;
                }

                upHintOffset = -3;
            }
        }
    }

    /**
     * Draws the current menu screen over whatever paint drew before. The pause list fills only a
     * band of menuHeight at mid-screen with two white lines, so the paused game shows above and
     * below; other screens fill the whole screen. The sound prompt, stats, score table, name grid,
     * lists and text screen each have their own layout.
     */
    private void paintMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);

        if (menuMode != 1) {
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, centerX - (backgroundImage.getWidth() >> 1), centerY - (backgroundImage.getHeight() >> 1), 20);
            } else {
                g.setColor(bgColor);
                g.fillRect(0, 0, 240, 320);
            }
        } else {
            if (backgroundImage != null) {
                g.setClip(0, centerY - (menuHeight >> 1), 240, menuHeight);
                g.drawImage(backgroundImage, centerX - (backgroundImage.getWidth() >> 1), centerY - (backgroundImage.getHeight() >> 1), 20);
                g.setClip(0, 0, 240, 320);
            } else {
                g.setColor(bgColor);
                g.fillRect(0, centerY - (menuHeight >> 1), 240, menuHeight);
            }

            g.setColor(16777215);
            g.drawLine(0, centerY - (menuHeight >> 1) + 2, 240, centerY - (menuHeight >> 1) + 2);
            g.drawLine(0, centerY + (menuHeight >> 1) - 2, 240, centerY + (menuHeight >> 1) - 2);
        }

        int itemIndex;
        String label;

        if (introActive) {
            // The sound prompt shows two centred lines and both soft-key labels.
            label = stringTable[23];
            textRenderer.drawText(g, label, centerX - (textRenderer.stringWidth(label) >> 1), centerY - rowGap - textRenderer.lineHeight(), 20);
            label = stringTable[24];
            textRenderer.drawText(g, label, centerX - (textRenderer.stringWidth(label) >> 1), centerY, 20);
            label = stringTable[10];
            textRenderer.drawText(g, label, 3, 320 - fontHeight, 20);
            label = stringTable[11];
            textRenderer.drawText(g, label, 240 - textRenderer.stringWidth(label) - 3, 320 - fontHeight, 20);
        } else if (menuMode != 0 && menuMode != 1 && menuMode != 3) {
            if (menuMode == 2) {
                if (headerImage != null) {
                    g.drawImage(headerImage, centerX - (headerImage.getWidth() >> 1), 2, 20);
                }

                // Stats rows start one text line below the header (30 px if missing) and are
                // spaced by one line plus twice rowGap.
                int statsTop = (headerImage == null ? 30 : headerImage.getHeight()) + textRenderer.lineHeight();

                for (int statRow = 0; statRow < 5; statRow++) {
                    int rowY = statsTop + statRow * (textRenderer.lineHeight() + (rowGap << 1));
                    // Each icon is centred vertically in a row of fontHeight + 2.
                    itemIndex = rowY + ((fontHeight + 2) - spriteTable[statIconIds[statRow]][3] >> 1);
                    drawSprite(g, rowGap, itemIndex, statIconIds[statRow], 0);
                    textRenderer.drawText(g, statLabels[statRow], (rowGap + textRenderer.lineHeight()) << 1, rowY, 20);
                    textRenderer.drawText(g, "" + statValues[statRow], 240 - rowGap - textRenderer.stringWidth("" + statValues[statRow]), rowY, 20);
                }

                label = stringTable[19];
                textRenderer.drawText(g, label, 3, 320 - fontHeight, 20);
            } else if (menuMode == 4) {
                if (headerImage != null) {
                    g.drawImage(headerImage, centerX - (headerImage.getWidth() >> 1), 2, 20);
                }

                int scoreTop = (headerImage == null ? 30 : headerImage.getHeight()) + fontHeight;

                if (scrollPosition > 0) {
                    textRenderer.drawChar(g, '\u009a', 2, scoreTop - rowGap + upHintOffset);
                    upHintOffset = 0;
                }

                // Each shown rank draws its number, its name after the width of the text 10 plus 6
                // px, and its value right-aligned at 237.
                for (itemIndex = scrollPosition; itemIndex < visibleRows + scrollPosition && itemIndex < 10; itemIndex++) {
                    textRenderer.drawText(g, "" + (itemIndex + 1), 3, scoreTop + (itemIndex - scrollPosition) * (fontHeight + rowGap), 20);
                    textRenderer.drawText(g, highScoreNames[itemIndex], textRenderer.stringWidth("10") + 6, scoreTop + (itemIndex - scrollPosition) * (fontHeight + rowGap), 20);
                    textRenderer.drawText(g, "" + highScoreValues[itemIndex], 237 - textRenderer.stringWidth("" + highScoreValues[itemIndex]), scoreTop + (itemIndex - scrollPosition) * (fontHeight + rowGap), 20);
                }

                if (10 - scrollPosition > visibleRows) {
                    textRenderer.drawChar(g, '\u009b', 2, scoreTop - (rowGap << 1) + downHintOffset + visibleRows * (fontHeight + rowGap) + fontHeight);
                    downHintOffset = 0;
                }

                label = stringTable[19];
                textRenderer.drawText(g, label, 3, 320 - fontHeight, 20);
                label = stringTable[9];
                textRenderer.drawText(g, label, 240 - textRenderer.stringWidth(label) - 3, 320 - fontHeight, 20);
            } else if (menuMode == 5) {
                if (heartImage != null) {
                    g.drawImage(heartImage, centerX - (heartImage.getWidth() >> 1), 0, 20);
                }

                label = "";

                for (int ci = 0; ci < nameLength; ci++) {
                    label += charBuffer[ci];
                }

                if (nameLength < 8) {
                    label += "_";
                }

                // The name line sits near the top, with an underscore cursor while fewer than 8
                // letters are entered.
                textRenderer.drawText(g, label, centerX - (textRenderer.stringWidth(label) >> 1), (heartImage == null ? 30 : heartImage.getHeight() - fontHeight) >> 1, 20);
                int gridTop = heartImage == null ? 30 : heartImage.getHeight() + (rowHeight >> 1);

                for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 6; row++) {
                        // The grid is drawn column by column, each letter starting half a column
                        // into its cell.
                        textRenderer.drawChar(g, letterGrid[row][col], sideMargin + (columnWidth >> 1) + col * columnWidth, gridTop + textRenderer.lineHeight() + row * rowHeight);

                        if (selectedRow == row && selectedColumn == col) {
                            g.setColor(0);
                            // The selection box is a black outline with a white one 1 px inside
                            // it.
                            g.drawRect(sideMargin + (columnWidth >> 1) + selectedColumn * columnWidth - 4, gridTop + selectedRow * rowHeight - 3, 6 + textRenderer.charWidth(letterGrid[row][col]), 6 + textRenderer.lineHeight());
                            g.setColor(16777215);
                            g.drawRect(sideMargin + (columnWidth >> 1) + selectedColumn * columnWidth - 3, gridTop + selectedRow * rowHeight - 2, 4 + textRenderer.charWidth(letterGrid[row][col]), 4 + textRenderer.lineHeight());
                        }
                    }
                }

                label = stringTable[21];
                textRenderer.drawText(g, label, 3, 320 - fontHeight, 20);
                label = stringTable[22];
                textRenderer.drawText(g, label, 240 - textRenderer.stringWidth(label) - 3, 320 - fontHeight, 20);
            }
        } else {
            // A sublist reserves one row above its items for its title.
            int menuStart = menuTop + (menuChoice == 0 ? 0 : fontHeight + rowGap);
            // Visible rows are centred in the free space: with menuTop 114, menuBottom 284,
            // fontHeight 16 and 6 items, rowStartY is 114 + (170 - 114) / 2 = 142.
            rowStartY = menuStart + (menuBottom - menuStart - Math.min(menuItems.length, visibleItemCount) * (fontHeight + rowGap) >> 1);

            if (menuMode == 0 || menuMode == 1) {
                // Footer sprite 95 is centred at the bottom edge.
                drawSprite(g, (240 - spriteTable[95][2]) >> 1, 320 - spriteTable[95][3] - 1, 95, 0);

                if (menuMode == 0) {
                    if (headerImage != null) {
                        g.drawImage(headerImage, centerX - (headerImage.getWidth() >> 1), 2, 20);
                    }

                    // The two side pictures are placed 18 px down against the header's right and
                    // left edges.
                    if (catImage != null) {
                        g.drawImage(catImage, centerX - (headerImage.getWidth() >> 1) + headerImage.getWidth() - (catImage.getWidth() >> 1), 18, 20);
                    }

                    if (catGlowImage != null) {
                        g.drawImage(catGlowImage, centerX - (headerImage.getWidth() >> 1) - (catGlowImage.getWidth() >> 1) + 8, 18, 20);
                    }
                }

                if (menuChoice != 0 && menuChoice != -1) {
                    label = stringTable[menuChoice];
                    itemIndex = textRenderer.stringWidth(label);
                    textRenderer.drawText(g, label, 240 - itemIndex >> 1, rowStartY - (fontHeight << 1), 20);
                }

                if (menuMode == 0) {
                    label = stringTable[21];
                    textRenderer.drawText(g, label, 3, 320 - fontHeight - spriteTable[95][3], 20);
                    label = stringTable[20];
                    textRenderer.drawText(g, label, 240 - textRenderer.stringWidth(label) - 3, 320 - fontHeight - spriteTable[95][3], 20);
                }

                if (menuScroll > 0) {
                    textRenderer.drawChar(g, '\u009a', centerX - (textRenderer.charWidth('\u009a') >> 1), rowStartY + upHintOffset);
                    upHintOffset = 0;
                }

                for (int idx = menuScroll; idx < menuItems.length && idx - menuScroll < visibleItemCount; idx++) {
                    label = stringTable[menuItems[idx]];

                    // Setting items show their on or off state after the label.
                    if (menuItems[idx] == 15) {
                        label = label + " " + (soundOn ? stringTable[17] : stringTable[18]);
                    }

                    if (menuItems[idx] == 16) {
                        label = label + " " + (vibrationOn ? stringTable[17] : stringTable[18]);
                    }

                    itemIndex = textRenderer.stringWidth(label);
                    int itemY = (idx - menuScroll) * (fontHeight + rowGap) + rowStartY;

                    if (idx == menuIndex) {
                        // Selected item: letters bob up and down alternately.
                        int charX = centerX - (itemIndex >> 1);
                        int drawY = itemY + 2 + textRenderer.lineHeight();

                        for (int ti = 0; ti < label.length(); ti++) {
                            textRenderer.drawChar(g, label.charAt(ti), charX, drawY + highlightDir * (((ti & 1) == 0) ? 1 : -1));
                            charX += textRenderer.charWidth(label.charAt(ti));
                        }

                        highlightPhase++;

                        if (highlightPhase == 2) {
                            highlightDir = -highlightDir;
                            highlightPhase = 0;
                        }

                        // Sprite 99 is drawn on both sides of the selected label, sideMargin px
                        // away from it.
                        drawSprite(g, centerX - (itemIndex >> 1) - spriteTable[99][2] - sideMargin, itemY + ((fontHeight - spriteTable[99][3]) >> 1), 99, 0);
                        drawSprite(g, centerX + (itemIndex >> 1) + sideMargin, itemY + ((fontHeight - spriteTable[99][3]) >> 1), 99, 0);
                    } else {
                        textRenderer.drawText(g, label, centerX - (itemIndex >> 1), itemY + 2, 20);
                    }
                }

                // The down hint shows while items remain below the last visible row.
                if (menuItems.length - menuScroll > visibleItemCount) {
                    textRenderer.drawChar(g, '\u009b', centerX - (textRenderer.charWidth('\u009b') >> 1), rowStartY - rowGap + visibleItemCount * (fontHeight + rowGap) + fontHeight + downHintOffset);
                    downHintOffset = 0;
                }
            } else if (menuMode == 3) {
                g.setColor(15790320);
                int thumbY = ((scrollAreaHeight - scrollThumbHeight) * scrollPosition) / (totalRows - visibleRows);
                g.fillRect(240 - sideMargin, fontHeight - 2 + thumbY, sideMargin - 1, scrollThumbHeight);
                int totalLines = messageLines.length;

                for (int li = scrollPosition; li < totalLines && li - scrollPosition < visibleRows; li++) {
                    textRenderer.drawText(g, messageLines[li], sideMargin, fontHeight + (li - scrollPosition) * fontHeight, 20);
                }

                label = stringTable[20];
                textRenderer.drawText(g, label, 240 - textRenderer.stringWidth(label) - 3, 320 - fontHeight, 20);
            }
        }
    }

    private static void playMusic() {
        playSound(musicIndex, true);
    }

    /**
     * Draws the whole screen each frame in layers: the splash, title or loading screen alone,
     * otherwise the playfield when inGame and then the menu on top when inMenu. Any exception
     * while drawing is swallowed, leaving that frame as drawn so far.
     */
    public final void paint(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);

            // While loading, the earlier loading frame is kept rather than cleared.
            if (!loading) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }

            if (splashShowing) {
                if (splashImage != null) {
                    g.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1), centerY - (splashImage.getHeight() >> 1), 20);
                }

                return;
            }

            if (titleShowing) {
                if (titleImage != null) {
                    g.drawImage(titleImage, centerX - (titleImage.getWidth() >> 1), centerY - (titleImage.getHeight() >> 1), 20);
                } else {
                    g.setColor(bgColor);
                    g.fillRect(0, 0, 240, 320);
                }

                return;
            }

            if (loading) {
                if (loadPercent < 1) {
                    if (loadingBackground != null) {
                        g.drawImage(loadingBackground, centerX - (loadingBackground.getWidth() >> 1), centerY - (loadingBackground.getHeight() >> 1), 20);
                    } else {
                        g.setColor(12105912);
                        g.fillRect(0, 0, 240, 320);
                    }

                    // Only the loading frame drawn at loadPercent 0 draws the background, header
                    // and title and sets the text positions that later frames reuse.
                    loadingHeaderHeight = 0;

                    if (loadingHeader != null) {
                        g.drawImage(loadingHeader, centerX - (loadingHeader.getWidth() >> 1), 2, 20);
                        loadingHeaderHeight = loadingHeader.getHeight() + fontHeight;
                    }

                    loadingTextY = loadingHeaderHeight + ((320 - loadingHeaderHeight) >> 1);
                    String loadingMsg = stringTable[30];
                    textRenderer.drawText(g, loadingMsg, centerX - (textRenderer.stringWidth(loadingMsg) >> 1), loadingTextY - (fontHeight << 1), 20);
                    loadingTextWidth = textRenderer.stringWidth("100 %");
                }

                g.setColor(12105912);
                g.fillRect(centerX - (loadingTextWidth >> 1) - 1, loadingTextY + fontHeight - 1, loadingTextWidth + 2, fontHeight + 2);
                String percentText = "" + loadPercent + " %";
                textRenderer.drawText(g, percentText, centerX - (textRenderer.stringWidth(percentText) >> 1), loadingTextY + fontHeight, 20);
                g.setColor(16777215);
                g.drawRect(10, loadingTextY - 7, 220, 14);
                g.setColor(8947848);
                // The bar is 218 px wide at 100%, so 50% fills 109 px inside the 220 px frame.
                int barFill = 218 * loadPercent / 100;
                g.fillRect(11, loadingTextY - 6, barFill, 12);
                return;
            }

            if (inGame) {
                if (sceneImage != null) {
                    g.drawImage(sceneImage, 0, 0, 20);
                }

                if (playing) {
                    if (arrowVisible) {
                        if (arrowImage != null) {
                            g.drawImage(arrowImage, arrowX, arrowY + (arrowBlink ? arrowOffset : 0), 20);
                        } else {
                            g.fillTriangle(arrowX, arrowY + (arrowBlink ? arrowOffset : 0), arrowX - 3, arrowY + (arrowBlink ? arrowOffset : 0) - 7, arrowX + 3, arrowY + (arrowBlink ? arrowOffset : 0) - 7);
                        }
                    }

                    if (sceneActive) {
                        drawSpriteFrames(g, sceneX, sceneY, sceneFrame, 0);

                        if (headOverlayImage != null) {
                            g.drawImage(headOverlayImage, headX, headY, 20);
                        }
                    }

                    g.setColor(0);

                    for (int shadowIdx = 0; shadowIdx < objectActive.length; shadowIdx++) {
                        if (objectActive[shadowIdx]) {
                            // An object's shadow scales with its height: at y 156 it is half its
                            // first frame's width, at the top of the screen it vanishes.
                            int shadowSize = objectSlots[shadowIdx][3] * spriteWidth(animData[objectSlots[shadowIdx][0]]) / 312;
                            g.fillArc(objectSlots[shadowIdx][2] - (shadowSize >> 1), 312 - shadowSize / 6, shadowSize, shadowSize / 3, 0, 360);
                        }
                    }

                    if (attackActive && attackState != 10 && attackState != 12) {
                        // The shadow divisor grows with height: 80 px above the ground gives 80 >>
                        // 4 = 5, and within 16 px of it the shadow keeps full width.
                        int shadowSize = spriteWidth(attackFrame) / (312 - enemyY < 16 ? 1 : 312 - enemyY >> 4);
                        g.fillArc(attackX - (shadowSize >> 1), 312 - (shadowSize >> 3), shadowSize, shadowSize >> 2, 0, 360);
                    }

                    // A player in state 30 is drawn after the objects, on top of them; states 26
                    // and 28 draw no shadow.
                    if (playerVisible && playerState != 30) {
                        if (playerState != 26 && playerState != 28) {
                            int playerShadow = spriteWidth(playerFrame) / (312 - playerY < 16 ? 1 : 312 - playerY >> 4);
                            g.fillArc(playerX - (playerShadow >> 1), 312 - (playerShadow >> 3), playerShadow, playerShadow >> 2, 0, 360);
                        }

                        drawSpriteFrames(g, playerX, playerY, playerFrame, playerFlip);
                    }

                    for (int objectIndex = 0; objectIndex < objectActive.length; objectIndex++) {
                        if (objectActive[objectIndex]) {
                            drawSpriteFrames(g, objectSlots[objectIndex][2], objectSlots[objectIndex][3], objectSlots[objectIndex][1], 0);
                        }
                    }

                    if (playerVisible && playerState == 30) {
                        drawSpriteFrames(g, playerX, playerY, playerFrame, playerFlip);
                    }

                    if (effectActive) {
                        for (int fxi = 0; fxi < 16; fxi++) {
                            // Each frame scatters 16 random sprites from ids 106 to 110 over an
                            // effectSize square around the catch point.
                            drawSprite(g, effectX - (effectSize >> 1) + randomInt(effectSize), effectY - (effectSize >> 1) + randomInt(effectSize), 106 + randomInt(5), 0);
                        }

                        effectSize += 3;
                    }

                    if (dropActive) {
                        drawSpriteFrames(g, dropX, dropY, dropFrame, 0);
                    }

                    if (attackActive) {
                        // The enemy is always drawn on the ground line, whatever enemyY holds.
                        drawSpriteFrames(g, attackX, 312, attackFrame, facing);
                    }

                    String scoreText = "" + currentScore + "/" + targetScore;
                    textRenderer.drawText(g, scoreText, 240 - textRenderer.stringWidth(scoreText), 2, 20);

                    if (timeLeft > 0) {
                        // 13107 / 65536 is about 1/5, so 100 ticks give 19 segments (1310700 >>
                        // 16) and the cap sits at y 36 - 19 = 17.
                        int timeSegments = timeLeft * 13107 >> 16;
                        drawSprite(g, 4, 36 - timeSegments, 98, 0);

                        for (int ly = 0; ly < timeSegments; ly++) {
                            drawSprite(g, 4, 42 - ly, 97, 0);
                        }
                    }

                    drawSprite(g, 4, 6, 96, 0);
                } else if (!playing && timeLeft <= 0) {
                    if (targetReached) {
                        if (winImage != null) {
                            g.drawImage(winImage, centerX - (winImage.getWidth() >> 1), centerY - (winImage.getHeight() >> 1), 20);
                        } else {
                            g.setColor(2797154);
                            g.fillRect(0, 0, 240, 320);
                        }
                    } else if (loseImage != null) {
                        g.drawImage(loseImage, centerX - (loseImage.getWidth() >> 1), centerY - (loseImage.getHeight() >> 1), 20);
                    } else {
                        g.setColor(16711680);
                        g.fillRect(0, 0, 240, 320);
                    }

                    String overlayText = stringTable[19];
                    textRenderer.drawText(g, overlayText, 3, 320 - textRenderer.lineHeight() - 2, 20);
                }
            }

            if (inMenu) {
                paintMenu(g);
            }
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Draws from the shared generator and takes the absolute value modulo bound; randomInt(1000)
     * gives the rolls compared with hitChance.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    private void readStrings(byte[] data, String[] target) {
        for (int ri = 0; ri < target.length; ri++) {
            target[ri] = readString(data);
        }
    }

    private void readInts(byte[] data, int[] target) {
        for (int ri = 0; ri < target.length; ri++) {
            target[ri] = readInt(data);
        }
    }

    private void readBooleans(byte[] data, boolean[] target) {
        for (int ri = 0; ri < target.length; ri++) {
            target[ri] = readBoolean(data);
        }
    }

    /**
     * Reads 8 chars of two big-endian bytes each, keeping any char 0 padding in the returned
     * string.
     */
    private String readString(byte[] data) {
        String result = "";

        for (int ri = 0; ri < 8; ri++) {
            result = result + (char) ((unsignedByteValue(data[bufferPos++]) << 8) | unsignedByteValue(data[bufferPos++]));
        }

        return result;
    }

    // Longs are stored as 32-bit values.
    private long readLong(byte[] data) {
        // Reads the 32-bit value and widens it with its sign.
        return readInt(data);
    }

    /**
     * Big-endian 32-bit read; each byte is widened as unsigned before shifting.
     */
    private int readInt(byte[] data) {
        return (unsignedByteValue(data[bufferPos++]) << 24) | (unsignedByteValue(data[bufferPos++]) << 16) | (unsignedByteValue(data[bufferPos++]) << 8) | unsignedByteValue(data[bufferPos++]);
    }

    private boolean readBoolean(byte[] data) {
        // Any byte other than 1 reads as false.
        return data[bufferPos++] == 1;
    }

    private void writeStrings(byte[] data, String[] source) {
        for (int wi = 0; wi < source.length; wi++) {
            writeString(data, source[wi]);
        }
    }

    private void writeInts(byte[] data, int[] source) {
        for (int wi = 0; wi < source.length; wi++) {
            writeInt(data, source[wi]);
        }
    }

    private void writeBooleans(byte[] data, boolean[] source) {
        for (int wi = 0; wi < source.length; wi++) {
            writeBoolean(data, source[wi]);
        }
    }

    /**
     * Writes exactly 16 bytes: the first 8 chars, high byte first, with shorter text padded by
     * char 0.
     */
    private void writeString(byte[] data, String text) {
        char[] chars = new char[8];
        int endIndex = text.length() < 8 ? text.length() : 8;
        text.getChars(0, endIndex, chars, 0);

        for (int wi = 0; wi < 8; wi++) {
            data[bufferPos++] = (byte) ((chars[wi] & 0xFF00) >> 8);
            data[bufferPos++] = (byte) (chars[wi] & 0xFF);
        }
    }

    /**
     * Only the low 32 bits are stored.
     */
    private void writeLong(byte[] data, long value) {
        writeInt(data, (int) value);
    }

    /**
     * Big-endian 32-bit write, most significant byte first.
     */
    private void writeInt(byte[] data, int value) {
        data[bufferPos++] = (byte) ((value & 4278190080L) >> 24);
        data[bufferPos++] = (byte) ((value & 16711680) >> 16);
        data[bufferPos++] = (byte) ((value & 65280) >> 8);
        data[bufferPos++] = (byte) (value & 255);
    }

    private void writeBoolean(byte[] data, boolean value) {
        data[bufferPos++] = (byte) (value ? 1 : 0);
    }

    /**
     * Joins two bytes as an unsigned big-endian 16-bit value: bytes -1 and -2 give 255 * 256 + 254
     * = 65534.
     */
    private static int combineBytes(byte high, byte low) {
        return 256 * unsignedByte(high) + unsignedByte(low);
    }

    /**
     * Splits a 16-bit value into two signed bytes, high first; -2 becomes 65534 and so the bytes
     * -1 and -2, which combineBytes turns back into 65534.
     */
    static final byte[] splitBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }

        byte[] result = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        result[0] = toSignedSingleByte(high);
        result[1] = toSignedSingleByte(low);
        return result;
    }

    /**
     * Runs the whole program on the loop thread: the splash for 3 s, then the title, then the main
     * loop until running is cleared. Each pass sleeps 7 ms, processes a held or new key, renders a
     * frame and, during play, advances the game one step. On exit the game record is saved, sound
     * released and the application closed.
     */
    public final void run() {
        while (running) {
            long prevTime = System.currentTimeMillis();
            splashImage = loadSplash();
            renderFrame();

            try {
                Thread.sleep(3000L);
            } catch (Exception ex) {
                ;
            }

            splashImage = null;
            splashShowing = false;
            titleShowing = true;

            try {
                titleImage = ResourceLoader.loadImage("/d1.png");
            } catch (Exception ex) {
                ;
            }

            // Keys pressed during the splash are discarded, so only a later press leaves the
            // title.
            keyCode = 0;
            keyReleasedFlag = false;

            while (running) {
                try {
                    try {
                        Thread.sleep(7L);
                    } catch (Exception ex) {
                        ;
                    }

                    if (keyCode != 0) {
                        long elapsed;

                        // Key repeat delay, counted in 4 ms steps.
                        if ((elapsed = System.currentTimeMillis() - prevTime) >= repeatWait << 2) {
                            repeatWait = 0L;
                        } else {
                            repeatWait = (repeatWait << 2) - elapsed >> 2;
                        }

                        // Only menus wait out the repeat delay, in 4 ms steps that end early on a
                        // release or a new press; in play a held key acts on every pass.
                        if (inMenu) {
                            for (int waitI = 0; waitI < repeatWait; waitI++) {
                                try {
                                    Thread.sleep(4L);
                                } catch (Exception ex) {
                                    ;
                                }

                                if (keyCode == 0 || keyPending) {
                                    break;
                                }
                            }
                        }

                        // The key may have been released during the wait.
                        if (keyCode != 0) {
                            tick();
                        }

                        // The first repeat waits firstRepeatDelay (280 ms), each later one
                        // repeatDelay (80 ms).
                        repeatWait = repeatDelay;
                        if (keyPending) {
                            keyPending = false;
                            repeatWait = firstRepeatDelay;
                        }

                        prevTime = System.currentTimeMillis();
                    }

                    renderFrame();

                    // Game updates run in a fixed order each frame: clock, scene, blink, player,
                    // enemy, dropped item, objects, effect.
                    if (!splashShowing && inGame && playing) {
                        if (arrowVisible) {
                            arrowBlink = !arrowBlink;
                        }

                        checkTimeout();

                        if (sceneActive) {
                            updateScene();
                        }

                        // While cooldown counts down the player is hidden on odd values, and
                        // updatePlayer does not run on those frames.
                        if (cooldown >= 0) {
                            if (cooldown % 2 != 0) {
                                playerVisible = false;
                            } else {
                                playerVisible = true;
                            }

                            if (cooldown == 0) {
                                playerVisible = true;
                            }

                            cooldown--;
                        }

                        if (playerVisible) {
                            updatePlayer();
                        }

                        updateEnemies();

                        if (dropActive) {
                            updateDrop();
                        }

                        updateObjects();

                        if (effectActive && System.currentTimeMillis() - effectStart > effectDuration) {
                            effectActive = false;
                        }
                    }
                } catch (Exception ex) {
                    ;
                }
            }

            // The record is written once, after the main loop ends.
            if (!hasSaved) {
                saveState();
            }
        }

        shutdown();
        GameMidlet.exitApp();
    }

    /**
     * Turns each timer's start time into the time since it started, for restoreTimers to rebase
     * after the pause.
     */
    private void saveTimers() {
        long currentTime = System.currentTimeMillis();
        jumpElapsed = currentTime - jumpStartTime;
        dropElapsed = currentTime - dropStartTime;
        effectElapsed = currentTime - effectStart;
        tickElapsed = currentTime - lastTickTime;
        enemyGoneElapsed = currentTime - enemyGoneTime;
        aimElapsed = currentTime - aimStart;
    }

    /**
     * Wraps text to the width inside both margins (226 px), sizes the scrollbar for it and shows
     * it from the first line.
     */
    private void setMessage(String message) {
        messageLines = wrapText(message, textRenderer, 240 - (sideMargin << 1));
        totalRows = messageLines.length;
        updateScrollbar();
        scrollPosition = 0;
    }

    /**
     * Repaints at once when the canvas becomes visible again.
     */
    public final void showNotify() {
        super.showNotify();

        try {
            renderFrame();
        } catch (Exception ex) {
            ;
        }
    }

    private static void playSound(int index, boolean music) {
        // The music call plays index musicIndex (8); effects play only below 8. Both need
        // soundOn, and SoundPlayer is set up on first use.
        if (music || index < musicIndex) {
            if (soundOn) {
                if (SoundPlayer.musicPlayer == null) {
                    SoundPlayer.init(GameMidlet.instance);
                }

                if (music) {
                    index = musicIndex;
                }

                SoundPlayer.play(index);
            }
        }
    }

    private static void playEffect(int index) {
        playSound(index, false);
    }

    /**
     * Releases the sound player before the application exits.
     */
    private static void shutdown() {
        SoundPlayer.release();
    }

    private static void stopMusic() {
        SoundPlayer.stop();
    }

    /**
     * yHit holds the vertical window test. The horizontal test then checks the object's centre and
     * both edges against ±hitRange (13 or 15) around the player, with each type's half width
     * trimmed.
     */
    private boolean isColliding(int objectIdx) {
        int halfWidth = 0;
        boolean yHit = false;

        // Only an active object, a visible player past his cooldown, and a player in state 14, 4,
        // 6 or 8 can collide.
        if (objectActive[objectIdx] && playerVisible && cooldown < 0 && (playerState == 14 || playerState == 4 || playerState == 6 || playerState == 8)) {
            switch (objectSlots[objectIdx][0]) {
            default:
                break;

            case 38:
            case 40:
            case 42:
            case 44:
            case 46:
            case 48:
            case 50:
                halfWidth = spriteWidth(objectSlots[objectIdx][1]) >> 1;
                // Items hit when their y lies in (playerY - height + 2, playerY]: a 50 px tall
                // player at 312 takes y 265 to 312.
                yHit = objectSlots[objectIdx][3] > playerY - maxSpriteTop(playerFrame) + 2 && objectSlots[objectIdx][3] <= playerY;
                break;

            case 52:
                halfWidth = (spriteWidth(objectSlots[objectIdx][1]) >> 1) - 6;
                // Types 52, 54 and 60 hit only above the player's lowest quarter, at y up to
                // playerY - height / 4.
                yHit = objectSlots[objectIdx][3] > playerY - maxSpriteTop(playerFrame) + 2 && objectSlots[objectIdx][3] <= playerY - (maxSpriteTop(playerFrame) >> 2);
                break;

            case 54:
                halfWidth = (spriteWidth(objectSlots[objectIdx][1]) >> 1) - 1;
                yHit = objectSlots[objectIdx][3] > playerY - maxSpriteTop(playerFrame) + 2 && objectSlots[objectIdx][3] <= playerY - (maxSpriteTop(playerFrame) >> 2);
                break;

            case 56:
                halfWidth = (spriteWidth(objectSlots[objectIdx][1]) >> 1) - 7;
                yHit = objectSlots[objectIdx][3] > playerY - maxSpriteTop(playerFrame) + 5 && objectSlots[objectIdx][3] <= playerY;
                break;

            case 58:
                halfWidth = (spriteWidth(objectSlots[objectIdx][1]) >> 1) - 2;
                yHit = objectSlots[objectIdx][3] > playerY - maxSpriteTop(playerFrame) + 2 && objectSlots[objectIdx][3] <= playerY;
                break;

            case 60:
                halfWidth = (spriteWidth(objectSlots[objectIdx][1]) >> 1) - 6;
                yHit = objectSlots[objectIdx][3] > playerY - maxSpriteTop(playerFrame) + 2 && objectSlots[objectIdx][3] <= playerY - (maxSpriteTop(playerFrame) >> 2);
                break;

            case 62:
                halfWidth = (spriteWidth(objectSlots[objectIdx][1]) >> 1) - 4;
                yHit = objectSlots[objectIdx][3] > playerY - maxSpriteTop(playerFrame) + 2 && objectSlots[objectIdx][3] <= playerY;
                break;
            }

            if (yHit && (objectSlots[objectIdx][2] + halfWidth > playerX - hitRange && objectSlots[objectIdx][2] + halfWidth < playerX + hitRange || objectSlots[objectIdx][2] - halfWidth > playerX - hitRange && objectSlots[objectIdx][2] - halfWidth < playerX + hitRange || objectSlots[objectIdx][2] > playerX - hitRange && objectSlots[objectIdx][2] < playerX + hitRange)) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Returns the largest dy among a frame's triples, the height the frame rises above its anchor;
     * it is 0 when none is positive.
     */
    private int maxSpriteTop(int frameId) {
        int frameIndexCount = animTable[frameId].length;
        int maxTop = 0;

        for (int fi = 0; fi < frameIndexCount; fi += 3) {
            try {
                if (animTable[frameId][fi + 1] > maxTop) {
                    maxTop = animTable[frameId][fi + 1];
                }
            } catch (Exception ex) {
                ;
            }
        }

        return maxTop;
    }

    /**
     * Returns a frame's horizontal extent: the largest dx plus sprite width, minus the smallest
     * dx. Triples at dx -10 with width 20 and dx 5 with width 12 give 17 - (-10) = 27. A frame
     * with no triples gives -200.
     */
    private int spriteWidth(int frameId) {
        int left = 100;
        int right = -100;

        int frameIndexCount = animTable[frameId].length;

        for (int fi = 0; fi < frameIndexCount; fi += 3) {
            try {
                if (animTable[frameId][fi] + spriteTable[animTable[frameId][fi + 2]][2] > right) {
                    right = animTable[frameId][fi] + spriteTable[animTable[frameId][fi + 2]][2];
                }
            } catch (Exception ex) {
                ;
            }

            try {
                if (animTable[frameId][fi] < left) {
                    left = animTable[frameId][fi];
                }
            } catch (Exception ex) {
                ;
            }
        }

        return right - left;
    }

    /**
     * Drops the level pictures, so the result picture can be loaded; spriteImages keeps its own
     * references.
     */
    private void clearImages() {
        sceneImage = null;
        headOverlayImage = null;
        winImage = null;
        loseImage = null;
        arrowImage = null;
        playerImage = null;
        playerMirrorImage = null;
        enemyImage = null;
        enemyMirrorImage = null;
    }

    /**
     * Drops the menu pictures before a level is built; loadMenuImages reloads them later.
     */
    private void clearMenuImages() {
        backgroundImage = null;
        loadingBackground = null;
        headerImage = null;
        heartImage = null;
        catImage = null;
        catGlowImage = null;
    }

    private static void vibrate() {
        // The vibration is switched by vibrationOn, not soundOn.
        if (vibrationOn) {
            try {
                SoundPlayer.vibrate();
            } catch (Exception ex) {
                ;
            }
        }
    }

    /**
     * Sets menuItems for a list id; an id without a case leaves menuItems as it was. The main list
     * always holds items 1 and 5 to 9, plus 2, 3 and 4 when canContinue, hasSaved or hasSiteLink
     * are set, so it has 6 to 9 items.
     */
    private void selectMenu(int which) {
        int[] tempItems;
        int idx;

        switch (which) {
        case 0:
            tempItems = new int[9];
            idx = 0;
            tempItems[idx++] = 1;

            if (canContinue) {
                tempItems[idx++] = 2;
            }

            if (hasSaved) {
                tempItems[idx++] = 3;
            }

            if (hasSiteLink) {
                tempItems[idx++] = 4;
            }

            tempItems[idx++] = 5;
            tempItems[idx++] = 6;
            tempItems[idx++] = 7;
            tempItems[idx++] = 8;
            tempItems[idx++] = 9;
            menuItems = new int[idx];
            System.arraycopy(tempItems, 0, menuItems, 0, idx);
            break;

        case 1:
            menuItems = new int[] { 12, 13, 14 };
            break;

        case 5:
            menuItems = new int[] { 15, 16 };
            break;

        case 9:
            menuItems = new int[] { 10, 11 };
        }
    }

    /**
     * True when score is strictly greater than the tenth value; a tie with the lowest entry does
     * not qualify.
     */
    private boolean isHighScore(int score) {
        int ri;

        for (ri = highScoreValues.length - 1; ri >= 0 && score > highScoreValues[ri]; ri--) {
            ;
        }

        return ri != highScoreValues.length - 1;
    }

    // Copies a region with the pixels where the background shows made transparent; mode 2 mirrors
    // it horizontally.
    private static Image makeTransparentImage(Image source, int drawX, int drawY, int w, int h, int rgbFlipMode) {
        Image overBlack = Image.createImage(w, h);
        Image overWhite = Image.createImage(w, h);

        Graphics blackG = overBlack.getGraphics();
        blackG.setColor(0);
        blackG.fillRect(0, 0, w, h);
        blackG.drawImage(source, -drawX, -drawY, 20);

        Graphics whiteG = overWhite.getGraphics();
        whiteG.setColor(0xFFFFFF);
        whiteG.fillRect(0, 0, w, h);
        whiteG.drawImage(source, -drawX, -drawY, 20);

        int[] blackPixels = new int[w * h];
        overBlack.getRGB(blackPixels, 0, w, 0, 0, w, h);

        int[] whitePixels = new int[w * h];
        overWhite.getRGB(whitePixels, 0, w, 0, 0, w, h);

        for (int pi = 0; pi < blackPixels.length; pi++) {
            // A pixel counts as background when it reads at most 0x202020 over black and at least
            // 0xDFDFDF over white; an opaque pixel reads the same on both and cannot pass both
            // tests. Such pixels become 0, fully transparent in the ARGB array.
            if ((blackPixels[pi] & 0xFFFFFF) <= 2105376 && (whitePixels[pi] & 0xFFFFFF) >= 14671839) {
                blackPixels[pi] = 0;
            }
        }

        if (rgbFlipMode == 2) {
            int[] resultPixels = new int[blackPixels.length];
            int dstY = 0;

            // Each row is copied right to left, so column c lands at w - 1 - c.
            for (int ri = 0; ri < h; ri++) {
                int dstX = w - 1;

                for (int ci = 0; ci < w; ci++) {
                    resultPixels[dstY * w + dstX] = blackPixels[ri * w + ci];
                    dstX--;
                }

                dstY++;
            }

            return Image.createRGBImage(resultPixels, w, h, true);
        }

        return Image.createRGBImage(blackPixels, w, h, true);
    }

    /**
     * Composes the level background into one 240x320 picture and loads the level's sprites and
     * frames, advancing the loading bar between steps. Fixed pictures are drawn into sceneImage
     * and dropped; the overlay and marker are kept for per-frame drawing. loadLevelData must run
     * before the final check, which reads the standing frame's height from the new animTable.
     */
    private void buildScene() {
        sceneImage = null;
        fieldImage = null;
        headOverlayImage = null;
        sceneImage = Image.createImage(240, 320);
        loadPercent = 3;
        renderFrame();
        Graphics sceneG = sceneImage.getGraphics();

        try {
            fieldImage = ResourceLoader.loadImage("/fon" + levelIndex + ".png");
        } catch (Exception ex) {
            ;
        }

        loadPercent = 7;

        if (fieldImage != null) {
            sceneG.drawImage(fieldImage, centerX - (fieldImage.getWidth() >> 1), centerY - (fieldImage.getHeight() >> 1), 20);
        } else {
            sceneG.setColor(0);
            sceneG.fillRect(0, 0, 240, 320);
        }

        fieldImage = null;
        loadPercent = 13;
        renderFrame();
        // layoutOffsets holds 8 offsets per level, relative to the screen centre: head, arrow, tail
        // and scene point, each as x then y.
        int boundOffset = levelIndex << 3;
        headX = centerX + layoutOffsets[boundOffset++];
        headY = centerY + layoutOffsets[boundOffset++];
        arrowLeft = centerX + layoutOffsets[boundOffset++];
        arrowTop = centerY + layoutOffsets[boundOffset++];
        tailX = centerX + layoutOffsets[boundOffset++];
        tailY = centerY + layoutOffsets[boundOffset++];
        sceneX = centerX + layoutOffsets[boundOffset++];
        sceneY = centerY + layoutOffsets[boundOffset];
        loadPercent = 17;
        renderFrame();
        arrowVisible = true;

        try {
            if (arrowImage == null) {
                arrowImage = ResourceLoader.loadImage("/arrow.png");
            }
        } catch (Exception ex) {
            ;
        }

        loadPercent = 19;
        renderFrame();

        try {
            headImage = ResourceLoader.loadImage("/u" + (levelIndex * 4 + 0) + ".png");
        } catch (Exception ex) {
            ;
        }

        loadPercent = 23;
        renderFrame();

        if (headImage != null) {
            sceneG.drawImage(headImage, headX, headY, 20);
        }

        headImage = null;
        loadPercent = 29;
        renderFrame();

        try {
            headOverlayImage = ResourceLoader.loadImage("/u" + (levelIndex * 4 + 1) + ".png");
        } catch (Exception ex) {
            ;
        }

        loadPercent = 31;
        renderFrame();

        try {
            arrowSprite = ResourceLoader.loadImage("/u" + (levelIndex * 4 + 2) + ".png");
        } catch (Exception ex) {
            ;
        }

        loadPercent = 37;
        renderFrame();
        arrowWidth = (arrowSprite == null) ? 30 : arrowSprite.getWidth();
        // The marker is centred over the climbable span; 30 and 6 px are used when those pictures
        // are missing.
        arrowX = arrowLeft + (arrowWidth >> 1) - (((arrowImage == null) ? 6 : arrowImage.getWidth()) >> 1);

        if (arrowSprite != null) {
            sceneG.drawImage(arrowSprite, arrowLeft, arrowTop, 20);
        }

        arrowSprite = null;
        loadPercent = 47;
        renderFrame();

        try {
            tailImage = ResourceLoader.loadImage("/u" + (levelIndex * 4 + 3) + ".png");
        } catch (Exception ex) {
            ;
        }

        loadPercent = 53;
        renderFrame();
        // The marker sits 4 px above a height made of the tail and marker pictures, 10 and 16 px
        // when they are missing.
        arrowY = arrowTop - ((tailImage == null) ? 10 : tailImage.getHeight()) - ((arrowImage == null) ? 16 : arrowImage.getHeight()) - 4;

        if (tailImage != null) {
            sceneG.drawImage(tailImage, tailX, tailY, 20);
        }

        tailImage = null;
        loadPercent = 61;
        renderFrame();
        loadPercent = 67;
        renderFrame();
        loadSprites();
        loadPercent = 89;
        renderFrame();
        loadLevelData();
        loadPercent = 97;
        renderFrame();

        // A standing frame under 55 px tall gets the smaller jump, 6 px steps and a 13 px catch
        // range; a taller one gets the larger jump, 9 px steps and 15 px.
        if (maxSpriteTop(animData[4]) < 55) {
            jumpLaunchSpeed = -14;
            stepSize = 6;
            hitRange = 13;
        } else {
            jumpLaunchSpeed = -16;
            stepSize = 9;
            hitRange = 15;
        }

        loadPercent = 100;
        renderFrame();
    }

    /**
     * Loads each menu picture only while its field is null, so a repeated call reloads only what
     * was dropped; a picture that fails stays null, and its drawing is skipped or replaced by a
     * fill.
     */
    private void loadMenuImages() {
        try {
            if (backgroundImage == null) {
                backgroundImage = ResourceLoader.loadImage("/backm1.png");
            }
        } catch (Exception ex) {
            ;
        }

        try {
            if (headerImage == null) {
                headerImage = ResourceLoader.loadImage("/heartim.png");
            }
        } catch (Exception ex) {
            ;
        }

        try {
            if (heartImage == null) {
                heartImage = ResourceLoader.loadImage("/heart.png");
            }
        } catch (Exception ex) {
            ;
        }

        try {
            if (catImage == null) {
                catImage = ResourceLoader.loadImage("/catim.png");
            }
        } catch (Exception ex) {
            ;
        }

        try {
            if (catGlowImage == null) {
                catGlowImage = ResourceLoader.loadImage("/catgim.png");
            }
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Inserts a name in rank order, dropping the last entry. The scan stops at the last value not
     * below score: with 90, 70, 50 and then zeros, 60 stops at index 1 and is inserted at index 2.
     * A score that does not beat the tenth value changes nothing.
     */
    private void insertScore(String name, int score) {
        int ri;

        for (ri = highScoreValues.length - 1; ri >= 0 && score > highScoreValues[ri]; ri--) {
            ;
        }

        if (ri < highScoreValues.length - 1) {
            String[] tempNames = new String[highScoreNames.length];
            int[] tempScores = new int[highScoreValues.length];

            int ii;

            for (ii = 0; ii <= ri; ii++) {
                tempNames[ii] = highScoreNames[ii];
                tempScores[ii] = highScoreValues[ii];
            }

            tempNames[ii] = name;
            tempScores[ii] = score;

            for (; ii < highScoreValues.length - 1; ii++) {
                tempNames[ii + 1] = highScoreNames[ii];
                tempScores[ii + 1] = highScoreValues[ii];
            }

            for (int ci = 0; ci < highScoreValues.length; ci++) {
                highScoreNames[ci] = tempNames[ci];
                highScoreValues[ci] = tempScores[ci];
            }
        }
    }

    /**
     * Maps 0 to 255 onto the signed byte range: 200 becomes -56.
     */
    private static byte toSignedSingleByte(int value) {
        int retVal = value;

        if (value > 127) {
            retVal = value - 256;
        }

        return (byte) retVal;
    }

    protected final void keyPressed(int keyCode) {
        // Direction keys are mapped to the number keys.
        if (keyCode == -1) {
            keyCode = KEY_NUM2;
        }

        if (keyCode == -2) {
            keyCode = KEY_NUM8;
        }

        if (keyCode == -3) {
            keyCode = KEY_NUM4;
        }

        if (keyCode == -4) {
            keyCode = KEY_NUM6;
        }

        keyHandled = false;
        this.keyCode = keyCode;
        // Setting repeatWait to 0 makes the first action of a press immediate.
        repeatWait = 0L;
        keyPending = true;
    }

    /**
     * If the press was already processed the key stops at once; otherwise tick clears it after its
     * one action, so a quick tap still acts.
     */
    protected final void keyReleased(int code) {
        if (keyHandled) {
            keyCode = 0;
        } else {
            keyReleasedFlag = true;
        }

        repeatWait = 0L;
        keyPending = false;
    }

    /**
     * Reads a byte as 0 to 255: -1 becomes 255.
     */
    private static int unsignedByte(byte value) {
        int unsigned = value;
        if (value < 0) {
            unsigned = 256 + value;
        }

        return unsigned;
    }

    private static int unsignedByteValue(byte v) {
        if (v < 0) {
            return v + 256;
        } else {
            return v;
        }
    }

    // Splits text into lines no wider than maxWidth, breaking at spaces and CR LF.
    private static String[] wrapText(String message, TextRenderer textRenderer, int maxWidth) {
        Vector lines = new Vector();
        int pos = 0;
        int lineStart = 0;

        try {
            // The loop ends only when charAt runs past the end of the text; the catch then adds
            // the remaining text as the last line.
            while (true) {
                int lineWidth = 0;
                int breakPos = pos;
                lineStart = pos;

                // Characters are measured until the width reaches maxWidth; the last space seen is
                // the preferred break, and a CR ends the line at once.
                while (lineWidth < maxWidth) {
                    if (message.charAt(pos) == ' ') {
                        breakPos = pos;
                        lineWidth += textRenderer.charWidth(message.charAt(pos));
                        pos++;
                    } else if (message.charAt(pos) != '\r') {
                        lineWidth += textRenderer.charWidth(message.charAt(pos));
                        pos++;
                    } else {
                        breakPos = pos;
                        break;
                    }
                }

                // The character that overflowed goes to the next line.
                if (lineWidth > maxWidth) {
                    pos--;
                }

                // With no space on the line, it is cut where the width ran out; a line that begins
                // with CR becomes an empty line.
                if (breakPos == lineStart) {
                    if (lineStart != pos) {
                        lines.addElement(message.substring(lineStart, pos));
                    } else {
                        lines.addElement("");
                        pos++;
                    }
                } else {
                    lines.addElement(message.substring(lineStart, breakPos));

                    // After a CR the following LF is skipped too; after a space break, the next
                    // line starts past the space.
                    if (message.charAt(pos) == '\r') {
                        pos += 2;
                    } else {
                        pos = breakPos + 1;
                    }
                }
            }
        } catch (Exception ex) {
            lines.addElement(message.substring(lineStart, pos));
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Advances the player one frame by state, then keeps playerX at least half the frame width
     * from both edges. With no key held, walking becomes standing, and after idleDelay ms of
     * standing the idle animation (state 6) plays once. Hit and knock-down states repeat
     * replayCount more times before standing; the climb lifts the player to the span and ends in
     * state 18; state 30 ends the round.
     */
    private void updatePlayer() {
        if (keyCode == 0 && (playerState == 4 || playerState == 8)) {
            playerState = 4;
            playerFrame = animData[playerState];
            long currentTime = System.currentTimeMillis();

            if (!idleTiming) {
                lastMoveTime = currentTime;
            }

            idleTiming = true;

            if (currentTime - lastMoveTime > idleDelay) {
                playerState = 6;
                playerFrame = animData[playerState];
                idleTiming = false;
                idleDelay = randomInt(1500) + 500;
            }
        }

        int endFrame = 0;

        if (playerState > 0) {
            endFrame = animData[playerState] + animData[playerState + 1] - 1;
        }

        switch (playerState) {
        default:
            break;

        case -2:
            playerFrame--;

            // Playing backwards, the player is set back on the ground line once the frame drops
            // below the middle of the climb, and stands again below its first frame.
            if (playerFrame < animData[16] + (animData[17] >> 1)) {
                playerY = 312;
            }

            if (playerFrame < animData[16]) {
                playerState = 4;
                playerFrame = animData[playerState];
            }

            break;

        case 30:
            playerFrame++;
            playerX += randomInt(20) - 10;
            playerY = 302 + (randomInt(20) - 10);

            if (playerFrame > endFrame) {
                timeLeft = 0;
                checkTimeout();
            }

            break;

        case 14:
            // The first two frames of state 14 play in place. jumpStartTime was set at the key
            // press, so dt already includes their time once the arc starts.
            if (playerFrame > animData[playerState] + 1) {
                // Ballistic jump: linear velocity plus a gravity term.
                long timeNow = System.currentTimeMillis();
                long dt = timeNow - jumpStartTime;
                // This is the same arc as updateDrop. With jumpLaunchSpeed -14 the top comes at 672
                // ms: -147 + 73, so 74 px up. With -16 it comes at 768 ms: -192 + 96, so 96 px up.
                playerY = (int) (jumpStartY + ((jumpSpeedY * dt) >> 6) + ((2L * dt * dt / 3L) >> 12));
                playerX = (int) (jumpStartX + ((jumpSpeedX * dt) >> 6));
                jumpCurrentX = playerX;

                // At the top of the jump the arc restarts with zero vertical speed, as in
                // updateDrop.
                if (playerY - jumpPrevY == 0) {
                    jumpStartTime = timeNow;
                    jumpSpeedY = 0;
                    jumpStartY = jumpPrevY;
                    jumpStartX = jumpCurrentX;
                }

                jumpPrevY = playerY;

                if (playerY > 312) {
                    playerY = 312;
                    playerState = 4;
                    lastMoveTime = timeNow;
                    playerFrame = animData[playerState];
                }
            }

            if (playerState != 4) {
                if (playerFrame < animData[playerState] + 1) {
                    playerFrame++;
                    break;
                }

                // While rising, the frames advance only up to mid animation. After the top resets
                // jumpSpeedY to 0 the frame holds. Only a positive jumpSpeedY, built up by
                // actionDown presses, advances it further.
                if (jumpSpeedY < 0 && playerFrame < animData[playerState] + (animData[playerState + 1] >> 1) + 1) {
                    playerFrame++;
                } else if (jumpSpeedY > 0) {
                    playerFrame++;
                }

                // On the third frame the player is lifted 10 px; the next frame's arc position is
                // computed from jumpStartY, so the lift shows for one frame.
                if (playerFrame == animData[playerState] + 2) {
                    playerY -= 10;
                }
            }

            break;

        case 16:
            playerFrame++;

            if (playerFrame >= animData[playerState] + (animData[playerState + 1] >> 1)) {
                // From the middle of the climb the player's foot line is set 2 px above the span's
                // top.
                playerY = arrowTop - 2;
            }

            // At the end of the climb the marker is removed for the rest of the level.
            if (playerFrame > endFrame) {
                playerState = 18;
                playerFrame = animData[playerState];
                arrowVisible = false;
                arrowImage = null;
            }

            break;

        // Knock-down animations repeat replayCount more times before the player stands again.
        case 26:
        case 28:
            playerFrame++;

            if (playerFrame > endFrame) {
                if (replayCount == 0) {
                    playerState = 4;
                    playerFrame = animData[playerState];
                } else {
                    playerFrame = animData[playerState];
                    replayCount--;
                }
            }

            break;

        case 20:
        case 22:
        case 24:
            playerFrame++;

            if (playerFrame > endFrame) {
                if (replayCount == 0) {
                    playerState = 4;
                    playerFrame = animData[playerState];
                } else {
                    playerFrame = animData[playerState];
                    replayCount--;
                }
            }

            break;

        case 6:
            playerFrame++;

            // The idle animation plays once, then the player stands.
            if (playerFrame > endFrame) {
                playerState = 4;
                playerFrame = animData[playerState];
            }

            break;

        case 8:
            playerFrame++;

            if (playerFrame > endFrame) {
                playerFrame = animData[playerState];
            }

            break;
        }

        if (playerX < spriteWidth(playerFrame) >> 1) {
            playerX = spriteWidth(playerFrame) >> 1;
        }

        if (playerX > 240 - (spriteWidth(playerFrame) >> 1)) {
            playerX = 240 - (spriteWidth(playerFrame) >> 1);
        }
    }
}
