/*
 * Returns the first digit run, with an optional leading minus, as Long: "id 42" gives 42.
 */
package utils.parser;

public class LongParser extends DigitParser<Long> {
    @Override
    public Long parse(String value) {
        return Long.parseLong(digitalSubstring(value));
    }
}
