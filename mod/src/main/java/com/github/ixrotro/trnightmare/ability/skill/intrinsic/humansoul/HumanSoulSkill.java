package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.capability.SoulTrait;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Base for the human soul intrinsic skills.
 *
 * <p>Use is gated by the trait check: once the requirements are no longer met, the skill
 * can't be interacted with and is queued for revocation.
 */
public abstract class HumanSoulSkill extends Skill {
    /** Ticks after joining before the trait check may revoke the skill. */
    private static final int LOGIN_GRACE_TICKS = 100;

    /**
     * Intrinsic type is fixed here for every human soul skill.
     */
    protected HumanSoulSkill() {
        super(SkillType.INTRINSIC);
    }

    /**
     * The trait drives both the icon path and the use check in canInteractSkill.
     */
    public abstract SoulTrait soul();

    /** RGB color of this soul. */
    public abstract int soulColor();

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        // Locale.ROOT keeps lowercasing independent of the server locale. For example, INTEGRITY
        // gives textures/ability/skill/intrinsic/soul_integrity.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/intrinsic/soul_" + soul().name().toLowerCase(Locale.ROOT) + ".png");
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return 0;
    }

    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Requirements no longer met: power down and queue the skill for revocation.
        if (!entity.level().isClientSide() && entity.tickCount > LOGIN_GRACE_TICKS
                && !HumanSoulHelper.canUse(entity, soul())) {
            // This check runs on every interaction attempt, so revocation may be queued more than
            // once before it happens. It is server-only and skipped for the first 100 ticks after
            // joining.
            HumanSoulHelper.scheduleRevoke(entity, this);
            // Stays false until the queued revocation removes the skill.
            return false;
        }

        return super.canInteractSkill(instance, entity);
    }
}
