// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
  public Player(String name, boolean op, String... permissions) {
    super(name, op, permissions);
  }
}
