package javax.mail.a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.q;

/**
 * Byte-array stream whose position and sub-streams are counted from the start offset it was built
 * with.
 */
public class a extends ByteArrayInputStream implements q
{
  protected int a = 0;

  public a(byte[] buffer)
  {
    super(buffer);
  }

  public a(byte[] buffer, int offset, int length)
  {
    super(buffer, offset, length);
    // Kept so a() reports positions relative to the slice, not the whole array.
    this.a = offset;
  }

  @Override
  public long a()
  {
    // Example: built with offset 4 and read to pos 10, this returns 6.
    return this.pos - this.a;
  }

  @Override
  public InputStream a(long start, long end)
  {
    if (start < 0L)
      throw new IllegalArgumentException("start < 0");
    // An end of -1 means up to the end of the data, measured from the slice start.
    if (end == -1L)
      end = this.count - this.a;
    // Offsets are relative to this stream's start; the casts to int truncate values past the int
    // range.
    return new a(this.buf, this.a + (int)start, (int)(end - start));
  }
}
