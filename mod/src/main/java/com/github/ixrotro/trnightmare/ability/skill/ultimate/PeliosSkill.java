/*
 * Defines the Pelios ultimate skill. It has seven modes, split into tap modes fired on press and
 * held modes fired on release, and delegates the actual combat to PeliosCombat and ChromasCombat.
 * Unlockable abilities come from the Pelios progression tree. The server reads tree ownership
 * directly, and syncUpgrades copies it into an int bitmask on the instance tag so client-side
 * checks in has see the same answer. Combat ticking goes through tickEveryTick, which is reached
 * from onTick only for non-players. Learning and automatic evolution both require the
 * nightmare-ults gamerule, the evolution config flag and Chromas fully learned.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.AntiSkillPierce;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.pelios.PeliosCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class PeliosSkill extends UltimateSkill implements EveryTickSkill {

    @Override
    protected boolean isAffectedByStatus(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Status checks for Pelios are evaluated as if no anti-skill were active.
        return AntiSkillPierce.ignoringAntiSkill(entity, () -> super.isAffectedByStatus(instance, entity, mode));
    }

    /**
     * Tree id passed to RacialProgressionService in has and syncUpgrades.
     */
    public static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath("trnightmare", "pelios");

    // ---- Modes ----
    //  0 Void Blaster     tap
    //  1 Chromatic Hands  hold, cast on release
    //  2 Monotone         tap
    //  3 Awakening        tap
    //  4 Void Rift        hold, cast on release
    //  5 Followers        tap
    //  6 Darker           tap

    public static final int MODE_VOID_BLASTER = 0;
    public static final int MODE_HANDS = 1;
    public static final int MODE_MONOTONE = 2;
    public static final int MODE_AWAKENING = 3;
    public static final int MODE_RIFT = 4;
    public static final int MODE_FOLLOWERS = 5;
    public static final int MODE_DARKER = 6;
    /**
     * Bounds both getModes and the modulo in nextMode, so it must stay one above the highest mode
     * constant.
     */
    private static final int MODES = 7;

    /**
     * Individually unlockable Pelios abilities, each backed by a node of the Pelios tree.
     *
     * Ordinals are used as bit indices in the synced upgrade mask.
     */
    public enum Upgrade {
        RED_ANNIHILATION("red_annihilation"),
        ORANGE_CHAIN("orange_chain_detonation"),
        YELLOW_FUSILLADE("yellow_fusillade"),
        GREEN_SANCTUARY("green_sanctuary"),
        CYAN_PUPPET("cyan_puppet"),
        BLUE_RICOCHET("blue_ricochet"),
        PURPLE_ABYSS("purple_abyss"),
        VOID_STEP("void_step"),
        BANISH("banish"),
        RIFT_AMBUSH("rift_ambush"),
        VOID_RING("void_ring"),
        FOLLOWERS("followers"),
        FOLLOWER_CHORUS("follower_chorus"),
        MONOTONE_RAINBOW("monotone_rainbow"),
        PRISMATIC_RAY("prismatic_ray"),
        DARKER("dark_darker_yet_darker");

        private final String node;

        Upgrade(String node) { this.node = node; }

        /** The tree node id granting this ability. */
        public String node() { return node; }

        /**
         * Example: BANISH has ordinal 8, giving bit 256. Reordering or inserting constants changes
         * what masks already stored in instance tags mean, and an int holds at most 32 upgrades.
         */
        private int bit() { return 1 << ordinal(); }
    }

    private static final String TAG_UPGRADES = "PeliosUpgrades";

    public PeliosSkill() {
        // Registers Pelios with the ULTIMATE skill type.
        super(Skill.SkillType.ULTIMATE);
    }

    public static NightmareUltSkillConfig.Pelios cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Pelios;
    }

    /* ---------------- ability-gate accessors ---------------- */

    /**
     * Whether Pelios has the given upgrade.
     *
     * On the server the answer is read from the player's tree progress. On the client it is
     * read from the bitmap syncUpgrades wrote onto the skill instance.
     */
    public static boolean has(LivingEntity entity, ManasSkillInstance instance, Upgrade upgrade) {
        // Non-players never have any upgrade, on either side.
        if (!(entity instanceof Player p)) return false;
        if (entity.level().isClientSide()) {
            // Before the first sync the key reads as 0, so the client reports no upgrades.
            return (instance.getOrCreateTag().getInt(TAG_UPGRADES) & upgrade.bit()) != 0;
        }
        return RacialProgressionService.owns(p, TREE, upgrade.node());
    }

    /** True only when {@code instance} is a PeliosSkill — gate Pelios-specific behavior on it. */
    public static boolean is(@Nullable ManasSkillInstance instance) {
        // Null-safe, so callers can pass the result of instance(entity) directly.
        return instance != null && instance.getSkill() instanceof PeliosSkill;
    }

    /** True when {@code instance} is Pelios and {@code entity} owns the upgrade. */
    public static boolean peliosHas(LivingEntity entity, @Nullable ManasSkillInstance instance, Upgrade upgrade) {
        // Checks is first, so has never runs on a null or non-Pelios instance.
        return is(instance) && has(entity, instance, upgrade);
    }

    /**
     * Rebuild the synced upgrade bitmap from the tree, for client-side gating. Server only.
     */
    public static void syncUpgrades(ManasSkillInstance instance, LivingEntity entity) {
        // Only the server can read the tree, so the client never overwrites the mask.
        if (!(entity instanceof Player p) || entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        int mask = 0;
        for (Upgrade u : Upgrade.values()) {
            if (RacialProgressionService.owns(p, TREE, u.node())) mask |= u.bit();
        }
        // Writes and marks the instance dirty only when the mask changed; unchanged progress
        // leaves the instance untouched.
        if (tag.getInt(TAG_UPGRADES) != mask) {
            tag.putInt(TAG_UPGRADES, mask);
            instance.markDirty();
        }
    }

    /* ---------------- instance / mode gating ---------------- */

    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.PELIOS.get()).orElse(null);
        // Returns null when the skill is missing, its mastery is negative, or it cannot be
        // interacted with; the mode handlers below check the same mastery rule.
        return inst == null || inst.getMastery() < 0 || !inst.canInteractSkill(entity) ? null : inst;
    }

    /** A mode is only offered if its upgrade has been bought. */
    public static boolean available(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Modes 0 to 3 are always offered. Void Rift is gated by VOID_STEP, while Followers and
        // Darker each need the upgrade of the same name.
        return switch (mode) {
            case MODE_RIFT -> has(entity, instance, Upgrade.VOID_STEP);
            case MODE_FOLLOWERS -> has(entity, instance, Upgrade.FOLLOWERS);
            case MODE_DARKER -> has(entity, instance, Upgrade.DARKER);
            default -> true;
        };
    }

    /* ---------------- registration surface ---------------- */

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/pelios.png");
    }

    /* ---------------- learning gates ---------------- */

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Requires all three conditions: the gamerule, the config flag, and Chromas fully learned.
        return entity.level().getGameRules().getBoolean(
                TRNightmareGamerules.NIGHTMARE_ULTS) && cfg().enableUltimateEvolution
                && SkillUtils.hasSkillFully(entity, UniqueSkills.CHROMAS.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The checks run from cheapest to costliest; the evolution helper is reached only when
        // automatic evolution is on, Pelios is not yet learned, Chromas is fully learned and the
        // same gates as canLearnSkill pass.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.CHROMAS.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS) || !cfg().enableUltimateEvolution)
            return false;
        // A null condition set disables this evolution path.
        if (EvolutionConditions.CHROMAS_TO_PELIOS == null) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.PELIOS.get(),
                EvolutionConditions.CHROMAS_TO_PELIOS,
                Component.translatable("trnightmare.evolution.pelios"), UniqueSkills.CHROMAS.get());
    }

    /* ---------------- modes ---------------- */

    @Override
    public int getModes(ManasSkillInstance instance) { return MODES; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        int mode = current;
        // Steps at most MODES times, skipping locked modes. Example: going forward from 3 with
        // only DARKER bought skips 4 and 5 and returns 6; going backward from 0, floorMod(-1, 7)
        // gives 6. Since modes 0 to 3 are always available, a mode is always found.
        for (int i = 0; i < MODES; i++) {
            mode = Math.floorMod(mode + (reverse ? -1 : 1), MODES);
            if (available(entity, instance, mode)) return mode;
        }
        return current;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Unknown modes fall back to the parent's id.
        return switch (mode) {
            case MODE_VOID_BLASTER -> "pelios.void_blaster";
            case MODE_HANDS -> "pelios.chromatic_hands";
            case MODE_MONOTONE -> "pelios.monotone";
            case MODE_AWAKENING -> "pelios.awakening";
            case MODE_RIFT -> "pelios.void_rift";
            case MODE_FOLLOWERS -> "pelios.followers";
            case MODE_DARKER -> "pelios.darker";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Reports no magicule cost for any mode at this level.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Only a mastered instance (mastery 0 or more) can be toggled.
        return instance.getMastery() >= 0;
    }

    /* ---------------- held modes ----------------
     *
     * onHeld() keeps the hold going only for the modes that act on release
     * (Chromatic Hands and Void Rift). */

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is allowed whether or not the skill is toggled.
        return true; // toggled or not
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // A hold can last up to 1200 ticks, 60 seconds.
        return 1200;
    }

    /* ---------------- lifecycle ---------------- */

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent runs first on both sides; the rest is server only.
        super.onLearnSkill(instance, entity);
        if (entity.level().isClientSide()) return;

        KarmaCombat.protect(instance);

        // Gravity is granted only for a mastered, non-temporary instance.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            KarmaCombat.grantGravity(entity);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Toggling on shows the chromatic hands, and toggling off hides them.
        ChromasCombat.handsShown(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        ChromasCombat.handsShown(instance, entity, false);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Non-players get the combat tick from here; players are left to the tickEveryTick path.
        if (!(entity instanceof Player)) tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // The combat tick skips instances with negative mastery.
        if (instance.getMastery() < 0) return;

        PeliosCombat.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cleans up both the Chromas state and the Pelios state, after the parent.
        super.onForgetSkill(instance, entity);
        if (entity.level().isClientSide()) return;

        ChromasCombat.forget(instance, entity);
        PeliosCombat.forget(instance, entity);
    }

    /* ---------------- input ----------------
     *
     * A press fires the tap modes (0 Void Blaster, 2 Monotone, 3 Awakening, 5 Followers,
     * 6 Darker); the held modes (1 Chromatic Hands, 4 Void Rift) act on release. */

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (instance.getMastery() < 0) return;

        // Held modes and any unknown mode do nothing on press.
        switch (mode) {
            case MODE_VOID_BLASTER -> PeliosCombat.voidBlaster(this, instance, entity);
            case MODE_MONOTONE -> ChromasCombat.monotonePress(this, instance, entity);
            case MODE_AWAKENING -> PeliosCombat.awakening(this, instance, entity);
            case MODE_FOLLOWERS -> PeliosCombat.followers(instance, entity);
            case MODE_DARKER -> PeliosCombat.darker(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int trainedTime, int mode) {
        // Keeps the hold alive only for Chromatic Hands and Void Rift, the modes that act on
        // release.
        return mode == MODE_HANDS || mode == MODE_RIFT;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int trainedTime, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (instance.getMastery() < 0) return;

        // Only the two held modes act on release; tap modes ignore it.
        if (mode == MODE_HANDS) {
            ChromasCombat.handsRelease(this, instance, entity);
        } else if (mode == MODE_RIFT) {
            PeliosCombat.riftRelease(this, instance, entity);
        }
    }

    /* ---------------- passives ---------------- */

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // A null effect, or any effect while mastery is negative, is let through.
        MobEffectInstance added = effect.get();
        // Can't take the Glowing effect.
        if (added != null && instance.getMastery() >= 0
                && added.getEffect() == MobEffects.GLOWING)
            return false;
        return true;
    }

    /* ---------------- helpers ---------------- */

    public static void message(LivingEntity entity, Component text) {
        // Shown on the action bar; non-players get nothing.
        if (entity instanceof Player p) p.displayClientMessage(text, true);
    }
}
