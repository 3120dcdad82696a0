import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 游戏论坛 against the forum stand-in on this machine (the port the shipped .jad names). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForumTest {
  static ForumServer server;

  @BeforeClass
  public static void boot() throws Exception {
    server = new ForumServer(8088);
    // one thread a request, so that a slow page does not hold back the next
    server.server.setExecutor(Executors.newCachedThreadPool());
    page("long", false, 0);
    page("slow", true, 500);
    server.start();
    Phone.start();
  }

  @AfterClass
  public static void down() {
    server.stop();
  }

  /** A page of one entry, 3000 times its name's first letter, with or without its length. */
  static void page(String name, boolean withLength, int pauseMillis) {
    byte[] body = ("\ufeff1#" + name.substring(0, 1).repeat(3000) + "\u0007")
        .getBytes(StandardCharsets.UTF_8);
    server.server.createContext("/bbs/lite/" + name, ex -> {
      ex.sendResponseHeaders(200, withLength ? body.length : 0);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body, 0, body.length / 2);
        out.flush();
        Thread.sleep(pauseMillis);
        out.write(body, body.length / 2, body.length - body.length / 2);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    });
  }

  static Object browser() {
    return Phone.get(Phone.game(), "browser");
  }

  /** Does what loads a page, and waits until the browser shows it. */
  static void load(Runnable action) {
    if (browser() != null) {
      Phone.set(browser(), "state", 99);
    }
    action.run();
    Phone.waitFor(() -> browser() != null && (Integer) Phone.get(browser(), "state") == 1, 5000);
  }

  static String text(int entry) {
    return String.join("", ((String[][]) Phone.get(browser(), "lines"))[entry]);
  }

  static String[] links() {
    return (String[]) Phone.get(browser(), "links");
  }

  static void cursorTo(String linkPrefix) {
    for (int i = 0; i < 20 && !String.valueOf(links()[(Integer) Phone.get(browser(), "cursorRow")]).startsWith(linkPrefix); i++) {
      Phone.key('8');
    }
  }

  static void command(String label) {
    Phone.call(browser(), "commandAction", new Command(label, Command.SCREEN, 1), Phone.get(browser(), "inputBox"));
  }

  @Test
  public void a_readsAThreadAndPostsAReplyWithAnEmoji() {
    Phone.key('8');
    load(() -> Phone.key('5'));
    assertEquals(2, Phone.state());
    assertEquals("\u6e38\u620f\u8bba\u575b (3)", text(0));
    cursorTo("thread?id=0");
    load(() -> Phone.key('5'));
    assertEquals("\u65b0\u624b\u62a5\u5230", text(0));
    cursorTo("1#");
    Phone.key('5');
    TextBox box = (TextBox) Phone.get(browser(), "inputBox");
    Phone.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent() == box, 2000);
    box.setString("hi \u4e16\u754c");
    command("\u8868\u60c5");
    Phone.key('6');
    Phone.key('5');
    assertEquals("hi \u4e16\u754c\u2475", box.getString());
    load(() -> command("\u63d0\u4ea4"));
    assertEquals("10001: hi \u4e16\u754c\u2475", server.topics.get(0).posts.get(2));
    assertEquals("10001: hi \u4e16\u754c\u2475", text(3));
    Phone.key('0');
    Phone.waitTicks(2);
    assertEquals(0, Phone.state());
    assertNull(browser());
  }

  @Test
  public void b2_aPageWithoutALengthIsReadWholeAndASecondLoadWaitsForTheFirst() {
    load(() -> Phone.key('5'));
    load(() -> Phone.call(browser(), "fetchPage", "long", true));
    assertEquals(3000, text(0).length());
    // 5 again while a page still comes in: the second load follows the first
    Phone.call(browser(), "fetchPage", "slow", true);
    Phone.waitFor(() -> (Integer) Phone.get(browser(), "state") == 2, 2000);
    Phone.call(browser(), "fetchPage", "index", true);
    String[] pages = (String[]) Phone.get(browser(), "historyPages");
    Phone.waitFor(() -> (Integer) Phone.get(browser(), "state") == 1
        && pages[(Integer) Phone.get(browser(), "historyCount") - 1].contains("<link="), 5000);
    int n = (Integer) Phone.get(browser(), "historyCount");
    assertEquals("1#" + "s".repeat(3000) + "\u0007", pages[n - 2]);
    assertEquals("\u6e38\u620f\u8bba\u575b (3)", text(0));
    Phone.key('0');
    Phone.waitTicks(2);
  }

  @Test
  public void b_pagesParseHistoryKeepsTheLastTenAndUrlsEncode() {
    load(() -> Phone.key('5'));
    Phone.call(browser(), "parsePage", "\ufeff3#plain\u0007go<link=thread?id=1>\u0007<link=x>\u0007".substring(1));
    assertArrayEquals(new String[] {null, "thread?id=1", null}, links());
    assertEquals("go", text(1));
    assertTrue((Boolean) Phone.get(browser(), "hasNavigation"));
    Phone.call(browser(), "parsePage", "1#wait<link=5#>\u0007");
    assertFalse((Boolean) Phone.get(browser(), "hasNavigation"));
    for (int i = 0; i < 12; i++) {
      String page = "thread?id=" + (i % 3);
      load(() -> Phone.call(browser(), "fetchPage", page, true));
    }
    assertEquals(10, Phone.get(browser(), "historyCount"));
    String[] urls = (String[]) Phone.get(browser(), "historyUrls");
    assertTrue(urls[9].contains("thread?id=2"));
    assertTrue(urls[0].contains("thread?id=2"));
    Phone.key('4');
    assertEquals(server.topics.get(1).title, text(0));
    Phone.key('6');
    assertEquals(server.topics.get(2).title, text(0));
    assertEquals("a_b/%c3%a9%e4%b8%96%e2%91%b5", Phone.call("BbsBrowser", "urlEncode", "a b/\u00e9\u4e16\u2475"));
  }

  @Test
  public void c_withTheServerDownTheFailurePageLeadsBackToTheMenu() {
    server.stop();
    load(() -> Phone.call(browser(), "fetchPage", "index", true));
    Phone.waitFor(() -> "\u52a0\u8f7d\u5931\u8d25\uff01".equals(text(0)), 5000);
    assertArrayEquals(new String[] {null, "0#", "9#"}, links());
    cursorTo("9#");
    Phone.key('5');
    Phone.waitTicks(2);
    assertEquals(0, Phone.state());
  }
}
