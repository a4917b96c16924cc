/*
 * Parses a packed string into command and expected-answer pairs. Entries are split on a
 * triple-caret separator, each entry must split on "%%%" into exactly two parts, and each command
 * gets a carriage return appended.
 */
package service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utils.Logger;

public class ATMCommand {
    public String command, okAnswer;
    /**
     * comSeparator is a regular expression, so its carets are escaped.
     */
    private static final String comSeparator = "\\^\\^\\^", ansSeparator = "%%%";

    private ATMCommand(String s) throws IOException {
        String[] ss = s.split(ansSeparator);
        // split drops trailing empty parts, so "AT%%%" yields one part and throws.
        if (ss.length != 2)
            throw new IOException("ATMCommand: wrong format");
        this.command = ss[0] + "\r";
        this.okAnswer = ss[1];
    }

    static List<ATMCommand> getCommandsFromString(String s) throws IOException {
        if (!s.contains(ansSeparator))
            throw new IOException("ATMCommand: wrong format");
        String[] comPorts = s.split(comSeparator);
        List<ATMCommand> result = new ArrayList<>(comPorts.length);
        Logger.log("ATMCommand: " + comPorts.length);
        for (String com : comPorts) {
            result.add(new ATMCommand(com));
        }
        return result;
    }
}
