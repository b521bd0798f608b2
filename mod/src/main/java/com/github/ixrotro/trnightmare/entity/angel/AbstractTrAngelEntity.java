package com.github.ixrotro.trnightmare.entity.angel;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the mod's humanoid lines that are not angels proper (giants, harpies, ogres, lineages): a
 * player-like body drawn with one texture, and a fixed list of skills granted by each stage.
 */
public abstract class AbstractTrAngelEntity extends PlayerLikeEntity {
    protected AbstractTrAngelEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /** Base attributes shared by every stage; each stage adds its own on top. */
    public static AttributeSupplier.Builder createAttributes(double maxHealth, double attackDamage, double movementSpeed) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, maxHealth)
                .add(Attributes.ATTACK_DAMAGE, attackDamage)
                .add(Attributes.MOVEMENT_SPEED, movementSpeed);
    }

    /** The texture the shared angel renderer draws this entity with. */
    public abstract ResourceLocation angelTexture();

    /** Skill ids ({@code namespace:path}) this stage is granted once. */
    protected abstract List<String> skillIdsForGrant();

    /** Whether this form refuses every harmful effect. */
    protected boolean blocksHarmfulEffects() {
        return false;
    }

    /** Whether this is the seraph, the caster form. */
    protected boolean seraph() {
        return false;
    }

    /** Combat goals of this form, added after the shared ones. */
    protected void registerCombatGoals() {
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.registerCombatGoals();
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return !(this.blocksHarmfulEffects() && !effect.getEffect().value().isBeneficial()) && super.canBeAffected(effect);
    }

    /**
     * Sets up a summon of {@code owner}: max health {@code maxHealth} at full health, the normal
     * spawn setup, then this form's skills, each learned once.
     */
    public void initFromOwner(LivingEntity owner, float maxHealth, ServerLevel level, DifficultyInstance difficulty) {
        AttributeInstance health = this.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(maxHealth);
        this.setHealth(this.getMaxHealth());
        this.finalizeSpawn(level, difficulty, MobSpawnType.MOB_SUMMONED, null);
        for (String id : this.skillIdsForGrant()) {
            ManasSkill skill = skill(id);
            if (skill != null && !SkillUtils.hasSkill(this, skill)) SkillHelper.learnSkill(this, skill);
        }
    }

    /** Presses a learned skill by id; false when this entity has not learned it. */
    protected boolean triggerSkillPress(String skillId, int mode) {
        ManasSkill skill = skill(skillId);
        Optional<ManasSkillInstance> instance = skill == null ? Optional.empty() : SkillAPI.getSkillsFrom(this).getSkill(skill);
        instance.ifPresent(i -> i.onPressed(this, 0, mode));
        return instance.isPresent();
    }

    @Nullable
    private static ManasSkill skill(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? null : SkillAPI.getSkillRegistry().get(rl);
    }
}
