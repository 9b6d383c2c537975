// Stand-in for the Bukkit API.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
  public InvalidConfigurationException(Throwable cause) {
    super(cause);
  }
}
