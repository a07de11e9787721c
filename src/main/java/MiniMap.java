import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniMap
{
    public static Image mapImage = null;

    public static int width;
    public static int height;
    public static int originX;
    public static int originY;
    public static int markerHalfWidth;
    public static int markerHalfHeight;

    public static int redraw = 0;
    public static int redrawCountdown;

    public static int[] bounds;

    public static int zoom;
    public static int zoomFixed;

    public static int[] palette = { -10835191, -7221451, -6234812, -466271, -13784631, -7301800, -1258644 };

    public static int[] cursor = new int[3];

    public static int[] pathX = null;
    public static int[] pathY = null;
    public static int pathLength = 0;
    public static int pathStep = 0;
    public static boolean followPath = false;

    public static int pauseTicks;
    public static int savedMode = -1;
    public static int previousMode = -1;

    private static int scale(int value, int factor)
    {
        return GameEngine.multiplyFixed(value, factor);
    }

    public static boolean overlaps(int x, int y, int w, int h)
    {
        boolean overlaps = false;
        if (126 - width < x + w && 126 > x && (71 - (height >> 1)) < y + h && (71 + (height >> 1)) > y)
        {
            overlaps = true;
        }
        return overlaps;
    }

    public static void update()
    {
        if (CourseView.gameState == 45 || CourseView.gameState == 55)
        {
            invalidate();

        }
    }

    public static void invalidate()
    {
        redraw = 0;
        redrawCountdown = 3;
    }

    public static void draw(Graphics graphics)
    {
        redrawCountdown--;

        if (redraw != 0 && redrawCountdown <= 0)
        {
            graphics.drawImage(mapImage, 126, 71, 10);

            int x1 = originX + 127 - width;
            int y1 = originY + 72 - (height >> 1);
            CourseView.sprites[17].drawFrame(graphics, 50, x1, y1, 0, 0, 0);

            if (CourseView.gameState != 48)
            {
                int holeX = (scale(zoomFixed, CourseView.holePos[0] >> 1) * 11 >> 4 >> 16) + 127 - width;
                int holeY = (scale(zoomFixed, CourseView.holePos[1] >> 1) * 11 >> 4 >> 16) + 72 - (height >> 1);

                int targetX = (scale(zoomFixed, GameEngine.targetPos[0] >> 1) * 11 >> 4 >> 16) + 127 - width;
                int targetY = (scale(zoomFixed, GameEngine.targetPos[1] >> 1) * 11 >> 4 >> 16) + 72 - (height >> 1);


                int cell = GameEngine.cellAt(GameEngine.targetPos);

                int highlight = 0;
                if (CourseView.gameState == 0 && (cell == 4 || cell == 6 || CourseView.nearHole))
                {
                    highlight = 1;
                }

                graphics.setColor(16711680);
                if (highlight == 0)
                {
                    graphics.setColor(16777215);
                    graphics.drawRect(targetX - 2, targetY - 2, 4, 4);
                    graphics.setColor(65280);
                }
                else
                {
                    graphics.drawLine(targetX - 2, targetY - 2, targetX + 2, targetY + 2);
                    graphics.drawLine(targetX - 2, targetY + 2, targetX + 2, targetY - 2);
                }

                graphics.drawLine(holeX, holeY, targetX, targetY);
            }
            else
            {
                // Get game screen coordinates of cursor which is being moved
                int cursorX = scale(zoomFixed, cursor[0] >> 1) * 11 >> 4;
                int cursorY = scale(zoomFixed, cursor[1] >> 1) * 11 >> 4;

                int screenX = (cursorX >> 16) + 127 - width;
                int screenY = (cursorY >> 16) + 72 - (height >> 1);

                // Draw Rectangle around cursor
                graphics.setColor(16777215);
                graphics.drawRect(screenX - markerHalfWidth, screenY - markerHalfHeight, 2 * markerHalfWidth, 2 * markerHalfHeight);
            }
        }
    }

    private static void fillEmptyColor(int index, int[] colors)
    {
        if (colors[index] == 0)
        {
            colors[index] = -1710623;
        }
    }

    public static void buildMap()
    {
        System.gc();

        zoom = 2;
        while (true)
        {
            // Calculate map dimensions
            height = zoom * (GameEngine.viewHeight >> 1) * 11 >> 4;
            width = zoom * (GameEngine.viewWidth >> 1) * 11 >> 4;
            if (height >= 50 || height >= 35 && width >= 35)
            {
                break;
            }
            zoom++;
        }

        zoomFixed = scale(zoom << 16, 1048576);

        int[] colors = new int[(width + 2) * (height + 2)];

        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int viewX = ((col << 4) / zoom << 1 << 4) / 11;
                int viewY = ((row << 4) / zoom << 1 << 4) / 11;

                if (GameEngine.inBounds(viewX * 11 >> 4, viewY * 11 >> 4, bounds))
                {
                    int cell = GameEngine.cellType(viewX, viewY);
                    colors[col + 1 + (row + 1) * (width + 2)] = palette[cell == 6 ? 4 : cell];
                }
            }
        }

        height += 2;
        width += 2;

        // Fill empty pixels
        for (int row = 1; row < height - 1; row++)
        {
            for (int col = 1; col < width - 1; col++)
            {
                if (colors[col + row * width] != 0 && colors[col + row * width] != -1710623)
                {
                    fillEmptyColor((col - 1) + row * width, colors);
                    fillEmptyColor((col + 1) + row * width, colors);
                    fillEmptyColor(col + (row - 1) * width, colors);
                    fillEmptyColor(col + (row + 1) * width, colors);
                }
            }
        }

        // Create map image
        mapImage = Image.createRGBImage(colors, width, height, true);
        System.gc();

        // Calculate positions
        originX = scale(zoomFixed, GameEngine.centerPos[0] >> 1) * 11 >> 4 >> 16;
        originY = scale(zoomFixed, GameEngine.centerPos[1] >> 1) * 11 >> 4 >> 16;

        markerHalfWidth = scale(zoomFixed, 3047424) * 11 >> 4 >> 16;
        markerHalfHeight = scale(zoomFixed, 3145728) * 11 >> 4 >> 16;

        invalidate();
    }

    public static void stepPath()
    {
        if (GameEngine.viewMode != 1)
        {
            CourseView.resetToBall();
        }

        if (CourseView.gameState == 45)
        {
            CourseView.redrawFlag = -1;
            if (pathStep == 10)
            {
                String header = new StringBuffer().append(GameEngine.getText(33 + GameEngine.shownCourse)).append('\n').append(GameEngine.getText(155))
                        .append(" \u0001\u0007").append(GameEngine.mapHole).append("\u0001 \n").toString();

                String body;
                if (GameEngine.shownHoles >= 8)
                {
                    body = new StringBuffer().append(header).append(GameEngine.getText(250)).append('\n').toString();
                }
                else
                {
                    body = new StringBuffer().append(header).append(GameEngine.getText(36 + GameEngine.shownHoles)).append('\n').toString();
                }

                String full = new StringBuffer().append(body).append(GameEngine.getText(62 + GameEngine.shownScoring)).toString();
                GameEngine.clearMessage(GameEngine.messageSlot, 0);
                GameEngine.showDialog(full, 3, 130, 36, -10000);
            }
        }

        if (pathStep < pathLength)
        {
            if (pathStep == 0)
            {
                pauseTicks--;
            }

            if (pauseTicks <= 0)
            {
                pathStep++;
            }

            if (GameEngine.keyPressEdge != 0)
            {
                pathStep = pathLength;
                followPath = false;
                return;
            }

            GameEngine.setVector(cursor, pathX[pathStep], pathY[pathStep], 0);
        }
        else
        {
            GameEngine.setVector(cursor, pathX[pathLength], pathY[pathLength], 0);
            CourseView.setScrollToPoint(cursor);

            if (followPath)
            {
                openMap(false);
                GameEngine.stopAnimations();
                GameEngine.resetBall();
            }
            else
            {
                savedMode = CourseView.gameState;
                closeMap();
            }
        }
    }

    public static void startPath(int[][] points, int first, int second, boolean followFlag)
    {
        pathLength = 0;
        for (int i = 0; i < points.length - 1; i++)
        {
            pathLength += GameEngine.distance(points[i], points[i + 1]) / 10;
        }

        if (pathLength == 0)
        {
            return;
        }

        pathX = null;
        pathY = null;
        System.gc();

        pathX = new int[pathLength + 1];
        pathY = new int[pathLength + 1];

        pathX[0] = points[0][0];
        pathY[0] = points[0][1];

        int written = 0;
        for (int seg = 0; seg < points.length - 1; seg++)
        {
            int steps;
            if ((steps = GameEngine.distance(points[seg], points[seg + 1]) / 10) != 0)
            {
                int dx = (points[seg + 1][0] - points[seg][0]) / steps;
                int dy = (points[seg + 1][1] - points[seg][1]) / steps;

                pathX[written] = points[seg][0];
                pathY[written] = points[seg][1];

                int s;
                for (s = 1 + written; s < steps + written; s++)
                {
                    pathX[s] = pathX[s - 1] + dx;
                    pathY[s] = pathY[s - 1] + dy;
                }

                written += steps;
            }
        }

        pathX[pathLength] = points[points.length - 1][0];
        pathY[pathLength] = points[points.length - 1][1];

        followPath = followFlag;
        pathStep = 0;
        GameEngine.resetBall();
        CourseView.gameState = 45;
        GameEngine.setVector(cursor, pathX[pathStep], pathY[pathStep], 0);
        GameEngine.setInputMode(0);
    }

    public static void moveCursor()
    {
        int held = GameEngine.keyState;
        int pressed = GameEngine.keyPressEdge;

        if ((held & 0x1010) != 0)
        {
            GameEngine.setVector(cursor, cursor[0] - 524288, cursor[1], cursor[2]);
        }
        else if ((held & 0x2040) != 0)
        {
            GameEngine.setVector(cursor, cursor[0] + 524288, cursor[1], cursor[2]);
        }

        if ((held & 0x404) != 0)
        {
            GameEngine.setVector(cursor, cursor[0], cursor[1] - 524288, cursor[2]);
        }
        else if ((held & 0x900) != 0)
        {
            GameEngine.setVector(cursor, cursor[0], cursor[1] + 524288, cursor[2]);
        }

        if ((held & 0x3d54) != 0)
        {
            redraw = 1;
        }

        if (cursor[0] < 6094848)
        {
            cursor[0] = 6094848;
        }

        if (cursor[0] > GameEngine.worldWidth - 6094848)
        {
            cursor[0] = GameEngine.worldWidth - 6094848;
        }

        if (cursor[1] < 6291456)
        {
            cursor[1] = 6291456;
        }

        if (cursor[1] > GameEngine.worldHeight - 6291456)
        {
            cursor[1] = GameEngine.worldHeight - 6291456;
        }

        if ((pressed & 0x4020) != 0)
        {
            closeMap();
        }
    }

    public static void openMap(boolean centerOnTarget)
    {
        if (CourseView.gameState != 48)
        {
            savedMode = CourseView.gameState;
            previousMode = GameEngine.viewMode;
        }

        CourseView.resetHighlight(false);

        CourseView.gameState = 48;

        if (GameEngine.viewMode != 1)
        {
            CourseView.resetToBall();
        }
        redraw = 1;
        if (centerOnTarget)
        {
            GameEngine.copyVector(cursor, GameEngine.targetPos);
        }
        CourseView.redrawFlag = -1;

        GameEngine.lockView();
        GameEngine.stopAnimations();
    }

    private static void closeMap()
    {
        GameEngine.stopAnimations();

        if (savedMode == 45)
        {
            previousMode = 0;
            CourseView.gameState = 0;
            if (CourseView.roundPhase == -1)
            {
                CourseView.roundPhase++;
                CourseView.showPauseScreen();
            }
        }
        else
        {
            if (previousMode == 0)
            {
                CourseView.hudRedraw = true;
            }
            CourseView.gameState = savedMode;
        }

        if (previousMode == 0 || previousMode == 2)
        {
            CourseView.startShot();
        }
        else
        {
            CourseView.resetToBall();
        }

        GameEngine.resumeView();
        GameEngine.setInputMode(1);
    }
}
