// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;

/**
 * Unopenable file gives empty config silently; Bukkit also logs it.
 */
public class YamlConfiguration extends FileConfiguration {
  public static YamlConfiguration loadConfiguration(File file) {
    try {
      return loadConfiguration(Files.newBufferedReader(file.toPath()));
    } catch (Exception e) {
      return new YamlConfiguration();
    }
  }

  public static YamlConfiguration loadConfiguration(Reader reader) {
    YamlConfiguration config = new YamlConfiguration();
    try {
      config.load(reader);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return config;
  }
}
