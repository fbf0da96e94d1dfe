package javax.mail.internet;

import java.io.InputStream;

/**
 * Stream over shared data that can report its position and open sub-streams of it.
 */
public interface SharedInputStream {

    /** Current position, counted from the start of this stream. */
    long getPosition();

    /** New stream over {@code start} to {@code end} of this stream's data; -1 means to the end. */
    InputStream newStream(long start, long end);
}
