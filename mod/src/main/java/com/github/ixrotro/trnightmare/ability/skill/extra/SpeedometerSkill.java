/*
 * Extra skill that lets the user scale their own movement speed to a chosen percentage from 10 to
 * 100, set by pressing and then scrolling. The percent and an active flag are stored in the
 * instance's NBT tag. Every input path normalizes the stored percent and then reapplies a single
 * transient movement-speed modifier under a fixed id, replacing the previous one. Players see the
 * current value on the action bar.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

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
    private static final String PERCENT_TAG = "speedometer_percent";
    private static final String ACTIVE_TAG = "speedometer_active";
    /**
     * The percent is kept between 10 and 100 and defaults to 100, which is full speed;
     * getCapPercent supplies the upper bound.
     */
    private static final int MIN_PERCENT = 10;
    private static final int MAX_PERCENT = 100;
    private static final int DEFAULT_PERCENT = 100;
    private static final ResourceLocation MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "speedometer");
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/extemplate.png");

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
     * Scrolling is accepted only once a press, hold or release has set the active flag.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return isActive(instance);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Press and release both normalize the percent, set the flag, mark dirty, reapply the
        // modifier and show the value. Holding does the same without marking dirty or showing
        // text.
        CompoundTag tag = instance.getOrCreateTag();
        ensurePercentTag(tag);
        tag.putBoolean(ACTIVE_TAG, true);
        instance.markDirty();
        applyCurrentSpeed(instance, entity);
        displayPercent(entity, getCurrentPercent(tag));
    }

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
        // Scroll input is ignored until the active flag is set.
        if (!isActive(instance)) return;

        CompoundTag tag = instance.getOrCreateTag();
        int current = getCurrentPercent(tag);
        // Shift gives fine 5-point steps, otherwise steps are 25. From 100 with a delta of -1 the
        // result is 75. A delta of 0.3 at step 25 gives 7.5, which rounds to 8. The sum is then
        // clamped, so 10 minus 25 stays at 10.
        int step = isShiftScroll(entity) ? 5 : 25;
        int next = Math.clamp(current + (int) Math.round(delta * step), MIN_PERCENT, getCapPercent());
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
        // A missing or non-integer value resets to 100; an existing one is re-clamped into range.
        if (!tag.contains(PERCENT_TAG, Tag.TAG_INT)) {
            tag.putInt(PERCENT_TAG, DEFAULT_PERCENT);
            return;
        }
        setPercent(tag, tag.getInt(PERCENT_TAG));
    }

    private void setPercent(CompoundTag tag, int percent) {
        int normalized = Math.clamp(percent, MIN_PERCENT, getCapPercent());
        tag.putInt(PERCENT_TAG, normalized);
    }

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
        if (attribute == null) return;

        // The old modifier is removed first because the attribute will not accept a second
        // modifier with the same id.
        AttributeModifier existing = attribute.getModifier(MODIFIER_ID);
        if (existing != null) {
            attribute.removeModifier(existing);
        }

        // Under ADD_MULTIPLIED_TOTAL, percent/100 - 1 scales the final speed by the percent. A
        // value of 75 gives -0.25, so speed becomes 0.75 of normal; 100 gives 0 and leaves speed
        // unchanged. Being transient, the modifier is not saved with the entity.
        double multiplier = (percent / 100.0) - 1.0;
        attribute.addTransientModifier(new AttributeModifier(MODIFIER_ID, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private void displayPercent(LivingEntity entity, int percent) {
        if (entity instanceof Player player) {
            // The true flag puts the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("trnightmare.skill.speedometer.percent", percent), true);
        }
    }
}
