/*
 * Defines an ultimate skill that can be learned or auto-evolved from a fully held COOK, but only
 * when the NIGHTMARE_ULTS gamerule and the config evolution switch are on. Toggling on adds five
 * stat modifiers under the shared SUSANOO id, and toggling off removes them by that id. While
 * slotted, hitting a target with low enough EP strips its barrier, and in mode 0 each hit stacks a
 * negative max-health modifier, also under SUSANOO, ending in a forced kill. Mode 1 zeroes damage
 * from a living attacker, shrinks that attacker's max health, reflects the damage and starts a
 * cooldown.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class SusanooSkill extends UltimateSkill {
    /**
     * Shared id for every modifier this skill adds: the toggle bonuses and the max-health
     * reduction sit on different attributes, so one id serves both without clashing.
     */
    public static final ResourceLocation SUSANOO = ResourceLocation.fromNamespaceAndPath("trnightmare", "susanoo");

    private static final int MINUS_BREAK = 1;

    /**
     * Filled lazily by cfg() on first use and reused afterwards, so later lookups return the same
     * object fetched the first time.
     */
    private NightmareUltSkillConfig.Susanoo cfg;

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Unlike cfg(), this looks the config up again on every call instead of using the cached
        // field.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Susanoo;
    }

    private NightmareUltSkillConfig.Susanoo cfg() {
        if (this.cfg == null) {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            this.cfg = full.Susanoo;
        }
        return this.cfg;
    }

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/susanoo.png");

    public SusanooSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return this.cfg().mpAcquirement;
    }

    /**
     * Reads the shared ultimate mastery config on each call rather than this skill's own section.
     */
    public int getMaxMastery() {
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masteryDemonicUlt;
    }

    /**
     * Manual learning needs three things, checked in this order: the NIGHTMARE_ULTS gamerule, the
     * config evolution switch, and COOK held fully; the first one that fails returns false.
     */
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (!this.cfg().enableUltimateEvolution) {
            return false;
        } else {
            return SkillUtils.hasSkillFully(entity, (ManasSkill)UniqueSkills.COOK.get());
        }
    }

    /**
     * Automatic evolution adds two checks to the ones in canLearnSkill: the AUTOMATIC_EVOLUTION
     * gamerule, and the skill not already being learned. Only when every check passes is the
     * decision handed to UltimateEvolutionHelper, with COOK as the source skill and the
     * COOK_TO_SUSANOO condition.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        } else if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        } else if (!SkillUtils.hasSkillFully(entity, (ManasSkill)UniqueSkills.COOK.get())) {
            return false;
        } else if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (!this.cfg().enableUltimateEvolution) {
            return false;
        } else {
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, (ManasSkill)UltimateSkills.SUSANOO.get(), EvolutionConditions.COOK_TO_SUSANOO, Component.translatable("trnightmare.evolution.susanoo"), (ManasSkill)UniqueSkills.COOK.get());
        }
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent's learn handling runs first, and only then is the barrier skill granted from
        // this instance.
        super.onLearnSkill(instance, entity);
        MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);
    }


    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed whenever mastery is zero or more.
        return instance.getMastery() >= 0.0;
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles between the two modes with wrap-around: forward from 1 gives 0, and reverse from
        // 0 gives 1.
        return reverse ? (mode == 0 ? 1 : mode - 1) : (mode == 1 ? 0 : mode + 1);
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        String modeId;
        switch (mode) {
            // Mode 0 is the one onDamageEntity and onPressed act on; mode 1 is the one
            // onTakenDamage acts on.
            case 0 -> modeId = "susanoo.true_chaotic_fate";
            case 1 -> modeId = "susanoo.minus_break";
            default -> modeId = super.getModeId(instance, mode);
        }

        return modeId;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        Component modeName;
        switch (mode) {
            case 0 -> modeName = Component.translatable("trnightmare.skill.mode.susanoo.true_chaotic_fate");
            case 1 -> modeName = Component.translatable("trnightmare.skill.mode.susanoo.minus_break");
            default -> modeName = super.getModeName(instance, mode);
        }

        return modeName;
    }

    /**
     * Each bonus uses addOrReplace under the SUSANOO id, so toggling on twice replaces the earlier
     * modifiers instead of stacking them. An attribute the entity lacks is simply skipped.
     */
    public void onToggleOn(ManasSkillInstance skillInstance, LivingEntity entity) {
        AttributeInstance degrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (degrade != null)
            degrade.addOrReplacePermanentModifier(new AttributeModifier(SUSANOO, this.cfg().toggleResistBonus, AttributeModifier.Operation.ADD_VALUE));

        var critical = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critical != null)
            critical.addOrReplacePermanentModifier(new AttributeModifier(SUSANOO, this.cfg().toggleCritBonus, AttributeModifier.Operation.ADD_VALUE));

        var dodgeNegate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (dodgeNegate != null)
            dodgeNegate.addOrReplacePermanentModifier(new AttributeModifier(SUSANOO, this.cfg().toggleDodgeBonus, AttributeModifier.Operation.ADD_VALUE));

        var learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null)
            learning.addOrReplacePermanentModifier(new AttributeModifier(SUSANOO, this.cfg().toggleLearnBonus, AttributeModifier.Operation.ADD_VALUE));

        var mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null)
            mastery.addOrReplacePermanentModifier(new AttributeModifier(SUSANOO, this.cfg().toggleMasteryBonus, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Removes the five modifiers by the same id that onToggleOn used; an attribute the entity
     * lacks is skipped.
     */
    public void onToggleOff(ManasSkillInstance skillInstance, LivingEntity entity) {
        AttributeInstance degrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (degrade != null)
            degrade.removeModifier(SUSANOO);

        var critical = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critical != null)
            critical.removeModifier(SUSANOO);

        var negate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (negate != null)
            negate.removeModifier(SUSANOO);

        var learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null)
            learning.removeModifier(SUSANOO);

        var mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null)
            mastery.removeModifier(SUSANOO);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Outside its slot the skill does nothing here and lets the hit proceed; every path in
        // this method returns true.
        if (!this.isInSlot(attacker, instance)) return true;

        IExistence attackerExistence = TensuraStorages.getExistenceFrom(attacker);
        IExistence targetExistence = TensuraStorages.getExistenceFrom(target);

        // The barrier strip needs the target's EP to be at most the attacker's EP times
        // barrierEPThreshold. For example, with a threshold of 0.5 and attacker EP 1000, a target
        // at EP 500 qualifies and one at EP 501 does not.
        if (targetExistence.getEP() <= attackerExistence.getEP() * cfg().barrierEPThreshold) {
            AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            // Every modifier on the multilayer-barrier attribute is removed, whatever its source,
            // and the break sound plays only when there was something to remove.
            if (barrier != null && !barrier.getModifiers().isEmpty()) {
                barrier.removeModifiers();
                target.level().playSound(null, target.blockPosition(),
                        TensuraSoundEvents.BARRIER_BREAK.get(),
                        SoundSource.AMBIENT, 1f, 1f);
            }
        }

        if (this.isInSlot(attacker, instance, 0)) {
            // Passes the damage amount as it stands when this listener runs.
            applyTrueChaoticFate(instance, attacker, target, amount.get());
        }

        return true;
    }

    private static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof TensuraDamageSource damageSource) {
            ManasSkillInstance abilityInstance = damageSource.tensura$getAbilityInstance();
            if (abilityInstance != null && abilityInstance.getSkill() instanceof Battlewill) {
                return true;
            }
        }

        return false;
    }

    // Guards against re-entering the kill logic while a forced kill is in progress
    private static final ThreadLocal<Boolean> FORCE_KILLING = ThreadLocal.withInitial(() -> false);

    /**
     * Escalates until the target is dead: a Float.MAX_VALUE DEATH_WISH hit, then kill(), then
     * health set to 0. Each later step runs only if the earlier one left the target alive. The
     * flag is set around this because the hurt call can re-enter onDamageEntity. The finally
     * block clears it even if a step throws, so this thread is not left stuck.
     */
    private void forceKill(LivingEntity target, LivingEntity attacker) {
        // A target that is already dead or dying is left alone, so no extra hit is dealt.
        if (target.isDeadOrDying()) return;
        if (FORCE_KILLING.get()) return;

            FORCE_KILLING.set(true);
            try {
                target.hurt(TensuraDamageHelper.getAbilityDamageSource(TensuraDamageTypes.DEATH_WISH, attacker, null), Float.MAX_VALUE);
                if (!target.isDeadOrDying()) target.kill();
                if (!target.isDeadOrDying()) target.setHealth(0);
            } finally {
                FORCE_KILLING.set(false);
            }
    }

    private void applyTrueChaoticFate(ManasSkillInstance instance, LivingEntity attacker,
                                             LivingEntity target, float damage) {
        // The DEATH_WISH hit inside forceKill re-enters onDamageEntity; this return stops that hit
        // from stacking one more reduction.
        if (FORCE_KILLING.get()) return;

        AttributeInstance hp = target.getAttribute(Attributes.MAX_HEALTH);
        if (hp == null) return;

        AttributeModifier old = hp.getModifier(SUSANOO);
        // Once a reduction exists and max health has fallen to 1 or less, the next hit skips
        // stacking and goes straight to the forced kill.
        if (old != null && hp.getValue() <= 1.0) {
            forceKill(target, attacker);
            return;
        }

        // The reductions add up in one modifier. For example, with a previous amount of -20,
        // damage 10 and hpReducedMultiplier 2, the new amount is -20 + (-20) = -40.
        double previous = old != null ? old.amount() : 0.0;
        double newReduction = previous + (-damage * cfg().hpReducedMultiplier);
        // The total is clamped at zero, so a negative damage value or multiplier can never raise
        // max health.
        if (newReduction > 0.0) newReduction = 0.0;

        AttributeModifier mod = new AttributeModifier(SUSANOO, newReduction,
                AttributeModifier.Operation.ADD_VALUE);

        // The old modifier is removed before the new one is added, so the attribute holds a single
        // SUSANOO modifier carrying the running total.
        if (old != null) hp.removeModifier(old);
        hp.addPermanentModifier(mod);

        // This reads the attribute value after the new modifier is in place.
        if (target.getAttributeValue(Attributes.MAX_HEALTH) <= 0.0)
            forceKill(target, attacker);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        switch(mode) {
            case 0:
                // Sneaking targets the user; otherwise the target is the entity they are looking
                // at within 6 blocks, and nothing happens if there is none.
                LivingEntity target = entity.isShiftKeyDown() ? entity : ObjectSelectionHelper.getTargetingEntity(entity, 6.0, false);
                if (target != null) {
                    undoTrueChaoticFate(target);
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            // Presses in any other mode, including mode 1, do nothing.
            default:
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // The counter runs only in mode 1 and only while cooldown slot 1 is idle; in every other
        // case true is returned.
        return this.isInSlot(entity, instance, 1) && !instance.onCoolDown(1) ? this.minusBreakCounter(instance, entity, source, amount) : true;
    }

    private boolean minusBreakCounter(ManasSkillInstance instance, LivingEntity user, DamageSource source, Changeable<Float> amount) {
        Entity attacker = source.getEntity();
        // The counter applies only when the damage source's entity is a living entity other than
        // the user and still alive; otherwise true is returned and the damage is left untouched.
        if (attacker instanceof LivingEntity target) {
            if (target != user && target.isAlive()) {
                // A null amount counts as 0, and the incoming damage is then zeroed for the user.
                float dmg = amount.get() == null ? 0.0F : amount.get();
                amount.set(0.0F);

                AttributeInstance hp = target.getAttribute(Attributes.MAX_HEALTH);
                if (hp != null) {
                    AttributeModifier old = hp.getModifier(SUSANOO);
                    double previous = old != null ? old.amount() : 0.0;
                    // Uses the same running-total formula and zero clamp as applyTrueChaoticFate,
                    // but the multiplier is applied to the damage the user would have taken.
                    double newReduction = previous + (-dmg * cfg().hpReducedMultiplier);
                    if (newReduction > 0.0) newReduction = 0.0;
                    AttributeModifier mod = new AttributeModifier(SUSANOO, newReduction, AttributeModifier.Operation.ADD_VALUE);
                    if (old != null) hp.removeModifier(old);
                    hp.addPermanentModifier(mod);
                    // The threshold here is 1 or less, and the kill is a single DEATH_WISH hurt
                    // call instead of forceKill, so the kill() and setHealth fallbacks and the
                    // FORCE_KILLING flag are not used on this path.
                    if (target.getAttributeValue(Attributes.MAX_HEALTH) <= 1.0)
                        target.hurt(TensuraDamageHelper.getAbilityDamageSource(TensuraDamageTypes.DEATH_WISH, user, null), Float.MAX_VALUE);
                }

                // The reflected source is built from the user's UUID, and the user's level is cast
                // to ServerLevel.
                DamageSource reflected = TensuraDamageHelper.getUUIDDamageSource(TensuraDamageTypes.REFLECTED, (ServerLevel)user.level(), user.getUUID(), null);
                // The original incoming amount is dealt back to the attacker through hurtDouble,
                // with 5.0 passed as its second amount.
                TensuraDamageHelper.hurtDouble(target, reflected, dmg, reflected, 5.0F);
                // Starts cooldown slot 1, which onTakenDamage checks, so the counter cannot fire
                // again until it ends; the instance is then marked dirty to record the change.
                instance.setCoolDown(cfg().minusBreakCooldown, 1);
                instance.markDirty();
                user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1.0F, 0.6F);
                // Each successful counter grants a mastery point, and the method then returns
                // false.
                instance.addMasteryPoint(user);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Removes every modifier with a negative amount on max health and max spiritual health, not
     * only those carrying the SUSANOO id. Modifiers with zero or positive amounts are kept.
     */
    private void undoTrueChaoticFate(LivingEntity target) {
        AttributeInstance hp = target.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.getModifiers().stream().filter((attributeModifier) -> {
                return attributeModifier.amount() < 0.0;
            }).forEach(hp::removeModifier);
        }

        AttributeInstance shp = target.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (shp != null) {
            shp.getModifiers().stream().filter((attributeModifier) -> {
                return attributeModifier.amount() < 0.0;
            }).forEach(shp::removeModifier);
        }
    }
}
