// Stand-in for a Minecraft server: only the host's part that the ChangeLog plug-in needs. It loads the
// plug-in through plugin.yml and runs console lines: "join NAME [op] [PERMISSION ...]",
// "NAME COMMAND [ARG ...]" (NAME "console" is an op) and "tab NAME COMMAND [ARG ...]".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Sender> players = new LinkedHashMap<>();
    private final Sender console;
    private final Map<String, Map<String, Object>> commands;
    private final JavaPlugin plugin;
    private final PrintStream out;

    /** Loads the plug-in with its data folder under folder/plugins/ and enables it. */
    @SuppressWarnings("unchecked")
    public Server(File folder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        console = new Sender(out, "console", true, List.of());
        ClassLoader loader = Server.class.getClassLoader();
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Runs one console line. */
    public void line(String line) throws ReflectiveOperationException {
        List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        if (words.get(0).equals("join") && words.size() > 1) {
            Sender player = new Sender(out, words.get(1), words.contains("op"), words.subList(2, words.size()));
            players.put(player.name, player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return;
        }
        boolean tab = words.get(0).equals("tab");
        if (tab) {
            words.remove(0);
        }
        Sender sender = words.get(0).equals("console") ? console : players.get(words.get(0));
        if (sender == null || words.size() < 2) {
            out.println("Unknown line: " + line);
            return;
        }
        String label = words.get(1);
        String[] args = words.subList(2, words.size()).toArray(new String[0]);
        // Only the lowercased name is looked up, so aliases in plugin.yml are not resolved, unlike
        // Bukkit.
        Map<String, Object> declared = commands.get(label.toLowerCase());
        Command command = new Command(label.toLowerCase());
        if (declared == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (tab) {
            List<String> completions = plugin.onTabComplete(sender, command, label, args);
            if (completions == null) {
                String last = args.length == 0 ? "" : args[args.length - 1];
                completions = StringUtil.copyPartialMatches(last, players.keySet(), new ArrayList<>());
            }
            out.println("Tab: " + completions);
        } else if (!plugin.onCommand(sender, command, label, args)) {
            sender.sendMessage(String.valueOf(declared.get("usage")).replace("<command>", label));
        }
    }

    /** Runs the console lines of standard input, with the current folder as the server's folder. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Server server = new Server(new File("."), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) {
                    server.line(line);
                }
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        }
    }

    /** The console, or a player with the permissions it joined with; an op has every permission. */
    private record Sender(PrintStream out, String name, boolean op, List<String> permissions) implements Player {
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        public boolean hasPermission(String permission) {
            return op || permissions.contains(permission);
        }

        public boolean isOp() {
            return op;
        }
    }
}
