package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Godspeed Regeneration — a toggleable extra skill.
 *
 * <h3>Effect</h3>
 * <ul>
 *   <li>While toggled on, the Godspeed Regeneration MobEffect is kept on the user
 *        (amplifier 1 once mastered).</li>
 *   <li>Unless the user is fully healed, incoming damage is absorbed by spending magicule:
 *        80 per point of damage, 40 once the skill is mastered.</li>
 * </ul>
 */
public class GodspeedRegenerationSkill extends Skill {

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/godspeed_regeneration.png");
    private static final String NAME_KEY = "trnightmare.skill.godspeed_regeneration";
    private static final String DESC_KEY = "trnightmare.skill.godspeed_regeneration.description";
    private static final String MODE_KEY = "trnightmare.skill.mode.godspeed_regeneration.godspeed";

    private static final float HP_COST = 80.0F;
    private static final float HP_COST_MASTERED = 40.0F;
    private static final float SHP_COST = 240.0F;
    private static final float SHP_COST_MASTERED = 290.0F;

    public GodspeedRegenerationSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(MODE_KEY);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable(NAME_KEY);
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable(DESC_KEY);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks only while toggled on, so the effect stops being refreshed once the skill is
        // toggled off.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled() && !entity.level().isClientSide() && entity.isAlive()) {
            // Effect lasts 120 ticks and is reapplied once fewer than 60 remain, so it never
            // lapses while the skill is toggled on.
            int duration = 120;
            int amplifier = instance.isMastered(entity) ? 1 : 0;
            this.applyOrRefreshEffect(entity, instance, duration, amplifier);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Applies the effect at once instead of waiting for the next tick.
        if (!entity.level().isClientSide() && entity.isAlive()) {
            int duration = 120;
            int amplifier = instance.isMastered(entity) ? 1 : 0;
            this.applyOrRefreshEffect(entity, instance, duration, amplifier);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            // Removes the effect whatever applied it.
            entity.removeEffect(NightmareMobEffects.GODSPEED_REGENERATION);
        }
    }

    /**
     * Returns false only when the whole hit was paid for. Otherwise it returns true, with the
     * amount possibly lowered to the unpaid part.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Not active, unavoidable damage, or healing is blocked
        if (!instance.isToggled() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || SkillUtils.shouldCancelHealing(entity)) {
            return true;
        }
        // Nothing to absorb for empty hits or when fully healed
        if (amount.get() <= 0.0F || this.isFullyHealed(entity)) {
            return true;
        }

        float absorbed = this.absorbHpDamage(entity, instance, amount.get());
        if (absorbed <= 0.0F) {
            return true;
        }
        if (absorbed >= amount.get()) {
            return false;
        } else {
            // Let the unabsorbed rest through
            amount.set(amount.get() - absorbed);
            return true;
        }
    }

    /**
     * Fully healed when HP is at the severance-adjusted max and spiritual health is full; an
     * entity without the SHP attribute is treated as SHP-full.
     */
    private boolean isFullyHealed(LivingEntity entity) {
        // HP is compared against the severance-adjusted max, not the attribute max.
        if (entity.getHealth() < EffectStorage.getSeveranceMaxHealth(entity)) {
            return false;
        }
        double maxShp = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // A max SHP of 0 or less counts as full, so it never blocks the fully-healed test.
        return maxShp <= 0.0D || TensuraStorages.getExistenceFrom(entity).getSpiritualHealth() >= maxShp;
    }

    /**
     * Pays magicule for the incoming damage and returns how much of it was absorbed, at most
     * the incoming amount.
     */
    private float absorbHpDamage(LivingEntity entity, ManasSkillInstance instance, float incoming) {
        float costPer = instance.isMastered(entity) ? HP_COST_MASTERED : HP_COST;
        float paid = this.consumeAndConvert(entity, incoming, costPer);
        if (paid <= 0.0F) {
            return 0.0F;
        }
        // Absorption never exceeds the incoming damage.
        if (paid >= incoming) {
            return incoming;
        }
        return paid;
    }

    /**
     * Consumes magicule at costPer per point of damage and returns the amount of damage that
     * was paid for. If amount <= 0 or costPer <= 0, nothing happens.
     */
    private float consumeAndConvert(LivingEntity entity, float amount, float costPer) {
        if (amount <= 0.0F || costPer <= 0.0F) {
            return 0.0F;
        }

        // The request is rounded up. For example, 2.51 damage at 80 asks for 201, not 200.8.
        double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(
                entity, Math.ceil(amount * costPer), entity instanceof Player ? 0 : 10);
        // Damage the lacking magicule could not pay for is not absorbed.
        float converted = amount - (float) (lackedMagicule / costPer);
        // Held at 0 in case the shortfall covers more than the whole request.
        return Math.max(0.0F, converted);
    }

    /**
     * Reapplies the Godspeed Regeneration MobEffect only when it is missing, weaker, or below
     * half the given duration.
     */
    private void applyOrRefreshEffect(LivingEntity entity, ManasSkillInstance instance, int duration, int amplifier) {
        MobEffectInstance current = entity.getEffect(NightmareMobEffects.GODSPEED_REGENERATION);
        // A stronger existing effect, or one with at least half the duration left, is kept
        // untouched.
        if (current == null || current.getAmplifier() < amplifier || current.getDuration() < duration / 2) {
            // Not ambient, no particles, icon shown
            MobEffectInstance effect = new MobEffectInstance(NightmareMobEffects.GODSPEED_REGENERATION, duration, amplifier,
                    false, false, true);
            entity.addEffect(effect);
        }
    }
}
