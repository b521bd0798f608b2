/*
 * When the weightless effect runs out on a server entity that has a pending zero-gravity slam
 * stored in its persistent data, turns the float into a crash. Horizontal motion is damped, a hard
 * downward push and a short heavy gravity effect are applied, any stored damage is dealt as
 * gravity-press damage credited to the recorded caster, and an anvil-landing sound plays. Both
 * keys are removed before anything happens, so each stored slam fires once.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class VoidMagicEvents {
    private VoidMagicEvents() {
    }

    @SubscribeEvent
    public static void onExpired(MobEffectEvent.Expired event) {
        MobEffectInstance expired = event.getEffectInstance();
        // The expired event can carry a null instance, so that is checked before matching the
        // effect.
        if (expired == null || !expired.is(NightmareMobEffects.WEIGHTLESS)) return;
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        CompoundTag data = entity.getPersistentData();
        if (!data.contains("trnightmareZeroGravitySlam")) return;
        float pending = data.getFloat("trnightmareZeroGravitySlam");
        // If the caster UUID is absent or that entity is not loaded, source stays null and the
        // damage is credited to the entity itself.
        Entity source = data.hasUUID("trnightmareZeroGravityBy")
                ? level.getEntity(data.getUUID("trnightmareZeroGravityBy")) : null;
        data.remove("trnightmareZeroGravitySlam");
        data.remove("trnightmareZeroGravityBy");

        Vec3 motion = entity.getDeltaMovement();
        // Keeps 20% of horizontal speed and replaces vertical speed with -2.6.
        entity.setDeltaMovement(motion.multiply(0.2, 0.0, 0.2).add(0.0, -2.6, 0.0));
        // hurtMarked makes the server send the new velocity to clients.
        entity.hurtMarked = true;
        // 30 ticks of heavy gravity at amplifier 1, i.e. level II.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.HEAVY_GRAVITY, 30, 1, false, true, true));
        if (pending > 0f) {
            // Clearing invulnerableTime lets the hit land even just after other damage.
            entity.invulnerableTime = 0;
            entity.hurt(TensuraDamageTypes.getEntityDamageSource(level,
                    TensuraDamageTypes.GRAVITY_PRESS, source != null ? source : entity), pending);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2f, 0.5f);
    }
}
