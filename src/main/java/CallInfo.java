/**
 * One frame of a CallStack.
 */
class CallInfo {
    Value function = Value.NIL;
    Closure closure;
    Value[] stack;
    Varargs varargs;
    int pc;

    CallInfo() {
    }

    CallInfo(Value fn) {
        this.setFunction(fn);
    }

    void enter(Varargs args, Value[] stack) {
        this.varargs = args;
        this.stack = stack;
    }

    void setFunction(Value fn) {
        this.function = fn;
        // closure follows function: it is set only when fn is a Closure, and is null otherwise.
        this.closure = fn instanceof Closure ? (Closure) fn : null;
    }
}
