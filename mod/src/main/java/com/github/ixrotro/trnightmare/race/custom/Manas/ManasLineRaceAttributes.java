/*
 * Exposes one static entry point, applyWithoutScale, which forwards to a static helper inside a
 * private nested DefaultRace subclass; that helper writes seven configured attribute values onto
 * the race it is given.
 */
package com.github.ixrotro.trnightmare.race.custom.Manas;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Applies the configured attribute values to races of the
 * Manas line (Einherjar &gt; Manas) as plain additions, without any scaling.
 */
public final class ManasLineRaceAttributes {

    /**
     * No instances; only the static method is used.
     */
    private ManasLineRaceAttributes() {}

    /**
     * Not constructed in this file; it holds the static apply helper.
     */
    private static final class Bridge extends DefaultRace {
        private Bridge() {
            super(io.github.manasmods.manascore.race.api.ManasRace.Difficulty.HARD);
        }

        /**
         * Throws UnsupportedOperationException if called; apply receives its config as an argument
         * instead.
         */
        @Override
        public RaceConfig.Default getDefaultConfig() {
            throw new UnsupportedOperationException();
        }

        /**
         * Every modifier uses TensuraRace.DEFAULT_RACE_ID and ADD_VALUE, so each configured number
         * is added to the attribute's base before any multiplying modifiers: a configured max
         * health of 40 on a base of 20 gives 60.
         */
        private static void apply(DefaultRace race, RaceConfig.Default cfg) {
            race.addAttributeModifier(Attributes.MAX_HEALTH, TensuraRace.DEFAULT_RACE_ID, cfg.getMaxHealth(), AttributeModifier.Operation.ADD_VALUE);
            race.addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, TensuraRace.DEFAULT_RACE_ID, cfg.getMaxSpiritualHealth(), AttributeModifier.Operation.ADD_VALUE);
            race.addAttributeModifier(Attributes.ATTACK_DAMAGE, TensuraRace.DEFAULT_RACE_ID, cfg.getAttack(), AttributeModifier.Operation.ADD_VALUE);
            race.addAttributeModifier(Attributes.ATTACK_SPEED, TensuraRace.DEFAULT_RACE_ID, cfg.getAttackSpeed(), AttributeModifier.Operation.ADD_VALUE);
            race.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, TensuraRace.DEFAULT_RACE_ID, cfg.getKnockbackResistance(), AttributeModifier.Operation.ADD_VALUE);
            race.addAttributeModifier(Attributes.MOVEMENT_SPEED, TensuraRace.DEFAULT_RACE_ID, cfg.getMovementSpeed(), AttributeModifier.Operation.ADD_VALUE);
            // Swim speed goes through ManasCore's multiplier attribute, also as a plain addition.
            race.addAttributeModifier(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER, TensuraRace.DEFAULT_RACE_ID, cfg.getSwimSpeed(), AttributeModifier.Operation.ADD_VALUE);
        }
    }

    /**
     * Takes the race and its config separately, so EinherjarRace and ManasRace each pass the
     * result of their own getDefaultConfig.
     */
    public static void applyWithoutScale(DefaultRace race, RaceConfig.Default cfg) {
        Bridge.apply(race, cfg);
    }
}
