/*
 * Serves as the MIDlet entry point, building one GameCanvas and routing platform lifecycle calls
 * to it: start resumes display, pause halts rendering, and destroy silences audio before exiting.
 */
import javax.microedition.midlet.MIDlet;

public class GloftPG07 extends MIDlet
{
    public static GloftPG07 instance;
    private GameCanvas engine;

    public void startApp()
    {
        // The platform runs the constructor before startApp, so engine is already set here.
        engine.resumeDisplay();
    }

    public void pauseApp()
    {
        GameCanvas.pauseRendering();
    }

    public void destroyApp(boolean unconditional)
    {
        GameCanvas.silenceAll();
        notifyDestroyed();
    }

    public GloftPG07()
    {
        instance = this;
        engine = new GameCanvas();
    }
}
