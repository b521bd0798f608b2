package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Battlewill-side helpers: targeting, weapon and wind checks,
 * and the modifier-apply helper used by the toggles.
 */
public final class BattlewillHelper {
    private BattlewillHelper() {
    }

    /** The living entity the user is looking at within {@code range}, or null. */
    @Nullable
    public static LivingEntity getTarget(LivingEntity user, double range) {
        // Returns null when nothing is targeted within range.
        return LegacySkillHelper.getTargetingEntity(user, range, false);
    }

    /** Args: entity: LivingEntity; Returns: boolean — having an item in either hand. */
    public static boolean hasWeaponInHand(LivingEntity entity) {
        return !entity.getMainHandItem().isEmpty() || !entity.getOffhandItem().isEmpty();
    }

    /** Args: entity: LivingEntity; Returns: double multiplier — 2.0 for mastered wind
     *  domination, 1.5 for wind manipulation, else 1.0. */
    public static double windMultiplier(LivingEntity entity) {
        // Mastered domination is checked first. An unmastered domination user gets 1.5 only if
        // they also have manipulation, otherwise 1.0.
        if (SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.WIND_DOMINATION.get())) return 2.0;
        if (SkillUtils.hasSkill(entity, (ManasSkill) ExtraSkills.WIND_MANIPULATION.get())) return 1.5;
        return 1.0;
    }

    /** Adds (or removes) a permanent ADD_VALUE modifier on the given attribute.
     *  Args: entity: the entity whose attribute to modify; attribute; id: the
     *  modifier's id; add: true to add/replace, false to remove; amount: the bonus value.
     *  A zero amount removes the modifier. */
    public static void applyModifier(LivingEntity entity, Holder<Attribute> attribute,
                                     ResourceLocation id, boolean add, double amount) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        // A zero amount removes the modifier even when add is true, so no zero-valued modifier is
        // left on the entity.
        if (add && amount != 0) {
            // Replaced by id, so repeated calls don't stack. Permanent modifiers are saved with
            // the entity.
            inst.addOrReplacePermanentModifier(
                    new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        } else {
            inst.removeModifier(id);
        }
    }

    /** Teleports the target just in front of the caster and stops its motion. */
    public static void pullTargetToCaster(LivingEntity caster, LivingEntity target) {
        // Only the horizontal look components are used, and Y is the caster's own. Looking
        // straight down puts the target almost on the caster.
        Vec3 look = caster.getLookAngle();
        // Motion is cleared so the target does not drift on from its new position.
        target.setDeltaMovement(Vec3.ZERO);
        target.teleportTo(caster.getX() + (look.x * 1.5D), caster.getY(), caster.getZ() + (look.z * 1.5D));
        // hurtMarked makes the server send the new velocity to clients.
        target.hurtMarked = true;
    }
}
