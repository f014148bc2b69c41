/*
 * Listener for failed beauty-preview switches; it declares no members of its own.
 */
package app.face.verify;

import com.veldavan.face.camera.render.BeautyPreviewHelper;

public final class PreviewSwitchFailureListener implements BeautyPreviewHelper.OnPreviewSwitchFailedListener {
}
