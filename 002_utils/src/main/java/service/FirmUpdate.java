/*
 * Firmware update command holding prepared pages, with a helper that splits an image into those
 * pages. An image of at most 1024 bytes stays one unchanged page with no framing. A larger image
 * becomes framed pages, each a four-digit zero-padded data length, up to 1024 data bytes and a
 * carriage return, followed by a closing boot-end line.
 */
package service;

import channelserver.NIOServer;

import java.util.ArrayList;
import java.util.Date;

public class FirmUpdate extends LongCommand {
    public ArrayList<byte[]> firmPages;
    //размер основной части страницы
    private static final int pageSize = 1024;
    //размер суммы
    private static final int sum = 4;
    //разделитель
    private static final String prefix = "", postfix = "\r";
    private static final String bootend = "0011at$boot end\r";

    FirmUpdate(ArrayList<byte[]> firmPages, String description) {
        super(description, new Date(NIOServer.currentTimeMillis()).getTime());
        this.firmPages = firmPages;
    }


    /**
     * @param b сюда идет данные в однобайтовом массиве
     * @return результат страницества возвращается
     */
    static ArrayList<byte[]> cutToPages(byte[] b) {
        ArrayList<byte[]> result = new ArrayList<>(100);
        if (b.length <= pageSize) {
            result.add(b);
        } else {
            String wholePageSum = makeControlSum(pageSize);
            // For example 2500 bytes gives pages = 3: two full pages of 4 + 1024 + 1 = 1029 bytes,
            // a last page holding 2500 - 2048 = 452 data bytes in 457 bytes, then the boot-end
            // line.
            int pages = (int) Math.ceil(((double) b.length) / pageSize);
            for (int i = 0; i < pages - 1; i++) {
                byte[] page = new byte[sum + prefix.length() + pageSize + postfix.length()];
                System.arraycopy(prefix.getBytes(), 0, page, 0, prefix.length());
                System.arraycopy(wholePageSum.getBytes(), 0, page, prefix.length(), sum);
                System.arraycopy(b, i * pageSize, page, prefix.length() + sum, pageSize);
                System.arraycopy(postfix.getBytes(), 0, page, sum + prefix.length() + pageSize, postfix.length());
                result.add(page);
            }
            // left is always between 1 and 1024, since the image is longer than one page.
            int left = b.length - (pages - 1) * pageSize;
            String leftPageSum = makeControlSum(left);
            byte[] page = new byte[left + sum + postfix.length() + prefix.length()];
            System.arraycopy(prefix.getBytes(), 0, page, 0, prefix.length());
            System.arraycopy(leftPageSum.getBytes(), 0, page, prefix.length(), sum);
            System.arraycopy(b, (pages - 1) * pageSize, page, prefix.length() + sum, left);
            System.arraycopy(postfix.getBytes(), 0, page, sum + prefix.length() + left, postfix.length());
            result.add(page);
            result.add(bootend.getBytes());
        }
        return result;
    }

    /**
     * Left-pads the length to four digits, for example 452 becomes "0452" and 1024 stays "1024";
     * callers pass at most 1024, so the result always fits the 4-byte slot.
     */
    private static String makeControlSum(int size) {
        String wholePageSum = size + "";
        switch (wholePageSum.length()) {
            case 1:
                wholePageSum = "000" + wholePageSum;
                break;
            case 2:
                wholePageSum = "00" + wholePageSum;
                break;
            case 3:
                wholePageSum = "0" + wholePageSum;
                break;
        }
        return wholePageSum;
    }

}
