package faceverify;

import com.veldavan.face.network.model.Meta;

/** The captured content as the validate request carries it: its meta with the collect info. */
public final class ZimValidateData {
    public Meta a;
}
