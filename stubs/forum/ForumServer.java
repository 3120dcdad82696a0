import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's forum server (a game's server, not rebuilt): it keeps threads and their
 * posts in memory and serves them under /bbs/lite/ in the page format BbsBrowser reads.
 *
 *   java stubs/forum/ForumServer.java [port]      (default 8088, on 127.0.0.1)
 *
 * Pages: index (the thread list), thread?id=N (a thread and its posts), reply?id=N&txt=TEXT (adds
 * a post from uid and answers the thread). Any other page answers 404.
 */
public class ForumServer {
  static class Topic {
    final String title;
    final List<String> posts = new ArrayList<>();

    Topic(String title, String... posts) {
      this.title = title;
      for (String p : posts) {
        this.posts.add(p);
      }
    }
  }

  final List<Topic> topics = new ArrayList<>();
  final HttpServer server;

  public ForumServer(int port) throws IOException {
    topics.add(new Topic("\u65b0\u624b\u62a5\u5230", "10002: \u5927\u5bb6\u597d\uff0c\u521a\u5f00\u59cb\u73a9\u3002",
        "10003: \u6b22\u8fce\uff01\u5148\u53bb\u6253\u51e0\u5c40\u6597\u5730\u4e3b\u5427\u3002"));
    topics.add(new Topic("\u6597\u5730\u4e3b\u5fc3\u5f97", "10004: \u6293\u5230\u5927\u5c0f\u738b\u5c31\u53eb\u4e09\u5206\u3002"));
    topics.add(new Topic("\u6218\u6597\u6280\u5de7", "10005: \u8fde\u6309\u653b\u51fb\u952e\u53ef\u4ee5\u8fde\u62db\u3002"));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/bbs/lite/", this::serve);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
    new ForumServer(port).start();
    System.out.println("forum on http://127.0.0.1:" + port + "/bbs/lite/");
  }

  synchronized void serve(HttpExchange ex) throws IOException {
    String page = ex.getRequestURI().getRawPath().substring("/bbs/lite/".length());
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    List<String> entries = new ArrayList<>();
    int id = parse(q.get("id"));
    if (page.equals("index")) {
      entries.add("\u6e38\u620f\u8bba\u575b (" + topics.size() + ")");
      for (int i = 0; i < topics.size(); i++) {
        Topic t = topics.get(i);
        entries.add(t.title + " [" + t.posts.size() + "]<link=thread?id=" + i + ">");
      }
      entries.add("[\u73a9\u6597\u5730\u4e3b]<link=6#0>");
      entries.add("[\u5237\u65b0]<link=0#>");
      entries.add("[\u8fd4\u56de\u6e38\u620f]<link=9#>");
    } else if ((page.equals("thread") || page.equals("reply")) && id >= 0 && id < topics.size()) {
      Topic t = topics.get(id);
      if (page.equals("reply") && q.containsKey("txt")) {
        t.posts.add(q.get("uid") + ": " + q.get("txt"));
      }
      entries.add(t.title);
      entries.addAll(t.posts);
      entries.add("[\u56de\u590d]<link=1#reply?id=" + id + ">");
      entries.add("[\u540e\u9000]<link=8#>");
      entries.add("[\u8fd4\u56de\u6e38\u620f]<link=9#>");
    } else {
      send(ex, 404, "no such page".getBytes(StandardCharsets.UTF_8));
      return;
    }
    StringBuilder body = new StringBuilder("\ufeff" + entries.size() + "#");
    for (String e : entries) {
      body.append(e).append('\u0007');
    }
    send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange ex, int status, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  static int parse(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** The browser's encoding: '_' for a space, %xx for each UTF-8 byte of other characters. */
  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) {
      return q;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
      }
    }
    return q;
  }

  static String decode(String s) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '%' && i + 2 < s.length()) {
        bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        bytes.write(c == '_' ? ' ' : c);
      }
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
