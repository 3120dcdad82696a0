/*
 * MIDlet entry point that keeps static handles to itself, its game screen and its Display, so
 * other code can reach them. The constructor builds the game screen, startApp shows it, pauseApp
 * moves the game into its pause state and stops the music, and shutdown ends the application.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
  public static GameScreen game;
  public static Display display;

  public static MainMIDlet instance;

  public MainMIDlet() {
    instance = this;
    game = new GameScreen();
    display = Display.getDisplay(this);
  }

  protected void startApp() {
    display.setCurrent(game);
  }

  protected void pauseApp() {
    if (MainMIDlet.game == null) {
      return;
    }

    // The pause screen is never re-entered; 38 is skipped too, so pausing there leaves the
    // previous and next states unchanged and the music playing.
    if (GameScreen.screenState != GameScreen.STATE_PAUSE
        && GameScreen.screenState != 38) {
      // The interrupted state is stored in both fields before switching to pause.
      GameScreen.previousState = GameScreen.screenState;
      GameScreen.nextState = GameScreen.screenState;
      GameScreen.screenState = GameScreen.STATE_PAUSE;
      MainMIDlet.game.stopMusic();
    }
  }

  protected void destroyApp(boolean unconditional) {
  }

  public static void shutdown() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  public void openUrl(String url) {
    try {
      // Asks the platform to open the URL; a missing handler is only printed and is not reported
      // to the caller.
      MainMIDlet.this.platformRequest(url);
    } catch (ConnectionNotFoundException e) {
      e.printStackTrace();
    }
  }
}
