package work.core;

import android.net.Uri;

import java.util.HashSet;

/**
 * The content {@link Uri}s whose changes start work; equal when they hold the same uris.
 */
public final class ContentUriTriggers extends HashSet<Uri> {
}
