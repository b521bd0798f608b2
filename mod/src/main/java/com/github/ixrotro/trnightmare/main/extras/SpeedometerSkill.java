/*
 * Lets a player scale their own movement speed between 10% and 100% of normal, stored as a
 * percentage in the skill instance's tag. Pressing, holding or releasing the key marks the skill
 * active and reapplies the speed modifier. Once active, scrolling changes the percentage,
 * reapplies it and shows the new value on the action bar. Each read of the percentage re-checks
 * the stored value: a missing one becomes 100 and an out-of-range one is pulled into range.
 */
package com.github.ixrotro.trnightmare.main.extras;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SpeedometerSkill extends Skill {

    /**
     * Tag keys for the current percentage and for whether the skill has been activated; this class
     * only ever sets the active flag to true.
     */
    private static final String PERCENT_TAG = "speedometer_percent";
    private static final String ACTIVE_TAG = "speedometer_active";
    private static final int MIN_PERCENT = 10;
    private static final int MAX_PERCENT = 100;
    private static final int DEFAULT_PERCENT = 100;
    private static final ResourceLocation MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "speedometer");
    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/extra/extemplate.png");

    public SpeedometerSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    @Nullable
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.speedometer");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.speedometer.description");
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    /**
     * Scrolling is refused until a press, hold or release has set the active flag.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return isActive(instance);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        ensurePercentTag(tag);
        tag.putBoolean(ACTIVE_TAG, true);
        instance.markDirty();
        applyCurrentSpeed(instance, entity);
        displayPercent(entity, getCurrentPercent(tag));
    }

    /**
     * Unlike press and release, holding neither marks the instance dirty nor shows the percentage,
     * and it always returns true.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        ensurePercentTag(tag);
        tag.putBoolean(ACTIVE_TAG, true);
        applyCurrentSpeed(instance, entity);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        ensurePercentTag(tag);
        tag.putBoolean(ACTIVE_TAG, true);
        instance.markDirty();
        applyCurrentSpeed(instance, entity);
        displayPercent(entity, getCurrentPercent(tag));
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (!isActive(instance)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        int current = getCurrentPercent(tag);
        // Shift gives fine 5-point steps, otherwise steps are 25. For example, at 100 a scroll
        // delta of -1 gives 75, or 95 with shift. At 10, further downward scrolls stay at 10
        // because of the clamp.
        int step = isShiftScroll(entity) ? 5 : 25;
        int next = Math.clamp((long) current + (int) Math.round(delta * step), MIN_PERCENT, getCapPercent());
        setPercent(tag, next);
        instance.markDirty();
        applyCurrentSpeed(instance, entity);
        displayPercent(entity, next);
    }

    private int getCurrentPercent(CompoundTag tag) {
        ensurePercentTag(tag);
        return tag.getInt(PERCENT_TAG);
    }

    private void ensurePercentTag(CompoundTag tag) {
        // A missing key, or one holding another tag type, resets to 100; an existing int is
        // re-clamped in place.
        if (!tag.contains(PERCENT_TAG, Tag.TAG_INT)) {
            tag.putInt(PERCENT_TAG, DEFAULT_PERCENT);
            return;
        }
        setPercent(tag, tag.getInt(PERCENT_TAG));
    }

    private void setPercent(CompoundTag tag, int percent) {
        int normalized = Math.clamp((long) percent, MIN_PERCENT, getCapPercent());
        tag.putInt(PERCENT_TAG, normalized);
    }

    /**
     * The cap is fixed at 100, so the skill can only slow the entity, never speed it up.
     */
    private int getCapPercent() {
        return MAX_PERCENT;
    }

    private boolean isShiftScroll(LivingEntity entity) {
        return entity instanceof Player player && player.isShiftKeyDown();
    }

    private boolean isActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(ACTIVE_TAG);
    }

    private void applyCurrentSpeed(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int percent = getCurrentPercent(tag);
        AttributeInstance attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) {
            return;
        }

        // The previous modifier with this id is removed first, so each application replaces the
        // last instead of adding a second one.
        AttributeModifier existing = attribute.getModifier(MODIFIER_ID);
        if (existing != null) {
            attribute.removeModifier(existing);
        }

        // ADD_MULTIPLIED_TOTAL scales the final speed by 1 plus the amount. So 100% gives 0 and
        // leaves speed unchanged, 50% gives -0.5 and halves it, and 10% gives -0.9, leaving a
        // tenth. A transient modifier is not saved with the entity.
        double multiplier = percent / 100.0D - 1.0D;
        attribute.addTransientModifier(new AttributeModifier(
                MODIFIER_ID,
                multiplier,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    private void displayPercent(LivingEntity entity, int percent) {
        if (entity instanceof Player player) {
            // Passing true shows the message on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("trnightmare.skill.speedometer.percent", percent), true);
        }
    }
}
