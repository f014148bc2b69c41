package app.util;

/** A provider that Strings.loadDefaultServices hands out. */
public interface ComponentProvider {
}
