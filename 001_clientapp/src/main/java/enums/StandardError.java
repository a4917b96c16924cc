package enums;

/**
 * Error categories; each constant carries only its name.
 */
public enum StandardError {
    SERVER, CONNECTION, SYSTEM, JAVA, FILE, DATA, MARKING;
}
