package utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidationTest {

    @Test
    void emptyValueIsAllowedOnlyWhenTheCallerSaysSo() {
        assertTrue(Validation.isIP("", true));
        assertFalse(Validation.isIP("", false));
        assertTrue(Validation.isPortOrEmpty("", true));
        assertFalse(Validation.isPortOrEmpty("", false));
        assertTrue(Validation.isPhone("", true));
        assertFalse(Validation.isPhone("", false));
        assertTrue(Validation.isTime("", "", true));
        assertFalse(Validation.isTime("", "", false));
    }

    @Test
    void serverAddressAndDevicePhones() {
        assertTrue(Validation.isIP("192.0.2.15", false));
        assertFalse(Validation.isIP("192.0.2.256", false));
        assertFalse(Validation.isIP("192.0.2", false));
        assertTrue(Validation.isPortOrEmpty("5010", false));
        assertFalse(Validation.isPortOrEmpty("65536", false));
        assertFalse(Validation.isPortOrEmpty("-1", true)); // a device address without its IP
        assertTrue(Validation.isPhone("+79001234567", false));
        assertTrue(Validation.isPhone("79001234567", false));
        assertFalse(Validation.isPhone("+7900123", false));
        assertFalse(Validation.isPhone("+7900abc4567", false));
    }

    @Test
    void deliveryTimesAndMails() {
        assertTrue(Validation.isTime("8", "05", false));
        assertTrue(Validation.isTime("23", "59", false));
        assertFalse(Validation.isTime("24", "00", false));
        assertFalse(Validation.isTime("12", "60", false));
        assertFalse(Validation.isTime("1a", "00", false));
        assertTrue(Validation.isEmail("dispatcher.one@mail.example.org"));
        assertFalse(Validation.isEmail("dispatcher@localhost"));
        assertFalse(Validation.isEmail("dispatcher.example.org"));
    }

    @Test
    void newDeviceApproval() {
        assertFalse(Validation.isBadCharacter('Ж'));
        assertFalse(Validation.isBadCharacter('-'));
        assertTrue(Validation.isBadCharacter('\''));
        assertTrue(Validation.isBadCharacter(';'));
        assertTrue(Validation.isPairComPort("COM5 (6)"));
        assertFalse(Validation.isPairComPort("COM5"));
        assertTrue(Validation.isServiceModePassword("5492"));
        assertFalse(Validation.isServiceModePassword("54_92"));
        assertFalse(Validation.isServiceModePassword("549"));
    }
}
