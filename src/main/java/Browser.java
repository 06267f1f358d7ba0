/*
 * Runs the MIDlet lifecycle. The first startApp builds the shared blank Engine and the root Engine
 * and starts it, and later startApp calls only refresh the instance and display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
  public static Engine engine;
  public static Display display;
  public static Browser instance;
  public boolean paused;
  public static boolean started;
  public static boolean exiting;

  public void pauseApp() {
    paused = true;
  }

  public void startApp() {
    instance = this;
    display = Display.getDisplay(this);
    // A resume after pauseApp only clears the flag, so the running engine is kept and not rebuilt.
    if (paused) {
      paused = false;
      return;
    }
    if (started) {
      return;
    }
    started = true;
    Engine.blank = new Engine(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    engine = new Engine(Engine.rootType, 0, 0, 0);
    engine.start();
  }

  public void destroyApp( boolean unconditional ) {
    started = false;
  }
}
