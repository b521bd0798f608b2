// Stand-in for Tensura's DefaultRace: a race with config stats, alignment, intrinsic skills and evolutions.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.storage.Alignment;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/**
 * Each race holds its own fresh RaceConfig.Default and derives its base stats from it. Alignment,
 * spiritual, divine and elemental checks give fixed defaults. Skills, evolutions and requirements
 * come back empty or null, so RaceHelper.evolveRace(player, awakening) gets false for any race
 * shown here.
 */
public class DefaultRace extends TensuraRace {
    private final RaceConfig.Default config = new RaceConfig.Default();

    public DefaultRace() { this(ManasRace.Difficulty.INTERMEDIATE); }
    public DefaultRace(ManasRace.Difficulty difficulty) { super(difficulty); }

    public RaceConfig.Default getDefaultConfig() { return config; }
    public Alignment getAlignment() { return Alignment.DEFAULT; }
    public boolean isSpiritual() { return false; }
    public boolean isDivine() { return false; }
    public boolean isMajin() { return getAlignment() == Alignment.MAJIN; }
    public boolean hasGuaranteeElemental() { return false; }
    public double getElementalSpiritsChance(Element element, SpiritualMagic.SpiritLevel level) { return 0.0; }
    /** Adds this race's config stats as modifiers: scale grows half a unit per size unit above 1. */
    public void applyDefaultAttributeModifiers() {
        RaceConfig.Default c = getDefaultConfig();
        net.minecraft.resources.ResourceLocation id = TensuraRace.DEFAULT_RACE_ID;
        var add = net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE;
        addAttributeModifier(net.minecraft.world.entity.ai.attributes.Attributes.SCALE, id, (c.getSize() - 1.0) / 2.0, add);
        addAttributeModifier(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, id, c.getMaxHealth(), add);
        addAttributeModifier(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_SPIRITUAL_HEALTH, id, c.getMaxSpiritualHealth(), add);
        addAttributeModifier(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, id, c.getAttack(), add);
        addAttributeModifier(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED, id, c.getAttackSpeed(), add);
        addAttributeModifier(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE, id, c.getKnockbackResistance(), add);
        addAttributeModifier(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, id, c.getMovementSpeed(), add);
        addAttributeModifier(io.github.manasmods.manascore.attribute.api.ManasCoreAttributes.SWIM_SPEED_MULTIPLIER, id, c.getSwimSpeed(), add);
    }

    public double getBaseHealth() { return 20.0 + getDefaultConfig().getMaxHealth(); }
    public double getSpiritualHealthMultiplier() { return 1.0; }
    public float getPlayerSize() { return (float) getDefaultConfig().getSize(); }
    public double getBaseAttackDamage() { return 1.0 + getDefaultConfig().getAttack(); }
    public double getBaseAttackSpeed() { return 4.0 + getDefaultConfig().getAttackSpeed(); }
    public double getKnockbackResistance() { return getDefaultConfig().getKnockbackResistance(); }
    public double getJumpHeight() { return 1.0; }
    public double getMovementSpeed() { return 0.1 + getDefaultConfig().getMovementSpeed(); }
    public double getSprintSpeed() { return 0.13 + getDefaultConfig().getMovementSpeed(); }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) { return Map.of(); }

    /**
     * In this stub, this always gives true, while onActivateAbility does nothing, so the race
     * ability packet ends in a no-op.
     */
    public boolean canActivateAbility(ManasRaceInstance instance, LivingEntity entity) { return true; }
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {}
    /** Called when an entity of this race attacks; returning false cancels. */
    public boolean onAttackEntity(ManasRaceInstance instance, LivingEntity attacker, LivingEntity target, net.minecraft.world.damagesource.DamageSource source,
                                  io.github.manasmods.manascore.network.api.util.Changeable<Float> amount) { return true; }
}
