/*
 * Runs a column-matching tile game on a MIDP canvas, along with its menus, info pages, level
 * select, name entry and score list, all driven by the byte field state. Key presses arrive on the
 * UI thread. Each one either switches state directly, usually followed by initState to rebuild the
 * off-screen screenImage, or leaves a command for the worker thread that run provides. During play
 * that thread moves the cursor, reveals and pushes new rows into board from the bottom, applies
 * removals and requests repaints, while paint only composes prepared images for the current state.
 * Sprite sets are loaded into sprites, tiles, digits and cursorSprites as each state needs them,
 * so many drawing steps depend on which set the step before left in sprites.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.app.MainMidlet;

public final class GameScreen
  extends BaseCanvas
  implements Runnable {
  // per level: thresholds out of 50 for marked, special (21..25) and locked tiles in a new row
  private final byte[][] spawnThresholds = new byte[][]{{50, 50, 50, 50, 50, 50, 50}, {40, 46, 50, 50, 50, 50, 50}, {42, 46, 49, 50, 50, 50, 50}, {44, 46, 48, 50, 50, 50, 50}, {46, 46, 47, 50, 50, 50, 50}, {38, 46, 48, 48, 50, 50, 45}, {40, 47, 46, 48, 50, 50, 45}, {42, 48, 44, 47, 50, 50, 45}, {44, 48, 42, 47, 50, 45, 45}, {46, 46, 40, 46, 50, 48, 45}, {34, 46, 46, 46, 48, 45, 44}, {36, 47, 44, 46, 48, 50, 44}, {38, 46, 42, 47, 47, 45, 44}, {40, 45, 40, 47, 47, 50, 44}, {42, 45, 40, 47, 46, 45, 44}, {30, 42, 42, 46, 46, 45, 43}, {34, 44, 40, 46, 46, 50, 42}, {38, 46, 38, 47, 47, 45, 41}, {42, 46, 36, 47, 47, 50, 40}, {45, 45, 35, 45, 48, 45, 38}, {30, 40, 44, 46, 45, 45, 42}, {32, 44, 40, 46, 45, 50, 42}, {34, 48, 36, 46, 46, 45, 40}, {36, 49, 35, 45, 46, 50, 42}, {38, 45, 35, 45, 45, 45, 35}};
  // sine in 7.5 degree steps, scaled by 10000
  private final int[] sineTable;
  // per level: colors, speed step, rows, row delay, start rows, minimum row delay
  private final byte[][] levelParams;
  /**
   * State codes used here: 0 splash, 5 main menu, 50 play, 55 bonus fill after the last row of a
   * level, 60 level finished, 65 level select, 70 settings, 80 info menu, 85, 87 and 88 info
   * pages, 100 game over, 110 name entry and 120 score list.
   */
  private byte state = 0;
  /**
   * Cells are indexed [row][column], with row 0 drawn at the bottom and row 11 at the top. Values:
   * 0 empty, 1..10 plain tile of that color, 11..20 marked tile of color value-10, 21..25 special
   * tiles, 30..39 locked tile of color value-30, and 50 only while clearConnected is
   * flood-filling.
   */
  private byte[][] board = new byte[12][10];
  /**
   * Row waiting to enter at the bottom, in the same encoding as board; the strip shows it one cell
   * per rowProgress step before it is pushed in.
   */
  private byte[] nextRow = new byte[10];
  private byte tileSize;
  /**
   * Held input for the worker thread. In play, 1 and -1 step the cursor row index down or up, -2
   * and 2 step the column, 5 selects, -5 opens the quit prompt, 3 pushes a row at once and -3
   * pauses. In level select, -1 and 1 raise or lower the level. In name entry, 0..9 are digit keys
   * and -1 means idle.
   */
  private byte command = 0;
  /**
   * Cursor as {row, column} in board, starting at row 0, column 4; startLevel does not reset it,
   * so it keeps its cell from one level to the next.
   */
  private byte[] cursor = {0, 4};
  /**
   * Counts reveal steps of the waiting row: steps 1..10 show nextRow cells left to right, and the
   * step after 10 pushes the row and sets it back to 0.
   */
  private byte rowProgress;
  /**
   * Worker ticks of about 10 ms between reveal steps. It starts at the level's value, shrinks by
   * one each time speedCounter runs out until it reaches the level minimum, and becomes 100 once
   * the last counted row has entered.
   */
  private byte rowDelay;
  /**
   * Rows left until rowDelay shrinks again, reloaded from the level's speed step. A step of 2
   * counts 1, 0, -1, so the delay shortens every third row; a step of 0 shortens it every row.
   */
  private byte speedCounter;
  private byte boardX, boardY;
  private byte gridX, gridY;
  private byte nextRowX;
  private byte hudX, hudY;
  private byte sideHudX, sideHudY;
  private byte hudRowHeight;
  private byte level;
  private byte colorCount;
  private byte mainMenuIndex = 0;
  private byte settingsIndex = 0;
  private byte infoIndex = 0;
  private byte page = 0;
  private byte hudPadding;
  private int boardWidth, boardHeight;
  private int fieldWidth, fieldHeight;
  private int fieldX, fieldY;
  private int[][] stars;
  private int levelBoxX, scoreBoxX, rowsBoxX;
  private int levelBoxWidth, scoreBoxWidth, rowsBoxWidth;
  private int score;
  /**
   * Rows still to push in this level; the push that would take it below zero wins the level
   * instead.
   */
  private int rowsLeft;
  private int menuTop, menuHeight, menuWidth, menuItemHeight;
  /**
   * Handle returned by startAnimation for the cursor sprite; every cursor step moves it with
   * updatePosition by one tile.
   */
  private int cursorAnimation;
  private int nextRowY;
  private int menuLineHeight;
  private int hudTop;
  private int scoreBoxY;
  /**
   * Set by the worker thread every ninth tick so that the next paint advances the stars exactly
   * once.
   */
  private boolean starsDue = false;
  /**
   * Set whenever score or rows left change; paint redraws the number boxes before drawing hudImage
   * and clears it.
   */
  private boolean hudDirty;
  private boolean needsRepaint = false;
  /**
   * Set by special tile 25; the worker thread adds 1000 ticks to the reveal countdown already
   * running and clears the flag.
   */
  private boolean timeBonus = false;
  private boolean paused = false;
  private boolean quitPrompt = false;
  private boolean hasMorePages = false;
  /**
   * Answer highlighted in the quit prompt: false resumes play, true frees the level and returns to
   * the main menu.
   */
  private boolean quitConfirmed = false;
  /**
   * Border thickness read from the 'bk' frames on the first drawBorder call; each value stays
   * fixed once it is non-zero.
   */
  private byte frameTop = 0, frameLeft = 0, frameRight = 0, frameBottom = 0;
  /**
   * 1 puts level and rows in sideHudImage next to a score-only hudImage, 0 puts all three boxes in
   * one row, and 5 stacks level and rows above a full-width score box.
   */
  private byte hudLayout;
  private byte cheatIndex = 0;
  /**
   * Action sequence checked key by key while the score list is shown; matching all five raises
   * saved progress by five levels, capped at index 24.
   */
  private final byte[] cheatKeys = {21, 12, 11, 10, 15};
  /**
   * Full-screen picture of the menu-type states, rebuilt by initState or drawBackground and
   * blitted by paint.
   */
  private Image screenImage = null;
  private Image boardImage = null;
  private Image menuMarker = null;
  private Image leftBorder;
  private Image rightBorder;
  private Image hudImage;
  private Image sideHudImage;
  private Image gridImage;
  private Image nextRowImage;
  private Graphics boardGraphics;
  private Graphics hudGraphics;
  private Graphics sideHudGraphics;
  private Random random = new Random();
  private SpriteFont tiles = null;
  private SpriteFont sprites = null;
  private SpriteFont digits = null;
  private SpriteFont cursorSprites = null;
  private AnimationPlayer animations = null;
  private FontSet font;
  private WrappedText text;

  public GameScreen() {
    this.sineTable = new int[]{0, 1305, 2588, 3826, 5000, 6087, 7071, 7933, 8660, 9238, 9659, 9914, 10000, 9914, 9659, 9238, 8660, 7933, 7071, 6087, 5000, 3826, 2588, 1305, 0, -1305, -2588, -3826, -5000, -6087, -7071, -7933, -8660, -9238, -9659, -9914, -10000, -9914, -9659, -9238, -8660, -7933, -7071, -6087, -5000, -3826, -2588, -1305};
    this.levelParams = new byte[][]{{3, 2, 20, 40, 3, 12}, {3, 1, 25, 40, 4, 12}, {3, 1, 25, 38, 4, 12}, {3, 1, 30, 35, 4, 12}, {3, 1, 35, 30, 5, 11}, {4, 2, 30, 35, 4, 11}, {4, 1, 40, 35, 5, 11}, {4, 1, 45, 33, 5, 11}, {4, 1, 50, 32, 5, 11}, {4, 1, 50, 30, 6, 10}, {5, 2, 40, 35, 5, 11}, {5, 1, 45, 33, 6, 11}, {5, 1, 55, 32, 6, 11}, {5, 1, 60, 31, 7, 10}, {5, 1, 60, 30, 7, 10}, {6, 1, 50, 35, 6, 10}, {6, 1, 55, 32, 7, 10}, {6, 1, 60, 30, 8, 9}, {6, 1, 70, 30, 9, 9}, {6, 0, 80, 30, 10, 8}, {6, 1, 20, 30, 10, 9}, {6, 1, 40, 30, 10, 8}, {6, 0, 60, 30, 10, 7}, {6, 0, 80, 30, 10, 7}, {6, 0, 100, 30, 10, 6}};
    if (!needsUpdate) onSizeChanged();
    needsUpdate = true;
  }

  /**
   * Any size change starts over at the splash, rebuilding its image at the new width and height.
   */
  public final void onSizeChanged() {
    this.state = 0;
    initState();
  }

  /**
   * Composes the screen for the current state from prepared images. In play it layers the
   * background, the two border strips, the board, the HUD, the cursor and clear animations, and
   * the stars. The pause and quit overlays draw over a board image that drawBoard(false) has left
   * without tiles.
   */
  public final void paint(Graphics g) {
    super.paint(g);
    if (this.state <= 5) {
      g.drawImage(this.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.state == 5) drawMenuMarkers(g, this.mainMenuIndex, this.width - this.menuWidth - 4 >> 1, this.menuTop + 1, this.menuWidth + 4, this.menuItemHeight);
    } else if (this.state != 50 && this.state != 55) {
      if (this.state == 60) {
        // Two frames sit side by side with a 4 px gap, centred as a pair: the second x is the
        // first plus its width plus 4.
        this.sprites.drawFrameAnchored(g, 9, this.width - this.sprites.getFrameWidth(9) - this.sprites.getFrameWidth(7) - 4 >> 1, this.height >> 1, Graphics.VCENTER | Graphics.LEFT);
        this.sprites.drawFrameAnchored(g, 7, this.width + this.sprites.getFrameWidth(9) - this.sprites.getFrameWidth(7) + 4 >> 1, this.height >> 1, Graphics.VCENTER | Graphics.LEFT);
      } else if (this.state != 70 && this.state != 80) {
        // Info pages show screenImage, plus frame 12 of the 'bk' set at bottom centre while the
        // last render reported more text.
        if (this.state > 65 && this.state <= 90) {
          g.drawImage(this.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          if (this.state >= 85 && this.hasMorePages)
            this.sprites.drawFrameAnchored(g, 12, this.width >> 1, this.height - this.frameBottom - this.sprites.getFrameHeight(12), Graphics.HCENTER | Graphics.TOP);
        } else if (this.state == 65 || this.state == 110 || this.state == 120) {
          g.drawImage(this.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (this.state == 100) {
          this.sprites.drawFrameAnchored(g, 8, this.width - this.sprites.getFrameWidth(22) - this.sprites.getFrameWidth(8) - 4 >> 1, this.height >> 1, Graphics.VCENTER | Graphics.LEFT);
          this.sprites.drawFrameAnchored(g, 22, this.width + this.sprites.getFrameWidth(8) - this.sprites.getFrameWidth(22) + 4 >> 1, this.height >> 1, Graphics.VCENTER | Graphics.LEFT);
        }
      } else {
        g.drawImage(this.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (this.state == 70)
          drawMenuMarkers(g, this.settingsIndex, this.width - this.menuWidth - 4 >> 1, this.menuTop + 1, this.menuWidth + 4, this.menuItemHeight);
        if (this.state == 80)
          drawMenuMarkers(g, this.infoIndex, this.width - this.menuWidth - 4 >> 1, this.menuTop + 1, this.menuWidth + 4, this.menuItemHeight);
      }
    } else if (!this.paused) {
      if (!this.quitPrompt) {
        g.setColor(676874);
        g.fillRect(0, 0, this.width, this.height);
        g.drawImage(this.leftBorder, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Each border image is at least half the screen tall, so two copies stacked one under the
        // other cover the whole height.
        g.drawImage(this.leftBorder, 0, this.leftBorder.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.rightBorder, this.width - this.rightBorder.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.rightBorder, this.width - this.rightBorder.getWidth(), this.rightBorder.getHeight(), Graphics.TOP | Graphics.LEFT);
        // hudDirty is set on the worker thread, but the HUD image is redrawn here on the painting
        // side, just before it is drawn.
        if (this.hudDirty) drawHud();
        g.drawImage(this.boardImage, this.boardX, this.boardY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.hudImage, this.hudX, this.hudY, Graphics.TOP | Graphics.LEFT);
        if (this.hudLayout == 1) g.drawImage(this.sideHudImage, this.sideHudX, this.sideHudY, Graphics.TOP | Graphics.LEFT);
        // Animation positions are relative to the grid, so the board position and grid offset are
        // added here.
        if (this.animations != null) this.animations.draw(g, this.boardX + this.gridX, this.boardY + this.gridY);
        // starsOn is toggled in settings; initStars runs only if it was set
        // when the level started.
        if (MainMidlet.instance.starsOn) {
          if (this.starsDue) updateStars();
          drawStars(g);
        }
      } else {
        g.drawImage(this.boardImage, this.boardX, this.boardY, Graphics.TOP | Graphics.LEFT);
        // Three prompt frames sit in one row centred as a group with 2 px gaps: the second x is
        // the first plus its width plus 2, and the third follows the same way.
        this.sprites.drawFrameAnchored(g, 5, this.width - this.sprites.getFrameWidth(5) - this.sprites.getFrameWidth(8) - this.sprites.getFrameWidth(29) - 4 >> 1, (this.height >> 1) - this.sprites.getFrameHeight(5) * 2, Graphics.TOP | Graphics.LEFT);
        this.sprites.drawFrameAnchored(g, 8, this.width + this.sprites.getFrameWidth(5) - this.sprites.getFrameWidth(8) - this.sprites.getFrameWidth(29) >> 1, (this.height >> 1) - this.sprites.getFrameHeight(5) * 2, Graphics.TOP | Graphics.LEFT);
        this.sprites.drawFrameAnchored(g, 29, this.width + this.sprites.getFrameWidth(5) + this.sprites.getFrameWidth(8) - this.sprites.getFrameWidth(29) + 4 >> 1, (this.height >> 1) - this.sprites.getFrameHeight(5) * 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(16711680);
        // Each answer is centred in one half of the screen: (width - 2w)/4 puts the left frame's
        // centre at width/4, and adding width/2 moves the right one to 3·width/4.
        this.sprites.drawFrameAnchored(g, 18, this.width - this.sprites.getFrameWidth(18) * 2 >> 2, (this.height >> 1) + this.sprites.getFrameHeight(18), Graphics.TOP | Graphics.LEFT);
        this.sprites.drawFrameAnchored(g, 19, (this.width - this.sprites.getFrameWidth(19) * 2 >> 2) + (this.width >> 1), (this.height >> 1) + this.sprites.getFrameHeight(18), Graphics.TOP | Graphics.LEFT);
        g.setStrokeStyle(Graphics.DOTTED);
        // The dotted box goes around the left answer when
        // quitConfirmed is set and around the right one otherwise. The style is then set back to
        // SOLID.
        if (this.quitConfirmed) g.drawRect((this.width - this.sprites.getFrameWidth(18) * 2 >> 2) - 4, (this.height >> 1) + this.sprites.getFrameHeight(18) - 4, this.sprites.getFrameWidth(18) + 8, this.sprites.getFrameHeight(18) + 8);
        else g.drawRect((this.width - this.sprites.getFrameWidth(19) * 2 >> 2) + (this.width >> 1) - 4, (this.height >> 1) + this.sprites.getFrameHeight(18) - 4, this.sprites.getFrameWidth(19) + 8, this.sprites.getFrameHeight(19) + 8);
        g.setStrokeStyle(Graphics.SOLID);
      }
    } else {
      // While paused only the tile-less board and the pause frame are drawn.
      g.drawImage(this.boardImage, this.boardX, this.boardY, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, 6, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

  }

  /**
   * Handles keys by state. Menu-type states change state, rebuild with initState and repaint.
   * Play, level select and name entry mostly store a command for the worker thread and return
   * without repainting, while pause and quit-prompt keys act at once.
   */
  public final void keyPressed(int key) {
    int keyAction = mapKey(key);

    // Any key leaves the splash for the main menu.
    if (this.state == 0) {
      this.state = 5;
      initState();
    } else if (this.state == 5) {
      if (isAction(keyAction, 200)) {
        // The six entries wrap around: moving past entry 5 returns to 0, and moving back from 0
        // goes to 5.
        this.mainMenuIndex = (byte) (this.mainMenuIndex + 1 < 6 ? this.mainMenuIndex + 1 : 0);
      } else if (isAction(keyAction, 100)) {
        this.mainMenuIndex = (byte) (this.mainMenuIndex > 0 ? this.mainMenuIndex - 1 : 5);
      } else {
        if (!isAction(keyAction, 10000)) return;
        // Entry 0 starts a new game at the first level with the score at zero; startLevel switches
        // to play and starts the worker thread, so this path returns early.
        if (this.mainMenuIndex == 0) {
          this.score = 0;
          this.level = 0;
          // The marker image is dropped when leaving the menus; drawMenuMarkers loads it again the
          // next time a menu is shown.
          this.menuMarker = null;
          startLevel();
          return;
        } else if (this.mainMenuIndex == 1) {
          this.state = 65;
          this.menuMarker = null;
        } else if (this.mainMenuIndex == 2) {
          this.state = 120;
          this.cheatIndex = 0;
          this.menuMarker = null;
        } else if (this.mainMenuIndex == 3) {
          this.state = 70;
          this.settingsIndex = 0;
        } else if (this.mainMenuIndex == 4) {
          this.state = 80;
          this.infoIndex = 0;
        } else {
          if (this.mainMenuIndex == 5) MainMidlet.exit();
          return;
        }

        initState();
      }
    } else if (this.state == 50) {
      if (this.paused) {
        // The action that paused the game is ignored here. Any other key resumes, frees the
        // overlay frames and redraws the tiles that drawBoard(false) hid.
        if (isAction(keyAction, 21)) return;

        this.sprites.dispose();
        this.sprites = null;
        drawBoard();
        this.paused = false;
      } else if (this.quitPrompt) {
        // Any of the four direction actions flips the highlighted answer.
        if (isAction(keyAction, 200) || isAction(keyAction, 100) || isAction(keyAction, 300) || isAction(keyAction, 400)) {
          this.quitConfirmed = !this.quitConfirmed;
        } else {
          if (!isAction(keyAction, 10000)) return;
          this.sprites.dispose();
          this.sprites = null;
          if (!this.quitConfirmed) {
            drawBoard();
            this.quitPrompt = false;
          } else {
            // A confirmed quit frees the level resources before the main menu is rebuilt.
            releaseLevel();
            this.state = 5;
            initState();
          }
        }
      } else {
        // Play keys only record a command. The worker thread acts on it at its next tick and
        // keyReleased clears it, so holding a direction keeps repeating the move.
        if (isAction(keyAction, 200)) {
          this.command = 1;
        } else if (isAction(keyAction, 100)) {
          this.command = -1;
        } else if (isAction(keyAction, 300)) {
          this.command = -2;
        } else if (isAction(keyAction, 400)) {
          this.command = 2;
        } else if (isAction(keyAction, 2000)) {
          this.command = -5;
        } else if (isAction(keyAction, 10000)) {
          this.command = 5;
        } else if (isAction(keyAction, 20)) {
          this.command = 3;
        } else if (isAction(keyAction, 21)) {
          this.command = -3;
        }
        return;
      }
    } else if (this.state == 60) {
      // After the last level the game ends as it does when the board is full.
      if (this.level + 1 == this.levelParams.length) {
        this.state = 100;
        repaint();
        return;
      }
      // The level-complete frames are freed and progress is saved as the new level index, which
      // level select uses as its upper bound. The next level then starts with the score carried
      // over.
      this.sprites.dispose();
      this.sprites = null;
      this.level++;
      MainMidlet.instance.saveProgress(this.level);
      startLevel();
      return;
    } else if (this.state == 65) {
      // Actions 200 and 400 store 1, which lowers the level, and 100 and 300 store -1, which
      // raises it; the worker thread applies them with key repeat. Confirm starts the chosen level
      // with a new score.
      if (isAction(keyAction, 200)) {
        this.command = 1;
      } else if (isAction(keyAction, 100)) {
        this.command = -1;
      } else if (isAction(keyAction, 300)) {
        this.command = -1;
      } else if (isAction(keyAction, 400)) {
        this.command = 1;
      } else if (isAction(keyAction, 10000)) {
        this.score = 0;
        startLevel();
      }
      return;
    } else if (this.state == 70) {
      if (isAction(keyAction, 200)) {
        // The four settings entries wrap the same way as the main menu.
        this.settingsIndex = (byte) (this.settingsIndex + 1 < 4 ? this.settingsIndex + 1 : 0);
      } else if (isAction(keyAction, 100)) {
        this.settingsIndex = (byte) (this.settingsIndex > 0 ? this.settingsIndex - 1 : 3);
      } else {
        if (!isAction(keyAction, 10000)) return;
        // Entries 0..2 change a value in MainMidlet.instance, and initState redraws the menu so
        // the new value shows; entry 3 saves the settings and returns to the main menu.
        if (this.settingsIndex == 0)
          MainMidlet.instance.firstFlag = !MainMidlet.instance.firstFlag;
        else if (this.settingsIndex == 1)
          MainMidlet.instance.starsOn = !MainMidlet.instance.starsOn;
        else if (this.settingsIndex == 2)
          MainMidlet.instance.textSet = (byte) ((MainMidlet.instance.textSet + 1) % 2);
        else if (this.settingsIndex == 3) {
          MainMidlet.instance.saveSettings();
          this.state = 5;
        } else return;

        initState();
      }
    } else if (this.state == 80) {
      if (isAction(keyAction, 200)) {
        this.infoIndex = (byte) (this.infoIndex + 1 < 4 ? this.infoIndex + 1 : 0);
      } else if (isAction(keyAction, 100)) {
        this.infoIndex = (byte) (this.infoIndex > 0 ? this.infoIndex - 1 : 3);
      } else {
        if (!isAction(keyAction, 10000)) return;
        // Every info page opens at page 0.
        this.page = 0;
        if (this.infoIndex == 0) {
          this.menuMarker = null;
          this.state = 85;
        } else if (this.infoIndex == 1) {
          this.menuMarker = null;
          this.state = 87;
        } else if (this.infoIndex == 2) {
          this.menuMarker = null;
          this.state = 88;
        } else if (this.infoIndex == 3)
          this.state = 5;
        else return;

        initState();
      }
    } else {
      if (this.state >= 85 && this.state <= 89) {
        // Paging forward needs the last render to have reported more text, and paging back stops
        // at page 0. Both fall through to initState below, which renders the page again from
        // scratch.
        if (isAction(keyAction, 200) && this.hasMorePages) {
          this.page++;
        } else if (isAction(keyAction, 100) && this.page > 0) {
          this.page--;
        } else {
          if (!isAction(keyAction, 10000)) return;
          // Only page 87 loads tiles, so the set is freed only when present.
          if (this.tiles != null) {
            this.tiles.dispose();
            this.tiles = null;
          }
          this.font = null;
          this.text = null;
          this.state = 80;
        }
      } else if (this.state == 100) {
        // Any key after game over frees the level. Name entry follows if MainMidlet reports that
        // the score qualifies for the table; otherwise the score list is shown directly.
        releaseLevel();
        if (this.sprites != null) this.sprites.dispose();
        this.sprites = null;
        if (MainMidlet.instance.qualifiesForHighScore(this.score)) this.state = 110;
        else this.state = 120;
        this.mainMenuIndex = 0;
        this.cheatIndex = 0;
      } else if (this.state == 110) {
        // Actions 10..19 become commands 0..9, the digit keys of name entry; the loop stops at the
        // first match because command is no longer negative.
        if (isAction(keyAction, 10) || isAction(keyAction, 11) || isAction(keyAction, 12) || isAction(keyAction, 13) || isAction(keyAction, 14) || isAction(keyAction, 15) || isAction(keyAction, 16) || isAction(keyAction, 17) || isAction(keyAction, 18) || isAction(keyAction, 19)) {
          this.command = -1;
          for (int digitKey = 10; digitKey <= 19 && this.command < 0; digitKey++)
            if (isAction(keyAction, digitKey)) this.command = (byte) (digitKey - 10);
          return;
        }
        // Other keys: 21 makes a space pending (10), 300 erases (15), 400 commits the pending
        // letter at once (16) and confirm finishes entry (20).
        if (isAction(keyAction, 21)) this.command = 10;
        else if (isAction(keyAction, 300)) this.command = 15;
        else if (isAction(keyAction, 400)) this.command = 16;
        else if (isAction(keyAction, 10000)) this.command = 20;
        return;
      } else if (this.state == 120) {
        // Each key must match the next entry of cheatKeys. A match keeps the list on screen
        // without a repaint until all five have matched, and any mismatch returns to the main
        // menu.
        if (isAction(keyAction, this.cheatKeys[this.cheatIndex])) {
          this.cheatIndex++;
          if (this.cheatIndex < 5) return;
          // Progress rises by five but stops at 24, the last row index of levelParams.
          MainMidlet.instance.saveProgress((byte) (MainMidlet.instance.progress + 5 > 24 ? 24 : MainMidlet.instance.progress + 5));
          this.state = 5;
          this.cheatIndex = 0;
        } else this.state = 5;
      } else return;
      initState();
    }
    repaint();
  }

  /**
   * Only play and level select use held commands. Name entry uses -1 as its idle value and 0 for
   * the digit-0 key, so releasing a key there leaves command alone.
   */
  public final void keyReleased(int keyCode) {
    if (this.state == 50 || this.state == 65) {
      this.command = 0;
    }
  }

  /**
   * Worker loop started for play (50), level select (65) and name entry (110). It ticks about
   * every 10 ms and leaves its loop when state changes. After play it also runs the bonus fill of
   * state 55 and then switches to 60.
   */
  public final void run() {
    // repeat counts ticks before a held command acts: from 3 the first move comes on the fourth
    // tick, and each later one on every tenth tick while the key stays down.
    int repeat = 3;
    int delay = this.rowDelay;
    int starTicks = 0;
    // Positions are encoded as row*10+column, so 110 is row 11, column 0, and the bonus fill
    // starts in the top-left cell.
    int fillPos = 110;
    this.needsRepaint = false;
    if (this.state == 50) {
      do {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException ignored) {
        }

        if (!this.paused && !this.quitPrompt) {
          if (this.command != 0) {
            // Select, quit, push and pause act on their first tick and reset command themselves,
            // so they never repeat.
            if (this.command == -5 || this.command == 5 || this.command == -3 || this.command == 3) repeat = 0;
            if (repeat <= 0) {
              int dx = 0;
              int dy = 0;
              repeat = 9;
              // The quit prompt hides the tiles and loads the 'm' frames that paint needs for the
              // overlay.
              if (this.command == -5) {
                drawBoard(false);
                this.quitPrompt = true;
                this.sprites = new SpriteFont('m');
                this.command = 0;
              } else if (this.command == 5) {
                // Plain tiles go through canRemove and the flood fill. Other values go to
                // useSpecial only when isActivatable accepts them, so selecting an empty cell or
                // tile 22 does nothing.
                if (this.board[this.cursor[0]][this.cursor[1]] <= 10) {
                  if (canRemove(this.cursor, this.board[this.cursor[0]][this.cursor[1]])) {
                    clearConnected(this.cursor);
                    // After any removal, tiles fall toward row 0, then empty columns close in
                    // toward the middle, and only then is the board redrawn.
                    dropTiles();
                    collapseColumns();
                    drawBoard();
                  }
                } else if (isActivatable(this.board[this.cursor[0]][this.cursor[1]])) {
                  useSpecial(this.cursor);
                  dropTiles();
                  collapseColumns();
                  drawBoard();
                }

                this.command = 0;
              } else if (this.command == -3) {
                drawBoard(false);
                this.sprites = new SpriteFont('m');
                this.paused = true;
                this.command = 0;
              } else if (this.command == 3) {
                // A manual push skips the rest of the reveal: rowProgress returns to 0 and the
                // whole waiting row enters at once.
                this.rowProgress = 0;
                if (advanceRow()) {
                  drawBoard();
                  drawNextRow();
                }

                this.command = 0;
              } else if (this.command == 1) {
                // A row index step of -1 moves the cursor down on screen, since row 0 is drawn at
                // the bottom, so dy is positive. Rows stay within 0..11 and columns within 0..9;
                // at an edge the offsets stay zero.
                if (this.cursor[0] > 0) {
                  this.cursor[0]--;
                  dy = this.tileSize;
                }
              } else if (this.command == -1) {
                if (this.cursor[0] < 11) {
                  this.cursor[0]++;
                  dy = -this.tileSize;
                }
              } else if (this.command == -2) {
                if (this.cursor[1] > 0) {
                  this.cursor[1]--;
                  dx = -this.tileSize;
                }
              } else if (this.command == 2 && this.cursor[1] < 9) {
                this.cursor[1]++;
                dx = this.tileSize;
              }

              // Called on every firing tick, with zero offsets when the cursor is at an edge, and
              // a repaint is requested each time.
              this.animations.updatePosition(this.cursorAnimation, dx, dy);
              this.needsRepaint = true;
            } else {
              repeat--;
            }
          } else {
            repeat = 3;
          }

          if (!this.paused && !this.quitPrompt) {
            // The bonus adds 1000 ticks, at least ten seconds at 10 ms sleeps, to the countdown
            // already running.
            if (this.timeBonus) {
              delay += 1000;
              this.timeBonus = false;
            }

            // Each reveal step waits rowDelay+1 ticks. With rowDelay 40 that is 41 ticks per step
            // and 11 steps per row (ten reveals and a push), so 451 ticks, about 4.5 s plus the
            // work done per tick.
            if (delay <= 0) {
              this.rowProgress++;
              if (this.rowProgress <= 10) {
                revealNextCell();
              } else {
                this.rowProgress = 0;
                if (advanceRow()) {
                  drawBoard();
                  drawNextRow();
                } else {
                  // A false result means advanceRow ended play, so command is cleared; the loop
                  // then exits because state is no longer 50.
                  this.command = 0;
                }
              }

              delay = this.rowDelay;
              this.needsRepaint = true;
            } else {
              delay--;
            }

            // starTicks counts 0..8, so every ninth tick hands one star update to the next paint.
            if (starTicks >= 8) {
              starTicks = 0;
              this.needsRepaint = true;
              this.starsDue = true;
            } else {
              starTicks++;
            }
          }

          if (this.needsRepaint) {
            this.needsRepaint = false;
            repaint();
          }
        }
      } while (this.state == 50);

      if (this.state == 55) {
        // level won: fill the empty cells one by one for bonus points
        int fillTicks = 3;
        // A cell is filled on every fifth tick, and each fill adds level+1 points: 30 empty cells
        // on level index 4 add 150.
        do {
          try {
            Thread.sleep(10L);
          } catch (InterruptedException ignored) {
          }

          if (fillTicks < 0) {
            fillTicks = 3;
            // fillNextEmpty resumes at the cell it last filled, which is now non-zero and skipped.
            // It returns -1 after scanning row 0, and that ends the loop.
            if ((fillPos = fillNextEmpty(fillPos % 10, fillPos / 10)) >= 0) {
              this.score += this.level + 1;
              drawBoard();
              this.hudDirty = true;
              this.needsRepaint = true;
            }
          } else {
            fillTicks--;
          }

          if (starTicks >= 8) {
            starTicks = 0;
            this.needsRepaint = true;
            this.starsDue = true;
          } else {
            starTicks++;
          }

          if (this.needsRepaint) {
            this.needsRepaint = false;
            repaint();
          }
        } while (fillPos != -1);

        // The level-complete screen uses the 'm' frames that advanceRow loaded when it set state
        // 55.
        this.state = 60;
        repaint();
        return;
      }
      // Game over was set inside advanceRow; one last repaint shows it.
      if (this.state == 100) {
        repaint();
      }
    } else if (this.state == 65) {
      // The first level step comes on the second tick of a held key, and later ones on every tenth
      // tick.
      int levelRepeat = 1;
      do {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException ignored) {
        }

        if (this.command != 0) {
          if (levelRepeat <= 0) {
            levelRepeat = 9;
            switch (this.command) {
              case -1:
                // -1 raises the level up to the saved progress and 1 lowers it down to 0;
                // afterwards the number field is cleared and level+1 is redrawn right-aligned in
                // screenImage.
                if (this.level < MainMidlet.instance.progress) {
                  this.level = (byte) (this.level + 1);
                }
                break;
              case 1:
                if (this.level > 0) {
                  this.level = (byte) (this.level - 1);
                }
                break;
              default:
                break;
            }

            Graphics g;
            (g = this.screenImage.getGraphics()).setColor(880909);
            g.fillRect(this.fieldX, this.fieldY, this.fieldWidth, this.fieldHeight);
            drawNumber(g, this.fieldX + this.fieldWidth, this.fieldY + (this.fieldHeight - this.digits.getFrameHeight(0) >> 1), this.level + 1, false);
            this.needsRepaint = true;
          } else {
            levelRepeat--;
          }
        } else {
          levelRepeat = 1;
        }

        if (this.needsRepaint) {
          this.needsRepaint = false;
          repaint();
        }
      } while (this.state == 65);
    } else if (this.state == 110) {
      // name entry with multi-tap letters on the digit keys
      int blinkOn = 0;
      // Counts blink periods until the pending letter is added to the name; -1 means no countdown
      // is running.
      int commitTicks = -1;
      // Letter shown at the cursor but not yet part of the name; '_' means none.
      char pending = '_';
      do {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException ignored) {
        }

        // Any key press, 0 or above, restarts the commit countdown and sets repeat to -1, so the
        // field is redrawn on this same tick.
        if (this.command >= 0) {
          commitTicks = 6;
          blinkOn = 0;
          repeat = -1;

          switch (this.command) {
            // Keys 0 and 1 give only their digit. A pending character from another key is
            // committed first, and pressing the same key again keeps the digit pending.
            case 0:
              if (pending != '0' && pending != '_')
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              pending = '0';
              break;
            case 1:
              if (pending != '1' && pending != '_')
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              pending = '1';
              break;
            // Keys 2..9 cycle through their letters and then the digit itself; for key 2 that is
            // A, B, C, '2', then A again. A pending character from any other key is committed
            // before the cycle starts, while one from this key's own cycle is just replaced.
            case 2:
              if (pending != '2' && pending != '_' && (pending < 'A' || pending > 'C'))
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              if (pending == '2') pending = 'A';
              else if (pending == 'C') pending = '2';
              else if (pending >= 'A' && pending < 'C') pending++;
              else pending = 'A';
              break;
            case 3:
              if (pending != '3' && pending != '_' && (pending < 'D' || pending > 'F'))
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              if (pending == '3') pending = 'D';
              else if (pending == 'F') pending = '3';
              else if (pending >= 'D' && pending < 'F') pending++;
              else pending = 'D';
              break;
            case 4:
              if (pending != '4' && pending != '_' && (pending < 'G' || pending > 'I'))
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              if (pending == '4') pending = 'G';
              else if (pending == 'I') pending = '4';
              else if (pending >= 'G' && pending < 'I') pending++;
              else pending = 'G';
              break;
            case 5:
              if (pending != '5' && pending != '_' && (pending < 'J' || pending > 'L'))
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              if (pending == '5') pending = 'J';
              else if (pending == 'L') pending = '5';
              else if (pending >= 'J' && pending < 'L') pending++;
              else pending = 'J';
              break;
            case 6:
              if (pending != '6' && pending != '_' && (pending < 'M' || pending > 'O'))
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              if (pending == '6') pending = 'M';
              else if (pending == 'O') pending = '6';
              else if (pending >= 'M' && pending < 'O') pending++;
              else pending = 'M';
              break;
            case 7:
              if (pending != '7' && pending != '_' && (pending < 'P' || pending > 'S'))
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              if (pending == '7') pending = 'P';
              else if (pending == 'S') pending = '7';
              else if (pending >= 'P' && pending < 'S') pending++;
              else pending = 'P';
              break;
            case 8:
              if (pending != '8' && pending != '_' && (pending < 'T' || pending > 'V'))
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              if (pending == '8') pending = 'T';
              else if (pending == 'V') pending = '8';
              else if (pending >= 'T' && pending < 'V') pending++;
              else pending = 'T';
              break;
            case 9:
              if (pending != '9' && pending != '_' && (pending < 'W' || pending > 'Z'))
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              if (pending == '9') pending = 'W';
              else if (pending == 'Z') pending = '9';
              else if (pending >= 'W' && pending < 'Z') pending++;
              else pending = 'W';
              break;
            // Command 10 makes a space pending, committing any other pending character first.
            case 10:
              if (pending != ' ' && pending != '_')
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              pending = ' ';
              break;
            // Erase first drops a pending letter if there is one; otherwise it removes the last
            // committed character of the name, and an empty name stays empty.
            case 15:
              if (pending != '_') {
                pending = '_';
                commitTicks = -1;
                break;
              }
              if (MainMidlet.instance.playerName.length() > 0)
                MainMidlet.instance.playerName = MainMidlet.instance.playerName.substring(0, MainMidlet.instance.playerName.length() - 1);
              break;
            // Commits the pending letter at once instead of waiting for the countdown.
            case 16:
              if (pending != '_') {
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
                pending = '_';
                commitTicks = -1;
              }
              break;
            // Confirm commits any pending letter, stores name and score, and builds the score
            // list; the state change ends this loop.
            case 20:
              if (pending != '_')
                MainMidlet.instance.playerName = MainMidlet.instance.playerName + pending;
              MainMidlet.instance.addHighScore(MainMidlet.instance.playerName, this.score);
              this.needsRepaint = false;
              this.state = 120;
              initState();
              break;
            default:
              break;
          }

          // -1 marks the press as handled, because 0 means the digit-0 key in this state.
          this.command = -1;
        }

        // Every 31 ticks the cursor blinks and the field is redrawn. A pending letter commits
        // after six more periods with no key, about 186 ticks.
        if (repeat <= 0 && this.state == 110) {
          repeat = 30;
          blinkOn = blinkOn == 0 ? 1 : 0;
          if (commitTicks >= 0 && --commitTicks < 0) {
            if (pending != '_')
              MainMidlet.instance.playerName = MainMidlet.instance.playerName + String.valueOf(pending);
            pending = '_';
            blinkOn = 1;
          }

          Graphics g;
          (g = this.screenImage.getGraphics()).setColor(880909);
          g.fillRect(this.fieldX, this.fieldY, this.fieldWidth, this.fieldHeight);
          this.text.drawWrapped(MainMidlet.instance.playerName + (blinkOn != 0 ? String.valueOf(pending) : ""), this.screenImage, 0, this.fieldY, this.fieldX + 1);

          // Once the text comes within 5 px of the field width the pending letter is dropped,
          // which keeps the name to what fits in the box.
          if (this.fieldWidth - 5 <= this.text.lastLineWidth && pending != '_') {
            pending = '_';
            commitTicks = -1;
          }

          this.needsRepaint = true;
        } else {
          repeat--;
        }

        if (this.needsRepaint) {
          this.needsRepaint = false;
          repaint();
        }
      } while (this.state == 110);

      repaint();
    }
  }

  /**
   * Asks whichever worker loop is running to repaint on its next tick.
   */
  public final void requestRepaint() {
    this.needsRepaint = true;
  }

  /**
   * Rebuilds the image and layout for the current state. drawBackground and drawBorder leave a new
   * 'bk' sprite set in sprites and fix the frame sizes, so the code after them reads 'bk' frames
   * until a branch swaps in the 'm' set. Branches dispose the sets that paint does not use
   * afterwards.
   */
  private void initState() {
    // Splash: a tiled pattern inside the border, three images at the top, bottom and left, and ten
    // crosshairs placed at random at least 10 px from every edge.
    if (this.state == 0) {
      this.screenImage = Image.createImage(this.width, this.height);
      Graphics g;
      (g = this.screenImage.getGraphics()).setColor(880909);
      g.fillRect(0, 0, this.width, this.height);
      drawBorder(g, 0, 0, this.width, this.height);
      Image im1 = MainMidlet.loadImage("ct");
      // Clipping to the inside of the border keeps the "ct" tiles, placed 1 px apart, off the
      // frame.
      g.setClip(this.sprites.getFrameWidth(3), this.sprites.getFrameHeight(5), this.width - this.sprites.getFrameWidth(3) - this.sprites.getFrameWidth(4), this.height - this.sprites.getFrameHeight(5) - this.sprites.getFrameHeight(6));
      for (int i = this.sprites.getFrameWidth(3); i < this.width - this.sprites.getFrameWidth(3) - this.sprites.getFrameWidth(4); i += im1.getWidth() + 1) {
        for (int j = this.sprites.getFrameHeight(5); j < this.height - this.sprites.getFrameHeight(5) - this.sprites.getFrameHeight(6); j += im1.getHeight() + 1) {
          g.drawImage(im1, i, j, Graphics.TOP | Graphics.LEFT);
        }
      }

      Image im = MainMidlet.loadImage("c1");
      g.drawImage(im, this.width >> 1, this.sprites.getFrameHeight(5) + 1, Graphics.HCENTER | Graphics.TOP);
      int top = this.sprites.getFrameHeight(5) + 1 + im.getHeight();
      im = MainMidlet.loadImage("c3");
      g.drawImage(im, this.width >> 1, this.height - this.sprites.getFrameHeight(6) - 1, Graphics.HCENTER | Graphics.BOTTOM);
      // c2 is centred between the bottom of c1 and a point half of c3's height above the bottom
      // frame.
      int bottom = this.sprites.getFrameHeight(6) + 1 + (im.getHeight() >> 1);
      g.drawImage(MainMidlet.loadImage("c2"), this.sprites.getFrameWidth(3), (this.height - top - bottom >> 1) + top, Graphics.VCENTER | Graphics.LEFT);

      for (int i = 0; i < 10; i++) {
        drawCrosshair(g, nextRandomInt(this.width - 20) + 10, nextRandomInt(this.height - 20) + 10);
      }

      this.sprites.dispose();
      this.sprites = null;
    } else if (this.state == 5) {
      drawBackground();
      Graphics g = this.screenImage.getGraphics();
      Image im = MainMidlet.loadCharImage('e');
      g.drawImage(im, (this.width - im.getWidth()) * 2 / 3, this.height - im.getHeight() - this.sprites.getFrameHeight(5) - 1, Graphics.TOP | Graphics.LEFT);
      // The menu runs from just under the title image to above the character image; that height
      // split six ways gives the row step, which is capped by the 'm' frame size below.
      this.menuHeight = this.height - im.getHeight() - this.sprites.getFrameHeight(5) - 4;
      im = MainMidlet.loadImage("c4");
      g.drawImage(im, this.width >> 1, this.sprites.getFrameHeight(5) + 1, Graphics.HCENTER | Graphics.TOP);
      this.menuTop = this.sprites.getFrameHeight(5) + 4 + im.getHeight();
      this.menuHeight -= this.menuTop;
      this.menuItemHeight = this.menuHeight / 6;
      this.menuWidth = 0;
      this.sprites.dispose();
      this.sprites = null;
      this.sprites = new SpriteFont('m');
      this.menuLineHeight = this.sprites.getFrameHeight(0);

      for (int i = 0; i < 6; i++) if (this.menuWidth < this.sprites.getFrameWidth(i))
        this.menuWidth = this.sprites.getFrameWidth(i);
      this.menuItemHeight = (this.menuItemHeight > 5 + this.sprites.getFrameWidth(0) ? 5 + this.sprites.getFrameWidth(0) : this.menuItemHeight);
      this.menuWidth += 2;

      for (int j = 0; j < 6; j++) {
        this.sprites.drawFrameAnchored(g, j, this.width >> 1, this.menuTop + 1 + j * this.menuItemHeight, Graphics.HCENTER | Graphics.TOP);
      }
    } else if (this.state == 50) {
      // Empty-cell frame 0 is tiled into a 10×12 grid image, which drawBoard blits first to erase
      // the old tiles.
      this.gridImage = Image.createImage(this.tileSize * 10, this.tileSize * 12);
      Graphics g;
      (g = this.gridImage.getGraphics()).setColor(676874);
      g.fillRect(0, 0, this.gridImage.getWidth(), this.gridImage.getHeight());

      for (int col = 0; col < 10; col++) {
        for (int row = 0; row < 12; row++) {
          this.sprites.drawFrame(g, 0, col * this.tileSize, row * this.tileSize);
        }
      }

      this.boardImage = Image.createImage(this.boardWidth, this.boardHeight);
      this.boardGraphics = this.boardImage.getGraphics();
      this.boardGraphics.setColor(676874);
      this.boardGraphics.fillRect(0, 0, this.boardImage.getWidth(), this.boardImage.getHeight());
      this.boardGraphics.drawImage(this.gridImage, this.gridX, this.gridY, Graphics.TOP | Graphics.LEFT);
      drawBorder(this.boardGraphics, 0, 0, this.boardWidth, this.boardHeight);

      // separator between the board and the next-row strip
      for (int i = this.frameLeft; i < this.boardWidth - this.frameRight; i = i + this.sprites.getFrameWidth(6)) {
        this.sprites.drawFrameClipped(this.boardGraphics, 6, i, this.frameTop + 12 * this.tileSize, Graphics.TOP | Graphics.LEFT, this.boardWidth + this.frameRight, -1);
      }

      drawBoard();
      // The strip's empty background is kept as its own image so that drawNextRow can blank the
      // strip before its cells are revealed again.
      this.nextRowImage = Image.createImage(this.fieldWidth, this.fieldHeight);
      g = this.nextRowImage.getGraphics();
      g.setColor(676874);
      g.fillRect(0, 0, this.nextRowImage.getWidth(), this.nextRowImage.getHeight());

      for (int i = 0; i < 10; i++) {
        this.sprites.drawFrame(g, 0, i * this.tileSize, 0);
      }

      this.rowProgress = 0;
      drawNextRow();
      this.sprites.dispose();
      this.sprites = null;
    } else if (this.state == 65) {
      drawBackground();
      Graphics g;
      (g = this.screenImage.getGraphics()).setColor(880909);
      // The digit set loaded here stays in digits and is reused by startLevel instead of being
      // loaded again.
      this.digits = new SpriteFont('p');
      g.setClip(this.frameLeft, this.frameTop, this.width - this.frameLeft - this.frameRight, this.height - this.frameTop - this.frameBottom);
      // The number box is twice a digit plus both border widths plus 2 px wide, and its top sits 5
      // px below the middle of the screen.
      int i = (this.digits.getFrameWidth(0) + this.frameLeft + this.frameRight + 2) * 2;
      int j = this.digits.getFrameHeight(0) + this.frameTop + this.frameBottom + 6;
      g.fillRect(this.width - i >> 1, this.height + 10 >> 1, i, j);
      drawBorder(g, this.width - i >> 1, this.height + 10 >> 1, i, j);
      this.sprites.drawFrame(g, 11, (this.width - i >> 1) + i - 1 - this.sprites.getFrameWidth(11) - this.sprites.getFrameWidth(3), (this.height + 10 >> 1) + this.sprites.getFrameHeight(6) + 1);
      this.sprites.drawFrame(g, 12, (this.width - i >> 1) + i - 1 - this.sprites.getFrameWidth(11) - this.sprites.getFrameWidth(3), (this.height + 10 >> 1) + j - 1 - this.sprites.getFrameHeight(5) - this.sprites.getFrameHeight(12));
      this.fieldX = (this.width - i >> 1) + this.sprites.getFrameWidth(4);
      this.fieldY = (this.height + 10 >> 1) + this.sprites.getFrameHeight(6);
      this.fieldWidth = i - this.sprites.getFrameWidth(4) - this.sprites.getFrameWidth(3) - this.sprites.getFrameWidth(11) - 2;
      this.fieldHeight = j - this.sprites.getFrameHeight(6) - this.sprites.getFrameHeight(5);
      this.sprites.dispose();
      this.sprites = null;
      this.sprites = new SpriteFont('m');
      int labelX = (this.width - this.sprites.getFrameWidth(12) - this.sprites.getFrameWidth(9) - 4 >> 1);
      this.sprites.drawFrame(g, 12, labelX, (this.height >> 1) - this.sprites.getFrameHeight(12) - 5);
      this.sprites.drawFrame(g, 9, labelX + this.sprites.getFrameWidth(12) + 4, (this.height >> 1) - this.sprites.getFrameHeight(12) - 5);
      this.sprites.dispose();
      this.sprites = null;
      // The selection starts at the highest level reached, stored as progress.
      this.level = MainMidlet.instance.progress;
      drawNumber(g, this.fieldX + this.fieldWidth, this.fieldY + (this.fieldHeight - this.digits.getFrameHeight(0) >> 1), this.level + 1, false);
      new Thread(this).start();
    } else if (this.state == 70) {
      drawBackground();
      Graphics g = this.screenImage.getGraphics();
      Image im = MainMidlet.loadCharImage('e');
      g.drawImage(im, (this.width - im.getWidth()) * 2 / 3, this.height - im.getHeight() - this.sprites.getFrameHeight(5) - 1, Graphics.TOP | Graphics.LEFT);
      this.menuHeight = this.height - im.getHeight() - this.sprites.getFrameHeight(5) - 4;
      im = MainMidlet.loadImage("c4");
      g.drawImage(im, this.width >> 1, this.sprites.getFrameHeight(5) + 1, Graphics.HCENTER | Graphics.TOP);
      this.menuTop = this.sprites.getFrameHeight(5) + 4 + im.getHeight();
      this.menuHeight -= this.menuTop;
      // Settings has four rows; each of the first three shows a label with its current value frame
      // to the right, the pair centred with a 4 px gap.
      this.menuItemHeight = this.menuHeight / 4;
      this.menuWidth = 0;
      this.sprites.dispose();
      this.sprites = null;
      this.sprites = new SpriteFont('m');

      for (int i = 14; i < 18; i++) if (this.menuWidth < this.sprites.getFrameWidth(i) + this.sprites.getFrameWidth(18) + 4)
        this.menuWidth = this.sprites.getFrameWidth(i) + this.sprites.getFrameWidth(18) + 4;
      this.menuItemHeight = (this.menuItemHeight > 5 + this.sprites.getFrameWidth(14) ? 5 + this.sprites.getFrameWidth(14) : this.menuItemHeight);
      this.menuWidth += 2;
      this.sprites.drawFrameAnchored(g, 14, this.width - this.sprites.getFrameWidth(14) - this.sprites.getFrameWidth(18) - 4 >> 1, this.menuTop + 1, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, MainMidlet.instance.firstFlag ? 18 : 19, this.width + this.sprites.getFrameWidth(14) - this.sprites.getFrameWidth(18) + 4 >> 1, this.menuTop + 1, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, 15, this.width - this.sprites.getFrameWidth(15) - this.sprites.getFrameWidth(18) - 4 >> 1, this.menuTop + 1 + this.menuItemHeight, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, MainMidlet.instance.starsOn ? 18 : 19, this.width + this.sprites.getFrameWidth(15) - this.sprites.getFrameWidth(18) + 4 >> 1, this.menuTop + 1 + this.menuItemHeight, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, 16, this.width - this.sprites.getFrameWidth(16) - this.sprites.getFrameWidth(27) - 4 >> 1, this.menuTop + 1 + 2 * this.menuItemHeight, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, MainMidlet.instance.textSet == 0 ? 27 : 28, this.width + this.sprites.getFrameWidth(16) - this.sprites.getFrameWidth(27) + 4 >> 1, this.menuTop + 1 + 2 * this.menuItemHeight, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, 17, this.width >> 1, this.menuTop + 1 + 3 * this.menuItemHeight, Graphics.HCENTER | Graphics.TOP);
      this.sprites.dispose();
      this.sprites = null;
    } else if (this.state == 80) {
      drawBackground();
      Graphics g = this.screenImage.getGraphics();
      Image im = MainMidlet.loadCharImage('e');
      g.drawImage(im, (this.width - im.getWidth()) * 2 / 3, this.height - im.getHeight() - this.sprites.getFrameHeight(5) - 1, Graphics.TOP | Graphics.LEFT);
      this.menuHeight = this.height - im.getHeight() - this.sprites.getFrameHeight(5) - 4;
      im = MainMidlet.loadImage("c4");
      g.drawImage(im, this.width >> 1, this.sprites.getFrameHeight(5) + 1, Graphics.HCENTER | Graphics.TOP);
      this.menuTop = this.sprites.getFrameHeight(5) + 4 + im.getHeight();
      this.menuHeight -= this.menuTop;
      this.menuItemHeight = this.menuHeight / 4;
      this.menuWidth = 0;
      this.sprites.dispose();
      this.sprites = null;
      this.sprites = new SpriteFont('m');

      // The menu width comes from the widest of the four rows, the second being two frames side by
      // side.
      if (this.menuWidth < this.sprites.getFrameWidth(24)) this.menuWidth = this.sprites.getFrameWidth(24);
      if (this.menuWidth < this.sprites.getFrameWidth(25) + this.sprites.getFrameWidth(26) + 4)
        this.menuWidth = this.sprites.getFrameWidth(25) + this.sprites.getFrameWidth(26) + 4;
      if (this.menuWidth < this.sprites.getFrameWidth(30)) this.menuWidth = this.sprites.getFrameWidth(30);
      if (this.menuWidth < this.sprites.getFrameWidth(17)) this.menuWidth = this.sprites.getFrameWidth(17);
      this.menuItemHeight = (this.menuItemHeight > 5 + this.sprites.getFrameWidth(24) ? 5 + this.sprites.getFrameWidth(24) : this.menuItemHeight);
      this.menuWidth += 2;
      this.sprites.drawFrameAnchored(g, 24, this.width >> 1, this.menuTop + 1, Graphics.HCENTER | Graphics.TOP);
      this.sprites.drawFrameAnchored(g, 25, this.width - this.sprites.getFrameWidth(25) - this.sprites.getFrameWidth(26) - 4 >> 1, this.menuTop + 1 + this.menuItemHeight, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, 26, this.width + this.sprites.getFrameWidth(25) - this.sprites.getFrameWidth(26) + 4 >> 1, this.menuTop + 1 + this.menuItemHeight, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, 30, this.width >> 1, this.menuTop + 1 + 2 * this.menuItemHeight, Graphics.HCENTER | Graphics.TOP);
      this.sprites.drawFrameAnchored(g, 17, this.width >> 1, this.menuTop + 1 + 3 * this.menuItemHeight, Graphics.HCENTER | Graphics.TOP);
      this.sprites.dispose();
      this.sprites = null;
    } else if (this.state == 85) {
      drawBackground();
      Graphics g = this.screenImage.getGraphics();
      this.sprites = new SpriteFont('m');
      this.sprites.drawFrameAnchored(g, 24, this.width >> 1, this.frameTop + 2, Graphics.HCENTER | Graphics.TOP);
      this.fieldY = this.frameTop + 4 + this.sprites.getFrameHeight(24);
      this.sprites.dispose();
      this.sprites = null;
      this.font = new FontSet();
      this.font.setSize(0);
      this.text = new WrappedText(this.font);
      byte[] pageText = MainMidlet.instance.loadText(0);
      // drawWrappedBytes reports whether text is left after this page; only then is the 'bk' set
      // kept for the marker that paint draws.
      this.hasMorePages = this.text.drawWrappedBytes(pageText, this.screenImage, 0, this.fieldY, this.page, this.frameLeft, this.width - this.frameRight, this.height, this.frameLeft);
      if (this.hasMorePages) this.sprites = new SpriteFont("bk");
    } else if (this.state == 88) {
      drawBackground();
      Graphics g = this.screenImage.getGraphics();
      this.sprites = new SpriteFont('m');
      this.sprites.drawFrameAnchored(g, 30, this.width >> 1, this.frameTop + 2, Graphics.HCENTER | Graphics.TOP);
      this.fieldY = this.frameTop + 4 + this.sprites.getFrameHeight(24);
      this.sprites.dispose();
      this.sprites = null;
      this.font = new FontSet();
      this.font.setSize(0);
      this.text = new WrappedText(this.font);
      byte[] pageText = MainMidlet.instance.loadText(1);
      this.hasMorePages = this.text.drawWrappedBytes(pageText, this.screenImage, 1, this.height - this.fieldY - this.font.lineHeight * 2 >> 1, this.page, this.frameLeft, this.width - this.frameRight, this.height, this.frameLeft);
      if (this.hasMorePages) this.sprites = new SpriteFont("bk");
    } else if (this.state == 87) {
      drawBackground();
      Graphics g = this.screenImage.getGraphics();
      this.sprites = new SpriteFont('m');
      this.sprites.drawFrameAnchored(g, 25, this.width - this.sprites.getFrameWidth(25) - this.sprites.getFrameWidth(26) - 4 >> 1, this.frameTop + 2, Graphics.TOP | Graphics.LEFT);
      this.sprites.drawFrameAnchored(g, 26, this.width + this.sprites.getFrameWidth(25) - this.sprites.getFrameWidth(26) + 4 >> 1, this.frameTop + 2, Graphics.TOP | Graphics.LEFT);
      this.fieldY = this.frameTop + 4 + this.sprites.getFrameHeight(25);
      this.font = new FontSet();
      this.font.setSize(0);
      this.text = new WrappedText(this.font);
      this.tiles = new SpriteFont('t');
      if (this.tileSize < 1) this.tileSize = (byte) this.tiles.getFrameWidth(0);
      if (this.page == 0) {
        // Page 0 first shows six tiles, frames 0..5 each with overlay frame 7 as drawn on marked
        // tiles, in a 3 by 2 block beside text 2.
        for (int art = 0; art < 6; art++) {
          this.tiles.drawFrameAnchored(g, art, this.frameLeft + 2 + art % 3 * this.tileSize, this.fieldY + art / 3 * this.tileSize, Graphics.TOP | Graphics.LEFT);
          this.tiles.drawFrameAnchored(g, 7, this.frameLeft + 2 + art % 3 * this.tileSize, this.fieldY + art / 3 * this.tileSize, Graphics.TOP | Graphics.LEFT);
        }

        this.text.drawWrappedBytes(MainMidlet.instance.loadText(2), this.screenImage, 0, this.fieldY + (this.tileSize * 2 - this.font.lineHeight >> 1), (byte) 0, this.frameLeft + 8 + this.tileSize * 3, this.width - this.frameRight, this.height, this.frameLeft);
        this.fieldY += this.tileSize * 2 + 4;
      }

      int art;
      // One row per special tile follows, each with its own text, until the next row would reach
      // the bottom frame. Pages 0 and 1 both start at the first entry, and page n from 2 on starts
      // at entry n-1.
      for (art = this.page < 2 ? 0 : this.page - 1; art < 6 && this.fieldY < this.height - this.frameTop - this.frameBottom - 2 - this.tileSize; art++) {
        this.tiles.drawFrameAnchored(g, 8 + art, this.frameLeft + 2, this.fieldY, Graphics.TOP | Graphics.LEFT);
        this.text.drawWrappedBytes(MainMidlet.instance.loadText(3 + art), this.screenImage, 0, this.fieldY + (this.tileSize - this.font.lineHeight >> 1), (byte) 0, this.frameLeft + 8 + this.tileSize, this.width - this.frameRight, this.height, this.frameLeft);
        this.fieldY += this.tileSize + 4;
      }

      // More pages remain unless all six entries were drawn.
      this.hasMorePages = (art != 6);
      if (this.hasMorePages) this.sprites = new SpriteFont("bk");
    } else if (this.state == 110) {
      drawBackground();
      Graphics g;
      (g = this.screenImage.getGraphics()).setColor(880909);
      g.setClip(this.frameLeft, this.frameLeft, this.width - this.frameRight - this.frameLeft, this.height - this.frameTop - this.frameBottom);
      // The name box is 100×24 px, centred horizontally just below the middle, and fieldX to
      // fieldHeight describe its inside.
      g.fillRect(this.width - 100 >> 1, this.height + 10 >> 1, 100, 24);
      drawBorder(g, this.width - 100 >> 1, this.height + 10 >> 1, 100, 24);
      this.fieldX = (this.width - 100 >> 1) + this.frameRight;
      this.fieldY = (this.height + 10 >> 1) + this.frameBottom;
      this.fieldWidth = 100 - this.frameRight - this.frameLeft;
      this.fieldHeight = 24 - this.frameTop - this.frameBottom;
      this.sprites = new SpriteFont('m');
      int labelX = this.width - this.sprites.getFrameWidth(13) - this.sprites.getFrameWidth(20) - this.sprites.getFrameWidth(21) - this.sprites.getFrameWidth(23) - 9 >> 1;
      this.sprites.drawFrame(g, 13, labelX, (this.height >> 1) - this.sprites.getFrameHeight(13) - 5);
      this.sprites.drawFrame(g, 20, labelX + this.sprites.getFrameWidth(13) + 4, (this.height >> 1) - this.sprites.getFrameHeight(13) - 5);
      this.sprites.drawFrame(g, 21, labelX + this.sprites.getFrameWidth(13) + this.sprites.getFrameWidth(20) + 8, (this.height >> 1) - this.sprites.getFrameHeight(13) - 5);
      this.sprites.drawFrame(g, 23, labelX + this.sprites.getFrameWidth(13) + this.sprites.getFrameWidth(20) + this.sprites.getFrameWidth(21) + 9, (this.height >> 1) - this.sprites.getFrameHeight(13) - 5);
      this.sprites.dispose();
      this.sprites = null;
      this.font = new FontSet();
      this.font.setSize(0);
      this.text = new WrappedText(this.font);
      this.text.drawWrapped(MainMidlet.instance.playerName, this.screenImage, 0, this.fieldY, this.fieldX + 1);
      // -1 is the idle command for name entry, because 0 stands for the digit-0 key.
      this.command = -1;
      new Thread(this).start();
    } else if (this.state == 120) {
      drawBackground();
      Graphics g = this.screenImage.getGraphics();
      this.sprites = new SpriteFont('m');
      this.sprites.drawFrameAnchored(g, 2, this.width >> 1, this.frameTop + 2, Graphics.HCENTER | Graphics.TOP);
      this.fieldY = this.frameTop + 4 + this.sprites.getFrameHeight(2);
      this.sprites.dispose();
      this.sprites = null;

      if (this.font == null) {
        this.font = new FontSet();
        this.font.setSize(0);
        this.text = new WrappedText(this.font);
      }

      // Rows are drawn until the next one would reach the bottom frame, each with its name and its
      // score text passed with alignment codes 0 and 2.
      for (int i = 0; i < MainMidlet.instance.highScores.length && this.fieldY + (this.font.lineHeight + 1) * (i + 1) < this.height - this.frameBottom; i++) {
        this.text.drawWrapped(MainMidlet.instance.highScores[i][0], this.screenImage, 0, this.fieldY + (this.font.lineHeight + 1) * i, this.frameRight + 2);
        this.text.drawWrapped(MainMidlet.instance.highScores[i][1], this.screenImage, 2, this.fieldY + (this.font.lineHeight + 1) * i, this.frameRight + 2);
      }
      this.font = null;
      this.text = null;
    }
  }

  /**
   * Sets up play for the current level: it loads the level parameters and tile sets, builds the
   * border images, board and HUD layout, fills the start rows and the first waiting row, starts
   * the cursor animation and finally the worker thread. level and score must already be set by the
   * caller.
   */
  private void startLevel() {
    this.state = 50;
    this.paused = false;
    this.screenImage = null;
    this.rowsLeft = this.levelParams[this.level][2];
    this.speedCounter = this.levelParams[this.level][1];
    this.colorCount = this.levelParams[this.level][0];
    this.rowDelay = this.levelParams[this.level][3];
    this.tiles = new SpriteFont('t');
    this.sprites = new SpriteFont("bk");
    this.tileSize = (byte) this.tiles.getFrameHeight(0);
    this.timeBonus = false;
    int i = 0;
    while (i < this.height >> 1) i = i + this.sprites.getFrameHeight(1);

    this.leftBorder = Image.createImage(this.sprites.getFrameWidth(1), i);
    Graphics g = this.leftBorder.getGraphics();

    for (int j = 0; j < this.leftBorder.getHeight(); j = j + this.sprites.getFrameHeight(1)) {
      this.sprites.drawFrame(g, 1, 0, j);
    }

    i = 0;
    while (i < this.height >> 1) i = i + this.sprites.getFrameHeight(2);

    this.rightBorder = Image.createImage(this.sprites.getFrameWidth(2), i);
    g = this.rightBorder.getGraphics();
    for (int j = 0; j < this.rightBorder.getHeight(); j = j + this.sprites.getFrameHeight(2))
      this.sprites.drawFrame(g, 2, 0, j);
    this.boardWidth = this.tileSize * 10 + this.frameLeft + this.frameRight;
    // Thirteen tile rows hold the 12 board rows and the next-row strip, with room for the frames
    // and the separator between them.
    this.boardHeight = this.tileSize * 13 + this.frameTop * 2 + this.frameBottom;
    this.gridX = this.frameLeft;
    this.gridY = this.frameTop;
    this.fieldWidth = this.tileSize * 10;
    this.fieldHeight = this.tileSize;
    this.nextRowY = this.tileSize * 12 + this.frameLeft * 2;
    this.nextRowX = this.gridX;
    clearBoard();
    // Start rows fill board from row 0, the bottom, upward with plain random tiles.
    fillRows(this.levelParams[this.level][4]);
    generateNextRow(-1);
    initState();
    if (MainMidlet.instance.starsOn) initStars();
    this.sprites = new SpriteFont('m');
    if (this.digits == null) this.digits = new SpriteFont('p');
    // hudPadding adds 1 px around HUD rows only when the space under the board fits a label row
    // plus 4 px.
    this.hudPadding = (byte) ((this.height - this.boardHeight < this.sprites.getFrameHeight(9) + 4) ? 0 : 1);

    // small screens get a separate side panel
    if (this.height <= 130) {
      this.hudImage = Image.createImage(this.digits.getFrameWidth(0) * 7 + 5, this.sprites.getFrameHeight(9) + 2);
      this.sideHudImage = Image.createImage(this.digits.getFrameWidth(0) * 2 + 5, this.sprites.getFrameHeight(9) * 2 + 5 + this.digits.getFrameHeight(0) * 2);
      this.sideHudX = (byte) (this.width - this.sideHudImage.getWidth());
      this.sideHudY = (byte) (this.height - this.sideHudImage.getHeight() - 2);
      this.hudLayout = 1;
    } else if (this.digits.getFrameWidth(0) * 11 + this.sprites.getFrameWidth(9) + this.sprites.getFrameWidth(10) + this.sprites.getFrameWidth(11) + 17 < this.width) {
      this.hudImage = Image.createImage(this.digits.getFrameWidth(0) * 11 + this.sprites.getFrameWidth(9) + this.sprites.getFrameWidth(10) + this.sprites.getFrameWidth(11) + 17, this.sprites.getFrameHeight(9) + 2 + this.hudPadding * 2);
      this.hudLayout = 0;
    } else {
      this.hudImage = Image.createImage(this.boardWidth, 2 * this.sprites.getFrameHeight(9) + 5 + this.hudPadding * 4);
      this.hudLayout = 5;
    }

    this.hudX = (byte) ((this.hudLayout == 1) ? (this.width - this.hudImage.getWidth()) : (this.width - this.hudImage.getWidth() >> 1));
    this.boardX = (byte) (this.width - this.boardWidth >> 1);
    // hudY is 1 when more than 3 px remain beside board and HUD, else 0. Outside layout 1 the
    // board and HUD are centred together vertically; layout 1 places the board at the bottom with
    // its bottom frame past the screen edge.
    this.hudY = (byte) (this.height - this.boardHeight - this.hudImage.getHeight() > 3 ? 1 : 0);
    this.boardY = (byte) ((this.hudLayout == 1) ? (this.height - this.boardHeight + this.frameBottom) : (this.height + this.hudY - this.boardHeight + this.hudImage.getHeight() >> 1));
    layoutHud();
    drawHud();
    this.sprites.dispose();
    this.sprites = null;
    this.cursorSprites = new SpriteFont('c');
    this.animations = new AnimationPlayer(this, this.cursorSprites, 'c');
    // The cursor animation starts on the cursor cell; y is counted from the top, so row r sits at
    // (11-r) tiles.
    this.cursorAnimation = this.animations.startAnimation(0, this.cursor[1] * this.tileSize, (11 - this.cursor[0]) * this.tileSize, true);
    new Thread(this).start();
  }

  /**
   * Frees everything startLevel created for play. animations becomes null, which paint checks, and
   * the quit flags are reset for the next game.
   */
  private void releaseLevel() {
    this.gridImage = null;
    this.boardImage = null;
    this.nextRowImage = null;
    this.leftBorder = null;
    this.rightBorder = null;
    this.animations.stopAll();
    this.animations.reset();
    this.animations = null;
    this.cursorSprites.dispose();
    this.cursorSprites = null;
    this.tiles.dispose();
    this.tiles = null;
    this.digits.dispose();
    this.digits = null;
    this.quitPrompt = false;
    this.quitConfirmed = false;
    System.gc();
  }

  private void drawBoard() {
    drawBoard(true);
  }

  /**
   * Redraws the board image: first the empty grid, then, when drawTiles is true, each cell by its
   * value range at screen row 11-row. With drawTiles false only the empty grid remains, which
   * hides the tiles under the pause and quit overlays.
   */
  private void drawBoard(boolean drawTiles) {
    this.boardGraphics.drawImage(this.gridImage, this.gridX, this.gridY, Graphics.TOP | Graphics.LEFT);

    for (int i = 0; i < 12; i++) {
      for (int j = 0; j < 10; j++) {
        if (drawTiles) {
          if (this.board[i][j] > 0 && this.board[i][j] <= 10) {
            this.tiles.drawFrame(this.boardGraphics, this.board[i][j] - 1, j * this.tileSize + this.gridX, this.gridY + (11 - i) * this.tileSize);
          } else if (this.board[i][j] > 10 && this.board[i][j] <= 20) {
            // Marked tiles use the plain frame of their color with overlay frame 7 on top.
            this.tiles.drawFrame(this.boardGraphics, this.board[i][j] - 11, j * this.tileSize + this.gridX, this.gridY + (11 - i) * this.tileSize);
            this.tiles.drawFrame(this.boardGraphics, 7, j * this.tileSize + this.gridX, this.gridY + (11 - i) * this.tileSize);
          } else if (this.board[i][j] >= 21 && this.board[i][j] <= 25) {
            // Specials 21..25 use frames 8..12, and every locked tile shares frame 13.
            this.tiles.drawFrame(this.boardGraphics, this.board[i][j] - 13, j * this.tileSize + this.gridX, this.gridY + (11 - i) * this.tileSize);
          } else if (this.board[i][j] >= 30 && this.board[i][j] < 40) {
            this.tiles.drawFrame(this.boardGraphics, 13, j * this.tileSize + this.gridX, this.gridY + (11 - i) * this.tileSize);
          }
        }
      }
    }
  }

  private void drawNextRow() {
    this.boardGraphics.setColor(676874);
    this.boardGraphics.drawImage(this.nextRowImage, this.nextRowX, this.nextRowY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws nextRow cell rowProgress-1 into the strip of the board image, so steps 1..10 reveal
   * columns 0..9 from left to right; step 0 draws nothing.
   */
  private void revealNextCell() {
    if (this.rowProgress < 1) return;
    if (this.nextRow[this.rowProgress - 1] > 0 && this.nextRow[this.rowProgress - 1] <= 10) {
      this.tiles.drawFrame(this.boardGraphics, this.nextRow[this.rowProgress - 1] - 1, (this.rowProgress - 1) * this.tileSize + this.nextRowX, this.nextRowY);
    } else if (this.nextRow[this.rowProgress - 1] > 10 && this.nextRow[this.rowProgress - 1] <= 20) {
      this.tiles.drawFrame(this.boardGraphics, this.nextRow[this.rowProgress - 1] - 11, (this.rowProgress - 1) * this.tileSize + this.nextRowX, this.nextRowY);
      this.tiles.drawFrame(this.boardGraphics, 7, (this.rowProgress - 1) * this.tileSize + this.nextRowX, this.nextRowY);
    } else if (this.nextRow[this.rowProgress - 1] >= 21 && this.nextRow[this.rowProgress - 1] <= 25) {
      this.tiles.drawFrame(this.boardGraphics, this.nextRow[this.rowProgress - 1] - 13, (this.rowProgress - 1) * this.tileSize + this.nextRowX, this.nextRowY);
    } else if (this.nextRow[this.rowProgress - 1] >= 30 && this.nextRow[this.rowProgress - 1] <= 40) {
      this.tiles.drawFrame(this.boardGraphics, 13, (this.rowProgress - 1) * this.tileSize + this.nextRowX, this.nextRowY);
    }
  }

  private void clearBoard() {
    for (int i = 0; i < 12; i++) {
      for (int j = 0; j < 10; j++) {
        this.board[i][j] = 0;
      }
    }
  }

  /**
   * Fills the lowest rows, from row 0 upward, with plain tiles of colors 1..colorCount.
   */
  private void fillRows(int rows) {
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < 10; j++) {
        this.board[i][j] = randomByte(this.colorCount, false);
      }
    }
  }

  /**
   * Keeps placing tile while a draw from 0..49 beats this level's threshold, so each extra copy is
   * as likely as the first: 46 gives 3 chances in 50 per round, and 50 gives none. The search
   * starts one column after a random start, skips cells above 10 with wraparound, and writes the
   * start column itself if it comes round to it.
   */
  private void placeSpecial(int thresholdIndex, byte tile) {
    while (nextRandomByte(50) > this.spawnThresholds[this.level][thresholdIndex]) {
      byte start = nextRandomByte(10);
      int col = (start == 9) ? 0 : (start + 1);
      while (this.nextRow[col] > 10 && col != start) col = (col < 9) ? (col + 1) : 0;
      this.nextRow[col] = tile;
    }
  }

  /**
   * With -1 it builds a random row: plain colors 1..colorCount, then marked tiles (threshold 0),
   * specials 21..25 (thresholds 1..5) and locked tiles (threshold 6), in that order. Any other
   * value fills the whole row with that value, as advanceRow does with 7 for the final row.
   */
  private void generateNextRow(int fill) {
    if (fill == -1) {
      for (int j = 0; j < 10; j++) {
        this.nextRow[j] = randomByte(this.colorCount, false);
      }

      while (nextRandomByte(50) > this.spawnThresholds[this.level][0]) {
        byte start = nextRandomByte(10);
        int col = (start == 9) ? 0 : (start + 1);
        while (this.nextRow[col] > 10 && col != start) col = (col < 9) ? (col + 1) : 0;
        // A marked tile is its color plus 10, so 11..colorCount+10.
        this.nextRow[col] = (byte) (randomByte(this.colorCount, false) + 10);
      }

      placeSpecial(1, (byte) 21);
      placeSpecial(2, (byte) 22);
      placeSpecial(3, (byte) 23);
      placeSpecial(4, (byte) 24);
      placeSpecial(5, (byte) 25);

      while (nextRandomByte(50) > this.spawnThresholds[this.level][6]) {
        byte start = nextRandomByte(10);
        int col = (start == 9) ? 0 : (start + 1);
        while (this.nextRow[col] > 10 && col != start) col = (col < 9) ? (col + 1) : 0;
        this.nextRow[col] = (byte) (randomByte(this.colorCount, false) + 30);
      }
      return;
    }
    for (int i = 0; i < 10; i++) this.nextRow[i] = (byte) fill;
  }

  /**
   * Scans rightward from (col, row), then continues at column 0 of the row below, and writes 7
   * into the first empty cell. It returns that cell as row*10+col, or -1 once row 0 has been
   * passed. From 110 with only cell (11,3) empty it fills that cell and returns 113.
   */
  private int fillNextEmpty(int col, int row) {
    while (row >= 0 && this.board[row][col] != 0) {
      if (col < 9) {
        col++;
        continue;
      }
      col = 0;
      row--;
    }

    if (row >= 0) {
      this.board[row][col] = 7;
      return row * 10 + col;
    } else return -1;
  }

  /**
   * Refills the number part of each HUD box and draws level+1, rows left and score right-aligned
   * at the box's right edge. layoutHud must have run first, because it sets the box positions and
   * the Graphics objects used here.
   */
  private void drawHud() {
    this.hudGraphics.setColor(6465122);
    if (this.hudLayout == 1) {
      this.sideHudGraphics.setColor(6465122);
      this.sideHudGraphics.fillRect(this.levelBoxX, this.hudTop + this.hudPadding + this.hudRowHeight + 1, this.levelBoxWidth, this.hudRowHeight);
      drawNumber(this.sideHudGraphics, this.levelBoxX + this.levelBoxWidth, this.hudTop + this.hudPadding + this.hudRowHeight + 1, this.level + 1, false);
      this.sideHudGraphics.fillRect(this.levelBoxX, this.hudTop + this.hudPadding + this.hudRowHeight * 3 + 3, this.levelBoxWidth, this.hudRowHeight);
      drawNumber(this.sideHudGraphics, this.levelBoxX + this.levelBoxWidth, this.hudTop + this.hudPadding + this.hudRowHeight * 3 + 3, this.rowsLeft, false);
    } else {
      this.hudGraphics.fillRect(this.levelBoxX + 1, this.hudTop, this.levelBoxWidth, this.hudRowHeight);
      drawNumber(this.hudGraphics, this.levelBoxX + this.levelBoxWidth + 1, this.hudTop + this.hudPadding, this.level + 1, false);
      this.hudGraphics.fillRect(this.rowsBoxX + 1, this.hudTop, this.rowsBoxWidth, this.hudRowHeight);
      drawNumber(this.hudGraphics, this.rowsBoxX + this.rowsBoxWidth + 1, this.hudTop + this.hudPadding, this.rowsLeft, false);
    }

    this.hudGraphics.fillRect(this.scoreBoxX + 1, this.scoreBoxY, this.scoreBoxWidth, this.hudRowHeight);
    drawNumber(this.hudGraphics, this.scoreBoxX + this.scoreBoxWidth + 1, this.scoreBoxY + this.hudPadding, this.score, false);
    this.hudDirty = false;
  }

  /**
   * Clears the HUD images and draws each box with its label frame and outline. It then moves each
   * box's x past its label and narrows the box to match, so drawHud later repaints only the number
   * area. In one-row layout the boxes leave room for 2 level digits, 6 score digits and 3 row
   * digits.
   */
  private void layoutHud() {
    this.hudGraphics = this.hudImage.getGraphics();
    this.hudGraphics.setColor(676874);
    this.hudGraphics.fillRect(0, 0, this.hudImage.getWidth(), this.hudImage.getHeight());
    this.hudGraphics.setColor(6465122);

    if (this.hudLayout == 1) {
      this.sideHudGraphics = this.sideHudImage.getGraphics();
      this.sideHudGraphics.setColor(676874);
      this.sideHudGraphics.fillRect(0, 0, this.sideHudImage.getWidth(), this.sideHudImage.getHeight());
      this.sideHudGraphics.setColor(6465122);
    }

    this.levelBoxX = 1;
    this.scoreBoxX = this.hudLayout != 5 && this.hudLayout != 1 ? this.levelBoxX + this.sprites.getFrameWidth(9) + this.digits.getFrameWidth(0) * 2 + 6 : 1;
    this.rowsBoxX = this.hudLayout == 5 ? (this.hudImage.getWidth() >> 1) + 1 : this.scoreBoxX + this.sprites.getFrameWidth(10) + this.digits.getFrameWidth(0) * 6 + 6;
    this.hudRowHeight = (byte) (this.sprites.getFrameHeight(9) + 2 * this.hudPadding);
    this.levelBoxWidth = (this.hudLayout == 1) ? (this.digits.getFrameWidth(0) * 2 + 3) : ((this.hudLayout == 5) ? (this.hudImage.getWidth() >> 1) - 3 : (this.sprites.getFrameWidth(9) + this.digits.getFrameWidth(0) * 2 + 3));
    this.scoreBoxWidth = (this.hudLayout == 5) ? (this.hudImage.getWidth() - 2) : (this.sprites.getFrameWidth(10) + this.digits.getFrameWidth(0) * 6 + 3);
    this.rowsBoxWidth = (this.hudLayout == 5) ? ((this.hudImage.getWidth() >> 1) - 2) : (this.sprites.getFrameWidth(11) + this.digits.getFrameWidth(0) * 3 + 3);
    this.hudTop = 1;
    this.scoreBoxY = (this.hudLayout == 5) ? (this.hudRowHeight + 2 + 2 * this.hudPadding) : this.hudTop;
    if (this.hudLayout == 1) {
      this.sideHudGraphics.fillRect(1, this.hudTop, this.levelBoxWidth, this.hudRowHeight * 4 + 3);
      this.sprites.drawFrameAnchored(this.sideHudGraphics, 11, this.sideHudImage.getWidth() >> 1, this.hudTop + this.hudPadding, Graphics.HCENTER | Graphics.TOP);
      this.sprites.drawFrameAnchored(this.sideHudGraphics, 11, this.sideHudImage.getWidth() >> 1, this.hudTop + this.hudPadding + this.hudRowHeight * 2 + 2, Graphics.HCENTER | Graphics.TOP);
    } else {
      this.hudGraphics.fillRect(1, this.hudTop, this.levelBoxWidth, this.hudRowHeight);
      this.sprites.drawFrame(this.hudGraphics, 9, this.levelBoxX + 1, this.hudTop + this.hudPadding);
      this.hudGraphics.fillRect(this.rowsBoxX, this.hudTop, this.rowsBoxWidth, this.hudRowHeight);
      this.sprites.drawFrame(this.hudGraphics, 11, this.rowsBoxX + 1, this.hudTop + this.hudPadding);
    }

    this.hudGraphics.fillRect(this.scoreBoxX, this.scoreBoxY, this.scoreBoxWidth, this.hudRowHeight);
    this.sprites.drawFrame(this.hudGraphics, 10, this.scoreBoxX + 1, this.scoreBoxY + this.hudPadding);
    this.hudGraphics.setColor(16711680);
    if (this.hudLayout == 1) {
      this.sideHudGraphics.setColor(16711680);
      this.sideHudGraphics.drawLine(this.levelBoxX, this.hudTop - 1, this.levelBoxWidth, this.hudTop - 1);
      this.sideHudGraphics.drawLine(this.levelBoxX - 1, this.hudTop, this.levelBoxX - 1, this.hudRowHeight * 4 + 3);
      this.sideHudGraphics.drawLine(this.levelBoxX, this.hudRowHeight * 4 + 4, this.levelBoxWidth, this.hudRowHeight * 4 + 4);
      this.sideHudGraphics.drawLine(this.levelBoxWidth + 1, this.hudTop, this.levelBoxWidth + 1, this.hudRowHeight * 4 + 3);
    } else {
      this.hudGraphics.drawLine(this.levelBoxX, this.hudTop - 1, this.levelBoxWidth, this.hudTop - 1);
      this.hudGraphics.drawLine(this.levelBoxX - 1, this.hudTop, this.levelBoxX - 1, this.hudRowHeight);
      this.hudGraphics.drawLine(1, this.hudRowHeight + this.hudTop, this.levelBoxWidth, this.hudRowHeight + this.hudTop);
      this.hudGraphics.drawLine(this.levelBoxWidth + 1, this.hudTop, this.levelBoxWidth + 1, this.hudRowHeight + this.hudTop - 1);
    }

    this.hudGraphics.drawLine(this.scoreBoxX, this.scoreBoxY - 1, this.scoreBoxX + this.scoreBoxWidth - 1, this.scoreBoxY - 1);
    this.hudGraphics.drawLine(this.scoreBoxX - 1, this.scoreBoxY, this.scoreBoxX - 1, this.hudRowHeight + this.scoreBoxY - 1);
    this.hudGraphics.drawLine(this.scoreBoxX, this.hudRowHeight + this.scoreBoxY, this.scoreBoxX + this.scoreBoxWidth - 1, this.hudRowHeight + this.scoreBoxY);
    this.hudGraphics.drawLine(this.scoreBoxX + this.scoreBoxWidth, this.scoreBoxY, this.scoreBoxX + this.scoreBoxWidth, this.hudRowHeight + this.scoreBoxY - 1);
    if (this.hudLayout != 1) {
      this.hudGraphics.drawLine(this.rowsBoxX, this.hudTop - 1, this.rowsBoxX + this.rowsBoxWidth - 1, this.hudTop - 1);
      this.hudGraphics.drawLine(this.rowsBoxX - 1, this.hudTop, this.rowsBoxX - 1, this.hudRowHeight + this.hudTop - 1);
      this.hudGraphics.drawLine(this.rowsBoxX, this.hudRowHeight + this.hudTop, this.rowsBoxX + this.rowsBoxWidth - 1, this.hudRowHeight + this.hudTop);
      this.hudGraphics.drawLine(this.rowsBoxX + this.rowsBoxWidth, this.hudTop, this.rowsBoxX + this.rowsBoxWidth, this.hudRowHeight + this.hudTop - 1);
      this.levelBoxX += this.sprites.getFrameWidth(9);
      this.levelBoxWidth -= this.sprites.getFrameWidth(9) + 1;
    }

    this.scoreBoxX += this.sprites.getFrameWidth(10);
    this.scoreBoxWidth -= this.sprites.getFrameWidth(10) + 1;
    this.rowsBoxX += this.sprites.getFrameWidth(11);
    this.rowsBoxWidth -= this.sprites.getFrameWidth(11) + 1;
  }

  // a group can be removed when at least three tiles of the color touch
  private boolean canRemove(byte[] ref, byte patternIndex) {
    // Counts same-color tiles next to the cursor, and for each such neighbour also that
    // neighbour's other three neighbours. A total of 2 means the cursor's group has at least three
    // tiles. Later directions are checked only while the count is below 2. Example: a match to the
    // right and another above that one give 2, so the group can be removed.
    int k = 0;
    if (patternIndex == 0) return false;
    if (ref[1] + 1 < 10 && sameColor(this.board[ref[0]][ref[1] + 1], patternIndex)) {
      k = k + 1;
      if (ref[0] + 1 < 12 && sameColor(this.board[ref[0] + 1][ref[1] + 1], patternIndex)) k = k + 1;
      if (ref[1] + 2 < 10 && sameColor(this.board[ref[0]][ref[1] + 2], patternIndex)) k = k + 1;
      if (ref[0] > 0 && sameColor(this.board[ref[0] - 1][ref[1] + 1], patternIndex)) k = k + 1;
    }
    if (k < 2 && ref[1] > 0 && sameColor(this.board[ref[0]][ref[1] - 1], patternIndex)) {
      k = k + 1;
      if (ref[0] + 1 < 12 && sameColor(this.board[ref[0] + 1][ref[1] - 1], patternIndex)) k = k + 1;
      if (ref[1] - 1 > 0 && sameColor(this.board[ref[0]][ref[1] - 2], patternIndex)) k = k + 1;
      if (ref[0] > 0 && sameColor(this.board[ref[0] - 1][ref[1] - 1], patternIndex)) k = k + 1;
    }
    if (k < 2 && ref[0] + 1 < 12 && sameColor(this.board[ref[0] + 1][ref[1]], patternIndex)) {
      k = k + 1;
      if (ref[1] + 1 < 10 && sameColor(this.board[ref[0] + 1][ref[1] + 1], patternIndex)) k = k + 1;
      if (ref[1] > 0 && sameColor(this.board[ref[0] + 1][ref[1] - 1], patternIndex)) k = k + 1;
      if (ref[0] + 2 < 12 && sameColor(this.board[ref[0] + 2][ref[1]], patternIndex)) k = k + 1;
    }
    if (k < 2 && ref[0] > 0 && sameColor(this.board[ref[0] - 1][ref[1]], patternIndex)) {
      k = k + 1;
      if (ref[1] + 1 < 10 && sameColor(this.board[ref[0] - 1][ref[1] + 1], patternIndex)) k = k + 1;
      if (ref[1] > 0 && sameColor(this.board[ref[0] - 1][ref[1] - 1], patternIndex)) k = k + 1;
      if (ref[0] - 1 > 0 && sameColor(this.board[ref[0] - 2][ref[1]], patternIndex)) k = k + 1;
    }
    if (k > 1) return true;
    else return false;
  }

  /**
   * A plain tile matches its own value and the marked tile 10 above it; locked tiles, 30 and up,
   * never match, so they split groups.
   */
  private static boolean sameColor(byte tile, byte color) {
    return tile == color || tile == (byte) (10 + color);
  }

  /**
   * Flood-fills from pos by sweeping the board repeatedly, marking with 50 each same-color tile
   * next to a marked one, until a sweep changes nothing. Marked cells then become empty with a
   * clear animation. The score adds count × (level+1) × a factor of 1, 2, 5, 10 or 20 for under 5,
   * under 10, under 15, under 20 or more tiles: 7 tiles on level index 2 give 7×3×2 = 42.
   */
  private void clearConnected(byte[] pos) {
    int j = 0;

    byte color = this.board[pos[0]][pos[1]];
    if (color == 0) return;
    // 50 lies outside every tile range, so a marked cell never matches sameColor again and the
    // sweeps come to an end.
    this.board[pos[0]][pos[1]] = 50;
    int changed = 1;

    // flood fill: mark every touching tile of the same color with 50
    while (changed != 0) {
      changed = 0;

      for (int i = 0; i < 12; i++) {
        for (int l = 0; l < 10; l++) {
          if ((l + 1 < 10 && this.board[i][l + 1] == 50 || l > 0 && this.board[i][l - 1] == 50) && sameColor(this.board[i][l], color)) {
            this.board[i][l] = 50;
            changed = 1;
          }
          if ((i + 1 < 12 && this.board[i + 1][l] == 50 || i > 0 && this.board[i - 1][l] == 50) && sameColor(this.board[i][l], color)) {
            this.board[i][l] = 50;
            changed = 1;
          }
        }
      }
    }

    for (int i = 0; i < 12; i++) {
      for (int l = 0; l < 10; l++) {
        if (this.board[i][l] == 50) {
          this.animations.startAnimation(1, l * this.tileSize, (11 - i) * this.tileSize, false);
          this.board[i][l] = 0;
          j = j + 1;
        }
      }
    }

    if (j < 5) this.score = (this.score + (j * (this.level + 1)));
    else if (j < 10) this.score = (this.score + (j * (this.level + 1) * 2));
    else if (j < 15) this.score = (this.score + (j * (this.level + 1) * 5));
    else if (j < 20) this.score = (this.score + (j * (this.level + 1) * 10));
    else this.score = (this.score + (j * (this.level + 1) * 20));

    this.hudDirty = true;
  }

  /**
   * Marked tiles, specials 21, 23, 24 and 25, and locked tiles can be used; 22 and plain tiles
   * cannot.
   */
  private static boolean isActivatable(byte patternIndex) {
    return patternIndex > 10 && patternIndex < 20 || patternIndex == 21 || patternIndex >= 23 && patternIndex <= 25 || patternIndex >= 30 && patternIndex < 40;
  }

  /**
   * Applies the tile at pos: a marked tile clears every tile of its color, 21 clears a rounded
   * area around pos, 23 its column, 24 its row, 25 grants the time bonus, and a locked tile turns
   * into its plain color. Cleared tiles are counted and scored with the same factors as
   * clearConnected.
   */
  private void useSpecial(byte[] pos) {
    int j = 0;
    if (this.board[pos[0]][pos[1]] <= 20) {
      byte color = (byte) (this.board[pos[0]][pos[1]] - 10);
      if (color == 0) return;
      for (int k = 0; k < 12; k++) {
        for (int l = 0; l < 10; l++) {
          if (sameColor(this.board[k][l], color)) {
            this.board[k][l] = 0;
            this.animations.startAnimation(1, l * this.tileSize, (11 - k) * this.tileSize, false);
            j++;
          }
        }
      }
    } else if (this.board[pos[0]][pos[1]] == 21) {
      j++;
      this.board[pos[0]][pos[1]] = 0;
      // 21 clears a band 3 columns wide and up to 9 rows tall, then a band 3 rows tall and up to 9
      // columns wide, both clipped to the board. The twelve cells at row and column offsets
      // (±2,±3), (±3,±2) and (±2,±2) follow, rounding off the area.
      for (int m = (pos[1] > 0) ? (pos[1] - 1) : 0; m <= pos[1] + 1 && m < 10; m++) {
        for (int j1 = (pos[0] > 3) ? (pos[0] - 4) : 0; j1 <= pos[0] + 4 && j1 < 12; j1++) {
          if (this.board[j1][m] != 0) {
            this.board[j1][m] = 0;
            this.animations.startAnimation(1, m * this.tileSize, (11 - j1) * this.tileSize, false);
            j++;
          }
        }
      }
      for (int m = (pos[1] > 3) ? (pos[1] - 4) : 0; m <= pos[1] + 4 && m < 10; m++) {
        for (int j1 = (pos[0] > 0) ? (pos[0] - 1) : 0; j1 <= pos[0] + 1 && j1 < 12; j1++) {
          if (this.board[j1][m] != 0) {
            this.board[j1][m] = 0;
            this.animations.startAnimation(1, m * this.tileSize, (11 - j1) * this.tileSize, false);
            j++;
          }
        }
      }
      for (int colSign = -1; colSign < 2; colSign += 2) {
        for (int rowSign = -1; rowSign < 2; rowSign += 2) {
          if (pos[1] + 3 * colSign >= 0 && pos[1] + 3 * colSign < 10 && pos[0] + 2 * rowSign >= 0 && pos[0] + 2 * rowSign < 12 && this.board[pos[0] + 2 * rowSign][pos[1] + 3 * colSign] != 0) {
            this.board[pos[0] + 2 * rowSign][pos[1] + 3 * colSign] = 0;
            this.animations.startAnimation(1, (pos[1] + 3 * colSign) * this.tileSize, (11 - pos[0] - 2 * rowSign) * this.tileSize, false);
            j++;
          }
          if (pos[1] + 2 * colSign >= 0 && pos[1] + 2 * colSign < 10 && pos[0] + 3 * rowSign >= 0 && pos[0] + 3 * rowSign < 12 && this.board[pos[0] + 3 * rowSign][pos[1] + 2 * colSign] != 0) {
            this.board[pos[0] + 3 * rowSign][pos[1] + 2 * colSign] = 0;
            this.animations.startAnimation(1, (pos[1] + 2 * colSign) * this.tileSize, (11 - pos[0] - 3 * rowSign) * this.tileSize, false);
            j++;
          }
          if (pos[1] + 2 * colSign >= 0 && pos[1] + 2 * colSign < 10 && pos[0] + 2 * rowSign >= 0 && pos[0] + 2 * rowSign < 12 && this.board[pos[0] + 2 * rowSign][pos[1] + 2 * colSign] != 0) {
            this.board[pos[0] + 2 * rowSign][pos[1] + 2 * colSign] = 0;
            this.animations.startAnimation(1, (pos[1] + 2 * colSign) * this.tileSize, (11 - pos[0] - 2 * rowSign) * this.tileSize, false);
            j++;
          }
        }
      }
    } else if (this.board[pos[0]][pos[1]] == 23) {
      j = 0;
      for (int k = 0; k < 12; k++) {
        if (this.board[k][pos[1]] != 0) {
          this.board[k][pos[1]] = 0;
          this.animations.startAnimation(1, pos[1] * this.tileSize, (11 - k) * this.tileSize, false);
          j++;
        }
      }

    } else if (this.board[pos[0]][pos[1]] == 24) {
      j = 0;
      for (int l = 0; l < 10; l++) {
        if (this.board[pos[0]][l] != 0) {
          this.board[pos[0]][l] = 0;
          this.animations.startAnimation(1, l * this.tileSize, (11 - pos[0]) * this.tileSize, false);
          j++;
        }
      }

    } else if (this.board[pos[0]][pos[1]] == 25) {
      this.timeBonus = true;
      this.board[pos[0]][pos[1]] = 0;
      this.animations.startAnimation(1, pos[1] * this.tileSize, (11 - pos[0]) * this.tileSize, false);
      j = 1;
    } else if (this.board[pos[0]][pos[1]] >= 30 && this.board[pos[0]][pos[1]] < 40) {
      // Unlocking leaves the tile in place with its plain color; j stays 0, so no points are
      // added.
      this.board[pos[0]][pos[1]] -= 30;
    }
    if (j < 5) this.score = (this.score + (j * (this.level + 1)));
    else if (j < 10) this.score = (this.score + (j * (this.level + 1) * 2));
    else if (j < 15) this.score = (this.score + (j * (this.level + 1) * 5));
    else if (j < 20) this.score = (this.score + (j * (this.level + 1) * 10));
    else this.score = (this.score + (j * (this.level + 1) * 20));

    this.hudDirty = true;
  }

  /**
   * Lets tiles fall toward row 0 in each column: the tile at row j moves down one cell at a time
   * while the cell below is empty. Rows are scanned upward, so lower tiles settle first and one
   * pass compacts each column.
   */
  private void dropTiles() {
    for (int i = 0; i < 10; i++) {
      for (int j = 1; j < 12; j++) {
        for (int k = 1; k > 0 && j >= k; k++) {
          if (this.board[j - k][i] == 0 && this.board[j - k + 1][i] != 0) {
            this.board[j - k][i] = this.board[j - k + 1][i];
            this.board[j - k + 1][i] = 0;
          } else {
            k = -1;
          }
        }
      }
    }
  }

  // slides columns towards the middle and adds a bonus for an empty board
  private void collapseColumns() {
    // Since dropTiles has just run, an empty cell in row 0 means an empty column. In the left
    // half, a non-empty column left of an empty one moves right, and the scan steps back toward
    // column 4 to check again, so the gaps collect at the outer edge.
    int j1 = 4;
    while (j1 > 0) {
      if (this.board[0][j1] == 0 && this.board[0][j1 - 1] != 0) {
        for (int k1 = 0; k1 < 12; k1++) {
          this.board[k1][j1] = this.board[k1][j1 - 1];
          this.board[k1][j1 - 1] = 0;
        }
        if (j1 < 4) j1++;
        else j1--;
      } else {
        j1--;
      }
    }

    // The right half mirrors this, moving columns left toward column 5.
    j1 = 5;
    while (j1 < 9) {
      if (this.board[0][j1] == 0 && this.board[0][j1 + 1] != 0) {
        for (int k1 = 0; k1 < 12; k1++) {
          this.board[k1][j1] = this.board[k1][j1 + 1];
          this.board[k1][j1 + 1] = 0;
        }
        if (j1 > 5) j1--;
        else j1++;
      } else {
        j1++;
      }
    }

    boolean empty = true;
    for (int l = 0; l < 12 && empty; l++) {
      for (int i1 = 0; i1 < 10 && empty; i1++) {
        if (this.board[l][i1] != 0) empty = false;
      }
    }

    // Clearing the whole board adds a flat 1000 points.
    if (empty)
      this.score = (this.score + 1000);
  }

  /**
   * Pushes nextRow in at the bottom. If rows left drop below zero the level is won (state 55).
   * Otherwise it updates the speed, ends the game (state 100) if row 11 holds any tile, shifts
   * rows 0..10 up by one, copies nextRow into row 0 and prepares the next row. It returns true
   * only when a row entered.
   */
  private boolean advanceRow() {
    this.rowsLeft--;
    if (this.rowsLeft < 0) {
      this.state = 55;
      // Both end screens draw 'm' frames, so the set is loaded before the state changes.
      this.sprites = new SpriteFont('m');
      return false;
    }
    this.hudDirty = true;
    this.speedCounter = (byte) (this.speedCounter - 1);
    if (this.speedCounter < 0) {
      this.speedCounter = this.levelParams[this.level][1];
      // rowDelay drops by 1 only while it is still above the level minimum, column 5 of
      // levelParams.
      if (this.levelParams[this.level][5] < this.rowDelay)
        this.rowDelay = (byte) (this.rowDelay - 1);
    }

    boolean topFree = true;
    for (int i = 0; i < 10 && topFree; i++) {
      if (this.board[11][i] != 0)
        topFree = false;
    }

    if (!topFree) {
      // paint draws state 100 from the "m" frames, so they are loaded before the state is set.
      this.sprites = new SpriteFont('m');
      this.state = 100;
      return false;
    }

    // Rows are copied from the top down, 10 into 11 first, so no row is overwritten before it has
    // moved.
    for (int j1 = 10; j1 >= 0; j1--) {
      for (int k1 = 0; k1 < 10; k1++) {
        this.board[j1 + 1][k1] = this.board[j1][k1];
      }
    }

    for (int i1 = 0; i1 < 10; i1++) this.board[0][i1] = this.nextRow[i1];
    // After the last counted row, the waiting row is all 7s with a 100-tick delay. It is revealed
    // in the strip but never enters, because the next push wins the level.
    if (this.rowsLeft == 0) {
      this.rowDelay = 100;
      generateNextRow(7);
    } else {
      generateNextRow(-1);
    }
    return true;
  }

  /**
   * Moves each star 4 px down; once past the bottom it restarts at y equal to its phase, -24..23.
   * The sideways offset is sine[(y+phase+48) mod 48] × amplitude / 10000, and the +48 keeps the
   * index non-negative even at y -24. With y 100, phase -10 and amplitude 20 the index is 42 and
   * the offset is -14.
   */
  private void updateStars() {
    for (int i = 0; i < this.stars.length; i++) {
      this.stars[i][5] = ((this.stars[i][5] <= this.height) ? (this.stars[i][5] + 4) : this.stars[i][1]);
      this.stars[i][4] = this.sineTable[(this.stars[i][5] + this.stars[i][1] + 48) % 48] * this.stars[i][2] / 10000;
    }

    this.starsDue = false;
  }

  /**
   * Each star is one pixel, drawn at its base x plus its current sway offset.
   */
  private void drawStars(Graphics g) {
    g.setColor(16777215);
    for (int i = 0; i < this.stars.length; i++)
      g.drawLine(this.stars[i][4] + this.stars[i][0], this.stars[i][5], this.stars[i][4] + this.stars[i][0], this.stars[i][5]);
  }

  /**
   * Draws an 11 px cross through (x, y) with four short diagonal strokes from 2 to 4 px out toward
   * each corner.
   */
  private static void drawCrosshair(Graphics g, int x, int y) {
    g.setColor(16777215);
    g.drawLine(x - 5, y, x + 5, y);
    g.drawLine(x, y - 5, x, y + 5);
    g.drawLine(x - 2, y - 2, x - 4, y - 4);
    g.drawLine(x + 2, y - 2, x + 4, y - 4);
    g.drawLine(x - 2, y + 2, x - 4, y + 4);
    g.drawLine(x + 2, y + 2, x + 4, y + 4);
  }

  /**
   * Draws the marker image on both sides of the highlighted item, ending at x on the left and
   * starting at x+boxWidth on the right. It sits in row top+index×itemHeight, centred on a text
   * line of menuLineHeight. The image loads on first use and is skipped if loading gives null.
   */
  private void drawMenuMarkers(Graphics g, int index, int x, int top, int boxWidth, int itemHeight) {
    if (this.menuMarker == null) this.menuMarker = MainMidlet.loadCharImage('s');
    if (this.menuMarker != null) {
      g.drawImage(this.menuMarker, x - this.menuMarker.getWidth(), top + index * itemHeight + (this.menuLineHeight - this.menuMarker.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.menuMarker, x + boxWidth, top + index * itemHeight + (this.menuLineHeight - this.menuMarker.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Frames the rectangle with 'bk' corner and edge frames and leaves that set in sprites for the
   * caller. Edge tiles repeat along each side, with the start of the far corner passed to
   * drawFrameClipped as the limit. The top-left corner is drawn again at the end, over the edge
   * tiles.
   */
  private void drawBorder(Graphics g, int x, int y, int width, int height) {
    this.sprites = new SpriteFont("bk");
    if (this.frameLeft == 0) this.frameLeft = (byte) this.sprites.getFrameWidth(3);
    if (this.frameRight == 0) this.frameRight = (byte) this.sprites.getFrameWidth(4);
    if (this.frameTop == 0) this.frameTop = (byte) this.sprites.getFrameHeight(5);
    if (this.frameBottom == 0) this.frameBottom = (byte) this.sprites.getFrameHeight(6);
    this.sprites.drawFrame(g, 7, x, y);
    for (int i = x + this.sprites.getFrameWidth(7); i < width + x - this.sprites.getFrameWidth(8); i += this.sprites.getFrameWidth(6))
      this.sprites.drawFrameClipped(g, 6, i, y, Graphics.TOP | Graphics.LEFT, width + x - this.sprites.getFrameWidth(8), -1);
    this.sprites.drawFrame(g, 8, x + width - this.sprites.getFrameWidth(8), y);
    for (int j = y + this.sprites.getFrameHeight(8); j < y + height - this.sprites.getFrameHeight(10); j += this.sprites.getFrameHeight(3))
      this.sprites.drawFrameClipped(g, 3, width + x - this.sprites.getFrameWidth(3), j, Graphics.TOP | Graphics.LEFT, -1, height + y - this.sprites.getFrameHeight(10));
    this.sprites.drawFrame(g, 10, width + x - this.sprites.getFrameWidth(10), height + y - this.sprites.getFrameHeight(10));

    for (int k = x + this.sprites.getFrameWidth(9); k < width + x - this.sprites.getFrameWidth(8); k += this.sprites.getFrameWidth(5))
      this.sprites.drawFrameClipped(g, 5, k, height + y - this.sprites.getFrameHeight(5), Graphics.TOP | Graphics.LEFT, width + x - this.sprites.getFrameWidth(8), -1);
    this.sprites.drawFrame(g, 9, x, height + y - this.sprites.getFrameHeight(9));
    for (int l = y + this.sprites.getFrameHeight(7); l < y + height - this.sprites.getFrameHeight(9); l += this.sprites.getFrameHeight(4))
      this.sprites.drawFrameClipped(g, 4, x, l, Graphics.TOP | Graphics.LEFT, -1, y + height - this.sprites.getFrameHeight(9));
    this.sprites.drawFrame(g, 7, x, y);
  }

  /**
   * Creates 40 stars. Index 0 holds x, 1 a phase of -24..23, 2 an amplitude of 10..39, 4 the
   * current sway offset and 5 y. Position is random on screen, and the offset is computed as in
   * updateStars.
   */
  private void initStars() {
    this.stars = new int[40][6];

    for (int i = 0; i < this.stars.length; i++) {
      this.stars[i][0] = nextRandomInt(this.width);
      this.stars[i][1] = nextRandomByte(48) - 24;
      this.stars[i][2] = nextRandomByte(30) + 10;
      this.stars[i][3] = randomByte(2, false);
      this.stars[i][5] = nextRandomInt(this.height);
      this.stars[i][4] = this.sineTable[(this.stars[i][5] + this.stars[i][1] + 48) % 48] * this.stars[i][2] / 10000;
    }
  }

  /**
   * Draws with no leading zero, using the first set of digit frames.
   */
  private void drawNumber(Graphics g, int x, int y, int value, boolean leftAligned) {
    drawNumber(g, x, y, value, leftAligned, 1, true);
  }

  // leftAligned false means x is the right edge of the number
  private void drawNumber(Graphics g, int x, int y, int value, boolean leftAligned, int minDigits, boolean firstDigitSet) {
    // Digits are counted first so the number can be right-aligned: with leftAligned false, x moves
    // left by digits × width. Example: 305 with 6 px digits and x 100 starts at 82, drawing 3, 0
    // and 5 at 82, 88 and 94. Zero draws a single digit. minDigits 2 adds a leading zero below 10,
    // and firstDigitSet false uses the frames from 26 on.
    int i = this.digits.getFrameWidth(0);
    int j = 0;
    int digit = value;
    int offset = 0;
    if (digit == 0) {
      if (!leftAligned) x = x - i;
      this.digits.drawFrame(g, (firstDigitSet ? 0 : 26), x, y);
      if (minDigits == 2)
        this.digits.drawFrame(g, (firstDigitSet ? 0 : 26), x + i, y);
    } else {
      // The digit count sets the start x. A negative value gives a count of 0, so nothing is
      // drawn.
      while (digit > 0) {
        digit /= 10;
        j++;
      }

      if (!leftAligned) x = x - j * i;
      if (minDigits == 2 && value < 10) {
        offset++;
        this.digits.drawFrame(g, (firstDigitSet ? 0 : 26), x, y);
      }

      // Digits are taken from the lowest place, so the j-th pass draws at slot j-1 counting from
      // the left.
      for (; j > 0; j--) {
        int last = value % 10;
        value /= 10;
        this.digits.drawFrame(g, last + (firstDigitSet ? 0 : 26), x + (j - 1 + offset) * i, y);
      }
    }
  }

  private byte nextRandomByte(int bound) {
    return randomByte(bound, true);
  }

  private byte randomByte(int bound, boolean zeroBased) {
    return (byte) nextRandomInt(bound, zeroBased);
  }

  private int nextRandomInt(int bound) {
    return nextRandomInt(bound, true);
  }

  // zeroBased true gives 0..bound-1, false gives 1..bound
  private int nextRandomInt(int bound, boolean zeroBased) {
    // The remainder of nextInt has magnitude below bound, so Math.abs keeps the result in
    // 0..bound-1; a bound of 0 throws ArithmeticException.
    if (zeroBased) return Math.abs(random.nextInt() % bound);
    else return Math.abs(random.nextInt() % bound) + 1;
  }

  /**
   * Creates a new screenImage, fills it, frames it with drawBorder, which leaves the 'bk' set in
   * sprites, and tiles image "ct" inside the frame with 1 px gaps.
   */
  private void drawBackground() {
    this.screenImage = Image.createImage(this.width, this.height);
    Graphics g;
    (g = this.screenImage.getGraphics()).setColor(880909);
    g.fillRect(0, 0, this.width, this.height);
    drawBorder(g, 0, 0, this.width, this.height);
    Image im1 = MainMidlet.loadImage("ct");
    g.setClip(this.sprites.getFrameWidth(3), this.sprites.getFrameHeight(5), this.width - this.sprites.getFrameWidth(3) - this.sprites.getFrameWidth(4), this.height - this.sprites.getFrameHeight(5) - this.sprites.getFrameHeight(6));
    for (int i = this.sprites.getFrameWidth(3); i < this.width - this.sprites.getFrameWidth(3) - this.sprites.getFrameWidth(4); i += im1.getWidth() + 1) {
      for (int j = this.sprites.getFrameHeight(5); j < this.height - this.sprites.getFrameHeight(5) - this.sprites.getFrameHeight(6); j += im1.getHeight() + 1) {
        g.drawImage(im1, i, j, Graphics.TOP | Graphics.LEFT);
      }
    }

  }
}
