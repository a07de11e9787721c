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
    public static int scratchA[] = new int[3];
    public static int scratchB[] = new int[3];
    public static int scratchC[] = new int[3];
    public static int scratchD[] = new int[3];

    // The save record is loaded into these before initGame runs.
    public static int statValues[] = new int[8];
    public static byte lowRow[] = new byte[18];
    public static byte highRow[] = new byte[18];
    public static byte gridValues[][] = new byte[8][18];
    public static byte gridCounts[] = new byte[8];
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
    public static Sprite gridSprite;
    public static Sprite flagSprite;
    public static Sprite skySprite;
    public static Sprite groundSprite;
    public static Sprite overlaySprite;
    public static Image backImage;
    public static Image sceneBuffer;

    public static int tileCounts[];
    public static int rowTable[];
    public static int colTable[];
    public static int frameTable[];
    public static int edgeTable[];
    public static int cornerTable[];
    public static int spanTable[];
    public static int levelTable[];
    public static int levelTable2[];
    public static byte mapCells[];
    public static byte mapNames[];
    public static byte mapNotes[];
    public static byte mapFlags[];
    public static byte mapHints[];
    public static byte musicData[];

    public static boolean musicOn;
    public static boolean musicOff;
    public static int setting;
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
    public static int minValue;
    public static int maxValue;
    public static int spanCount;
    public static int stageIndex;
    public static int subMode;
    public static int holeMask;
    public static boolean gameStarted;
    public static int introStartFrame;
    public static int pendingSelection = -1;
    public static boolean mapDirty;

    public static int gridCols;
    public static int gridRows;
    public static byte tileIds[];
    public static byte packedFlags[];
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
    public static byte levelNumber;
    public static int holeNumber;
    public static int shotNumber;
    public static int holeOutStep;
    public static int challengeProgress;
    public static int challengeTarget;
    public static int holeIndex;
    public static int ballScreenX;
    public static int strokes;
    public static int scoreTier;

    public static int clubType;
    public static int clubIndex;
    public static int loftAngles[];
    public static int lieFactors[];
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

    private static Sprite messageFont;
    private static int messagePalette;
    private static final Random rng = new Random();
    private static final int sineTable[] = new int[1025];

    static
    {
        for(int i = 0; i <= 1024; i++)
            sineTable[i] = (int)Math.floor(Math.sin(i * Math.PI / 2048.0) * 4096.0 + 0.5);
    }

    public static void initGame()
    {
        backImage = Image.createImage(128, 160);
        GameCanvas.backBuffer = backImage.getGraphics();
        sceneBuffer = Image.createImage(144, 160);
        CourseView.screenGraphics = sceneBuffer.getGraphics();
        pathPoints = new int[200][3];
        targetPos = new int[3];
        centerPos = new int[3];
        playerStates = new int[2];
        playerBallX = new int[2];
        playerBallY = new int[2];
        prepareBoard();
    }

    /**
     * rowTable holds the menu band: its columns, its rows, then one entry per cell with the tile in
     * the low byte and the 2-bit flip above it.
     */
    public static void prepareBoard()
    {
        gridCols = rowTable[0];
        gridRows = rowTable[1];
        int cells = gridCols * gridRows;
        tileIds = new byte[cells];
        packedFlags = new byte[cells + 3 >> 2];
        for(int i = 0; i < cells; i++)
        {
            tileIds[i] = (byte)rowTable[2 + i];
            packedFlags[i >> 2] |= (rowTable[2 + i] >> 8 & 3) << 6 - ((i & 3) << 1);
        }
    }

    public static void setMode(int mode)
    {
        gameMode = mode;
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
        return (playerStates[player] & 0xfffffff) == 0;
    }

    public static void setMessageFont(Sprite font, int palette)
    {
        messageFont = font;
        messagePalette = palette;
    }

    public static int sin(int angle)
    {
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
        return sin(angle + 1024);
    }

    /**
     * The angle of (dx, -dy), since screen y points down: 0 is +x and 1024 is -y.
     */
    public static int angleOf(int dx, int dy)
    {
        long x = dx;
        long y = -(long)dy;
        if(x == 0 && y == 0)
            return 0;
        long ax = x < 0 ? -x : x;
        long ay = y < 0 ? -y : y;
        int lo = 0;
        int hi = 1024;
        while(lo < hi)
        {
            int mid = lo + hi >> 1;
            if(ay * sineTable[1024 - mid] > ax * sineTable[mid])
                lo = mid + 1;
            else
                hi = mid;
        }
        int a = lo;
        if(x < 0)
            a = 2048 - a;
        if(y < 0)
            a = 4096 - a;
        return a & 0xfff;
    }

    public static int degreesOf(int dx, int dy)
    {
        return angleOf(dx, dy) * 360 >> 12;
    }

    public static long sqrt(long v)
    {
        if(v <= 0L)
            return 0L;
        long r = (long)Math.sqrt((double)v);
        while(r * r > v)
            r--;
        while((r + 1) * (r + 1) <= v)
            r++;
        return r;
    }

    public static int multiply(int a, int b)
    {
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
        long len = sqrt((long)v[0] * v[0] + (long)v[1] * v[1] + (long)v[2] * v[2]);
        if(len == 0L)
            return;
        for(int i = 0; i < 3; i++)
            v[i] = (int)(((long)v[i] << 16) / len);
    }

    public static void crossProduct(int out[], int a[], int b[])
    {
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
        long dx = (long)b[0] - a[0];
        long dy = (long)b[1] - a[1];
        return sqrt(dx * dx + dy * dy);
    }

    public static int distance(int a[], int b[])
    {
        return (int)(distanceLong(a, b) >> 16);
    }

    public static int segmentLength(int a[], int b[])
    {
        return distance(a, b);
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
        crossProduct(r, up, f);
        normalize(r);
        int u[] = new int[3];
        crossProduct(u, f, r);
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
        out[1] = 69 - (int)((long)in[1] * 117L / z);
    }

    public static int randomRange(int lo, int hi)
    {
        return lo + rng.nextInt(hi - lo + 1);
    }

    public static int random(int lo, int hi)
    {
        return randomRange(lo, hi);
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
        g.drawLine(x0 + 1, y0, x1 + 1, y1);
    }

    public static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int c0, int c1)
    {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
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
                color |= a + ((c1 >> shift & 0xff) - a) * i / steps << shift;
            }
            g.setColor(color);
            g.drawLine(px, py, x, y);
            px = x;
            py = y;
        }
    }

    public static void resetRun()
    {
        gameStarted = false;
    }

    // The round members below are declared for their callers; the course, shot and round issues
    // give them their work.
    public static void applyItem(int group, int slot) { }
    public static int applyPowerScale(int type, int club, int power) { return 0; }
    public static void beginPanel(Graphics g) { }
    public static int cellAt(int p[]) { return 0; }
    public static int cellType(int x, int y) { return 0; }
    public static boolean checkState(int n) { return false; }
    public static void clearDialog() { }
    public static void clearHints() { }
    public static void clearMessage(int slot, int mode) { }
    public static int clubLoftIndex(int type, int club) { return 0; }
    public static int clubMaxDistance(int type, int club) { return 1; }
    public static void drawLoading(Graphics g) { }
    public static void drawMessage(Graphics g) { }
    public static void drawSwingMeter(Graphics g, boolean incremental) { }
    public static void drawSwingPanel(Graphics g) { }
    public static void drawWindIndicator(Graphics g, int octant) { }
    public static void endPanel(Graphics g) { }
    public static void endRound() { }
    public static String formatNumber(int hole) { return ""; }
    public static byte getCellValue(int hole) { return 0; }
    public static int getLie(int p[]) { return 0; }
    public static Sprite getObjectSprite(int type) { return null; }
    public static int getResultIndex() { return -1; }
    public static int getScroll(int axis) { return 0; }
    public static int getSurfaceAt(int x, int y) { return 0; }
    public static int getTerrainBand(int x, int y) { return 0; }
    public static boolean hasPowerBonus(int p[]) { return false; }
    public static boolean inBounds(int x, int y, int bounds[]) { return false; }
    public static boolean isBusy() { return false; }
    public static boolean isMessageActive() { return false; }
    public static boolean isOnGreen(int p[]) { return false; }
    public static boolean isOnGreenAt(int x, int y) { return false; }
    public static boolean isReady() { return true; }
    public static boolean isTurnOver(int player) { return false; }
    public static void lockView() { }
    public static void nextClub() { }
    public static void onAimChanged() { }
    public static void pauseGame() { }
    public static void previousClub() { }
    public static void resetBall() { }
    public static void resetBallFlight() { }
    public static void resetSwingMeter() { }
    public static void resumeView() { }
    public static void setInputMode(int mode) { }
    public static void setScrollTarget(int axis, int target, int mode, int speed) { }
    public static void setShotDistance(int yards) { }
    public static void showDialog(String text, String title, int a, int b, int c, boolean d, int e) { }
    public static void showDialog(String text, int x, int y, int anchor, int frames) { }
    public static void showMessage(String text, int x, int y, int anchor, int frames) { }
    public static void showTip(int id) { }
    public static void simulateShot(int type, int club, int speed, int from[], int to[], boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, int step) { }
    public static void simulateShotFromAngle(int type, int club, int speed, int from[], int angle, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, int step) { }
    public static int speedForDistance(int yards) { return 0; }
    public static void startQuickPlay() { }
    public static void startSwing() { }
    public static void stopAnimations() { }
    public static void traceSegment(int hit[], int from[], int to[]) { }
    public static void updateFrame() { }
    public static void updateIntro(int frame) { }
    public static void updateMessage() { }
    public static void updateScroll(int axis) { }
}
