package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodMagicConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.gear.BloodWeaponItem;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;

/**
 * Per-kind behaviour of a wielded {@link BloodWeaponItem}:
 *
 * <ul>
 *   <li><b>Sweep</b> — forced on for the scythe and the greatsword, off for
 *       the other kinds.</li>
 *   <li><b>Greatsword burst</b> — gated on a critical hit in the same tick.</li>
 *   <li><b>Lifesteal / bleed / echo</b> — applied to the damage actually dealt.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BloodWeaponHandler {

    /** Game time of the last greatsword critical hit; the burst trigger. */
    private static final String TAG_CRIT = "trnightmareBloodCrit";
    /** Set while echo damage is dealt so it can't re-trigger this hook. */
    private static final String TAG_ECHO = "trnightmareBloodEcho";

    private BloodWeaponHandler() {
    }

    private static BloodWeaponItem.Kind wielded(Player player) {
        ItemStack held = player.getMainHandItem();
        // Returns null for anything that is not a blood weapon wielded by this player. Every hook
        // below treats null as "do nothing".
        return held.getItem() instanceof BloodWeaponItem item
                && BloodWeaponItem.isWieldedBy(held, player) ? item.kind() : null;
    }

    /** Sweeping is reserved for the weapons the design gives a wide cleave. */
    @SubscribeEvent
    public static void onSweepAttack(SweepAttackEvent event) {
        BloodWeaponItem.Kind kind = wielded(event.getEntity());
        if (kind == null) {
            return;
        }
        // Only overrides the sweep decision while a blood weapon is wielded; otherwise the event
        // is left as it was.
        event.setSweeping(kind == BloodWeaponItem.Kind.SCYTHE
                || kind == BloodWeaponItem.Kind.GREATSWORD);
    }

    /** Remember which swing of a greatsword critted, so the burst is crit-gated. */
    @SubscribeEvent
    public static void onCritical(CriticalHitEvent event) {
        Player player = event.getEntity();
        if (wielded(player) != BloodWeaponItem.Kind.GREATSWORD || !event.isCriticalHit()) {
            return;
        }
        // Overwritten on every greatsword crit. Because the burst compares this value with the
        // current game time, a crit from an earlier tick never matches.
        player.getPersistentData().putLong(TAG_CRIT, player.level().getGameTime());
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Only the player's own direct hit counts, so projectiles and indirect damage are skipped.
        if (!(event.getSource().getEntity() instanceof Player player)
                || player.level().isClientSide()
                || event.getSource().getDirectEntity() != player) {
            return;
        }
        BloodWeaponItem.Kind kind = wielded(player);
        if (kind == null) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Echo damage re-enters this hook. While the flag is set, it cannot heal, bleed or echo a
        // second time.
        if (victim == player || player.getPersistentData().getBoolean(TAG_ECHO)) {
            return;
        }
        NightmareBloodMagicConfig.BloodArmory cfg = NightmareBloodMagicConfig.get().BloodArmory;
        // The damage actually dealt, after the entity's own reductions. Lifesteal and the echoes
        // scale from this value.
        float dealt = event.getNewDamage();

        // --- Lifesteal — the blade drinks a slice of what it cut. ---
        double share = kind == BloodWeaponItem.Kind.SCYTHE ? cfg.scytheLifesteal : cfg.lifesteal;
        if (dealt > 0.0F && share > 0.0) {
            // For example, 10 dealt with a share of 0.1 heals 1.
            player.heal((float) (dealt * share));
        }

        // --- Bleed — every blow opens (or refreshes) the bleeding wound. ---
        int want = Math.max(20, cfg.bleedSeconds * 20);
        MobEffectInstance current = victim.getEffect(NightmareMobEffects.BLEEDING);
        int amp = 0;
        // A dagger raises an existing wound by one level, capped at daggerMaxBleed. With a cap of
        // 3, level 2 becomes 3 and level 3 stays 3. A wound already above the cap is pulled down
        // to it.
        if (kind == BloodWeaponItem.Kind.DAGGERS && current != null) {
            // Daggers stack: every cut on an already-open wound hits harder.
            amp = Math.min(Math.max(0, cfg.daggerMaxBleed), current.getAmplifier() + 1);
        } else if (current != null) {
            // Other kinds keep the current level, and a fresh wound starts at 0.
            amp = current.getAmplifier();
        }
        // The duration is bleedSeconds × 20 ticks, never below 20. For example, 5 seconds gives
        // 100 ticks, and 0 or less gives 20.
        victim.addEffect(new MobEffectInstance(NightmareMobEffects.BLEEDING,
                want, amp, false, true, true), player);

        // --- Echo — spear pierce / greatsword burst. ---
        if (!(player.level() instanceof ServerLevel sl)) {
            return;
        }
        switch (kind) {
            case SPEAR -> pierce(sl, player, victim, dealt, cfg);
            case GREATSWORD -> {
                // The burst fires only when the stored crit is from this same tick, so an ordinary
                // swing never fires it.
                if (player.getPersistentData().getLong(TAG_CRIT) == sl.getGameTime()) {
                    burst(sl, player, victim, dealt, cfg);
                }
            }
            default -> {
                // Other kinds get only the lifesteal and bleed.
            }
        }
    }

    /** Whether another living mob is a fitting echo target, not an ally. */
    private static boolean valid(Player player, LivingEntity victim, LivingEntity e) {
        // Allies and marker armor stands are never echo targets, and neither are the player or the
        // original victim.
        return e != player && e != victim && e.isAlive()
                && !player.isAlliedTo(e)
                && !(e instanceof ArmorStand stand && stand.isMarker());
    }

    /** Deals {@code amount} of the player's blood damage to {@code mob}. */
    private static void echo(Player player, LivingEntity mob, float amount) {
        player.getPersistentData().putBoolean(TAG_ECHO, true);
        try {
            // Clear any immunity window so the echo lands even right after the swing.
            mob.invulnerableTime = 0;
            mob.hurt(BloodWeaponItem.bloodSource(player), amount);
        } finally {
            // Cleared in finally, so a throwing hurt cannot leave the player's echoes and
            // lifesteal blocked.
            player.getPersistentData().remove(TAG_ECHO);
        }
    }

    /** Spear — the blood pierces: fraction of the hit to mobs ahead along the thrust. */
    private static void pierce(ServerLevel sl, Player player, LivingEntity victim, float dealt,
                               NightmareBloodMagicConfig.BloodArmory cfg) {
        // Only the horizontal direction counts. When the victim is almost straight above or below
        // the player, there is no direction, and the spear does not pierce.
        Vec3 forward = victim.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
        if (forward.lengthSqr() < 1.0E-4) {
            return;
        }
        forward = forward.normalize();
        Vec3 from = victim.getBoundingBox().getCenter();
        Vec3 tip = from.add(forward.scale(cfg.spearPierceRange));
        AABB corridor = new AABB(from, tip).inflate(0.8);
        for (LivingEntity mob : sl.getEntitiesOfClass(LivingEntity.class, corridor,
                e -> valid(player, victim, e))) {
            // The corridor box is only a coarse query. A mob is hit only if the thrust line passes
            // through its slightly inflated box.
            if (mob.getBoundingBox().inflate(0.4).clip(from, tip).isEmpty()) {
                continue;
            }
            // For example, 12 dealt with a share of 0.5 deals 6 to each pierced mob.
            echo(player, mob, (float) (dealt * cfg.spearPierceShare));
        }
    }

    /** Greatsword — a crit detonates the cut: a share of damage + bleed to all nearby. */
    private static void burst(ServerLevel sl, Player player, LivingEntity victim, float dealt,
                              NightmareBloodMagicConfig.BloodArmory cfg) {
        Vec3 centre = victim.getBoundingBox().getCenter();
        double r = cfg.greatswordBurstRadius;
        for (LivingEntity mob : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(r),
                e -> valid(player, victim, e) && e.distanceToSqr(centre) <= r * r)) {
            echo(player, mob, (float) (dealt * cfg.greatswordBurstShare));
            // Burst bleed always starts at level 0, whatever the weapon's stacks.
            mob.addEffect(new MobEffectInstance(NightmareMobEffects.BLEEDING,
                    Math.max(20, cfg.bleedSeconds * 20), 0, false, true, true), player);
        }
        VoidFxEntity.spawn(sl, 14, centre, centre, (float) r, 18);
        sl.playSound(null, centre.x, centre.y, centre.z,
                SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, SoundSource.PLAYERS, 1.4F, 0.5F);
        sl.playSound(null, centre.x, centre.y, centre.z,
                SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.4F, 0.6F);
    }
}
