/*
 * Performs a one-shot forward dash for an aspectual spell. When the key is released, onRelease
 * checks cooldown, the casting block and energy in that order. It then calls dash, which strikes
 * every entity found along a chest-height segment from the start point to the end point. Each
 * entity for which the striker's pulse returns true can also be afflicted and knocked back. Only
 * after that is the caster teleported to the end point, and visuals and sounds are emitted. All
 * tuning comes from the RushArt picked by the art function, which is read again from the config on
 * every call.
 */
package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A melee rush in one mode. The caster lunges forward along its look direction, striking
 * everything along the path, and teleports to the far end. Per-art tuning lives in
 * {@link NightmareSlayerArtsMagicConfig}.
 */
public class DragonDashMagic extends AspectualMagic {

    /**
     * id and folder are used only to build the icon path textures/ability/magic/<folder>/<id>.png
     * in the trnightmare namespace.
     */
    private final String id;
    private final String folder;
    private final ResourceKey<DamageType> damage;
    private final int school;
    private final java.util.function.Function<NightmareSlayerArtsMagicConfig, NightmareSlayerArtsMagicConfig.RushArt> art;
    /**
     * Null means no effect is applied, and knockback gets an upward lift of 0.6 instead.
     */
    @Nullable
    private final Supplier<Holder<MobEffect>> affliction;

    public DragonDashMagic(String id, AspectualType aspect, String folder,
                           ResourceKey<DamageType> damage, int school,
                           java.util.function.Function<NightmareSlayerArtsMagicConfig, NightmareSlayerArtsMagicConfig.RushArt> art,
                           @Nullable Supplier<Holder<MobEffect>> affliction) {
        super(aspect);
        this.id = id;
        this.folder = folder;
        this.damage = damage;
        this.school = school;
        this.art = art;
        this.affliction = affliction;
    }

    /**
     * Applies the selector to the current config each time, so a config change takes effect at the
     * next use.
     */
    private NightmareSlayerArtsMagicConfig.RushArt art() {
        return art.apply(NightmareSlayerArtsMagicConfig.get());
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/" + folder + "/" + id + ".png");
    }

    /**
     * There is no charge time, so the dash fires as soon as the key is released.
     */
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity user, ManasSkillInstance instance, int mode) {
        return art().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int mode) {
        // The client always allows the hold. The server refuses it only while the spell is on
        // cooldown and the cooldown can't be ignored.
        if (!(livingEntity.level() instanceof ServerLevel)) return true;
        return !instance.onCoolDown(mode) || instance.canIgnoreCoolDown(livingEntity, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int keyNumber, int mode) {
        if (!(livingEntity.level() instanceof ServerLevel serverLevel)) return;
        if ((instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(livingEntity, mode))
                || isCastingBlocked(instance, livingEntity)) return;
        // Energy is checked last, so a failed attempt sets no cooldown and earns no mastery.
        if (EnergyHelper.isOutOfEnergy(livingEntity, instance, mode)) return;

        dash(serverLevel, instance, livingEntity, mode);
        // The cooldown is clamped to at least one tick, so a configured cooldown of 0 or below
        // still gives 1.
        instance.setCoolDown(Math.max(1, art().cooldown), mode);
        instance.addMasteryPoint(livingEntity);
    }

    private void dash(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // Read once, so every value in this dash comes from the same config snapshot.
        var art = art();
        DragonSlayerKit.Striker striker = new DragonSlayerKit.Striker(this, instance, caster, mode, damage,
                DragonSlayerKit.mastered(instance, caster, 1.3F));
        Vec3 direction = caster.getLookAngle().normalize();
        Vec3 from = caster.position();
        // The end point is computed before the teleport, and hits are gathered along the whole
        // from-to segment while the caster still stands at the start.
        Vec3 to = DragonSlayerKit.dashEnd(level, caster, direction, art.distance);
        // This is half the bounding-box height, e.g. 0.9 for a caster 1.8 tall. Both segment ends
        // are raised by it. The sweep radius also adds half the caster's width, e.g. radius 1.5
        // with width 0.6 gives 1.8.
        double chest = caster.getBbHeight() * 0.5;
        for (LivingEntity target : DragonSlayerKit.along(level, caster,
                from.add(0, chest, 0), to.add(0, chest, 0), art.radius + caster.getBbWidth() * 0.5)) {
            // Targets for which pulse returns false get neither the affliction nor the knockback.
            if (!striker.pulse(target, art.damage)) continue;
            if (affliction != null && art.effectSeconds > 0) {
                // Seconds are turned into ticks at 20 per second and rounded, e.g. 2.5 seconds
                // gives 50 ticks, at amplifier 0.
                target.addEffect(new MobEffectInstance(affliction.get(),
                        Math.round(art.effectSeconds * 20), 0, false, true, true));
            }
            if (art.knockback > 0) {
                // Without an affliction, the push vector gains 0.6 on Y, e.g. a level look of
                // (1,0,0) becomes (1,0.6,0). With an affliction, the push follows the look
                // direction alone.
                DragonSlayerKit.push(target,
                        direction.add(0, affliction == null ? 0.6 : 0, 0), art.knockback);
            }
        }
        caster.teleportTo(to.x, to.y, to.z);
        // Fall distance is cleared right after the teleport, before noFall is applied for 40
        // ticks.
        caster.fallDistance = 0;
        DragonSlayerKit.noFall(caster, 40);
        // The packet is sent from the start point and carries both chest-height endpoints, the
        // caster's height and a random seed.
        ArcaneSlayerFxPacket.send(level, from,
                new ArcaneSlayerFxPacket(ArcaneSlayerFxPacket.schoolKind(12, school),
                        caster.getId(), -1, from.add(0, chest, 0), to.add(0, chest, 0),
                        0, caster.getBbHeight(), 0f, caster.getRandom().nextLong()));
        // One sound plays at the start point and a second one at the end point.
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDER_DRAGON_FLAP,
                SoundSource.PLAYERS, 1.0F, 1.4F);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.0F, 1.2F);
    }
}
