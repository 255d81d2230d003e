package BranoVik;

import javax.microedition.lcdui.Image;

/** Image scaling, and the back icon drawn at the bottom right of the game screen. */
final class ImageUtil {
  static Image backIcon;

  /** Nearest-neighbour scaling to width by height, keeping the alpha channel. */
  static Image scale(final Image source, final int width, final int height) {
    final int sourceWidth = source.getWidth();
    final int sourceHeight = source.getHeight();
    final int[] sourcePixels = new int[sourceWidth * sourceHeight];
    source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
    final int[] pixels = new int[width * height];
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        pixels[y * width + x] = sourcePixels[(y * sourceHeight / height) * sourceWidth + x * sourceWidth / width];
      }
    }
    return Image.createRGBImage(pixels, width, height, true);
  }

  static {
    try {
      ImageUtil.backIcon = Image.createImage("/res/back.png");
    }
    catch (Exception e) {
      System.out.println("Image Not Loading");
    }
  }
}
