import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Round engine: course data, the round loop, shots and turns, plus the fixed-point math the views
 * share. Angles are 4096 to a turn; trig results and vectors are scaled by 4096 and 65536.
 */
public final class GameEngine
{
    // CourseView keeps these six references from its own class init, so they are never replaced.
    public static int ballPosition[] = new int[3];
    public static int holePosition[] = new int[3];
    /**
     * The scratch vectors are shared working space; their contents carry no meaning between calls.
     */
    public static int scratchA[] = new int[3];
    public static int scratchB[] = new int[3];
    public static int scratchC[] = new int[3];
    public static int scratchD[] = new int[3];

    // The save record is loaded into these before initGame runs.
    public static int statValues[] = new int[8];
    /**
     * One entry per hole for each player: strokes against par, or Stableford points, as endHole
     * stores them; 127 marks a hole not played.
     */
    public static byte firstPlayerScores[] = new byte[18];
    public static byte secondPlayerScores[] = new byte[18];
    public static byte holeScores[][] = new byte[8][18];
    public static byte holesPlayed[] = new byte[8];
    public static int subState[] = new int[2];
    public static byte opponentScores[][] = new byte[8][18];

    public static int keyState;
    public static int keyPressEdge;

    public static Sprite uiFont;
    public static Sprite smallFont;
    public static Sprite mediumFont;
    public static Sprite tinyFont;
    public static Sprite spriteArray[];
    public static Sprite scoreSprite;
    public static Sprite flagSprite;
    public static Sprite skySprite;
    public static Sprite groundSprite;
    public static Sprite overlaySprite;
    public static Image backImage;
    public static Image sceneBuffer;

    public static int tileCounts[];
    public static int skyTable[];
    public static int colTable[];
    public static int frameTable[];
    public static int edgeTable[];
    public static int cornerTable[];
    public static int waypointTable[];
    public static int holeTable[];
    public static int eventTable[];
    public static byte mapCells[];
    public static byte mapNames[];
    public static byte mapNotes[];
    public static byte mapFlags[];
    public static byte mapHints[];
    public static byte musicData[];

    public static boolean musicOn;
    public static boolean musicOff;
    public static int difficulty;
    public static int coins;
    public static byte statA;
    public static byte statB;
    public static byte statC;
    public static byte statD;
    public static int unlockFlags;
    public static int statusFlags;
    public static short powerStat;
    public static int powerLevel;
    public static short levelBits;
    public static int powerBits;
    public static int unlockedLevels;
    public static int completedLevels;
    public static boolean bonusUnlocked;

    public static int gameMode;
    public static int courseId;
    public static int setupMode;
    public static int variant;
    public static int currentHole;
    public static int lastHole;
    public static int spanCount;
    public static int stageIndex;
    public static int subMode;
    public static int holeMask;
    public static boolean gameStarted;
    public static int introStartFrame;
    public static int pendingSelection = -1;
    public static boolean mapDirty;

    public static int skyWidth;
    public static int skyHeight;
    public static byte skyTiles[];
    public static byte skyFlips[];

    public static int mapWidth;
    public static int mapHeight;
    public static byte groundTiles[];
    public static byte groundFlips[];
    public static byte overlayTiles[];
    public static byte overlayFlips[];
    public static int worldWidth;
    public static int worldHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int objectCount;
    public static int centerPos[];
    public static int targetPos[];
    public static int pathGrid[][];

    public static int currentPlayer;
    public static int playerStates[];
    public static int playerBallX[];
    public static int playerBallY[];
    public static boolean demoMode;
    public static boolean versusMode;
    public static byte playerStrokes;
    public static int currentStrokes;
    public static int hudHole;
    public static int holeOutStep;
    public static int challengeProgress;
    public static int challengeTarget;
    public static int shownCourse;
    public static int mapHole;
    public static int shownHoles;
    public static int shownScoring;

    public static int clubType;
    public static int clubIndex;
    // Clubs 0..12 run from the driver to the lob wedge, 13 is the putter.
    public static int loftAngles[] = {100, 150, 190, 210, 240, 270, 300, 340, 380, 420, 460, 540, 600, 30};
    public static int lieFactors[] = {85, 100, 100, 70};
    public static int topSpin;
    public static int sideSpin;
    public static boolean spinControlVisible;
    public static int flightFlags;
    public static int landingResult;
    public static int shotDistance;
    public static int arcHeight;
    public static int cameraSetting;
    public static int pathPoints[][];
    public static int pathLength;
    public static int pathStep;
    public static int landingStep;
    public static int bounceStep;
    public static int spinStep;
    public static int trailHead;
    public static int trailEnd;
    public static int trailLength;
    public static int trailColorIndex;
    public static int trailBallX;
    public static int trailBallY;
    public static int windDirection;
    public static int viewWindDirection;
    public static int windSpeed;

    public static int viewMode;
    public static boolean forceTerrainRedraw;
    public static int blinkCounter;
    public static int messageId = -1;
    public static boolean messagePending;
    public static int messageSlot;

    /**
     * One quarter of a pixel per step, taken off the vertical speed in every air step; the vectors
     * are 16.16.
     */
    private static final int GRAVITY = 16384;
    /**
     * In 16.16 pixels: the cup catches a ball whose track passes within 2.5 pixels of it and that
     * moves under 1.2 pixels a step.
     */
    private static final int CUP_RADIUS = 0x28000;
    private static final int CUP_SPEED = 0x13333;
    /**
     * A tree's crown is 5 pixels round and 24 pixels tall, in 16.16.
     */
    private static final int TREE_RADIUS = 0x50000;
    private static final int TREE_HEIGHT = 0x180000;
    // By lie (rough, fairway, green, bunker, water, trees, out of bounds): the share of its speed a
    // landing ball keeps, and how much speed a rolling ball loses each step.
    private static final int bounceKeep[] = {19661, 32768, 29491, 6554, 0, 13107, 0};
    /**
     * As 16.16 pixels a step: fairway 26214 takes 0.4 a step, and bunker 131072 takes 2.0, which
     * stops most rolls at once.
     */
    private static final int friction[] = {52429, 26214, 3277, 131072, 65536, 65536, 65536};
    private static int pathSpeeds[][];
    private static int shotFlags;
    private static int shotStop;
    private static int meterPhase;
    private static int meterPos;
    private static int meterPower;
    private static int aimedPower;
    private static int tipsShown;
    private static int turnTimer;
    private static int shotClub;
    /**
     * Strokes on the current hole per player, penalties included.
     */
    private static int holeStrokes[] = new int[2];
    private static int scratchPoint[] = new int[3];
    /**
     * Full-power carry in yards per club, in the same order as loftAngles.
     */
    private static final int clubYards[] = {250, 230, 215, 200, 190, 180, 170, 160, 150, 140, 125, 105, 80, 40};
    private static Sprite treeSprite;
    private static int mapBase;
    private static int teePos[] = new int[3];
    private static int scrollValue[] = new int[2];
    private static int scrollTarget[] = new int[2];
    private static int scrollSpeed[] = new int[2];
    private static boolean viewLocked;
    private static int inputMode;
    private static Sprite messageFont;
    private static int messagePalette;
    private static String messageText;
    private static int messageX;
    private static int messageY;
    private static int messageAnchor;
    private static int messageFrames;
    private static String dialogText;
    private static short dialogLines[];
    private static int dialogX;
    private static int dialogY;
    private static int dialogAnchor;
    private static int dialogFrames;
    private static final Random rng = new Random();
    /**
     * A quarter wave, 0 to 1024 inclusive, scaled by 4096; sin() mirrors it into the other three
     * quarters.
     */
    private static final int sineTable[] = new int[1025];

    static
    {
        // Index 1024 must exist: sin reads sineTable[2048 - angle] at angle 1024 and
        // sineTable[4096 - angle] at angle 3072, and angleOf reads sineTable[1024 - 0].
        for(int i = 0; i <= 1024; i++)
            sineTable[i] = (int)Math.floor(Math.sin(i * Math.PI / 2048.0) * 4096.0 + 0.5);
        clearScorecard();
        // Every player's row of the hole scores starts unplayed too.
        for(int i = 0; i < 18; i++)
            for(int p = 0; p < 8; p++)
                holeScores[p][i] = 127;
    }

    /**
     * 127 marks a hole not played.
     */
    private static void clearScorecard()
    {
        for(int i = 0; i < 18; i++)
        {
            firstPlayerScores[i] = 127;
            secondPlayerScores[i] = 127;
        }
    }

    public static void initGame()
    {
        backImage = Image.createImage(128, 160);
        GameCanvas.backBuffer = backImage.getGraphics();
        sceneBuffer = Image.createImage(144, 160);
        CourseView.screenGraphics = sceneBuffer.getGraphics();
        // A shot path holds at most 200 points; integrate stops one short so step i + 1 always
        // fits.
        pathPoints = new int[200][3];
        pathSpeeds = new int[200][3];
        targetPos = new int[3];
        centerPos = new int[3];
        playerStates = new int[2];
        playerBallX = new int[2];
        playerBallY = new int[2];
        CourseView.courseOrigin = new int[3];
        CourseView.cursorPos = new int[3];
        CourseView.scrollPos = new int[3];
        // This reads skyTable, so the table must be loaded before initGame runs.
        prepareBoard();
        // takeBlob reads from the open pack, so all four tile sets load between these two calls.
        GameCanvas.loadPack("/d2");
        flagSprite = loadTiles(10);
        groundSprite = loadTiles(11);
        overlaySprite = loadTiles(12);
        treeSprite = loadTiles(13);
        GameCanvas.closePack();
    }

    private static Sprite loadTiles(int blob)
    {
        Sprite sprite = new Sprite();
        sprite.load(GameCanvas.takeBlob(blob), 0);
        sprite.setRegion(0, 0, -1, -1);
        sprite.prepare();
        return sprite;
    }

    /**
     * skyTable holds the band of sky and hills behind the menus, which is the round's sky too: its
     * columns, its rows, then one entry per cell with the tile in the low byte and the 2-bit flip
     * above it.
     */
    public static void prepareBoard()
    {
        skyWidth = skyTable[0];
        skyHeight = skyTable[1];
        int cells = skyWidth * skyHeight;
        skyTiles = new byte[cells];
        // Flips pack four cells to a byte, rounded up: 10 cells need 3 bytes.
        skyFlips = new byte[cells + 3 >> 2];
        for(int i = 0; i < cells; i++)
        {
            skyTiles[i] = (byte)skyTable[2 + i];
            // The first cell of each byte sits in the top two bits: cell 5 goes to byte 1 at shift
            // 6 - 2 = 4. The |= relies on the new array starting at zero.
            skyFlips[i >> 2] |= (skyTable[2 + i] >> 8 & 3) << 6 - ((i & 3) << 1);
        }
    }

    public static void setMode(int mode)
    {
        gameMode = mode;
        challengeProgress = 0;
    }

    /**
     * Option rows of the options screen: only the music row depends on the round, which offers it
     * when there is music data to play.
     */
    public static boolean checkOption(int option)
    {
        return option != 1 || musicData != null;
    }

    public static String getText(int id)
    {
        return GameCanvas.getString(id);
    }

    public static void setViewMode(int mode)
    {
        viewMode = mode;
    }

    public static boolean isHumanPlayer(int player)
    {
        // The low 28 bits hold the player kind, where 0 is human; the top four bits hold the
        // holed-out flag and are ignored here.
        return (playerStates[player] & 0xfffffff) == 0;
    }

    public static void setMessageFont(Sprite font, int palette)
    {
        messageFont = font;
        messagePalette = palette;
    }

    public static int sin(int angle)
    {
        // Masking wraps any angle, negative ones too: -1 becomes 4095, which gives -sineTable[1].
        angle &= 0xfff;
        if(angle < 1024)
            return sineTable[angle];
        if(angle < 2048)
            return sineTable[2048 - angle];
        if(angle < 3072)
            return -sineTable[angle - 2048];
        return -sineTable[4096 - angle];
    }

    public static int cos(int angle)
    {
        // Cosine is the sine a quarter turn (1024) later.
        return sin(angle + 1024);
    }

    /**
     * The angle of (dx, -dy), since screen y points down: 0 is +x and 1024 is -y.
     */
    public static int angleOf(int dx, int dy)
    {
        long x = dx;
        // Negated in long, so an int minimum does not overflow.
        long y = -(long)dy;
        if(x == 0 && y == 0)
            return 0;
        long ax = x < 0 ? -x : x;
        long ay = y < 0 ? -y : y;
        int lo = 0;
        int hi = 1024;
        // Finds the smallest first-quarter angle whose tangent reaches ay/ax, comparing ay*cos
        // against ax*sin so there is no division. For dx = 1 and dy = -1 the two sides first match
        // at 512, an eighth of a turn.
        while(lo < hi)
        {
            int mid = lo + hi >> 1;
            if(ay * sineTable[1024 - mid] > ax * sineTable[mid])
                lo = mid + 1;
            else
                hi = mid;
        }
        int a = lo;
        // This mirrors the first-quarter angle into the quadrant of (x, y). For dx = -1 and dy =
        // 0, lo is 0 and the result is 2048.
        if(x < 0)
            a = 2048 - a;
        if(y < 0)
            a = 4096 - a;
        // When lo is 0 and y is negative, the result is 4096, which the mask turns back into 0.
        return a & 0xfff;
    }

    public static int degreesOf(int dx, int dy)
    {
        // 1024 gives 90 degrees and 4095 gives 359.
        return angleOf(dx, dy) * 360 >> 12;
    }

    public static long sqrt(long v)
    {
        if(v <= 0L)
            return 0L;
        // A double can be off by one for large longs, so the two loops settle on the exact floor
        // square root.
        long r = (long)Math.sqrt((double)v);
        while(r * r > v)
            r--;
        while((r + 1) * (r + 1) <= v)
            r++;
        return r;
    }

    public static int multiply(int a, int b)
    {
        // The product of two 16.16 values, kept in 16.16.
        return (int)((long)a * (long)b >> 16);
    }

    /**
     * The minimap's scale: a 16.16 product shifted 4 bits further, so a 16.16 zoom times half a
     * world coordinate lands in map pixels after its *11>>4>>16.
     */
    public static int multiplyFixed(int a, int b)
    {
        return (int)((long)a * (long)b >> 20);
    }

    public static void scaleVector(int v[], int s)
    {
        for(int i = 0; i < 3; i++)
            v[i] = (int)((long)v[i] * (long)s >> 16);
    }

    public static void normalize(int v[])
    {
        // Done in long, since 16.16 components squared overflow an int.
        long len = sqrt((long)v[0] * v[0] + (long)v[1] * v[1] + (long)v[2] * v[2]);
        // A zero vector is left as it is, not divided.
        if(len == 0L)
            return;
        // The result is a 16.16 unit vector whatever the scale of the input.
        for(int i = 0; i < 3; i++)
            v[i] = (int)(((long)v[i] << 16) / len);
    }

    public static void crossProduct(int out[], int a[], int b[])
    {
        // The products are 32.32 when the inputs are 16.16, so each is shifted back by 16.
        long x = (long)a[1] * b[2] - (long)a[2] * b[1];
        long y = (long)a[2] * b[0] - (long)a[0] * b[2];
        long z = (long)a[0] * b[1] - (long)a[1] * b[0];
        out[0] = (int)(x >> 16);
        out[1] = (int)(y >> 16);
        out[2] = (int)(z >> 16);
    }

    public static void rotate(int v[], int c, int s)
    {
        long x = v[0];
        long y = v[1];
        // c and s are on the 4096 scale that cos and sin return, hence the shift of 12.
        v[0] = (int)(x * c - y * s >> 12);
        v[1] = (int)(x * s + y * c >> 12);
    }

    public static void setVector(int v[], int x, int y, int z)
    {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public static void copyVector(int dst[], int src[])
    {
        setVector(dst, src[0], src[1], src[2]);
    }

    public static void addVector(int dst[], int src[])
    {
        for(int i = 0; i < 3; i++)
            dst[i] += src[i];
    }

    public static void subtractInPlace(int dst[], int src[])
    {
        for(int i = 0; i < 3; i++)
            dst[i] -= src[i];
    }

    /**
     * The ground distance (x and y only) between two 16.16 points, in 16.16.
     */
    public static long distanceLong(int a[], int b[])
    {
        // The differences are taken in long, since two far-apart 16.16 coordinates can overflow an
        // int.
        long dx = (long)b[0] - a[0];
        long dy = (long)b[1] - a[1];
        return sqrt(dx * dx + dy * dy);
    }

    public static int distance(int a[], int b[])
    {
        // Whole pixels, rounded down.
        return (int)(distanceLong(a, b) >> 16);
    }

    /**
     * In 16.16 yards: two world pixels make a yard.
     */
    public static int fixedDistance(int a[], int b[])
    {
        return (int)(distanceLong(a, b) >> 1);
    }

    /**
     * m gets the camera's right, up and forward axes (16.16 unit vectors) and then the eye.
     */
    public static void buildViewMatrix(int m[], int eye[], int target[])
    {
        int f[] = new int[3];
        setVector(f, target[0] - eye[0], target[1] - eye[1], target[2] - eye[2]);
        normalize(f);
        int r[] = new int[3];
        int up[] = {0, 0, 65536};
        // Right is world up crossed with forward. A camera looking straight up or down gives a
        // zero vector here, and normalize leaves it zero.
        crossProduct(r, up, f);
        normalize(r);
        int u[] = new int[3];
        // Forward and right are already unit and at a right angle, so up needs no normalizing.
        crossProduct(u, f, r);
        // m must hold at least 12 ints: three axes of three entries each, then the eye.
        System.arraycopy(r, 0, m, 0, 3);
        System.arraycopy(u, 0, m, 3, 3);
        System.arraycopy(f, 0, m, 6, 3);
        System.arraycopy(eye, 0, m, 9, 3);
    }

    public static void transform(int out[], int in[], int m[])
    {
        long dx = (long)in[0] - m[9];
        long dy = (long)in[1] - m[10];
        long dz = (long)in[2] - m[11];
        for(int k = 0; k < 3; k++)
            out[k] = (int)(dx * m[k * 3] + dy * m[k * 3 + 1] + dz * m[k * 3 + 2] >> 16);
    }

    /**
     * Camera space to screen pixels, centred at (64, 69) with a focal length of 117; a point at or
     * behind the eye gives (0, 0), which the callers skip.
     */
    public static void project(int out[], int in[])
    {
        if(in[2] <= 0)
        {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        int z = in[2];
        out[0] = 64 + (int)((long)in[0] * 117L / z);
        // Screen y grows downward, so camera up is subtracted.
        out[1] = 69 - (int)((long)in[1] * 117L / z);
    }

    public static int random(int lo, int hi)
    {
        // Both ends are inclusive, so random(0, 359) gives 360 values; hi must not be below lo.
        return lo + rng.nextInt(hi - lo + 1);
    }

    public static int randomInt(int n)
    {
        return rng.nextInt(n);
    }

    public static int sign(int v)
    {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    public static int findFirstObject(int y)
    {
        // Returns the first row whose y is at or above the given y, or objectCount when there is
        // none. The rows must stay sorted by y, as addObject keeps them.
        int lo = 0;
        int hi = objectCount;
        while(lo < hi)
        {
            int mid = lo + hi >> 1;
            if(CourseView.objects[mid][1] < y)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }

    public static void drawSegment(Graphics g, int x0, int y0, int x1, int y1)
    {
        g.drawLine(x0, y0, x1, y1);
        // A second line one pixel right makes the stroke two pixels wide.
        g.drawLine(x0 + 1, y0, x1 + 1, y1);
    }

    public static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int c0, int c1)
    {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // A zero-length line still draws one step, in c1.
        if(steps == 0)
            steps = 1;
        int px = x0;
        int py = y0;
        for(int i = 1; i <= steps; i++)
        {
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            int color = 0;
            for(int shift = 0; shift < 24; shift += 8)
            {
                int a = c0 >> shift & 0xff;
                // Each 8-bit channel is blended linearly and the alpha byte is dropped. From
                // 0x000000 to 0xff0000 over 2 steps, the first step is red 127.
                color |= a + ((c1 >> shift & 0xff) - a) * i / steps << shift;
            }
            g.setColor(color);
            g.drawLine(px, py, x, y);
            px = x;
            py = y;
        }
    }

    /**
     * Ends the run; a round that was being played leaves its scorecard rows empty for the next.
     */
    public static void resetRun()
    {
        if(gameStarted)
            clearScorecard();
        gameStarted = false;
        CourseView.gameState = 0;
    }

    public static void startQuickPlay()
    {
        setMode(1);
        subState[0] = 0;
        subState[1] = 7;
        int courses = 1;
        // A course counts once any bit in its byte of unlockedLevels, or a higher byte, is set; so
        // the count is 1 to 3.
        while(courses < 3 && unlockedLevels >> (courses << 3) != 0)
            courses++;
        courseId = randomInt(courses);
        setupMode = 0;
        variant = 0;
        currentHole = 1;
        // Quick play runs holes 1 to 3 of the chosen course.
        lastHole = 3;
        spanCount = 3;
        stageIndex = 0;
        subMode = 0;
        clearScorecard();
        // 14 is 0b1110: the bits for holes 1, 2 and 3, one bit per hole number as nextHole sets
        // them.
        holeMask = 14;
        statusFlags &= ~0x7c0;
        statusFlags &= ~0x7c000;
        // A power level per player, one byte each, as applyPowerScale reads it.
        powerBits = powerLevel | powerLevel << 8;
    }

    private static int holeRecord(int hole)
    {
        // 12 ints per hole and 18 holes per course; hole is 0-based, so course 1, hole 2 starts at
        // (18 + 2) * 12 = 240. The fields are: par, map width, map height, mapCells offset, tee
        // cell x and y, cup cell x and y, green slope along x and along y, first way-point, and
        // the way-point count.
        return (courseId * 18 + hole) * 12;
    }

    public static byte parOf(int hole)
    {
        return (byte)holeTable[holeRecord(hole)];
    }

    /**
     * The par of the hole, which the hole info prints after "Par".
     */
    public static String parText(int hole)
    {
        return GameCanvas.intToString(parOf(hole));
    }

    /**
     * Loads the current hole a part per frame, then waits for the intro animation before the
     * "press a key" scene.
     */
    public static void updateIntro(int frame)
    {
        // One step per frame. Each step needs the previous one: step 1 reads the map size from
        // step 0, step 2 reads the cup from step 1, and step 3 reads the tee and the cup.
        int r = holeRecord(currentHole - 1);
        switch(frame)
        {
        case 0:
            mapWidth = holeTable[r + 1];
            mapHeight = holeTable[r + 2];
            mapBase = holeTable[r + 3];
            int cells = mapWidth * mapHeight;
            groundTiles = new byte[cells];
            overlayTiles = new byte[cells];
            // Flip bits are packed four to a byte, rounded up, as in prepareBoard.
            groundFlips = new byte[cells + 3 >> 2];
            overlayFlips = new byte[cells + 3 >> 2];
            System.arraycopy(mapCells, mapBase, groundTiles, 0, cells);
            for(int i = 0; i < cells; i++)
                overlayTiles[i] = -1;
            // The overlay is empty (-1) except for tile 0 on the tee cell and tile 1 on the cup
            // cell.
            overlayTiles[holeTable[r + 5] * mapWidth + holeTable[r + 4]] = 0;
            overlayTiles[holeTable[r + 7] * mapWidth + holeTable[r + 6]] = 1;
            // A cell is 16 pixels, and 16 in 16.16 is 1 << 20.
            worldWidth = mapWidth << 20;
            worldHeight = mapHeight << 20;
            viewWidth = mapWidth;
            viewHeight = mapHeight;
            break;

        case 1:
            // The 0x80000 half pixel offset of 8 pixels puts a point at the cell's centre: cell 3
            // becomes pixel 56 in 16.16.
            setVector(CourseView.courseOrigin, holeTable[r + 6] << 20 | 0x80000, holeTable[r + 7] << 20 | 0x80000, 0);
            setVector(teePos, holeTable[r + 4] << 20 | 0x80000, holeTable[r + 5] << 20 | 0x80000, 0);
            CourseView.gridWidth = mapWidth << 1;
            CourseView.gridHeight = mapHeight << 1;
            CourseView.scrollOffsetX = 0;
            CourseView.scrollOffsetY = 0;
            // Height samples are 8 pixels apart, two by two per cell, hence the doubled grid.
            CourseView.heightMap = new short[mapWidth * mapHeight << 2];
            int cupX = holeTable[r + 6] << 1;
            int cupY = holeTable[r + 7] << 1;
            for(int y = 0; y < CourseView.gridHeight; y++)
            {
                for(int x = 0; x < CourseView.gridWidth; x++)
                {
                    int h = 128;
                    // Off the green everything is level at 128. The green is a plane through the
                    // cup, tilted by the hole's two slopes and clamped to 0..255: a slope of 2
                    // three samples east of the cup gives 134.
                    if(cellType(x << 3, y << 3) == 2)
                        h = Math.min(255, Math.max(0, h + holeTable[r + 8] * (x - cupX) + holeTable[r + 9] * (y - cupY)));
                    CourseView.heightMap[x + y * CourseView.gridWidth] = (short)h;
                }
            }
            break;

        case 2:
            // Starts at 1 to leave a row for the flag. Every cell of tile 5 gets a tree.
            int count = 1;
            for(int i = 0; i < mapWidth * mapHeight; i++)
                if(groundTiles[i] == 5)
                    count++;
            CourseView.objects = new int[count][9];
            objectCount = 0;
            for(int i = 0; i < mapWidth * mapHeight; i++)
                if(groundTiles[i] == 5)
                    addObject((i % mapWidth) << 20 | 0x80000, (i / mapWidth) << 20 | 0x80000, 2, 3);
            addObject(CourseView.courseOrigin[0], CourseView.courseOrigin[1], 3, 7);
            break;

        case 3:
            int points = holeTable[r + 11];
            pathGrid = new int[points + 2][];
            pathGrid[0] = new int[] {teePos[0], teePos[1]};
            for(int i = 0; i < points; i++)
            {
                // Way-points are x,y pairs, so first way-point 4 with i = 1 reads index 10.
                int p = holeTable[r + 10] + i << 1;
                pathGrid[i + 1] = new int[] {waypointTable[p] << 20 | 0x80000, waypointTable[p + 1] << 20 | 0x80000};
            }
            pathGrid[points + 1] = new int[] {CourseView.courseOrigin[0], CourseView.courseOrigin[1]};
            copyVector(centerPos, CourseView.courseOrigin);
            MiniMap.bounds = new int[] {0, 0, mapWidth * 11, mapHeight * 11};
            currentPlayer = 0;
            playerStates[0] = 0;
            // A second player of kind 7 stays out of the hole: nextTurn, endHole and leadingPlayer
            // all skip it.
            playerStates[1] = subState[1] & 0xfffffff;
            holeStrokes[0] = 0;
            holeStrokes[1] = 0;
            versusMode = gameMode == 4;
            for(int p = 0; p < 2; p++)
            {
                playerBallX[p] = teePos[0];
                playerBallY[p] = teePos[1];
            }
            windDirection = random(0, 359);
            windSpeed = random(0, 10);
            shownCourse = courseId;
            mapHole = currentHole;
            shownHoles = setupMode;
            shownScoring = variant;
            hudHole = currentHole;
            currentStrokes = 0;
            playerStrokes = 0;
            CourseView.playerMask = difficulty == 0 ? 0x101 : 0;
            tipsShown = 0;
            resetBallFlight();
            CourseView.gameState = 0;
            CourseView.initScene();
            MiniMap.buildMap();
            break;

        default:
            // After the loading steps, the hole waits until animation 16 has ended before it moves
            // to scene 5.
            if(!GameCanvas.isAnimActive(16))
            {
                GameCanvas.previousSceneId = GameCanvas.sceneId;
                GameCanvas.sceneId = 5;
                GameCanvas.sceneFrame = -1;
            }
            break;
        }
    }

    /**
     * Objects are kept sorted by y, as findFirstObject needs.
     */
    private static void addObject(int x, int y, int type, int views)
    {
        int i = objectCount++;
        // Insertion sort by y. Rows with equal y keep the order they were added in. The array must
        // already have room for the new row.
        for(; i > 0 && CourseView.objects[i - 1][1] > y; i--)
            System.arraycopy(CourseView.objects[i - 1], 0, CourseView.objects[i], 0, 9);
        int o[] = CourseView.objects[i];
        for(int k = 0; k < 9; k++)
            o[k] = 0;
        o[0] = x;
        o[1] = y;
        o[3] = type;
        o[4] = views;
    }

    public static Sprite getObjectSprite(int type)
    {
        if(type == 3)
            return flagSprite;
        if(type == 1 || type == 2 || type == 7)
            return treeSprite;
        return null;
    }

    /**
     * The lie at a world pixel: 0 rough, 1 fairway, 2 green, 3 bunker, 4 water, 5 trees, 6 out of
     * bounds, which is also what lies outside the map.
     */
    public static int cellType(int x, int y)
    {
        if(x < 0 || y < 0 || x >= mapWidth << 4 || y >= mapHeight << 4)
            return 6;
        // x and y are whole pixels, 16 to a cell. The cell value is the lie, since ground tiles
        // are copied from the same cells.
        return mapCells[mapBase + (y >> 4) * mapWidth + (x >> 4)];
    }

    public static int getSurfaceAt(int x, int y)
    {
        return cellType(x, y);
    }

    public static int getTerrainBand(int x, int y)
    {
        return cellType(x, y);
    }

    public static int getLie(int p[])
    {
        // p is in 16.16, so it is shifted down to whole pixels.
        return cellType(p[0] >> 16, p[1] >> 16);
    }

    public static int cellAt(int p[])
    {
        return getLie(p);
    }

    public static boolean isOnGreenAt(int x, int y)
    {
        return cellType(x >> 16, y >> 16) == 2;
    }

    public static boolean isOnGreen(int p[])
    {
        return isOnGreenAt(p[0], p[1]);
    }

    public static boolean inBounds(int x, int y, int bounds[])
    {
        return x >= bounds[0] && y >= bounds[1] && x < bounds[2] && y < bounds[3];
    }

    /**
     * Balls played from the tee get the bonus.
     */
    public static boolean hasPowerBonus(int p[])
    {
        // Within 16 pixels of the tee, which is one cell.
        return distance(p, teePos) < 16;
    }

    /**
     * Puts the current player's ball in place and aims at the cup, as far as the club reaches.
     */
    public static void resetBall()
    {
        setVector(holePosition, playerBallX[currentPlayer], playerBallY[currentPlayer], 0);
        holePosition[2] = CourseView.sampleHeight(holePosition[0], holePosition[1]);
        copyVector(ballPosition, holePosition);
        // Type 0 is the full clubs, starting from the driver; type 1 is the putter, used only on
        // the green.
        clubType = isOnGreen(ballPosition) ? 1 : 0;
        clubIndex = clubType == 0 ? 0 : 13;
        // Aims at the cup, but never farther than the chosen club reaches.
        aimAt(CourseView.courseOrigin, Math.min(CourseView.distanceBetween(ballPosition, CourseView.courseOrigin), CourseView.scaleByPower(clubType, clubIndex)));
        CourseView.setScrollToPoint(ballPosition);
        CourseView.needsRefresh = true;
    }

    /**
     * Aims from the ball towards the target, the given yards far, with the club that reaches them.
     */
    private static void aimAt(int target[], int yards)
    {
        int angle = angleOf(target[0] - ballPosition[0], target[1] - ballPosition[1]);
        // A 4096-scale cosine times yards, shifted by 5, is yards * 2 pixels in 16.16: 100 yards
        // at angle 0 moves x by 200 << 16. y is subtracted because screen y grows downward.
        setVector(CourseView.cursorPos, ballPosition[0] + (cos(angle) * yards << 5), ballPosition[1] - (sin(angle) * yards << 5), 0);
        onAimChanged();
        setShotDistance(yards);
        CourseView.aimDistance = yards << 16;
    }

    public static void onAimChanged()
    {
        copyVector(targetPos, CourseView.cursorPos);
        int aim = degreesOf(CourseView.cursorPos[0] - holePosition[0], CourseView.cursorPos[1] - holePosition[1]);
        // Adding 450 (90 + 360) keeps the value positive and turns it so that wind blowing along
        // the aim reads 90, which is up on the indicator: wind 30 with aim 30 gives 90.
        viewWindDirection = (windDirection - aim + 450) % 360;
    }

    public static int clubMaxDistance(int type, int club)
    {
        return clubYards[club];
    }

    public static int clubLoftIndex(int type, int club)
    {
        return club;
    }

    /**
     * The yards a club carries at a power percent; each power level the player has bought above
     * the first adds 5% to the full clubs.
     */
    public static int applyPowerScale(int type, int club, int power)
    {
        int yards = clubYards[club] * power / 100;
        if(club == 13)
            return yards;
        // The player's own byte of powerBits, counted as at least 1. At 80% a 200-yard club
        // carries 160 yards, and level 3 makes that 160 * 110 / 100 = 176.
        int level = Math.max(1, powerBits >> (currentPlayer << 3) & 0xff);
        return yards * (95 + 5 * level) / 100;
    }

    /**
     * Picks the shortest full club that reaches the aimed yards; on the green the putter stays.
     */
    public static void setShotDistance(int yards)
    {
        if(clubType == 1)
            return;
        // Clubs are tried from 12 down and the first that reaches is taken. The driver is never
        // tested; it stays chosen when no other club reaches.
        clubIndex = 0;
        for(int i = 12; i > 0 && clubIndex == 0; i--)
            if(CourseView.scaleByPower(0, i) >= yards)
                clubIndex = i;
    }

    public static void nextClub()
    {
        // Only the 13 full clubs cycle, wrapping around; the putter never changes.
        if(clubType == 0)
            clubIndex = (clubIndex + 1) % 13;
    }

    public static void previousClub()
    {
        // Adding 12 steps back one club without going negative.
        if(clubType == 0)
            clubIndex = (clubIndex + 12) % 13;
    }

    public static void setScrollTarget(int axis, int target, int mode, int speed)
    {
        scrollTarget[axis] = target;
        scrollSpeed[axis] = speed;
        if(mode == 4)
            scrollValue[axis] = target;
    }

    /**
     * Eases the axis towards its target by speed/4096 of the way each frame.
     */
    public static void updateScroll(int axis)
    {
        int d = scrollTarget[axis] - scrollValue[axis];
        // With speed 1024 and 100 to go, the step is 25. Once the step rounds to zero it still
        // moves by one, so the target is always reached.
        int step = d * scrollSpeed[axis] >> 12;
        scrollValue[axis] += step != 0 ? step : sign(d);
    }

    public static int getScroll(int axis)
    {
        return scrollValue[axis];
    }

    public static boolean isReady()
    {
        return scrollValue[0] == scrollTarget[0] && scrollValue[1] == scrollTarget[1];
    }

    public static boolean isBusy()
    {
        return dialogText != null;
    }

    /**
     * While the map is browsed the message on screen stands still.
     */
    public static void lockView()
    {
        viewLocked = true;
    }

    public static void resumeView()
    {
        viewLocked = false;
        CourseView.redrawFlag = -1;
        CourseView.hudRedraw = true;
    }

    /**
     * Mode 0 is a cut scene, where the round input is not taken; 1 is play.
     */
    public static void setInputMode(int mode)
    {
        inputMode = mode;
    }

    /**
     * Takes down what the engine shows over the view: the dialog and the message.
     */
    public static void stopAnimations()
    {
        clearDialog();
        clearMessage(messageSlot, 0);
    }

    public static void updateFrame()
    {
        switch(CourseView.gameState)
        {
        case 45:
            MiniMap.stepPath();
            break;

        case 48:
            MiniMap.moveCursor();
            break;

        case 55:
            CourseView.handlePauseInput();
            break;

        case 1:
            updateSwing();
            break;

        case 5:
        case 18:
        case 30:
            playPath();
            break;

        case 11:
        case 21:
            // A human moves on with a new press of the 0x4020 keys; the computer moves on when
            // turnTimer runs out.
            if(isHumanPlayer(currentPlayer) ? (keyPressEdge & 0x4020) != 0 : --turnTimer <= 0)
                nextTurn();
            break;

        case 41:
            if(++holeOutStep > 24)
                nextTurn();
            break;

        case 17:
            if(--turnTimer <= 0)
                nextShot();
            break;

        case 16:
            nextHole();
            break;

        case 0:
            if(!isHumanPlayer(currentPlayer))
            {
                if(--turnTimer <= 0)
                    computerShot();
                break;
            }
            if(inputMode == 0)
                break;
            if(viewMode == 0)
                CourseView.handleShotInput();
            else
            if(viewMode == 1)
                CourseView.resetToIdle();
            else
                CourseView.updateCameraInput();
            // The input above may have started a shot, so the view only updates when the state is
            // still 0.
            if(CourseView.gameState == 0)
            {
                if(viewMode == 0)
                    CourseView.updateShotView();
                else
                if(viewMode == 1)
                    CourseView.updateSwing();
                else
                    CourseView.updateCamera();
            }
            if(messagePending && !isBusy())
                CourseView.showMessage(0);
            break;

        default:
            break;
        }
        // The dialog countdown runs in every state; a dialog shown for 0 frames stays until it is
        // cleared.
        if(dialogFrames > 0 && --dialogFrames == 0)
            clearDialog();
    }

    public static void drawLoading(Graphics g)
    {
        if(viewMode == 0)
            CourseView.drawShotView(g);
        else
        if(viewMode == 1)
            CourseView.drawMapView(g);
        else
            CourseView.drawGameFrame(g);
        if(dialogText != null)
        {
            // dialogLines[0] is the line count and each line's width sits at 2 + 2 * i. The box
            // adds 6 pixels of padding on each axis.
            int h = dialogLines[0] * (smallFont.lineGap + smallFont.getFontHeight()) + 6;
            int w = 6;
            for(int i = 0; i < dialogLines[0]; i++)
                w = Math.max(w, dialogLines[2 + (i << 1)] + 6);
            // These are the MIDP anchor bits: 1 and 2 centre, 8 aligns right and 32 aligns bottom;
            // otherwise the point is the top-left corner.
            int x = dialogX - ((dialogAnchor & 1) != 0 ? w >> 1 : (dialogAnchor & 8) != 0 ? w : 0);
            int y = dialogY - ((dialogAnchor & 2) != 0 ? h >> 1 : (dialogAnchor & 32) != 0 ? h : 0);
            g.setClip(0, 0, 128, 160);
            g.setColor(0x102010);
            g.fillRect(x, y, w, h);
            g.setColor(0xffffff);
            g.drawRect(x, y, w - 1, h - 1);
            smallFont.setMode(0);
            smallFont.drawLayout(g, dialogText, dialogLines, x + (w >> 1), y + (h >> 1), 0, -1, 3);
        }
    }

    public static void showDialog(String text, int x, int y, int anchor, int frames)
    {
        dialogText = text;
        // Lines wrap at 116 pixels.
        dialogLines = smallFont.layoutText(text, 116);
        dialogX = x;
        dialogY = y;
        dialogAnchor = anchor;
        dialogFrames = frames;
    }

    /**
     * The tutorial's box, centred over the play area; it stays until it is cleared.
     */
    public static void showDialog(String text, String title, int palette, int layout, int anchor, boolean modal, int frames)
    {
        showDialog(text, 64, 66, anchor, frames);
    }

    public static void clearDialog()
    {
        dialogText = null;
    }

    public static void showMessage(String text, int x, int y, int anchor, int frames)
    {
        messageText = text;
        messageX = x;
        messageY = y;
        messageAnchor = anchor;
        messageFrames = frames;
    }

    public static void updateMessage()
    {
        // A locked view freezes the countdown. A message shown for 0 frames stays until it is
        // cleared.
        if(!viewLocked && messageFrames > 0 && --messageFrames == 0)
            messageText = null;
    }

    public static boolean isMessageActive()
    {
        return messageText != null;
    }

    public static void drawMessage(Graphics g)
    {
        if(messageText != null)
        {
            messageFont.setMode(messagePalette);
            messageFont.drawText(g, messageText, messageX, messageY, messageAnchor);
        }
    }

    /**
     * There is one message slot; the mode is how it goes, and 0 takes it down at once.
     */
    public static void clearMessage(int slot, int mode)
    {
        messageText = null;
    }

    /**
     * The bottom panel under the play area.
     */
    public static void beginPanel(Graphics g)
    {
        // The panel covers rows 132 to 159.
        g.setClip(0, 132, 128, 28);
        g.setColor(0x1c3a12);
        g.fillRect(0, 132, 128, 28);
        g.setColor(0xffffff);
        g.drawLine(0, 132, 127, 132);
    }

    public static void endPanel(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        spriteArray[17].drawFrame(g, 52, 11, 158, 0, 0, 0);
    }

    /**
     * An arrow in the top right corner for the octant the wind blows to (0 is right, 2 is up) and
     * the wind's speed under it.
     */
    public static void drawWindIndicator(Graphics g, int octant)
    {
        // An octant is 512 angle units. Octant 2 is 1024: dx is 0 and dy is -6, so the arrow
        // points up.
        int dx = cos(octant << 9) * 6 >> 12;
        int dy = -sin(octant << 9) * 6 >> 12;
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        // Calm wind shows only the number. The 3x3 square marks the arrow's head.
        if(windSpeed > 0)
        {
            g.drawLine(118 - dx, 10 - dy, 118 + dx, 10 + dy);
            g.fillRect(117 + dx, 9 + dy, 3, 3);
        }
        tinyFont.setMode(0);
        tinyFont.drawText(g, GameCanvas.intToString(windSpeed), 118, 19, 17);
    }

    /**
     * Readies the round's frame to be drawn whole behind the pause menu.
     */
    public static void pauseGame()
    {
        CourseView.hudRedraw = true;
        CourseView.redrawFlag = -1;
        CourseView.needsRender = false;
    }

    /**
     * The launch speed (16.16 pixels a step) that carries the current club the given 16.16 yards;
     * the putter's speed rolls that far on the green.
     */
    public static int speedForDistance(int yards)
    {
        // Yards to pixels, 16.16.
        long d = (long)yards << 1;
        // A roll that loses friction[2] each step covers v * v / (2 * friction), so v = sqrt(2 *
        // friction * d).
        if(clubIndex == 13)
            return (int)sqrt(2L * friction[2] * d);
        // loftAngles are tenths of a degree, and 3600 of them make the 4096-unit turn: the
        // driver's 100 gives 113, about 10 degrees.
        int loft = (loftAngles[clubIndex] << 12) / 3600;
        // The flat-ground range is v * v * sin(2 * loft) / gravity, solved for v. The 4096 cancels
        // the sine's scale. Lofts reach at most 60 degrees, so the sine stays positive.
        return (int)sqrt(d * GRAVITY * 4096L / sin(loft << 1));
    }

    public static void simulateShot(int type, int club, int speed, int from[], int to[], boolean roll, boolean flight, boolean wind, boolean spin, boolean hazards, boolean trees, int stop)
    {
        simulateShotFromAngle(type, club, speed, from, angleOf(to[0] - from[0], to[1] - from[1]), roll, flight, wind, spin, hazards, trees, stop);
    }

    /**
     * Fills pathPoints from "from" for a ball launched at the angle: the flight (gravity, and wind
     * and side spin when asked), its bounces, then the roll by the lies it meets, until it rests,
     * drops in the cup (CourseView.courseOrigin), goes into a hazard or hits a tree. Stop is the
     * speed (16.16 pixels a step) under which the ball rests.
     */
    public static void simulateShotFromAngle(int type, int club, int speed, int from[], int angle, boolean roll, boolean flight, boolean wind, boolean spin, boolean hazards, boolean trees, int stop)
    {
        // Bit 1 lets the ball roll, 4 adds wind, 8 adds spin, 16 ends the shot in water or out of
        // bounds, and 32 lets trees stop it. flight chooses the loft instead.
        shotFlags = (roll ? 1 : 0) | (wind ? 4 : 0) | (spin ? 8 : 0) | (hazards ? 16 : 0) | (trees ? 32 : 0);
        shotStop = stop;
        // The putter, or a shot without flight, starts on the ground.
        int loft = flight && club != 13 ? (loftAngles[club] << 12) / 3600 : 0;
        long level = (long)speed * cos(loft) >> 12;
        setVector(pathPoints[0], from[0], from[1], 0);
        // The speed splits into a horizontal part along the angle and a vertical part by the loft;
        // y is negated because screen y grows downward.
        setVector(pathSpeeds[0], (int)(level * cos(angle) >> 12), -(int)(level * sin(angle) >> 12), (int)((long)speed * sin(loft) >> 12));
        // A ground shot lands at once; otherwise the first step that touches the ground sets
        // landingStep.
        landingStep = loft == 0 ? 0 : -1;
        integrate(0);
    }

    /**
     * Runs the ball on from path step i, whose speed is in pathSpeeds[i].
     */
    private static void integrate(int i)
    {
        landingResult = 0;
        int p[] = new int[3];
        int v[] = new int[3];
        int hit[] = new int[10];
        int cup[] = CourseView.courseOrigin;
        boolean done = false;
        // Ends at rest, in the cup, in a hazard or when the array is full.
        while(!done && i < pathPoints.length - 1)
        {
            copyVector(p, pathPoints[i]);
            copyVector(v, pathSpeeds[i]);
            int lie = getLie(p);
            // A ball that is in the air, or is rising, flies; otherwise it rolls.
            if(p[2] > 0 || v[2] > 0)
            {
                if((shotFlags & 4) != 0)
                {
                    // Wind is in degrees, so it is converted to angle units: 90 becomes 1024.
                    // Speed 10 straight along x adds 10 * 4096 >> 5 = 1280 to v[0], about 0.02
                    // pixels, every air step.
                    v[0] += windSpeed * cos((windDirection << 12) / 360) >> 5;
                    v[1] -= windSpeed * sin((windDirection << 12) / 360) >> 5;
                }
                if((shotFlags & 8) != 0)
                {
                    // Turns the velocity by about sideSpin/2048 of a radian each air step, curving
                    // the flight.
                    v[0] -= sideSpin * v[1] >> 11;
                    v[1] += sideSpin * v[0] >> 11;
                }
                v[2] -= GRAVITY;
                addVector(p, v);
                if(p[2] <= 0)
                {
                    p[2] = 0;
                    if(landingStep < 0)
                        landingStep = i + 1;
                    lie = getLie(p);
                    // Each point of top spin keeps 1310 more, about 2% of 65536. The fairway's
                    // 32768 keeps half the speed.
                    int keep = bounceKeep[lie] + ((shotFlags & 8) != 0 ? topSpin * 1310 : 0);
                    v[0] = (int)((long)v[0] * keep >> 16);
                    v[1] = (int)((long)v[1] * keep >> 16);
                    // The bounce keeps half the lie's share of the vertical speed, and its sign
                    // flips.
                    v[2] = -(int)((long)v[2] * bounceKeep[lie] >> 17);
                    // A bounce under one pixel a step (GRAVITY << 2), or any bounce when the ball
                    // may not roll, ends the flight.
                    if(v[2] < GRAVITY << 2 || (shotFlags & 1) == 0)
                        v[2] = 0;
                }
            } else
            {
                long s = sqrt((long)v[0] * v[0] + (long)v[1] * v[1]);
                // Also ends a ground shot at once when rolling is off.
                if(s <= shotStop || (shotFlags & 1) == 0)
                    break;
                if(lie == 2)
                {
                    // The height difference across 8 pixels on each axis, divided by 4, is taken
                    // off the speed, so the ball runs downhill on the green.
                    v[0] -= CourseView.sampleHeight(p[0] + 0x40000, p[1]) - CourseView.sampleHeight(p[0] - 0x40000, p[1]) >> 2;
                    v[1] -= CourseView.sampleHeight(p[0], p[1] + 0x40000) - CourseView.sampleHeight(p[0], p[1] - 0x40000) >> 2;
                }
                // The speed drops by the lie's friction, never below zero, and the direction is
                // kept. On the fairway a speed of 65536 becomes 39322.
                long left = Math.max(0L, s - friction[lie]);
                v[0] = (int)(v[0] * left / s);
                v[1] = (int)(v[1] * left / s);
                addVector(p, v);
            }
            if((shotFlags & 32) != 0)
            {
                traceSegment(hit, pathPoints[i], p);
                if(hit[0] != 0)
                {
                    int o[] = CourseView.objects[hit[1]];
                    setVector(p, hit[2], hit[3], Math.min(p[2], hit[4]));
                    int n[] = {p[0] - o[0], p[1] - o[1], 0};
                    normalize(n);
                    int dot = (int)((long)v[0] * n[0] + (long)v[1] * n[1] >> 16);
                    // The shift of 15 doubles the dot product, which reflects the speed off the
                    // trunk's normal; then 3/8 of it is kept.
                    v[0] = (int)(v[0] - ((long)dot * n[0] >> 15)) * 3 >> 3;
                    v[1] = (int)(v[1] - ((long)dot * n[1] >> 15)) * 3 >> 3;
                    v[2] = 0;
                }
            }
            lie = getLie(p);
            // The lie is read again, since a tree may have moved the ball. Hazards count only on
            // the ground.
            if(p[2] == 0 && (shotFlags & 16) != 0 && (lie == 4 || lie == 6))
            {
                landingResult = 2;
                done = true;
            }
            // Below 2 pixels of height. This runs after the hazard check, so a ball that holes on
            // the same step counts as holed.
            if(p[2] < 0x20000 && passesNear(pathPoints[i], p, cup, CUP_RADIUS) && sqrt((long)v[0] * v[0] + (long)v[1] * v[1]) < CUP_SPEED)
            {
                copyVector(p, cup);
                p[2] = 0;
                landingResult = 3;
                done = true;
            }
            i++;
            copyVector(pathPoints[i], p);
            copyVector(pathSpeeds[i], v);
        }
        pathLength = i + 1;
        // A shot that never landed takes its last step as its landing.
        if(landingStep < 0 || landingStep > i)
            landingStep = i;
        spinStep = landingStep;
        // A shot that ended in the cup or a hazard bounces until its last step; any other runs to
        // its full length.
        bounceStep = landingResult != 0 ? i : pathLength;
        CourseView.shotCount = 0;
        CourseView.minRange = pathLength;
        CourseView.maxRange = -1;
        for(int k = 0; k < pathLength; k++)
            if(CourseView.isInBounds(pathPoints[k]))
            {
                CourseView.shotCount++;
                CourseView.minRange = Math.min(CourseView.minRange, k);
                CourseView.maxRange = k;
            }
        shotDistance = CourseView.distanceBetween(pathPoints[0], pathPoints[i]);
    }

    /**
     * Whether the ground track from a to b comes within the radius of the point.
     */
    private static boolean passesNear(int a[], int b[], int point[], int radius)
    {
        long dx = b[0] - a[0];
        long dy = b[1] - a[1];
        long cx = point[0] - a[0];
        long cy = point[1] - a[1];
        // The squared length in 16.16. A segment under 1/256 of a pixel long gives 0, and then the
        // start point alone is tested.
        long len = dx * dx + dy * dy >> 16;
        // The projection of the point onto the segment, clamped to 0..65536 (the segment's two
        // ends), in 16.16.
        long t = len == 0L ? 0L : Math.max(0L, Math.min(65536L, (cx * dx + cy * dy >> 16) * 65536L / len));
        long ex = cx - (dx * t >> 16);
        long ey = cy - (dy * t >> 16);
        return ex * ex + ey * ey < (long)radius * radius;
    }

    /**
     * hit[0] is 1 when the segment passes through a tree while it moves towards it (a ball resting
     * against a trunk can be played away from it): hit[1] is the tree's row in CourseView.objects
     * and hit[2..4] the point where it met the crown.
     */
    public static void traceSegment(int hit[], int from[], int to[])
    {
        hit[0] = 0;
        for(int i = 0; i < objectCount; i++)
        {
            int o[] = CourseView.objects[i];
            if(o[3] != 1 && o[3] != 2)
                continue;
            // Only types 1 and 2 are trees. The segment's lower end must be under the crown's top,
            // and the tree must lie ahead of from. The first tree in y order wins, which is not
            // always the nearest.
            if(passesNear(from, to, o, TREE_RADIUS) && Math.min(from[2], to[2]) < TREE_HEIGHT && (long)(to[0] - from[0]) * (o[0] - from[0]) + (long)(to[1] - from[1]) * (o[1] - from[1]) > 0L)
            {
                hit[0] = 1;
                hit[1] = i;
                long dx = from[0] - o[0];
                long dy = from[1] - o[1];
                long d = sqrt(dx * dx + dy * dy);
                // A start at the trunk's centre gives the centre itself, without dividing by zero.
                if(d == 0L)
                    d = 1L;
                hit[2] = o[0] + (int)(dx * TREE_RADIUS / d);
                hit[3] = o[1] + (int)(dy * TREE_RADIUS / d);
                hit[4] = Math.min(from[2], to[2]);
                return;
            }
        }
    }

    /**
     * Clears the last shot and starts the next one's path at the ball.
     */
    public static void resetBallFlight()
    {
        pathStep = 0;
        pathLength = 1;
        setVector(pathPoints[0], holePosition[0], holePosition[1], 0);
        flightFlags = 0;
        landingResult = 0;
        topSpin = 0;
        sideSpin = 0;
        cameraSetting = 0;
        trailHead = 0;
        trailEnd = 0;
        trailLength = 0;
        CourseView.hintShown = false;
        CourseView.bestDistance = -1;
        CourseView.hudCounter = 0;
    }

    public static void startSwing()
    {
        resetSwingMeter();
        meterPhase = 1;
        // The aimed yards as a percent of the club's reach: 150 of 200 gives 75. The max avoids
        // dividing by zero.
        aimedPower = (CourseView.aimDistance >> 16) * 100 / Math.max(1, CourseView.scaleByPower(clubType, clubIndex));
    }

    public static void resetSwingMeter()
    {
        meterPhase = 0;
        meterPos = 0;
        meterPower = 0;
        CourseView.redrawFlag = -1;
    }

    /**
     * The meter under the play area: it rises until 5 sets the power, then falls back until 5
     * sets the accuracy at the zero mark; the line is where the aimed distance lies.
     */
    public static void drawSwingMeter(Graphics g, boolean incremental)
    {
        g.setClip(0, 132, 128, 28);
        if(!incremental)
        {
            g.setColor(0);
            g.fillRect(8, 136, 118, 9);
            g.setColor(0xffffff);
            g.drawRect(8, 136, 117, 8);
        }
        g.setColor(0x303030);
        g.fillRect(9, 137, 116, 7);
        g.setColor(meterPhase == 1 ? 0xffe020 : 0xff8000);
        // Zero is at x 24 and each percent is one pixel, so 100 ends at 124 and the -15 accuracy
        // limit at 9: the box's inner edges.
        int x = 24 + Math.max(0, meterPower);
        if(meterPhase == 1)
            x = 24 + meterPos;
        if(meterPos < 0 && meterPhase == 2)
            g.fillRect(24 + meterPos, 137, -meterPos, 7);
        g.fillRect(24, 137, x - 24, 7);
        if(meterPhase == 2)
        {
            g.setColor(0xffffff);
            g.fillRect(24 + meterPos, 136, 1, 9);
        }
        g.setColor(0xff0000);
        g.fillRect(24, 136, 1, 9);
        g.setColor(0x00ff00);
        // Capped at 100 so the mark stays inside the box when the aim lies beyond reach.
        g.fillRect(24 + Math.min(100, aimedPower), 136, 1, 9);
    }

    /**
     * The club and the power under the meter.
     */
    public static void drawSwingPanel(Graphics g)
    {
        g.setClip(0, 146, 128, 14);
        g.setColor(0x1c3a12);
        g.fillRect(0, 146, 128, 14);
        // Clubs are numbered from 1 on screen.
        String club = clubIndex == 13 ? getText(224) : new StringBuffer().append(getText(221)).append(' ').append(clubIndex + 1).toString();
        smallFont.setMode(0);
        smallFont.drawText(g, club, 24, 148, 20);
        smallFont.drawText(g, new StringBuffer().append(Math.max(0, meterPhase == 1 ? meterPos : meterPower)).append('%').toString(), 124, 148, 24);
    }

    /**
     * Shows a shot-view hint once in a round.
     */
    public static void showTip(int id)
    {
        if((tipsShown & 1 << id) == 0)
        {
            // One bit per tip, so ids must stay under 32. The text is string 156 + id.
            tipsShown |= 1 << id;
            setMessageFont(smallFont, 0);
            showMessage(getText(156 + id), 64, 40, 17, 40);
        }
    }

    public static void clearHints()
    {
        clearMessage(messageSlot, 0);
    }

    public static boolean isTurnOver(int player)
    {
        // A set top nibble means the player has holed out. States 11 and 21 wait after the current
        // player's shot.
        return (playerStates[player] & 0xf0000000) != 0 || player == currentPlayer && (CourseView.gameState == 11 || CourseView.gameState == 21);
    }

    /**
     * One frame of the swing meter (41 ms frames).
     */
    private static void updateSwing()
    {
        boolean press = (keyPressEdge & 0x4020) != 0;
        if(meterPhase == 1)
        {
            // Rising 3 a frame, the meter reaches 100 on its own after 34 frames.
            meterPos += 3;
            if(press || meterPos >= 100)
            {
                meterPower = Math.min(100, meterPos);
                meterPhase = 2;
            }
        } else
        {
            // Falling 4 a frame, a power of 60 passes zero after 15 frames. With no press by -15,
            // the shot goes at -15.
            meterPos -= 4;
            if(press || meterPos <= -15)
                hit(Math.max(-15, meterPos));
        }
    }

    /**
     * Plays the shot for the meter's power, the accuracy turning it off line (a press before the
     * zero mark hooks it left, a late one slices it right).
     */
    private static void hit(int accuracy)
    {
        pathStep = 0;
        cameraSetting = 1;
        clearDialog();
        // The stroke counts before the path is known, so penalties in restBall come on top of it.
        addStroke();
        shotClub = clubIndex;
        if(viewMode == 0 && CourseView.hintHighlight && CourseView.highlightIndex >= 0)
        {
            CourseView.setupObstacleShot();
            CourseView.gameState = 5;
            return;
        }
        simulateHit(accuracy);
        spinControlVisible = clubIndex != 13 && isHumanPlayer(currentPlayer);
        // The landing distance as a share of the aim, over 128 arc points: landing at 90 of an
        // aimed 120 yards gives 96.
        trailEnd = Math.min(128, 128 * CourseView.distanceBetween(pathPoints[0], pathPoints[landingStep]) / Math.max(1, CourseView.aimDistance >> 16));
        trailLength = 8;
        trailColorIndex = sideSpin != 0 ? 1 : topSpin > 0 ? 2 : topSpin < 0 ? 3 : 0;
        CourseView.gameState = viewMode == 0 ? 18 : viewMode == 2 ? 30 : 5;
    }

    /**
     * The path of the shot that the meter's power and accuracy give.
     */
    private static void simulateHit(int accuracy)
    {
        int yards = CourseView.scaleByPower(clubType, clubIndex) * meterPower / 100;
        int angle = angleOf(CourseView.cursorPos[0] - holePosition[0], CourseView.cursorPos[1] - holePosition[1]);
        angle += accuracy * (clubIndex == 13 ? 2 : 8);
        // The ball rests under 6553, which is 0.1 pixels a step.
        simulateShotFromAngle(clubType, clubIndex, speedForDistance(yards << 16), holePosition, angle, true, true, true, true, true, true, 6553);
    }

    /**
     * Moves the ball one step along the path; at its end the ball rests where it stopped. The shot
     * view's trail runs its arc at twice the ball's pace, so the overhead view, where spin is set,
     * takes the flight over in the air.
     */
    private static void playPath()
    {
        if(spinControlVisible && CourseView.gameState == 5)
        {
            int top = topSpin;
            int side = sideSpin;
            CourseView.adjustCameraTilt();
            // Changing spin while the ball is still in the air runs the rest of the path again
            // from the current step.
            if((top != topSpin || side != sideSpin) && pathStep < landingStep)
                integrate(pathStep);
            if(pathStep >= landingStep)
                spinControlVisible = false;
        }
        if(pathStep < pathLength - 1)
            pathStep++;
        copyVector(ballPosition, pathPoints[pathStep]);
        if(CourseView.gameState == 18)
        {
            // With landingStep 40 and trailEnd 128, step 10 puts the head at 64. arcPoints needs
            // 129 rows, since the index is capped at 128.
            trailHead = (pathStep * trailEnd << 1) / Math.max(1, landingStep);
            trailBallX = CourseView.arcPoints[Math.min(128, trailHead)][0];
            trailBallY = CourseView.arcPoints[Math.min(128, trailHead)][1];
            if(trailHead > trailEnd || pathStep >= landingStep)
            {
                CourseView.gameState = 5;
                CourseView.resetToBall();
            }
            return;
        }
        if(pathStep >= pathLength - 1)
            restBall();
    }

    /**
     * The ball rests at the path's end: in water it is dropped where it crossed into the hazard,
     * out of bounds it is played again from where it was hit, each with a penalty stroke.
     */
    private static void restBall()
    {
        int end[] = pathPoints[pathLength - 1];
        if(landingResult == 2)
        {
            addStroke();
            end = pathPoints[0];
            // Walks back from the end to the last point on neither water nor out of bounds. When
            // there is none the ball stays at the start, which is also where an out-of-bounds ball
            // goes.
            if(getLie(pathPoints[pathLength - 1]) == 4)
                for(int k = pathLength - 1; k > 0; k--)
                {
                    int lie = getLie(pathPoints[k]);
                    if(lie != 4 && lie != 6)
                    {
                        end = pathPoints[k];
                        break;
                    }
                }
        }
        playerBallX[currentPlayer] = end[0];
        playerBallY[currentPlayer] = end[1];
        setVector(ballPosition, end[0], end[1], 0);
        CourseView.setScrollToPoint(ballPosition);
        CourseView.hudCounter = -1;
        if(landingResult == 3)
        {
            playerStates[currentPlayer] |= 0x10000000;
            // statValues[1] is player 0's longest holed putt; statValues[0] below is player 0's
            // longest first shot with a full club.
            if(currentPlayer == 0 && shotClub == 13)
                statValues[1] = Math.max(statValues[1], shotDistance);
            // Holes at par or better count for the current player, in that player's byte of
            // challengeProgress.
            if(holeStrokes[currentPlayer] <= parOf(currentHole - 1))
                challengeProgress += 1 << (currentPlayer << 3);
            if(gameMode == 4 && currentPlayer == 0)
                CourseView.showMessage(currentHole < lastHole ? 1 : (challengeProgress & 0xff) >= challengeTarget ? 2 : 3);
            holeOutStep = 1;
            CourseView.gameState = 41;
        } else
        {
            CourseView.gameState = viewMode == 2 ? 21 : 11;
        }
        if(currentPlayer == 0 && holeStrokes[0] == 1 && shotClub != 13)
            statValues[0] = Math.max(statValues[0], shotDistance);
        turnTimer = 15;
        CourseView.redrawFlag = -1;
    }

    private static void addStroke()
    {
        currentStrokes = ++holeStrokes[currentPlayer];
        // playerStrokes follows player 0 only.
        playerStrokes = (byte)holeStrokes[0];
    }

    /**
     * The player farthest from the cup who has not holed out plays next; when none is left the
     * hole ends.
     */
    private static void nextTurn()
    {
        int next = -1;
        long farthest = -1L;
        for(int p = 0; p < 2; p++)
        {
            if((playerStates[p] & 0xfffffff) == 7 || (playerStates[p] & 0xf0000000) != 0)
                continue;
            setVector(scratchPoint, playerBallX[p], playerBallY[p], 0);
            long d = distanceLong(scratchPoint, CourseView.courseOrigin);
            // Strictly greater, so on a tie player 0 plays.
            if(d > farthest)
            {
                farthest = d;
                next = p;
            }
        }
        if(next < 0)
        {
            endHole();
            return;
        }
        if(next == currentPlayer)
        {
            nextShot();
            return;
        }
        currentPlayer = next;
        currentStrokes = holeStrokes[next];
        resetBall();
        CourseView.gameState = 17;
        CourseView.resetToBall();
        turnTimer = 18;
        blinkCounter = turnTimer << 1;
    }

    /**
     * Scores the hole for each player by the game type: 0 stroke play and 2 match play count
     * strokes against par, 1 (Stableford) gives 2 points for par and one more or less a stroke.
     */
    private static void endHole()
    {
        int hole = currentHole - 1;
        int par = parOf(hole);
        for(int p = 0; p < 2; p++)
        {
            if((playerStates[p] & 0xfffffff) == 7)
                continue;
            int score = holeStrokes[p] - par;
            // Par 4 in 5 strokes stores 1, or in Stableford max(0, 2 - 1) = 1 point.
            if(variant == 1)
                score = Math.max(0, 2 - score);
            (p == 0 ? firstPlayerScores : secondPlayerScores)[hole] = (byte)score;
        }
        // Birdies, eagles or better, and holes in one count only player 0's strokes. A hole in one
        // on a par 3 also counts as an eagle.
        if(holeStrokes[0] == par - 1)
        {
            statValues[5]++;
            unlockFlags |= 1;
        }
        if(holeStrokes[0] <= par - 2)
            statValues[6]++;
        if(holeStrokes[0] == 1)
        {
            statValues[7]++;
            unlockFlags |= 4;
        }
        if(gameMode == 5)
            GameCanvas.generateOpponentScores(false, currentHole);
        CourseView.gameState = 16;
        GameCanvas.persistGame(true);
        GameCanvas.navigateTo(14, false);
    }

    /**
     * After the scorecard: the round's next hole, in the order its setup gives, loaded from scene 3.
     */
    private static void nextHole()
    {
        int played = 0;
        for(int i = 0; i < 18; i++)
            if(firstPlayerScores[i] != 127)
                played++;
        // Setup 6 picks a random hole between this one and the last, keeping the last hole for the
        // final slot. Setup 7 steps to the next par 3 but never past lastHole. Any other setup
        // takes the next hole.
        if(setupMode == 6)
            currentHole = played < spanCount - 1 ? random(currentHole + 1, lastHole - 1) : lastHole;
        else
            do
                currentHole++;
            while(setupMode == 7 && currentHole < lastHole && parOf(currentHole - 1) != 3);
        // One bit per hole number, as in startQuickPlay.
        holeMask |= 1 << currentHole;
        GameCanvas.captureState();
        GameCanvas.persistGame(true);
        CourseView.gameState = 0;
        GameCanvas.previousSceneId = GameCanvas.sceneId;
        GameCanvas.sceneId = 3;
        GameCanvas.sceneFrame = -1;
    }

    /**
     * The computer's shot: at the cup when a club reaches it, else at the farthest way-point of the
     * flyover in reach, with no spin; its power and line miss by less the harder the difficulty. It
     * is shortened until its ball stops clear of water and out of bounds.
     */
    private static void computerShot()
    {
        resetBallFlight();
        int target[] = CourseView.courseOrigin;
        int reach = CourseView.scaleByPower(clubType, clubType == 0 ? 0 : 13);
        int left = CourseView.distanceBetween(ballPosition, target);
        // Way-points are scanned from the cup end, taking the first one within reach that is
        // nearer the cup than the ball.
        for(int i = pathGrid.length - 2; i > 0 && left > reach; i--)
            if(CourseView.distanceBetween(pathGrid[i], target) < left && CourseView.distanceBetween(ballPosition, pathGrid[i]) <= reach)
            {
                target = pathGrid[i];
                left = CourseView.distanceBetween(ballPosition, target);
            }
        int yards = Math.min(left, reach);
        // Difficulty 0 misses the power by up to 9 and the line by up to 5; difficulty 3 never
        // misses.
        int miss = 3 * (3 - difficulty);
        int power = random(-miss, miss);
        int accuracy = random(-miss, miss) >> 1;
        // Each retry aims 5 yards shorter. hit then runs the same simulation again with the last
        // power and line.
        do
        {
            aimAt(target, yards);
            meterPower = Math.max(1, Math.min(100, yards * 100 / Math.max(1, CourseView.scaleByPower(clubType, clubIndex)) + power));
            simulateHit(accuracy);
            yards -= 5;
        }
        while(landingResult == 2 && yards > 0);
        hit(accuracy);
    }

    /**
     * The next shot from where the ball lies, in the green view on the green and on the map
     * elsewhere.
     */
    private static void nextShot()
    {
        CourseView.gameState = 0;
        resetBall();
        if(isOnGreen(ballPosition))
            CourseView.startShot();
        else
            CourseView.resetToBall();
        turnTimer = 12;
        // The tutorial's later boxes: aiming again after the first shot, then putting.
        if(CourseView.roundPhase == 2)
            CourseView.roundPhase++;
        if(CourseView.roundPhase == 3 || CourseView.roundPhase == 4 && isOnGreen(ballPosition))
            CourseView.showPauseScreen();
    }

    /**
     * Event records in eventTable, six ints each: kind (0 a career round against the field, 1 a
     * challenge), setup, opponent, game type, target (holes at par or better) and prize.
     */
    public static void startEvent(int group, int slot)
    {
        stageIndex = group * 6 + slot;
        // Six events per group and six ints per record: group 1, slot 2 is stage 8, whose record
        // starts at 48.
        int e = stageIndex * 6;
        challengeTarget = eventTable[e + 4];
        if(eventTable[e] == 0)
            GameCanvas.startCareerRound(group, eventTable[e + 1]);
        else
            GameCanvas.startChallengeRound(group, eventTable[e + 1], eventTable[e + 2], eventTable[e + 3]);
    }

    /**
     * The player ahead in the round by its game type, or -1 when level or alone.
     */
    public static int leadingPlayer()
    {
        if((playerStates[1] & 0xfffffff) == 7)
            return -1;
        int lead = 0;
        for(int i = 0; i < 18; i++)
        {
            if(firstPlayerScores[i] == 127 || secondPlayerScores[i] == 127)
                continue;
            int d = firstPlayerScores[i] - secondPlayerScores[i];
            // Match play counts holes won, not strokes.
            if(variant == 2)
                d = sign(d);
            // In Stableford more points is better, so the sign turns.
            lead += variant == 1 ? -d : d;
        }
        // A negative total means player 0 is ahead.
        return lead < 0 ? 0 : lead > 0 ? 1 : -1;
    }

    /**
     * Leaving the last hole's scorecard ends the round: the records, and for an event its result:
     * a win marks it done, opens the next locked event, pays its prize and widens free play.
     */
    public static void endRound()
    {
        if(CourseView.gameState != 16 || currentHole != lastHole)
            return;
        statValues[4]++;
        int toPar = 0;
        int strokesPlayed = 0;
        for(int i = 0; i < 18; i++)
        {
            // Strokes are rebuilt from the card. A Stableford hole worth 0 reads as par + 2,
            // whatever was played.
            int strokes = gameMode == 5 ? holeScores[0][i] : variant == 1 ? parOf(i) + 2 - firstPlayerScores[i] : parOf(i) + firstPlayerScores[i];
            if((gameMode == 5 ? holeScores[0][i] : firstPlayerScores[i]) != 127)
            {
                strokesPlayed += strokes;
                toPar += strokes - parOf(i);
            }
        }
        // Only full 18-hole rounds set the best total, and 0 there means none yet.
        if(spanCount == 18 && (statValues[2] == 0 || strokesPlayed < statValues[2]))
            statValues[2] = strokesPlayed;
        if(toPar < 0)
            unlockFlags |= 2;
        boolean won = gameMode == 5 && GameCanvas.statRanking[0] == 0 || gameMode == 4 && (challengeProgress & 0xff) >= challengeTarget;
        // One byte per group of six: stage 8 is bit 2 + 8 = 10.
        int bit = 1 << stageIndex % 6 + (stageIndex / 6 << 3);
        if(won && (completedLevels & bit) == 0)
        {
            completedLevels |= bit;
            // Only the first locked event after this one opens. An event already won pays nothing
            // again.
            for(int level = stageIndex + 1; level < 18; level++)
            {
                int next = 1 << level % 6 + (level / 6 << 3);
                if((unlockedLevels & next) == 0)
                {
                    unlockedLevels |= next;
                    break;
                }
            }
            int prize = eventTable[stageIndex * 6 + 5];
            coins += prize;
            statValues[3] = Math.max(statValues[3], prize);
            GameCanvas.opponentsUnlocked = Math.min(6, GameCanvas.opponentsUnlocked + 1);
            GameCanvas.scoringModesUnlocked = Math.min(2, GameCanvas.scoringModesUnlocked + 1);
            // Won means all six events in each of the three groups.
            GameCanvas.allEventsWon = (completedLevels & 0x3f3f3f) == 0x3f3f3f;
        }
    }

}
