/*
 * Implements an Ultimate sound skill with four modes, splitting its behaviour between key presses
 * and key holds, and keeps a set of passive skills in step with it. Learning goes through two
 * gates: canLearnSkill checks the config flag and gamerules, and checkAcquiringRequirement tries
 * an automatic evolution from the Musician unique skill. Presses fire the two instant attacks or
 * the shift actions, while onHeld drives the continuous Orchestra chord and the Howling Sounds
 * windup. On the server, onLearnSkill and onTick grant the passives whenever mastery is not
 * negative, and onForgetSkill removes them and stops the Orchestra.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.OrpheusFxPacket;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Orpheus — an Ultimate sound skill evolved from Musician.
 *
 * Modes (cycled with the skill key):
 *   0 Sonic Blast   — a focused beam of destructive sound.
 *   1 Mind Requiem  — a wave around the caster that hits body and spirit.
 *   2 Orchestra     — HOLD to play; SHIFT+PRESS opens the Orchestra menu.
 *   3 Howling Sounds— SHIFT+PRESS detonates all placed notes; otherwise
 *                      HOLD (requires mastery) through a short windup to
 *                      summon notes.
 *
 * Passives (granted automatically): Sound Domination, Sense Soundwave,
 * Sound Shield and Barrier Shatter.
 */
public class OrpheusSkill extends UltimateSkill {
    public OrpheusSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Mode indices; MODE_KEYS is indexed by them, so the order of the two must match, and MODES
     * bounds the cycle in nextMode and the range checks in the mode-name methods.
     */
    public static final int MODE_BLAST = 0;
    public static final int MODE_REQUIEM = 1;
    public static final int MODE_ORCHESTRA = 2;
    public static final int MODE_HOWLING = 3;
    public static final int MODES = 4;

    private static final String[] MODE_KEYS = {"sonic_blast", "mind_requiem", "orchestra", "howling_sounds"};

    /** The four passive Sound Master grants — also checked on forget. */
    private static List<DeferredHolder<ManasSkill, OrpheusPassiveSkill>> passives() {
        // A new list is built on each call; grantKit and onForgetSkill both iterate it, so an
        // entry added here is both granted and removed with the skill.
        return List.of(ExtraSkills.ORPHEUS_SOUND_DOMINATION,
                ExtraSkills.ORPHEUS_SENSE_SOUNDWAVE,
                ExtraSkills.ORPHEUS_SOUND_SHIELD,
                ExtraSkills.ORPHEUS_BARRIER_SHATTER);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return OrpheusCore.cfg();
    }

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/ultimate/orpheus.png");

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return OrpheusCore.cfg().mpAcquirement;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The config switch and the NIGHTMARE_ULTS gamerule must both be on; either one off blocks
        // learning whatever the mastery.
        if (!OrpheusCore.cfg().enableUltimateEvolution
                || !entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        // Negative mastery (evolution) always passes; otherwise no other
        // Ultimate may be held.
        return instance.getMastery() < 0
                || !UltimateSkillHelper.hasOtherUltimate(entity, UltimateSkills.ORPHEUS.getId());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Every guard must hold before an evolution is tried: both gamerules, the config flag, a
        // non-null condition set, the skill not yet held and Musician held fully. The isEmpty
        // check stops a holder from evolving again; the result is whatever the helper reports,
        // otherwise false.
        if (entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)
                && entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && OrpheusCore.cfg().enableUltimateEvolution
                && EvolutionConditions.MUSICIAN_TO_ORPHEUS != null
                && SkillAPI.getSkillsFrom(entity).getSkill(this).isEmpty()
                && SkillUtils.hasSkillFully(entity, (ManasSkill) UniqueSkills.MUSICIAN.get())) {
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, (ManasSkill) UltimateSkills.ORPHEUS.get(),
                    EvolutionConditions.MUSICIAN_TO_ORPHEUS,
                    Component.translatable("trnightmare.evolution.orpheus").withStyle(ChatFormatting.GOLD),
                    UniqueSkills.MUSICIAN.get());
        }
        return false;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The skill cannot be toggled and acts only through presses and holds, while canTick
        // returning true lets onTick run to keep the passives granted.
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result within 0 to 3 when cycling backwards: from 0, -1 becomes
        // floorMod(-1, 4) = 3, wrapping to Howling Sounds; forwards from 3, 4 becomes 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Out-of-range modes go to the superclass instead of indexing MODE_KEYS, which would
        // throw; mode 1, for example, yields "orpheus.mind_requiem".
        return mode >= 0 && mode < MODES ? "orpheus." + MODE_KEYS[mode] : super.getModeId(instance, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return mode >= 0 && mode < MODES ? Component.translatable("trnightmare.skill.mode.orpheus." + MODE_KEYS[mode])
                : super.getModeName(instance, mode);
    }

    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Orchestra is the only mode in the learning list; onHeld calls learnMode for it on the
        // first held tick.
        return List.of(MODE_ORCHESTRA);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Orchestra and the shift-detonation of Howling Sounds bypass the cooldown.
        return mode == MODE_ORCHESTRA || mode == MODE_HOWLING && entity.isShiftKeyDown();
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 72000 ticks is one hour at 20 ticks per second, so in practice a hold ends only on
        // release or when onHeld returns false.
        return 72000;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        NightmareUltSkillConfig.Orpheus c = OrpheusCore.cfg();
        // Unknown modes cost nothing; because getAuraCost returns 0, these magicule amounts are
        // the whole energy price of each mode.
        return switch (mode) {
            case MODE_BLAST -> c.blastCost;
            case MODE_REQUIEM -> c.requiemCost;
            case MODE_ORCHESTRA -> c.orchestraCost;
            case MODE_HOWLING -> c.howlingCost;
            default -> 0;
        };
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Passives are granted only on the server and only at mastery 0 or above; an instance
        // learned with negative mastery gets them later from onTick once its mastery is no longer
        // negative.
        if (!entity.level().isClientSide && instance.getMastery() >= 0) grantKit(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (entity.level().isClientSide) return;
        var storage = SkillAPI.getSkillsFrom(entity);
        for (var passive : passives()) {
            // isBound skips registry entries that are not bound instead of calling get() on them.
            if (passive.isBound()) storage.forgetSkill(passive.get());
        }
        // Stopping the Orchestra here ends a chord that is still playing if the skill is removed
        // in the middle of a hold.
        OrpheusOrchestra.stop(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Keeps the passives granted while the skill is held.
        if (!entity.level().isClientSide && instance.getMastery() >= 0) grantKit(entity);
    }

    /** Idempotently grants the four Sound Master passives. */
    private static void grantKit(LivingEntity entity) {
        // A passive is learned only if it is bound and not yet held, so repeat calls each tick
        // cost only lookups; new passives start at mastery 0, and markDirty runs only when at
        // least one learnSkill call reported success.
        var storage = SkillAPI.getSkillsFrom(entity);
        boolean changed = false;
        for (var passive : passives()) {
            if (!passive.isBound() || storage.getSkill(passive.get()).isPresent()) continue;
            ManasSkillInstance given = passive.get().createDefaultInstance();
            given.setMastery(0);
            if (storage.learnSkill(given)) changed = true;
        }
        if (changed) storage.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Everything below runs only on the server, and the pattern binds level for the mode
        // handlers.
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Shift-PRESS: section menu (Orchestra) / detonate-all (Howling Sounds).
        if (mode == MODE_ORCHESTRA) {
            // A plain press in Orchestra does nothing here, because the chord is played from
            // onHeld; only a ServerPlayer can receive the menu packet.
            if (entity.isShiftKeyDown() && entity instanceof ServerPlayer sp) {
                OrpheusFxPacket.openMenu(sp);
            }
            return;
        }
        if (mode == MODE_HOWLING) {
            // A plain press in Howling Sounds does nothing here, because summoning happens in
            // onHeld; neither shift action checks energy or cooldown in this method.
            if (entity.isShiftKeyDown()) HowlingNotes.detonateAll(level, entity);
            return;
        }
        // Only Sonic Blast and Mind Requiem reach this check; a press during cooldown or without
        // enough energy is dropped silently.
        if (instance.onCoolDown(mode) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        switch (mode) {
            case MODE_BLAST -> sonicBlast(instance, entity, level);
            case MODE_REQUIEM -> requiem(instance, entity, level);
            default -> {
            }
        }
    }

    /** Focused destructive sound beam. */
    private void sonicBlast(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        NightmareUltSkillConfig.Orpheus c = OrpheusCore.cfg();
        // The beam starts 0.25 below eye level; its search box is the bounding box of the segment
        // grown by 1.5 on every side, a coarse first filter.
        Vec3 from = entity.getEyePosition().subtract(0, 0.25, 0);
        Vec3 end = OrpheusCore.beamEnd(entity, c.blastRange);
        AABB box = new AABB(from, end).inflate(1.5);
        // Barriers inside the box are shattered before any damage is dealt.
        OrpheusCore.shatterBarriers(entity, box);
        float dmg = instance.isMastered(entity) ? c.blastDamageMastered : c.blastDamage;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> OrpheusCore.enemy(entity, t))) {
            // Fine test: a candidate's box, grown by 0.9, must be crossed by the from-to-end
            // segment or contain the start point, so a target pressed against the caster's face is
            // still hit.
            AABB tb = e.getBoundingBox().inflate(0.9);
            if (tb.clip(from, end).isPresent() || tb.contains(from)) {
                OrpheusCore.strike(instance, entity, e, TensuraDamageTypes.SOUND_BLAST, dmg, 0);
            }
        }
        OrpheusFxPacket.send(level, entity.getId(), 1, 16, from, end, 1f, 1f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.MUSIC_BLAST.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
        // Cooldown, mastery point and markDirty run after every cast, even one that hit nothing.
        instance.setCoolDown(c.blastCooldownSeconds, MODE_BLAST);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    /** Wide mind-requiem wave around the caster. */
    private void requiem(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        NightmareUltSkillConfig.Orpheus c = OrpheusCore.cfg();
        boolean mastered = instance.isMastered(entity);
        float dmg = mastered ? c.requiemDamageMastered : c.requiemDamage;
        float spirit = mastered ? c.requiemSpiritualDamageMastered : c.requiemSpiritualDamage;
        // AABB.ofSize treats requiemArea as the full side length centred on the caster, so an area
        // of 10 shatters barriers up to 5 blocks each way.
        OrpheusCore.shatterBarriers(entity, AABB.ofSize(entity.position(),
                c.requiemArea, c.requiemArea, c.requiemArea));
        for (LivingEntity e : OrpheusCore.around(entity, c.requiemArea)) {
            // Each target takes both ordinary and spiritual damage; the last argument is 1 here,
            // where Sonic Blast passes 0.
            OrpheusCore.strike(instance, entity, e, TensuraDamageTypes.MIND_REQUIEM, dmg, 1);
            OrpheusCore.spiritual(instance, entity, e, TensuraDamageTypes.MIND_REQUIEM, spirit, 1);
        }
        // The effect radius sent is half the area, matching the half-extent of the shatter box.
        OrpheusFxPacket.send(level, entity.getId(), 2, 30,
                entity.position(), entity.position(), (float) (c.requiemArea * 0.5), 1f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.MUSIC_REQUIEM.get(), SoundSource.PLAYERS, 1.4f, 1.0f);
        instance.setCoolDown(c.requiemCooldownSeconds, MODE_REQUIEM);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode == MODE_ORCHESTRA) {
            if (entity.isShiftKeyDown() && heldTicks == 0) return false; // the menu, not the chord
            // On the client the hold simply continues; all the work happens on the server.
            if (!(entity.level() instanceof ServerLevel level)) return true;
            // If learnMode returns true on the first server tick, the hold ends there and no chord
            // plays.
            if (heldTicks == 0 && learnMode(instance, entity, mode)) return false;
            // Energy is checked and a pulse applied every 20 ticks, starting at tick 0; running
            // out stops the Orchestra and ends the hold. A mastery point is added every 100 ticks,
            // so at ticks 0, 100, 200, while play runs on every tick.
            if (heldTicks % 20 == 0) {
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                    OrpheusOrchestra.stop(entity);
                    return false;
                }
                OrpheusOrchestra.pulse(instance, entity, level);
                if (heldTicks % 100 == 0) instance.addMasteryPoint(entity);
            }
            OrpheusOrchestra.play(entity, level);
            return true;
        }
        if (mode == MODE_HOWLING) {
            if (entity.isShiftKeyDown()) return false; // shift-press detonates instead
            // An unmastered caster gets the message once, on the first tick, and the hold ends.
            if (!instance.isMastered(entity)) {
                if (heldTicks == 0) message(entity, Component.translatable("trnightmare.skill.orpheus.requires_mastery"));
                return false;
            }
            if (instance.onCoolDown(mode)) return false;
            if (!(entity.level() instanceof ServerLevel level)) return true;
            // The windup is at least 1 tick, so the division below stays valid when the config is
            // 0 or negative. With a windup of 40, effect packets go out at ticks 0, 10, 20 and 30
            // with progress 0, 0.25, 0.5 and 0.75, and summoning happens at tick 40.
            int windup = Math.max(1, OrpheusCore.cfg().howlingCastTicks);
            if (heldTicks % 10 == 0 && heldTicks < windup) {
                OrpheusFxPacket.send(level, entity.getId(), 4, 14,
                        entity.position(), entity.position(), entity.getBbHeight(), (float) heldTicks / windup);
            }
            if (heldTicks >= windup) {
                // The hold ends at the windup tick whether or not summon succeeded; cooldown,
                // mastery point and markDirty follow only a successful summon.
                if (HowlingNotes.summon(instance, entity, level)) {
                    instance.setCoolDown(OrpheusCore.cfg().howlingCooldownSeconds, MODE_HOWLING);
                    instance.addMasteryPoint(entity);
                    instance.markDirty();
                }
                return false;
            }
            return true;
        }
        // Sonic Blast and Mind Requiem do not use holds, so holding them ends at once.
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Only the Orchestra is stopped on release; a Howling Sounds hold released before its
        // windup never reaches the summon.
        if (!entity.level().isClientSide && mode == MODE_ORCHESTRA) OrpheusOrchestra.stop(entity);
    }

    static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) {
            // The true flag shows the text in the action bar, restyled aqua on a copy; non-player
            // entities get nothing.
            player.displayClientMessage(text.copy().withStyle(ChatFormatting.AQUA), true);
        }
    }

    public static boolean isOrpheus(@Nullable ManasSkillInstance instance) {
        // Null-safe; true only for an instance whose skill is this class or a subclass.
        return instance != null && instance.getSkill() instanceof TensuraSkill skill
                && skill instanceof OrpheusSkill;
    }
}
