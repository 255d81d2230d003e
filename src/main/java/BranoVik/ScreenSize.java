package BranoVik;

/** The screen size that the game canvas recorded when it was created. */
final class ScreenSize {
  static int width;
  static int height;
}
