/**
 * The unary operators: minus, not, length, tostring and type.
 */
final class Ops {
    static Value unaryOp0(Value v) {
        if (v instanceof NumberValue) {
            return new NumberValue(-((NumberValue) v).toDouble());
        }
        return Value.illegalOperation("perform arithmetic on", v.typeName());
    }

    static Value unaryOp1(Value v) {
        return v.negate();
    }

    static Value unaryOp2(Value v) {
        if (v instanceof StringValue) {
            return new NumberValue(v.valueString().length());
        }
        if (v instanceof TableValue) {
            return new NumberValue(((TableValue) v).length());
        }
        return Value.illegalOperation("get length of", v.typeName());
    }

    static Value unaryOp3(Value v) {
        return new StringValue(v.valueString());
    }

    static Value unaryOp4(Value v) {
        return new StringValue(v.typeName());
    }
}
