// Stand-in for the Bukkit API.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;

public class CommandSender {
  private final String name;
  private final boolean op;
  private final List<String> permissions;

  public CommandSender(String name, boolean op, String... permissions) {
    this.name = name;
    this.op = op;
    this.permissions = Arrays.asList(permissions);
  }

  public String getName() {
    return name;
  }

  public boolean isOp() {
    return op;
  }

  /**
   * Ops pass every check here, unlike Bukkit, which consults each node's default.
   */
  public boolean hasPermission(String permission) {
    return op || permissions.contains(permission);
  }

  public void sendMessage(String message) {
    System.out.println("[" + name + "] " + message);
  }
}
