// Stand-in for the optional beauty module's preview helper, of which the app names only its listener type (the module itself is absent, so the plain camera preview is used).
package com.veldavan.face.camera.render;

public final class BeautyPreviewHelper {
    public interface OnPreviewSwitchFailedListener {
    }
}
