/*
 * Each test drives a new Server in a temporary folder through console lines and ticks, and
 * compares the captured printout with the expected messages. config.yml in that folder carries
 * jail locations and sentences across a stop and a new start. The helpers reset the buffer first,
 * so each returns only what its own lines printed. Durations run at twenty ticks a second, so a
 * 5-minute sentence is 6000 ticks.
 */
package com.dravinia.jailsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs typed into the stand-in server's console, with Steve an operator and Alex online. */
class JailSystemTest {
    /**
     * Alex's message when a sentence ends; tests compare a whole tick's output to it, so nothing
     * else may print alongside.
     */
    private static final String FREED = "[Alex] Your jail sentence has expired. You are now free!\n";
    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // The constructor makes this Server the one Bukkit's static calls reach and enables the
        // plug-in; calling start after stop builds a new server over the same folder.
        server = new Server(dir, new PrintStream(out, true));
        run("op Steve", "join Steve", "join Alex");
    }

    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.console(line);
        }
        return out.toString();
    }

    private String tick(long ticks) {
        out.reset();
        server.tick(ticks);
        return out.toString();
    }

    private Path config() {
        return dir.resolve("plugins/JailSystem/config.yml");
    }

    /** Jails Alex for 5 minutes in jail main, at 100 64 100. */
    private String jailAlex() throws Exception {
        return run("move Steve 100 64 100", "Steve /jail setlocation main", "/jail Alex 5", "where Alex");
    }

    private void restartWithReleaseAt(long time) throws Exception {
        server.stop();
        // Every saved release-time, in epoch milliseconds, is rewritten between stop and start, so
        // the next load sees the changed end.
        Files.writeString(config(), Files.readString(config()).replaceAll("release-time: \\d+", "release-time: " + time));
        start();
    }

    @Test
    void enableWritesConfigAndDisableCancelsTimers() throws Exception {
        assertTrue(Files.readString(config()).contains("jail-radius: 10\n"));
        jailAlex();
        server.stop();
        // After stop the full 6000 ticks pass silently, so onDisable must cancel the running
        // timer.
        assertEquals("", tick(6000));
    }

    @Test
    void setLocationSavesPosition() throws Exception {
        assertEquals("[Steve] Jail location 'main' has been set at your current position.\n",
                run("move Steve 100 64 -7.5", "Steve /jail setlocation main"));
        assertTrue(Files.readString(config()).contains("main:\n    world: world\n    x: 100.0\n    y: 64.0\n    z: -7.5\n"));
    }

    @Test
    void jailTeleportsAndRecords() throws Exception {
        assertTrue(jailAlex().endsWith("[Alex] You have been jailed for 5 minute(s) by CONSOLE!\n"
                + "Jailed Alex for 5 minute(s).\nAlex is at world 100.0 64.0 100.0\n"));
        assertTrue(Files.readString(config()).contains(Bukkit.getPlayer("Alex").getUniqueId() + ":\n    jail: main\n    release-time: "));
        // With no minutes the sentence is 10, and the reply goes to Steve, the sender.
        assertTrue(run("Steve /jail Alex").endsWith("[Steve] Jailed Alex for 10 minute(s).\n"));
    }

    @Test
    void unjailReleasesOnlineAndOfflinePlayers() throws Exception {
        jailAlex();
        assertEquals("[Alex] You have been released from jail.\nAlex has been released from jail.\n", run("/unjail Alex"));
        // Releasing the only prisoner removes the whole jailed-players section.
        assertTrue(!Files.readString(config()).contains("jailed-players"));
        assertTrue(run("/jail Alex 5", "quit Alex", "/unjail Alex").endsWith(".\nAlex has been released from jail.\n"));
    }

    @Test
    void sentenceExpires() throws Exception {
        jailAlex();
        // 5 × 60 × 20 = 6000, so 5999 ticks print nothing and the next one frees Alex.
        assertEquals("", tick(5999));
        assertEquals(FREED, tick(1));
    }

    @Test
    void walkingOutIsUndone() throws Exception {
        jailAlex();
        // jail-radius is 10: x = 105 is 5 blocks from the jail and allowed, x = 111 is 11 away and
        // refused, so Alex stays at 105.
        assertEquals("[Alex] You cannot leave the jail area!\nAlex is at world 105.0 64.0 100.0\n",
                run("move Alex 105 64 100", "move Alex 111 64 100", "where Alex"));
        assertEquals("", run("move Steve 300 64 0", "tp Steve world_nether 100 64 100"));
        run("Steve /jail setlocation main");
        // With the jail now in world_nether, even a 4-block step in world is refused.
        assertEquals("[Alex] You cannot leave the jail area!\n", run("move Alex 104 64 100"));
    }

    @Test
    void teleportingOutIsCancelledUnlessByPlugin() throws Exception {
        jailAlex();
        // Console tp uses TeleportCause.COMMAND, refused both within a world and across worlds.
        assertEquals("[Alex] You cannot teleport out of jail!\n".repeat(2) + "Alex is at world 100.0 64.0 100.0\n",
                run("tp Alex world 0 64 0", "tp Alex world_nether 100 64 100", "where Alex"));
        // teleport without a cause uses TeleportCause.PLUGIN, which is let through.
        Bukkit.getPlayer("Alex").teleport(new Location(Bukkit.getWorld("world"), 0, 64, 0, 0, 0));
        assertEquals("Alex is at world 0.0 64.0 0.0\n", run("where Alex"));
    }

    @Test
    void rejoiningPutsBackInJail() throws Exception {
        jailAlex();
        run("quit Alex", "move Steve 200 64 200", "Steve /jail setlocation main");
        assertEquals("[Alex] You are still jailed! Approximately 4 minute(s) remaining.\n", run("join Alex"));
        // The expected spot is the jail's new position, set while Alex was away; the two ticks
        // leave room for a delayed teleport.
        server.tick(2);
        assertEquals("Alex is at world 200.0 64.0 200.0\n", run("where Alex"));
    }

    @Test
    void sentenceSurvivesRestart() throws Exception {
        jailAlex();
        server.stop();
        start();
        // The sentence is reloaded from config.yml; with almost no wall-clock time gone, 5900
        // ticks keep Alex jailed and 100 more, 6000 in all, free him.
        assertEquals("", tick(5900));
        assertEquals(FREED, tick(100));
    }

    @Test
    void adminNoticeGoesToOperatorsOnly() throws Exception {
        assertEquals("[Steve] JailSystem v1.0.0 is running on this server.\n", run("quit Steve", "join Steve"));
        assertEquals("", run("quit Alex", "join Alex"));
    }

    @Test
    void commandErrors() throws Exception {
        // Alex is no operator, so both commands are refused; console /jail Alex 5 fails as no jail
        // is set yet, and console setlocation fails as the console has no position.
        assertEquals("[Alex] You do not have permission to use this command.\n".repeat(2) + """
                Usage: /jail <player> [minutes] | /jail setlocation <name>
                Player not found or not online: Bob
                Invalid duration: abc
                Duration must be a positive number.
                No jail location configured. Use /jail setlocation <name> first.
                Only players can set jail locations.
                [Steve] Usage: /jail setlocation <name>
                Usage: /unjail <player>
                Bob is not currently jailed.
                Steve is not currently jailed.
                """, run("Alex /jail Alex", "Alex /unjail Alex", "/jail", "/jail Bob", "/jail Alex abc", "/jail Alex 0",
                "/jail Alex 5", "/jail setlocation main", "Steve /jail setlocation", "/unjail", "/unjail Bob", "/unjail Steve"));
    }

    @Test
    void rejailingReplacesTimer() throws Exception {
        jailAlex();
        server.stop();
        start();
        // The new 10-minute sentence must replace the reloaded timer: nothing happens at 6000
        // ticks, and Alex is freed once, at 12000.
        run("/jail Alex 10");
        assertEquals("", tick(6000));
        assertEquals(FREED, tick(6000));
    }

    @Test
    void endedSentencesAreDroppedOnLoadOrReleasedOnJoin() throws Exception {
        jailAlex();
        // A release time 1 ms after the epoch has long passed; start's output then ends with
        // Steve's notice, so Alex's join printed no release.
        restartWithReleaseAt(1);
        assertTrue(out.toString().endsWith("running on this server.\n"));
        run("/jail Alex 5");
        // The sentence is 100 ms from ending at restart and over after the 200 ms sleep, with no
        // tick run, so only the rejoin can free Alex.
        restartWithReleaseAt(System.currentTimeMillis() + 100);
        Thread.sleep(200);
        assertEquals(FREED, run("quit Alex", "join Alex"));
    }
}
