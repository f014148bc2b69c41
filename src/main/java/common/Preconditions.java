/*
 * Throws IllegalArgumentException, with no message, when the condition is false.
 */
package common;

public final class Preconditions {
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
