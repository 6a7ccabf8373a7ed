/** Runs the Lua value core: table library, unary ops, arguments, a hook and a weak table. */
public class LuaExample {
    static Value s(String v) {
        return new StringValue(v);
    }

    /**
     * Builds the list from the last value back, so v[0] becomes argument 1; with no values the
     * result is Value.NONE.
     */
    static Varargs args(Value... v) {
        Varargs r = Value.NONE;
        for (int i = v.length; --i >= 0;) {
            r = new ArgPair(v[i], r);
        }
        return r;
    }

    static Varargs table(int op, Value... v) {
        TableFunction f = new TableFunction();
        f.opcode = op;
        return f.invoke(args(v));
    }

    public static void main(String[] a) throws Exception {
        TableValue t = new TableValue();
        // Opcode 2 with two arguments: the index is 0 and the value comes from argument 2.
        table(2, t, s("pear"));
        table(2, t, s("fig"));
        // With three arguments, 1 is the index and "apple" the value.
        table(2, t, new NumberValue(1), s("apple"));
        System.out.println("insert, concat: " + table(1, t, s(", ")));
        BaseOp longer = new BaseOp() {
            public Varargs invoke(Varargs v) {
                return v.checkStringValue(1).length() > v.checkStringValue(2).length() ? TRUE_VALUE : FALSE_VALUE;
            }
        };
        // Opcode 3 with a non-nil second argument passes longer to the table's sort.
        table(3, t, longer);
        System.out.println("sort, longest first: " + table(1, t, s(" ")));
        System.out.println("remove: " + table(0, t));
        table(5, t, new BaseOp() {
            public Varargs invoke(Varargs v) {
                System.out.println("foreachi: " + v);
                return NONE;
            }
        });

        // in[op] is the input for opcode op, so the array's length sets how many opcodes run.
        Value[] in = {new NumberValue(5), Value.NIL, s("hello"), new NumberValue(2.5), t, t};
        for (int op = 0; op < in.length; op++) {
            ModeFunction f = new ModeFunction();
            f.opcode = op;
            System.out.println("op " + op + " of " + in[op] + ": " + f.applyMode(in[op]));
        }

        Varargs v = args(s("a"), s("b"), s("c"));
        System.out.println("args " + v + ", subargs(2) " + v.subargs(2) + ", subargs(3) " + v.subargs(3)
            + ", subargs(4) " + v.subargs(4));

        final CallStack cs = new CallStack(new Coroutine());
        cs.setup(new BaseOp() {
            public Varargs invoke(Varargs v) {
                System.out.println("hook " + v + " at depth " + CallStack.getDepth(cs));
                return NONE;
            }
        }, false, false, true, 0);
        cs.invoke(cs, new StringValue("call"), s("main"));
        System.out.println("depth after: " + CallStack.getDepth(cs));

        WeakTable w = new WeakTable();
        Value key = new TableValue();
        w.put(key, s("cached"));
        System.out.println("weak entry while key held: " + w.get(key));
        // Drops the only strong reference held here, so the key can be collected.
        key = null;
        // System.gc() is only a request, so it is repeated, at most 100 times and 10 ms apart.
        for (int i = 0; i < 100 && w.size() > 0; i++) {
            System.gc();
            Thread.sleep(10);
        }
        System.out.println("weak entries once key is gone: " + w.size());
    }
}
