/**
 * Boolean value with two shared instances that only this class can build. It reports type id 1 and
 * the name "boolean", negate returns the opposite constant, and every instance answers
 * getMetatable with one static field.
 */
public final class BooleanValue extends Value {
    static final BooleanValue TRUE = new BooleanValue(true);
    static final BooleanValue FALSE = new BooleanValue(false);
    /**
     * Shared by both instances and null until something assigns it.
     */
    public static Value metatable;
    private boolean value;

    private BooleanValue(boolean b) {
        this.value = b;
    }

    @Override
    public final int getTypeId() {
        return 1;
    }

    @Override
    public final String typeName() {
        return "boolean";
    }

    @Override
    public final Value negate() {
        if (this.value) {
            return FALSE_VALUE;
        }
        return TRUE_VALUE;
    }

    @Override
    public final boolean toBoolean() {
        return this.value;
    }

    @Override
    public final String valueString() {
        if (this.value) {
            return "true";
        }
        return "false";
    }

    public final Value getMetatable() {
        return metatable;
    }
}
