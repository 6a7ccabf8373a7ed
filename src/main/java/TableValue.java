import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Lua table: keys 1..n in the array part, every other key in the hash part. The table
 * library works on the array part, as Lua's does on 1..#t.
 */
public class TableValue extends Value {
    /**
     * Holds t[1..#t] at index i-1. settle keeps its last element non-nil, so size() is #t.
     */
    private final Vector array = new Vector();
    private final Hashtable hash = new Hashtable();

    @Override
    public int getTypeId() {
        return 5;
    }

    /** Whole number keys give their number, all other keys 0. */
    private static int index(Value key) {
        // A key of 2.0 gives 2, and 2.5 or a string gives 0. No array position uses 0, so such
        // keys always fall through to the hash part.
        if (key instanceof NumberValue) {
            double d = ((NumberValue) key).toDouble();
            if (d == (int) d) {
                return (int) d;
            }
        }
        return 0;
    }

    public Value get(Value key) {
        int i = index(key);
        if (i > 0 && i <= this.array.size()) {
            return (Value) this.array.elementAt(i - 1);
        }
        // Keys outside 1..#t, including 0 and negatives, are looked up by the key's own equals and
        // hashCode.
        Value v = (Value) this.hash.get(key);
        return v == null ? NIL : v;
    }

    public void put(Value key, Value value) {
        int i = index(key);
        // Only keys up to #t+1 enter the array part. With #t = 3, key 5 stays in the hash until
        // key 4 is set, and then settle pulls 5 in.
        if (i > 0 && i <= this.array.size() + 1) {
            if (i > this.array.size()) {
                this.array.addElement(value);
            } else {
                this.array.setElementAt(value, i - 1);
            }
            // A nil stored inside the array part stays there and is still counted; only trailing
            // nils are dropped.
            this.settle();
        } else if (value.isNil()) {
            this.hash.remove(key);
        } else {
            this.hash.put(key, value);
        }
    }

    /** Moves the keys that now follow the array part into it and drops trailing nils. */
    private void settle() {
        Object next;
        // Repeats while the hash holds key #t+1, so a run of keys moves in one call.
        while ((next = this.hash.remove(new NumberValue(this.array.size() + 1))) != null) {
            this.array.addElement(next);
        }
        while (!this.array.isEmpty() && ((Value) this.array.lastElement()).isNil()) {
            this.array.removeElementAt(this.array.size() - 1);
        }
    }

    public int length() {
        return this.array.size();
    }

    /** Position 0 is the last element; a position outside 1..#t removes nothing. */
    public Varargs remove(int pos) {
        int n = this.array.size();
        if (pos == 0) {
            pos = n;
        }
        // Gives NONE, no values at all, rather than NIL.
        if (pos < 1 || pos > n) {
            return NONE;
        }
        Value v = (Value) this.array.elementAt(pos - 1);
        this.array.removeElementAt(pos - 1);
        // Removing the last element can leave a nil at the end, which settle drops.
        this.settle();
        return v;
    }

    /** Position 0 appends; a position inside 1..#t shifts the elements from there up. */
    public void insert(int pos, Value v) {
        if (pos >= 1 && pos <= this.array.size()) {
            this.array.insertElementAt(v, pos - 1);
            this.settle();
        } else {
            // Positions below 1 or above #t+1 land in the hash part through put, without shifting
            // anything.
            this.put(new NumberValue(pos == 0 ? this.array.size() + 1 : pos), v);
        }
    }

    /** Elements i..j, which must be strings or numbers, joined by sep. */
    public StringValue concat(StringValue sep, int i, int j) {
        StringAccumulator sb = new StringAccumulator();
        for (int k = i; k <= j; k++) {
            // Reads through get, so i..j may reach keys in the hash part. With i > j the result is
            // the empty string.
            Value v = this.get(new NumberValue(k));
            if (!(v instanceof StringValue || v instanceof NumberValue)) {
                throw new RuntimeException("invalid value (at index " + k + ") in table for 'concat'");
            }
            if (k > i) {
                sb.append(sep.valueString());
            }
            sb.append(v.valueString());
        }
        return new StringValue(sb.asString());
    }

    /** Sorts 1..#t with "<", or with cmp(a, b) that tells whether a goes before b. */
    public void sort(Value cmp) {
        int n = this.array.size();
        // Shell sort with gaps n/2, n/4, ..., 1. It is not stable, so the order of equal elements
        // is not kept.
        for (int gap = n / 2; gap > 0; gap /= 2) {
            for (int i = gap; i < n; i++) {
                Value v = (Value) this.array.elementAt(i);
                int j = i;
                // An element moves up only while v is strictly before it, so equal elements stop
                // the shift.
                for (; j >= gap && less(cmp, v, (Value) this.array.elementAt(j - gap)); j -= gap) {
                    this.array.setElementAt(this.array.elementAt(j - gap), j);
                }
                this.array.setElementAt(v, j);
            }
        }
    }

    private static boolean less(Value cmp, Value a, Value b) {
        if (!cmp.isNil()) {
            // The result counts as true unless it is nil or false.
            return cmp.call(a, b).toBoolean();
        }
        if (a instanceof NumberValue && b instanceof NumberValue) {
            return ((NumberValue) a).toDouble() < ((NumberValue) b).toDouble();
        }
        if (a instanceof StringValue && b instanceof StringValue) {
            return a.valueString().compareTo(b.valueString()) < 0;
        }
        throw new RuntimeException("attempt to compare " + a.typeName() + " with " + b.typeName());
    }

    /** Calls fn(key, value) for each entry; the first non-nil result stops it and is returned. */
    public Varargs foreach(Value fn) {
        // Keys are collected first, so fn changing the table does not disturb the walk. A key
        // already cleared reads as nil and is skipped.
        Vector keys = new Vector();
        for (int i = 1; i <= this.array.size(); i++) {
            keys.addElement(new NumberValue(i));
        }
        for (Enumeration e = this.hash.keys(); e.hasMoreElements();) {
            keys.addElement(e.nextElement());
        }
        for (int i = 0; i < keys.size(); i++) {
            Value k = (Value) keys.elementAt(i);
            Value v = this.get(k);
            Value r = v.isNil() ? NIL : fn.call(k, v);
            if (!r.isNil()) {
                return r;
            }
        }
        return NONE;
    }

    /** Calls fn(i, t[i]) for i in 1..#t; the first non-nil result stops it and is returned. */
    public Varargs foreachi(Value fn) {
        for (int i = 1; i <= this.array.size(); i++) {
            // The size is read again on each pass, so fn shrinking the array ends the walk early.
            Value r = fn.call(new NumberValue(i), (Value) this.array.elementAt(i - 1));
            if (!r.isNil()) {
                return r;
            }
        }
        return NONE;
    }
}
