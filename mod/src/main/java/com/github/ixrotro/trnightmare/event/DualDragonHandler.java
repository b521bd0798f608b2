/*
 * Connects the Dual Dragon modes and their attacks to server ticks, shutdown, damage, lightning,
 * jumps, death and logout. Incoming damage passes two stages. At HIGH priority DualDragon.eat may
 * cancel the hit, and at LOW priority DualDragon.damageTaken rewrites the amount after earlier
 * listeners have adjusted it. After damage lands, every positive hit goes to roarHit, and melee
 * hits by an attacker in Iron Shadow mode may spawn a spike. Death and logout pass the entity to
 * DualDragon.drop.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.dualdragon.DualDragon;
import com.github.ixrotro.trnightmare.ability.magic.dualdragon.DualDragonAttacks;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.IronDragonClubMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.IronGodSwordMagic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class DualDragonHandler {

    private DualDragonHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        DualDragon.tick(event.getServer());
        DualDragonAttacks.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DualDragon.clear();
        DualDragonAttacks.clear();
    }

    /**
     * receiveCanceled lets eat see hits that a HIGHEST listener, such as the elemental immunity,
     * already canceled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
    public static void onIncomingEat(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        if (DualDragon.eat(victim, event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        // Running at LOW, this sees the amount after the HIGH and normal-priority bonus and
        // multiplier listeners have changed it.
        float adjusted = DualDragon.damageTaken(victim, event.getAmount());
        if (adjusted != event.getAmount()) event.setAmount(adjusted);
    }

    // =================== Iron Shadow: spike ===================

    /** Don can chien: don danh truc tiep vanilla, hoac skill Iron Dragon Club / Iron God Sword. */
    private static boolean melee(DamageSource source, LivingEntity attacker) {
        // A vanilla attack counts only when the attacker is the direct entity, which leaves out
        // projectiles and other indirect hits.
        if (source.getDirectEntity() == attacker
            && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))) {
            return true;
        }
        // Otherwise the hit counts only if it is a Tensura source whose ability instance is Iron
        // Dragon Club or Iron God Sword.
        ManasSkillInstance skill = source instanceof TensuraDamageSource tds
            ? tds.tensura$getAbilityInstance() : null;
        return skill != null && (skill.getSkill() instanceof IronDragonClubMagic
            || skill.getSkill() instanceof IronGodSwordMagic);
    }

    /**
     * Sau khi trung don (newDamage > 0): roar hit, roi co the dam spike neu attacker o mode Iron Shadow.
     */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || event.getNewDamage() <= 0) return;
        DamageSource source = event.getSource();

        // roarHit runs for every hit with positive damage before the attacker checks, so it also
        // gets hits with no living attacker.
        DualDragonAttacks.roarHit(victim, source);

        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) return;
        if (!DualDragon.isActive(attacker, DualDragon.Mode.IRON_SHADOW)) return;
        if (!melee(source, attacker)) return;

        // nextFloat lies in [0, 1), so a spikeChance of 0.25 spikes about a quarter of qualifying
        // hits; 0 never spikes, and 1 or more always does.
        if (attacker.getRandom().nextFloat() < DualDragon.spikeChance()) {
            DualDragonAttacks.spike(attacker, victim);
        }
    }

    /** Nhan ca event da bi huy. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onStruckByLightning(EntityStruckByLightningEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (living.level().isClientSide()) return;
        DualDragon.struckByLightning(living);
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        // Every server-side jump of any living entity is passed to dash.
        DualDragonAttacks.dash(entity);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!event.getEntity().level().isClientSide()) DualDragon.drop(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // No side check is needed, since logout events are fired on the server.
        DualDragon.drop(event.getEntity());
    }
}
