package com.github.ixrotro.trnightmare.ability.magic.truedragon.star;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragon.DragoNovaHelper;
import com.github.ixrotro.trnightmare.util.StardustHelper;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Drago Nova (Star Magic). Every {@code tierIntervalTicks} ticks you hold,
 * stardust is spent up to the next tier threshold and the damage steps up by
 * {@code damagePerTier}; release fires the current charge through
 * {@code DragoNovaHelper#fireNova}. Past the last threshold no more tiers
 * are bought.
 *
 * <p>Charging damages the user each time a threshold is reached, scaled by
 * the number of charges so far.
 *
 * <p>Once the next threshold can't be paid the charge turns "dry": no more
 * tiers are bought, but the charge still fires at its last reached tier.
 */
public class DragoNovaMagic extends StarMagic {

    /**
     * One entry per caster, from the first held tick until release removes it.
     */
    private static final Map<UUID, NovaCharge> CHARGES = new ConcurrentHashMap<>();

    private static final class NovaCharge {
        int spent;
        int charges;
        boolean dry;
        long lastTick; // game time of the last held tick; staleness = released
    }

    public int getDefaultCastTime() { return 0; }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) { return 0; }

    @Override
    public int getStardustCost(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return DragoNovaHelper.cfg().stardustPerSecond;
    }

    /** Number of tier thresholds reached on {@code spent} stardust. */
    public static int tierFor(int spent) {
        // This counts every threshold at or below spent, whatever the list order. With thresholds
        // 100, 300 and 600, spending 300 gives 2.
        int tier = 0;
        for (Number threshold : DragoNovaHelper.cfg().tierStardust) {
            if (spent >= threshold.intValue()) tier++;
        }
        return tier;
    }

    /** Nova damage at {@code spent} stardust: tiers reached times damage per tier, at least the base damage. */
    public static float damageFor(int spent) {
        NightmareTrueDragonMagicConfig.DragoNova c = DragoNovaHelper.cfg();
        // With baseDamage 50 and damagePerTier 40: zero tiers gives 50, one tier still gives 50,
        // and two tiers give 80.
        return Math.max(c.baseDamage, tierFor(spent) * c.damagePerTier);
    }

    /** Stardust threshold the user is charging toward, or -1 past the last threshold. */
    public static int nextTierStardust(int spent) {
        for (Number threshold : DragoNovaHelper.cfg().tierStardust) {
            // Returns the first threshold in list order that is above spent, so the list is read
            // as ascending. With 100, 300 and 600, spending 300 gives 600 and spending 600 gives
            // -1.
            if (spent < threshold.intValue()) return threshold.intValue();
        }
        return -1;
    }

    /** Whether the entity is holding a Nova charge; stale holds count as released. */
    public static boolean isCharging(LivingEntity entity) {
        NovaCharge charge = CHARGES.get(entity.getUUID());
        // A hold counts as live only within 2 game ticks of its last held tick. An entry left
        // behind without a release stops counting once it is older than that.
        return charge != null && entity.level().getGameTime() - charge.lastTick <= 2;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int chargeTime, int mode) {
        if (!(caster.level() instanceof ServerLevel level)) return true;
        if (chargeTime == 0) {
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) {
                CHARGES.remove(caster.getUUID()); // no lingering charge to fire on a later tap-release
                return false;
            }
            // Any previous entry is replaced, so a new hold never inherits spent or charges.
            CHARGES.put(caster.getUUID(), new NovaCharge());
        }
        NovaCharge charge = CHARGES.get(caster.getUUID());
        if (charge == null) return false; // no charge was started

        // This is refreshed every held tick so isCharging, and through it the toggled barrier,
        // stays true.
        charge.lastTick = level.getGameTime();

        // every interval spent holding buys the next tier while thresholds remain
        int next = nextTierStardust(charge.spent);
        // next > 0 excludes the -1 returned past the last threshold. Once dry, the charge never
        // buys again during this hold.
        if (chargeTime > 0 && chargeTime % DragoNovaHelper.cfg().tierIntervalTicks == 0
                && !charge.dry && next > 0) {
            // Only the difference to the next threshold is asked for. At 100 spent with the next
            // threshold at 300, that is 200.
            if (StardustHelper.isOutOfStardust(caster, next - charge.spent)) {
                // next threshold is unaffordable; the charge so far still fires
                charge.dry = true;
            } else {
                charge.spent = next;
                charge.charges++;
                // Self-damage grows with the charge count. At selfDamagePerCharge 2, the third
                // charge deals 6.
                selfDamage(level, instance, caster, mode, charge.charges);
                // Pitch is 0.8 plus 0.06 per tier, capped at 2.0 once 20 tiers are reached.
                DragoNovaHelper.chargeChime(level, caster,
                        0.8f + Math.min(1.2f, tierFor(charge.spent) * 0.06f)); // rises with each tier
            }
        }

        DragoNovaHelper.windUp(level, caster, chargeTime, visualCharge(charge.spent),
                DragoNovaHelper.Kind.NOVA);

        if (caster instanceof Player player && chargeTime % 4 == 0) {
            next = nextTierStardust(charge.spent);
            Component hud = Component.translatable(
                            next < 0 ? "trnightmare.skill.drago_nova.hud.max"
                                    : "trnightmare.skill.drago_nova.hud",
                            String.format("%,.0f", damageFor(charge.spent)),
                            String.format("%,d", charge.spent),
                            String.format("%,d", Math.max(0, next)), charge.charges)
                    .withStyle(charge.dry ? ChatFormatting.GRAY : ChatFormatting.LIGHT_PURPLE);
            player.displayClientMessage(hud, true);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster, int heldTime, int keyNumber, int mode) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        NovaCharge nova = CHARGES.remove(caster.getUUID());
        if (nova == null) {
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return;
            nova = new NovaCharge(); // fast cast: fires at 0 spent -> base damage
        }
        float damage = damageFor(nova.spent);
        DragoNovaHelper.fireNova(level, instance, caster, mode, damage,
                visualCharge(nova.spent), DragoNovaHelper.cfg().cooldown);
    }

    /** 0..1 fraction of thresholds reached, for the charge visuals. */
    private static float visualCharge(int spent) {
        // The divisor is at least 1, so an empty threshold list gives 0 instead of dividing by
        // zero.
        return (float) tierFor(spent) / Math.max(1, DragoNovaHelper.cfg().tierStardust.size());
    }

    /**
     * Hurts the caster for charging, through the star damage type with the
     * ability context attached. Bypasses invulnerability frames.
     */
    private void selfDamage(ServerLevel level, ManasSkillInstance instance,
                            LivingEntity caster, int mode, int charges) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(
                level, NightmareDamageTypes.STAR, caster);
        if (source instanceof TensuraDamageSource tDmg) {
            tDmg.tensura$setAbilityInstance(instance);
            tDmg.tensura$setAbilityMode(mode);
        }
        // Clearing invulnerability frames lets each charge's self-damage land even right after
        // another hit.
        caster.invulnerableTime = 0;
        caster.hurt(source, DragoNovaHelper.cfg().selfDamagePerCharge * charges);
    }

    /** Mastering Drago Nova re-syncs the True Dragon's Blessings tags. */
    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        TrueDragonBlessingsTag.sync(entity);
    }
}
