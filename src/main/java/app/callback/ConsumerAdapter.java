/*
 * Adapts an androidx Consumer to a ValueReceiver by casting each accepted value to CallbackValue
 * and passing it on.
 */
package app.callback;

import androidx.core.util.Consumer;

import app.receiver.ValueReceiver;

/**
 * Consumer类适配器
 */
public final class ConsumerAdapter implements Consumer {
    public final ValueReceiver consumer;

    public ConsumerAdapter(ValueReceiver consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object value) {
        consumer.receive((CallbackValue) value);
    }
}
