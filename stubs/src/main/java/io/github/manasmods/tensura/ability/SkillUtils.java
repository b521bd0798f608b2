// Stand-in for Tensura's SkillUtils: queries on an entity's learned skills (has, fully, mastered, toggled) and common checks.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.dimension.TensuraDimensions;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.text.DecimalFormat;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Answers skill queries by looking the skill up in the entity's skill storage, where a null skill
 * always gives no instance, and checks status effects, dimensions and player abilities for
 * teleport, healing and flight rules.
 */
public class SkillUtils {
    public static final DecimalFormat ROUND_DOUBLE = new DecimalFormat("#.##");

    protected SkillUtils() {}

    private static Optional<ManasSkillInstance> get(LivingEntity entity, @Nullable ManasSkill skill) {
        return skill == null ? Optional.empty() : SkillAPI.getSkillsFrom(entity).getSkill(skill);
    }

    public static @Nullable ManasSkillInstance getSkillOrNull(LivingEntity entity, @Nullable ManasSkill skill) { return get(entity, skill).orElse(null); }
    /** Teaches the skill (as SkillHelper does); false when it was already known. */
    public static boolean learnSkill(LivingEntity entity, ManasSkill skill) { return SkillHelper.learnSkill(entity, skill); }
    public static boolean hasSkill(LivingEntity entity, @Nullable ManasSkill skill) { return get(entity, skill).isPresent(); }
    /** Learned and no longer in training (mastery not negative). */
    public static boolean hasSkillFully(LivingEntity entity, @Nullable ManasSkill skill) { return get(entity, skill).filter(i -> i.getMastery() >= 0).isPresent(); }
    public static boolean hasSkillPermanently(LivingEntity entity, @Nullable ManasSkill skill) { return get(entity, skill).filter(i -> !i.isTemporarySkill()).isPresent(); }
    public static boolean isSkillMastered(LivingEntity entity, @Nullable ManasSkill skill) { return get(entity, skill).filter(i -> i.isMastered(entity)).isPresent(); }
    public static boolean isSkillToggled(LivingEntity entity, @Nullable ManasSkill skill) { return get(entity, skill).filter(ManasSkillInstance::isToggled).isPresent(); }

    public static boolean inSpiritualWorld(ResourceKey<Level> dimension) { return dimension == TensuraDimensions.LABYRINTH || dimension == TensuraDimensions.HELL; }
    public static boolean shouldCancelTeleportation(LivingEntity entity) { return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE)); }
    public static boolean shouldCancelDimensionTravel(LivingEntity entity) { return shouldCancelTeleportation(entity); }
    public static boolean shouldCancelHealing(LivingEntity entity) { return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.CURSE)); }
    public static boolean shouldCancelSeverance(LivingEntity entity, @Nullable Entity attacker) { return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE)); }
    public static boolean canFlyLegit(Player player) { return player.isCreative() || player.isSpectator() || player.getAbilities().mayfly; }
}
