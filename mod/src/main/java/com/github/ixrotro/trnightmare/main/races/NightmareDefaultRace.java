/*
 * Defines a race template that keeps a stats table, returns it as its default config and, during
 * construction, turns that config into flat attribute modifiers. The per-stat getters read the
 * table directly. Each race-API overload that takes a LivingEntity checks for a Player and
 * forwards to a Player-typed hook. The overloads that return race lists also strip null entries.
 * Evolution requirements come from an optional hook and fall back to the superclass when it
 * returns null.
 */
package com.github.ixrotro.trnightmare.main.races;

import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Base for races whose stats come from a NightmareRaceStats unless a subclass overrides
 * getDefaultConfig(). Subclasses implement the Player-typed hooks, and the overloads below adapt
 * them to the race API. Non-player entities always get an empty list or null.
 */
public abstract class NightmareDefaultRace extends DefaultRace {

    /**
     * Set once in the constructor. The getters below read it directly, so overriding
     * getDefaultConfig changes the attribute modifiers but not what these getters return.
     */
    private final NightmareRaceStats stats;

    protected NightmareDefaultRace(ManasRace.Difficulty difficulty, NightmareRaceStats stats) {
        super(difficulty);
        this.stats = stats;
        // Must come after the stats assignment, because the default getDefaultConfig returns that
        // field and the modifiers are built from it.
        this.applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // A subclass of another line may answer its own config section; the constructor's
        // modifiers then read that section.
        return this.stats;
    }

    public void applyDefaultAttributeModifiers() {
        RaceConfig.Default cfg = this.getDefaultConfig();
        // Turns size into a bonus on top of the base scale: size 1.0 adds 0, size 3.0 adds (3.0 -
        // 1.0) / 2 = 1.0, and a size below 1.0 gives a negative bonus.
        double scaleBonus = (cfg.getSize() - 1.0) / 2.0;
        // Every modifier shares the default race id and uses ADD_VALUE, so each config value is
        // added flat to the attribute's base rather than multiplied.
        this.addAttributeModifier(Attributes.SCALE, TensuraRace.DEFAULT_RACE_ID, scaleBonus, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.MAX_HEALTH, TensuraRace.DEFAULT_RACE_ID, cfg.getMaxHealth(), AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, TensuraRace.DEFAULT_RACE_ID, cfg.getMaxSpiritualHealth(), AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, TensuraRace.DEFAULT_RACE_ID, cfg.getAttack(), AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ATTACK_SPEED, TensuraRace.DEFAULT_RACE_ID, cfg.getAttackSpeed(), AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, TensuraRace.DEFAULT_RACE_ID, cfg.getKnockbackResistance(), AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, TensuraRace.DEFAULT_RACE_ID, cfg.getMovementSpeed(), AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER, TensuraRace.DEFAULT_RACE_ID, cfg.getSwimSpeed(), AttributeModifier.Operation.ADD_VALUE);
    }

    public double getBaseHealth() {
        return this.stats.getMaxHealth();
    }

    /**
     * Returns spiritual health divided by max health, never below 1.0. Max health 100 with
     * spiritual 250 gives 2.5, while spiritual 50 gives 1.0. A max health at or below 1e-6 returns
     * 1.0 before dividing, which avoids a zero or tiny divisor.
     */
    public double getSpiritualHealthMultiplier() {
        double hp = this.stats.getMaxHealth();
        if (hp <= 1e-6) {
            return 1.0;
        }
        return Math.max(1.0, this.stats.getMaxSpiritualHealth() / hp);
    }

    public float getPlayerSize() {
        return (float) this.stats.getSize();
    }

    public double getBaseAttackDamage() {
        return this.stats.getAttack();
    }

    public double getBaseAttackSpeed() {
        return this.stats.getAttackSpeed();
    }

    public double getKnockbackResistance() {
        return this.stats.getKnockbackResistance();
    }

    public double getMovementSpeed() {
        return this.stats.getMovementSpeed();
    }

    public double getJumpHeight() {
        // Ignores the stats table; the value comes from JumpPowerCompat.defaultPlayer with a fixed
        // 2.0f.
        return JumpPowerCompat.defaultPlayer(2.0f);
    }

    /**
     * Player-typed hook that each subclass supplies; the overload below adapts it and drops any
     * null entries it returns.
     */
    public abstract List<TensuraSkill> getIntrinsicSkills(Player entity);

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            // A new list is built so null skills are skipped and TensuraSkill elements are widened
            // to ManasSkill. Non-players fall through to an immutable empty list.
            List<ManasSkill> out = new ArrayList<>();
            for (TensuraSkill t : this.getIntrinsicSkills(p)) {
                if (t != null) {
                    out.add(t);
                }
            }
            return out;
        }
        return List.of();
    }

    public abstract List<ManasRace> getNextEvolutions(Player entity);

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            return withoutNullRaces(this.getNextEvolutions(p));
        }
        return List.of();
    }

    /**
     * Defaults to no previous races; the overload below removes nulls from whatever an override
     * returns.
     */
    public List<ManasRace> getPreviousEvolutions(Player entity) {
        return List.of();
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            return withoutNullRaces(this.getPreviousEvolutions(p));
        }
        return List.of();
    }

    @Nullable
    public ManasRace getDefaultEvolution(Player entity) {
        return null;
    }

    /**
     * Non-player entities get null without the Player hook being consulted; the awakening and
     * harvest festival overloads follow the same rule.
     */
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            return this.getDefaultEvolution(p);
        }
        return null;
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player entity) {
        return null;
    }

    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            return this.getAwakeningEvolution(p);
        }
        return null;
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player entity) {
        return null;
    }

    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            return this.getHarvestFestivalEvolution(p);
        }
        return null;
    }

    /**
     * Returns the input list itself when it is empty or holds no null, so callers may receive the
     * subclass's own list. A new list is built only when a null is found, and it keeps the
     * remaining races in order. The input must not be null, since isEmpty is called on it.
     */
    private static List<ManasRace> withoutNullRaces(List<ManasRace> in) {
        if (in.isEmpty()) {
            return in;
        }
        boolean hasNull = false;
        for (ManasRace r : in) {
            if (r == null) {
                hasNull = true;
                break;
            }
        }
        if (!hasNull) {
            return in;
        }
        List<ManasRace> out = new ArrayList<>(in.size());
        for (ManasRace r : in) {
            if (r != null) {
                out.add(r);
            }
        }
        return out;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The hook runs first, and any non-null map it returns, even an empty one, replaces the
        // superclass requirements entirely.
        Map<EvolutionRequirement, Float> custom = this.getNightmareEvolutionRequirements(previous, entity);
        if (custom != null) {
            return custom;
        }
        return super.getEvolutionRequirements(previous, entity);
    }

    /** When non-null, replaces the default evolution requirements for this race instance. */
    @Nullable
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Returning null here makes getEvolutionRequirements fall back to the superclass.
        return null;
    }
}
