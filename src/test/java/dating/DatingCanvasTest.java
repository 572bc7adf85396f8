/*
 * Exercises the dating game's canvas end to end by launching its MIDlet in a headless
 * MicroEmulator, injecting key codes and polling the canvas's state fields until the expected
 * screen appears. start() launches a MIDlet and keeps its canvas in the shared canvas field, and
 * every other helper reads through that field. toTitle, toPlay and briefingToPlay chain these
 * steps to reach a known screen before each test acts. Private fields are read by reflection, and
 * arrays come back as copies. Each wait polls instead of sleeping a fixed time, so a test fails
 * only when its own 30-second limit runs out.
 */
package dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, and drives it with the device's key codes.
 */
public class DatingCanvasTest {
  /**
   * Negative device codes for the soft keys, arrows and fire; number keys come from the Canvas
   * constants.
   */
  private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3,
      RIGHT = -4, FIRE = -5;

  /**
   * Replaced on every start(), so after a relaunch within one test it points at the new MIDlet's
   * canvas.
   */
  private DatingCanvas canvas;

  /** Starts a fresh MIDlet and returns once its canvas is current. */
  private void start() throws Exception {
    // Taken before launching so the wait below ignores a canvas left current by an earlier launch
    // in the same JVM.
    final DatingCanvas previous = canvas;
    Headless.main(new String[] {"--appclassloader", "system", "dating.mainClass"});
    waitFor("the canvas shows", () -> {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      Object current = midlet instanceof mainClass ? Display.getDisplay(midlet).getCurrent() : null;
      return current instanceof DatingCanvas && current != previous;
    });
    canvas = (DatingCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  private void toTitle() throws Exception {
    start();
    // Title is recognised as gameState 2 together with screenState 2.
    waitFor("the title", () -> canvas.gameState == 2 && canvas.screenState == 2);
  }

  /** From the title through the briefing into play, the clock not yet started. */
  private void toPlay() throws Exception {
    toTitle();
    press(RIGHT_SOFT);
    briefingToPlay();
  }

  private void briefingToPlay() throws Exception {
    // Waits for animTick to move past 0 before the first NUM5, so the key reaches a briefing that
    // is already running.
    waitFor("the briefing", () -> canvas.screenState == 3 && intOf("animTick") > 0);
    press(Canvas.KEY_NUM5);
    // The outfit page is recognised only by frameTick reading -1.
    waitFor("the outfit page", () -> intOf("frameTick") == -1);
    press(Canvas.KEY_NUM5);
    waitFor("play", () -> canvas.screenState == 5);
  }

  /** Presses each key and returns once the canvas has handled it. */
  private void press(int... codes) throws Exception {
    for (int code : codes) {
      // Only a press is sent, never a release.
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      CountDownLatch handled = new CountDownLatch(1);
      // The latch runs through the display's serial queue, and its countdown is taken as the point
      // the key has been handled; if it has not run within 5 s, the test fails.
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
      assertTrue("key " + code + " handled", handled.await(5, TimeUnit.SECONDS));
    }
  }

  /** In play, left or right is applied by the next frame. */
  private void steer(int code) throws Exception {
    press(code);
    // gamePhase reading 0 is taken as the move having been applied.
    waitFor("the move applied", () -> intOf("gamePhase") == 0);
  }

  private void dressAsTarget() throws Exception {
    int[] target = arrayOf("targetChoice");
    for (int row = 0; row < 3; row++) {
      // Reads a fresh copy on every pass; because options wrap, at most 8 NUM6 steps on a 9-option
      // row reach the target.
      while (arrayOf("selections")[row] != target[row]) {
        steer(Canvas.KEY_NUM6);
      }
      // Moves to the next row; after row 2 the cursor stays on row 2.
      press(Canvas.KEY_NUM8);
    }
  }

  private static void waitFor(String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      // Fails with the description once 30 s have passed, and otherwise checks again every 20 ms.
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private Object fieldOf(String name) {
    try {
      Field field = DatingCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(canvas);
    }
    catch (ReflectiveOperationException e) {
      // Turns a wrong field name into a test failure with its cause attached.
      throw new AssertionError(e);
    }
  }

  private int intOf(String name) {
    return (Integer) fieldOf(name);
  }

  private int[] arrayOf(String name) {
    // A copy, so a later comparison is not made against a live array that the canvas may change.
    return ((int[]) fieldOf(name)).clone();
  }

  @Test
  public void startShowsLogoThenLoadingThenTitle() throws Exception {
    start();
    // Checked right after start() returns, before the loading state is awaited.
    assertEquals(0, canvas.gameState);
    waitFor("loading", () -> canvas.gameState == 1 && canvas.screenState == 1);
    waitFor("the title", () -> canvas.gameState == 2);
    assertEquals(2, canvas.screenState);
    assertEquals(30, canvas.loadedCount);
    for (int i = 0; i < 30; i++) {
      assertNotNull("sprite " + i, canvas.sprites[i]);
    }
    for (int i = 0; i < 5; i++) {
      assertNotNull("title image " + i, canvas.menuImages[i]);
    }
  }

  @Test
  public void titleMenuCursorWrapsAndItemZeroStartsAGame() throws Exception {
    toTitle();
    press(LEFT_SOFT);
    assertTrue(canvas.menuOpen);
    assertEquals(6, canvas.gameState);
    // UP from cursor 0 wraps to 4, so the title menu has five items.
    press(UP);
    assertEquals(4, intOf("menuCursor"));
    press(Canvas.KEY_NUM8);
    assertEquals(0, intOf("menuCursor"));
    // The cursor goes 0 down to 1, NUM8 to 2, NUM2 back to 1.
    press(DOWN, Canvas.KEY_NUM8, Canvas.KEY_NUM2);
    assertEquals(1, intOf("menuCursor"));
    press(RIGHT_SOFT);
    assertFalse(canvas.menuOpen);
    assertEquals(2, canvas.gameState);

    press(Canvas.KEY_NUM5);
    assertTrue(canvas.menuOpen);
    // The cursor kept 1 while the menu was closed, so one UP reaches item 0, which NUM5 selects.
    press(UP, Canvas.KEY_NUM5);
    waitFor("the briefing", () -> canvas.screenState == 3 && canvas.gameState == 4);
    assertEquals(0, intOf("currentLevel"));
  }

  @Test
  public void textScreensOpenScrollAndReturnToTheMenu() throws Exception {
    toTitle();
    press(LEFT_SOFT, DOWN, FIRE);
    waitFor("the help text", () -> canvas.gameState == 7 && intOf("lineCount") == 16);
    int lastOffset = -1;
    // Presses DOWN until the offset stops changing, which leaves lastOffset at the furthest
    // scroll.
    while (intOf("scrollOffset") != lastOffset) {
      lastOffset = intOf("scrollOffset");
      press(DOWN);
    }
    assertTrue("the help text scrolls", lastOffset > 0);
    // Scrolling stops when the last of the 16 lines is at the bottom of the visible window.
    assertEquals(16, lastOffset + intOf("visibleLines"));
    press(RIGHT_SOFT);
    waitFor("the menu", () -> canvas.gameState == 6);
    assertTrue(canvas.menuOpen);
    // Closing the text resets its scroll for the next opening.
    assertEquals(0, intOf("scrollOffset"));

    // about, then product information: each draws its own text
    press(DOWN, LEFT_SOFT);
    waitFor("the about text", () -> canvas.gameState == 7 && intOf("lineCount") == 9);
    press(RIGHT_SOFT, DOWN, LEFT_SOFT);
    waitFor("the product text", () -> canvas.gameState == 7 && intOf("lineCount") == 5);
  }

  @Test
  public void newGameShowsBriefingThenOutfitThenPlay() throws Exception {
    toTitle();
    press(RIGHT_SOFT);
    waitFor("the briefing", () -> canvas.screenState == 3 && canvas.gameState == 4);
    press(Canvas.KEY_NUM5);
    waitFor("the outfit page", () -> intOf("frameTick") == -1);
    int[] target = arrayOf("targetChoice");
    // Bounds match the option counts that the wrap test below shows: 8, 9 and 8.
    assertTrue(target[0] <= 7 && target[1] <= 8 && target[2] <= 7);
    press(Canvas.KEY_NUM5);
    waitFor("play", () -> canvas.screenState == 5);
  }

  @Test
  public void rowsStopAtTheEndsAndOptionsWrap() throws Exception {
    toPlay();
    // The first NUM5 starts the clock, and UP on row 0 leaves the cursor there.
    press(Canvas.KEY_NUM5, UP);
    steer(LEFT);
    assertEquals(7, arrayOf("selections")[0]);
    steer(RIGHT);
    assertEquals(0, arrayOf("selections")[0]);
    press(DOWN);
    steer(Canvas.KEY_NUM4);
    assertEquals(8, arrayOf("selections")[1]);
    steer(Canvas.KEY_NUM6);
    assertEquals(0, arrayOf("selections")[1]);
    // From row 1, the second DOWN stops at row 2.
    press(DOWN, DOWN);
    steer(LEFT);
    assertEquals(7, arrayOf("selections")[2]);
  }

  @Test
  public void wrongOutfitLosesAndAnyKeyReturnsToTheTitle() throws Exception {
    toPlay();
    press(Canvas.KEY_NUM5);
    dressAsTarget();
    // dressAsTarget left the cursor on row 2, so RIGHT puts only that row off target before FIRE
    // submits.
    steer(RIGHT);
    press(FIRE);
    waitFor("the result", () -> canvas.screenState == 6);
    assertEquals(4, intOf("gamePhase"));
    press(Canvas.KEY_NUM2);
    waitFor("the title", () -> canvas.screenState == 2 && canvas.gameState == 2);
    assertEquals(0, intOf("currentLevel"));
  }

  @Test
  public void theLevelIsLostWhenTheClockRunsOut() throws Exception {
    toPlay();
    press(Canvas.KEY_NUM5);
    waitFor("the time-out", () -> canvas.screenState == 6);
    assertEquals(4, intOf("gamePhase"));
    assertEquals("lost on the first minute past level 0's 20", 21, intOf("elapsedMinutes"));
  }

  @Test
  public void theTargetOutfitWinsLeadingToTheNextBriefingAndTheFifthToTheTitle() throws Exception {
    toPlay();
    for (int level = 0; level < 5; level++) {
      assertEquals(level, intOf("currentLevel"));
      press(Canvas.KEY_NUM5);
      dressAsTarget();
      // In play, once the clock is running, NUM5 submits the outfit.
      press(Canvas.KEY_NUM5);
      waitFor("the result", () -> canvas.screenState == 6);
      assertEquals(5, intOf("gamePhase"));
      press(Canvas.KEY_NUM2);
      if (level < 4) {
        briefingToPlay();
      }
    }
    waitFor("the title", () -> canvas.screenState == 2 && canvas.gameState == 2);
    assertEquals(0, intOf("currentLevel"));
  }

  @Test
  public void playMenuOpensTextScreensResumesAndSubmits() throws Exception {
    toPlay();
    press(Canvas.KEY_NUM5);
    dressAsTarget();
    press(LEFT_SOFT);
    assertTrue(canvas.menuOpen);
    assertEquals(6, canvas.gameState);
    // In the play menu the help text is item 2, one place later than in the title menu.
    press(DOWN, DOWN, FIRE);
    waitFor("the help text", () -> canvas.gameState == 7 && intOf("lineCount") == 16);
    press(RIGHT_SOFT);
    waitFor("the menu", () -> canvas.gameState == 6);
    press(RIGHT_SOFT);
    waitFor("play going on", () -> canvas.gameState == 4 && !canvas.menuOpen);
    int clock = intOf("elapsedMinutes");
    waitFor("the clock", () -> intOf("elapsedMinutes") > clock);

    // The cursor is still on item 2 from the help text, so two UPs reach item 0, which submits.
    press(RIGHT_SOFT, UP, UP, FIRE);
    waitFor("the result", () -> canvas.screenState == 6);
    assertEquals(5, intOf("gamePhase"));
  }

  @Test
  public void playMenuMainMenuReturnsToTheTitle() throws Exception {
    toPlay();
    // NUM8 moves the cursor from 0 to 1, and LEFT_SOFT selects that item.
    press(LEFT_SOFT, Canvas.KEY_NUM8, LEFT_SOFT);
    waitFor("the title", () -> canvas.screenState == 2 && canvas.gameState == 2);
    assertFalse(canvas.menuOpen);
  }

  @Test
  public void theLastItemOfEitherMenuExits() throws Exception {
    toTitle();
    // UP wraps the cursor to the last item.
    press(LEFT_SOFT, UP, FIRE);
    waitFor("the launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof mainClass));

    // Relaunches, and start() skips the old canvas because it is held as the previous one.
    toPlay();
    press(LEFT_SOFT, UP, FIRE);
    waitFor("the launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof mainClass));
  }
}
