/*
 * A byte-array input stream whose position and sub-streams are measured from the start of its own
 * slice. Each sub-stream reads the same array as its parent.
 */
package javax.mail.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.SharedInputStream;

public class SharedByteArrayInputStream extends ByteArrayInputStream implements SharedInputStream
{
  protected int start = 0;

  public SharedByteArrayInputStream(byte[] buffer)
  {
    super(buffer);
  }

  public SharedByteArrayInputStream(byte[] buffer, int offset, int length)
  {
    super(buffer, offset, length);
    // Kept so getPosition() reports positions relative to the slice, not the whole array.
    this.start = offset;
  }

  @Override
  public long getPosition()
  {
    return this.pos - this.start;
  }

  @Override
  public InputStream newStream(long start, long end)
  {
    if (start < 0L)
      throw new IllegalArgumentException("start < 0");
    if (end == -1L)
      end = this.count - this.start;
    // Example: a stream over offset 10 and length 20 has count 30; newStream(5, -1) sets end to 20
    // and returns a stream at offset 15 with length 15.
    return new SharedByteArrayInputStream(this.buf, this.start + (int)start, (int)(end - start));
  }
}
