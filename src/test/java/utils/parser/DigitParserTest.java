package utils.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DigitParserTest {

    @Test
    void takesTheFirstNumberOfAnSqlCondition() {
        String data = "SELECT * FROM devices WHERE devices.imei = 359772033651452 AND state = -1;";
        long imei = new LongParser().parse(data.substring(data.indexOf("WHERE devices.imei") + 19));
        assertEquals(359772033651452L, imei);
        assertEquals(-7, new IntegerParser().parse("a-7b"));
        assertEquals(12, new IntegerParser().parse("- 12"));
        assertThrows(NumberFormatException.class, () -> new IntegerParser().parse("no digits"));
    }
}
