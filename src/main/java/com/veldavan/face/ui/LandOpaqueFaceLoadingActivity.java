/*
 * Declares a landscape loading activity that adds nothing to FaceLoadingActivity.
 */
package com.veldavan.face.ui;

import app.faceverify.FaceLoadingActivity;

public class LandOpaqueFaceLoadingActivity extends FaceLoadingActivity {
}
