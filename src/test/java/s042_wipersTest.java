/*
 * JUnit tests that start the Processing sketch once and drive it from the test thread. They post
 * mouse and key events, let a few frames pass, then read the sketch's public fields. Every test
 * shares the one sketch instance, so each sets the pause state it needs instead of relying on
 * earlier tests. The helpers wait on frameCount because posted events are handled on the sketch's
 * thread before its next frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class s042_wipersTest {

  static s042_wipers sketch = new s042_wipers();

  @BeforeAll
  static void start() throws Exception {
    PApplet.runSketch(new String[] { "s042_wipers" }, sketch);
    // gives setup time to load palettes and create wipers before any test reads them.
    waitFrames(5);
  }

  // posted events run on the sketch's thread before its next frame
  static void waitFrames(int n) throws Exception {
    // polling every 10 ms gives up after 3000 tries, about 30 seconds, and fails instead of
    // hanging.
    int target = sketch.frameCount + n;
    for (int i = 0; sketch.frameCount < target; i++) {
      assertTrue(i < 3000, "the sketch stopped drawing");
      Thread.sleep(10);
    }
  }

  static void click(int button) throws Exception {
    // the button alone chooses the action; position (10, 10) and click count 1 are the same for
    // every click.
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, 10, 10, button, 1));
    waitFrames(3);
  }

  static void press(char key) throws Exception {
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, 0));
    waitFrames(3);
  }

  static void setPause(boolean pause) throws Exception {
    // a right click toggles pause, so clicking only on a mismatch makes this idempotent.
    if (sketch.pause != pause) click(PApplet.RIGHT);
  }

  // a middle click with steps set to 1: exactly one update on the sketch's thread
  static void stepOnce() throws Exception {
    // saved and restored so that later tests see the sketch's usual step count.
    int steps = sketch.steps;
    sketch.steps = 1;
    click(PApplet.CENTER);
    sketch.steps = steps;
  }

  @Test
  void startLoadsPalettesAndAnimates() throws Exception {
    String file = new String(getClass().getResourceAsStream("/selected2.xml").readAllBytes());
    // splitting gives one more piece than there are tags, e.g. two "<palette>" tags give three
    // pieces, hence minus one.
    assertEquals(file.split("<palette>").length - 1, sketch.palettes.size());
    for (s042_wipers.Palette palette : sketch.palettes) {
      assertTrue(file.contains("<title>" + palette.name + "</title>"));
      assertFalse(palette.colors.isEmpty());
      // the top byte is alpha, so every colour must be fully opaque.
      for (int c : palette.colors) assertEquals(0xFF, c >>> 24);
    }
    assertTrue(sketch.palettes.contains(sketch.currentPalette));
    assertTrue(sketch.wipers.size() >= sketch.wiperCountMin && sketch.wipers.size() <= sketch.wiperCountMax);
    setPause(false);
    int before = sketch.frameNumber;
    waitFrames(3);
    assertTrue(sketch.frameNumber > before);
  }

  @Test
  void leftClickStartsAfresh() throws Exception {
    setPause(true);
    Object oldWiper = sketch.wipers.get(0);
    click(PApplet.LEFT);
    assertFalse(sketch.pause);
    assertNotSame(oldWiper, sketch.wipers.get(0));
    // the restart resets the counter, and only a few frames pass before this check.
    assertTrue(sketch.frameNumber < 10);
  }

  @Test
  void rightClickPausesAndResumes() throws Exception {
    setPause(false);
    click(PApplet.RIGHT);
    int stopped = sketch.frameNumber;
    waitFrames(3);
    assertEquals(stopped, sketch.frameNumber);
    click(PApplet.RIGHT);
    assertTrue(sketch.frameNumber > stopped);
  }

  @Test
  void middleClickRunsStepsThenPauses() throws Exception {
    setPause(true);
    int before = sketch.frameNumber;
    click(PApplet.CENTER);
    assertTrue(sketch.pause);
    // from 100 with steps 5 the counter ends at 105, and the sketch stays paused.
    assertEquals(before + sketch.steps, sketch.frameNumber);
  }

  @Test
  void keyARestartsWithSameColors() throws Exception {
    Object colors = sketch.chosenColors;
    press('a');
    assertSame(colors, sketch.chosenColors);
    // a restart zeroes the counter, runs steps updates, then pauses.
    assertEquals(sketch.steps, sketch.frameNumber);
    assertTrue(sketch.pause);
  }

  @Test
  void keySRestartsWithNewPalette() throws Exception {
    Object oldWiper = sketch.wipers.get(0);
    press('s');
    assertTrue(sketch.currentPalette.colors.containsAll(sketch.chosenColors));
    assertNotSame(oldWiper, sketch.wipers.get(0));
    assertEquals(sketch.steps, sketch.frameNumber);
    assertTrue(sketch.pause);
  }

  @Test
  void spacePrintsTitleAndOtherKeysDoNothing() throws Exception {
    setPause(true);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // autoflush sends the printed title straight into the buffer; the finally block puts
    // System.out back even if an assertion fails.
    System.setOut(new PrintStream(printed, true));
    try {
      press(' ');
      Object colors = sketch.chosenColors, wiper = sketch.wipers.get(0);
      press('x');
      assertSame(colors, sketch.chosenColors);
      assertSame(wiper, sketch.wipers.get(0));
      assertTrue(sketch.pause);
    } finally {
      System.setOut(out);
    }
    // only the space press may print, so the buffer holds exactly one title line.
    assertEquals(sketch.currentPalette.name + System.lineSeparator(), printed.toString());
  }

  @Test
  void edgesWrapOrClamp() throws Exception {
    setPause(true);
    s042_wipers.Wiper wiper = sketch.wipers.get(0);
    sketch.wrap = true;
    // wrapping should move (-10, height+10) to about (width-10, 10); the 2.5 tolerance allows for
    // one update's own movement.
    wiper.position.set(-10, sketch.height + 10);
    stepOnce();
    assertEquals(sketch.width - 10, wiper.position.x, 2.5f);
    assertEquals(10, wiper.position.y, 2.5f);
    sketch.wrap = false;
    wiper.position.set(-10, sketch.height + 10);
    stepOnce();
    // without wrapping, the position is clamped exactly to the nearest edge.
    assertEquals(0, wiper.position.x);
    assertEquals(sketch.height, wiper.position.y);
  }

  @Test
  void lockedWiperDriftsAtConstantRate() throws Exception {
    setPause(true);
    s042_wipers.Wiper wiper = sketch.wipers.get(0);
    wiper.locked = true;
    // centring keeps edge handling out of the two measured steps.
    wiper.position.set(sketch.width / 2, sketch.height / 2);
    float[] moves = new float[4];
    // each pass fills a pair: x change then angle change.
    for (int i = 0; i < 4; i += 2) {
      float x = wiper.position.x, angle = wiper.angle;
      stepOnce();
      moves[i] = wiper.position.x - x;
      moves[i + 1] = wiper.angle - angle;
    }
    assertEquals(moves[0], moves[2], 1e-4f);
    assertEquals(moves[1], moves[3], 1e-6f);
  }

  @Test
  void paletteWidthsAreReadWhenNotIgnored() throws Exception {
    setPause(true);
    ArrayList<s042_wipers.Palette> loaded = sketch.palettes;
    // a fresh list lets the reloaded count be compared with the original load.
    sketch.palettes = new ArrayList<>();
    sketch.ignoreWidth = false;
    sketch.loadPalettes();
    sketch.ignoreWidth = true;
    assertEquals(loaded.size(), sketch.palettes.size());
    for (s042_wipers.Palette palette : sketch.palettes) {
      assertEquals(palette.colors.size(), palette.widths.size());
      // widths are expected to be normalised so that each palette sums to 1.
      assertEquals(1.0f, palette.totalWidth, 1e-4f);
    }
    sketch.palettes = loaded;
  }
}
