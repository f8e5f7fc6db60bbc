package expr;

/**
 * Marker type with no state, pushed by the operator nodes as their null result.
 */
public class NullBooleanValue {
/**
 * The constructor of the NullBooleanValue class.
 */
public NullBooleanValue() {
}
}
