/*
 * Guards a server against unapproved operators. Each join starts a repeating check. That check
 * bans the player through a configured console command when they hold operator status or one of
 * four wildcard permissions and their name is missing from the "allowed" list in players.yml.
 * onEnable must run first, because it builds the players and messages configurations that
 * onCommand, banplr and the join check all read. The antiop command adds or removes names in that
 * list, saving to disk at once, or re-reads all three configuration files.
 */
package eu.miteren.antiop;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
  /**
   * The file and in-memory configuration for the allowed list; both stay null until onEnable
   * assigns them.
   */
  File playersYml = null;
  FileConfiguration playersConfig = null;
  /**
   * The file and configuration holding every text sent to players; keys such as usage and banmsg
   * are looked up by name.
   */
  File messagesYml = null;
  FileConfiguration messagesConfig = null;

  /**
   * Writes the whole configuration to the file, and any IOException goes to the caller.
   */
  public void saveMessages(FileConfiguration ymlConfig, File ymlFile) throws IOException {
    ymlConfig.save(ymlFile);
  }

  public void savePlayers(FileConfiguration ymlConfig, File ymlFile) throws IOException {
    ymlConfig.save(ymlFile);
  }

  /**
   * Reads the file into the same configuration object, so every method holding that field sees the
   * new values.
   */
  public void loadMessages(FileConfiguration ymlConfig, File ymlFile) throws IOException, InvalidConfigurationException {
    ymlConfig.load(ymlFile);
  }

  public void loadPlayers(FileConfiguration ymlConfig, File ymlFile) throws IOException, InvalidConfigurationException {
    ymlConfig.load(ymlFile);
  }

  @Override
  public void onEnable() {
    //Event registration
    System.out.println("[AntiOP] V1.0 Registering events...");
    // Registering this object lets onJoin receive join events.
    getServer().getPluginManager().registerEvents(this, this);
    //Custom config loading
    System.out.println("[AntiOP] V1.0 Loading configuration files...");
    try{
      // The File is built only when the field is still null, so a second enable keeps the same
      // path.
      if (playersYml == null) {
        playersYml = new File(getDataFolder(), "players.yml");
      }
      // loadConfiguration yields an empty configuration when the file does not exist yet.
      playersConfig = YamlConfiguration.loadConfiguration(playersYml);
      // With copyDefaults on and the bundled players.yml set as defaults, saving writes any
      // bundled key the disk copy lacks, so a first start produces a complete file.
      playersConfig.options().copyDefaults(true);
      Reader defConfigStream = new InputStreamReader(this.getResource("players.yml"), "UTF8");
      if (defConfigStream != null) {
        YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
        playersConfig.setDefaults(defConfig);
      }

      savePlayers(playersConfig, playersYml);
    } catch (Exception e) {
      System.out.println("[AntiOP] Error! Please DO NOT report this error in the review section. DM me!");
      System.out.println("[AntiOP] Unable to load custom config file... Disabling plugin!");
      this.getPluginLoader().disablePlugin(this);
    }
    //Config loading
    try {
      // config.yml gets the same default copying through the plugin's built-in configuration
      // handling.
      getConfig().options().copyDefaults(true);
      saveConfig();
      //Registering permission to the system
      this.getServer().getPluginManager().getPermissions().add(new Permission(this.getConfig().getString("cmdperm")));
    } catch (Exception e) {
      System.out.println("[AntiOP] Error! Please DO NOT report this error in the review section. DM me!");
      System.out.println("[AntiOP] Unable to load config file... Disabling plugin!");
      this.getPluginLoader().disablePlugin(this);
    }
    //Custom config loading
    try {
      if (messagesYml == null) {
        messagesYml = new File(getDataFolder(), "messages.yml");
      }
      // messages.yml follows the same create, merge-defaults and save steps as players.yml.
      messagesConfig = YamlConfiguration.loadConfiguration(messagesYml);
      messagesConfig.options().copyDefaults(true);
      Reader defConfigStream = new InputStreamReader(this.getResource("messages.yml"), "UTF8");
      if (defConfigStream != null) {
        YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
        messagesConfig.setDefaults(defConfig);
      }

      saveMessages(messagesConfig, messagesYml);
    } catch (Exception e) {
      System.out.println("[AntiOP] Error! Please DO NOT report this error in the review section. DM me!");
      System.out.println("[AntiOP] Unable to load custom config file... Disabling plugin!");
      this.getPluginLoader().disablePlugin(this);
    }
  }

  /**
   * Subcommands are compared case-sensitively, so "Add" falls through to usage. Player names must
   * match list entries exactly, so "steve" and "Steve" are different entries.
   */
  public boolean onCommand(CommandSender plr, Command cmd, String label, String[] args) {
    //Commands
    if (cmd.getName().equalsIgnoreCase("antiop")) {
      // The required permission node comes from the cmdperm key in config.yml, the same node
      // registered in onEnable.
      if (plr.hasPermission(this.getConfig().getString("cmdperm"))) {
        if (args.length > 0) {
          if (args.length > 1) {
            if (args[0].equals("add")) {
              if (playersConfig.getStringList("allowed").contains(args[1])) {
                // Every "%Player" in the message is replaced by the typed name, e.g. "%Player is
                // already allowed" with args[1] "Steve" gives "Steve is already allowed".
                plr.sendMessage(messagesConfig.getString("alreadyAdded").replaceAll("%Player", args[1]));
              } else {
                // The list is copied out, changed, set back and saved, so the change survives a
                // restart without a separate save.
                List<String> list = playersConfig.getStringList("allowed");
                list.add(args[1]);
                playersConfig.set("allowed", list);
                try {
                  savePlayers(playersConfig, playersYml);
                } catch (IOException e) {
                  e.printStackTrace();
                }
                plr.sendMessage(messagesConfig.getString("successAdded").replaceAll("%Player", args[1]));
              }
            } else if (args[0].equals("remove")) {
              if (playersConfig.getStringList("allowed").contains(args[1])) {
                List<String> list = playersConfig.getStringList("allowed");
                // Removes only the first matching entry; the contains check above means one is
                // present.
                list.remove(args[1]);
                playersConfig.set("allowed", list);
                try {
                  savePlayers(playersConfig, playersYml);
                } catch (IOException e) {
                  e.printStackTrace();
                }
                plr.sendMessage(messagesConfig.getString("successRemoved").replaceAll("%Player", args[1]));
              } else {
                plr.sendMessage(messagesConfig.getString("isntAdded").replaceAll("%Player", args[1]));
              }
            } else {
              plr.sendMessage(messagesConfig.getString("usage"));
            }
          } else {
              // With exactly one argument, only "reload" is accepted.
              if (args[0].equals("reload")) {
                // The reloaded message is still sent when a file fails to load; the failure only
                // shows as a stack trace on the console.
                reloadConfig();
                try {
                  loadMessages(messagesConfig, messagesYml);
                } catch (IOException e) {
                  e.printStackTrace();
                } catch (InvalidConfigurationException e) {
                  e.printStackTrace();
                }
                try {
                  loadPlayers(playersConfig, playersYml);
                } catch (IOException e) {
                  e.printStackTrace();
                } catch (InvalidConfigurationException e) {
                  e.printStackTrace();
                }
                plr.sendMessage(messagesConfig.getString("reloaded"));
              } else {
                plr.sendMessage(messagesConfig.getString("usage"));
              }
          }
        } else {
          plr.sendMessage(messagesConfig.getString("usage"));
        }
      } else {
        plr.sendMessage(messagesConfig.getString("cmdpermmsg"));
      }
    }
    // Returning true for every command keeps Bukkit from printing the plugin.yml usage text.
    return true;
  }

  public void banplr(Player plr) {
      // Builds "<bancmd> <name> <banmsg>" and runs it as the console. For example, bancmd "ban",
      // player Steve and banmsg "Unallowed OP %Player" give "ban Steve Unallowed OP Steve".
      Bukkit.dispatchCommand(Bukkit.getConsoleSender(), this.getConfig().getString("bancmd") + " " + plr.getName() + " " + messagesConfig.getString("banmsg").replaceAll("%Player", plr.getName()));
      // Only online players holding the notifyperm node are told about the ban.
      for (Player p : Bukkit.getOnlinePlayers()) {
        if (p.hasPermission(this.getConfig().getString("notifyperm"))) {
          p.sendMessage(messagesConfig.getString("notifymsg").replaceAll("%Player", plr.getName()));
        }
      }
    }
  @EventHandler
  public void onJoin(PlayerJoinEvent e) {
    Player plr = e.getPlayer();
    //Checks the player's OP status and permissions every 10 ticks.
    int[] task = new int[1];
    // Runs on the main thread with no delay and then every 10 ticks, for as long as the player
    // stays online.
    task[0] = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
      @Override
      public void run() {
        // Cancelling here ends each join's task once the player leaves, so tasks do not pile up
        // across rejoins.
        if (!plr.isOnline()) {
          Bukkit.getScheduler().cancelTask(task[0]);
          return;
        }
        //If player has OP status BAN!!!
        if (plr.isOp() && !playersConfig.getStringList("allowed").contains(plr.getName())) {
          // The ban runs with runTask, on the next tick.
          Bukkit.getScheduler().runTask(getServer().getPluginManager().getPlugin("AntiOP"), new Runnable() {
            @Override
            public void run() {
              // If the ban command leaves the player online, the next pass 10 ticks later queues
              // another ban.
              banplr(plr);
            }
          });
        }  else {
          //If player has * OR essentials.* OR worldedit.* OR worldguard.* BAN them!
          if ((plr.hasPermission("*") || plr.hasPermission("essentials.*") || plr.hasPermission("worldedit.*") || plr.hasPermission("worldguard.*")) && !playersConfig.getStringList("allowed").contains(plr.getName())) {
            Bukkit.getScheduler().runTask(getServer().getPluginManager().getPlugin("AntiOP"), new Runnable() {
              @Override
              public void run() {
                banplr(plr);
              }
            });
          }
        }
      }
    }, 0L, 10L);
  }
}
