package app.media.stream;

import android.os.SystemClock;
import android.util.Pair;

import app.media.manifest.SourceUrl;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Excludes sources for a time, by location and by priority group. select picks among the
 * lowest-priority group at random by weight and caches the pick per group until clear.
 */
public final class ExclusionTracker {
    private final HashMap<List<Pair<String, Integer>>, SourceUrl> selectionCache;
    private final Random random;
    private final HashMap<String, Long> excludedUntil;
    private final HashMap<Integer, Long> excludedGroups;

    public ExclusionTracker() {
        Random random = new Random();
        this.selectionCache = new HashMap<>();
        this.random = random;
        this.excludedUntil = new HashMap<>();
        this.excludedGroups = new HashMap<>();
    }

    public final void exclude(SourceUrl sourceUrl, long durationMs) {
        // Times use elapsedRealtime, so wall-clock changes do not move expiries. An existing later
        // expiry is never shortened.
        long expiry = SystemClock.elapsedRealtime() + durationMs;
        putMaxExpiry(sourceUrl.location, expiry, this.excludedUntil);
        // A priority of Integer.MIN_VALUE excludes only the location, never a group.
        if (sourceUrl.priority != Integer.MIN_VALUE) {
            putMaxExpiry(sourceUrl.priority, expiry, this.excludedGroups);
        }
    }

    public final void clear() {
        this.excludedUntil.clear();
        this.excludedGroups.clear();
        this.selectionCache.clear();
    }

    public final int countDistinctKeys(List<SourceUrl> list) {
        HashSet<Integer> distinctKeys = new HashSet<>();
        List<SourceUrl> filtered = filterExcluded(list);
        for (int i = 0; i < filtered.size(); i++) {
            distinctKeys.add(filtered.get(i).priority);
        }
        return distinctKeys.size();
    }

    public final SourceUrl select(List<SourceUrl> list) {
        List<SourceUrl> filtered = filterExcluded(list);
        // With no candidates this returns null, and with one it returns that one.
        if (filtered.size() < 2) {
            return ListUtils.getFirst(filtered, null);
        }
        Collections.sort(filtered, SourceUrlComparator.INSTANCE);
        ArrayList<Pair<String, Integer>> bestSignature = new ArrayList<>();
        int bestGroup = filtered.get(0).priority;
        int i = 0;
        // Collects the leading group of equal priority. If that group has exactly one member, it
        // is returned as soon as a lower priority is reached.
        while (i < filtered.size()) {
            SourceUrl sourceUrl = filtered.get(i);
            if (bestGroup == sourceUrl.priority) {
                bestSignature.add(new Pair<>(sourceUrl.location, sourceUrl.weight));
                i++;
            } else if (bestSignature.size() == 1) {
                return filtered.get(0);
            } else {
                break;
            }
        }
        // The cache key is the group's (location, weight) list, so the same group always gets the
        // same pick. Any change in members or weights gives a new key.
        SourceUrl cached = this.selectionCache.get(bestSignature);
        if (cached != null) {
            return cached;
        }
        List<SourceUrl> group = filtered.subList(0, bestSignature.size());
        int totalWeight = 0;
        for (int j = 0; j < group.size(); j++) {
            totalWeight += group.get(j).weight;
        }
        // totalWeight must be positive, or nextInt throws. For example, weights 1 and 3 give a
        // target of 0 to 3: 0 picks the first source, and 1 to 3 pick the second (75%).
        int target = this.random.nextInt(totalWeight);
        int cumulative = 0;
        for (int k = 0; k < group.size(); k++) {
            SourceUrl candidate = group.get(k);
            cumulative += candidate.weight;
            if (target < cumulative) {
                this.selectionCache.put(bestSignature, candidate);
                return candidate;
            }
        }
        // This is reached only if cumulative never exceeds target within the loop.
        SourceUrl fallback = ListUtils.getLast(group);
        this.selectionCache.put(bestSignature, fallback);
        return fallback;
    }

    /**
     * Expired entries are purged first. The result is a new list, so sorting it in select leaves
     * the caller's list untouched.
     */
    private List<SourceUrl> filterExcluded(List<SourceUrl> list) {
        long now = SystemClock.elapsedRealtime();
        removeExpired(now, this.excludedUntil);
        removeExpired(now, this.excludedGroups);
        ArrayList<SourceUrl> filtered = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            SourceUrl sourceUrl = list.get(i);
            if (!this.excludedUntil.containsKey(sourceUrl.location) && !this.excludedGroups.containsKey(Integer.valueOf(sourceUrl.priority))) {
                filtered.add(sourceUrl);
            }
        }
        return filtered;
    }

    private static <T> void removeExpired(long now, Map<T, Long> map) {
        ArrayList<T> expiredKeys = new ArrayList<>();
        for (Map.Entry<T, Long> entry : map.entrySet()) {
            long expiry = entry.getValue();
            // An expiry equal to now counts as expired. Keys are removed after the scan, so the
            // map is not changed while iterating.
            if (expiry <= now) {
                expiredKeys.add(entry.getKey());
            }
        }
        for (int i = 0; i < expiredKeys.size(); i++) {
            map.remove(expiredKeys.get(i));
        }
    }

    private static <T> void putMaxExpiry(T key, long expiry, Map<T, Long> map) {
        if (map.containsKey(key)) {
            expiry = Math.max(expiry, map.get(key));
        }
        map.put(key, expiry);
    }
}
