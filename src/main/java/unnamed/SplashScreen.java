/*
 * Paints the whole canvas black and draws the word "Pulse" in white, centred horizontally with its
 * baseline at mid-height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Canvas
{
  public final void paint(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(255, 255, 255);
    g.drawString("Pulse", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
  }
}
