/**
 * Abstract argument list with 1-based indexes. Subclasses supply arg, argCount and lastArg. The
 * final helpers fetch one argument and hand checking or conversion to that Value's own check and
 * opt methods, so their errors and defaults come from Value. subargs builds a tail of the list in
 * the cheapest shape for its length.
 */
public abstract class Varargs {
    public abstract Value arg(int idx);

    public abstract int argCount();

    public abstract Value lastArg();

    public Varargs normalize() {
        return this;
    }

    public boolean isMulti() {
        return false;
    }

    public final boolean checkBoolean(int idx) {
        return this.arg(idx).checkBoolean();
    }

    public final boolean isFunctionAt(int idx) {
        return this.arg(idx).isFunction();
    }

    /**
     * True only for indexes 1..argCount; 0 and negative indexes are never valid.
     */
    public final boolean isValidIndex(int idx) {
        if (idx > 0 && idx <= this.argCount()) {
            return true;
        }
        return false;
    }

    public final int optInt(int idx, int def) {
        return this.arg(idx).optInt(def);
    }

    public final String optString(int idx, String def) {
        return this.arg(idx).optString(def);
    }

    public final double checkDouble(int idx) {
        return this.arg(idx).checkNumber().toDouble();
    }

    public final Value checkArg(int idx) {
        return this.arg(idx).checkValue();
    }

    public final int checkInt(int idx) {
        return this.arg(idx).checkNumber().toInt();
    }

    public final long checkLong(int idx) {
        return this.arg(idx).checkNumber().toLong();
    }

    public final String checkStringValue(int idx) {
        return this.arg(idx).checkStringValue();
    }

    public final StringValue checkString(int idx) {
        return this.arg(idx).checkString();
    }

    public final Closure checkClosure(int idx) {
        return this.arg(idx).checkClosure();
    }

    public final Coroutine checkCoroutine(int idx) {
        return this.arg(idx).checkCoroutine();
    }

    public final TableValue checkTable(int idx) {
        return this.arg(idx).checkTable();
    }

    public final Value checkFunction(int idx) {
        return this.arg(idx).checkFunction();
    }

    public final Value checkArgValue(int idx) {
        // Unlike checkArg, this tests only the position: an index up to argCount returns its
        // argument without examining it, and an index past the end goes to Value.argError.
        if (idx <= this.argCount()) {
            return this.arg(idx);
        }
        return Value.argError(idx, "value expected");
    }

    public static void argCheck(boolean cond, int arg, String msg) {
        if (!cond) {
            Value.argError(arg, msg);
        }
    }

    /**
     * Joins the rendered arguments with commas and no spaces, e.g. "(1,x,true)"; an empty list
     * gives "()".
     */
    public String valueString() {
        int i;
        int n;
        StringAccumulator sb = new StringAccumulator();
        sb.append("(");
        i = 1;
        n = this.argCount();
        while (i <= n) {
            if (i > 1) {
                sb.append(",");
            }
            sb.append(this.arg(i).valueString());
            ++i;
        }
        sb.append(")");
        return sb.asString();
    }

    @Override
    public String toString() {
        return this.valueString();
    }

    public final Varargs subargs(int start) {
        int end;
        end = this.argCount();
        // end - start picks the shape. A difference of 0 returns the single Value, which acts as a
        // one-element list, and 1 returns an ArgPair of the last two. A negative difference
        // returns NONE, and anything larger returns a VarargSlice over start..end. For example,
        // with 5 args, subargs(4) gives a pair of args 4 and 5, and subargs(6) gives NONE.
        switch (end - start) {
            case 0: {
                return this.arg(start);
            }
            case 1: {
                return new ArgPair(this.arg(start), this.arg(end));
            }
        }
        if (end < start) {
            return Value.NONE;
        }
        return new VarargSlice(this, start, end);
    }
}
