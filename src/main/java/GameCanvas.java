/*
 * Runs the game's screen, main loop and most front-end logic on static state shared with
 * GameEngine, CourseView and MiniMap. The constructor starts a thread whose run loop calls repaint
 * and serviceRepaints at a fixed frame time. Each paint call reads input into bit masks, advances
 * the scene chosen by sceneId, draws it, and then starts any sound requested during the frame.
 * Scenes 0 and 1 load sprites, tables, strings and sounds from resource packs, one step per frame.
 * The menu scenes 10 and 11 are driven by menuMode, a small history stack of screens, and
 * dirtyFlags bits that mark which parts need redrawing. Progress, settings and an interrupted
 * round live in one fixed-layout record of a record store, read once at start and written at
 * checkpoints.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Apart from the constructor, the display callbacks and paint, every member is static, so all
 * screen logic works on one shared state; paint is synchronized on the canvas.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Reads GloftPG07.instance as it is at construction time and starts the loop thread at once,
     * so that instance must be set before this canvas is built.
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
        midlet = GloftPG07.instance;
        new Thread(this).start();
    }

    /**
     * Runs when the canvas is shown, and also from resumeDisplay and from run when a long frame
     * gap is found. Setting dirtyFlags to -1 sets every bit, so the next frame redraws everything.
     * If play was under way in scene 4 and the game state allows it, the pause menu opens so play
     * does not continue on its own.
     */
    public final void showNotify()
    {
        Thread.yield();
        renderPaused = false;
        dirtyFlags = -1;
        // Drops key state so that a key held while hidden is not read as a new press.
        setInputGrace(0);
        if(sceneId == 4 && isGameplayAllowed())
            enterGame();
    }

    /**
     * Saves which sound to restart and silences output. The musicWasPlaying guard keeps the value
     * from the first of several hides in a row, such as run's hide-and-show pair. This matters
     * because stopSound resets soundStartTime to 0, so a second read would find nothing active.
     */
    public final void hideNotify()
    {
        if(!musicWasPlaying)
        {
            // Only sounds 5, 6, 7 and 8 are remembered. lastSceneBeforePause holds a sound id, not
            // a scene id, and updateScene passes it back to scheduleSound when soundTimer runs
            // out.
            musicWasPlaying = isSoundActive() && (currentSoundId == 5 || currentSoundId == 7 || currentSoundId == 8 || currentSoundId == 6);
            lastSceneBeforePause = currentSoundId;
        }
        stopSound(true);
        setInputGrace(0);
        dirtyFlags = -1;
        // Ten frames after the canvas returns, updateScene restarts the remembered sound; until
        // then it forces a full redraw on every frame.
        soundTimer = 10;
        // In the confirmation dialog (menuMode 7) the preselected row is reset while hidden: row 0
        // when menuOption is 4, row 1 for any other option.
        if(sceneId == 11 && menuMode == 7)
            if(menuOption == 4)
                selectedIndex = 0;
            else
                selectedIndex = 1;
        Thread.yield();
        // Stops the run loop from painting until showNotify or resumeDisplay clears renderPaused.
        pauseRendering();
    }

    public final void resumeDisplay()
    {
        renderPaused = false;
        // Setting the canvas that is already current again would hide it on some hosts; it is only
        // shown again.
        if(Display.getDisplay(midlet).getCurrent() == this)
            showNotify();
        else
            Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Stops frame updates and drawing without ending the loop thread; a second call while paused
     * changes nothing. dirtyFlags 0xffffff sets bits 0 to 23 so every screen part is redrawn on
     * return, and the GameEngine and CourseView markers are reset to -1 for the same purpose.
     */
    public static void pauseRendering()
    {
        if(!renderPaused)
        {
            renderPaused = true;
            dirtyFlags = 0xffffff;
            GameEngine.pendingSelection = -1;
            CourseView.redrawFlag = -1;
        }
    }

    /**
     * Forces any playing clip to stop and writes the save record.
     */
    public static void silenceAll()
    {
        stopSound(true);
        persistGame(true);
    }

    /**
     * sceneFrame starts at -1 because updateScene increments it before use, so the new scene's
     * first update sees 0. When the switch happens inside updateScene, the drawing code of that
     * same paint call still sees -1. drawIntroScreen relies on this to compose its picture once.
     */
    private static void setScene(int scene)
    {
        previousSceneId = sceneId;
        sceneId = scene;
        sceneFrame = -1;
    }

    /**
     * Body of the thread started by the constructor. It reads the MIDlet-Version property for the
     * text pages and loads saved progress. It then renders frames until quitRequested is set by
     * the quit confirmation, and finally asks the MIDlet to destroy itself.
     */
    public final void run()
    {
        version = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
        setScene(0);
        // Loading resets settings to their defaults first, so a missing or invalid record still
        // leaves usable values.
        persistGame(false);
        while(!quitRequested)
        {
            long now = System.currentTimeMillis();
            Thread.yield();
            // a long gap between frames means the device suspended the game without notifying it
            if(now - lastFrameTime > 3000L && lastFrameTime > 0L)
            {
                // Calling both callbacks saves and stops the sound, forces a full redraw and,
                // during play, opens the pause menu, just as a real hide and show would.
                hideNotify();
                showNotify();
            }
            lastFrameTime = now;
            // While paused the loop keeps spinning, yielding on each pass, and only checks the
            // time gap and the quit flag.
            if(!renderPaused)
            {
                refresh();
                // Frame budget in milliseconds: 83 by default, and 41 during scene 4 when
                // CourseView.gameState is 1. It is measured from the start of the frame, so paint
                // time counts toward it.
                long frameTime = 83L;
                if(sceneId == 4 && CourseView.gameState == 1)
                    frameTime = 41L;
                try
                {
                    long elapsed;
                    // Waits out the rest of the budget, with sleep(0) yielding to other threads.
                    // The elapsed >= 0 test ends the wait if the clock moves backwards. A paint
                    // that overran the budget leaves the body running only once.
                    do
                    {
                        elapsed = System.currentTimeMillis() - now;
                        Thread.sleep(0L);
                    } while(elapsed < frameTime && elapsed >= 0L);
                }
                catch(Exception exception) { }
            }
        }
        // Reached only after quitRequested is set; destroyApp(true) ends the MIDlet.
        midlet.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each frame's update and draw
     * finish inside the loop pass that asked for them.
     */
    private void refresh()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Does one whole frame. It starts a sound queued behind a finished one, turns raw key events
     * into this frame's masks, advances the scene, draws it, and then starts any sound scheduled
     * during the frame. Drawing exceptions are swallowed, so a failed draw loses only that frame.
     */
    public final synchronized void paint(Graphics g)
    {
        // Requests from scheduleSoundAlt wait here until the current clip's duration has passed;
        // they then go through scheduleSound and start at the end of this paint.
        if(soundQueued && !isSoundActive())
        {
            scheduleSound(queuedSoundId);
            soundQueued = false;
        }
        // Input must be polled before updateScene so that keysPressedEdge holds this frame's new
        // presses when the scenes react to them.
        pollInput();
        updateScene();
        try
        {
            switch(sceneId)
            {
            case 0:
                g.setClip(0, 0, 128, 160);
                // The first three frames stay black while initSceneStep loads the first pack, the
                // title sprite and the tile set.
                if(sceneFrame < 3)
                {
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 128, 160);
                    break;
                }
                // updateScene has just run step 3, which loaded menuBackground, so frame 3 is the
                // first where both sprites exist. The five-slot spriteSet lets the animation
                // helpers reach them as sprite indices 0 and 2, until loadScene replaces it with
                // the full set.
                if(sceneFrame == 3)
                {
                    spriteSet = new Sprite[5];
                    spriteSet[0] = titleSprite;
                    spriteSet[2] = menuBackground;
                    // Slot 7 (sprite 0, sequence 0) is the one initSceneStep step 9 waits on; flag
                    // 0x40000 makes both slots loop.
                    setupAnim(7, 0, 0, 0x40000);
                    setAnimSequence(7, 0);
                    setupAnim(16, 2, 4, 0x40000);
                    setAnimSequence(16, 4);
                }
                // Covers the 128 by 160 screen with tile 0, stepping by the tile's width and
                // height.
                for(int y = 0; y < 160; y += CourseView.tileSet.getFrameHeight(0))
                {
                    for(int x = 0; x < 128; x += CourseView.tileSet.getFrameWidth(0))
                        CourseView.tileSet.drawTile(g, 0, x, y, 0);
                }
                titleSprite.setMode(1);
                titleSprite.drawFrame(g, 0, 64, 80, 0, 0, 0);
                titleSprite.setMode(0);
                if(spriteSet[0] != null && spriteSet[2] != null)
                {
                    drawAnim(7, g, 64, 80);
                    drawAnim(16, g, 64, 80);
                }
                break;

            case 1:
                if(loadingSprite != null)
                {
                    // The background is drawn only after something has set dirtyFlags; the flags
                    // are then cleared, so later frames repaint only the strip behind the text.
                    if(dirtyFlags != 0)
                    {
                        g.setClip(0, 0, 128, 160);
                        loadingSprite.setMode(0);
                        loadingSprite.drawFrame(g, 0, 0, 80, 0, 0, 0);
                        g.setColor(16777215);
                        dirtyFlags = 0;
                    }
                    g.setColor(-9781310);
                    g.fillRect(2, 150, 124, 9);
                    String s = (new StringBuffer()).append(getString(153)).append("...").toString();
                    // measureText runs on the full string with three dots, so Sprite.maxLineWidth
                    // and the left x stay fixed while the number of visible dots changes.
                    fontSmall.measureText(s);
                    // Keeps 0 to 3 of the trailing dots, chosen by sceneFrame & 3; at sceneFrame 6
                    // that is 2, giving two dots.
                    String shown = s.substring(0, s.length() - 3 + (sceneFrame & 3));
                    fontSmall.setMode(11);
                    // Shift binds looser than subtraction, so x is (128 - width) / 2, which
                    // centres the text.
                    fontSmall.drawText(g, shown, 128 - Sprite.maxLineWidth >> 1, 158, 36);
                }
                break;

            case 3:
                drawIntro(g);
                break;

            case 4:
                GameEngine.drawLoading(g);
                break;

            case 5:
                g.setClip(0, 0, 128, 160);
                // Scene 5 shows the prepared background with a prompt that blinks, visible for 6
                // frames out of every 12.
                g.drawImage(GameEngine.backImage, 0, 0, 0);
                fontSmall.setMode(7);
                if(frameCounter % 12 < 6)
                    fontSmall.drawText(g, getString(154), 64, 148, 3);
                break;

            case 10:
                renderPlayfield(g);
                break;

            case 11:
                drawScreen(g);
                break;

            case 12:
                drawIntroScreen(g);
                break;

            case 13:
                drawSplash(g);
                break;

            default:
                break;
            }
        }
        catch(Exception exception) { }
        // Sounds scheduled during update or draw start here, after the frame is complete.
        if(soundPending)
            startQueuedSound();
        // Keys -6 and -7 (bits 0x10000 and 0x8000) are released artificially on the frame their
        // press is first seen. The next pollInput then clears them from keysHeld, so each press
        // acts once even if the device sends no release.
        if((keysPressedEdge & 0x18000) != 0)
        {
            keyReleased(-6);
            keyReleased(-7);
        }
    }

    /**
     * Advances the global and scene counters and runs the update step of the current scene.
     * Exceptions from any scene are swallowed so that one bad frame does not stop the loop.
     */
    private static void updateScene()
    {
        try
        {
            frameCounter++;
            sceneFrame++;
            // The post-decrement tests the old value. Starting from 10, ten frames force a full
            // redraw, and on the last one the remembered sound is rescheduled unless the pause
            // menu (inSubMenu) is open.
            if(soundTimer-- > 0)
            {
                dirtyFlags = -1;
                if(soundTimer == 0 && musicWasPlaying)
                {
                    musicWasPlaying = false;
                    if(!inSubMenu)
                        scheduleSound(lastSceneBeforePause);
                }
            }
            switch(sceneId)
            {
            case 0:
                initSceneStep(sceneFrame);
                break;

            case 1:
                // Scene 1's frame 0 does nothing; frames 1 to 28 are the loading steps.
                if(sceneFrame >= 1)
                    loadScene(sceneFrame);
                break;

            case 3:
                GameEngine.updateIntro(sceneFrame);
                break;

            case 4:
                // Key -6 during play opens the pause menu with sound 2, unless isGameplayAllowed
                // excludes the current state; otherwise the engine advances one frame.
                if((keysPressedEdge & 0x10000) != 0 && isGameplayAllowed())
                {
                    scheduleSound(2);
                    enterGame();
                    break;
                }
                GameEngine.updateFrame();
                break;

            case 5:
                // While waiting, scene 5 keeps the course and map marked for redraw. Any new key
                // press sets up the path grid, returns the view to the ball and switches to sound
                // 8. It then enters play with a three-frame input grace, so the same press is not
                // read again.
                CourseView.redrawFlag = -1;
                GameEngine.mapDirty = true;
                if(keysPressedEdge != 0)
                {
                    MiniMap.startPath(GameEngine.pathGrid, 0, 0, true);
                    CourseView.resetToBall();
                    stopSound(true);
                    scheduleSound(8);
                    setScene(4);
                    setInputGrace(3);
                }
                break;

            case 10:
                updateMenu();
                break;

            case 11:
                updateResultScreen();
                break;

            case 12:
                leaveScreen();
                break;

            case 13:
                updateCredits();
                break;

            default:
                break;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Reads count little-endian unsigned 16-bit values from 2 * count bytes; bytes 0x34, 0x12 give
     * 0x1234. The array must hold at least 2 * count bytes.
     */
    public static int[] unpackU16Array(byte data[], int count)
    {
        int values[] = new int[count];
        for(int i = 0; i < count; i++)
            values[i] = (data[i << 1] & 0xff) + ((data[(i << 1) + 1] & 0xff) << 8);

        return values;
    }

    /**
     * Reads data.length / 4 little-endian 32-bit values, ignoring any 1 to 3 trailing bytes. Bytes
     * 0x78, 0x56, 0x34, 0x12 give 0x12345678, and a top byte of 0x80 or more gives a negative int.
     */
    private static int[] unpackI32Array(byte data[])
    {
        int values[] = new int[data.length >> 2];
        for(int i = 0; i < values.length; i++)
            values[i] = (data[i << 2] & 0xff) + ((data[(i << 2) + 1] & 0xff) << 8) + ((data[(i << 2) + 2] & 0xff) << 16) + ((data[(i << 2) + 3] & 0xff) << 24);

        return values;
    }

    /**
     * Stores value low byte first and returns the offset just past it, so calls can be chained.
     */
    private static int writeShort(byte buffer[], int offset, short value)
    {
        buffer[offset++] = (byte)(value & 0xff);
        buffer[offset++] = (byte)(value >>> 8 & 0xff);
        return offset;
    }

    /**
     * Stores value as four bytes, least significant first, and returns offset + 4.
     */
    private static int writeInt(byte buffer[], int offset, int value)
    {
        buffer[offset++] = (byte)(value & 0xff);
        buffer[offset++] = (byte)(value >>> 8 & 0xff);
        buffer[offset++] = (byte)(value >>> 16 & 0xff);
        buffer[offset++] = (byte)(value >>> 24 & 0xff);
        return offset;
    }

    /**
     * The cast to short sign-extends, so bytes 0xFF, 0xFF read back as -1, matching what
     * writeShort stored for -1.
     */
    private static short readShort(byte buffer[], int offset)
    {
        return (short)((buffer[offset++] & 0xff) | (buffer[offset] & 0xff) << 8);
    }

    /**
     * Inverse of writeInt. All four bytes are masked, so only the top byte decides the sign.
     */
    private static int readInt(byte buffer[], int offset)
    {
        return (buffer[offset++] & 0xff) | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
    }

    /**
     * Runs one loading step per frame of scene 0, indexed by sceneFrame. Blob indices are fixed
     * positions in the packs, and each takeBlob works only once because it clears its entry. Steps
     * 0 to 7 read pack /d1 and step 8 reads the string pack. Step 9 waits for the title animation
     * and then moves on to scene 1.
     */
    private static void initSceneStep(int step)
    {
        switch(step)
        {
        case 0:
            // Paint draws black on frames 0 to 2 while this step and the next two run.
            loadPack("/d1");
            break;

        case 1:
            titleSprite = new Sprite();
            titleSprite.load(takeBlob(0), 0);
            break;

        case 2:
            CourseView.tileSet = new Sprite();
            CourseView.tileSet.load(takeBlob(1), 0);
            CourseView.tileSet.setRegion(0, 0, -1, -1);
            CourseView.tileSet.prepare();
            break;

        case 3:
            menuBackground = new Sprite();
            menuBackground.load(takeBlob(2), 0);
            menuBackground.setRegion(0, 0, -1, -1);
            menuBackground.prepare();
            break;

        case 4:
            loadingSprite = new Sprite();
            loadingSprite.load(takeBlob(3), 0);
            break;

        case 5:
            statsSprite = new Sprite();
            statsSprite.load(takeBlob(4), 0);
            // statsHeight is the height of frame 0 of this sprite and sets the size of the top and
            // bottom menu bars.
            statsHeight = statsSprite.getHeight(0);
            break;

        case 6:
            fontBig = new Sprite();
            fontBig.load(takeBlob(5), 0);
            // GameEngine and CourseView hold references to these same font objects, so any setMode
            // call here changes the fonts they draw with too.
            GameEngine.uiFont = fontBig;
            fontSmall = new Sprite();
            fontSmall.load(takeBlob(6), 0);
            CourseView.textRenderer = GameEngine.smallFont = fontSmall;
            fontMedium = new Sprite();
            fontMedium.load(takeBlob(7), 0);
            GameEngine.mediumFont = fontMedium;
            fontTiny = new Sprite();
            fontTiny.load(takeBlob(8), 0);
            GameEngine.tinyFont = fontTiny;
            break;

        case 7:
            Sprite.charMap = takeBlob(9);
            // The tables are copied out of the pack before closePack drops it. unpackI32Array
            // turns the byte blobs into int arrays; the other blobs are kept as raw bytes.
            GameEngine.tileCounts = unpackI32Array(takeBlob(17));
            GameEngine.skyTable = unpackI32Array(takeBlob(14));
            GameEngine.colTable = unpackI32Array(takeBlob(16));
            GameEngine.frameTable = unpackI32Array(takeBlob(15));
            GameEngine.edgeTable = unpackI32Array(takeBlob(18));
            GameEngine.cornerTable = unpackI32Array(takeBlob(19));
            GameEngine.waypointTable = unpackI32Array(takeBlob(20));
            GameEngine.mapCells = takeBlob(21);
            GameEngine.mapNames = takeBlob(23);
            GameEngine.mapNotes = takeBlob(26);
            GameEngine.mapFlags = takeBlob(27);
            GameEngine.mapHints = takeBlob(28);
            GameEngine.holeTable = unpackI32Array(takeBlob(24));
            GameEngine.eventTable = unpackI32Array(takeBlob(25));
            GameEngine.musicData = takeBlob(12);
            colorTable = unpackI32Array(takeBlob(29));
            upgradeTable = takeBlob(13);
            closePack();
            System.gc();
            break;

        case 8:
            loadPack("/uk");
            // Blob 0 holds the text bytes and blob 1 the end offsets; getString cannot be used
            // before this step.
            loadStrings(takeBlob(0), takeBlob(1));
            break;

        case 9:
            // Until animation slot 7 shows its last frame, sceneFrame is stepped back, so the next
            // frame's increment runs step 9 again. This holds scene 0 until the title animation
            // has played through.
            if(!isAnimAtLastFrame(7))
            {
                sceneFrame--;
                break;
            }
            fontMedium.lineGap = 2;
            fontTiny.lineGap = 2;
            fontSmall.lineGap = 2;
            fontBig.lineGap = 2;
            // On leaving the title, titleSprite is dropped for garbage collection and dirtyFlags
            // is set so scene 1 draws its background.
            setScene(1);
            titleSprite = null;
            dirtyFlags = -1;
            System.gc();
            break;

        default:
            break;
        }
    }

    /**
     * Runs the loading steps of scene 1, one per frame for sceneFrame 1 to 28. Steps 3 to 27 fill
     * sprite slots 0 to 24 from pack /d2. Step 28 closes the pack, hands sprites to the engine and
     * opens the first menu screen.
     */
    private static void loadScene(int step)
    {
        switch(step)
        {
        case 1:
            GameEngine.initGame();
            break;

        case 2:
            // Sounds must load first because loadPack replaces the current pack, which would
            // drop the sprites.
            loadSounds();
            loadPack("/d2");
            // CourseView and GameEngine get the same array object, so later slot assignments are
            // visible to them.
            spriteSet = new Sprite[25];
            CourseView.sprites = GameEngine.spriteArray = spriteSet;
            break;

        case 28:
            closePack();
            // Slots 15, 16 and 3 are handed out only after every slot has been loaded.
            GameEngine.skySprite = spriteSet[15];
            CourseView.ballSprite = spriteSet[16];
            GameEngine.scoreSprite = spriteSet[3];
            initSpriteSlots();
            clearHistory();
            // History starts empty, so navigateTo(8, false) pushes the current menu state as the
            // first entry before showing screen 8.
            navigateTo(8, false);
            selectedIndex = 0;
            System.gc();
            break;

        default:
            loadSpriteSlot(step - 3);
            break;
        }
    }

    /**
     * Loads the sprite slot from the blob with the same index. Slots 0, 10, 11, 12 and 13 are left
     * untouched, and slot 21 reuses the menuBackground loaded in scene 0 instead of a blob. A
     * failed load is swallowed, which may leave the slot holding a sprite that was not fully set
     * up.
     */
    private static void loadSpriteSlot(int slot)
    {
        try
        {
            if(slot == 13 || slot == 0 || (slot > 9 && slot <= 12))
                return;
            if(slot == 21)
            {
                spriteSet[slot] = menuBackground;
                return;
            }
            spriteSet[slot] = new Sprite();
            spriteSet[slot].load(takeBlob(slot), 0);
            System.gc();
            // Slot 22 stays as loaded, without setRegion or prepare; slot 15 gets its region but
            // is not prepared.
            if(slot == 13 || slot == 0 || (slot > 9 && slot <= 12) || slot == 22)
                return;
            spriteSet[slot].setRegion(0, 0, -1, -1);
            if(slot != 15)
                spriteSet[slot].prepare();
            System.gc();
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Scene 3: on its first frame it composes a static card in backBuffer, then on each frame
     * draws that card plus a one-shot animation in slot 16. Nothing is drawn while sceneFrame is
     * still -1.
     */
    private static void drawIntro(Graphics g)
    {
        if(sceneFrame >= 0)
        {
            if(sceneFrame == 0)
            {
                backBuffer.setColor(-15044860);
                backBuffer.setClip(0, 0, 128, 160);
                backBuffer.fillRect(0, 0, 128, 160);
                String s;
                // With subMode 0 the text is chosen by GameEngine.variant, starting at string 146;
                // otherwise a random string from the 156 to 167 range is shown.
                if(GameEngine.subMode == 0)
                    s = getString(146 + GameEngine.variant);
                else
                    s = getString(GameEngine.random(156, 167));
                fontSmall.setMode(10);
                // The message is wrapped to 126 pixels and laid out around y 57.
                short lines[] = fontSmall.layoutText(s, 126);
                fontSmall.drawLayout(backBuffer, s, lines, 64, 57, 0, -1, 3);
                fontMedium.setMode(0);
                fontMedium.drawText(backBuffer, (new StringBuffer()).append(getString(153)).append('\n').append(getString(33 + GameEngine.courseId)).toString(), 126, 148, 10);
                // Half of the time variant becomes 1 and sequence 2 of sprite 21 plays; otherwise
                // sequence 3 plays. Flag 0x80000 frees the slot after the last frame.
                int variant = 0;
                if(GameEngine.randomInt(100) < 50)
                    variant = 1;
                setupAnim(16, 21, 2 + (1 - variant), 0x80000);
            }
            g.setClip(0, 0, 128, 160);
            Graphics target = g;
            boolean lastFrame = false;
            // On the animation's last frame it is drawn into backBuffer over a freshly filled
            // strip, so it stays in the card after the one-shot slot stops. On other frames
            // GameEngine.backImage is drawn first and the animation goes over it on screen.
            if(animFrame[16] == spriteSet[21].frameCount(animSequence[16]) - 1)
            {
                (target = backBuffer).setColor(-15044860);
                target.fillRect(0, 125, 128, 35);
                lastFrame = true;
            } else
            {
                g.drawImage(GameEngine.backImage, 0, 0, 0);
            }
            drawAnim(16, target, 64, 125);
            target.setColor(-15044860);
            // Two one-pixel lines frame the animation strip at y 115 and y 134.
            target.fillRect(0, 115, 128, 1);
            target.fillRect(0, 134, 128, 1);
            // After drawing into backBuffer, the updated image is copied to the screen.
            if(lastFrame)
                g.drawImage(GameEngine.backImage, 0, 0, 0);
        }
    }

    /**
     * Clears all key state, pending events and the values mirrored into CourseView and GameEngine.
     * It then blocks keyPressed for ticks frames, and pollInput counts the ticks down. With 0 it
     * only clears.
     */
    public static void setInputGrace(int ticks)
    {
        inputGraceTicks = ticks;
        keysHeld = 0;
        keysPressedEdge = 0;
        keysPrevHeld = 0;
        keyPressMask = 0;
        keyReleaseMask = 0;
        CourseView.keyState = GameEngine.keyState = keysHeld;
        CourseView.keyPressed = GameEngine.keyPressEdge = keysPressedEdge;
    }

    /**
     * Events arrive on the system thread and are only ORed into keyPressMask; pollInput applies
     * them at the start of the next paint. Presses during the grace period are dropped.
     */
    public final void keyPressed(int keyCode)
    {
        if(inputGraceTicks <= 0)
            keyPressMask |= keyCodeToMask(keyCode);
    }

    /**
     * Releases are always recorded, even during grace, so a key pressed before the grace started
     * can still be let go.
     */
    public final void keyReleased(int keyCode)
    {
        keyReleaseMask |= keyCodeToMask(keyCode);
    }

    // maps a device key code to its bit in the input masks
    private static int keyCodeToMask(int keyCode)
    {
        // Codes 48 to 57 take bits 0 to 9 (1 to 512), and codes -1 to -5 take bits 10 to 14. -7 is
        // bit 15 (0x8000), which the menus treat as going back, and -6 is bit 16 (0x10000). Codes
        // 23, 42, 35, -10, 0 and -8 take bits 17 to 22. Any other code maps to 0 and is ignored.
        switch(keyCode)
        {
        case -10:
            return 1048576;

        case -8:
            return 4194304;

        case -7:
            return 32768;

        case -6:
            return 65536;

        case -5:
            return 16384;

        case -4:
            return 8192;

        case -3:
            return 4096;

        case -2:
            return 2048;

        case -1:
            return 1024;

        case 0:
            return 2097152;

        case 23:
            return 131072;

        case 35:
            return 524288;

        case 42:
            return 262144;

        case 48:
            return 1;

        case 49:
            return 2;

        case 50:
            return 4;

        case 51:
            return 8;

        case 52:
            return 16;

        case 53:
            return 32;

        case 54:
            return 64;

        case 55:
            return 128;

        case 56:
            return 256;

        case 57:
            return 512;

        default:
            return 0;
        }
    }

    /**
     * Turns this frame's events into key state. Releases are removed before presses are added, so
     * a key pressed and released within one frame still counts as held for this frame. Its release
     * bit is kept, and clears it on the next poll. keysPressedEdge holds the bits held now that
     * were not held on the previous poll.
     */
    private static void pollInput()
    {
        // The grace counter falls by one per frame; keyPressed ignores presses until it reaches 0.
        if(inputGraceTicks > 0)
            inputGraceTicks--;
        keysHeld &= ~keyReleaseMask;
        keysHeld |= keyPressMask;
        keyReleaseMask &= keyPressMask;
        keyPressMask = 0;
        keysPressedEdge = keysHeld & ~keysPrevHeld;
        keysPrevHeld = keysHeld;
        // Engine code reads these copies, so they must be refreshed after every poll.
        CourseView.keyState = GameEngine.keyState = keysHeld;
        CourseView.keyPressed = GameEngine.keyPressEdge = keysPressedEdge;
    }

    /**
     * Reads a whole resource pack into memory after dropping the previous one. The layout is a
     * 16-bit little-endian entry count, then that many 32-bit little-endian offsets, then the
     * blobs back to back. Blob i is offsets[i+1] - offsets[i] bytes long, so the last offset only
     * marks an end and count - 1 blobs are read. Returns false on any read error, leaving whatever
     * was read so far in packBlobs.
     */
    public static boolean loadPack(String name)
    {
        // closePack runs first so that the old and new packs are never held in memory together.
        closePack();
        try
        {
            System.gc();
            // Any class works for resource lookup; a missing resource gives a null stream, whose
            // first read throws, which is caught and returns false.
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(name));
            System.gc();
            packEntryCount = stream.read() & 0xff;
            packEntryCount += (stream.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];
            for(int i = 0; i < packEntryCount; i++)
            {
                packOffsets[i] = stream.read() & 0xff;
                packOffsets[i] += (stream.read() & 0xff) << 8;
                packOffsets[i] += (stream.read() & 0xff) << 16;
                packOffsets[i] += (stream.read() & 0xff) << 24;
            }

            packBlobs = new byte[packEntryCount][];
            // With offsets 0, 10 and 14, blob 0 gets 10 bytes and blob 1 gets 4; entry 2 stays
            // null.
            for(int i = 0; i < packEntryCount - 1; i++)
            {
                int length;
                // Zero-length entries stay null, and takeBlob returns null for them.
                if((length = packOffsets[i + 1] - packOffsets[i]) > 0)
                {
                    packBlobs[i] = new byte[length];
                    stream.readFully(packBlobs[i]);
                }
            }

            stream.close();
            System.gc();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Drops all pack tables; blobs already taken stay with whoever took them.
     */
    public static void closePack()
    {
        packOffsets = null;
        packBlobs = null;
        packEntryCount = 0;
        System.gc();
    }

    /**
     * Hands over a blob and clears its entry, so each index can be taken once and a second take
     * returns null. It must be called between loadPack and closePack, since packBlobs is null
     * otherwise.
     */
    public static byte[] takeBlob(int index)
    {
        byte blob[] = packBlobs[index];
        packBlobs[index] = null;
        return blob;
    }

    /**
     * The offsets blob starts with a 16-bit little-endian count, followed by one 16-bit end offset
     * per string.
     */
    private static void loadStrings(byte data[], byte offsets[])
    {
        stringData = data;
        // For a blob starting 0x03, 0x00, this creates three offsets, read from bytes 2 to 7.
        stringOffsets = new short[(offsets[0] & 0xff) | (offsets[1] & 0xff) << 8];
        for(int i = 0; i < stringOffsets.length; i++)
            stringOffsets[i] = (short)((offsets[i + i + 2] & 0xff) + ((offsets[i + i + 3] & 0xff) << 8));

    }

    /**
     * String id runs from the end offset of id - 1 (or 0 for id 0) up to its own end offset minus
     * one, so the last byte of each entry is left out. With offsets 5 and 9, id 0 is bytes 0 to 3
     * and id 1 is bytes 5 to 7. The mask reads offsets as unsigned, up to 65535, and the bytes are
     * decoded with the platform's default encoding.
     */
    public static String getString(int id)
    {
        int start = 0;
        if(id != 0)
            start = stringOffsets[id - 1] & 0xffff;
        int length;
        if((length = (stringOffsets[id] & 0xffff) - start - 1) == 0)
            return "";
        else
            return new String(stringData, start, length);
    }

    /**
     * Opens /snd and builds clips 0 to 8 from blobs 0 to 8. An empty entry leaves a null clip,
     * which startQueuedSound skips, and a clip that fails to build keeps whatever the array held
     * before. Blob 10 holds the per-clip durations.
     */
    private static void loadSounds()
    {
        loadPack("/snd");
        for(int i = 0; i < 9; i++)
            try
            {
                byte blob[];
                if((blob = takeBlob(i)) != null)
                    sounds[i] = new AudioClip(1, blob, 0, blob.length);
                else
                    sounds[i] = null;
            }
            catch(Exception exception) { }

        soundDurations = takeBlob(10);
        closePack();
    }

    /**
     * A sound counts as active for soundDurations[id] seconds after it starts; a duration byte of
     * 3 gives 3000 ms. stopSound sets soundStartTime to 0, which makes the elapsed time huge and
     * the result false. currentSoundId starts at -2, so nothing is active before the first
     * request.
     */
    private static boolean isSoundActive()
    {
        return currentSoundId >= 0 && System.currentTimeMillis() - soundStartTime <= soundDurations[currentSoundId] * 1000;
    }

    /**
     * Only records the request. The clip starts at the end of the current paint in
     * startQueuedSound, replacing whatever is playing. Requests are dropped while sound is
     * disabled.
     */
    public static void scheduleSound(int soundId)
    {
        if(soundEnabled && soundId >= 0)
        {
            currentSoundId = soundId;
            soundPending = true;
        }
    }

    /**
     * Works like scheduleSound but is deferred: paint passes the id on only once isSoundActive
     * reports that the current clip has finished.
     */
    public static void scheduleSoundAlt(int soundId)
    {
        if(soundEnabled && soundId >= 0)
        {
            queuedSoundId = soundId;
            soundQueued = true;
        }
    }

    /**
     * Stops the playing clip and starts the one named by currentSoundId. If that clip is missing
     * or sound is off, soundPending stays set and paint tries again on the next frame.
     */
    private static void startQueuedSound()
    {
        if(soundEnabled && currentSoundId >= 0 && sounds[currentSoundId] != null)
        {
            stopSound(true);
            soundPending = false;
            playingSoundId = currentSoundId;
            try
            {
                soundStartTime = System.currentTimeMillis();
                sounds[currentSoundId].play(1, 4);
            }
            catch(Exception exception) { }
        }
    }

    /**
     * With force false, the stop is skipped while currentSoundId is 2, so that clip is not cut off
     * by the callers passing false. Otherwise the playing clip stops and the playback tracking
     * resets, which also makes isSoundActive return false.
     */
    public static void stopSound(boolean force)
    {
        if(!force && currentSoundId == 2)
            return;
        try
        {
            if(playingSoundId >= 0)
            {
                sounds[playingSoundId].stop();
                playingSoundId = -1;
                soundStartTime = 0L;
            }
        }
        catch(Exception exception) { }
    }

    // the save record is a fixed 275 byte layout starting with the marker 35
    public static void persistGame(boolean save)
    {
        // Byte layout: 0 marker, 2 roundPhase, 3 music flag, 4 difficulty, 5-17 savedState, 18-35
        // and 36-53 the two players' hole scores, 54 coins, 58-89 eight stat values, 90-93 statA
        // to statD. Then 94 unlockFlags, 98 statusFlags, 102 powerStat, 104 levelBits, 108
        // unlockedLevels, 112 completedLevels, 116 powerBits, 118-121 unlock counts and continue
        // flag, 122-265 the 8 by 18 hole scores, 266-273 holes played, 274 bonus flag. Bytes 1,
        // 106 and 107 stay 0, and multi-byte values are little-endian.
        RecordStore store = null;
        RecordEnumeration records = null;
        if(save)
        {
            saveBuffer = new byte[275];
            saveBuffer[0] = 35;
            saveBuffer[2] = (byte)CourseView.roundPhase;
            saveBuffer[3] = (byte)(GameEngine.musicOn ? 1 : 0);
            saveBuffer[4] = (byte)GameEngine.difficulty;
            // Each savedState entry is cut to one byte, so values outside -128 to 127 do not
            // survive a save and load.
            for(int i = 0; i < 13; i++)
                saveBuffer[5 + i] = (byte)savedState[i];

            for(int i = 0; i < 18; i++)
            {
                saveBuffer[18 + i] = GameEngine.firstPlayerScores[i];
                saveBuffer[36 + i] = GameEngine.secondPlayerScores[i];
            }

            writeInt(saveBuffer, 54, GameEngine.coins);
            for(int i = 0; i < 8; i++)
                writeInt(saveBuffer, 58 + (i << 2), GameEngine.statValues[i]);

            saveBuffer[90] = GameEngine.statA;
            saveBuffer[91] = GameEngine.statB;
            saveBuffer[92] = GameEngine.statC;
            saveBuffer[93] = GameEngine.statD;
            writeInt(saveBuffer, 94, GameEngine.unlockFlags);
            writeInt(saveBuffer, 98, GameEngine.statusFlags);
            writeShort(saveBuffer, 102, GameEngine.powerStat);
            writeShort(saveBuffer, 104, GameEngine.levelBits);
            writeInt(saveBuffer, 108, GameEngine.unlockedLevels);
            writeInt(saveBuffer, 112, GameEngine.completedLevels);
            writeShort(saveBuffer, 116, (short)GameEngine.powerBits);
            saveBuffer[118] = (byte)opponentsUnlocked;
            saveBuffer[119] = difficultiesUnlocked;
            saveBuffer[120] = (byte)scoringModesUnlocked;
            saveBuffer[121] = (byte)(continueAvailable ? 1 : 0);
            // holeScores is stored row by row: entry i is player i / 18, hole i % 18, so player
            // 1's first hole is byte 140.
            for(int i = 0; i < 144; i++)
                saveBuffer[122 + i] = GameEngine.holeScores[i / 18][i % 18];

            for(int i = 0; i < 8; i++)
                saveBuffer[266 + i] = GameEngine.holesPlayed[i];

            saveBuffer[274] = (byte)(GameEngine.bonusUnlocked ? 1 : 0);
            try
            {
                // Only one record is used: the first enumerated record is overwritten, or a new
                // one is added when the store is empty. Errors are swallowed, so a failed save is
                // silent.
                store = RecordStore.openRecordStore("PG07", true);
                if((records = store.enumerateRecords(null, null, false)).hasNextElement())
                    store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                else
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            catch(Exception exception) { }
        } else
        {
            // Defaults are set before reading, so a missing, short or foreign record leaves them
            // in force.
            resetSettings();
            try
            {
                store = RecordStore.openRecordStore("PG07", true);
                if((records = store.enumerateRecords(null, null, false)).hasNextElement())
                {
                    saveBuffer = store.getRecord(records.nextRecordId());
                    // A record is accepted only with marker 35 in byte 0 and a length of exactly
                    // 275 bytes.
                    if(saveBuffer[0] == 35 && saveBuffer.length == 275)
                    {
                        CourseView.roundPhase = saveBuffer[2];
                        GameEngine.musicOn = saveBuffer[3] == 1;
                        GameEngine.difficulty = saveBuffer[4];
                        // Bytes come back sign-extended, so savedState entries range from -128 to
                        // 127.
                        for(int i = 0; i < 13; i++)
                            savedState[i] = saveBuffer[5 + i];

                        for(int i = 0; i < 18; i++)
                        {
                            GameEngine.firstPlayerScores[i] = saveBuffer[18 + i];
                            GameEngine.secondPlayerScores[i] = saveBuffer[36 + i];
                        }

                        GameEngine.coins = readInt(saveBuffer, 54);
                        for(int i = 0; i < 8; i++)
                            GameEngine.statValues[i] = readInt(saveBuffer, 58 + (i << 2));

                        GameEngine.statA = saveBuffer[90];
                        GameEngine.statB = saveBuffer[91];
                        GameEngine.statC = saveBuffer[92];
                        GameEngine.statD = saveBuffer[93];
                        GameEngine.unlockFlags = readInt(saveBuffer, 94);
                        GameEngine.statusFlags = readInt(saveBuffer, 98);
                        GameEngine.powerStat = readShort(saveBuffer, 102);
                        // powerLevel is not stored; it is recomputed from the top nibble of
                        // powerStat, so 0x3000 gives level 4.
                        GameEngine.powerLevel = 1 + (GameEngine.powerStat >> 12 & 0xf);
                        GameEngine.levelBits = readShort(saveBuffer, 104);
                        GameEngine.unlockedLevels = readInt(saveBuffer, 108);
                        GameEngine.completedLevels = readInt(saveBuffer, 112);
                        GameEngine.powerBits = readShort(saveBuffer, 116);
                        opponentsUnlocked = saveBuffer[118];
                        difficultiesUnlocked = saveBuffer[119];
                        scoringModesUnlocked = saveBuffer[120];
                        continueAvailable = saveBuffer[121] == 1;
                        for(int i = 0; i < 144; i++)
                            GameEngine.holeScores[i / 18][i % 18] = saveBuffer[122 + i];

                        for(int i = 0; i < 8; i++)
                            GameEngine.holesPlayed[i] = saveBuffer[266 + i];

                        GameEngine.bonusUnlocked = saveBuffer[274] == 1;
                    }
                }
            }
            catch(Exception exception) { }
        }
        // The enumeration and the store are closed on both paths, whether or not the read or write
        // succeeded.
        try
        {
            if(records != null)
                records.destroy();
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception exception) { }
        // The buffer exists only for the length of this call.
        saveBuffer = null;
        System.gc();
    }

    /**
     * Keeps firstFreeSlot at the lowest slot without the active bit 0x20000. A freed slot below it
     * moves it down; it then skips forward over active slots, stopping at 49 when every slot is
     * busy.
     */
    private static void updateFreeSlot(int slot)
    {
        if(slot < firstFreeSlot)
            firstFreeSlot = slot;
        while(firstFreeSlot < 49 && (animFlags[firstFreeSlot] & 0x20000) != 0)
            firstFreeSlot++;
    }

    /**
     * Claims the slot for the given sprite index, sequence and behaviour flags, restarting at
     * frame 0 and setting the active bit. The free-slot pointer moves on only when this call takes
     * the slot it points to.
     */
    private static void setupAnim(int slot, int sprite, int sequence, int flags)
    {
        spriteIndex[slot] = sprite;
        animSequence[slot] = sequence;
        animFrame[slot] = 0;
        animTick[slot] = 0;
        animFlags[slot] = 0x20000 | flags;
        if(slot == firstFreeSlot)
            updateFreeSlot(slot);
    }

    /**
     * Setting the sequence already shown keeps the current frame and tick, so this can be called
     * every frame without restarting the animation.
     */
    public static void setAnimSequence(int slot, int sequence)
    {
        if(animSequence[slot] != sequence)
        {
            animSequence[slot] = sequence;
            animFrame[slot] = 0;
            animTick[slot] = 0;
        }
    }

    /**
     * Clears every flag, including the active bit, which frees the slot.
     */
    private static void stopAnim(int slot)
    {
        animFlags[slot] = 0;
        updateFreeSlot(slot);
    }

    /**
     * Inactive slots draw nothing. The frame is drawn before advancing, so what appears is the
     * frame current at the time of the call.
     */
    public static void drawAnim(int slot, Graphics g, int x, int y)
    {
        if(isAnimActive(slot))
        {
            renderAnimFrame(slot, g, x, y);
            advanceAnim(slot);
        }
    }

    /**
     * Steps the slot's tick and frame. All animations freeze while the pause menu (inSubMenu) is
     * open. Flag 0x40000 loops back to frame 0, and 0x80000 frees the slot after the last frame;
     * with neither flag, the last frame is held.
     */
    public static void advanceAnim(int slot)
    {
        int delay = 0;
        if(inSubMenu)
            return;
        Sprite sprite;
        // A frame delay of 0 holds the frame, unless the slot is one-shot; then the tick test
        // always passes and the frame advances on every call.
        if((delay = (sprite = spriteSet[spriteIndex[slot]]).getFrameDelay(animSequence[slot], animFrame[slot])) == 0 && (animFlags[slot] & 0x80000) == 0)
            return;
        // With a delay of 3, the frame changes on every third call: the tick goes 1, 2, 3 and
        // resets.
        if(++animTick[slot] >= delay)
        {
            animTick[slot] = 0;
            if(++animFrame[slot] >= sprite.frameCount(animSequence[slot]))
            {
                if((animFlags[slot] & 0x40000) != 0)
                {
                    animFrame[slot] = 0;
                    return;
                }
                if((animFlags[slot] & 0x80000) != 0)
                {
                    stopAnim(slot);
                    return;
                }
                // With neither flag set, the increment is undone and the slot stays on its last
                // frame.
                animFrame[slot]--;
            }
        }
    }

    /**
     * Passes only the low byte of the flags to the sprite as drawing flags; the higher bits are
     * animation control.
     */
    public static void renderAnimFrame(int slot, Graphics g, int x, int y)
    {
        spriteSet[spriteIndex[slot]].drawAnimFrame(g, animSequence[slot], animFrame[slot], x, y, animFlags[slot] & 0xff, 0, 0);
    }

    /**
     * True on the last frame only when the next advance would leave it: with delay d the tick must
     * be d - 1, and a zero delay counts at once. initSceneStep uses this to wait for a full
     * play-through.
     */
    public static boolean isAnimAtLastFrame(int slot)
    {
        if(animFrame[slot] != spriteSet[spriteIndex[slot]].frameCount(animSequence[slot]) - 1)
            return false;
        int delay = spriteSet[spriteIndex[slot]].getFrameDelay(animSequence[slot], animFrame[slot]);
        return delay == 0 || animTick[slot] == delay - 1;
    }

    public static boolean isAnimActive(int slot)
    {
        return (animFlags[slot] & 0x20000) != 0;
    }

    /**
     * Assigns fixed slots once the main sprites are loaded. Slot 0 uses sprite 15; slots 1, 2 and
     * 8 to 15 show sequences of sprite 18; slots 3 and 4 use sprite 17; slots 5 and 6 use sprite 9
     * and are drawn by drawMenuBackdrop. All of them loop.
     */
    private static void initSpriteSlots()
    {
        setupAnim(0, 15, 0, 0x40000);
        setupAnim(15, 18, 0, 0x40000);
        setupAnim(2, 18, 1, 0x40000);
        setupAnim(1, 18, 2, 0x40000);
        setupAnim(8, 18, 3, 0x40000);
        setupAnim(9, 18, 4, 0x40000);
        setupAnim(10, 18, 5, 0x40000);
        setupAnim(11, 18, 6, 0x40000);
        setupAnim(12, 18, 7, 0x40000);
        setupAnim(13, 18, 8, 0x40000);
        setupAnim(14, 18, 9, 0x40000);
        setupAnim(3, 17, 0, 0x40000);
        setupAnim(4, 17, 0, 0x40000);
        setupAnim(6, 9, 1, 0x40000);
        setupAnim(5, 9, 0, 0x40000);
    }

    /**
     * Play may be paused only when CourseView.gameState is not 16, 45 or 55.
     */
    public static boolean isGameplayAllowed()
    {
        boolean allowed = true;
        if(CourseView.gameState == 45)
            allowed = false;
        if(CourseView.gameState == 16 || CourseView.gameState == 55)
            allowed = false;
        return allowed;
    }

    /**
     * Pauses the engine and clears any panel, so navigateTo opens pause screen 6 at once instead
     * of deferring the switch.
     */
    private static void enterGame()
    {
        GameEngine.pauseGame();
        resetRunState();
        navigateTo(6, false);
    }

    /**
     * Draws frames 53 to 56 of sprite 17 along the top and bottom edges of the current panel, with
     * frames 56 and 55 clipped to the areas above and below it. An odd panelHeight moves the
     * bottom pieces down one pixel, since halving with >> 1 rounds down.
     */
    private static void drawBackdrop(Graphics g)
    {
        int odd = 0;
        if((panelHeight & 1) != 0)
            odd = 1;
        spriteSet[17].drawFrame(g, 54, 64, panelCenterY - (panelHeight >> 1) + 3, 0, 0, 0);
        g.setClip(0, 0, 128, panelCenterY - (panelHeight >> 1));
        spriteSet[17].drawFrame(g, 56, 64, panelCenterY - (panelHeight >> 1) + 3, 0, 0, 0);
        g.setClip(0, 0, 128, 160);
        spriteSet[17].drawFrame(g, 53, 64, (panelCenterY + (panelHeight >> 1)) - 3 + odd, 0, 0, 0);
        g.setClip(0, panelCenterY + (panelHeight >> 1) + 1 + odd, 128, 15);
        spriteSet[17].drawFrame(g, 55, 64, (panelCenterY + (panelHeight >> 1)) - 3 + odd, 0, 0, 0);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Builds the pause-menu ticker text: hole number, course name, par and stroke count
     * (playerStrokes + 1), followed by mode details. For hole 5 it starts with string 155, " 5 ",
     * and then the par from parOf(4).
     */
    private static String buildStatusText()
    {
        String s;
        s = (new StringBuffer()).append(getString(155)).append(' ').append(GameEngine.currentHole).append(' ').toString();
        s = (new StringBuffer()).append(s).append(getString(33 + GameEngine.courseId)).append(' ').toString();
        s = (new StringBuffer()).append(s).append(getString(259)).append(' ').append(GameEngine.parOf(GameEngine.currentHole - 1)).append(' ').toString();
        s = (new StringBuffer()).append(s).append(getString(258)).append(' ').append(GameEngine.playerStrokes + 1).append(' ').toString();
        switch(GameEngine.gameMode)
        {
        case 1:
            // Only the low 28 bits of subState[1] are the opponent index. Index 0 shows string 22,
            // and 7 shows only the scoring label from string 62 on. Any other index shows the
            // scoring label, the separator string 337 and the opponent name, string 22 + index.
            switch(GameEngine.subState[1] & 0xfffffff)
            {
            case 0:
                s = (new StringBuffer()).append(s).append(getString(22)).toString();
                break;

            case 7:
                s = (new StringBuffer()).append(s).append(getString(GameEngine.variant + 62)).toString();
                break;

            default:
                s = (new StringBuffer()).append(s).append(getString(GameEngine.variant + 62)).append(getString(337)).append(getString(22 + (GameEngine.subState[1] & 0xfffffff))).toString();
                break;
            }
            break;

        case 4:
        case 5:
            // Modes 4 and 5 add the event name, six per course, starting at string 281, 293 or 305
            // for courses 0, 1 and 2.
            int stage = GameEngine.stageIndex % 6;
            switch(GameEngine.courseId)
            {
            case 0:
                s = (new StringBuffer()).append(s).append(getString(281 + stage)).toString();
                break;

            case 1:
                s = (new StringBuffer()).append(s).append(getString(293 + stage)).toString();
                break;

            case 2:
                s = (new StringBuffer()).append(s).append(getString(305 + stage)).toString();
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        return s;
    }

    /**
     * Acts on a pause-menu row by its label id, 66 to 72 as set by navigateTo(6).
     */
    private static void handleSoftKey(int labelId)
    {
        switch(labelId)
        {
        case 66:
            // Row 66 returns to play. If the round has just ended on its last hole, the run is
            // reset. The player then goes back to the main menu, to the bonus screen when
            // everything is won, or, in event modes 4 and 5, on to the next event. Otherwise scene
            // 4 resumes with its views marked for redraw.
            GameEngine.endRound();
            if(inSubMenu)
            {
                popHistory();
                inSubMenu = false;
            }
            if(CourseView.gameState == 16 && GameEngine.currentHole == GameEngine.lastHole)
            {
                GameEngine.resetRun();
                if(!CourseView.hasPendingReset)
                    continueAvailable = false;
                // On the last hole, non-event modes, or events once allEventsWon is set, return to
                // the main menu unless checkUnlock takes over; other event rounds go to
                // openNextLevel.
                if(GameEngine.gameMode != 4 && GameEngine.gameMode != 5 || allEventsWon)
                {
                    if(allEventsWon && checkUnlock())
                        break;
                    returnToMain(true);
                    return;
                }
                openNextLevel();
                return;
            }
            if(CourseView.gameState == 1)
                CourseView.hudRedraw = true;
            setScene(4);
            setInputGrace(0);
            CourseView.redrawFlag = -1;
            CourseView.needsRender = false;
            CourseView.hudDirty = false;
            GameEngine.mapDirty = true;
            return;

        // Row 68 closes the pause menu and opens the map straight away.
        case 68:
            popHistory();
            inSubMenu = false;
            setScene(4);
            MiniMap.openMap(true);
            setInputGrace(0);
            CourseView.redrawFlag = -1;
            CourseView.needsRender = false;
            GameEngine.mapDirty = true;
            return;

        // Rows 69 and 72 go through the confirmation dialog with menuOption 2 or 0; rows 70 and 71
        // open the options and the scorecard.
        case 69:
            chooseOption(2);
            return;

        case 70:
            navigateTo(18, false);
            return;

        case 71:
            navigateTo(13, false);
            return;

        case 72:
            chooseOption(0);
            break;

        default:
            break;
        }
    }

    /**
     * Opens the event group chooser (menuMode -1 in scene 10) from the main menu, starting on
     * group 0 with its label centred. The current screen is pushed first, so going back returns to
     * it.
     */
    private static void resetMenu()
    {
        pushHistory();
        openMenu(-1);
        statsIndex = 0;
        reloadStats(true);
        panelHeight = -1;
        CourseView.spawnWanderers(0, 0);
        GameEngine.prepareBoard();
    }

    /**
     * Runs after an event round. It saves, returns to the event chooser and, when the stage just
     * played is below 18, looks for the next unlocked event. Events come six per group, with group
     * g at bits 8g to 8g + 5 of unlockedLevels. From stage 4 the search checks level 5 (bit 5),
     * then level 6 (group 1, slot 0, bit 8).
     */
    private static void openNextLevel()
    {
        persistGame(true);
        resetRunState();
        menuMode = -1;
        dirtyFlags = 0xffffff;
        setScene(10);
        GameEngine.prepareBoard();
        if(GameEngine.stageIndex < 18)
        {
            int level = GameEngine.stageIndex + 1;
            int group;
            int slot;
            // find the next unlocked level after the current stage
            while(true)
            {
                group = level / 6;
                slot = level % 6;
                // The search stops at the first set bit it finds.
                if((GameEngine.unlockedLevels & 1 << slot + (group << 3)) != 0)
                    break;
                level++;
            }
            if(!checkUnlock())
            {
                // Groups 0, 1 and 2 open event lists 0, 2 and 4, with the found event selected and
                // placed at the top of the visible rows.
                switch(group)
                {
                case 0:
                    statsIndex = 0;
                    break;

                case 1:
                    statsIndex = 2;
                    break;

                case 2:
                    statsIndex = 4;
                    break;

                default:
                    break;
                }
                openMenu(statsIndex);
                setSelected(slot);
                scrollIndex = slot;
            }
        }
    }

    /**
     * All 18 events are complete when bits 0 to 5 of each of the three low bytes of
     * completedLevels are set (0x3f3f3f). The first time that holds, the bonus flag is saved and
     * the bonus message is shown. Returning true tells the caller not to navigate further.
     */
    private static boolean checkUnlock()
    {
        if((GameEngine.completedLevels & 0x3f3f3f) == 0x3f3f3f && !GameEngine.bonusUnlocked)
        {
            GameEngine.bonusUnlocked = true;
            persistGame(true);
            returnToMain(true);
            setupWaitScreen(11);
            return true;
        }
        return false;
    }

    /**
     * Puts scene 10 into the given mode: -1 is the group chooser; 0, 2 and 4 are the event lists
     * of groups 0, 1 and 2; 1 is the upgrade shop; 3 is the four-page records screen. Marks bits 0
     * to 23 dirty.
     */
    private static void openMenu(int mode)
    {
        menuMode = mode;
        dirtyFlags = 0xffffff;
        setScene(10);
        switch(menuMode)
        {
        case -1:
            clearHint();
            break;

        case 0:
            // Arguments are the group, the first name string, the first lock-hint string and the
            // panel's centre y.
            setupMenuRows(0, 281, 287, 44);
            break;

        case 1:
            setupPlayMenu();
            break;

        case 2:
            setupMenuRows(1, 293, 299, 116);
            break;

        case 3:
            resetSubSelection();
            break;

        case 4:
            setupMenuRows(2, 305, 311, 106);
            break;

        default:
            break;
        }
    }

    /**
     * Update step of scene 10. Event lists use the shared list input, the shop and records screens
     * have their own handlers, and every other mode is the group chooser. A visible hint keeps bit
     * 1 set so drawDialog redraws the top bar every frame.
     */
    private static void updateMenu()
    {
        switch(menuMode)
        {
        case 0:
        case 2:
        case 4:
            handleMenuInput();
            break;

        case 1:
            updateGameplay();
            break;

        case 3:
            updateSubMenu();
            break;

        default:
            updatePlayState();
            break;
        }
        if(hintText != null)
            dirtyFlags |= 2;
    }

    /**
     * Group chooser: key 0x8000 leaves to the main menu, direction keys move statsIndex through
     * transitionTable, and a confirm key (0x14020) opens the list or shop for the chosen entry.
     */
    private static void updatePlayState()
    {
        if((keysPressedEdge & 0x8000) != 0)
        {
            returnToMain(true);
            return;
        }
        // statsIndex + 1 is at least 1, so bits 28 to 31, and later 24 to 27, are nonzero.
        // renderPlayfield only tests these fields for zero, then redraws the area around the entry
        // and its framed label.
        dirtyFlags |= statsIndex + 1 << 28;
        dirtyFlags |= 0xffffff;
        // each row lists key mask / target index pairs
        for(int i = transitionTable[statsIndex].length - 1; i > 0; i -= 2)
        {
            // Pairs are tried from the end of the row, and the first match wins. In row 0, {2304,
            // 1, 1028, 4, 8256, 2}, a press of -4 or 54 (8256 = 0x2040) gives 2, -1 or 50 (0x404)
            // gives 4, and -2 or 56 (0x900) gives 1.
            if((keysPressedEdge & transitionTable[statsIndex][i - 1]) != 0)
            {
                statsIndex = transitionTable[statsIndex][i];
                dirtyFlags |= 2;
                reloadStats(true);
                break;
            }
        }
        // 0x14020 covers keys -6, -5 and 53.
        if((keysPressedEdge & 0x14020) != 0)
            openMenu(statsIndex);
        dirtyFlags |= statsIndex + 1 << 24;
        tickScroll();
    }

    /**
     * Sets up the scrolling label under the selected entry's frame, where width is the frame width
     * and scrollLimit the label's text width. When centred, a label wider than the frame starts at
     * offset 0, a narrower one is centred, and scrolling waits 8 frames. Otherwise the label
     * restarts at the right edge.
     */
    private static void reloadStats(boolean centered)
    {
        statsSprite.getFrameBounds(statsBounds, statsIndex + 1);
        int width = statsBounds[2];
        fontBig.measureText(getString(276 + statsIndex));
        scrollLimit = Sprite.maxLineWidth;
        if(centered)
        {
            if(width < scrollLimit)
                scrollOffset = 0;
            else
                scrollOffset = width - scrollLimit >> 1;
            scrollDelay = 8;
            return;
        }
        scrollOffset = width;
    }

    /**
     * Once scrollDelay drops below 0, the label moves left one pixel per frame. When it has fully
     * left the frame, reloadStats(false) puts it back at the right edge, so it runs in a loop.
     */
    private static void tickScroll()
    {
        if(scrollDelay-- < 0)
        {
            scrollOffset--;
            if(scrollOffset < -scrollLimit)
                reloadStats(false);
        }
    }

    /**
     * Draws the 7-pixel bar used for hints, switching between two colours on odd highlightTimer
     * values, plus the scrolled text when there is any.
     */
    private static void drawTitleBar(Graphics g, int y, String text)
    {
        if(highlightTimer > 0 && (highlightTimer & 1) == 1)
            g.setColor(16005376);
        else
            g.setColor(16023808);
        g.fillRect(0, y, 128, 7);
        if(textScrollWidth > 0)
        {
            g.setClip(0, y, 128, 7);
            fontBig.setMode(0);
            fontBig.drawText(g, text, textScroll, y + 3, 6);
            g.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Redraws the 7-pixel strip just above the bottom bar from the stats background, which removes
     * a title bar left by a previous item.
     */
    private static void drawTopBanner(Graphics g)
    {
        g.setClip(0, 160 - (160 - statsHeight + 1 >> 1) - 7, 128, 7);
        statsSprite.setMode(0);
        statsSprite.drawFrame(g, 0, 64, 80, 0, 0, 0);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws the bottom bar: it fills below y = 160 - (160 - statsHeight + 1) / 2 and draws a
     * raised middle with slanted sides, in an edge colour plus a shade line one pixel lower.
     * Scorecard modes 13 and 14 widen the side tabs to fit the longer of two labels, drawn at the
     * right. Other modes may show a hint bar and the corner icons.
     */
    private static void drawButtonBox(Graphics g, int fillColor, int edgeColor, int shadeColor)
    {
        int bottom = 160 - statsHeight + 1 >> 1;
        int tab = 16;
        int y = 160 - bottom;
        if(menuMode != 13 && menuMode != 14)
        {
            if(itemHints[selectedIndex] != null)
                drawTitleBar(g, y - 7, itemHints[selectedIndex]);
        } else
        {
            fontBig.measureText(getString(38));
            int width = Sprite.maxLineWidth;
            fontBig.measureText(getString(39));
            if(width < Sprite.maxLineWidth)
                width = Sprite.maxLineWidth;
            tab = width + 2;
        }
        g.setColor(fillColor);
        g.fillRect(0, y, 128, bottom);
        g.setColor(edgeColor);
        g.drawLine(0, y - 7, tab, y - 7);
        g.drawLine(tab, y - 7, tab + 7, y);
        g.drawLine(tab + 7, y, 128 - tab - 7, y);
        g.drawLine(128 - tab - 7, y, 128 - tab, y - 7);
        g.drawLine(128 - tab, y - 7, 128, y - 7);
        y++;
        g.setColor(shadeColor);
        g.drawLine(0, y - 7, tab, y - 7);
        g.drawLine(tab, y - 7, tab + 7, y);
        g.drawLine(tab + 7, y, 128 - tab - 7, y);
        g.drawLine(128 - tab - 7, y, 128 - tab, y - 7);
        g.drawLine(128 - tab, y - 7, 128, y - 7);
        g.setColor(fillColor);
        // Seven passes in the fill colour below the outline cover the slanted sides.
        for(int i = 0; i < 7; i++)
        {
            y++;
            g.drawLine(0, y - 7, tab, y - 7);
            g.drawLine(tab, y - 7, tab + 7, y);
            g.drawLine(128 - tab - 7, y, 128 - tab, y - 7);
            g.drawLine(128 - tab, y - 7, 128, y - 7);
        }

        Sprite icons = spriteSet[17];
        if(menuMode != 13 && menuMode != 14)
        {
            // The right icon is left out on screens 8, 15 and 16 and while a shop purchase is
            // pending. The left icon is left out on screens 3 and 23 and in the shop at level 8 or
            // more.
            if(menuMode != 8 && menuMode != 16 && menuMode != 15 && (menuMode != 1 || purchaseState != 1))
                icons.drawFrame(g, 51, 117, 158, 0, 0, 0);
        } else
        {
            fontBig.setMode(0);
            fontBig.drawText(g, !showFrontNine ? getString(38) : getString(39), 126, 158, 40);
        }
        if(menuMode != 3 && menuMode != 23 && (menuMode != 1 || itemLevel < 8))
            icons.drawFrame(g, 52, 11, 158, 0, 0, 0);
    }

    /**
     * Draws the top bar with a notch: the title sits on the left, and the bar steps down 7 pixels
     * after tabX. Dialog mode 7 uses a title chosen by menuOption, while pages with an info panel
     * leave the title out and keep tabX at 42. A hint, if set, is centred to the right of the
     * notch between bouncing arrows.
     */
    private static void drawDialog(Graphics g, int fillColor, int edgeColor, int shadeColor)
    {
        int tabX = 42;
        int height = (160 - statsHeight >> 1) + 7;
        String title = statusText;
        if(menuMode == 7)
            switch(menuOption)
            {
            case 0:
                title = getString(16);
                break;

            case 2:
                title = getString(69);
                break;

            case 3:
                title = getString(82);
                break;

            default:
                break;
            }
        if(!isInfoPanel || menuMode == 7)
        {
            fontSmall.measureText(title);
            tabX = Sprite.maxLineWidth + 4;
        }
        // half is the height of the raised part, (height - 8) / 2.
        int half = height - 1 - 7 >> 1;
        g.setColor(fillColor);
        g.fillRect(0, 0, 128, height);
        g.setColor(edgeColor);
        int y = height - (half + 1);
        // Outside the pause menu, a strip of sprite 23 runs along the bar: frame 0 as the left
        // cap, frame 1 repeated one pixel apart, and frame 2 at the end.
        if(!inSubMenu)
        {
            int end = 128 - spriteSet[23].getSegmentSize(2);
            spriteSet[23].drawFrame(g, 0, tabX + 1, y - 7, 0, 0, 0);
            int x;
            for(x = tabX + 1 + spriteSet[23].getSegmentSize(0); x < end; x++)
                spriteSet[23].drawFrame(g, 1, x, y - 7, 0, 0, 0);

            spriteSet[23].drawFrame(g, 2, x, y - 7, 0, 0, 0);
        }
        for(int i = 0; i < 1; i++)
        {
            g.drawLine(0, y, tabX, y);
            g.drawLine(tabX, y, tabX + 7, y - 7);
            g.drawLine(tabX + 7, y - 7, 128, y - 7);
            y--;
        }

        g.setColor(shadeColor);
        y++;
        g.fillRect(0, 0, tabX, y);
        g.fillRect(tabX, 0, 128, y - 7);
        for(int i = 0; i < 7; i++)
        {
            y--;
            g.drawLine(tabX, y, tabX + 7, y - 7);
        }

        if(!isInfoPanel || menuMode == 7)
        {
            fontSmall.setMode(9);
            fontSmall.drawText(g, title, 2, (half + 1 >> 1) + 1, 20);
        }
        if(hintText != null)
        {
            fontSmall.setMode(10);
            int textY = half + 1 + 7 + (half >> 1);
            int areaWidth = 128 - tabX - 3;
            fontSmall.drawText(g, hintText, 128 - (areaWidth >> 1), textY + 1, 33);
            int arrowOffset = (Sprite.maxLineWidth >> 1) + fontSmall.getFrameWidth(0);
            int bounce = 0;
            // The arrows sit one pixel further out on two frames of every four.
            if((frameCounter & 3) < 2)
                bounce = 1;
            int offset = arrowOffset + bounce;
            fontSmall.drawText(g, "<", 128 - (areaWidth >> 1) - offset, textY + 1, 40);
            fontSmall.drawText(g, ">", 128 - (areaWidth >> 1) + offset, textY + 1, 36);
        }
    }

    /**
     * Draws a wrapping strip of sky tiles whose first row scrolls half a pixel per frame (16.16
     * fixed point).
     */
    private static void drawScrollingBand(Graphics g, boolean lit)
    {
        // Only layer 0 moves; 32768 in 16.16 format is half a pixel, so the top row shifts one
        // pixel every second call.
        CourseView.layerOffsets[0] += 32768;
        // Sky tiles are 11 pixels square, and span is one row's width in pixels: 220 for a 20-tile
        // row.
        int span = GameEngine.skyWidth * 11;
        int rowStart = 0;
        int y = 35 - GameEngine.skyHeight * 11;
        if(lit)
            GameEngine.skySprite.setMode(0);
        else
            GameEngine.skySprite.setMode(1);
        for(int row = 0; row < GameEngine.skyHeight; row++)
        {
            int offset;
            // Repeatedly adding or subtracting span brings any scroll amount into the range 0 to
            // span - 1.
            for(offset = CourseView.layerOffsets[row] >> 16; offset < 0; offset += span) { }
            for(; offset >= span; offset -= span) { }
            int col = offset / 11;
            // count + 1 tiles cover 128 pixels plus a partial tile. With offset 30, col is 2, x
            // starts at -8, and count is (30 + 129) / 11 - 2 = 12.
            int count = (offset + 128 + 1) / 11 - col;
            int x = -(offset % 11);
            for(int i = 0; i <= count; i++)
            {
                int cell = col + rowStart;
                // Flip bits are packed four cells to a byte, with the first cell in the top two
                // bits, so cell 5 is byte 1 shifted right by 4.
                int flags = GameEngine.skyFlips[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                GameEngine.skySprite.drawTile(g, GameEngine.skyTiles[cell], x, y, flags);
                col++;
                // Columns wrap, so the strip repeats across the screen.
                if(col >= GameEngine.skyWidth)
                    col = 0;
                x += 11;
            }

            rowStart += GameEngine.skyWidth;
            y += 11;
        }

        // Mode 0 is restored because the sprite is shared with the engine.
        GameEngine.skySprite.setMode(0);
    }

    /**
     * Draws the menu background: first the sky band in the lower region, whose top is at (160 -
     * statsHeight + 1) / 2, then frame 0 of the stats sprite centred on screen. When lit, it adds
     * animation slots 5 and 6 at frames 6 and 7 of the stats sprite, plus the wandering figures.
     * When unlit, it uses mode 1 for the sky and the background.
     */
    private static void drawMenuBackdrop(Graphics g, boolean lit)
    {
        int top = 160 - statsHeight + 1 >> 1;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects the current clip, so the caller's clip is saved and restored after
        // the band.
        g.clipRect(0, top, 128, 160);
        drawScrollingBand(g, lit);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if(lit)
            statsSprite.setMode(0);
        else
            statsSprite.setMode(1);
        statsSprite.drawFrame(g, 0, 64, 80, 0, 0, 0);
        if(lit)
        {
            for(int i = 0; i < 2; i++)
            {
                statsSprite.getFrameBounds(statsBounds, 6 + i);
                drawAnim(5 + i, g, statsBounds[0] + 64, statsBounds[1] + 80);
            }

            CourseView.drawWanderer(g, 65536, 0, 0);
        }
    }

    /**
     * Scene 10 drawing, guided by dirtyFlags. Bit 0 is the whole background, bit 12 the area under
     * a removed hint and bit 2 the bottom bar. Bits 28-31 and 24-27 are the chooser's selected
     * frame and label, bit 3 the panel, bits 4 and up the list rows, bit 11 the shop and bit 1 the
     * top bar. Each part clears its bit once drawn.
     */
    private static void renderPlayfield(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        if((dirtyFlags & 1) != 0)
        {
            drawMenuBackdrop(g, true);
            // A full background also clears the banner bit and sets bits 1, 2 and 24-27, so the
            // top bar, bottom bar and chooser label it painted over are drawn again.
            dirtyFlags &= ~0x1001;
            dirtyFlags |= 0xf000006;
        }
        if((dirtyFlags & 0x1000) != 0 && itemHints[selectedIndex] == null)
        {
            drawTopBanner(g);
            dirtyFlags &= ~0x1000;
            dirtyFlags |= 4;
        }
        // A visible hint bar is redrawn every frame because its text scrolls.
        if((dirtyFlags & 4) != 0 || itemHints[selectedIndex] != null)
        {
            drawButtonBox(g, 1732356, 4034652, 11457539);
            dirtyFlags &= ~4;
        }
        if((dirtyFlags & 0xf0000000) != 0)
        {
            statsSprite.getFrameBounds(statsBounds, statsIndex + 1);
            // The clip covers only the entry frame, its label and a few pixels, so only that part
            // of the background is repainted.
            g.setClip(0, 0, 128, statsBounds[3] + 2 + (fontBig.getFontHeight() + 2) + 4);
            drawMenuBackdrop(g, true);
            g.setClip(0, 0, 128, 160);
            dirtyFlags &= 0xfffffff;
        }
        if((dirtyFlags & 0xf000000) != 0)
        {
            statsSprite.getFrameBounds(statsBounds, statsIndex + 1);
            int x = statsBounds[0] + 64;
            int y = statsBounds[1] + 80;
            int width = statsBounds[2];
            int height = statsBounds[3];
            int labelHeight = fontBig.getFontHeight() + 2;
            // The frame around the entry and the label box below it are drawn with light and dark
            // edge lines; the label scrolls inside a clip of the box.
            g.setColor(16700944);
            g.drawLine(x - 1, y + 1, x - 1, y + height);
            g.drawLine(x, y, (x + width) - 1, y);
            g.setColor(15398902);
            g.drawLine(x + 1, y - 1, (x + width) - 2, y - 1);
            g.drawLine(x, y, x, (y + height) - 1);
            g.drawLine((x + width) - 1, y, (x + width) - 1, (y + height) - 1);
            g.drawLine(x + 1, y + height, (x + width) - 2, y + height);
            g.setColor(4339718);
            g.drawLine(x + width, y + 1, x + width, y + height);
            g.drawLine(x - 1, y + height + 1, (x + width) - 1, y + height + 1);
            g.drawLine(x - 1, y + height + 1, x - 1, (y + height + 1) + labelHeight + 2);
            g.drawLine(x - 1, (y + height + 1) + labelHeight + 2, (x + width) - 1, (y + height + 1) + labelHeight + 2);
            g.drawLine(x + width, (y + height + 2) + labelHeight + 1, x + width, y + height + 2);
            g.setColor(11788750);
            g.drawLine(x, (y + height + 1) + labelHeight + 1, (x + width) - 1, (y + height + 1) + labelHeight + 1);
            g.drawLine((x + width) - 1, (y + height + 1) + labelHeight + 1, (x + width) - 1, y + height + 2);
            g.setColor(1732356);
            g.fillRect(x, y + height + 2, width - 1, labelHeight);
            g.setClip(x, y + height + 2, width - 1, labelHeight);
            fontBig.setMode(0);
            fontBig.drawText(g, getString(276 + statsIndex), x + scrollOffset, y + height + 3, 20);
            g.setClip(0, 0, 128, 160);
            dirtyFlags &= 0xf0ffffff;
        }
        // flags is read before drawPanelIfVisible clears bit 3, so the cursor arrow is drawn in
        // the same frame as the panel it points at.
        int flags = dirtyFlags;
        drawPanelIfVisible(g);
        if((flags & 8) != 0 && menuMode != -1)
            drawCursorArrow(g);
        switch(menuMode)
        {
        case 0:
        case 2:
        case 4:
            drawMenuItems(g);
            break;

        case 1:
            drawGameStats(g);
            break;

        case 3:
            drawSubScreen(g);
            break;

        default:
            break;
        }
        if((dirtyFlags & 2) != 0)
        {
            statusText = getString(276 + statsIndex);
            drawDialog(g, 16023808, 16777215, 1732356);
            dirtyFlags &= ~2;
        }
    }

    /**
     * Fills a narrow triangle from beside the selected chooser entry to the panel edge facing it,
     * then outlines its two sides. The tip is to the right of the entry with the base 20 pixels
     * further right, unless the entry lies in the right half, in which case both go left.
     */
    private static void drawCursorArrow(Graphics g)
    {
        statsSprite.getFrameBounds(statsBounds, statsIndex + 1);
        int areaX = statsBounds[0] + 64;
        int areaY = statsBounds[1] + 80;
        int areaWidth = statsBounds[2];
        int areaHeight = statsBounds[3];
        int tipX = areaX + areaWidth + 3;
        int left = tipX - 3 + 20;
        int right = tipX + 3 + 20;
        if(areaX > 64)
        {
            tipX = areaX - 3;
            left = tipX - 3 - 20;
            right = tipX + 3 - 20;
        }
        int tipY = areaY + (areaHeight >> 1);
        // For a panel centred below y 80 the base is on its top edge; otherwise it is on the
        // bottom edge.
        int baseY = panelCenterY > 80 ? panelCenterY - (panelHeight >> 1) - 1 : panelCenterY + (panelHeight + 1 >> 1);
        g.setColor(1732356);
        for(int x = left; x < right; x++)
            g.drawLine(tipX, tipY, x, baseY);

        g.setColor(16777215);
        g.drawLine(tipX, tipY, left, baseY);
        g.drawLine(tipX, tipY, right, baseY);
    }

    /**
     * Copies the round setup into savedState for the continue entry, unless
     * CourseView.hasPendingReset is set. Entries 9 and 10 are left as they were.
     */
    public static void captureState()
    {
        if(!CourseView.hasPendingReset)
        {
            savedState[0] = GameEngine.gameMode;
            savedState[1] = GameEngine.subState[0];
            savedState[2] = GameEngine.subState[1];
            savedState[3] = GameEngine.courseId;
            savedState[4] = GameEngine.setupMode;
            savedState[5] = GameEngine.variant;
            savedState[6] = GameEngine.currentHole;
            savedState[7] = GameEngine.lastHole;
            savedState[8] = GameEngine.spanCount;
            savedState[11] = GameEngine.stageIndex;
            savedState[12] = GameEngine.subMode;
            continueAvailable = true;
        }
    }

    /**
     * Sets the default progress and settings, applied before a save is read and by the reset
     * confirmation. unlockedLevels 3 opens the first two events of group 0, and each
     * menuRangeValues entry starts at the first string id of its setup range.
     */
    private static void resetSettings()
    {
        GameEngine.coins = 0;
        GameEngine.unlockFlags = 0;
        for(int i = 0; i < 8; i++)
            GameEngine.statValues[i] = 0;

        GameEngine.statA = 0;
        GameEngine.statB = 0;
        GameEngine.statC = 0;
        GameEngine.statD = 0;
        GameEngine.powerStat = 0;
        GameEngine.powerLevel = 1 + (GameEngine.powerStat >> 12 & 0xf);
        GameEngine.levelBits = 0;
        GameEngine.unlockedLevels = 3;
        GameEngine.completedLevels = 0;
        opponentsUnlocked = 1;
        scoringModesUnlocked = 0;
        difficultiesUnlocked = 1;
        GameEngine.difficulty = 0;
        GameEngine.musicOn = true;
        continueAvailable = false;
        menuRangeValues[0] = 22;
        menuRangeValues[1] = 33;
        menuRangeValues[2] = 36;
        menuRangeValues[3] = 62;
        CourseView.roundPhase = -1;
    }

    /**
     * Marks that no panel is open, so navigateTo switches screens at once instead of waiting for a
     * panel to close.
     */
    public static void resetRunState()
    {
        panelHeight = -1;
        panelTextWidth = 0;
    }

    /**
     * panelTop is the top edge worked out from centre and height, with the same rounding the
     * drawing code uses: centre 80 and height 43 give top 59.
     */
    private static void setPanel(int centerY, int height, int width)
    {
        panelCenterY = centerY;
        panelTop = centerY - (height >> 1);
        panelHeight = height;
        panelTextWidth = width;
    }

    /**
     * Removes the top-bar hint and all row hints, and closes the panel.
     */
    private static void clearHint()
    {
        hintText = null;
        for(int i = 0; i < 10; i++)
            itemHints[i] = null;

        panelHeight = -1;
        panelTextWidth = 0;
    }

    /**
     * panelHeight -1 means no panel is shown.
     */
    private static void drawPanelIfVisible(Graphics g)
    {
        if(panelHeight != -1)
            drawHighlight(g, 128 - panelTextWidth >> 1, panelCenterY - (panelHeight >> 1), panelTextWidth, panelHeight);
    }

    /**
     * Fills and outlines the panel rectangle only while bit 3 is set, then clears it, so the panel
     * is painted once per request.
     */
    private static void drawHighlight(Graphics g, int x, int y, int width, int height)
    {
        if((dirtyFlags & 8) != 0)
        {
            g.setColor(1732356);
            g.fillRect(x, y, width, height);
            g.setColor(16777215);
            g.drawLine(x, y - 1, (x + width) - 1, y - 1);
            g.drawLine(x - 1, y, x - 1, (y + height) - 1);
            g.drawLine(x + width, y, x + width, y + height);
            g.drawLine(x, y + height, x + width, y + height);
            dirtyFlags &= ~8;
        }
    }

    /**
     * Steps the selected row's value by delta, wrapping at the row's bounds; options screen 18
     * uses optionValues and the setup screen uses menuRangeValues. The values are string ids shown
     * as the row's value, so 149 and 150 pick between two labels. Rows marked -1 are skipped.
     * Sound, music and difficulty are then recomputed from optionValues: sound is on for 149,
     * music on for 74, and difficulty is value - 83.
     */
    private static void adjustOption(int delta)
    {
        int values[] = menuRangeValues;
        int bounds[][] = menuRangeBounds;
        if(menuMode == 18)
        {
            values = optionValues;
            bounds = optionBounds;
        }
        if(values[selectedIndex] != -1)
        {
            dirtyFlags |= 1 << 4 + selectedIndex;
            values[selectedIndex] += delta;
            // Wrapping example: the sound row's bounds are 149 to 150, so 150 + 1 becomes 149 and
            // 149 - 1 becomes 150.
            if(values[selectedIndex] > bounds[selectedIndex][1])
                values[selectedIndex] = bounds[selectedIndex][0];
            if(values[selectedIndex] < bounds[selectedIndex][0])
                values[selectedIndex] = bounds[selectedIndex][1];
            soundEnabled = optionValues[0] == 149;
            // Turning sound off stops the clip unless it is sound 2. Turning it on from the
            // options screen plays sound 2.
            if(!soundEnabled)
                stopSound(false);
            else
            if(menuMode == 18)
                scheduleSound(2);
            // A row removed from the pause-menu options has value -1 and leaves its setting
            // unchanged.
            if(optionValues[1] >= 0)
                GameEngine.musicOn = optionValues[1] == 74;
            GameEngine.musicOff = !GameEngine.musicOn;
            if(optionValues[2] >= 83)
                GameEngine.difficulty = optionValues[2] - 83;
        }
    }

    /**
     * Shared input for list screens. It handles back (0x8000), up and down movement, left and
     * right value changes on screens 10 and 18, and confirm (0x14020), dispatched by menuMode. The
     * hint ticker also scrolls two pixels per call.
     */
    private static void handleMenuInput()
    {
        if((keysPressedEdge & 0x8000) != 0)
        {
            // On back, the pause menu resumes play, and the dialog, setup, options and text pages
            // return to the previous screen. Scorecards toggle between front and back nine, the
            // sound prompt and main menu ignore it, and other lists close to the chooser.
            switch(menuMode)
            {
            case 6:
                handleSoftKey(66);
                return;

            case 7:
                popHistory();
                return;

            case 8:
            case 16:
                break;

            case 10:
            case 18:
            case 23:
                popHistory();
                break;

            case 13:
            case 14:
            case 15:
                showFrontNine = !showFrontNine;
                dirtyFlags |= 1;
                return;

            default:
                itemCount = 0;
                openMenu(-1);
                return;
            }
            return;
        }
        // Up is keys -1 and 50 (0x404), down is -2 and 56 (0x900). Both the old and new rows are
        // marked dirty, and bit 12 clears a previous hint bar.
        if((keysPressedEdge & 0x404) != 0)
        {
            dirtyFlags |= 1 << 4 + selectedIndex;
            prevItem();
            dirtyFlags |= 1 << 4 + selectedIndex | 0x1000;
            highlightTimer = 0;
        } else
        if((keysPressedEdge & 0x900) != 0)
        {
            dirtyFlags |= 1 << 4 + selectedIndex;
            nextItem();
            dirtyFlags |= 1 << 4 + selectedIndex | 0x1000;
            highlightTimer = 0;
        }
        // Right (-4 or 54) increases the value and left (-3 or 52) decreases it.
        if(menuMode == 10 || menuMode == 18)
            if((keysPressedEdge & 0x2040) != 0)
                adjustOption(1);
            else
            if((keysPressedEdge & 0x1010) != 0)
                adjustOption(-1);
        if((keysPressedEdge & 0x14020) != 0)
        {
            // Confirm plays sound 2 except on screens 8, 3 and 10; screen 10 plays it itself
            // before starting the round.
            if(menuMode != 8 && menuMode != 3 && menuMode != 10)
                scheduleSound(2);
            switch(menuMode)
            {
            case 0:
                useItem(0);
                break;

            case 2:
                useItem(1);
                break;

            case 4:
                useItem(2);
                break;

            case 6:
                handleSoftKey(itemLabelIds[selectedIndex]);
                break;

            case 7:
                confirmItem();
                break;

            case 8:
                selectItem();
                break;

            case 10:
                scheduleSound(2);
                startNewGame();
                break;

            case 13:
                GameEngine.pendingSelection = -1;
                CourseView.redrawFlag = -1;
                popHistory();
                break;

            case 14:
                // menuMode and the selected row are taken from the top history entry, and then the
                // press is handled like row 66 of the pause menu.
                menuMode = historyModes[historyDepth];
                selectedIndex = historyIds[historyDepth];
                handleSoftKey(66);
                break;

            case 15:
                // On the leaderboard, a finished round (gameState 16) continues as screen 14 does;
                // otherwise it returns to the previous screen with a full redraw.
                if(CourseView.gameState == 16)
                {
                    menuMode = historyModes[historyDepth];
                    selectedIndex = historyIds[historyDepth];
                    handleSoftKey(66);
                    break;
                }
                popHistory();
                dirtyFlags |= 0xffffff;
                GameEngine.pendingSelection = -1;
                CourseView.redrawFlag = -1;
                break;

            case 16:
                activateItem();
                break;

            case 18:
                selectItemOption();
                break;

            default:
                break;
            }
        }
        // The ticker moves 2 pixels left per frame and restarts at x 126 once the text has fully
        // left on the left side.
        textScroll -= 2;
        if(textScroll < -textScrollWidth)
            textScroll = 126;
    }

    /**
     * Starts a custom round from the setup screen. Each menuRangeValues entry is a string id, and
     * subtracting the first id of its range gives the index, so opponent 25 becomes 3. With
     * hasPendingReset the opponent is forced to 7. It then clears the per-round status bits and
     * stats and opens the course splash, scene 13.
     */
    private static void startNewGame()
    {
        GameEngine.gameStarted = true;
        GameEngine.setMode(1);
        GameEngine.subState[0] = 0;
        GameEngine.subState[1] = menuRangeValues[0] - 22;
        if(CourseView.hasPendingReset)
            GameEngine.subState[1] = 7;
        GameEngine.courseId = menuRangeValues[1] - 33;
        GameEngine.setupMode = menuRangeValues[2] - 36;
        GameEngine.variant = menuRangeValues[3] - 62;
        setupHoleRange();
        allEventsWon = false;
        captureState();
        resetRunState();
        pushHistory();
        setScene(13);
        GameEngine.statusFlags &= ~0x7c0;
        GameEngine.statusFlags &= ~0x7c000;
        GameEngine.statA = 0;
        GameEngine.statC = 0;
        GameEngine.subMode = 0;
        // powerBits holds the power level in both its low byte and second byte; level 3 gives
        // 0x0303.
        GameEngine.powerBits = GameEngine.powerLevel | GameEngine.powerLevel << 8;
    }

    /**
     * Records screen: left (-3, 52) and right (-4, 54) cycle through four pages with wrap,
     * rebuilding the page when it changes. Page 0 uses the shop handler and the other pages use
     * the list handler.
     */
    private static void updateSubMenu()
    {
        int previous = subSelection;
        if((keysPressedEdge & 0x1010) != 0)
        {
            subSelection--;
            if(subSelection < 0)
                subSelection = 3;
        } else
        if((keysPressedEdge & 0x2040) != 0)
        {
            subSelection++;
            if(subSelection >= 4)
                subSelection = 0;
        }
        if(previous != subSelection)
        {
            setSubOption(subSelection);
            dirtyFlags |= 0xffffff;
        }
        if(subSelection == 0)
        {
            updateGameplay();
            return;
        }
        handleMenuInput();
    }

    private static void resetSubSelection()
    {
        subSelection = 0;
        setSubOption(subSelection);
    }

    /**
     * Page 0 is a one-row stats view. Pages 1 to 3 are text lists, set up from a title string, a
     * row count, the first row string and the first hint string (-1 for none).
     */
    private static void setSubOption(int page)
    {
        switch(page)
        {
        case 0:
            setupMainMenu();
            break;

        case 1:
            setupTextMenu(91, 3, 92, 95);
            break;

        case 2:
            setupTextMenu(98, 4, 99, -1);
            break;

        case 3:
            setupTextMenu(103, 4, 104, -1);
            break;

        default:
            break;
        }
    }

    /**
     * Page 1 lists rows with a bonus mark; pages 2 and 3 list rows with a stat value.
     */
    private static void drawSubScreen(Graphics g)
    {
        if(subSelection == 0)
        {
            drawGameStats(g);
            return;
        }
        if(subSelection >= 1 && subSelection <= 1)
        {
            drawList(g, 2, null);
            return;
        }
        if(subSelection >= 2)
            drawList(g, 1, null);
    }

    /**
     * Wraps from the last row to row 0; prevItem wraps the other way.
     */
    private static void nextItem()
    {
        if(++selectedIndex >= itemCount)
            selectedIndex = 0;
        setSelected(selectedIndex);
    }

    private static void prevItem()
    {
        if(--selectedIndex < 0)
            selectedIndex = itemCount - 1;
        setSelected(selectedIndex);
    }

    /**
     * Outside the pause menu, measures the row's hint for the ticker and restarts it at x 64; a
     * row with no hint stops the ticker by setting its width to 0.
     */
    private static void setSelected(int index)
    {
        selectedIndex = index;
        if(!inSubMenu)
        {
            if(itemHints[index] != null)
            {
                fontBig.measureText(itemHints[index]);
                textScrollWidth = Sprite.maxLineWidth;
            } else
            {
                textScrollWidth = 0;
            }
            textScroll = 64;
        }
    }

    /**
     * Marks the rows and panel dirty, selects row 0, and sizes the panel at 10 pixels per row plus
     * 3, with one extra row for the info line; 4 rows with an info line give 53. A fixedHeight
     * other than -1 overrides this.
     */
    private static void openMenuPage(boolean infoPanel, int centerY, int fixedHeight)
    {
        isInfoPanel = infoPanel;
        dirtyFlags |= 0xffffff;
        setSelected(0);
        int height = (itemCount + (infoPanel ? 1 : 0)) * 10 + 3;
        if(fixedHeight != -1)
            height = fixedHeight;
        setPanel(centerY, height, 128);
        highlightTimer = 0;
    }

    /**
     * Draws one 7-pixel row, highlighted when selected (and flashing with highlightTimer). The
     * label is left-aligned or centred and may be numbered, and a row with a hint gets a mark on
     * the right. The option value string goes at x 95 (85 on screen 10), with arrows when that
     * row's range has more than one value.
     */
    private static void drawListItem(Graphics g, int y, int index, boolean selected, int optionLabelId, boolean centered, boolean numbered)
    {
        if(selected)
            g.setColor(highlightTimer > 0 && (highlightTimer & 1) == 1 ? 16005376 : 16023808);
        else
            g.setColor(1732356);
        g.fillRect(0, y - 1, 128, 7);
        fontBig.setMode(selected ? 0 : 2);
        String label = getString(itemLabelIds[index]);
        if(numbered)
            label = (new StringBuffer()).append(index + 1).append('.').append(label).toString();
        if(centered)
        {
            fontBig.drawText(g, label, 64, y, 17);
        } else
        {
            fontBig.drawText(g, label, 4, y, 20);
            if(itemHints[index] != null)
                fontBig.drawText(g, getString(151), 124, y, 24);
        }
        if(optionLabelId != -1)
        {
            fontBig.setMode(selected ? 0 : 2);
            String option = getString(optionLabelId);
            int x = 95;
            int bounds[][] = optionBounds;
            if(menuMode == 10)
            {
                x = 85;
                bounds = menuRangeBounds;
            }
            if(selected && bounds[index][1] != bounds[index][0])
                option = (new StringBuffer("<  ")).append(option).append("  >").toString();
            fontBig.drawText(g, option, x, y, 17);
        }
    }

    /**
     * Draws each panel row whose dirty bit (bit 4 + index) is set, 10 pixels apart, below an
     * optional info line; style picks the row drawer.
     */
    private static void drawList(Graphics g, int style, int optionLabels[])
    {
        g.setClip(0, panelCenterY - (panelHeight >> 1), 128, panelHeight);
        int y = panelTop + 3;
        if(isInfoPanel)
        {
            fontSmall.setMode(0);
            fontSmall.drawText(g, statusText, 64, y + 1, 17);
            y += 10;
        }
        y++;
        for(int i = 0; i < itemCount; i++)
        {
            int bit = 1 << 4 + i;
            if((dirtyFlags & bit) != 0)
            {
                if(style == 0)
                    drawListItem(g, y, i, i == selectedIndex, optionLabels != null ? optionLabels[i] : -1, false, false);
                else
                if(style == 1)
                    drawItemLabelled(g, y, i, i == selectedIndex);
                else
                if(style == 2)
                    drawRowWithBonus(g, y, i, i == selectedIndex);
                dirtyFlags &= ~bit;
            }
            y += 10;
        }

        g.setClip(0, 0, 128, 160);
    }

    /**
     * Shows three rows of a six-row event list in a window that follows the selection and wraps.
     * With scrollIndex 0, moving to row 3 sets scrollIndex to (3 - 3 + 1 + 6) % 6 = 1. Moving up
     * from row 0 to row 5 sets it to 5, showing rows 5, 0 and 1. All three rows are redrawn every
     * frame.
     */
    private static void drawMenuItems(Graphics g)
    {
        g.setClip(0, panelCenterY - (panelHeight >> 1), 128, panelHeight);
        spriteSet[17].drawFrame(g, 54, 64, panelCenterY - (panelHeight >> 1) + 3 + 2, 0, 0, 0);
        spriteSet[17].drawFrame(g, 53, 64, panelCenterY + (panelHeight + 1 >> 1) - 3 - 2, 0, 0, 0);
        if(selectedIndex == (scrollIndex + 3) % itemCount)
            scrollIndex = ((selectedIndex - 3) + 1 + itemCount) % itemCount;
        else
        if(selectedIndex == ((scrollIndex + itemCount) - 1) % itemCount)
            scrollIndex = selectedIndex;
        int y = panelTop + 3 + 2 + 1;
        for(int row = scrollIndex; row < scrollIndex + 3; row++)
        {
            drawListItem(g, y, row % itemCount, row % itemCount == selectedIndex, -1, false, true);
            y += 10;
        }

        g.setClip(0, 0, 128, 160);
        if(highlightTimer > 0)
            highlightTimer--;
    }

    public static String intToString(int value)
    {
        return (new StringBuffer()).append(value).toString();
    }

    /**
     * Draws a records row: the label, an extra suffix on the last row of page 2, and a value from
     * statValues 0 to 3 on page 2 or 4 to 7 on page 3. The first two rows of page 2 also get
     * string 1 appended.
     */
    private static void drawItemLabelled(Graphics g, int y, int index, boolean selected)
    {
        boolean recordsPage = subSelection == 2;
        g.setColor(selected ? 16023808 : 1732356);
        g.fillRect(0, y - 1, 128, 7);
        fontBig.setMode(selected ? 0 : 2);
        String label = (new StringBuffer()).append(getString(itemLabelIds[index])).append(' ').toString();
        if(recordsPage && index == itemCount - 1)
            label = (new StringBuffer()).append(label).append(getString(110)).toString();
        String line = (new StringBuffer()).append(label).append(intToString(GameEngine.statValues[index + (recordsPage ? 0 : 4)])).toString();
        if(recordsPage && (index == 0 || index == 1))
            line = (new StringBuffer()).append(line).append(' ').append(getString(1)).toString();
        fontBig.drawText(g, line, 4, y, 20);
    }

    /**
     * Adds string 152 on the right when bit index of GameEngine.unlockFlags is set.
     */
    private static void drawRowWithBonus(Graphics g, int y, int index, boolean selected)
    {
        g.setColor(selected ? 16023808 : 1732356);
        g.fillRect(0, y - 1, 128, 7);
        fontBig.setMode(selected ? 0 : 2);
        fontBig.drawText(g, getString(itemLabelIds[index]), 4, y, 20);
        if((GameEngine.unlockFlags & 1 << index) != 0)
            fontBig.drawText(g, getString(152), 124, y, 24);
    }

    /**
     * Fills six rows from consecutive strings, using one byte of unlockedLevels to tell which are
     * open. A locked row gets a hint string, which both blocks choosing it and shows the hint bar.
     * For group 1 with unlockedLevels 0x0305, the byte is 3, so rows 0 and 1 are open.
     */
    private static void setupMenuRows(int group, int labelBase, int hintBase, int centerY)
    {
        int unlocked = GameEngine.unlockedLevels >> (group << 3) & 0xff;
        itemCount = 6;
        for(int i = 0; i < itemCount; i++)
        {
            itemLabelIds[i] = labelBase + i;
            itemHints[i] = (unlocked & 1) != 0 ? null : getString(hintBase + i);
            unlocked >>= 1;
        }

        openMenuPage(false, centerY, 37);
        scrollIndex = 0;
    }

    /**
     * The hint text shows the page title followed by "n/4".
     */
    private static void setupTextMenu(int titleId, int count, int labelBase, int hintBase)
    {
        hintText = (new StringBuffer()).append(getString(titleId)).append(' ').append(subSelection + 1).append("/4").toString();
        itemCount = count;
        for(int i = 0; i < itemCount; i++)
        {
            itemLabelIds[i] = labelBase + i;
            itemHints[i] = hintBase == -1 ? null : getString(hintBase + i);
        }

        openMenuPage(false, 101, -1);
    }

    /**
     * A locked row only flashes (highlightTimer 6). An open one pushes the list and starts event
     * selectedIndex of the group.
     */
    private static void useItem(int group)
    {
        if(itemHints[selectedIndex] != null)
        {
            highlightTimer = 6;
            return;
        }
        pushHistory();
        openMenu(-1);
        GameEngine.startEvent(group, selectedIndex);
    }

    /**
     * Shop with three items, each having a name string and a first level string; the panel is 61
     * pixels tall, centred at y 49.
     */
    private static void setupPlayMenu()
    {
        selectedIndex = 0;
        itemCount = 3;
        purchaseState = 0;
        itemLabelIds[0] = 116;
        itemTextIds[0] = 117;
        itemLabelIds[1] = 125;
        itemTextIds[1] = 126;
        itemLabelIds[2] = 134;
        itemTextIds[2] = 135;
        resetLevelBoard();
        setPanel(49, 61, 128);
    }

    private static void setupMainMenu()
    {
        selectedIndex = 0;
        itemCount = 1;
        purchaseState = 0;
        itemLabelIds[0] = 89;
        itemTextIds[0] = 90;
        itemHints[selectedIndex] = null;
        resetLevelBoard();
        setPanel(101, 60, 128);
    }

    /**
     * Works out the selected item's level, which is a nibble of levelBits in the shop and 15
     * elsewhere, along with what the next upgrade adds and costs. Level 15 and levels 8 and above
     * have nothing to buy.
     */
    private static void resetLevelBoard()
    {
        byte costs[] = null;
        int levels;
        switch(menuMode)
        {
        case 1:
            levels = GameEngine.levelBits;
            costs = upgradeTable;
            break;

        default:
            levels = 0xffff;
            break;
        }
        itemLevel = levels >> (selectedIndex << 2) & 0xf;
        if(itemLevel == 15)
        {
            upgradeLabel = getString(90);
            upgradeMask = 0;
            upgradeCost = 0;
        } else
        if(itemLevel >= 8)
        {
            if(menuMode == 1)
                upgradeLabel = getString(317 + selectedIndex);
            upgradeMask = 0;
            upgradeCost = 0;
        } else
        {
            upgradeLabel = getString(itemLevel + itemTextIds[selectedIndex]);
            // five bytes per level: cost, then one nibble per stat
            int offset = ((selectedIndex << 3) + itemLevel) * 5;
            // upgradeTable holds 8 levels of 5 bytes per item, so item 1 at level 2 starts at (8 +
            // 2) * 5 = 50. Byte 0 is the cost in units of 10000 coins, and bytes 1 to 4 are the
            // increases for stats 0 to 3, packed here as nibbles.
            upgradeMask = costs[offset + 1] | costs[offset + 2] << 4 | costs[offset + 3] << 8 | costs[offset + 4] << 12;
            upgradeCost = costs[offset] * 10000;
        }
        fontBig.measureText(upgradeLabel);
        // The label box in drawGameStats is the text width plus 4 pixels of padding.
        upgradeLabelWidth = Sprite.maxLineWidth + 4;
    }

    /**
     * Shop input. purchaseState 1 shows the purchase for 12 frames and then buys, ignoring input
     * meanwhile. State 2 blinks the newly selected item for 12 frames while input stays live, and
     * 0 is idle. frameCounter is reset to 0 and serves as the timer for both.
     */
    private static void updateGameplay()
    {
        // Back is refused while a purchase is showing.
        if((keysPressedEdge & 0x8000) != 0 && (menuMode != 1 || purchaseState != 1))
        {
            itemCount = 0;
            openMenu(-1);
            return;
        }
        switch(purchaseState)
        {
        case 0:
            break;

        case 1:
            if(frameCounter >= 12)
            {
                purchaseState = 0;
                buyUpgrade();
                resetLevelBoard();
            }
            // Bits 2, 3 and 11 keep the bottom bar, panel and stats redrawn while the purchase
            // animates.
            dirtyFlags |= 0x80c;
            // fall through
        default:
            return;

        case 2:
            dirtyFlags |= 0x80e;
            if(frameCounter >= 12)
                purchaseState = 0;
            break;
        }
        // Up or left keys (0x1414) select the previous item; down or right keys (0x2940) select
        // the next.
        if((keysPressedEdge & 0x1414) != 0)
        {
            prevItem();
            resetLevelBoard();
            frameCounter = 0;
            purchaseState = 2;
            dirtyFlags |= 0x80a;
        } else
        if((keysPressedEdge & 0x2940) != 0)
        {
            nextItem();
            resetLevelBoard();
            frameCounter = 0;
            purchaseState = 2;
            dirtyFlags |= 0x80a;
        }
        // Confirm starts a purchase only below level 8. Sound 2 plays only if the upgrade is
        // affordable, but the animation runs either way.
        if((keysPressedEdge & 0x14020) != 0 && itemLevel < 8)
        {
            frameCounter = 0;
            purchaseState = 1;
            if(upgradeCost <= GameEngine.coins)
                scheduleSound(2);
        }
    }

    /**
     * Redraws the shop panel while bit 11 is set. It shows the item label in a box between two
     * slanted lines, then four stat rows of six pips. The pips come from the nibbles of powerStat,
     * lowest nibble first, with the upgrade's nibbles shown as extra pips. The cost goes bottom
     * left and the coins bottom right.
     */
    private static void drawGameStats(Graphics g)
    {
        if((dirtyFlags & 0x800) != 0)
        {
            g.setClip(0, panelCenterY - (panelHeight >> 1), 128, panelHeight);
            int top = panelTop + 3;
            hintText = getString(itemLabelIds[selectedIndex]);
            if(itemLabelIds[selectedIndex] == 89)
            {
                String label = hintText;
                hintText = (new StringBuffer()).append(label).append(' ').append(subSelection + 1).append("/4").toString();
            }
            // side is the length of each side line, (124 - label width - 14) / 2, which centres
            // the box.
            int side = 124 - upgradeLabelWidth - 14 >> 1;
            g.setColor(12510733);
            g.drawLine(2, top + 7 - 1, 2 + side, top + 7 - 1);
            g.drawLine(126 - side, top, 126, top);
            for(int i = 0; i < 7; i++)
            {
                g.drawLine(2 + side + i, top + 7 - 1, 2 + side + i + 7 - 1, top);
                g.drawLine(126 - side - i - 1, top, 126 - side - i - 7, top + 7 - 1);
            }

            g.fillRect(2 + side + 7, top, upgradeLabelWidth + 1, 7);
            fontBig.setMode(1);
            fontBig.drawText(g, upgradeLabel, 2 + side + 7 + 2, top + 1, 20);
            Sprite pip = spriteSet[22];
            int power = GameEngine.powerStat;
            int bonus = upgradeMask;
            // Pips are spaced 1.5 pip widths apart, and the six of them end near x 126.
            int step = 3 * pip.getFrameWidth(0) >> 1;
            int pipX = 126 - 6 * step;
            int rowY = top + 10;
            for(int stat = 0; stat < 4; stat++)
            {
                int current = power & 0xf;
                int upgraded = current + (bonus & 0xf);
                fontBig.setMode(2);
                // A row whose stat the upgrade raises gets a highlight behind it, unless a
                // purchase that cannot be afforded is pending.
                for(int i = 0; i < 6; i++)
                {
                    if(i >= current && i < upgraded && (purchaseState != 1 || upgradeCost <= GameEngine.coins))
                    {
                        g.setColor(16023808);
                        g.fillRect(0, rowY - 2, 128, 9);
                        fontBig.setMode(0);
                        break;
                    }
                }

                fontBig.drawText(g, getString(239 + stat), 4, rowY, 20);
                for(int i = 0; i < 6; i++)
                {
                    // Pip modes are 0 for owned, 1 for what the upgrade adds and 2 for empty. An
                    // affordable pending purchase blinks the added pips, while an unaffordable one
                    // falls through to the plain view. After a selection change the added pips
                    // blink.
                    switch(purchaseState)
                    {
                    case 1:
                        if(upgradeCost <= GameEngine.coins)
                        {
                            if(i < upgraded)
                            {
                                if(i >= current && (frameCounter & 3) < 2)
                                {
                                    pip.setMode(1);
                                    break;
                                }
                                pip.setMode(0);
                                break;
                            }
                            pip.setMode(2);
                            break;
                        }
                        // fall through
                    case 0:
                        if(i < current)
                            pip.setMode(0);
                        else
                        if(i < upgraded)
                            pip.setMode(1);
                        else
                            pip.setMode(2);
                        break;

                    case 2:
                        if(i < current)
                        {
                            pip.setMode(0);
                            break;
                        }
                        if(i < upgraded && (frameCounter & 3) >= 2)
                        {
                            pip.setMode(1);
                            break;
                        }
                        pip.setMode(2);
                        break;

                    default:
                        break;
                    }
                    pip.drawFrame(g, 0, pipX + i * step, rowY, 0, 0, 0);
                }

                power >>= 4;
                bonus >>= 4;
                rowY += 10;
            }

            // A pending affordable purchase blinks string 324 in place of the price; an
            // unaffordable one blinks string 325 in place of the coins.
            if(upgradeCost > 0)
            {
                int affordable = 0;
                if(upgradeCost <= GameEngine.coins)
                    affordable = 1;
                fontBig.setMode(3 - affordable);
                if(purchaseState == 1 && upgradeCost <= GameEngine.coins)
                {
                    if((frameCounter & 3) < 2)
                        fontBig.drawText(g, getString(324), 4, panelTop + 61 - 2, 36);
                } else
                {
                    String s = (new StringBuffer()).append(getString(108)).append(getString(110)).append(intToString(upgradeCost)).toString();
                    fontBig.drawText(g, s, 4, panelTop + 61 - 2, 36);
                }
            }
            if(purchaseState == 1 && upgradeCost > GameEngine.coins)
            {
                if((frameCounter & 3) < 2)
                {
                    fontBig.setMode(3);
                    fontBig.drawText(g, getString(325), 124, panelTop + 61 - 2, 40);
                }
            } else
            {
                fontBig.setMode(2);
                String s = (new StringBuffer()).append(getString(109)).append(getString(110)).append(intToString(GameEngine.coins)).toString();
                fontBig.drawText(g, s, 124, panelTop + 61 - 2, 40);
            }
            g.setClip(0, 0, 128, 160);
            dirtyFlags &= ~0x800;
        }
    }

    /**
     * When the coins suffice, it pays, applies the upgrade, raises the item's level nibble, and
     * opens the message page for the first stat the upgrade raises. A mask with only stat 2 set
     * opens page 5.
     */
    private static void buyUpgrade()
    {
        if(upgradeCost <= GameEngine.coins)
        {
            GameEngine.coins -= upgradeCost;
            if(menuMode == 1)
            {
                applyUpgrade();
                itemLevel++;
                GameEngine.levelBits &= ~(15 << (selectedIndex << 2));
                GameEngine.levelBits |= itemLevel << (selectedIndex << 2);
                persistGame(true);
                int stat;
                // Finds the lowest stat whose nibble in upgradeMask is nonzero, ending at 4 when
                // there is none.
                for(stat = 0; stat < 4 && (upgradeMask & 15 << (stat << 2)) == 0; stat++) { }
                setupWaitScreen(3 + stat);
            }
            persistGame(true);
        }
    }

    // adds the upgrade and caps each stat nibble at 6
    private static void applyUpgrade()
    {
        GameEngine.powerStat += upgradeMask;
        // Each nibble is compared against 6 in its own position. 0x5000 plus 0x2000 gives 0x7000,
        // which is above 0x6000, so the top nibble becomes 6.
        if((GameEngine.powerStat & 0xf000) > 24576)
            GameEngine.powerStat = (short)(0x6000 | GameEngine.powerStat & 0xfff);
        if((GameEngine.powerStat & 0xf00) > 1536)
            GameEngine.powerStat = (short)(0x600 | GameEngine.powerStat & 0xf0ff);
        if((GameEngine.powerStat & 0xf0) > 96)
            GameEngine.powerStat = (short)(0x60 | GameEngine.powerStat & 0xff0f);
        if((GameEngine.powerStat & 0xf) > 6)
            GameEngine.powerStat = (short)(6 | GameEngine.powerStat & 0xfff0);
        // powerLevel follows the top stat and ranges from 1 to 7.
        GameEngine.powerLevel = 1 + (GameEngine.powerStat >> 12 & 0xf);
    }

    /**
     * 127 marks a hole with no score throughout the score arrays.
     */
    private static void clearScores()
    {
        for(int i = 0; i < 18; i++)
        {
            GameEngine.firstPlayerScores[i] = 127;
            GameEngine.secondPlayerScores[i] = 127;
        }

    }

    /**
     * Sets up a career round (mode 5): opponent field 7, the given course and setup, and scoring
     * variant 1. It creates fresh opponent scores revealed up to the first hole, then opens the
     * course splash.
     */
    public static void startCareerRound(int course, int setup)
    {
        clearScores();
        GameEngine.powerBits = GameEngine.powerLevel;
        GameEngine.gameStarted = true;
        GameEngine.setMode(5);
        GameEngine.subState[0] = 0;
        GameEngine.subState[1] = 7;
        GameEngine.courseId = course;
        GameEngine.setupMode = setup;
        GameEngine.variant = 1;
        allEventsWon = false;
        setupHoleRange();
        generateOpponentScores(true, GameEngine.currentHole);
        setScene(13);
        captureState();
    }

    /**
     * Sets up a challenge round (mode 4) against the given opponent with the given scoring
     * variant; unlike startCareerRound, it creates no opponent scores.
     */
    public static void startChallengeRound(int course, int setup, int opponent, int variant)
    {
        clearScores();
        GameEngine.powerBits = GameEngine.powerLevel;
        GameEngine.gameStarted = true;
        GameEngine.setMode(4);
        GameEngine.subState[0] = 0;
        GameEngine.subState[1] = opponent;
        GameEngine.courseId = course;
        GameEngine.setupMode = setup;
        GameEngine.variant = variant;
        allEventsWon = false;
        setupHoleRange();
        setScene(13);
        captureState();
    }

    /**
     * With reset, builds new per-hole scores for opponents 1 to 7; without reset, records the
     * player's last hole. Both cases then reveal opponent scores up to currentHole.
     */
    public static void generateOpponentScores(boolean reset, int firstHole)
    {
        if(reset)
        {
            for(int hole = 0; hole < 18; hole++)
            {
                for(int player = 0; player < 8; player++)
                    GameEngine.holeScores[player][hole] = 127;
            }

            // per opponent pairs of high / low strokes relative to par
            byte wideSpread[] = {
                13, -1, 9, -3, 6, -5, 2, -7, -1, -9,
                -4, -11, -8, -13
            };
            byte shortSpread[] = {
                8, 5, 7, 4, 6, 3, 5, 2, 4, 1,
                3, 0, 2, -1
            };
            for(int player = 1; player < 8; player++)
            {
                byte spread[] = wideSpread;
                // Setups 0 and 6 use the narrower table.
                if(GameEngine.setupMode == 0 || GameEngine.setupMode == 6)
                    spread = shortSpread;
                int pair = player - 1;
                // Opponent 3 in the wide table reads spread[5] = -5 as low and spread[4] = 6 as
                // high; at difficulty 1 these become -6 and 5.
                int low = spread[pair + pair + 1] - GameEngine.difficulty;
                int high = spread[pair + pair] - GameEngine.difficulty;
                // Setup 0 covers 3 holes; on course 0 the range is always 2 to 6.
                int holes = GameEngine.setupMode == 0 ? 3 : 18;
                if(GameEngine.setupMode == 0 && GameEngine.courseId == 0)
                {
                    low = 2;
                    high = 6;
                }
                // offset is the total number of strokes added to par across all of the opponent's
                // holes.
                int offset = GameEngine.random(low, high);
                for(int hole = 0; hole < holes; hole++)
                    GameEngine.opponentScores[player][hole] = GameEngine.parOf(hole);

                if(offset != 0)
                {
                    // Starting at a random hole, each step adds one stroke in the offset's
                    // direction and moves to the next hole with wrap. Offset 3 from hole 16 of 18
                    // touches holes 16, 17 and 0, and an offset larger than the hole count goes
                    // round again.
                    int hole = GameEngine.randomInt(holes);
                    do
                    {
                        GameEngine.opponentScores[player][hole % holes] += GameEngine.sign(offset);
                        hole++;
                    } while((offset -= GameEngine.sign(offset)) != 0);
                }
            }

            // A reset also sets every count to the hole before firstHole, though the final pass
            // rebuilds them.
            for(int player = 0; player < 8; player++)
                GameEngine.holesPlayed[player] = (byte)(firstHole - 1);

        }
        if(!reset)
        {
            // Without reset, the player's strokes are stored for hole firstHole and the player's
            // count is set to currentHole.
            GameEngine.holeScores[0][firstHole - 1] = GameEngine.playerStrokes;
            GameEngine.holesPlayed[0] = (byte)GameEngine.currentHole;
        }
        for(int player = 1; player < 8; player++)
        {
            // Normally every unrevealed hole up to currentHole gets the opponent's prepared score;
            // setup 6 reveals only currentHole.
            if(GameEngine.setupMode != 6)
            {
                for(int hole = 1; hole <= GameEngine.currentHole; hole++)
                {
                    if(GameEngine.holeScores[player][hole - 1] == 127)
                    {
                        GameEngine.holesPlayed[player] = (byte)hole;
                        GameEngine.holeScores[player][hole - 1] = GameEngine.opponentScores[player][hole - 1];
                    }
                }

            } else
            {
                GameEngine.holesPlayed[player] = (byte)GameEngine.currentHole;
                GameEngine.holeScores[player][GameEngine.currentHole - 1] = GameEngine.opponentScores[player][GameEngine.currentHole - 1];
            }
        }

        // The counts are rebuilt from the scores, overriding any set above.
        for(int player = 0; player < 8; player++)
        {
            GameEngine.holesPlayed[player] = 0;
            for(int hole = 0; hole < 18; hole++)
            {
                if(GameEngine.holeScores[player][hole] != 127)
                    GameEngine.holesPlayed[player]++;
            }

        }

    }

    /**
     * Sets the first and last hole for the setup: 0 is holes 1-3, 1 is 4-9, 2 is 1-9, 3 is 10-18,
     * 4 is 13-18 and 5 is all 18. Setup 6 is a random start and end with 3 counted holes, and 7
     * runs from the first to the last par-3 hole. 8 or more is the single hole setupMode - 7, so
     * setup 10 is hole 3. spanCount counts the holes, and the hole mask is then rebuilt.
     */
    private static void setupHoleRange()
    {
        switch(GameEngine.setupMode)
        {
        case 0:
            GameEngine.currentHole = 1;
            GameEngine.lastHole = 3;
            break;

        case 1:
            GameEngine.currentHole = 4;
            GameEngine.lastHole = 9;
            break;

        case 2:
            GameEngine.currentHole = 1;
            GameEngine.lastHole = 9;
            break;

        case 3:
            GameEngine.currentHole = 10;
            GameEngine.lastHole = 18;
            break;

        case 4:
            GameEngine.currentHole = 13;
            GameEngine.lastHole = 18;
            break;

        case 5:
            GameEngine.currentHole = 1;
            GameEngine.lastHole = 18;
            break;

        case 6:
            GameEngine.currentHole = GameEngine.random(1, 6);
            GameEngine.lastHole = GameEngine.random(13, 18);
            GameEngine.spanCount = 3;
            break;

        case 7:
            // Among par-3 holes, the first sets currentHole, each later one sets lastHole, and
            // found counts them all.
            int found = 0;
            for(int i = 0; i < 18; i++)
            {
                if(GameEngine.parOf(i) == 3)
                {
                    if(found++ == 0)
                        GameEngine.currentHole = i + 1;
                    else
                        GameEngine.lastHole = i + 1;
                }
            }

            GameEngine.spanCount = found;
            break;

        default:
            GameEngine.currentHole = GameEngine.setupMode - 8 + 1;
            GameEngine.lastHole = GameEngine.currentHole;
            break;
        }
        if(GameEngine.setupMode != 6 && GameEngine.setupMode != 7)
            GameEngine.spanCount = GameEngine.lastHole - GameEngine.currentHole + 1;
        updateHoleMask();
    }

    /**
     * holeMask marks holes by bit number, with hole n at bit n. Outside mode 5 it sets the bits of
     * the playable range: for holes 4 to 9, (1 << 10) - 1 without (1 << 4) - 1 gives bits 4 to 9.
     * It then adds the current hole and every hole the first player has scored. Setup 7 marks the
     * par-3 holes, and setup 6 only those two added parts. Mode 5 leaves the mask unchanged.
     */
    private static void updateHoleMask()
    {
        if(GameEngine.gameMode != 5)
        {
            GameEngine.holeMask = 0;
            if(GameEngine.setupMode == 7)
            {
                for(int i = 0; i < 18; i++)
                {
                    if(GameEngine.parOf(i) == 3)
                        GameEngine.holeMask |= 1 << i + 1;
                }

            } else
            if(GameEngine.setupMode != 6)
            {
                GameEngine.holeMask = (1 << GameEngine.lastHole + 1) - 1 & ~((1 << GameEngine.currentHole) - 1);
            }
            GameEngine.holeMask |= 1 << GameEngine.currentHole;
            for(int i = 0; i < 18; i++)
            {
                if(GameEngine.firstPlayerScores[i] != 127)
                    GameEngine.holeMask |= 1 << i + 1;
            }

        }
    }

    /**
     * History holds up to 8 screens (depth -1 to 7), each stored as a menuMode and a selected row;
     * when full, the push is ignored.
     */
    public static void pushHistory()
    {
        if(historyDepth != 7)
        {
            historyDepth++;
            historyModes[historyDepth] = menuMode;
            historyIds[historyDepth] = selectedIndex;
        }
    }

    /**
     * Returns to the top screen without pushing it again and restores its row; savedHistoryIndex
     * lets a deferred switch restore that row after the panel closes. The stack must not be empty,
     * since depth -1 would index the arrays out of range.
     */
    private static void popHistory()
    {
        navigateTo(historyModes[historyDepth], true);
        setSelected(historyIds[historyDepth]);
        savedHistoryIndex = historyIds[historyDepth];
        historyDepth--;
    }

    private static void clearHistory()
    {
        historyDepth = -1;
    }

    /**
     * Update step of scene 11. Mode -1 is the transition state set by navigateTo: once panelHeight
     * is at most 0, it opens the saved target and restores the row if one was recorded. With
     * pendingScreen 9999 it goes to the press-a-key screen, scene 12, instead.
     */
    private static void updateResultScreen()
    {
        switch(menuMode)
        {
        case -1:
            if(pendingScreen == 9999)
            {
                if(panelHeight < 0)
                {
                    resetRunState();
                    setScene(12);
                }
                break;
            }
            if(panelHeight <= 0)
            {
                resetRunState();
                menuMode = savedMode;
                navigateTo(pendingScreen, pendingKeepHistory);
                if(savedHistoryIndex != -1)
                    setSelected(savedHistoryIndex);
            }
            break;

        case 16:
            // On the main menu, up or down keys (0xd04) force a full redraw because all five
            // visible rows shift.
            if((keysPressedEdge & 0xd04) != 0)
                dirtyFlags = -1;
            // fall through
        default:
            handleMenuInput();
            break;

        case 23:
            updateCreditPages();
            break;
        }
        if(hintText != null)
            dirtyFlags |= 2;
    }

    /**
     * Scene 11 drawing. Bit 0 repaints the background chosen by mode and then requests the top and
     * bottom bars; scorecards keep bit 0 set so they redraw every frame. Then come the panel, the
     * page's rows and the top bar, which uses different colours inside the pause menu.
     */
    private static void drawScreen(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        if((dirtyFlags & 1) != 0)
        {
            switch(menuMode)
            {
            case -1:
                if(pendingScreen == 9999)
                {
                    g.drawImage(GameEngine.backImage, 0, 0, 0);
                    // The sound prompt screens copy the prepared image and keep every bit set, so
                    // they redraw in full each frame.
                    dirtyFlags = -1;
                    break;
                }
                if(inSubMenu)
                {
                    GameEngine.drawLoading(g);
                    break;
                }
                drawMenuBackdrop(g, false);
                break;

            case 6:
            case 7:
            case 10:
            case 16:
            case 18:
            case 23:
                if(inSubMenu)
                {
                    GameEngine.drawLoading(g);
                    break;
                }
                boolean lit = false;
                // Upgrade message pages 3 to 6 use the lit background.
                if(menuMode == 23 && creditMode >= 3 && creditMode <= 6)
                    lit = true;
                drawMenuBackdrop(g, lit);
                break;

            case 8:
            case 9:
                g.drawImage(GameEngine.backImage, 0, 0, 0);
                dirtyFlags = -1;
                break;

            case 13:
            case 14:
                drawScorecard(g);
                break;

            case 15:
                drawLeaderboard(g);
                break;

            default:
                break;
            }
            dirtyFlags &= ~1;
            dirtyFlags |= 6;
            if(menuMode == 13 || menuMode == 14)
                dirtyFlags |= 1;
        }
        if(((dirtyFlags & 4) != 0 || inSubMenu) && (menuMode != -1 || pendingScreen != 9999))
        {
            drawButtonBox(g, 1732356, 4034652, 11457539);
            dirtyFlags &= ~4;
        }
        switch(menuMode)
        {
        case 6:
            drawPanelIfVisible(g);
            drawBackdrop(g);
            break;

        case 13:
        case 14:
        case 15:
        case 16:
            break;

        default:
            drawPanelIfVisible(g);
            break;
        }
        switch(menuMode)
        {
        case 6:
            drawPauseMenu(g);
            break;

        case 7:
        case 8:
        case 9:
            drawList(g, 0, null);
            break;

        case 10:
            drawList(g, 0, menuRangeValues);
            break;

        case 16:
            drawMainMenu(g);
            break;

        case 18:
            drawList(g, 0, optionValues);
            break;

        case 23:
            drawCreditPage(g);
            break;

        default:
            break;
        }
        if((dirtyFlags & 2) != 0)
        {
            if(!inSubMenu)
                drawDialog(g, 16023808, 16777215, 1732356);
            else
                drawDialog(g, 1732356, 4034652, 12510733);
            dirtyFlags &= ~2;
        }
    }

    /**
     * Draws five rows 12 pixels apart with the selection in the middle. With 7 items and row 0
     * selected, first is 5, so rows 5, 6, 0, 1 and 2 appear. Each row is drawn only when its dirty
     * bit is set.
     */
    private static void drawMainMenu(Graphics g)
    {
        int y = 45;
        int first = (itemCount + selectedIndex - 2) % itemCount;
        for(int i = first; i < first + 5; i++)
        {
            int item = i % itemCount;
            drawMainMenuItem(g, 4, y, item, item == selectedIndex);
            y += 12;
        }

    }

    /**
     * Draws three centred rows with the selected one in the middle.
     */
    private static void drawPauseMenu(Graphics g)
    {
        g.setClip(0, panelCenterY - (panelHeight >> 1), 128, panelHeight);
        int y = panelTop + 3 + 1;
        int first = (itemCount + selectedIndex - 1) % itemCount;
        for(int i = first; i < first + 3; i++)
        {
            int item = i % itemCount;
            drawListItem(g, y, item, item == selectedIndex, -1, true, false);
            y += 10;
        }

        g.setClip(0, 0, 128, 160);
    }

    private static void drawMainMenuItem(Graphics g, int x, int y, int index, boolean selected)
    {
        int bit = 1 << 4 + index;
        if((dirtyFlags & bit) != 0)
        {
            if(selected)
            {
                g.setColor(16023808);
                g.fillRect(0, y, 128, 9);
                g.setColor(16777215);
                g.drawLine(0, y - 1, 128, y - 1);
                g.drawLine(0, y + 9, 128, y + 9);
            }
            fontMedium.setMode(0);
            fontMedium.drawText(g, getString(itemLabelIds[index]), x + 10, y, 20);
            dirtyFlags &= ~bit;
        }
    }

    /**
     * Removes the first row with labelId and shifts later labels up, without shifting the hints.
     * Nothing happens if the label is absent.
     */
    private static void removeItem(int labelId)
    {
        int i;
        for(i = 0; i < itemCount && itemLabelIds[i] != labelId; i++) { }
        if(i < itemCount)
        {
            for(int j = i + 1; j < itemCount; j++)
                itemLabelIds[j - 1] = itemLabelIds[j];

            itemCount--;
        }
    }

    /**
     * Opens the menu screen for mode in scene 11, pushing the current screen unless fromHistory is
     * set. If a panel is open and the target is a panel screen (the dialog except for option 4,
     * the sound prompt, setup, options or pause menu), the switch is deferred. The target is
     * stored, the mode becomes transition mode -1, and updateResultScreen finishes the switch once
     * the panel is gone.
     */
    public static void navigateTo(int mode, boolean fromHistory)
    {
        if(panelHeight != -1 && (mode == 7 && menuOption != 4 || mode == 8 || mode == 10 || mode == 18 || mode == 6))
        {
            // close the current panel first, the switch happens once it has shrunk
            dirtyFlags = -1;
            pendingScreen = mode;
            pendingKeepHistory = fromHistory;
            savedMode = menuMode;
            menuMode = -1;
            clearHint();
            savedHistoryIndex = -1;
            return;
        }
        if(!fromHistory)
            pushHistory();
        menuMode = mode;
        boolean openPage = true;
        boolean infoPanel = false;
        int height = -1;
        if(mode == 6)
        {
            // The pause menu has rows 66 to 72 minus 67, and minus 68 when gameState is 48, so 5
            // or 6 rows. The ticker text is built only on first entry, so coming back from a
            // sub-screen keeps it scrolling.
            stopSound(true);
            statusText = getString(65);
            itemCount = 7;
            for(int i = 0; i < itemCount; i++)
            {
                itemLabelIds[i] = 66 + i;
                itemHints[i] = null;
            }

            removeItem(67);
            if(CourseView.gameState == 48)
                removeItem(68);
            height = 33;
            if(!inSubMenu)
            {
                titleText = buildStatusText();
                fontBig.measureText(titleText);
                textScrollWidth = Sprite.maxLineWidth;
                textScroll = 64;
            }
            inSubMenu = true;
        } else
        if(mode == 18)
        {
            statusText = getString(77);
            itemCount = 5;
            for(int i = 0; i < itemCount; i++)
            {
                itemLabelIds[i] = 78 + i;
                itemHints[i] = null;
            }

            // Option values are label strings: sound on is 149 and off 150, music on is 74 and off
            // 75, and difficulty is 83 plus the level, capped at 83 + difficultiesUnlocked.
            optionValues[0] = 150 - (soundEnabled ? 1 : 0);
            optionValues[1] = 75 - (GameEngine.musicOn ? 1 : 0);
            optionValues[2] = 83 + GameEngine.difficulty;
            optionBounds[2][1] = 83 + difficultiesUnlocked;
            // From the pause menu, the difficulty row is removed, and so is the music row when
            // checkOption(1) fails; then the last row is dropped. Values stay tied to positions,
            // so -1 blanks the value of whichever row moves there: with music kept, the rows
            // become 78, 79 and 81, and index 2 shows no value.
            if(inSubMenu)
            {
                if(!GameEngine.checkOption(1))
                {
                    removeItem(79);
                    optionValues[1] = -1;
                }
                removeItem(80);
                optionValues[2] = -1;
                itemCount--;
            }
        } else
        if(mode == 7)
        {
            statusText = getString(73);
            itemCount = 2;
            itemLabelIds[0] = 74;
            itemLabelIds[1] = 75;
            infoPanel = true;
        } else
        if(mode == 8)
        {
            statusText = getString(6);
            itemCount = 2;
            itemLabelIds[0] = 74;
            itemLabelIds[1] = 75;
            infoPanel = true;
            // Screen 8 first paints the loading picture into backBuffer in mode 1.
            loadingSprite.setMode(1);
            loadingSprite.drawFrame(backBuffer, 0, 0, 80, 0, 0, 0);
        } else
        if(mode == 23)
        {
            menuMode = 23;
            openPage = false;
        } else
        if(mode == 16)
        {
            inSubMenu = false;
            resetRunState();
            statusText = getString(9);
            itemCount = 8;
            // The last main-menu row, 17, is dropped when no saved round is available.
            if(!continueAvailable)
                itemCount--;
            for(int i = 0; i < itemCount; i++)
            {
                itemLabelIds[i] = 10 + i;
                itemHints[i] = null;
            }

            openPage = false;
            isInfoPanel = false;
        } else
        if(mode != 13 && mode != 14 && mode != 15)
        {
            if(mode == 10)
            {
                statusText = getString(12);
                itemCount = 4;
                for(int i = 0; i < itemCount; i++)
                {
                    itemLabelIds[i] = 18 + i;
                    itemHints[i] = null;
                }

            }
        } else
        {
            // Scorecards open on the nine that contains the current hole. Screens 14 and 15 play
            // sound 7 when isHumanPlayer says the leader is human, and sound 5 otherwise. Rounds
            // in mode 5 always show the leaderboard.
            statusText = getString(71);
            if(GameEngine.currentHole <= 9)
                showFrontNine = true;
            else
                showFrontNine = false;
            if(mode != 13)
            {
                int result;
                if((result = GameEngine.leadingPlayer()) < 0)
                    result = 0;
                scheduleSound(GameEngine.isHumanPlayer(result) ? 7 : 5);
            }
            if(GameEngine.gameMode == 5)
            {
                mode = 15;
                menuMode = 15;
            }
            if(mode == 15)
                buildLeaderboard();
            openPage = false;
        }
        if(openPage)
            openMenuPage(infoPanel, 80, height);
        setScene(11);
        // Dialog options 0, 2 and 3 preselect row 1.
        if(mode == 7)
            switch(menuOption)
            {
            case 0:
            case 2:
            case 3:
                selectedIndex = 1;
                break;

            default:
                break;
            }
        dirtyFlags = -1;
    }

    private static void chooseOption(int option)
    {
        menuOption = option;
        navigateTo(7, false);
    }

    /**
     * Options confirm: the three setting rows step forward, row 81 opens text page set 2, and row
     * 82 asks to confirm a reset.
     */
    private static void selectItemOption()
    {
        switch(itemLabelIds[selectedIndex])
        {
        case 78:
        case 79:
        case 80:
            adjustOption(1);
            break;

        case 81:
            setupWaitScreen(2);
            break;

        case 82:
            chooseOption(3);
            break;

        default:
            break;
        }
        dirtyFlags |= 1 << 4 + selectedIndex;
    }

    /**
     * Row 0 confirms the dialog: option 0 ends the loop, 2 ends the run and returns to the main
     * menu, and 3 resets and saves progress, going back one screen before and one after. Row 1
     * just goes back.
     */
    private static void confirmItem()
    {
        if(selectedIndex == 0)
        {
            switch(menuOption)
            {
            case 0:
                quitRequested = true;
                return;

            case 2:
                GameEngine.resetRun();
                fontMedium.lineGap = 2;
                returnToMain(true);
                return;

            case 3:
                popHistory();
                resetSettings();
                persistGame(true);
                popHistory();
                break;

            default:
                break;
            }
            return;
        }
        popHistory();
    }

    /**
     * Clears the run, optionally plays sound 6, and saves. It then rewinds the history to depth 1
     * and returns to the screen stored there. The selection is reset if that menu now has fewer
     * rows.
     */
    private static void returnToMain(boolean withSound)
    {
        GameEngine.prepareBoard();
        GameEngine.resetRun();
        if(withSound)
        {
            stopSound(true);
            if(soundEnabled)
                scheduleSound(6);
        }
        persistGame(true);
        historyDepth = 1;
        popHistory();
        CourseView.hasPendingReset = false;
        if(selectedIndex >= itemCount)
            selectedIndex = 0;
    }

    /**
     * Handles main menu rows by label: 10 starts via startQuickPlay, 11 opens the event chooser,
     * 12 the custom setup, and 13 a round with fixed course, setup and scoring. 14 opens options,
     * 15 text page set 1, 16 the quit dialog, and 17 restores the saved round.
     */
    private static void activateItem()
    {
        switch(itemLabelIds[selectedIndex])
        {
        case 10:
            GameEngine.gameStarted = true;
            GameEngine.startQuickPlay();
            captureState();
            pushHistory();
            setScene(13);
            return;

        case 11:
            resetMenu();
            return;

        case 12:
            navigateTo(10, false);
            // Setup limits: opponents go up to 22 + opponentsUnlocked and scoring up to 62 +
            // scoringModesUnlocked. There is one extra course for each further group with any
            // unlocked event, so unlockedLevels 0x0103 allows courses 33 and 34.
            menuRangeBounds[0][1] = 22 + opponentsUnlocked;
            menuRangeBounds[3][1] = 62 + scoringModesUnlocked;
            menuRangeBounds[1][1] = 33;
            for(int i = 1; i < 3; i++)
            {
                if(GameEngine.unlockedLevels >> (i << 3) == 0)
                    return;
                menuRangeBounds[1][1]++;
            }

            return;

        case 13:
            CourseView.hasPendingReset = true;
            pushHistory();
            menuRangeValues[1] = 33;
            // Setup value 44 is index 8, which setupHoleRange turns into a single hole, hole 1.
            menuRangeValues[2] = 44;
            menuRangeValues[3] = 62;
            startNewGame();
            return;

        case 14:
            navigateTo(18, false);
            return;

        case 15:
            setupWaitScreen(1);
            return;

        case 16:
            chooseOption(0);
            break;

        case 17:
            pushHistory();
            GameEngine.setMode(savedState[0]);
            GameEngine.subState[0] = savedState[1];
            GameEngine.subState[1] = savedState[2];
            GameEngine.courseId = savedState[3];
            GameEngine.setupMode = savedState[4];
            GameEngine.variant = savedState[5];
            GameEngine.currentHole = savedState[6];
            GameEngine.lastHole = savedState[7];
            GameEngine.spanCount = savedState[8];
            updateHoleMask();
            // In mode 5 the opponents' prepared scores are rebuilt, which clears holeScores, so
            // the saved grid and counts are copied aside and put back afterwards.
            if(savedState[0] == 5)
            {
                // keep the played scores while the opponent tables are rebuilt
                byte savedGrid[] = new byte[144];
                byte savedCounts[] = new byte[8];
                for(int i = 0; i < 144; i++)
                    savedGrid[i] = GameEngine.holeScores[i / 18][i % 18];

                System.arraycopy(GameEngine.holesPlayed, 0, savedCounts, 0, 8);
                generateOpponentScores(true, savedState[6]);
                for(int i = 0; i < 144; i++)
                    GameEngine.holeScores[i / 18][i % 18] = savedGrid[i];

                System.arraycopy(savedCounts, 0, GameEngine.holesPlayed, 0, 8);
            }
            GameEngine.stageIndex = savedState[11];
            GameEngine.subMode = savedState[12];
            // A challenge's target and its count of holes at par or better are not saved, so they
            // are taken again from the event and the player's scores.
            if(savedState[0] == 4)
            {
                GameEngine.challengeTarget = GameEngine.eventTable[GameEngine.stageIndex * 6 + 4];
                for(int i = 0; i < 18; i++)
                    if(GameEngine.firstPlayerScores[i] != 127 && (GameEngine.variant == 1 ? GameEngine.firstPlayerScores[i] >= 2 : GameEngine.firstPlayerScores[i] <= 0))
                        GameEngine.challengeProgress++;
            }
            pushHistory();
            setScene(13);
            return;

        default:
            break;
        }
    }

    /**
     * Sound prompt: row 0 turns sound on and row 1 turns it off. The history is cleared, and
     * pendingScreen 9999 leads, through transition mode -1, to the press-a-key screen.
     */
    private static void selectItem()
    {
        boolean enabled = false;
        if(selectedIndex == 0)
            enabled = true;
        soundEnabled = enabled;
        if(soundEnabled)
            scheduleSound(6);
        clearHint();
        menuMode = -1;
        clearHistory();
        pendingScreen = 9999;
        optionValues[0] = 150 - (soundEnabled ? 1 : 0);
    }

    /**
     * Any key opens the main menu and drops the loading picture. When a saved round exists, its
     * row, the last one, is preselected.
     */
    private static void leaveScreen()
    {
        if(keysPressedEdge != 0)
        {
            navigateTo(16, false);
            loadingSprite = null;
            System.gc();
            selectedIndex = 0;
            if(continueAvailable)
                selectedIndex = itemCount - 1;
        }
    }

    /**
     * Scene 12 composes its picture into backBuffer once, on the frame where sceneFrame is still
     * -1. It then shows the picture with a prompt that blinks for 6 frames of every 12.
     */
    private static void drawIntroScreen(Graphics g)
    {
        if(sceneFrame == -1)
        {
            g.setColor(0);
            backBuffer.fillRect(0, 0, 128, 160);
            loadingSprite.setMode(0);
            loadingSprite.drawFrame(backBuffer, 0, 0, 80, 0, 0, 0);
            fontMedium.setMode(0);
        }
        g.setClip(0, 0, 128, 160);
        g.drawImage(GameEngine.backImage, 0, 0, 0);
        if(frameCounter % 12 < 6)
        {
            g.setColor(-9781310);
            g.fillRect(2, 150, 124, 9);
            fontSmall.setMode(11);
            fontSmall.drawText(g, getString(154), 64, 158, 33);
        }
    }

    /**
     * Scene 13 splash: on frame 0 it composes the course picture, title strings and bottom bar
     * into backBuffer. menuMode is set to 24 during the drawButtonBox call, so both corner icons
     * are drawn and no mode-specific layout applies, then it is restored.
     */
    private static void drawSplash(Graphics g)
    {
        if(sceneFrame >= 0)
        {
            if(sceneFrame == 0)
            {
                backBuffer.setClip(0, 0, 128, 160);
                backBuffer.setColor(-15044860);
                backBuffer.fillRect(0, 0, 128, 160);
                backBuffer.setColor(16777215);
                backBuffer.drawLine(0, 42, 128, 42);
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 43, 128, 18 + overlaySprite.getHeight(0));
                overlaySprite.drawFrame(backBuffer, 0, 0, 52, 0, 0, 0);
                int y = 52 + (overlaySprite.getHeight(0) + 9);
                fontMedium.setMode(0);
                fontMedium.drawText(backBuffer, getString(346), 64, y - 1, 33);
                backBuffer.setColor(16777215);
                backBuffer.drawLine(0, y, 128, y);
                y++;
                backBuffer.setColor(16023808);
                backBuffer.fillRect(0, y, 128, 9);
                fontMedium.drawText(backBuffer, getString(33 + GameEngine.courseId), 64, y, 17);
                int mode = menuMode;
                menuMode = 24;
                drawButtonBox(backBuffer, 1732356, 4034652, 11457539);
                menuMode = mode;
            }
            g.drawImage(GameEngine.backImage, 0, 0, 0);
        }
    }

    /**
     * Scene 13 update. On frame 0 it loads the course picture from /d3, chosen by course in mode 1
     * and by event group otherwise, and sets a 5-frame input grace. It then waits up to 72 frames
     * or for a confirm key before starting the round in scene 3. Back cancels to the chooser or
     * the main menu.
     */
    private static void updateCredits()
    {
        if(sceneFrame == 0)
        {
            releaseOverlay();
            int course;
            if(GameEngine.gameMode == 1)
                course = GameEngine.courseId;
            else
                course = GameEngine.stageIndex / 6;
            loadPack("/d3");
            overlaySprite = new Sprite();
            overlaySprite.load(takeBlob(course), 0);
            closePack();
            GameEngine.introStartFrame = frameCounter;
            setInputGrace(5);
            return;
        }
        if((keysPressedEdge & 0x14020) == 0 && frameCounter - GameEngine.introStartFrame <= 72)
        {
            if((keysPressedEdge & 0x8000) != 0)
            {
                CourseView.hasPendingReset = false;
                overlaySprite = null;
                System.gc();
                // When coming from the event chooser, the list is reopened with the same row
                // selected.
                if(previousSceneId == 10)
                {
                    int selected = selectedIndex;
                    popHistory();
                    openMenu(statsIndex);
                    selectedIndex = selected;
                    return;
                }
                resetRunState();
                popHistory();
                if(menuMode != 10)
                    returnToMain(true);
            }
            return;
        }
        // A round started from main menu row 13 clears the round phase.
        if(itemLabelIds[selectedIndex] == 13)
            CourseView.roundPhase = -1;
        overlaySprite = null;
        System.gc();
        popHistory();
        captureState();
        stopSound(false);
        setScene(3);
    }

    public static void releaseOverlay()
    {
        overlaySprite = null;
    }

    /**
     * Opens text screen 23 for a page set: set 1 has 8 pages from string 347, set 2 has 6 pages
     * from 143, set 11 one page from 344, and sets 3 to 6 one upgrade message each in the big
     * font.
     */
    private static void setupWaitScreen(int page)
    {
        creditMode = page;
        creditFont = fontSmall;
        navigateTo(23, false);
        switch(page)
        {
        case 1:
            creditTextId = 347;
            creditPages = 8;
            statusText = getString(15);
            break;

        case 2:
            creditTextId = 143;
            creditPages = 6;
            statusText = getString(81);
            break;

        case 11:
            creditTextId = 344;
            creditPages = 1;
            statusText = getString(345);
            break;

        default:
            if(page >= 3 && page <= 6)
            {
                creditTextId = 111 + page - 3;
                creditPages = 1;
                statusText = "";
                creditFont = fontBig;
            }
            break;
        }
        creditScroll = 0;
        creditTarget = 0;
        loadCreditPage();
    }

    // replaces the first occurrence of a one character marker
    private static void replaceFirst(String marker, String replacement)
    {
        int index;
        // Exactly one character is cut at the marker, so "a*b" with "1.0" gives "a1.0b"; text
        // without the marker is unchanged.
        if((index = creditText.indexOf(marker)) >= 0)
            creditText = (new StringBuffer()).append(creditText.substring(0, index)).append(replacement).append(creditText.substring(index + 1)).toString();
    }

    /**
     * Loads page creditScroll of the set, fills in its marker, wraps it to 122 pixels and sizes
     * the panel. The first value of creditLines is the line count, so 4 lines of height 6 with gap
     * 2 give 4 * 8 + 14 = 46.
     */
    private static void loadCreditPage()
    {
        creditText = getString(creditScroll + creditTextId);
        if(creditTextId == 347)
        {
            // On the first page the marker becomes the MIDlet version; on the last two pages it
            // becomes fixed text.
            if(creditScroll == 0)
                replaceFirst("*", version);
            else
            if(creditScroll == creditPages - 2)
                replaceFirst("*", "Mara Vellin");
            else
            if(creditScroll == creditPages - 1)
                replaceFirst("*", "Tobin Arle\nIsa Kordan\nReno Basset");
        } else
        if(creditMode >= 3 && creditMode <= 6)
        {
            // Upgrade messages are prefixed with string 115 and the stat's name.
            creditText = (new StringBuffer()).append(getString(115)).append(getString(239 + creditMode - 3)).append("\n\n").append(creditText).toString();
        }
        creditLines = creditFont.layoutText(creditText, 122);
        setPanel(80, creditLines[0] * (creditFont.lineGap + creditFont.getFontHeight()) + 14, 128);
    }

    /**
     * Draws the laid-out page centred inside the panel's clip.
     */
    private static void drawCreditPage(Graphics g)
    {
        getString(creditScroll + creditTextId);
        g.setClip(0, panelCenterY - (panelHeight >> 1), 128, panelHeight);
        creditFont.setMode(0);
        creditFont.drawLayout(g, creditText, creditLines, 64, panelCenterY, 0, -1, 3);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Left and right move creditTarget with wrap and close the panel. Once the panel is gone, the
     * target page is loaded and bits 0 and 3 redraw the background and panel. Back leaves the
     * screen, reopening the shop after an upgrade message.
     */
    private static void updateCreditPages()
    {
        if(creditPages > 1)
        {
            hintText = (new StringBuffer()).append(getString(336)).append(' ').append(creditScroll + 1).append(" / ").append(creditPages).toString();
            if(panelHeight <= 0 && creditScroll != creditTarget)
            {
                dirtyFlags |= 9;
                creditScroll = creditTarget;
                loadCreditPage();
            }
            if((keysPressedEdge & 0x2040) != 0)
            {
                creditTarget = creditScroll + 1;
                if(creditTarget >= creditPages)
                    creditTarget = 0;
                resetRunState();
            } else
            if((keysPressedEdge & 0x1010) != 0)
            {
                creditTarget = creditScroll - 1;
                if(creditTarget < 0)
                    creditTarget = creditPages - 1;
                resetRunState();
            }
        } else
        {
            hintText = null;
        }
        if((keysPressedEdge & 0x8000) != 0)
        {
            pendingFlags |= 1;
            hintText = null;
            popHistory();
            if(creditMode >= 3 && creditMode <= 6)
                openMenu(1);
            creditText = null;
            creditLines = null;
        }
        textScroll -= 2;
        if(textScroll < -textScrollWidth)
            textScroll = 126;
    }

    /**
     * Draws two tables for the current nine, holes 1 to 5 and holes 6 to 9 plus a total column.
     * Each table has a hole row and one row per player.
     */
    private static void drawScorecard(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        g.setColor(-16777216);
        g.fillRect(0, 0, 128, 160);
        fontSmall.setMode(0);
        fontBig.setMode(0);
        fontMedium.setMode(0);
        int y = drawRoundHeader(g, 18);
        y += 24;
        fontMedium.drawText(g, showFrontNine ? getString(38) : getString(39), 2, y - 4, 36);
        drawScoreTable(g, y, true, showFrontNine);
        y += 28;
        drawScoreTable(g, y, false, showFrontNine);
    }

    /**
     * Draws the title, a subtitle and, during a round, a hole/par/scoring line. After the round it
     * uses modeLabelA and modeLabelB and adds the reportCount line, except in a two-human match in
     * mode 1. Returns the y of the last line.
     */
    private static int drawRoundHeader(Graphics g, int y)
    {
        g.setColor(1732356);
        g.drawLine(3, y, 125, y);
        y += 3;
        boolean inRound = false;
        // A round counts as running until the last hole, or while the pause menu is open.
        if(GameEngine.currentHole != GameEngine.lastHole || inSubMenu)
            inRound = true;
        String title = modeLabelA;
        if(inRound)
            title = getString(33 + GameEngine.courseId);
        fontSmall.setMode(0);
        fontSmall.drawText(g, title, 3, y, 20);
        int subtitleY = y + (3 + fontSmall.getFontHeight());
        String subtitle = modeLabelB;
        if(inRound)
        {
            // The leaderboard subtitle is the event name: stage 8 is group 1, event 2, which is
            // string 281 + 12 + 2 = 295.
            if(menuMode == 15)
                subtitle = getString(281 + (GameEngine.stageIndex / 6 * 12 + GameEngine.stageIndex % 6));
            else
            if(GameEngine.isHumanPlayer(1))
                subtitle = (new StringBuffer()).append(getString(260)).append(" 1 ").append(getString(337)).append(' ').append(getString(260)).append(" 2").toString();
            else
                subtitle = (new StringBuffer()).append(getString(260)).append(' ').append(getString(337)).append(' ').append(getString((GameEngine.subState[1] & 0xfffffff) + 22)).toString();
        }
        fontBig.setMode(0);
        fontBig.drawText(g, subtitle, 3, subtitleY, 20);
        int lineY = subtitleY + (3 + fontBig.getFontHeight());
        g.drawLine(3, lineY, 126, lineY);
        lineY += 3;
        if(inRound)
        {
            fontBig.drawText(g, (new StringBuffer()).append(getString(155)).append(' ').append(GameEngine.currentHole).toString(), 3, lineY, 20);
            fontBig.drawText(g, (new StringBuffer()).append(getString(259)).append(' ').append(GameEngine.parOf(GameEngine.currentHole - 1)).toString(), 64, lineY, 17);
            fontBig.drawText(g, getString(62 + GameEngine.variant), 125, lineY, 24);
        } else
        if(GameEngine.gameMode != 1 || !GameEngine.isHumanPlayer(1))
        {
            fontBig.drawText(g, (new StringBuffer()).append(getString(110)).append(intToString(reportCount)).toString(), 3, lineY, 20);
        }
        return lineY;
    }

    /**
     * Fills a header cell and columns - 1 cells of width (width - firstColX) / (columns - 1), and
     * returns that width for placing text; the last cell runs to the right edge. With width 128,
     * firstColX 23 and 6 columns, cells are 21 pixels wide and the last one is 20. On scorecards,
     * holes outside holeMask are greyed and the current hole is highlighted.
     */
    private static int drawGridRow(Graphics g, int x, int y, int width, int height, int firstColX, int columns, int headerColor, int cellColor, int firstHole, boolean front)
    {
        g.setClip(0, 0, 128, 160);
        g.setColor(headerColor);
        g.fillRect(x + 1, y, firstColX - 1, height);
        g.setColor(0);
        g.drawLine(firstColX - 1, y, firstColX - 1, y + 8);
        int colWidth = (width - firstColX) / (columns - 1);
        for(int col = 0; col < columns - 1; col++)
        {
            g.setColor(cellColor);
            if(menuMode == 13 || menuMode == 14)
            {
                // The total column of holes 6-9 checks holes 1 to 9, and that of holes 15-18
                // checks holes 10 to 18; for 6 the mask bits are 1 to 9.
                if(col == columns - 2 && (firstHole == 6 || firstHole == 15))
                {
                    if((GameEngine.holeMask & ((1 << firstHole + 3 + 1) - 1 & ~((1 << firstHole - 5) - 1))) == 0)
                        g.setColor(6052956);
                } else
                if(firstHole + col == GameEngine.currentHole)
                {
                    if(front)
                        g.setColor(12867074);
                    else
                        g.setColor(16023808);
                } else
                if((GameEngine.holeMask & 1 << firstHole + col) == 0)
                {
                    g.setColor(6052956);
                }
            }
            int cellWidth = colWidth - 1;
            if(col == columns - 2)
                cellWidth = 128 - (firstColX + col * colWidth) - 1;
            g.fillRect(firstColX + col * colWidth, y, cellWidth, height);
        }

        return colWidth;
    }

    /**
     * Rows are hole numbers, then the first player, then the second player, who is hidden when
     * hasPendingReset is set. The first part shows five holes; the second part shows four plus the
     * total over all 18.
     */
    private static void drawScoreTable(Graphics g, int y, boolean firstPart, boolean frontNine)
    {
        int nineStart = frontNine ? 0 : 9;
        int partStart = firstPart ? 0 : 5;
        int holes = (firstPart ? 1 : 0) + 4;
        int colWidth = 0;
        for(int row = 0; row < 3; row++)
        {
            int rowY = y + (row << 3);
            int firstHole = nineStart + partStart + 1;
            boolean header = false;
            if(row == 0)
                header = true;
            colWidth = drawGridRow(g, 0, rowY, 128, 7, 23, 6, 87296, 1732356, firstHole, header);
        }

        fontBig.setMode(0);
        for(int row = 0; row < 3; row++)
        {
            int label = 187 + row;
            // The third row's label uses the next string when player 2 is not human.
            int shift = 0;
            if(row == 2 && !GameEngine.isHumanPlayer(1))
                shift = 1;
            fontBig.drawText(g, getString(label + shift), 11, y + (row << 3) + 3, 3);
        }

        int numberY = y + 3;
        for(int col = 0; col < holes; col++)
        {
            int x = 23 + col * colWidth + (colWidth >> 1);
            String s = (new StringBuffer()).append(col + 1 + nineStart + partStart).toString();
            fontBig.drawText(g, s, x, numberY, 3);
        }

        for(int player = 0; player < 2 - (CourseView.hasPendingReset ? 1 : 0); player++)
        {
            byte scores[] = player == 0 ? GameEngine.firstPlayerScores : GameEngine.secondPlayerScores;
            int rowY = y + (1 + player << 3) + 3;
            int hole = nineStart + partStart;
            for(int col = 0; col < holes; col++, hole++)
            {
                byte score;
                String s;
                // Unplayed holes are left blank, except the current one, which shows "...".
                if((score = scores[hole]) == 127)
                {
                    if(hole != GameEngine.currentHole - 1)
                        continue;
                    s = "...";
                } else
                {
                    s = (new StringBuffer()).append(score).toString();
                    // Variant 0 shows a zero as "-"; the other variants prefix positive scores
                    // with "+".
                    if(GameEngine.variant == 0)
                    {
                        if(score == 0)
                            s = "-";
                    } else
                    if(score > 0)
                    {
                        s = (new StringBuffer("+")).append(s).toString();
                    }
                }
                int x = 23 + col * colWidth + (colWidth >> 1);
                byte other = GameEngine.firstPlayerScores[hole];
                if(player == 0)
                    other = GameEngine.secondPlayerScores[hole];
                fontBig.setMode(0);
                // For variants 0 and 2, mode 2 marks a score above the other player's, or above 0
                // when the other has none; for variant 1 it marks scores below instead.
                switch(GameEngine.variant)
                {
                case 0:
                case 2:
                    if(other == 127 && score > 0 || other != 127 && score > other)
                        fontBig.setMode(2);
                    break;

                case 1:
                    if(other == 127 && score < 0 || other != 127 && score < other)
                        fontBig.setMode(2);
                    break;

                default:
                    break;
                }
                fontBig.drawText(g, s, x, rowY, 3);
            }

            if(!firstPart)
            {
                int total = 0;
                for(int i = 0; i < 18; i++)
                {
                    byte score;
                    if((score = scores[i]) != 127)
                        total += score;
                }

                int x = 23 + 4 * colWidth + (colWidth >> 1);
                String s = (new StringBuffer()).append(total).toString();
                fontBig.setMode(0);
                fontBig.drawText(g, s, x, rowY, 3);
            }
        }

        if(!firstPart)
            fontBig.drawText(g, getString(195), 23 + 4 * colWidth + (colWidth >> 1), y + 3, 3);
    }

    /**
     * Builds the mode 5 leaderboard. For each of eight players it collects a name, strokes
     * relative to par and total strokes over played holes. It then orders players by relative
     * score and creates rank labels with a tie prefix.
     */
    public static void buildLeaderboard()
    {
        for(int i = 0; i < 8; i++)
        {
            // Player i takes string 22 + i, except players 1 and 2, who take 31 and 32. Player 0
            // gets string 260, and then the names of players 2 and 7 are swapped.
            statNames[i] = getString(23 + i - 1);
            if(i - 1 == 0 || i - 1 == 1)
                statNames[i] = getString(31 + i - 1);
            statDeltas[i] = 0;
            statTotals[i] = 0;
        }

        statNames[0] = getString(260);
        String swap = statNames[7];
        statNames[7] = statNames[2];
        statNames[2] = swap;
        for(int i = 0; i < 8; i++)
        {
            for(int hole = 0; hole < 18; hole++)
            {
                if(GameEngine.holeScores[i][hole] != 127)
                {
                    statDeltas[i] += GameEngine.holeScores[i][hole] - GameEngine.parOf(hole);
                    statTotals[i] += GameEngine.holeScores[i][hole];
                }
            }

        }

        for(int i = 0; i < 8; i++)
            statRanking[i] = (byte)i;

        // Eight passes of adjacent swaps are enough for eight entries. Equal scores keep their
        // order, so player 0 stays ahead of a tied opponent.
        for(int pass = 0; pass < 8; pass++)
        {
            for(int i = 0; i < 7; i++)
            {
                if(statDeltas[statRanking[i]] > statDeltas[statRanking[i + 1]])
                {
                    byte b = statRanking[i];
                    statRanking[i] = statRanking[i + 1];
                    statRanking[i + 1] = b;
                }
            }

        }

        // Sorted deltas -3, -1, -1, 2 get "1", the tie-prefixed "2" twice, and "4", because a run
        // of ties skips the following ranks.
        rankLabels = new String[8];
        rankLabels[0] = "1";
        int rank = 1;
        int ties = 0;
        for(int i = 1; i < 8; i++)
        {
            if(statDeltas[statRanking[i]] == statDeltas[statRanking[i - 1]])
            {
                rankLabels[i - 1] = (new StringBuffer()).append(getString(5)).append(rank).toString();
                rankLabels[i] = (new StringBuffer()).append(getString(5)).append(rank).toString();
                ties++;
            } else
            {
                rank++;
                if(ties != 0)
                {
                    rank += ties;
                    ties = 0;
                }
                rankLabels[i] = (new StringBuffer()).append(rank).toString();
            }
        }

    }

    /**
     * Redraws the leaderboard while any dirty bit is set. It draws the header and nine grid rows
     * with the player's row highlighted. Then, for each ranked player, it shows the name, rank,
     * relative score ("..." for the player until the round ends), holes played and total.
     */
    private static void drawLeaderboard(Graphics g)
    {
        if(dirtyFlags != 0)
        {
            g.setColor(-16777216);
            g.fillRect(0, 0, 128, 160);
            int y = drawRoundHeader(g, 18);
            y += 8;
            if(GameEngine.currentHole == GameEngine.lastHole && CourseView.gameState == 16)
            {
                y += 8;
                fontSmall.setMode(0);
                fontSmall.drawText(g, getString(33 + GameEngine.courseId), 3, y - 2, 36);
            }
            int colWidth = 0;
            for(int row = 0; row < 9; row++)
            {
                if(row > 0 && statRanking[row - 1] == 0)
                    colWidth = drawGridRow(g, 0, y + (row << 3), 128, 7, 44, 5, 12867074, 16023808, 0, false);
                else
                    colWidth = drawGridRow(g, 0, y + (row << 3), 128, 7, 44, 5, 87296, 1732356, 0, false);
            }

            fontBig.setMode(0);
            y += 3;
            fontBig.drawText(g, getString(191), 22, y, 3);
            fontBig.drawText(g, getString(192), 44 + (colWidth >> 1), y, 3);
            fontBig.drawText(g, getString(193), 44 + colWidth + (colWidth >> 1), y, 3);
            fontBig.drawText(g, getString(194), 44 + 2 * colWidth + (colWidth >> 1), y, 3);
            fontBig.drawText(g, getString(195), 44 + 3 * colWidth + (colWidth >> 1), y, 3);
            for(int i = 0; i < 8; i++)
            {
                byte player;
                String delta;
                if((player = statRanking[i]) == 0 && CourseView.gameState != 16)
                    delta = "...";
                else
                    delta = String.valueOf(statDeltas[player]);
                y += 8;
                fontBig.drawText(g, statNames[player], 22, y, 3);
                fontBig.drawText(g, rankLabels[i], 44 + (colWidth >> 1), y, 3);
                fontBig.drawText(g, delta, 44 + colWidth + (colWidth >> 1), y, 3);
                fontBig.drawText(g, String.valueOf(GameEngine.holesPlayed[player]), 44 + 2 * colWidth + (colWidth >> 1), y, 3);
                fontBig.drawText(g, String.valueOf(statTotals[player]), 44 + 3 * colWidth + (colWidth >> 1), y, 3);
            }

        }
    }

    /**
     * Drawing target for composed pictures; it is not assigned in this class.
     */
    public static Graphics backBuffer;
    public static GloftPG07 midlet;
    /**
     * Set while hidden; the run loop skips update and drawing while it is true.
     */
    public static boolean renderPaused = false;
    /**
     * Set when a restartable sound was playing at the last hide.
     */
    public static boolean musicWasPlaying;
    /**
     * Frames left before the remembered sound restarts; a full redraw is forced while it counts
     * down.
     */
    public static int soundTimer;
    public static int lastSceneBeforePause;
    public static boolean quitRequested = false;
    public static Sprite titleSprite;
    public static Sprite loadingSprite;
    public static Sprite menuBackground;
    public static Sprite fontBig;
    public static Sprite fontSmall;
    public static Sprite fontMedium;
    public static Sprite fontTiny;
    public static String version;
    /**
     * Counts paint frames. The shop also resets it to use as a timer, which shifts the blink
     * phases that read it.
     */
    public static int frameCounter;
    /**
     * Frame number within the current scene; -1 right after setScene.
     */
    public static int sceneFrame = -1;
    /**
     * Current scene, -1 until run sets scene 0.
     */
    public static int sceneId = -1;
    public static int previousSceneId;
    public static long lastFrameTime;
    public static int colorTable[];
    public static Sprite spriteSet[];
    /**
     * Frames left during which key presses are ignored.
     */
    public static int inputGraceTicks;
    public static int keysHeld;
    /**
     * Bits newly pressed on this frame, using the layout from keyCodeToMask.
     */
    public static int keysPressedEdge;
    public static int keysPrevHeld;
    private static int keyPressMask;
    private static int keyReleaseMask;
    /**
     * Entries of the open pack, including the final end offset, so one more than the blob count.
     */
    public static int packEntryCount;
    public static int packOffsets[];
    public static byte packBlobs[][];
    public static byte stringData[];
    /**
     * End offset of each string, read as unsigned by getString.
     */
    public static short stringOffsets[];
    /**
     * Nine clips from pack /snd; an entry is null where the pack had no data.
     */
    public static AudioClip sounds[] = new AudioClip[9];
    public static byte soundDurations[];
    public static boolean soundEnabled = false;
    public static boolean soundPending = false;
    /**
     * Id of the last requested sound; -2 means none yet.
     */
    public static int currentSoundId = -2;
    public static int queuedSoundId = -2;
    public static boolean soundQueued = false;
    /**
     * Id of the clip now playing, or -1 for none.
     */
    public static int playingSoundId = -1;
    public static long soundStartTime = 0L;
    public static byte saveBuffer[] = null;
    /**
     * The slot arrays below form 49 parallel animation slots, indexed by slot number.
     */
    public static int spriteIndex[] = new int[49];
    public static int animTick[] = new int[49];
    public static int animFrame[] = new int[49];
    public static int animSequence[] = new int[49];
    /**
     * Bit 0x20000 marks a slot active, 0x40000 makes it loop and 0x80000 makes it one-shot; the
     * low byte holds drawing flags.
     */
    public static int animFlags[] = new int[49];
    public static int firstFreeSlot;
    /**
     * Which confirmation the dialog (mode 7) is for: 0 quit, 2 end run, 3 reset progress.
     */
    public static int menuOption;
    public static int menuMode;
    /**
     * Redraw request bits as used by renderPlayfield and drawScreen; -1 requests everything.
     */
    public static int dirtyFlags;
    public static Sprite statsSprite;
    public static int statsHeight;
    /**
     * Selected entry in the event chooser, 0 to 4.
     */
    public static int statsIndex;
    public static int statsBounds[] = new int[4];
    public static String hintText;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int scrollDelay;
    /**
     * One row per chooser entry, listing key mask and target entry pairs that updatePlayState
     * reads from the end.
     */
    public static int transitionTable[][] = {
        {
            2304, 1, 1028, 4, 8256, 2
        }, {
            8256, 2, 4112, 0, 1028, 3
        }, {
            1028, 3, 2304, 1, 4112, 0
        }, {
            4112, 4, 8256, 2, 2304, 1
        }, {
            2304, 0, 9284, 3
        }
    };
    /**
     * Round setup for the continue entry: mode, two sub states, course, setup, variant, current
     * and last hole, span, and stage and sub mode at indices 11 and 12.
     */
    public static int savedState[] = new int[13];
    public static int pendingFlags = 0;
    public static boolean continueAvailable = false;
    public static boolean showFrontNine = true;
    public static int opponentsUnlocked = 1;
    public static int scoringModesUnlocked = 0;
    public static byte difficultiesUnlocked = 1;
    /**
     * Height of the open panel, or -1 when none is open.
     */
    public static int panelHeight = -1;
    public static int panelTextWidth;
    public static int panelCenterY;
    public static int panelTop;
    public static int selectedIndex;
    public static int itemCount;
    /**
     * String id of each visible row; the menu code dispatches on these ids.
     */
    public static int itemLabelIds[] = new int[10];
    /**
     * Hint text per row; a non-null hint marks a locked event row.
     */
    public static String itemHints[] = new String[10];
    public static String titleText;
    /**
     * First level-name string of each shop item.
     */
    public static int itemTextIds[] = new int[10];
    public static int textScroll;
    public static int textScrollWidth;
    public static int subSelection;
    public static int highlightTimer;
    public static String statusText;
    public static boolean isInfoPanel;
    /**
     * Setup screen values as string ids: opponent, course, setup and scoring.
     */
    public static int menuRangeValues[] = {
        22, 33, 36, 62
    };
    /**
     * Lowest and highest string id for each setup row; activateItem raises the upper limits
     * according to progress.
     */
    public static int menuRangeBounds[][] = {
        {
            22, 28
        }, {
            33, 33
        }, {
            36, 61
        }, {
            62, 64
        }
    };
    /**
     * Options values as string ids for sound, music and difficulty; -1 hides a row's value.
     */
    public static int optionValues[] = {
        149, 74, 83, -1, -1
    };
    /**
     * Rows 3 and 4 have bounds 0 to 0, so they never show arrows or change.
     */
    public static int optionBounds[][] = {
        {
            149, 150
        }, {
            74, 75
        }, {
            83, 85
        }, new int[2], new int[2]
    };
    public static int scrollIndex = 0;
    public static int itemLevel;
    public static int upgradeLabelWidth;
    public static int upgradeMask;
    public static int upgradeCost;
    public static String upgradeLabel;
    /**
     * Shop state: 0 idle, 1 purchase showing, 2 selection just changed.
     */
    public static int purchaseState;
    public static byte upgradeTable[];
    public static boolean allEventsWon;
    /**
     * Index of the top history entry; -1 when the history is empty.
     */
    public static int historyDepth = -1;
    public static int historyIds[] = new int[8];
    public static int historyModes[] = new int[8];
    /**
     * Screen to open once the panel has closed; 9999 leads to the press-a-key screen.
     */
    public static int pendingScreen;
    public static boolean pendingKeepHistory;
    public static int savedMode;
    public static int savedHistoryIndex;
    /**
     * True while the pause menu or a screen opened from it is showing.
     */
    public static boolean inSubMenu = false;
    public static Sprite overlaySprite;
    /**
     * Page now shown; creditTarget is the page to show next.
     */
    public static int creditScroll;
    public static int creditTarget;
    public static int creditTextId;
    public static int creditPages;
    public static String creditText;
    public static short creditLines[];
    public static int creditMode;
    public static Sprite creditFont;
    public static String modeLabelA = "";
    public static String modeLabelB = "";
    public static int reportCount = 0;
    public static String statNames[] = new String[8];
    /**
     * Per-player totals kept in bytes, like statDeltas.
     */
    public static byte statTotals[] = new byte[8];
    public static byte statDeltas[] = new byte[8];
    /**
     * Player numbers in leaderboard order, best relative score first.
     */
    public static byte statRanking[] = new byte[8];
    public static String rankLabels[] = new String[8];
}
