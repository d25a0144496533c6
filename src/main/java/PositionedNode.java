/*
 * A track node with a place and a direction, both with 20 fractional bits: position in raw route
 * units, heading a unit vector in x and z.
 */
public final class PositionedNode implements TrackNode {

  public Vector3 position;
  public Vector3 heading;

  public PositionedNode(Vector3 aPosition, Vector3 aHeading) {
    this.position = aPosition;
    this.heading = aHeading;
  }
}
