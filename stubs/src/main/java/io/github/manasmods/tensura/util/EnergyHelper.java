// Stand-in for Tensura's EnergyHelper: EP = magicule + aura, maxima on attributes, current values in the existence storage.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.EnergyConfig;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public final class EnergyHelper {
    public static final EnergyConfig CONFIG = ConfigRegistry.getConfig(EnergyConfig.class);

    public enum GainType { NONE, NORMAL, NORMAL_EXCEED_MAX, MAX }
    public enum DrainType { MAGICULE, AURA, EP, MAX_EP }

    private EnergyHelper() {}

    private static double attr(LivingEntity e, Holder<Attribute> a) {
        AttributeInstance i = e.getAttribute(a);
        return i == null ? 0 : i.getValue();
    }
    private static double base(LivingEntity e, Holder<Attribute> a) {
        AttributeInstance i = e.getAttribute(a);
        return i == null ? 0 : i.getBaseValue();
    }
    /** A new base value, unless an ATTRIBUTE_BASE_CHANGE_EVENT listener answers false. */
    private static void setBase(LivingEntity e, Holder<Attribute> a, double v) {
        AttributeInstance i = e.getAttribute(a);
        if (i == null || i.getBaseValue() == v || TensuraEntityEvents.ATTRIBUTE_BASE_CHANGE_EVENT.invoker().change(e, i, i.getBaseValue(), v).isFalse()) return;
        i.setBaseValue(v);
    }

    public static double getMaxMagicule(LivingEntity e) { return attr(e, TensuraAttributes.MAX_MAGICULE); }
    public static double getMaxAura(LivingEntity e) { return attr(e, TensuraAttributes.MAX_AURA); }
    public static double getMaxEP(LivingEntity e) { return getMaxMagicule(e) + getMaxAura(e); }
    public static double getBaseMaxMagicule(LivingEntity e) { return base(e, TensuraAttributes.MAX_MAGICULE); }
    public static double getBaseMaxAura(LivingEntity e) { return base(e, TensuraAttributes.MAX_AURA); }
    public static double getBaseMaxEP(LivingEntity e) { return getBaseMaxMagicule(e) + getBaseMaxAura(e); }
    public static void setMaxMagicule(LivingEntity e, double v) { setBase(e, TensuraAttributes.MAX_MAGICULE, v); }
    public static void setMaxAura(LivingEntity e, double v) { setBase(e, TensuraAttributes.MAX_AURA, v); }

    /** Splits a new base EP evenly over magicule and aura, keeping the current ratio when there is one. */
    public static void setBaseMaxEP(LivingEntity e, double ep) {
        double total = getBaseMaxEP(e), ratio = total > 0 ? getBaseMaxMagicule(e) / total : 0.5;
        setMaxMagicule(e, ep * ratio);
        setMaxAura(e, ep * (1 - ratio));
    }

    public static void multiplyMaxEP(Player player, double multiplier) {
        setMaxMagicule(player, getBaseMaxMagicule(player) * multiplier);
        setMaxAura(player, getBaseMaxAura(player) * multiplier);
    }

    private static double gained(double current, double amount, double max, GainType type) {
        return switch (type) {
            case NONE -> current;
            case NORMAL -> Math.min(current + amount, Math.max(max, current));
            case NORMAL_EXCEED_MAX -> current + amount;
            case MAX -> max;
        };
    }

    public static void gainMagicule(LivingEntity e, double amount, GainType type) {
        IExistence ex = TensuraStorages.getExistenceFrom(e);
        ex.setMagicule(gained(ex.getMagicule(), amount, getMaxMagicule(e), type));
        ex.markDirty();
    }

    public static void gainAura(LivingEntity e, double amount, GainType type) {
        IExistence ex = TensuraStorages.getExistenceFrom(e);
        ex.setAura(gained(ex.getAura(), amount, getMaxAura(e), type));
        ex.markDirty();
    }

    /** True when the entity lacks the magicule or aura; otherwise both are paid. */
    public static boolean isOutOfEnergy(LivingEntity e, double aura, double magicule) {
        if (e instanceof Player p && p.isCreative()) return false;
        IExistence ex = TensuraStorages.getExistenceFrom(e);
        if (ex.getMagicule() < magicule || ex.getAura() < aura) return true;
        ex.setMagicule(ex.getMagicule() - magicule);
        ex.setAura(ex.getAura() - aura);
        ex.markDirty();
        return false;
    }

    public static boolean isOutOfEnergy(LivingEntity e, ManasSkillInstance instance, double aura, double magicule) {
        return isOutOfEnergy(e, aura, magicule);
    }

    public static boolean isOutOfEnergy(LivingEntity e, ManasSkillInstance instance, int mode, float multiplier) {
        if (!(instance.getSkill() instanceof TensuraSkill skill)) return false;
        return isOutOfEnergy(e, instance, skill.getAuraCost(e, instance, mode) * multiplier, skill.getMagiculeCost(e, instance, mode) * multiplier);
    }

    public static boolean isOutOfEnergy(LivingEntity e, ManasSkillInstance instance, int mode) {
        return isOutOfEnergy(e, instance, mode, 1.0F);
    }

    /** Pays what it can of the magicule cost and returns the magicule still lacking (0 when fully paid). */
    public static double isOutOfMagiculeConsuming(LivingEntity e, double cost) { return isOutOfMagiculeConsuming(e, cost, 0.0); }

    /** Pays what it can, keeping {@code reserve} magicule; returns the magicule still lacking. */
    public static double isOutOfMagiculeConsuming(LivingEntity e, double cost, double reserve) {
        IExistence ex = TensuraStorages.getExistenceFrom(e);
        double paid = Math.max(0, Math.min(ex.getMagicule() - reserve, cost));
        ex.setMagicule(ex.getMagicule() - paid);
        ex.markDirty();
        return cost - paid;
    }

    public static boolean hasEnergyDrainImmunity(LivingEntity target, @Nullable LivingEntity drainer) {
        return target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN) || target instanceof Player p && p.isCreative();
    }

    /** Takes {@code amount} energy from the target (with {@code percentage}, that share of the drained pool); the drainer gains it by
     *  {@code gain}. ENERGY_DRAIN_EVENT runs first: an interrupting false stops the drain, and type, gain, amount and percentage go on as
     *  the listeners leave them. Returns whether any was taken. */
    public static boolean drainEnergy(LivingEntity target, @Nullable Entity drainer, double amount, boolean percentage, DrainType drain, GainType gain) {
        Changeable<DrainType> type = Changeable.of(drain);
        Changeable<GainType> gainType = Changeable.of(gain);
        Changeable<Double> amountChange = Changeable.of(amount);
        Changeable<Boolean> percentageChange = Changeable.of(percentage);
        if (TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker().drain(target, drainer, type, gainType, amountChange, percentageChange).isFalse()
                || type.isEmpty() || amountChange.isEmpty()) return false;
        drain = type.get();
        gain = gainType.isEmpty() ? GainType.NONE : gainType.get();
        percentage = Boolean.TRUE.equals(percentageChange.get());
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        double pool = switch (drain) { case MAGICULE -> ex.getMagicule(); case AURA -> ex.getAura(); case EP, MAX_EP -> ex.getMagicule() + ex.getAura(); };
        amount = percentage ? pool * amountChange.get() : amountChange.get();
        if (!percentage && drain != DrainType.EP && drain != DrainType.MAX_EP && pool < amount) return false;
        double take = Math.max(0, Math.min(amount, pool)), mp = 0, ap = 0;
        switch (drain) {
            case MAGICULE -> mp = take;
            case AURA -> ap = take;
            case EP, MAX_EP -> {
                mp = pool > 0 ? take * ex.getMagicule() / pool : 0;
                ap = take - mp;
                if (drain == DrainType.MAX_EP) {
                    setMaxMagicule(target, Math.max(getBaseMaxMagicule(target) - mp, 0));
                    setMaxAura(target, Math.max(getBaseMaxAura(target) - ap, 0));
                }
            }
        }
        ex.setMagicule(ex.getMagicule() - mp);
        ex.setAura(ex.getAura() - ap);
        ex.markDirty();
        if (drainer instanceof LivingEntity living && gain != GainType.NONE) {
            if (mp > 0) gainMagicule(living, mp, gain);
            if (ap > 0) gainAura(living, ap, gain);
        }
        return mp + ap > 0;
    }

    public static double getEPMultiplierByNamespace(LivingEntity e) { return 1.0; }

    public static double getEPGain(LivingEntity victim, @Nullable LivingEntity killer, boolean forSoul) {
        double gain = getMaxEP(victim) * CONFIG.epGainPercentage / 100.0 * getEPMultiplierByNamespace(victim);
        return Math.min(gain, CONFIG.maximumEPSteal);
    }

    public static double getEPGain(LivingEntity victim, @Nullable LivingEntity killer) { return getEPGain(victim, killer, false); }
}
