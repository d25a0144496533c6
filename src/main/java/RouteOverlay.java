/*
 * Projects a route, given as packed x, y, z short triples, onto a small map and draws it with
 * waypoint dots in one of two modes chosen at construction. The constructor copies the waypoints
 * and current node from TrackData and calls buildPath, which finds the bounding box, derives a
 * fixed-point scale, and then either paints a thick route into a cached image or stores a thinned
 * list of map points. paint then either blits that image with unrotated markers, or redraws the
 * stored path every frame rotated around the current node so its heading points up. Coordinates
 * use 20 fractional bits throughout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RouteOverlay {

  /**
   * Route span in x and z in 20-bit fixed point; y is measured but never used for drawing.
   */
  private long extentX;
  private long extentZ;
  // x center
  private long centerX;
  // z center
  private long centerZ;

  private TrackNode current;
  private TrackNode[] points;
  private int pointCount;
  
  private int currentIndex;

  private int anchor = 20;

  /**
   * Static scratch, shared by every instance, used only by the extent pass of buildPath.
   */
  private static long[] vec = new long[3];

  /**
   * In rendered mode this holds the whole map, with the route in white over aColor; otherwise it
   * is a solid aColor backdrop the size of the view.
   */
  private Image cachedImage;

  /**
   * Top-left corner on the target Graphics where the map or the view is drawn.
   */
  private int originX;
  private int originY;
  private int viewWidth;
  private int viewHeight;
  private int halfViewWidth;
  private int halfViewHeight;
  private int mapWidth = 240;
  private int mapHeight = 240;
  private int halfMapWidth;
  private int halfMapHeight;

  /**
   * Pixels left free across the map, half on each side of the route.
   */
  private int margin = 10;

  /**
   * Map pixels per raw route unit, with 20 fractional bits.
   */
  private long scaleX, scaleY;
  /**
   * Consecutive x, y pairs in unrotated map pixels, closed by repeating the first pair; pathLength
   * counts ints, not points.
   */
  private int[] pathPoints = null;
  private int[] tempPath = null;
  private int pathLength = 0;

  private boolean rendered = false;

  /**
   * Reference vector (0, -1) that the current heading is compared against to get the rotation.
   */
  private int[] direction = new int[2];

  /**
   * Any exception from buildPath is printed and swallowed, so cachedImage or pathPoints may stay
   * null; paint checks both before drawing, and paintCached checks the image.
   */
  public RouteOverlay(short[] aPathData, TrackData aData, int aMapWidth, int aMapHeight, int aOriginX, int aOriginY, int aViewWidth, int aViewHeight, int aColor, boolean aRendered, int aBrushWidth, int aMapScale) {
    new Profiler();
    new Sampler();
    new Sampler();
    this.current = aData.currentNode;
    this.points = aData.nodes;
    this.pointCount = aData.nodeCount;
    this.currentIndex = aData.currentIndex;

    this.rendered = aRendered;
    try {
      buildPath(aPathData, aMapWidth, aMapHeight, aOriginX, aOriginY, aViewWidth, aViewHeight, aColor, aBrushWidth, aMapScale);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * These initializers run before the constructor body despite their position, so buildPath starts
   * from the extreme values. drawMarkers also reads minX and minZ later.
   */
  private long minX=Long.MAX_VALUE;
  private long minY=Long.MAX_VALUE;
  private long minZ=Long.MAX_VALUE;
  private long maxX=Long.MIN_VALUE;
  private long maxY=Long.MIN_VALUE;
  private long maxZ=Long.MIN_VALUE;

  private void buildPath(short[] aPathData, int aMapWidth, int aMapHeight, int aOriginX, int aOriginY, int aViewWidth, int aViewHeight, int aColor, int aBrushWidth, int aMapScale) {

    // compute extent
    for (int i = 0; i < aPathData.length; i += 3) {
      // Shifting the shorts left by 20 puts them in the same fixed-point format as node positions
      // and as the scale.
      vec[0] = ((long) aPathData[i]) << 20;
      vec[1] = ((long) aPathData[i +1]) << 20;
      vec[2] = ((long) aPathData[i + 2]) << 20;
      if (vec[0] < minX) minX = vec[0];
      if (vec[0] > maxX) maxX = vec[0];
      if (vec[1] < minY) minY = vec[1];
      if (vec[1] > maxY) maxY = vec[1];
      if (vec[2] < minZ) minZ = vec[2];
      if (vec[2] > maxZ) maxZ = vec[2];
    }
    // Both extents must be nonzero, because the scale below divides by them.
    this.extentX = maxX - minX;
    this.extentZ = maxZ - minZ;

    // compute center
    this.centerX =(maxX + minX) >> 1;
    this.centerZ =(maxZ + minZ) >> 1;

    this.originX = aOriginX;
    this.originY = aOriginY;
    this.viewWidth = aViewWidth;
    this.viewHeight = aViewHeight;
    this.halfViewWidth = viewWidth / 2;
    this.halfViewHeight = viewHeight / 2;
    this.mapWidth = aMapWidth;
    this.mapHeight = aMapHeight;
    this.halfMapWidth = mapWidth / 2;
    this.halfMapHeight = mapHeight / 2;
    long mw = mapWidth - margin;
    long mh = mapHeight - margin;
    // Example: an extent of 1000 raw units on a 240-pixel map gives 230/1000 pixels per unit,
    // which is about 241172 in 20-bit fixed point.
    this.scaleX = (mw << 40) / this.extentX;
    this.scaleY = (mh << 40) / this.extentZ;

    int w = aBrushWidth;
    int s = aMapScale;
    long x0, z0, x1, z1;
    Image mapImage = null;
    Graphics g = null;
    // The path gets two ints for each x, y, z triple, and one more pair for the closing pair.
    if (!this.rendered) {
      tempPath = new int[aPathData.length * 2/3 + 2];
      pathLength = 0;
    }

    if (cachedImage == null) {
      if (rendered) {
        mapImage = Image.createImage(mapWidth,mapHeight);
        g = mapImage.getGraphics();
        g.setColor(0);
        g.fillRect(0,0,mapWidth,mapHeight);
        g.setColor(0xffffff);
      }
      // x2, y2 and z2 track the last kept point. They start at the first point, so the first
      // iteration sees a zero-length step and always skips it.
      long x2 = (((long) aPathData[0]) << 20);
      long y2 = (((long) aPathData[1]) << 20);
      long z2 = (((long) aPathData[2]) << 20);
      for (int i = 0; i < aPathData.length; i += 3) {
        // next point;
        long x3 = (((long) aPathData[i]) << 20);
        long y3 = (((long) aPathData[i+1]) << 20);
        long z3 = (((long) aPathData[i+2]) << 20);

        // Example with the scale above: a point 500 units left of center maps to 120 - 115 = 5
        // pixels, which is exactly the margin/2 inset.
        x0 = ((x2 - centerX) * scaleX >> 20) + ((long)halfMapWidth << 20);
        z0 = ((z2 - centerZ) * scaleY >> 20) + ((long)halfMapHeight << 20);
        x1 = ((x3 - centerX) * scaleX >> 20) + ((long)halfMapWidth << 20);
        z1 = ((z3 - centerZ) * scaleY >> 20) + ((long)halfMapHeight << 20);

        // The first point is recorded separately, because the first loop iteration never reaches
        // the recording below.
        if (i == 0 && !rendered) {
          tempPath[pathLength] = (int) (x0 >> 20);
          tempPath[pathLength + 1] = (int) (z0 >> 20);
          pathLength += 2;
        }

        // skip points closer than 3 pixels to the last kept one
        if ((Math.abs(x0 - x1) < (3 << 20)) &&
          (Math.abs(z0 - z1) < (3 << 20))) continue;
        // Only kept points advance x2, so short steps accumulate until the route has moved at
        // least 3 pixels in some axis from the last kept point.
        x2=x3;
        y2=y3;
        z2=z3;

        long dx = x1 - x0;
        long dz = z1 - z0;
        // Dividing 2^40 by the MathUtil.sqrt of the squared length and shifting by 20 scales dx
        // and dz down to a direction vector of about one pixel.
        long r = (1L << 40) / MathUtil.sqrt(dx * dx + dz * dz);
        dx = r * dx >> 20;
        dz = r * dz >> 20;
        // (nz, nx) is the segment direction turned by a right angle, used to offset parallel
        // strokes sideways.
        long nx = -dx;
        long nz = dz;
        if (rendered) {
          // With n = 8*w/s, this draws 2n parallel lines spread from about one pixel on one side
          // to one pixel on the other. For example, w = 2 and s = 4 give 8 lines. If n is 0, no
          // lines are drawn.
          for (long j = -(8 * w / s); j < 8 * w / s; j += 1) {
            g.drawLine((int) ((x0 + j * nz / (8 * w / s)) >> 20), (int) ((z0 + j * nx / (8 * w / s)) >> 20),
                (int) ((x1 + j * nz / (8 * w / s)) >> 20), (int) ((z1 + j * nx / (8 * w / s)) >> 20));
          }
        } else {
          // Only the start of each kept segment is stored; its end is stored as the start of the
          // next kept segment.
          tempPath[pathLength] = (int) (x0 >> 20);
          tempPath[pathLength + 1] = (int) (z0 >> 20);
          pathLength += 2;
        }

      }
      
      if (rendered) {
        // replace black by color
        int[] rgbData = new int[mapWidth * mapHeight];
        // The background was filled opaque black and the route white, so replacing black pixels
        // recolors only the background.
        mapImage.getRGB(rgbData, 0, mapWidth, 0, 0, mapWidth, mapHeight);
        for (int i = 0; i < rgbData.length; i++) {
          if (rgbData[i] == 0xff000000) rgbData[i] = aColor;
        }
        this.cachedImage = Image.createRGBImage(rgbData, mapWidth, mapHeight,true);
      } else {
        // In overlay mode the path is not baked in; this image is just a flat backdrop for the
        // view.
        int[] rgbData = new int[viewWidth * viewHeight];
        for (int i = 0; i < rgbData.length; i++) {
          rgbData[i] = aColor;
        }
        this.cachedImage = Image.createRGBImage(rgbData, viewWidth, viewHeight,true);
      }

      if (!rendered) {
        // Repeating the first point closes the path into a loop for drawOverlay.
        tempPath[pathLength] = tempPath[0];
        tempPath[pathLength + 1] = tempPath[1];
        pathLength += 2;

        direction[0] = 0;
        direction[1] = -1;

        pathPoints = new int[pathLength];
        System.arraycopy(tempPath, 0, pathPoints, 0, pathLength);
        tempPath = null;
        System.gc();

      }
    }
  }

  /**
   * The mode fixed at construction decides between a static map with markers and a per-frame
   * rotated overlay.
   */
  public final void paint(Graphics aG) {
    if (rendered) {
      if (cachedImage != null) {
        drawMarkers(aG);
      }
    } else {
      drawOverlay(aG);
    }
  }

  private void drawMarkers(Graphics aG) {
    int cw = aG.getClipWidth();
    int ch = aG.getClipHeight();

    aG.drawImage(cachedImage, originX, originY, Graphics.TOP | Graphics.LEFT);

    for (int i = 0; i < pointCount; i++) {
      // (p - min) * scale plus margin/2 gives the same pixel as buildPath's center-based mapping,
      // because halfMapWidth minus (mapWidth - margin)/2 equals margin/2.
      int x = originX + margin/2 + (int) (((((PositionedNode) points[i]).position.x - minX) * scaleX) >> 40);
      int z = originY + margin/2 + (int) (((((PositionedNode) points[i]).position.z - minZ) * scaleY) >> 40);

      if (i == currentIndex) {
        aG.setColor(0xff9c01);
      } else {
        aG.setColor(0xff0000);
      }
      aG.fillArc(x - 3, z - 3, 6, 6, 0, 360);
    }
    aG.setClip(0, 0, cw, ch);
  }

 private void drawOverlay(Graphics aGraphics) {
   // Both the path and the backdrop must exist, because buildPath may have failed.
   if (!this.rendered && this.pathPoints != null && cachedImage != null  ) {
      aGraphics.setColor(0xffffff);

     int cw = aGraphics.getClipWidth();
     int ch = aGraphics.getClipHeight();
     aGraphics.setClip(this.originX, this.originY, this.viewWidth, this.viewHeight);

     aGraphics.drawImage(this.cachedImage, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
     int current_x, current_y;
     // Current node position in unrotated map pixels, computed the same way as the path points.
     current_x = (int) (((((PositionedNode) current).position.x - this.centerX) * this.scaleX) >> 40) + this.halfMapWidth;
     current_y = (int) (((((PositionedNode) current).position.z - this.centerZ) * this.scaleY) >> 40) + this.halfMapHeight;

    int viewCenterX, viewCenterY, x0, y0, x1, y1;
     // The current node is drawn at the center of the view.
     viewCenterX = this.originX + this.halfViewWidth;
     viewCenterY = this.originY + this.halfViewHeight;

     // rotate the map so that the heading points up
     long cos = this.direction[0] * ((PositionedNode) this.current).heading.x + this.direction[1] * ((PositionedNode) this.current).heading.z;
     // cos and sin are taken for the heading angle against (0, -1), sin from 1 - cos² in fixed
     // point. The sign of heading.x picks the direction of the rotation.
     long sin = MathUtil.sqrt((1L << 40) - cos * cos);
     if (((PositionedNode) this.current).heading.x > 0) sin = -sin;

     for (int i = 0; i < pathLength - 2; i += 2) {
       x0 = this.pathPoints[i];
       y0 = this.pathPoints[i + 1];
       x1 = this.pathPoints[i + 2];
       y1 = this.pathPoints[i + 3];
       // Rotates each point about the current node. Example: a heading of (0, -1) gives cos =
       // 1<<20 and sin = 0, so points are only translated.
       int nx0 = (int) (((x0 - current_x) * cos - (y0 - current_y) * sin) >> 20);
       int ny0 = (int) (((x0 - current_x) * sin + (y0 - current_y) * cos) >> 20);
       int nx1 = (int) (((x1 - current_x) * cos - (y1 - current_y) * sin) >> 20);
       int ny1 = (int) (((x1 - current_x) * sin + (y1 - current_y) * cos) >> 20);
       x0 = nx0 + viewCenterX;
       y0 = ny0 + viewCenterY;
       x1 = nx1 + viewCenterX;
       y1 = ny1 + viewCenterY;      
       byte flags0, flags1;
       flags0 = 0;
       // Outcode bits: 3 means above, 2 below, 1 left of and 0 right of the view.
       flags0 |= (y0 < this.originY ? 1 : 0) << 3;
       flags0 |= (y0 > this.originY + this.viewHeight ? 1 : 0) << 2;
       flags0 |= (x0 < this.originX ? 1 : 0) << 1;
       flags0 |= (x0 > this.originX + this.viewWidth ? 1 : 0);
       flags1 = 0;
       flags1 |= (y1 < this.originY ? 1 : 0) << 3;
       flags1 |= (y1 > this.originY + this.viewHeight ? 1 : 0) << 2;
       flags1 |= (x1 < this.originX ? 1 : 0) << 1;
       flags1 |= (x1 > this.originX + this.viewWidth ? 1 : 0);

       // skip segments lying entirely on one side outside the view
       if ((flags0 & flags1) == 0) {
         // The segment is drawn unless both ends lie past the same edge; segments that only partly
         // fit rely on the clip set above.
         drawSegment(x0, y0, x1, y1, 10, aGraphics);
       }
       
     }

     // draw waypoints
     for (int i = 0; i < this.pointCount; i++) {
       // Waypoints go through the same map projection and rotation as the path. The current one is
       // drawn larger and in orange.
       x0 = (int) (((((PositionedNode) this.points[i]).position.x - this.centerX) * this.scaleX) >> 40) + this.halfMapWidth;
       y0 = (int) (((((PositionedNode) this.points[i]).position.z - this.centerZ) * this.scaleY) >> 40) + this.halfMapHeight;

       x1 = (int) (((x0 - current_x) * cos - (y0 - current_y) * sin) >> 20);
       y1 = (int) (((x0 - current_x) * sin + (y0 - current_y) * cos) >> 20);

       x1 = x1 + this.halfViewWidth + this.originX;
       y1 = y1 + this.halfViewHeight + this.originY;
       int r = 2;
       if (i == this.currentIndex) {
         aGraphics.setColor(0xff9c01);
         r = 3;
       } else {
         aGraphics.setColor(0xff0000);
       }
       aGraphics.fillArc(x1 - r, y1 - r, 2 * r, 2 * r, 0, 360);
     }

     aGraphics.setColor(0);
     // Black border around the view, with its corners cut by one pixel.
     aGraphics.drawLine(originX+1, originY, originX + viewWidth - 3, originY);
     aGraphics.drawLine(originX, originY+1, originX, originY + viewHeight - 2);
     aGraphics.drawLine(originX + 1, originY + viewHeight - 1, originX + viewWidth - 3, originY + viewHeight - 1);
     aGraphics.drawLine(originX + viewWidth - 1, originY + 1, originX + viewWidth - 1, originY + viewHeight - 2);

     // Restores a clip of the full size the Graphics had on entry.
     aGraphics.setClip(0, 0, cw, ch);
   }
  }
      
  private void drawSegment(int x0, int y0, int x1, int y1, int width, Graphics aG) {
    // Zero-length segments are skipped.
    if ((x1 == x0) && (y1 == y0)) return;
    long xi0 = ((long) x0) << 20;
    long yi0 = ((long) y0) << 20;
    long xi1 = ((long) x1) << 20;
    long yi1 = ((long) y1) << 20;

    long dx = xi1 - xi0;
    long dz = yi1 - yi0;
    long r = (1L << 40) / MathUtil.sqrt(dx * dx + dz * dz);
    dx = r * dx >> 20;
    dz = r * dz >> 20;
    long nx = dx;
    long nz = -dz;
    // Four strokes offset by j times the perpendicular give the route its thickness.
    for (long j = -2; j < 2; j += 1) {
      aG.drawLine((int) ((xi0 + j * nz) >> 20), (int) ((yi0 + j * nx) >> 20),
          (int) ((xi1 + j * nz) >> 20), (int) ((yi1 + j * nx) >> 20));
    }
  }

  /**
   * Draws only the cached image, with no markers or path; in overlay mode that is just the
   * backdrop.
   */
  public final void paintCached(Graphics aGraphics) {
    if (this.cachedImage != null) {
      aGraphics.drawImage(this.cachedImage, originX, originY, Graphics.TOP | Graphics.LEFT);
    }
  }

}
