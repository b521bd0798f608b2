/*
 * A unique skill built around the multilayer barrier attribute, with three modes. Refinement (mode
 * 0) is passive: each tick, onTick adds or removes a transient multiplier on the barrier depending
 * on whether isInSlot reports slot 0. Counter (mode 1) destroys a targeted projectile and leaves a
 * permanent barrier penalty that grows with each use. Stability (mode 2) turns the current barrier
 * into health and magicules and then clears both Elegy modifiers. The counterUses value in the
 * instance tag links Counter, Stability and onDeath, and only onDeath resets it.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.Nullable;

public class ElegySkill extends Skill {
    /**
     * Read from ConfigRegistry once, when the class loads; the field is not final, so it can be
     * reassigned.
     */
    public static NightmareUniqueSkillConfig.Elegy CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Elegy;
    /**
     * Id of the transient Refinement multiplier added by onTick; onForgetSkill and Stability
     * remove it by this id.
     */
    public static final ResourceLocation ELEGY_BARRIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "elegy_barrier");
    /**
     * Id of the permanent Counter penalty; onForgetSkill, Stability and onDeath remove it by this
     * id.
     */
    public static final ResourceLocation ELEGY_DEBUFF = ResourceLocation.fromNamespaceAndPath("trnightmare", "elegy_debuff");
    public ElegySkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/elegy.png");
    }
    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity entity, Holder<Attribute> attribute, AttributeTemplate modifier, int operation) {
        // Scales only operation-0 modifier templates on the multilayer barrier; every other
        // attribute and operation keeps a factor of 1.0.
        if (attribute == TensuraAttributes.MULTILAYER_BARRIER && operation == 0) {
            return CONFIG.refinementMultiplier;
        }
        else return 1.0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only Counter has a config-set cost; the other modes use the parent's cost.
        if (mode == 1) {
            return CONFIG.magiculeCostCounter;
        }
        return super.getMagiculeCost(entity, instance, mode);
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Entities that are not players, temporary copies and instances with negative mastery do
        // not get the three extra skills.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player)) return;
        SoulSkillGrants.learnFree(entity, ExtraSkills.MULTILAYER_BARRIER.get());
        SoulSkillGrants.learnFree(entity, ExtraSkills.SPATIAL_MANIPULATION.get());
        SoulSkillGrants.learnFree(entity, ExtraSkills.SPATIAL_MOTION.get());
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3; // 0 Refinement, 1 Counter, 2 Stability
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backMode) {
        if (backMode) {
            // Cycles through the three modes with wraparound: going back from 0 gives 2, and going
            // forward from 2 gives 0.
            return currentMode == 0 ? 2 : currentMode - 1;
        } else {
            return currentMode == 2 ? 0 : currentMode + 1;
        }
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        // A mode outside 0 to 2 returns an empty component.
        MutableComponent MODE = Component.empty();
        switch (mode) {
            case 0 -> MODE = Component.translatable("trnightmare.skill.mode.elegy.refinement");
            case 1 -> MODE = Component.translatable("trnightmare.skill.mode.elegy.counter");
            case 2 -> MODE = Component.translatable("trnightmare.skill.mode.elegy.stability");
        }

        return MODE;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
            // Picks the action from SkillInstanceCompat's active mode, not from the mode argument;
            // mode 0 has no press action because Refinement is handled in onTick.
            switch (SkillInstanceCompat.getActiveMode(null, instance)) {
                case 1 -> CounterBarrier(instance, entity);
                case 2 -> Stability(instance, entity);
            }
    }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }
    //Handles the REF modifier specifically, ensuring it's only applied when the skill is in the right slot and not otherwise.
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        AttributeInstance barrierAttr = living.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrierAttr == null) return;

        // Checks for the modifier before adding it, since vanilla addTransientModifier throws if
        // the id is already present. With ADD_MULTIPLIED_TOTAL the final value is multiplied by 1
        // + (m - 1): for m = 1.5 the amount is 0.5 and the barrier becomes 1.5 times its size.
        if (isInSlot(living, instance, 0)) {
            // Slot 0 active — ensure REF modifier exists
            if (barrierAttr.getModifier(ELEGY_BARRIER) == null) {
                barrierAttr.addTransientModifier(new AttributeModifier(
                        ELEGY_BARRIER,
                        CONFIG.refinementMultiplier - 1,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                ));
            }
        } else {
            // Not in slot 0 — remove REF modifier if present
            if (barrierAttr.getModifier(ELEGY_BARRIER) != null) {
                barrierAttr.removeModifier(ELEGY_BARRIER);
            }
        }
    }



    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Removes both Elegy modifiers; the counterUses tag stays as it is.
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) return;
        if (barrier.getModifier(ELEGY_BARRIER) != null)
            barrier.removeModifier(ELEGY_BARRIER);
        if (barrier.getModifier(ELEGY_DEBUFF) != null)
            barrier.removeModifier(ELEGY_DEBUFF);
    }
    public void Stability(ManasSkillInstance instance, LivingEntity entity) {
        // Reads the barrier before the modifiers are removed, so the Refinement boost and the
        // Counter penalty both count. For example, a barrier of 100 with stabilityHealth 0.1 heals
        // 10, capped at max health.
        double barrier = entity.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER);
        instance.addMasteryPoint(entity);
        entity.setHealth((float) Math.min(entity.getHealth() + (barrier*CONFIG.stabilityHealth), entity.getMaxHealth()));
        var existence = TensuraStorages.getExistenceFrom(entity);
        // Magicules are capped at TRNHelper's base maximum, not the current maximum.
        existence.setMagicule(Math.min(existence.getMagicule() + (barrier*CONFIG.stabilityMagicule), TRNHelper.getBaseMaxMagicule(entity)));
        // This clears both Elegy modifiers from the barrier attribute. The counterUses tag is not
        // reset, so the next Counter applies the debuff at the stored count plus one.
        AttributeInstance barrierAttr = Objects.requireNonNull(entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER));
        barrierAttr.removeModifier(ELEGY_BARRIER);
        barrierAttr.removeModifier(ELEGY_DEBUFF);
        // Puts only mode 2 on cooldown.
        instance.setCoolDown(CONFIG.stabilityCooldown, 2);
    }
    //Removes a portion of Barrier from user that grows with each use; if not sufficient, the projectile is not eliminated
    public void CounterBarrier(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery is granted whenever a projectile is found, even if the barrier is too low for
        // the counter to go through.
        Projectile projectile = ObjectSelectionHelper.getTargetingEntity(Projectile.class, entity, 12, 3, false, true, false);
        if (projectile != null) {
            instance.addMasteryPoint(entity);
            // Compares the current barrier, which already includes any existing penalty, with the
            // flat cost only, not with the larger penalty about to be applied.
            if (entity.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER) >= CONFIG.barrierCostCounter) {
                int counterUses = instance.getOrCreateTag().getInt("counterUses");
                counterUses++;
                // Replaces the previous penalty instead of adding to it. With a cost of 20, the
                // first use sets -20 and the second sets -40 in total, not -60.
                Objects.requireNonNull(entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER)).addOrReplacePermanentModifier(new AttributeModifier(
                        ELEGY_DEBUFF,
                        (-CONFIG.barrierCostCounter)*counterUses,
                        AttributeModifier.Operation.ADD_VALUE
                ));
                // Re-reads the tag and adds one, so the stored count equals the local counterUses.
                instance.getOrCreateTag().putInt("counterUses", instance.getOrCreateTag().getInt("counterUses") + 1);
                instance.markDirty();
                // Sets the cooldown and kills the projectile only after the penalty is applied and
                // the count is stored.
                instance.setCoolDown(CONFIG.counterCooldown, 1);
                projectile.kill();
            }
        }
    }
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Death resets the count and removes the penalty, but leaves the Refinement modifier for
        // onTick to manage.
        instance.getOrCreateTag().putInt("counterUses", 0);
        instance.markDirty();
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null) {
            barrier.removeModifier(ELEGY_DEBUFF);
        }
        return true;
    }
}
