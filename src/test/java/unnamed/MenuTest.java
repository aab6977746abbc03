/*
 * Checks the main menu and the settings, info, high-score and level-select screens it opens, in
 * one game that is started once and moved past the splash. Tests share that game, so each must end
 * back at the main menu, state 5, which the set-up asserts before every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.zennovia.app.MainMidlet;

/** The main menu and the screens it opens, each test starting and ending at the main menu. */
public class MenuTest {

  @BeforeClass
  public static void startGame() {
    start();
    press(Canvas.KEY_NUM0);
  }

  @Before
  public void atMainMenu() {
    assertEquals(5, state());
  }

  @Test
  public void mainMenuWrapsOverSixItemsAndOpensTheChosenScreen() {
    set("mainMenuIndex", 0);
    // Up from item 0 wraps to 5, and down from 5 wraps back to 0, so the menu has six items.
    press(up);
    assertEquals(5, num("mainMenuIndex"));
    press(down);
    assertEquals(0, num("mainMenuIndex"));
    // NUM8 moves down and NUM2 moves up, as the arrows do: 0, 1, 2, 3, 2, 3 ends on item 3. NUM5
    // then selects it as fire would.
    press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, down, Canvas.KEY_NUM2, down);
    assertEquals(3, num("mainMenuIndex"));
    paint();
    press(Canvas.KEY_NUM5);
    assertEquals(70, state());
    // Up from the first settings item wraps to the last one, back, which returns to the menu.
    press(up, fire);
    assertEquals(5, state());
  }

  @Test
  public void settingsToggleEachItemAndBackSavesAllThree() {
    MainMidlet m = MainMidlet.instance;
    boolean first = m.firstFlag, second = m.starsOn;
    int set = m.textSet;
    choose(3);
    assertEquals(70, state());
    press(fire);
    press(down, fire);
    press(down, fire);
    assertEquals(!first, m.firstFlag);
    assertEquals(!second, m.starsOn);
    assertEquals(1 - set, m.textSet);
    // Toggling changes only memory: the store keeps the old flag until back saves all three
    // settings.
    RecordStorage store = new RecordStorage();
    assertEquals(first, store.loadFirstFlag(first));
    store.close();
    paint();
    press(down, fire);
    assertEquals(5, state());
    store = new RecordStorage();
    assertEquals(!first, store.loadFirstFlag(first));
    assertEquals(!second, store.loadStarsOn(second));
    assertEquals(1 - set, store.loadTextSet((byte) -1));
    store.close();
  }

  @Test
  public void infoPagesOpenPageWhereThereIsMoreAndGoBack() {
    choose(4);
    assertEquals(80, state());
    press(fire);
    assertEquals(85, state());
    assertTrue((Boolean) get("hasMorePages"));
    // Up on page 0 stays there, while down and up move one page at a time.
    press(up);
    assertEquals(0, num("page"));
    press(down, down);
    assertEquals(2, num("page"));
    press(up);
    assertEquals(1, num("page"));
    paint();
    press(fire);
    assertEquals(80, state());

    // The info list keeps its cursor, so each down and fire opens the next item, and the fourth
    // item returns to the menu.
    press(down, fire);
    assertEquals(87, state());
    assertNotNull(get("tiles"));
    assertFalse((Boolean) get("hasMorePages"));
    press(down);
    assertEquals(0, num("page"));
    paint();
    press(fire);
    assertEquals(80, state());

    press(down, fire);
    assertEquals(88, state());
    assertFalse((Boolean) get("hasMorePages"));
    paint();
    press(fire);
    press(down, fire);
    assertEquals(5, state());
  }

  @Test
  public void highScoreTableTakesTheKeySequenceOrReturnsToTheMenu() {
    MainMidlet.instance.progress = 0;
    int[] sequence = {Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM0, Canvas.KEY_NUM5};
    int[] expected = {5, 10, 15, 20, 24, 24};
    // Each time, the sequence on the table raises progress by 5, saves it and returns to the menu.
    // At 20, adding 5 stops at 24.
    for (int progress : expected) {
      choose(2);
      assertEquals(120, state());
      press(sequence);
      assertEquals(5, state());
      assertEquals(progress, MainMidlet.instance.progress);
      assertEquals(progress, storedProgress());
    }
    choose(2);
    paint();
    // A sequence broken by a wrong key also returns to the menu, with progress unchanged.
    press(Canvas.KEY_POUND, Canvas.KEY_NUM3);
    assertEquals(5, state());
    assertEquals(24, MainMidlet.instance.progress);
  }

  @Test
  public void levelSelectStaysBetweenTheFirstLevelAndProgressAndStartsTheLevel() {
    MainMidlet.instance.progress = 2;
    choose(1);
    assertEquals(65, state());
    assertEquals(2, num("level"));
    // Holding up past the key repeat cannot take the level above progress, 2. Down or NUM6 lowers
    // the level, NUM4 raises it, and 0 is the floor.
    holdFor(up, 150);
    assertEquals(2, num("level"));
    hold(down, () -> num("level") == 1);
    hold(Canvas.KEY_NUM6, () -> num("level") == 0);
    holdFor(down, 150);
    assertEquals(0, num("level"));
    hold(Canvas.KEY_NUM4, () -> num("level") == 1);
    paint();
    press(fire);
    assertEquals(50, state());
    assertEquals(1, num("level"));
    assertEquals(25, num("rowsLeft"));
    paint();
    // -7 opens the quit prompt, and left then fire leaves play for the menu.
    act(-7);
    press(left, fire);
    assertEquals(5, state());
  }
}
