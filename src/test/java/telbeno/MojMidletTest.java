/*
 * Drives MojMidlet under MicroEmulator's headless runner and checks its trial countdown, the pulse
 * timing between two FIRE presses, wrapping through readings, the twenty-reading store, key
 * checking and digit rendering. Each test first calls start, which waits until the register form
 * is on screen. Later helpers reach into the MIDlet's fields: they register by filling codeField
 * and firing registerCommand, and they press keys by sending key releases to pulseCanvas. Results
 * are read back from the "key" and "puls" record stores and through the IdentityStore and
 * PulseStore static methods.
 */
package telbeno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.DigitRenderer;
import unnamed.IdentityStore;
import unnamed.PulseCanvas;
import unnamed.PulseStore;

// Each test starts the MIDlet as MicroEmulator does, with fresh in-memory record stores,
// and runs on the trial's tries: no valid key is ever made or stored.
public final class MojMidletTest
{
  private MojMidlet midlet;

  private void start() throws Exception
  {
    // The MIDlet left from an earlier test is remembered so the wait below cannot pass on that old
    // instance.
    final Object before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "telbeno.MojMidlet"});
    waitUntil(20000, () -> MIDletBridge.getCurrentMIDlet() != before
        && MIDletBridge.getCurrentMIDlet() instanceof MojMidlet
        && ((MojMidlet)MIDletBridge.getCurrentMIDlet()).registerForm != null);
    midlet = (MojMidlet)MIDletBridge.getCurrentMIDlet();
    // A non-null registerForm only means it was built; this second wait makes sure it is the
    // displayed screen before a test acts on it.
    waitForCurrent(midlet.registerForm);
  }

  private static void waitUntil(long millis, BooleanSupplier condition) throws InterruptedException
  {
    // Polls every 10 ms until the condition holds or the deadline passes.
    for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
    {
      Thread.sleep(10);
    }
    // The condition is checked again here, so one that turns true right at the deadline still
    // passes.
    assertTrue("timed out", condition.getAsBoolean());
  }

  private void waitForCurrent(Object screen) throws InterruptedException
  {
    waitUntil(2000, () -> Display.getDisplay(midlet).getCurrent() == screen);
  }

  private void register(String entry)
  {
    midlet.codeField.setString(entry);
    // Fires the command as if the user had pressed it on the form, so the MIDlet's own handler
    // stores the key and picks the next screen.
    midlet.commandAction(midlet.registerCommand, midlet.registerForm);
  }

  private String text(int item)
  {
    // Item 0 holds the activation code and item 2 the tries line, as the first test expects.
    return ((StringItem)midlet.registerForm.get(item)).getText();
  }

  private void press(int gameAction)
  {
    // The canvas acts on key release, so only keyReleased is sent, with the key code mapped from
    // the game action.
    midlet.pulseCanvas.keyReleased(midlet.pulseCanvas.getKeyCode(gameAction));
  }

  private static String readKey() throws Exception
  {
    // Opening with create set to true keeps the read from failing when no key was ever saved; an
    // empty store yields null.
    RecordStore rs = RecordStore.openRecordStore("key", true);
    if (rs.getNumRecords() == 0)
    {
      return null;
    }
    return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
  }

  private static int pulseFor(long t)
  {
    // Turns an interval t in ms into the expected reading, using integer division for t / 9; for
    // example t = 900 gives 600000 / 1000 = 600.
    return (int)(600000.0 / (t + t / 9));
  }

  @Test
  public void startShowsTheRegisterFormWithTheActivationCodeAndFiveTries() throws Exception
  {
    start();
    String code = IdentityStore.readUid();
    assertTrue(code, code.matches("[A-Z]{10}"));
    assertEquals("Activation Code\n" + code, text(0));
    assertEquals("5 tries left\n", text(2));
  }

  @Test
  public void eachStartUsesATryDownToZeroAndKeepsTheFirstCode() throws Exception
  {
    start();
    String code = IdentityStore.readUid();
    // The count drops by one per saveUid call and then stays at zero, so the last two calls both
    // leave 0.
    int[] expected = {4, 3, 2, 1, 0, 0};
    for (int i = 0; i < expected.length; ++i)
    {
      midlet.license.saveUid();
      assertEquals(expected[i], midlet.license.remaining);
      assertEquals(code, IdentityStore.readUid());
    }
  }

  @Test
  public void wrongOrEmptyKeyRunsThePulseScreenWhileTriesLastThenEndsTheMidlet() throws Exception
  {
    start();
    register("");
    // An empty entry saves no key but still leads to the pulse screen.
    assertNull(readKey());
    waitForCurrent(midlet.pulseCanvas);

    register("1");
    assertEquals("1", readKey());
    waitForCurrent(midlet.pulseCanvas);

    // Five more saveUid calls use up the remaining tries, so the next wrong key ends the MIDlet.
    for (int i = 0; i < 5; ++i)
    {
      midlet.license.saveUid();
    }
    register("2");
    assertEquals("2", readKey());
    // The new key replaces the old one instead of adding a second record.
    assertEquals(1, RecordStore.openRecordStore("key", false).getNumRecords());
    waitUntil(2000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  @Test
  public void fireTwiceStoresAndShowsTheReading() throws Exception
  {
    start();
    register("1");
    waitForCurrent(midlet.pulseCanvas);
    long beforeStart = System.currentTimeMillis();
    press(Canvas.FIRE);
    long afterStart = System.currentTimeMillis();
    Thread.sleep(300);
    // The sampling task's scheduled time proves that the first FIRE started timing.
    assertTrue(midlet.pulseCanvas.sampleTask.scheduledExecutionTime() >= beforeStart);
    long beforeStop = System.currentTimeMillis();
    press(Canvas.FIRE);
    long afterStop = System.currentTimeMillis();

    PulseCanvas canvas = midlet.pulseCanvas;
    assertEquals(1, canvas.pulses.length);
    // A longer interval gives a lower reading, so the widest possible interval sets the lower
    // bound and the narrowest sets the upper; about 300 ms gives 600000 / 333, which is 1801.
    assertTrue(canvas.pulses[0] + "", canvas.pulses[0] >= pulseFor(afterStop - beforeStart));
    assertTrue(canvas.pulses[0] + "", canvas.pulses[0] <= pulseFor(beforeStop - afterStart));
    assertTrue(canvas.pulseTimes[0] >= beforeStop && canvas.pulseTimes[0] <= afterStop);
    // The reading screen paints: digits, date and the pulse icon.
    canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
  }

  @Test
  public void upAndDownStepThroughTheReadingsAndWrap() throws Exception
  {
    start();
    register("1");
    for (int i = 0; i < 3; ++i)
    {
      press(Canvas.FIRE);
      // The short sleep keeps each reading's interval above zero.
      Thread.sleep(5);
      press(Canvas.FIRE);
    }
    PulseCanvas canvas = midlet.pulseCanvas;
    assertEquals(3, canvas.pulses.length);
    // From index 0, DOWN wraps back to the last reading and UP moves forward, wrapping from the
    // last reading to index 0.
    press(Canvas.DOWN);
    assertEquals(2, canvas.selectedIndex);
    press(Canvas.UP);
    assertEquals(0, canvas.selectedIndex);
    press(Canvas.UP);
    assertEquals(1, canvas.selectedIndex);
  }

  @Test
  public void pulseStoreKeepsTheNewestTwentyAndLoadsThemNewestFirst() throws Exception
  {
    start();
    PulseCanvas canvas = midlet.pulseCanvas;
    for (int pulse = 1; pulse <= 3; ++pulse)
    {
      PulseStore.savePulse(pulse, 20);
    }
    PulseStore.loadPulses(20, canvas);
    assertArrayEquals(new int[] {3, 2, 1}, canvas.pulses);

    // Saving 22 more readings brings the total to 25, so only 25 down to 6 may remain, newest
    // first.
    for (int pulse = 4; pulse <= 25; ++pulse)
    {
      PulseStore.savePulse(pulse, 20);
    }
    assertEquals(20, RecordStore.openRecordStore("puls", false).getNumRecords());
    PulseStore.loadPulses(20, canvas);
    int[] newest = new int[20];
    for (int i = 0; i < 20; ++i)
    {
      newest[i] = 25 - i;
    }
    assertArrayEquals(newest, canvas.pulses);
  }

  @Test
  public void verifyRefusesAMissingOrWrongKey() throws Exception
  {
    start();
    assertFalse(midlet.license.verify());
    IdentityStore.saveKey("12345");
    assertFalse(midlet.license.verify());
  }

  @Test
  public void renderDigitsLightsTheDigitAndDotPixels() throws Exception
  {
    start();
    Image image = new DigitRenderer().renderDigits("7.1", 1);
    String[] rows = {
      "###.......#",
      "..#.......#",
      "..#.......#",
      "..#.......#",
      "..#...#...#"};
    assertEquals(11, image.getWidth());
    assertEquals(5, image.getHeight());
    int[] argb = new int[11 * 5];
    image.getRGB(argb, 0, 11, 0, 0, 11, 5);
    for (int y = 0; y < 5; ++y)
    {
      for (int x = 0; x < 11; ++x)
      {
        // A lit pixel must be exactly opaque white.
        int expected = rows[y].charAt(x) == '#' ? 0xFFFFFFFF : 0;
        // For an unlit pixel only the alpha byte is masked and compared, so its colour bits are
        // ignored.
        assertEquals("pixel " + x + "," + y, expected, argb[y * 11 + x] & (expected == 0 ? 0xFF000000 : -1));
      }
    }
  }
}
