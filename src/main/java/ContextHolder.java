/**
 * A coroutine.
 */
class ContextHolder extends Value {
    @Override
    public int getTypeId() {
        return 8;
    }
}
