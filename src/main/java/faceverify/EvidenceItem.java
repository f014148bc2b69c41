package faceverify;

import java.util.Map;

/**
 * One piece of evidence: a file the capture made (picture, video, metadata) or an entry of the
 * collect info the face service signs (key, alternative key, value, size).
 */
public final class EvidenceItem {
    public String fileId;
    public String name;
    public String alias;
    public String path;
    public byte[] data;
    public boolean isEvidence;
    public boolean isValid;
    public String key;
    public String altKey;
    public String value;
    public int size;
    /** Tags, e.g. "uuid", or "colours" for the colour-flash frames. */
    public Map<String, String> extras;
}
