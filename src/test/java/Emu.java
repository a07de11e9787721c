import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Headless MicroEmulator driver for tests (host.md §5.1): runs target/game.jar on a 128x160 screen like
 * org.microemu.app.Headless, but keeps the display so a test can press keys and take screenshots.
 * Game classes live in the MIDlet's own class loader (host.md §5.2): reach them only through get/set/call,
 * by class name ("GameCanvas") for statics or on an object read that way.
 * MicroEmulator keeps its state in statics, so the build gives each test class its own JVM; stop() and
 * a new start() inside one test is fine (that is how a test restarts the game to see saved data).
 */
public final class Emu implements AutoCloseable
{
    /**
     * Key codes as the emulated device delivers them. Keypad digits are sent as their characters
     * instead, since MIDP's KEY_NUM0..KEY_NUM9 are 48..57.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** user.home for file RMS; MicroEmulator reads it once per JVM, so every file-RMS start shares it. */
    private static File home;

    /**
     * The screen the emulator paints into. It reaches the emulator only through the context below,
     * and screen() copies from it.
     */
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final MIDlet midlet;

    /** Starts the game with memory RMS (nothing kept between starts). Extra emulator options may follow. */
    public static Emu start(String... args)
    {
        return new Emu("memory", args);
    }

    /** Starts the game with file RMS in a temporary user.home, kept across starts in this JVM. */
    public static Emu startKeepingRms(String... args)
    {
        return new Emu("file", args);
    }

    private Emu(String rms, String... extra)
    {
        // A headless setting the caller chose is kept. The property only matters if it is set
        // before AWT first initialises.
        if (System.getProperty("java.awt.headless") == null)
        {
            System.setProperty("java.awt.headless", "true");
        }
        // The directory is made only on the first file-RMS start. Later ones keep it, because
        // MicroEmulator reads user.home only once.
        if (rms.equals("file") && home == null)
        {
            home = unchecked(() -> Files.createTempDirectory("emu-home").toFile());
            System.setProperty("user.home", home.getPath());
        }
        // 128x160 here must match the size screen() copies.
        List<String> args = new ArrayList<>(Arrays.asList("--rms", rms, "--logCallLocation", "false",
                "--resizableDevice", "128", "160"));
        args.addAll(Arrays.asList(extra));
        // The jar path has to follow every option, including the caller's extras. The game.jar
        // system property overrides the default path.
        args.add(new File(System.getProperty("game.jar", "target/game.jar")).getAbsolutePath());
        EmulatorContext context = new EmulatorContext()
        {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent()
            {
                return display;
            }

            public InputMethod getDeviceInputMethod()
            {
                return input;
            }

            public DeviceDisplay getDeviceDisplay()
            {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager()
            {
                return fonts;
            }

            public InputStream getResourceAsStream(String name)
            {
                // Resources are looked up through the MIDlet's own class, so they resolve in the
                // game jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url)
            {
                // The game can never hand a URL to the platform here.
                return false;
            }
        };
        Common common = new Common(context);
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Key presses need the MIDlet's DisplayAccess, so nothing may go on until it exists. After
        // stop() the bridge has been cleared, so a previous game's access cannot satisfy this.
        waitFor("MIDlet started", 10000, () -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A Launcher in place of the game means the jar's MIDlet could not be started. Failing
        // here gives a clearer error than timing out later on game fields.
        if (midlet instanceof Launcher)
        {
            throw new IllegalStateException("the MIDlet did not start (see the log)");
        }
        // The game loop begins once the save has been read, so no test stops the MIDlet in the middle of that.
        await("game loop", 10000, () -> ((Number) get("GameCanvas", "lastFrameTime")).longValue() > 0);
    }

    /** Answers the start-up sound question with yes, passes 'press any key' and waits for the main menu. */
    public Emu toMainMenu()
    {
        // Each key is sent only once its screen is showing, because a key that arrives earlier
        // goes to whatever screen is current then. The first wait is long because it covers
        // loading.
        await("sound question", 20000, () -> getInt("GameCanvas", "menuMode") == 8);
        key(FIRE);
        await("press any key", 5000, () -> getInt("GameCanvas", "sceneId") == 12);
        key(FIRE);
        await("main menu", 5000, () -> getInt("GameCanvas", "sceneId") == 11 && getInt("GameCanvas", "menuMode") == 16);
        return this;
    }

    /** Moves the menu selection down to item and selects it. */
    public Emu select(int item)
    {
        // item must be an index the current menu reaches by moving down; there is no time limit.
        // Each key() takes 200 ms, so the game thread has moved the selection before it is read
        // again.
        while (getInt("GameCanvas", "selectedIndex") != item)
        {
            key(DOWN);
        }
        return key(FIRE);
    }

    /**
     * Looked up on every call, because each start() puts a new MIDletAccess on the bridge.
     */
    private static DisplayAccess displayAccess()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * The key stays down until release(), which lets a test hold a key across a wait.
     */
    public void press(int keyCode)
    {
        displayAccess().keyPressed(keyCode);
    }

    public void release(int keyCode)
    {
        displayAccess().keyReleased(keyCode);
    }

    /** Presses and releases each key in turn, holding it holdMs and then waiting holdMs. */
    public Emu keys(long holdMs, int... keyCodes)
    {
        // Each key takes 2 * holdMs; for example key(DOWN, RIGHT) takes 400 ms.
        for (int k : keyCodes)
        {
            press(k);
            sleep(holdMs);
            release(k);
            sleep(holdMs);
        }
        return this;
    }

    /** Presses and releases each key in turn, 100 ms each. Keypad digits are '0'..'9'. */
    public Emu key(int... keyCodes)
    {
        return keys(100, keyCodes);
    }

    /** A class of the running game, as its MIDlet class loader has it. */
    public Class<?> cls(String name)
    {
        // Game classes cannot be seen from the test's class loader, only from the MIDlet's.
        return unchecked(() -> Class.forName(name, true, midlet.getClass().getClassLoader()));
    }

    private Class<?> owner(Object classNameOrObject)
    {
        // A String is always read as a class name, so a String object can never be the target of
        // an instance lookup.
        return classNameOrObject instanceof String ? cls((String) classNameOrObject) : classNameOrObject.getClass();
    }

    private static Object receiver(Object classNameOrObject)
    {
        return classNameOrObject instanceof String ? null : classNameOrObject;
    }

    /**
     * Searches the class and then its superclasses, and the first field with the name wins. A
     * class name finds only static fields and an object only instance fields. setAccessible lets
     * private fields be read.
     */
    private Field field(Object target, String name)
    {
        for (Class<?> k = owner(target); k != null; k = k.getSuperclass())
        {
            for (Field f : k.getDeclaredFields())
            {
                if (f.getName().equals(name) && Modifier.isStatic(f.getModifiers()) == target instanceof String)
                {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + owner(target).getName());
    }

    /**
     * Matches on name and argument count only. With two overloads of the same count, whichever
     * getDeclaredMethods lists first is used.
     */
    private Method method(Object target, String name, int argc)
    {
        for (Class<?> k = owner(target); k != null; k = k.getSuperclass())
        {
            for (Method m : k.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == argc
                        && Modifier.isStatic(m.getModifiers()) == target instanceof String)
                {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + argc + " in " + owner(target).getName());
    }

    /** A static field (target: a class name) or a field of a game object (target: the object). */
    @SuppressWarnings("unchecked")
    public <T> T get(Object target, String field)
    {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // uses the value. Primitive fields come back boxed.
        return (T) unchecked(() -> field(target, field).get(receiver(target)));
    }

    public int getInt(Object target, String field)
    {
        // Works for any numeric field. A long that does not fit is truncated.
        return ((Number) get(target, field)).intValue();
    }

    public void set(Object target, String field, Object value)
    {
        unchecked(() ->
        {
            // Field.set unboxes and widens the value, so an Integer can go into an int or long
            // field. A final field makes this throw.
            field(target, field).set(receiver(target), value);
            return null;
        });
    }

    /**
     * Calls a method, found by name and argument count, static when target is a class name. It runs on the
     * test thread, alongside the game's own thread.
     */
    @SuppressWarnings("unchecked")
    public <T> T call(Object target, String method, Object... args)
    {
        // args.length picks the method. A lone Object[] argument is taken by Java as the args
        // array itself, so it has to be wrapped in another array.
        return (T) unchecked(() -> method(target, method, args.length).invoke(receiver(target), args));
    }

    /** Runs r while the game thread is held between frames (the game's logic runs inside its synchronized paint). */
    public void betweenFrames(Runnable r)
    {
        // Locks the object in the MIDlet's "engine" field, the monitor the game's paint holds. r
        // therefore never runs in the middle of a frame.
        synchronized (get(midlet, "engine"))
        {
            r.run();
        }
    }

    private interface Action<T>
    {
        T run() throws Exception;
    }

    /**
     * A game exception thrown through reflection is unwrapped and kept as the cause. Unchecked
     * exceptions pass through as they are, and checked ones are wrapped.
     */
    private static <T> T unchecked(Action<T> action)
    {
        try
        {
            return action.run();
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalStateException("the game threw", e.getCause());
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until cond holds, or fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier cond)
    {
        // Polls every 20 ms by wall clock. The condition is checked before the deadline, so a
        // timeout can overrun by one poll plus the check.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for: " + what);
            }
            sleep(20);
        }
    }

    /** Like waitFor, but saves target/screens/timeout-WHAT.png when it times out. */
    public void await(String what, long timeoutMs, BooleanSupplier cond)
    {
        try
        {
            waitFor(what, timeoutMs, cond);
        }
        catch (AssertionError e)
        {
            // what becomes a file name; for example "menu music after the hide" gives
            // timeout-menu_music_after_the_hide.png.
            screenshot("timeout-" + what.replaceAll("[^A-Za-z0-9]+", "_"));
            // The timeout error itself is what fails the test; the screenshot is only for looking
            // at afterwards.
            throw e;
        }
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored, not thrown, so this sleep returns early and later
            // waits still poll.
            Thread.currentThread().interrupt();
        }
    }

    /** A copy of the screen (128x160); all black while nothing has been painted yet. */
    public BufferedImage screen()
    {
        // TYPE_INT_RGB has no alpha, so any area never painted stays black.
        BufferedImage copy = new BufferedImage(128, 160, BufferedImage.TYPE_INT_RGB);
        J2SEMutableImage src = (J2SEMutableImage) display.getDisplayImage();
        if (src != null)
        {
            // A copy, so the returned image does not change while the game keeps painting.
            copy.getGraphics().drawImage(src.getImage(), 0, 0, null);
        }
        return copy;
    }

    /** Writes the screen to target/screens/NAME.png. */
    public File screenshot(String name)
    {
        // The path is relative to the working directory.
        File f = new File("target/screens", name + ".png");
        f.getParentFile().mkdirs();
        // null when ImageIO has no PNG writer.
        return unchecked(() -> ImageIO.write(screen(), "png", f) ? f : null);
    }

    /**
     * Destroys the MIDlet (destroyApp(true)) and waits until MicroEmulator has ended its threads. An exception
     * from destroyApp is rethrown once the emulator has been shut down all the same.
     */
    public void stop()
    {
        RuntimeException failure = null;
        try
        {
            // This destroys the MIDlet. If destroyApp throws, the rest of the shutdown is done by
            // hand below.
            Common.dispose();
        }
        catch (RuntimeException e)
        {
            failure = e;
            // The MIDlet is marked destroyed and the input method disposed, so the thread wait
            // below can end.
            MIDletBridge.notifyDestroyed();
            DeviceFactory.getDevice().getInputMethod().dispose();
        }
        // The next start() must not overlap with threads of this game.
        waitFor("MIDlet threads ended", 10000, () -> !MIDletThread.hasRunningThreads(null));
        // Clears the bridge's statics. A stale MIDletAccess would otherwise make the next
        // constructor's start-up wait pass at once.
        MIDletBridge.clear();
        if (failure != null)
        {
            // Rethrown only now, so a failing destroyApp still leaves the emulator shut down.
            throw failure;
        }
    }

    /**
     * Lets try-with-resources stop the game.
     */
    public void close()
    {
        stop();
    }
}
