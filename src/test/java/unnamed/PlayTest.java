/*
 * Plays the first level of one started game. Each test writes the board straight into the game's
 * fields, then reads back the board, cursor and score after each key. The set-up reaches play from
 * the splash or the menu, or keeps the play a test left, and holds the queued row back, so each
 * test works only on the board it writes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play on the first level, with the queued row held back unless a test pushes it. */
public class PlayTest {

  @BeforeClass
  public static void startGame() {
    start();
  }

  @Before
  public void playing() {
    startPlay();
  }

  /** Selects the cell at row r, column c and returns the points it gave. */
  private static int select(int r, int c) {
    // The cursor is written directly, and fire is held until the play thread takes it, so the
    // score difference belongs to this selection alone.
    cursor(r, c);
    int score = num("score");
    act(fire);
    return num("score") - score;
  }

  private static String tiles() {
    StringBuilder s = new StringBuilder();
    // Lists non-empty cells from the bottom row up, each row left to right.
    for (byte[] row : board()) for (byte cell : row) if (cell != 0) s.append(cell).append(' ');
    return s.toString().trim();
  }

  @Test
  public void cursorMovesAndStopsAtTheBoardEdges() {
    hold(left, () -> cursor()[1] == 0);
    holdFor(Canvas.KEY_NUM4, 150);
    assertEquals(0, cursor()[1]);
    // Row 0 is the bottom, so down stops there. Holding NUM4 or NUM8 past the repeat stays at the
    // edge.
    hold(down, () -> cursor()[0] == 0);
    holdFor(Canvas.KEY_NUM8, 150);
    assertEquals(0, cursor()[0]);
    hold(Canvas.KEY_NUM2, () -> cursor()[0] == 1);
    hold(up, () -> cursor()[0] == 11);
    holdFor(up, 150);
    assertEquals(11, cursor()[0]);
    hold(Canvas.KEY_NUM6, () -> cursor()[1] == 1);
    hold(right, () -> cursor()[1] == 9);
    holdFor(right, 150);
    assertArrayEquals(new byte[] {11, 9}, cursor());
    paint();
  }

  @Test
  public void selectRemovesAGroupOfThreeScoresDropsAndSlidesToTheMiddle() {
    board("1 2 2 2 3 0 0 0 0 6", "0 0 4");
    // The three 2s go for a point each and the 4 drops. Then 1, 4 and 3 from the left half pack
    // against column 4, and the 6 from the right half packs against column 5.
    assertEquals(3, select(0, 1));
    assertEquals("0 0 1 4 3 6 0 0 0 0", row(0));
    assertEquals("0 0 0 0 0 0 0 0 0 0", row(1));

    board("5 15 0 7 7", "0 5 0 7");
    // 15 joins the 5s as one group of three. The three 7s then empty the board for 1000 more
    // points.
    assertEquals(3, select(0, 0));
    assertEquals("0 0 0 7 7 0 0 0 0 0", row(0));
    assertEquals(3 + 1000, select(1, 3));
    assertEquals("", tiles());
    assertEquals(0, select(0, 0));

    board("8 8 0 1");
    assertEquals(0, select(0, 1));
    assertEquals("8 8 1", tiles());
    paint();
  }

  @Test
  public void groupBonusGrowsWithTheGroupAndAnEmptyBoardGivesAThousand() {
    board("1 1 1 1 1 1 1 1 1 1", "1 1 1 1 1 1 1 1 1 1", "2");
    // Points per tile rise with the group: 20 tiles give 20 each, 19 give 10, 14 give 5 and 9 give
    // 2. The middle two groups also empty the board.
    assertEquals(20 * 20, select(0, 0));
    board("1 1 1 1 1 1 1 1 1 1", "1 1 1 1 1 1 1 1 1");
    assertEquals(19 * 10 + 1000, select(0, 0));
    board("1 1 1 1 1 1 1 1 1 1", "1 1 1 1");
    assertEquals(14 * 5 + 1000, select(0, 0));
    board("1 1 1 1 1 1 1 1 1 2");
    assertEquals(9 * 2, select(0, 0));
  }

  @Test
  public void starPushesTheQueuedRowInAtTheBottom() {
    board("1 2 3");
    byte[] queued = ((byte[]) get("nextRow")).clone();
    int rows = num("rowsLeft");
    act(Canvas.KEY_STAR);
    // The row is held again at once, so no second row comes in before the checks.
    holdRows();
    assertArrayEquals(queued, board()[0]);
    assertEquals("1 2 3 0 0 0 0 0 0 0", row(1));
    assertEquals(rows - 1, num("rowsLeft"));
  }

  @Test
  public void specialTilesAct() {
    // a marked tile clears every tile of its colour
    board("1 11 2 1", "1");
    // Four points: the marked tile and the three 1s, one point each.
    assertEquals(4, select(0, 1));
    assertEquals("2", tiles());

    // 21 clears two crossing bands and twelve cells around them
    fillBoard(3);
    board()[5][5] = 21;
    // 20 points for each of the 57 tiles, which leaves 63 of the 120 cells.
    assertEquals(57 * 20, select(5, 5));
    assertEquals(120 - 57, tiles().split(" ").length);

    board("1 2 23 4", "0 0 5");
    // 23 removes itself and the 5 above it, for 2 points. 24 takes the 1 and 3 beside it, and the
    // 6 above stays.
    assertEquals(2, select(0, 2));
    assertEquals("1 2 4", tiles());

    board("1 24 3", "6");
    assertEquals(3, select(0, 1));
    assertEquals("6", tiles());

    // 22 does nothing when selected
    board("22");
    assertEquals(0, select(0, 0));
    assertEquals("22", tiles());

    // a locked tile only loses its lock
    board("33");
    assertEquals(0, select(0, 0));
    assertEquals("3", tiles());

    // 25 holds the queued row back for at least ten seconds
    board("25 1");
    set("rowProgress", 0);
    // With rowProgress at 0 the queued row would advance, but after 25 is selected it stands still
    // for 600 ms.
    assertEquals(1, select(0, 0));
    assertEquals("1", tiles());
    int progress = num("rowProgress");
    sleep(600);
    assertEquals(progress, num("rowProgress"));
  }

  @Test
  public void poundPausesUntilAnotherKey() {
    act(Canvas.KEY_POUND);
    assertTrue((Boolean) get("paused"));
    paint();
    // Pressing pound again keeps the pause, and any other key, here NUM1, resumes play.
    press(Canvas.KEY_POUND);
    assertTrue((Boolean) get("paused"));
    press(Canvas.KEY_NUM1);
    assertFalse((Boolean) get("paused"));
    assertEquals(50, state());
  }

  @Test
  public void quitPromptResumesOnNoAndEndsOnYes() {
    act(-7);
    assertTrue((Boolean) get("quitPrompt"));
    assertFalse((Boolean) get("quitConfirmed"));
    // Left picks yes and NUM8 goes back to no; fire on no resumes play. NUM3 opens the prompt too,
    // and right then fire ends play.
    press(left);
    assertTrue((Boolean) get("quitConfirmed"));
    press(Canvas.KEY_NUM8);
    assertFalse((Boolean) get("quitConfirmed"));
    paint();
    press(fire);
    assertFalse((Boolean) get("quitPrompt"));
    assertEquals(50, state());

    act(Canvas.KEY_NUM3);
    assertTrue((Boolean) get("quitPrompt"));
    press(right, fire);
    assertEquals(5, state());
    paint();
  }
}
