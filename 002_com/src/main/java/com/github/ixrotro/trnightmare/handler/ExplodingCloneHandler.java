package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.entity.human.CloneEntity;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ExplodingCloneHandler {

    /**
     * Counts ticks per clone UUID while it swells. The map is static and shared by every level, so
     * entries must be removed on explosion or death or they stay for good.
     */
    private static final Map<UUID, Integer> swellingClones = new HashMap<>();

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        Level level = entity.f_19853_;

        if (!(entity instanceof CloneEntity)) return;

        // Only clones carrying this flag in their persistent data swell and explode.
        if (!entity.getPersistentData().m_128471_("ExplodeOnTouch")) return; // NBT flag marking an exploding clone

        UUID id = entity.m_20148_();
        // The first tick a clone is seen counts as 1, and the sound plays on that tick.
        int ticks = swellingClones.getOrDefault(id, 0) + 1;

        // Steam is spawned every 5th tick, server side only, one block above the clone's feet.
        if (ticks % 5 == 0 && level instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(NightmareParticles.STEAM_EFFECT.get(), entity.m_20185_(), entity.m_20186_() + 1.0, entity.m_20189_(), 5, 0.2, 0.2, 0.2, 0.01);
        }

        if (ticks == 1) {
            entity.m_5496_(SoundEvents.f_11837_, 1.0f, 1.0f);
        }

        // A non-allied entity within 1.5 blocks sets off the explosion at once. Otherwise it goes
        // off at tick 40, which is 2 seconds at 20 ticks per second.
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 1.5, false);
        if (target != null && !target.m_7307_(entity)) {
            triggerGravityExplosion(entity);
            entity.m_146870_();
            swellingClones.remove(id);
        } else if (ticks >= 40) {
            triggerGravityExplosion(entity);
            entity.m_146870_();
            swellingClones.remove(id);
        } else {
            // The count is stored only while the clone is still alive, since both explode branches
            // have already cleared it.
            swellingClones.put(id, ticks);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof CloneEntity) {
            // Clears the counter for a clone that died before exploding.
            swellingClones.remove(entity.m_20148_());
        }
    }

    /**
     * Runs on the server only. It hits every non-allied living entity in the clone's bounding box
     * inflated by 5, which is a box, so corners reach past 5 blocks.
     */
    private static void triggerGravityExplosion(LivingEntity source) {
        Level level = source.f_19853_;
        if (!(level instanceof ServerLevel serverLevel)) return;

        double radius = 5.0;

        serverLevel.m_8767_(NightmareParticles.STEAM_EFFECT.get(), source.m_20185_(), source.m_20186_(), source.m_20189_(), 40,1.5, 1.5, 1.5, 0.2);
        level.m_5594_(null, source.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 0.9f);

        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                source.m_20191_().m_82400_(radius),
                e -> e != source && !e.m_7307_(source)
        );

        for (LivingEntity target : targets) {
            double dx = target.m_20185_() - source.m_20185_();
            double dz = target.m_20189_() - source.m_20189_();
            double scaleFactor = 1.5;

            // The horizontal push is the offset times 0.15. For example, a target 4 blocks east is
            // pushed 0.6 east and 0.4 up. Each target then takes 2500 gravity damage.
            target.m_5997_(dx * 0.1 * scaleFactor, 0.4, dz * 0.1 * scaleFactor);
            target.m_6469_(TensuraDamageSources.elementalAttack("tensura.gravity_attack", source, false), 2500.0f);
        }
    }
}
