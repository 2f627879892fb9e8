package valnonix.apps.vd.config;

/**
 * Immutable holder of two values of the same type.
 */
public class Pair2<Type> {
    private Type first, second;

    public Pair2(Type first, Type second) {
        this.first = first;
        this.second = second;
    }

    public Type getFirst() {
        return first;
    }

    public Type getSecond() {
        return second;
    }
}
