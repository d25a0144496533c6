/*
 * The start: reads the track shipped as /track.bin and shows it on a MapCanvas. The file holds
 * big-endian shorts: n, then n route points x, y, z; m, then m waypoints x, y, z in the same raw
 * units; then the index of the current waypoint.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class RouteMIDlet extends MIDlet {

  /**
   * Opaque colour behind the route in both halves.
   */
  private static final int BACKDROP = 0xff2e5e2e;

  protected void startApp() throws MIDletStateChangeException {
    short[] path;
    TrackData data = new TrackData();
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/track.bin"));
      path = new short[in.readShort() * 3];
      for (int i = 0; i < path.length; i++) {
        path[i] = in.readShort();
      }
      data.nodeCount = in.readShort();
      data.nodes = new TrackNode[data.nodeCount];
      long[] xyz = new long[data.nodeCount * 3];
      for (int i = 0; i < xyz.length; i++) {
        xyz[i] = ((long) in.readShort()) << 20;
      }
      data.currentIndex = in.readShort();
      in.close();
      for (int i = 0; i < data.nodeCount; i++) {
        // The heading is the unit vector in x and z towards the next waypoint; the last one heads
        // back to the first.
        int next = (i + 1) % data.nodeCount * 3;
        long dx = xyz[next] - xyz[i * 3];
        long dz = xyz[next + 2] - xyz[i * 3 + 2];
        long length = MathUtil.sqrt(dx * dx + dz * dz);
        data.nodes[i] = new PositionedNode(new Vector3(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]),
            new Vector3((dx << 20) / length, 0, (dz << 20) / length));
      }
      data.currentNode = data.nodes[data.currentIndex];
    } catch (IOException e) {
      throw new MIDletStateChangeException(e.toString());
    }
    Display.getDisplay(this).setCurrent(new MapCanvas(path, data));
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean aUnconditional) {
  }

  /**
   * Shows the track twice: as a rendered map in the top half, and as an overlay turned to the
   * current heading in the bottom half.
   */
  static final class MapCanvas extends Canvas {

    private RouteOverlay map;
    private RouteOverlay overlay;

    MapCanvas(short[] aPath, TrackData aData) {
      int w = getWidth();
      int h = getHeight();
      map = new RouteOverlay(aPath, aData, w, h / 2, 0, 0, w, h / 2, BACKDROP, true, 2, 4);
      overlay = new RouteOverlay(aPath, aData, 2 * w, h, 0, h / 2, w, h / 2, BACKDROP, false, 2, 4);
    }

    protected void paint(Graphics aG) {
      aG.setColor(0xffffff);
      aG.fillRect(0, 0, getWidth(), getHeight());
      map.paint(aG);
      overlay.paint(aG);
    }
  }
}
