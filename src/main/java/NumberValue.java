/**
 * A Lua number.
 */
public final class NumberValue extends Value {
    private final double value;

    public NumberValue(double value) {
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 3;
    }

    public int toInt() {
        // Truncates toward zero: 2.5 gives 2, -2.5 gives -2.
        return (int) this.value;
    }

    public long toLong() {
        return (long) this.value;
    }

    public double toDouble() {
        return this.value;
    }

    /** Whole numbers print without a fraction: 3, not 3.0. */
    @Override
    public String valueString() {
        long l = (long) this.value;
        // Values beyond long range fail this test and print as a double, for example 1.0E20.
        return l == this.value ? Long.toString(l) : Double.toString(this.value);
    }

    @Override
    public boolean equals(Object o) {
        // NaN equals nothing, not even itself, so it never matches as a key.
        return o instanceof NumberValue && ((NumberValue) o).value == this.value;
    }

    @Override
    public int hashCode() {
        // + 0.0 turns -0.0 into 0.0, which equals() takes for the same number.
        long bits = Double.doubleToLongBits(this.value + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }
}
