import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's one canvas: a loop that ticks every 80 ms, the main menu, the pause screen, and the
 * card game, forum and field that the menu starts.
 */
public class GameScreen extends BaseCanvas implements Runnable {
  public static final int STATE_MENU = 0;
  public static final int STATE_CARDS = 1;
  public static final int STATE_FORUM = 2;
  public static final int STATE_FIELD = 3;
  /**
   * The loop skips tick while screenState holds this value. A key press returns to previousState
   * and restarts the music.
   */
  public static final int STATE_PAUSE = 44;
  static final int MAX_ENERGY = 100;
  static final String[] MENU_ITEMS = {"\u6597\u5730\u4e3b", "\u6e38\u620f\u8bba\u575b",
      "\u5f00\u59cb\u6218\u6597", "\u9000\u51fa\u6e38\u620f"};

  public static int screenState = STATE_MENU;
  public static int previousState;
  public static int nextState;
  public static int gameState2;
  public static boolean active;
  public static boolean battle;
  public static int counter;

  public static PackedResource corePak;
  public static PackedResource sharedPak;
  public static PackedResource soundPak;
  static Hashtable imageCache = new Hashtable();
  static Hashtable dataCache = new Hashtable();
  static Player music;

  public static Image levelIcon;
  public static Image levelIconAlt;
  public static Image[] digitImages;
  public static Image[] digitImages2;
  public static Image[] npcFaces;
  public static Image[] breakFrames;
  public static Image[] bangImages;
  public Image[] borderImages;
  public Image[] frameImages;
  public Image h1Image;

  public static byte[] dataBytes;
  public static int recordSize;
  public static String[] imageNames;
  public static String[] altImageNames;
  public static String[] dataNames;
  public static String[] infoNames;
  public static String[] sheetNames;

  public static Monster player;
  public static Vector sprites = new Vector();
  public static Vector effects = new Vector();
  public static int cameraX;
  public static int cameraY;
  public static boolean downLatched;
  public static boolean paused;
  public static boolean showAll;
  public static boolean isBoss;
  public static boolean isDefending;
  public static boolean isCasting;
  public static boolean autoAttack;
  public int tileWidth = 16;
  public boolean alive;
  public boolean isLocked;
  public boolean battleOpen;
  public boolean canAct;
  public boolean levelUp;
  public boolean optionOne = true;
  public boolean optionTwo;
  public int moveMode;
  public int frame;
  public int hintIndex;
  public int[] levelCounts = new int[5];
  public int baseY;
  public Menu bagMenu;
  public int comboCount;
  public int lastDamage;

  Menu mainMenu;
  Thread loop;
  DdzCanvas cards;
  int cardKey;
  BbsBrowser browser;
  byte[] tiles;
  int mapWidth;
  int mapHeight;
  int heldDir;
  int energy;
  int holdTicks;

  public GameScreen() {
    setFullScreenMode(true);
    SCREEN_X = screenWidth = ScreenInfo.screenWidth = getWidth();
    SCREEN_Y = ScreenInfo.screenHeight = getHeight();
    corePak = new PackedResource("/core.pak", true);
    sharedPak = new PackedResource("/shared.pak", true);
    soundPak = new PackedResource("/sound.pak", true);
    borderImages = loadFrames(corePak, "/border.png", 4, 4, false, false);
    frameImages = loadFrames(corePak, "/frame.png", 4, 4, false, false);
    SpriteEffect.imageBank[0] = loadFrames(corePak, "/fx0.png", 8, 8, false, false);
    SpriteEffect.imageBank[1] = loadFrames(corePak, "/fx1.png", 16, 16, false, false);
    SpriteEffect.imageBank[2] = loadFrames(corePak, "/fx2.png", 16, 16, false, false);
    SpriteEffect.imageBank[3] = loadFrames(corePak, "/fx3.png", 24, 24, false, false);
    breakFrames = loadFrames(corePak, "/break.png", 24, 24, false, false);
    bangImages = loadFrames(corePak, "/bang.png", 24, 16, false, false);
    digitImages = loadFrames(corePak, "/digits.png", 6, 8, false, false);
    mainMenu = new Menu(null, MENU_ITEMS, 0, 0, MENU_ITEMS.length, 1, 20);
    mainMenu.alignment = Menu.ALIGN_CENTER;
    mainMenu.centerY();
  }

  protected void showNotify() {
    // Only one loop thread ever starts; a later showNotify finds it already set.
    if (loop == null) {
      loop = new Thread(this);
      loop.start();
    }
  }

  public void run() {
    // The settings are read before the player takes Config.userId.
    Config.load(MainMIDlet.instance);
    loadUnits();
    player = new Monster(0, 0, 1);
    player.isPlayer = 1;
    player.userId = Config.userId;
    sprites.addElement(player);
    playMusic();
    while (MainMIDlet.instance != null) {
      long start = System.currentTimeMillis();
      if (screenState != STATE_PAUSE) {
        tick();
      }
      repaint();
      // Sleeps whatever is left of the 80 ms, and at least 1 ms: a 30 ms tick sleeps 50.
      long rest = 80 - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 0 ? rest : 1);
      } catch (InterruptedException e) {
        return;
      }
    }
    stopMusic();
  }

  /** One 80 ms step of whatever is showing. */
  synchronized void tick() {
    counter++;
    if (screenState == STATE_CARDS && battle) {
      cards.enterPendingState();
      // Keys reach the card game only here, once per tick, as the raw key code. A second key
      // within one tick replaces the first.
      int key = cardKey;
      cardKey = 0;
      cards.handleKeyPress(key);
      cards.updateStatus();
      if (!battle) {
        leaveCards();
      }
    } else if (screenState == STATE_FORUM) {
      browser.onIdle();
      // resetBrowser (the 9# link, key 0, the menu's last item) lets go of the pack: back to the menu
      if (browser.resourcePack == null) {
        browser = null;
        screenState = STATE_MENU;
      }
    } else if (screenState == STATE_FIELD) {
      tickField();
    }
  }

  public synchronized void paintScreen(Graphics g) {
    if (screenState == STATE_CARDS) {
      cards.paintScreen(g);
      return;
    }
    g.setFont(font);
    g.setColor(0);
    g.fillRect(0, 0, SCREEN_X, SCREEN_Y);
    switch (screenState) {
      case STATE_FORUM:
        browser.drawPage(g);
        break;
      case STATE_FIELD:
        paintField(g);
        break;
      case STATE_PAUSE:
        drawOutlinedText(g, "\u6e38\u620f\u6682\u505c", SCREEN_X / 2, SCREEN_Y / 2 - 20,
            Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
        drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", SCREEN_X / 2, SCREEN_Y / 2,
            Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        break;
      default:
        mainMenu.paint(g);
        break;
    }
  }

  public synchronized void handleKeyPress(int keyCode) {
    int key = translateKey(keyCode);
    switch (screenState) {
      case STATE_PAUSE:
        screenState = previousState;
        playMusic();
        break;
      case STATE_CARDS:
        cardKey = keyCode;
        break;
      case STATE_FORUM:
        browser.handleKey(key);
        break;
      case STATE_FIELD:
        // Example: RIGHT (4) and the '6' key (54) both give direction 2.
        int dir = walkDirection(key);
        if (dir > 0) {
          // the unit looks the way its shots fly: walking right it looks right, dirBase 4
          player.setDirectionRelative(dir);
          heldDir = dir;
          downLatched = true;
          player.setState((byte) 1);
          moveHero(dir);
        } else if (key == 5 || key == 53) {
          attack();
        } else if (key == 49 || key == 51) {
          player.actionId = key == 49 ? 2 : 4;
          player.setState((byte) 10);
        } else if (key == 7) {
          leaveField();
        }
        break;
      default:
        mainMenu.handleKey(key);
        break;
    }
  }

  public synchronized void handleKeyRelease(int keyCode) {
    // Only letting go of the held direction stops the walk; other releases leave it going.
    if (screenState == STATE_FIELD && walkDirection(translateKey(keyCode)) == heldDir) {
      downLatched = false;
    }
  }

  /** The main menu's choices: cmd 0 is an item chosen; -1/-2 are wraps off an edge. */
  public void handleCommand(Menu menu, int cmd, int index) {
    // The index follows MENU_ITEMS; any other index does nothing.
    if (menu != mainMenu || cmd != 0) {
      return;
    }
    switch (index) {
      case 0:
        startCards();
        break;
      case 1:
        openForum();
        break;
      case 2:
        startField();
        break;
      case 3:
        MainMIDlet.shutdown();
        break;
    }
  }

  /** 斗地主: a DdzCanvas driven by the ticks, with the running scores kept in a RecordStore. */
  void startCards() {
    nextState = screenState;
    battle = true;
    cards = new DdzCanvas();
    byte[] saved = readRecord("ddzScores");
    if (saved != null) {
      cards.loadScores(saved);
    }
    cards.startNewRound();
    cardKey = 0;
    screenState = STATE_CARDS;
  }

  /** 游戏论坛: a BbsBrowser over the screen, on the forum that the settings name. */
  void openForum() {
    browser = new BbsBrowser(font, 0, 0, SCREEN_X, SCREEN_Y,
        MainMIDlet.instance.getAppProperty("MIDlet-Name"), parseIntSafe(Config.spid));
    if (Config.forumUrl != null) {
      browser.baseUrl = Config.forumUrl;
    }
    screenState = STATE_FORUM;
    browser.fetchPage("index", true);
  }

  /** awardCoins has ended the card game and set screenState: save the scores and let it go. */
  void leaveCards() {
    // as DdzCanvas.loadScores reads them: one big-endian int per score
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(raw);
    try {
      for (int i = 0; i < DoudizhuAi.scores.length; i++) {
        out.writeInt(DoudizhuAi.scores[i]);
      }
    } catch (java.io.IOException e) {
      // a byte array does not fail
    }
    writeRecord("ddzScores", raw.toByteArray());
    cards.releaseImages();
    cards = null;
  }

  static byte[] readRecord(String name) {
    try {
      // With false, a missing store is not created. Any failure, such as there being no record 1,
      // gives null.
      RecordStore rs = RecordStore.openRecordStore(name, false);
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  static void writeRecord(String name, byte[] data) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      // The scores live in record 1 only: the first write adds it and later writes replace it.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** A forum page's "6#" link: runs the main menu entry of that number. */
  public void executeCommand(String command) {
    // Text that is not a number, or null, gives 0, which starts the card game.
    handleCommand(mainMenu, 0, parseIntSafe(command));
  }

  public boolean isSpecialType(int key) {
    return key == 5 || key == 53;
  }

  void playMusic() {
    // Keeps only one Player at a time; this also restarts the music after a pause.
    stopMusic();
    try {
      InputStream in = soundPak.openStream("/bgm.mid");
      music = Manager.createPlayer(in, "audio/midi");
      // -1 loops without end.
      music.setLoopCount(-1);
      music.start();
    } catch (Throwable e) {
      // a phone without sound carries on silently
      music = null;
    }
  }

  public void stopMusic() {
    if (music != null) {
      try {
        music.close();
      } catch (Throwable e) {
      }
      music = null;
    }
  }

  public static int getCounter() {
    return counter;
  }

  public int parseIntSafe(String s) {
    try {
      // A null s throws inside and also gives 0.
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return 0;
    }
  }

  public static String[] splitString(String s, char separator) {
    Vector parts = new Vector();
    int from = 0;
    for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, from)) {
      parts.addElement(s.substring(from, i));
      from = i + 1;
    }
    // Empty parts are kept and there is always at least one: "a;;b" gives "a", "", "b", and ""
    // gives one empty string.
    parts.addElement(s.substring(from));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /** Breaks text into lines no wider than width in the game's font; '\n' starts a new line. */
  public static String[] wrapText(String text, int width) {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int lineWidth = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\r') {
        continue;
      }
      int w = font.charWidth(c);
      // A line always takes at least one character, so a character wider than width sits alone on
      // its own line rather than looping.
      if (c == '\n' || (lineWidth + w > width && line.length() > 0)) {
        lines.addElement(line.toString());
        line.setLength(0);
        lineWidth = 0;
        if (c == '\n') {
          continue;
        }
      }
      line.append(c);
      lineWidth += w;
    }
    // Empty text gives one empty line. A trailing '\n' adds no line, while "a\n\nb" gives "a", "",
    // "b".
    if (line.length() > 0 || lines.size() == 0) {
      lines.addElement(line.toString());
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2,
      int h2) {
    // The test is strict, so boxes that only touch do not overlap: (0, 0, 10, 10) and (10, 0, 10,
    // 10) give false.
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }

  public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor,
      int color) {
    g.setColor(0);
    g.drawString(s, x - 1, y, anchor);
    g.drawString(s, x + 1, y, anchor);
    g.drawString(s, x, y - 1, anchor);
    g.drawString(s, x, y + 1, anchor);
    // The graphics colour is left at color afterwards.
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  public static void drawImageAt(Graphics g, Image img, int x, int y) {
    DdzCanvas.drawImageAt(g, img, x, y, 0);
  }

  /** Draws n left to right from x with one image per digit. */
  public static void drawNumber(Graphics g, int n, int x, int y, Image[] digits) {
    // The sign is dropped, so -7 draws as 7. digits needs an image for each of 0 to 9.
    String s = String.valueOf(Math.abs(n));
    for (int i = 0; i < s.length(); i++) {
      Image d = digits[s.charAt(i) - '0'];
      g.drawImage(d, x, y, Graphics.TOP | Graphics.LEFT);
      x += d.getWidth();
    }
  }

  /**
   * A panel: filled with fill (a negative fill leaves the inside alone), edged, and with the four
   * corner pieces of border (top left, top right, bottom left, bottom right) when there are any.
   */
  public void drawPanel(Graphics g, Image[] border, int fill, int x, int y, int w, int h,
      boolean unusedA, boolean unusedB) {
    if (fill >= 0) {
      g.setColor(fill);
      g.fillRect(x, y, w, h);
    }
    g.setColor(0xFFCC66);
    // Drawing w - 1 by h - 1 keeps the outline inside the w by h area.
    g.drawRect(x, y, w - 1, h - 1);
    if (border != null && border.length >= 4) {
      // All four corners are taken to be the size of border[0].
      int cw = border[0].getWidth();
      int ch = border[0].getHeight();
      g.drawImage(border[0], x, y, 0);
      g.drawImage(border[1], x + w - cw, y, 0);
      g.drawImage(border[2], x, y + h - ch, 0);
      g.drawImage(border[3], x + w - cw, y + h - ch, 0);
    }
  }

  public static Image loadImageCached(String name) {
    Image img = (Image) imageCache.get(name);
    if (img == null) {
      img = corePak.createImage(name);
      if (img == null) {
        img = DdzCanvas.loadImage(name);
      }
      // A failed load is not cached, so it is tried again on the next call.
      if (img != null) {
        imageCache.put(name, img);
      }
    }
    return img;
  }

  /** The frames of a sheet in a pack, frameW by frameH, row by row; 0 takes the whole image. */
  public Image[] loadFrames(PackedResource pak, String name, int frameW, int frameH,
      boolean unusedA, boolean unusedB) {
    Image img = pak.createImage(name);
    if (img == null) {
      return null;
    }
    return splitImage(img, frameW > 0 ? frameW : img.getWidth(),
        frameH > 0 ? frameH : img.getHeight());
  }

  // ---- the field ----

  /** 开始战斗: the map's tiles and its units, the player first (index = side). */
  void startField() {
    try {
      InputStream in = corePak.openStream("/field.map");
      // The map starts with its width and height in tiles, one byte each, then one byte per tile,
      // row by row.
      mapWidth = in.read();
      mapHeight = in.read();
      tiles = new byte[mapWidth * mapHeight];
      in.read(tiles);
      sprites.removeAllElements();
      effects.removeAllElements();
      // Unit records follow the tiles: a count byte, then each unit's type, tile column and tile
      // row. Type 0 reuses the player object, and it has to come first, because index 0 is taken
      // to be the player.
      for (int side = 0, n = in.read(); side < n; side++) {
        int type = in.read();
        Monster m = type == 0 ? player : new Monster(type, side, 1);
        // Tile to pixel: tile (3, 2) is x 48, y 32, and a KIND_OBJECT unit there stands at (56,
        // 47).
        int tx = in.read() * tileWidth;
        int ty = in.read() * tileWidth;
        // units of sheets stand on the tile's bottom centre; still images hang from its corner
        m.startX = m.posX = m.kind == Monster.KIND_OBJECT ? tx + tileWidth / 2 : tx;
        m.startY = m.posY = m.kind == Monster.KIND_OBJECT ? ty + tileWidth - 1 : ty;
        sprites.addElement(m);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The player is restored even when the map fails to load.
    player.barValue = player.barMax;
    player.actionState = 0;
    player.roaming = false;
    player.curState = 0;
    player.nextAction = 0;
    player.stateTimer = player.stateLimit = 0;
    energy = MAX_ENERGY;
    gameState2 = 5;
    screenState = STATE_FIELD;
    follow();
  }

  /** Units, monsters' turns and effects; setFrameDelay holds them all for its frames. */
  void tickField() {
    // While held, nothing moves and energy does not refill. frames 0 holds nothing.
    if (holdTicks > 0) {
      holdTicks--;
      return;
    }
    if (downLatched) {
      moveHero(heldDir);
    }
    // Energy refills one point a tick: from 0 to 100 in 100 ticks, which is 8 seconds.
    if (energy < MAX_ENERGY) {
      energy++;
    }
    // the player takes hits again once its knock-back is over
    if (player.actionState != Monster.ACT_KNOCKBACK) {
      player.animDone = false;
    }
    // screenState is checked on every pass because a unit's tick can leave the field, and leaving
    // rebuilds sprites.
    for (int i = 0; i < sprites.size() && screenState == STATE_FIELD; i++) {
      Monster m = (Monster) sprites.elementAt(i);
      if (!m.removed) {
        // Index 0 is the player; only the other KIND_OBJECT units take monster turns.
        if (i > 0 && m.kind == Monster.KIND_OBJECT) {
          monsterTurn(m);
        }
        m.tick();
      }
    }
    if (screenState == STATE_FIELD) {
      swing();
    }
    for (int i = 0; i < effects.size() && screenState == STATE_FIELD; i++) {
      SpriteEffect e = (SpriteEffect) effects.elementAt(i);
      e.update();
      if (e.done) {
        // Stepping the index back keeps the next effect from being skipped.
        effects.removeElementAt(i--);
      }
    }
    follow();
  }

  /**
   * A monster looks at the player and, its cooldown over, shoots when the player stands in its
   * row within the shot's reach (10 ticks at 8 pixels).
   */
  void monsterTurn(Monster m) {
    if (m.curState != 0 || m.actionState != 0) {
      return;
    }
    // 4 faces right and 2 faces left.
    m.setDirection(player.posX > m.posX ? 4 : 2);
    if (m.cooldown > 0) {
      m.cooldown--;
    } else if (Math.abs(player.posY - m.posY) <= tileWidth / 2
        && Math.abs(player.posX - m.posX) <= 80) {
      m.actionId = 20;
      if (m.setState((byte) 2)) {
        // 40 ticks is 3.2 seconds, and the cooldown is set only when the shot actually started.
        m.cooldown = 40;
      }
    }
  }

  void leaveField() {
    downLatched = false;
    sprites.removeAllElements();
    sprites.addElement(player);
    effects.removeAllElements();
    screenState = STATE_MENU;
  }

  /** 2/4/6/8 and the arrows as the field's directions: 1 up, 2 right, 3 down, 4 left. */
  static int walkDirection(int key) {
    switch (key) {
      case 1:
      case 50:
        return 1;
      case 4:
      case 54:
        return 2;
      case 2:
      case 56:
        return 3;
      case 3:
      case 52:
        return 4;
      default:
        return 0;
    }
  }

  /** 5 attacks; pressed again while the attack of state 2 to 4 runs, it chains the next one. */
  void attack() {
    // Pressing again during an attack only raises comboCount. A new attack starts with comboCount
    // 1, and only if setState accepts it.
    if (player.curState >= 2 && player.curState <= 4) {
      comboCount++;
    } else {
      player.actionId = 0;
      if (player.setState((byte) 2)) {
        comboCount = 1;
      }
    }
  }

  /**
   * The hit box of the player's attack frame (states 2 to 5) hits the units whose body box it
   * overlaps, as a skill's projectile does; the hit throws the unit back, so a swing hits it once.
   */
  void swing() {
    Particles f = player.sprite.currentFrames;
    if (player.curState < 2 || player.curState > 5 || f == null || !f.hasHitBox) {
      return;
    }
    for (int i = 1; i < sprites.size(); i++) {
      Monster enemy = (Monster) sprites.elementAt(i);
      if (enemy.removed || enemy.alive == 0 || enemy.actionState == Monster.ACT_KNOCKBACK
          || enemy.actionState == Monster.ACT_DYING || enemy.sprite == null
          || enemy.sprite.currentFrames == null || enemy.stateB == 7 || enemy.stateB == 8) {
        continue;
      }
      Particles e = enemy.sprite.currentFrames;
      // Boxes are read as x = height, y = bottom, w = right, h = depth, offset by each unit's
      // position.
      if (!intersects(player.posX + f.hitBox.height, player.posY + f.hitBox.bottom,
          f.hitBox.right, f.hitBox.depth, enemy.posX + enemy.offsetX + e.height,
          enemy.posY + enemy.offsetY + e.bottom, e.right, e.depth)
          || Math.abs(BaseCanvas.random.nextInt() % 100) + 1 > player.accuracy) {
        continue;
      }
      int dmg = calcDamage(player, enemy, DdzCanvas.randomInRange(0, 100));
      enemy.barValue -= dmg;
      if (enemy.barValue <= 0) {
        onUnitKilled(enemy, player);
        // A killed unit gets no knock-back and no damage number.
        continue;
      }
      applyAttackEffects(enemy, player, 24);
      if (optionOne) {
        // The number appears at the horizontal centre of the target's body box, 5 pixels above its
        // top.
        effects.addElement(new SpriteEffect(this, SpriteEffect.KIND_NUMBER, -2, dmg,
            enemy.posX + e.height + e.right / 2, enemy.posY + e.bottom - 5 + enemy.hitTextOffset));
      }
    }
  }

  /** The camera keeps the player in the middle of the screen, inside the map. */
  void follow() {
    // The camera is clamped to keep the map on screen: with a screen 176 wide and a map 320 wide,
    // cameraX stays in -144..0. A map narrower than the screen gives a positive camera that aligns
    // its right edge with the screen's: 240 and 160 give 80.
    cameraX = Math.max(SCREEN_X - mapWidth * tileWidth, Math.min(0, SCREEN_X / 2 - player.posX));
    cameraY = Math.max(SCREEN_Y - mapHeight * tileWidth, Math.min(0, SCREEN_Y / 2 - player.posY));
  }

  void paintField(Graphics g) {
    for (int i = 0; i < tiles.length; i++) {
      // Free tiles (0) are drawn green and all others grey.
      g.setColor(tiles[i] == 0 ? 0x4A7A3A : 0x5A5A5A);
      g.fillRect(i % mapWidth * tileWidth + cameraX, i / mapWidth * tileWidth + cameraY,
          tileWidth, tileWidth);
    }
    for (int i = 0; i < sprites.size(); i++) {
      Monster m = (Monster) sprites.elementAt(i);
      m.paintUnit(g, cameraX, cameraY);
      m.paintText(g);
    }
    for (int i = 0; i < effects.size(); i++) {
      ((SpriteEffect) effects.elementAt(i)).draw(g, cameraX, cameraY);
    }
    // the player's bar and energy
    g.setColor(0xFF0000);
    // The bars are 50 pixels wide at full; a negative bar value draws as empty.
    g.fillRect(4, 4, 50 * Math.max(0, player.barValue) / player.barMax, 4);
    g.setColor(0x3399FF);
    g.fillRect(4, 10, 50 * energy / MAX_ENERGY, 4);
    g.setColor(0xFFFFFF);
    g.drawRect(3, 3, 51, 5);
    g.drawRect(3, 9, 51, 5);
  }

  /**
   * The unit table (units.dat: a short count, then recordSize-byte records) and its name tables
   * (names.txt: one line per typeId, "image;alt;data;info;sheet"), from the core pack.
   */
  static void loadUnits() {
    try {
      InputStream in = corePak.openStream("/units.dat");
      // dataBytes keeps the leading count short, followed by the records.
      dataBytes = new byte[in.available()];
      in.read(dataBytes);
      recordSize = 15;
      byte[] text = corePak.getDecompressed("/names.txt");
      String[] lines = splitString(PackedResource.decodeUtf8(text, 0, text.length), '\n');
      Vector rows = new Vector();
      for (int i = 0; i < lines.length; i++) {
        // Blank lines and lines starting with '#' are skipped, so typeId i is the i-th remaining
        // line.
        if (lines[i].trim().length() > 0 && !lines[i].startsWith("#")) {
          rows.addElement(splitString(lines[i].trim(), ';'));
        }
      }
      String[][] tables = new String[5][rows.size()];
      for (int i = 0; i < rows.size(); i++) {
        for (int t = 0; t < 5; t++) {
          // Every row needs five fields. A shorter row throws, and the tables keep their earlier
          // values.
          tables[t][i] = ((String[]) rows.elementAt(i))[t];
        }
      }
      imageNames = tables[0];
      altImageNames = tables[1];
      dataNames = tables[2];
      infoNames = tables[3];
      sheetNames = tables[4];
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * An animation file of the core pack: four shorts (baseOffset, loopCount, cellMap, frameDelay);
   * the images, each a byte count of cells (x, y, w, h shorts); a short count of frames, each a
   * byte count of parts (image, cell, transform bytes, dx, dy shorts), its body box, its bounds
   * and, after a flag byte, its hit box (four shorts each); a byte count of clips, each a byte
   * count of frame indexes (bytes).
   */
  public static Animation loadData(String name) {
    try {
      DataInputStream in = new DataInputStream(corePak.openStream(name));
      Animation a = new Animation();
      a.baseOffset = in.readShort();
      a.loopCount = in.readShort();
      a.cellMap = in.readShort();
      a.frameDelay = in.readShort();
      // Byte counts and indexes are signed: 128 or more reads as negative, and a negative count
      // throws, which gives null.
      a.imageCount = in.readByte();
      a.cellsPerFrame = new int[a.imageCount];
      a.cells = new Rect[a.imageCount][];
      for (int i = 0; i < a.imageCount; i++) {
        a.cellsPerFrame[i] = in.readByte();
        a.cells[i] = new Rect[a.cellsPerFrame[i]];
        for (int c = 0; c < a.cellsPerFrame[i]; c++) {
          a.cells[i][c] = new Rect(in.readShort(), in.readShort(), in.readShort(), in.readShort());
        }
      }
      a.frameSequences = new Particles[in.readShort()];
      for (int f = 0; f < a.frameSequences.length; f++) {
        Particles p = new Particles(in.readByte());
        for (int k = 0; k < p.capacity; k++) {
          p.imageIndexes[k] = in.readByte();
          p.cellIndexes[k] = in.readByte();
          p.transforms[k] = in.readByte();
          p.offsetsX[k] = in.readShort();
          p.offsetsY[k] = in.readShort();
        }
        readBox(in, p);
        p.bounds = new Rect(in.readShort(), in.readShort(), in.readShort(), in.readShort());
        p.hasHitBox = in.readBoolean();
        if (p.hasHitBox) {
          p.hitBox = readBox(in, new Bounds());
        }
        a.frameSequences[f] = p;
      }
      a.clipCount = in.readByte();
      a.clips = new IntBuffer[a.clipCount];
      for (int c = 0; c < a.clipCount; c++) {
        IntBuffer clip = new IntBuffer(in.readByte());
        for (int i = 0; i < clip.size; i++) {
          clip.values[i] = in.readByte();
        }
        clip.count = clip.size;
        a.clips[c] = clip;
      }
      return a;
    } catch (Exception e) {
      return null;
    }
  }

  /** A box as the effects read it: height, bottom, right, depth hold x, y, w, h. */
  static Bounds readBox(DataInputStream in, Bounds b) throws java.io.IOException {
    b.height = in.readShort();
    b.bottom = in.readShort();
    b.right = in.readShort();
    b.depth = in.readShort();
    return b;
  }

  public static Animation loadDataCached(String name) {
    Animation a = (Animation) dataCache.get(name);
    if (a == null) {
      a = loadData(name);
      // A null from a failed read is not cached; the file is read again on the next call.
      if (a != null) {
        dataCache.put(name, a);
      }
    }
    return a;
  }

  /** Holds the field (units and effects) for frames ticks; step is not used. */
  public static void setFrameDelay(int frames, int step) {
    MainMIDlet.game.holdTicks = frames;
  }

  /** The tile under a point (x along the screen, y down it), or -1 off the map. */
  public int tileIndex(int x, int y) {
    if (x < 0 || y < 0 || x >= mapWidth * tileWidth || y >= mapHeight * tileWidth) {
      return -1;
    }
    // Example: with mapWidth 20, point (40, 20) is tile 1 * 20 + 2 = 22.
    return y / tileWidth * mapWidth + x / tileWidth;
  }

  /**
   * Only tiles holding 0 are free; -1 from tileIndex is never free.
   */
  public boolean isTileFree(int tile) {
    return tile >= 0 && tile < tiles.length && tiles[tile] == 0;
  }

  /** Whether a step of amount in dir (as Monster.moveStep takes it) ends on a free tile. */
  boolean stepFree(Monster m, int dir, int amount) {
    int x = m.posX;
    int y = m.posY;
    switch (dir) {
      case 1:
        y -= amount;
        break;
      case 2:
        x += amount;
        break;
      case 3:
        y += amount;
        break;
      case 4:
        x -= amount;
        break;
    }
    // Only the point the unit's position lands on is tested, not the tiles in between.
    return isTileFree(tileIndex(x, y));
  }

  /** A unit thrown back slides away from where it faces: whether that step is free. */
  public boolean canMove(Monster m) {
    // abs keeps the step positive whatever the sign of moveSpeed.
    return stepFree(m, m.mapDirection(m.dirState), Math.abs(m.moveSpeed));
  }

  /** The player walks a step in dir unless a wall or the map's edge is there. */
  public void moveHero(int dir) {
    if (stepFree(player, dir, player.moveSpeed)) {
      player.moveStep(dir, player.moveSpeed);
    }
  }

  /** Whether a unit stands within the screen, give or take two tiles. */
  public boolean isOnScreen(Monster m) {
    int x = m.posX + cameraX;
    int y = m.posY + cameraY;
    // Two tiles is 32 pixels at tileWidth 16.
    return x > -2 * tileWidth && x < SCREEN_X + 2 * tileWidth && y > -2 * tileWidth
        && y < SCREEN_Y + 2 * tileWidth;
  }

  /** The unit of that side leaves the field; it keeps its index, so index and side still meet. */
  public void removeNpc(int side) {
    Monster m = (Monster) sprites.elementAt(side);
    m.removed = true;
    m.alive = 0;
  }

  /** The victim dies (ACT_DYING): it is thrown away from the killer, then blinks and goes. */
  public void onUnitKilled(Monster victim, Monster killer) {
    victim.barValue = 0;
    victim.actionState = Monster.ACT_DYING;
    victim.dirAlt = (byte) (victim.posX >= killer.posX ? 2 : 4);
    victim.power = 8;
    victim.roaming = false;
    victim.roamCount = 0;
  }

  /** The player's death ends the fight: back to the main menu. */
  public void checkPlayerDeath() {
    leaveField();
  }

  /** A hit throws the target back, away from the attacker (ACT_KNOCKBACK), and shows its bar. */
  public void applyAttackEffects(Monster target, Monster attacker, int n) {
    target.actionState = Monster.ACT_KNOCKBACK;
    target.dirAlt = (byte) (target.posX >= attacker.posX ? 2 : 4);
    // swing passes 24, which gives power 6.
    target.power = (byte) (n / 4);
    target.attackTimer = 8;
    target.resetIdle();
  }

  /**
   * The attacker's power less the target's guard, 100 * D / (D + 5 * level + 500)
   * percent with D its defence, at least 1; a crit roll of 90 or more doubles it.
   */
  public int calcDamage(Monster attacker, Monster target, int crit) {
    // Example: defence 100, level 10 gives a guard of 10000 / 650 = 15, so attack 40 does 40 * 85
    // / 100 = 34, or 68 on a crit. For non-negative defence the guard stays below 100.
    int guard = target.defence * 100 / (target.defence + 5 * target.level + 500);
    int damage = Math.max(1, attacker.attack * (100 - guard) / 100);
    if (crit >= 90) {
      damage *= 2;
    }
    lastDamage = damage;
    return damage;
  }

  /** The player's skills cost energy, which refills a point a tick; short of it, it refuses. */
  public boolean trySpendEnergy(Monster m, int actionId) {
    // Other actions cost nothing. A refused spend leaves energy as it was.
    int cost = actionId == 2 ? 10 : actionId == 4 ? 40 : 0;
    if (energy < cost) {
      return false;
    }
    energy -= cost;
    return true;
  }

  /** A hit on the player that does not knock it back still shows its bar. */
  public void updateTick() {
    player.resetIdle();
  }
}
