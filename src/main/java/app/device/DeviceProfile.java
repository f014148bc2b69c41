/*
 * Pairs a name with an array of configurations, storing and returning the same array without
 * copying it.
 */
package app.device;

public final class DeviceProfile {
  private final String name;
  private final ConfigBase[] settings;

  public DeviceProfile(String name, ConfigBase[] settings) {
    this.name = name;
    this.settings = settings;
  }

  public final String getName() {
    return name;
  }

  public final ConfigBase[] getSettings() {
    return settings;
  }
}
