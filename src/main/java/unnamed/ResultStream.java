/*
 * Buffers written bytes and, on the first flush or close, copies them into the owner's result
 * field and calls publish; after that, flush and close return without doing anything.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ResultStream extends ByteArrayOutputStream {
	private ResultOwner owner = null;
	private int flushesRemaining = 1;

	ResultStream(ResultOwner owner) {
		this.owner = owner;
	}

	public final void flush() throws IOException {
		if (this.flushesRemaining <= 0) {
			return;
		}

		--this.flushesRemaining;
		super.flush();
		this.owner.result = super.toByteArray();
		this.owner.publish();
	}

	public final void close() throws IOException {
		if (this.flushesRemaining <= 0) {
			return;
		}

		super.close();
		this.flush();
	}
}
