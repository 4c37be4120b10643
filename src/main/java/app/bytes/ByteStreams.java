package app.bytes;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public abstract class ByteStreams {

  // A discarding stream is created when the class loads; the instance is not kept.
  static {
    new NullOutputStream();
  }

  public static byte[] joinChunks(ArrayDeque<byte[]> chunks, int totalBytes) {
    // An empty deque gives an empty array whatever totalBytes says.
    if (chunks.isEmpty()) {
      return new byte[0];
    }
    // If the first chunk is exactly the right size, it is returned without copying.
    byte[] head = chunks.remove();
    if (head.length == totalBytes) {
      return head;
    }

    // copyOf pads or truncates head to totalBytes; later chunks fill the rest. Example: 128 and
    // 512-byte chunks with 300 bytes read copy 172 bytes from the second. Chunks must hold at
    // least totalBytes, or remove() throws.
    byte[] result = Arrays.copyOf(head, totalBytes);
    int totalBytesRead = head.length;

    while (totalBytesRead < totalBytes) {
      byte[] chunk = chunks.remove();
      // The last chunk may be only partly filled, so copying stops at totalBytes.
      int bytesToRead = Math.min(totalBytes - totalBytesRead, chunk.length);
      System.arraycopy(chunk, 0, result, totalBytesRead, bytesToRead);
      totalBytesRead += bytesToRead;
    }
    return result;
  }

  /**
   * Reads all bytes from an input stream into a byte array. Does not close the stream.
   *
   * @param in the input stream to read from
   * @return a byte array containing all the bytes from the stream
   * @throws IOException if an I/O error occurs
   */
  public static byte[] readAll(InputStream in) throws IOException {
    long initialExpectedSize = 0;
    Preconditions.checkNotNull(in);
    ArrayDeque<byte[]> chunks = new ArrayDeque<>(20);

    // With initialExpectedSize 0 this is min(8192, max(128, 0)) = 128.
    int currentChunkSize = Math.min(
        BUFFER_SIZE,
        Math.max(128, Integer.highestOneBit((int) initialExpectedSize) << 1));
    int totalBytes = 0;
    while (totalBytes < BYTE_ARRAY_MAX_SIZE) {
      int bytesToRead = Math.min(currentChunkSize, BYTE_ARRAY_MAX_SIZE - totalBytes);
      byte[] nextChunk = new byte[bytesToRead];
      chunks.add(nextChunk);
      for (int totalBytesReadForChunk = 0; totalBytesReadForChunk < nextChunk.length; ) {
        int result = in.read(nextChunk, totalBytesReadForChunk, nextChunk.length - totalBytesReadForChunk);
        if (result == -1) {
          return joinChunks(chunks, totalBytes);
        }
        totalBytesReadForChunk += result;
        totalBytes += result;
      }
      // Chunk sizes grow 128, 512, 2048, 8192, 16384, and so on. saturatedCast caps the long
      // product instead of letting it wrap.
      currentChunkSize = Ints.saturatedCast(currentChunkSize * (long) (currentChunkSize < 4096 ? 4 : 2));
    }
    // The array limit is reached, so one more byte decides whether the stream really ended there.
    if (in.read() == -1) {
      return joinChunks(chunks, BYTE_ARRAY_MAX_SIZE);
    }
    throw new OutOfMemoryError("input is too large to fit in a byte array");
  }

  private static final int BUFFER_SIZE = 8192;

  private static final int BYTE_ARRAY_MAX_SIZE = Integer.MAX_VALUE - 8;
}
