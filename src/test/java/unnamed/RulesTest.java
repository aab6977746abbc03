/*
 * Checks single rules one at a time: key codes and how actions match them, the chunk reader, the
 * record store, the high-score table, text wrapping, animation tracks and clipped sprite frames.
 * The game is started once so that MIDlet and record-store calls work. Tests that change its table
 * or store leave them changed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.zennovia.app.MainMidlet;

/** The rules the jobs rest on, run inside the started game so that the host's API is there. */
public class RulesTest {

  @BeforeClass
  public static void startGame() {
    start();
  }

  @Test
  public void keysMapToDigitGroupsThatActionsMatch() {
    // The asserted codes read as sums of digit groups: 112 is 100 plus 12, and 10015 is 10000 plus
    // 15. An action matches when the code holds the same group in that place. So 12000 matches
    // 2000 through its thousands digit, 11000 does not, and 21 holds 21 in its last two digits,
    // not 1.
    assertEquals(112, screen.mapKey(Canvas.KEY_NUM2));
    assertEquals(10015, screen.mapKey(Canvas.KEY_NUM5));
    assertEquals(21, screen.mapKey(Canvas.KEY_POUND));
    assertEquals(12000, screen.mapKey(-7));
    assertEquals(11000, screen.mapKey(6));
    assertEquals(100, screen.mapKey(up));
    assertEquals(10000, screen.mapKey(fire));
    assertTrue(BaseCanvas.isAction(112, 100));
    assertTrue(BaseCanvas.isAction(112, 12));
    assertFalse(BaseCanvas.isAction(112, 200));
    assertTrue(BaseCanvas.isAction(10015, 10000));
    assertTrue(BaseCanvas.isAction(10015, 15));
    assertFalse(BaseCanvas.isAction(10015, 100));
    assertTrue(BaseCanvas.isAction(2013, 2000));
    assertTrue(BaseCanvas.isAction(12000, 2000));
    assertFalse(BaseCanvas.isAction(11000, 2000));
    assertFalse(BaseCanvas.isAction(21, 1));
  }

  /**
   * A count byte of 3 comes first, then a two-byte value for each chunk: 2, 3 and 1. These match
   * the sizes of ab, cde and f, which follow.
   */
  private static final byte[] CHUNKS = {3, 0, 2, 0, 3, 0, 1, 'a', 'b', 'c', 'd', 'e', 'f'};

  private static byte[] chunk(int index) {
    return ChunkReader.readChunk(index, new DataInputStream(new ByteArrayInputStream(CHUNKS)));
  }

  /** Reads through a stream that gives at most one byte a read, or whose reads of more all fail. */
  private static byte[] chunkThrough(int index, boolean failing) {
    return ChunkReader.readChunk(index, new DataInputStream(new FilterInputStream(new ByteArrayInputStream(CHUNKS)) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (failing) throw new IOException("read failed");
        return super.read(b, off, Math.min(len, 1));
      }
    }));
  }

  @Test(timeout = 10000)
  public void chunkReaderFindsEachChunkByItsOffsetAndNonePastTheCount() {
    assertArrayEquals("ab".getBytes(), chunk(0));
    assertArrayEquals("cde".getBytes(), chunk(1));
    assertArrayEquals("f".getBytes(), chunk(2));
    // Index 3 is past the count of 3, so no chunk is read.
    assertNull(chunk(3));
    assertArrayEquals("cde".getBytes(), chunkThrough(1, false));
    assertArrayEquals("f".getBytes(), chunkThrough(2, false));
    assertNull(chunkThrough(0, true));
    assertNull(chunkThrough(1, true));
    // The game's own text table has an entry at index 8 and none at 9.
    assertTrue(MainMidlet.instance.loadText(8).length > 0);
    assertNull(MainMidlet.instance.loadText(9));
  }

  @Test
  public void recordStorageRoundTripsWithDefaultsInvertedBooleansAndTheNoScoresMarker() throws Exception {
    // The store is deleted first, so every load returns the default it is given.
    RecordStore.deleteRecordStore("collaps");
    RecordStorage store = new RecordStorage();
    assertTrue(store.loadFirstFlag(true));
    assertFalse(store.loadFirstFlag(false));
    assertEquals(3, store.loadProgress((byte) 3));
    assertEquals("NOBODY", store.loadPlayerName("NOBODY"));
    assertNull(store.loadHighScores(null));

    store.saveFirstFlag(true);
    store.saveStarsOn(false);
    int records = store.store.getNumRecords();
    store.saveProgress((byte) 7);
    store.saveProgress((byte) 12);
    // Saving progress twice replaces its record instead of adding a second one.
    assertEquals(records + 1, store.store.getNumRecords());
    RecordEnumeration all = store.store.enumerateRecords(null, null, false);
    while (all.hasNextElement()) {
      byte[] record = all.nextRecord();
      // Records are told apart by their first byte. The saved true is stored as 0 and the saved
      // false as 1, so the booleans are inverted.
      if (record[0] == 1) assertArrayEquals(new byte[] {1, 0}, record);
      if (record[0] == 2) assertArrayEquals(new byte[] {2, 1}, record);
    }
    assertTrue(store.loadFirstFlag(false));
    assertFalse(store.loadStarsOn(true));
    assertEquals(12, store.loadProgress((byte) 0));
    store.savePlayerName("ANN");
    assertEquals("ANN", store.loadPlayerName(""));
    store.saveHighScores(new byte[] {1, 1, 'A', 1, '5'});
    assertArrayEquals(new byte[] {1, 1, 'A', 1, '5'}, store.loadHighScores(null));
    // Saving null writes the no-scores marker, which loads back as null.
    store.saveHighScores(null);
    assertNull(store.loadHighScores(null));
    store.close();
  }

  @Test
  public void highScoresKeepOrderDropTheLastAndEqualScoresDoNotPlace() {
    MainMidlet m = MainMidlet.instance;
    for (String[] entry : m.highScores) entry[0] = entry[1] = "";
    m.playerName = "BOB";
    m.addHighScore("BOB", 120);
    RecordStorage store = new RecordStorage();
    // All entries were blanked, and the stored bytes count one entry, so blank entries are not
    // stored.
    assertArrayEquals(new byte[] {1, 3, 'B', 'O', 'B', 3, '1', '2', '0'}, store.loadHighScores(null));
    store.close();

    // P1 to P19 score 130 to 310, so P19 tops the table and the 120 entry is twentieth. A score
    // equal to the last one does not place, so EQ is dropped.
    for (int i = 1; i < 20; i++) m.addHighScore("P" + i, 120 + i * 10);
    assertArrayEquals(new String[] {"P19", "310"}, m.highScores[0]);
    assertArrayEquals(new String[] {"BOB", "120"}, m.highScores[19]);
    assertFalse(m.qualifiesForHighScore(120));
    m.addHighScore("EQ", 120);
    assertArrayEquals(new String[] {"BOB", "120"}, m.highScores[19]);
    assertTrue(m.qualifiesForHighScore(121));
    m.addHighScore("MID", 215);
    // 215 goes above 210 at index 10 and pushes the rest down one place. The 120 entry falls off,
    // P1 becomes last, and the stored count stays 20.
    assertArrayEquals(new String[] {"MID", "215"}, m.highScores[10]);
    assertArrayEquals(new String[] {"P9", "210"}, m.highScores[11]);
    assertArrayEquals(new String[] {"P1", "130"}, m.highScores[19]);
    store = new RecordStorage();
    assertEquals(20, store.loadHighScores(null)[0]);
    store.close();
  }

  @Test
  public void wrappedTextBreaksAtSpacesAndLineBreaksAndTellsWhatRemains() {
    FontSet fonts = new FontSet();
    fonts.setSize(0);
    WrappedText text = new WrappedText(fonts);
    // The image fits "aaa bbb" plus 2 px, so the four words wrap into two lines of two words each.
    Image image = Image.createImage(fonts.font.stringWidth("aaa bbb") + 2, 100);
    assertEquals(2, text.drawWrapped("aaa bbb ccc ddd", image, 0, 0, 0));
    assertEquals(fonts.font.stringWidth("ccc ddd"), text.lastLineWidth);
    assertEquals(2, text.drawWrapped("aaa\rbbb", image, 0, 0, 0));

    // "ab cd" in the text sets' code: letters less 33, 200 a space, 210 a line break
    byte[] encoded = {'a' - 33, 'b' - 33, (byte) 210, 'c' - 33, 'd' - 33};
    Image oneLine = Image.createImage(100, fonts.lineHeight + 1);
    // The line break needs two lines. The image one line high draws one line and returns true
    // because text remains; the tall image draws both and returns false.
    assertTrue(text.drawWrappedBytes(encoded, oneLine, 0, 0, (byte) 0, 0, 0, 0, 0));
    assertEquals(1, text.lineCount);
    assertFalse(text.drawWrappedBytes(encoded, image, 0, 0, (byte) 0, 0, 0, 0, 0));
    assertEquals(2, text.lineCount);
    assertTrue(text.drawWrappedBytes(null, image, 0, 0, (byte) 0, 0, 0, 0, 0));
  }

  @Test
  public void animationTracksLoopOrEndAfterTheirLastFrame() throws Exception {
    AnimationPlayer player = new AnimationPlayer(screen, new SpriteFont('c'), 'c');
    Vector<?> playing = (Vector<?>) get(player, "playing");
    // Set 0 loops and set 1 plays once. The once track leaves the list after its last frame and
    // sets lastId, while the looping track is still there 700 ms later.
    int looping = player.startAnimation(0, 0, 0, true);
    int once = player.startAnimation(1, 0, 0, false);
    assertEquals(2, playing.size());
    waitFor(() -> player.lastId == once && playing.size() == 1);
    sleep(700);
    assertEquals(1, playing.size());
    assertEquals(looping, get(playing.get(0), "id"));
    player.stopAll();
    assertEquals(0, playing.size());

    // the frames of set 1 last 3 and 3 ticks of 20 ms; the ticks are called here at set times
    player.startAnimation(1, 0, 0, false);
    // With running cleared, advanceFrames is called by reflection at chosen times.
    field(player, "running").setBoolean(player, false);
    long start = (Long) get(playing.get(0), "startTime");
    Method tick = AnimationPlayer.class.getDeclaredMethod("advanceFrames", long.class);
    tick.setAccessible(true);
    // Each frame lasts 3 ticks of 20 ms, which is 60 ms. So 100 ms falls in the second frame, and
    // 200 ms is past the end at 120 ms, which drops the track.
    assertEquals(true, tick.invoke(player, start + 100));
    assertEquals(true, tick.invoke(player, start + 200));
    assertEquals(0, playing.size());
  }

  @Test
  public void centredFramesAreCutAtTheirRightAndBottomLimits() {
    SpriteFont sprites = new SpriteFont('t');
    // anchor, x, y, maxX, maxY: frame 0 is 14 px square, its centre inside the limit, its far
    // side past it
    int[][] cases = {
      {Graphics.HCENTER | Graphics.VCENTER, 20, 20, 23, -1},
      {Graphics.HCENTER | Graphics.VCENTER, 20, 20, -1, 23},
      {Graphics.VCENTER | Graphics.LEFT, 13, 20, -1, 23},
      {Graphics.HCENTER | Graphics.TOP, 20, 13, 23, -1}};
    for (int[] c : cases) {
      Image whole = Image.createImage(40, 40);
      Image cut = Image.createImage(40, 40);
      // A 14 px frame centred on 20 spans 13 to 26, as does one anchored at 13. A limit of 23
      // therefore cuts 23 to 26.
      sprites.drawFrameAnchored(whole.getGraphics(), 0, c[1], c[2], c[0]);
      sprites.drawFrameClipped(cut.getGraphics(), 0, c[1], c[2], c[0], c[3], c[4]);
      boolean hidden = false;
      for (int y = 0; y < 40; y++) {
        for (int x = 0; x < 40; x++) {
          boolean past = c[3] != -1 && x >= c[3] || c[4] != -1 && y >= c[4];
          // Every pixel at or past a limit, where -1 means no limit, must be white in the cut copy
          // and must match the whole copy elsewhere.
          hidden |= past && pixel(whole, x, y) != 0xffffff;
          assertEquals(past ? 0xffffff : pixel(whole, x, y), pixel(cut, x, y));
        }
      }
      // At least one non-white pixel must lie past the limit, or the cut would go untested.
      assertTrue(hidden);
    }
  }
}
