/**
 * Arguments start..end of another Varargs, as arguments 1..end-start+1.
 */
final class VarargSlice extends Varargs {
    private final Varargs args;
    private final int start;
    private final int end;

    VarargSlice(Varargs args, int start, int end) {
        this.args = args;
        this.start = start;
        this.end = end;
    }

    @Override
    public Value arg(int idx) {
        // Index idx maps to start+idx-1, so with start 2 argument 1 reads the inner argument 2;
        // out-of-range indexes give NIL without reading.
        Value v = idx < 1 || idx > this.argCount() ? Value.NIL : this.args.arg(this.start + idx - 1);
        // Set after the inner read, which sets its own index, so failed checks report the slice's
        // number.
        Value.argIndex = idx;
        return v;
    }

    @Override
    public int argCount() {
        return this.end - this.start + 1;
    }

    @Override
    public Value lastArg() {
        return this.arg(this.argCount());
    }
}
