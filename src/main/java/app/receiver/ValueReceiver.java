/*
 * Takes a value handed on to a callback.
 */
package app.receiver;

import app.callback.CallbackValue;

public interface ValueReceiver {
    void receive(CallbackValue value);
}
