/*
 * Server-side event hooks for the fruits' passive effects. onDeath, at low priority, can cancel a
 * Gomu Gomu player's death when awakening succeeds, then restores a configured share of health.
 * onIncomingDamage, at high priority, first lets a Gura Gura player with the bubble up add a quake
 * to any direct non-ability hit on any living victim. For player victims who have a fruit skill
 * instance, it then cancels, scales or reflects damage according to their fruit. ability()
 * separates skill damage from ordinary damage in several branches, and flash() sends the visual
 * effect.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruits;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Cross-fruit passive hooks:
 *
 * - Gomu Gomu: Nika awakening revives the player on death.
 * - Gura Gura: direct hits while the bubble is up trigger a quake hit.
 * - Mera Mera: fire-tagged damage is cancelled; chance to phase through direct hits.
 * - Gomu Gomu: lightning and fall damage cancelled; projectiles bounce back;
 *   physical damage reduced.
 * - Bara Bara: blade and arrow hits are cancelled (Split).
 * - Uo Uo (Seiryu): 30% damage reduction in dragon form.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DevilFruitPassives {
    /**
     * Holds only static handlers and is never instantiated.
     */
    private DevilFruitPassives() {}

    //Gum-Gum Fruit (Nika Awakening): at 0 HP the player is revived if awakening succeeds.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // Skips deaths another handler already cancelled, non-players, and players without Gomu
        // Gomu.
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || DevilFruits.fruitOf(player) != DevilFruit.GOMU_GOMU) return;
        ManasSkillInstance s = FruitArts.instance(player, DevilFruit.GOMU_GOMU);
        if (s == null || !(s.getSkill() instanceof GomuGomuSkill gear)) return;
        // When nika() is already true, there is no revival; only a successful awaken() below
        // cancels the death.
        if (gear.nika()) return;

        DevilFruitPowerConfig.General g = FruitArts.cfg().General;
        // Optional config gates: mastery of the skill, and move 4 being active on the instance.
        if (g.nikaNeedsMastery && !s.isMastered(player)) return;
        if (g.nikaNeedsGearFourth && !gear.active(s, 4)) return;
        if (!DevilFruits.awaken(player)) return;
        event.setCanceled(true);
        // Health is the max health times nikaRevivedHealth clamped to 0..1, with a minimum of 1.
        // For example, 20 × 0.5 gives 10, while a setting of 0 gives 1.
        player.setHealth(Math.max(1f, player.getMaxHealth()
                * (float) Math.max(0, Math.min(1, g.nikaRevivedHealth))));
        player.removeAllEffects();
    }

    private static boolean ability(DamageSource source) {
        // True only for Tensura damage that carries an ability instance; vanilla sources count as
        // non-ability.
        return source instanceof TensuraDamageSource tds
                && tds.tensura$getAbilityInstance() != null;
    }

    private static void flash(ServerLevel level, LivingEntity e, int kind) {
        // The effect is centred on the bounding box and carries the entity's height and width.
        Vec3 c = e.getBoundingBox().getCenter();
        FruitArts.fx(level, c, new FruitFxPacket(kind, e.getId(), e.getId(), c,
                e.position(), 0, e.getBbHeight(), e.getBbWidth(),
                e.getRandom().nextLong()));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Damage is handled only on the server.
        if (!(victim.level() instanceof ServerLevel level)) return;

        //Gura-Gura: a direct hit from a player with the bubble up sends a quake hit
        DamageSource contact = event.getSource();
        Entity contactAttacker = contact.getEntity();
        Entity contactDirect = contact.getDirectEntity();
        // The attacker must be the direct entity, so projectiles and ability damage do not trigger
        // the quake. The victim may be any living entity, not only a player.
        if (contactAttacker instanceof ServerPlayer popper
                && contactAttacker != victim
                && contactDirect == contactAttacker          //melee/direct only:
                && !ability(contact)                         //no stacking on abilities
                && GuraGuraSkill.bubble(popper)
                && !DevilFruits.weakened(popper)) {
            GuraGuraSkill.quakeHit(popper, victim);
        }

        // Everything below applies only to players.
        if (!(victim instanceof ServerPlayer)) return;
        DevilFruit fruit = DevilFruits.fruitOf(victim);
        if (fruit == null || FruitArts.instance(victim, fruit) == null) return;
        // Being weakened by water only disables Mera's chance to phase; the other passives still
        // apply.
        boolean water = DevilFruits.weakened(victim);

        DamageSource source = event.getSource();
        Entity direct = source.getDirectEntity();

        switch (fruit) {
            case MERA_MERA -> {
                //fire never hits the logia body
                if (source.is(DamageTypeTags.IS_FIRE)) {
                    event.setCanceled(true);
                    return;
                }
                // nextDouble is in [0,1), so a chance of 0.25 phases about one hit in four, a
                // chance of 1 or more always phases, and 0 never does.
                if (!water && direct != null && !ability(source)
                        && victim.getRandom().nextDouble()
                        < FruitArts.cfg().General.meraIntangibleChance) {
                    event.setCanceled(true);
                    flash(level, victim, 18);
                    FruitArts.sound(level, victim.position(),
                            SoundEvents.FIRECHARGE_USE, 0.8f, 1.6f);
                }
            }
            case GOMU_GOMU -> {
                //lightning and falls don't hurt the rubber body
                if (source.is(DamageTypeTags.IS_LIGHTNING)
                        || source.is(TensuraDamageTypes.LIGHTNING_ELEMENTAL)
                        || source.is(TensuraDamageTypes.LIGHTNING)
                        || source.is(DamageTypeTags.IS_FALL)) {
                    event.setCanceled(true);
                    return;
                }
                if (ability(source)) return; //ability damage is left alone
                if (direct instanceof Projectile proj
                        && source.is(DamageTypeTags.IS_PROJECTILE)) {
                    //projectiles bounce back
                    event.setCanceled(true);
                    // The projectile reverses at 60% speed; hurtMarked makes the server resend the
                    // new velocity to clients.
                    proj.setDeltaMovement(proj.getDeltaMovement().scale(-0.6));
                    proj.hurtMarked = true;
                    flash(level, victim, 23);
                    FruitArts.sound(level, victim.position(),
                            SoundEvents.SLIME_JUMP, 1.0f, 1.4f);
                    return;
                }
                //gomu body soaks physical hits
                if (source.getEntity() != null) {
                    event.setAmount(event.getAmount()
                            * (float) Math.max(0, FruitArts.cfg().General.gomuPhysicalTaken));
                }
            }
            case BARA_BARA -> {
                //Split: direct hits with a sword, axe or trident, and arrows, pass through
                if (ability(source)) return;
                boolean blade = false;
                // A blade counts only for a direct melee hit, judged by the attacker's main-hand
                // item.
                if (source.getEntity() instanceof LivingEntity attacker
                        && direct == source.getEntity()) {
                    ItemStack held = attacker.getMainHandItem();
                    blade = held.getItem() instanceof SwordItem
                            || held.getItem() instanceof AxeItem
                            || held.getItem() instanceof TridentItem;
                }
                boolean projectile = direct instanceof AbstractArrow;
                if (blade || projectile) {
                    // The hit is cancelled whether or not claimSplit opens a window; the flash and
                    // sound play only when a new window opens. During Festival, Escape or a
                    // running window, blocked hits stay silent.
                    event.setCanceled(true);
                    if (BaraBaraSkill.claimSplit(victim)) {
                        flash(level, victim, 43);
                        FruitArts.sound(level, victim.position(),
                                SoundEvents.ITEM_BREAK, 1.0f, 1.6f);
                    }
                }
            }
            case UO_UO_SEIRYU -> {
                if (SeiryuSkill.dragon(victim)) {
                    // A 30% cut: 10 damage becomes 7. There is no ability check, so it applies to
                    // all damage while in dragon form.
                    event.setAmount(event.getAmount() * 0.7f);
                }
            }
            default -> {
            }
        }
    }

}
