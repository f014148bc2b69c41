/*
 * Value holding a name, a key and a URL, compared by all three and written to a Parcel in that
 * same order.
 */
package app.model;

import android.os.Parcel;

import app.util.Strings;
import app.util.ObjectUtils;

/**
 * A URL item with a key.
 */
public final class UrlItem extends NamedItem {
    public final String key;
    public final String url;

    public UrlItem(String name, String key, String url) {
        super(name);
        this.key = key;
        this.url = url;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || UrlItem.class != obj.getClass()) {
            return false;
        }

        // The name must be non-null on this side, since it is compared with equals directly.
        UrlItem rhs = (UrlItem) obj;
        return name.equals(rhs.name)
                && ObjectUtils.areEqual(key, rhs.key)
                && ObjectUtils.areEqual(url, rhs.url);
    }

    @Override
    public int hashCode() {
        // The name's part comes from Strings.combine; key and URL are then folded in with a factor
        // of 31, and a null counts as 0.
        int result = Strings.combine(name, 527, 31);
        result = (result + (key != null ? key.hashCode() : 0)) * 31;
        return result + (url != null ? url.hashCode() : 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any reader of this Parcel has to read the three strings back in this order: name, key,
        // url.
        dest.writeString(name);
        dest.writeString(key);
        dest.writeString(url);
    }

    @Override
    public String toString() {
        // The key is left out of this text.
        return name + ": url=" + url;
    }
}
