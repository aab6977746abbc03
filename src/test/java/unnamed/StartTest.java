/*
 * Runs in name order because each test goes on from the screen the last one left. The first starts
 * the game, fills the store and restarts the MIDlet to check what it loads; the second changes the
 * screen size; the third exits from the main menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import ru.zennovia.app.MainMidlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

  @Test
  public void a_startReadsTheStoreAndShowsTheSplash() {
    start();
    // With the in-memory store of a fresh start, the defaults apply.
    assertEquals("USER", MainMidlet.instance.playerName);
    assertEquals(0, MainMidlet.instance.progress);
    RecordStorage store = new RecordStorage();
    store.saveFirstFlag(true);
    store.saveStarsOn(false);
    store.saveTextSet((byte) 1);
    store.saveProgress((byte) 10);
    store.savePlayerName("ANN");
    store.saveHighScores(new byte[] {1, 3, 'B', 'O', 'B', 3, '1', '2', '0'});
    store.close();

    // the host starts the MIDlet again, as its launcher does
    MainMidlet.exit();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    started();
    MainMidlet m = MainMidlet.instance;
    assertTrue(m.firstFlag);
    assertFalse(m.starsOn);
    assertEquals(1, m.textSet);
    assertEquals(10, m.progress);
    assertEquals("ANN", m.playerName);
    assertArrayEquals(new String[] {"BOB", "120"}, m.highScores[0]);
    // Only one entry was stored, so the rest stay blank.
    assertArrayEquals(new String[] {"", ""}, m.highScores[1]);
    assertSplashOfSize(176, 220);
  }

  private static void assertSplashOfSize(int width, int height) {
    assertEquals(0, state());
    Image splash = (Image) get("screenImage");
    assertEquals(width, splash.getWidth());
    assertEquals(height, splash.getHeight());
    paint();
  }

  @Test
  public void b_sizeChangeFromTheHostRebuildsTheSplash() {
    press(Canvas.KEY_NUM0);
    assertEquals(5, state());
    // The size change comes on the event thread as the host would send it, and the game is
    // expected back at a splash of the new size.
    onEventThread(() -> screen.sizeChanged(160, 200));
    assertSplashOfSize(160, 200);
  }

  @Test
  public void c_exitFromTheMainMenuEndsTheMidlet() {
    press(Canvas.KEY_NUM0);
    press(up);
    assertEquals(5, num("mainMenuIndex"));
    // Only the press is sent: the MIDlet is expected to be gone right after it, with instance
    // cleared.
    onEventThread(() -> screen.keyPressed(fire));
    assertNull(MainMidlet.instance);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
  }
}
