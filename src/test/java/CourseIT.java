/*
 * Integration tests that drive the game in an emulator with key presses, then read fields, set
 * fields and call methods of the running classes by name to check them against the course text
 * files. quickPlay and toAiming take a fresh round to the aiming state, gameState 0, by pressing
 * FIRE and polling conditions with timeouts. holes and find turn a course file into map rows and
 * 16.16 cell centres to compare with. Each test closes its emulator through try-with-resources,
 * and the free-play test starts a new emulator for each course.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Loading a hole, the flyover and the aiming views, checked against the course files. */
public class CourseIT
{
    /**
     * This is a parallel table with LIE_CODES: the character at index i maps to the code at index
     * i. For example, 'B' maps to 3, 't' to 1 and 'c' to 2. A character missing from LIES gives
     * indexOf -1, and the lookup then throws.
     */
    private static final String LIES = ".=GBWTXtc123456789";
    private static final int[] LIE_CODES = {0, 1, 2, 3, 4, 5, 6, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /** The holes of a course file: each is its "hole PAR ..." line followed by its map rows. */
    private static List<List<String>> holes(int course) throws IOException
    {
        List<List<String>> holes = new ArrayList<>();
        // course is zero-based but the file numbers start at 1, so course 0 reads course1.txt.
        for (String line : Files.readAllLines(Paths.get("src/main/packs/courses/course" + (course + 1) + ".txt")))
        {
            if (line.startsWith("hole"))
            {
                holes.add(new ArrayList<>());
            }
            // A non-'#' line before the first "hole" line would make holes.get(-1) throw. Blank
            // lines are kept as map rows.
            if (!line.startsWith("#"))
            {
                holes.get(holes.size() - 1).add(line);
            }
        }
        return holes;
    }

    /** The 16.16 centre of the cell holding c. */
    private static int[] find(List<String> hole, char c)
    {
        // Row 0 is the "hole" header, so row y holds map row y-1. The scan returns the first
        // match, going top to bottom.
        for (int y = 1; y < hole.size(); y++)
        {
            int x = hole.get(y).indexOf(c);
            if (x >= 0)
            {
                // Shift binds looser than + and *, so the second value is ((y-1)*16+8)<<16. For
                // example, 't' at x=3 in row 2 gives (56<<16, 24<<16).
                return new int[] {(x * 16 + 8) << 16, (y - 1) * 16 + 8 << 16};
            }
        }
        throw new AssertionError("no " + c);
    }

    private static int state(Emu emu)
    {
        return emu.getInt("CourseView", "gameState");
    }

    private static Emu quickPlay(boolean pastTutorial)
    {
        Emu emu = Emu.start();
        emu.toMainMenu();
        if (pastTutorial)
        {
            // Only tests passing true set roundPhase to 5, before FIRE starts the round.
            emu.set("CourseView", "roundPhase", 5);
        }
        emu.key(Emu.FIRE);
        return toAiming(emu);
    }

    /** From a round's start: waits for "press a key", starts and skips the flyover, closes the tutorial boxes. */
    private static Emu toAiming(Emu emu)
    {
        // sceneId 5 is the "press a key" screen. Loading can take long, hence the 20-second limit.
        emu.await("press a key", 20000, () -> emu.getInt("GameCanvas", "sceneId") == 5);
        emu.key(Emu.FIRE);
        emu.await("flyover", 3000, () -> state(emu) == 45);
        Emu.sleep(500);
        emu.key(Emu.FIRE);
        // The FIRE press after the pause must take the state off 45 within three seconds.
        emu.await("flyover skipped", 3000, () -> state(emu) != 45);
        // Each FIRE press in state 55 closes one box. The loop ends as soon as the state changes.
        while (state(emu) == 55)
        {
            emu.key(Emu.FIRE);
        }
        emu.await("aiming", 3000, () -> state(emu) == 0);
        return emu;
    }

    private static int engine(Emu emu, String method, Object... args)
    {
        // The reflective call returns an Object, which is read through Number so that any numeric
        // return type works.
        return ((Number) emu.call("GameEngine", method, args)).intValue();
    }

    @Test
    public void quickPlayReachesAimingOnHoleOneWithTheBallAtTheTee() throws IOException
    {
        try (Emu emu = quickPlay(false))
        {
            List<String> hole = holes(emu.getInt("GameEngine", "courseId")).get(0);
            assertEquals(1, emu.getInt("GameEngine", "currentHole"));
            int[] ball = emu.get("GameEngine", "holePosition");
            // Only x and y of each array are compared with the cell centres of 't' and 'c'.
            assertArrayEquals(find(hole, 't'), new int[] {ball[0], ball[1]});
            int[] cup = emu.get("CourseView", "courseOrigin");
            assertArrayEquals(find(hole, 'c'), new int[] {cup[0], cup[1]});
        }
    }

    @Test
    public void mapViewTurnsTheAimChangesDistanceAndClubAndShowsBlockedLies()
    {
        try (Emu emu = quickPlay(true))
        {
            emu.key('0');
            emu.await("map view", 2000, () -> emu.getInt("GameEngine", "viewMode") == 1);
            int angle = emu.getInt("CourseView", "cameraAngle");
            emu.keys(400, Emu.LEFT);
            assertTrue(emu.getInt("CourseView", "cameraAngle") > angle);
            int distance = emu.getInt("CourseView", "aimDistance");
            emu.keys(400, Emu.DOWN);
            assertTrue(emu.getInt("CourseView", "aimDistance") < distance);
            int club = emu.getInt("GameEngine", "clubIndex");
            emu.key('*');
            // '*' steps the club forward modulo 13, so club 12 becomes 0. '#' steps it back.
            assertEquals((club + 1) % 13, emu.getInt("GameEngine", "clubIndex"));
            emu.key('#');
            assertEquals(club, emu.getInt("GameEngine", "clubIndex"));
            // Holding LEFT long enough turns the aim until its target lies in a cell of type 6,
            // the code that 'X' maps to.
            emu.keys(4000, Emu.LEFT);
            assertEquals(6, engine(emu, "cellAt", (Object) emu.get("GameEngine", "targetPos")));
            BufferedImage screen = emu.screen();
            boolean red = false;
            // The scan covers the whole 128x132 screen and stops at the first pure red pixel.
            for (int i = 0; i < 128 * 132 && !red; i++)
            {
                red = (screen.getRGB(i % 128, i / 128) & 0xffffff) == 0xff0000;
            }
            assertTrue("the blocked aim line is drawn", red);
            emu.key('0');
            emu.await("shot view", 2000, () -> emu.getInt("GameEngine", "viewMode") == 0);
            Emu.sleep(500);
            BufferedImage turned = emu.screen();
            // Clearing needsRender between frames and waiting lets the view redraw without further
            // input, so the two captures can be compared.
            emu.betweenFrames(() -> emu.set("CourseView", "needsRender", false));
            Emu.sleep(500);
            BufferedImage redrawn = emu.screen();
            int differ = 0;
            for (int i = 0; i < 128 * 132; i++)
            {
                differ += turned.getRGB(i % 128, i / 128) == redrawn.getRGB(i % 128, i / 128) ? 0 : 1;
            }
            // Only the blinking aim line and labels differ between two drawings of the same view.
            assertTrue("the shot view is drawn for the turned aim (" + differ + " pixels differ)", differ < 2000);
        }
    }

    @Test
    public void pauseCourseMapBrowsesTheHoleAndResumeReturnsToTheRound()
    {
        try (Emu emu = quickPlay(true))
        {
            emu.key(Emu.SOFT_LEFT);
            // menuMode 6 is the pause menu. DOWN then FIRE picks its second entry, the course map,
            // which is state 48.
            emu.await("pause menu", 2000, () -> emu.getInt("GameCanvas", "menuMode") == 6);
            emu.key(Emu.DOWN, Emu.FIRE);
            emu.await("course map", 2000, () -> state(emu) == 48);
            int y = ((int[]) emu.get("MiniMap", "cursor"))[1];
            emu.keys(600, Emu.DOWN);
            assertTrue(((int[]) emu.get("MiniMap", "cursor"))[1] > y);
            emu.key(Emu.FIRE);
            emu.await("aiming again", 2000, () -> state(emu) == 0);
            emu.key(Emu.SOFT_LEFT);
            emu.await("pause menu", 2000, () -> emu.getInt("GameCanvas", "menuMode") == 6);
            emu.key(Emu.FIRE);
            // FIRE on the first pause entry resumes the round, back in scene 4 and aiming.
            emu.await("the round", 2000, () -> emu.getInt("GameCanvas", "sceneId") == 4 && state(emu) == 0);
        }
    }

    @Test
    public void onTheGreenTheGreenViewAims() throws IOException
    {
        try (Emu emu = quickPlay(true))
        {
            int[] cup = emu.get("CourseView", "courseOrigin");
            // The ball is moved 24 pixels (24<<16 in 16.16) right of the cup between frames, so
            // the game loop never sees a half-applied move. It is then reset and a shot started.
            emu.betweenFrames(() ->
            {
                ((int[]) emu.get("GameEngine", "playerBallX"))[0] = cup[0] + (24 << 16);
                ((int[]) emu.get("GameEngine", "playerBallY"))[0] = cup[1];
                emu.call("GameEngine", "resetBall");
                emu.call("CourseView", "startShot");
            });
            assertEquals(2, emu.getInt("GameEngine", "viewMode"));
            // Club 13 lies outside the 0–12 range that '*' cycles through in map view.
            assertEquals(13, emu.getInt("GameEngine", "clubIndex"));
            int angle = emu.getInt("CourseView", "cameraAngle");
            emu.keys(400, Emu.RIGHT);
            assertTrue(emu.getInt("CourseView", "cameraAngle") < angle);
            int distance = emu.getInt("CourseView", "aimDistance");
            emu.keys(400, Emu.UP);
            assertTrue(emu.getInt("CourseView", "aimDistance") > distance);
        }
    }

    @Test
    public void freePlayLoadsAHoleOfEachCourseWithTheLiesAndParsOfItsData() throws IOException
    {
        for (int course = 0; course < 3; course++)
        {
            try (Emu emu = Emu.start())
            {
                emu.toMainMenu();
                // The test sets unlockedLevels to 0x030303 before opening free play.
                emu.set("GameEngine", "unlockedLevels", 0x030303);
                emu.select(2);
                emu.await("free play", 2000, () -> emu.getInt("GameCanvas", "menuMode") == 10);
                // DOWN moves to the course choice. Each RIGHT advances one course, so course 2
                // takes two presses.
                emu.key(Emu.DOWN);
                for (int c = 0; c < course; c++)
                {
                    emu.key(Emu.RIGHT);
                }
                emu.key(Emu.FIRE);
                emu.await("press a key", 20000, () -> emu.getInt("GameCanvas", "sceneId") == 5);
                assertEquals(course, emu.getInt("GameEngine", "courseId"));
                List<List<String>> holes = holes(course);
                for (int h = 0; h < 18; h++)
                {
                    // The par is the second space-separated token of the hole header, for example
                    // "hole 4 ..." gives 4.
                    assertEquals(Integer.parseInt(holes.get(h).get(0).split(" ")[1]), engine(emu, "parOf", h));
                }
                List<String> hole = holes.get(0);
                for (int y = 1; y < hole.size(); y++)
                {
                    for (int x = 0; x < hole.get(y).length(); x++)
                    {
                        int lie = LIE_CODES[LIES.indexOf(hole.get(y).charAt(x))];
                        // Each cell is probed at its centre pixel, (x*16+8, (y-1)*16+8), and must
                        // match the lie code of its character.
                        assertEquals(lie, engine(emu, "cellType", x * 16 + 8, (y - 1) * 16 + 8));
                    }
                }
                // A point left of the map reads as type 6, the same as 'X'.
                assertEquals(6, engine(emu, "cellType", -1, 8));
                assertNotEquals(0, emu.getInt("GameEngine", "objectCount"));
            }
        }
    }
}
