/*
 * Runs the plug-in compiled to target/classes on the stub server inside a fresh temporary folder
 * for each test, capturing everything printed to standard out. Tests send commands through
 * Bukkit.dispatchCommand as the console or as joined players, and advance server ticks so the
 * plug-in's scheduled checks run. They then compare the trimmed captured lines and the YAML files
 * the plug-in wrote under AntiOP/.
 */
package eu.miteren.antiop;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private Server server;

  @Before
  public void enable() throws Exception {
    // Redirecting System.out for the whole JVM sends the stub's logged server commands and every
    // sendMessage line into out.
    System.setOut(new PrintStream(out, true));
    // Building the Server also makes it the instance behind Bukkit's static calls, so this must
    // come before loadPlugin and any dispatch.
    server = new Server(temp.getRoot());
    server.loadPlugin(new File("target/classes"));
    // Drops whatever enabling printed, so each test sees only its own lines.
    out.reset();
  }

  /**
   * A null line only ticks, so run(null, 2) advances two ticks and returns what the scheduled
   * tasks printed, then clears the buffer.
   */
  private String run(String line, int ticks) {
    if (line != null) {
      Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
    }
    while (ticks-- > 0) {
      server.tick();
    }
    String text = out.toString().trim();
    out.reset();
    return text;
  }

  private Path file(String name) {
    // The stub names the data folder after plugin.yml's name, under the temporary root.
    return temp.getRoot().toPath().resolve("AntiOP/" + name);
  }

  private YamlConfiguration yml(String name) {
    return YamlConfiguration.loadConfiguration(file(name).toFile());
  }

  private String allowed() {
    // An absent key gives an empty list, so a missing list and an empty one both read as [].
    return yml("players.yml").getStringList("allowed").toString();
  }

  @Test
  public void enableWritesTheFilesWithTheBundledDefaults() {
    assertEquals("ban", yml("config.yml").getString("bancmd"));
    assertEquals("Reloaded the files.", yml("messages.yml").getString("reloaded"));
    assertEquals("[]", allowed());
  }

  @Test
  public void addPutsTheNameOnTheListOnce() {
    assertEquals("[CONSOLE] A is now allowed.", run("antiop add A", 0));
    assertEquals("[CONSOLE] A is already allowed.", run("antiop add A", 0));
    assertEquals("[A]", allowed());
  }

  @Test
  public void removeTakesTheNameOffTheList() {
    run("antiop add A", 0);
    assertEquals("[CONSOLE] A is no longer allowed.", run("antiop remove A", 0));
    assertEquals("[CONSOLE] A is not on the list.", run("antiop remove A", 0));
    assertEquals("[]", allowed());
  }

  @Test
  public void reloadTakesInHandEditsOfAllThreeFiles() throws Exception {
    Files.write(file("config.yml"), "bancmd: kick".getBytes());
    Files.write(file("messages.yml"), "reloaded: Done".getBytes());
    Files.write(file("players.yml"), "allowed: [Bob]".getBytes());
    assertEquals("[CONSOLE] Done", run("antiop reload", 0));
    // Bob is on the reloaded list, and Eve holds "*". The ban therefore uses the reloaded kick
    // command, and Bob, as an op, passes the notify check while Eve does not.
    server.join("Bob", true);
    server.join("Eve", false, "*");
    assertEquals("CONSOLE issued server command: /kick Eve Eve held forbidden permissions.\n"
        + "[Bob] Eve was banned.", run(null, 2));
  }

  @Test
  public void onlyCmdpermHoldersManageTheListAndWrongArgumentsGetUsage() throws Exception {
    Bukkit.dispatchCommand(server.join("Guest", false), "antiop add B");
    Bukkit.dispatchCommand(server.join("Helper", false, "antiop.command"), "antiop add C");
    assertEquals("[Guest] You may not use this command.\n[Helper] C is now allowed.", run(null, 0));
    // No arguments, a missing name and an unknown subcommand with an extra word all get the same
    // usage line.
    for (String line : new String[] {"antiop", "antiop add", "antiop list all"}) {
      assertEquals("[CONSOLE] Usage: /antiop add|remove <player> or /antiop reload", run(line, 0));
    }
  }

  @Test
  public void anOpPlayerIsBannedOnceACheckAndNotifyHoldersAreTold() throws Exception {
    server.join("Mod", false, "antiop.notify");
    server.join("Guest", false);
    server.join("Eve", true);
    String ban = "CONSOLE issued server command: /ban Eve Eve held forbidden permissions.\n"
        + "[Mod] Eve was banned.\n[Eve] Eve was banned.";
    // Ten more ticks print exactly the same lines again, so Eve is banned once per check while
    // still online; clearing the stub's live player list leaves nothing to check.
    assertEquals(ban, run(null, 2));
    assertEquals(ban, run(null, 10));
    Bukkit.getOnlinePlayers().clear();
    assertEquals("", run(null, 10));
  }

  @Test
  public void aWildcardHolderIsBanned() throws Exception {
    // Holding worldedit.* alone triggers the ban, and with no notify holder online only the logged
    // command appears.
    server.join("Builder", false, "worldedit.*");
    assertEquals("CONSOLE issued server command: /ban Builder Builder held forbidden permissions.", run(null, 2));
  }

  @Test
  public void aListedPlayerIsLeftAloneByExactName() throws Exception {
    // Names match case-sensitively: listed Eve is spared, while eve is banned and op Eve receives
    // the notice.
    run("antiop add Eve", 0);
    server.join("Eve", true);
    server.join("eve", false, "essentials.*");
    assertEquals("CONSOLE issued server command: /ban eve eve held forbidden permissions.\n"
        + "[Eve] eve was banned.", run(null, 2));
  }
}
