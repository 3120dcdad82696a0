import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
  @BeforeClass
  public static void boot() {
    Phone.start();
  }

  @Test
  public void startsOnTheMainMenuAndQuitEndsTheMidlet() {
    assertEquals(0, Phone.state());
    assertTrue((Boolean) Phone.get(Phone.get("GameScreen", "corePak"), "loaded"));
    Object menu = Phone.get(Phone.game(), "mainMenu");
    assertTrue((Boolean) Phone.call(menu, "isActive"));
    assertEquals(0, Phone.call(menu, "getSelectedIndex"));
    Phone.key('8');
    Phone.key('8');
    Phone.key('8');
    assertEquals(3, Phone.call(menu, "getSelectedIndex"));
    Phone.key('2');
    Phone.key('8');
    Phone.key('5');
    Phone.waitFor(() -> Phone.get("MainMIDlet", "instance") == null, 3000);
    assertNull(Phone.get("MainMIDlet", "instance"));
  }
}
