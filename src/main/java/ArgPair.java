/**
 * The value first followed by the values of rest; ArgPair(a, b) holds two values.
 */
final class ArgPair extends Varargs {
    private final Value first;
    private final Varargs rest;

    ArgPair(Value first, Varargs rest) {
        this.first = first;
        this.rest = rest;
    }

    @Override
    public Value arg(int idx) {
        Value v = idx == 1 ? this.first : this.rest.arg(idx - 1);
        // This is set after the recursive lookup, so the caller's index remains, not an inner one.
        Value.argIndex = idx;
        return v;
    }

    @Override
    public int argCount() {
        return 1 + this.rest.argCount();
    }

    @Override
    public Value lastArg() {
        // Walks the chain twice, so the cost grows with the count.
        return this.arg(this.argCount());
    }
}
