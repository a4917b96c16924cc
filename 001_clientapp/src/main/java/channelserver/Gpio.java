package channelserver;

import java.util.ArrayList;
import java.util.List;

public class Gpio extends Command.GpioChange {

    public Gpio(byte gpio, byte state, long time) {
        super(gpio, state, time);
    }
    
    public static List<Gpio> parse(String value) {
        List<Gpio> list = new ArrayList<>();
        for (int y = 0; y >= 0; y = value.indexOf("gpio", y + 4)) {
            int indEq = value.indexOf("=", y);
            int indOpenBracket = value.indexOf("(", y);
            int indCloseBracket = value.indexOf(")", y);
            if (indEq < 0 || indOpenBracket < 0 || indCloseBracket < 0) {
                break;
            }
            byte g = Byte.parseByte(value.substring(y + 4, indEq));
            byte state = Byte.parseByte(value.substring(indEq + 1, indOpenBracket));
            long time = Long.parseLong(value.substring(indOpenBracket + 1, indCloseBracket));
            list.add(new Gpio(g, state, time));
        }
        return list;
    }
}
