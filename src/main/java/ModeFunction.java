/**
 * Dispatches a unary operation on one value by the inherited opcode. Opcodes 0 to 4 call Ops
 * minus, not, length, tostring and type; any other opcode returns NIL.
 */
final class ModeFunction extends BaseOp {
    public final Value applyMode(Value value) {
        switch (this.opcode) {
            case 0: {
                return Ops.minus(value);
            }
            case 1: {
                return Ops.not(value);
            }
            case 2: {
                return Ops.length(value);
            }
            case 3: {
                return Ops.tostring(value);
            }
            case 4: {
                return Ops.type(value);
            }
            default: {
                return NIL;
            }
        }
    }
}
