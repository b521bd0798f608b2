package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shared helper for soul-point gain and consumption, including the Soul Bank
 * multiplier granted by the Belial skill. Any soul points received through
 * {@link #addSoulPoints} are multiplied by 1.25 once the holder has Belial at
 * any mastery.
 */
public final class SoulBankHelper {
    private static final double SOUL_BANK_MULTIPLIER = 1.25D;

    private SoulBankHelper() {}

    public static boolean hasSoulBank(LivingEntity entity) {
        // Any mastery of zero or more counts; an entity without Belial has no Soul Bank.
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.BELIAL.get())
            .map(inst -> inst.getMastery() >= 0.0D)
            .orElse(false);
    }

    /**
     * True when {@code entity} is allowed to harvest souls: it has the Soul Bank,
     * or it is a Demon Lord Seed / True Demon Lord.
     */
    public static boolean canHarvestSouls(LivingEntity entity) {
        if (hasSoulBank(entity)) return true;
        var ex = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);
        return ex.isDemonLordSeed() || ex.isTrueDemonLord();
    }

    /**
     * True when {@code killer} is allowed to gain souls from {@code victim}: the
     * usual harvest gate ({@link #canHarvestSouls}) or an active soul-harvest
     * virtual-world zone.
     */
    public static boolean canHarvestKillSouls(LivingEntity killer, LivingEntity victim) {
        if (canHarvestSouls(killer)) return true;
        return VirtualWorldHelper.isSoulHarvestZone(killer, victim);
    }

    /**
     * Returns the whole-soul count (raw points / 1000).
     */
    public static int getSoulCount(LivingEntity entity) {
        // Integer division floors, so 2999 points count as 2 souls.
        return TensuraStorages.getExistenceFrom(entity).getSoulPoints() / 1000;
    }

    /**
     * Credits soul points to the entity's existence storage, applying the
     * Soul Bank 1.25× multiplier when the holder has Belial. The stored value is
     * capped at {@link Integer#MAX_VALUE}.
     *
     * @param entity Recipient. Soul Bank multiplier is applied to this entity.
     * @param rawPoints Pre-multiplier soul points to grant.
     */
    public static void addSoulPoints(LivingEntity entity, double rawPoints) {
        // Zero or negative gains are ignored and never reach the redirect or the storage.
        if (rawPoints <= 0.0D) return;
        // A soulless server player may have the gain redirected elsewhere by the deal system.
        if (entity instanceof net.minecraft.server.level.ServerPlayer sp) {
            net.minecraft.server.level.ServerLevel reLevel = sp.serverLevel();
            // The redirect check runs before the Soul Bank multiplier, so a redirected gain is
            // passed on unmultiplied, and nothing is credited here.
            if (com.github.ixrotro.trnightmare.feature.deal.DealManager.redirectSoulPointsIfSoulless(reLevel, sp, rawPoints)) {
                return;
            }
        }
        if (hasSoulBank(entity)) {
            rawPoints *= SOUL_BANK_MULTIPLIER;
        }
        var ex = TensuraStorages.getExistenceFrom(entity);
        // The sum is taken in double so it cannot overflow int before the cap; the cast then drops
        // any fraction, e.g. 999 + 0.6 stores 999.
        double next = Math.min(Integer.MAX_VALUE, ex.getSoulPoints() + rawPoints);
        ex.setSoulPoints((int) next);
        ex.markDirty();
    }

    /**
     * Computes a soul-point gain from a kill (EP gain scaled by the configured
     * EP-to-soul rate) and routes it through {@link #addSoulPoints}. The killer
     * must pass {@link #canHarvestKillSouls}.
     */
    public static void grantKillSouls(LivingEntity killer, LivingEntity victim) {
        if (!canHarvestKillSouls(killer, victim)) return;
        // The rate is a percentage of the EP gain; for example, an EP gain of 10,000 at a rate of
        // 10 yields 1000 points, one whole soul.
        double gain = io.github.manasmods.tensura.util.EnergyHelper.getEPGain(victim, killer, false)
            * TensuraRace.BASE_CONFIG.epToSoulRate / 100.0;
        addSoulPoints(killer, gain);
    }

    /**
     * Grants a player killer a soul bonus based on the victim's max EP:
     * (maxEP / 1000) × 0.05 / 20 souls, credited as raw points.
     */
    public static void grantWhiteFlareBonus(LivingEntity killer, LivingEntity victim) {
        if (!(killer instanceof net.minecraft.world.entity.player.Player)) return;
        double bp = io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(victim) / 1000.0D;
        // For example, a max EP of 200,000 gives 200 × 0.05 / 20 = 0.5 souls, credited as 500 raw
        // points, or 625 with the Soul Bank.
        double gain = bp * 0.05D / 20.0D;
        addSoulPoints(killer, gain * 1000.0D);
    }

    /**
     * Consumes one whole soul (1000 raw points) from the holder.
     *
     * @return {@code true} when a full soul was spent.
     */
    public static boolean tryConsumeOneSoul(LivingEntity entity) {
        // With fewer than 1000 points available, nothing is drained and false is returned.
        if (getSoulCount(entity) < 1) return false;
        return tryConsumeSoulPoints(entity, 1000) >= 1000;
    }

    /**
     * Internal soul-consumption primitive. Drains up to {@code maxPoints} from the
     * holder's soul points and writes the post-drain value back. Returns the actual
     * number of points drained (may be less than requested when fewer points are
     * available). Callers that need an all-or-nothing gate compare the return
     * value to {@code maxPoints}.
     */
    public static int tryConsumeSoulPoints(LivingEntity entity, int maxPoints) {
        var ex = TensuraStorages.getExistenceFrom(entity);
        int available = ex.getSoulPoints();
        // A zero or negative balance is left untouched and nothing is drained.
        if (available <= 0) return 0;
        int burn = Math.min(available, maxPoints);
        ex.setSoulPoints(available - burn);
        ex.markDirty();
        return burn;
    }
}
