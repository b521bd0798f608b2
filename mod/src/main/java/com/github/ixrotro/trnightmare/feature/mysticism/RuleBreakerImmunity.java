package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Shields holders of Rule Breaker from other entities' magic.
 *
 * <ul>
 *   <li>Forced movement caused by a magic skill, instant transmission and dimension travel started
 *       by another, non-allied entity are interrupted.</li>
 *   <li>Incoming magic damage from any source other than the victim itself is cancelled.</li>
 *   <li>Non-beneficial effects are refused when applied, and players are periodically swept of
 *       any that are already present.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class RuleBreakerImmunity {
    static {
        // Only forced movement must come from a Magic skill; instant transmission and dimension
        // travel are refused whatever started them. interruptFalse cancels the move, pass leaves
        // it to other listeners.
        TensuraEntityEvents.FORCE_MOVEMENT_EVENT.register((target, caster, instance, motion) ->
                instance != null && instance.getSkill() instanceof Magic && target instanceof LivingEntity living
                        && shields(living, caster) ? EventResult.interruptFalse() : EventResult.pass());
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register((target, warper, position, type) ->
                target instanceof LivingEntity living
                        && shields(living, warper) ? EventResult.interruptFalse() : EventResult.pass());
        TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.register((target, warper, dimension) ->
                target instanceof LivingEntity living
                        && shields(living, warper) ? EventResult.interruptFalse() : EventResult.pass());
    }

    private RuleBreakerImmunity() {
    }

    /**
     * Whether this entity holds Rule Breaker.
     */
    public static boolean active(LivingEntity entity) {
        return NoblePhantasmCombatHooks.holds(entity, NoblePhantasmType.RULE_BREAKER);
    }

    /**
     * Whether the target is protected against a force started by the given caster. The target
     * itself and its allies are never blocked.
     */
    private static boolean shields(LivingEntity target, @Nullable Entity caster) {
        // A missing caster, the target itself or a target without Rule Breaker is never shielded,
        // so environmental and self-started forces still apply.
        if (caster == null || caster == target || !active(target)) {
            return false;
        }
        // Allied casters are let through.
        return !(caster instanceof LivingEntity living && ExplosionBlasts.ally(living, target));
    }

    private static boolean magic(DamageSource source) {
        // Tagged magic damage types are checked first; Tensura sources also count when they carry
        // a magic type or come from a Magic skill.
        if (source.is(Tags.DamageTypes.IS_MAGIC) || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)) {
            return true;
        }
        if (source instanceof TensuraDamageSource tensura) {
            var ability = tensura.tensura$getAbilityInstance();
            return tensura.tensura$getMagicType() != null || (ability != null && ability.getSkill() instanceof Magic);
        }
        return false;
    }

    /**
     * Highest priority so the damage is cancelled before normal-priority listeners handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        var victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        // Only magic that came from something other than the victim itself is negated.
        var source = event.getSource();
        // A source with no entity is not the victim, so attackerless magic is still negated.
        if (source.getEntity() == victim) {
            return;
        }
        if (magic(source) && active(victim)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        // Neutral effects are refused as well as harmful ones; only BENEFICIAL passes.
        if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) {
            return;
        }
        if (active(event.getEntity())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Ticks between sweeps that strip non-beneficial effects from players holding Rule Breaker.
     */
    private static final int CLEANSE_TICKS = 5;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        var player = event.getEntity();
        // Sweeps when tickCount is a multiple of 5, about four times a second at 20 ticks per
        // second. This also covers effects that never went through the Applicable event.
        if (player.level().isClientSide() || player.tickCount % CLEANSE_TICKS != 0 || !active(player)) {
            return;
        }
        // The effects are copied to a list first, so removeEffect does not change the collection
        // while it is being streamed.
        for (var present : player.getActiveEffects().stream()
                .filter(present -> present.getEffect().value().getCategory() != MobEffectCategory.BENEFICIAL)
                .toList()) {
            player.removeEffect(present.getEffect());
        }
    }
}
