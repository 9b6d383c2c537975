// Stand-in for the Bukkit API: a YAML file's top-level keys, handled by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions.FlowStyle;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

public class FileConfiguration {
  private Map<String, Object> values = new LinkedHashMap<>();
  private FileConfiguration defaults;
  private boolean copyDefaults;

  public FileConfiguration options() {
    return this;
  }

  /** With true, save also writes the defaults' missing keys. */
  public void copyDefaults(boolean copyDefaults) {
    this.copyDefaults = copyDefaults;
  }

  public void setDefaults(FileConfiguration defaults) {
    this.defaults = defaults;
  }

  /**
   * Paths are plain top-level keys here, whereas Bukkit splits them at dots into nested sections.
   */
  private Object get(String path) {
    return values.containsKey(path) || defaults == null ? values.get(path) : defaults.get(path);
  }

  public String getString(String path) {
    return Objects.toString(get(path), null);
  }

  public List<String> getStringList(String path) {
    List<String> list = new ArrayList<>();
    Object value = get(path);
    if (value instanceof List) {
      for (Object item : (List<?>) value) {
        // Every item is stringified here, a nested map or null included, while Bukkit keeps only
        // strings and primitive wrappers.
        list.add(String.valueOf(item));
      }
    }
    return list;
  }

  public void set(String path, Object value) {
    values.put(path, value);
  }

  public void load(File file) throws IOException, InvalidConfigurationException {
    load(Files.newBufferedReader(file.toPath()));
  }

  void load(Reader reader) throws IOException, InvalidConfigurationException {
    try (Reader in = reader) {
      Map<String, Object> loaded = new Yaml().load(in);
      values = loaded == null ? new LinkedHashMap<>() : loaded;
    } catch (RuntimeException e) {
      throw new InvalidConfigurationException(e);
    }
  }

  public void save(File file) throws IOException {
    Map<String, Object> saved = new LinkedHashMap<>();
    if (copyDefaults && defaults != null) {
      saved.putAll(defaults.values);
    }
    saved.putAll(values);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new Yaml().dumpAs(saved, Tag.MAP, FlowStyle.BLOCK).getBytes(StandardCharsets.UTF_8));
  }
}
