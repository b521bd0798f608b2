/*
 * Turns clones whose persistent data has the ExplodeOnTouch flag into timed bombs. Each tick,
 * onLivingTick adds one to a per-clone counter in the shared swellingClones map and emits steam
 * and a priming sound. It detonates the clone through triggerGravityExplosion when a non-allied
 * target is found within 1.5, or when the counter reaches 40. Detonation knocks back and damages
 * nearby non-allied living entities, and then the clone is discarded. onDeath drops the counter of
 * clones that die first.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public class ExplodingCloneHandler {

    /**
     * Tick count per clone UUID, kept only in memory; an absent entry counts as 0.
     */
    private static final Map<UUID, Integer> swellingClones = new HashMap<>();

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof CloneEntity entity)) return;
        Level level = entity.level();

        if (!entity.getPersistentData().getBoolean("ExplodeOnTouch")) return; // NBT flag marking an exploding clone

        UUID id = entity.getUUID();
        // The first flagged tick yields 1, so the priming sound plays once. The fuse runs out on
        // the tick that reaches 40, two seconds at 20 ticks per second.
        int ticks = swellingClones.getOrDefault(id, 0) + 1;

        if (ticks % 5 == 0 && level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(NightmareParticles.STEAM_EFFECT.get(), entity.getX(), entity.getY() + 1.0, entity.getZ(), 5, 0.2, 0.2, 0.2, 0.01);
        }

        if (ticks == 1) {
            entity.playSound(SoundEvents.TNT_PRIMED, 1.0f, 1.0f);
        }

        LivingEntity target = TRNHelper.getTargetingEntity(entity, 1.5, false);
        // Both detonating branches remove the entry, so a discarded clone leaves no counter
        // behind.
        if (target != null && !target.isAlliedTo(entity)) {
            triggerGravityExplosion(entity);
            entity.discard();
            swellingClones.remove(id);
        } else if (ticks >= 40) {
            triggerGravityExplosion(entity);
            entity.discard();
            swellingClones.remove(id);
        } else {
            swellingClones.put(id, ticks);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof CloneEntity) {
            swellingClones.remove(entity.getUUID());
        }
    }

    private static void triggerGravityExplosion(LivingEntity source) {
        Level level = source.level();
        if (!(level instanceof ServerLevel serverLevel)) return;

        // The box grows by 5 on every side, so targets in its corners can be farther than 5 blocks
        // away.
        double radius = 5.0;

        serverLevel.sendParticles(NightmareParticles.STEAM_EFFECT.get(), source.getX(), source.getY(), source.getZ(), 40,1.5, 1.5, 1.5, 0.2);
        level.playSound(null, source.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0f, 0.9f);

        List<LivingEntity> targets = level.getEntitiesOfClass(
                LivingEntity.class,
                source.getBoundingBox().inflate(radius),
                e -> e != source && !e.isAlliedTo(source)
        );

        for (LivingEntity target : targets) {
            double dx = target.getX() - source.getX();
            double dz = target.getZ() - source.getZ();
            double scaleFactor = 1.5;

            // The horizontal push grows with offset from the clone. A target 4 blocks east gets 4
            // × 0.1 × 1.5 = 0.6 on x, plus a fixed 0.4 upward.
            target.push(dx * 0.1 * scaleFactor, 0.4, dz * 0.1 * scaleFactor);
            target.hurt(LegacyTensuraDamageSources.elementalAttack("tensura.gravity_attack", source, false), 2500.0f);
        }
    }
}
