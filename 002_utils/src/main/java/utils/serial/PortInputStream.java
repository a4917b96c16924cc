/*
 * Gathers bytes that a jssc serial port receives and hands them out through the InputStream
 * interface. When called as a port listener, serialEvent reads each reported batch into its own
 * array and appends it to a queue. The other methods measure or drain that queue, all locked on it
 * so that arriving events and readers do not interleave.
 */
package utils.serial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import utils.Logger;

public class PortInputStream extends InputStream implements SerialPortEventListener {

	private final LinkedList<byte[]> buffers = new LinkedList<>();
	private final SerialPort serialPort;
	private boolean closed = false;

	public PortInputStream(SerialPort serialPort) {
		this.serialPort = serialPort;
	}

	@Override
	public void serialEvent(SerialPortEvent event) {
		// Only receive events with a positive byte count are read, and nothing is queued after
		// close.
		if (event.isRXCHAR() && event.getEventValue() > 0 && !closed) {
			try {
				synchronized (buffers) {
					buffers.add(serialPort.readBytes(event.getEventValue()));
				}
			} catch (SerialPortException e) {
				Logger.log(e);
			}
		}
	}

	// Returns the number of buffered bytes and discards them
	@Override
	public int read() throws IOException {
		synchronized (buffers) {
			int count = available();
			buffers.clear();
			return count;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		synchronized (buffers) {
			long skipped = 0;
			// Whole buffers that fit in the remaining count are dropped first; with buffers of 3
			// and 5 bytes and n = 4, the 3-byte buffer goes and n becomes 1.
			while (!buffers.isEmpty() && buffers.getFirst().length <= n) {
				long diff = buffers.pollFirst().length;
				n -= diff;
				skipped += diff;
			}
			if (!buffers.isEmpty() && n > 0) {
				// Keep only the unskipped tail of the first buffer
				byte[] first = buffers.pollFirst();
				// Continuing the example, the 5-byte buffer is replaced by its last 4 bytes and
				// skipped ends at 4. The int cast holds because n is less than this buffer's
				// length here.
				byte[] newFirstBuffer = new byte[first.length - (int) n];
				System.arraycopy(first, (int) n, newFirstBuffer, 0, newFirstBuffer.length);
				buffers.addFirst(newFirstBuffer);
				skipped += n;
			}
			return skipped;
		}
	}

	@Override
	public byte[] readAllBytes() {
		synchronized (buffers) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			while (!buffers.isEmpty()) {
				stream.writeBytes(buffers.pollFirst());
			}
			return stream.toByteArray();
		}
	}

	@Override
	public int available() throws IOException {
		synchronized (buffers) {
			// Sums the lengths of all queued arrays, giving 0 when the queue is empty.
			return buffers.stream().map(x -> x.length).reduce(Integer::sum).orElse(0);
		}
	}

	@Override
	public void close() throws IOException {
		closed = true;
		super.close();
	}
}
