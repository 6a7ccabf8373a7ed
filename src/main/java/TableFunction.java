/**
 * Выполняет одну из операций над аргументами по её номеру opcode.
 */
final class TableFunction extends BaseOp {

    /**
     * Выполняет операцию с номером opcode.
     * @param frame Аргументы операции
     * @return Результат операции
     */
    public final Varargs invoke(Varargs frame) {
        // Every operation takes its target from argument 1; unknown numbers return NONE without
        // doing anything.
        switch (opcode) {
            // Opcodes, going by the TableValue method each calls: 0 remove, 1 concat, 2 insert, 3
            // sort, 4 foreach, 5 foreachi.
            case 0: {
                TableValue target = frame.checkTable(1);
                // Position defaults to 0 when only the target is given.
                int position =
                    frame.argCount() > 1 ? frame.checkInt(2) : 0;
                return target.remove(position);
            }
            case 1: {
                TableValue target = frame.checkTable(1);
                // The separator defaults to the empty string, the start to 1 and the end to the
                // table's length.
                return target.concat(frame.arg(2).optString(Value.EMPTY_STRING), frame.optInt(3, 1),
                    frame.isValidIndex(4) ? frame.checkInt(4) : target.length());
            }
            case 2: {
                TableValue target = frame.checkTable(1);
                // With more than two arguments, argument 2 is the index and argument 3 the value;
                // otherwise the index is 0 and the value comes from argument 2.
                int index = frame.argCount() > 2 ? frame.checkInt(2) : 0;
                // With three or more arguments, argument 3 is used even when it is nil.
                target.insert(index, frame.arg(
                        frame.argCount() > 2 ? 3 : 2));
                return NONE;
            }
            case 3: {
                TableValue target = frame.checkTable(1);
                // The argument counts only when at least two are present and argument 2 fails the
                // isNil() test; otherwise NIL is used.
                boolean hasArgument =
                    (2 <= frame.argCount()) ?
                        !frame.arg(2).isNil()
                        : false;
                target.sort(
                    (hasArgument) ?
                           frame.checkFunction(2)
                           : NIL);
                return NONE;
            }
            case 4:
                // Opcodes 4 and 5 require a function in argument 2 and return whatever the table's
                // method returns.
                return frame.checkTable(1).foreach(frame.checkFunction(2));
            case 5:
                return frame.checkTable(1).foreachi(frame.checkFunction(2));
            default:
                return NONE;
        }
    }
}
