/*
 * Runnable that hides the given permission toast by setting it to GONE, without removing it from
 * its parent.
 */
package app.faceverify;

import android.view.View;

public final class DismissRunnable implements Runnable {

    public final PermissionToastView toastView;

    public DismissRunnable(PermissionToastView permissionToastView) {
        this.toastView = permissionToastView;
    }

    @Override
    public final void run() {
        this.toastView.setVisibility(View.GONE);
    }
}
