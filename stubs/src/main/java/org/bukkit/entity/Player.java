// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Bukkit declares Player as an interface.
 */
public class Player extends CommandSender {
  public Player(String name, boolean op, String... permissions) {
    super(name, op, permissions);
  }

  public boolean isOnline() {
    return Bukkit.getOnlinePlayers().contains(this);
  }
}
