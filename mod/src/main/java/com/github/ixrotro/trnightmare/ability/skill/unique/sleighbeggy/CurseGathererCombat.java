/*
 * Runs the Curse Gatherer skill's server-side behaviour: it grants the skill once essence-eating
 * statistics reach a threshold, then drives the per-second tick, key presses, and NeoForge damage,
 * effect and death events. Almost every effect is gated by a progression flag read from the
 * curse_gatherer tree, where a value above zero means unlocked and some values also act as
 * fractions or tiers. The skill tag is shared state: pressTrack writes the heart mark, tickTrack
 * reads or clears it, tick mirrors the sense tier, and onDeath stores the revive cooldown. Some
 * features run off the Sleigh Beggy instance: chise forms and the Weak Heart spent by the last
 * stand.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.sleighbeggy;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.CurseGathererConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Combat hooks for Curse Gatherer: granting by eating essences, periodic
 * regeneration and cleansing, heart tracking, chise form toggles, damage
 * modifiers, effect resistances and the two death saves.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CurseGathererCombat {

    /**
     * Only static members; the class is never instantiated.
     */
    private CurseGathererCombat() {
    }

    /**
     * Progression tree that every flag lookup in this class reads from.
     */
    public static final ResourceLocation TREE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "curse_gatherer");

    /** Current sense tier, mirrored into the skill tag. */
    public static final String TAG_SENSE = "sense";

    /** UUID of the tracked target; present only while one is marked. */
    public static final String TAG_HEART = "heart";

    /**
     * Game time in ticks at which revive becomes usable again; an absent key reads as 0, so the
     * first revive is available at once.
     */
    private static final String TAG_REVIVE_AT = "reviveAt";

    private static boolean has(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, ExtraSkills.CURSE_GATHERER.get());
    }

    /**
     * Callers treat a result above zero as unlocked; regen, regrow and scale_resist are also used
     * as fractions, and sense_tier as a tier number.
     */
    private static double flag(Player player, String name) {
        return RacialProgressionService.flag(player, TREE, name);
    }

    /**
     * Returns null when the entity lacks the skill, so callers must null-check.
     */
    private static ManasSkillInstance instance(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.CURSE_GATHERER.get()).orElse(null);
    }

    // ===================================================================
    // Awakening — by eating
    // ===================================================================

    /**
     * Grants the skill to a Sleigh Beggy holder once enough dragon, holy and
     * daemon essences have been eaten, counted from the item-used statistics.
     */
    public static void tryGrant(ServerPlayer player) {
        // Holders are never granted the skill twice.
        if (has(player)) {
            return;
        }
        if (!SkillUtils.hasSkill(player, UniqueSkills.SLEIGH_BEGGY.get())) {
            return;
        }
        // Clamped so a config of zero or less still requires one of each; with essencesEach = 3,
        // three of each essence must have been eaten.
        int need = Math.max(1, CurseGathererConfig.get().essencesEach);
        // All three counts must reach the threshold; one short type blocks the grant.
        if (eaten(player, TensuraMobDropItems.DRAGON_ESSENCE.get()) < need
                || eaten(player, NightmareMobDrops.HOLY_ESSENCE.get()) < need
                || eaten(player, TensuraMobDropItems.DAEMON_ESSENCE.get()) < need) {
            return;
        }
        SkillHelper.learnSkill(player, ExtraSkills.CURSE_GATHERER.get());
    }

    /**
     * Reads the player's ITEM_USED statistic, so the count covers every use the statistics hold,
     * not only uses since this skill mattered.
     */
    private static int eaten(ServerPlayer player, Item item) {
        return player.getStats().getValue(Stats.ITEM_USED.get(item));
    }

    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        // Only server players are checked, since the grant reads server-side statistics.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        var item = event.getItem().getItem();
        if (item == TensuraMobDropItems.DRAGON_ESSENCE.get()
                || item == NightmareMobDrops.HOLY_ESSENCE.get()
                || item == TensuraMobDropItems.DAEMON_ESSENCE.get()) {
            // Each essence eaten re-runs the full threshold check.
            tryGrant(player);
        }
    }

    // ===================================================================
    // Tick
    // ===================================================================

    /**
     * Once a second: refresh the stored sense tier, apply regeneration, clear
     * harmful effects when cleansing is unlocked, and update heart tracking.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity entity) {
        // Gated to game times that are multiples of 20, so the body runs once a second at the
        // normal tick rate.
        if (!(entity instanceof Player player) || entity.level().getGameTime() % 20 != 0) {
            return;
        }
        CurseGathererConfig cfg = CurseGathererConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        // The sense tier can change after the grant, so it is kept in sync here.
        int sense = (int) flag(player, "sense_tier");
        // The tag is written and synced only on change, avoiding a sync every second.
        if (tag.getInt(TAG_SENSE) != sense) {
            tag.putInt(TAG_SENSE, sense);
            instance.markDirty();
            SkillAPI.getSkillsFrom(entity).markDirty();
        }
        // The heal is a fraction of max health per second: regen 0.02 with max health 20 heals
        // 0.4; below the regrowBelow share, regrow is added on top.
        double heal = flag(player, "regen");
        if (entity.getHealth() < entity.getMaxHealth() * cfg.regrowBelow) {
            heal += flag(player, "regrow");
        }
        // No healing at full health or after death.
        if (heal > 0 && entity.getHealth() < entity.getMaxHealth() && entity.isAlive()) {
            entity.heal((float) (entity.getMaxHealth() * heal));
        }
        // This tick only runs at multiples of 20, so the window below 20 passes once per interval;
        // with interval 100, cleansing happens at times 0, 100, 200 and so on. The clamp to at
        // least 20 means a value of 20 or less cleanses every second.
        if (flag(player, "cleanse") > 0 && entity.level().getGameTime() % Math.max(20, cfg.cleanseInterval) < 20) {
            // Effects are collected first and removed afterwards, so the active-effect collection
            // is not changed while it is being iterated.
            List<Holder<MobEffect>> harmful = new ArrayList<>();
            for (MobEffectInstance active : entity.getActiveEffects()) {
                if (active.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    harmful.add(active.getEffect());
                }
            }
            harmful.forEach(entity::removeEffect);
        }
        tickTrack(instance, player);
    }

    // ===================================================================
    // Essence sense — tracking
    // ===================================================================

    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /**
     * Shows the marked target on the action bar: name, distance and direction.
     * The arrow is relative to the player's facing.
     */
    private static void tickTrack(ManasSkillInstance instance, Player player) {
        CompoundTag tag = instance.getOrCreateTag();
        // With no mark, no action-bar text is shown.
        if (!tag.hasUUID(TAG_HEART)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        UUID id = tag.getUUID(TAG_HEART);
        // The lookup searches only this level, so a target that is unloaded or in another
        // dimension counts as lost.
        Entity target = level.getEntity(id);
        if (!(target instanceof LivingEntity living) || !living.isAlive()) {
            // Target gone or dead: drop the mark.
            tag.remove(TAG_HEART);
            instance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
            player.displayClientMessage(
                    Component.translatable("trnightmare.curse_gatherer.heart_lost").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        Vec3 to = target.position().subtract(player.position());
        // Converts the offset to Minecraft yaw, where 0 faces +Z: a target straight along +Z gives
        // atan2 = 90°, so want = 0; a target along −X gives want = 90.
        float want = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
        // Wrapped into −180..180, with 0 meaning dead ahead and positive values to the player's
        // right.
        float delta = Mth.wrapDegrees(want - player.getYRot());
        // Rounds to the nearest 45° sector: delta 100 gives 2.22, which rounds to 2 and shows "→";
        // delta −45 gives −1, which floorMod turns into 7 and shows "↖"; ±180 maps to "↓".
        int slot = Math.floorMod(Math.round(delta / 45.0F), ARROWS.length);
        // Distance is truncated to whole blocks; the message goes to the action bar and is
        // refreshed every second.
        player.displayClientMessage(
                Component.translatable("trnightmare.curse_gatherer.heart",
                                target.getDisplayName(), (int) to.length(), ARROWS[slot])
                        .withStyle(ChatFormatting.RED),
                true);
    }

    /**
     * Marks the looked-at entity as the tracked heart, or releases the mark
     * when looking at nothing. Requires sense tier 3.
     */
    public static void pressTrack(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return;
        }
        // Below tier 3 the press is silently ignored.
        if (flag(player, "sense_tier") < 3) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Null means nothing living is in view within trackMarkRange.
        LivingEntity target = GolemCommands.lookedAtTarget(entity, CurseGathererConfig.get().trackMarkRange);
        if (target == null) {
            // Looking at nothing releases the current mark.
            if (tag.hasUUID(TAG_HEART)) {
                tag.remove(TAG_HEART);
                player.displayClientMessage(
                        Component.translatable("trnightmare.curse_gatherer.heart_released")
                                .withStyle(ChatFormatting.GRAY),
                        true);
            }
        } else {
            // A new target overwrites any previous mark.
            tag.putUUID(TAG_HEART, target.getUUID());
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ENDER_EYE_DEATH, SoundSource.PLAYERS, 0.8F, 0.7F);
        }
        // Dirty is marked even when nothing changed, for example when releasing with no mark set.
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    // ===================================================================
    // Chise forms
    // ===================================================================

    /** Toggles a chise form on the Sleigh Beggy instance, if the given flag is unlocked. */
    public static void pressForm(LivingEntity entity, ChiseForms.Form form, String flag) {
        if (!(entity instanceof Player player)) {
            return;
        }
        // Forms live on the Sleigh Beggy instance, not on this skill's instance, so without Sleigh
        // Beggy nothing happens.
        ManasSkillInstance sleigh = SleighBeggyCombat.instance(entity);
        if (sleigh == null) {
            return;
        }
        // The caller names the flag, so each form can be unlocked separately.
        if (flag(player, flag) <= 0) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.curse_gatherer.form_locked").withStyle(ChatFormatting.RED), true);
            return;
        }
        ChiseForms.toggle(sleigh, entity, form);
    }

    // ===================================================================
    // Defence — incoming damage
    // ===================================================================

    /** Set while sweep damage is dealt, so it does not trigger rend or sweep again. */
    private static boolean sweeping;

    /**
     * Low priority runs after normal-priority handlers have already adjusted the amount.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        CurseGathererConfig cfg = CurseGathererConfig.get();

        // Reduced damage while below the low-health threshold.
        if (victim instanceof Player owner && has(victim) && flag(owner, "low_health") > 0
                && victim.getHealth() < victim.getMaxHealth() * cfg.lowHealthBelow) {
            // With lowHealthTaken 0.5, incoming damage is halved.
            event.setAmount((float) (event.getAmount() * cfg.lowHealthTaken));
        }

        // Flat damage resistance from scales.
        if (victim instanceof Player owner && has(victim)) {
            // The flag value is the fraction removed, and it compounds with the low-health cut: 10
            // damage × 0.5 × (1 − 0.2) = 4.
            double scales = flag(owner, "scale_resist");
            if (scales > 0) {
                event.setAmount((float) (event.getAmount() * (1.0 - scales)));
            }
        }

        DamageSource source = event.getSource();
        // The attacker must be both the cause and the direct entity, which excludes projectiles.
        // The sweeping check stops sweep's own hurt calls, which re-enter this handler, from
        // triggering rend or sweep again.
        if (sweeping || !(source.getEntity() instanceof Player attacker)
                || source.getDirectEntity() != attacker || !has(attacker)) {
            return;
        }

        // Rend: bonus damage plus bleeding.
        if (flag(attacker, "rend") > 0) {
            // With rendBonus 0.25, a hit of 8 becomes 10.
            event.setAmount((float) (event.getAmount() * (1 + cfg.rendBonus)));
            victim.addEffect(new MobEffectInstance(NightmareMobEffects.BLEEDING,
                    Math.max(1, cfg.rendBleedTicks), 0, false, true, true), attacker);
        }

        // Sweep: a share of the hit spreads to nearby hostiles.
        if (flag(attacker, "sweep") > 0) {
            // The sweep uses the amount after rend, so 10 × a sweepShare of 0.5 deals 5 to each
            // nearby hostile.
            sweep(attacker, victim, event.getAmount() * (float) cfg.sweepShare, cfg.sweepRadius);
        }
    }

    /**
     * Deals sweep damage to hostile non-player entities around the victim,
     * skipping the attacker's subordinates.
     */
    private static void sweep(Player attacker, LivingEntity victim, float amount, double radius) {
        sweeping = true;
        try {
            // Searches the victim's box grown by radius, leaving out the victim, the attacker and
            // dead entities.
            for (LivingEntity other : victim.level().getEntitiesOfClass(LivingEntity.class,
                    victim.getBoundingBox().inflate(radius),
                    e -> e != victim && e != attacker && e.isAlive())) {
                // Counts as hostile if it is an Enemy or a mob currently targeting the attacker;
                // players are never hit.
                boolean hostile = other instanceof Enemy
                        || (other instanceof Mob mob && mob.getTarget() == attacker);
                if (!hostile || other instanceof Player) {
                    continue;
                }
                if (OwnershipCompatHelper.isSubordinate(attacker, other)) {
                    continue;
                }
                // Clears the hit cooldown so sweep damage is not swallowed by recent
                // invulnerability frames.
                other.invulnerableTime = 0;
                other.hurt(attacker.damageSources().playerAttack(attacker), amount);
            }
        } finally {
            // Reset in finally so an exception during hurt cannot leave sweeping stuck on, which
            // would disable rend and sweep for good.
            sweeping = false;
        }
        attacker.level().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    // ===================================================================
    // Resistance — effects that would be applied
    // ===================================================================

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Player owner) || !has(entity)) {
            return;
        }
        // Compares the underlying effect values, so a match does not depend on which holder
        // instance was passed.
        var effect = event.getEffectInstance().getEffect().value();
        boolean sickness = effect == MobEffects.POISON.value()
                || effect == MobEffects.HUNGER.value()
                || effect == MobEffects.CONFUSION.value()
                || effect == TensuraMobEffects.FATAL_POISON.get()
                || effect == TensuraMobEffects.MAGICULE_POISON.get()
                || effect == TensuraMobEffects.CORROSION.get();
        boolean curse = effect == MobEffects.WITHER.value()
                || effect == TensuraMobEffects.CURSE.get();
        if ((sickness && flag(owner, "poison_resist") > 0) || (curse && flag(owner, "curse_resist") > 0)) {
            // Blocks the effect before it is applied; effects already active are left alone.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    // ===================================================================
    // Death — the two last stands
    // ===================================================================

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Skips deaths already cancelled by another handler and damage that bypasses
        // invulnerability, such as /kill.
        if (event.isCanceled() || !(entity instanceof Player player) || entity.level().isClientSide()
                || !has(entity) || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        CurseGathererConfig cfg = CurseGathererConfig.get();

        // Last stand: spend a sufficiently full Weak Heart to survive.
        ManasSkillInstance sleigh = SleighBeggyCombat.instance(entity);
        // The last stand is tried first, and returning on success keeps the revive cooldown
        // unspent.
        if (flag(player, "last_stand") > 0 && sleigh != null) {
            double stored = SleighBeggyCombat.weakHeart(sleigh);
            // Requires a positive store of at least lastStandMinShare of capacity: with capacity
            // 100 and a share of 0.5, at least 50 is needed.
            if (stored > 0 && stored >= SleighBeggyCombat.weakHeartCapacity(entity) * cfg.lastStandMinShare) {
                // The whole Weak Heart is spent, not only the required share.
                SleighBeggyCombat.setWeakHeart(sleigh, entity, 0);
                saved(event, player, cfg.lastStandHeal, "trnightmare.curse_gatherer.last_stand");
                return;
            }
        }

        // Revive: survive on a cooldown stored in the skill tag.
        ManasSkillInstance mine = instance(entity);
        if (mine != null && flag(player, "revive") > 0) {
            long now = entity.level().getGameTime();
            // Revive only fires once the stored game time has been reached; otherwise the death
            // proceeds.
            if (now >= mine.getOrCreateTag().getLong(TAG_REVIVE_AT)) {
                // The cooldown is in ticks, and a negative config is clamped to 0.
                mine.getOrCreateTag().putLong(TAG_REVIVE_AT, now + Math.max(0, cfg.reviveCooldown));
                mine.markDirty();
                SkillAPI.getSkillsFrom(entity).markDirty();
                saved(event, player, cfg.reviveHeal, "trnightmare.curse_gatherer.revived");
            }
        }
    }

    private static void saved(LivingDeathEvent event, Player player, double heal, String message) {
        // Cancelling the death event is what keeps the player alive.
        event.setCanceled(true);
        // Health is set, not added, to a share of max health with a floor of 1: max 20 with heal
        // 0.3 gives 6, and heal 0 gives 1.
        player.setHealth(Math.max(1.0F, (float) (player.getMaxHealth() * heal)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.7F);
        player.displayClientMessage(Component.translatable(message).withStyle(ChatFormatting.RED), true);
    }
}
