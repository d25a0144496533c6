/*
 * Paints RouteOverlay into mutable Images and checks single pixels or counts of one colour in a
 * rectangle, with alpha masked off so they compare as 24-bit RGB. The first test reads the
 * MapCanvas that the MIDlet started in startMIDlet put on the display, so that start must run
 * before it. The other tests build their own overlay from the square route and its corner
 * waypoints, once in rendered mode and once in overlay mode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Paints into mutable Images on MicroEmulator's headless device, on which the MIDlet is started.
 */
public class RouteOverlayTest {

  private static final int BACKDROP = 0x204080;
  private static final int WHITE = 0xffffff;
  private static final int RED = 0xff0000;
  private static final int ORANGE = 0xff9c01;

  @BeforeClass
  public static void startMIDlet() {
    // Runs once for the class; without it Display has no current MIDlet and the first test's cast
    // fails.
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "RouteMIDlet"});
  }

  /** A closed square from (0, 0) to (1000, 1000) raw units, clockwise, a point every 50 units. */
  private static short[] square() {
    short[] path = new short[80 * 3];
    for (int i = 0; i < 80; i++) {
      int step = (i % 20) * 50;
      int[] xz = {step, 0, 1000, step, 1000 - step, 1000, 0, 1000 - step};
      // i / 20 picks the side and its x, z pair from xz, e.g. i = 25 is side 1 with step 250,
      // giving (1000, 250); y stays 0 from the array default.
      path[i * 3] = (short) xz[i / 20 * 2];
      path[i * 3 + 2] = (short) xz[i / 20 * 2 + 1];
    }
    return path;
  }

  /** Waypoints at the square's corners; the current one, (1000, 0), heads to (1000, 1000). */
  private static TrackData corners() {
    TrackData data = new TrackData();
    data.nodeCount = 4;
    data.nodes = new TrackNode[4];
    for (int i = 0; i < 4; i++) {
      // Gives corners (0,0), (1000,0), (1000,1000), (0,1000) for i = 0 to 3, shifted into 20
      // fractional bits; every heading is the unit +z.
      long x = (i == 1 || i == 2) ? 1000L << 20 : 0;
      long z = i >= 2 ? 1000L << 20 : 0;
      data.nodes[i] = new PositionedNode(new Vector3(x, 0, z), new Vector3(0, 0, 1L << 20));
    }
    data.currentIndex = 1;
    data.currentNode = data.nodes[1];
    return data;
  }

  private static int[] pixels(Image aImage) {
    int[] rgb = new int[aImage.getWidth() * aImage.getHeight()];
    aImage.getRGB(rgb, 0, aImage.getWidth(), 0, 0, aImage.getWidth(), aImage.getHeight());
    for (int i = 0; i < rgb.length; i++) {
      // The alpha byte is dropped so colours match the 24-bit constants whatever alpha the Image
      // reports.
      rgb[i] &= 0xffffff;
    }
    return rgb;
  }

  private static int pixel(Image aImage, int aX, int aY) {
    // Row-major index; each call copies the whole image again.
    return pixels(aImage)[aY * aImage.getWidth() + aX];
  }

  private static int count(Image aImage, int aColor, int aX, int aY, int aWidth, int aHeight) {
    int[] rgb = pixels(aImage);
    int n = 0;
    for (int y = aY; y < aY + aHeight; y++) {
      for (int x = aX; x < aX + aWidth; x++) {
        // Rows run from aY to aY + aHeight - 1, and the rectangle must lie inside the image.
        if (rgb[y * aImage.getWidth() + x] == aColor) n++;
      }
    }
    return n;
  }

  @Test
  public void startShowsTheShippedTrackInBothHalves() {
    RouteMIDlet.MapCanvas canvas = (RouteMIDlet.MapCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    Image image = Image.createImage(w, h);
    canvas.paint(image.getGraphics());
    assertTrue(count(image, ORANGE, 0, 0, w, h / 2) > 0);
    assertTrue(count(image, ORANGE, 0, h / 2, w, h - h / 2) > 0);
  }

  @Test
  public void renderedModeDrawsRouteAndWaypointsOverTheBackdrop() {
    Image image = Image.createImage(140, 150);
    // The area is 120 by 120 at (10, 20), so the assertions below add that origin to each map
    // pixel.
    new RouteOverlay(square(), corners(), 120, 120, 10, 20, 120, 120, 0xff000000 | BACKDROP, true, 2, 4).paint(image.getGraphics());
    // a map pixel is margin/2 + raw * 110 / 1000, rounded down
    assertEquals(RED, pixel(image, 10 + 5, 20 + 5));
    assertEquals(ORANGE, pixel(image, 10 + 114, 20 + 5));
    // x 60 lies on the top edge halfway along, expected white; (60, 60) is inside the square and
    // should show only backdrop.
    assertEquals(WHITE, pixel(image, 10 + 60, 20 + 5));
    assertEquals(BACKDROP, pixel(image, 10 + 60, 20 + 60));
  }

  @Test
  public void paintCachedDrawsTheMapWithoutMarkers() {
    Image image = Image.createImage(120, 120);
    new RouteOverlay(square(), corners(), 120, 120, 0, 0, 120, 120, 0xff000000 | BACKDROP, true, 2, 4).paintCached(image.getGraphics());
    assertEquals(WHITE, pixel(image, 60, 5));
    assertEquals(BACKDROP, pixel(image, 60, 60));
    // No red or orange pixel anywhere means waypoint markers are left out.
    assertEquals(0, count(image, RED, 0, 0, 120, 120) + count(image, ORANGE, 0, 0, 120, 120));
  }

  /** Every step of the square is kept, which fills the overlay path up to its closing pair. */
  @Test
  public void overlayModeTurnsTheHeadingUpAroundTheViewCentre() {
    Image image = Image.createImage(240, 240);
    new RouteOverlay(square(), corners(), 120, 120, 0, 0, 240, 240, 0xff000000 | BACKDROP, false, 2, 4).paint(image.getGraphics());
    // The current waypoint sits at the view centre in orange, and its +z heading points up the
    // image.
    assertEquals(ORANGE, pixel(image, 120, 120));
    // the next waypoint, 109 map pixels down the heading
    assertEquals(RED, pixel(image, 120, 120 - 109));
    assertEquals(WHITE, pixel(image, 120, 60));
    // Both side edges are expected black (0), not the white a new mutable Image starts with.
    assertEquals(0, pixel(image, 0, 120));
    assertEquals(0, pixel(image, 239, 120));
    assertEquals(BACKDROP, pixel(image, 60, 180));
  }

  @Test
  public void overlayRouteIsThickerThanOnePixel() {
    Image image = Image.createImage(240, 240);
    new RouteOverlay(square(), corners(), 120, 120, 0, 0, 240, 240, 0xff000000 | BACKDROP, false, 2, 4).paint(image.getGraphics());
    // A 40-pixel row at y 60 should cross the route in exactly 3 white pixels.
    assertEquals(3, count(image, WHITE, 100, 60, 40, 1));
  }

  @Test
  public void routeWithoutExtentInZPaintsNothing() {
    // All three points have z 0; mode 0 is rendered and mode 1 is overlay.
    short[] flat = {0, 0, 0, 500, 0, 0, 1000, 0, 0};
    for (int mode = 0; mode < 2; mode++) {
      Image image = Image.createImage(120, 120);
      int[] before = pixels(image);
      new RouteOverlay(flat, corners(), 120, 120, 0, 0, 120, 120, 0xff000000 | BACKDROP, mode == 0, 2, 4).paint(image.getGraphics());
      // The image must be unchanged pixel for pixel.
      assertArrayEquals(before, pixels(image));
    }
  }
}
