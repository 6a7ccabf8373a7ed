/**
 * A built-in function; opcode selects what it does. A subclass overrides applyMode (one
 * argument) or invoke (any arguments); each defaults to the other.
 */
public abstract class BaseOp extends Value {
    int opcode;

    @Override
    public int getTypeId() {
        // Same type id as Closure.
        return 6;
    }

    /**
     * A subclass must override applyMode or invoke; with neither, the two call each other until
     * the stack overflows.
     */
    public Value applyMode(Value value) {
        return this.invoke(value).arg(1);
    }

    public Varargs invoke(Varargs args) {
        return this.applyMode(args.arg(1));
    }

    @Override
    public Value call(Value a, Value b) {
        return this.invoke(new ArgPair(a, b)).arg(1);
    }
}
