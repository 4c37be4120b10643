package app.base;

/** Base of the flag sets; the constructor's argument names no owner when null. */
public abstract class FlagsBase {
  protected FlagsBase(Object owner) {}
}
