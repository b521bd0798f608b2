/*
 * Charges and then launches a tornado for an aspectual spell. While the key is held, onHeld shows
 * the casting visual and plays a rising whoosh until the cast time is reached. onRelease fires
 * only if the hold lasted at least that long. It then gives the striker's pulse to
 * SlayerTornadoes.launch as the hit callback, together with the current TornadoArt and school, and
 * sets the cooldown and a mastery point.
 */
package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerTornadoes;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A charged tornado in one mode: hold to charge, release to launch it. Per-art tuning lives in
 * {@link com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig}.
 */
public class DragonTornadoMagic extends AspectualMagic {

    private final String id;
    private final String folder;
    private final ResourceKey<DamageType> damage;
    private final int school;
    /**
     * Selects this art's TornadoArt from the config. The selector is applied again on every art()
     * call, so config edits take effect at the next use.
     */
    private final java.util.function.Function<NightmareSlayerArtsMagicConfig, NightmareSlayerArtsMagicConfig.TornadoArt> art;

    public DragonTornadoMagic(String id, AspectualType aspect, String folder,
                              ResourceKey<DamageType> damage, int school,
                              java.util.function.Function<NightmareSlayerArtsMagicConfig, NightmareSlayerArtsMagicConfig.TornadoArt> art) {
        super(aspect);
        this.id = id;
        this.folder = folder;
        this.damage = damage;
        this.school = school;
        this.art = art;
    }

    private NightmareSlayerArtsMagicConfig.TornadoArt art() {
        return art.apply(NightmareSlayerArtsMagicConfig.get());
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/" + folder + "/" + id + ".png");
    }

    public int getDefaultCastTime() {
        // A negative configured cast time is treated as 0.
        return Math.max(0, art().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity user, ManasSkillInstance instance, int mode) {
        return art().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int mode) {
        if (livingEntity.level() instanceof ServerLevel serverLevel) {
            // On the server, returning false while on cooldown without a bypass ends the hold.
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(livingEntity, mode)) return false;
            int cast = getCastingTime(instance, livingEntity);
            // Visuals and sound appear only in the charge window, heldTicks up to and including
            // cast. Past that, the hold goes on with no feedback.
            if (cast > 0 && heldTicks <= cast) {
                applyCastingVisual(instance, livingEntity, heldTicks, mode);
                // Every 8 ticks the pitch is 1 + heldTicks / (2 x cast), e.g. with cast 40 it is
                // 1.1 at tick 8 and 1.5 at tick 40. The max keeps the divisor at 1 or above.
                if (heldTicks % 8 == 0) {
                    serverLevel.playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(),
                            SoundEvents.BREEZE_IDLE_AIR, SoundSource.PLAYERS, 0.8F,
                            1.0F + (float) heldTicks / Math.max(1, cast * 2));
                }
            }
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int keyNumber, int mode) {
        if (!(livingEntity.level() instanceof ServerLevel serverLevel)) return;
        if ((instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(livingEntity, mode))
                || isCastingBlocked(instance, livingEntity)) return;
        // A release before the cast time ends does nothing: no launch, no cooldown and no mastery
        // point.
        if (heldTicks < getCastingTime(instance, livingEntity)) return;
        if (EnergyHelper.isOutOfEnergy(livingEntity, instance, mode)) return;

        DragonSlayerKit.Striker striker = new DragonSlayerKit.Striker(this, instance, livingEntity, mode, damage,
                DragonSlayerKit.mastered(instance, livingEntity, 1.3F));
        // Tornado hits go through the same striker that is built here, with this spell's damage
        // type and mastered value.
        SlayerTornadoes.launch(serverLevel, livingEntity, striker::pulse, art(), school);
        // The cooldown is at least 1 tick, even if the config gives 0 or less.
        instance.setCoolDown(Math.max(1, art().cooldown), mode);
        instance.addMasteryPoint(livingEntity);
    }
}
