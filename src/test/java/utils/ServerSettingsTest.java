package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerSettingsTest {

    private static final long HOUR = 3_600_000L;

    @Test
    void readsTheServerTypeAnswerAndKeepsTheClockOffset() {
        long serverTime = System.currentTimeMillis() + HOUR; // server clock one hour ahead
        long before = System.currentTimeMillis();
        ServerSettings settings = ServerSettings.parseSettings("mainMode###false%%%IP###192.0.2.7%%%portFirst###4001"
                + "%%%portLast###4099%%%serverTimeMillis###" + serverTime + "%%%terminal###true%%%gpioRules###1:0;2:1");
        long after = System.currentTimeMillis();

        assertFalse(settings.isMainMode());
        assertTrue(settings.isTerminal());
        assertEquals("192.0.2.7", settings.getIP());
        assertEquals(4001, settings.getPortFirst());
        assertEquals(4099, settings.getPortLast());
        assertEquals(serverTime, settings.getTimeConnect());

        // offset = server - local at parse time, within the time the parse took
        long offset = settings.serverTimeMillis(0);
        assertTrue(offset <= serverTime - before && offset >= serverTime - after);
        long local = 1_600_000_000_000L;
        assertEquals(local + offset, settings.serverTimeMillis(local));
        assertEquals(local, settings.localTimeMillis(settings.serverTimeMillis(local)));
        long now = settings.currentServerTimeMillis();
        assertTrue(now >= serverTime && now <= System.currentTimeMillis() + offset);
    }

    @Test
    void refusesAnAnswerWithoutPorts() {
        assertThrows(NumberFormatException.class,
                () -> ServerSettings.parseSettings("mainMode###true%%%IP###192.0.2.7%%%serverTimeMillis###1"));
    }
}
