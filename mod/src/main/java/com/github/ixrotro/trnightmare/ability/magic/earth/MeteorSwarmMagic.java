package com.github.ixrotro.trnightmare.ability.magic.earth;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.EarthstarMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.MeteorDropMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareEarthMagicConfig;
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

import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Meteor Swarm — calls down a volley of {@link MeteorDropMagic meteors}: {@code meteors} of them,
 * or {@code meteorsMastered} once mastered. Each meteor is aimed at a nearby enemy, nearest first,
 * or scattered around the point the caster is looking at when there are none, and the falls are
 * paced a few ticks apart rather than loosed all at once.
 */
public class MeteorSwarmMagic extends SpiritualMagic {
    /** How far round the aim point the fall is allowed to wander. */
    private static final double SCATTER = 8.0D;
    /** Jitter used when re-aiming at victims, so stacked meteors don't pile on one body. */
    private static final double CROWD_SCATTER = 2.5D;
    /** Base travel time of a meteor, in ticks. */
    private static final int TRAVEL_TICKS = 30;
    /** Ticks between consecutive falls. */
    private static final int STAGGER_TICKS = 4;

    public MeteorSwarmMagic() {
        super(Element.EARTH, SpiritLevel.LORD);
    }

    private static NightmareEarthMagicConfig.MeteorSwarm cfg() {
        return ConfigRegistry.getConfig(NightmareEarthMagicConfig.class).MeteorSwarm;
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public int getDefaultCastTime() {
        // Config holds seconds; 20 ticks a second turns 3 into 60 ticks.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) {
            return false;
        }

        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }

        int castTime = getCastingTime(instance, entity);
        Vec3 circleOffset = new Vec3(0.0D, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0.0D);
        MagicCircle.castMagicCircle(2.5F, 25, MagicCircleVariant.EARTH, entity, instance.getOrCreateTag(),
                0.5F, circleOffset, instance, mode, Pair.of(0.0D, this.getMagiculeCost(entity, instance, mode)));

        if (heldTicks < castTime) {
            applyCastingVisual(instance, entity, heldTicks, mode);
            // A note that rises each second while the spell charges.
            if (heldTicks % 20 == 0) {
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.0F, 0.5F + (float) heldTicks / Math.max(1, castTime * 2));
            }
            return true;
        }

        // When out of energy no volley falls and no cooldown is set, but the hold still ends.
        if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            callSwarm(level, entity, instance, mode);
        }
        return false;
    }

    private void callSwarm(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, int mode) {
        NightmareEarthMagicConfig.MeteorSwarm cfg = cfg();
        int count = instance.isMastered(entity) ? cfg.meteorsMastered : cfg.meteors;

        List<LivingEntity> enemies = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(cfg.spellRadius),
                target -> isEnemy(entity, target));
        // Nearest first, so when there are fewer enemies than meteors the closest ones are hit
        // again first.
        enemies.sort(Comparator.comparingDouble(entity::distanceToSqr));

        // Built once and shared by every meteor in the volley: gravity, heat and earth damage.
        List<MeteorDropMagic.Hit> hits = List.of(
                new MeteorDropMagic.Hit(EarthstarMagic.earthSource(entity, TensuraDamageTypes.GRAVITY_ELEMENTAL, instance, mode), cfg.gravityDamage),
                new MeteorDropMagic.Hit(EarthstarMagic.earthSource(entity, TensuraDamageTypes.HEAT_WAVE, instance, mode), cfg.heatDamage),
                new MeteorDropMagic.Hit(createSource(instance, entity, TensuraDamageTypes.EARTH_ELEMENTAL, mode), cfg.earthDamage)
        );

        RandomSource random = entity.getRandom();
        Vec3 look = entity.getLookAngle();
        // Horizontal look direction; each meteor starts behind its impact point along it.
        Vec3 away = new Vec3(look.x, 0.0D, look.z).lengthSqr() < 1.0E-4D
                ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(look.x, 0.0D, look.z).normalize();
        // The horizontal direction at a right angle to away, used to spread starting points
        // sideways.
        Vec3 side = new Vec3(-away.z, 0.0D, away.x);
        // Nothing to lock onto: cover the ground the caster is looking at instead.
        Vec3 fallback = enemies.isEmpty() ? aimPoint(level, entity, cfg.spellRadius) : null;

        for (int i = 0; i < count; i++) {
            Vec3 aim;
            if (fallback != null) {
                double angle = random.nextDouble() * (float) (Math.PI * 2.0D);
                // The square root spreads hits evenly over the disc instead of bunching them at
                // its centre; distance runs up to 8 blocks.
                double distance = Math.sqrt(random.nextDouble()) * SCATTER;
                aim = fallback.add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
            } else {
                // With 3 enemies and 5 meteors the targets go 0, 1, 2, 0, 1; the last two get the
                // jitter below.
                LivingEntity target = enemies.get(i % enemies.size());
                aim = target.position();
                // Every stone on one body is a waste of a volley, so once we have wrapped back
                // round to a target we re-aim with a little jitter.
                if (i >= enemies.size()) {
                    double angle = random.nextDouble() * (float) (Math.PI * 2.0D);
                    // Re-aims land exactly 2.5 blocks from the body in a random direction.
                    aim = aim.add(Math.cos(angle) * CROWD_SCATTER, 0.0D, Math.sin(angle) * CROWD_SCATTER);
                }
            }
            Vec3 impact = EarthstarMagic.ground(level, aim);
            // Each meteor starts 22 blocks behind its impact against the look direction, up to 8
            // blocks to either side, and 44 to 54 blocks above it.
            Vec3 sky = impact.subtract(away.scale(22.0D)).add(side.scale((random.nextDouble() - 0.5D) * 16.0D))
                    .add(0.0D, 44.0D + random.nextDouble() * 10.0D, 0.0D);
            // Landings are paced 4 ticks apart: 30, 34, 38 ticks and so on. Each meteor gets its
            // own random seed.
            MeteorDropMagic.launch(level, entity, instance, sky, impact, TRAVEL_TICKS + i * STAGGER_TICKS, cfg.impactRadius, hits, random.nextLong());
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_EARTH.get(), TensuraSkill.ABILITY_SOUND, 1.5F, 0.6F);

        instance.addMasteryPoint(entity);
        // The cooldown is set even when the volley found no enemies.
        instance.setCoolDown(cfg.cooldown, mode);
    }

    /**
     * Whether {@code target} is hostile: a monster, or in a fight with the owner in either
     * direction. The owner itself, dead entities, spectators and allies never count.
     */
    private static boolean isEnemy(LivingEntity owner, LivingEntity target) {
        // These exclusions come first, so an allied or dead monster never counts.
        if (target == owner || !target.isAlive() || target.isSpectator() || target.isAlliedTo(owner)) {
            return false;
        }
        if (target instanceof Enemy) {
            return true;
        }
        if (target instanceof Mob mob && mob.getTarget() == owner) {
            return true;
        }
        if (owner instanceof Mob ownerMob && ownerMob.getTarget() == target) {
            return true;
        }
        // Recent combat with the owner counts in either direction.
        return owner.getLastHurtByMob() == target || owner.getLastHurtMob() == target;
    }

    /** Where the entity is looking, stopped at the first block in the way. */
    private static Vec3 aimPoint(ServerLevel level, LivingEntity entity, double range) {
        Vec3 eye = entity.getEyePosition();
        Vec3 reach = eye.add(entity.getLookAngle().scale(range));
        BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        // On a miss the full-range point in the air is returned; it is grounded later for each
        // meteor.
        return hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
    }
}
