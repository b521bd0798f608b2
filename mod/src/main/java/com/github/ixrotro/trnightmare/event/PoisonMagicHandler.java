/*
 * Routes server events into the poison magic system, keeping no state of its own: the per-tick
 * update, deaths, and per-spell state all live behind PoisonMagic, and the settings come from
 * NightmarePoisonMagicConfig. A direct melee hit can be dodged by a victim who is listening and
 * has heard the attacker. A poison-element spell from a forced attacker has its damage scaled and
 * may apply venom. A forced entity can be made immune to the vanilla poison effect. A player who
 * has learned the appetite regains magicule by eating poisonous food, then vents a breath effect.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.water.poison.PoisonMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerProgression;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.PoisonMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class PoisonMagicHandler {
    private PoisonMagicHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Hooked on the Post phase, so all poison magic state advances once per server tick, after
        // the server's own tick work.
        PoisonMagic.tickAll(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // LOWEST priority makes this run after the other death listeners; NeoForge by default does
        // not deliver a cancelled event here, so a death that was cancelled never reaches
        // PoisonMagic.onDeath.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        PoisonMagic.onDeath(event.getEntity());
    }

    /**
     * True when a living attacker strikes directly, with a {@code PLAYER_ATTACK} or {@code MOB_ATTACK}
     * source whose direct entity is the attacker itself.
     */
    private static boolean melee(DamageSource source) {
        // An arrow's direct entity is the arrow rather than its shooter, so projectile hits fail
        // the identity check below and count as not melee.
        Entity attacker = source.getEntity();
        return attacker instanceof LivingEntity
                && source.getDirectEntity() == attacker
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }
        DamageSource source = event.getSource();
        if (!melee(source) || !(source.getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        // The dodge needs both conditions: the victim heard this attacker, and the victim is in
        // its listening state.
        if (!PoisonMagic.heard(victim, attacker) || !PoisonMagic.listening(victim)) {
            return;
        }
        double chance = NightmarePoisonMagicConfig.get().HearingMagic.dodgeChance;
        // nextDouble is in [0, 1), so a chance of 0.25 dodges only on rolls below 0.25, a chance
        // of 1 or more dodges every time, and 0 or less turns the dodge off.
        if (chance <= 0.0 || victim.getRandom().nextDouble() >= chance) {
            return;
        }
        // Cancelling drops the whole hit, so no later listener or damage step sees it.
        event.setCanceled(true);
        Vec3 at = victim.getBoundingBox().getCenter();
        // The seed mixes the victim id and the game time, so repeated dodges vary. For example, id
        // 5 at game time 1000 gives 5 * 19 + 1000 = 1095.
        PoisonMagic.impact(level, at, 0.9F, 3, victim.getId() * 19L + level.getGameTime());
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BREEZE_JUMP,
                SoundSource.PLAYERS, 0.9F, 1.4F);
    }

    // Scale every poison spell's damage for a forced dragon, and optionally apply venom on each hit.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onForcedSpell(LivingIncomingDamageEvent event) {
        if (!(event.getSource() instanceof io.github.manasmods.tensura.damage.TensuraDamageSource ds)
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        io.github.manasmods.manascore.skill.api.ManasSkillInstance spell = ds.tensura$getAbilityInstance();
        // The spell must map to the POISON element, and the attacker must be a forced poison
        // dragon. Otherwise the damage passes through unscaled.
        if (spell == null || DragonElement.ofSpell(spell.getSkillId()) != DragonElement.POISON || !PoisonMagic.forced(attacker)) {
            return;
        }
        NightmarePoisonMagicConfig.PoisonDragonForce cfg = NightmarePoisonMagicConfig.get().PoisonDragonForce;
        // A negative configured multiplier is clamped to 0, which zeroes the hit. A multiplier of
        // exactly 1 leaves the amount untouched.
        float multiplier = Math.max(0F, cfg.damageMultiplier);
        if (multiplier != 1.0F) {
            event.setAmount(event.getAmount() * multiplier);
        }
        LivingEntity victim = event.getEntity();
        // Skip self-hits and never re-apply venom from inside venom's own tick.
        if (cfg.scaleVenomOnHit && victim != attacker && !PoisonMagic.venomTicking()
                && victim.level() instanceof ServerLevel) {
            // Venom receives the original damage source together with the attacker, after the
            // amount was already scaled above.
            PoisonMagic.applyVenom(victim, attacker, event.getSource());
        }
    }

    // Poison immunity: veto the vanilla poison effect for a forced poison dragon.
    @SubscribeEvent
    public static void onEffectApplicable(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable event) {
        net.minecraft.world.effect.MobEffectInstance effect = event.getEffectInstance();
        LivingEntity entity = event.getEntity();
        if (effect == null || entity.level().isClientSide()) {
            return;
        }
        // Compares the underlying effect values, so holder identity does not matter.
        if (effect.getEffect().value() != net.minecraft.world.effect.MobEffects.POISON.value()) {
            return;
        }
        if (!NightmarePoisonMagicConfig.get().PoisonDragonForce.poisonImmunity) {
            return;
        }
        if (PoisonMagic.forced(entity)) {
            // This vetoes only the new application; a poison effect that is already running is not
            // removed by this listener.
            event.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** Whether an item is poisonous to the appetite - a poisonous potato, a spider eye, a pufferfish, or a potion of poison. */
    private static boolean poisonous(net.minecraft.world.item.ItemStack stack) {
        if (stack.is(Items.POISONOUS_POTATO) || stack.is(Items.SPIDER_EYE) || stack.is(Items.PUFFERFISH)) {
            return true;
        }
        // Only the plain POTION item is checked, and it counts when any of its effects, base or
        // custom, is poison.
        if (stack.is(Items.POTION)) {
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            if (contents != null) {
                for (MobEffectInstance effect : contents.getAllEffects()) {
                    if (effect.getEffect().value() == net.minecraft.world.effect.MobEffects.POISON.value()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The poison-dragon appetite: eating a poisonous item refills a slice of magicule, optionally cures poison, and vents
     * a burst of poisonous breath. Only applies when the eater has learned {@link PoisonMagics#POISON_DRAGON_APPETITE}.
     */
    @SubscribeEvent
    public static void onFinishUsing(net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof Player player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        NightmarePoisonMagicConfig.Appetite cfg = NightmarePoisonMagicConfig.get().Appetite;
        // All three gates must pass: the feature is enabled, the item is poisonous, and the player
        // has learned the appetite. Otherwise nothing happens, including the breath effect.
        if (!cfg.enabled || !poisonous(event.getItem()) || !PoisonMagic.learned(player, PoisonMagics.POISON_DRAGON_APPETITE)) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // A per-meal value of zero or less turns off the refill. So does a pool that is already
        // full, in which case nothing is written and nothing is marked dirty.
        if (existence != null && cfg.magiculePerMeal > 0) {
            double maxMp = EnergyHelper.getMaxMagicule(player);
            if (existence.getMagicule() < maxMp) {
                // The gain is the configured base passed through DragonSlayerProgression.appetite,
                // and the sum is capped at the maximum. With a maximum of 1000, a current 950 and
                // a gain of 100, the result is 1000.
                existence.setMagicule(Math.min(maxMp, existence.getMagicule() + DragonSlayerProgression.appetite(player, DragonElement.POISON, cfg.magiculePerMeal)));
                // Marks the existence data dirty only after it has actually changed.
                existence.markDirty();
            }
        }
        if (cfg.curePoison) {
            player.removeEffect(MobEffects.POISON);
        }
        Vec3 look = player.getLookAngle();
        // The breath starts 0.4 blocks ahead of the eyes along the look direction and 0.15 blocks
        // below them.
        Vec3 mouth = player.getEyePosition().add(look.scale(0.4D)).add(0.0D, -0.15D, 0.0D);
        // The packet seed combines game time * 13 with the player id. The breath plays whether or
        // not any magicule was restored.
        PoisonMagic.fx(level, mouth, new PoisonMagicFxPacket(8,
                player.getId(), -1, mouth, look, 0, 1.0F, level.getGameTime() * 13L + player.getId()));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_BURP,
                SoundSource.PLAYERS, 0.8F, 0.6F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), PoisonMagic.sizzle(),
                SoundSource.PLAYERS, 0.6F, 1.4F);
    }
}
