/*
 * Implements an extra skill with five modes that the player scrolls through, each key press
 * running server-side logic for the selected mode. Form manipulation flips the instance's toggle,
 * discover runs a learning pulse, shapeshift opens a menu of learned imitation records (sneaking
 * reverts instead), and chimera applies a timed effect plus a 1.5 scale. Size manipulation works
 * through hold and release: holding flags the instance tag, the static handleSizeScroll steps the
 * scale, and release clears the size modifier. Scale lives both as one attribute modifier on SCALE
 * and as a stored absolute value in the instance tag, and forgetting the skill removes the
 * modifier.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorLearningHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorOfflineHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.imitator.ImitatorApplyHelper;
import com.github.ixrotro.trnightmare.imitator.ImitatorCatalog;
import com.github.ixrotro.trnightmare.menu.ImitatorMenu;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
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
     * Mode indices are contiguous from 0; getModes returns 5 and nextMode wraps with 5, so a new
     * mode needs those and every mode switch updated together.
     */
    public static final int MODE_FORM_MANIPULATION = 0;
    public static final int MODE_DISCOVER = 1;
    public static final int MODE_SHAPESHIFT = 2;
    public static final int MODE_SIZE_MANIPULATION = 3;
    public static final int MODE_CHIMERA = 4;

    /**
     * One modifier id is shared by applyScale, onRelease and onForgetSkill, so a new scale
     * replaces the old modifier instead of stacking with it.
     */
    public static final ResourceLocation UNIVERSAL_SHAPESHIFT_SIZE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "universal_shapeshift_size");
    /**
     * Holds the absolute target scale last applied, not the modifier amount; handleSizeScroll
     * starts from it, or from 1.0 when it is absent.
     */
    public static final String TAG_SCALE = "UShapeshiftScale";
    /// Set while MODE_SIZE_MANIPULATION is held; cleared on release
    public static final String TAG_SIZE_HOLDING = "USizeHolding";

    public UniversalShapeshiftSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean up) {
        // Scrolling wraps in both directions: up from 2 gives 1 and up from 0 gives 4, while down
        // from 2 gives 3 and down from 4 gives (4 + 1) % 5 = 0.
        if (up) return mode == 0 ? 4 : mode - 1;
        return (mode + 1) % 5;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FORM_MANIPULATION  -> "universal_shapeshift.form_manipulation";
            case MODE_DISCOVER           -> "universal_shapeshift.discover";
            case MODE_SHAPESHIFT         -> "universal_shapeshift.shapeshift";
            case MODE_SIZE_MANIPULATION  -> "universal_shapeshift.size_manipulation";
            case MODE_CHIMERA            -> "universal_shapeshift.chimera";
            default                      -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FORM_MANIPULATION  -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.form_manipulation");
            case MODE_DISCOVER           -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.discover");
            case MODE_SHAPESHIFT         -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.shapeshift");
            case MODE_SIZE_MANIPULATION  -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.size_manipulation");
            case MODE_CHIMERA            -> Component.translatable("trnightmare.skill.mode.universal_shapeshift.chimera");
            default                      -> super.getModeName(instance, mode);
        };
    }

    /**
     * Only chimera must be learned before use; handleChimera calls learnMode first and stops there
     * while learning is in progress.
     */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(MODE_CHIMERA);
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == MODE_CHIMERA) return 100.0;
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    @Override
    public boolean canLearnSkill(@Nullable ManasSkillInstance instance, LivingEntity entity) {
        // Gluttony must be present and mastered, while Mimicry only has to be present; the
        // instance argument is ignored, which lets checkAcquiringRequirement pass null.
        boolean hasMasteredGluttony = SkillAPI.getSkillsFrom(entity)
                .getSkill(UniqueSkills.GLUTTONY.get())
                .map(inst -> inst.isMastered(entity))
                .orElse(false);
        boolean hasMimicry = SkillAPI.getSkillsFrom(entity)
                .getSkill(ExtraSkills.MIMICRY.get())
                .isPresent();
        return hasMasteredGluttony && hasMimicry;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Refuses once the skill is already learned, so the requirement check cannot grant it a
        // second time.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        return canLearnSkill(null, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Mimicry is superseded by this skill
        SkillAPI.getSkillsFrom(entity).forgetSkill(ExtraSkills.MIMICRY.get());
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All modes run only on the server and only for players; size manipulation falls to the
        // default branch because it is driven by onHeld and onRelease.
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer player)) return;

        switch (mode) {
            case MODE_FORM_MANIPULATION -> handleFormManipulation(instance, player);
            case MODE_DISCOVER          -> handleDiscover(instance, player);
            case MODE_SHAPESHIFT        -> handleShapeshift(instance, player);
            case MODE_CHIMERA           -> handleChimera(instance, player);
            default -> {}
        }
    }

    private void handleFormManipulation(ManasSkillInstance instance, ServerPlayer player) {
        // The instance's own toggle flag stores whether form manipulation is on; the second
        // argument to displayClientMessage shows the message in the action bar instead of chat.
        boolean next = !instance.isToggled();
        instance.setToggled(next);
        instance.markDirty();
        player.displayClientMessage(
                Component.translatable(next
                        ? "trnightmare.skill.universal_shapeshift.form_manipulation.on"
                        : "trnightmare.skill.universal_shapeshift.form_manipulation.off"),
                true);
    }

    private void handleDiscover(ManasSkillInstance instance, ServerPlayer player) {
        NightmareExtraSkillConfig.UniversalShapeshift cfg = cfg();
        // Both the learning threshold and whether unique and ultimate skills may be learned come
        // from config at each press.
        ImitatorLearningHelper.pulse(player, instance, cfg.learnRequired, cfg.allowUniqueAndUltimate);
    }

    private void handleShapeshift(ManasSkillInstance instance, ServerPlayer player) {
        // Sneaking turns the press into a revert, and no menu is opened.
        if (player.isShiftKeyDown()) {
            ImitatorApplyHelper.revert(player);
            return;
        }
        NightmareExtraSkillConfig.UniversalShapeshift cfg = cfg();
        // Legacy data is stripped and offline profiles are indexed before listing, so the menu
        // shows entries from both sources in the current format.
        ImitatorCatalog.stripLegacySnapshots(instance);
        ImitatorOfflineHelper.indexOfflineProfiles(player, instance);
        List<ImitatorRecord> entries = ImitatorCatalog.listLearned(
                instance, cfg.learnRequired, player, player.registryAccess());
        // With nothing learned, only a message is shown and no menu opens.
        if (entries.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.imitator.menu.empty"), true);
            return;
        }
        // The server-side menu and the client open buffer are built from the same entries list,
        // and the skill id is written into the buffer with them.
        ResourceLocation sid = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        player.openMenu(
                new SimpleMenuProvider(
                        (syncId, inv, p) -> new ImitatorMenu(syncId, instance.getSkill(), entries),
                        Component.translatable("trnightmare.imitator.menu.title")),
                (Consumer<RegistryFriendlyByteBuf>) buf ->
                        ImitatorMenu.writeOpenBuffer(buf, sid, entries, player.registryAccess()));
    }

    private void handleChimera(ManasSkillInstance instance, ServerPlayer player) {
        // If learnMode reports that the press went to learning, chimera does not activate on it.
        if (learnMode(instance, player, MODE_CHIMERA)) return;
        // Any one of these three skills is enough, and unlike acquisition, Gluttony does not need
        // to be mastered here.
        boolean hasRequiredSkill = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.GLUTTONY.get()).isPresent()
                || SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.BEELZEBUTH.get()).isPresent()
                || SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.AZATHOTH.get()).isPresent();
        if (!hasRequiredSkill) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.universal_shapeshift.chimera.no_req"), true);
            return;
        }
        if (instance.onCoolDown(MODE_CHIMERA)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.universal_shapeshift.chimera.cooldown"), true);
            return;
        }
        NightmareExtraSkillConfig.UniversalShapeshift cfg = cfg();
        // Effect duration is in ticks; amplifier 0, with the ambient and particle flags both off.
        int duration = instance.isMastered(player) ? cfg.chimeraDurationMastered : cfg.chimeraDuration;
        player.addEffect(new MobEffectInstance(NightmareMobEffects.CHIMERA_FORM, duration, 0, false, false));
        // 1.5 matches the chimera minimum in handleSizeScroll, so later scrolling during the
        // effect starts at the bottom of the chimera range.
        applyScale(player, instance, 1.5);
        // Integer division by 20 drops any remainder: a config value of 610 gives 30, as does 600.
        instance.setCoolDown(cfg.chimeraCooldown / 20, MODE_CHIMERA);
        addMasteryPoint(instance, player);
        player.displayClientMessage(Component.translatable("trnightmare.skill.universal_shapeshift.chimera.active"), true);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_SIZE_MANIPULATION) return false;
        // The client also returns true, so the hold keeps running there while only the server
        // touches the tag.
        if (entity.level().isClientSide()) return true;
        // Mark the hold on its first tick
        if (heldTicks == 1) {
            instance.getOrCreateTag().putBoolean(TAG_SIZE_HOLDING, true);
            instance.markDirty();
        }
        return true; // keep firing
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Always fire onRelease for size mode
        if (mode == MODE_SIZE_MANIPULATION) return true;
        return super.shouldTriggerReleaseOnHeldInterrupt(instance, entity, keyNumber, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode != MODE_SIZE_MANIPULATION) return;
        if (entity.level().isClientSide()) return;
        // Release clears the hold flag, removes the modifier, and also removes the stored scale,
        // so the next scroll starts again from 1.0. This also drops the 1.5 scale set by chimera.
        instance.getOrCreateTag().remove(TAG_SIZE_HOLDING);
        AttributeInstance scaleAttr = entity.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            scaleAttr.removeModifier(UNIVERSAL_SHAPESHIFT_SIZE);
            // Refreshing dimensions makes the hitbox follow the restored scale at once.
            entity.refreshDimensions();
        }
        instance.getOrCreateTag().remove(TAG_SCALE);
        instance.markDirty();
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The size modifier is removed before the superclass handles forgetting, so the player is
        // not left resized by a skill they no longer have.
        AttributeInstance scaleAttr = entity.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            scaleAttr.removeModifier(UNIVERSAL_SHAPESHIFT_SIZE);
            entity.refreshDimensions();
        }
        super.onForgetSkill(instance, entity);
    }

    /** Steps the size scale by scroll input, clamped to the normal or chimera range. */
    public static void handleSizeScroll(ServerPlayer player, double delta) {
        // Players without this skill are ignored silently.
        Optional<ManasSkillInstance> instOpt = SkillAPI.getSkillsFrom(player)
                .getSkill(ExtraSkills.UNIVERSAL_SHAPESHIFT.get());
        if (instOpt.isEmpty()) return;
        ManasSkillInstance instance = instOpt.get();
        CompoundTag tag = instance.getOrCreateTag();
        // Each scroll unit moves the scale by 0.25 and the result is clamped. From 1.0 with delta
        // 1, the target is 1.25 and the message reads "Scale: 125%". Under chimera, delta -1 from
        // 1.0 gives 0.75, which is raised to the 1.5 minimum.
        double current = tag.contains(TAG_SCALE) ? tag.getDouble(TAG_SCALE) : 1.0;
        boolean chimera = player.hasEffect(NightmareMobEffects.CHIMERA_FORM);
        double minScale = chimera ? 1.5 : 0.25;
        double maxScale = chimera ? 3.75 : 2.25;
        double target = Math.max(minScale, Math.min(maxScale, current + delta * 0.25));
        applyScale(player, instance, target);
        player.displayClientMessage(
                Component.literal(String.format("Scale: %.0f%%", target * 100))
                        .withStyle(ChatFormatting.GRAY),
                true);
    }

    public static void applyScale(ServerPlayer player, ManasSkillInstance instance, double targetScale) {
        AttributeInstance scaleAttr = player.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            // The base is floored at 0.05 so the division below never uses zero or a near-zero
            // base.
            double base = Math.max(0.05, player.getAttributeBaseValue(Attributes.SCALE));
            // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + mod). With base 2.0 and
            // target 1.5, mod is -0.25 and the result is 2.0 × 0.75 = 1.5. Any other multiplier on
            // SCALE also applies on top of this.
            double mod = (targetScale / base) - 1.0;
            scaleAttr.removeModifier(UNIVERSAL_SHAPESHIFT_SIZE);
            scaleAttr.addOrReplacePermanentModifier(new AttributeModifier(
                    UNIVERSAL_SHAPESHIFT_SIZE, mod,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            player.refreshDimensions();
        }
        // The target is stored even when the entity has no SCALE attribute, so later scrolls still
        // step from it.
        instance.getOrCreateTag().putDouble(TAG_SCALE, targetScale);
        instance.markDirty();
    }

    @Override
    public @Nullable MutableComponent getName() {
        return Component.translatable("trnightmare.skill.universal_shapeshift");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.universal_shapeshift.description");
    }

    /**
     * The config is looked up on each call; if it is not registered or its section is null, a
     * freshly built default section is used.
     */
    private static NightmareExtraSkillConfig.UniversalShapeshift cfg() {
        NightmareExtraSkillConfig root = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        return (root != null && root.UniversalShapeshift != null)
                ? root.UniversalShapeshift
                : new NightmareExtraSkillConfig.UniversalShapeshift();
    }
}
