/*
 * Boots the game once in MicroEmulator through Phone, then drives menus by reflection. One test
 * walks the main menu with digit keys and quits the MIDlet. The other builds a small grid Menu,
 * paints it onto an offscreen image and checks how wrapping stays inside the filled rows.
 */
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
    // Each '8' moves the selection down one item, from 0 to 3; then '2' goes back to 2, '8' to 3
    // again, and '5' picks item 3.
    Phone.key('8');
    Phone.key('8');
    Phone.key('8');
    assertEquals(3, Phone.call(menu, "getSelectedIndex"));
    Phone.key('2');
    Phone.key('8');
    Phone.key('5');
    // The MIDlet can end after the key call returns, so the test polls for up to 3 seconds.
    Phone.waitFor(() -> Phone.get("MainMIDlet", "instance") == null, 3000);
    assertNull(Phone.get("MainMIDlet", "instance"));
  }

  @Test
  public void aCentredGridWithAShortLastRowPaintsAndWrapsWithinItsRows() {
    // three items in two columns, three rows shown: the second row is half empty
    Object menu = Phone.make("Menu", null, new String[] {"a", "b", "c"}, 0, 0, 3, 2, 20);
    try {
      Phone.set(menu, "alignment", (byte) 1);
      Object g = Phone.call(Phone.call("javax.microedition.lcdui.Image", "createImage", 240, 320),
          "getGraphics");
      Phone.call(menu, "paint", g);
      // left from the first item goes to the last, up from the first row to the last row
      Phone.call(menu, "handleKey", 3);
      assertEquals(2, Phone.get(menu, "selected"));
      assertEquals(0, Phone.get(menu, "topRow"));
      Phone.call(menu, "paint", g);
      Phone.call(menu, "reset");
      // Item 2 sits alone in row 1, so up from the first row keeps column 0 and lands on it.
      Phone.call(menu, "handleKey", 1);
      assertEquals(2, Phone.get(menu, "selected"));
      assertEquals(0, Phone.get(menu, "topRow"));
      Phone.call(menu, "paint", g);
    } finally {
      // The JVM and its game are shared with the other test, so the main menu is made active
      // again.
      Phone.call(Phone.get(Phone.game(), "mainMenu"), "activate");
    }
  }
}
