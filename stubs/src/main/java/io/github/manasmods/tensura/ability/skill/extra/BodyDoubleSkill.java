// Stand-in for Tensura's BodyDoubleSkill: summons clones of its owner.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class BodyDoubleSkill extends Skill {
    public static final ExtraSkillConfig.BodyDouble CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).BodyDouble;

    public BodyDoubleSkill() { super(SkillType.EXTRA); }

    /** Spawns a clone owned by {@code owner} at {@code pos} with the given energy, copying skills per {@code copy}. */
    public static @Nullable CloneEntity summonClone(ManasSkillInstance instance, LivingEntity owner, Level level, double aura, double magicule, CloneEntity.CopySkill copy, Vec3 pos) {
        CloneEntity clone = HumanEntityTypes.CLONE.get().create(level);
        if (clone == null) return null;
        clone.setPos(pos.x, pos.y, pos.z);
        CloneEntity.copyRotation(owner, clone);
        clone.setSkill(instance);
        clone.resetOwner(owner.getUUID());
        clone.copyStatsAndSkills(owner, copy, false);
        EnergyHelper.setMaxAura(clone, aura);
        EnergyHelper.setMaxMagicule(clone, magicule);
        EnergyHelper.gainAura(clone, aura, EnergyHelper.GainType.MAX);
        EnergyHelper.gainMagicule(clone, magicule, EnergyHelper.GainType.MAX);
        level.addFreshEntity(clone);
        return clone;
    }
}
