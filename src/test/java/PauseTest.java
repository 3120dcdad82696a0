/*
 * Pauses and resumes the running game. It checks the pause screen state, that the tick counter
 * stops, and that a key brings back the saved screen with its menu selection.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
  @BeforeClass
  public static void boot() {
    Phone.start();
  }

  @Test
  public void pauseStopsTheTicksAndAKeyResumesTheScreen() throws Exception {
    Phone.key('8');
    int shown = Phone.state();
    MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
    assertEquals(44, Phone.state());
    assertEquals(shown, Phone.get("GameScreen", "previousState"));
    int ticks = Phone.ticks();
    // An unchanged counter after 400 ms shows the loop stopped while paused.
    Thread.sleep(400);
    assertEquals(ticks, Phone.ticks());
    MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
    Phone.key('5');
    assertEquals(shown, Phone.state());
    Phone.waitTicks(2);
    Object menu = Phone.get(Phone.game(), "mainMenu");
    assertEquals(1, Phone.call(menu, "getSelectedIndex"));
  }
}
