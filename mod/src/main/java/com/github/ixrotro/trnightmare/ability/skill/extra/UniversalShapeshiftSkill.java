/*
 * A skill with five modes. Form manipulation flips the instance's toggled state, discover runs an
 * imitator learning pulse, shapeshift opens a menu of learned imitator records, size manipulation
 * flags the held key while handleSizeScroll rescales the player, and chimera grants a timed effect
 * at 1.5 scale. Scale state lives in the instance tag: TAG_SCALE keeps the last target scale, and
 * TAG_CHIMERA_SCALE turns on ticking so onTick can restore normal size once the chimera effect
 * ends. Learning the skill needs mastered Gluttony plus Mimicry, and learning it removes Mimicry.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorApplyHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorCatalog;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorLearningHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorOfflineHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.menu.ImitatorMenu;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.TransformationConflictHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class UniversalShapeshiftSkill extends Skill {
    /**
     * Mode indices shared by nextMode, getModeId, getModeName and onPressed; nextMode hard-codes 4
     * and 5, so adding a mode means changing those literals and getModes together.
     */
    public static final int MODE_FORM_MANIPULATION = 0;
    public static final int MODE_DISCOVER         = 1;
    public static final int MODE_SHAPESHIFT       = 2;
    public static final int MODE_SIZE_MANIPULATION = 3;
    public static final int MODE_CHIMERA          = 4;

    /**
     * Id of the scale attribute modifier; applyScale, resetScale and onForgetSkill all remove by
     * this id, so at most one such modifier from this skill is on the player.
     */
    public static final ResourceLocation UNIVERSAL_SHAPESHIFT_SIZE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "universal_shapeshift_size");
    /**
     * Stores the absolute target scale last applied (for example 1.25), which handleSizeScroll
     * reads as its starting point.
     */
    public static final String TAG_SCALE        = "UShapeshiftScale";
    /**
     * Set when chimera starts; canTick returns this flag, so onTick runs only while it is set.
     */
    private static final String TAG_CHIMERA_SCALE = "UShapeshiftChimeraScale";
    /**
     * Set on the first held tick of size manipulation and removed on release.
     */
    public static final String TAG_SIZE_HOLDING = "USizeHolding";

    public UniversalShapeshiftSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) { return 5; }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps both ways: reverse from 0 gives 4, forward from 4 gives (4 + 1) % 5 = 0.
        if (reverse) return mode == 0 ? 4 : mode - 1;
        return (mode + 1) % 5;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FORM_MANIPULATION -> "universal_shapeshift.form_manipulation";
            case MODE_DISCOVER          -> "universal_shapeshift.discover";
            case MODE_SHAPESHIFT        -> "universal_shapeshift.shapeshift";
            case MODE_SIZE_MANIPULATION -> "universal_shapeshift.size_manipulation";
            case MODE_CHIMERA           -> "universal_shapeshift.chimera";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FORM_MANIPULATION -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.form_manipulation");
            case MODE_DISCOVER          -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.discover");
            case MODE_SHAPESHIFT        -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.shapeshift");
            case MODE_SIZE_MANIPULATION -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.size_manipulation");
            case MODE_CHIMERA           -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.chimera");
            default -> super.getModeName(instance, mode);
        };
    }

    /**
     * Chimera is the only mode that must be learned, at the 100 learning points set below.
     */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) { return List.of(MODE_CHIMERA); }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == MODE_CHIMERA) return 100.0D;
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Gluttony must be present and mastered; when it is absent the Optional is empty and
        // orElse yields false.
        boolean hasMasteredGluttony = SkillAPI.getSkillsFrom(entity)
                .getSkill(UniqueSkills.GLUTTONY.get())
                .map(inst -> inst.isMastered(entity))
                .orElse(false);
        boolean hasMimicry = SkillAPI.getSkillsFrom(entity)
                .getSkill(ExtraSkills.MIMICRY.get()).isPresent();
        return hasMasteredGluttony && hasMimicry;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Refuses acquisition once the skill is already learned; canLearnSkill is passed a null
        // instance, which it does not read.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        return this.canLearnSkill(null, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The parent's learn handling runs first, then Mimicry is forgotten, so this skill takes
        // its place.
        SkillAPI.getSkillsFrom(entity).forgetSkill(ExtraSkills.MIMICRY.get());
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server-side players act; size manipulation is driven by onHeld, onRelease and
        // handleSizeScroll, so a press in that mode does nothing.
        if (entity.level().isClientSide()) return;
        if (entity instanceof ServerPlayer player) {
            switch (mode) {
                case MODE_FORM_MANIPULATION -> handleFormManipulation(instance, player);
                case MODE_DISCOVER          -> handleDiscover(instance, player);
                case MODE_SHAPESHIFT        -> handleShapeshift(instance, player);
                case MODE_CHIMERA           -> handleChimera(instance, player);
                default -> {}
            }
        }
    }

    private void handleFormManipulation(ManasSkillInstance instance, ServerPlayer player) {
        // The flag is sent with markDirty and announced in the action bar (the true argument).
        boolean next = !instance.isToggled();
        instance.setToggled(next);
        instance.markDirty();
        player.displayClientMessage(Component.translatable(next
                ? "trnightmare.skill.universal_shapeshift.form_manipulation.on"
                : "trnightmare.skill.universal_shapeshift.form_manipulation.off"), true);
    }

    private void handleDiscover(ManasSkillInstance instance, ServerPlayer player) {
        NightmareExtraSkillConfig.UniversalShapeshift cfg = cfg();
        // The config decides whether learning is required and whether unique and ultimate skills
        // count.
        ImitatorLearningHelper.pulse(player, instance, cfg.learnRequired, cfg.allowUniqueAndUltimate);
    }

    private void handleShapeshift(ManasSkillInstance instance, ServerPlayer player) {
        // Sneaking reverts the current shapeshift instead of opening the menu.
        if (player.isShiftKeyDown()) {
            ImitatorApplyHelper.revert(player);
            return;
        }
        NightmareExtraSkillConfig.UniversalShapeshift cfg = cfg();
        // Old snapshots are stripped and offline profiles indexed before listing, so the list
        // reflects the updated instance data.
        ImitatorCatalog.stripLegacySnapshots(instance);
        ImitatorOfflineHelper.indexOfflineProfiles(player, instance);
        List<ImitatorRecord> entries =
                ImitatorCatalog.listLearned(instance, cfg.learnRequired, player, player.registryAccess());
        // With nothing learned the player gets a message and no menu opens.
        if (entries.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.menu.empty"), true);
            return;
        }
        // The skill id and the same entries are written to the open buffer, so the client menu
        // matches the server menu built from this list.
        ResourceLocation sid = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        player.openMenu(
                new SimpleMenuProvider((syncId, inv, p) -> new ImitatorMenu(syncId, instance.getSkill(), entries),
                        Component.translatable("trnightmare.imitator.menu.title")),
                buf -> ImitatorMenu.writeOpenBuffer(buf, sid, entries, player.registryAccess()));
    }

    private void handleChimera(ManasSkillInstance instance, ServerPlayer player) {
        // When learnMode returns true the press is used up and none of the checks below run.
        if (learnMode(instance, player, MODE_CHIMERA)) return;
        // Any one of Gluttony, Beelzebuth or Azathoth is enough here, and only presence is
        // checked, not mastery.
        boolean hasRequiredSkill = SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.GLUTTONY.get()).isPresent()
                || SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.BEELZEBUTH.get()).isPresent()
                || SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.AZATHOTH.get()).isPresent();
        if (!hasRequiredSkill) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.universal_shapeshift.chimera.no_req"), true);
            return;
        }
        if (instance.onCoolDown(MODE_CHIMERA)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.universal_shapeshift.chimera.cooldown"), true);
            return;
        }
        // An active chimera effect is refused with the same cooldown message.
        if (player.hasEffect(NightmareMobEffects.CHIMERA_FORM)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.universal_shapeshift.chimera.cooldown"), true);
            return;
        }
        // Stops when the helper reports another transformation; the chimera effect and the message
        // key are passed to it.
        if (TransformationConflictHelper.blockIfAnyTransformationActive(
                player, NightmareMobEffects.CHIMERA_FORM,
                "trnightmare.skill.universal_shapeshift.chimera.transformation_blocked")) return;

        NightmareExtraSkillConfig.UniversalShapeshift cfg = cfg();
        // Duration is in ticks; the cooldown config value is divided by 20 before setCoolDown, so
        // 1200 becomes 60.
        int duration = instance.isMastered(player)
                ? cfg.chimeraDurationMastered : cfg.chimeraDuration;
        // Amplifier 0, not ambient, and no particles.
        player.addEffect(new MobEffectInstance(NightmareMobEffects.CHIMERA_FORM, duration, 0, false, false));
        // 1.5 matches the lower bound handleSizeScroll uses while chimera is active.
        applyScale(player, instance, 1.5D);
        // Turns on ticking so onTick can undo the scale after the effect expires.
        instance.getOrCreateTag().putBoolean(TAG_CHIMERA_SCALE, true);
        instance.setCoolDown(cfg.chimeraCooldown / 20, MODE_CHIMERA);
        addMasteryPoint(instance, player);
        player.displayClientMessage(
                Component.translatable("trnightmare.skill.universal_shapeshift.chimera.active"), true);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Other modes report not handled; the client returns true without touching the tag, and
        // the server sets the holding flag only on tick 1.
        if (mode != MODE_SIZE_MANIPULATION) return false;
        if (entity.level().isClientSide()) return true;
        if (heldTicks == 1) { instance.getOrCreateTag().putBoolean(TAG_SIZE_HOLDING, true); instance.markDirty(); }
        return true;
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Release always fires on interruption in size mode, so TAG_SIZE_HOLDING is not left set.
        if (mode == MODE_SIZE_MANIPULATION) return true;
        return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode != MODE_SIZE_MANIPULATION) return;
        if (entity.level().isClientSide()) return;
        instance.getOrCreateTag().remove(TAG_SIZE_HOLDING);
        instance.markDirty();
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getBoolean(TAG_CHIMERA_SCALE);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // While the effect lasts nothing happens; after it ends the flag is cleared, which stops
        // ticking, and the scale resets, including any size set by scrolling.
        if (entity.hasEffect(NightmareMobEffects.CHIMERA_FORM)) return;
        instance.getOrCreateTag().remove(TAG_CHIMERA_SCALE);
        resetScale(instance, entity);
    }

    /**
     * Removes the modifier and TAG_SCALE, so the next scroll starts again from 1.0.
     */
    private static void resetScale(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance scaleAttr = entity.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            scaleAttr.removeModifier(UNIVERSAL_SHAPESHIFT_SIZE);
            entity.refreshDimensions();
        }
        instance.getOrCreateTag().remove(TAG_SCALE);
        instance.markDirty();
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The effect is removed only on the server, while the chimera flag and scale modifier are
        // cleared on both sides before the parent's forget handling.
        if (!entity.level().isClientSide() && entity.hasEffect(NightmareMobEffects.CHIMERA_FORM))
            entity.removeEffect(NightmareMobEffects.CHIMERA_FORM);
        instance.getOrCreateTag().remove(TAG_CHIMERA_SCALE);
        AttributeInstance scaleAttr = entity.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            scaleAttr.removeModifier(UNIVERSAL_SHAPESHIFT_SIZE);
            entity.refreshDimensions();
        }
        super.onForgetSkill(instance, entity);
    }

    /**
     * Does nothing for players without this skill.
     */
    public static void handleSizeScroll(ServerPlayer player, double delta) {
        Optional<ManasSkillInstance> instOpt =
                SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.UNIVERSAL_SHAPESHIFT.get());
        if (instOpt.isEmpty()) return;
        ManasSkillInstance instance = instOpt.get();
        CompoundTag tag = instance.getOrCreateTag();
        // Without a stored scale it starts at 1.0; each delta unit moves 0.25, clamped to
        // 0.25–2.25, or 1.5–3.75 during chimera. Example: current 2.0 and delta +2 gives 2.5,
        // clamped to 2.25 outside chimera.
        double current = tag.contains(TAG_SCALE) ? tag.getDouble(TAG_SCALE) : 1.0D;
        boolean chimera = player.hasEffect(NightmareMobEffects.CHIMERA_FORM);
        double minScale = chimera ? 1.50D : 0.25D;
        double maxScale = chimera ? 3.75D : 2.25D;
        double target = Math.max(minScale, Math.min(maxScale, current + delta * 0.25D));
        applyScale(player, instance, target);
        // Shown as a whole percentage, so 2.25 reads "Scale: 225%".
        player.displayClientMessage(
                Component.literal(String.format("Scale: %.0f%%", target * 100.0D))
                        .withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + mod), so mod = target / base - 1;
     * with base 1.0 and target 1.5, mod is 0.5 and the scale is 1.5 when no other modifiers apply.
     * The base is floored at 0.05 to keep the division bounded.
     */
    public static void applyScale(ServerPlayer player, ManasSkillInstance instance, double targetScale) {
        AttributeInstance scaleAttr = player.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            // Multiplier that brings the base scale to the requested target scale
            double base = Math.max(0.05, player.getAttributeBaseValue(Attributes.SCALE));
            double mod = targetScale / base - 1.0D;
            // Removing first keeps one modifier under this id when the scale changes repeatedly.
            scaleAttr.removeModifier(UNIVERSAL_SHAPESHIFT_SIZE);
            scaleAttr.addOrReplacePermanentModifier(new AttributeModifier(
                    UNIVERSAL_SHAPESHIFT_SIZE, mod, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            player.refreshDimensions();
        }
        // The target is stored even when the player has no scale attribute.
        instance.getOrCreateTag().putDouble(TAG_SCALE, targetScale);
        instance.markDirty();
    }

    @Override
    @Nullable
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.universal_shapeshift");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.universal_shapeshift.description");
    }

    /**
     * Falls back to a freshly built default section when the registry has no config or the section
     * is null.
     */
    public static NightmareExtraSkillConfig.UniversalShapeshift cfg() {
        NightmareExtraSkillConfig root =
                ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        return root != null && root.UniversalShapeshift != null
                ? root.UniversalShapeshift
                : new NightmareExtraSkillConfig.UniversalShapeshift();
    }
}
