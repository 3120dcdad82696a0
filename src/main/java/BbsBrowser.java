import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class BbsBrowser extends Thread implements CommandListener
{
	public byte[] cachedBody;
	public String url;
	public static final byte MODE_NONE = 0;
	public static final byte MODE_TEXT = 1;
	public static final byte MODE_LOADING = 2;
	public static final byte MODE_IMAGE = 3;
	public static final byte MODE_IDLE = 4;
	public static final byte MODE_EMOJI = 5;
	public static final int CMD_BACK = 1000;
	public static final int CMD_SEND = 1001;
	public static final int CMD_REFRESH = 1002;
	public static final int CMD_EMOJI = 1003;
	public static final int CMD_HOME = 1004;
	public static final int CMD_MENU = 1005;
	PackedResource resourcePack;
	public byte[] responseBytes;
	private int dataLength;
	int state = MODE_NONE;
	int previousState;
	String[][] lines;
	String[] links;
	String[] historyUrls = new String[10];
	String[] historyPages = new String[10];
	int[] historyRows = new int[10];
	int[] historyOffsets = new int[10];
	int historyCount;
	int historyLast;
	int selectedMenu;
	String baseUrl = "http://10.0.0.172/bbs/lite/";
	public int spid;
	int fid;
	String boardName = "N7610";
	boolean hasCache;
	TextBox inputBox;
	int errorCount = 0;
	private int cursorRow;
	private int cursorOffset;
	private int savedRow;
	private int savedOffset;
	private int savedLength;
	public static final String[] HELP_LABELS = { "4\u952e:\u540e \u9000", "6\u952e:\u524d \u8fdb",
			"2\u952e:\u4e0a \u7ffb", "8\u952e:\u4e0b \u7ffb", "*\u952e:\u5237 \u65b0", "#\u952e:\u5b98 \u7f51",
			"0\u952e:\u56de\u6e38\u620f" };
	Image barImageUnused;
	Image barImage;
	Image emoImage;
	Image pageImage;
	int areaX;
	int areaY;
	int areaWidth;
	int areaHeight;
	static Font font;
	int lineHeight;
	int rowsPerPage;
	int emoCol;
	int emoRow;
	int wideCharWidth;
	int fontHeight;
	boolean menuVisible;
	static final String EMOJI_SYMBOLS = "\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u247e\u247f\u2480\u2481\u2482\u2483\u2484\u2485\u2486\u2487\u3220\u3221\u3222\u3223\u3224";
	boolean hasNavigation;

	public BbsBrowser(Font font, int areaX, int areaY, int areaWidth, int areaHeight, String boardName, int spid) {
		BbsBrowser.font = font;
		this.areaX = areaX;
		this.areaY = areaY;
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;
		this.areaY += 18;
		this.areaHeight -= 36;
		this.boardName = boardName;
		this.fid = MainMIDlet.game.parseIntSafe(Config.forumId);
		this.spid = spid;
		this.lineHeight = BbsBrowser.font.getHeight() + 4;
		this.rowsPerPage = this.areaHeight / this.lineHeight;
		this.selectedMenu = 0;
		this.cursorRow = 0;
		clearHistory();
		System.out.println(this.fid + ":g/s:" + spid);
		this.wideCharWidth = BbsBrowser.font.charWidth('\u5bbd');
		this.fontHeight = BbsBrowser.font.getHeight();
	}

	public int totalCharsUpTo(int row) {
		int total = 0;
		for (int r = 0; r < row; r++) {
			total += this.lines[r].length;
		}
		return total;
	}

	public int rowForChar(int charIndex) {
		int total = 0;
		for (int r = 0; r < this.lines.length; r++) {
			total += this.lines[r].length;
			if (total >= charIndex) {
				return r;
			}
		}
		return total;
	}

	public void followLink() {
		if (this.links != null && this.links[this.cursorRow] != null) {
			String prefix = this.links[this.cursorRow].substring(0, 2);
			if (prefix.equals("0#")) {
				startLoad();
			} else if (prefix.equals("1#")) {
				this.inputBox = new TextBox("\u8bf7\u8f93\u5165\u5185\u5bb9", "", 48, 0);
				Command command = new Command("\u8fd4\u56de", 4, 1);
				Command command1 = new Command("\u8868\u60c5", 8, 1);
				Command command2 = new Command("\u63d0\u4ea4", 2, 1);
				this.inputBox.addCommand(command);
				this.inputBox.addCommand(command1);
				this.inputBox.addCommand(command2);
				this.inputBox.setCommandListener(this);
				MainMIDlet.display.setCurrent(this.inputBox);
			} else if (prefix.equals("9#")) {
				resetBrowser();
			} else if (prefix.equals("8#")) {
				goBack();
			} else if (prefix.equals("7#")) {
				MainMIDlet.instance.openUrl(this.links[this.cursorRow].substring(2, this.links[this.cursorRow].length()));
			} else if (prefix.equals("6#")) {
				String command = this.links[this.cursorRow].substring(2, this.links[this.cursorRow].length());
				MainMIDlet.game.executeCommand(command);
				this.links[this.cursorRow] = null;
			} else {
				fetchPage(this.links[this.cursorRow], true);
			}
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command.getLabel().equals("\u8fd4\u56de") && this.state == MODE_EMOJI) {
			this.state = this.previousState;
		}
		if (command.getLabel().equals("\u63d0\u4ea4")) {
			String base = this.links[this.cursorRow].substring(2, this.links[this.cursorRow].length());
			String text = this.inputBox.getString();
			fetchPage(base + "&txt=" + text, true);
		} else if (command.getLabel().equals("\u8868\u60c5")) {
			this.emoRow = 0;
			this.emoCol = 0;
			this.previousState = this.state;
			this.state = MODE_EMOJI;
		}
		MainMIDlet.display.setCurrent(MainMIDlet.game);
	}

	public void goForward() {
		int index = this.historyCount - 1;
		index++;
		if (index <= this.historyLast) {
			this.historyCount++;
			parsePage(this.historyPages[index]);
			this.cursorRow = this.historyRows[index];
			this.cursorOffset = this.historyOffsets[index];
		}
	}

	public void handleBackKey() {
		goBack();
	}

	public void nextRow() {
		if (this.lines != null && this.cursorRow < this.lines.length - 1) {
			this.cursorRow++;
			if (this.cursorRow - rowForChar(this.cursorOffset + this.rowsPerPage) >= 0) {
				this.cursorOffset += this.lines[this.cursorRow].length;
			}
			if (this.historyCount > 0) {
				this.historyRows[this.historyCount - 1] = this.cursorRow;
				this.historyOffsets[this.historyCount - 1] = this.cursorOffset;
			}
		}
	}

	public void previousRow() {
		if (this.lines != null && this.cursorRow > 0) {
			this.cursorRow--;
			if (this.cursorRow <= rowForChar(this.cursorOffset) + 1) {
				this.cursorOffset -= this.lines[this.cursorRow].length;
				if (this.cursorOffset < 0) {
					this.cursorOffset = 0;
				}
			}
			if (this.historyCount > 0) {
				this.historyRows[this.historyCount - 1] = this.cursorRow;
				this.historyOffsets[this.historyCount - 1] = this.cursorOffset;
			}
		}
	}

	public void drawText(Graphics graphics, String text, int x, int y, int anchor)
	{
		int offsetX = 0;
		int index = 0;
		for (int c = 0; c < text.length(); c++) {
			int emoIndex = EMOJI_SYMBOLS.indexOf(text.charAt(c) + "");
			if (emoIndex != -1) {
				BaseCanvas.drawRegion(graphics, this.emoImage, emoIndex * 20, 0, 20, 20, 0,
						x + offsetX + (this.wideCharWidth - 20) / 2, y + (this.fontHeight - 20) / 2);
			} else {
				graphics.drawChar(text.charAt(c), x + offsetX, y, anchor);
			}
			offsetX += font.charWidth(text.charAt(c));
		}
	}

	public void drawPage(Graphics graphics)
	{
		graphics.setColor(0xffffff);
		graphics.fillRect(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
		int charIndex = 0;
		int rowIndex = 0;
		int lastRowOfLink = -1;
		int firstRowOfLink = -1;
		if (this.lines != null) {
			entries: for (int entry = 0; entry < this.lines.length; entry++) {
				for (int part = 0; part < this.lines[entry].length; part++) {
					if (charIndex < this.cursorOffset) {
						charIndex++;
						continue;
					}
					if (entry == this.cursorRow) {
						if (part == 0) {
							firstRowOfLink = rowIndex;
						}
						if (part == this.lines[entry].length - 1) {
							lastRowOfLink = rowIndex;
						}
						if (this.links[entry] != null) {
							graphics.setColor(14366010);
							graphics.fillRect(0 + this.areaX, 2 + this.areaY + rowIndex * this.lineHeight - 1, this.areaWidth, this.lineHeight);
							graphics.setColor(16777215);
						} else {
							graphics.setColor(0);
						}
					} else if (this.links[entry] == null) {
						graphics.setColor(0);
					} else {
						graphics.setColor(0xff);
					}
					if (this.lines[entry][part] != null) {
						drawText(graphics, this.lines[entry][part], 5 + this.areaX, 4 + this.areaY + rowIndex * this.lineHeight, 0);
					}
					rowIndex++;
					if (rowIndex < this.rowsPerPage) {
						if (part == this.lines[entry].length - 1) {
							graphics.setColor(13421772);
							graphics.drawLine(this.areaX + 2, 2 + this.areaY + rowIndex * this.lineHeight - 1, this.areaX + this.areaWidth - 4, 2 + this.areaY + rowIndex * this.lineHeight - 1);
						}
						charIndex++;
						continue;
					}
					// page is full
					break;
				}
				if (rowIndex >= this.rowsPerPage) {
					break entries;
				}
			}
			if (firstRowOfLink >= 0) {
				if (this.links[this.cursorRow] == null) {
					graphics.setColor(0);
					graphics.drawRect(this.areaX + 1, 2 + this.areaY + firstRowOfLink * this.lineHeight, this.areaWidth - 3, (lastRowOfLink - firstRowOfLink + 1) * this.lineHeight);
				} else {
					graphics.setColor(0);
					if (lastRowOfLink < firstRowOfLink) {
						lastRowOfLink = firstRowOfLink + this.lines[this.cursorRow].length;
					}
					graphics.drawRect(this.areaX, 2 + this.areaY + firstRowOfLink * this.lineHeight - 2, this.areaWidth - 1, (lastRowOfLink - firstRowOfLink + 1) * this.lineHeight + 2);
					graphics.setColor(16777215);
					graphics.drawRect(this.areaX + 1, 2 + this.areaY + firstRowOfLink * this.lineHeight - 1, this.areaWidth - 3, (lastRowOfLink - firstRowOfLink + 1) * this.lineHeight);
				}
			}
		}
		if (this.state == MODE_LOADING) {
			graphics.setColor(0);
			graphics.fillRect(this.areaX, this.areaY + this.areaHeight - this.lineHeight - 4, this.areaWidth, this.lineHeight + 4);
			graphics.setColor(0xffff00);
			graphics.drawString("\u52a0\u8f7d\u4e2d...", this.areaX + 10, this.areaY + this.areaHeight - this.lineHeight - 2, 0);
		}
		graphics.setClip(this.areaX, this.areaY - 18, this.areaWidth, this.areaHeight + 36);
		BaseCanvas.drawRegion(graphics, this.barImage, 0, 0, 118, 18, 0, this.areaX, this.areaY - 18);
		for (int tile = 0; tile < (this.areaWidth - 118) / 40 + 1; tile++) {
			BaseCanvas.drawRegion(graphics, this.barImage, 118, 0, 40, 18, 0, this.areaX + 118 + tile * 40, this.areaY - 18);
		}
		BaseCanvas.drawRegion(graphics, this.barImage, 158, 0, 50, 18, 0, this.areaX + this.areaWidth - 50, this.areaY - 18);
		BaseCanvas.drawRegion(graphics, this.barImage, 208, 0, 27, 18, 0, this.areaX, this.areaY + this.areaHeight);
		for (int tile = 0; tile < (this.areaWidth - 27) / 40 + 1; tile++) {
			BaseCanvas.drawRegion(graphics, this.barImage, 236, 0, 40, 18, 0, this.areaX + 27 + tile * 40, this.areaY + this.areaHeight);
		}
		BaseCanvas.drawRegion(graphics, this.barImage, 279, 0, 27, 18, 0, this.areaX + this.areaWidth - 27, this.areaY + this.areaHeight);
		if (this.menuVisible) {
			int menuHeight = (font.getHeight() + 4) * 7;
			int menuWidth = font.charWidth('\u5bbd') * 6;
			graphics.setColor(0);
			graphics.drawRect(this.areaX + this.areaWidth - menuWidth, this.areaY + this.areaHeight - menuHeight, menuWidth - 1, menuHeight - 1);
			graphics.drawRect(this.areaX + this.areaWidth - menuWidth - 1, this.areaY + this.areaHeight - menuHeight - 1, menuWidth + 1, menuHeight + 1);
			graphics.setColor(0xffffff);
			graphics.fillRect(this.areaX + this.areaWidth - menuWidth + 1, this.areaY + this.areaHeight - menuHeight + 1, menuWidth - 2, menuHeight - 2);
			graphics.setColor(0);
			for (int m = 0; m < 7; m++) {
				if (this.selectedMenu == m) {
					graphics.setColor(14366010);
					graphics.fillRect(this.areaX + this.areaWidth - menuWidth + 2, this.areaY + this.areaHeight - menuHeight + m * (font.getHeight() + 4) + 1, menuWidth - 4,
							font.getHeight() + 2);
				}
				graphics.setColor(0);
				graphics.drawString(HELP_LABELS[m], this.areaX + this.areaWidth - menuWidth + 5, this.areaY + this.areaHeight - menuHeight + m * (font.getHeight() + 4) + 2, 0);
			}
		}
		if (this.state == MODE_EMOJI) {
			graphics.setColor(0);
			graphics.fillRect(this.areaX, this.areaY + this.areaHeight - 80 - 4 - this.fontHeight - 4, this.areaWidth, 44);
			graphics.setColor(0xffffff);
			graphics.fillRect(this.areaX + 2, this.areaY + this.areaHeight - 80 - 2 - this.fontHeight - 4, this.areaWidth - 4, 44);
			graphics.setColor(0);
			graphics.drawString("\u9009\u62e9\u8868\u60c5\uff1a", this.areaX + 5, this.areaY + this.areaHeight - 80 - 4 - this.fontHeight - 2, 0);
			graphics.setColor(0);
			graphics.fillRect(this.areaX, this.areaY + this.areaHeight - 80 - 4, this.areaWidth, 84);
			graphics.setColor(0xffffff);
			graphics.fillRect(this.areaX + 2, this.areaY + this.areaHeight - 80 - 2, this.areaWidth - 4, 84);
			BaseCanvas.drawRegion(graphics, this.emoImage, 0, 0, 100, 20, 0, this.areaX + (this.areaWidth - 100) / 2, this.areaY + this.areaHeight - 80);
			BaseCanvas.drawRegion(graphics, this.emoImage, 100, 0, 100, 20, 0, this.areaX + (this.areaWidth - 100) / 2, this.areaY + this.areaHeight - 60);
			BaseCanvas.drawRegion(graphics, this.emoImage, 200, 0, 100, 20, 0, this.areaX + (this.areaWidth - 100) / 2, this.areaY + this.areaHeight - 40);
			BaseCanvas.drawRegion(graphics, this.emoImage, 300, 0, 100, 20, 0, this.areaX + (this.areaWidth - 100) / 2, this.areaY + this.areaHeight - 20);
			graphics.setColor(0);
			graphics.drawRect(this.areaX + (this.areaWidth - 100) / 2 + this.emoCol * 20 - 1, this.areaY + this.areaHeight - 80 + this.emoRow * 20 - 1, 20, 20);
		}
	}

	public void fetchPage(String rawUrl, boolean useCache) {
		if (this.resourcePack == null) {
			this.resourcePack = new PackedResource("/gnet.pak", true);
			this.barImage = this.resourcePack.createImage("/gbar.png");
			this.emoImage = this.resourcePack.createImage("/emo.png");
		}
		this.menuVisible = false;
		this.url = this.baseUrl + urlEncode(rawUrl);
		startLoad();
	}

	public void clearHistory() {
		for (int i = 0; i < 10; i++) {
			this.historyUrls[i] = null;
			this.historyPages[i] = null;
		}
		this.historyLast = 0;
		this.historyCount = 0;
	}

	public void reloadLastPage() {
		if (this.historyCount > 0) {
			this.historyCount--;
			this.url = this.historyUrls[this.historyCount];
			startLoad();
		}
	}

	public void resetBrowser() {
		clearHistory();
		this.pageImage = null;
		this.barImageUnused = null;
		this.barImage = null;
		this.emoImage = null;
		this.resourcePack = null;
		System.gc();
		this.state = MODE_IDLE;
	}

	public void startLoad() {
		this.state = MODE_NONE;
		new Thread(this).start();
	}

	public static String urlEncode(String text) {
		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < chars.length && chars[i] != 0; i++) {
			char ch = chars[i];
			if (ch < 128) {
				if (ch == ' ') {
					buffer.append("_");
				} else {
					buffer.append(chars[i]);
				}
			} else if (ch < 2048) {
				buffer.append("%").append(Integer.toHexString(ch >> 6 & 0x1f | 0xc0));
				buffer.append("%").append(Integer.toHexString(ch & 0x3f | 0x80));
			} else if (ch < 65536) {
				buffer.append("%").append(Integer.toHexString(ch >> 12 & 0xf | 0xe0));
				buffer.append("%").append(Integer.toHexString(ch >> 6 & 0x3f | 0x80));
				buffer.append("%").append(Integer.toHexString(ch & 0x3f | 0x80));
			} else if (ch < 2097152) {
				buffer.append("%").append(Integer.toHexString(ch >> 18 & 0x7 | 0xf8));
				buffer.append("%").append(Integer.toHexString(ch >> 12 & 0x3f | 0x80));
				buffer.append("%").append(Integer.toHexString(ch >> 6 & 0x3f | 0x80));
				buffer.append("%").append(Integer.toHexString(ch & 0x3f | 0x80));
			}
		}

		return buffer.toString();
	}

	// one download at a time: a load asked for while another runs waits for it
	public synchronized void run() {
		try {
			download(this.url);
		} catch (IOException ioe) {
		}
	}

	private void resetCursor() {
		this.cursorRow = 0;
		this.cursorOffset = 0;
	}

	public boolean isCached() {
		return this.hasCache;
	}

	public void handleKey(int key)
	{
		if (this.state == MODE_EMOJI) {
			if (key != 53 && key != 5 && key != 6) {
				if (key == 2 || key == 56) {
					this.emoRow++;
				}
				if (key == 1 || key == 50) {
					this.emoRow--;
				}
				if (key == 3 || key == 52) {
					this.emoCol--;
				}
				if (key == 4 || key == 54) {
					this.emoCol++;
				}
				if (this.emoCol >= 5) {
					this.emoCol = 0;
				}
				if (this.emoCol < 0) {
					this.emoCol = 4;
				}
				if (this.emoRow >= 4) {
					this.emoRow = 0;
				}
				if (this.emoRow < 0) {
					this.emoRow = 3;
				}
			} else {
				this.state = MODE_IDLE;
				MainMIDlet.display.setCurrent(this.inputBox);
				this.inputBox
						.insert(
								EMOJI_SYMBOLS
										.charAt(this.emoRow * 5 + this.emoCol)
										+ "", this.inputBox.getString().length());
			}
			return;
		}
		if (key == 7) {
			if (this.state == MODE_LOADING) {
				this.state = MODE_IDLE;
			} else {
				this.menuVisible = !this.menuVisible;
			}
		}
		if (!this.menuVisible) {
			if (key == 5 || key == 53 || key == 6) {
				followLink();
			}
			if (key == 2 || key == 56) {
				nextRow();
			}
			if (key == 1 || key == 50) {
				previousRow();
			}
			if (key == 3 || key == 52) {
				handleBackKey();
			}
			if (key == 4 || key == 54) {
				goForward();
			}
			if (key == 48) {
				resetBrowser();
			}
			if (key == 42) {
				reloadLastPage();
			}
			if (key == 35) {
				MainMIDlet.instance.openUrl("http://portal.example");
			}
		} else {
			if (key == 2 || key == 56) {
				this.selectedMenu++;
			}
			if (key == 1 || key == 50) {
				this.selectedMenu--;
			}
			if (this.selectedMenu < 0) {
				this.selectedMenu = 6;
			}
			if (this.selectedMenu > 6) {
				this.selectedMenu = 0;
			}
			if (key == 5 || key == 53) {
				this.menuVisible = false;
				switch (this.selectedMenu) {
				case 0:
					handleBackKey();
					break;
				case 1:
					goForward();
					break;
				case 2:
					previousRow();
					break;
				case 3:
					nextRow();
					break;
				case 4:
					reloadLastPage();
					break;
				case 5:
					MainMIDlet.instance.openUrl("http://portal.example");
					break;
				case 6:
					resetBrowser();
				}
			}
		}
	}

	public void onIdle() {
	}

	public void goBack() {
		int index = this.historyCount - 1;
		if (index > 0) {
			index--;
			this.historyCount--;
			parsePage(this.historyPages[index]);
			this.cursorRow = this.historyRows[index];
			this.cursorOffset = this.historyOffsets[index];
		}
	}

	public void parsePage(String page) {
		resetCursor();
		this.hasNavigation = true;
		int sep = page.indexOf("#");
		int count = Integer.parseInt(page.substring(0, sep));
		this.lines = new String[count][1];
		this.links = new String[count];
		for (int i = 0; i < count; i++) {
			page = page.substring(sep + 1, page.length());
			sep = page.indexOf("\u0007");
			String entry = page.substring(0, sep);
			this.lines[i] = GameScreen.wrapText(entry, this.areaWidth - 20);
			int linkPos = entry.indexOf("<link=");
			if (linkPos > 0) {
				this.links[i] = entry.substring(linkPos + 6, entry.length() - 1);
				this.lines[i] = GameScreen.wrapText(entry.substring(0, linkPos), this.areaWidth - 15);
				if (this.links[i].equals("5#")) {
					this.hasNavigation = false;
				}
			}
		}
	}

	private void onFetchDone(boolean success, boolean stillCached) {
		if (success) {
			String page = PackedResource.decodeUtf8(this.responseBytes, 0, this.dataLength);
			System.out.println(page);
			parsePage(page);
			if (this.hasNavigation) {
				if (this.historyCount <= 9) {
					this.historyUrls[this.historyCount] = this.url;
					this.historyPages[this.historyCount] = page;
					this.historyCount++;
					this.historyLast = this.historyCount - 1;
				} else {
					for (int i = 0; i < 9; i++) {
						this.historyUrls[i] = this.historyUrls[i + 1];
						this.historyPages[i] = this.historyPages[i + 1];
					}
					this.historyUrls[this.historyCount - 1] = this.url;
					this.historyPages[this.historyCount - 1] = page;
				}
			}
		} else {
			this.errorCount++;
			if (this.errorCount == 1) {
				this.lines = new String[2][1];
				this.links = new String[2];
				this.lines[0][0] = "\u6b63\u5728\u52a0\u8f7d...";
				this.lines[1][0] = "[\u8fd4\u56de\u6e38\u620f]";
				this.links[1] = "9#";
				this.cursorRow = 0;
				this.cursorOffset = 0;
				startLoad();
			} else {
				this.lines = new String[3][1];
				this.links = new String[3];
				this.lines[0][0] = "\u52a0\u8f7d\u5931\u8d25\uff01";
				this.lines[1][0] = "[\u91cd\u65b0\u52a0\u8f7d]";
				this.lines[2][0] = "[\u8fd4\u56de\u6e38\u620f]";
				this.links[1] = "0#";
				this.links[2] = "9#";
				this.cursorRow = 1;
				this.cursorOffset = 0;
			}
		}
		this.state = MODE_TEXT;
	}

	private void download(String url) throws IOException {
		HttpConnection connection = null;
		InputStream inputStream = null;
		if (this.responseBytes != null) {
			this.savedRow = this.cursorRow;
			this.savedOffset = this.cursorOffset;
			this.savedLength = this.dataLength;
			this.cachedBody = new byte[this.responseBytes.length];
			System.arraycopy(this.responseBytes, 0, this.cachedBody, 0, this.cachedBody.length);
			this.hasCache = true;
		}
		this.state = MODE_LOADING;
		String requestUrl;
		if (url.indexOf("?") > 0) {
			requestUrl = url + "&fid=" + this.fid + "&spid=" + spid + "&uid=" + GameScreen.player.userId;
		} else {
			requestUrl = url + "?fid=" + this.fid + "&spid=" + spid + "&uid=" + GameScreen.player.userId;
		}
		System.out.println(requestUrl);
		try {
			// "sms" addresses are served by XConnection, everything else by Connector
			XConnection smsConnection = new XConnection();
			Connection opened;
			if (requestUrl.startsWith("sms")) {
				opened = smsConnection;
			} else {
				XConnection innerSmsConnection = new XConnection();
				if (requestUrl.startsWith("sms")) {
					opened = innerSmsConnection;
				} else {
					opened = Connector.open(requestUrl, Connector.READ_WRITE);
				}
			}
			connection = (HttpConnection) opened;
			connection.setRequestProperty("Connection", "Close");
			connection.setRequestProperty("X-Online-Host", "portal.example:88");
			inputStream = connection.openInputStream();
			int length = (int) connection.getLength();
			int capacity;
			if (length == -1) {
				capacity = 1024;
			} else {
				capacity = length;
			}
			this.responseBytes = new byte[capacity];
			int pos = 0;
			int data = 0;
			this.dataLength = 0;
			while ((data = inputStream.read()) != -1) {
				if (connection.getResponseCode() != 200) {
					inputStream.close();
					if (connection != null)
						connection.close();
					this.responseBytes = null;
					System.gc();
					onFetchDone(false, true);
					return;
				}
				this.dataLength++;
				this.responseBytes[pos] = (byte) data;
				pos++;
				if (pos >= capacity) {
					if (length != -1) {
						break;
					}
					// no length given: the page runs to the end of the stream
					byte[] grown = new byte[capacity *= 2];
					System.arraycopy(this.responseBytes, 0, grown, 0, pos);
					this.responseBytes = grown;
				}
			}
			onFetchDone(true, true);
		} catch (Exception e) {
			onFetchDone(false, true);
			e.printStackTrace();
		} finally {
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();
			System.gc();
		}
	}
}
