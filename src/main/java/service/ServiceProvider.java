package service;

/** A provider that Strings.loadServices hands out. */
public interface ServiceProvider {
}
