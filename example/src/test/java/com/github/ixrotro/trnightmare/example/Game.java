package com.github.ixrotro.trnightmare.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The game the tests share: loaded and started once per JVM through the start's own steps. */
final class Game {
    static final Host HOST = start();

    private static Host start() {
        try {
            // Each run starts from a fresh world and fresh configs: what the last run saved is dropped.
            deleteTree(Path.of("world"));
            deleteTree(Path.of("config"));
            Host host = new Host();
            host.load(true);
            host.start();
            host.tick(); // as in the start, the server has ticked once before the first line is read
            return host;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types one command as the player and returns what the console printed. */
    static String type(String command) {
        return printed(() -> HOST.command(command));
    }

    /** Runs an action and returns what it printed to the console (chat, action bar and feedback all print there). */
    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString(StandardCharsets.UTF_8);
        out.print(printed);
        return printed;
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) HOST.tick();
    }

    private Game() {}
}
