package app.bluetooth.scan;

import app.bluetooth.callback.ScanCallback;

/**
 * Base class for forwarding scan callback delegate.
 */
public abstract class ForwardingScanCallback implements ScanCallback {
    /**
     * Delegate callback.
     */
    protected ScanCallback delegate;

    /**
     * Subclasses pass every callback they don't filter through to this delegate.
     */
    public ForwardingScanCallback(ScanCallback delegate) {
        this.delegate = delegate;
    }
}
