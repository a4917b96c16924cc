/*
 * Builds and parses framed binary messages laid out as a five-byte prefix, one type byte, a
 * two-byte big-endian payload length, the payload and a CR LF postfix. Outgoing frames are
 * assembled by the constructors and getCommandMessage. Incoming bytes are fed through addData,
 * which reads the type and the length as soon as enough bytes have arrived. isWhole reports when a
 * full frame is buffered, and isValid then extracts its payload and keeps any trailing bytes as
 * the start of the next frame. Every header offset is derived from encPrefix.length.
 */
package channelserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.io.output.ByteArrayOutputStream;

import utils.HexConverter;
import utils.Logger;

public class EncMessage {
  final static byte COM0 = 1;
  static final byte KEEPALIVE = 2;
  final static byte COM1 = 3;
  private static final byte NOTDETECTED = 0;
  final static byte FIRMUPDATE = 4;
  static final byte ATMSETUPDATE = 5;
  final static byte TC65SETUPDATE = 6;
  final static byte DEVICESENTINFO = 11;
  static final byte DISPCOMMAND = 12;
  private static final byte INTERRUPT = 1, NOINTERRUPT = 0;
  private static final byte LASTANSWERPACKET = 1;

  private static byte[] encPrefix = {-56, -54, -53, -52, -51};
  private static byte[] encPostfix = {13, 10};

  /**
   * Time the first bytes of the current frame arrived; reset to 0 after each extracted frame.
   */
  long initTime = 0;

  public byte type = NOTDETECTED;
  /**
   * Payload length from the header; -1 until prefix, type and both length bytes are buffered.
   */
  private int length = -1;
  private ByteArrayOutputStream data = new ByteArrayOutputStream(128);
  /**
   * Snapshot of the last extracted frame, so getData still returns it after the buffer is reset.
   */
  private byte[] dataByte;
  /**
   * Shared by all instances; convLength puts into it and then clears it, so calls must not overlap
   * across threads.
   */
  private static ByteBuffer intBuf = ByteBuffer.allocate(4);

  EncMessage() {}

  EncMessage(byte[] content) throws IOException {
    addData(encPrefix);
    addData(new byte[] {COM0});
    addData(convLength(content.length));
    addData(content);
    addData(encPostfix);
  }

  EncMessage(byte type, byte[] content) throws IOException {
    addData(encPrefix);
    addData(new byte[] {type});
    addData(convLength(content.length));
    addData(content);
    addData(encPostfix);
  }

  static EncMessage getCommandMessage(byte[] command, boolean interrupt) throws IOException {
    EncMessage em = new EncMessage();
    em.addData(encPrefix);
    em.addData(new byte[] {DISPCOMMAND});
    // The length covers the interrupt flag byte plus the command, hence the +1.
    em.addData(convLength(command.length + 1));
    em.addData(new byte[] {interrupt? INTERRUPT : NOINTERRUPT});
    em.addData(command);
    em.addData(encPostfix);
    Logger.log("Enc command request: " + HexConverter.bytesToHex(em.getData()));
    return em;
  }

  public boolean isEmpty() {
    return data.size() == 0;
  }

  private void rememberDataByte() {
    dataByte = data.toByteArray();
  }

  boolean isLastAnswerPacket() {
    // The flag is the first payload byte, offset 8 with the five-byte prefix.
    int flagIndex = encPrefix.length + 3;
    byte[] d = getData();
    return d.length > flagIndex && d[flagIndex] == LASTANSWERPACKET;
  }

  boolean isWhole() {
    // Once five bytes are buffered and they do not match the prefix, everything buffered is
    // discarded; a complete frame then needs length + 10 bytes, so a payload of 4 needs 14.
    if (data.size() >= encPrefix.length && !isValidPrefix()) {
      data.reset();
      length = -1;
      type = NOTDETECTED;
    }
    return length > -1 && data.size() >= length + encPrefix.length + 3 + encPostfix.length;
  }

  final void addData(byte[] d) throws IOException {
    data.write(d);
    // Each check copies the whole buffer; once set, the length and type are not parsed again until
    // a reset.
    if (length == -1 && data.size() >= encPrefix.length + 3) length = parseLength(data.toByteArray());
    if (type == NOTDETECTED && data.size() >= encPrefix.length + 1) type = data.toByteArray()[encPrefix.length];

    if (initTime == 0) initTime = NIOServer.currentTimeMillis();
  }

  public byte[] getData() {
    if (dataByte != null) return dataByte;
    return data.toByteArray();
  }

  protected byte[] isValid() throws IOException {
    byte[] mes = data.toByteArray();

    // Call only after isWhole is true; otherwise length may be -1 or the postfix range may lie
    // past the buffered bytes.
    if (Arrays.equals(Arrays.copyOfRange(mes, 0, encPrefix.length), encPrefix)
        && Arrays.equals(Arrays.copyOfRange(mes, encPrefix.length + 3 + length, encPrefix.length + 3 + length + encPostfix.length), encPostfix)) {
      int whole1stLength = encPrefix.length + 3 + length + encPostfix.length;
      byte[] toReturn = Arrays.copyOfRange(mes, encPrefix.length + 3, encPrefix.length + 3 + length);

      rememberDataByte();
      // Leftover bytes are fed back through addData so the next frame's type and length get
      // parsed.
      if (mes.length > whole1stLength) {
        byte[] rest = new byte[mes.length - whole1stLength];
        System.arraycopy(mes, whole1stLength, rest, 0, rest.length);
        data.reset();
        length = -1;
        type = NOTDETECTED;
        initTime = 0;
        addData(rest);
      } else {
        data.reset();
        length = -1;
        type = NOTDETECTED;
        initTime = 0;
      }

      return toReturn;
    }
    return null;
  }

  protected boolean isValidPrefix() {
    return Arrays.equals(Arrays.copyOfRange(data.toByteArray(), 0, encPrefix.length), encPrefix);
  }

  private int parseLength(byte[] beginning) {
    byte[] temp = new byte[2];
    System.arraycopy(beginning, encPrefix.length + 1, temp, 0, 2);
    return convLength(temp);
  }

  private static byte[] convLength(int length) {
    // Keeps the low two bytes of the int, big-endian, so 70000 (0x11170) is sent as 0x11 0x70,
    // which reads back as 4464.
    byte[] l = intBuf.putInt(length).array();
    intBuf.clear();
    return new byte[] {l[l.length - 2], l[l.length - 1]};
  }

  private static int convLength(byte[] length) {
    int val = 0;
    // Reads the bytes as an unsigned big-endian number; {0x01, 0x02} gives 258.
    for (byte aLength : length) val = (val << 8) + (aLength & 0xFF);
    return val;
  }
}
