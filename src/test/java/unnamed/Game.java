package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import ru.zennovia.app.MainMidlet;

/**
 * Test helper: starts the game in MicroEmulator the way its host does, presses keys on the
 * running canvas from the host's event thread, and reads or sets the game's fields.
 */
final class Game {
  static GameScreen screen;
  static Display display;
  static int up, down, left, right, fire;

  static GameScreen start() {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ru.zennovia.app.MainMidlet"});
    return started();
  }

  /** Waits for the MIDlet that the host started and takes its canvas. */
  static GameScreen started() {
    waitFor(() -> MainMidlet.instance != null && MainMidlet.instance.mainCanvas != null);
    screen = MainMidlet.instance.mainCanvas;
    display = MainMidlet.instance.display;
    up = screen.getKeyCode(Canvas.UP);
    down = screen.getKeyCode(Canvas.DOWN);
    left = screen.getKeyCode(Canvas.LEFT);
    right = screen.getKeyCode(Canvas.RIGHT);
    fire = screen.getKeyCode(Canvas.FIRE);
    return screen;
  }

  /** Runs r on the host's event thread, which also delivers keys and paints, and waits for it. */
  static void onEventThread(Runnable r) {
    Throwable[] thrown = {null};
    CountDownLatch done = new CountDownLatch(1);
    display.callSerially(() -> {
      try {
        r.run();
      } catch (Throwable t) {
        thrown[0] = t;
      }
      done.countDown();
    });
    try {
      assertTrue("event thread stuck", done.await(10, SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    if (thrown[0] != null) throw new AssertionError(thrown[0]);
  }

  static void press(int... keys) {
    for (int key : keys) {
      onEventThread(() -> screen.keyPressed(key));
      onEventThread(() -> screen.keyReleased(key));
    }
  }

  /** Holds a key down until the game's thread has acted on it, then releases it. */
  static void hold(int key, BooleanSupplier acted) {
    onEventThread(() -> screen.keyPressed(key));
    waitFor(acted);
    onEventThread(() -> screen.keyReleased(key));
  }

  /** Holds a key down long enough for the game's thread to repeat it, then releases it. */
  static void holdFor(int key, long ms) {
    long end = System.currentTimeMillis() + ms;
    hold(key, () -> System.currentTimeMillis() >= end);
  }

  /** A key during play: held until the play thread has taken its command. */
  static void act(int key) {
    hold(key, () -> num("command") == 0);
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(5);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static Field field(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      throw new AssertionError(e);
    }
  }

  static Object get(Object owner, String name) {
    try {
      return field(owner, name).get(owner);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  static Object get(String name) {
    return get(screen, name);
  }

  static int num(String name) {
    Object v = get(name);
    return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
  }

  static void set(String name, int value) {
    Field f = field(screen, name);
    try {
      if (f.getType() == byte.class) f.setByte(screen, (byte) value);
      else if (f.getType() == boolean.class) f.setBoolean(screen, value != 0);
      else f.setInt(screen, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  static int state() {
    return num("state");
  }

  static byte[][] board() {
    return (byte[][]) get("board");
  }

  /** Sets the board from the bottom row up, one string of cell values a row; the rest is empty. */
  static void board(String... rows) {
    byte[][] b = board();
    for (int r = 0; r < 12; r++) {
      String[] cells = r < rows.length ? rows[r].split(" ") : new String[0];
      for (int c = 0; c < 10; c++) b[r][c] = c < cells.length ? Byte.parseByte(cells[c]) : 0;
    }
  }

  static void fillBoard(int value) {
    for (byte[] row : board()) java.util.Arrays.fill(row, (byte) value);
  }

  static String row(int r) {
    StringBuilder s = new StringBuilder();
    for (byte cell : board()[r]) s.append(s.length() > 0 ? " " : "").append(cell);
    return s.toString();
  }

  static byte[] cursor() {
    return (byte[]) get("cursor");
  }

  static void cursor(int r, int c) {
    cursor()[0] = (byte) r;
    cursor()[1] = (byte) c;
  }

  /** Keeps the play thread from revealing and pushing the queued row for the next minute. */
  static void holdRows() {
    set("rowProgress", -128);
  }

  /** On the main menu, chooses an item as the arrows and select would. */
  static void choose(int item) {
    set("mainMenuIndex", item);
    press(fire);
  }

  /** From the splash or the main menu, starts the first level as "play" does. */
  static void startPlay() {
    if (state() == 0) press(Canvas.KEY_NUM0);
    if (state() != 50) choose(0);
    holdRows();
  }

  /** Ends the current level: the last row goes in and three empty cells are left to fill. */
  static void winLevel() {
    holdRows();
    fillBoard(1);
    board()[0][0] = board()[5][5] = board()[11][9] = 0;
    set("rowsLeft", 0);
    act(Canvas.KEY_STAR);
    waitFor(() -> state() == 60);
  }

  static byte storedProgress() {
    RecordStorage store = new RecordStorage();
    byte progress = store.loadProgress((byte) -1);
    store.close();
    return progress;
  }

  /** Paints the screen as the host does, on its event thread, and returns the picture. */
  static Image paint() {
    Image image = Image.createImage(screen.width, screen.height);
    onEventThread(() -> screen.paint(image.getGraphics()));
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }
}
