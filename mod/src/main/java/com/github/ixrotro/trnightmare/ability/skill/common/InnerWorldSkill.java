/*
 * A common skill whose mode 0 moves the owner into or out of an inner-world dimension through
 * InnerWorldBackupHelper, while higher modes are passed to InnerWorldDragonLogic. The number of
 * modes comes from the dragon data stored on the instance, so the mode list grows with that data.
 * Costs, thresholds and the cooldown are read from the registered config, or from defaults when
 * none is present. Ticking is gated on the InnerWorldActive tag flag and delegated to the backup
 * helper, and both toggle directions recompute the dragon bonuses.
 */
package com.github.ixrotro.trnightmare.ability.skill.common;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareCommonSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonBonuses;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonLogic;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.InnerWorldBackupHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ICloning;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Inner World skill.
 *
 * <h3>Modes</h3>
 * <ul>
 *   <li>Mode 0 — Enter / Exit the player's inner world dimension. Blocked
 *       while the Manas Host awaken flag is set.</li>
 *   <li>Modes 1..N — Dragon modes, handled by {@link InnerWorldDragonLogic}.</li>
 * </ul>
 *
 * <h3>Cooldown</h3>
 * Mode 0 sets a cooldown of {@code InnerWorld.cooldown} ticks whether the
 * player entered or exited.
 */
public class InnerWorldSkill extends Skill implements ICloning {

    /**
     * Default settings used when the config registry has no config or its InnerWorld section is
     * null.
     */
    private static final NightmareCommonSkillConfig.InnerWorld FALLBACK = new NightmareCommonSkillConfig.InnerWorld();

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/common/inner_world.png");

    public InnerWorldSkill() {
        super(SkillType.COMMON);
    }

    private static NightmareCommonSkillConfig.InnerWorld cfg() {
        NightmareCommonSkillConfig root = ConfigRegistry.getConfig(NightmareCommonSkillConfig.class);
        if (root == null || root.InnerWorld == null) return FALLBACK;
        return root.InnerWorld;
    }

    @Override
    public @org.jetbrains.annotations.Nullable ResourceLocation getSkillIcon() { return ICON; }

    // ── Acquisition ───────────────────────────────────────────────────────────

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Refuses any owner that has already learned this skill, comparing skill objects.
        if (SkillAPI.getSkillsFrom(entity)
                .getLearnedSkills()
                .stream()
                .map(ManasSkillInstance::getSkill)
                .toList()
                .contains(this)) return false;
        // EP must strictly exceed epAcquirement, while base max magicule only needs to reach
        // mpAcquirement. An EP exactly equal to the threshold therefore fails.
        return newEP > cfg().epAcquirement
                && TRNHelper.getBaseMaxMagicule(entity) >= cfg().mpAcquirement;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    // ── Activation / cost ─────────────────────────────────────────────────────

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    /** Always toggleable. */
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    // ── Modes ─────────────────────────────────────────────────────────────────

    @Override public int getModes(ManasSkillInstance instance) {
        return InnerWorldDragonData.modeCount(instance);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int count = getModes(instance);
        // With zero or one mode, scrolling always stays on mode 0.
        if (count <= 1) return 0;
        // Adding count before subtracting keeps the result non-negative. With count 3, reverse
        // from mode 0 gives (0+3-1)%3 = 2, and forward from mode 2 gives 0.
        return reverse ? (mode + count - 1) % count : (mode + 1) % count;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == 0) return Component.translatable("trnightmare.skill.mode.inner_world.enter");
        DragonType type = InnerWorldDragonData.dragonAtModeIndex(instance, mode);
        // A mode index with no dragon behind it shows an empty name.
        if (type == null) return Component.empty();
        return switch (type) {
            case VELDORA   -> Component.translatable("trnightmare.skill.mode.inner_world.veldora");
            case VELZARD   -> Component.translatable("trnightmare.skill.mode.inner_world.velzard");
            case VELGRYND  -> Component.translatable("trnightmare.skill.mode.inner_world.velgrynd");
            case VELGAIA   -> Component.translatable("trnightmare.skill.mode.inner_world.velgaia");
            case VELIHILITY -> Component.translatable("trnightmare.skill.mode.inner_world.velihility");
        };
    }

    // ── Tick gating ───────────────────────────────────────────────────────────

    /** Ticks only while the InnerWorldActive flag is set. */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getBoolean("InnerWorldActive");
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Both toggle directions run the same refresh, so the bonuses are recomputed from the
        // current state either way.
        InnerWorldDragonBonuses.refresh(entity, instance);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        InnerWorldDragonBonuses.refresh(entity, instance);
    }

    // ── Per-tick handling, delegated to the backup helper
    // ──────────────
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        InnerWorldBackupHelper.tick(instance, entity);
    }

    // ── Activation ────────────────────────────────────────────────────────────

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only the server handles presses.
        if (entity.level().isClientSide()) return;
        // Prepares the instance's cooldown list before either branch runs, since mode 0 later
        // writes a cooldown at index 0.
        SkillInstanceCompat.ensureCooldownListSize(instance);

        // Mode 0 = enter/exit; modes 1..N = dragons.
        if (mode == 0) {
            handleInnerWorldMode(instance, entity);
        } else {
            // Dragon modes are handled only for server players, and other entities are ignored.
            if (!(entity instanceof ServerPlayer player)) return;
            InnerWorldDragonLogic.handleDragonMode(instance, player, mode);
        }
    }

    private void handleInnerWorldMode(ManasSkillInstance instance, LivingEntity entity) {
        // The checks run in this order: the helper's own gate, then the awaken lock, then energy
        // (on entry only).
        if (!InnerWorldBackupHelper.canActivate(entity, instance)) return;

        // The Manas Host awaken lock blocks this mode entirely.
        if (entity instanceof ServerPlayer player
                && player.getPersistentData().getBoolean("ManasHostAwakened")) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.manas_host.awaken.host_locked")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // Energy gate: only on entry. Exit skips the energy check.
        boolean exiting = instance.getOrCreateTag().getBoolean("InnerWorldActive")
                || NightmareDimensions.isInnerWorld(entity.level());
        if (!exiting && io.github.manasmods.tensura.util.EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
            return;
        }

        InnerWorldBackupHelper.handleActivation(instance, entity);
        // The cooldown is set after every activation that passes the checks above, whether the
        // owner entered or exited.
        SkillInstanceCompat.setCoolDown(instance, cfg().cooldown, 0);
    }

    /** Forward clone ticks to the backup helper. */
    public void onCloneTick(io.github.manasmods.tensura.entity.human.CloneEntity clone, LivingEntity owner) {
        InnerWorldBackupHelper.onCloneTick(clone, owner);
    }

}
