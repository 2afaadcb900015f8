/*
 * Draws a string of digits and dots as a scaled 3x5 dot-matrix image: each character picks a
 * 15-entry slice of a boolean bitmap table, lit cells are filled white on black, and every black
 * pixel is then made transparent so the glyphs can be drawn over any background.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitRenderer
{
  /**
   * Declared before the table so their values are already set when its initializer runs; moving
   * them below it would leave every cell false.
   */
  public boolean lit = true;
  public boolean unlit = false;
  // 3x5 bitmaps for the digits 0-9 followed by '.'
  private boolean[] digitBits = {
    lit, lit, lit, lit, unlit, lit, lit, unlit, lit, lit, unlit, lit, lit, lit, lit,
    unlit, unlit, lit, unlit, unlit, lit, unlit, unlit, lit, unlit, unlit, lit, unlit, unlit, lit,
    lit, lit, lit, unlit, unlit, lit, lit, lit, lit, lit, unlit, unlit, lit, lit, lit,
    lit, lit, lit, unlit, unlit, lit, lit, lit, lit, unlit, unlit, lit, lit, lit, lit,
    lit, unlit, lit, lit, unlit, lit, lit, lit, lit, unlit, unlit, lit, unlit, unlit, lit,
    lit, lit, lit, lit, unlit, unlit, lit, lit, lit, unlit, unlit, lit, lit, lit, lit,
    lit, lit, lit, lit, unlit, unlit, lit, lit, lit, lit, unlit, lit, lit, lit, lit,
    lit, lit, lit, unlit, unlit, lit, unlit, unlit, lit, unlit, unlit, lit, unlit, unlit, lit,
    lit, lit, lit, lit, unlit, lit, lit, lit, lit, lit, unlit, lit, lit, lit, lit,
    lit, lit, lit, lit, unlit, lit, lit, lit, lit, unlit, unlit, lit, lit, lit, lit,
    unlit, unlit, unlit, unlit, unlit, unlit, unlit, unlit, unlit, unlit, unlit, unlit, unlit, unlit, lit};

  /**
   * Characters other than '0'-'9' and '.' make Integer.parseInt throw NumberFormatException, and
   * an empty string gives a negative width.
   */
  public final Image renderDigits(String digits, int factor)
  {
    // Three columns per glyph plus one blank column between glyphs, all scaled by factor; for "72"
    // at factor 5 that is 2*15 + 1*5 = 35 pixels wide and 25 high.
    int width = (digits.length() * 3 * factor) + ((digits.length() -1) * factor);
    int height = 5 * factor;
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    g.setColor(0,0,0);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    for (int b = 0; b < digits.length(); ++b)
    {
      g.setColor(255, 255, 255);
      int digit = 0;
      if (digits.charAt(b) == '.')
      {
        digit = 10;
      }
      else
      {
        digit = Integer.parseInt(String.valueOf(digits.charAt(b)));
      }
      for (int row = 0; row < 5; ++row)
      {
        for (int column = 0; column < 3; ++column)
        {
          // Glyph d starts at d*15 and each row holds three cells, so '7', row 1, column 2 reads
          // index 105 + 3 + 2 = 110.
          if (digitBits[(digit * 15) + (row * 3) + column])
          {
            // Glyph b starts at x = 4*b*factor, leaving one scaled column after each three-column
            // glyph.
            g.fillRect((b << 2) * factor + column * factor, row * factor, factor, factor);
          }
        }
      }
      g.setColor(0,0,0);
      // Blanks the gap column just left of glyph b; for the first glyph this lies at -factor,
      // outside the image.
      int pleft = ((b << 2) - 1) * factor;
      g.fillRect(pleft, 0, factor, image.getHeight());
    }
    int[] data = new int[image.getWidth() * image.getHeight()];
    image.getRGB(data, 0, image.getWidth(), 0, 0, image.getWidth() , image.getHeight());
    for (int b = 0; b < data.length; ++b)
    {
      // black pixels become fully transparent
      int alpha = 255;
      int rgb = data[b] & 0x00FFFFFF;
      if (rgb == 0)
      {
        alpha = 0;
      }
      // Rebuilds the pixel as 0xAARRGGBB with alpha 255 for any lit colour, so createRGBImage with
      // processAlpha true keeps the gaps see-through.
      data[b] = rgb + (alpha << 24);
    }
    return Image.createRGBImage(data, image.getWidth(), image.getHeight(), true);
  }
}
