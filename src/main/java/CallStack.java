/**
 * Keeps a stack of call frames in a fixed array of 257 CallInfo slots, where depth counts the
 * active frames. Slots are created lazily and kept after popTo clears them, so later pushes reuse
 * the same objects. A second role holds a function and flags stored by setup, which invoke runs
 * against another CallStack by pushing a frame there, calling the function and popping back to the
 * saved depth. Static accessors expose the flags, counter and top marker.
 */
class CallStack {
    private int depth = 0;
    private CallInfo[] frames = new CallInfo[257];
    private Value function;
    private boolean vararg;
    private boolean tailCall;
    private boolean hookEnabled;
    private boolean executing;
    private int flags;
    private int count;
    private int top;

    CallStack(Coroutine coroutine) {
    }

    /**
     * Returns the slot just above the top frame, at index depth, without changing depth, and
     * allocates its CallInfo on first use.
     */
    public final CallInfo currentSlot() {
        CallInfo ci;
        if ((ci = this.frames[this.depth]) == null) {
            this.frames[this.depth] = ci = new CallInfo();
        }
        return ci;
    }

    /**
     * Raises depth to idx, making sure each slot passed over has a CallInfo, and returns the new
     * top frame; e.g. depth 2 and idx 4 fill slots 2 and 3 and return frames[3]. If depth is
     * already idx or more, nothing changes and the current top is returned.
     */
    public final CallInfo ensureDepth(int idx) {
        while (this.depth < idx) {
            this.currentSlot();
            this.depth++;
        }
        return this.frames[this.depth - 1];
    }

    /**
     * Clears the function, closure, stack, varargs and pc of each popped frame so it holds no
     * references, but leaves the object in its slot for reuse; a depth at or above the current one
     * does nothing.
     */
    public final void popTo(int depth) {
        CallInfo entry;
        while (this.depth > depth) {
            entry = this.frames[--this.depth];
            entry.function = Value.NIL;
            entry.closure = null;
            entry.stack = null;
            entry.varargs = null;
            entry.pc = 0;
        }
    }

    // Calls the stored function on the caller's stack; re-entry is blocked while it runs
    final void invoke(CallStack caller, StringValue event, Value method) {
        // Does nothing until setup has stored a function.
        if (this.executing || this.function == null) {
            return;
        }
        this.executing = true;
        try {
            // The saved depth lets the finally below unwind exactly the frame pushed here, even
            // when the call throws.
            int depth = caller.depth;
            CallInfo ci = caller.currentSlot();
            ci.enter(method, null);
            // ensureDepth(depth + 1) turns the slot just entered through currentSlot into the new
            // top frame, and that frame then receives the stored function.
            caller.ensureDepth(depth + 1).setFunction(this.function);
            try {
                this.function.call(event, method);
            } finally {
                caller.popTo(depth);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            this.executing = false;
        }
    }

    public final void setup(Value fn, boolean vararg, boolean tailCall, boolean hookEnabled, int flags) {
        this.flags = flags;
        this.vararg = vararg;
        this.tailCall = tailCall;
        this.hookEnabled = hookEnabled;
        this.function = fn;
    }

    final CallInfo topSlot() {
        CallInfo entry;
        try {
            // On an empty stack the index is -1 and throws; the catch then allocates slot 0 and
            // raises depth to 1, so the first request yields a fresh frame.
            entry = this.frames[this.depth - 1];
            return entry;
        } catch (Throwable t) {
            if (this.depth <= 0) {
                return this.frames[this.depth++] = new CallInfo();
            }
        }
        return null;
    }

    /**
     * Levels count down from the top: 0 is the newest frame and depth-1 the oldest, and any level
     * outside that range gives null.
     */
    final CallInfo slotAt(int level) {
        if (level < 0 || level >= this.depth) {
            return null;
        }
        return this.frames[this.depth - level - 1];
    }

    /**
     * Searches from the newest frame down, comparing by identity. When no frame holds key, it
     * returns a new CallInfo for that key, which is not pushed onto the stack.
     */
    public final CallInfo findSlot(Value key) {
        int i = this.depth;
        while (--i >= 0) {
            if (this.frames[i].function == key) {
                return this.frames[i];
            }
        }
        return new CallInfo(key);
    }

    static boolean isExecuting(CallStack cs) {
        return cs.executing;
    }

    static boolean isVararg(CallStack cs) {
        return cs.vararg;
    }

    static boolean isHookEnabled(CallStack cs) {
        return cs.hookEnabled;
    }

    static int getFlags(CallStack cs) {
        return cs.flags;
    }

    static int incrementCount(CallStack cs) {
        return ++cs.count;
    }

    static int resetCount(CallStack cs, int vararg) {
        return cs.count = 0;
    }

    static boolean isTailCall(CallStack cs) {
        return cs.tailCall;
    }

    static int getTop(CallStack cs) {
        return cs.top;
    }

    static int setTop(CallStack cs, int top) {
        cs.top = top;
        return top;
    }

    static Value getFunction(CallStack cs) {
        return cs.function;
    }

    static int getDepth(CallStack cs) {
        return cs.depth;
    }
}
