/*
 * An x, y, z vector in 20-bit fixed point.
 */
public final class Vector3 {

  public long x;
  public long y;
  public long z;

  public Vector3(long aX, long aY, long aZ) {
    this.x = aX;
    this.y = aY;
    this.z = aZ;
  }
}
