/**
 * A Lua value. As a Varargs it is a list of one: arg(1) is the value itself.
 */
public abstract class Value extends Varargs implements Booleans {
    /**
     * Indexed by getTypeId(), so every subclass must return 0..8; for example, 5 gives "table" and
     * 6, which isFunction tests for, gives "function".
     */
    private static final String[] TYPE_NAMES = {"nil", "boolean", "lightuserdata", "number",
        "string", "table", "function", "userdata", "thread"};
    /**
     * A single nil: argCount 1, so it still counts as one argument, unlike NONE.
     */
    public static final Value NIL = new Nil(1);
    /** No values at all: argCount 0. */
    public static final Value NONE = new Nil(0);
    public static final StringValue EMPTY_STRING = new StringValue("");
    /**
     * The index of the last arg() read; a failed check names it as the argument number, as
     * the Varargs checks read their argument just before checking it.
     */
    static int argIndex = 1;

    public abstract int getTypeId();

    public String typeName() {
        return TYPE_NAMES[this.getTypeId()];
    }

    /**
     * Logical not: values whose toBoolean is false, such as nil, give TRUE_VALUE, and every other
     * value gives FALSE_VALUE, so the number 0 negates to false.
     */
    public Value negate() {
        return this.toBoolean() ? FALSE_VALUE : TRUE_VALUE;
    }

    public boolean toBoolean() {
        return true;
    }

    @Override
    public String valueString() {
        // The default text is the type name and the hex hash code, as in "table: " followed by hex
        // digits.
        return this.typeName() + ": " + Integer.toHexString(this.hashCode());
    }

    public boolean isNil() {
        return false;
    }

    public boolean isFunction() {
        return this.getTypeId() == 6;
    }

    @Override
    public Value arg(int idx) {
        // Records idx even when it is out of range, so a later failed check reports this number;
        // any idx other than 1 reads NIL.
        argIndex = idx;
        return idx == 1 ? this : NIL;
    }

    @Override
    public int argCount() {
        return 1;
    }

    @Override
    public Value lastArg() {
        return this.arg(this.argCount());
    }

    /**
     * On success it returns the value itself so callers can cast it; on failure argError throws
     * before any cast runs. The message names argIndex, as in "bad argument #3 (table expected,
     * got string)".
     */
    private Value check(boolean ok, String expected) {
        return ok ? this : argError(argIndex, expected + " expected, got " + this.typeName());
    }

    public boolean checkBoolean() {
        return this.check(this instanceof BooleanValue, "boolean").toBoolean();
    }

    public NumberValue checkNumber() {
        return (NumberValue) this.check(this instanceof NumberValue, "number");
    }

    public StringValue checkString() {
        return (StringValue) this.check(this instanceof StringValue, "string");
    }

    public String checkStringValue() {
        return this.checkString().valueString();
    }

    public TableValue checkTable() {
        return (TableValue) this.check(this instanceof TableValue, "table");
    }

    public Value checkFunction() {
        return this.check(this.isFunction(), "function");
    }

    public Closure checkClosure() {
        return (Closure) this.check(this instanceof Closure, "function");
    }

    public Coroutine checkCoroutine() {
        return (Coroutine) this.check(this instanceof Coroutine, "thread");
    }

    public Value checkValue() {
        return this;
    }

    /**
     * Both NIL and NONE give def; any other value must be a number, or checkNumber throws.
     */
    public int optInt(int def) {
        return this.isNil() ? def : this.checkNumber().toInt();
    }

    public String optString(String def) {
        return this.isNil() ? def : this.checkStringValue();
    }

    public StringValue optString(StringValue def) {
        return this.isNil() ? def : this.checkString();
    }

    /**
     * Declared to return Value so callers can write "return argError(...)", but it always throws.
     */
    public static Value argError(int idx, String msg) {
        throw new RuntimeException("bad argument #" + idx + " (" + msg + ")");
    }

    public static Value illegalOperation(String op, String type) {
        throw new RuntimeException("attempt to " + op + " a " + type + " value");
    }

    /**
     * Values that are not callable keep this, and calling them fails, as in "attempt to call a
     * number value".
     */
    public Value call(Value a, Value b) {
        return illegalOperation("call", this.typeName());
    }

    /** The value itself; a weak reference gives its referent, or NIL once it is collected. */
    public Value strongValue() {
        return this;
    }

    public boolean isCleared() {
        return false;
    }

    /**
     * This is the key test for WeakTable lookups. Plain values use equals, and Weak overrides it
     * to compare its referent by identity.
     */
    public boolean matches(Value key) {
        return this.equals(key);
    }

    /** NIL is one nil value, NONE no value. */
    private static final class Nil extends Value {
        /**
         * 1 for NIL and 0 for NONE; it is both the argCount and the choice between "nil" and "()".
         */
        private final int count;

        Nil(int count) {
            this.count = count;
        }

        @Override
        public int getTypeId() {
            return 0;
        }

        @Override
        public boolean toBoolean() {
            return false;
        }

        @Override
        public String valueString() {
            return this.count == 0 ? "()" : "nil";
        }

        @Override
        public boolean isNil() {
            return true;
        }

        @Override
        public Value arg(int idx) {
            // Every index reads nil, even 1, so NONE.arg(1) is NIL although NONE holds no values.
            argIndex = idx;
            return NIL;
        }

        @Override
        public int argCount() {
            return this.count;
        }
    }
}
