package app.model;

import metadata.MetadataCatalog;

/**
 * A metadata entry known by its name.
 */
public abstract class NamedItem implements MetadataCatalog.MetadataEntry {
    public final String name;

    public NamedItem(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
