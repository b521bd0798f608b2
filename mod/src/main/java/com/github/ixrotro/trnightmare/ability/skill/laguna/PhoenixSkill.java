package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Laguna blessing Phoenix: revives its holder; Phoenix Next builds on it.
 */
public class PhoenixSkill extends LagunaSkill {

    public PhoenixSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/phoenix.png");
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return this.isLagunaPassiveActive(instance, entity);
    }

    /** Tag key of the death types already revived from. */
    public static final String DEATH_TYPES = "PhoenixDeathTypes";

    /** Spiritual damage can never be revived from. */
    public static boolean isSpiritual(DamageSource source) {
        return source != null && TensuraDamageHelper.isSpiritual(source);
    }

    /** Forgets the recorded death types, so every kind of death can be revived from again. */
    public static void clearDeathTypes(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(DEATH_TYPES)) {
            tag.remove(DEATH_TYPES);
            instance.markDirty();
        }
    }
}
