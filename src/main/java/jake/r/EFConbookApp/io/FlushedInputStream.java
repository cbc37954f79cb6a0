/*
 * Wraps an input stream so that skip keeps asking the wrapped stream for the remaining count until
 * n bytes are gone. Whenever that skip makes no progress, it consumes one byte with read()
 * instead. All reads pass through unchanged.
 */
package jake.r.EFConbookApp.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose skip(n) goes on until n bytes are skipped or the stream ends, as
 * BitmapFactory.decodeStream needs on a slow network stream.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		// For n of zero or less the loop never runs and 0 is returned.
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			if (bytesSkipped == 0L) {
				// The underlying skip made no progress: read one byte, or stop at the end.
				if (read() < 0) {
					break;
				}
				// The byte taken by read() counts as skipped, so skip(3) on a stream whose own
				// skip always returns 0 gives 3 after three reads.
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
