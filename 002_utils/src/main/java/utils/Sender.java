/*
 * Sends byte arrays over a socket and reads replies with no length framing. Writes go out in
 * flushed blocks of up to 8 KB and return the time in milliseconds when done. A read waits up to
 * 200 polls of 50 ms (about 10 s) for the first byte. It then reads whatever is available, pausing
 * 30 ms between blocks, and stops at the first pause after which nothing waits. A timeout gives an
 * empty array.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Sender {

	private Socket socket;

	public Sender() {
	}

	public Sender(Socket socket) {
		this.socket = socket;
	}
	
	public long sendMessage(Socket socket, String message) throws IOException, InterruptedException {
		return sendMessage(socket, message.getBytes());
	}

	public long sendMessage(Socket socket, byte[] message) throws IOException, InterruptedException{
		// Wraps the given socket in a new Sender for this one send.
		return new Sender(socket).sendMessage(message);
	}

	public long sendMessage(String message) throws IOException {
		return sendMessage(message.getBytes());
	}

	public long sendMessage(byte[] message) throws IOException {
		int pos=0;
		int size = 1024*8;
		do {
			int len = Math.min(message.length-pos, size);
			if(len<=0) break;
			socket.getOutputStream().write(message, pos, len);
			socket.getOutputStream().flush();
			pos+=len;
		} while(pos<message.length);
		
		return System.currentTimeMillis();
	}
	
	public byte[] getByteMessage(Socket socket) throws IOException {
		int size = 1024, av;
		byte[] buf;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int seconds = 50;
		for(int i=0;i<200;i++) {
			if(socket.getInputStream().available()<1) {
				try {
					Thread.sleep(seconds);
				} catch (InterruptedException e) {
					Logger.log(e);
				}
			} else {
				while ((av = socket.getInputStream().available())>0) {
					buf = new byte[Math.min(size, av)];
					socket.getInputStream().read(buf);
					baos.write(buf);
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						Logger.log(e);
					}
				}
				break;
			}
		}
		return baos.toByteArray();
	}
	
	public byte[] getByteMessage() throws IOException {
		return getByteMessage(socket);
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public void close() throws IOException {
		socket.close();
	}

	public String getMessage(Socket socket) throws IOException {
		byte[] m = getByteMessage(socket);
		// getByteMessage always returns an array, so a timeout yields an empty string, never null.
		return m == null ? null : new String(m);
	}
}
