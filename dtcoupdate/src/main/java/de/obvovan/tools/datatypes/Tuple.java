package de.obvovan.tools.datatypes;

/**
 * An immutable pair.
 */
public class Tuple<X, Y> {

    /**
     * The fields are final, but x and y are stored as given and not copied, so a mutable component
     * can still change.
     */
    private final X x;
    private final Y y;

    public Tuple(X x, Y y) {
        this.x = x;
        this.y = y;
    }

    public X getX() {
        return x;
    }

    public Y getY() {
        return y;
    }
}
