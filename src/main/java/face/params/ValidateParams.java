package face.params;

import android.content.Context;
import android.graphics.Rect;
import android.util.Pair;

import app.face.model.DataUtils;

import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.network.model.OCRInfo;

import java.util.List;

/**
 * The parameters of one validate request: what the controller took from the capture and the
 * upload, and the request data the prepare task builds from them.
 */
public class ValidateParams {
    private String certifyId;
    private Context context;
    private String metaInfo;
    /** The face image as the face service encoded it: the request's content. */
    private byte[] faceImage;
    private ProtocolContent protocol;
    private String videoFileName;
    private String videoMd5;
    private String faceFileName;
    private String photinusFirstFile;
    private String photinusSecondFile;
    /** The identity document's OCR result and image, for a flow that has them. */
    private OCRInfo ocrInfo;
    private byte[] backFrame;
    private String extData;
    private String extSignature;
    private String extInfo;
    private int retryCount;
    /** (evidence name, "/bucket/object") of each uploaded file. */
    private List<Pair<String, String>> uploadedFiles;
    private String chameleonData;
    private String chameleonExtInfo;
    private Rect faceRect;
    private float confidence;
    private float quality;
    private String data;

    public void setCertifyId(String certifyId) {
        this.certifyId = certifyId;
    }

    /** The zim id of the request is the session's certify id. */
    public String getZimId() {
        return certifyId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public void setFaceImage(byte[] faceImage) {
        this.faceImage = faceImage;
    }

    public byte[] getContentBytes() {
        return faceImage;
    }

    /** The face content as text (Base64) for a blob element. */
    public String getFaceContent() {
        return DataUtils.base64Encode(faceImage);
    }

    /** The MD5 of the face content the request carries. */
    public String getRuntimeHash() {
        return DataUtils.computeMd5(faceImage);
    }

    public void setProtocol(ProtocolContent protocol) {
        this.protocol = protocol;
    }

    public ProtocolContent getProtocolContent() {
        return protocol;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    public void setVideoMd5(String videoMd5) {
        this.videoMd5 = videoMd5;
    }

    public String getVideoMd5() {
        return videoMd5;
    }

    public void setFaceFileName(String faceFileName) {
        this.faceFileName = faceFileName;
    }

    public String getFaceFileName() {
        return faceFileName;
    }

    public void setPhotinusFirstFile(String photinusFirstFile) {
        this.photinusFirstFile = photinusFirstFile;
    }

    public String getPhotinusFirstFile() {
        return photinusFirstFile;
    }

    public void setPhotinusSecondFile(String photinusSecondFile) {
        this.photinusSecondFile = photinusSecondFile;
    }

    public String getPhotinusSecondFile() {
        return photinusSecondFile;
    }

    public void setOcrInfo(OCRInfo ocrInfo) {
        this.ocrInfo = ocrInfo;
    }

    /** The identity document's name and number, from its OCR result. */
    public OCRInfo getCertInfo() {
        return ocrInfo;
    }

    public void setBackFrame(byte[] backFrame) {
        this.backFrame = backFrame;
    }

    /** The identity document's image. */
    public byte[] getCertImage() {
        return backFrame;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public void setExtSignature(String extSignature) {
        this.extSignature = extSignature;
    }

    /** The signature the content is sent with. */
    public byte[] getSignSource() {
        return extSignature != null ? extSignature.getBytes() : null;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setUploadedFiles(List<Pair<String, String>> uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

    public List<Pair<String, String>> getUploadedFiles() {
        return uploadedFiles;
    }

    public void setChameleonData(String chameleonData) {
        this.chameleonData = chameleonData;
    }

    public String getChameleonData() {
        return chameleonData;
    }

    public void setChameleonExtInfo(String chameleonExtInfo) {
        this.chameleonExtInfo = chameleonExtInfo;
    }

    public String getChameleonExtInfo() {
        return chameleonExtInfo;
    }

    public void setFaceRect(Rect faceRect) {
        this.faceRect = faceRect;
    }

    public Rect getFaceRect() {
        return faceRect;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public float getQuality() {
        return quality;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
