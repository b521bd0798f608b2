/*
 * Defines an ultimate skill with seven modes that players unlock by evolving from the Scavenger
 * unique skill, and only while config and gamerules allow it. Per-instance state lives in the
 * skill instance's tag: the Evil Eater range under "range" and the stored items under
 * "SpatialStorage". onLearnSkill seeds the range and liquid reserves, then moves Scavenger's items
 * into this skill's storage. onHeld and onPressed route each mode to Scavenger logic, to the
 * predation mist or to AziCombat helpers. Work that changes the world runs only on the server.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.ScavengerSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as its own spatial storage through ISpatialStorage, so the Horde mode opens a container
 * backed by this instance's tag.
 */
public class AziDahakaSkill extends UltimateSkill implements ISpatialStorage {

    /**
     * Mode ids must stay contiguous from 0 to 6, because nextMode wraps between 0 and getModes() -
     * 1.
     */
    public static final int MODE_EVIL_EATER = 0;
    public static final int MODE_HORDE = 1;
    public static final int MODE_DEVOUR = 2;
    public static final int MODE_ABSORB = 3;
    public static final int MODE_DUPLICATE = 4;
    public static final int MODE_INFINITE_EATER = 5;
    public static final int MODE_BEASTS = 6;

    /**
     * The storage has 66 pages of 27 slots, which is 1782 slots, and each slot can hold up to 666
     * items.
     */
    private static final int HORDE_PAGES = 66;
    private static final int HORDE_STACK = 666;
    /**
     * Water and lava reserves are set to this value on learning, but only when they are zero or
     * negative.
     */
    private static final double LIQUID_CAPACITY = 10000.0;
    /**
     * Tag key for the Evil Eater mist radius. Wherever it is read and missing, 10.0 is used.
     */
    private static final String TAG_RANGE = "range";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/azi_dahaka.png");

    public AziDahakaSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Looks the config up on every call, so callers always see the currently loaded values.
     */
    public static NightmareUltSkillConfig.AziDahaka cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).AziDahaka;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /**
     * Config and the gamerule can block learning outright. Past those checks, an instance with
     * negative mastery may always be learned; otherwise learning needs the entity to hold no other
     * ultimate.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!cfg().enableUltimateEvolution
                || !entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return false;
        return instance.getMastery() < 0 || !UltimateSkillHelper.hasOtherUltimate(entity, UltimateSkills.AZI_DAHAKA.getId());
    }

    /**
     * The gates run in order before any evolution attempt, and the presence check stops the
     * evolution from firing again once the skill is owned.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION))
            return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return false;
        if (!cfg().enableUltimateEvolution)
            return false;
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent())
            return false;

        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.AZI_DAHAKA.get(),
                EvolutionConditions.SCAVENGER_TO_AZI_DAHAKA,
                Component.translatable("trnightmare.evolution.azi_dahaka").withStyle(ChatFormatting.DARK_RED),
                UniqueSkills.SCAVENGER.get()
        );
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        CompoundTag tag = instance.getOrCreateTag();
        // A range that is already stored survives relearning; only a missing key gets the default.
        if (!tag.contains(TAG_RANGE))
            tag.putDouble(TAG_RANGE, 10.0);
        instance.markDirty();

        // The tag default above is applied on both sides. Reserves and item migration are handled
        // on the server only.
        if (entity.level().isClientSide())
            return;

        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        if (ability.getWaterPoint() <= 0)
            ability.setWaterPoint(LIQUID_CAPACITY);
        if (ability.getLavaPoint() <= 0)
            ability.setLavaPoint(LIQUID_CAPACITY);
        ability.markDirty();

        // Move Scavenger's stored items into this skill's spatial storage.
        SkillAPI.getSkillsFrom(entity)
                .getSkill(UniqueSkills.SCAVENGER.get())
                .ifPresent(old -> {
                    ManasSkill skill = old.getSkill();
                    // The instanceof check keeps the migration from running if the registered
                    // Scavenger skill is some other class.
                    if (skill instanceof ScavengerSkill scavenger) {
                        scavenger.moveItemsToSpatialStorage(old, instance, entity, false);
                    }
                });
    }

    /**
     * Only instances with non-negative mastery can be toggled.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 7;
    }

    /**
     * With 7 modes, max is 6. Going forward from 6 gives 0, and going in reverse from 0 gives 6;
     * every other mode steps by one.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = this.getModes(instance) - 1;
        return reverse
                ? (mode == 0 ? max : mode - 1)
                : (mode >= max ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_EVIL_EATER -> "azi_dahaka.evil_eater";
            case MODE_HORDE -> "azi_dahaka.horde";
            case MODE_DEVOUR -> "azi_dahaka.devour";
            case MODE_ABSORB -> "azi_dahaka.power_absorption";
            case MODE_DUPLICATE -> "azi_dahaka.duplication";
            case MODE_INFINITE_EATER -> "azi_dahaka.infinite_eater";
            case MODE_BEASTS -> "azi_dahaka.beast_production";
            // Unknown mode numbers fall back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode." + this.getModeId(instance, mode));
    }

    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only Infinite Eater and Beast Production go through learnMode, in onPressed and onHeld
        // respectively.
        return List.of(MODE_INFINITE_EATER, MODE_BEASTS);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == MODE_EVIL_EATER;
    }

    /**
     * The new range is clamped between 3 and a maximum of 10, or 15 once mastered. For example,
     * from 9 with a delta of 3 it becomes 10 while unmastered and 12 once mastered. From 4 with a
     * delta of -2 it becomes 3.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode != MODE_EVIL_EATER)
            return;

        CompoundTag tag = instance.getOrCreateTag();
        double range = tag.contains(TAG_RANGE) ? tag.getDouble(TAG_RANGE) : 10.0;
        double max = instance.isMastered(entity) ? 15.0 : 10.0;
        range = Math.max(3.0, Math.min(max, range + delta));
        tag.putDouble(TAG_RANGE, range);
        instance.markDirty();

        if (entity instanceof Player player)
            player.displayClientMessage(
                    Component.translatable("tensura.skill.range", range).withStyle(ChatFormatting.DARK_AQUA), true);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode == MODE_BEASTS) {
            if (entity.level().isClientSide())
                return true;
            // Beast production requires mastery; the first held tick may be spent learning the mode.
            if (!instance.isMastered(entity)) {
                AziCombat.message(entity, "trnightmare.skill.azi_dahaka.beasts_need_mastery");
                return false;
            }
            // Learning is tried only on the first held tick. Later ticks go straight to beastHeld.
            if (heldTicks == 0 && this.learnMode(instance, entity, mode))
                return false;
            return AziCombat.beastHeld(this, instance, entity, heldTicks);
        }

        if (mode != MODE_EVIL_EATER)
            return false;

        // One mastery point is awarded at each whole 60-tick mark (60, 120, …) but not at tick 0.
        // This comes before the energy check, so it is granted even on a tick when energy has run
        // out.
        if (heldTicks > 0 && heldTicks % 60 == 0)
            instance.addMasteryPoint(entity);

        if (EnergyHelper.isOutOfEnergy(entity, instance, mode))
            return false;

        CompoundTag tag = instance.getOrCreateTag();
        double range = tag.contains(TAG_RANGE) ? tag.getDouble(TAG_RANGE) : 10.0;
        // Aura cost comes first and magicule cost second; the mist spawner receives both.
        Pair<Double, Double> cost = Pair.of(this.getAuraCost(entity, instance, mode),
                this.getMagiculeCost(entity, instance, mode));

        // A mist is requested on every held tick, using the stored range cast to float as its size
        // argument.
        PredatorMistProjectile mist = PredatorMistProjectile.spawnPredationMist(
                MiscEntityTypes.GLUTTONY_MIST.get(), entity, instance, mode, 50F, cost, (float) range, 1, true);

        // If no mist was returned, the aim update and pulse are skipped, but the sound still plays
        // and the hold continues.
        if (mist != null && !entity.level().isClientSide()) {
            mist.updateAngle(entity);
            // Pulse once per second while held.
            if (entity.tickCount % 20 == 0)
                AziCombat.evilEaterPulse(instance, entity, range);
        }

        // Pitch is randomised between 0.8 and 1.2 on each tick.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.PREDATION.get(), TensuraSkill.ABILITY_SOUND, 1.0F,
                0.8F + entity.getRandom().nextFloat() * 0.4F);
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All pressed modes act on the server only. Evil Eater, Beast Production and any unknown
        // mode do nothing here.
        if (entity.level().isClientSide())
            return;

        switch (mode) {
            case MODE_HORDE -> this.openSpatialStorage(entity, instance);
            case MODE_DEVOUR -> {
                // Scavenger's logic runs against this skill's instance, and only for players.
                if (entity instanceof Player player && !instance.onCoolDown(MODE_DEVOUR)
                        && UniqueSkills.SCAVENGER.get() instanceof ScavengerSkill scavenger) {
                    scavenger.devourHeldItem(instance, player);
                }
            }
            case MODE_ABSORB -> AziCombat.powerAbsorption(instance, entity);
            case MODE_DUPLICATE -> AziCombat.duplicate(instance, entity);
            case MODE_INFINITE_EATER -> {
                // The cooldown is checked first. If learnMode returns true on this press, the
                // eater ability is not run.
                if (!instance.onCoolDown(mode) && !this.learnMode(instance, entity, mode))
                    AziCombat.infiniteEater(this, instance, entity);
            }
            default -> { }
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        // Domination state does not survive the owner's death.
        AziCombat.resetOrganicDomination(instance, owner);
        // Returning true after clearing the domination state.
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The parent's forget logic runs before the domination state is cleared.
        AziCombat.resetOrganicDomination(instance, entity);
    }

    @Override
    public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // A new container is built on every call from the "SpatialStorage" list of compound tags
        // (NBT type 10). Edits made to the returned container are not written back to the tag by
        // this method.
        SpatialStorageContainer container = new SpatialStorageContainer(HORDE_PAGES * 27, HORDE_STACK);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }
}
