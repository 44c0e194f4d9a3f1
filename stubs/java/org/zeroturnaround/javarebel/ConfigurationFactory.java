// Stand-in for the host's API: the host's configuration, read here from Java system properties.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final ConfigurationFactory instance = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return instance;
  }

  public String getProperty(String name) {
    return System.getProperty(name);
  }

  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = getProperty(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  /**
   * A plug-in is enabled unless rebel.&lt;id&gt; is false.
   */
  public boolean isPluginEnabled(String id) {
    return getBoolean("rebel." + id, true);
  }
}
