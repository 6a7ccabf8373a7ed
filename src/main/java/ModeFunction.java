final class ModeFunction extends BaseOp {
    public final Value applyMode(Value value) {
        // Opcodes 0-4 select a unary op; any other opcode yields NIL.
        switch (this.opcode) {
            case 0: {
                return Ops.unaryOp0(value);
            }
            case 1: {
                return Ops.unaryOp1(value);
            }
            case 2: {
                return Ops.unaryOp2(value);
            }
            case 3: {
                return Ops.unaryOp3(value);
            }
            case 4: {
                return Ops.unaryOp4(value);
            }
            default: {
                return NIL;
            }
        }
    }
}
