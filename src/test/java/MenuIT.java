/*
 * Drives the menus by key presses through Emu and checks the outcome in GameCanvas and GameEngine
 * fields read by reflection. Tests that must see saved data use file RMS, stop the emulator and
 * start it again in the same JVM; the others use memory RMS inside try-with-resources, whose close
 * stops the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import org.junit.Test;

/** The menu screens that need no round: start, options, help and about, reset data, exit. */
public class MenuIT
{
    /**
     * Main-menu item indexes for Emu.select, which presses DOWN until selectedIndex equals the
     * index.
     */
    private static final int OPTIONS = 4, ABOUT = 5, EXIT = 6;

    private static int mode(Emu emu)
    {
        return emu.getInt("GameCanvas", "menuMode");
    }

    @Test
    public void startReachesMainMenuAndContinueAppearsAfterARoundWasStarted()
    {
        Emu emu = Emu.startKeepingRms();
        emu.toMainMenu();
        assertEquals(7, emu.getInt("GameCanvas", "itemCount"));
        // Item 2 opens free play setup; FIRE there starts a round, and waiting for scene 13 makes
        // sure it began before the stop.
        emu.select(2);
        emu.await("free play setup", 3000, () -> mode(emu) == 10);
        emu.key(Emu.FIRE);
        emu.await("round started", 3000, () -> emu.getInt("GameCanvas", "sceneId") == 13);
        emu.stop();
        // This second start reads the same temporary user.home, so the round's save is found and
        // an eighth item, with label id 17, is added.
        Emu again = Emu.startKeepingRms();
        again.toMainMenu();
        assertEquals(8, again.getInt("GameCanvas", "itemCount"));
        assertEquals(17, ((int[]) again.get("GameCanvas", "itemLabelIds"))[7]);
        again.stop();
    }

    @Test
    public void optionsApplyAtOnceAndMusicAndDifficultyAreKept()
    {
        Emu emu = Emu.startKeepingRms();
        emu.toMainMenu();
        emu.select(OPTIONS);
        emu.await("options", 3000, () -> mode(emu) == 18);
        // Each RIGHT changes the highlighted option at once, with no confirm: first sound, then
        // after DOWN music, then after DOWN difficulty from 0 to 1.
        emu.key(Emu.RIGHT);
        assertFalse(emu.<Boolean>get("GameCanvas", "soundEnabled"));
        emu.key(Emu.DOWN, Emu.RIGHT);
        assertFalse(emu.<Boolean>get("GameEngine", "musicOn"));
        emu.key(Emu.DOWN, Emu.RIGHT);
        assertEquals(1, emu.getInt("GameEngine", "difficulty"));
        emu.stop();
        Emu again = Emu.startKeepingRms();
        // Music and difficulty come back from the save, which Emu's start has already read before
        // returning; the sound question is asked again regardless.
        again.await("sound question asked again", 20000, () -> mode(again) == 8);
        assertFalse(again.<Boolean>get("GameEngine", "musicOn"));
        assertEquals(1, again.getInt("GameEngine", "difficulty"));
        again.stop();
    }

    private static boolean playing(Emu emu, Object clip)
    {
        return emu.<Boolean>get(clip, "playing");
    }

    @Test
    public void musicStopsWhileHiddenPlaysAgainAfterAndGivesWayToAMenuEffect() throws Exception
    {
        try (Emu emu = Emu.start())
        {
            emu.await("sound question", 20000, () -> mode(emu) == 8);
            // The pack's clips are empty, so each slot gets a one-byte clip, made as loadSounds makes them.
            Object[] sounds = emu.get("GameCanvas", "sounds");
            // The constructor comes from the class in the MIDlet's class loader, and the slots are
            // filled before toMainMenu, so the menu music already plays on these clips.
            Constructor<?> clip = emu.cls("com.samsung.util.AudioClip").getConstructor(int.class, byte[].class, int.class, int.class);
            for (int i = 0; i < sounds.length; i++)
            {
                sounds[i] = clip.newInstance(1, new byte[1], 0, 1);
            }
            emu.toMainMenu();
            // Slot 6 is the clip the main menu plays; slot 2, awaited below, is the select effect.
            emu.await("menu music", 3000, () -> playing(emu, sounds[6]));
            Object canvas = emu.get(emu.get("GloftPG07", "instance"), "engine");
            // hideNotify runs on the test thread but under the engine's lock, so it does not
            // interleave with a frame; showNotify is then called without the lock.
            emu.betweenFrames(() -> emu.call(canvas, "hideNotify"));
            assertFalse(playing(emu, sounds[6]));
            emu.call(canvas, "showNotify");
            emu.await("menu music after the hide", 3000, () -> playing(emu, sounds[6]));
            emu.select(OPTIONS);
            emu.await("select effect", 3000, () -> playing(emu, sounds[2]));
            assertFalse(playing(emu, sounds[6]));
        }
    }

    @Test
    public void theDimBandDrawsAFlippedTileAndATileWithNoPixelsLeftIsSkipped()
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            // Creates the 11x11 target image through the MIDlet's class loader, the one the game's
            // classes are loaded by.
            Object image = emu.call("javax.microedition.lcdui.Image", "createImage", 11, 11);
            Object g = emu.call(image, "getGraphics");
            Object band = emu.get("GameEngine", "skySprite");
            Object tiles = emu.get("CourseView", "tileSet");
            // Both draws run under the engine's lock because they change the band's mode and the
            // tile set's frame images; the band is set back to mode 0 afterwards.
            emu.betweenFrames(() ->
            {
                emu.call(band, "setMode", 1);
                emu.call(band, "drawTile", g, 1, 0, 0, 1);
                emu.call(band, "setMode", 0);
                // Clears tile 0's frame images, so the following drawTile of tile 0 has no pixels
                // and must leave the band's pixel in place.
                emu.call(tiles, "clearFrameImages", 0);
                emu.call(tiles, "drawTile", g, 0, 0, 0, 0);
            });
            int[] rgb = new int[1];
            // Reads the one pixel at (5, 5) into rgb[0]; the mask below drops the alpha byte.
            emu.call(image, "getRGB", rgb, 0, 1, 5, 5, 1, 1);
            // colour 3 of the band's dim palette, 2ACF in RGB565
            assertEquals(0x285878, rgb[0] & 0xffffff);
        }
    }

    @Test
    public void helpAndAboutPageWithLeftAndRightAndCloseWithBack()
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            emu.select(OPTIONS);
            emu.await("options", 3000, () -> mode(emu) == 18);
            // Item 3 of options opens help with 6 pages; RIGHT goes from page 0 to 1, and two
            // LEFTs go to 0 and then wrap to the last page, 5.
            emu.select(3);
            emu.await("help", 3000, () -> mode(emu) == 23);
            assertEquals(6, emu.getInt("GameCanvas", "creditPages"));
            emu.key(Emu.RIGHT);
            emu.await("help page 2", 3000, () -> emu.getInt("GameCanvas", "creditScroll") == 1);
            emu.key(Emu.LEFT, Emu.LEFT);
            emu.await("help wraps to page 6", 3000, () -> emu.getInt("GameCanvas", "creditScroll") == 5);
            // Each SOFT_RIGHT goes back one level: help to options, then options to the main menu.
            emu.key(Emu.SOFT_RIGHT);
            emu.await("back to options", 3000, () -> mode(emu) == 18);
            emu.key(Emu.SOFT_RIGHT);
            emu.await("back to main menu", 3000, () -> mode(emu) == 16);
            emu.select(ABOUT);
            emu.await("about", 3000, () -> mode(emu) == 23);
            assertEquals(8, emu.getInt("GameCanvas", "creditPages"));
            // About uses the same credits mode, 23, but has 8 pages and a text holding the
            // version.
            assertTrue(emu.<String>get("GameCanvas", "creditText").contains("1.0.0"));
            emu.key(Emu.RIGHT);
            emu.await("about page 2", 3000, () -> emu.getInt("GameCanvas", "creditScroll") == 1);
            emu.key(Emu.SOFT_RIGHT);
            emu.await("back to main menu", 3000, () -> mode(emu) == 16);
        }
    }

    @Test
    public void resetDataBringsTheDefaultsBack()
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            // Coins are raised directly so the reset has a non-default value to clear.
            emu.set("GameEngine", "coins", 5000);
            emu.select(OPTIONS);
            emu.await("options", 3000, () -> mode(emu) == 18);
            emu.key(Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.RIGHT);
            assertEquals(1, emu.getInt("GameEngine", "difficulty"));
            emu.select(4);
            emu.await("confirm", 3000, () -> mode(emu) == 7);
            // The confirm starts on no, as the exit test shows with FIRE alone; UP then FIRE
            // chooses yes.
            emu.key(Emu.UP, Emu.FIRE);
            emu.await("defaults", 3000, () -> emu.getInt("GameEngine", "difficulty") == 0);
            assertTrue(emu.<Boolean>get("GameEngine", "musicOn"));
            assertEquals(0, emu.getInt("GameEngine", "coins"));
        }
    }

    @Test
    public void exitAsksFirstAndYesClosesTheGame()
    {
        Emu emu = Emu.start();
        emu.toMainMenu();
        emu.select(EXIT);
        emu.await("confirm", 3000, () -> mode(emu) == 7);
        emu.key(Emu.FIRE);
        emu.await("no returns to the menu", 3000, () -> mode(emu) == 16);
        emu.select(EXIT);
        emu.await("confirm", 3000, () -> mode(emu) == 7);
        emu.key(Emu.UP, Emu.FIRE);
        // After yes the MIDlet ends by itself; the flag is still read from the game's static
        // field, and stop then shuts the emulator down and clears its bridge.
        Emu.waitFor("the game thread ends", 10000, () -> !org.microemu.app.util.MIDletThread.hasRunningThreads(null));
        assertTrue(emu.<Boolean>get("GameCanvas", "quitRequested"));
        emu.stop();
    }
}
