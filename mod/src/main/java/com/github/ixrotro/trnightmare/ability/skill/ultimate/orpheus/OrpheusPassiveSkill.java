/*
 * One skill class serves four passive abilities, each instance fixed to a Kind that selects its
 * icon and the attribute modifiers it manages. Toggling on calls apply, while toggling off or
 * forgetting calls remove. While toggled, apply runs again once a second on the server, and also
 * on each skill tick for holders that are not players. For that reason its modifier steps check
 * for an existing modifier or replace it by id rather than add a second one. Flags in the instance
 * tag record what apply added, so remove undoes only those changes and restores the boost of a
 * Tensura sound skill still toggled.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.SoundManipulationSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * The four passive sub-skills of Orpheus, sharing one class and differing only by {@link Kind}.
 */
public class OrpheusPassiveSkill extends Skill implements EveryTickSkill {

    public enum Kind {
        /** Sound boost multiplier and a presence-concealment modifier. */
        DOMINATION("orpheus_sound_domination"),
        /** Presence sense radius raised to the configured range. */
        SENSE("orpheus_sense_soundwave"),
        /** A flat armour bonus. */
        SHIELD("orpheus_sound_shield"),
        /** Cannot be toggled and applies no modifiers. */
        SHATTER("orpheus_barrier_shatter");

        /**
         * Texture name used to build the skill icon path.
         */
        private final String id;

        Kind(String id) {
            this.id = id;
        }
    }

    /**
     * Id of the value-0.0 presence-concealment modifier held while domination is applied.
     */
    public static final ResourceLocation UNHEARD = ResourceLocation.fromNamespaceAndPath("trnightmare", "orpheus_unheard");
    /**
     * Id of the extra presence-sense radius modifier; it is replaced on every apply, so it follows
     * the current config and base value.
     */
    public static final ResourceLocation SENSE_RANGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "orpheus_sense_range");
    /** Tensura's own sound-sense modifier id. */
    public static final ResourceLocation TENSURA_SOUND_SENSE = ResourceLocation.fromNamespaceAndPath("tensura", "sound_sense");
    /**
     * Id of the flat armour modifier held while the shield kind is applied.
     */
    private static final ResourceLocation SHIELD_ARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "orpheus_shield_armor");

    /**
     * Tag flag set only when apply added Tensura's sound-sense modifier itself, which tells remove
     * it may take that modifier off.
     */
    private static final String TAG_ADDED_SENSE = "OrpheusAddedSense";
    /**
     * Tag flag set while the domination multiplier is live; remove checks it so the multiplier is
     * not removed twice.
     */
    private static final String TAG_DOMINATING = "OrpheusDominating";

    private final Kind kind;
    private final ResourceLocation icon;

    public OrpheusPassiveSkill(Kind kind) {
        super(SkillType.EXTRA);
        this.kind = kind;
        // Icon resolves to textures/ability/skill/extra/<kind id>.png in the trnightmare
        // namespace.
        this.icon = ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/extra/" + kind.id + ".png");
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return this.icon;
    }

    // ---- costs: free, never obtainable normally -----------------------------

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return 0;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The normal requirement check never passes, so these skills are not acquired through it.
        return false;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    /**
     * Besides the kind check, mastery must be at least zero.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The shatter skill cannot be toggled.
        return this.kind != Kind.SHATTER && instance.getMastery() >= 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Sets the CannotCopy tag on the learned instance, then marks it dirty so the tag change
        // is picked up.
        instance.getOrCreateTag().putBoolean("CannotCopy", true);
        instance.markDirty();
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Forgetting undoes the modifiers in case the skill was still toggled; the tag flags keep
        // remove from undoing the same change twice.
        remove(instance, entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        apply(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        remove(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player holders reapply the effect on each skill tick while toggled.
        if (!(entity instanceof Player) && instance.isToggled()) {
            apply(instance, entity);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Reapply once a second while toggled.
        if (!entity.level().isClientSide() && instance.isToggled() && entity.tickCount % 20 == 0) {
            apply(instance, entity);
        }
    }

    // ---- application --------------------------------------------------------

    private void apply(ManasSkillInstance instance, LivingEntity entity) {
        // Attributes and tags are changed only on the server side.
        if (entity.level().isClientSide()) {
            return;
        }
        switch (this.kind) {
            case DOMINATION -> {
                AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.SOUND_BOOST,
                        OrpheusCore.cfg().soundMultiplier);
                AttributeInstance presence = entity.getAttribute(TensuraAttributes.PRESENCE_CONCEALMENT);
                // Under ADD_VALUE the 0.0 amount leaves the number unchanged; the modifier is
                // added only when missing.
                if (presence != null && !presence.hasModifier(UNHEARD)) {
                    presence.addPermanentModifier(new AttributeModifier(UNHEARD, 0.0,
                            AttributeModifier.Operation.ADD_VALUE));
                }
                // The flag records that the boost is live, so removal only undoes it once.
                if (!instance.getOrCreateTag().getBoolean(TAG_DOMINATING)) {
                    instance.getOrCreateTag().putBoolean(TAG_DOMINATING, true);
                    instance.markDirty();
                }
            }
            case SENSE -> {
                AttributeInstance sense = entity.getAttribute(TensuraAttributes.PRESENCE_SENSE_RADIUS);
                // Without the attribute, neither modifier nor flag is touched.
                if (sense == null) {
                    return;
                }
                // Add Tensura's sound-sense modifier if absent and record that we added it.
                if (!sense.hasModifier(TENSURA_SOUND_SENSE)) {
                    sense.addPermanentModifier(new AttributeModifier(TENSURA_SOUND_SENSE, 0.1,
                            AttributeModifier.Operation.ADD_VALUE));
                    instance.getOrCreateTag().putBoolean(TAG_ADDED_SENSE, true);
                    instance.markDirty();
                }
                // Raise the radius up to the configured range.
                double extra = Math.max(0, OrpheusCore.cfg().senseRange - sense.getBaseValue());
                // With senseRange 32 and base 10 the extra is 22; with base 40 it is 0. Only the
                // base value counts, not other modifiers.
                sense.addOrReplacePermanentModifier(new AttributeModifier(SENSE_RANGE, extra,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            case SHIELD -> {
                AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
                if (armor != null) {
                    // Replacing by id keeps a single armour modifier and picks up a changed
                    // shieldArmor on the next reapply.
                    armor.addOrReplacePermanentModifier(new AttributeModifier(SHIELD_ARMOR,
                            OrpheusCore.cfg().shieldArmor, AttributeModifier.Operation.ADD_VALUE));
                }
            }
            // Shatter changes no attributes.
            case SHATTER -> {}
        }
    }

    private void remove(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        switch (this.kind) {
            case DOMINATION -> {
                // If the boost is not recorded, nothing is undone; toggling off and then
                // forgetting removes the multiplier only once.
                if (!instance.getOrCreateTag().getBoolean(TAG_DOMINATING)) {
                    return;
                }
                instance.getOrCreateTag().putBoolean(TAG_DOMINATING, false);
                instance.markDirty();
                AttributeInstance presence = entity.getAttribute(TensuraAttributes.PRESENCE_CONCEALMENT);
                if (presence != null) {
                    presence.removeModifier(UNHEARD);
                }
                AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.SOUND_BOOST,
                        OrpheusCore.cfg().soundMultiplier);
                // Restore the boost of a Tensura sound skill that is still toggled.
                if (SkillUtils.isSkillToggled(entity, ExtraSkills.SOUND_DOMINATION.get())) {
                    AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.SOUND_BOOST,
                            SoundManipulationSkill.CONFIG.dominationBoost);
                } else if (SkillUtils.isSkillToggled(entity, ExtraSkills.SOUND_MANIPULATION.get())) {
                    AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.SOUND_BOOST,
                            SoundManipulationSkill.CONFIG.manipulationBoost);
                }
            }
            case SENSE -> {
                // Remove only what we added - the range difference always, and Tensura's
                // modifier only if we put it there and its own skill is off.
                AttributeInstance sense = entity.getAttribute(TensuraAttributes.PRESENCE_SENSE_RADIUS);
                if (sense == null) {
                    return;
                }
                // The range modifier is removed whether or not the flag is set.
                sense.removeModifier(SENSE_RANGE);
                if (instance.getOrCreateTag().getBoolean(TAG_ADDED_SENSE)) {
                    // If Tensura's Sense Soundwave is toggled, the modifier stays for it, yet the
                    // flag is still cleared so it is no longer treated as added here.
                    if (!SkillUtils.isSkillToggled(entity, ExtraSkills.SENSE_SOUNDWAVE.get())) {
                        sense.removeModifier(TENSURA_SOUND_SENSE);
                    }
                    instance.getOrCreateTag().putBoolean(TAG_ADDED_SENSE, false);
                    instance.markDirty();
                }
            }
            case SHIELD -> {
                AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
                if (armor != null) {
                    armor.removeModifier(SHIELD_ARMOR);
                }
            }
            case SHATTER -> {}
        }
    }
}
