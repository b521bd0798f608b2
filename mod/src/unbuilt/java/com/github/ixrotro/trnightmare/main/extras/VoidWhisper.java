/*
 * Defines an extra skill that releases a sonic blast around its user. It can be gained only by a
 * ServerPlayer who has mastered Sound Manipulation, has more than 15,000 EP and reads at least 1
 * from the m_13017_ stat. Each press adds mastery, sets a short cooldown, plays a sound and
 * damages each other living entity near the user.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class VoidWhisper extends Skill {

    /**
     * Compared strictly in meetEPRequirement, so exactly 15,000 EP does not qualify.
     */
    private final double epUnlockCost = 15000;
    private final double learnCost = 100;
    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/void_whisper.png");
    }

    public VoidWhisper() {
        super(SkillType.EXTRA);
    }

    public boolean meetEPRequirement(Player entity, double curEP) {
        // Any entity that is not a ServerPlayer returns false.
        if (entity instanceof ServerPlayer player) {
            if (!SkillUtils.isSkillMastered(entity, ExtraSkills.SOUND_MANIPULATION.get())) {
                return false;
            }
            int disksPlayed = player.m_8951_().m_13017_(Stats.f_12988_, Stats.f_12965_);
            return (curEP > epUnlockCost && disksPlayed >= 1);
        }
        return false;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        this.addMasteryPoint(instance, entity);
        instance.setCoolDown(5);
        // The sound starts half of the user's m_20206_ value above its base position, at volume 5.
        entity.m_9236_().m_6263_((Player) null, entity.m_20185_(), entity.m_20186_() + (double)(entity.m_20206_() / 2.0F), entity.m_20189_(), SoundEvents.f_11850_, SoundSource.PLAYERS, 5.0F, 1.0F);
        // Collects LivingEntity instances in the user's bounding box grown by 10, leaving out the
        // user and any entity failing m_6084_.
        List<LivingEntity> list = entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_((double)10.0F), (living) -> !living.m_7306_(entity) && living.m_6084_());
        if (!list.isEmpty()) {
            for(LivingEntity target : list) {
                DamageSource damagesource = TensuraDamageSources.sonicBlast(entity);
                // Mastery doubles the damage for each target from 10 to 20.
                float amount = this.isMastered(instance, entity) ? 20.0F : 10.0F;
                // sourceWithMP combines the sonic blast source with this skill instance before the
                // damage is dealt.
                target.m_6469_(this.sourceWithMP(damagesource, entity, instance), amount);
                int level = 0;
                MobEffectInstance insanity = entity.m_21124_((MobEffect) TensuraMobEffects.INSANITY.get());
                if (insanity != null) {
                    level = insanity.m_19564_() + 1;
                }

                entity.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.INSANITY.get(), 240, level, false, false, false));
            }
        }
    }

}
