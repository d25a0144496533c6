/*
 * Checks that sqrt gives the floor root (15 gives 3), keeps 20 of 40 fractional bits, and returns
 * 0 for zero or less.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

  @Test
  public void sqrtRoundsDownAndGivesZeroForZeroOrLess() {
    assertEquals(12, MathUtil.sqrt(144));
    assertEquals(1L << 20, MathUtil.sqrt(1L << 40));
    assertEquals(3, MathUtil.sqrt(15));
    assertEquals((1L << 28) - 1, MathUtil.sqrt((1L << 56) - 1));
    assertEquals(0, MathUtil.sqrt(0));
    assertEquals(0, MathUtil.sqrt(-5));
  }
}
