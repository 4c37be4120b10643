/*
 * An output stream that drops all bytes. The array overloads still check their arguments, so bad
 * input fails as it would on a real stream.
 */
package app.bytes;

import com.google.common.base.Preconditions;

import java.io.OutputStream;

/** An output stream that discards every byte written to it. */
public final class NullOutputStream extends OutputStream {

  @Override
  public void write(int b) {}

  @Override
  public void write(byte[] b) {
    Preconditions.checkNotNull(b);
  }

  @Override
  public void write(byte[] b, int off, int len) {
    Preconditions.checkNotNull(b);
    // Requires 0 <= off <= off+len <= b.length, so a negative len or an out-of-range slice throws.
    Preconditions.checkPositionIndexes(off, off + len, b.length);
  }

  @Override
  public String toString() {
    return "ByteStreams.nullOutputStream()";
  }
}
