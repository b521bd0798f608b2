package com.github.ixrotro.trnightmare.client.orpheus;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus.OrpheusOrchestra;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.OrchestraSongPacket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The client parses the chosen MIDI file from the config folder
 * into notes and sends them to the server in chunks.
 */
public final class MidiImport {

    /**
     * Files above 4 MiB are rejected before parsing, so a huge file cannot stall the client while
     * the sequence loads.
     */
    private static final long MAX_BYTES = 4L * 1024 * 1024;

    /** Caps how many notes one import may queue. */
    private static final int MAX_NOTES = 20_000;

    /** Channel 10 — treated as drums regardless of the
     * program it carries. */
    private static final int DRUM_CHANNEL = 9;

    private MidiImport() {
    }

    /**
     * Creates the folder on every call. If that fails, it only logs and still returns the path, so
     * listing it then fails and files() yields an empty list.
     */
    public static Path folder() {
        final Path folder = FMLPaths.CONFIGDIR.get().resolve("trnightmare").resolve("midi");
        try {
            Files.createDirectories(folder);
        } catch (final IOException ex) {
            TRNightmare.LOGGER.warn("Could not create the MIDI folder {}", folder, ex);
        }
        return folder;
    }

    /**
     * Only regular files ending in .mid or .midi (any case) are listed, sorted ignoring case. An
     * unreadable folder gives an empty list rather than an error.
     */
    public static List<String> files() {
        try (Stream<Path> stream = Files.list(folder())) {
            return stream.filter(Files::isRegularFile)
                    .map(p -> p.getFileName().toString())
                    .filter(n -> {
                        final String lower = n.toLowerCase(Locale.ROOT);
                        return lower.endsWith(".mid") || lower.endsWith(".midi");
                    })
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        } catch (final IOException ex) {
            return List.of();
        }
    }

    private static Path memory() {
        return folder().resolve("selected.txt");
    }

    /** The file last chosen, or "" — remembered on the client so a
     * reopened selector highlights it. */
    public static String selected() {
        try {
            return Files.exists(memory())
                    ? Files.readString(memory(), StandardCharsets.UTF_8).trim() : "";
        } catch (final IOException ex) {
            return "";
        }
    }

    private static void remember(final String name) {
        try {
            Files.writeString(memory(), name, StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            TRNightmare.LOGGER.warn("Could not remember the selected MIDI file", ex);
        }
    }

    /** Silence: forgets the selection and sends an empty song to the server. */
    public static void clear() {
        // An empty note list flagged as both first and last chunk.
        remember("");
        NightmareNetwork.sendToServer(new OrchestraSongPacket("", true, true, List.of()));
    }

    /** Parses and pushes one file; false if it could not be read. */
    public static boolean select(final String name) {
        // The choice is remembered only after a successful upload, so a bad file never replaces
        // the previous selection.
        if (!upload(name)) {
            return false;
        }
        remember(name);
        return true;
    }

    /** Re-sends the remembered file if it is still in the folder. */
    public static void restore() {
        final String name = selected();
        // Does nothing if the file is gone. The upload result is ignored.
        if (!name.isEmpty() && files().contains(name)) {
            upload(name);
        }
    }

    /**
     * Returns false, sending nothing, if the file cannot be read or holds no note-on.
     */
    private static boolean upload(final String name) {
        final List<OrpheusOrchestra.Note> notes;
        try {
            notes = read(folder().resolve(name));
        } catch (final Exception ex) {
            // never let a bad file crash the game — report and give up
            TRNightmare.LOGGER.warn("Could not read MIDI file {}", name, ex);
            return false;
        }
        if (notes.isEmpty()) {
            return false;
        }
        final String label = name.length() > 120 ? name.substring(0, 120) : name;
        // chunk the song so no single packet grows unbounded; the
        // first and last chunks are flagged.
        final int chunk = 4_000;
        // For example, 9,000 notes go as 0–4000 (first), 4000–8000 and 8000–9000 (last). A song of
        // 4,000 notes or fewer is one chunk with both flags set. Each chunk is copied because
        // subList is only a view.
        for (int from = 0; from < notes.size(); from += chunk) {
            final int to = Math.min(notes.size(), from + chunk);
            NightmareNetwork.sendToServer(new OrchestraSongPacket(label,
                    from == 0, to == notes.size(),
                    new ArrayList<>(notes.subList(from, to))));
        }
        return true;
    }

    private record Tempo(long tick, long micros, int perQuarter) {
    }

    /** Reads every note-on into a note: its time in 50 ms steps from the
     * first note, its key, its instrument family (program / 8, or 16 on
     * the drum channel) and its velocity. */
    private static List<OrpheusOrchestra.Note> read(final Path path) throws Exception {
        if (Files.size(path) > MAX_BYTES) {
            throw new java.io.IOException("MIDI file is larger than 4 MB");
        }
        final Sequence sequence;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
            sequence = MidiSystem.getSequence(in);
        }

        // a single timeline across every track
        final List<MidiEvent> events = new ArrayList<>();
        for (Track track : sequence.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                events.add(track.get(i));
            }
        }
        // List.sort is stable, so events on the same tick keep their track order.
        events.sort(java.util.Comparator.comparingLong(MidiEvent::getTick));

        // Clamped to 1 so a zero resolution cannot divide by zero.
        final int division = Math.max(1, sequence.getResolution());
        final boolean smpte = sequence.getDivisionType() != Sequence.PPQ;
        // In SMPTE files the division type is frames per second and the resolution is ticks per
        // frame. For example, 25 × 40 = 1000 ticks a second gives 1000 µs per tick.
        final double smpteMicros = smpte
                ? 1_000_000.0 / (sequence.getDivisionType() * division) : 0;

        Tempo tempo = new Tempo(0, 0, 500_000); // 500000 µs/quarter = 120 BPM
        final int[] programs = new int[16];
        final List<OrpheusOrchestra.Note> notes = new ArrayList<>();
        long origin = -1;

        for (MidiEvent event : events) {
            // Under PPQ, time runs on from the last tempo change. For example, at 500,000 µs per
            // quarter and division 480, tick 960 is 1,000,000 µs. This is computed before a tempo
            // event is handled, so that event's own time uses the old tempo.
            final long micros = smpte
                    ? (long) (event.getTick() * smpteMicros)
                    : tempo.micros + (event.getTick() - tempo.tick) * tempo.perQuarter / division;
            final MidiMessage message = event.getMessage();

            if (message instanceof MetaMessage meta) {
                if (meta.getType() == 0x51 && meta.getData().length >= 3) {
                    final byte[] t = meta.getData();
                    // Set Tempo carries a 24-bit big-endian µs-per-quarter value. It is clamped to
                    // at least 1.
                    final int perQuarter = ((t[0] & 0xFF) << 16) | ((t[1] & 0xFF) << 8) | (t[2] & 0xFF);
                    tempo = new Tempo(event.getTick(), micros, Math.max(1, perQuarter));
                }
                continue;
            }
            if (!(message instanceof ShortMessage shortMessage)) {
                continue;
            }

            final int channel = shortMessage.getChannel() & 0x0F;
            switch (shortMessage.getCommand()) {
                case ShortMessage.PROGRAM_CHANGE -> programs[channel] = shortMessage.getData1();
                case ShortMessage.NOTE_ON -> {
                    if (shortMessage.getData2() <= 0) {
                        break; // velocity 0 is the old note-off
                    }
                    // The first sounding note sets time zero, so leading silence is dropped.
                    if (origin < 0) {
                        origin = micros;
                    }
                    // Programs 0–127 divided by 8 give families 0–15. Drums use 16.
                    final int family = channel == DRUM_CHANNEL ? 16 : (programs[channel] / 8);
                    // Rounded to 50 ms steps: 1,230,000 µs gives 24.6, which rounds to 25. Capped
                    // at 2^30 − 1.
                    final int beat = (int) Math.min((1L << 30) - 1,
                            Math.round((micros - origin) / 50_000.0));
                    notes.add(new OrpheusOrchestra.Note(beat,
                            shortMessage.getData1() & 0x7F, family, shortMessage.getData2() & 0x7F));
                    // At the cap the rest of the file is ignored, and the truncated song is still
                    // uploaded.
                    if (notes.size() >= MAX_NOTES) {
                        return notes;
                    }
                }
                default -> {
                }
            }
        }
        return notes;
    }
}
