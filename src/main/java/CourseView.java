import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CourseView {
    public static Graphics screenGraphics;
    public static Sprite[] sprites;
    public static Sprite textRenderer;
    public static int keyState;
    public static int keyPressed;
    public static int[] ballPos = GameEngine.ballPosition;
    public static int[] holePos = GameEngine.holePosition;
    public static int[][] objects;
    public static int[] courseOrigin;
    public static int[] vecA = GameEngine.scratchA;
    public static int[] vecB = GameEngine.scratchB;
    public static int[] vecC = GameEngine.scratchC;
    public static int[] vecD = GameEngine.scratchD;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int gridWidth;
    public static int gridHeight;
    public static int[] vertexMesh;
    public static boolean needsRefresh;
    public static short[] heightMap;
    public static int[] screenX;
    public static int[] screenY;
    public static int[] cellColor;
    public static int[] cellHeight;
    public static int holeScreenX;
    public static int selectedClub;
    public static int holeScreenY;
    public static int ballScreenX;
    public static int ballScreenY;
    public static int[] trailX = new int[8];
    public static int[] trailY = new int[8];
    public static int animTick;
    public static int aimAngle;
    public static int cameraAngle;
    public static int turnSpeed;
    public static int tiltSpeed;
    public static int aimDistance;
    public static int[] visibleObjects = new int[32];
    public static int visibleCount;
    public static int candidateCount;
    public static int[] cameraEye = new int[3];
    public static int[] viewDir = new int[3];
    public static int[] viewRight = new int[3];
    public static int[] viewLeft = new int[3];
    public static int[] rayPos = new int[3];
    public static int[] rayPosB = new int[3];
    public static int[] lineFrom = new int[3];
    public static int[] lineTo = new int[3];
    public static int[] frustumPlanes = new int[12];
    public static boolean viewChanged;
    public static int playerMask;
    public static int labelFrame;
    public static int shotCount;
    public static int minRange;
    public static int maxRange;
    public static boolean hintShown;
    public static int bestDistance = -1;
    public static Sprite ballSprite;
    public static int gameState;
    public static int redrawFlag;
    public static int[] cursorPos;
    public static int[] scrollPos;
    public static int panSpeed;
    public static int aimY;
    public static int aimX;
    public static String holeInfoText;
    public static int cachedStrokes = -1;
    public static int cachedHole = -1;
    public static int cachedPlayer = -1;
    public static int[] angleTable;
    public static byte[] turnTable;
    public static byte[] wanderKind;
    public static byte[] wanderTimer;
    public static int[] wanderX;
    public static int[] wanderY;
    public static int hudCounter;
    public static int[] ringRadii;
    public static Image sceneImage;
    public static Graphics imageGraphics;
    public static Sprite tileSet;
    public static int[] angleBands;
    public static int viewPan;
    public static boolean needsRender;
    public static boolean hudDirty;
    public static int viewHeading;
    public static int swingBias;
    public static int aimCos;
    public static int aimSin;
    public static boolean shotPending;
    public static boolean aimLocked;
    public static byte[][] terrainRows;
    public static byte[] rowFlags;
    public static byte[] terrainGrid;
    public static short[] markerX;
    public static short[] markerY;
    public static short[] markerSize;
    public static byte[] markerType;
    public static int markerCount;
    public static final int[] aimColors;
    public static final int[] blockedAimColors;
    public static int[][] arcPoints;
    public static boolean hudRedraw;
    public static int[] trailStartColors;
    public static int[] trailEndColors;
    public static boolean nearHole;
    public static int nearestIndex;
    public static boolean cameraDirty;
    public static boolean arcSkipOnce;
    public static boolean hintHighlight;
    public static int highlightIndex;
    public static boolean mirrored;
    public static String clubLabel;
    public static int[] visibleIndices;
    public static int visibleIndexCount;
    public static int[] layerOffsets;
    public static int[] layerSpeeds;
    public static int[] pathIndices;
    public static int pathCount;
    public static boolean hasPendingReset;
    public static int roundPhase;
    public static int idleTicks;

    static {
        angleTable = new int[]{2389, 1706, 3413, 682, 2048, 0};
        turnTable = new byte[]{2, 5, 0, 4, 3, 5, 1, 4, 0, 2, 1, 3};
        wanderKind = new byte[1];
        wanderTimer = new byte[1];
        wanderX = new int[1];
        wanderY = new int[1];
        ringRadii = new int[31];
        int radius = 720896;
        int step = 4096;
        for (int k = 0; k < 30; k++) {
            ringRadii[k] = radius;
            radius += step;
            step += 11942;
        }
        ringRadii[30] = radius;
        sceneImage = Image.createImage(195, 60);
        imageGraphics = sceneImage.getGraphics();
        angleBands = new int[]{0, 1, 2, 3, 4, 4, 4};
        needsRender = false;
        hudDirty = false;
        terrainRows = new byte[30][];
        rowFlags = new byte[30];
        terrainGrid = new byte[1950];
        markerX = new short[250];
        markerY = new short[250];
        markerSize = new short[250];
        markerType = new byte[250];
        aimColors = new int[]{16776994, 10066329, 7842304, 6710886};
        blockedAimColors = new int[]{16720418, 7829367, 13369344, 3355443};
        arcPoints = new int[129][2];
        hudRedraw = false;
        trailStartColors = new int[]{8421504, 16390157, 4373916, 4373916, 4373916};
        trailEndColors = new int[]{16777215, 16773120, 10485590, 15859711, 15757312};
        clubLabel = "";
        visibleIndices = new int[128];
        layerOffsets = new int[7];
        layerSpeeds = new int[7];
        pathIndices = new int[100];
    }

    private static String localizedText(int id) {
        return GameCanvas.getString(id);
    }

    private static void setVector(int[] v, int x, int y, int z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    private static void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    private static void subtractVector(int[] dst, int[] a, int[] b) {
        dst[0] = b[0] - a[0];
        dst[1] = b[1] - a[1];
        dst[2] = b[2] - a[2];
    }

    private static int sinOf(int angle) {
        return GameEngine.sin(angle);
    }

    private static int cosOf(int angle) {
        return GameEngine.cos(angle);
    }

    public static void initScene() {
        int cells = gridWidth * gridHeight;

        // Invert the height values.
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int idx = x + y * gridWidth;
                heightMap[idx] = (short) (255 - heightMap[idx]);
            }
        }

        vertexMesh = new int[3 * cells];
        computeNormals();

        screenX = new int[140];
        screenY = new int[140];
        cellColor = new int[140];
        cellHeight = new int[140];
        animTick = 0;

        int count = 0;
        for (int i = 0; i < GameEngine.objectCount; i++) {
            if ((objects[i][4] & 0x4) != 0) {
                visibleObjects[count++] = i;
            }
        }
        visibleCount = count;
        candidateCount = visibleCount;
    }

    private static void computeNormals() {
        int[] normal = vecA;
        int[] stepX = vecB;
        int[] stepY = vecC;

        for (int y = 1; y < gridHeight; y++) {
            for (int x = 1; x < gridWidth; x++) {
                int cur = x + y * gridWidth;
                int left = cur - 1;
                int up = cur - gridWidth;
                int upLeft = up - 1;

                int hUL = (heightMap[upLeft] >> 2) << 11;
                int hU = (heightMap[up] >> 2) << 11;
                int hL = (heightMap[left] >> 2) << 11;

                setVector(stepX, 524288, 0, hU - hUL);
                setVector(stepY, 0, 524288, hL - hUL);

                GameEngine.crossProduct(normal, stepX, stepY);
                GameEngine.normalize(normal);

                int o = upLeft * 3;
                vertexMesh[o++] = normal[0];
                vertexMesh[o++] = normal[1];
                vertexMesh[o] = normal[2];
            }
        }
    }

    private static void updateCellColors() {
        int[] src = GameEngine.isOnGreen(holePos) ? holePos : courseOrigin;
        int baseH = sampleHeight(src[0], src[1]) >> 11;

        for (int y = 0; y < 14; y++) {
            for (int x = 0; x < 10; x++) {
                int idx = x + y * 10;
                int h = cellHeight[idx] & 0xFF;

                if (cellColor[idx] != 0) {
                    cellColor[idx] = shadeForSlope((baseH - h) >> 1);
                }
            }
        }
    }

    private static int shadeForSlope(int slope) {
        if (Math.abs(slope) < 5) {
            return 0x80FFFFFF;
        }
        if (slope > 0) {
            if (slope > 40) {
                return 0x800000FF;
            }
            return 0x80000000
                    | (((40 - slope) * 255 / 40) << 16)
                    | (((40 - slope) * 255 / 40) << 8)
                    | 0xFF;
        }
        if (slope < -40) {
            return 0x80FF0000;
        }
        return 0x80FF0000
                | (((40 + slope) * 255 / 40) << 8)
                | ((40 + slope) * 255 / 40);
    }

    private static void beginShotSetup() {
        resetHighlight(true);
        aimLocked = false;

        GameCanvas.animFlags[0] &= ~0x1;
        redrawFlag = -1;
        turnSpeed = 0;
        tiltSpeed = 0;
        needsRender = false;
        pathCount = 0;
        animTick = 0;
        if (GameEngine.clubType != 1) {
            GameEngine.clubType = 1;
            GameEngine.clubIndex = 13;
        }
        aimAngle = GameEngine.angleOf(cursorPos[0] - holePos[0], cursorPos[1] - holePos[1]);
        cameraAngle = aimAngle;
        needsRefresh = true;
        viewChanged = false;
        updateAimGrid();

        if (gameState == 0) {
            GameEngine.clearHints();
        }

        GameEngine.setViewMode(2);
        if ((playerMask >> (GameEngine.currentPlayer << 3) & 0xFF) == 0 && !GameEngine.demoMode && gameState == 0
                && GameEngine.isOnGreen(ballPos) && GameEngine.isHumanPlayer(GameEngine.currentPlayer)
                && roundPhase > 3) {
            showMessage(0);
        }
    }

    public static void updateCameraInput() {
        shotPending = false;
        if ((keyPressed & 0x1) != 0) {
            resetToBall();
            return;
        }

        if ((keyState & 0x1010) != 0) {
            if (turnSpeed < 0) {
                turnSpeed = 0;
            }
            turnSpeed += 2;
            if (turnSpeed > 64) {
                turnSpeed = 64;
            }
        } else if ((keyState & 0x2040) != 0) {
            if (turnSpeed > 0) {
                turnSpeed = 0;
            }
            turnSpeed -= 2;
            if (turnSpeed < -64) {
                turnSpeed = -64;
            }
        } else {
            turnSpeed = 0;
        }

        if ((keyState & 0x404) != 0) {
            tiltSpeed += 8192;
            if (tiltSpeed > 655360) {
                tiltSpeed = 655360;
            }
        } else if ((keyState & 0x900) != 0) {
            tiltSpeed -= 8192;
            if (tiltSpeed < -655360) {
                tiltSpeed = -655360;
            }
        } else {
            tiltSpeed = 0;
        }

        if ((keyPressed & 0x40000) != 0) {
            GameEngine.nextClub();
            needsRefresh = true;
        }
        if ((keyPressed & 0x80000) != 0) {
            GameEngine.previousClub();
            needsRefresh = true;
        }

        if (gameState == 0 && (keyPressed & 0x4020) != 0) {
            maybeStartShot();
        }
    }

    private static void enterBallFlight() {
        turnSpeed = 0;
        gameState = 1;
        GameEngine.clearHints();
        GameEngine.startSwing();
        hudDirty = false;
        redrawFlag = -1;
        hudRedraw = true;
    }

    public static int sampleHeight(int px, int py) {
        int cx = ((px >> 16) - scrollOffsetX) >> 3;
        int cy = ((py >> 16) - scrollOffsetY) >> 3;
        boolean outside = false;

        if (cx < 0) {
            cx = 0;
            outside = true;
        }
        if (cx >= gridWidth - 1) {
            cx = gridWidth - 1;
            outside = true;
        }
        if (cy < 0) {
            cy = 0;
            outside = true;
        }
        if (cy >= gridHeight - 1) {
            cy = gridHeight - 1;
            outside = true;
        }

        int cell = cx + cy * gridWidth;
        if (outside) {
            return heightMap[cell] << 11;
        }

        // Bilinear interpolation inside an 8-pixel cell.
        short h00 = heightMap[cell];
        short h10 = heightMap[cell + 1];
        short h01 = heightMap[cell + gridWidth];
        short h11 = heightMap[cell + gridWidth + 1];
        long fx = px - (((cx << 3) + scrollOffsetX) << 16);
        long fy = py - (((cy << 3) + scrollOffsetY) << 16);

        return (int) (((fy * fx * (h00 - h10 - h01 + h11)
                + fy * 524288L * (h01 - h00)
                + fx * 524288L * (h10 - h00)
                + 274877906944L * h00) / 64L) >> 21);
    }

    private static void updateAimGrid() {
        int cs = sinOf(aimAngle);
        int cc = cosOf(aimAngle);
        int baseH = sampleHeight(holePos[0], holePos[1]);

        lineFrom[0] = holePos[0] + (int) ((1900544L * cc) >> 12);
        lineFrom[1] = holePos[1] - (int) ((1900544L * cs) >> 12);
        lineFrom[2] = baseH;

        lineTo[0] = holePos[0] - (int) ((1048576L * cc) >> 12);
        lineTo[1] = holePos[1] + (int) ((1048576L * cs) >> 12);
        lineTo[2] = baseH + 917504;

        GameEngine.buildViewMatrix(frustumPlanes, lineTo, lineFrom);

        int[] viewPoint = vecB;
        int[] point = vecC;
        int[] forward = vecA;
        int[] side = vecD;

        subtractVector(forward, lineTo, lineFrom);
        forward[2] = 0;
        GameEngine.normalize(forward);
        copyVector(side, forward);
        GameEngine.rotate(side, cosOf(1024), sinOf(1024));

        for (int y = 0; y < 14; y++) {
            for (int x = 0; x < 10; x++) {
                int idx = x + y * 10;
                point[0] = holePos[0] + ((x - 5) * side[0] * 6 + ((side[0] * 6) >> 1) + y * forward[0] * 6);
                point[1] = holePos[1] + ((x - 5) * side[1] * 6 + ((side[1] * 6) >> 1) + y * forward[1] * 6);
                point[2] = sampleHeight(point[0], point[1]);
                cellHeight[idx] = (short) (point[2] >> 11);

                cellColor[idx] = 0;
                if (point[0] > 0 && point[1] > 0 && GameEngine.getSurfaceAt(point[0] >> 16, point[1] >> 16) == 2) {
                    cellColor[idx] = 1;
                }

                GameEngine.transform(viewPoint, point, frustumPlanes);
                GameEngine.project(point, viewPoint);
                screenX[idx] = point[0];
                screenY[idx] = point[1];
            }
        }

        updateCellColors();

        courseOrigin[2] = sampleHeight(courseOrigin[0], courseOrigin[1]);
        copyVector(point, courseOrigin);
        GameEngine.transform(viewPoint, point, frustumPlanes);
        GameEngine.project(point, viewPoint);
        holeScreenX = point[0];
        holeScreenY = point[1];
        selectedClub = 1;

        if (holeScreenY < 33 || holeScreenY > 132) {
            holeScreenX = -1;
            holeScreenY = -1;
        }

        ballPos[2] = sampleHeight(ballPos[0], ballPos[1]);
        copyVector(point, ballPos);
        GameEngine.transform(viewPoint, point, frustumPlanes);
        GameEngine.project(point, viewPoint);
        ballScreenX = point[0];
        ballScreenY = point[1];

        visibleCount = candidateCount;
        for (int i = 0; i < visibleCount; i++) {
            int obj = visibleObjects[i];
            point[0] = objects[obj][0];
            point[1] = objects[obj][1];
            point[2] = 262144;

            int dist = distanceBetween(holePos, point);

            GameEngine.transform(viewPoint, point, frustumPlanes);
            GameEngine.project(point, viewPoint);
            objects[obj][6] = point[0];
            objects[obj][7] = point[1];

            int size;
            if (objects[obj][3] == 7) {
                if (Math.abs(122 - objects[obj][7]) < 45) {
                    size = 3;
                } else {
                    size = 1;
                }
            } else {
                if (dist < 2) {
                    size = 9;
                } else if (dist < 4) {
                    size = 7;
                } else if (dist < 8) {
                    size = 5;
                } else if (dist < 16) {
                    size = 3;
                } else {
                    size = 1;
                }
                if (objects[obj][3] == 3) {
                    selectedClub = size;
                }
            }
            objects[obj][8] = size;
        }

        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < visibleCount - 1; i++) {
                int a = visibleObjects[i];
                int b = visibleObjects[i + 1];
                if (objects[a][7] > objects[b][7]) {
                    visibleObjects[i] = b;
                    visibleObjects[i + 1] = a;
                    swapped = true;
                }
            }
        } while (swapped);

        // Drop the objects that lie below the horizon line.
        do {
            int last = visibleObjects[visibleCount - 1];
            if (objects[last][7] < 122) {
                return;
            }
            visibleCount--;
        } while (visibleCount != 0);
    }

    private static void updateAimLine() {
        int[] viewPoint = vecB;
        int[] point = vecC;

        ballPos[2] = sampleHeight(ballPos[0], ballPos[1]);
        point[0] = ballPos[0];
        point[1] = ballPos[1];
        point[2] = ballPos[2];

        GameEngine.transform(viewPoint, point, frustumPlanes);
        GameEngine.project(point, viewPoint);
        ballScreenX = point[0];
        ballScreenY = point[1];

        if (gameState == 5 || gameState == 1) {
            return;
        }

        int dx = holePos[0] - cursorPos[0];
        int dy = holePos[1] - cursorPos[1];
        int h = 0;

        for (int k = 7; k >= 0; k--) {
            point[0] = cursorPos[0] + ((dx * k) >> 3);
            point[1] = cursorPos[1] + ((dy * k) >> 3);

            int sh = sampleHeight(point[0], point[1]);
            if (sh != 0) {
                h = sh;
            }

            point[2] = h;
            GameEngine.transform(viewPoint, point, frustumPlanes);
            GameEngine.project(point, viewPoint);
            trailX[k] = point[0];
            trailY[k] = point[1];
        }
    }

    public static void updateCamera() {
        animTick++;
        shotPending = false;

        cameraAngle += turnSpeed;
        if (needsRefresh) {
            aimDistance = GameEngine.fixedDistance(ballPos, cursorPos);
            tiltSpeed = 0;
        }

        aimDistance += tiltSpeed >> 1;
        if (aimDistance < 65536) {
            aimDistance = 65536;
        }

        int maxD = scaleByPower(GameEngine.clubType, 13) << 16;
        if (aimDistance > maxD) {
            aimDistance = maxD;
        }

        boolean changed = (turnSpeed != 0) || (tiltSpeed != 0);
        if (changed) {
            GameEngine.setShotDistance(aimDistance >> 16);
        }

        if (changed || needsRefresh) {
            long dx = ((long) cosOf(cameraAngle) * aimDistance) >> 11;
            long dy = ((long) sinOf(cameraAngle) * aimDistance) >> 11;
            cursorPos[0] = ballPos[0] + (int) dx;
            cursorPos[1] = ballPos[1] - (int) dy;

            viewChanged = needsRefresh || ((playerMask >> (GameEngine.currentPlayer << 3)) & 0xFF) != 0;
            GameEngine.onAimChanged();
            refreshCameraTarget();
        }

        updatePathPreview();
        needsRefresh = false;
    }

    private static void drawTerrain(Graphics g) {
        g.setClip(0, 0, 128, 132);
        updateViewMatrix();
        g.setClip(0, 0, 128, 160);

        int dim = GameEngine.skyWidth * 11
                * (359 - GameEngine.degreesOf(cursorPos[0] - ballPos[0], cursorPos[1] - ballPos[1])) / 360;
        int startRaw = dim / 11;
        int startOff = -(dim - (startRaw * 11));
        int count = ((dim + 128 + 1) / 11) - startRaw;
        int rowBase = (GameEngine.skyHeight - 3) * GameEngine.skyWidth;
        int y = 0;

        for (int row = 0; row < 3; row++) {
            int idx = startRaw;
            int x = startOff;
            for (int c = 0; c <= count; c++) {
                int tIdx = idx + rowBase;
                int shade = (GameEngine.skyFlips[tIdx >> 2] >> (6 - ((tIdx & 0x3) << 1))) & 0x3;
                GameEngine.skySprite.drawTile(g, GameEngine.skyTiles[tIdx], x, y, shade);
                idx++;
                if (idx >= GameEngine.skyWidth) {
                    idx = 0;
                }
                x += 11;
            }
            rowBase += GameEngine.skyWidth;
            y += 11;
        }

        updateCellColors();

        for (int y1 = 0; y1 < 14; y1++) {
            for (int x1 = 0; x1 < 9; x1++) {
                int i = x1 + y1 * 10;
                int j = i + 1;
                int ci = cellColor[i];
                int cj = cellColor[j];
                if (ci != 0 && cj != 0) {
                    GameEngine.drawGradientLine(screenGraphics, screenX[i], screenY[i], screenX[j], screenY[j], ci, cj);
                }
            }
        }

        for (int x1 = 0; x1 < 10; x1++) {
            for (int y1 = 0; y1 < 13; y1++) {
                int i = x1 + y1 * 10;
                int j = i + 10;
                int ci = cellColor[i];
                int cj = cellColor[j];
                if (ci != 0 && cj != 0) {
                    GameEngine.drawGradientLine(screenGraphics, screenX[i], screenY[i], screenX[j], screenY[j], ci, cj);
                }
            }
        }

        boolean showHole = holeScreenX >= 0 && holeScreenX < 128;
        for (int k = 0; k < visibleCount; k++) {
            int obj = visibleObjects[k];
            int ox = objects[obj][6];
            int oy = objects[obj][7];
            if (ox == 0 && oy == 0) {
                continue;
            }
            int type = objects[obj][3];
            if (type != 7) {
                continue;
            }
            if (showHole && oy > holeScreenY - GameEngine.getObjectSprite(3).getFrameHeight(selectedClub)) {
                continue;
            }
            if (objects[obj][8] != 1) {
                continue;
            }

            Sprite sprite = GameEngine.getObjectSprite(type);
            int frame = sprite == null ? 0 : obj % sprite.getFrameCount();
            if (sprite != null) {
                sprite.drawFrame(g, frame, ox, oy, 0, 0, 0);
            }
        }

        if (showHole) {
            GameEngine.flagSprite.drawFrame(g, selectedClub, holeScreenX, holeScreenY, 0, 0, 0);
        }
    }

    private static void drawGrid(Graphics g) {
        g.setColor(-2165292);

        for (int y = 0; y < 14; y++) {
            for (int x = 0; x < 9; x++) {
                int i = x + y * 10;
                int j = i + 1;
                if (cellColor[i] == 0 || cellColor[j] == 0) {
                    continue;
                }

                int dh = cellHeight[j] - cellHeight[i];
                int w1;
                int w2;
                if (dh < 0) {
                    w1 = (char) (-dh * 200 * animTick);
                    w2 = 65536 - w1;
                } else {
                    w2 = (char) (dh * 200 * animTick);
                    w1 = 65536 - w2;
                }

                int ax = screenX[i];
                int ay = screenY[i];
                if (ax == 0 && ay == 0) {
                    continue;
                }
                int bx = screenX[j];
                int by = screenY[j];
                if (bx == 0 && by == 0) {
                    continue;
                }

                g.fillRect((w2 * ax + w1 * bx) >> 16, (w2 * ay + w1 * by) >> 16, 1, 1);
            }
        }

        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 13; y++) {
                int i = x + y * 10;
                int j = i + 10;
                if (cellColor[i] == 0 || cellColor[j] == 0) {
                    continue;
                }

                int dh = cellHeight[j] - cellHeight[i];
                int w1;
                int w2;
                if (dh < 0) {
                    w1 = (char) (-dh * 200 * animTick);
                    w2 = 65536 - w1;
                } else {
                    w2 = (char) (dh * 200 * animTick);
                    w1 = 65536 - w2;
                }

                int ax = screenX[i];
                int ay = screenY[i];
                if (ax == 0 && ay == 0) {
                    continue;
                }
                int bx = screenX[j];
                int by = screenY[j];
                if (bx == 0 && by == 0) {
                    continue;
                }

                g.fillRect((w2 * ax + w1 * bx) >> 16, (w2 * ay + w1 * by) >> 16, 1, 1);
            }
        }
    }

    public static void drawGameFrame(Graphics graphics) {
        if (!needsRender || GameEngine.forceTerrainRedraw) {
            drawTerrain(screenGraphics);
            GameEngine.forceTerrainRedraw = false;
        }

        boolean doHud = gameState != 1 || hudRedraw;
        if (doHud) {
            graphics.setClip(0, 0, 128, 132);
            graphics.drawImage(GameEngine.sceneBuffer, 0, 0, 0);

            if (gameState == 0
                    && (((playerMask >> (GameEngine.currentPlayer << 3)) & 0xFF) == 0
                            || (turnSpeed == 0 && tiltSpeed == 0))) {
                drawGrid(graphics);
            }

            if (GameEngine.isHumanPlayer(GameEngine.currentPlayer) && !GameEngine.demoMode && gameState == 0
                    && holeScreenX >= 0 && holeScreenX < 128) {
                GameEngine.flagSprite.drawFrame(graphics, 10, holeScreenX, 22, 0, 0, 0);
                textRenderer.setMode(0);
                textRenderer.drawString(graphics,
                        new StringBuffer()
                                .append(distanceBetween(holePos, courseOrigin))
                                .append(localizedText(2))
                                .toString(),
                        holeScreenX, 27, 17);
            }

            updateAimLine();

            if (gameState == 0 && GameEngine.isHumanPlayer(GameEngine.currentPlayer) && !GameEngine.demoMode) {
                int px = 0;
                int py = 0;

                if (((playerMask >> (GameEngine.currentPlayer << 3)) & 0xFF) == 0) {
                    px = ballScreenX;
                    py = ballScreenY;
                    graphics.setColor(0xFFFFFF22);
                    for (int k = 7; k >= 0; k--) {
                        int tx = trailX[k];
                        int ty = trailY[k];
                        boolean a = (GameCanvas.frameCounter & 0x3) < 2;
                        boolean b = (k & 0x1) == 0;
                        if (a == b) {
                            graphics.drawLine(px, py, tx, ty);
                        }
                        px = tx;
                        py = ty;
                    }
                } else if (pathCount > 0) {
                    px = GameEngine.pathPoints[pathIndices[pathCount - 1]][0];
                    py = GameEngine.pathPoints[pathIndices[pathCount - 1]][1];
                }

                if (px < 0 || py < 0 || px > 128 || py > 132) {
                    resetToBall();
                }
            }

            if (gameState == 0 && (((playerMask >> (GameEngine.currentPlayer << 3)) & 0xFF) != 0)
                    && !GameEngine.demoMode) {
                drawShotPath(graphics);
            }

            boolean drawBall = true;
            if ((gameState == 5 || gameState == 30) && !GameEngine.demoMode && drawAimScope(graphics)) {
                drawBall = false;
            }

            switch (gameState) {
                case 2:
                case 5:
                case 11:
                case 18:
                case 21:
                case 41:
                case 42:
                case 52:
                    break;
                case 19:
                case 44:
                case 47:
                case 49:
                case 50:
                case 51:
                case 54:
                    if (!GameEngine.isMessageActive()) {
                        GameEngine.updateMessage();
                    }
                    break;
                default:
                    GameEngine.updateMessage();
                    break;
            }

            if (drawBall) {
                if ((GameEngine.playerStates[GameEngine.currentPlayer] & 0xF0000000) == 0) {
                    if (GameEngine.demoMode && GameEngine.holeOutStep > 3 && GameEngine.holeOutStep <= 4) {
                        int h = ballSprite.getFrameHeight(0);
                        int y = ballScreenY + (GameEngine.holeOutStep - 4 - 1) + 3;
                        graphics.setClip(0, ballScreenY - (h >> 1) - 3, 128, h);
                        ballSprite.drawFrame(graphics, 0, ballScreenX, y, 0, 0, 0);
                        graphics.setClip(0, 0, 128, 160);
                    } else {
                        ballSprite.drawFrame(graphics, 0, ballScreenX, ballScreenY, 0, 0, 0);
                    }
                }
                GameCanvas.renderAnimFrame(0, graphics, 64, 122);
            }
        }

        graphics.setClip(0, 0, 128, 160);
        if (doHud) {
            drawStatusText(graphics);
            drawBanner(graphics);
        }

        boolean centered = false;
        if (redrawFlag != 0) {
            redrawFlag = 0;
            GameEngine.messageId = -1;
            GameEngine.beginPanel(graphics);
            centered = drawCenterMessage(graphics);

            if (gameState == 1 && !centered) {
                GameEngine.drawSwingMeter(graphics, false);
            }
            GameEngine.endPanel(graphics);
        }

        if (gameState == 0 && !GameEngine.isTurnOver(GameEngine.currentPlayer) && !GameEngine.demoMode) {
            GameEngine.drawMessage(graphics);
        }

        if (gameState == 1) {
            if (!centered) {
                GameEngine.drawSwingPanel(graphics);
            }
            redrawFlag = -1;
            GameEngine.endPanel(graphics);
        }

        if (doHud) {
            drawHoleInfo(graphics);
        }

        hudRedraw = false;
        if (GameEngine.isBusy() || !GameEngine.isReady()) {
            hudRedraw = true;
        }
    }

    private static void drawTileStrip(int ring, int band, int offset, int width) {
        int half = ring >> 1;
        int y = ring + 33;
        int row = half % 11;

        drawImageClipped(screenGraphics, tileSet.getImage(band, 0), 0, row, width, 2, offset, y);
    }

    private static void updateViewMatrix() {
        viewDir[0] = cosOf(cameraAngle) << 4;
        viewDir[1] = -sinOf(cameraAngle) << 4;
        viewDir[2] = 0;

        long sn = sinOf(256);
        long cs = cosOf(256);
        copyVector(viewRight, viewDir);
        GameEngine.rotate(viewRight, (int) cs, (int) -sn);
        copyVector(viewLeft, viewDir);
        GameEngine.rotate(viewLeft, (int) cs, (int) sn);
        copyVector(vecA, viewDir);
        GameEngine.scaleVector(vecA, -2097152);
        setVector(cameraEye, holePos[0] + vecA[0], holePos[1] + vecA[1], 0);

        int radius = 983040;
        int step = 4096;

        int ring = 99;
        for (int k = 0; k < 50; k++) {
            ring -= 2;
            copyVector(rayPos, viewRight);
            GameEngine.scaleVector(rayPos, radius);
            copyVector(rayPosB, viewLeft);
            GameEngine.scaleVector(rayPosB, radius);

            int seg = GameEngine.getTerrainBand(
                    ((rayPos[0] << 1) + cameraEye[0]) >> 16,
                    ((rayPos[1] << 1) + cameraEye[1]) >> 16);

            int cur = -1;
            int runLen = 1;
            int runStart = 0;
            int angleAcc = 0;
            int angleStep = 524288;
            int edgeOffset = 0;
            int edgeFrom = -1;
            int edgeTo = -1;

            for (int s = 0; s <= 64; s++) {
                long x1 = rayPos[0] << 1;
                long y1 = rayPos[1] << 1;
                int ai = angleAcc >> 16;
                long cs2 = cosOf(ai);
                long sn2 = sinOf(ai);

                cur = GameEngine.getTerrainBand(
                        (cameraEye[0] + (int) ((x1 * cs2 - y1 * sn2) >> 12)) >> 16,
                        (cameraEye[1] + (int) ((y1 * cs2 + x1 * sn2) >> 12)) >> 16);

                if (cur != seg) {
                    int band = angleBands[seg];
                    int len = (runLen << 7) >> 6;
                    int off = runStart;
                    int n = (len + 32) / 33;
                    for (int q = 0; q < n; q++) {
                        drawTileStrip(ring, band, off, 33);
                        off += 33;
                    }
                    if (edgeTo != -1) {
                        drawTileStrip(ring, edgeFrom, edgeOffset, 5);
                        drawTileStrip(ring, edgeTo, edgeOffset - 5, 5);
                    }

                    edgeFrom = (angleBands[seg] << 1) + 6;
                    edgeTo = (angleBands[cur] << 1) + 5;
                    runStart += len;
                    seg = cur;
                    edgeOffset = runStart;
                    runLen = 1;
                } else {
                    runLen++;
                }

                angleAcc += angleStep;
            }

            int lastBand = angleBands[cur];
            int len = (runLen << 7) >> 6;
            int off = runStart;
            int n = (len + 32) / 33;
            for (int q = 0; q < n; q++) {
                drawTileStrip(ring, lastBand, off, 33);
                off += 33;
            }
            if (edgeTo != -1) {
                drawTileStrip(ring, edgeFrom, edgeOffset, 5);
                drawTileStrip(ring, edgeTo, edgeOffset - 5, 5);
            }

            radius += step;
            step = (int) (step + 1782L);
        }

        needsRender = true;
    }

    private static void buildPathPoints() {
        int x = 1;
        int lastX = 0;
        int lastY = 0;
        int maxCount = 8;

        if (GameEngine.pathLength == 2) {
            maxCount = 1;
        }

        int i = 0;
        do {
            int[] p = GameEngine.pathPoints[i];
            p[2] = sampleHeight(p[0], p[1]);
            GameEngine.transform(p, p, frustumPlanes);
            if (p[2] < 65536) {
                p[2] = 65536;
            }
            GameEngine.project(p, p);

            if (i > 0) {
                int dx = p[0] - lastX;
                int dy = p[1] - lastY;
                if (((dx * dx + dy * dy) > 8) || (i == GameEngine.pathLength - 1)) {
                    pathIndices[x++] = i;
                    lastX = p[0];
                    lastY = p[1];
                }
            } else {
                pathIndices[0] = 0;
                lastX = p[0];
                lastY = p[1];
            }

            i += maxCount;
            if (i >= GameEngine.pathLength) {
                if ((i - maxCount) == (GameEngine.pathLength - 1)) {
                    break;
                }
                i = GameEngine.pathLength - 1;
            }
        } while (x < 93);

        pathCount = x;
        for (int k = 0; k < 7; k++) {
            pathIndices[x++] = pathIndices[pathCount - 1];
        }
        pathCount = x;
    }

    public static boolean isInBounds(int[] p) {
        return isInBoundsAt(p[0], p[1]);
    }

    public static boolean isInBoundsAt(int x, int y) {
        int minX = courseOrigin[0] - 200704;
        int minY = courseOrigin[1] - 200704;

        if (x < minX || x > minX + 401408) {
            return false;
        }
        if (y < minY || y > minY + 401408) {
            return false;
        }

        return true;
    }

    private static boolean drawAimScope(Graphics graphics) {
        if ((GameEngine.flightFlags & 0x8) != 0) {
            return false;
        }

        Sprite sprite = sprites[21];
        if (shotCount < 15) {
            return false;
        }
        if (GameEngine.pathStep < minRange || GameEngine.pathStep > maxRange) {
            bestDistance = -1;
            return false;
        }

        int baseX = courseOrigin[0] - 200704;
        int baseY = courseOrigin[1] - 200704;
        int bx = ballPos[0];
        int by = ballPos[1];

        sprite.drawFrame(graphics, 0, 64, 71, 0, 0, 0);
        graphics.setColor(-12097261);
        graphics.drawRect(15, 22, 97, 97);
        sprite.drawFrame(graphics, 1, 64, 71, 0, 0, 0);
        graphics.setClip(16, 23, 96, 96);

        int dx = bx - baseX;
        int dy = by - baseY;
        int sx = dx >> 12;
        int sy = dy >> 12;

        int frame = 0;
        if (GameEngine.pathStep >= GameEngine.landingStep) {
            frame = 1;
        } else {
            labelFrame = -1;
        }
        if (labelFrame < sprite.frameCount(frame) - 1) {
            labelFrame++;
        }

        sprite.drawAnimFrame(graphics, frame, labelFrame, sx + 15, sy + 22, 0, 0, 0);
        if (frame == 1) {
            sprite.drawFrame(graphics, 2, 64, 71, 0, 0, 0);
        }
        graphics.setClip(0, 0, 128, 160);

        if ((GameEngine.isHumanPlayer(GameEngine.currentPlayer) || !GameEngine.versusMode) && !hintShown
                && GameEngine.landingResult != 3) {
            int ex = sx - 49;
            int ey = sy - 49;
            int d2 = ex * ex + ey * ey;

            if (bestDistance != -1
                    && (bestDistance < d2 || GameEngine.pathStep > (GameEngine.pathLength * 9) / 10)) {
                GameCanvas.scheduleSound(1);
                hintShown = true;
            }
            if (bestDistance == -1) {
                bestDistance = d2;
            }
            if (d2 < bestDistance) {
                bestDistance = d2;
            }
        }

        return true;
    }

    public static void resetToBall() {
        resetHighlight(false);
        spawnWanderers(scrollPos[0] >> 16, scrollPos[1] >> 16);

        redrawFlag = -1;
        cameraAngle = GameEngine.angleOf(cursorPos[0] - ballPos[0], cursorPos[1] - ballPos[1]);
        turnSpeed = 0;
        tiltSpeed = 0;

        GameEngine.setShotDistance(distanceBetween(ballPos, cursorPos));
        GameEngine.forceTerrainRedraw = true;

        if (GameEngine.cameraSetting == 0) {
            GameEngine.resetBallFlight();
        }

        if (gameState == 0) {
            String s = new StringBuffer()
                    .append("\u0001\u0007")
                    .append(distanceBetween(ballPos, courseOrigin))
                    .append("\u0001  ")
                    .append(localizedText(3))
                    .toString();
            GameEngine.setMessageFont(textRenderer, 0);
            GameEngine.showMessage(s, 64, 4, 17, 30);
        }

        GameEngine.setViewMode(1);
        if (gameState != 5 && gameState != 45) {
            MiniMap.redraw = 1;
        } else {
            MiniMap.invalidate();
        }

        if (shotPending) {
            long dx = (long) (cursorPos[0] - ballPos[0]) >> 16;
            long dy = (long) (cursorPos[1] - ballPos[1]) >> 16;
            long len = GameEngine.sqrt(dx * dx + dy * dy);
            if (len == 0L) {
                len = 1L;
            }

            long scale = 65536L / len;
            aimX = (int) (dx * scale);
            aimY = (int) (dy * scale);
        }
    }

    public static void setScrollToPoint(int[] p) {
        panToXY(p[0], p[1]);
    }

    public static void panToXY(int px, int py) {
        scrollPos[0] = px - 6094848;
        scrollPos[1] = py - 6291456;

        if (scrollPos[0] < 0) {
            scrollPos[0] = 0;
        }
        int maxX = ((16 * GameEngine.mapWidth) - 186) << 16;
        if (scrollPos[0] > maxX) {
            scrollPos[0] = maxX;
        }

        if (scrollPos[1] < 0) {
            scrollPos[1] = 0;
        }
        int maxY = ((16 * GameEngine.mapHeight) - 192) << 16;
        if (scrollPos[1] > maxY) {
            scrollPos[1] = maxY;
        }

        GameEngine.setScrollTarget(0, scrollPos[0] >> 16, 4, 0);
        GameEngine.setScrollTarget(1, scrollPos[1] >> 16, 4, 0);
        snapScrollToGrid();
        panSpeed = 512;
    }

    private static void snapScrollToGrid() {
        int px = scrollPos[0] >> 16;
        int py = scrollPos[1] >> 16;

        int gx = (px * 11) >> 4;
        int gy = (py * 11) >> 4;

        int ex = gx & ~0x1;
        int ey = gy & ~0x1;

        int sx = (ex << 4) / 11;
        int sy = (ey << 4) / 11;

        scrollPos[0] = sx << 16;
        scrollPos[1] = sy << 16;
    }

    public static void resetToIdle() {
        if ((keyPressed & 0x1) != 0) {
            startShot();
            if (roundPhase == 1) {
                roundPhase++;
                showPauseScreen();
                maybeStartShot();
            }
            return;
        }

        if ((keyPressed & 0x40000) != 0) {
            GameEngine.nextClub();
            setScrollToPoint(cursorPos);
            needsRefresh = true;
            return;
        }
        if ((keyPressed & 0x80000) != 0) {
            GameEngine.previousClub();
            setScrollToPoint(cursorPos);
            needsRefresh = true;
            return;
        }

        if ((keyPressed & 0x4020) != 0) {
            startShot();
            if (roundPhase == 1) {
                roundPhase++;
                showPauseScreen();
                maybeStartShot();
            }
            return;
        }

        if ((keyState & 0x1010) != 0) {
            if (turnSpeed < 0) {
                turnSpeed = 0;
            }
            turnSpeed += 4;
            if (turnSpeed > 64) {
                turnSpeed = 64;
            }
        } else if ((keyState & 0x2040) != 0) {
            if (turnSpeed > 0) {
                turnSpeed = 0;
            }
            turnSpeed -= 4;
            if (turnSpeed < -64) {
                turnSpeed = -64;
            }
        } else {
            turnSpeed = 0;
        }

        if ((keyState & 0x404) != 0) {
            tiltSpeed++;
            if (tiltSpeed > 10) {
                tiltSpeed = 10;
            }
        } else if ((keyState & 0x900) != 0) {
            tiltSpeed--;
            if (tiltSpeed < -10) {
                tiltSpeed = -10;
            }
        } else {
            tiltSpeed = 0;
        }
    }

    public static int distanceBetween(int[] a, int[] b) {
        return GameEngine.distance(a, b) >> 1;
    }

    public static void adjustCameraTilt() {
        if ((keyState & 0x404) != 0) {
            if (GameEngine.topSpin < 10) {
                GameEngine.topSpin++;
            }
        } else if ((keyState & 0x900) != 0) {
            if (GameEngine.topSpin > -10) {
                GameEngine.topSpin--;
            }
        }

        if ((keyState & 0x1010) != 0) {
            if (GameEngine.sideSpin > -8) {
                GameEngine.sideSpin--;
            }
        } else if ((keyState & 0x2040) != 0) {
            if (GameEngine.sideSpin < 8) {
                GameEngine.sideSpin++;
            }
        }
    }

    public static int computeShotPower(int basePower) {
        if (GameEngine.hasPowerBonus(ballPos)) {
            basePower += 10;
        }

        int terrain = GameEngine.getLie(ballPos);
        int scale = 100;
        if (terrain == 0 || terrain == 3) {
            scale = GameEngine.lieFactors[terrain];
        }

        int power = (basePower * scale) / 100;
        if (power < 0) {
            power = 0;
        }

        return power;
    }

    public static int scaleByPower(int a, int b) {
        return GameEngine.applyPowerScale(a, b, computeShotPower(100));
    }

    public static void updateSwing() {
        if (gameState == 0 && roundPhase == 1 && idleTicks++ > 100) {
            showPauseScreen();
            tiltSpeed = 0;
            turnSpeed = 0;
        }

        if (needsRefresh) {
            aimDistance = GameEngine.fixedDistance(ballPos, cursorPos);
            tiltSpeed = 0;
        }

        cameraAngle += turnSpeed;
        aimDistance += tiltSpeed << 16;
        if (aimDistance < 65536) {
            aimDistance = 65536;
        }

        int maxD = scaleByPower(GameEngine.clubType, GameEngine.clubType == 0 ? 0 : 13) << 16;
        if (aimDistance > maxD) {
            aimDistance = maxD;
        }

        boolean changed = (turnSpeed != 0) || (tiltSpeed != 0);
        if (changed) {
            GameEngine.setShotDistance(aimDistance >> 16);
        }

        if (changed || needsRefresh) {
            int ang = cameraAngle;
            int dist = aimDistance + 32767;
            long dx = ((long) cosOf(ang) * dist) >> 11;
            long dy = ((long) sinOf(ang) * dist) >> 11;

            cursorPos[0] = ballPos[0] + (int) dx;
            cursorPos[1] = ballPos[1] - (int) dy;

            GameEngine.onAimChanged();
            refreshCameraTarget();
            cameraDirty = true;
            MiniMap.redraw = 1;
        }

        computeTrajectory();
        needsRefresh = false;

        if (changed && shotPending) {
            long dx = (long) (cursorPos[0] - ballPos[0]) >> 16;
            long dy = (long) (cursorPos[1] - ballPos[1]) >> 16;
            long len = GameEngine.sqrt(dx * dx + dy * dy);

            if (len == 0L) {
                len = 1L;
            }

            long scale = 65536L / len;
            aimX = (int) (dx * scale);
            aimY = (int) (dy * scale);
        }

        if (gameState == 0) {
            setScrollToPoint(cursorPos);
            if (shotPending && Math.abs((aimCos >> 8) * (aimX >> 8) + (aimSin >> 8) * (aimY >> 8)) > 0xC000) {
                startShot();
            }
        }
    }

    private static void drawTerrainTiles(Graphics graphics, int originX, int originY, int scrollX, int scrollY) {
        int baseX = originX - (((scrollX & 0xF) * 11) >> 4);
        int baseY = originY - (((scrollY & 0xF) * 11) >> 4);
        int tileX = scrollX >> 4;
        int tileY = scrollY >> 4;
        int cols = ((scrollX + 186 - 1) >> 4) - tileX;
        int rows = ((scrollY + 192 - 1) >> 4) - tileY;

        for (int row = 0; row <= rows; row++) {
            int idx = tileX + (tileY + row) * GameEngine.mapWidth;
            int y = baseY + row * 11;
            for (int col = 0; col <= cols; col++) {
                int x = baseX + col * 11;
                int ground = GameEngine.groundTiles[idx] & 0xFF;
                if (ground != 255) {
                    GameEngine.groundSprite.drawTile(graphics, ground, x, y,
                            (GameEngine.groundFlips[idx >> 2] >> (6 - ((idx & 0x3) << 1))) & 0x3);
                }
                int overlay = GameEngine.overlayTiles[idx] & 0xFF;
                if (overlay != 255) {
                    GameEngine.overlaySprite.drawTile(graphics, overlay, x, y,
                            (GameEngine.overlayFlips[idx >> 2] >> (6 - ((idx & 0x3) << 1))) & 0x3);
                }
                idx++;
            }
        }
    }

    private static void drawHoleInfo(Graphics graphics) {
        if (gameState == 0 && GameEngine.isHumanPlayer(GameEngine.currentPlayer)
                && (GameEngine.playerStates[GameEngine.currentPlayer] & 0xF0000000) == 0
                && !GameEngine.isBusy() && GameEngine.isReady()) {
            if (holeInfoText == null || cachedStrokes != GameEngine.currentStrokes
                    || cachedHole != GameEngine.hudHole || cachedPlayer != GameEngine.currentPlayer) {
                holeInfoText = new StringBuffer()
                        .append(localizedText(258))
                        .append(" \u0001\u0007")
                        .append(GameEngine.currentStrokes + 1)
                        .append("\u0001 ")
                        .toString();
                holeInfoText = new StringBuffer()
                        .append(holeInfoText)
                        .append('\n')
                        .append(localizedText(259))
                        .append(" \u0001\u0007")
                        .append(GameEngine.parText(GameEngine.hudHole - 1))
                        .append("\u0001 ")
                        .toString();
                if (GameEngine.isHumanPlayer(0) && GameEngine.isHumanPlayer(1)) {
                    holeInfoText = new StringBuffer()
                            .append(holeInfoText)
                            .append('\n')
                            .append(localizedText(260))
                            .append(" \u0001\u0007")
                            .append(GameEngine.currentPlayer + 1)
                            .append("\u0001 ")
                            .toString();
                }
                cachedStrokes = GameEngine.currentStrokes;
                cachedHole = GameEngine.hudHole;
                cachedPlayer = GameEngine.currentPlayer;
            }
            textRenderer.setMode(0);
            textRenderer.drawString(graphics, holeInfoText, 3, 2, 0);
        }
    }

    public static void drawMapView(Graphics graphics) {
        if (gameState == 45 || gameState == 48) {
            setScrollToPoint(MiniMap.cursor);
        }
        int sx = scrollPos[0] >> 16;
        int sy = scrollPos[1] >> 16;
        graphics.setClip(0, 0, 128, 132);
        drawTerrainTiles(graphics, 0, 0, sx, sy);
        drawVisibleObjects(graphics, 0, 0, sx, sy, 186, 192);
        int gx = (sx * 11) >> 4;
        int gy = (sy * 11) >> 4;
        holeScreenX = -((scrollPos[0] - courseOrigin[0]) * 11 >> 4 >> 16);
        holeScreenY = -((scrollPos[1] - courseOrigin[1]) * 11 >> 4 >> 16);
        if (GameEngine.isHumanPlayer(GameEngine.currentPlayer)) {
            MiniMap.update();
            MiniMap.draw(graphics);
        }

        int ballX = (ballPos[0] * 11 >> 4 >> 16) - gx;
        int ballY = (ballPos[1] * 11 >> 4 >> 16) - gy;
        int cursorX = (cursorPos[0] * 11 >> 4 >> 16) - gx;
        int cursorY = (cursorPos[1] * 11 >> 4 >> 16) - gy;
        int distance = aimDistance >> 16;
        int lie = GameEngine.getLie(cursorPos);
        if (lie != 4 && lie != 6) {
            if (gameState == 0 || gameState == 2 || gameState == 55) {
                drawPredictedPath(graphics);
            }
        } else if (gameState == 0 || gameState == 55) {
            graphics.setColor(16711680);
            graphics.drawLine(ballX, ballY, cursorX, cursorY);
        }

        boolean showLabels = gameState == 0 || gameState == 17 || gameState == 19;
        textRenderer.setMode(0);
        for (int player = 0; player < 2; player++) {
            if (GameEngine.currentPlayer != player && (GameEngine.playerStates[player] & 0xFFFFFFF) != 7
                    && (GameEngine.playerStates[player] & 0xF0000000) == 0) {
                int px = (GameEngine.playerBallX[player] * 11 >> 4 >> 16) - gx;
                int py = (GameEngine.playerBallY[player] * 11 >> 4 >> 16) - gy;
                sprites[19].drawFrame(graphics, 1, px, py, 0, 0, 0);
                if (MiniMap.overlaps(px - 3, py - 3, 6, 6)) {
                    MiniMap.invalidate();
                }
                if (showLabels && !GameEngine.isOnGreenAt(GameEngine.playerBallX[player], GameEngine.playerBallY[player])) {
                    textRenderer.drawString(graphics,
                            new StringBuffer().append(localizedText(260)).append(player + 1).toString(),
                            px, py + 4, 17);
                }
            }
        }

        int holeX = (holePos[0] * 11 >> 4 >> 16) - gx;
        int holeY = (holePos[1] * 11 >> 4 >> 16) - gy;
        sprites[19].drawFrame(graphics, 0, holeX, holeY, 0, 0, 0);
        if (MiniMap.overlaps(holeX - 3, holeY - 3, 6, 6)) {
            MiniMap.invalidate();
        }
        if (showLabels) {
            if (gameState == 17) {
                textRenderer.setMode(--GameEngine.blinkCounter % 2);
            }
            if (!GameEngine.isOnGreen(holePos)) {
                String label = localizedText(260);
                if (GameEngine.isHumanPlayer(1)) {
                    label = new StringBuffer().append(label).append(GameEngine.currentPlayer + 1).toString();
                }
                textRenderer.drawString(graphics, label, holeX, holeY + 4, 17);
            }
            textRenderer.setMode(0);
        }

        if (gameState == 0 || gameState == 55) {
            int maxDistance = GameEngine.clubMaxDistance(GameEngine.clubType, GameEngine.clubIndex);
            String lieText = localizedText(197 + lie);
            boolean blocked = lie == 4 || lie == 6 || nearHole;
            if (blocked) {
                GameCanvas.drawAnim(2, graphics, cursorX, cursorY);
                if (nearHole) {
                    lieText = localizedText(265);
                }
            } else {
                GameCanvas.drawAnim(15, graphics, cursorX, cursorY);
                graphics.setColor(16777215);
                graphics.drawLine(cursorX - 4, cursorY - 4, cursorX - 4, cursorY - 4 + 2);
                graphics.drawLine(cursorX + 4, cursorY - 4, cursorX + 4, cursorY - 4 + 2);
                graphics.drawLine(cursorX - 4, cursorY + 4 - 2, cursorX - 4, cursorY + 4);
                graphics.drawLine(cursorX + 4, cursorY + 4 - 2, cursorX + 4, cursorY + 4);
                graphics.drawLine(cursorX - 4, cursorY - 4, cursorX - 4 + 2, cursorY - 4);
                graphics.drawLine(cursorX - 4, cursorY + 4, cursorX - 4 + 2, cursorY + 4);
                graphics.drawLine(cursorX + 4 - 2, cursorY - 4, cursorX + 4, cursorY - 4);
                graphics.drawLine(cursorX + 4 - 2, cursorY + 4, cursorX + 4, cursorY + 4);
                int percent = distance * 100 / maxDistance;
                textRenderer.setMode(0);
                textRenderer.drawString(graphics, new StringBuffer().append(percent).append('%').toString(),
                        cursorX + 11, cursorY + 15, 0);
            }
            textRenderer.setMode(blocked ? 2 : 0);
            textRenderer.drawString(graphics, new StringBuffer().append(distance).append(localizedText(2)).toString(),
                    cursorX + 11, cursorY + 5, 0);
            if (!blocked) {
                textRenderer.setMode(7);
            }
            textRenderer.drawString(graphics, lieText, cursorX + 11, cursorY - 5, 0);
        }

        if (gameState == 0 || gameState == 11 || gameState == 2) {
            if (gameState == 11) {
                drawAltitudeBars(graphics);
            }
            if ((GameEngine.playerStates[GameEngine.currentPlayer] & 0xF0000000) == 0) {
                ballSprite.drawFrame(graphics, 0, ballX, ballY, 0, 0, 0);
            }
        }

        if (gameState == 5 && GameEngine.pathStep < GameEngine.pathLength && !drawAimScope(graphics)) {
            int[] p = GameEngine.pathPoints[GameEngine.pathStep];
            int shadowDx = -(p[2] >> 1);
            int shadowDy = p[2];
            int shadowX = ((p[0] - shadowDx) * 11 >> 4 >> 16) - gx;
            int shadowY = ((p[1] + shadowDy) * 11 >> 4 >> 16) - gy;
            int flyX = (p[0] * 11 >> 4 >> 16) - gx;
            int flyY = (p[1] * 11 >> 4 >> 16) - gy;
            int height = p[2] >> 16 >> 3;
            int ballFrame = height > 3 ? 3 : height;
            if (ballFrame < 0) {
                ballFrame = 0;
            }
            int shadowFrame = 4 + ballFrame;
            if (shadowFrame > 4) {
                shadowFrame = 4;
            }
            if (p[2] >> 16 > 0 && GameEngine.pathStep < GameEngine.bounceStep) {
                ballSprite.drawFrame(graphics, shadowFrame, shadowX, shadowY, 0, 0, 0);
            }
            drawAltitudeBars(graphics);
            if (GameEngine.pathStep < GameEngine.bounceStep) {
                ballSprite.drawFrame(graphics, ballFrame, flyX, flyY, 0, 0, 0);
            }
            int targetX = p[0];
            int targetY = p[1] - p[2];
            if (GameEngine.pathStep == 0) {
                panToXY(targetX, targetY);
            } else {
                panSpeed++;
                if (panSpeed > 768) {
                    panSpeed = 768;
                }
                scrollTowards(targetX, targetY);
            }
        }

        graphics.setClip(0, 0, 128, 160);
        drawStatusText(graphics);
        if (redrawFlag != 0) {
            redrawFlag = 0;
            GameEngine.messageId = -1;
            GameEngine.beginPanel(graphics);
            GameEngine.endPanel(graphics);
            drawCenterMessage(graphics);
        }

        if (gameState == 48) {
            graphics.setColor(-56798);
            graphics.drawLine(10, 10, 25, 10);
            graphics.drawLine(10, 10, 10, 25);
            graphics.drawLine(118, 10, 103, 10);
            graphics.drawLine(118, 10, 118, 25);
            graphics.drawLine(118, 122, 103, 122);
            graphics.drawLine(118, 122, 118, 107);
            graphics.drawLine(10, 122, 25, 122);
            graphics.drawLine(10, 122, 10, 107);
            textRenderer.setMode(7);
            textRenderer.drawString(graphics,
                    new StringBuffer().append(localizedText(155)).append(' ').append(GameEngine.hudHole).toString(),
                    64, 128, 33);
        } else {
            drawBanner(graphics);
        }

        GameEngine.drawWindIndicator(graphics, (GameEngine.windDirection * 10 + 225) / 450 & 7);
        if (gameState == 0) {
            GameEngine.drawMessage(graphics);
        }

        if (gameState == 5 && GameEngine.spinControlVisible) {
            sprites[17].drawFrame(graphics, 23, 108, 112, 0, 0, 0);
            if (GameEngine.topSpin == 0 && GameEngine.sideSpin == 0) {
                sprites[17].drawFrame(graphics, 24, 108, 112, 0, 0, 0);
            } else {
                int sideFrame = -1;
                if (GameEngine.sideSpin > 0) {
                    sideFrame = 1;
                }
                if (GameEngine.sideSpin < 0) {
                    sideFrame = 0;
                }
                if (sideFrame != -1) {
                    GameCanvas.setAnimSequence(3, sideFrame);
                    GameCanvas.drawAnim(3, graphics, 108, 112);
                }
                int topFrame = -1;
                if (GameEngine.topSpin > 0) {
                    topFrame = 2;
                }
                if (GameEngine.topSpin < 0) {
                    topFrame = 3;
                }
                if (topFrame != -1) {
                    GameCanvas.setAnimSequence(4, topFrame);
                    GameCanvas.drawAnim(4, graphics, 108, 112);
                }
            }
        }

        drawHoleInfo(graphics);
    }

    private static void drawStatusText(Graphics graphics) {
        String s = null;

        switch (gameState) {
            case 5:
                textRenderer.setMode(0);
                s = new StringBuffer()
                        .append(localizedText(0))
                        .append(" \u0001\u0007")
                        .append(distanceBetween(holePos, ballPos))
                        .append(' ')
                        .append(localizedText(1))
                        .toString();
                break;
            case 48:
                textRenderer.setMode(7);
                s = localizedText(274);
                break;
            default:
                break;
        }

        if (s != null) {
            textRenderer.drawString(graphics, s, 64, 4, 17);
        }
    }

    private static boolean drawCenterMessage(Graphics graphics) {
        String s = null;
        Sprite font = textRenderer;
        boolean drawn = false;

        if (gameState == 48) {
            s = localizedText(275);
        } else if (gameState == 45) {
            s = localizedText(154);
        } else if (gameState == 55) {
            s = getRetryLabel();
        } else if ((GameEngine.isTurnOver(GameEngine.currentPlayer) || GameEngine.demoMode)
                || gameState == 21
                || gameState == 11) {
            s = localizedText(273);
        } else if (gameState == 5) {
            s = localizedText(272);
        }

        if (GameEngine.versusMode && GameEngine.isTurnOver(GameEngine.currentPlayer)) {
            s = null;
        }

        if (s != null) {
            font.setMode(7);
            font.drawText(graphics, s, 64, 147, 3);
            drawn = true;
        }

        return drawn;
    }

    private static void scrollTowards(int px, int py) {
        int targetX = px - 6094848;
        int targetY = py - 6291456;
        if (targetX < 0) {
            targetX = 0;
        }
        int maxX = ((16 * GameEngine.mapWidth) - 186) << 16;
        if (targetX > maxX) {
            targetX = maxX;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        int maxY = ((16 * GameEngine.mapHeight) - 192) << 16;
        if (targetY > maxY) {
            targetY = maxY;
        }
        GameEngine.setScrollTarget(0, targetX >> 16, 1, panSpeed);
        GameEngine.updateScroll(0);
        GameEngine.setScrollTarget(1, targetY >> 16, 1, panSpeed);
        GameEngine.updateScroll(1);
        scrollPos[0] = GameEngine.getScroll(0) << 16;
        scrollPos[1] = GameEngine.getScroll(1) << 16;
        snapScrollToGrid();
    }

    private static void drawVisibleObjects(Graphics graphics, int originX, int originY, int scrollX, int scrollY,
            int width, int height) {
        int first = GameEngine.findFirstObject(scrollY - 88 << 16);
        int last = GameEngine.findFirstObject(scrollY + height + 88 << 16);
        int minX = scrollX - 88;
        int maxX = scrollX + width + 88;
        int offX = originX - ((scrollX * 11) >> 4);
        int offY = originY - ((scrollY * 11) >> 4);
        for (int i = first; i < last; i++) {
            if ((objects[i][4] & 0x1) != 0) {
                int ox = objects[i][0] >> 16;
                int oy = objects[i][1] >> 16;
                if (minX <= ox && ox <= maxX) {
                    int type = objects[i][3];
                    int frame = -1;
                    if (type == 3) {
                        frame = 20;
                    } else if (type < 9 || type > 12) {
                        frame = 0;
                    }
                    if (frame >= 0 && GameEngine.getObjectSprite(type) != null) {
                        GameEngine.getObjectSprite(type).drawFrame(graphics, frame, ((ox * 11) >> 4) + offX,
                                ((oy * 11) >> 4) + offY, 0, 0, 0);
                    }
                }
            }
        }
    }

    public static void drawWanderer(Graphics graphics, int x, int y, int z) {
        for (int i = 0; i < 1; i++) {
            updateWanderer(i, x, y, z);

            int ox = wanderX[i] >> 16;
            int oy = wanderY[i] >> 16;
            sprites[14].drawFrame(graphics, wanderKind[i], y + ox, z + oy, 0, 0, 0);
        }
    }

    public static void spawnWanderers(int x, int y) {
        for (int i = 0; i < 1; i++) {
            spawnWanderer(i, x, y);
        }
    }

    private static void spawnWanderer(int idx, int x, int y) {
        wanderKind[idx] = (byte) GameEngine.random(0, 5);
        wanderX[idx] = x;
        wanderY[idx] = y;

        int rx = GameEngine.random(0, 128) << 16;
        int ry = GameEngine.random(0, 160) << 16;

        int mode = 0;
        switch (wanderKind[idx]) {
            case 0:
                mode = (GameEngine.random(0, 1) == 0) ? 0 : 3;
                break;
            case 1:
                mode = (GameEngine.random(0, 1) == 0) ? 1 : 3;
                break;
            case 2:
                mode = (GameEngine.random(0, 1) == 0) ? 0 : 2;
                break;
            case 3:
                mode = 2 - ((GameEngine.random(0, 1) == 0) ? 1 : 0);
                break;
            case 4:
                mode = 3;
                break;
            case 5:
                mode = 2;
                break;
            default:
                break;
        }

        switch (mode) {
            case 0:
                wanderX[idx] += rx;
                break;
            case 1:
                wanderX[idx] += rx;
                wanderY[idx] += 10485760;
                break;
            case 2:
                wanderY[idx] += ry;
                break;
            case 3:
                wanderX[idx] += 8388608;
                wanderY[idx] += ry;
                break;
            default:
                break;
        }

        wanderTimer[idx] = 0;
    }

    private static void updateWanderer(int idx, int dx, int dy, int dz) {
        byte kind = wanderKind[idx];

        long ang = sinOf(angleTable[kind]);
        int vx = (int) (((long) dx * cosOf(angleTable[kind])) >> 12);
        int vy = -(int) ((dx * ang) >> 12);

        if (GameEngine.random(0, 100) > 95 && wanderTimer[idx] > 20) {
            wanderKind[idx] = turnTable[(kind << 1) + GameEngine.random(0, 1)];
            wanderTimer[idx] = 0;
        } else {
            int nx = (wanderX[idx] >> 16) + dy;
            int ny = (wanderY[idx] >> 16) + dz;
            if (nx < 0 || nx >= 128 || ny < 0 || ny >= 160) {
                spawnWanderer(idx, -dy << 16, -dz << 16);
            }
        }

        wanderX[idx] += vx;
        wanderY[idx] += vy;
        wanderTimer[idx]++;
    }

    private static void drawPredictedPath(Graphics graphics) {
        int shade = 3 - (GameCanvas.frameCounter & 0x3);
        if (GameCanvas.inSubMenu) {
            shade = 0;
        }

        int ox = -((scrollPos[0] * 11) >> 4 >> 16);
        int oy = -((scrollPos[1] * 11) >> 4 >> 16);

        int x0 = ox + ((ballPos[0] * 11) >> 4 >> 16);
        int y0 = oy + ((ballPos[1] * 11) >> 4 >> 16);

        int dx = cursorPos[0] - ballPos[0];
        int dy = cursorPos[1] - ballPos[1];
        int loft = (GameEngine.loftAngles[GameEngine.clubLoftIndex(GameEngine.clubType, GameEngine.clubIndex)] << 12)
                / 3600;
        int len = (int) GameEngine.sqrt(((long) dx * dx + (long) dy * dy) >> 16) * sinOf(loft)
                / (2 * cosOf(loft)) >> 8;

        for (int i = 0; i < 32; i++) {
            int x1 = ox + ((((ballPos[0] + ((dx * i) >> 5)) * 11) >> 4) >> 16);
            int y1 = oy + ((((ballPos[1] + ((dy * i) >> 5)) * 11) >> 4) >> 16)
                    - ((len * sinOf((i << 11) >> 5)) >> 12);

            graphics.setColor((shade & 0x2) != 0 ? 16776994 : 7842304);
            shade++;

            graphics.drawLine(x0, y0, x1, y1);

            x0 = x1;
            y0 = y1;
        }
    }

    private static void drawAltitudeBars(Graphics graphics) {
        int lastX = 0;
        int lastY = 0;

        int sx = scrollPos[0] >> 16;
        int sy = scrollPos[1] >> 16;
        int gx = (sx * 11) >> 4;
        int gy = (sy * 11) >> 4;

        int lastStep = GameEngine.pathStep;
        if (lastStep >= GameEngine.pathLength) {
            lastStep = GameEngine.pathLength - 1;
        }

        int capN = 10;
        if (hudCounter > 10) {
            capN = hudCounter;
            hudCounter--;
        }

        int low = lastStep - (capN << 1) + 1;
        if (low < 1) {
            low = 1;
        }
        if (hudCounter < 0) {
            low = 1;
        }

        int span = GameEngine.pathStep - low + 1;
        if (span < 10) {
            span = 10;
        }

        int c1 = 0xFF0000;
        int stepR = 9764864 / (span << 1);
        int c2 = 0xFF0000;
        int stepG = 4915200 / (span << 1);
        int c3 = 0xFF0000;
        int stepB = 14417920 / (span << 1);

        int topR = 0;
        int topG = 0;
        int topB = 0;
        int dR = 0;
        int dG = 0;
        int dB = 0;

        if (lastStep >= GameEngine.spinStep) {
            int cnt = lastStep - GameEngine.spinStep + 1;
            int tc;
            if (GameEngine.sideSpin != 0) {
                tc = 11972869;
            } else if (GameEngine.topSpin > 0) {
                tc = 308476;
            } else if (GameEngine.topSpin < 0) {
                tc = 14291492;
            } else {
                tc = 16777215;
            }

            topR = ((tc >> 16) & 0xFF) << 16;
            topG = ((tc >> 8) & 0xFF) << 16;
            topB = (tc & 0xFF) << 16;
            dR = (topR - 0xFF0000) / (cnt << 1);
            dG = (topG - 0xFF0000) / (cnt << 1);
            dB = (topB - 0xFF0000) / (cnt << 1);
        }

        for (int k = lastStep; k >= low; k -= 2) {
            int[] p = GameEngine.pathPoints[k];
            int x = (p[0] * 11 >> 4 >> 16) - gx;
            int y = (p[1] * 11 >> 4 >> 16) - gy;

            int color;
            if (k < GameEngine.spinStep) {
                color = (((c1 - (GameEngine.pathStep - k) * stepR) >> 16) & 0xFF) << 16
                        | (((c2 - (GameEngine.pathStep - k) * stepG) >> 16) & 0xFF) << 8
                        | ((c3 - (GameEngine.pathStep - k) * stepB) >> 16) & 0xFF;
            } else {
                color = (((topR - (GameEngine.pathStep - k) * dR) >> 16) & 0xFF) << 16
                        | (((topG - (GameEngine.pathStep - k) * dG) >> 16) & 0xFF) << 8
                        | ((topB - (GameEngine.pathStep - k) * dB) >> 16) & 0xFF;
            }

            if (k < lastStep) {
                graphics.setColor(color);
                GameEngine.drawSegment(graphics, lastX, lastY, x, y);
            }

            lastX = x;
            lastY = y;
        }
    }

    private static void drawBanner(Graphics graphics) {
        if (GameEngine.isHumanPlayer(GameEngine.currentPlayer)
                || (GameEngine.playerStates[GameEngine.currentPlayer] & 0xF0000000) != 0) {
            return;
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 28);
        graphics.setColor(0xFFFF);
        graphics.fillRect(0, 26, 128, 2);

        String s;
        if (!GameEngine.versusMode) {
            s = new StringBuffer()
                    .append(localizedText(22 + (GameEngine.playerStates[GameEngine.currentPlayer] & 0xFFFFFFF)))
                    .append(' ')
                    .append(localizedText(270))
                    .toString();
        } else {
            s = localizedText(271);
        }

        textRenderer.setMode(7);
        textRenderer.drawString(graphics, s, 64, 14, 3);
    }

    public static void startShot() {
        if (GameEngine.isOnGreen(holePos)) {
            beginShotSetup();
            return;
        }

        resetHighlight(true);
        redrawFlag = -1;
        turnSpeed = 0;
        tiltSpeed = 0;
        viewPan = 0;
        needsRender = false;

        hudDirty = false;
        cameraAngle = GameEngine.angleOf(cursorPos[0] - holePos[0], cursorPos[1] - holePos[1]);
        turnSpeed = 0;
        tiltSpeed = 0;

        aimCos = cosOf(cameraAngle);
        aimSin = sinOf(cameraAngle);
        GameEngine.resetSwingMeter();

        swingBias = 0;
        if (distanceBetween(holePos, courseOrigin) > 110) {
            swingBias = 2;
        }

        if (gameState == 0) {
            GameEngine.showTip(0);
        }

        GameEngine.setViewMode(0);
        MiniMap.redraw = 1;

        // Background layer scroll speeds follow the crosswind.
        int lo = (int) (65536L * cosOf((GameEngine.viewWindDirection << 12) / 360)
                * GameEngine.windSpeed / 77824L);
        int idx = layerSpeeds.length - 1 - 1;
        int dir = lo >= 0 ? -1 : 1;
        int step;
        int val;
        if ((step = 4 - (Math.abs(lo) >> 14)) == 0) {
            val = dir << 16;
        } else {
            val = dir * (65536 / step);
        }
        layerSpeeds[idx--] = val >> 1;
        while (idx >= 0) {
            layerSpeeds[idx--] = val;
        }

        copyVector(vecD, cursorPos);
        GameEngine.subtractInPlace(vecD, holePos);
        vecD[2] = 0;
        copyVector(vecC, vecD);
        GameEngine.normalize(vecC);
        GameEngine.scaleVector(vecC, 655360);
        GameEngine.rotate(vecC, 0, -4096);
        GameEngine.addVector(vecC, holePos);
        aimLocked = false;
        updateShotView();
    }

    public static void initTerrainRows() {
        for (int i = 0; i < 30; i++) {
            terrainRows[i] = new byte[200];
        }
        for (int i = 0; i < 30; i++) {
            rowFlags[i] = 0;
        }
    }

    private static void setTerrainByte(int x, int y, int v) {
        terrainGrid[x * 65 + y] = (byte) v;
    }

    private static byte getTerrainByte(int x, int y) {
        return terrainGrid[x * 65 + y];
    }

    private static void resetMarkers() {
        markerCount = 0;
    }

    private static void addMarker(int x, int y, int size) {
        markerX[markerCount] = (short) x;
        markerY[markerCount] = (short) y;
        markerSize[markerCount] = (short) size;
        markerType[markerCount] = 0;

        markerCount++;
    }

    private static void sortMarkers() {
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < markerCount - 1; i++) {
                if (markerY[i] > markerY[i + 1]
                        || (markerY[i] == markerY[i + 1] && markerX[i] > markerX[i + 1])) {
                    short ty = markerY[i];
                    markerY[i] = markerY[i + 1];
                    markerY[i + 1] = ty;

                    short tx = markerX[i];
                    markerX[i] = markerX[i + 1];
                    markerX[i + 1] = tx;

                    short ts = markerSize[i];
                    markerSize[i] = markerSize[i + 1];
                    markerSize[i + 1] = ts;

                    swapped = true;
                }
            }
        } while (swapped);

        short lastY = -1;
        int groupStart = -1;
        for (int i = 0; i < markerCount; i++) {
            if (markerY[i] != lastY) {
                int prev = i - 1;
                if (groupStart != -1 && prev != -1 && prev - groupStart + 1 > 1) {
                    markerType[groupStart] = 2;
                    markerType[prev] = 3;
                }
                groupStart = i;
                lastY = markerY[i];
            } else {
                markerType[i] = (byte) (i & 0x1);
            }
        }

        int last = markerCount - 1;
        if (groupStart != -1 && last != -1 && last - groupStart + 1 > 1) {
            markerType[groupStart] = 2;
            markerType[last] = 3;
        }
    }

    private static void drawMarkers(Graphics graphics) {
        int pan = viewPan << 16;
        int panStep = -(pan / 49);
        Sprite sprite = sprites[8];
        int width = sprite.getFrameWidth(0);
        for (int i = 0; i < markerCount; i++) {
            int y = markerY[i];
            int x = -105 + markerX[i] - ((pan + panStep * y) >> 16);
            y += 72;
            int left = x - (width >> 1);
            graphics.setClip(left, y, width, markerSize[i]);
            sprite.drawFrame(graphics, markerType[i], left, y, 0, 0, 0);
        }
        graphics.setClip(0, 0, 128, 160);
    }

    private static void buildMarkers() {
        resetMarkers();
        int scale = 346112;

        for (int x = 0; x <= 64; x++) {
            int i = x;
            byte prev = terrainGrid[i];
            i += 65;

            for (int y = 1; y < 30; y++) {
                byte cur = terrainGrid[i];
                if (cur < 4 && prev == 4) {
                    int start = i;
                    int k;
                    for (k = y - 1; k > 0 && k > y - 15; k--) {
                        start -= 65;
                        if (terrainGrid[start] != 4) {
                            break;
                        }
                    }
                    int mx = (338 - ((x * scale) >> 16));
                    int my = 60 - 2 * (y + 1);
                    int len = y - k;
                    addMarker(mx, my, len + len);
                }

                prev = cur;
                i += 65;
            }
        }

        sortMarkers();
    }

    private static void drawTerrainBands() {
        int my = 60;
        int scale = 346112;

        for (int row = 0; row < 30; row++) {
            my -= 2;
            byte band = getTerrainByte(row, 0);
            byte cur = -1;
            int run = 1;
            int runStart = 0;
            int lastA = -1;
            int lastB = -1;
            int off = 0;

            for (int y = 64; y > 0; y--) {
                cur = getTerrainByte(row, y);

                if (cur != band) {
                    int bandIdx = angleBands[band];
                    int len = (run * scale) >> 16;
                    int pos = off;
                    int n = (len + 32) / 33;
                    for (int k = 0; k < n; k++) {
                        drawBandSlice(my, bandIdx, pos, 33);
                        pos += 33;
                    }

                    if (lastB != -1) {
                        drawBandSlice(my, lastA, runStart, 5);
                        drawBandSlice(my, lastB, runStart - 5, 5);
                    }

                    lastA = (angleBands[band] << 1) + 6;
                    lastB = (angleBands[cur] << 1) + 5;
                    off += len;
                    band = cur;
                    runStart = off;
                    run = 1;
                } else {
                    run++;
                }
            }

            int bandEnd = angleBands[cur];
            int lenEnd = (run * scale) >> 16;
            int posEnd = off;
            int nEnd = (lenEnd + 32) / 33;

            for (int k = 0; k < nEnd; k++) {
                drawBandSlice(my, bandEnd, posEnd, 33);
                posEnd += 33;
            }

            if (lastB != -1) {
                drawBandSlice(my, lastA, runStart, 5);
                drawBandSlice(my, lastB, runStart - 5, 5);
            }
        }

        screenGraphics.setClip(0, 0, 128, 160);
    }

    private static void drawBandSlice(int my, int type, int off, int size) {
        int ox = my % 11;
        Image image = tileSet.frameImages[0][type];

        if (off + size < 143) {
            screenGraphics.drawRegion(image, 0, ox, size, 2, 0, off, my, 0);
            return;
        }

        if (off >= 143) {
            imageGraphics.drawRegion(image, 0, ox, size, 2, 0, off - 143, my, 0);
            return;
        }

        // The slice straddles the edge of the screen buffer.
        int first = 143 - off;
        screenGraphics.drawRegion(image, 0, ox, first, 2, 0, off, my, 0);
        imageGraphics.drawRegion(image, first, ox, size - first, 2, 0, 0, my, 0);
    }

    private static void renderTerrainView() {
        screenGraphics.setClip(0, 0, 143, 154);

        viewDir[0] = cosOf(cameraAngle) << 4;
        viewDir[1] = -sinOf(cameraAngle) << 4;
        viewDir[2] = 0;

        long sn = sinOf(256);
        long cs = cosOf(256);
        copyVector(viewRight, viewDir);
        GameEngine.rotate(viewRight, (int) cs, (int) -sn);
        copyVector(viewLeft, viewDir);
        GameEngine.rotate(viewLeft, (int) cs, (int) sn);
        copyVector(vecA, viewDir);
        GameEngine.scaleVector(vecA, -1703936);
        setVector(cameraEye, holePos[0] + vecA[0], holePos[1] + vecA[1], 0);

        int radius = 720896;
        int step = 4096;

        for (int row = 0; row < 30; row++) {
            copyVector(rayPos, viewRight);
            GameEngine.scaleVector(rayPos, radius);

            int acc = 0;
            int inc = 524288;

            for (int k = 64; k >= 0; k--) {
                long x1 = (long) rayPos[0] << 1;
                long y1 = (long) rayPos[1] << 1;
                int ai = acc >> 16;
                long cs2 = cosOf(ai);
                long sn2 = sinOf(ai);

                int band = GameEngine.getTerrainBand(
                        (cameraEye[0] + (int) ((x1 * cs2 - y1 * sn2) >> 12)) >> 16,
                        (cameraEye[1] + (int) ((y1 * cs2 + x1 * sn2) >> 12)) >> 16);

                setTerrainByte(row, k, band > 4 ? 4 : band);

                acc += inc;
            }

            radius += step;
            step += 11942;
        }

        buildMarkers();
        projectObjects();
        drawTerrainBands();
        needsRender = true;
    }

    private static void projectObjects() {
        collectVisibleObjects();
        sortVisibleByDistance();
        cameraDirty = true;
        arcSkipOnce = true;
        int radius = 720896;
        int step = 4096;
        int row = 60;
        for (int ring = 0; ring < 30; ring++) {
            row -= 2;
            copyVector(rayPos, viewRight);
            GameEngine.scaleVector(rayPos, radius);
            copyVector(rayPosB, viewLeft);
            GameEngine.scaleVector(rayPosB, radius);
            radius += step;
            step += 11942;
            long ringWidth = GameEngine.distanceLong(rayPos, rayPosB);
            long r = radius;
            long limit = r * r >> 32;
            for (int i = 0; i < visibleIndexCount; i++) {
                int obj = visibleIndices[i];
                if (objects[obj][8] == 0 && objects[obj][5] <= limit) {
                    long dx = objects[obj][0] - cameraEye[0] - (rayPos[0] << 1);
                    long side = (long) (objects[obj][1] - cameraEye[1] - (rayPos[1] << 1)) * viewDir[0]
                            - dx * viewDir[1] >> 1;
                    int x;
                    if (objects[obj][3] == 3) {
                        x = Math.abs((int) (side / ringWidth * 128L >> 16));
                        x += 105;
                    } else {
                        x = Math.abs((int) (side / ringWidth * 338L >> 16));
                    }
                    objects[obj][6] = x;
                    objects[obj][7] = row;
                    int size;
                    if (row < 3) {
                        size = 1;
                    } else if (row < 15) {
                        size = 3;
                    } else if (row < 25) {
                        size = 5;
                    } else if (row < 38) {
                        size = 7;
                    } else if (row < 48) {
                        size = 9;
                    } else {
                        size = -1;
                    }
                    objects[obj][8] = size;
                    if (objects[obj][3] == 3) {
                        int frame = 1;
                        if (size >= 0) {
                            frame = size;
                        }
                        selectedClub = frame;
                    }
                }
            }
        }
        needsRender = true;
    }

    public static void computeArc(int distance) {
        int ring;
        // Find the ring that matches the distance.
        for (ring = 30; distance < ringRadii[ring] >> 16 && ring >= 1; ring--) {
        }
        int side = swingBias * 3;
        int rise = 2 * ring - 11 + 2;
        int startX = 64 + side;
        int startY = 121 - rise;
        arcPoints[0][0] = startX;
        arcPoints[0][1] = startY;
        int sideFixed = side << 16;
        int riseFixed = rise << 16;
        int height = distance >> 1;
        if (height < 31) {
            height = 31;
        }
        if (height > 62) {
            height = 62;
        }
        GameEngine.arcHeight = 6 - 2 * (height - 31) / 31;
        for (int k = 1; k <= 128; k++) {
            int x = ((arcPoints[0][0] << 16) - ((sideFixed * k) >> 7)) >> 16;
            int y = (((arcPoints[0][1] << 16) + ((riseFixed * k) >> 7)) >> 16)
                    - ((height * sinOf((k << 11) >> 7)) >> 12);
            arcPoints[k][0] = x;
            arcPoints[k][1] = y;
        }
    }

    private static void drawAimArc(Graphics graphics) {
        if (!GameEngine.isHumanPlayer(GameEngine.currentPlayer)) {
            return;
        }
        if (arcSkipOnce) {
            arcSkipOnce = false;
            return;
        }
        int lie = GameEngine.getLie(cursorPos);
        boolean blocked = lie == 4 || lie == 6 || nearHole;
        int[] colors = blocked ? blockedAimColors : aimColors;
        int shade = 3 - (GameCanvas.frameCounter & 0x3);
        for (int k = 0; k < 32; k++) {
            int x0 = arcPoints[(k << 7) >> 5][0];
            int y0 = arcPoints[(k << 7) >> 5][1];
            int next = k == 31 ? 128 : ((k + 1) << 7) >> 5;
            int x1 = arcPoints[next][0];
            int y1 = arcPoints[next][1];
            if ((shade-- & 0x2) != 0) {
                graphics.setColor(colors[0]);
                graphics.drawLine(x0, y0, x1, y1);
                if (k < 32 && k > 24 || k > 4 && swingBias > 0) {
                    graphics.drawLine(x0 - 1, y0, x1 - 1, y1);
                }
                if (k < 32 && k > 24 || k > 4 && swingBias <= 0) {
                    graphics.drawLine(x0 + 1, y0, x1 + 1, y1);
                }
            }
            if (k == 16) {
                int labelX = arcPoints[0][0];
                int labelY = arcPoints[0][1];
                sprites[18].drawFrame(graphics, 0, labelX, labelY, 0, 0, 0);
                textRenderer.setMode(blocked ? 2 : 7);
                String s;
                if (blocked) {
                    if (nearHole) {
                        s = localizedText(265);
                    } else {
                        s = localizedText(197 + lie);
                    }
                } else {
                    s = new StringBuffer().append(aimDistance >> 16).append(localizedText(2)).toString();
                }
                textRenderer.drawString(graphics, s, labelX + 4, labelY, 36);
            }
        }
    }

    private static void drawSceneImage(Graphics graphics) {
        int pan = viewPan << 16;
        int panStep = -(pan / 49);
        for (int y = 0; y < 60; y += 4) {
            int x = 105 + (pan >> 16);
            int h = 4;
            if (y + 4 > 60) {
                h = 4 + y - 60;
            }
            drawImageClipped(graphics, GameEngine.sceneBuffer, x, y, 143 - x, h, 0, 72 + y);
            drawImageClipped(graphics, sceneImage, 0, y, 195, h, 143 - x, 72 + y);
            pan += panStep << 2;
        }
        graphics.setClip(0, 0, 128, 160);
    }

    public static void resetHighlight(boolean hint) {
        cameraDirty = true;
        if (hint) {
            hintHighlight = false;
            highlightIndex = -1;
            return;
        }
        nearHole = false;
        nearestIndex = -1;
    }

    private static void computeTrajectory() {
        if (gameState == 0 && GameEngine.isHumanPlayer(GameEngine.currentPlayer) && cameraDirty) {
            cameraDirty = false;
            int speed = GameEngine.speedForDistance(aimDistance);
            GameEngine.simulateShot(GameEngine.clubType, GameEngine.clubIndex, speed, ballPos, cursorPos,
                    true, true, false, false, true, false, 6553);
            checkTrajectoryHit();
        }
    }

    private static void checkTrajectoryHit() {
        int[] hit = new int[10];
        nearestIndex = -1;
        nearHole = false;
        for (int i = 0; i < GameEngine.pathLength - 1; i++) {
            copyVector(vecB, GameEngine.pathPoints[i + 1]);
            GameEngine.traceSegment(hit, GameEngine.pathPoints[i], vecB);
            nearHole = hit[0] == 1;
            if (nearHole) {
                nearestIndex = hit[1];
                // The flag itself does not block the shot.
                if (objects[nearestIndex][3] == 3) {
                    nearHole = false;
                    nearestIndex = -1;
                }
                return;
            }
        }
    }

    public static void drawShotView(Graphics graphics) {
        if (!needsRender) {
            renderTerrainView();
        }
        boolean firstFrame = false;
        if (!hudDirty) {
            screenGraphics.setClip(0, 0, 128, 160);
            if (gameState == 1) {
                firstFrame = true;
                redrawFlag = -1;
            }
            hudDirty = true;
        }
        if (gameState != 1 || hudRedraw || GameCanvas.inSubMenu) {
            graphics.setClip(0, 0, 128, 132);
            graphics.setClip(0, 0, 128, 160);
            drawGroundGrid(graphics, 72);
            drawSceneImage(graphics);
            drawMarkers(graphics);
            drawObjects(graphics);
            if (GameEngine.isHumanPlayer(GameEngine.currentPlayer) && gameState != 55) {
                int flagX;
                if (holeScreenX >= 0 && holeScreenX < 128) {
                    flagX = holeScreenX;
                } else {
                    int heading = viewHeading;
                    long cs = cosOf(heading);
                    long sn = sinOf(heading);
                    long dx = courseOrigin[0] - holePos[0];
                    long dy = -(courseOrigin[1] - holePos[1]);
                    int angle = GameEngine.angleOf((int) (dx * cs + dy * sn >> 12), -(int) (dy * cs - dx * sn >> 12))
                            & 0xFFF;
                    if (angle > 2048) {
                        angle -= 4096;
                    }
                    if (angle < -2048) {
                        angle += 4096;
                    }
                    flagX = 64 - (angle * 338 >> 8);
                }
                GameEngine.flagSprite.drawFrame(graphics, 10, flagX, 22, 0, 0, 0);
                textRenderer.setMode(0);
                textRenderer.drawString(graphics,
                        new StringBuffer().append(distanceBetween(holePos, courseOrigin)).append(localizedText(2))
                                .toString(),
                        flagX, 27, 17);
            }
            if (gameState == 18) {
                int head = GameEngine.trailHead < GameEngine.trailEnd ? GameEngine.trailHead : GameEngine.trailEnd;
                int tail = Math.max(0, head - (GameEngine.trailLength << 1));
                int startColor = trailStartColors[GameEngine.trailColorIndex];
                int endColor = trailEndColors[GameEngine.trailColorIndex];
                int thickEnd = tail + ((head - 2 - tail + 1) >> 2);
                int red = endColor & 0xFF0000;
                int redStep = (red - (startColor & 0xFF0000)) / 20;
                int green = (endColor & 0xFF00) << 8;
                int greenStep = (green - ((startColor & 0xFF00) << 8)) / 20;
                int blue = (endColor & 0xFF) << 16;
                int blueStep = (blue - ((startColor & 0xFF) << 16)) / 20;
                for (int k = head - 2; k > tail; k -= 2) {
                    graphics.setColor((red - (head - 1 - k) * redStep >> 16 & 0xFF)
                            | (green - (head - 1 - k) * greenStep >> 16 & 0xFF) << 8
                            | (blue - (head - 1 - k) * blueStep >> 16 & 0xFF) << 16);
                    int y0 = arcPoints[k][1];
                    int y1 = arcPoints[k + 2][1];
                    int x0 = arcPoints[k][0];
                    int x1 = arcPoints[k + 2][0];
                    if (k > thickEnd) {
                        graphics.drawLine(x0 - 1, y0, x1 - 1, y1);
                        graphics.drawLine(x0 + 1, y0, x1 + 1, y1);
                    }
                    graphics.setColor(-1);
                    graphics.drawLine(x0, y0, x1, y1);
                }
                if (GameEngine.trailHead <= GameEngine.trailEnd) {
                    graphics.setColor(-1);
                    ballSprite.drawFrame(graphics, 0, GameEngine.trailBallX - 1, GameEngine.trailBallY - 1, 0, 0, 0);
                }
            }
            if (GameEngine.isHumanPlayer(GameEngine.currentPlayer)) {
                if (aimLocked) {
                    MiniMap.invalidate();
                }
                MiniMap.update();
                MiniMap.draw(graphics);
            }
            if (gameState == 0 && needsRender) {
                distanceBetween(cameraEye, cursorPos);
                drawAimArc(graphics);
            }
            if (gameState == 0 || gameState == 13 || gameState == 2 || firstFrame) {
                ballSprite.drawFrame(graphics, 0, 64, 121, 0, 0, 0);
            }
            switch (gameState) {
                case 2:
                case 11:
                case 18:
                case 21:
                case 41:
                case 42:
                case 52:
                    break;
                case 19:
                case 44:
                case 47:
                case 49:
                case 50:
                case 51:
                case 54:
                    if (!GameEngine.isMessageActive()) {
                        GameEngine.updateMessage();
                    }
                    break;
                default:
                    GameEngine.updateMessage();
                    break;
            }
            if (aimLocked) {
                GameCanvas.animFlags[0] |= 0x1;
            } else {
                GameCanvas.animFlags[0] &= ~0x1;
            }
            GameCanvas.renderAnimFrame(0, graphics, 64, 121);
            graphics.setClip(0, 0, 128, 160);
            drawBanner(graphics);
            GameEngine.drawWindIndicator(graphics, (GameEngine.viewWindDirection * 10 + 225) / 450 & 7);
            if (redrawFlag != 0) {
                redrawFlag = 0;
                GameEngine.messageId = -1;
                GameEngine.beginPanel(graphics);
                if (gameState == 1) {
                    GameEngine.drawSwingMeter(graphics, false);
                    GameEngine.drawSwingPanel(graphics);
                }
                if (gameState != 21 || GameEngine.isTurnOver(GameEngine.currentPlayer)) {
                    drawCenterMessage(graphics);
                }
                GameEngine.endPanel(graphics);
            }
            hudRedraw = false;
        }
        if (gameState == 1) {
            graphics.setClip(0, 0, 128, 160);
            if (!firstFrame) {
                GameEngine.drawSwingMeter(graphics, true);
                GameEngine.drawSwingPanel(graphics);
            }
            GameEngine.endPanel(graphics);
        } else if (GameEngine.isHumanPlayer(GameEngine.currentPlayer) && gameState != 55) {
            GameEngine.drawMessage(graphics);
        }
        drawHoleInfo(graphics);
    }

    private static void refreshCameraTarget() {
        String label;
        if (GameEngine.clubIndex >= 13) {
            label = localizedText(224);
        } else {
            label = localizedText(221);
        }
        if (label.compareTo(clubLabel) != 0) {
            redrawFlag = -1;
        }
        clubLabel = label;
    }

    private static void sortVisibleByDistance() {
        for (int end = visibleIndexCount - 1; end >= 0; end--) {
            for (int i = 1; i <= end; i++) {
                if (objects[visibleIndices[i - 1]][5] > objects[visibleIndices[i]][5]) {
                    int tmp = visibleIndices[i - 1];
                    visibleIndices[i - 1] = visibleIndices[i];
                    visibleIndices[i] = tmp;
                }
            }
        }
    }

    private static void drawObjects(Graphics graphics) {
        int panStep = (viewPan << 16) / 49;
        holeScreenX = -1;
        for (int i = visibleIndexCount - 1; i >= 0; i--) {
            int obj = visibleIndices[i];
            int ox = objects[obj][6];
            int oy = objects[obj][7];
            int x = ox - (((viewPan << 16) - panStep * oy) >> 16) - 105;
            int y = oy + 72;
            int frame = objects[obj][8];
            if (frame > 0) {
                int type = objects[obj][3];
                switch (type) {
                    case 1:
                        type = 2;
                        break;
                    case 3:
                        holeScreenX = x;
                        holeScreenY = y;
                        frame += 10;
                        break;
                    case 7:
                        continue;
                    default:
                        break;
                }
                if (GameEngine.getObjectSprite(type) != null) {
                    GameEngine.getObjectSprite(type).drawFrame(graphics, frame, x, y, 0, 0, 0);
                }
            }
        }
    }

    private static void collectVisibleObjects() {
        visibleIndexCount = 0;
        int[] nearRight = new int[3];
        int[] nearLeft = new int[3];
        int[] farRight = new int[3];
        int[] farLeft = new int[3];
        copyVector(nearRight, viewRight);
        copyVector(nearLeft, viewLeft);
        GameEngine.scaleVector(nearRight, 720896);
        GameEngine.scaleVector(nearLeft, 720896);
        GameEngine.addVector(nearRight, cameraEye);
        GameEngine.addVector(nearLeft, cameraEye);
        copyVector(farRight, viewRight);
        copyVector(farLeft, viewLeft);
        GameEngine.scaleVector(farRight, 6094848);
        GameEngine.scaleVector(farLeft, 6094848);
        GameEngine.addVector(farRight, cameraEye);
        GameEngine.addVector(farLeft, cameraEye);

        // Edge equations of the view trapezoid.
        int rightA = farRight[1] - nearRight[1];
        int rightB = -farRight[0] + nearRight[0];
        int rightC = GameEngine.multiply(nearRight[0], -farRight[1] + nearRight[1])
                + GameEngine.multiply(nearRight[1], farRight[0] - nearRight[0]);
        int leftA = farLeft[1] - nearLeft[1];
        int leftB = -farLeft[0] + nearLeft[0];
        int leftC = GameEngine.multiply(nearLeft[0], -farLeft[1] + nearLeft[1])
                + GameEngine.multiply(nearLeft[1], farLeft[0] - nearLeft[0]);
        int nearA = nearRight[1] - nearLeft[1];
        int nearB = -nearRight[0] + nearLeft[0];
        int nearC = GameEngine.multiply(nearLeft[0], -nearRight[1] + nearLeft[1])
                + GameEngine.multiply(nearLeft[1], nearRight[0] - nearLeft[0]);
        GameEngine.distance(farRight, farLeft);

        int reach = GameEngine.multiply(131072, 6094848);
        int rightY = cameraEye[1] + GameEngine.multiply(viewRight[1], reach);
        int leftY = cameraEye[1] + GameEngine.multiply(viewLeft[1], reach);
        int forwardY = cameraEye[1] + GameEngine.multiply(viewDir[1], reach);
        int minY = rightY;
        int maxY = rightY;
        if (minY > leftY) {
            minY = leftY;
        }
        if (minY > forwardY) {
            minY = forwardY;
        }
        if (minY > cameraEye[1]) {
            minY = cameraEye[1];
        }
        if (maxY < leftY) {
            maxY = leftY;
        }
        if (maxY < forwardY) {
            maxY = forwardY;
        }
        if (maxY < cameraEye[1]) {
            maxY = cameraEye[1];
        }
        int first = GameEngine.findFirstObject(minY);
        int last = GameEngine.findFirstObject(maxY);
        for (int i = first; i < last; i++) {
            if ((objects[i][4] & 0x2) != 0) {
                int ox = objects[i][0];
                int oy = objects[i][1];
                if (GameEngine.multiply(ox, nearA) + GameEngine.multiply(oy, nearB) + nearC <= 0
                        && GameEngine.multiply(ox, rightA) + GameEngine.multiply(oy, rightB) + rightC <= 0
                        && GameEngine.multiply(ox, leftA) + GameEngine.multiply(oy, leftB) + leftC >= 0) {
                    int dx = cameraEye[0] - ox >> 17;
                    int dy = cameraEye[1] - oy >> 17;
                    int dist2 = dx * dx + dy * dy;
                    if (dist2 <= 34596) {
                        visibleIndices[visibleIndexCount++] = i;
                        objects[i][8] = 0;
                        objects[i][5] = dist2;
                    }
                }
            }
        }
        viewHeading = GameEngine.angleOf(cursorPos[0] - cameraEye[0], cursorPos[1] - cameraEye[1]);
    }

    private static void drawGroundGrid(Graphics graphics, int off) {
        if (gameState != 2 && gameState != 18 && GameEngine.windSpeed != 0) {
            for (int i = 6; i >= 0; i--) {
                layerOffsets[i] += layerSpeeds[i];
            }
        }
        int pan = viewPan;
        int wrap = GameEngine.skyWidth * 11;
        int rowBase = 0;
        int y = off - GameEngine.skyHeight * 11;
        for (int row = 0; row < GameEngine.skyHeight; row++) {
            int pos;
            for (pos = pan + (layerOffsets[row] >> 16); pos < 0; pos += wrap) {
            }
            for (; pos >= wrap; pos -= wrap) {
            }
            int idx = pos / 11;
            int count = (pos + 128 + 1) / 11 - idx;
            int x = -(pos % 11);
            for (int c = 0; c <= count; c++) {
                int tIdx = idx + rowBase;
                int shade = (GameEngine.skyFlips[tIdx >> 2] >> (6 - ((tIdx & 0x3) << 1))) & 0x3;
                GameEngine.skySprite.drawTile(graphics, GameEngine.skyTiles[tIdx], x, y, shade);
                idx++;
                if (idx >= GameEngine.skyWidth) {
                    idx = 0;
                }
                x += 11;
            }
            rowBase += GameEngine.skyWidth;
            y += 11;
        }
    }

    public static void handleShotInput() {
        shotPending = false;
        if ((keyPressed & 0x1) != 0) {
            resetToBall();
            if (roundPhase == 0) {
                roundPhase++;
                showPauseScreen();
                setScrollToPoint(cursorPos);
                updateSwing();
            }
            return;
        }
        if (gameState == 0) {
            if ((keyPressed & 0x40000) != 0) {
                GameEngine.nextClub();
                MiniMap.redraw = 1;
                needsRefresh = true;
            }
            if ((keyPressed & 0x80000) != 0) {
                GameEngine.previousClub();
                MiniMap.redraw = 1;
                needsRefresh = true;
            }
            if ((keyState & 0x404) != 0) {
                tiltSpeed++;
                if (tiltSpeed > 10) {
                    tiltSpeed = 10;
                }
            } else if ((keyState & 0x900) != 0) {
                tiltSpeed--;
                if (tiltSpeed < -10) {
                    tiltSpeed = -10;
                }
            } else {
                tiltSpeed = 0;
            }
            if ((keyState & 0x1010) != 0) {
                turnSpeed = -1;
                swingBias--;
                if (viewPan <= -105) {
                    if (swingBias < -22) {
                        shotPending = true;
                        resetToBall();
                        return;
                    }
                } else if (swingBias < -3) {
                    swingBias = -3;
                }
            } else if ((keyState & 0x2040) != 0) {
                turnSpeed = 1;
                swingBias++;
                if (viewPan >= 105) {
                    if (swingBias > 22) {
                        shotPending = true;
                        resetToBall();
                        return;
                    }
                } else if (swingBias > 3) {
                    swingBias = 3;
                }
            } else {
                turnSpeed = 0;
            }
            if ((keyPressed & 0x4020) != 0 && !GameEngine.isBusy() && roundPhase != 0) {
                maybeStartShot();
            }
        }
    }

    private static void maybeStartShot() {
        turnSpeed = 0;
        tiltSpeed = 0;
        if (GameEngine.isOnGreen(holePos)) {
            enterBallFlight();
            return;
        }
        gameState = 1;
        MiniMap.redraw = 1;
        GameEngine.resetBallFlight();
        GameEngine.startSwing();
        hudDirty = false;
        redrawFlag = -1;
        hudRedraw = true;
    }

    public static void updateShotView() {
        if (gameState == 0 && roundPhase == 0 && idleTicks++ > 100) {
            showPauseScreen();
            turnSpeed = 0;
            tiltSpeed = 0;
        }
        if (needsRefresh) {
            cameraAngle = GameEngine.angleOf(cursorPos[0] - holePos[0], cursorPos[1] - holePos[1]);
            aimDistance = GameEngine.fixedDistance(holePos, cursorPos);
            turnSpeed = 0;
            tiltSpeed = 0;
        }
        int turn = turnSpeed;
        if (turnSpeed != 0) {
            int bias;
            if (swingBias < -3) {
                bias = -3;
            } else if (swingBias > 3) {
                bias = 3;
            } else {
                bias = swingBias;
            }
            turnSpeed *= -Math.abs(bias);
            if (Math.abs(bias) >= 3) {
                viewPan += bias;
            }
            if (viewPan < -105) {
                viewPan = -105;
            }
            if (viewPan > 105) {
                viewPan = 105;
            }
            if (viewPan > -105 && viewPan < 105) {
                viewHeading = GameEngine.angleOf(cursorPos[0] - cameraEye[0], cursorPos[1] - cameraEye[1]);
            }
            GameEngine.resetSwingMeter();
            hudDirty = false;
            MiniMap.redraw = 1;
        }
        cameraAngle += turnSpeed;
        aimDistance += tiltSpeed << 16;
        if (aimDistance < 65536) {
            aimDistance = 65536;
        }
        int maxD = scaleByPower(GameEngine.clubType, GameEngine.clubType == 0 ? 0 : 13) << 16;
        if (aimDistance > maxD) {
            aimDistance = maxD;
        }
        boolean changed = turn != 0 || tiltSpeed != 0;
        if (changed) {
            GameEngine.setShotDistance(aimDistance >> 16);
            MiniMap.redraw = 1;
        }
        if (changed || needsRefresh) {
            long dx = ((long) cosOf(cameraAngle) * aimDistance) >> 11;
            long dy = ((long) sinOf(cameraAngle) * aimDistance) >> 11;
            cursorPos[0] = holePos[0] + (int) dx;
            cursorPos[1] = holePos[1] - (int) dy;
            GameEngine.onAimChanged();
            refreshCameraTarget();
            cameraDirty = true;
        }
        int distance = distanceBetween(cameraEye, cursorPos);
        if (gameState == 0 || gameState == 53) {
            computeArc(distance);
        }
        findArcTarget(distance);
        needsRefresh = false;
    }

    public static void findArcTarget(int distance) {
        if (cameraDirty) {
            nearestIndex = -1;
            nearHole = false;
            hintHighlight = false;
            highlightIndex = -1;
        }
        if (GameEngine.isHumanPlayer(GameEngine.currentPlayer) && cameraDirty) {
            cameraDirty = false;
            int panStep = (viewPan << 16) / 49;
            int range = distance * distance;
            for (int i = visibleIndexCount - 1; i >= 0; i--) {
                int obj = visibleIndices[i];
                switch (objects[obj][3]) {
                    case 1:
                    case 2:
                        if (objects[obj][8] >= 3 && objects[obj][5] <= range) {
                            int ox = objects[obj][6];
                            int oy = objects[obj][7];
                            int x = ox - (((viewPan << 16) - panStep * oy) >> 16) - 105;
                            int y = oy + 72;
                            int[] rect = new int[4];
                            int arcIndex = 128
                                    - (128 * (int) GameEngine.sqrt((long) ((objects[obj][5] << 16) / range)) >> 8);
                            int[] point = arcPoints[arcIndex];
                            for (int part = 0; part < 2; part++) {
                                Sprite sprite = GameEngine.getObjectSprite(2);
                                if (sprite != null && sprite.getFrameLength(objects[obj][8]) > part) {
                                    sprite.readQuad(rect, objects[obj][8], part);
                                    rect[0] += x;
                                    rect[1] += y;
                                    rect[2] += rect[0];
                                    rect[3] += rect[1];
                                    int px = point[0];
                                    int py = point[1];
                                    if (px >= rect[0] && py >= rect[1] && px <= rect[2] && py <= rect[3]) {
                                        nearestIndex = 128 - arcIndex;
                                        nearHole = true;
                                        hintHighlight = true;
                                        highlightIndex = i + (part > 0 ? 1000 : 0);
                                        GameEngine.flightFlags |= 6;
                                        return;
                                    }
                                    arcIndex = 64;
                                    point = arcPoints[64];
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void setupObstacleShot() {
        GameEngine.resetBallFlight();
        GameEngine.pathLength = 6;
        GameEngine.pathStep = GameEngine.pathLength;
        int deflect = 1024;
        if (mirrored) {
            deflect = -1024;
        }
        if (highlightIndex >= 1000) {
            highlightIndex -= 1000;
            deflect >>= 1;
        }
        int obj = visibleIndices[highlightIndex];
        int ox = objects[obj][0];
        int oy = objects[obj][1];
        int[] bounce = GameEngine.pathPoints[4];
        int angle = cameraAngle;
        int sn = -sinOf(angle);
        bounce[0] = 10 * cosOf(angle) << 4;
        bounce[1] = 10 * sn << 4;
        bounce[2] = 0;
        int rotSin = -sinOf(deflect);
        GameEngine.rotate(bounce, cosOf(deflect), rotSin);
        bounce[0] += ox;
        bounce[1] += oy;
        copyVector(GameEngine.pathPoints[5], bounce);
        setScrollToPoint(bounce);
        int[] impact = GameEngine.pathPoints[2];
        impact[0] = ox;
        impact[1] = oy;
        impact[2] = 0;
        copyVector(GameEngine.pathPoints[3], impact);
        copyVector(GameEngine.pathPoints[1], holePos);
        hudCounter = -1;
        GameEngine.spinControlVisible = false;
        GameEngine.landingResult = 0;
        int lie = GameEngine.getLie(GameEngine.pathPoints[GameEngine.pathLength - 1]);
        if (lie == 6 || lie == 4) {
            GameEngine.landingResult = 2;
        }
        GameEngine.flightFlags |= 6;
        GameEngine.shotDistance = distanceBetween(GameEngine.pathPoints[0],
                GameEngine.pathPoints[GameEngine.pathLength - 1]);
    }

    private static void updatePathPreview() {
        if ((playerMask >> (GameEngine.currentPlayer << 3) & 0xFF) != 0 && viewChanged
                && GameEngine.isHumanPlayer(GameEngine.currentPlayer) && gameState == 0) {
            viewChanged = false;
            int savedX = courseOrigin[0];
            int savedY = courseOrigin[1];
            int savedZ = courseOrigin[2];
            courseOrigin[0] = -1;
            courseOrigin[1] = -1;
            courseOrigin[2] = -1;
            long travelled = (GameEngine.distanceLong(holePos, cursorPos) >> 1) + 65536L;
            long clubRange = scaleByPower(GameEngine.clubType, GameEngine.clubIndex);
            long percent = 6553600L;
            if (travelled < clubRange << 16) {
                percent = travelled * 100L / clubRange;
            }
            int speed = GameEngine.speedForDistance(
                    (int) (percent * GameEngine.clubMaxDistance(GameEngine.clubType, GameEngine.clubIndex) / 100L));
            GameEngine.simulateShotFromAngle(1, GameEngine.clubIndex, speed, ballPos, cameraAngle,
                    true, false, false, false, true, false, 6553);
            courseOrigin[0] = savedX;
            courseOrigin[1] = savedY;
            courseOrigin[2] = savedZ;
            if (GameEngine.isOnGreen(holePos)) {
                buildPathPoints();
            }
        }
    }

    private static void drawShotPath(Graphics graphics) {
        int lastX = 0;
        int lastY = 0;
        if (pathCount != 0) {
            if (GameEngine.pathLength == 2) {
                int[] from = GameEngine.pathPoints[0];
                int fromX = from[0];
                int fromY = from[1];
                int[] to = GameEngine.pathPoints[1];
                int toX = to[0];
                int toY = to[1];
                graphics.setColor(-32640);
                graphics.drawLine(fromX, fromY, toX, toY);
                ballSprite.drawFrame(graphics, 0, toX, toY, 0, 0, 0);
                return;
            }
            for (int i = 0; i < pathCount - 7; i++) {
                int[] p = GameEngine.pathPoints[pathIndices[i]];
                int x = p[0];
                int y = p[1];
                if (i > 0) {
                    graphics.setColor(-32640);
                    graphics.drawLine(lastX, lastY, x, y);
                }
                lastX = x;
                lastY = y;
            }
            // Animated balls moving along the path.
            int balls = pathCount / 7 + 1;
            int idx;
            for (int k = 0; k < balls && (idx = k * 7 + GameCanvas.frameCounter % 7) < pathCount; k++) {
                int[] p = GameEngine.pathPoints[pathIndices[idx]];
                ballSprite.drawFrame(graphics, 0, p[0], p[1], 0, 0, 0);
            }
        }
    }

    public static void showMessage(int kind) {
        if (GameEngine.isBusy()) {
            GameEngine.messagePending = true;
            return;
        }
        GameEngine.messagePending = false;
        String text = "I";
        int count = GameEngine.challengeProgress >> (GameEngine.currentPlayer << 3) & 0xFF;
        switch (kind) {
            case 0:
                if (count > 0) {
                    text = new StringBuffer()
                            .append(localizedText(326))
                            .append("\u0001\u0007")
                            .append(count)
                            .append('/')
                            .append(GameEngine.challengeTarget)
                            .append("\u0001 \n")
                            .append(localizedText(327))
                            .toString();
                    break;
                }
                return;
            case 1: {
                StringBuffer buffer = new StringBuffer()
                        .append(localizedText(330))
                        .append("\n\u0001\u0007")
                        .append(count)
                        .append("\u0001  ");
                int single = 0;
                if (count == 1) {
                    single = 1;
                }
                text = buffer.append(localizedText(single + 328)).toString();
                break;
            }
            case 2:
                text = localizedText(331);
                break;
            case 3:
                text = localizedText(332);
                break;
            default:
                break;
        }
        GameEngine.setMessageFont(textRenderer, 0);
        GameEngine.showMessage(text, 3, 2, 0, 15);
    }

    private static String getRetryLabel() {
        if (roundPhase == 2) {
            return null;
        }

        return localizedText(273);
    }

    public static void handlePauseInput() {
        if ((keyPressed & 0x4020) != 0) {
            if (roundPhase > 1) {
                roundPhase++;
            }
            gameState = 0;
            GameEngine.clearDialog();
            redrawFlag = -1;
        }
    }

    public static void showPauseScreen() {
        idleTicks = 0;
        GameEngine.clearDialog();
        gameState = 55;
        GameEngine.showDialog(localizedText(168 + roundPhase), null, 2, 65548, 3, false, 0);
        redrawFlag = -1;
        GameCanvas.scheduleSoundAlt(5);
    }

    private static void drawImageClipped(Graphics graphics, Image image, int x, int y, int w, int h, int cx, int cy) {
        graphics.setClip(cx, cy, w, h);
        graphics.drawImage(image, cx - x, cy - y, 0);
    }
}
