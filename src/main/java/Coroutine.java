/**
 * A coroutine.
 */
class Coroutine extends Value {
    /**
     * Type id 8, the id Lua uses for threads.
     */
    @Override
    public int getTypeId() {
        return 8;
    }
}
