/*
 * Implements a two-stage holy spell that hinges on the instance's boolean tag "Chanted". onHeld
 * draws magic circles and earns mastery while the key is held, and onRelease sets Chanted after a
 * full cast with enough energy. onPressed then spawns two holy beams and clears the flag, but only
 * when Chanted is set and a sharp-weapon item is in either hand. While Chanted is set, onHeld
 * refuses to run, so a charge must be spent by onPressed before the skill can be charged again.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareHolyMagicConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Melt Strike: a full cast charges the skill; pressing it afterwards while
 * holding a sharp weapon releases holy beams and clears the charge.
 */
public class MeltStrikeMagic extends HolyMagic {
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/magic/holy/melt_strike.png");
    public static final NightmareHolyMagicConfig.MeltStrike CONFIG =
            ConfigRegistry.getConfig(NightmareHolyMagicConfig.class).MeltStrike;

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public int getDefaultCastTime() {
        return CONFIG.castTime * 20;
    }

    @Override
    public int getMaxMastery() {
        // Maximum mastery comes from the Aspectual Magic masteryGreat setting of the shared magic
        // config rather than from this spell's own config.
        return MAGIC_CONFIG.AspectualMagic.masteryGreat;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return CONFIG.magiculeCost;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return CONFIG.spiritronCost;
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, Player entity, int heldTicks, int mode, int castTime) {
        super.applyCastingVisual(instance, entity, heldTicks, mode, castTime);
        MagicCircle.castMagicCircle(1.0F, 25, MagicCircleVariant.HOLY, entity, instance.getOrCreateTag(),
                1.0F, 20.0F, new Vec3(0.0, 0.0, 0.0), instance, mode,
                Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // An already charged skill cannot be held again until onPressed spends the charge.
        if (instance.getOrCreateTag().getBoolean("Chanted")) {
            return false;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // The blocking check is made only on the first held tick, so later ticks of the same hold
        // are not re-checked.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) {
            return false;
        }

        int castTime = this.getCastingTime(instance, entity);
        // After the cast completes, one mastery point is added every masteryHoldTick ticks; with
        // masteryHoldTick 20 and castTime 40, points land at ticks 60, 80 and so on, not at 40,
        // because the test is strictly greater.
        if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > castTime) {
            instance.addMasteryPoint(entity);
        }

        // The y offset is three quarters of body height minus eye height; for a standard player,
        // 1.8 tall with eyes at 1.62, that is 1.35 − 1.62 = −0.27.
        Vec3 circleVec3 = new Vec3(0.0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.HOLY, entity, instance.getOrCreateTag(),
                0.5F, circleVec3, instance, mode,
                Pair.of(0.0,
                        this.getMagiculeCost(entity, instance, mode)));

        // The casting visual is drawn only until the cast time is reached, while the circle above
        // keeps being cast on every held tick.
        if (heldTicks < castTime) {
            this.applyCastingVisual(instance, entity, heldTicks, mode);
        }

        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < this.getCastingTime(instance, entity)) {
            return;
        }

        // The spiritron check is skipped when the energy check already reports the caster out of
        // energy, since || short-circuits.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0) ||
                SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) {
            return;
        }
        instance.getOrCreateTag().putBoolean("Chanted", true);
        if (entity instanceof Player player) {
            // The second argument true shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("trnightmare.melt_strike.charged")
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Either hand qualifies, and without the Chanted flag from a completed release, pressing
        // does nothing.
        if ((entity.getMainHandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE)
                || entity.getOffhandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE))
                && instance.getOrCreateTag().getBoolean("Chanted")) {
            // Each cost pair is half the aura cost and half the magicule cost for mode 0, so a
            // magicule cost of 200 gives 100, and the same pair fills both cost slots of each
            // beam.
            Pair<Double, Double> cost = Pair.of(this.getAuraCost(entity, instance, 0) / 2.0,
                    this.getMagiculeCost(entity, instance, 0) / 2.0);
            BeamProjectile.spawnLastingBeam((EntityType) NightmareEntityTypes.MELT_STRIKE.get(),
                    CONFIG.holyDamage, 0.5F, CONFIG.range, entity, instance,
                    0, cost, cost, this.getDefaultCastTime());
            BeamProjectile.spawnLastingBeam((EntityType) NightmareEntityTypes.MELT_STRIKE.get(),
                    CONFIG.holyDamage, 0.5F, CONFIG.range, entity, instance,
                    0, cost, cost, this.getDefaultCastTime());
            this.addMasteryPoint(instance, entity);
            // Clearing the flag ends the charge, so onHeld accepts a new cast afterwards.
            instance.getOrCreateTag().putBoolean("Chanted", false);
        }
    }
}
