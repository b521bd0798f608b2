/*
 * Defines an intrinsic skill that grants the Strengthen effect, either as a burst on key press or
 * continuously while toggled. Toggling requires mastery, and onToggleOn runs one tick at once.
 * Each tick reapplies Strengthen until energy runs out, and onToggleOff strips Strengthen only up
 * to a configured amplifier. Costs, thresholds, durations and amplifiers come from cfg(), which
 * reads the Demonic Power block on every call.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DemonicPowerSkill extends Skill {

    /** Used when the config or its Demonic Power section is missing. */
    private static final NightmareIntrinsicSkillConfig.DemonicPower FALLBACK =
            new NightmareIntrinsicSkillConfig.DemonicPower();

    public DemonicPowerSkill() {
        super(SkillType.INTRINSIC);
    }

    /** Demonic Power tuning (EP costs, magicule cost, Strengthen durations/amplifiers). */
    private static NightmareIntrinsicSkillConfig.DemonicPower cfg() {
        var root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        // A missing root or section falls back to the shared default block.
        return (root != null && root.DemonicPower != null) ? root.DemonicPower : FALLBACK;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/assaultmode.png");
    }

    //* Obtaining & Upgrading *//

    public double learningCost() {
        return cfg().epAcquirement;
    }

    public boolean meetEPRequirement(Player entity, double newEP) {
        // The comparison is strict, so EP equal to the threshold does not qualify.
        return newEP > cfg().meetEpThreshold;
    }

    //* Usage Conditions *//

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // The cost is a flat configured value; the entity and instance are not consulted.
        return cfg().magiculeCost;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity);
    }

    //* Mechanics *//

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The energy check runs with zero extra cost; on failure, players get a dark red message
        // and the skill switches off.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_RED)), false);
            }
            instance.setToggled(false);
        } else {
            // Strengthen is reapplied every tick with the tick duration and amplifier; with all
            // three flags false it is not ambient and shows no particles or icon.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), cfg().strengthenTickDuration, cfg().strengthenTickAmplifier, false, false, false));
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Holder<MobEffect> strengthen = TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN);
        // A press is ignored while Strengthen is active unless the toggle is on, so the burst
        // cannot be restarted before it ends. While toggled, a press still applies the press
        // values.
        if (entity.hasEffect(strengthen) && !instance.isToggled()) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) return;

        // Add passive mastery point
        this.addMasteryPoint(instance, entity);

        // Instant effect on press
        boolean mastered = this.isMastered(instance, entity);
        // Mastery at the moment of the press, checked after the point above is added, picks the
        // normal or mastered duration and amplifier; this effect shows its icon.
        entity.addEffect(new MobEffectInstance(strengthen,
                mastered ? cfg().pressDurationMastered : cfg().pressDurationNormal,
                mastered ? cfg().pressAmplifierMastered : cfg().pressAmplifierNormal,
                false, false, true));

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5f, 0.5f);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Calling onTick here applies Strengthen without waiting for the next tick, and switches
        // the skill straight back off if energy has already run out.
        this.onTick(instance, entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5f, 0.5f);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        Holder<MobEffect> strengthen = TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN);
        MobEffectInstance effect = entity.getEffect(strengthen);
        // Only Strengthen at or below the configured amplifier is removed; a stronger instance
        // stays until it expires.
        if (effect != null && effect.getAmplifier() <= cfg().toggleOffStripMaxAmplifier) entity.removeEffect(strengthen);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5f, 0.5f);
    }
}
