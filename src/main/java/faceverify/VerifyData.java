package faceverify;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.veldavan.face.network.model.FaceInfo;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.pelsafen.base.face.PelsafenFaceAttr;

import java.util.List;
import java.util.Map;

/**
 * What one capture produced for the upload and the validate request: the face service's evidence
 * (face image, its attributes and box, signature), the best frame, the collect video and the
 * document frames of a flow that has them.
 */
public final class VerifyData {
    /** The face image as the face service encoded it (elementContent). */
    public byte[] faceImage;
    /** The same face as a plain image (elementContentBitmap). */
    public byte[] alternateImage;
    public String contentMd5;
    public PelsafenFaceAttr faceAttr;
    public FaceInfo faceInfo;
    public Bitmap bestBitmap;
    /** The frame (and depth) the face service completed on. */
    public byte[] completeFrame;
    public byte[] completeDepth;
    public String videoPath;
    public String extData;
    public String extSignature;
    public String extInfo;
    public OCRInfo ocrInfo;
    public byte[] idFrame;
    public byte[] backFrame;
    public byte[] faceFrame;
    public List<byte[]> frameList;
    public Map extras;
    /** The last face state sent to the screen. */
    public Bundle bundle;
}
