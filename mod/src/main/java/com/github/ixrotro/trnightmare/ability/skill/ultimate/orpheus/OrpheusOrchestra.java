/*
 * Keeps three per-caster tables keyed by UUID: finished songs uploaded by clients, songs still
 * arriving in chunks, and playback position. receive assembles packets into a tick-sorted song.
 * play turns due notes into note-block sounds through sound, or loops a built-in hymn when no song
 * is stored. pulse separately applies the area damage and stun. play expects to be called every
 * tick or close to it, because a gap of more than three ticks restarts playback. The maps are
 * static and shared by all callers, so an entry stays until it is replaced or removed, with forget
 * clearing all three for a UUID.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.OrpheusFxPacket;
import com.github.ixrotro.trnightmare.network.play2server.OrchestraSongPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Orchestra: plays the caster's uploaded song (or a default hymn when none is stored)
 * on note-block sounds, and pulses sound damage and a stun around the caster.
 */
public final class OrpheusOrchestra {

    /** One note: {@code tick} = ticks from song start, MIDI pitch, instrument program and velocity. */
    public record Note(int tick, int pitch, int program, int velocity) {}

    /**
     * start is the game time that elapsed is measured from, last is the game time of the previous
     * play call, and cursor is the index of the next unplayed note.
     */
    private static final class Playback {
        long start;
        long last;
        int cursor;
    }

    /**
     * Finished songs sorted by tick; an entry changes only when a packet marked last arrives, or
     * on forget.
     */
    private static final Map<UUID, List<Note>> SONGS = new HashMap<>();
    /**
     * Notes gathered since a packet marked first; an entry exists only between a first and a last
     * packet.
     */
    private static final Map<UUID, List<Note>> INCOMING = new HashMap<>();
    /**
     * Playback state per caster; removing an entry makes the next play call start the song from
     * its beginning.
     */
    private static final Map<UUID, Playback> PLAYING = new HashMap<>();

    private OrpheusOrchestra() {
    }

    // ---- song transfer ------------------------------------------------------

    public static void receive(ServerPlayer player, OrchestraSongPacket packet) {
        // Packets from a player who does not hold the skill are ignored, so no partial upload is
        // started for them.
        if (OrpheusCore.held(player) == null) {
            return;
        }
        UUID id = player.getUUID();
        if (packet.first()) {
            INCOMING.put(id, new ArrayList<>());
        }
        // A chunk that arrives without an earlier first packet finds no list and is dropped.
        List<Note> incoming = INCOMING.get(id);
        if (incoming == null) {
            return;
        }
        // Notes beyond the cap are discarded without notice; the cap never falls below one, even
        // if the config holds zero or less.
        int cap = Math.max(1, OrpheusCore.cfg().orchestraMaxNotes);
        for (Note note : packet.notes()) {
            if (incoming.size() >= cap) {
                break;
            }
            incoming.add(note);
        }
        if (!packet.last()) {
            return;
        }
        INCOMING.remove(id);
        // Running playback is dropped so the new song starts from its first note on the next play
        // call.
        PLAYING.remove(id);
        // An upload that carried no notes clears the stored song instead of storing an empty one.
        if (incoming.isEmpty()) {
            SONGS.remove(id);
            player.displayClientMessage(Component.translatable("trnightmare.skill.orpheus.song.cleared"), true);
            return;
        }
        // play walks the list by index and needs ascending ticks; notes with equal ticks keep
        // upload order because List.sort is stable.
        incoming.sort(Comparator.comparingInt(Note::tick));
        SONGS.put(id, incoming);
        player.displayClientMessage(Component.translatable("trnightmare.skill.orpheus.song.ready",
                packet.name(), incoming.size()), true);
    }

    public static void forget(UUID id) {
        SONGS.remove(id);
        INCOMING.remove(id);
        PLAYING.remove(id);
    }

    public static void stop(LivingEntity caster) {
        // The stop effect is sent only when playback was actually running.
        if (PLAYING.remove(caster.getUUID()) != null && caster.level() instanceof ServerLevel level) {
            OrpheusFxPacket.stop(level, caster, 3);
        }
    }

    // ---- per-tick pulse -----------------------------------------------------

    public static void pulse(ManasSkillInstance instance, LivingEntity caster, ServerLevel level) {
        NightmareUltSkillConfig.Orpheus c = OrpheusCore.cfg();
        // The barrier box is a cube with sides of orchestraArea, centred on the caster.
        OrpheusCore.shatterBarriers(caster, AABB.ofSize(caster.position(),
                c.orchestraArea, c.orchestraArea, c.orchestraArea));
        for (LivingEntity target : OrpheusCore.around(caster, c.orchestraArea)) {
            if (target instanceof Player && !c.orchestraHitsPlayers) {
                continue;
            }
            OrpheusCore.strike(instance, caster, target, TensuraDamageTypes.SOUND_BLAST,
                    c.orchestraDamage, 2);
            // The 30-tick stun skips targets killed by the strike and those holding Spiritual
            // Attack Nullification.
            if (target.isAlive() && !SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                target.addEffect(new MobEffectInstance(NightmareMobEffects.ORPHEUS_STUN, 30, 0, false, false, true),
                        caster);
            }
        }
        OrpheusFxPacket.send(level, caster.getId(), 3, 30, caster.position(), caster.position(),
                (float) (c.orchestraArea * 0.5), 1.0f);
    }

    // ---- playback -----------------------------------------------------------

    /** MIDI pitches of the default hymn, one every four ticks, looped. */
    private static final int[] REST_PITCHES = {62, 65, 69, 74, 72, 69, 65, 69,
            60, 64, 67, 72, 70, 67, 64, 67};
    /** Programs at or above this are played as percussion. */
    private static final int DRUMS = 16;

    public static void play(LivingEntity caster, ServerLevel level) {
        long now = level.getGameTime();
        Playback playback = PLAYING.get(caster.getUUID());
        // A new playback starts when none exists, when more than three ticks passed since the last
        // call, or when game time went backwards.
        if (playback == null || now - playback.last > 3 || now < playback.last) {
            playback = new Playback();
            playback.start = now;
            PLAYING.put(caster.getUUID(), playback);
        }
        playback.last = now;

        List<Note> song = SONGS.get(caster.getUUID());
        long elapsed = now - playback.start;
        if (song == null || song.isEmpty()) {
            // No song stored: play the default hymn, with a bass note every eighth step.
            if (elapsed % 4 == 0) {
                // Index is elapsed/4 mod 16: elapsed 32 gives index 8 and pitch 60, and since 8 %
                // 8 is 0 a bass note at 36 on program 4 also plays; only indices 0 and 8 get bass.
                int note = (int) (elapsed / 4 % REST_PITCHES.length);
                sound(level, caster, new Note(0, REST_PITCHES[note], 0, 84));
                if (note % 8 == 0) {
                    sound(level, caster, new Note(0, REST_PITCHES[note] - 24, 4, 90));
                }
            }
            return;
        }
        // Late notes are skipped, never burst at once, and the song pauses for a
        // second after its last note before it is played again.
        if (playback.cursor >= song.size()) {
            // With the last note at tick 100 the song restarts once elapsed reaches 121.
            if (elapsed > song.getLast().tick() + 20) {
                playback.start = now;
                playback.cursor = 0;
            }
            return;
        }
        // At most this many notes sound per call, and never fewer than one.
        int budget = Math.max(1, OrpheusCore.cfg().orchestraNotesPerTick);
        // Every due note advances the cursor even when it stays silent, so skipped notes are never
        // replayed later.
        while (playback.cursor < song.size() && song.get(playback.cursor).tick() <= elapsed) {
            Note note = song.get(playback.cursor++);
            // A note sounds only while budget remains and it is at most 2 ticks late; after a lag
            // with elapsed 50, a note at tick 47 is consumed silently.
            if (budget > 0 && elapsed - note.tick() <= 2) {
                sound(level, caster, note);
                budget--;
            }
        }
    }

    private static void sound(ServerLevel level, LivingEntity caster, Note note) {
        // Velocity is clamped to 0..127 and mapped to volume 0.4..1.6; velocity 84 gives about
        // 1.19.
        float volume = 0.4f + Math.max(0, Math.min(127, note.velocity())) / 127f * 1.2f;
        if (note.program() >= DRUMS) {
            // Pitches up to 36, plus 41 and 43, use the bass drum; 42, 44 and 46 or above use the
            // hat; 37 to 40 and 45 use the snare.
            Holder<SoundEvent> drum = note.pitch() <= 36 || note.pitch() == 41 || note.pitch() == 43
                    ? SoundEvents.NOTE_BLOCK_BASEDRUM
                    : note.pitch() == 42 || note.pitch() == 44 || note.pitch() >= 46
                            ? SoundEvents.NOTE_BLOCK_HAT
                            : SoundEvents.NOTE_BLOCK_SNARE;
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), drum.value(),
                    SoundSource.RECORDS, volume, 1.0f);
            return;
        }

        // Fold the pitch into the playable range by octaves.
        int pitch = note.pitch();
        // Folding leaves pitch in 30..102; 20 becomes 32 and 110 becomes 98.
        while (pitch < 30) {
            pitch += 12;
        }
        while (pitch > 102) {
            pitch -= 12;
        }
        int program = note.program();
        Holder<SoundEvent> instrument;
        int low;
        // Each branch picks an instrument and low, the pitch that plays at rate 0.5, with low + 12
        // at rate 1.0; programs 4, 3, 5/6/8/9 and 1/10/11 bias the choice, while other programs
        // choose by pitch alone.
        if (pitch < 42 || (program == 4 && pitch <= 54)) {
            instrument = SoundEvents.NOTE_BLOCK_BASS;
            low = 30;
        } else if (pitch < 54 || (program == 3 && pitch <= 66)) {
            instrument = SoundEvents.NOTE_BLOCK_GUITAR;
            low = 42;
        } else if (pitch > 90) {
            instrument = SoundEvents.NOTE_BLOCK_BELL;
            low = 78;
        } else if (pitch >= 66 && (program == 5 || program == 6 || program == 8 || program == 9)
                || pitch > 78) {
            instrument = SoundEvents.NOTE_BLOCK_FLUTE;
            low = 66;
        } else {
            instrument = program == 1 ? SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE
                    : program == 10 ? SoundEvents.NOTE_BLOCK_BIT
                    : program == 11 ? SoundEvents.NOTE_BLOCK_PLING : SoundEvents.NOTE_BLOCK_HARP;
            low = 54;
        }
        // Playback rate relative to the instrument's base note, clamped to 0.5..2.0.
        float pitchFactor = (float) Math.pow(2.0, (pitch - low - 12) / 12.0);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), instrument.value(),
                SoundSource.RECORDS, volume, Math.max(0.5f, Math.min(2.0f, pitchFactor)));
    }
}
