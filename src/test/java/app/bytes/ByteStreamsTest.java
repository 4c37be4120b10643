/*
 * Tests ByteStreams.readAll against a stream that hands back small pieces, ByteStreams.joinChunks
 * on queues of partly used chunks, and the argument checks of NullOutputStream.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class ByteStreamsTest {
  @Test
  public void readAllCollectsEveryChunkFromShortReads() throws IOException {
    // The listed chunks add up to 27,264 bytes, so the last 2,736 bytes fall into a chunk that is
    // only partly filled.
    byte[] data = new byte[30_000]; // 128 + 512 + 2048 + 8192 + 16384 and part of one more chunk
    new Random(7).nextBytes(data);
    InputStream trickle = new ByteArrayInputStream(data) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        // Each read returns at most 1000 bytes, so readAll must loop several times to fill each
        // chunk.
        return super.read(b, off, Math.min(len, 1000));
      }
    };
    assertArrayEquals(data, ByteStreams.readAll(trickle));
    assertArrayEquals(new byte[0], ByteStreams.readAll(new ByteArrayInputStream(new byte[0])));
  }

  @Test
  public void joinChunksCopiesOnlyTheBytesRead() {
    byte[] head = new byte[128];
    byte[] second = new byte[512];
    Arrays.fill(head, (byte) 1);
    Arrays.fill(second, (byte) 2);
    // A total of 300 bytes takes all 128 bytes of head and only the first 172 bytes of second, as
    // the index checks at 127, 128 and 299 show.
    byte[] joined = ByteStreams.joinChunks(new ArrayDeque<>(Arrays.asList(head, second)), 300);
    assertEquals(300, joined.length);
    assertEquals(1, joined[127]);
    assertEquals(2, joined[128]);
    assertEquals(2, joined[299]);
    // When the total equals the first chunk's length, the test expects that same array back rather
    // than a copy.
    assertSame(head, ByteStreams.joinChunks(new ArrayDeque<>(Arrays.asList(head, second)), 128));
    assertEquals(0, ByteStreams.joinChunks(new ArrayDeque<>(), 50).length);
  }

  @Test
  public void nullOutputStreamChecksBoundsAndKeepsNothing() {
    NullOutputStream out = new NullOutputStream();
    out.write(new byte[4], 1, 3);
    // Offset 2 plus length 3 runs past the 4-byte array, so the write must be rejected even though
    // nothing is kept.
    assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[4], 2, 3));
    assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[4], -1, 1));
    assertThrows(NullPointerException.class, () -> out.write(null));
  }
}
