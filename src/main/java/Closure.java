/**
 * A function written in Lua.
 */
class Closure extends Value {
    /**
     * Type id 6, the same as BaseOp: both are functions to Lua.
     */
    @Override
    public int getTypeId() {
        return 6;
    }
}
