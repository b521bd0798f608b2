package com.github.ixrotro.trnightmare.command.smoketest;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects the results of one smoke test run and writes them to a text file under the
 * world's save folder once the run completes.
 *
 * <p>Usage:
 * <ol>
 *   <li>Call {@link #begin(String, String)} when an entry starts, {@link #note} for any
 *       useful observation (a refusal path taken, a side effect worth eyeballing), and
 *       {@link #fail} (an exception thrown by the hook that was called) or
 *       {@link #logged} (the run crossed an exception that was caught and logged elsewhere)
 *       when something went wrong. An entry that calls {@code begin} and then neither of those
 *       calls is recorded as PASSED.</li>
 *   <li>Call {@link #write(String)} when the run ends; calling it again writes the report
 *       again.</li>
 * </ol>
 *
 * <p>While a run is in progress the report also streams to the same directory as
 * {@code *.partial.txt}, flushing every line as it is written, so after a server crash the
 * last {@code BEGIN} in that file names the entry that was running, alongside everything that
 * was said up to that point. A successful {@link #write(String)} deletes the partial file.
 */
public final class SmokeTestReport {

    /**
     * Frames kept for the thrown exception; each cause gets fewer (MAX_CAUSE_FRAMES).
     */
    private static final int MAX_FRAMES = 12;
    private static final int MAX_CAUSE_FRAMES = 6;

    private final Path dir;
    private final Path finalFile;
    private final Path partialFile;
    private final String title;

    /**
     * One reported failure: where it happened and what threw.
     */
    public record Failure(String category, String id, String hook, String detail) {}

    /**
     * One observation that is not a failure (refusal path, skipped hook, ...).
     */
    public record Note(String category, String id, String text) {}

    /**
     * Captured once, so the file names and the "Started" header show the same instant.
     */
    private final LocalDateTime started = LocalDateTime.now();

    /** Entry keys in the order they were first tested -> passed. */
    private final Map<String, Boolean> entries = new LinkedHashMap<>();

    /** Entry key -> category, for the per-category summary. */
    private final Map<String, String> entryCategory = new LinkedHashMap<>();
    private final List<Failure> failures = new ArrayList<>();
    private final List<Failure> logged = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();

    private BufferedWriter partial;

    public SmokeTestReport(Path worldRoot, String title) {
        this.dir = worldRoot.resolve("trnightmare_smoketest");
        // Locale.ROOT keeps the file name independent of the server locale. Second precision means
        // two runs started in the same second share both file names, and the partial file is
        // truncated.
        String stamp = started.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ROOT));
        this.finalFile = dir.resolve(stamp + ".txt");
        this.partialFile = dir.resolve(stamp + ".partial.txt");
        this.title = title;
        try {
            Files.createDirectories(dir);
            this.partial = Files.newBufferedWriter(partialFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            partial.write("TRNightmare smoke test (in progress, written live; if the server crashed,"
                + " the last BEGIN line is the culprit)\n");
            partial.write("Run: " + title + "\nStarted: " + started + "\n\n");
            partial.flush();
        } catch (IOException e) {
            // Live streaming stays off for this run. write() still tries to create the directory
            // and the final file.
            closePartial();
        }
    }

    public Path finalFile() {
        return finalFile;
    }

    /**
     * Marks the start of an entry's test. Idempotent per key.
     */
    public void begin(String category, String id) {
        String key = key(category, id);
        // putIfAbsent keeps the first insertion order and never resets a failed entry to passed.
        entries.putIfAbsent(key, Boolean.TRUE);
        entryCategory.putIfAbsent(key, category);
        live("BEGIN " + category + " " + id);
    }

    /**
     * A hook invoked by the entry threw. Marks the entry FAILED.
     */
    public void fail(String category, String id, String hook, Throwable t) {
        fail(category, id, hook, describe(t));
    }

    /**
     * A hook invoked by the entry threw (already described). Marks the entry FAILED.
     */
    public void fail(String category, String id, String hook, String detail) {
        String key = key(category, id);
        // Creates the entry if begin was never called, so it counts as tested. Because begin uses
        // putIfAbsent, a FALSE here is never turned back to passed.
        entries.put(key, Boolean.FALSE);
        entryCategory.putIfAbsent(key, category);
        failures.add(new Failure(category, id, hook, detail));
        live("FAIL  " + category + " " + id + " [" + hook + "]\n" + indent(detail));
    }

    /**
     * The entry's run crossed a logged-but-handled exception or other suspicious output. Marks
     * the entry FAILED if it has already begun.
     */
    public void logged(String category, String id, String hook, String detail) {
        String key = key(category, id);
        // Only an entry that has already begun is marked failed. Otherwise the event is listed but
        // the entry is not counted, and a later begin for that key still records it as passed.
        if (entries.containsKey(key)) {
            entries.put(key, Boolean.FALSE);
        }
        logged.add(new Failure(category, id, hook, detail));
        live("LOGGED " + category + " " + id + " [" + hook + "]\n" + indent(detail));
    }

    /**
     * A non-failure observation about the entry (a skipped hook, a refusal path, ...).
     */
    public void note(String category, String id, String text) {
        notes.add(new Note(category, id, text));
        live("NOTE  " + category + " " + id + ": " + text);
    }

    public int tested() {
        return entries.size();
    }

    public int failed() {
        int n = 0;
        for (Boolean ok : entries.values()) {
            if (!ok) n++;
        }
        return n;
    }

    public int passed() {
        // For example, 10 entries with 3 failed gives 7 passed. failures may hold more rows than
        // failed(), since one entry can fail in several hooks.
        return tested() - failed();
    }

    public int failureCount() {
        return failures.size();
    }

    public int loggedCount() {
        return logged.size();
    }

    public int noteCount() {
        return notes.size();
    }

    /**
     * Writes the report file, overwriting it on later calls. Returns whether it was written
     * successfully.
     *
     * @param endReason why the run stopped
     */
    public boolean write(String endReason) {
        StringBuilder out = new StringBuilder();
        out.append("TRNightmare smoke test\n");
        out.append("Run: ").append(title).append('\n');
        out.append("Started: ").append(started).append('\n');
        out.append("Finished: ").append(LocalDateTime.now()).append(" (").append(endReason).append(")\n\n");

        out.append("Summary: ").append(passed()).append(" passed, ").append(failed()).append(" failed")
            .append(" (").append(tested()).append(" entries tested, ")
            .append(failures.size()).append(" hook failures, ")
            .append(logged.size()).append(" logged exceptions, ")
            .append(notes.size()).append(" notes)\n\n");

        // Per-category tallies, keyed by the category string as reported.
        Map<String, Integer> perCategory = new LinkedHashMap<>();
        Map<String, Integer> perCategoryFailed = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> e : entries.entrySet()) {
            String cat = entryCategory.getOrDefault(e.getKey(), "?");
            perCategory.merge(cat, 1, Integer::sum);
            if (!e.getValue()) {
                perCategoryFailed.merge(cat, 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> e : perCategory.entrySet()) {
            out.append("  ").append(e.getKey()).append(": ").append(e.getValue()).append(" tested, ")
                .append(perCategoryFailed.getOrDefault(e.getKey(), 0)).append(" failed\n");
        }
        out.append('\n');

        out.append("==================== FAILURES (thrown from a hook the test called) ====================\n\n");
        if (failures.isEmpty()) {
            out.append("(none)\n\n");
        }
        for (Failure f : failures) {
            out.append('[').append(f.category()).append("] ").append(f.id())
                .append("   hook=").append(f.hook()).append('\n');
            // indent() already ends with a newline, so this adds a blank line between entries.
            out.append(indent(f.detail())).append('\n');
        }

        out.append("==================== LOGGED EXCEPTIONS (caught and logged elsewhere while the entry ran) ====================\n\n");
        if (logged.isEmpty()) {
            out.append("(none)\n\n");
        }
        for (Failure f : logged) {
            out.append('[').append(f.category()).append("] ").append(f.id())
                .append("   ").append(f.hook()).append('\n');
            out.append(indent(f.detail())).append('\n');
        }

        out.append("==================== NOTES (refusals, skipped hooks, side effects worth a look) ====================\n\n");
        if (notes.isEmpty()) {
            // The last section ends with a single newline, unlike the others.
            out.append("(none)\n");
        }
        for (Note n : notes) {
            out.append('[').append(n.category()).append("] ").append(n.id())
                .append(": ").append(n.text()).append('\n');
        }

        boolean ok;
        try {
            // The directory is created again because the constructor's attempt may have failed.
            Files.createDirectories(dir);
            Files.writeString(finalFile, out.toString(), StandardCharsets.UTF_8);
            ok = true;
        } catch (IOException e) {
            ok = false;
        }
        // The partial writer is closed before any deletion attempt. If the final file could not be
        // written, the partial file stays on disk as the only record. Events reported after this
        // call are kept in memory only.
        closePartial();
        if (ok) {
            try {
                Files.deleteIfExists(partialFile);
            } catch (IOException ignored) {
            }
        }
        return ok;
    }

    /**
     * Closes the live-streaming partial file, leaving it on disk. Idempotent.
     */
    public void closePartial() {
        if (partial != null) {
            try {
                partial.close();
            } catch (IOException ignored) {
            }
            partial = null;
        }
    }

    /**
     * Appends one event to the live partial file. Flushed immediately so a hard crash loses
     * nothing already written. Disables itself after the first write failure.
     */
    private void live(String line) {
        // Null after a write failure or closePartial(); events are then only kept in memory.
        if (partial == null) return;
        try {
            partial.write(line);
            partial.write('\n');
            partial.flush();
        } catch (IOException e) {
            // Streaming stops for the rest of the run; the in-memory lists still feed write().
            closePartial();
        }
    }

    private static String key(String category, String id) {
        return category + "|" + id;
    }

    private static String indent(String text) {
        StringBuilder b = new StringBuilder();
        // split drops trailing empty strings, so a trailing newline adds no extra indented line.
        // An empty text still yields one line holding just the four spaces.
        for (String line : text.split("\n")) {
            b.append("    ").append(line).append('\n');
        }
        return b.toString();
    }

    /**
     * Renders a throwable's class, message, a bounded slice of its stack, and its cause chain.
     */
    public static String describe(Throwable t) {
        StringBuilder b = new StringBuilder();
        b.append(t.getClass().getName());
        if (t.getMessage() != null) {
            b.append(": ").append(t.getMessage());
        }
        b.append('\n');
        appendFrames(b, t.getStackTrace(), MAX_FRAMES);
        Throwable cause = t.getCause();
        int depth = 0;
        // At most three causes are printed, each with up to MAX_CAUSE_FRAMES frames. The cause !=
        // t check only stops a throwable that names itself as its direct cause; longer loops end
        // at the depth limit.
        while (cause != null && cause != t && depth < 3) {
            b.append("Caused by: ").append(cause.getClass().getName());
            if (cause.getMessage() != null) {
                b.append(": ").append(cause.getMessage());
            }
            b.append('\n');
            appendFrames(b, cause.getStackTrace(), MAX_CAUSE_FRAMES);
            cause = cause.getCause();
            depth++;
        }
        // Drops the final newline so the text ends on its last frame. indent() then gives each
        // line exactly one newline, and the live log's trailing '\n' adds no blank line.
        return b.toString().stripTrailing();
    }

    private static void appendFrames(StringBuilder b, StackTraceElement[] frames, int max) {
        // For example, 20 frames with max 12 prints 12 frames and then "... 8 more".
        int n = Math.min(max, frames.length);
        for (int i = 0; i < n; i++) {
            b.append("  at ").append(frames[i]).append('\n');
        }
        if (frames.length > n) {
            b.append("  ... ").append(frames.length - n).append(" more\n");
        }
    }
}
