/*
 * Walks one started game through the ends of a level: a win, a full board, a win on level 24, and
 * the name entry and table after them. Tests share the game, so the set-up leaves the table a test
 * may end on and returns to play. Keys are held until the game's threads report, through the
 * command field, that they have taken them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.zennovia.app.MainMidlet;

/** The ends of a level: won, board full, the last level, and the score screens after them. */
public class LevelEndTest {

  @BeforeClass
  public static void startGame() {
    start();
  }

  @Before
  public void playing() {
    // KEY_NUM9 leaves the table, state 120, because startPlay only handles the splash and the main
    // menu.
    if (state() == 120) press(Canvas.KEY_NUM9);
    startPlay();
  }

  /** Fills the top row and pushes, so the board is full. */
  private static void fillUp() {
    board("1 2");
    // Rows count from the bottom, so row 11 is the top row. With a tile there, the push has no
    // room and play ends.
    board()[11][0] = 3;
    act(Canvas.KEY_STAR);
    assertEquals(100, state());
  }

  @Test
  public void wonLevelFillsTheEmptyCellsThenAKeyStartsTheNextAndSavesProgressAtFives() {
    MainMidlet.instance.progress = 0;
    set("level", 4);
    int score = num("score");
    winLevel();
    // winLevel leaves three empty cells, and the test expects each to be filled for 5 points, 15
    // in all.
    assertEquals(score + 3 * 5, num("score"));
    for (byte[] row : board()) for (byte cell : row) assertFalse(cell == 0);
    paint();
    press(Canvas.KEY_NUM0);
    assertEquals(50, state());
    assertEquals(5, num("level"));
    assertEquals(5, MainMidlet.instance.progress);
    assertEquals(5, storedProgress());

    // Reaching level 6 leaves the stored progress at 5. Reaching 24, the last level, saves 24 even
    // though it is not a multiple of five.
    winLevel();
    press(Canvas.KEY_NUM0);
    assertEquals(6, num("level"));
    assertEquals(5, storedProgress());

    set("level", 23);
    winLevel();
    press(Canvas.KEY_NUM0);
    assertEquals(24, num("level"));
    assertEquals(24, storedProgress());
  }

  @Test
  public void afterTheLastLevelTheGameEndsAndProgressStaysAt24() {
    MainMidlet.instance.saveProgress((byte) 24);
    set("level", 24);
    winLevel();
    press(Canvas.KEY_NUM0);
    assertEquals(100, state());
    paint();
    press(Canvas.KEY_NUM0);
    // Either name entry, 110, or the table, 120, may follow, depending on the score that earlier
    // tests left. Both are accepted, and fire confirms the name.
    assertTrue(state() == 110 || state() == 120);
    assertEquals(24, MainMidlet.instance.progress);
    assertEquals(24, storedProgress());
    if (state() == 110) type(fire);
    waitFor(() -> state() == 120);
  }

  @Test
  public void fullBoardShowsGameOverThenTheTableWhenTheScoreDoesNotPlace() {
    String[][] saved = MainMidlet.instance.highScores;
    String[][] full = new String[20][];
    for (int i = 0; i < 20; i++) full[i] = new String[] {"TOP", "99999"};
    MainMidlet.instance.highScores = full;
    fillUp();
    // the two labels of the game-over screen sit side by side, 4 px apart, centred as a pair
    Image shown = paint();
    // The scan runs along the middle row from the left: white background, then the first label's
    // colour, then the white gap, then the second label's colour up to its right end.
    int y = screen.height / 2, x = 0;
    while (pixel(shown, x, y) == 0xffffff) x++;
    int first = x, colour = pixel(shown, x, y);
    while (pixel(shown, x, y) == colour) x++;
    int gap = x;
    while (pixel(shown, x, y) == 0xffffff) x++;
    int second = x;
    colour = pixel(shown, x, y);
    while (pixel(shown, x, y) == colour) x++;
    assertEquals(4, second - gap);
    // A right margin within 1 px of the left margin shows that the pair is centred as a whole.
    assertEquals(first, screen.width - x, 1);
    press(Canvas.KEY_NUM0);
    assertEquals(120, state());
    MainMidlet.instance.highScores = saved;
  }

  @Test
  public void nameEntryTypesByMultiTapAndStoresTheNameWithTheScore() {
    MainMidlet.instance.playerName = "";
    set("score", 500);
    fillUp();
    press(Canvas.KEY_NUM0);
    assertEquals(110, state());
    // The test expects BD from two taps of 2, one tap of 3 and pound. The edits after it give B,
    // then BG, then BG9.
    type(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_POUND);
    assertEquals("BD", MainMidlet.instance.playerName);
    type(left, left);
    assertEquals("B", MainMidlet.instance.playerName);
    type(Canvas.KEY_NUM4, right);
    assertEquals("BG", MainMidlet.instance.playerName);
    type(Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9);
    paint();
    type(fire);
    waitFor(() -> state() == 120);
    assertEquals("BG9", MainMidlet.instance.playerName);
    assertArrayEquals(new String[] {"BG9", "500"}, MainMidlet.instance.highScores[0]);
    RecordStorage store = new RecordStorage();
    assertEquals("BG9", store.loadPlayerName(""));
    byte[] scores = store.loadHighScores(null);
    store.close();
    // The bytes after the first are the new top entry: its name and its score, each written as a
    // length byte followed by its characters.
    assertEquals("[3, 66, 71, 57, 3, 53, 48, 48]", Arrays.toString(Arrays.copyOfRange(scores, 1, 9)));
    paint();
  }

  /** Keys in name entry: each held until the name-entry thread has taken it. */
  private static void type(int... keys) {
    for (int key : keys) hold(key, () -> num("command") == -1);
  }
}
