/*
 * Stand-in for the ad service client's callback: the screen that shows the banners it serves.
 * Only the two calls that the game implements.
 */
package unnamed;

import java.util.Vector;

public interface ScreenHandler {
  /** Element 0 is the banner image, element 1 its link. */
  void setAdImages(Vector images);

  /** No ad is served: the screen shows its own banner. */
  void resetAdImages();
}
