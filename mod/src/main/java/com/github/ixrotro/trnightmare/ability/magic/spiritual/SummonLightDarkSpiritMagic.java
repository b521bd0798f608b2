/*
 * Summons a contracted Light or Dark spirit through the inherited elemental summoning flow, with
 * mode 1 meaning Darkness and any other mode meaning Light. The spirit level given to the
 * constructor decides between greater and medium spirits, and it sets the icon, cost, upkeep and
 * cooldown. contracted reads the caster's stored spirit level for the mode's element. Its result
 * gates both mode cycling and summoning. Cast times, costs and durations are read from the config
 * on each call rather than kept in fields.
 */
package com.github.ixrotro.trnightmare.ability.magic.spiritual;

import com.github.ixrotro.trnightmare.config.mob.LightDarkSpiritConfig;
import com.github.ixrotro.trnightmare.registry.entity.LightDarkSpiritRegistration;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.magic.summon.SummonElementalMagic;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Summons a contracted Light/Dark Spirit. One ability, two Modes (Light first, Dark second).
 * Greater requires the element's spirit level 3, Medium level 2.
 *
 * Reuses {@link SummonElementalMagic}'s summoning pipeline for the Light/Dark spirit entity types.
 */
public class SummonLightDarkSpiritMagic extends SummonElementalMagic {

    /** Mode 0 = Light, Mode 1 = Dark. */
    private static final int MODE_LIGHT = 0;
    private static final int MODE_DARK = 1;

    /**
     * True only for GREATER. Every other summon level takes the medium branch throughout and needs
     * spirit level 2.
     */
    private final boolean greater;

    public SummonLightDarkSpiritMagic(SpiritualMagic.SpiritLevel summonLevel) {
        super(summonLevel);
        this.greater = summonLevel == SpiritualMagic.SpiritLevel.GREATER;
    }

    /**
     * Looked up on every call, so nothing from the config is stored on the instance.
     */
    private static LightDarkSpiritConfig cfg() {
        return LightDarkSpiritConfig.get();
    }

    /**
     * Any mode value other than MODE_DARK maps to Light, so out-of-range modes fall back to the
     * Light element.
     */
    private static Element element(int mode) {
        return mode == MODE_DARK ? Element.DARKNESS : Element.LIGHT;
    }

    /** Whether the given element's spirit has been contracted at the required tier. */
    private boolean contracted(LivingEntity entity, int mode) {
        // Example: a greater summon whose caster has a Light spirit level of 2 gets 2 >= 3, which
        // is false, so Light counts as not contracted.
        int need = greater ? 3 : 2;
        return TensuraStorages.getSpiritFrom(entity).getSpiritLevelId(element(mode)) >= need;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensura", "textures/magic/summoning/"
                + (this.greater ? "summon_greater_elemental" : "summon_medium_elemental") + ".png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean isShiftKeyDown) {
        // Flips between the two modes, ignoring the shift key. If the other element is not
        // contracted, the current mode is returned unchanged. For example, a medium caster with a
        // Dark level of 1 stays on Light.
        int next = mode == MODE_LIGHT ? MODE_DARK : MODE_LIGHT;
        return contracted(entity, next) ? next : mode;
    }

    @Override
    public boolean onAbilityEquipped(Player player, Changeable<ManasSkillInstance> instance,
            Changeable<Integer> cost, Changeable<Integer> chargeUpTicks, Changeable<Integer> maxTicks) {
        // Equipping always succeeds here. The contract is checked later, when the mode changes and
        // when summoning.
        return true;
    }

    /** A mode whose element is not contracted at the required tier cannot summon. */
    @Override
    public boolean isSummoningDisabled(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The contract check comes first, so when it fails the inherited checks are never
        // evaluated.
        return !contracted(entity, mode) || super.isSummoningDisabled(instance, entity, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(mode == MODE_DARK
                ? "trnightmare.skill.mode.summon_light_dark.dark"
                : "trnightmare.skill.mode.summon_light_dark.light");
    }

    @Override
    public EntityType<? extends TamableAnimal> getSummonedType(ManasSkillInstance instance,
            LivingEntity entity, int mode) {
        // Passing true for the Dark mode asks the registration for the dark variant of the current
        // tier.
        return this.greater
                ? LightDarkSpiritRegistration.greater(mode == MODE_DARK)
                : LightDarkSpiritRegistration.medium(mode == MODE_DARK);
    }

    // ---- costs / cooldown from the config ---------------------------------------------------

    @Override
    public int getDefaultCastTime() {
        return cfg().summonCastTime;
    }

    @Override
    public int getMasteryCastTime() {
        return cfg().summonCastTimeMastered;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        // The mode is ignored, so Light and Dark cost the same within a tier.
        return this.greater ? cfg().summonGreaterCost : cfg().summonMediumCost;
    }

    @Override
    public Pair<Double, Double> getSummonedCostPerSecond() {
        // The first value is always zero; only the second value changes with the tier.
        return Pair.of(0.0D, this.greater ? cfg().summonGreaterUpkeep : cfg().summonMediumUpkeep);
    }

    @Override
    public int getSuccessCooldown(ManasSkillInstance skill, LivingEntity entity) {
        return this.greater ? cfg().summonGreaterCooldown : cfg().summonMediumCooldown;
    }

    @Override
    protected int getSpiritDuration() {
        return cfg().summonDuration;
    }

    // ---- summoning presentation: element-coloured --------------------------------------------

    /** The magic circle shown while summoning, per element. */
    @Override
    protected io.github.manasmods.tensura.entity.variant.MagicCircleVariant
            getSummoningCircle(ManasSkillInstance instance, int mode) {
        // The circle, particle and sound choices below all follow the same rule: mode 1 selects
        // Dark visuals and any other mode selects Light.
        return mode == MODE_DARK
                ? io.github.manasmods.tensura.entity.variant.MagicCircleVariant.DARK
                : io.github.manasmods.tensura.entity.variant.MagicCircleVariant.LIGHT;
    }

    @Override
    public net.minecraft.core.particles.ParticleOptions getSummoningParticle(
            ManasSkillInstance instance, int mode) {
        // Dark uses squid ink, Light the bright END_ROD particle.
        return mode == MODE_DARK ? net.minecraft.core.particles.ParticleTypes.SQUID_INK
                : net.minecraft.core.particles.ParticleTypes.END_ROD;
    }

    @Override
    public net.minecraft.sounds.SoundEvent getSummoningSound(ManasSkillInstance instance, int mode) {
        // Light / Dark cast sounds (tensura).
        return (mode == MODE_DARK
                ? io.github.manasmods.tensura.registry.sound.TensuraSoundEvents.CAST_DARK
                : io.github.manasmods.tensura.registry.sound.TensuraSoundEvents.CAST_LIGHT).get();
    }
}
