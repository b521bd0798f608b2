package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.util.LawControl;
import com.github.ixrotro.trnightmare.util.SkillStatusIndex;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side runtime for Law Domination: periodic {@link LawControl} upkeep,
 * the resistance bypass on mastered casts, and attribution of harmful effects
 * to the skills that caused them.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LawDominationEvents {

    /** Resistance-bypass level seeded on mastered casts while Law Domination is toggled and mastered. */
    private static final float NULLIFICATION_BYPASS = 2.0F;

    private LawDominationEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs every 10 ticks per player. The inner sweep check sits behind this gate, so its
        // interval must stay a multiple of 10.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        boolean skilled = SkillAPI.getSkillsFrom(player)
                .getSkill(ExtraSkills.LAW_DOMINATION.get())
                .isPresent();
        if (skilled) {
            LawControl.tick(player);
        } else if (player.tickCount % 100 == 0) {
            // players without the skill get a slow sweep for leftover state
            LawControl.purgeOrphans(player);
        }
    }

    /** Highest priority so the bypass is set before other handlers see the damage. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Only hits whose source carries a skill, from a living attacker other than the victim,
        // are considered. Canceled hits are still seen because of receiveCanceled.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == event.getEntity()
                || attacker.level().isClientSide() || !(source instanceof TensuraDamageSource tds)) return;
        ManasSkillInstance ability = tds.tensura$getAbilityInstance();
        if (ability == null) return;
        // remembered so effects applied right after the hit can be attributed to the skill
        LAST_HITS.put(attacker, new LastHit(ability.getSkill(), attacker.level().getGameTime()));
        if (LawControl.has(event.getEntity())) LawControl.observe(event.getEntity(), ability.getSkill());

        java.util.Optional<ManasSkillInstance> tech = SkillAPI.getSkillsFrom(attacker)
                .getSkill(ExtraSkills.LAW_DOMINATION.get());
        if (tech.isEmpty() || !tech.get().isToggled() || !tech.get().isMastered(attacker)
                || !ability.isMastered(attacker)) return;
        // Max only ever raises the bypass level and never lowers one another handler set higher.
        tds.tensura$setResistanceBypassLevel(Math.max(tds.tensura$getResistanceBypassLevel(), NULLIFICATION_BYPASS));
    }

    /** Attributes a harmful effect to its skill: the effect's own source skill first, then the caster's last hit. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectAdded(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        MobEffectInstance effect = event.getEffectInstance();
        Entity cause = event.getEffectSource();
        // Neutral effects are still attributed. An effect with no source entity can only be
        // attributed through its own source skill.
        if (effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL
                || cause == target) return; // beneficial and self-applied effects are ignored
        ManasSkill skill = LawControl.sourceSkill(effect);
        if (skill == null && cause != null) {
            LastHit hit = LAST_HITS.get(cause);
            // Example: a hit at game time 1000 with a 5-tick window attributes effects added up to
            // time 1005.
            if (hit != null && target.level().getGameTime() - hit.time <= LawControl.cfg().effectAttributionTicks)
                skill = hit.skill;
        }
        if (skill == null) return;
        SkillStatusIndex.observe(skill, effect.getEffect());
        if (cause instanceof LivingEntity attacker && LawControl.has(attacker)
                && LawControl.owns(attacker, skill)) LawControl.learn(attacker, skill, effect.getEffect());
        if (LawControl.has(target)) {
            LawControl.observe(target, skill);
            LawControl.learn(target, skill, effect.getEffect());
        }
    }

    private record LastHit(ManasSkill skill, long time) {}
    /**
     * Weak keys let entries go once the entity is no longer referenced elsewhere. A newer hit from
     * the same attacker replaces the older one.
     */
    private static final java.util.Map<Entity, LastHit> LAST_HITS = new java.util.WeakHashMap<>();
}
