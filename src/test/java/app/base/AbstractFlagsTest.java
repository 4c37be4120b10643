/*
 * Checks that a flag set built on AbstractFlags is a FlagsBase, and that its FLAG_NONE is zero, so
 * OR-ing it into a flag such as LOOP leaves that flag unchanged.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AbstractFlagsTest {
  private static final class PlayerFlags extends AbstractFlags {
    static final int LOOP = 0x4;
  }

  @Test
  public void flagNoneChangesNothingWhenOredIn() {
    assertTrue(new PlayerFlags() instanceof FlagsBase);
    assertEquals(PlayerFlags.LOOP, PlayerFlags.LOOP | PlayerFlags.FLAG_NONE);
    assertEquals(0, PlayerFlags.FLAG_NONE);
  }
}
