/*
 * Lays out and draws a grid menu of text items, icons or both, tracks the selected cell and the
 * scroll position, and turns key presses into selection moves. Each constructor sizes the cells
 * and computes the row count through setup, and the text constructors also reset the selection and
 * make the menu the single static current menu. paint draws only while the menu is visible and
 * highlights the selection only on the current menu. handleKey moves the selection and forwards
 * select and edge presses to the game screen's handleCommand. Several layouts change with the
 * game's screen state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {  
  public String items[];
  
  public String hints[];
  
  public Image icons[];
  
  public int menuX;
  
  public int menuY;
  
  public int visibleRows;

  public int columns;

  public int cellWidth;

  public int cellHeight;

  /**
   * Index of the selected cell, counted row by row as row * columns + col; it is -1 until reset,
   * and it can point at an empty slot in a short last row.
   */
  int selected;

  /**
   * First grid row drawn; paint shows rows topRow through topRow + visibleRows - 1.
   */
  int topRow;

  /**
   * Rows needed for itemCount cells, rounded up by setup.
   */
  int rowCount;

  /**
   * While false, handleKey ignores every key.
   */
  public boolean enabled;

  // 菜单的背景是否绘制
  public boolean showBackground;

  public String[] titleLines;

  /**
   * While true, updateScroll slides the rows upward and paint clips drawing to the menu's inner
   * box.
   */
  public boolean scrolling;

  /**
   * Pixels subtracted from each cell's y during a scroll step; it returns to 0 once it reaches
   * cellHeight.
   */
  int scrollOffset;

  int scrollPos;

  public int itemCount;

  int animTick; // 动画计时，用于闪烁光标动画

  /**
   * The one menu that gets the selection highlight; activate replaces it, so only the menu
   * activated last reports isActive.
   */
  static Menu current;

  public byte alignment;

  public static final byte ALIGN_CENTER = 1; // 此菜单居中

  public static final byte ALIGN_LEFT = 0; // 此菜单左对齐

  /**
   * paint draws nothing while this is false.
   */
  boolean visible;

  /**
   * When true, horizontal moves past a row edge stay put and report -1 or -2 to the game, and
   * vertical moves stop at the first and last rows; when false, they jump to the other end.
   */
  boolean wrap;

  /**
   * Pixels trimmed from each icon panel's width and height.
   */
  int inset;

  /**
   * Optional per-row cell rectangles set by setCellBounds; when present, icons are placed by these
   * arrays, indexed by row, instead of by the computed grid.
   */
  int[] cellX;

  int[] cellY;

  int[] cellW;

  int[] cellH;

  boolean pulsing; // 选中状态发出光效

  /**
   * When true, paint re-centres the menu horizontally on every frame.
   */
  boolean autoCenter;

  public byte[] cellColorIndex; // 菜单项图标角标的颜色，参考 colorOf

  public String[][] wrappedLines; // 菜单项文本按分隔符折行显示

  int wrappedHeight; // 自动折行的菜单，高度可能不一样；因为每个菜单项的字符串行数可能不一样

  /**
   * Bottom-right corner and index of the selected cell, recorded in the draw loop in states 16, 24
   * and 28; the image is drawn there after the loop only in states 24 and 28.
   */
  int overlayX;

  int overlayY;

  int overlayIndex;

  /**
   * Text menu whose cell width is the widest item or title plus 5 plus paddingW. setup must run
   * first, because it sets the default 35 px width that this replaces, and the title is wrapped
   * only after that because getWidth depends on cellWidth. A non-null items needs at least one
   * entry, and columns must be non-zero because setup divides by it.
   */
  public Menu(String title, String[] items, int menuX, int menuY,
      int visibleRows, int columns, int paddingW) {
    this.selected = -1;
    this.enabled = true;
    this.showBackground = true;
    this.titleLines = null;
    this.inset = 2;
    this.autoCenter = true;
    this.items = items;
    int stringsLength;
    int strWidth = 0;
    if (this.items == null) {
      stringsLength = 0;
    } else {
      stringsLength = this.items.length;
    }
    if (items != null) {
      strWidth = ScreenInfo.font.stringWidth(items[0]);
      for (int i = 1; i < items.length; i++) {
        if (ScreenInfo.font.stringWidth(items[i]) > strWidth) {
          strWidth = ScreenInfo.font.stringWidth(items[i]);
        }
      }
      if (title != null && strWidth < ScreenInfo.font.stringWidth(title)) {
        strWidth = ScreenInfo.font.stringWidth(title);
      }
      strWidth += 5;
    }
    setup(stringsLength, menuX, menuY, visibleRows, columns);
    this.cellWidth = strWidth + paddingW;
    if (title != null) {
      this.titleLines = GameScreen.wrapText(title, getWidth());
    }
    reset();
    activate();
  }

  /**
   * Like the text constructor, but each item is split at delimiter into display lines; the width
   * is still measured on the unsplit strings, and the title does not widen the cells.
   */
  public Menu(String title, String[] items, char delimiter, int menuX,
      int menuY, int visibleRows, int columns, int paddingW) {
    this.selected = -1;
    this.enabled = true;
    this.showBackground = true;
    this.titleLines = null;
    this.inset = 2;
    this.autoCenter = true;
    this.items = items;
    int stringsLength;
    if (this.items == null) {
      stringsLength = 0;
    } else {
      stringsLength = this.items.length;
    }
    if (items != null) {
      this.wrappedLines = new String[items.length][];
      wrappedHeight = 0;
      for (int i = 0; i < items.length; i++) {
        this.wrappedLines[i] = GameScreen.splitString(items[i], delimiter);
        // Keeps the extra height of the tallest item beyond its first line, so an item split into
        // 3 lines with a 12 px font gives 24.
        if (this.wrappedLines[i].length * ScreenInfo.font.getHeight() > wrappedHeight) {
          wrappedHeight = (this.wrappedLines[i].length - 1)
              * ScreenInfo.font.getHeight();
        }
      }
    }
    int strWidth = 0;
    if (items != null) {
      strWidth = ScreenInfo.font.stringWidth(items[0]);
      for (int i = 1; i < items.length; i++) {
        if (ScreenInfo.font.stringWidth(items[i]) > strWidth) {
          strWidth = ScreenInfo.font.stringWidth(items[i]);
        }
      }
      strWidth += 5;
    }
    setup(stringsLength, menuX, menuY, visibleRows, columns);
    this.cellWidth = strWidth + paddingW;
    if (title != null) {
      this.titleLines = GameScreen.wrapText(title, getWidth());
    }
    reset();
    activate();
  }

  /**
   * Icon grid with the default 35 by 20 cells; it neither resets nor activates, so selected stays
   * -1 and the menu is not current until activate is called.
   */
  public Menu(Image[] icons, int menuX, int menuY, int visibleRows, int columns) {
    this.selected = -1;
    this.enabled = true;
    this.showBackground = true;
    this.titleLines = null;
    this.inset = 2;
    this.autoCenter = true;
    this.icons = icons;
    setup(this.icons.length, menuX, menuY, visibleRows, columns);
  }

  /**
   * Uses getWidth, so the 8 px frame allowance is part of the centring.
   */
  public void centerX() {
    this.menuX = (ScreenInfo.screenWidth - getWidth()) / 2;
  }

  public void centerY() {
    this.menuY = (ScreenInfo.screenHeight - getHeight()) / 2;
  }

  public void setCellBounds(int[] x, int[] y, int[] width, int[] height) {
    this.cellX = x;
    this.cellY = y;
    this.cellW = width;
    this.cellH = height;
  }

  /**
   * Cells plus 8 px of frame; 2 columns of 40 px give 88.
   */
  public int getWidth() {
    return this.cellWidth * this.columns + 8;
  }

  /**
   * Rows plus 16 px per title line and 16 px of frame; 3 rows of 20 px with one title line give
   * 92.
   */
  public int getHeight() {
    int titleH = 0;
    if (titleLines != null) {
      titleH = 16 * titleLines.length;
    }
    return this.cellHeight * this.visibleRows + titleH + 16;
  }

  private void setup(int count, int x, int y, int visibleRows, int columns) {
    this.menuX = x;
    this.menuY = y;
    this.visibleRows = visibleRows;
    this.columns = columns;
    this.cellWidth = 35;
    this.cellHeight = 20;
    this.itemCount = count;
    // Rounds up: 7 items in 3 columns give 2 full rows, then one more row for the leftover item,
    // so 3.
    rowCount = this.itemCount / this.columns;
    if (rowCount * this.columns < this.itemCount) {
      rowCount++;
    }
  }

  public void reset() {
    this.topRow = 0;
    this.selected = 0;
  }

  /**
   * Makes this the shared current menu, which the previous current menu loses, and shows it.
   */
  public void activate() {
    current = this;
    setVisible(true);
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isActive() {
    return current == this;
  }

  /**
   * Maps a badge index to RGB: 1, 2 and 3 give distinct colours and anything else gives white,
   * which paint treats as no badge.
   */
  public int colorOf(int colorIndex) {
    int color;
    switch (colorIndex) {
      case 1:
        color = 0xFFFF;
        break;
      case 2:
        color = 0xFF0000;
        break;
      case 3:
        color = 0xFF00D8;
        break;
      default:
        color = 0xFFFFFF;
        break;
    }
    return color;
  }

  /**
   * cmd is 0 for a select press and -1 or -2 for edge presses from handleKey; handleCommand
   * receives this menu along with the command and index.
   */
  protected final void onItemAction(int cmd, int itemIndex) {
    MainMIDlet.game.handleCommand(this, cmd, itemIndex);
  }

  /**
   * Returns -1 for an empty menu, or when the selection lies past the last item, as it can in a
   * short last row.
   */
  public int getSelectedIndex() {
    if (this.itemCount > 0 && this.selected < this.itemCount) {
      return this.selected;
    }
    return -1;
  }

  /**
   * Draws the background, the title, then each visible cell's icon, text, highlight and hint, and
   * finally the overlay image. It ends by restoring a full-screen clip, which also undoes the clip
   * set while scrolling.
   */
  public void paint(Graphics g) {
    if (!visible) {
      return;
    }

    if (autoCenter) {
      this.centerX();
    }

    this.animTick += 70; // 数值越大越快

    // Keeps the tick bounded; % 255 below turns it into a yellow brightness ramp for the pulsing
    // highlight.
    if (this.animTick > 10000) {
      this.animTick = 0;
    }

    int lenTitle = 0;
    if (this.titleLines == null) {
      lenTitle = 0;
    } else {
      // Title lines are 16 px apart plus 2 px of spacing, and every cell and text y below is
      // shifted by this amount.
      lenTitle = this.titleLines.length * 16 + 2;
    }

    if (this.showBackground) {
      int plus = 8;
      // A menu with no rows, no columns or no items gets a background 2 px shorter.
      if (this.visibleRows == 0 || this.columns == 0 || this.items == null) {
        plus = 6;
      }
      
      MainMIDlet.game.drawPanel(g, MainMIDlet.game.borderImages, 0x900000,
          this.menuX - 1, this.menuY - 1, this.cellWidth * this.columns + 14,
          this.cellHeight * this.visibleRows + plus + lenTitle + 8, false, false);
    }

    if (this.titleLines != null) {
      for (int i = 0, len = this.titleLines.length; i < len; i++) {
        MainMIDlet.game.drawOutlinedText(g, this.titleLines[i], this.menuX + 8,
            this.menuY + i * 16 + 5, 0, 0xFFFF00);
      }
    }
    if (this.scrolling) {
      g.setClip(this.menuX + 3, this.menuY + 3, this.getWidth() - 6,
          this.getHeight() - 6);
    }
    int col = 0;
    int cellIndex = 0;
    // Rows past rowCount are still visited; the index checks against icons and items skip their
    // empty cells.
    for (int row = this.topRow; row < this.topRow + this.visibleRows; ++row) {
      for (col = 0; col < this.columns; ++col) {
        int cellx = this.menuX + this.cellWidth * col;
        int celly;
        // In state 104 every row is drawn on one fixed line four fifths of the way down the
        // screen, and the game's baseY is set just below it.
        if (GameScreen.screenState == 104) {
          celly = ScreenInfo.screenHeight * 4 / 5 + 5;
          MainMIDlet.game.baseY = celly + 10;
        } else {
          celly = this.menuY + this.cellHeight * (row - this.topRow);
        }
        cellIndex = row * this.columns + col;
        // Stays -1 without cellColorIndex, so the color > 0 test below skips the badge.
        int color = -1;
        if (this.icons != null && cellIndex < this.icons.length) {
          if (this.cellColorIndex != null) {
            color = colorOf(this.cellColorIndex[cellIndex]);
          }
          if (this.cellX == null) {
            if (GameScreen.screenState != 104) {
              MainMIDlet.game.drawPanel(g, MainMIDlet.game.frameImages, 0xFFFFFFFF, cellx + 7, celly + lenTitle
                  - this.scrollOffset + 8, this.cellWidth - this.inset,
                  this.cellHeight - this.inset, false, false);
            }
            if (this.icons[cellIndex] != null) {
              // Centres the icon in the cell plus a 7 px frame offset; a 20 px icon in a 35 px
              // cell starts 14 px right of cellx.
              MainMIDlet.game.drawImageAt(g, this.icons[cellIndex],
                  cellx
                      + (this.cellWidth - this.icons[cellIndex].getWidth() - 1)
                      / 2 + 7,
                  celly + lenTitle - this.scrollOffset
                      + (this.cellHeight - this.icons[cellIndex].getHeight() - 1)
                      / 2 + 8);
              g.setColor(color);
              if (color > 0 && color != 0xFFFFFF) {
                g.fillRect(cellx
                    + 8
                    + (this.cellWidth - this.icons[cellIndex].getWidth() - 1) / 2,
                    celly + lenTitle
                        - this.scrollOffset
                        + 10
                        + (this.cellHeight - this.icons[cellIndex].getHeight() - 1)
                        / 2, 5, 5);
              }
            }
            // The highlight appears only on the current menu, even if another visible menu has the
            // same selected index.
            if (this.selected == cellIndex && current == this) {
              if (this.pulsing) {
                g.setColor(this.animTick % 255, this.animTick % 255, 0);
              } else {
                g.setColor(0xFFFF00);
              }
              if (GameScreen.screenState != 104) {
                g.drawRoundRect(cellx + 6, celly + lenTitle
                    - this.scrollOffset + 7, this.cellWidth - 1,
                    this.cellHeight - 1, 3, 3);
              }
              // 记下选中格的位置，供循环结束后绘制叠加图
              switch (GameScreen.screenState) {
                case 16:
                case 24:
                case 28:
                  overlayIndex = cellIndex;
                  overlayX = cellx + this.cellWidth;
                  overlayY = celly + lenTitle - this.scrollOffset
                      + this.cellHeight;
                  if (GameScreen.screenState == 28) {
                    MainMIDlet.game.drawPanel(g, MainMIDlet.game.borderImages, 0xFFFFFFFF, cellx + 6, celly + lenTitle
                        - this.scrollOffset + 7, this.cellWidth - 1,
                        this.cellHeight - 1, false, false);
                  }
                  break;
              }
            }
          } else {
            // Positions come from the row's entry in cellX, cellY, cellW and cellH, so every
            // column of a row shares one rectangle.
            if (this.icons[cellIndex] != null) {
              MainMIDlet.game.drawImageAt(
                  g,
                  this.icons[cellIndex],
                  this.cellX[row]
                      + (this.cellW[row] - this.icons[cellIndex].getWidth() - 1)
                      / 2 + 1,
                  this.cellY[row] + (this.cellH[row] - this.icons[cellIndex].getHeight())
                      / 2 + 1);

              g.setColor(color);
              if (color > 0 && color != 0xFFFFFF) {
                g.fillRect(
                    this.cellX[row]
                        + (this.cellW[row] - this.icons[cellIndex].getWidth() - 1)
                        / 2 + 4,
                    this.cellY[row] + (this.cellH[row] - this.icons[cellIndex].getHeight())
                        / 2 + 6, 5, 5);
              }
            }
            if (this.selected == cellIndex && current == this) {
              if (this.pulsing) {
                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                g.drawRoundRect(this.cellX[row] - 1, this.cellY[row],
                    this.cellW[row] + 2, this.cellH[row] + 2, 3, 3);
              } else {
                g.setColor(0xFFFF00);
                g.drawRoundRect(this.cellX[row], this.cellY[row] + 1,
                    this.cellW[row], this.cellH[row], 3, 3);
              }
            }
          }
        }
        if (this.items != null) {
          int textOffset = 0;
          g.setColor(0xFFFFFF); // 每次设置字体默认为白色显示
          // Centres the text across the whole menu width less 5 px; a 60 px string in two 50 px
          // columns gets 15.
          if (this.alignment == ALIGN_CENTER && cellIndex < this.items.length) {
            textOffset = (this.cellWidth * this.columns - ScreenInfo.font.stringWidth(this.items[cellIndex])) / 2 - 5;
          }
          if (cellIndex < this.items.length) {
            switch (GameScreen.screenState) {
              case 104:
                // Only the selected item's text is shown in state 104.
                if (this.selected == cellIndex) {
                  g.drawString(this.items[cellIndex], cellx + textOffset + 8,
                      celly + 6, 20);
                }
                break;
              default:
                // 自动折行显示
                if (this.wrappedLines != null) {
                  for (int k = 0; k < this.wrappedLines[cellIndex].length; k++) {
                    g.drawString(this.wrappedLines[cellIndex][k], cellx
                        + textOffset + 8, celly + lenTitle - this.scrollOffset + 10 + k
                        * ScreenInfo.font.getHeight(), 20);
                  }
                } else {
                  // States 17 and 28 draw unselected text in black.
                  switch (GameScreen.screenState) {
                    case 17:
                    case 28:
                      g.setColor(0);
                      break;
                  }
                  if (this.titleLines != null) {
                    // cellx is changed in place, so the selected text and the hint for this cell
                    // also shift 10 px right.
                    cellx += 10;
                  }
                  g.drawString(this.items[cellIndex], cellx + textOffset + 8,
                      celly + lenTitle - this.scrollOffset + 10, 20);
                }
            }
          }
          // Redraws the selected item over its plain text in outlined yellow; states 14 and 104
          // skip this.
          if (this.selected == cellIndex) {
            if (this.alignment == ALIGN_CENTER && cellIndex < this.items.length) {
              textOffset = (this.cellWidth * this.columns - ScreenInfo.font.stringWidth(this.items[cellIndex])) / 2 - 5;
            }
            if (cellIndex < this.items.length
                && GameScreen.screenState != 14
                && GameScreen.screenState != 104) {
              switch (GameScreen.screenState) {
                // In state 38 a bar is drawn behind the selected item, one font line tall plus
                // wrappedHeight, so it covers every line of a split item.
                case 38: {
                  MainMIDlet.game.drawPanel(g, MainMIDlet.game.borderImages, 0x900000,
                      this.menuX - 1, celly + lenTitle - this.scrollOffset,
                      this.cellWidth * this.columns + 14,
                      ScreenInfo.font.getHeight() + this.wrappedHeight, false, false);
                  break;
                }
              }
              if (this.wrappedLines != null) {
                for (int k = 0; k < this.wrappedLines[cellIndex].length; k++) {
                  MainMIDlet.game.drawOutlinedText(g, this.wrappedLines[cellIndex][k],
                      cellx + textOffset + 8, celly + lenTitle - this.scrollOffset + 10
                          + k * ScreenInfo.font.getHeight(), 0, 0xFFFF00);
                }
              } else {
                MainMIDlet.game.drawOutlinedText(g, this.items[cellIndex], cellx
                    + textOffset + 8, celly + lenTitle - this.scrollOffset + 9, 0, 0xFFFF00);
              }
            }
          }
        }
        // The selected cell's hint is drawn 36 px above the cell's text, whether or not this menu
        // is current; hints needs an entry for every index that can be selected.
        if (this.selected == row * this.columns + col && this.hints != null) {
          MainMIDlet.game
              .drawOutlinedText(g, this.hints[row * this.columns + col], cellx,
                  celly + lenTitle - 16 - 10, 0, 0xFFFFFF);
        }
      }
    }
    // The overlay is drawn only while the selection still matches the index recorded in the loop.
    if (this.selected == this.overlayIndex && current == this) {
      switch (GameScreen.screenState) {
        case 24:
        case 28: {
          MainMIDlet.game.drawImageAt(g, MainMIDlet.game.h1Image, this.overlayX,
              this.overlayY);
          break;
        }
      }
    }
    g.setClip(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
  }

  /**
   * A select key on a valid selection is reported first as command 0, and the direction switch
   * still runs for the same key. 50, 52, 54 and 56 are Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM6 and
   * KEY_NUM8, each paired with another code for up, left, right and down.
   */
  public void handleKey(int key) {
    if (!this.enabled) {
      return;
    }
    if (MainMIDlet.game.isSpecialType(key) && this.getSelectedIndex() >= 0) {
      this.onItemAction(0, this.getSelectedIndex());
    }
    switch (key) {
      // Right steps to the next index, which may enter the next row or an empty slot of a short
      // last row.
      case 4:
      case 54: {
        if (this.columns <= 1) {
          break;
        }
        if (current == MainMIDlet.game.bagMenu) {
          if (this.selected < this.rowCount * this.columns - 1) {
            ++this.selected;
            // With wrap, a step from the last column into the next row's first column is undone
            // and reported as -2: with 3 columns, selected 2 becomes 3, and since 3 % 3 is 0 it
            // goes back to 2.
            if (this.wrap && this.selected % this.columns == 0) {
              --this.selected;
              this.onItemAction(-2, 0);
            }
            break;
          }
          // From the last slot without wrap, the selection and the scroll return to the start.
          if (!this.wrap) {
            this.selected = 0;
            this.topRow = 0;
            break;
          }
        } else {
          if (this.selected < this.rowCount * this.columns - 1) {
            ++this.selected;
            if (this.wrap && this.selected % this.columns == 0) {
              --this.selected;
              this.onItemAction(-2, 0);
            }
            break;
          }
          if (!this.wrap) {
            this.selected = 0;
            this.topRow = 0;
            break;
          }
          break;
        }
        break;
      }
      case 3:
      case 52: {
        if (this.columns <= 1) {
          break;
        }
        // Left on the first cell with wrap only reports -1, and the selection stays at 0.
        if (this.selected == 0 && this.wrap) {
          this.onItemAction(-1, 0);
        }
        if (this.selected >= 1) {
          --this.selected;
          // A step from a first column into the previous row's last column is undone and reported
          // as -1.
          if (this.wrap && this.selected % this.columns == this.columns - 1) {
            ++this.selected;
            this.onItemAction(-1, 0);
            break;
          }
          break;
        }
        if (!this.wrap) {
          this.selected = this.itemCount - 1;
          // Jumps to the last item and scrolls so the last page is shown; 0 when every row fits.
          this.topRow = Math.max(0, this.rowCount - this.visibleRows);
          break;
        }
        break;
      }
      case 1:
      case 50: {
        if (this.rowCount <= 1) {
          break;
        }
        // Scrolls up one row before moving while the selection is in the top half of the window:
        // with visibleRows 4 and topRow 2, a selection in row 3 gives 3 - 2 = 1, which is at most
        // 2, so topRow becomes 1.
        if (this.topRow > 0
            && this.selected / this.columns - this.topRow <= this.visibleRows / 2) {
          --this.topRow;
        }
        if (this.selected >= this.columns) {
          this.selected -= this.columns;
          break;
        }
        if (this.wrap) {
          break;
        }
        // Wraps to the first item of the last row, and scrolls so that row is shown.
        this.selected = (this.rowCount - 1) * this.columns;
        if (this.visibleRows > this.rowCount) {
          this.topRow = 0;
          break;
        }
        this.topRow = this.rowCount - this.visibleRows;
        break;
      }
      case 2:
      case 56: {
        if (this.rowCount <= 1) {
          break;
        }
        // Scrolls down one row while rows remain below the window and the selection is in its
        // lower half.
        if (this.rowCount - this.topRow > this.visibleRows
            && this.selected / this.columns - this.topRow >= this.visibleRows / 2) {
          ++this.topRow;
        }
        if (current == MainMIDlet.game.bagMenu) {
          if (this.selected < (this.rowCount - 1) * this.columns) {
            final int n = this.selected + this.columns;
            if (n < this.rowCount * this.columns) {
              this.selected += this.columns;
              break;
            }
          }
          if (!this.wrap) {
            this.selected = 0;
            this.topRow = 0;
            break;
          }
          break;
        }
        // Down from the last row jumps to the first cell without wrap, and stays put with it.
        if (this.selected < (this.rowCount - 1) * this.columns) {
          this.selected += this.columns;
          break;
        }
        if (this.wrap) {
          break;
        }
        this.selected = 0;
        this.topRow = 0;
        break;
      }
    }
  }

  /**
   * Advances the scroll 6 px per call while rows remain below the window; with 20 px cells it
   * takes 4 calls (6, 12, 18, 24) to move topRow by one. Scrolling switches itself off once the
   * last page is reached.
   */
  public void updateScroll() {
    if (this.scrolling && this.topRow < this.rowCount - this.visibleRows) {
      this.scrollOffset += 6;
      if (this.scrollOffset >= this.cellHeight) {
        this.scrollOffset = 0;
        ++this.topRow;
        this.scrollPos = 0;
      }
    }
    if (this.topRow >= this.rowCount - this.visibleRows) {
      this.scrolling = false;
    }
  }

  /**
   * With icons cleared, paint draws no icons, badges or icon highlights.
   */
  public void clearIcons() {
    this.icons = null;
  }
}
