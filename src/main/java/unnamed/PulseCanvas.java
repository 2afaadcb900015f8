/*
 * Full-screen canvas for taking a pulse by hand: the first FIRE release starts a Timer that runs
 * SampleTask every 20 ms, which calls advance to scroll a drawn heartbeat trace, and the second
 * FIRE release stops the timer, turns the elapsed time into beats per minute, saves it through
 * PulseStore and reloads the latest readings into pulses and pulseTimes. When not monitoring, the
 * reading at selectedIndex is shown in large digits via DigitRenderer with its time, and UP and
 * DOWN step through the readings. The painting flag is shared with SampleTask so ticks arriving
 * during a paint are dropped.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PulseCanvas extends Canvas 
{
  /**
   * One cycle of trace heights in pixels, all within the 50-pixel graph height; drawGraph indexes
   * it modulo its length of 34.
   */
  private int[] waveform;
  /**
   * Horizontal position of the trace head, moved 2 pixels per tick and wrapped by advance.
   */
  private int scrollOffset;
  private long startTime;
  private boolean monitoring;
  /**
   * True while drawContent runs; read by SampleTask from the timer thread.
   */
  public boolean painting;
  private int width;
  private int height;
  private int centerX;
  /**
   * Readings newest first, filled by PulseStore.loadPulses; null until a reading exists, which
   * drawContent and the UP/DOWN keys check.
   */
  public int[] pulses;
  public long[] pulseTimes;
  public PulseStore pulseStore;
  /**
   * Index into pulses and pulseTimes of the reading on screen.
   */
  public int selectedIndex;
  private Image bufferImage;
  private Graphics bufferGraphics;
  private Font font;
  public Timer timer;
  public SampleTask sampleTask;
  public Image background;
  public Image graphImage;
  public Image pulseIcon;

  public PulseCanvas()
  {
    waveform = new int[] {
      25, 27,30,31,31,30,18, 2,24, 42,36, 31,29,26,22,21,22,
      25,28,30,31,31,31,31,31,31,31,31,31,31,31,31,29,26};
    scrollOffset = 0;
    startTime = 0;
    monitoring = false;
    painting = false;
    // Measured before full-screen mode is set; centerX and graphImage use this width, while width
    // and height are read again afterwards.
    width = getWidth();
    centerX = width / 2;
    pulseStore = new PulseStore();
    selectedIndex = 0;
    font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
    try
    {
      graphImage = Image.createImage(width, 50);
      setFullScreenMode(true);
      width = getWidth();
      height = getHeight();
      background = Image.createImage(width, height);
      Graphics g = background.getGraphics();
      Random rnd = new Random();
      int x1 = rnd.nextInt(width / 2);
      int x2 = rnd.nextInt(width / 2);
      int x3 = rnd.nextInt(width / 2) + (width / 2);
      // x4 falls between width and 1.5*width, so the fourth set of rings is centred past the right
      // edge and only its left part shows.
      int x4 = rnd.nextInt(width / 2) + width;
      int y1 = rnd.nextInt(height / 2);
      int y2 = rnd.nextInt(height / 2) + (height / 2);
      int y3 = rnd.nextInt(height / 2);
      int y4 = rnd.nextInt(height / 2) + (height / 2);
      g.setColor(4403);
      g.fillRect(0,0, width, height);
      for (int b = 0; b < 14; ++b)
      {
        if (b % 2 == 0)
        {
          g.setColor(5696);
        }
        else
        {
          g.setColor(4403);
        }
        // Each ring moves in by b*20 and shrinks by b*40, so all share the centre (x1, y1): x1 -
        // w/2 + 20b + (w - 40b)/2 = x1; alternating colours give banded circles.
        g.fillArc(x1 - (width / 2) + (b * 20), y1 - (height / 2) + (b * 20), width - (b * 40), width - (b * 40), 0, 360);
      }
      for (int b = 0; b < 16; ++b)
      {
        if (b % 2 == 0)
        {
          g.setColor(5696);
        }
        else
        {
          g.setColor(4403);
        }
        g.fillArc(x2 - (width / 2) + (b * 16), y2 - (height / 2) + (b * 16), width - (b * 32), width - (b * 32), 0, 360);
      }
      for (int b = 0; b < 12; ++b)
      {
        if (b % 2 == 0)
        {
          g.setColor(5696);
        }
        else
        {
          g.setColor(4403);
        }
        g.fillArc(x3 - (width / 2) + (b * 12), y3 - (height / 2) + (b * 12), width - (b * 24), width - (b * 24), 0, 360);
      }
      for (int b = 0; b < 14; ++b)
      {
        if (b % 2 == 0)
        {
          g.setColor(5696);
        }
        else
        {
          g.setColor(4403);
        }
        // Sized from height rather than width, with steps of 10 and 20 that likewise keep every
        // ring centred on (x4, y4).
        g.fillArc(x4 - (height / 2) + (b * 10), y4 - (height / 2) + (b * 10), height - (b * 20), height - (b * 20), 0, 360);
      }
      int[] data = new int[width * height];
      background.getRGB(data,0, width, 0, 0, width, height);
      // blur: each pixel becomes the average of its four neighbours, per channel
      int passes = 3;
      for (int p = 0; p < passes; ++p)
      {
        // Works in place, so left and top neighbours already hold this pass's values; the first
        // and last rows are skipped to keep top and bottom in bounds, and at a row's ends left or
        // right is the pixel at the far edge of the adjacent row.
        for (int b = width; b < data.length - width; ++b)
        {
          int top = b - width;
          int left = b - 1;
          int right = b + 1;
          int bottom = b + width;
          // Each channel sum is at most 4*255, so after >>2 it fits in 8 bits and cannot spill
          // into the next channel; alpha bits are dropped.
          data[b] = (((data[top] & 0x000000FF) + (data[left] & 0x000000FF) + (data[right] & 0x000000FF) + (data[bottom] & 0x000000FF)) >> 2)
                    | ((((data[top] >> 8 & 0xFF) + (data[left] >> 8 & 0xFF)
                        + (data[right] >> 8 & 0xFF) + (data[bottom] >> 8 & 0xFF)) >> 2) << 8)
                    | ((((data[top] >> 16 & 0xFF) + (data[left] >> 16 & 0xFF)
                        + (data[right] >> 16 & 0xFF) + (data[bottom] >> 16 & 0xFF)) >> 2) << 16);
        }
      }
      // processAlpha false makes the blurred background fully opaque.
      background = Image.createRGBImage(data, width, height, false);
      bufferImage = Image.createImage(width, height);
      bufferGraphics = bufferImage.getGraphics();
      pulseIcon = Image.createImage("/images/pulse.png");
      // When the platform already double-buffers, dropping bufferImage makes paint draw straight
      // onto the screen Graphics.
      if (isDoubleBuffered())
      {
        bufferImage = null;
      }
    }
    catch (IOException ioex)
    {
      ioex.printStackTrace();
    }
  }

  public final void paint(Graphics g)
  {
    painting = true;
    if (bufferImage != null)
    {
      drawContent(bufferGraphics);
      // Anchored at its bottom-left to (0, height), which places the full-screen buffer at the
      // origin.
      g.drawImage(bufferImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
    }
    else
    {
      bufferGraphics = g;
      drawContent(bufferGraphics);
    }
  }

  private void drawContent(Graphics g)
  {
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setFont(font);
    g.setColor(255,255,255);
    if (monitoring)
    {
      g.setColor(255,0,0);
      // The red banner occupies the third text line and the graph starts right below it at 3 font
      // heights.
      int barTop = (font.getHeight() << 1);
      g.fillRect(0, barTop, width, font.getHeight());
      g.setColor(255,255,255);
      g.drawString("MONITORING", centerX, barTop, Graphics.HCENTER | Graphics.TOP);
      g.drawImage(drawGraph(), centerX, 3 * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
    }
    else
    {
      if (pulses != null)
      {
        DigitRenderer d = new DigitRenderer();
        // Factor 5 makes each digit 15x25 pixels, drawn just below the time line whose baseline
        // sits at height/2.
        g.drawImage(d.renderDigits(String.valueOf(pulses[selectedIndex]), 5), 0, (height / 2) + 5, Graphics.TOP | Graphics.LEFT);
      }
      if (pulses != null)
      {
        g.drawString(formatTime(pulseTimes[selectedIndex]), 0, (height / 2), Graphics.BASELINE | Graphics.LEFT);
      }
      g.drawString("press fire, feel 10 pulses", centerX, 0, Graphics.HCENTER | Graphics.TOP);
      g.drawString("and press again to stop", centerX, g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
      g.drawImage(pulseIcon, width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }
    painting = false;
  }

  private Image drawGraph()
  {
    Graphics gr = graphImage.getGraphics();
    gr.setColor(0,0,0);
    gr.fillRect(0,0, width, 50);
    gr.setColor(0, 64,0);
    for (int b = 0; b < width; b += 10)
    {
      gr.drawLine(b, 0, b, 50);
    }
    for (int b = 0; b < 50; b += 10)
    {
      gr.drawLine(0, b, width, b);
    }
    for (int b = 17; b > 0; --b)
    {
      // Shifts the sampled part of the waveform by one entry every two ticks so the trace shape
      // changes as it scrolls.
      int offset = (scrollOffset >> 1) % waveform.length;
      // Segment 17 is drawn brightest at green 255 and each step left is 15 darker, leaving a
      // fading tail.
      gr.setColor(10, b * 15, 10);
      // Segment b runs from x = scrollOffset - 34 + 2b back 2 pixels, so the leading point sits at
      // scrollOffset and the tail reaches 34 pixels behind it.
      gr.drawLine((scrollOffset - waveform.length) + (b << 1), waveform[(b + offset) % waveform.length],
                  ((scrollOffset - waveform.length) + (b << 1)) - 2, waveform[(b - 1 + offset) % waveform.length]);
    }
    return graphImage;
  }

  public final void advance()
  {
    scrollOffset += 2;
    // Waits until the whole 34-pixel trail has passed the right edge before restarting at the
    // left.
    if (scrollOffset > width + waveform.length)
    {
      scrollOffset = 1;
    }
    repaint();
  }

  public final void keyReleased(int keyCode)
  {
    switch (getGameAction(keyCode))
    {
      case Canvas.FIRE:
        if (monitoring)
        {
          monitoring = !monitoring;
          long endTime = System.currentTimeMillis();
          long elapsedTime = endTime - startTime;
          // Adds a ninth, so the pulse is 600000 / (elapsed*10/9), about 540000/elapsed: nine beat
          // intervals over the measured span, scaled to a minute. For 9000 ms: 9000 + 1000 =
          // 10000, giving 60.
          elapsedTime += elapsedTime / 9;
          // Timer and task are both cancelled before the store is touched, so no further advance
          // calls arrive.
          timer.cancel();
          sampleTask.cancel();
          int pulse = (int )(600000.0 / elapsedTime);
          PulseStore.savePulse(pulse, 20);
          // Reloads the 20 newest readings, so the one just saved lands at index 0.
          PulseStore.loadPulses(20,this);
        }
        else
        {
          sampleTask =new SampleTask(this);
          timer = new Timer();
          // The first tick runs immediately, then every 20 ms; startTime is taken right after
          // scheduling.
          timer.schedule(sampleTask, 0, 20);
          startTime = System.currentTimeMillis();
          monitoring = !monitoring;
        }
        break;
      case Canvas.DOWN:
        if (pulses != null)
        {
          // Adding length before subtracting keeps the result non-negative: with 3 readings, index
          // 0 moves to 2.
          selectedIndex = (selectedIndex + pulses.length - 1) % pulses.length;
        }
        break;
      case Canvas.UP:
        if (pulses != null)
        {
          // Moves toward older readings, wrapping from the last back to index 0.
          selectedIndex = (selectedIndex + 1) % pulses.length;
        }
        break;
      default:
    }
    repaint();
  }

  private static String formatTime(long time)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeZone.getDefault());
    cal.setTime(new Date(time));
    String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
    String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
    String year = String.valueOf(cal.get(Calendar.YEAR));
    // HOUR runs 0 to 11, so 0 is shown as 12 for a 12-hour clock.
    String hour = String.valueOf(cal.get(Calendar.HOUR));
    String minute = String.valueOf(cal.get(Calendar.MINUTE));
    String amPm = String.valueOf(cal.get(Calendar.AM_PM));
    if (hour.equals("0"))
    {
      hour = "12";
    }
    if (day.length() == 1)
    {
      day = "0" + day;
    }
    if (month.length() == 1)
    {
      month = "0" + month;
    }
    if (hour.length() == 1)
    {
      hour = "0" + hour;
    }
    if (minute.length() == 1)
    {
      minute = "0" + minute;
    }
    // AM_PM is 0 for AM and 1 for PM.
    if (amPm.equals("0"))
    {
      amPm = "AM";
    }
    else
    {
      amPm = "PM";
    }
    // Produces day/month/year,hour:minute followed by AM or PM, with day, month, hour and minute
    // padded to two digits.
    return day + "/" + month + "/" + year + "," + hour + ":" + minute + " " + amPm;
  }
}
