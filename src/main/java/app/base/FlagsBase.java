package app.base;

/** Base of the flag sets. */
public abstract class FlagsBase {
  protected FlagsBase(Object owner) {}
}
