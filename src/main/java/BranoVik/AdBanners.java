package BranoVik;

import javax.microedition.lcdui.Image;

/** The ad banners shown above and below the grid, and the links they open. */
final class AdBanners {
  static Image topImage;
  static Image bottomImage;
  static String topUrl;
  static String bottomUrl;
  // Moves the top banner up and the bottom banner down by this many pixels.
  static int slideOffset;
}
