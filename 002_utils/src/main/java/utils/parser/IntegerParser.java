/*
 * Returns the first digit run, with an optional leading minus, as Integer: "t=-12C" gives -12.
 */
package utils.parser;

public class IntegerParser extends DigitParser<Integer> {
    @Override
    public Integer parse(String value) {
        return Integer.parseInt(digitalSubstring(value));
    }
}
