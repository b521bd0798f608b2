/*
 * Supplies stats for the four Next Generation races by delegating to a Human-line section of
 * HumanConfig and adding a health bonus. Each constant pairs a selector into HumanConfig with a
 * selector into NextGenerationConfig. Nothing is cached, so every getter reads whatever config
 * objects the registry and NextGenerationConfig.get return at that call. Only max health differs
 * from the base race.
 */
package com.github.ixrotro.trnightmare.race.nextgeneration;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.NextGenerationConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.race.HumanConfig;
import io.github.manasmods.tensura.config.race.RaceConfig;

import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/**
 * Shared stats for the four Next-Generation races. Each mirrors its base race's config (same
 * attributes, same mana bounds) but adds its configured health bonus. Mapping: Lesser→Human,
 * Greater→Enlightened Human, Demonoid→Human Saint, Divine Demonoid→Divine Human.
 */
public final class NextGenerationStats extends RaceConfig.Default {
    /**
     * The first lambda picks the base section and the second the bonus field. For example, with a
     * Human max health of 20 and a lesserHealthBonus of 10, LESSER.getMaxHealth() returns 30.
     */
    public static final NextGenerationStats LESSER = new NextGenerationStats(h -> h.Human, c -> c.lesserHealthBonus);
    public static final NextGenerationStats GREATER = new NextGenerationStats(h -> h.EnlightenedHuman, c -> c.greaterHealthBonus);
    public static final NextGenerationStats DEMONOID = new NextGenerationStats(h -> h.HumanSaint, c -> c.demonoidHealthBonus);
    public static final NextGenerationStats DIVINE_DEMONOID = new NextGenerationStats(h -> h.DivineHuman, c -> c.divineDemonoidHealthBonus);

    private final Function<HumanConfig, RaceConfig.Default> counterpart;
    private final ToDoubleFunction<NextGenerationConfig> bonus;

    /**
     * The constructor is private, so the four constants above are the only instances.
     */
    private NextGenerationStats(Function<HumanConfig, RaceConfig.Default> counterpart,
                                ToDoubleFunction<NextGenerationConfig> bonus) {
        this.counterpart = counterpart;
        this.bonus = bonus;
    }

    private RaceConfig.Default base() {
        return this.counterpart.apply(ConfigRegistry.getConfig(HumanConfig.class));
    }

    /**
     * A null NextGenerationConfig yields a bonus of 0, so max health falls back to the base race's
     * value instead of failing.
     */
    private double healthBonus() {
        NextGenerationConfig cfg = NextGenerationConfig.get();
        return cfg == null ? 0D : this.bonus.applyAsDouble(cfg);
    }

    @Override public double getMinAura() { return this.base().getMinAura(); }
    @Override public double getMaxAura() { return this.base().getMaxAura(); }
    @Override public double getMinMagicule() { return this.base().getMinMagicule(); }
    @Override public double getMaxMagicule() { return this.base().getMaxMagicule(); }
    @Override public double getSize() { return this.base().getSize(); }
    /**
     * This is the only getter that adds anything; the other eleven forward the base value
     * unchanged, including max spiritual health.
     */
    @Override public double getMaxHealth() { return this.base().getMaxHealth() + this.healthBonus(); }
    @Override public double getMaxSpiritualHealth() { return this.base().getMaxSpiritualHealth(); }
    @Override public double getAttack() { return this.base().getAttack(); }
    @Override public double getAttackSpeed() { return this.base().getAttackSpeed(); }
    @Override public double getKnockbackResistance() { return this.base().getKnockbackResistance(); }
    @Override public double getMovementSpeed() { return this.base().getMovementSpeed(); }
    @Override public double getSwimSpeed() { return this.base().getSwimSpeed(); }
}
