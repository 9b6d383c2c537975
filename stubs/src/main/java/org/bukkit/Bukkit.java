// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.Arrays;
import java.util.Collection;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Bukkit {
  static Server server;

  /** The server's own commands are only logged. */
  public static boolean dispatchCommand(CommandSender sender, String line) {
    String[] words = line.split(" ");
    JavaPlugin plugin = server.commands.get(words[0]);
    if (plugin == null) {
      System.out.println(sender.getName() + " issued server command: /" + line);
      return false;
    }
    return plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
  }

  public static CommandSender getConsoleSender() {
    return server.console;
  }

  /**
   * Returns the live player map's values, which callers may clear, unlike Bukkit's unmodifiable
   * view.
   */
  public static Collection<Player> getOnlinePlayers() {
    return server.players.values();
  }

  public static Server getScheduler() {
    return server;
  }
}
