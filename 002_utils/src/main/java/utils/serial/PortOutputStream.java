/*
 * Sends each written byte straight to a jssc serial port. It drops the byte when the port is
 * closed and logs port errors rather than throwing them.
 */
package utils.serial;

import java.io.IOException;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortException;

import utils.Logger;

public class PortOutputStream extends OutputStream {

	private final SerialPort serialPort;

	public PortOutputStream(SerialPort port) {
		this.serialPort = port;
	}

	@Override
	public void write(int data) throws IOException {
		if (serialPort.isOpened()) {
			try {
				// Only the low eight bits of the int are sent.
				serialPort.writeByte((byte) (data & 0xff));
			} catch (SerialPortException e) {
				Logger.log(e);
			}
		}
	}
}
