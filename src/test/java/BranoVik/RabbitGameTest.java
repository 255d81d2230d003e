/*
 * Runs the real MIDlet in a headless MicroEmulator at 240x320 and plays it by sending key presses
 * and taps through the emulator's display access, then reads the game canvas's private and static
 * fields by reflection to check the result. One emulator and one MIDlet are shared by all tests
 * through static fields set in startMidlet. Each test starts from a fresh canvas by picking a menu
 * entry, because the MIDlet builds a new canvas for every pick. Each input helper waits on settle
 * so that assertions see the handled event, and waitFor polls for changes made by the game's own
 * timers and threads.
 */
package BranoVik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Plays the game through the MIDlet as MicroEmulator starts it, headless, at 240x320. */
public class RabbitGameTest {
  /**
   * MicroEmulator posts this prefix before the URL in its message when the MIDlet asks to open a
   * link; the listener strips it and keeps only the link.
   */
  private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
  /**
   * The link that the game's own banner opens when no served image loads;
   * unreadableBannerFallsBackToTheBundledOne expects it.
   */
  private static final String BUNDLED_LINK = "http://www.gamestudio.example/";
  // The links that the MIDlet asked the device to open, as MicroEmulator reports them.
  private static final Vector<String> opened = new Vector<String>();
  private static BranoVikMIDlet midlet;
  private static DisplayAccess display;

  static {
    // Registered in a static block, so it is already listening before startMidlet launches the
    // MIDlet; messages without the prefix are ignored.
    Message.addListener((level, title, text, e) -> {
      if (text.startsWith(REQUEST)) {
        opened.add(text.substring(REQUEST.length()));
      }
    });
  }

  @BeforeClass
  public static void startMidlet() throws Exception {
    // The resizable device lets sizeChangeBlocksInputUntilTheSizeIsBack change the screen size.
    // The system class loader makes statics such as RabbitCanvas.bestScore the same ones the game
    // writes.
    Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "BranoVik.BranoVikMIDlet" });
    // Polls until the emulator reports this MIDlet as current, then until startApp has put its
    // menu on screen.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof BranoVikMIDlet);
    midlet = (BranoVikMIDlet) MIDletBridge.getCurrentMIDlet();
    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    waitFor(() -> display.getCurrent() instanceof List);
  }

  @Test
  public void menuOffersEachGridAndShowsIt() throws Exception {
    // An earlier test may have left another screen current, so the menu is shown again first.
    midlet.openMenu();
    waitFor(() -> display.getCurrent() instanceof List);
    final List menu = (List) display.getCurrent();
    final String[] entries = new String[menu.size()];
    for (int i = 0; i < entries.length; ++i) {
      entries[i] = menu.getString(i);
    }
    assertArrayEquals(new String[] { "3 x 3", "4 x 4", "5 x 5", "Exit" }, entries);
    for (int size = 3; size <= 5; ++size) {
      final RabbitCanvas canvas = pick(size - 3);
      // Checked right after the pick, well inside the two seconds before GameLoop clears
      // readyState.
      assertTrue("the ready image shows first", canvas.readyState);
      waitFor(() -> canvas.hasTarget);
      assertFalse(canvas.readyState);
      // A size-by-size grid should give exactly size distinct x positions and size distinct y
      // positions.
      assertEquals(size, distinct((int[]) field(canvas, "cellXs")));
      assertEquals(size, distinct((int[]) field(canvas, "cellYs")));
    }
  }

  @Test
  public void eachTickBringsANewRabbit() throws Exception {
    final RabbitCanvas canvas = pick(0);
    waitFor(() -> canvas.hasTarget);
    // Two presses on cell 0 make sure of a miss: even if the first hits, the second lands on a
    // rabbit that can no longer be hit.
    key(53);
    key(53);
    assertTrue(canvas.missedState);
    // The next tick clears missedState and makes the new rabbit hittable in the same step.
    waitFor(() -> !canvas.missedState);
    assertTrue("the new rabbit can be hit", canvas.targetHittable);
    final Set<Integer> targets = new HashSet<Integer>();
    // Six samples 800 ms apart; random picks should give more than one cell.
    for (int tick = 0; tick < 6; ++tick) {
      targets.add((Integer) field(canvas, "targetIndex"));
      Thread.sleep(800L);
    }
    assertTrue(targets.size() > 1);
  }

  @Test
  public void keyHitScoresAndKeyMissCostsALife() throws Exception {
    final RabbitCanvas canvas = play(0);
    moveToTarget(canvas);
    key(53);
    // A null canvas reads a static field, so score and livesLeft belong to the class; one hit
    // scores 10.
    assertEquals(10, field(null, "score"));
    assertTrue(RabbitCanvas.bestScore >= 10);
    assertFalse("the hit mark shows", canvas.targetHittable);
    // Moving one cell right takes the hammer off the rabbit, so the press is a miss whatever the
    // hit state: 10 lives become 9.
    key(54);
    key(53);
    assertEquals(9, field(null, "livesLeft"));
    assertTrue(canvas.missedState);
  }

  @Test
  public void tapHitsAndMisses() throws Exception {
    final RabbitCanvas canvas = play(1);
    final int target = (Integer) field(canvas, "targetIndex");
    tapCell(canvas, target);
    assertEquals(target, field(canvas, "selectedCell"));
    assertEquals(10, field(null, "score"));
    tap(5, 160);
    assertEquals("a tap beside the grid counts no miss", 10, field(null, "livesLeft"));
    // Adding 5 to a cell of the 16 in a 4x4 grid moves it one row down and one column right,
    // wrapping, and never gives the target. For example, target 14 gives 3.
    final int other = (target + 5) % 16;
    tapCell(canvas, other);
    assertEquals(other, field(canvas, "selectedCell"));
    assertEquals(9, field(null, "livesLeft"));
    assertTrue(canvas.missedState);
  }

  @Test
  public void secondHitOnTheSameRabbitScoresNothing() throws Exception {
    final RabbitCanvas canvas = play(0);
    moveToTarget(canvas);
    key(53);
    key(53);
    assertEquals(10, field(null, "score"));
    assertEquals("the key counts a miss", 9, field(null, "livesLeft"));
    // A tap on a rabbit that was already hit leaves both score and lives unchanged, unlike the key
    // press above.
    tapCell(canvas, (Integer) field(canvas, "targetIndex"));
    assertEquals(10, field(null, "score"));
    assertEquals("the tap does nothing", 9, field(null, "livesLeft"));
  }

  @Test
  public void movesWrapAtEveryEdge() throws Exception {
    for (int size = 3; size <= 5; ++size) {
      final RabbitCanvas canvas = pick(size - 3);
      // Digit keys 4, 6, 2, 8 move left, right, up, down. On 3x3 from cell 0: left wraps to 2,
      // right wraps to 0, up wraps to 6, down wraps to 0, then right 1, down 4, left 3, up 0.
      final int[] keys = { 52, 54, 50, 56, 54, 56, 52, 50 };
      final int[] cells = { size - 1, 0, size * (size - 1), 0, 1, size + 1, size, 0 };
      for (int i = 0; i < keys.length; ++i) {
        key(keys[i]);
        assertEquals(size + "x" + size + " key " + (char) keys[i], cells[i], field(canvas, "selectedCell"));
      }
    }
  }

  @Test
  public void gameOverShowsOverlayAndSavesBestScore() throws Exception {
    playToGameOver(1);
    assertEquals(String.valueOf(RabbitCanvas.bestScore), Storage.load("MAXscore"));
    // On the overlay any key opens the menu.
    key(49);
    waitFor(() -> display.getCurrent() instanceof List);
  }

  @Test
  public void bestScoreCarriesOverAndALowerScoreKeepsIt() throws Exception {
    playToGameOver(1);
    final int best = RabbitCanvas.bestScore;
    // Clears the in-memory best so that rerunning startApp must read it back from the record
    // store.
    RabbitCanvas.bestScore = 0;
    MIDletBridge.getMIDletAccess(midlet).startApp();
    assertEquals(best, RabbitCanvas.bestScore);
    // A game with no hits scores 0, which must not overwrite the saved best.
    playToGameOver(0);
    assertEquals(String.valueOf(best), Storage.load("MAXscore"));
  }

  @Test
  public void servedBannerOpensItsOwnLink() throws Exception {
    // Copies the bundled back icon to a temporary file so that AdService.request has a readable
    // PNG to serve when the next pick asks for an ad.
    final File banner = File.createTempFile("banner", ".png");
    try (InputStream in = RabbitGameTest.class.getResourceAsStream("/res/back.png")) {
      Files.copy(in, banner.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    System.setProperty("ad.image", banner.getPath());
    System.setProperty("ad.link", "http://ads.test/offer");
    try {
      pick(0);
      final int links = opened.size();
      key(-1);
      key(-5);
      // opened checks that each key sequence and the tap opened the served link exactly once more.
      assertEquals("http://ads.test/offer", opened(links + 1));
      key(-2);
      key(-2);
      key(-5);
      assertEquals("http://ads.test/offer", opened(links + 2));
      tap(100, 300);
      assertEquals("http://ads.test/offer", opened(links + 3));
    }
    finally {
      System.clearProperty("ad.image");
      System.clearProperty("ad.link");
      banner.delete();
    }
  }

  @Test
  public void unreadableBannerFallsBackToTheBundledOne() throws Exception {
    // The file can't be read, so the service passes a null image. The test expects the bundled
    // banner, scaled to the 240-pixel width, to open BUNDLED_LINK.
    System.setProperty("ad.image", "no-such-banner.png");
    try {
      pick(0);
      final int links = opened.size();
      assertEquals(240, AdBanners.topImage.getWidth());
      tap(100, 10);
      assertEquals(BUNDLED_LINK, opened(links + 1));
    }
    finally {
      System.clearProperty("ad.image");
    }
  }

  @Test
  public void softKeyAndBackIconOpenTheMenu() throws Exception {
    pick(0);
    key(-7);
    waitFor(() -> display.getCurrent() instanceof List);
    pick(0);
    // The bottom-right pixel, where the back icon is drawn.
    tap(239, 319);
    waitFor(() -> display.getCurrent() instanceof List);
  }

  @Test
  public void sizeChangeBlocksInputUntilTheSizeIsBack() throws Exception {
    final RabbitCanvas canvas = pick(0);
    final J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    final Rectangle size = device.getDisplayRectangle();
    // Swaps to 320x240. While the size differs, key 6 must not move the hammer off cell 0. Once
    // the size is restored, the same key moves it to 1.
    device.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
    display.sizeChanged();
    key(54);
    assertEquals(0, field(canvas, "selectedCell"));
    device.setDisplayRectangle(size);
    display.sizeChanged();
    key(54);
    assertEquals(1, field(canvas, "selectedCell"));
  }

  @Test
  public void showingTheGameAgainPutsFocusOnTheGrid() throws Exception {
    final RabbitCanvas canvas = pick(0);
    key(-1);
    assertFalse(canvas.gridVisible);
    midlet.openMenu();
    waitFor(() -> display.getCurrent() instanceof List);
    Display.getDisplay(midlet).setCurrent(canvas);
    waitFor(() -> canvas.gridVisible);
    assertEquals(1, field(canvas, "focus"));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    final BranoVikMIDlet exiting = midlet;
    // The Exit entry calls notifyDestroyed. startMidlet then launches a new MIDlet, because later
    // tests, in any order, need one running.
    pickEntry(3);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != exiting);
    startMidlet();
    assertNotSame(exiting, midlet);
  }

  /** Picks a menu entry and gives the game canvas it shows. */
  private static RabbitCanvas pick(final int entry) throws Exception {
    final Object before = pickEntry(entry);
    // Waits for a canvas to replace the menu; since each pick builds a new canvas, the one
    // returned belongs to this game.
    waitFor(() -> display.getCurrent() instanceof RabbitCanvas && display.getCurrent() != before);
    return (RabbitCanvas) display.getCurrent();
  }

  private static Object pickEntry(final int entry) throws Exception {
    midlet.openMenu();
    waitFor(() -> display.getCurrent() instanceof List);
    final List menu = (List) display.getCurrent();
    menu.setSelectedIndex(entry, true);
    // Stands for choosing the selected entry of the implicit list, which reaches
    // BranoVikMIDlet.commandAction.
    display.commandAction(List.SELECT_COMMAND, menu);
    return menu;
  }

  /** Picks a grid and waits for the first rabbit, then stops the timer so that it stays. */
  private static RabbitCanvas play(final int entry) throws Exception {
    final RabbitCanvas canvas = pick(entry);
    // Stopping the timer keeps the rabbit in place; settle flushes anything the last tick queued.
    waitFor(() -> canvas.hasTarget && canvas.targetHittable);
    canvas.stopTimer();
    settle();
    return canvas;
  }

  private static void playToGameOver(final int hits) throws Exception {
    final RabbitCanvas canvas = play(0);
    moveToTarget(canvas);
    if (hits > 0) {
      key(53);
    }
    // Moves off the rabbit and then misses ten times, using up all ten lives; with hits set to 1
    // the score is 10, otherwise 0.
    key(54);
    for (int miss = 0; miss < 10; ++miss) {
      key(53);
    }
    Thread.sleep(500L);
    // At 500 ms GameOverTask is still in its two-second sleep, so exactly one thread should have
    // it on its stack.
    assertEquals("one GameOverTask while the game-over image is repainted", 1, Thread.getAllStackTraces().values().stream()
        .filter(trace -> Arrays.stream(trace).anyMatch(frame -> frame.getClassName().equals("BranoVik.GameOverTask"))).count());
    waitFor(() -> Integer.valueOf(2).equals(field(canvas, "state")));
  }

  /** Moves the hammer from cell 0 of a 3x3 grid onto the rabbit. */
  private static void moveToTarget(final RabbitCanvas canvas) throws Exception {
    final int target = (Integer) field(canvas, "targetIndex");
    // Column is target mod 3 and row is target div 3; for example, target 7 takes one step right
    // and two steps down.
    for (int column = 0; column < target % 3; ++column) {
      key(54);
    }
    for (int row = 0; row < target / 3; ++row) {
      key(56);
    }
  }

  private static void key(final int keyCode) throws Exception {
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
    settle();
  }

  private static void tap(final int x, final int y) throws Exception {
    display.pointerPressed(x, y);
    display.pointerReleased(x, y);
    settle();
  }

  private static void tapCell(final RabbitCanvas canvas, final int cell) throws Exception {
    tap(((int[]) field(canvas, "cellXs"))[cell] + 5, ((int[]) field(canvas, "cellYs"))[cell] + 5);
  }

  /** Waits until the events queued so far have been handled. */
  private static void settle() throws Exception {
    final CountDownLatch done = new CountDownLatch(1);
    // callSerially runs after the events already queued, so the latch opens only once those events
    // have been handled; the wait is limited to 5 seconds.
    Display.getDisplay(midlet).callSerially(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  private static void waitFor(final BooleanSupplier condition) throws Exception {
    // Gives up after 10 seconds, polling every 20 ms.
    final long end = System.currentTimeMillis() + 10000L;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20L);
    }
  }

  /** The last link opened, once count links have been. */
  private static String opened(final int count) throws Exception {
    waitFor(() -> opened.size() >= count);
    // Requires exactly count links, so an extra open from a single action fails the test.
    assertEquals(count, opened.size());
    return opened.lastElement();
  }

  private static Object field(final RabbitCanvas canvas, final String name) {
    try {
      // getDeclaredField reaches private fields; the caller passes a null canvas for static ones.
      final Field field = RabbitCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(canvas);
    }
    catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static int distinct(final int[] values) {
    final Set<Integer> seen = new HashSet<Integer>();
    for (final int value : values) {
      seen.add(value);
    }
    return seen.size();
  }
}
