package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server running Bukkit, and its console (the sender CONSOLE): it loads the plug-in that
 * plugin.yml names, holds worlds, players, tasks and listeners, and prints each message.
 */
public class Server implements CommandSender {
    public static Server instance;

    public final Path folder;
    public final PluginDescriptionFile description;
    public final Map<String, Command> commands = new HashMap<>();
    final Map<String, World> worlds = new HashMap<>();
    final Map<String, Player> players = new HashMap<>();
    final Set<String> ops = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final PrintStream out;
    private final JavaPlugin plugin;
    private long currentTick;
    private int lastTaskId;

    public Server(Path folder, PrintStream out) throws Exception {
        instance = this;
        this.folder = folder;
        this.out = out;
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether"));
        description = new PluginDescriptionFile(new Yaml().load(getClass().getResourceAsStream("/plugin.yml")));
        for (String name : description.getConfigurationSection("commands").getKeys(false)) {
            commands.put(name, new Command());
        }
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(Path.of(""), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.console(line.trim());
            } catch (Exception e) {
                server.sendMessage("Error: " + e.getMessage());
            }
        }
        server.stop();
    }

    /** Runs one console line; the README lists them. */
    public void console(String line) throws Exception {
        String[] words = line.split(" +");
        if (line.startsWith("/")) {
            dispatch(this, line.substring(1));
        } else if (words.length > 1 && words[1].startsWith("/")) {
            dispatch(online(words[0]), line.substring(line.indexOf('/') + 1));
        } else {
            switch (words[0]) {
                case "join" -> {
                    Player player = players.computeIfAbsent(words[1].toLowerCase(), name -> new Player(words[1]));
                    player.online = true;
                    if (player.location == null) {
                        player.location = new Location(worlds.get("world"), 0.5, 64, 0.5, 0, 0);
                    }
                    fire(new PlayerJoinEvent(player));
                }
                case "quit" -> online(words[1]).online = false;
                case "op" -> ops.add(words[1].toLowerCase());
                case "move" -> {
                    Player player = online(words[1]);
                    player.move(new PlayerMoveEvent(player, player.location, at(player.location.getWorld(), words)));
                }
                case "tp" -> online(words[1]).teleport(at(worlds.get(words[2]), words), TeleportCause.COMMAND);
                case "where" -> sendMessage(words[1] + " is at " + online(words[1]).location);
                case "wait" -> {
                    for (long i = Math.round(Double.parseDouble(words[1]) * 20); i > 0; i--) {
                        Thread.sleep(50);
                        tick(1);
                    }
                }
                default -> sendMessage("Unknown console command: " + line);
            }
        }
    }

    private Player online(String name) {
        return Objects.requireNonNull(Bukkit.getPlayer(name), name + " is not online");
    }

    /** The location in the world that the line's last three words give. */
    private Location at(World world, String[] words) {
        int n = words.length;
        return new Location(Objects.requireNonNull(world, "No such world"), Double.parseDouble(words[n - 3]), Double.parseDouble(words[n - 2]), Double.parseDouble(words[n - 1]), 0, 0);
    }

    private void dispatch(CommandSender sender, String text) {
        String[] words = text.split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null || !command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sendMessage("Unknown command: " + words[0]);
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /** Prints a line without its colour codes. */
    @Override
    public void sendMessage(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
    }

    /**
     * The plug-in argument is ignored, so nothing ties a listener to its plug-in for later
     * removal.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /** Calls each handler of the event's own class, but for those that ignore a cancelled event. */
    public void fire(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                // ignoreCancelled is honoured here only for move and teleport events, and there
                // are no event priorities, whereas Bukkit checks any cancellable event and orders
                // handlers by priority.
                if (handler != null && method.getParameterTypes()[0] == event.getClass() && !(handler.ignoreCancelled() && event instanceof PlayerMoveEvent move && move.isCancelled())) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * The plug-in argument is ignored; Bukkit's method returns a BukkitTask rather than this
     * record.
     */
    public Task runTaskLater(JavaPlugin plugin, Runnable run, long delayTicks) {
        Task task = new Task(++lastTaskId, currentTick + delayTicks, run);
        tasks.add(task);
        return task;
    }

    public void cancelTask(int taskId) {
        tasks.removeIf(task -> task.getTaskId() == taskId);
    }

    /** Lets ticks pass, running each task in its tick. */
    public void tick(long ticks) {
        for (; ticks > 0; ticks--) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due <= currentTick && tasks.remove(task)) {
                    task.run.run();
                }
            }
        }
    }

    /**
     * Only onDisable is called and tasks and listeners stay registered, whereas Bukkit, when
     * disabling a plug-in, also cancels its tasks and unregisters its listeners.
     */
    public void stop() {
        plugin.onDisable();
    }

    public record Task(int id, long due, Runnable run) {
        public int getTaskId() {
            return id;
        }
    }
}
