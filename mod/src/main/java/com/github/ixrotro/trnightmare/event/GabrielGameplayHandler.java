/*
 * Implements the server-side effects of the Gabriel ultimate skill through event listeners. Each
 * player tick applies Stillness when the skill is toggled. While Eternal World is flagged on the
 * skill instance, each tick also pins the magicule and aura of the owner and allied players to a
 * snapshot kept in persistent data. Damage listeners stop lethal hits and cancel healing for any
 * entity inside an active zone. A timed counter window debuffs attackers, and Heat Death boosts
 * cold or spatial damage before the Eternal World clamp runs.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class GabrielGameplayHandler {

    /**
     * Default Gabriel settings that cfg() returns whenever the registry has no config or no
     * Gabriel section.
     */
    private static final NightmareUltSkillConfig.Gabriel FALLBACK = new NightmareUltSkillConfig.Gabriel();

    /**
     * Stored on the Gabriel skill instance's tag, not on the entity; clearEternalState sets it
     * back to false.
     */
    public static final String TAG_ETERNAL_ACTIVE = "trnightmare_gabriel_eternal_active";
    /**
     * Persistent-data keys for the magicule and aura snapshot taken by lockEnergy; while the MP
     * key exists, a lock is in force.
     */
    public static final String TAG_MP_LOCK = "trnightmare_gabriel_mp_lock";
    public static final String TAG_AURA_LOCK = "trnightmare_gabriel_aura_lock";

    private GabrielGameplayHandler() {
    }

    /**
     * Looked up on every call, so config changes apply without any cached copy.
     */
    private static NightmareUltSkillConfig.Gabriel cfg() {
        NightmareUltSkillConfig c = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return c != null && c.Gabriel != null ? c.Gabriel : FALLBACK;
    }

    /**
     * Requires the Gabriel skill to be present, toggled on and at non-negative mastery; a missing
     * skill yields false.
     */
    public static boolean isStillnessActive(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.GABRIEL.get())
                .map(i -> i.isToggled() && i.getMastery() >= 0)
                .orElse(false);
    }

    /**
     * Unlike Stillness, this ignores the toggle and reads the boolean flag from the skill's tag; a
     * missing skill or flag gives false.
     */
    public static boolean isEternalWorldActive(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.GABRIEL.get())
                .filter(i -> i.getMastery() >= 0)
                .map(i -> i.getOrCreateTag().getBoolean(TAG_ETERNAL_ACTIVE))
                .orElse(false);
    }

    /**
     * Compares squared distances to avoid a square root, so a radius of 16 admits targets whose
     * squared distance is at most 256; always false while the center's own Eternal World is off.
     */
    public static boolean isInsideEternalZone(LivingEntity center, LivingEntity target) {
        if (!isEternalWorldActive(center)) return false;
        double r = cfg().eternalWorldRadius;
        return target.distanceToSqr(center) <= r * r;
    }

    /**
     * The owner and its allies are the only players whose energy gets locked inside the zone.
     */
    private static boolean receivesEternalEnergyProtection(LivingEntity owner, LivingEntity other) {
        return other == owner || isAlly(owner, other);
    }

    /**
     * Two players use vanilla team alliance; any other pairing defers to Tensura's subordinate
     * check.
     */
    private static boolean isAlly(LivingEntity owner, LivingEntity other) {
        if (other == owner) return true;
        if (owner instanceof Player o && other instanceof Player p) return o.isAlliedTo(p);
        return SubordinateHelper.isAlly(owner, other);
    }

    /* ============================================================
     * Tick
     * ============================================================ */

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs only on the logical server, once after each player tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;

        // Stillness is independent of Eternal World, and both can act in the same tick.
        if (isStillnessActive(player)) {
            applyStillness(player);
        }

        // Dropping the lock while Eternal World is off and no protecting zone covers the player
        // means the next activation takes a fresh snapshot instead of reusing old values.
        if (!isEternalWorldActive(player)) {
            if (!isInProtectingEternalZone(player)) clearEnergyLock(player);
            return;
        }
        // The owner is locked here and again inside applyEternalZone; the second call only
        // reapplies the same floor, because the snapshot already exists.
        lockEnergy(player);
        applyEternalZone(player);
    }

    private static void applyStillness(ServerPlayer player) {
        // Checks the fluid at the feet first and then the block below, so a player standing just
        // above a fluid surface also counts.
        FluidState fs = player.level().getFluidState(player.blockPosition());
        if (fs.isEmpty()) {
            fs = player.level().getFluidState(player.blockPosition().below());
        }
        if (!fs.isEmpty()) {
            // Clearing fall distance prevents fall damage from the drop, and the player is treated
            // as grounded while fluid is under or around them.
            player.resetFallDistance();
            player.setOnGround(true);
        }
    }

    /**
     * The first call takes the snapshot, and later calls only raise magicule and aura back up to
     * it, never lowering them. Example: with a snapshot of 1000 MP, spending down to 700 restores
     * 1000, while gaining up to 1200 leaves 1200 and the snapshot stays at 1000.
     */
    private static void lockEnergy(ServerPlayer player) {
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        var pd = player.getPersistentData();
        if (!pd.contains(TAG_MP_LOCK)) {
            pd.putDouble(TAG_MP_LOCK, ex.getMagicule());
            pd.putDouble(TAG_AURA_LOCK, ex.getAura());
        }
        double mpLock = pd.getDouble(TAG_MP_LOCK);
        double auraLock = pd.getDouble(TAG_AURA_LOCK);
        if (ex.getMagicule() < mpLock) ex.setMagicule(mpLock);
        if (ex.getAura() < auraLock) ex.setAura(auraLock);
        // Flags the existence storage as changed after any possible write.
        ex.markDirty();
    }

    /**
     * Removing both keys makes the next lockEnergy call take a fresh snapshot.
     */
    public static void clearEnergyLock(LivingEntity entity) {
        entity.getPersistentData().remove(TAG_MP_LOCK);
        entity.getPersistentData().remove(TAG_AURA_LOCK);
    }

    /**
     * The inflated box is only a coarse cube filter, and isInsideEternalZone then applies the
     * exact sphere. Only server players who are the owner or an ally get locked; other living
     * entities in range are skipped here but still fall under the damage and heal rules.
     */
    private static void applyEternalZone(ServerPlayer owner) {
        double r = cfg().eternalWorldRadius;
        AABB box = owner.getBoundingBox().inflate(r);
        for (LivingEntity living : owner.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (!isInsideEternalZone(owner, living)) continue;
            if (living instanceof ServerPlayer sp && receivesEternalEnergyProtection(owner, sp)) {
                lockEnergy(sp);
            }
        }
    }

    /* ============================================================
     * Damage: nobody dies under eternal, no healing under eternal
     * ============================================================ */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        // Runs at HIGH priority, after onHeatDeathDamage at HIGHEST, so boosted damage is clamped
        // as well.
        if (!isInAnyEternalZone(target)) return;
        float healthAfter = target.getHealth() - event.getNewDamage();
        // Example: at 10 health, a 15-damage hit gives healthAfter −5, so the damage becomes 9 and
        // health ends at 1. At 0.5 health, max() yields 0 damage.
        if (healthAfter <= 0) {
            event.setNewDamage(Math.max(0, target.getHealth() - 1));
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // Cancels every heal for an entity inside any active zone, including the owner and its
        // allies.
        if (isInAnyEternalZone(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onCounterFreeze(LivingIncomingDamageEvent event) {
        // Skips hits already cancelled by earlier listeners; this listener never cancels the
        // damage itself and only debuffs the attacker.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.GABRIEL.get())
                .filter(i -> i.getMastery() >= 0)
                .isEmpty()) return;

        // getLong returns 0 for a missing key, so without a stored deadline the window is closed.
        // The check is inclusive, so the counter still fires at a game time equal to the deadline.
        long until = player.getPersistentData().getLong("trnightmare_gabriel_counter_freeze_until");
        if (player.level().getGameTime() > until) return;
        // Only a living attacker other than the player is countered; sourceless or self-inflicted
        // damage is ignored.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == player) return;
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.GABRIEL.get()).orElse(null);
        if (inst == null) return;
        NightmareUltSkillConfig.Gabriel cfg = cfg();
        // Mastery picks which configured lock duration applies.
        int lockTicks = inst.isMastered(player) ? cfg.counterFreezeLockTicksMastered : cfg.counterFreezeLockTicks;
        // Amplifier 0, not ambient, with particles visible and the icon shown; the chill effect
        // uses the same flags.
        attacker.addEffect(new MobEffectInstance(NightmareMobEffects.CADENCE_WHITE_LOCK, lockTicks, 0, false, true, true));
        attacker.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CHILL),
                cfg.counterFreezeChillTicks, 0, false, true, true));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeatDeathDamage(LivingDamageEvent.Pre event) {
        // Uses HIGHEST priority so the multiplier is applied before the Eternal World clamp in
        // onDamage.
        if (!event.getEntity().hasEffect(NightmareMobEffects.GABRIEL_HEAT_DEATH)) return;
        if (isColdOrSpatialDamage(event.getSource())) {
            // Example: an 8-damage ice hit becomes 14.
            event.setNewDamage(event.getNewDamage() * 1.75f);
        }
    }

    /**
     * Matches either Tensura's ice or space damage types, or a message ID containing one of the
     * listed substrings.
     */
    private static boolean isColdOrSpatialDamage(DamageSource source) {
        var key = source.typeHolder();
        return key.is(TensuraDamageTypes.ICE_ELEMENTAL)
                || key.is(TensuraDamageTypes.SPACE_ELEMENTAL)
                || source.getMsgId().contains("ice")
                || source.getMsgId().contains("cold")
                || source.getMsgId().contains("space")
                || source.getMsgId().contains("spatial");
    }

    private static boolean isInAnyEternalZone(LivingEntity target) {
        // Widens the player search to 4 blocks beyond the radius, then each candidate owner gets
        // the exact sphere test; the target itself can be one of those owners.
        double r = cfg().eternalWorldRadius + 4;
        for (Player owner : target.level().getEntitiesOfClass(Player.class,
                target.getBoundingBox().inflate(r))) {
            if (isInsideEternalZone(owner, target)) return true;
        }
        return false;
    }

    /**
     * Same search as isInAnyEternalZone, but it also requires the target to be the owner or an
     * ally, so a player keeps a lock while another player's zone covers them.
     */
    private static boolean isInProtectingEternalZone(LivingEntity target) {
        double r = cfg().eternalWorldRadius + 4;
        for (Player owner : target.level().getEntitiesOfClass(Player.class,
                target.getBoundingBox().inflate(r))) {
            if (isInsideEternalZone(owner, target)
                    && receivesEternalEnergyProtection(owner, target)) return true;
        }
        return false;
    }

    /**
     * Turns off Eternal World on the instance, marks the instance changed, and drops the entity's
     * energy lock in one step.
     */
    public static void clearEternalState(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putBoolean(TAG_ETERNAL_ACTIVE, false);
        instance.markDirty();
        clearEnergyLock(entity);
    }
}
