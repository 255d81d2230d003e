/*
 * Plain stand-in for the ad service: it fetches no ads. The system property ad.image names a PNG
 * file to serve as the banner, with the link in ad.link; without ad.image no ad is served.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AdService {
  public static void request(final ScreenHandler handler) {
    final String path = System.getProperty("ad.image");
    if (path == null) {
      handler.resetAdImages();
      return;
    }
    Image image = null;
    try {
      final InputStream in = new FileInputStream(path);
      try {
        image = Image.createImage(in);
      }
      finally {
        in.close();
      }
    }
    catch (IOException e) {
      // An unreadable file serves no image.
    }
    final Vector ad = new Vector();
    ad.addElement(image);
    ad.addElement(System.getProperty("ad.link"));
    handler.setAdImages(ad);
  }
}
