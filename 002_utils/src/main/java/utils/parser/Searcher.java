/*
 * Returns the index of the first character at or after from whose one-character string fully
 * matches the regex, or -1; the byte overload casts each byte to char first.
 */
package utils.parser;

public class Searcher {
    public static int search(String value, int from, String symbolPattern) {
        while (value.length() > from && !String.valueOf(value.charAt(from)).matches(symbolPattern)) {
            from++;
        }
        return value.length() > from ? from : -1;
    }

    public static int search(byte[] value, int from, String symbolPattern) {
        while (value.length > from && !String.valueOf((char)value[from]).matches(symbolPattern)) {
            from++;
        }
        return value.length > from ? from : -1;
    }

}
