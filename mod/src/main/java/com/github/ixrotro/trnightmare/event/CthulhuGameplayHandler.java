/*
 * Runs the server-side effects of the Cthulhu ultimate skill. A boolean in the skill instance's
 * tag marks Eternal World as active. Each player tick then snapshots magicule and aura into
 * persistent data and refills them up to that snapshot, for the owner and allied players in range.
 * Any entity inside an active zone has healing cancelled and lethal damage clamped to leave 1
 * health. Whiteout sessions queued by beginWhiteout count down on server ticks and drain a share
 * of max magicule once per second. A counter-freeze and a heat-death damage multiplier are also
 * handled here.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class CthulhuGameplayHandler {
    /**
     * Returned when the registry has no config or no Cthulhu section, so cfg() never yields null.
     */
    private static final NightmareUltSkillConfig.Cthulhu FALLBACK = new NightmareUltSkillConfig.Cthulhu();

    private static NightmareUltSkillConfig.Cthulhu cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Cthulhu != null ? root.Cthulhu : FALLBACK;
    }

    public static final String TAG_ETERNAL_ACTIVE = "trnightmare_cthulhu_eternal_active";
    public static final String TAG_MP_LOCK = "trnightmare_cthulhu_mp_lock";
    public static final String TAG_AURA_LOCK = "trnightmare_cthulhu_aura_lock";
    /**
     * The value of the cthulhu_fixation_submode tag that enables the counter-freeze.
     */
    private static final int M_FIXATION = 1;

    /**
     * Shared by all levels; sessions are added only by beginWhiteout and removed by the server
     * tick once their countdown reaches zero.
     */
    private static final List<WhiteoutSession> WHITEOUTS = new ArrayList<>();

    private CthulhuGameplayHandler() {}

    /**
     * True only when the entity has a Cthulhu instance with mastery of zero or more and its tag
     * flag is set; a missing skill yields false.
     */
    public static boolean isEternalWorldActive(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.CTHULHU.get())
                .filter(inst -> inst.getMastery() >= 0)
                .map(inst -> inst.getOrCreateTag().getBoolean(TAG_ETERNAL_ACTIVE))
                .orElse(false);
    }

    public static boolean isInsideEternalZone(LivingEntity center, LivingEntity target) {
        if (!isEternalWorldActive(center)) {
            return false;
        }
        double radius = cfg().eternalWorldRadius;
        // Compares squared distances, so no square root is needed; radius 10 admits targets with
        // distanceToSqr up to 100.
        return target.distanceToSqr(center) <= radius * radius;
    }

    private static boolean receivesEternalEnergyProtection(LivingEntity owner, LivingEntity other) {
        return other == owner || isAlly(owner, other);
    }

    /**
     * Two players are compared with Player.isAlliedTo; any other pair defers to
     * SubordinateHelper.isAlly.
     */
    private static boolean isAlly(LivingEntity owner, LivingEntity other) {
        if (other == owner) {
            return true;
        }
        if (owner instanceof Player ownerPlayer && other instanceof Player otherPlayer) {
            return ownerPlayer.isAlliedTo(otherPlayer);
        }
        return SubordinateHelper.isAlly(owner, other);
    }

    public static void beginWhiteout(ServerLevel level, ServerPlayer caster, int halfWidth, int durationTicks) {
        // Stores the dimension as a string key and the caster as a UUID, so no live level or
        // entity is held; the anchor is the caster's block position at cast time.
        WHITEOUTS.add(new WhiteoutSession(level.dimension().location().toString(), caster.getUUID(), caster.blockPosition(), halfWidth, durationTicks));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (WHITEOUTS.isEmpty()) {
            return;
        }
        Iterator<WhiteoutSession> it = WHITEOUTS.iterator();
        while (it.hasNext()) {
            WhiteoutSession session = it.next();
            // The decrement comes first, so drains fall only on positive multiples of 20; a
            // duration of 60 drains at 40 and at 20, and is removed at 0.
            session.ticksLeft--;
            if (session.ticksLeft <= 0) {
                it.remove();
                continue;
            }
            // Drain only once per second
            if (session.ticksLeft % 20 != 0) {
                continue;
            }
            // The level is looked up by its stored key on each drain; if it is not loaded, the
            // session keeps counting down without draining.
            ServerLevel level = null;
            for (ServerLevel l : event.getServer().getAllLevels()) {
                if (l.dimension().location().toString().equals(session.levelKey)) {
                    level = l;
                    break;
                }
            }
            if (level == null) {
                continue;
            }
            // A caster who is absent from that level skips the drain, but the session is kept.
            Player caster = level.getPlayerByUUID(session.casterId);
            if (!(caster instanceof ServerPlayer sp)) {
                continue;
            }
            // Built from the stored anchor, not the caster's current position, so the field stays
            // where it was cast.
            AABB box = CadenceTimeTickHandler.fieldAabb(session.anchor, session.halfWidth);
            double pct = cfg().whiteoutMpDrainPerSecond;
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (target == caster || !target.isAlive()) {
                    continue;
                }
                TensuraStorages.getExistenceFrom(target);
                double maxMp = EnergyHelper.getMaxMagicule(target);
                // A share of max magicule, not current; a pct of 0.05 on a max of 10000 drains 500
                // per second. Zero or negative amounts, such as from a zero max, are skipped.
                double amount = maxMp * pct;
                if (amount <= 0) {
                    continue;
                }
                EnergyHelper.drainEnergy(target, sp, amount, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        // Dropping the lock while the zone is inactive and no other zone covers the player makes
        // the next activation take a fresh snapshot.
        if (!isEternalWorldActive(player)) {
            if (!isInAnyEternalZone(player)) {
                clearEnergyLock(player);
            }
            return;
        }
        // applyEternalZone reaches the owner as well, since the owner is inside its own box and
        // always counts as protected.
        lockEnergy(player);
        applyEternalZone(player);
    }

    /**
     * The first call stores the current magicule and aura as the lock; later calls only raise
     * values back up to the lock and never lower them. With a lock of 500, a current value of 300
     * becomes 500, while 700 stays 700.
     */
    private static void lockEnergy(ServerPlayer player) {
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        CompoundTag pd = player.getPersistentData();
        if (!pd.contains(TAG_MP_LOCK)) {
            pd.putDouble(TAG_MP_LOCK, ex.getMagicule());
            pd.putDouble(TAG_AURA_LOCK, ex.getAura());
        }
        double mpLock = pd.getDouble(TAG_MP_LOCK);
        double auraLock = pd.getDouble(TAG_AURA_LOCK);
        if (ex.getMagicule() < mpLock) {
            ex.setMagicule(mpLock);
        }
        if (ex.getAura() < auraLock) {
            ex.setAura(auraLock);
        }
        ex.markDirty();
    }

    /**
     * Removing both keys makes the next lockEnergy take a new snapshot.
     */
    public static void clearEnergyLock(LivingEntity entity) {
        entity.getPersistentData().remove(TAG_MP_LOCK);
        entity.getPersistentData().remove(TAG_AURA_LOCK);
    }

    private static void applyEternalZone(ServerPlayer owner) {
        double radius = cfg().eternalWorldRadius;
        // The inflated box is only a coarse filter; isInsideEternalZone then applies the round
        // distance check, and only server players get their energy locked.
        AABB box = owner.getBoundingBox().inflate(radius);
        for (LivingEntity living : owner.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (!isInsideEternalZone(owner, living)) {
                continue;
            }
            if (living instanceof ServerPlayer ally && receivesEternalEnergyProtection(owner, ally)) {
                lockEnergy(ally);
            }
        }
    }

    // Damage inside an eternal zone never takes the victim below 1 health
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !isInAnyEternalZone(victim)) {
            return;
        }
        // A lethal hit is cut to health minus 1: health 5 and damage 8 gives 4, leaving 1 health.
        // At health 1 or below, the damage becomes 0.
        float remaining = victim.getHealth() - event.getNewDamage();
        if (remaining <= 0) {
            event.setNewDamage(Math.max(0, victim.getHealth() - 1));
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // Cancels every heal inside any active zone, including heals on the owner and allies.
        if (isInAnyEternalZone(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onCounterFreeze(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.CTHULHU.get())
                .filter(i -> i.getMastery() >= 0)
                .orElse(null);
        if (inst == null) {
            return;
        }
        if (inst.getOrCreateTag().getInt("cthulhu_fixation_submode") != M_FIXATION) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == player) {
            return;
        }
        // An absent key reads as 0, which is never after the game time, so with no window the hit
        // passes; a stale key is removed.
        long until = player.getPersistentData().getLong("trnightmare_cthulhu_counter_freeze_until");
        if (until <= player.level().getGameTime()) {
            player.getPersistentData().remove("trnightmare_cthulhu_counter_freeze_until");
            return;
        }
        if (!((Skill) inst.getSkill()).isInSlot(player, inst, 1)) {
            return;
        }
        // The point is added before isMastered is checked, so the point that completes mastery
        // already earns the mastered lock length. Removing the key afterwards makes one window
        // block a single hit.
        inst.addMasteryPoint(player);
        player.getPersistentData().remove("trnightmare_cthulhu_counter_freeze_until");
        var c = cfg();
        int lockTicks = inst.isMastered(player) ? c.counterFreezeLockTicksMastered : c.counterFreezeLockTicks;
        attacker.addEffect(new MobEffectInstance(NightmareMobEffects.CADENCE_WHITE_LOCK, lockTicks, 0, false, true, true));
        attacker.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CHILL),
                c.counterFreezeChillTicks, 0, false, true, true));
        // Reflects three times the incoming amount as magic damage: an 8-damage hit returns 24
        // while the player takes 0.
        float reflected = Math.max(0, event.getAmount() * 3.0F);
        if (reflected > 0) {
            attacker.hurt(player.damageSources().magic(), reflected);
        }
        event.setAmount(0);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeatDeathDamage(LivingDamageEvent.Pre event) {
        if (!event.getEntity().hasEffect(NightmareMobEffects.GABRIEL_HEAT_DEATH)) {
            return;
        }
        // This handler runs before the HIGH-priority eternal-zone clamp, so the clamp sees the
        // multiplied amount.
        if (isColdOrSpatialDamage(event.getSource())) {
            // A factor of 1.75, so 8 damage becomes 14.
            event.setNewDamage(event.getNewDamage() * 1.75F);
        }
    }

    /**
     * Matches the Tensura ice or space damage types, or any message id containing ice, cold, space
     * or spatial.
     */
    private static boolean isColdOrSpatialDamage(DamageSource source) {
        Holder<DamageType> key = source.typeHolder();
        return key.is(TensuraDamageTypes.ICE_ELEMENTAL)
                || key.is(TensuraDamageTypes.SPACE_ELEMENTAL)
                || source.getMsgId().contains("ice")
                || source.getMsgId().contains("cold")
                || source.getMsgId().contains("space")
                || source.getMsgId().contains("spatial");
    }

    private static boolean isInAnyEternalZone(LivingEntity target) {
        // Only players are searched, within the radius plus 4 blocks, and each is tested with the
        // exact distance check, so only a player's zone is ever found.
        double search = cfg().eternalWorldRadius + 4;
        for (Player player : target.level().getEntitiesOfClass(Player.class, target.getBoundingBox().inflate(search))) {
            if (isInsideEternalZone(player, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the flag off, marks the instance dirty and drops the energy lock, so a later
     * activation starts from a fresh snapshot.
     */
    public static void clearEternalState(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putBoolean(TAG_ETERNAL_ACTIVE, false);
        instance.markDirty();
        clearEnergyLock(entity);
    }

    /**
     * Only ticksLeft changes; the anchor is stored via immutable(), so a mutable position passed
     * in cannot move the field.
     */
    private static final class WhiteoutSession {
        final String levelKey;
        final UUID casterId;
        final BlockPos anchor;
        final int halfWidth;
        int ticksLeft;

        WhiteoutSession(String levelKey, UUID casterId, BlockPos anchor, int halfWidth, int ticksLeft) {
            this.levelKey = levelKey;
            this.casterId = casterId;
            this.anchor = anchor.immutable();
            this.halfWidth = halfWidth;
            this.ticksLeft = ticksLeft;
        }
    }
}
