package app.callback;

/**
 * A value handed to a callback.
 */
public final class CallbackValue {
    public final Object value;

    public CallbackValue(Object value) {
        this.value = value;
    }
}
