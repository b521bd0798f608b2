/*
 * Defines a five-mode ultimate skill that reuses Karma's combat kit on modes 0 to 2 and adds
 * Maat-specific actions on modes 3 and 4. Learning and automatic evolution both need the
 * NIGHTMARE_ULTS gamerule, the ultimate-evolution config flag and a fully learned Karma. All game
 * logic runs server-side only. Ticks, key presses, releases and damage hooks are passed on to
 * KarmaCombat and the Maat helpers. A shift press sets a MaatCore flag that the following release
 * reads, and MaatCore is initialised on learn and cleared on forget.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.AntiSkillPierce;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatBlasters;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatBones;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatCore;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatHall;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatShortcut;
import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Maat — the ultimate evolved from Karma. Builds on Karma's combat kit ({@link KarmaCombat}) and adds its own pieces
 * ({@link MaatCore}, {@link MaatBones}, {@link MaatBlasters}, {@link MaatShortcut}, {@link MaatHall}).
 */
public class MaatSkill extends UltimateSkill implements EveryTickSkill {
    /** Status checks run while ignoring anti-skill effects. */
    @Override
    protected boolean isAffectedByStatus(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return AntiSkillPierce.ignoringAntiSkill(entity, () -> super.isAffectedByStatus(instance, entity, mode));
    }

    public static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath("trnightmare", "maat");

    /**
     * Must equal MODE_KEYS.length, because getModeId indexes MODE_KEYS for every mode from 0 to
     * MODES - 1.
     */
    private static final int MODES = 5;
    private static final String[] MODE_KEYS = {"blaster_storm", "bone_zone", "blue_soul", "shortcut", "judgement_hall"};

    public MaatSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    public static NightmareUltSkillConfig.Maat cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Maat;
    }

    /** Karma's combat kit laid out on modes 0, 1 and 2. */
    public KarmaCombat.Kit kit() {
        // A new Kit is built on every call, so each tick and each key event passes its own
        // instance.
        return new KarmaCombat.Kit(this, 0, 1, 2, true);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/maat.png");
    }

    @Override public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The gamerule and the config flag must both be on before Karma is even checked.
        if (!(entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS) && cfg().enableUltimateEvolution)) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.KARMA.get());
    }

    @Override
    /** Automatic evolution from a fully learned Karma — gated by the {@code AUTOMATIC_EVOLUTION} and {@code NIGHTMARE_ULTS}
     * gamerules, the ultimate-evolution config and {@link EvolutionConditions#KARMA_TO_MAAT}. */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Returns false once Maat is already learned, so a player who owns it is never offered the
        // evolution again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.KARMA.get())) return false;
        if (!(entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS) && cfg().enableUltimateEvolution)) return false;
        // The null check short-circuits, so tryEvolveFromUnique is never called while
        // KARMA_TO_MAAT is unset.
        return EvolutionConditions.KARMA_TO_MAAT != null
                && UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.MAAT.get(),
                    EvolutionConditions.KARMA_TO_MAAT,
                    Component.translatable("trnightmare.evolution.maat"), UniqueSkills.KARMA.get());
    }

    @Override public int getModes(ManasSkillInstance instance) { return MODES; }

    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The mode cycles in both directions. Example: mode 4 forward gives floorMod(5, 5) = 0,
        // and mode 0 in reverse gives floorMod(-1, 5) = 4.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        // Modes 0 to 4 map to ids such as "maat.judgement_hall" for mode 4. Any out-of-range mode
        // falls back to the parent's id.
        return mode >= 0 && mode < MODES ? "maat." + MODE_KEYS[mode] : super.getModeId(instance, mode);
    }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0D; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 1200; }

    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Learn-time setup runs on the server only. Karma state is protected before MaatCore is
        // initialised.
        if (entity.level().isClientSide()) return;
        KarmaCombat.protect(instance);
        MaatCore.init(instance, entity);
        // Gravity is granted only for a non-negative mastery and a permanent instance, so
        // temporary copies never hand it out.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) KarmaCombat.grantGravity(entity);
    }

    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only non-player holders reach tickEveryTick through this hook. Player entities are
        // filtered out here.
        if (!(entity instanceof Player)) tickEveryTick(instance, entity);
    }

    @Override public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery disables all per-tick work, the same gate used by the key handlers.
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        // Upgrades sync once every 20 ticks, whenever tickCount is a multiple of 20 (0, 20, 40 …).
        // The combat and core ticks below run every tick, Karma's first.
        if (entity.tickCount % 20 == 0) KarmaSkill.syncUpgrades(instance, entity);
        KarmaCombat.tick(kit(), instance, entity);
        MaatCore.tick(instance, entity);
    }

    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Karma state is torn down before Maat state, mirroring the order used on learn.
        if (!entity.level().isClientSide()) { KarmaCombat.forget(instance, entity); MaatCore.forget(instance, entity); }
    }

    // ===== combat =====

    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        // A shift press marks the next release to be skipped and swaps the kit, then returns, so
        // no mode action fires on that press.
        if (entity.isShiftKeyDown()) { MaatCore.skipNextRelease(entity); KarmaCombat.swap(kit(), instance, entity); return; }
        switch (mode) {
            // While badTime is false, mode 0 fires its blaster on press. While it is true, firing
            // moves to the release in MaatBlasters. Mode 1 has no press action, and its bone
            // attack fires on release.
            case 0 -> { if (!KarmaCombat.badTime(instance)) KarmaCombat.blaster(kit(), instance, entity); }
            case 2 -> KarmaCombat.slamPress(kit(), instance, entity);
            case 3 -> MaatShortcut.press(instance, entity);
            case 4 -> MaatHall.press(instance, entity);
            default -> {}
        }
    }

    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Modes 3 and 4 are press-only and report false, so they are not held.
        if (mode != 0 && mode != 1 && mode != 2) return false;
        if (entity.level().isClientSide()) return true;
        // Modes 0 and 1 stay held unconditionally. Mode 2 stays held only while slamBeat returns
        // true.
        return mode != 2 || KarmaCombat.slamBeat(instance, entity);
    }

    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // The skip flag is read once before the switch. It suppresses only the mode 0 and mode 1
        // actions, while mode 2's releaseSlam runs regardless.
        boolean skip = MaatCore.skipRelease(entity);
        switch (mode) {
            // onRelease has no early mastery return, so the negative-mastery gate is repeated here
            // and for mode 1.
            case 0 -> { if (!skip && KarmaCombat.badTime(instance) && !(instance.getMastery() < 0)) MaatBlasters.fire(kit(), instance, entity); }
            case 1 -> { if (!skip && !(instance.getMastery() < 0)) bone(instance, entity); }
            case 2 -> KarmaCombat.releaseSlam(kit(), instance, entity);
            default -> {}
        }
    }

    private void bone(ManasSkillInstance instance, LivingEntity entity) {
        // The armed bone value picks the attack. Values 1 to 3 choose wave variants 0 to 2 (for
        // example 2 gives variant 1), 4 gives the cage, and any other value falls back to Karma's
        // soul press.
        switch (MaatCore.armedBone(entity, instance)) {
            case 1 -> MaatBones.wave(kit(), instance, entity, 0);
            case 2 -> MaatBones.wave(kit(), instance, entity, 1);
            case 3 -> MaatBones.wave(kit(), instance, entity, 2);
            case 4 -> MaatBones.cage(kit(), instance, entity);
            default -> KarmaCombat.soulPress(kit(), instance, entity);
        }
    }

    @Override public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // With negative mastery this returns true without consulting MaatCore. Otherwise
        // MaatCore.dodge decides the result.
        if (instance.getMastery() < 0) return true;
        return MaatCore.dodge(instance, entity, source);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> amount) {
        // KarmaCombat receives the Changeable amount, so it can alter the damage in place. The
        // method itself always returns true.
        if (!entity.level().isClientSide() && instance.getMastery() >= 0) KarmaCombat.takenDamage(kit(), instance, entity, source, amount);
        return true;
    }
}
