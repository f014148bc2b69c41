package com.veldavan.face.ui.pelsafen;

/**
 * The liveness page of the near/far liveness: the same page, whose tips (move closer, move back,
 * hold still while capturing) the algorithm's near/far states bring.
 */
public class NearFarFaceShowFragment extends FaceShowFragment {
}
