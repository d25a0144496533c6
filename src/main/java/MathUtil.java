/*
 * Integer math for CLDC, which has no Math.sqrt on longs.
 */
public final class MathUtil {

  /**
   * Largest root whose square is at most aValue; 0 for a value of 0 or less. The square root of a
   * value with 40 fractional bits has 20.
   */
  public static long sqrt(long aValue) {
    if (aValue <= 0) return 0;
    long root = 0;
    long bit = 1L << 62;
    while (bit > aValue) bit >>= 2;
    // one bit of the root for each pair of bits of the value, highest first
    while (bit != 0) {
      if (aValue >= root + bit) {
        aValue -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      }
      bit >>= 2;
    }
    return root;
  }
}
