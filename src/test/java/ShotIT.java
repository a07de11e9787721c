/*
 * Drives the game through the Emu helper to check the first hole's shots from start to finish.
 * atTheTee brings each test to aiming from the tee with no wind. swing, placeBall and the putt
 * steps then press keys and write engine fields between frames, so the meter stops at chosen
 * values. restX and restY read the ball's resting position back from 16.16 fixed-point arrays.
 * Each test owns one Emu, closed by try-with-resources, and mostly waits by polling gameState,
 * viewMode or meterPos, with a few short sleeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shot on hole 1 of the first course (quick play): swing meter, flight, hazards and the putt. */
public class ShotIT
{
    /**
     * Reads CourseView.gameState, which most waits poll: 0 is the state awaited as aiming, 1 as
     * the meter and 16 as the holed ball.
     */
    private static int state(Emu emu)
    {
        return emu.getInt("CourseView", "gameState");
    }

    /** Quick play for a player past the tutorial, with no wind, aiming in the shot view from the tee. */
    private static Emu atTheTee()
    {
        Emu emu = Emu.start();
        emu.toMainMenu();
        emu.set("CourseView", "roundPhase", 5);
        emu.key(Emu.FIRE);
        emu.await("press a key", 20000, () -> emu.getInt("GameCanvas", "sceneId") == 5);
        // Wind is zeroed after the title scene shows and before play starts, so every shot here
        // flies without drift. windSideSpinAndTreesChangeTheFlight takes its baseline from this
        // zero.
        emu.set("GameEngine", "windSpeed", 0);
        emu.key(Emu.FIRE);
        emu.await("flyover", 3000, () -> state(emu) == 45);
        // The pause lets the flyover run before FIRE is pressed; the wait that follows checks that
        // aiming began.
        Emu.sleep(500);
        emu.key(Emu.FIRE);
        emu.await("aiming", 3000, () -> state(emu) == 0);
        return emu;
    }

    /**
     * Swings with the meter: 5 to start, 5 at exactly the power, 5 at the zero mark (the meter is set
     * just before each press); with spin, left is held while the spin control is up. Waits until the
     * ball rests.
     */
    private static void swing(Emu emu, int power, boolean spin)
    {
        emu.key(Emu.FIRE);
        emu.await("meter", 2000, () -> state(emu) == 1);
        emu.betweenFrames(() ->
        {
            // The position is written and FIRE pressed in one betweenFrames call, so both land
            // between the same two frames; the value is power - 3, e.g. 47 for a swing of 50.
            emu.set("GameEngine", "meterPos", power - 3);
            emu.press(Emu.FIRE);
        });
        // meterPhase reaching 2 is taken as the sign that the power press was taken, so FIRE can
        // be let go.
        emu.await("power", 2000, () -> emu.getInt("GameEngine", "meterPhase") == 2);
        emu.release(Emu.FIRE);
        Emu.sleep(200);
        emu.betweenFrames(() ->
        {
            // Position 4 is written for the accuracy press; the putt tests likewise treat meterPos
            // at or below 4 as the accuracy mark.
            emu.set("GameEngine", "meterPos", 4);
            emu.press(Emu.FIRE);
        });
        // Leaving state 1 is taken as the meter closing and the shot starting.
        emu.await("hit", 2000, () -> state(emu) != 1);
        emu.release(Emu.FIRE);
        if (spin)
        {
            // Left is pressed only once the spin control shows during state 5, and released when
            // it hides.
            emu.await("spin control", 10000, () -> state(emu) == 5 && emu.<Boolean>get("GameEngine", "spinControlVisible"));
            emu.press(Emu.LEFT);
            emu.await("landed", 10000, () -> !emu.<Boolean>get("GameEngine", "spinControlVisible"));
            emu.release(Emu.LEFT);
        }
        // States 11, 21 and 16 each count as the ball at rest; 16 is also the holed state the putt
        // test waits for, so a holed swing still returns.
        emu.await("ball at rest", 30000, () -> state(emu) == 11 || state(emu) == 21 || state(emu) == 16);
    }

    /** Puts the ball at (x, y) world pixels and aims from there, as a new lie does. */
    private static void placeBall(Emu emu, int x, int y)
    {
        // Coordinates are stored as 16.16 fixed point, so x << 16 turns world pixels into the
        // stored form. gameState is set to 0 before resetBall and startShot run, all in one
        // betweenFrames call.
        emu.betweenFrames(() ->
        {
            ((int[]) emu.get("GameEngine", "playerBallX"))[0] = x << 16;
            ((int[]) emu.get("GameEngine", "playerBallY"))[0] = y << 16;
            emu.set("CourseView", "gameState", 0);
            emu.call("GameEngine", "resetBall");
            emu.call("CourseView", "startShot");
        });
    }

    private static int restX(Emu emu)
    {
        // The shift drops the 16 fractional bits, e.g. a stored 0x00780000 reads as 120.
        return ((int[]) emu.get("GameEngine", "playerBallX"))[0] >> 16;
    }

    private static int restY(Emu emu)
    {
        return ((int[]) emu.get("GameEngine", "playerBallY"))[0] >> 16;
    }

    @Test
    public void aFullShotGoesFartherThanAHalfOneAndToTheAimedSide()
    {
        try (Emu emu = atTheTee())
        {
            // The tee position is kept so later shots can start from the same lie.
            int teeX = restX(emu);
            int teeY = restY(emu);
            swing(emu, 50, false);
            assertEquals(1, emu.getInt("GameEngine", "playerStrokes"));
            // Y falls as the ball goes up the hole, so tee Y minus rest Y is the distance carried
            // in pixels.
            int half = teeY - restY(emu);
            assertTrue("half power carries the ball up the hole", half > 100);
            // Putting the ball back on the tee gives the full shot the same start as the half one.
            placeBall(emu, teeX, teeY);
            // '0' switches to the map view (viewMode 1), where holding left turns cameraAngle; the
            // wait ends once the angle passes 1024 + 70, i.e. 1094.
            emu.key('0');
            emu.await("map view", 2000, () -> emu.getInt("GameEngine", "viewMode") == 1);
            emu.press(Emu.LEFT);
            Emu.waitFor("aim turned left of the hole's line", 3000, () -> emu.getInt("CourseView", "cameraAngle") > 1024 + 70);
            emu.release(Emu.LEFT);
            // FIRE leaves the map and returns to the shot view (viewMode 0) with the turned aim.
            emu.key(Emu.FIRE);
            emu.await("shot view", 2000, () -> emu.getInt("GameEngine", "viewMode") == 0);
            swing(emu, 95, false);
            assertTrue("full power goes farther", teeY - restY(emu) > half + 50);
            // A rest more than 20 pixels left of the tee's X shows that the turned aim carried
            // into the swing.
            assertTrue("the ball went left as aimed", restX(emu) < teeX - 20);
        }
    }

    @Test
    public void sideSpinSetInTheFlightTurnsTheBallAside()
    {
        try (Emu emu = atTheTee())
        {
            int teeX = restX(emu);
            int teeY = restY(emu);
            // The plain shot at power 70 gives the baseline X that the spun shot is compared
            // against.
            swing(emu, 70, false);
            int plainX = restX(emu);
            placeBall(emu, teeX, teeY);
            // The same power from the same lie, so only the held left spin differs.
            swing(emu, 70, true);
            assertTrue("left spin rests the ball left of the plain shot", restX(emu) < plainX);
        }
    }

    @Test
    public void aPuttOfTheRightStrengthDropsAndEndsTheHole()
    {
        try (Emu emu = atTheTee())
        {
            // courseOrigin holds the cup as 16.16 x and y; the ball goes 24 pixels to its right on
            // the same row.
            int[] cup = emu.get("CourseView", "courseOrigin");
            placeBall(emu, (cup[0] >> 16) + 24, cup[1] >> 16);
            // viewMode 2 is the green view, which the assertion expects at once for a lie this
            // close to the cup.
            assertEquals(2, emu.getInt("GameEngine", "viewMode"));
            Emu.sleep(300);
            emu.key(Emu.FIRE);
            emu.await("meter", 2000, () -> state(emu) == 1);
            // Here the meter runs on its own: the test waits until meterPos reaches aimedPower + 3
            // and then presses, instead of writing the position as swing does.
            int power = emu.getInt("GameEngine", "aimedPower") + 3;
            emu.await("power", 5000, () -> emu.getInt("GameEngine", "meterPos") >= power);
            emu.key(Emu.FIRE);
            // The second press comes once the meter is back at or below 4, the accuracy mark.
            emu.await("accuracy", 5000, () -> emu.getInt("GameEngine", "meterPos") <= 4);
            emu.key(Emu.FIRE);
            emu.await("holed", 10000, () -> state(emu) == 16);
            // One stroke: moving the ball with placeBall added none, so only the putt counts.
            assertEquals(1, emu.getInt("GameEngine", "playerStrokes"));
        }
    }

    @Test
    public void anApproachThatStopsOnTheGreenAfterAPuttOpensTheGreenView()
    {
        try (Emu emu = atTheTee())
        {
            int[] cup = emu.get("CourseView", "courseOrigin");
            // The first lie beside the cup, followed by a pause, comes before the ball is moved 60
            // pixels below the cup.
            placeBall(emu, (cup[0] >> 16) + 24, cup[1] >> 16);
            Emu.sleep(300);
            placeBall(emu, cup[0] >> 16, (cup[1] >> 16) + 60);
            emu.betweenFrames(() ->
            {
                // The aim cursor goes 12 pixels right of the cup in 16.16 form; the view is marked
                // for refresh, then onAimChanged and setShotDistance(60) run, all in one
                // betweenFrames call.
                int[] aim = emu.get("CourseView", "cursorPos");
                aim[0] = cup[0] + (12 << 16);
                aim[1] = cup[1];
                emu.set("CourseView", "needsRefresh", true);
                emu.call("GameEngine", "onAimChanged");
                emu.call("GameEngine", "setShotDistance", 60);
            });
            Emu.sleep(300);
            swing(emu, 35, false);
            // isOnGreen is asked about the engine's ballPosition after the approach stops.
            assertTrue(emu.<Boolean>call("GameEngine", "isOnGreen", (Object) emu.get("GameEngine", "ballPosition")));
            emu.key(Emu.FIRE);
            emu.await("aiming", 3000, () -> state(emu) == 0);
            Emu.sleep(300);
            // After FIRE and a return to aiming, the next shot must open in the green view, not
            // the map.
            assertEquals("the green view, not the map", 2, emu.getInt("GameEngine", "viewMode"));
        }
    }

    @Test
    public void aBallInTheWaterCostsAPenaltyStrokeAndIsDroppedOnLand()
    {
        try (Emu emu = atTheTee())
        {
            // hole 1 of the first course has water across rows 7 and 8 (y 112..144)
            placeBall(emu, 120, 220);
            // The aim is set straight up the hole to y 128, inside the water band, with
            // setShotDistance(46), all between frames.
            emu.betweenFrames(() ->
            {
                int[] aim = emu.get("CourseView", "cursorPos");
                aim[0] = 120 << 16;
                aim[1] = 128 << 16;
                emu.set("CourseView", "needsRefresh", true);
                emu.call("GameEngine", "onAimChanged");
                emu.call("GameEngine", "setShotDistance", 46);
            });
            Emu.sleep(300);
            emu.key(Emu.FIRE);
            emu.await("meter", 2000, () -> state(emu) == 1);
            // The meter is stopped at aimedPower itself, without the + 3 used in the putt test.
            int power = emu.getInt("GameEngine", "aimedPower");
            emu.await("power", 5000, () -> emu.getInt("GameEngine", "meterPos") >= power);
            emu.key(Emu.FIRE);
            emu.await("accuracy", 5000, () -> emu.getInt("GameEngine", "meterPos") <= 4);
            emu.key(Emu.FIRE);
            emu.await("ball at rest", 20000, () -> state(emu) == 11);
            // Two strokes with landingResult 2: the shot itself plus the penalty.
            assertEquals(2, emu.getInt("GameEngine", "landingResult"));
            assertEquals(2, emu.getInt("GameEngine", "playerStrokes"));
            // 4 is the lie code PackTool writes for 'W' map cells; the resting cell must have some
            // other code.
            assertNotEquals(4, ((Number) emu.call("GameEngine", "cellType", restX(emu), restY(emu))).intValue());
            // Row 9 starts at 9 × 16 = 144, so a Y above 144 lies past the band on the side the
            // ball was played from.
            assertTrue("dropped short of the water", restY(emu) > 144);
        }
    }

    @Test
    public void windSideSpinAndTreesChangeTheFlight()
    {
        try (Emu emu = atTheTee())
        {
            // The start is x 120, y 600 in 16.16 form, with 0 as the third element. landing is an
            // array because the lambda cannot assign a captured local.
            int[] from = {120 << 16, 600 << 16, 0};
            int[] landing = new int[3];
            Runnable drive = () ->
            {
                // Each run simulates the same drive at angle 1024; the landing X is read from
                // pathPoints at landingStep and shifted out of 16.16.
                emu.call("GameEngine", "simulateShotFromAngle", 0, 8, 12 << 16, from, 1024, true, true, true, true, false, false, 6553);
                int[][] path = emu.get("GameEngine", "pathPoints");
                landing[0] = path[emu.getInt("GameEngine", "landingStep")][0] >> 16;
            };
            // All simulations and the wind and spin writes run inside one betweenFrames call, so
            // they happen between the same two frames.
            emu.betweenFrames(() ->
            {
                drive.run();
                // still is the landing X with no wind and no spin, the baseline for the next two
                // runs.
                int still = landing[0];
                emu.set("GameEngine", "windDirection", 0);
                emu.set("GameEngine", "windSpeed", 10);
                drive.run();
                assertTrue("a wind to the right carries the ball right", landing[0] > still + 5);
                emu.set("GameEngine", "windSpeed", 0);
                emu.set("GameEngine", "sideSpin", -8);
                drive.run();
                assertTrue("side spin to the left curves it left", landing[0] < still - 5);
                // Side spin is zeroed again before the tree shots.
                emu.set("GameEngine", "sideSpin", 0);
                int[][] objects = emu.get("CourseView", "objects");
                int[] tree = objects[0];
                // The tree shot starts 39 pixels right of and 7 below the first object;
                // angleOf(-39, -7) gives the aim from there toward it.
                int[] before = {tree[0] + (39 << 16), tree[1] + (7 << 16), 0};
                int toTree = emu.call("GameEngine", "angleOf", -39 << 16, -7 << 16);
                emu.call("GameEngine", "simulateShotFromAngle", 0, 0, 6 << 16, before, toTree, true, true, false, false, false, true, 6553);
                int[][] path = emu.get("GameEngine", "pathPoints");
                // The last path point is where the simulation ended; ending right of the tree's X
                // means the ball stopped short of it.
                int[] end = path[emu.getInt("GameEngine", "pathLength") - 1];
                assertTrue("the tree stops the ball before it", end[0] > tree[0]);
                int[] against = end.clone();
                // From that stop the aim is offset by 2048 from toTree. The ball must then move
                // more than 10 pixels, i.e. 655360 in 16.16 units.
                emu.call("GameEngine", "simulateShotFromAngle", 0, 8, 6 << 16, against, toTree + 2048, true, true, false, false, false, true, 6553);
                path = emu.get("GameEngine", "pathPoints");
                end = path[emu.getInt("GameEngine", "pathLength") - 1];
                assertTrue("a ball against the tree plays on away from it", Math.hypot(end[0] - against[0], end[1] - against[1]) > 10 << 16);
            });
        }
    }
}
