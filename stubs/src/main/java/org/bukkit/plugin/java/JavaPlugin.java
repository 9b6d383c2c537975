// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
  private Server server;
  private File dataFolder;
  private URLClassLoader loader;
  private FileConfiguration config;

  public void init(Server server, File dataFolder, URLClassLoader loader) {
    this.server = server;
    this.dataFolder = dataFolder;
    this.loader = loader;
    // Config is read eagerly at init, whereas Bukkit's getConfig loads it lazily on first call.
    reloadConfig();
  }

  public Server getServer() {
    return server;
  }

  public File getDataFolder() {
    return dataFolder;
  }

  /**
   * Returns the Server itself, unlike Bukkit, which returns a separate PluginLoader.
   */
  public Server getPluginLoader() {
    return server;
  }

  public InputStream getResource(String name) {
    return loader.getResourceAsStream(name);
  }

  public FileConfiguration getConfig() {
    return config;
  }

  public void saveConfig() {
    try {
      getConfig().save(new File(dataFolder, "config.yml"));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void reloadConfig() {
    config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    InputStream defaults = getResource("config.yml");
    if (defaults != null) {
      config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }
  }

  public void onEnable() {
  }

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }
}
