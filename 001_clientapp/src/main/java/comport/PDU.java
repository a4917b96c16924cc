package comport;

import java.util.ArrayList;

public class PDU {

    /**
     * Empty optional fields are left out. Only pwd is trimmed before the check.
     */
    public static String[] makeOTAPMessages(final String pwd, final String jadurl, final String httpuser, final String httppwd, final String apnornum, final String netuser, final String netpwd) {
        ArrayList<String> messages = new ArrayList<>();
        String partMessage = "";
        String header = "OTAP_IMPNG\n";
        if (pwd != null && !pwd.trim().isEmpty()) {
            header += "PWD:" + pwd + "\n";
        }
        partMessage += "APPDIR:a:\n";
        partMessage += "JADURL:" + jadurl + "\n";
        if (httpuser != null && !httpuser.isEmpty()) {
            partMessage += "HTTPUSER:" + httpuser + "\n";
        }
        if (httppwd != null && !httppwd.isEmpty()) {
            partMessage += "HTTPPWD:" + httppwd + "\n";
        }
        if (apnornum != null && !apnornum.isEmpty()) {
            partMessage += "APNORNUM:" + apnornum + "\n";
        }
        if (netuser != null && !netuser.isEmpty()) {
            partMessage += "NETUSER:" + netuser + "\n";
        }
        if (netpwd != null && !netpwd.isEmpty()) {
            partMessage += "NETPWD:" + netpwd + "\n";
        }
        partMessage += "BEARER:gprs\n" + "START:install\n";
        // Each message stays under 140 characters, one SMS payload. When the parts do not fit, the
        // header is repeated at the start of every piece.
        if (header.length() + partMessage.length() < 140) {
            messages.add(header + partMessage);
        } else {
            String[] params = partMessage.split("\n");
            StringBuilder temp = new StringBuilder(header);
            for (String param : params) {
                if (temp.length() + param.length() + 1 < 140) {
                    temp.append(param).append("\n");
                } else {
                    messages.add(temp.toString());
                    temp = new StringBuilder(header + param + "\n");
                }
            }
            messages.add(temp.toString());
        }
        String[] msg = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            msg[i] = messages.get(i);
        }
        return msg;
    }

    public static String encodePDU(String text, String number) {
        StringBuilder message = new StringBuilder("001100");
        // The number length is the count of digits, written as two uppercase hex characters.
        if (Integer.toHexString(number.length()).toUpperCase().length() == 1) {
            message.append("0").append(Integer.toHexString(number.length()).toUpperCase());
        } else {
            message.append(Integer.toHexString(number.length()).toUpperCase());
        }
        message.append("91");
        // Digits are stored swapped in pairs, and an odd count is padded with F: "12345" becomes
        // "214365F" reversed per pair, i.e. "21", "43", "F5".
        if (number.length() % 2 == 1) {
            number = number + "F";
        }
        for (int i = 0; i < number.length(); i = i + 2) {
            message.append(number.charAt(i + 1));
            message.append(number.charAt(i));
        }
        message.append("7D15AA");
        // The text length and every character take two hex digits, so this holds only for texts
        // under 256 characters and code points up to 0xFF. "A" yields "01" then "41".
        if (Integer.toHexString(text.length()).length() == 1) {
            message.append("0").append(Integer.toHexString(text.length()));
        } else {
            message.append(Integer.toHexString(text.length()));
        }
        for (int i = 0; i < text.length(); i++) {
            if (Integer.toHexString(text.charAt(i)).length() == 1) {
                message.append("0").append(Integer.toHexString(text.charAt(i)));
            } else {
                message.append(Integer.toHexString(text.charAt(i)));
            }
        }
        return message.toString();
    }

}
