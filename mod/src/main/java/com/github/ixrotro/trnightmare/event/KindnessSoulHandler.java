/*
 * Implements Kindness Soul protection across four stages of harm. Incoming damage is cancelled for
 * immortal entities or partly absorbed by a protecting KindnessShieldEntity. Damage.Pre then sets
 * the final damage to zero for immortal or shielded victims. Death is cancelled for those victims,
 * and otherwise KindnessGuard gets a chance at a death save. The spiritual-hurt hook, registered
 * during common setup on the mod bus, applies the same immortality and shield rules to Tensura
 * spiritual damage. Damage that bypasses invulnerability and client-side events skip the NeoForge
 * stages, and deaths already finalizing in SoulDeathAnimation are never intercepted.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.KindnessGuard;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulDeathAnimation;
import com.github.ixrotro.trnightmare.entity.soul.KindnessShieldEntity;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Kindness Soul immortality hooks.
 * <ul>
 *   <li>{@link LivingIncomingDamageEvent} HIGH — full cancel or shield buffer damage.</li>
 *   <li>{@link LivingDamageEvent.Pre} LOWEST — zero the final damage for immortal or shielded entities.</li>
 *   <li>{@link LivingDeathEvent} HIGH — hold immortal or shielded entities alive, otherwise try a death save.</li>
 *   <li>{@link TensuraEntityEvents.SpiritualHurtEvent} — block spiritual damage to immortal entities
 *       and let shields absorb it.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class KindnessSoulHandler {
    private KindnessSoulHandler() {
    }

    /**
     * FMLCommonSetupEvent fires on the mod bus, so it needs its own subscriber class. enqueueWork
     * runs the registration as deferred setup work rather than during the parallel setup phase.
     */
    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // The damage argument is a mutable holder. interruptFalse stops the spiritual hurt, and
        // pass lets it continue with whatever value remains in the holder.
        event.enqueueWork(() -> TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((TensuraEntityEvents.SpiritualHurtEvent) (target, attacker, amount, resistPercentage, damage, source) -> {
            if (target.level().isClientSide()) {
                return EventResult.pass();
            }
            // Immortality is checked first, so an immortal target never drains its shield.
            if (KindnessGuard.isImmortal(target)) {
                return EventResult.interruptFalse();
            }
            KindnessShieldEntity shield = KindnessShieldEntity.findProtecting(target);
            if (shield == null) {
                return EventResult.pass();
            }
            float incoming = damage.get();
            // The true flag tells absorb that this damage is spiritual, matching the flag the
            // incoming-damage stage derives from the source.
            float absorbed = shield.absorb(target, incoming, true);
            // If incoming is 10 and the shield absorbs 4, the remaining 6 goes through. If it
            // absorbs 10 or more, the hurt is blocked entirely.
            if (absorbed >= incoming) {
                return EventResult.interruptFalse();
            }
            damage.set(incoming - absorbed);
            return EventResult.pass();
        }));
    }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // Sources tagged BYPASSES_INVULNERABILITY skip this stage, so neither immortality nor
        // shields apply to them.
        if (victim.level().isClientSide() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // Immortality is checked before the shield, so an immortal victim's shield is not
        // consumed.
        if (KindnessGuard.isImmortal(victim)) {
            event.setCanceled(true);
            return;
        }
        KindnessShieldEntity shield = KindnessShieldEntity.findProtecting(victim);
        if (shield == null) {
            return;
        }
        float incoming = event.getAmount();
        // The shield is told whether the source is spiritual. For example, 12 incoming with 5
        // absorbed leaves 7, while absorbing 12 or more cancels the event.
        float absorbed = shield.absorb(victim, incoming, TensuraDamageHelper.isSpiritual(source));
        if (absorbed >= incoming) {
            event.setCanceled(true);
        } else {
            event.setAmount(incoming - absorbed);
        }
    }

    /**
     * At LOWEST priority this runs after other Pre handlers, so the final damage is zero even if
     * some damage survived the incoming stage. Nothing is absorbed here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        if (KindnessGuard.isImmortal(victim) || KindnessShieldEntity.findProtecting(victim) != null) {
            event.setNewDamage(0.0F);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource source = event.getSource();
        if (entity.level().isClientSide() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // A death already in its finalizing animation goes through, so immortality cannot block
        // it.
        if (SoulDeathAnimation.isFinalizing(entity)) {
            return;
        }
        // The entity is held alive before the event is cancelled, whether its protection comes
        // from immortality or from a protecting shield.
        if (KindnessGuard.isImmortal(entity) || KindnessShieldEntity.findProtecting(entity) != null) {
            KindnessGuard.holdAlive(entity);
            event.setCanceled(true);
            return;
        }
        // The death is cancelled only when tryDeathSave reports success. Otherwise it proceeds
        // normally.
        if (KindnessGuard.tryDeathSave(entity, source)) {
            event.setCanceled(true);
        }
    }
}
