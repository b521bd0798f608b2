/*
 * Runs the seraph's server-side combat casting. Each tick it counts down a cast cooldown. With a
 * valid, visible target within 48 blocks, it picks a skill list by distance and presses the first
 * skill that fires. A spacing goal keeps the seraph at range. canBeAffected filters incoming
 * effects by tag, by a three-effect blocklist and by whether the effect is beneficial.
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.util.AngelSummonHelper;

import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Iterator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Seraph angel. Keeps its distance from targets and casts solar magic picked by range.
 *
 * <p>Combat skill priority is in {@link #LONG_RANGE_SKILLS} /
 * {@link #MID_RANGE_SKILLS} / {@link #SHORT_RANGE_SKILLS}; after a successful cast the
 * throttle is {@link #SERAPH_MAGIC_COOLDOWN_TICKS} plus 0–19 ticks. Below 40 % HP the combat
 * path falls back to casting {@code magic_light_transform}. Magicule poison, insanity and
 * infection cannot be applied.
 */
public class TrSeraphEntity extends AbstractTrAngelEntity {
    /**
     * tick adds random.nextInt(20) to this, so the wait after a cast is 80 to 99 ticks.
     */
    private static final int SERAPH_MAGIC_COOLDOWN_TICKS = 80;

    /**
     * Each list is tried in order and the first press that succeeds wins, so list order sets
     * priority within a band.
     */
    private static final List<String> LONG_RANGE_SKILLS = List.of(
            "tensura:solar_rain",
            "tensura:solar_wave",
            "tensura:solar_flare"
    );
    private static final List<String> MID_RANGE_SKILLS = List.of(
            "tensura:solar_beam",
            "tensura:solar_wave",
            "tensura:solar_flare"
    );
    private static final List<String> SHORT_RANGE_SKILLS = List.of(
            "tensura:solar_flare",
            "tensura:solar_beam",
            "tensura:magic_light_transform"
    );

    private int seraphMagicCooldown = 0;

    public TrSeraphEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createAttributes(1000.0F, 24.0, 0.32);
    }

    @Override
    public void tick() {
        super.tick();

        // Casting runs only on the server and only while alive; super.tick() above still runs on
        // both sides.
        if (level().isClientSide() || !this.isAlive()) {
            return;
        }

        // Returning here skips target checks on every cooldown tick, not only on the tick of the
        // cast.
        if (this.seraphMagicCooldown > 0) {
            this.seraphMagicCooldown--;
            return;
        }

        LivingEntity target = this.getTarget();
        // A failed check leaves the cooldown at 0, so the next tick tries again.
        if (target == null || AngelAi.isStaying(this) || !AngelAi.isValidEnemy(this, target) || !this.hasLineOfSight(target)) {
            return;
        }

        double distance = this.distanceTo(target);
        if (distance > 48.0D) {
            return;
        }

        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (this.tryUseCombatMagic(distance)) {
            // The cooldown starts only when some press succeeded; if every press fails, the next
            // tick retries.
            this.seraphMagicCooldown = SERAPH_MAGIC_COOLDOWN_TICKS + this.random.nextInt(20);
        }
    }

    /**
     * Returns true once any press succeeds. The light-transform fallback runs only after every
     * skill in the band failed and health is at or below 40 % of max, e.g. 400 when max is 1000.
     */
    private boolean tryUseCombatMagic(double distance) {
        for (String skillId : this.selectCombatSkills(distance)) {
            if (this.triggerSkillPress(skillId, 0)) {
                return true;
            }
        }

        if (this.getHealth() <= this.getMaxHealth() * 0.40F) {
            return this.triggerSkillPress("tensura:magic_light_transform", 0);
        }

        return false;
    }

    /**
     * 24 blocks and up picks the long list, 8 up to 24 the mid list, under 8 the short list. For
     * example, 30 gives LONG_RANGE_SKILLS and 10 gives MID_RANGE_SKILLS; tick has already rejected
     * anything past 48.
     */
    private List<String> selectCombatSkills(double distance) {
        if (distance >= 24.0D) {
            return LONG_RANGE_SKILLS;
        }
        if (distance >= 8.0D) {
            return MID_RANGE_SKILLS;
        }
        return SHORT_RANGE_SKILLS;
    }

    @Override
    public ResourceLocation angelTexture() {
        return AngelSummonHelper.SERAPH_TEXTURE;
    }

    @Override
    protected boolean seraph() {
        return true;
    }

    @Override
    protected void registerCombatGoals() {
        // Caster-style: keep spacing from the target.
        this.goalSelector.addGoal(2, new AngelAi.CasterSpacingGoal(this, 8.0D, 20.0D));
    }

    @Override
    protected List<String> skillIdsForGrant() {
        return AngelSummonHelper.SERAPH_SKILL_IDS;
    }

    private void clearBlockedEffects() {
        Iterator<MobEffectInstance> effects = this.getActiveEffects().iterator();

        while (effects.hasNext()) {
            MobEffectInstance effect = effects.next();
            if (this.shouldClearEffect(effect)) {
                this.removeEffect(effect.getEffect());
            }
        }
    }

    private boolean shouldClearEffect(MobEffectInstance effect) {
        if (effect == null || effect.getEffect() == null) {
            return false;
        }
        if (effect.getEffect().is(TensuraTags.MobEffects.IGNORE_ANTI_MAGICULE)) {
            return false;
        }
        if (effect.getEffect().is(TensuraTags.MobEffects.SKILL_BUFF)) {
            return false;
        }
        if (effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) {
            return true;
        }
        if (effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY))) {
            return true;
        }
        if (effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION))) {
            return true;
        }

        return !effect.getEffect().value().isBeneficial();
    }

    /**
     * Checks run in order. The two tags admit an effect first, even one on the blocklist. Next,
     * magicule poison, insanity and infection are refused. Any other effect is accepted only if it
     * is beneficial, so ordinary harmful effects are refused too.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        if (effect.getEffect().is(TensuraTags.MobEffects.IGNORE_ANTI_MAGICULE)) {
            return true;
        }
        if (effect.getEffect().is(TensuraTags.MobEffects.SKILL_BUFF)) {
            return true;
        }
        if (effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) {
            return false;
        }
        if (effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY))) {
            return false;
        }
        if (effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION))) {
            return false;
        }

        return effect.getEffect().value().isBeneficial();
    }
}
