/*
 * Checks the game's fixed-point helpers through static GameEngine calls on one emulator that the
 * whole class shares, started before the first test and stopped after the last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-point conventions the views rely on (4096 to a turn, screen y pointing down). */
public class MathIT
{
    private static Emu emu;

    @BeforeClass
    public static void start()
    {
        emu = Emu.start();
    }

    @AfterClass
    public static void stop()
    {
        emu.stop();
    }

    /**
     * Only for methods that return a number: the result is cast to Number and narrowed to int.
     */
    private static int engine(String method, Object... args)
    {
        return ((Number) emu.call("GameEngine", method, args)).intValue();
    }

    @Test
    public void sinAndCosTakeAnyAngle()
    {
        // 1024 is a quarter of a 4096 turn, where sin gives 4096 and cos gives 0; the last line
        // checks that three extra whole turns change nothing.
        assertEquals(4096, engine("sin", 1024));
        assertEquals(0, engine("cos", 1024));
        assertEquals(4096, engine("cos", 0));
        assertEquals(-4096, engine("sin", -1024));
        assertEquals(engine("sin", 300), engine("sin", 300 + 4096 * 3));
    }

    @Test
    public void angleOfInvertsTheCursorFormula()
    {
        int d = 150 << 16;
        for (int angle = 0; angle < 4096; angle += 97)
        {
            // cos times d shifted right by 11 is twice d, a vector of length 300 in 16.16; dy is
            // negated because screen y points down.
            int dx = (int) ((long) engine("cos", angle) * d >> 11);
            int dy = -(int) ((long) engine("sin", angle) * d >> 11);
            int back = engine("angleOf", dx, dy);
            // Folds the difference into -2048..2047 so a wrap counts as near: angle 4095 coming
            // back as 0 gives (0 - 4095 + 6144) % 4096 - 2048 = 1.
            int diff = (back - angle + 6144) % 4096 - 2048;
            assertTrue("angle " + angle + " came back as " + back, Math.abs(diff) <= 1);
        }
    }

    @Test
    public void degreesOfStaysBelow360()
    {
        assertEquals(0, engine("degreesOf", 1000, 0));
        assertEquals(90, engine("degreesOf", 0, -1000));
        // A point just below the positive x axis is almost a full turn and must give 359, not 360.
        assertEquals(359, engine("degreesOf", 1 << 20, 1));
    }

    @Test
    public void rotateTurnsXTowardsYAndKeepsZ()
    {
        int[] v = {65536, 0, 7};
        emu.call("GameEngine", "rotate", v, engine("cos", 1024), engine("sin", 1024));
        assertEquals(0, v[0]);
        assertEquals(65536, v[1]);
        assertEquals(7, v[2]);
    }

    @Test
    public void multiplyFixedPutsAWorldPointOnTheMinimapPixelBuildMapSamples()
    {
        int zoom = 2;
        int zoomFixed = engine("multiplyFixed", zoom << 16, 1 << 20);
        int worldX = 500;
        int pixel = engine("multiplyFixed", zoomFixed, (worldX << 16) >> 1) * 11 >> 4 >> 16;
        assertEquals(worldX * zoom * 11 / 512, pixel);
    }
}
