/*
 * Declares per-entity soul data that serializes to a CompoundTag. It holds a soul count, a
 * nullable primary SoulType and a SoulTrait, plus a Charybdis kill count, an elemental-bolster
 * flag, bonus type and trait lists, and ultimate slots and skill ids. Static helpers fetch the
 * data through SoulCapabilityProvider and answer common checks on it, so a caller holding only a
 * LivingEntity need not look it up first.
 */
package com.github.ixrotro.trnightmare.capability;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.jetbrains.annotations.Nullable;

public interface ISoulData extends INBTSerializable<CompoundTag> {
    /**
     * A shared id string; none of the static helpers in this interface read it.
     */
    String SPACETIME_MANIPULATION_ID = "trnightmare:spacetime_manipulation";

    /**
     * Delegates straight to SoulCapabilityProvider rather than going through get(entity).
     */
    static int getSoulCount(LivingEntity entity) {
        return SoulCapabilityProvider.getSoulCount(entity);
    }

    static ISoulData get(LivingEntity entity) {
        return SoulCapabilityProvider.get(entity);
    }

    /**
     * May return null, since getSoulType is declared nullable.
     */
    static SoulType getSoulType(LivingEntity entity) {
        return get(entity).getSoulType();
    }

    /**
     * True when either the primary type or the trait is TIME, for example type FIRE with trait
     * TIME; hasTimeSoulTrait below checks the trait alone.
     */
    static boolean isTimeSoul(LivingEntity entity) {
        ISoulData data = get(entity);
        return data.getSoulType() == SoulType.TIME || data.getSoulTrait() == SoulTrait.TIME;
    }

    static boolean hasTimeSoulTrait(LivingEntity entity) {
        return get(entity).getSoulTrait() == SoulTrait.TIME;
    }

    void setSoulCount(int count);

    void addSouls(int amount);

    void removeSouls(int amount);

    void writeNBT(HolderLookup.Provider registries, CompoundTag tag);

    int getSoulCount();

    @Nullable SoulType readSoulTypeNbt(Tag tag);

    @Nullable SoulType readSoulTypeNbt(CompoundTag tag);

    @Nullable SoulTrait readSoulTraitNbt(Tag tag);

    @Nullable SoulTrait readSoulTraitNbt(CompoundTag tag);

    @Nullable SoulType getSoulType();

    void setSoulType(@Nullable SoulType type);

    SoulTrait getSoulTrait();

    void setSoulTrait(SoulTrait trait);

    SoulType rollSoulType(RandomSource random);

    /**
     * The two-argument overload leaves the allowModifiers choice to the implementation.
     */
    SoulTrait rollSoulTrait(boolean isHighEvolution, RandomSource random);

    SoulTrait rollSoulTrait(boolean isHighEvolution, RandomSource random, boolean allowModifiers);

    void applyTypeGrants(Player player);

    // Charybdis kill count.
    int getCharybdisKills();
    void addCharybdisKill();

    // Whether elemental souls are bolstered.
    boolean isElementalSoulBolstered();
    void setElementalSoulBolstered(boolean bolstered);

    // Bonus soul types and traits.
    List<SoulType> getBonusSoulTypes();
    List<SoulTrait> getBonusSoulTraits();
    void addBonusSoulType(SoulType type);
    void addBonusSoulTrait(SoulTrait trait);
    /**
     * Each pop returns null when its list is empty.
     */
    @Nullable SoulType popBonusSoulType();
    @Nullable SoulTrait popBonusSoulTrait();
    void clearBonusSouls();
    boolean hasBonusSouls();

    // Ultimate slots and ultimate skills.
    int getUltimateSlots();
    void setUltimateSlots(int slots);
    List<ResourceLocation> getUltimateSkills();
    void addUltimateSkill(ResourceLocation skillId);
    @Nullable ResourceLocation popUltimateSkill();
    boolean hasUltimateSkills();
}
