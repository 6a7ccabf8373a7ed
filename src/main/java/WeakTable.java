import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * A table with weak keys: each entry is a WeakPair, and entries whose key has been collected
 * are dropped. Only get and put see the entries.
 */
class WeakTable extends TableValue {
    /**
     * A plain list: every get, put and size walks all entries and prunes the cleared ones as it
     * goes.
     */
    private final Vector pairs = new Vector();

    /** Tables, functions, userdata and threads are held weakly; other values as they are. */
    static Value weaken(Value v) {
        // Type ids below 5 (nil, boolean, lightuserdata, number, string) are kept strongly.
        return v.getTypeId() < 5 ? v : new Weak(v);
    }

    @Override
    public Value get(Value key) {
        WeakPair p = this.find(key);
        return p == null ? NIL : p.strongValue();
    }

    @Override
    public void put(Value key, Value value) {
        // When the key is absent, find gives null and nothing is removed. A nil value only
        // deletes.
        this.pairs.removeElement(this.find(key));
        if (!value.isNil()) {
            this.pairs.addElement(new WeakPair(this, key, value));
        }
    }

    /** The number of entries left once cleared ones are dropped. */
    public int size() {
        // A null key matches nothing, so this call only prunes.
        this.find(null);
        return this.pairs.size();
    }

    /** Drops cleared entries and gives the one for key (none for a null key), or null. */
    private WeakPair find(Value key) {
        WeakPair found = null;
        // Walks backwards so removeElementAt does not skip the next entry.
        for (int i = this.pairs.size(); --i >= 0;) {
            WeakPair p = (WeakPair) this.pairs.elementAt(i);
            if (p.isCleared()) {
                this.pairs.removeElementAt(i);
            } else if (key != null && p.hashCode() == key.hashCode() && p.matches(key)) {
                found = p;
            }
        }
        return found;
    }

    private static final class Weak extends Value {
        private final WeakReference ref;

        Weak(Value v) {
            this.ref = new WeakReference(v);
        }

        @Override
        public int getTypeId() {
            // Once the referent is collected, strongValue is NIL, so this reports type 0.
            return this.strongValue().getTypeId();
        }

        @Override
        public Value strongValue() {
            Value v = (Value) this.ref.get();
            return v == null ? NIL : v;
        }

        @Override
        public boolean isCleared() {
            return this.ref.get() == null;
        }

        @Override
        public boolean matches(Value key) {
            // An identity test, so only the very same object finds the entry.
            return this.ref.get() == key;
        }
    }
}
