/*
 * Plays whole rounds and game modes: play polls scene, menu and course-state fields every 100 ms
 * and presses what a player would on the human's turns, while the game's own thread plays the
 * computer's. Most tests set CourseView.roundPhase to 5 first so the round starts past the
 * tutorial, and ball positions are written under the engine's lock through betweenFrames. Tests
 * that check Continue use file RMS and start the emulator a second time in the same JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.Test;

/** Rounds and game modes played through: turns, the computer's play, scorecards, career, tutorial, Continue. */
public class RoundIT
{
    private static int get(Emu emu, String cls, String field)
    {
        return emu.getInt(cls, field);
    }

    private static boolean humanToPlay(Emu emu)
    {
        // A player counts as human when the low 28 bits of its playerStates entry, taken at
        // currentPlayer, are zero; the top four bits are ignored.
        int[] states = emu.get("GameEngine", "playerStates");
        return (states[get(emu, "GameEngine", "currentPlayer")] & 0xfffffff) == 0;
    }

    /** The meter: power at the aimed mark (at most 95), accuracy at the zero mark. */
    private static void meter(Emu emu)
    {
        // The power mark is capped at 95, so an aimed power of 120 stops the meter at 95; the
        // second FIRE waits for meterPos to fall to 4 or less.
        int power = Math.min(95, get(emu, "GameEngine", "aimedPower"));
        emu.await("power", 5000, () -> get(emu, "GameEngine", "meterPos") >= power);
        emu.key(Emu.FIRE);
        emu.await("accuracy", 5000, () -> get(emu, "GameEngine", "meterPos") <= 4);
        emu.key(Emu.FIRE);
    }

    /**
     * Plays for the human players as a player would, following the tutorial's boxes, while the computer
     * plays its own turns, until done holds. Each hole is played without wind.
     */
    private static void play(Emu emu, BooleanSupplier done)
    {
        // An overall limit of 400 s; assertTrue fails the test when done has not held by then, so
        // a stuck screen cannot loop forever.
        long end = System.currentTimeMillis() + 400000;
        while (!done.getAsBoolean())
        {
            assertTrue("the round goes on", System.currentTimeMillis() < end);
            int scene = get(emu, "GameCanvas", "sceneId");
            int menu = get(emu, "GameCanvas", "menuMode");
            int state = get(emu, "CourseView", "gameState");
            // Scene 5 is the screen the tests wait on as a hole's start; wind is set to 0 before
            // the two FIREs, 500 ms apart, so no hole has wind.
            if (scene == 5)
            {
                emu.set("GameEngine", "windSpeed", 0);
                emu.key(Emu.FIRE);
                Emu.sleep(500);
                emu.key(Emu.FIRE);
            }
            else if (scene == 11 && (menu == 14 || menu == 15))
            {
                // On scene 11, menu modes 14 and 15 are passed with FIRE after 300 ms; tests wait
                // for mode 14 at the end of a hole.
                Emu.sleep(300);
                emu.key(Emu.FIRE);
            }
            else if (scene == 4 && humanToPlay(emu))
            {
                // Only on the human's turn: states 55, 11 and 21 are passed with FIRE, and state 1
                // is the meter.
                if (state == 55 || state == 11 || state == 21)
                {
                    emu.key(Emu.FIRE);
                }
                else if (state == 1)
                {
                    meter(emu);
                }
                else if (state == 0)
                {
                    // In state 0 the keypad '0' is pressed only while viewMode and roundPhase are
                    // both 0; otherwise FIRE.
                    boolean shotView = get(emu, "GameEngine", "viewMode") == 0;
                    emu.key(shotView && get(emu, "CourseView", "roundPhase") == 0 ? '0' : Emu.FIRE);
                }
            }
            Emu.sleep(100);
        }
    }

    private static boolean mainMenu(Emu emu)
    {
        return get(emu, "GameCanvas", "sceneId") == 11 && get(emu, "GameCanvas", "menuMode") == 16;
    }

    /** From the main menu, past the tutorial: the career map, then the events of course 1. */
    private static void courseOneEvents(Emu emu)
    {
        // roundPhase 5 is set before the career is chosen so the tutorial is skipped; item 1 opens
        // the career map, scene 10, and after 300 ms FIRE opens course 1's events, menu mode 0.
        emu.set("CourseView", "roundPhase", 5);
        emu.select(1);
        emu.await("career map", 3000, () -> get(emu, "GameCanvas", "sceneId") == 10);
        Emu.sleep(300);
        emu.key(Emu.FIRE);
        emu.await("course 1 events", 3000, () -> get(emu, "GameCanvas", "menuMode") == 0);
        Emu.sleep(300);
    }

    /** Puts the first player's ball on the green 24 px below the cup and aims from there. */
    private static void besideTheCup(Emu emu)
    {
        // courseOrigin gives the cup; positions are 16.16, so 24 << 16 is 24 px below it. The
        // write, resetBall and startShot run under the engine's lock so no frame sees a half-moved
        // ball.
        int[] cup = emu.get("CourseView", "courseOrigin");
        emu.betweenFrames(() ->
        {
            ((int[]) emu.get("GameEngine", "playerBallX"))[0] = cup[0];
            ((int[]) emu.get("GameEngine", "playerBallY"))[0] = cup[1] + (24 << 16);
            emu.call("GameEngine", "resetBall");
            emu.call("CourseView", "startShot");
        });
    }

    /** Free play from the main menu: the opponent row moved right "opponent" times, the holes row "holes" times. */
    private static void freePlay(Emu emu, int opponent, int holes)
    {
        // Item 2 opens free play; after the opponent row, two DOWNs reach the holes row, and FIRE
        // starts the round.
        emu.select(2);
        emu.await("free play", 3000, () -> get(emu, "GameCanvas", "menuMode") == 10);
        for (int i = 0; i < opponent; i++)
        {
            emu.key(Emu.RIGHT);
        }
        emu.key(Emu.DOWN, Emu.DOWN);
        for (int i = 0; i < holes; i++)
        {
            emu.key(Emu.RIGHT);
        }
        emu.key(Emu.FIRE);
    }

    @Test
    public void aThreeHoleRoundAgainstTheComputerFillsBothScorecardRowsAndEndsAtTheMenu()
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            emu.set("CourseView", "roundPhase", 5);
            // One RIGHT on the opponent row gives the computer opponent, and no RIGHT on the holes
            // row gives the three holes played below.
            freePlay(emu, 1, 0);
            for (int hole = 0; hole < 3; hole++)
            {
                int h = hole;
                // h copies hole because the lambda needs an effectively final value; each pass
                // ends when menu mode 14 shows and currentHole is h + 1.
                play(emu, () -> get(emu, "GameCanvas", "menuMode") == 14 && get(emu, "GameEngine", "currentHole") == h + 1);
                // 127 in the score arrays is taken as no score, so both rows must hold a real
                // score for this hole.
                assertNotEquals(127, ((byte[]) emu.get("GameEngine", "firstPlayerScores"))[hole]);
                assertNotEquals("the computer played the hole", 127, ((byte[]) emu.get("GameEngine", "secondPlayerScores"))[hole]);
            }
            // After the third hole the round ends at the main menu; a finished round leaves no
            // Continue, and statValues counts 1 round at index 4 and a longest drive over 100 at
            // index 0.
            play(emu, () -> mainMenu(emu));
            assertFalse(emu.<Boolean>get("GameCanvas", "continueAvailable"));
            int[] records = emu.get("GameEngine", "statValues");
            assertEquals("one round played", 1, records[4]);
            assertTrue("a longest drive", records[0] > 100);
        }
    }

    @Test
    public void theComputerPlaysItsOwnShotShortOfOutOfBoundsBehindTheGreen()
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            emu.set("CourseView", "roundPhase", 5);
            // 25 RIGHTs on the holes row; the first aim then comes on hole 18, asserted below.
            freePlay(emu, 1, 25);
            play(emu, () -> get(emu, "CourseView", "gameState") == 0 && get(emu, "GameCanvas", "sceneId") == 4);
            assertEquals(18, get(emu, "GameEngine", "currentHole"));
            int[] cup = emu.get("CourseView", "courseOrigin");
            // The human's ball goes beside the cup and the computer's to (163, 451) px; sideSpin
            // -8 is spin left set by the human, and nextTurn hands the shot to the computer.
            emu.betweenFrames(() ->
            {
                int[] x = emu.get("GameEngine", "playerBallX");
                int[] y = emu.get("GameEngine", "playerBallY");
                x[0] = cup[0];
                y[0] = cup[1] + (24 << 16);
                x[1] = 163 << 16;
                y[1] = 451 << 16;
                emu.set("GameEngine", "sideSpin", -8);
                emu.call("GameEngine", "nextTurn");
            });
            emu.await("the computer's flight", 30000, () -> get(emu, "CourseView", "gameState") == 5);
            // RIGHT is held from the computer's flight, state 5, until its ball rests in state 11,
            // to check the human's keys do not spin its ball.
            emu.press(Emu.RIGHT);
            emu.await("the computer's ball at rest", 30000, () -> get(emu, "CourseView", "gameState") == 11);
            emu.release(Emu.RIGHT);
            assertEquals(1, get(emu, "GameEngine", "currentPlayer"));
            assertEquals("neither the human's last spin nor the human's keys spin the computer's ball", 0, get(emu, "GameEngine", "sideSpin"));
            assertNotEquals("no penalty replay", 2, get(emu, "GameEngine", "landingResult"));
            // The computer's ball started at y 451 px and must end above 400 px, so it moved up
            // the hole without a penalty replay.
            assertTrue("the ball went up the hole", ((int[]) emu.get("GameEngine", "playerBallY"))[1] < 400 << 16);
        }
    }

    @Test
    public void twoPlayersTakeTurnsOnAHole()
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            emu.set("CourseView", "roundPhase", 5);
            // No RIGHT on the opponent row gives a second player, and 10 on the holes row leads to
            // the hole asserted below as 3, score index 2.
            freePlay(emu, 0, 10);
            boolean[] played = new boolean[2];
            play(emu, () ->
            {
                // State 1 is the meter, so seeing it with each currentPlayer shows both players
                // took a shot.
                if (get(emu, "CourseView", "gameState") == 1)
                {
                    played[get(emu, "GameEngine", "currentPlayer")] = true;
                }
                return get(emu, "GameCanvas", "menuMode") == 14;
            });
            assertTrue(played[0] && played[1]);
            assertEquals(3, get(emu, "GameEngine", "currentHole"));
            assertNotEquals(127, ((byte[]) emu.get("GameEngine", "firstPlayerScores"))[2]);
            assertNotEquals(127, ((byte[]) emu.get("GameEngine", "secondPlayerScores"))[2]);
            play(emu, () -> mainMenu(emu));
        }
    }

    @Test
    public void winningTheFirstCareerEventMarksItDoneOpensTheNextAndPaysForTheProShop()
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            courseOneEvents(emu);
            // FIRE starts the first event; play runs until the result brings back the events list,
            // scene 10 with menu mode 0.
            emu.key(Emu.FIRE);
            play(emu, () -> get(emu, "GameCanvas", "sceneId") == 10 && get(emu, "GameCanvas", "menuMode") == 0);
            // Bit 0 of completedLevels marks the first event done and bit 2 (value 4) of
            // unlockedLevels the next one open; the win pays 20000 coins.
            assertEquals("the event is done", 1, get(emu, "GameEngine", "completedLevels") & 1);
            assertEquals("the next event is open", 4, get(emu, "GameEngine", "unlockedLevels") & 4);
            int coins = get(emu, "GameEngine", "coins");
            assertEquals(20000, coins);
            // SOFT_RIGHT leaves to the career map, menu mode -1, where DOWN moves statsIndex to
            // the pro shop; its first item is bought with FIRE, lowering coins.
            emu.key(Emu.SOFT_RIGHT);
            emu.await("career map", 3000, () -> get(emu, "GameCanvas", "menuMode") == -1);
            emu.key(Emu.DOWN);
            emu.await("pro shop area", 3000, () -> get(emu, "GameCanvas", "statsIndex") == 1);
            emu.key(Emu.FIRE);
            emu.await("pro shop", 3000, () -> get(emu, "GameCanvas", "menuMode") == 1);
            Emu.sleep(300);
            emu.key(Emu.FIRE);
            emu.await("bought", 5000, () -> get(emu, "GameEngine", "coins") < coins);
        }
    }

    @Test
    public void theTutorialsBoxesGuideOneHoleToItsEnd()
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            // Item 3 starts the tutorial, and roundPhase is left unset here so its boxes appear.
            emu.select(3);
            emu.await("the tutorial starts", 5000, () -> !mainMenu(emu));
            boolean[] shown = new boolean[8];
            play(emu, () ->
            {
                if (emu.get("GameEngine", "dialogText") != null)
                {
                    // Each poll with dialogText set marks the current roundPhase, capped at 7 to
                    // fit the array; phases 0 to 4 must each have shown a box.
                    shown[Math.min(7, get(emu, "CourseView", "roundPhase"))] = true;
                }
                return mainMenu(emu);
            });
            for (int phase = 0; phase < 5; phase++)
            {
                assertTrue("tutorial box " + phase, shown[phase]);
            }
        }
    }

    @Test
    public void continueResumesTheSavedRoundAtItsHoleWithItsScores()
    {
        Emu emu = Emu.startKeepingRms();
        emu.toMainMenu();
        emu.set("CourseView", "roundPhase", 5);
        emu.key(Emu.FIRE);
        play(emu, () -> get(emu, "CourseView", "gameState") == 0 && get(emu, "GameCanvas", "sceneId") == 4);
        // The first hole is finished quickly from beside the cup, and play stops at hole 2's
        // opening screen, scene 5.
        besideTheCup(emu);
        play(emu, () -> get(emu, "GameCanvas", "sceneId") == 5 && get(emu, "GameEngine", "currentHole") == 2);
        byte first = ((byte[]) emu.get("GameEngine", "firstPlayerScores"))[0];
        assertNotEquals(127, first);
        int course = get(emu, "GameEngine", "courseId");
        emu.stop();
        Emu again = Emu.startKeepingRms();
        again.toMainMenu();
        // Item 7 is the extra last item that a saved round adds; it must reopen hole 2 on the same
        // course with the first hole's score.
        again.select(7);
        again.await("the saved hole", 20000, () -> get(again, "GameCanvas", "sceneId") == 5);
        assertEquals(2, get(again, "GameEngine", "currentHole"));
        assertEquals(course, get(again, "GameEngine", "courseId"));
        assertEquals(first, ((byte[]) again.get("GameEngine", "firstPlayerScores"))[0]);
        again.stop();
    }

    @Test
    public void suspendingDuringPlayOpensThePauseMenuOnReturn() throws Exception
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            emu.set("CourseView", "roundPhase", 5);
            emu.key(Emu.FIRE);
            play(emu, () -> get(emu, "CourseView", "gameState") == 0 && get(emu, "GameCanvas", "sceneId") == 4);
            // pauseApp and startApp are called straight on the MIDlet from the test thread; the
            // pause menu is mode 6, and frameCounter moving on by more than 5 shows the game still
            // runs.
            org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
            org.microemu.MIDletBridge.getMIDletAccess().startApp();
            emu.await("pause menu", 3000, () -> get(emu, "GameCanvas", "menuMode") == 6);
            int frame = get(emu, "GameCanvas", "frameCounter");
            emu.await("the game runs on", 3000, () -> get(emu, "GameCanvas", "frameCounter") > frame + 5);
        }
    }

    @Test
    public void backingOutOfAnEventsCourseIntroLeavesQuittingTheEventToTheMainMenu()
    {
        try (Emu emu = Emu.start())
        {
            emu.toMainMenu();
            courseOneEvents(emu);
            emu.key(Emu.FIRE);
            emu.await("course intro", 3000, () -> get(emu, "GameCanvas", "sceneId") == 13);
            // The intro, scene 13, gets 600 ms before SOFT_RIGHT backs out to the events, scene
            // 10.
            Emu.sleep(600);
            emu.key(Emu.SOFT_RIGHT);
            emu.await("back at the events", 3000, () -> get(emu, "GameCanvas", "sceneId") == 10);
            Emu.sleep(300);
            emu.key(Emu.FIRE);
            play(emu, () -> get(emu, "CourseView", "gameState") == 0 && get(emu, "GameCanvas", "sceneId") == 4);
            // SOFT_LEFT opens the pause menu during play; its item 2 asks to quit, and UP then
            // FIRE answers yes, which must reach the main menu rather than the events.
            emu.key(Emu.SOFT_LEFT);
            emu.await("pause menu", 3000, () -> get(emu, "GameCanvas", "menuMode") == 6);
            emu.select(2);
            emu.await("confirm", 3000, () -> get(emu, "GameCanvas", "menuMode") == 7);
            Emu.sleep(300);
            emu.key(Emu.UP, Emu.FIRE);
            emu.await("main menu", 5000, () -> mainMenu(emu));
        }
    }

    @Test
    public void continuingAChallengeKeepsItsTargetAndTheHolesAlreadyAtParOrBetter()
    {
        Emu emu = Emu.startKeepingRms();
        emu.toMainMenu();
        // Bits 0 and 1 of unlockedLevels open the first two events, so DOWN then FIRE starts the
        // second, which is asserted below as gameMode 4.
        emu.set("GameEngine", "unlockedLevels", 3);
        courseOneEvents(emu);
        emu.key(Emu.DOWN, Emu.FIRE);
        // humanToPlay is part of the condition so the first player is aiming when besideTheCup
        // moves its ball.
        play(emu, () -> get(emu, "CourseView", "gameState") == 0 && get(emu, "GameCanvas", "sceneId") == 4 && humanToPlay(emu));
        besideTheCup(emu);
        play(emu, () -> get(emu, "GameCanvas", "sceneId") == 5 && get(emu, "GameEngine", "currentHole") == 2);
        assertEquals(4, get(emu, "GameEngine", "gameMode"));
        int target = get(emu, "GameEngine", "challengeTarget");
        // The low byte of challengeProgress counts holes at par or better; the cup-side first hole
        // makes it 1, and both it and challengeTarget must survive the restart.
        int atPar = get(emu, "GameEngine", "challengeProgress") & 0xff;
        assertEquals(1, atPar);
        emu.stop();
        Emu again = Emu.startKeepingRms();
        again.toMainMenu();
        again.select(7);
        again.await("the saved hole", 20000, () -> get(again, "GameCanvas", "sceneId") == 5);
        assertEquals(target, get(again, "GameEngine", "challengeTarget"));
        assertEquals(atPar, get(again, "GameEngine", "challengeProgress") & 0xff);
        again.stop();
    }
}
