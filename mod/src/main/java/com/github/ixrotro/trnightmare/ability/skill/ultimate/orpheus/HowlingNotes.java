package com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.orpheus.HowlingNoteEntity;
import com.github.ixrotro.trnightmare.network.play2client.OrpheusFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.OrpheusRegistration;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.SpellcasterIllager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The caster-scoped note framework of Howling Note: summoning, chaining and detonation.
 * Notes live in {@link #NOTES} keyed by caster UUID; rebinding replaces the previous set.
 */
public final class HowlingNotes {
    /**
     * Entries are never removed from this map. An owner's list only drops removed notes when
     * live() is next called for that owner.
     */
    private static final Map<UUID, List<HowlingNoteEntity>> NOTES = new HashMap<>();

    private HowlingNotes() {}

    /**
     * Returns the owner's tracked list, which callers may change, after pruning removed notes. An
     * owner with no entry gets a new empty list, so callers never see null.
     */
    private static List<HowlingNoteEntity> live(UUID owner) {
        List<HowlingNoteEntity> list = NOTES.computeIfAbsent(owner, id -> new ArrayList<>());
        list.removeIf(Entity::isRemoved);
        return list;
    }

    /** Registers a note for its caster. */
    public static void track(HowlingNoteEntity note, UUID owner) {
        List<HowlingNoteEntity> list = live(owner);
        // The contains check keeps a note from being listed twice, so a chain never visits it
        // twice.
        if (!list.contains(note)) {
            list.add(note);
        }
    }

    /** Summons the Howling Note binding on the aimed hostile. */
    public static boolean summon(ManasSkillInstance instance, LivingEntity owner, ServerLevel level) {
        NightmareUltSkillConfig.Orpheus config = OrpheusCore.cfg();
        LivingEntity target = LegacySkillHelper.getTargetingEntity(owner, config.howlingRange, false);
        if (target == null || !OrpheusCore.enemy(owner, target)) {
            OrpheusSkill.message(owner, Component.translatable("trnightmare.skill.orpheus.no_target"));
            return false;
        }
        // Only one Howling Note binding per caster: recasting rebinds (replaces the old set) instead of stacking.
        for (HowlingNoteEntity old : new ArrayList<>(live(owner.getUUID()))) {
            old.discard();
        }
        // Clamped to at least 1, so a zero or negative config still summons one note.
        int count = Math.max(1, config.howlingNotes);
        for (int i = 0; i < count; i++) {
            HowlingNoteEntity note = new HowlingNoteEntity(OrpheusRegistration.HOWLING_NOTE.get(), level);
            // Lifetime in ticks at 20 per second; for example, 10 seconds gives 200 ticks.
            note.bind(owner, target, i, count, config.howlingLifeSeconds * 20);
            level.addFreshEntity(note);
            track(note, owner.getUUID());
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.PLAYERS, 1.6F, 0.6F);
        return true;
    }

    /** Detonates all of the owner's Howling Notes as a chain. */
    public static void detonateAll(ServerLevel level, LivingEntity owner) {
        List<HowlingNoteEntity> notes = live(owner.getUUID());
        // With no live notes, nothing detonates.
        if (!notes.isEmpty()) {
            chain(owner.getUUID(), notes.getFirst());
        }
    }

    /**
     * Chain detonation starting at {@code first}: notes are armed in slot order from
     * {@code first}, each {@code howlingChainTicks} after the previous one.
     */
    public static void chain(UUID owner, HowlingNoteEntity first) {
        // Sorts a copy, so the tracked list keeps its order. The starting note is always part of
        // the chain, even if it is not tracked.
        List<HowlingNoteEntity> notes = new ArrayList<>(live(owner));
        if (!notes.contains(first)) {
            notes.add(first);
        }
        int count = Math.max(1, first.count());
        // Rotates slots so the starting note sorts first. For example, with count 5 and first at
        // slot 3, slots 3,4,0,1,2 get keys 0..4.
        notes.sort(Comparator.comparingInt(n -> Math.floorMod(n.slot() - first.slot(), count)));
        int gap = Math.max(1, OrpheusCore.cfg().howlingChainTicks);
        int order = 0;
        for (HowlingNoteEntity note : notes) {
            // Delays are 1, 1+gap, 1+2*gap, and so on; with a gap of 4 they are 1, 5, 9. Only
            // notes that accept arming advance the order, so a refused note leaves no hole in the
            // timing.
            if (note.arm(1 + order * gap)) {
                order++;
            }
        }
    }

    /** Whether the target is mid-chant — spell casting or any held magic skill. */
    public static boolean casting(LivingEntity target) {
        if (target instanceof SpellcasterIllager illager && illager.isCastingSpell()) {
            return true;
        }
        for (TickingSkill held : SkillAPI.getSkillsFrom(target).getHeldSkills()) {
            if (held.getSkill() instanceof Magic) {
                return true;
            }
        }
        return false;
    }

    /** Whether Chant Annulment shields the target, unless the owner has mastered Law Manipulation. */
    public static boolean chantProtected(LivingEntity target, @Nullable LivingEntity owner) {
        if (!SkillUtils.isSkillToggled(target, ExtraSkills.CHANT_ANNULMENT.get())) {
            return false;
        }
        return owner == null || !SkillUtils.isSkillMastered(owner, ExtraSkills.LAW_MANIPULATION.get());
    }

    /**
     * A target began a cast — for each caster with an unarmed Howling Note bound to it, chain
     * that caster's notes starting at that note, unless Chant Annulment protects the target.
     */
    public static void onCast(LivingEntity caster) {
        // The lists may still hold removed notes, hence the isRemoved check. Each caster's list
        // starts at most one chain, from the first unarmed note bound to this target.
        for (List<HowlingNoteEntity> list : NOTES.values()) {
            HowlingNoteEntity hit = null;
            for (HowlingNoteEntity note : list) {
                if (!note.isRemoved() && !note.armed() && caster.getUUID().equals(note.targetId())) {
                    hit = note;
                    break;
                }
            }
            // A null note owner counts as protected when Chant Annulment is toggled.
            if (hit != null && !chantProtected(caster, hit.owner())) {
                chain(hit.ownerId(), hit);
            }
        }
    }

    /** Detonates one note: FX and sounds, then area damage through its caster's Orpheus skill. */
    public static void explode(ServerLevel level, HowlingNoteEntity note) {
        NightmareUltSkillConfig.Orpheus config = OrpheusCore.cfg();
        LivingEntity owner = note.owner();
        Vec3 at = note.position().add(0.0, note.getBbHeight() * 0.5, 0.0);
        double radius = config.howlingRadius;
        OrpheusFxPacket.send(level, -1, 5, 18, at, at, (float) radius, 1.0F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS,
                2.0F, 0.5F + 0.1F * (note.slot() % 10));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.6F, 0.7F);
        // Effects and sounds play even without an owner. Damage needs the owner to hold Orpheus.
        if (owner == null) {
            return;
        }
        ManasSkillInstance instance = OrpheusCore.held(owner);
        if (!(instance != null && instance.getSkill() instanceof TensuraSkill skill)) {
            return;
        }
        AABB area = AABB.ofSize(at, radius * 2.0, radius * 2.0, radius * 2.0);
        OrpheusCore.shatterBarriers(owner, area);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> OrpheusCore.enemy(owner, e))) {
            if (target.getBoundingBox().distanceToSqr(at) > radius * radius) {
                continue;
            }
            OrpheusCore.shatter(owner, target);
            DamageSource source = skill.createSource(instance, owner, TensuraDamageTypes.SOUND_BLAST, OrpheusSkill.MODE_HOWLING);
            if (source instanceof TensuraDamageSource tensura) {
                tensura.tensura$setElement(Element.SPACE);
                // The bypass level is only ever raised, never lowered.
                tensura.tensura$setResistanceBypassLevel(Math.max(
                        tensura.tensura$getResistanceBypassLevel(), config.howlingResistanceBypass));
            }
            // Cleared so a hit is not swallowed by the hurt cooldown left by an earlier note in
            // the chain.
            target.invulnerableTime = 0;
            target.hurt(source, config.howlingDamage);
        }
    }
}
