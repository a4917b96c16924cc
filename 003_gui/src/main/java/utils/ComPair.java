package utils;

// pair of com0com virtual ports: COM<com0> <-> COM<com1>
public class ComPair {

    public final int com0;
    public final int com1;
    // bound to a device in the database
    public boolean used;

    public ComPair(int com0, int com1) {
        this.com0 = com0;
        this.com1 = com1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComPair)) {
            return false;
        }
        ComPair pair = (ComPair) o;
        return com0 == pair.com0 && com1 == pair.com1;
    }

    @Override
    public int hashCode() {
        return 31 * com0 + com1;
    }
}
