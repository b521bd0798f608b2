/*
 * Companion skill tied to the JUSTICE personality and the MICHAEL base skill. On the server it
 * ticks a castle guard each tick. When a non-natural hit would leave the owner at or below 30% of
 * max health, it fires a one-off guard that has a five-minute cooldown stored in the skill
 * instance's tag. onTick hands off to CastleGuardHelper only when a base instance exists.
 * onTakenDamage runs a chain of early returns before activating the guard, and zeroes the damage
 * only if the guard can cancel that source.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.CastleGuardHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class JusticeManasSkill extends ManasCompanionSkill {

    private static final String TAG_COOLDOWN_UNTIL = "justice_manas_guard_cooldown_until";
    /**
     * 20 ticks per second × 60 × 5 = 6000 ticks, or five minutes of game time.
     */
    private static final int COOLDOWN_TICKS = 20 * 60 * 5;
    private static final float LOW_HEALTH_RATIO = 0.30f;

    @Override protected ResourceLocation egoId() { return PersonalityRegistry.JUSTICE.getId(); }
    @Override protected ResourceLocation[] baseSkillIds() { return new ResourceLocation[]{UltimateSkills.MICHAEL.getId()}; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);

        ManasSkillInstance base = baseInstance(entity);
        if (base != null && !entity.level().isClientSide()) {
            CastleGuardHelper.tickJusticeGuard(base, entity);
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
                                 DamageSource source, Changeable<Float> amount) {
        // Server side only, and only for actual damage.
        if (owner.level().isClientSide() || amount.get() <= 0) return true;

        // Skip natural effect damage.
        if (TensuraDamageHelper.isNaturalEffects(source)) return true;

        // Only care about damage that would drop the owner below 30% HP.
        if (owner.getHealth() - amount.get() > owner.getMaxHealth() * LOW_HEALTH_RATIO) return true;

        // Example: with max health 100 and health 100, a 75-point hit leaves 25, which is not
        // above 30, so the code reaches this point. A 60-point hit leaves 40 and returns early.
        ManasSkillInstance base = baseInstance(owner);
        if (!isBonusActive(owner, base)) return true;
        if (CastleGuardHelper.isCastleGuardActive(owner)) return true;

        long now = owner.level().getGameTime();
        // The cooldown is stored as an absolute game time. A missing key reads as 0, so the first
        // trigger is not blocked.
        if (now < instance.getOrCreateTag().getLong(TAG_COOLDOWN_UNTIL)) return true;

        if (CastleGuardHelper.activateJusticeGuard(owner, base)) {
            // The cooldown starts whenever the guard activates, even when the damage below is not
            // cancelled. markDirty flags the changed tag.
            instance.getOrCreateTag().putLong(TAG_COOLDOWN_UNTIL, now + COOLDOWN_TICKS);
            instance.markDirty();

            // Cancel the incoming damage entirely if the guard can block this source.
            if (CastleGuardHelper.cancelGodModeDamage(owner, source)) {
                amount.set(0f);
                // This is the only path that sets the amount to zero and returns false. Every
                // other path returns true and leaves the amount unchanged.
                return false;
            }
            return true;
        }
        return true;
    }
}
