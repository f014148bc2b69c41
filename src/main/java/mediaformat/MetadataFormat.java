package mediaformat;

/**
 * Format of a media track or of the metadata wrapped in an entry. No entry wraps one yet, and the
 * chunk source only passes lists of them on, so it has no members.
 */
public final class MetadataFormat {
}
