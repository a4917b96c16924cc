package utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Счётчик: каждый вызов getValue() возвращает следующее значение
 */
public class AutoIncrement {

    private final AtomicInteger value;

    public AutoIncrement() {
        this(0);
    }

    public AutoIncrement(int start) {
        value = new AtomicInteger(start);
    }

    public int getValue() {
        return value.incrementAndGet();
    }
}
