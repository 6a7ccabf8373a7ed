/**
 * The unary operators: minus, not, length, tostring and type.
 */
final class Ops {
    static Value minus(Value v) {
        if (v instanceof NumberValue) {
            // Only numbers are accepted; a StringValue such as "5" is not converted.
            return new NumberValue(-((NumberValue) v).toDouble());
        }
        return Value.illegalOperation("perform arithmetic on", v.typeName());
    }

    static Value not(Value v) {
        return v.negate();
    }

    static Value length(Value v) {
        if (v instanceof StringValue) {
            // The length counts Java chars (UTF-16 units), not bytes.
            return new NumberValue(v.valueString().length());
        }
        if (v instanceof TableValue) {
            return new NumberValue(((TableValue) v).length());
        }
        return Value.illegalOperation("get length of", v.typeName());
    }

    static Value tostring(Value v) {
        return new StringValue(v.valueString());
    }

    static Value type(Value v) {
        return new StringValue(v.typeName());
    }
}
