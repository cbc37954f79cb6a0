/*
 * Runs FlushedInputStream over a ByteArrayInputStream whose skip always returns 0, so every
 * skipped byte must come from the read() fallback.
 */
package jake.r.EFConbookApp;

import static org.junit.Assert.assertEquals;

import jake.r.EFConbookApp.io.FlushedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class FlushedInputStreamTest {

	@Test
	public void skipReadsOnWhereTheStreamSkipsNothingAndStopsAtTheEnd() throws Exception {
		InputStream stalling = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }) {
			@Override
			public synchronized long skip(long n) {
				return 0;
			}
		};
		FlushedInputStream stream = new FlushedInputStream(stalling);

		// skip(3) reads bytes 1, 2 and 3, so the next read gives 4; skip(10) then reads 5, reaches
		// the end and returns 1 instead of 10.
		assertEquals(3, stream.skip(3));
		assertEquals(4, stream.read());
		assertEquals(1, stream.skip(10));
	}
}
