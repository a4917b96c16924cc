package utils;

import java.nio.charset.Charset;
import java.util.List;

public class HexConverter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final Charset CP1251 = Charset.forName("Cp1251");

    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX[(bytes[i] & 0xFF) >>> 4];
            hex[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    public static byte[] convertCP1251(String text) {
        return text.getBytes(CP1251);
    }

    public static byte[] convertCP1251(List<String> lines) {
        return convertCP1251(String.join("\n", lines));
    }
}
