package faceverify;

import com.veldavan.pelsafen.base.PelsafenBiometricInfo;

import java.util.List;

/** The files a capture hands over besides the face image: pictures, videos and metadata files. */
public final class VerifyResult {
    public List<EvidenceItem> pictures;
    public List<EvidenceItem> videos;
    public List<EvidenceItem> metaFiles;
    public PelsafenBiometricInfo biometricInfo;

    public final List<EvidenceItem> getPictures() {
        return pictures;
    }

    public final List<EvidenceItem> getMetaFiles() {
        return metaFiles;
    }
}
