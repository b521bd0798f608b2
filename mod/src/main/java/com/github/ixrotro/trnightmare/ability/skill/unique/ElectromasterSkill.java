package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RailgunLevel5Skill;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterBurst;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterSandSword;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Electromaster unique skill. The {@link Upgrade} enum is pure data (node paths +
 * {@code ElectromasterUpgrades} bitmask); the combat lives in the submodule helpers:
 * {@link ElectromasterCombat} (Railgun + Lightning Spear), {@link ElectromasterSandSword}
 * (Iron Sand Sword) and {@link ElectromasterBurst} (Electromagnetic Burst).
 *
 * <p>Four modes: Railgun, Iron Sand Sword, Lightning Spear and Electromagnetic Burst.</p>
 */
public class ElectromasterSkill extends Skill {

    /**
     * MODES must match this count, or the wrap in nextMode breaks.
     */
    public static final int MODE_RAILGUN = 0;
    public static final int MODE_SAND_SWORD = 1;
    public static final int MODE_SPEAR = 2;
    public static final int MODE_BURST = 3;
    private static final int MODES = 4;

    public static final ResourceLocation TREE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "electromaster");

    /** One entry per upgrade node. {@link #node()} is the path in {@link #TREE}. */
    public enum Upgrade {
        /**
         * Bits come from ordinal(), so reordering or inserting constants changes the synced mask.
         * Add new upgrades at the end; an int holds at most 32.
         */
        COIN_TOSS("coin_toss"),
        RAPID_FIRE("rapid_fire"),
        TEN_BILLION_VOLTS("ten_billion_volts"),
        GRAND_SAW("grand_saw"),
        LODESTONE_RIDER("lodestone_rider"),
        BLACKOUT("blackout"),
        LEVEL_FIVE("level_5");

        private final String node;

        Upgrade(String node) {
            this.node = node;
        }

        public String node() {
            return node;
        }

        private int bit() {
            // For example BLACKOUT, ordinal 5, gives 1 << 5 = 32.
            return 1 << ordinal();
        }
    }

    /** Bitmask of owned {@link Upgrade}s, synced to the client. */
    private static final String TAG_UPGRADES = "ElectromasterUpgrades";

    public ElectromasterSkill() {
        super(SkillType.UNIQUE);
    }

    // region accessors

    /** True if {@code entity} owns {@code upgrade}. Logical side-aware; {@code instance} only serves the client. */
    public static boolean has(LivingEntity entity, ManasSkillInstance instance, Upgrade upgrade) {
        // Non-players never own upgrades.
        if (!(entity instanceof Player player)) return false;
        // The client reads the mask that onTick mirrors into the tag. It reflects the server only
        // as of the last sync.
        if (entity.level().isClientSide()) {
            return (instance.getOrCreateTag().getInt(TAG_UPGRADES) & upgrade.bit()) != 0;
        }
        // The server queries the progression service directly.
        return RacialProgressionService.owns(player, TREE, upgrade.node());
    }

    /** The entity's Electromaster instance, or {@code null} when absent or not interactable. */
    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity) {
        // Returns null both when the skill is missing and when it cannot be interacted with, so
        // callers must handle null.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.ELECTROMASTER.get()).orElse(null);
        return instance != null && instance.canInteractSkill(entity) ? instance : null;
    }

    /** The iron-sand field is just the on/off toggle state. */
    public static boolean fieldOn(ManasSkillInstance instance) {
        return instance.isToggled();
    }

    /** Levitation: requires the toggle on AND mastery reached. */
    public static boolean levitationOn(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle alone turns on the field; levitation also needs mastery.
        return instance.isToggled() && instance.isMastered(entity);
    }

    /** Mirrors the owned upgrades into the instance tag so the client side of has() can read them. */
    public static void syncUpgrades(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (entity instanceof Player player) {
            // The mask is rebuilt from zero every server tick, so an upgrade that is no longer
            // owned loses its bit.
            int mask = 0;
            for (Upgrade upgrade : Upgrade.values()) {
                if (RacialProgressionService.owns(player, TREE, upgrade.node())) mask |= upgrade.bit();
            }
            // Writes and marks dirty only on a change, so the tag does not sync every tick.
            if (tag.getInt(TAG_UPGRADES) != mask) {
                tag.putInt(TAG_UPGRADES, mask);
                instance.markDirty();
            }
        }
    }

    /** True if the instance is the evolved (ultimate) Railgun Level 5 rather than Electromaster itself. */
    public static boolean isUltimate(ManasSkillInstance instance) {
        return instance.getSkill() instanceof RailgunLevel5Skill;
    }

    // endregion
    // region shared damage classification

    /**
     * True for elemental lightning, direct lightning, Black Lightning, Thunder Breath, or anything
     * tagged {@code is_lightning}.
     */
    public static boolean isLightning(net.minecraft.world.damagesource.DamageSource source) {
        return source.is(io.github.manasmods.tensura.damage.TensuraDamageTypes.LIGHTNING_ELEMENTAL)
                || source.is(io.github.manasmods.tensura.damage.TensuraDamageTypes.LIGHTNING)
                || source.is(io.github.manasmods.tensura.damage.TensuraDamageTypes.BLACK_LIGHTNING)
                || source.is(io.github.manasmods.tensura.damage.TensuraDamageTypes.THUNDER_BREATH)
                || source.is(net.minecraft.tags.DamageTypeTags.IS_LIGHTNING);
    }

    // endregion
    // region ManasSkill overrides

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/electromaster.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ElectromasterConfig.get().magiculeAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backwards) {
        // floorMod wraps backwards from 0 to 3.
        return Math.floorMod(currentMode + (backwards ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_RAILGUN -> "electromaster.railgun";
            case MODE_SAND_SWORD -> "electromaster.iron_sand_sword";
            case MODE_SPEAR -> "electromaster.lightning_spear";
            case MODE_BURST -> "electromaster.electromagnetic_burst";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    // endregion
    // region toggle + per-tick passives

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle is allowed whenever mastery is non-negative.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        syncUpgrades(instance, entity);
        // These stale-state checks run every server tick, whatever the mode and whether or not a
        // hold is active.
        ElectromasterCombat.checkStaleVolley(instance, entity);
        ElectromasterSandSword.checkStale(instance, entity);
        ElectromasterBurst.checkStaleCharge(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Ends all three sessions when the skill is forgotten.
        if (!entity.level().isClientSide()) {
            ElectromasterCombat.endVolley(instance, entity);
            ElectromasterSandSword.end(instance, entity, false);
            ElectromasterBurst.endCharge(instance, entity);
        }
    }

    // endregion
    // region mode keybinds

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_RAILGUN -> ElectromasterCombat.railgunPress(this, instance, entity);
            case MODE_SPEAR -> ElectromasterCombat.spear(this, instance, entity);
            default -> { /* iron sand + burst open their charge holds via onHeld */ }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Spear has no hold, so returning false ends it at once. Railgun acts on both press and
        // hold.
        if (mode != MODE_RAILGUN && mode != MODE_SAND_SWORD && mode != MODE_BURST) return false;
        // The client keeps the hold alive; the helpers decide on the server.
        if (entity.level().isClientSide()) return true;
        return switch (mode) {
            case MODE_RAILGUN -> ElectromasterCombat.railgunHeld(this, instance, entity, heldTicks);
            case MODE_SAND_SWORD -> ElectromasterSandSword.held(this, instance, entity, heldTicks);
            default -> ElectromasterBurst.chargeTick(instance, entity, heldTicks);
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Release mirrors onHeld's routing; Spear has nothing to end.
        switch (mode) {
            case MODE_RAILGUN -> ElectromasterCombat.endVolley(instance, entity);
            case MODE_SAND_SWORD -> ElectromasterSandSword.end(instance, entity, true);
            case MODE_BURST -> ElectromasterBurst.release(this, instance, entity, heldTicks);
            default -> { }
        }
    }

    // endregion
    // region damage reactions

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        return electroBodyBlocks(instance, entity, source, amount);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        electroBodyReduce(entity, source, damage);
        return true;
    }

    /** Electro-Body: returns false when a lightning hit is cancelled (Level 5 or mastery), healing with Level 5. */
    public static boolean electroBodyBlocks(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Client-side calls and non-lightning damage pass through.
        if (entity.level().isClientSide() || !isLightning(source)) return true;
        boolean level5 = has(entity, instance, Upgrade.LEVEL_FIVE);
        // With neither Level 5 nor mastery, the hit is taken normally.
        if (!level5 && !instance.isMastered(entity)) return true;
        // Heals the damage times electroBodyHealShare, with a negative share clamped to 0. For
        // example, 10 damage with a share of 0.5 heals 5.
        if (level5 && amount > 0.0F) {
            entity.heal((float) (amount * Math.max(0.0, ElectromasterConfig.get().electroBodyHealShare)));
        }
        // A lightning hit is cancelled with Level 5 or mastery, whether or not it healed.
        return false;
    }

    /** Electro-Body: scales lightning damage taken by electroBodyDamageTaken. */
    public static void electroBodyReduce(LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        if (!entity.level().isClientSide() && isLightning(source)) {
            // Null is checked before scaling. For example, 8 damage with electroBodyDamageTaken
            // 0.25 becomes 2, and a negative factor clamps to 0.
            Float value = damage.get();
            if (value != null) damage.set((float) (value * Math.max(0.0, ElectromasterConfig.get().electroBodyDamageTaken)));
        }
    }

    // endregion

    public static void message(LivingEntity entity, Component text) {
        // Shown on the action bar. Non-players get nothing.
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }
}
