/*
 * Orders base URLs by priority, lowest first, then by location text; the single shared INSTANCE
 * serves every sort.
 */
package app.media.stream;

import app.media.manifest.SourceUrl;

import java.util.Comparator;

public final class SourceUrlComparator implements Comparator<SourceUrl> {
    public static final SourceUrlComparator INSTANCE = new SourceUrlComparator();

    private SourceUrlComparator() {
    }

    @Override // java.util.Comparator
    public int compare(SourceUrl left, SourceUrl right) {
        int groupDiff = Integer.compare(left.priority, right.priority);
        if (groupDiff != 0) {
            return groupDiff;
        }
        // On equal priority the location strings decide, so weight never affects the order.
        return left.location.compareTo(right.location);
    }
}
