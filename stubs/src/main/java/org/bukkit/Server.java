// Stand-in for a Bukkit server: a console server run in its own folder with plugin jars as arguments.
// It loads each plugin by its plugin.yml, then reads typed lines from standard input:
//   join NAME IP | quit NAME | op NAME | chat NAME TEXT | stop | any other line: a console command.
// What a player or the console receives is printed as "[NAME] text" or "[console] text".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final Path knownFile;
    private final Set<String> known = new LinkedHashSet<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = message -> print("[console] " + message);

    /** Players who have joined before are kept, by name, in players.txt in the folder. */
    public Server(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        this.knownFile = folder.toPath().resolve("players.txt");
        if (Files.exists(knownFile)) known.addAll(Files.readAllLines(knownFile));
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        for (String jar : args) server.load(Path.of(jar));
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads a plugin jar (or build folder) in a class loader of its own and enables it. */
    public JavaPlugin load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"), loader);
        if (description.get("commands") instanceof Map<?, ?> declared)
            for (Object command : declared.keySet()) commands.put(command.toString(), plugin);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Runs typed lines until "stop" or the end of input, then disables every plugin. */
    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
            if (line.isBlank()) continue;
            try {
                type(line.trim());
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        }
        for (JavaPlugin plugin : plugins) plugin.onDisable();
    }

    private void type(String line) throws Exception {
        String[] words = line.split(" +", 3);
        switch (words[0]) {
            case "join" -> join(words[1], words[2]);
            case "quit" -> online.remove(words[1]);
            case "op" -> online.get(words[1]).setOp(true);
            case "chat" -> online.get(words[1]).chat(words[2]);
            default -> dispatchCommand(console, line);
        }
    }

    private void join(String name, String ip) throws Exception {
        Player player = new Player(this, name, uuidOf(name), known.contains(name),
                new InetSocketAddress(InetAddress.getByName(ip), 50000 + online.size()));
        if (known.add(name)) Files.write(knownFile, known);
        pluginManager.callEvent(new PlayerLoginEvent(player, InetAddress.getByName(ip)));
        online.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void print(String line) {
        out.println(line);
    }

    public File getFolder() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = online.get(name);
        return player != null ? player : new OfflinePlayer(name, uuidOf(name), known.contains(name));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (String name : known) if (uuidOf(name).equals(uuid)) return getOfflinePlayer(name);
        return new OfflinePlayer(null, uuid, false);
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public void broadcastMessage(String message) {
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
        console.sendMessage(message);
    }

    /** Hands the command to the plugin that declares it; any other command is printed as run. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        JavaPlugin plugin = commands.get(words[0]);
        if (plugin != null)
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        else print("[" + (sender instanceof Player player ? player.getName() : "console") + " runs] " + line);
    }
}
