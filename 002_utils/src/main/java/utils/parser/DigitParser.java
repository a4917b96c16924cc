package utils.parser;

public abstract class DigitParser<T extends Number> {
    public abstract T parse(String value);

    /**
     * Returns the first run of digits, with an optional leading '-'; "abc-12x" gives "-12". No
     * digits gives "", which makes parse throw NumberFormatException.
     */
    protected String digitalSubstring(String value) {
        int x = searchIndexOf(value, 0, false);
        // A '-' followed by a digit continues the run, so "a-1-2" yields "-1-2".
        int y = searchIndexOf(value, x, true);
        return value.substring(x, y);
    }

    // Moves forward while a position's "is digit" state (a '-' before a digit counts as one) equals isDigit.
    private static int searchIndexOf(String value, int from, boolean isDigit) {
        while (value.length() > from && (Character.isDigit(value.charAt(from)) ||
               value.charAt(from) == '-' && value.length() > from + 1 && Character.isDigit(value.charAt(from + 1))) == isDigit) {
            from++;
        }
        return from;
    }
}
