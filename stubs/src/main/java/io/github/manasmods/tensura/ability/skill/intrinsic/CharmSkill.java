// Stand-in for Tensura's CharmSkill: charms (mind-controls) a target.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.IntrinsicSkillConfig;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class CharmSkill extends Skill {
    public CharmSkill() { super(SkillType.INTRINSIC); }

    public static boolean canMindControl(LivingEntity target, Level level, boolean ignoreBosses, boolean ignorePlayers) {
        return !target.getType().is(TensuraEntityTags.NO_MIND_CONTROL) && (ignorePlayers || !(target instanceof net.minecraft.world.entity.player.Player));
    }
    public static boolean canMindControl(LivingEntity target, Level level) { return canMindControl(target, level, false, true); }

    /** Mind-controls the looked-at target for the configured time. */
    public static void charm(ManasSkillInstance instance, LivingEntity owner, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, 10.0, false);
        if (target == null || !canMindControl(target, owner.level())) return;
        IntrinsicSkillConfig.Charm cfg = ConfigRegistry.getConfig(IntrinsicSkillConfig.class).Charm;
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), instance.isMastered(owner) ? cfg.controlDurationMastered : cfg.controlDuration, 0), owner);
    }
}
