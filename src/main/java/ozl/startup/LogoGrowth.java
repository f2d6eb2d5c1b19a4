/*
 * Animates a two-part logo, a body and a leaf: split cuts the source image into a leaf layer and a
 * body layer of the same size, at turns elapsed seconds into a Frame of scales, angles, lift and
 * stretch, and transform turns those numbers into an AffineTransform for each layer. Both layers
 * share one unit coordinate space, so the leaf pivot that transform uses falls inside the region
 * split assigns to the leaf.
 */
package ozl.startup;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public final class LogoGrowth {
  public record Frame(double bodyScale, double leafScale, double angle, double leafAngle, double lift,
                      double stretchX, double stretchY) {}

  private static double unit(double value) { return Math.max(0, Math.min(1, value)); }
  /**
   * Smoothstep on the clamped input: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with zero slope at
   * both ends.
   */
  private static double smooth(double value) { value = unit(value); return value * value * (3 - 2 * value); }
  /**
   * Eased curve from 0 at input 0 to 1 at input 1 that overshoots on the way, e.g. input 0.7 gives
   * v = -0.3 and 1 - 0.0648 + 0.126 ≈ 1.061.
   */
  private static double spring(double value) {
    value = unit(value) - 1;
    return 1 + 2.4 * value * value * value + 1.4 * value * value;
  }

  public static Frame at(double seconds, boolean still) {
    if (still) return new Frame(1, 1, 0, 0, 0, 1, 1);
    // A NaN, infinite or negative time is treated as 0, so the grow-in starts from its first pose.
    double time = Double.isFinite(seconds) ? Math.max(0, seconds) : 0;
    if (time < 3) {
      // Body growth runs from 0.2 s to 2.1 s and leaf growth from 0.7 s to 2.5 s, so at time 0
      // both springs give 0 and the frame is scale 0.24 and 0.05, angles -0.12 and -0.95, lift
      // 0.12.
      double body = spring((time - 0.2) / 1.9);
      double leaf = spring((time - 0.7) / 1.8);
      return new Frame(0.24 + 0.76 * body, 0.05 + 0.95 * leaf,
        -0.12 * (1 - unit(body)), -0.95 * (1 - unit(leaf)), 0.12 * (1 - unit(body)), 1, 1);
    }
    // After the grow-in, a 30 s cycle is idle except for five windows: a full turn at 1–6 s, a
    // wobble at 6–6.6 s, a leaf wave at 8–12 s, a hop at 15–18.2 s and a lean at 21–26 s.
    double rhythm = (time - 3) % 30;
    double body = 0, leaf = 0, lift = 0, xScale = 1, yScale = 1;
    if (rhythm >= 1 && rhythm < 6) {
      double part = (rhythm - 1) / 5;
      double softness = Math.pow(Math.sin(Math.PI * part), 2);
      // Ends at 2π, a whole turn, so the pose matches rest when the window closes.
      body = Math.PI * 2 * smooth(part);
      lift = -0.007 * softness;
    } else if (rhythm >= 6 && rhythm < 6.6) {
      double part = (rhythm - 6) / 0.6;
      body = 0.025 * Math.sin(Math.PI * 2 * part) * (1 - part);
    } else if (rhythm >= 8 && rhythm < 12) {
      double part = (rhythm - 8) / 4;
      double softness = Math.pow(Math.sin(Math.PI * part), 2);
      // sin(4π·part) gives two full leaf swings, and the sin² envelope brings them in and out from
      // zero.
      leaf = 0.55 * Math.sin(Math.PI * 4 * part) * softness;
      body = -0.018 * softness;
    } else if (rhythm >= 15 && rhythm < 18.2) {
      double part = (rhythm - 15) / 3.2;
      // Hop in three phases: a squash (wider, shorter) until part 0.24, a jump until 0.76, then a
      // smaller squash to recover. At rhythm 16.6, part is 0.5, swing is 1, and the result is lift
      // -0.105, stretch 0.975 by 1.035, leaf -0.16 and body 0.
      if (part < 0.24) {
        double swell = Math.pow(Math.sin(Math.PI * part / 0.24), 2);
        xScale += 0.06 * swell;
        yScale -= 0.07 * swell;
        lift = 0.016 * swell;
      } else if (part < 0.76) {
        double swing = Math.sin(Math.PI * (part - 0.24) / 0.52);
        lift = -0.105 * swing;
        body = 0.045 * Math.sin(Math.PI * 2 * (part - 0.24) / 0.52);
        xScale -= 0.025 * swing;
        yScale += 0.035 * swing;
        leaf = -0.16 * swing;
      } else {
        double recovery = Math.sin(Math.PI * (part - 0.76) / 0.24);
        xScale += 0.025 * recovery;
        yScale -= 0.028 * recovery;
        lift = 0.007 * recovery;
      }
    } else if (rhythm >= 21 && rhythm < 26) {
      double softness = Math.pow(Math.sin(Math.PI * ((rhythm - 21) / 5)), 2);
      body = -0.08 * softness;
      leaf = 0.14 * softness;
      lift = -0.009 * softness;
    }
    return new Frame(1, 1, body, leaf, lift, xScale, yScale);
  }

  public record Parts(BufferedImage body, BufferedImage leaf) {}

  /**
   * Sends each pixel to exactly one of two full-size ARGB images, so coordinates line up and
   * pixels not copied stay transparent.
   */
  public static Parts split(BufferedImage source) {
    int width = source.getWidth();
    int height = source.getHeight();
    BufferedImage trunk = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    BufferedImage leaves = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int argb = source.getRGB(x, y);
        int red = argb >> 16 & 255;
        int green = argb >> 8 & 255;
        int blue = argb & 255;
        // A leaf pixel lies right of 65% of the width and above 27% of the height, and is greener
        // than it is red or blue. In a 100×100 image that is x 66–99 and y 0–26.
        boolean leaf = x > width * 0.65 && y < height * 0.27 && green > red && green > blue;
        (leaf ? leaves : trunk).setRGB(x, y, argb);
      }
    }
    return new Parts(trunk, leaves);
  }

  public static AffineTransform transform(double centreX, double centreY, double bodyScale, double bodyAngle,
                                          double leafScale, double leafAngle, boolean leaf) {
    return transform(centreX, centreY, bodyScale, bodyAngle, leafScale, leafAngle, leaf, 1, 1);
  }

  /**
   * AffineTransform applies the last-called step first: the point (0.5, 0.5) in unit space lands
   * on the centre, then is stretched, scaled and rotated about it.
   */
  public static AffineTransform transform(double centreX, double centreY, double bodyScale, double bodyAngle,
                                          double leafScale, double leafAngle, boolean leaf,
                                          double stretchX, double stretchY) {
    AffineTransform result = new AffineTransform();
    result.translate(centreX, centreY);
    result.rotate(bodyAngle);
    result.scale(bodyScale * stretchX, bodyScale * stretchY);
    result.translate(-0.5, -0.5);
    // The leaf first turns and scales about (0.7, 0.24), inside its split region, and then follows
    // the body's rotation and stretch.
    if (leaf) {
      result.translate(0.7, 0.24);
      result.rotate(leafAngle);
      result.scale(leafScale, leafScale);
      result.translate(-0.7, -0.24);
    }
    return result;
  }
}
