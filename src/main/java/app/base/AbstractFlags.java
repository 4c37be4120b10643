/*
 * Abstract base with a zero-valued FLAG_NONE; its constructor passes null to FlagsBase.
 */
package app.base;

public abstract class AbstractFlags extends FlagsBase {
  public static final int FLAG_NONE = 0x00000000;

  protected AbstractFlags() {
    super(null);
  }
}
