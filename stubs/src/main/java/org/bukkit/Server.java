// Stand-in for the Bukkit server, doing the plug-in manager's, loader's and scheduler's parts too.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
  final Map<String, Player> players = new LinkedHashMap<>();
  final CommandSender console = new CommandSender("CONSOLE", true);
  private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
  final Map<String, JavaPlugin> commands = new LinkedHashMap<>();
  private final Set<Listener> listeners = new HashSet<>();
  private final Set<Permission> permissions = new HashSet<>();
  private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
  private final File pluginsFolder;
  private long tick;
  private int taskId;

  public Server(File pluginsFolder) {
    this.pluginsFolder = pluginsFolder;
    Bukkit.server = this;
  }

  public Server getPluginManager() {
    return this;
  }

  /**
   * Unlike Bukkit's loadPlugin, this also enables the plug-in right away.
   */
  public void loadPlugin(File file) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
    Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
    String name = (String) description.get("name");
    JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
    plugin.init(this, new File(pluginsFolder, name), loader);
    plugins.put(name, plugin);
    for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
      commands.put((String) command, plugin);
    }
    plugin.onEnable();
  }

  /**
   * Only unbinds commands, whereas Bukkit also calls onDisable, cancels the plug-in's tasks and
   * unregisters its listeners.
   */
  public void disablePlugin(JavaPlugin plugin) {
    commands.values().removeIf(plugin::equals);
  }

  public JavaPlugin getPlugin(String name) {
    return plugins.get(name);
  }

  public Set<Permission> getPermissions() {
    return permissions;
  }

  /**
   * The plugin argument is ignored here, and handlers later run with no priority or per-plugin
   * tracking.
   */
  public void registerEvents(Listener listener, JavaPlugin plugin) {
    listeners.add(listener);
  }

  public Player join(String name, boolean op, String... permissions) throws Exception {
    Player player = new Player(name, op, permissions);
    players.put(name, player);
    for (Listener listener : listeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == PlayerJoinEvent.class) {
          method.invoke(listener, new PlayerJoinEvent(player));
        }
      }
    }
    return player;
  }

  /**
   * A period of 0 runs once here, whereas Bukkit treats period 0 as every tick; delays below one
   * become one.
   */
  public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
    tasks.put(task, new long[] {tick + Math.max(delay, 1), period, ++taskId});
    return taskId;
  }

  public void cancelTask(int id) {
    tasks.values().removeIf(time -> time[2] == id);
  }

  public void runTask(JavaPlugin plugin, Runnable task) {
    scheduleSyncRepeatingTask(plugin, task, 1, 0);
  }

  public void tick() {
    tick++;
    for (Runnable task : new ArrayList<>(tasks.keySet())) {
      long[] time = tasks.get(task);
      if (time[0] == tick) {
        time[0] += time[1];
        if (time[1] == 0) {
          tasks.remove(task);
        }
        task.run();
      }
    }
  }

  public static void main(String[] args) throws Exception {
    Server server = new Server(new File("plugins"));
    for (String jar : args) {
      server.loadPlugin(new File(jar));
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = ""; !line.equals("stop"); line = in.ready() ? in.readLine() : "") {
      String[] words = line.split(" ");
      try {
        if (words[0].equals("join")) {
          server.join(words[1], words[2].equals("op"), Arrays.copyOfRange(words, 3, words.length));
        } else if (words[0].equals("quit")) {
          server.players.remove(words[1]);
        } else if (words[0].equals("as")) {
          Bukkit.dispatchCommand(server.players.get(words[1]), line.split(" ", 3)[2]);
        } else if (!line.isEmpty()) {
          Bukkit.dispatchCommand(server.console, line);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      Thread.sleep(50);
      server.tick();
    }
  }
}
