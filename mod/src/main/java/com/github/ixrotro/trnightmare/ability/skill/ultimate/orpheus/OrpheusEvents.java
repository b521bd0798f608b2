/*
 * Server-side gates that apply to every Orpheus skill. `hook()` registers a skill-activation
 * listener once. That listener blocks stunned entities and passes magic activations to
 * `HowlingNotes.onCast`, which chains notes bound to the caster. Bus handlers break barriers on
 * sound damage, cancel damage and attacks by stunned entities, scale sound damage down under Sound
 * Shield, count Requiem kills by players toward Level Five progress, and clear orchestra data on
 * logout.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Gate-level behavior shared by every Orpheus skill. */
@EventBusSubscriber(modid = "trnightmare")
public final class OrpheusEvents {
    /** Requiem's mode id in the Musician skill. */
    private static final int MUSICIAN_REQUIEM_MODE = 2;
    /**
     * Guards `hook()` against registering the listener twice. Until `hook()` runs, stun does not
     * block skill activation.
     */
    private static boolean hooked;

    private OrpheusEvents() {}

    /** Registers the skill activation gate once. */
    public static void hook() {
        if (hooked) {
            return;
        }
        hooked = true;
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, key, mode) -> {
            if (owner.level().isClientSide()) {
                return EventResult.pass();
            }
            // Stunned entities can't activate any skill.
            if (owner.hasEffect(NightmareMobEffects.ORPHEUS_STUN)) {
                // Interrupting with false stops the activation itself, not just this listener.
                return EventResult.interruptFalse();
            }
            // Casting magic sets off Howling Notes bound to the caster.
            if (instance.get() != null && instance.get().getSkill() instanceof Magic) {
                HowlingNotes.onCast(owner);
            }
            return EventResult.pass();
        });
    }

    /** Sound attacks shatter the target's barriers, whether or not the target is immune to the damage. */
    @SubscribeEvent
    public static void onShatter(EntityInvulnerabilityCheckEvent event) {
        // The invulnerability check fires even for targets that are immune to the damage. Hooking
        // it here lets barriers break even when the hit itself won't land.
        if (!(event.getEntity() instanceof LivingEntity victim) || victim.level().isClientSide()) {
            return;
        }
        DamageSource source = event.getSource();
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim
                && TensuraDamageHelper.isSoundDamage(source)) {
            OrpheusCore.shatter(attacker, victim);
        }
    }

    /** Stunned attackers deal no direct damage; Sound Shield reduces incoming sound damage. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        DamageSource source = event.getSource();
        // Only the direct entity is tested. A projectile fired by a stunned shooter is not a
        // living entity, so its damage passes.
        if (source.getDirectEntity() instanceof LivingEntity attacker
                && attacker.hasEffect(NightmareMobEffects.ORPHEUS_STUN)) {
            event.setCanceled(true);
            return;
        }
        if (TensuraDamageHelper.isSoundDamage(source)
                && OrpheusCore.toggled(victim, ExtraSkills.ORPHEUS_SOUND_SHIELD)) {
            // The reduction is clamped so damage never goes below zero. A `shieldReduction` of 0.4
            // turns 10 sound damage into 6, and 1.5 turns it into 0.
            event.setAmount(event.getAmount() * Math.max(0.0F,
                    1.0F - OrpheusCore.cfg().shieldReduction));
        }
    }

    /** Stunned players can't attack. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity().hasEffect(NightmareMobEffects.ORPHEUS_STUN)) {
            event.setCanceled(true);
        }
    }

    /** A player kill through Requiem counts toward the Level Five progress. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player) || player == event.getEntity()) {
            return;
        }
        // A kill counts as Requiem in two ways: the damage type is mind requiem, or the source
        // carries the Musician skill in Requiem mode.
        boolean requiem = source.is(TensuraDamageTypes.MIND_REQUIEM);
        if (!requiem && source instanceof TensuraDamageSource tensura) {
            ManasSkillInstance ability = tensura.tensura$getAbilityInstance();
            requiem = ability != null && ability.getSkill() == UniqueSkills.MUSICIAN.get()
                    && tensura.tensura$getAbilityMode() == MUSICIAN_REQUIEM_MODE;
        }
        if (requiem) {
            // Adds one to the player's Requiem kill counter under this fixed key.
            LevelFiveProgress.add(player, "trnightmare_orpheus_requiem_kills", 1);
        }
    }

    /**
     * Drops the departing player's entry from `OrpheusOrchestra`, keyed by UUID.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        OrpheusOrchestra.forget(event.getEntity().getUUID());
    }
}
