// Stand-in for Tensura's PredatorMistProjectile: a mist that devours what it touches for its owner.
package io.github.manasmods.tensura.entity.magic.beam;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class PredatorMistProjectile extends BeamProjectile {
    protected int blockMode;

    public PredatorMistProjectile(EntityType<? extends PredatorMistProjectile> type, Level level) { super(type, level); }

    public static <T extends PredatorMistProjectile> @Nullable T spawnPredationMist(EntityType<T> type, LivingEntity owner, ManasSkillInstance instance, int mode, float size,
                                                                                   Pair<Double, Double> cost, float range, int blockMode, boolean following) {
        T mist = type.create(owner.level());
        if (mist == null) return null;
        mist.setOwner(owner);
        mist.setSkill(instance);
        mist.setMode(mode);
        mist.setSize(size);
        mist.setRange(range);
        mist.setApCost(cost.getFirst());
        mist.setMpCost(cost.getSecond());
        mist.blockMode = blockMode;
        mist.setFollowingOwner(following);
        mist.updateAngle(owner);
        owner.level().addFreshEntity(mist);
        return mist;
    }

    protected boolean canDevour(ManasSkillInstance instance, float chance) { return random.nextFloat() * 100 < chance; }
    protected boolean plunderBypassesAntiSkill() { return false; }

    protected void devourTarget(LivingEntity target, LivingEntity owner) { target.kill(); }

    protected void devourAllSkills(LivingEntity target, LivingEntity owner) {
        for (ManasSkillInstance instance : new ArrayList<>(SkillAPI.getSkillsFrom(target).getLearnedSkills()))
            SkillHelper.learnSkill(owner, instance.getSkill());
    }

    protected void devourRandomSkill(LivingEntity target, LivingEntity owner, int count) {
        List<ManasSkillInstance> skills = new ArrayList<>(SkillAPI.getSkillsFrom(target).getLearnedSkills());
        for (int i = 0; i < count && !skills.isEmpty(); i++) SkillHelper.learnSkill(owner, skills.remove(random.nextInt(skills.size())).getSkill());
    }
}
