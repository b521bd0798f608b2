/*
 * Implements a held water spell that drops one falling ice strike on a target or an aimed point.
 * While the key is held, onHeld draws the water circle on each server tick and plays a rising
 * chime once per second. When the hold reaches the casting time, drop runs if the caster still has
 * the energy. drop picks the impact point and sets a start point high above it. It then hands
 * both, with one ice damage entry, to MeteorDropMagic.launch, and afterwards grants mastery and
 * starts the cooldown. Cast time, cost, radii, damage and cooldown are read from the
 * TemperatureDrop config section on each call.
 */
package com.github.ixrotro.trnightmare.ability.magic.water;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.EarthstarMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.MeteorDropMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWaterMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Temperature Drop — a held water spell. Once the cast time is reached, an
 * ice projectile falls from the sky onto the target (or the aimed point)
 * and deals ice elemental damage in an area.
 */
public class TemperatureDropMagic extends SpiritualMagic {

    // Ticks the falling projectile takes from the sky to the impact point.
    private static final int TRAVEL_TICKS = 60;

    public TemperatureDropMagic() {
        // Water element at the LORD spirit level.
        super(Element.WATER, SpiritualMagic.SpiritLevel.LORD);
    }

    private static NightmareWaterMagicConfig.TemperatureDrop cfg() {
        // The config is looked up on every call rather than cached, so changed values apply to the
        // next cast.
        return ConfigRegistry.getConfig(NightmareWaterMagicConfig.class).TemperatureDrop;
    }

    // Placeholder icon shared by unfinished skills.
    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    // The config stores the cast time in seconds.
    @Override
    public int getDefaultCastTime() {
        // Converts seconds to ticks, for example a castTime of 3 gives 60 ticks.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost is flat and does not depend on the entity or the mode.
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // While the skill is on cooldown and the caster cannot bypass it, returning false stops
        // the hold at once.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        // The blocked-casting check runs only on the first held tick.
        if (ticksHeld == 0 && isCastingBlocked(instance, entity)) return false;
        // The client keeps holding without doing anything, because every effect and the cast
        // itself happen on the server.
        if (!(entity.level() instanceof ServerLevel serverLevel)) return true;
        int castTicks = getCastingTime(instance, entity);
        // Offset from the eye to three quarters of the body height, so the circle sits at chest
        // level.
        Vec3 placement = new Vec3(0.0, (double)(entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight()), 0.0);
        MagicCircle.castMagicCircle(3.0F, 25, MagicCircleVariant.WATER, entity, instance.getOrCreateTag(), 0.5F, placement, instance, mode,
                Pair.of(0.0D, this.getMagiculeCost(entity, instance, mode)));
        if (ticksHeld < castTicks) {
            applyCastingVisual(instance, entity, ticksHeld, mode);
            // The chime plays every 20 ticks, and its pitch climbs from 0.5 toward 1.0. With
            // castTicks 60, tick 20 gives 0.667 and tick 40 gives 0.833. Math.max keeps the
            // divisor at least 1.
            if (ticksHeld % 20 == 0) {
                serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F,
                        0.5F + (float)ticksHeld / (float)Math.max(1, castTicks * 2));
            }
            return true;
        }
        // On the tick the cast time is reached, drop runs only if energy remains. In either case
        // false is returned, the same result as the cooldown path. When out of energy, no cooldown
        // is set.
        if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) drop(serverLevel, entity, instance, mode);
        return false;
    }

    private void drop(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, int mode) {
        NightmareWaterMagicConfig.TemperatureDrop cfg = cfg();
        // Looked-at entity first; mobs fall back to their current target.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class,
                entity, cfg.spellRadius, 1.5, true, true, true);
        // A mob that is not looking at anyone falls back to its current target.
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null) {
            target = mob.getTarget();
        }
        Vec3 aim;
        if (target != null) {
            aim = target.position();
        } else {
            Vec3 eye = entity.getEyePosition();
            // With no target, the spell casts a ray spellRadius blocks along the look direction.
            // It aims at the first block hit, or at the ray's end in the air when nothing is hit.
            Vec3 end = eye.add(entity.getLookAngle().scale(cfg.spellRadius));
            BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity));
            aim = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        }
        Vec3 impact = EarthstarMagic.ground(level, aim);
        // Start high above and slightly behind the impact point, on the caster's side.
        Vec3 away = new Vec3(impact.x - entity.getX(), 0.0, impact.z - entity.getZ());
        // When the caster stands horizontally on the impact point, the offset is near zero and
        // cannot give a direction, so it falls back to +z.
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(0.0, 0.0, 1.0);
        away = away.normalize();
        // For a caster at x 0 and an impact at (10, 64, 0), away is (1, 0, 0), so the strike
        // starts at (-4, 120, 0).
        Vec3 descent = impact.subtract(away.scale(14.0)).add(0.0, 56.0, 0.0);
        // There is exactly one hit entry, which deals ice elemental damage of cfg.damage.
        List<MeteorDropMagic.Hit> hits = List.of(new MeteorDropMagic.Hit(
                createSource(instance, entity, TensuraDamageTypes.ICE_ELEMENTAL, mode),
                cfg.damage));
        MeteorDropMagic.launch(level, entity, instance, descent, impact,
                TRAVEL_TICKS, cfg.impactRadius, hits, entity.getRandom().nextLong(), true);
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_ICE.get(), TensuraSkill.ABILITY_SOUND, 1.5F, 0.6F);
        instance.addMasteryPoint(entity);
        // Mastery and cooldown are applied only after a successful launch.
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
