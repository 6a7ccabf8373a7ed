/**
 * A Lua string.
 */
public final class StringValue extends Value {
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 4;
    }

    @Override
    public String valueString() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by text, with a matching hashCode, so two instances with the same text act as one
        // table key.
        return o instanceof StringValue && ((StringValue) o).value.equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
