/**
 * BooleanValue's two instances. They live in an interface, not in Value, so that neither
 * Value's nor BooleanValue's static init reads the other's fields while it is still running.
 */
interface Booleans {
    /**
     * Interface fields are implicitly public, static and final.
     */
    BooleanValue TRUE_VALUE = BooleanValue.TRUE;
    BooleanValue FALSE_VALUE = BooleanValue.FALSE;
}
