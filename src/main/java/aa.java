/**
 * Выполняет одну из операций над аргументами по её номеру a_5.
 */
final class aa extends au {

    /**
     * Выполняет операцию с номером a_5.
     * @param frame Аргументы операции
     * @return Результат операции
     */
    public final h a(h frame) {
        // Every operation takes its target from argument 1; unknown numbers return d_3 without
        // doing anything.
        switch (a_5) {
            case 0: {
                n target = frame.a_9(1);
                // Position defaults to 0 when only the target is given.
                int position =
                    frame.b() > 1 ? frame.a_5(2) : 0;
                return target.a_(position);
            }
            case 1: {
                n target = frame.a_9(1);
                cz fallback = ct.k_2;
                return target.a(frame.a_3(2).a(fallback), frame.a(3, 1),
                    frame.c(4) ? frame.a_5(4) : target.e_3());
            }
            case 2: {
                n target = frame.a_9(1);
                // With more than two arguments, argument 2 is the index and argument 3 the value;
                // otherwise the index is 0 and the value comes from argument 2.
                int index = frame.b() > 2 ? frame.a_5(2) : 0;
                target.c(index, frame.a_3(
                        frame.b() > 2 ? 3 : 2));
                return d_3;
            }
            case 3: {
                n target = frame.a_9(1);
                // The argument counts only when at least two are present and argument 2 fails the
                // h() test; otherwise c_2 is used.
                boolean hasArgument =
                    (2 <= frame.b()) ?
                        !frame.a_3(2).h()
                        : false;
                target.b_17(
                    (hasArgument) ?
                           frame.b_3(2)
                           : c_2);
                return d_3;
            }
            case 4:
                return frame.a_9(1).f(frame.b_3(2));
            case 5:
                return frame.a_9(1).g(frame.b_3(2));
            default:
                return d_3;
        }
    }
}
