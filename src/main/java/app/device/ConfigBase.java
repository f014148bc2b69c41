/*
 * Empty abstract base for configuration types, with an empty nested entry type.
 */
package app.device;

public abstract class ConfigBase {

  public abstract static class ConfigEntry {}
}
