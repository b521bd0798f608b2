/*
 * While toggled, and only on the server, this skill keeps one KindnessShieldEntity owned by its
 * holder. Each tick it finds the shield or spawns one at the configured size, refreshes it, and
 * once a second charges a share of the holder's maximum magicule. If that charge fails, the shield
 * is shattered. Toggling on runs a tick right away, and toggling off dismisses the shield.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.entity.soul.KindnessShieldEntity;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Human soul trait Kindness (trnightmare:soul_kindness). Its shield and death save live in
 * {@link KindnessGuard} and KindnessShieldEntity, which read {@link #CONFIG}.
 */
public class KindnessSoulSkill extends Skill {

    /**
     * This is evaluated once, when the class is initialised, and every reader shares the resulting
     * object.
     */
    public static final NightmareIntrinsicSkillConfig.KindnessSoul CONFIG = loadConfig();

    private static NightmareIntrinsicSkillConfig.KindnessSoul loadConfig() {
        NightmareIntrinsicSkillConfig cfg = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        // If no config is registered, a default is used that is kept apart from the registry.
        if (cfg == null) return new NightmareIntrinsicSkillConfig.KindnessSoul();
        // A missing section is filled into the registered config, so CONFIG and the registry hold
        // the same object.
        if (cfg.KindnessSoul == null) cfg.KindnessSoul = new NightmareIntrinsicSkillConfig.KindnessSoul();
        return cfg.KindnessSoul;
    }

    public KindnessSoulSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Running onTick here makes the shield appear at once. The same client-side and cooldown
        // checks still apply.
        this.onTick(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        KindnessShieldEntity shield = KindnessShieldEntity.findOwned(entity);
        if (shield != null) shield.dismiss();
    }

    /** While toggled, the shield stands over its owner and drains magicules each second; a broken one returns after its cooldown. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Nothing happens on the client or while the skill is on cooldown, so no shield is spawned
        // during that time.
        if (entity.level().isClientSide() || instance.onCoolDown(0)) return;
        KindnessShieldEntity shield = KindnessShieldEntity.findOwned(entity);
        if (shield == null) shield = KindnessShieldEntity.spawn(entity, (float) CONFIG.shieldSize);
        shield.refresh();
        // The check uses the holder's tickCount, so it lands on multiples of 20 in the entity's
        // life, not 20 ticks after toggling. The cost is max magicule × shieldDrainPerSecond; for
        // example, 1000 × 0.01 charges 10. A positive result shatters the shield.
        if (entity.tickCount % 20 == 0
                && EnergyHelper.isOutOfMagiculeConsuming(entity, EnergyHelper.getMaxMagicule(entity) * CONFIG.shieldDrainPerSecond) > 0) {
            shield.shatter();
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/soul_kindness.png");
    }
}
