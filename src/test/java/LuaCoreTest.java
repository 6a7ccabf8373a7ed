/*
 * Unit tests for the Lua value core. They cover booleans under both class-loading orders, argument
 * lists with their checks and error texts, table-library opcodes run through TableFunction, unary
 * opcodes run through ModeFunction, the call stack with its hook, and a weak-key table across
 * garbage collection. Helpers build strings, numbers and argument lists and run an opcode on given
 * values. The fails helper asserts that an action throws a RuntimeException with exactly the given
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import org.junit.Test;

public class LuaCoreTest {
    static Value s(String v) {
        return new StringValue(v);
    }

    static Value n(double v) {
        return new NumberValue(v);
    }

    /**
     * Builds from the last value back, so args(a, b) is ArgPair(a, ArgPair(b, NONE)) and args() is
     * NONE itself.
     */
    static Varargs args(Value... v) {
        Varargs r = Value.NONE;
        for (int i = v.length; --i >= 0;) {
            r = new ArgPair(v[i], r);
        }
        return r;
    }

    /**
     * A fresh TableFunction is used for each call; below, opcodes 0 to 5 act as remove, concat,
     * insert, sort, foreach and foreachi.
     */
    static Varargs lib(int op, Value... v) {
        TableFunction f = new TableFunction();
        f.opcode = op;
        return f.invoke(args(v));
    }

    static Value mode(int op, Value v) {
        ModeFunction f = new ModeFunction();
        f.opcode = op;
        return f.applyMode(v);
    }

    /**
     * Only RuntimeException is caught, and its message must match exactly.
     */
    static void fails(String msg, Runnable r) {
        try {
            r.run();
            fail("no error: " + msg);
        } catch (RuntimeException e) {
            assertEquals(msg, e.getMessage());
        }
    }

    @Test
    public void booleans() throws Exception {
        assertSame(Value.TRUE_VALUE, BooleanValue.FALSE.negate());
        // 0 is true in Lua, so negating it gives false.
        assertSame(Value.FALSE_VALUE, n(0).negate());
        assertSame(Value.TRUE_VALUE, Value.NIL.negate());
        assertEquals("true boolean", BooleanValue.TRUE.valueString() + " " + BooleanValue.TRUE.typeName());
        // Fresh loaders, so each class in turn is the first to load.
        URL classes = Value.class.getProtectionDomain().getCodeSource().getLocation();
        // Each order loads the classes into a fresh loader with no parent, and TRUE.negate() must
        // still print "false".
        for (String first : new String[] {"BooleanValue", "Value"}) {
            ClassLoader cl = new URLClassLoader(new URL[] {classes}, null);
            Class.forName(first, true, cl);
            Class<?> b = cl.loadClass("BooleanValue");
            java.lang.reflect.Field t = b.getDeclaredField("TRUE");
            t.setAccessible(true);
            assertEquals(first, "false", String.valueOf(b.getMethod("negate").invoke(t.get(null))));
        }
    }

    @Test
    public void arguments() {
        final Varargs v = args(s("a"), n(2), s("c"));
        assertEquals(3, v.argCount());
        // A list prints its values in parentheses, separated by commas.
        assertEquals("(a,2,c)", v.valueString());
        assertTrue(v.arg(4).isNil());
        assertEquals(2, v.checkInt(2));
        assertEquals(7, v.optInt(4, 7));
        assertEquals("d", v.optString(4, "d"));
        assertEquals("a", v.optString(1, "d"));
        // A single remaining value prints without parentheses, and subargs past the end is NONE
        // itself.
        assertEquals("c", v.subargs(3).valueString());
        assertEquals("(2,c)", v.subargs(2).valueString());
        assertEquals("(2,c,d)", args(s("a"), n(2), s("c"), s("d")).subargs(2).valueString());
        assertSame(Value.NONE, v.subargs(4));
        assertEquals(0, v.subargs(4).argCount());
        fails("bad argument #1 (number expected, got string)", () -> v.checkInt(1));
        fails("bad argument #3 (table expected, got string)", () -> v.checkTable(3));
        // A missing argument fails with "value expected" and no type name.
        fails("bad argument #4 (value expected)", () -> v.checkArgValue(4));
        // Each check reads the argument it is given.
        final Varargs w = args(n(1), Value.TRUE_VALUE, new Coroutine(), new ModeFunction());
        assertTrue(w.checkBoolean(2));
        assertTrue(w.isFunctionAt(4));
        assertSame(w.arg(3), w.checkCoroutine(3));
        fails("bad argument #2 (number expected, got boolean)", () -> w.checkInt(2));
        // argCheck reports the number it is given, not argIndex.
        fails("bad argument #3 (bad)", () -> Varargs.argCheck(false, 3, "bad"));
    }

    @Test
    public void tableLibrary() {
        TableValue t = new TableValue();
        // No position appends b and then d. Position 1 shifts them to a,b,d, and position 3 puts 3
        // before d, giving a,b,3,d.
        lib(2, t, s("b"));
        lib(2, t, s("d"));
        lib(2, t, n(1), s("a"));
        lib(2, t, n(3), n(3));
        assertEquals("a,b,3,d", lib(1, t, s(",")).valueString());
        assertEquals("b-3", lib(1, t, s("-"), n(2), n(3)).valueString());
        // Without a position the last element, d, is removed; position 2 then takes b. The a and 3
        // that are left are joined with the default empty separator.
        assertEquals("d", lib(0, t).valueString());
        assertEquals("b", lib(0, t, n(2)).valueString());
        assertEquals("a3", lib(1, t).valueString());
        TableValue u = new TableValue();
        for (String x : new String[] {"pear", "fig", "apple", "kiwi"}) {
            lib(2, u, s(x));
        }
        // Without a comparator the strings are sorted with "<".
        lib(3, u);
        assertEquals("apple fig kiwi pear", lib(1, u, s(" ")).valueString());
        BaseOp longer = new BaseOp() {
            public Varargs invoke(Varargs a) {
                return a.checkStringValue(1).length() > a.checkStringValue(2).length() ? TRUE_VALUE : FALSE_VALUE;
            }
        };
        // longer places longer strings first, so apple (5 letters) leads and fig (3 letters) ends
        // up last.
        lib(3, u, longer);
        assertEquals("fig", lib(0, u).valueString());
        assertEquals("apple", lib(0, u, n(1)).valueString());
        final Vector seen = new Vector();
        BaseOp stopAtKiwi = new BaseOp() {
            public Varargs invoke(Varargs a) {
                seen.addElement(a.valueString());
                return a.arg(2).valueString().equals("kiwi") ? a.arg(1) : NONE;
            }
        };
        // x goes to the hash part, and keys 1 to 3 go to the array part.
        TableValue f = new TableValue();
        f.put(s("x"), s("kiwi"));
        f.put(n(1), s("a"));
        f.put(n(2), s("kiwi"));
        f.put(n(3), s("b"));
        // foreachi visits 1 and 2, then stops with the key 2 that the callback returned.
        assertEquals("2", lib(5, f, stopAtKiwi).valueString());
        assertEquals("[(1,a), (2,kiwi)]", seen.toString());
        // foreach walks the array part before the hash keys, so it also stops at 2 before reaching
        // x.
        assertEquals("2", lib(4, f, stopAtKiwi).valueString());
        f.put(n(2), s("c"));
        // With no kiwi left in 1..3, foreachi gives NONE, while foreach goes on to the hash key x.
        assertSame(Value.NONE, lib(5, f, stopAtKiwi));
        assertEquals("x", lib(4, f, stopAtKiwi).valueString());
        assertSame(Value.NONE, lib(9, f));
    }

    @Test
    public void tableErrors() {
        final TableValue t = new TableValue();
        // Removing from an empty table gives NONE and leaves the length 0.
        assertSame(Value.NONE, lib(0, t));
        assertEquals(0, t.length());
        lib(2, t, s("a"));
        lib(2, t, new TableValue());
        fails("invalid value (at index 2) in table for 'concat'", () -> lib(1, t));
        // Shell sort compares the element at index 1 (the table) with the one at index 0 (the
        // string), which gives this operand order.
        fails("attempt to compare table with string", () -> lib(3, t));
        fails("bad argument #2 (function expected, got number)", () -> lib(4, t, n(1)));
    }

    @Test
    public void unaryOps() {
        TableValue t = new TableValue();
        t.put(n(1), s("x"));
        // Opcode 0 negates a number, 1 is logical not, 2 takes the length of a string or table and
        // 4 names the type; 3 and 5 are checked only by their results.
        assertEquals("-2.5", mode(0, n(2.5)).valueString());
        assertSame(Value.TRUE_VALUE, mode(1, Value.NIL));
        assertEquals("3", mode(2, s("abc")).valueString());
        assertEquals("1", mode(2, t).valueString());
        assertEquals("12", mode(3, n(12)).valueString());
        assertEquals("table", mode(4, t).valueString());
        assertSame(Value.NIL, mode(5, t));
        fails("attempt to perform arithmetic on a table value", () -> mode(0, t));
        fails("attempt to get length of a number value", () -> mode(2, n(1)));
    }

    @Test
    public void callStack() {
        final CallStack cs = new CallStack(new Coroutine());
        // slotAt counts down from the top: after ensureDepth(3), index 0 is the slot it returned
        // and index 3 is past the depth.
        assertSame(cs.ensureDepth(3), cs.slotAt(0));
        assertSame(null, cs.slotAt(3));
        Value fn = new ModeFunction();
        cs.slotAt(1).setFunction(fn);
        assertSame(cs.slotAt(1), cs.findSlot(fn));
        // popTo(1) leaves depth 1 and clears the slot above. Growing again gives a slot whose
        // function is NIL.
        cs.popTo(1);
        assertEquals(1, CallStack.getDepth(cs));
        assertSame(null, cs.slotAt(1));
        assertSame(Value.NIL, cs.ensureDepth(2).function);
        cs.popTo(0);
        cs.ensureDepth(2).setFunction(fn);
        final CallStack hooks = new CallStack(new Coroutine());
        final Vector seen = new Vector();
        BaseOp hook = new BaseOp() {
            public Varargs invoke(Varargs a) {
                CallInfo top = cs.slotAt(0);
                seen.addElement(a + " " + CallStack.getDepth(cs) + " " + top.varargs + " " + (top.function == this));
                hooks.invoke(cs, new StringValue("again"), NIL);
                return NONE;
            }
        };
        // The line event reaches the hook once, as seen ends with one entry, so the "again" call
        // made inside the hook does not run it again. During the call, cs is one level deeper (3)
        // with the hook and its varargs 7 on top. Afterwards cs is back to depth 2 with fn on top.
        hooks.setup(hook, false, false, true, 0);
        hooks.invoke(cs, new StringValue("line"), n(7));
        assertEquals("[(line,7) 3 7 true]", seen.toString());
        assertEquals(2, CallStack.getDepth(cs));
        assertSame(fn, cs.slotAt(0).function);
    }

    @Test
    public void weakTable() throws Exception {
        WeakTable w = new WeakTable();
        Value held = new TableValue();
        w.put(held, s("kept"));
        w.put(new TableValue(), s("gone"));
        w.put(s("k"), n(1));
        WeakPair p = new WeakPair(w, new TableValue(), s("v"));
        // Collection is not deterministic, so up to 100 rounds of gc and sleep run until the
        // unheld table key's entry and p's key are gone.
        for (int i = 0; i < 100 && (w.size() > 2 || !p.isCleared()); i++) {
            System.gc();
            Thread.sleep(5);
        }
        // The held key keeps its entry, and the string key survives although nothing else holds
        // it; only the fresh table key's entry is dropped, leaving 2.
        assertEquals("kept", w.get(held).valueString());
        assertEquals("1", w.get(s("k")).valueString());
        assertEquals(2, w.size());
        assertTrue(p.isCleared());
        assertSame(Value.NIL, p.strongValue());
    }
}
