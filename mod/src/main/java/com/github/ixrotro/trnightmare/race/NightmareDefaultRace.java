package com.github.ixrotro.trnightmare.race;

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
 * Base class for Nightmare race definitions.
 *
 * <p>All numeric values come from the {@link NightmareRaceStats} passed to the constructor, exposed via
 * {@link #getDefaultConfig()} and applied as attribute modifiers by {@link #applyDefaultAttributeModifiers()}.
 * Subclasses supply intrinsic skills and evolutions through the {@link Player}-based hooks; the
 * {@link ManasRaceInstance}-based overrides delegate to them for players and return empty/null otherwise.
 */
public abstract class NightmareDefaultRace extends DefaultRace {

    private final NightmareRaceStats stats;

    /**
     * @param difficulty same tier you would pass to {@link DefaultRace}
     * @param stats      numeric stat block for this race
     */
    protected NightmareDefaultRace(Difficulty difficulty, NightmareRaceStats stats) {
        super(difficulty);
        this.stats = stats;
        // Called from the constructor, so stats must be assigned first because getDefaultConfig()
        // returns it. An override of this method runs before subclass fields are initialized.
        applyDefaultAttributeModifiers();
    }

    @Override
    public final NightmareRaceStats getDefaultConfig() {
        return stats;
    }

    /**
     * Applies {@link #getDefaultConfig()} as additive attribute modifiers.
     */
    @Override
    public void applyDefaultAttributeModifiers() {
        RaceConfig.Default cfg = getDefaultConfig();
        // Size is halved into a bonus on top of base scale 1.0. Size 3.0 gives +1.0 (scale 2.0),
        // size 2.5 gives +0.75, and size 1.0 gives 0.
        double scaleBonus = (cfg.getSize() - 1.0) / 2.0;
        addAttributeModifier(Attributes.SCALE, TensuraRace.DEFAULT_RACE_ID, scaleBonus, AttributeModifier.Operation.ADD_VALUE);
        // Every stat is an ADD_VALUE modifier under the same DEFAULT_RACE_ID, added to the
        // attribute's base value.
        addAttributeModifier(Attributes.MAX_HEALTH, TensuraRace.DEFAULT_RACE_ID, cfg.getMaxHealth(),
                AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, TensuraRace.DEFAULT_RACE_ID,
                cfg.getMaxSpiritualHealth(), AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, TensuraRace.DEFAULT_RACE_ID, cfg.getAttack(),
                AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_SPEED, TensuraRace.DEFAULT_RACE_ID, cfg.getAttackSpeed(),
                AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, TensuraRace.DEFAULT_RACE_ID,
                cfg.getKnockbackResistance(), AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.MOVEMENT_SPEED, TensuraRace.DEFAULT_RACE_ID, cfg.getMovementSpeed(),
                AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER, TensuraRace.DEFAULT_RACE_ID,
                cfg.getSwimSpeed(), AttributeModifier.Operation.ADD_VALUE);
    }

    // --- Scalar getters derived from the stats ---

    public double getBaseHealth() {
        return stats.getMaxHealth();
    }

    /** Ratio of spiritual health to health, at least 1; 1 when health is (near) zero. */
    public double getSpiritualHealthMultiplier() {
        // The guard avoids dividing by zero. Example: 35 health with 300 spiritual health gives
        // 8.57; 6200 with 1120 gives 0.18, raised to 1.0.
        double hp = stats.getMaxHealth();
        if (hp <= 1e-6) {
            return 1.0;
        }
        return Math.max(1.0, stats.getMaxSpiritualHealth() / hp);
    }

    public float getPlayerSize() {
        return (float) stats.getSize();
    }

    public double getBaseAttackDamage() {
        return stats.getAttack();
    }

    public double getBaseAttackSpeed() {
        return stats.getAttackSpeed();
    }

    public double getKnockbackResistance() {
        return stats.getKnockbackResistance();
    }

    public double getMovementSpeed() {
        return stats.getMovementSpeed();
    }

    /**
     * Jump height for this race: the default player jump power for a height of 2.0.
     */
    public double getJumpHeight() {
        // Fixed for every race; it does not read stats.
        return JumpPowerCompat.defaultPlayer(2.0F);
    }

    // --- Skills + evolution graph ---

    public abstract List<TensuraSkill> getIntrinsicSkills(Player player);

    /**
     * Null entries from the subclass are dropped into a fresh list each call. Entities that are
     * not players always get an empty list.
     */
    public final List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            List<ManasSkill> out = new ArrayList<>();
            for (TensuraSkill t : getIntrinsicSkills(p)) {
                if (t != null) {
                    out.add(t);
                }
            }
            return out;
        }
        return List.of();
    }

    public abstract List<ManasRace> getNextEvolutions(Player player);

    @Override
    public final List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            // Non-players never reach the Player hook. Null races from the subclass are filtered
            // out.
            return withoutNullRaces(getNextEvolutions(p));
        }
        return List.of();
    }

    /**
     * {@link ManasRace}s leading to this one; none by default.
     */
    public List<ManasRace> getPreviousEvolutions(Player player) {
        return List.of();
    }

    @Override
    public final List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            return withoutNullRaces(getPreviousEvolutions(p));
        }
        return List.of();
    }

    /**
     * The default evolution for {@code player}; none by default.
     */
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    @Override
    public final ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            // The Player-based hooks here and below are consulted only for players; other entities
            // get null.
            return getDefaultEvolution(p);
        }
        return null;
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Override
    public final ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            return getAwakeningEvolution(p);
        }
        return null;
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    public final ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player p) {
            return getHarvestFestivalEvolution(p);
        }
        return null;
    }

    /** Returns {@code in} itself if it holds no nulls, otherwise a copy without them. */
    private static List<ManasRace> withoutNullRaces(List<ManasRace> in) {
        // Both the empty case and the no-null case return the caller's list itself, possibly
        // immutable. Only lists containing nulls are copied, so callers must not mutate the
        // result.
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

    // --- Evolution requirement overrides ---

    /**
     * Returns a custom requirement map for this race, or {@code null} to use the inherited requirements.
     */
    @Nullable
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return null;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Only null falls back to the inherited requirements. An empty map is returned as-is.
        Map<EvolutionRequirement, Float> custom = getNightmareEvolutionRequirements(previous, entity);
        if (custom != null) {
            return custom;
        }
        return super.getEvolutionRequirements(previous, entity);
    }
}
