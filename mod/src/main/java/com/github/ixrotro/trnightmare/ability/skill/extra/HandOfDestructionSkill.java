/*
 * Implements an extra skill with two modes that share one magicule cost, one damage value and one
 * mastery reward. In mode 0 the key is held, and every 20 ticks a configured fraction of max
 * magicule is drained and a holy cannon and darkness cannon beam pair fires along the view. In
 * mode 1 a press either cycles the style stored on the skill instance or fires that style
 * (barrage, back shot or swarm). Config is read through cfg() at each use. Every firing path
 * drains magicule first, fires nothing if that fails, and adds one mastery point after firing.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Hand of Destruction skill (extra).
 *
 * Two modes:
 * 1. "Divine Darkness" - rainbow beam (Holy + Darkness cannon).
 * 2. "Divine Darkness Style" - Various modes of casting Divine Darkness.
 */
public class HandOfDestructionSkill extends Skill {

    /**
     * Mode 0 acts only through onHeld and mode 1 only through onPressed; getModes and nextMode
     * assume exactly these two values.
     */
    public static final int HDMODE_DIVINE_DARKNESS = 0;
    public static final int HDMODE_STYLE = 1;
    /**
     * Style indices persisted in the instance tag; getStyleKey maps any value outside 1 and 2 to
     * the barrage key.
     */
    public static final int STYLE_BARRAGE = 0;
    public static final int STYLE_BACK = 1;
    public static final int STYLE_SWARM = 2;

    /**
     * Tag key under which the selected style survives on the skill instance between presses.
     */
    private static final String TAG_STYLE_SUB = "hod_style_sub";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/extra/hand_of_destruction.png");

    public HandOfDestructionSkill() {
        super(SkillType.EXTRA);
    }

    /**
     * Fetches the config object from the registry on every call instead of holding a reference.
     */
    private static NightmareExtraSkillConfig.HandOfDestruction cfg() {
        return ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).HandOfDestruction;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Adding 2 before the modulo keeps the result non-negative: reverse from 0 gives (0 - 1 +
        // 2) % 2 = 1, forward from 1 gives (1 + 1 + 2) % 2 = 0.
        return (mode + (reverse ? -1 : 1) + 2) % 2;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == HDMODE_STYLE) {
            // The style mode's name shows the stored style, so cycling styles also changes the
            // displayed mode name.
            int style = getSelectedStyle(instance);
            return Component.translatable("trnightmare.skill.mode.hand_of_destruction.divine_darkness_style")
                    .append(Component.literal(": "))
                    .append(Component.translatable(getStyleKey(style)));
        }
        return Component.translatable("trnightmare.skill.mode.hand_of_destruction.divine_darkness");
    }

    // ---- Styles --------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses only do something in the style mode; mode 0 fires through onHeld, so a press in
        // mode 0 falls through and does nothing.
        if (mode == HDMODE_STYLE) {
            // Cycling only rewrites the stored style; it costs no magicule and fires nothing.
            if (entity.isShiftKeyDown() || keyNumber == 1) { // Sneaking or secondary key cycles the style
                int current = getSelectedStyle(instance);
                // Wraps after the last style, so swarm (2) goes back to barrage (0).
                int next = (current + 1) % 3;
                setSelectedStyle(instance, next);
                if (entity instanceof ServerPlayer player) {
                    // Passing true shows the style name on the action bar rather than in chat.
                    player.displayClientMessage(Component.translatable(getStyleKey(next))
                            .withStyle(ChatFormatting.AQUA), true);
                }
            } else if (entity instanceof ServerPlayer player) {
                switch (getSelectedStyle(instance)) {
                    case STYLE_BARRAGE -> fireBarrage(instance, player);
                    case STYLE_BACK -> fireBackShot(instance, player);
                    case STYLE_SWARM -> fireSwarm(instance, player);
                }
            }
            return;
        }
    }

    // ---- Charging ------------------------------------------------------

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning false in any other mode tells the caller to stop the hold.
        if (mode != HDMODE_DIVINE_DARKNESS) return false;
        // Every second (20 ticks) drain MP and fire a Holy Cannon and a Darkness Cannon beam
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            double maxMP = EnergyHelper.getMaxMagicule(entity);
            // The cost scales with max magicule, not current magicule: with a max of 10000 and a
            // percent of 0.05, each pulse costs 500.
            double mpCost = maxMP * cfg().divineDarknessMpCostPercent;
            // Running short ends the channel instead of firing a weaker pulse.
            if (!drainMagicule(entity, mpCost)) {
                // Not enough MP to keep charging
                return false;
            }

            float dmg = getDivineDarknessDamage(instance, entity);
            float pitch = entity.getViewXRot(1.0F);
            float yaw = entity.getViewYRot(1.0F);
            // Both Pair arguments of the spawn call get zero values; the skill's own cost was
            // already taken by drainMagicule above.
            var zeroCost = Pair.<Double, Double>of(0.0, 0.0);
            // Both beams use the same damage, rotation and zero origin offset, so they overlap
            // along the entity's view.
            BeamProjectile.spawnLastingBeam(NightmareEntityTypes.HOLY_CANNON.get(),
                    dmg, 2.5F, 40, yaw, pitch, Vec3.ZERO, entity, instance, 0, zeroCost, zeroCost, 1);
            // Divine Darkness also fires a Darkness Cannon sub-beam
            BeamProjectile.spawnLastingBeam(MiscEntityTypes.DARKNESS_CANNON.get(),
                    dmg, 2.5F, 40, yaw, pitch, Vec3.ZERO, entity, instance, 0, zeroCost, zeroCost, 1);

            // Mastery grows once per pulse, not once per hold.
            instance.addMasteryPoint(entity);
        }
        // Keep channeling
        return true;
    }

    // ---- Divine Darkness Styles ----------------------------------------

    // ---- Barrage Style: Fires 12 beams in every compass direction -------
    private void fireBarrage(ManasSkillInstance instance, ServerPlayer player) {
        double maxMP = EnergyHelper.getMaxMagicule(player);
        // A barrage costs the same as a single held pulse but fires 24 beams.
        double mpCost = maxMP * cfg().divineDarknessMpCostPercent;
        if (!drainMagicule(player, mpCost)) {
            // When magicule is short the player gets a red action-bar message and nothing fires.
            player.displayClientMessage(Component.translatable("trnightmare.skill.hand_of_destruction.no_mp")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        float dmg = getDivineDarknessDamage(instance, player);
        // Every barrage beam keeps the player's pitch; only the yaw varies.
        float pitch = player.getXRot();
        var zeroCost = Pair.<Double, Double>of(0.0, 0.0);
        for (int i = 0; i < 12; i++) {
            // The yaw steps 30 degrees from the current facing: i = 0 aims straight ahead, i = 3
            // turns 90 degrees, and i = 11 turns 330 degrees, so the 12 steps cover the full
            // circle.
            float yaw = player.getYRot() + (i * 30.0F);
            BeamProjectile.spawnLastingBeam(NightmareEntityTypes.HOLY_CANNON.get(),
                    dmg, 2.5F, 40, yaw, pitch, Vec3.ZERO, player, instance, 1, zeroCost, zeroCost, 1);
            BeamProjectile.spawnLastingBeam(MiscEntityTypes.DARKNESS_CANNON.get(),
                    dmg, 2.5F, 40, yaw, pitch, Vec3.ZERO, player, instance, 1, zeroCost, zeroCost, 1);
        }
        instance.addMasteryPoint(player);
    }

    // ---- Back Shot Style: Fires from behind the targeted enemy ----------
    private void fireBackShot(ManasSkillInstance instance, ServerPlayer player) {
        // Target search reaches 20 blocks; without a target the method returns before draining, so
        // a miss costs nothing.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 20.0, false);
        if (target == null) return;
        double maxMP = EnergyHelper.getMaxMagicule(player);
        double mpCost = maxMP * cfg().divineDarknessMpCostPercent;
        if (!drainMagicule(player, mpCost)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.hand_of_destruction.no_mp")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        float dmg = getDivineDarknessDamage(instance, player);
        Vec3 targetEye = target.getEyePosition();
        Vec3 playerEye = player.getEyePosition();
        // Point 3 blocks behind the target's eyes, opposite to where it is looking.
        Vec3 behind = targetEye.add(target.getLookAngle().scale(-3.0));
        // The beam origin is given as an offset from the player's eyes: with the target's eyes at
        // (10,65,0) facing +x, behind is (7,65,0), and with the player's eyes at (0,65,0) the
        // offset is (7,0,0).
        Vec3 originOffset = behind.subtract(playerEye);
        // The target's own rotation aims the beam along its look direction, so from behind it
        // points at the target's back.
        float yaw = target.getYRot();
        float pitch = target.getXRot();
        var zeroCost = Pair.<Double, Double>of(0.0, 0.0);
        BeamProjectile.spawnLastingBeam(NightmareEntityTypes.HOLY_CANNON.get(),
                dmg, 2.5F, 40, yaw, pitch, originOffset, player, instance, 1, zeroCost, zeroCost, 1);
        BeamProjectile.spawnLastingBeam(MiscEntityTypes.DARKNESS_CANNON.get(),
                dmg, 2.5F, 40, yaw, pitch, originOffset, player, instance, 1, zeroCost, zeroCost, 1);
        instance.addMasteryPoint(player);
    }

    // ---- Swarm Style: Fires a dense spread of beams ---------------------
    private void fireSwarm(ManasSkillInstance instance, ServerPlayer player) {
        double maxMP = EnergyHelper.getMaxMagicule(player);
        double mpCost = maxMP * cfg().divineDarknessMpCostPercent;
        if (!drainMagicule(player, mpCost)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.hand_of_destruction.no_mp")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        float dmg = getDivineDarknessDamage(instance, player);
        float baseYaw = player.getYRot();
        float basePitch = player.getXRot();
        var zeroCost = Pair.<Double, Double>of(0.0, 0.0);
        // 4x3 spread pattern (4 horizontal, 3 vertical)
        float[] yawOffsets = {-15.0F, -5.0F, 5.0F, 15.0F};
        // The 4 yaw offsets times 3 pitch offsets give 12 directions spanning ±15 degrees of yaw
        // and ±10 degrees of pitch, with a holy and a darkness beam for each, 24 beams in total.
        float[] pitchOffsets = {-10.0F, 0.0F, 10.0F};
        for (float pitchOff : pitchOffsets) {
            for (float yawOff : yawOffsets) {
                BeamProjectile.spawnLastingBeam(NightmareEntityTypes.HOLY_CANNON.get(),
                        dmg, 2.5F, 40, baseYaw + yawOff, basePitch + pitchOff, Vec3.ZERO, player, instance, 1, zeroCost, zeroCost, 1);
                BeamProjectile.spawnLastingBeam(MiscEntityTypes.DARKNESS_CANNON.get(),
                        dmg, 2.5F, 40, baseYaw + yawOff, basePitch + pitchOff, Vec3.ZERO, player, instance, 1, zeroCost, zeroCost, 1);
            }
        }
        instance.addMasteryPoint(player);
    }

    // ---- Selected style helpers ---------------------------------------

    private int getSelectedStyle(ManasSkillInstance instance) {
        // A missing tag entry reads as 0 (barrage), and floorMod folds any stored value into 0..2,
        // for example -1 becomes 2.
        return Math.floorMod(instance.getOrCreateTag().getInt(TAG_STYLE_SUB), 3);
    }

    private void setSelectedStyle(ManasSkillInstance instance, int style) {
        instance.getOrCreateTag().putInt(TAG_STYLE_SUB, Math.floorMod(style, 3));
        // Flags the instance as changed so the new style is kept.
        instance.markDirty();
    }

    private String getStyleKey(int style) {
        return switch (style) {
            case STYLE_BACK -> "trnightmare.skill.mode.hand_of_destruction.style.back";
            case STYLE_SWARM -> "trnightmare.skill.mode.hand_of_destruction.style.swarm";
            default -> "trnightmare.skill.mode.hand_of_destruction.style.barrage";
        };
    }

    /**
     * With an existence store, the cost is deducted only when it is fully covered; when it is
     * short, magicule stays unchanged and false is returned.
     */
    private boolean drainMagicule(LivingEntity entity, double mpCost) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        if (ex != null) {
            double currentMagicule = ex.getMagicule();
            if (currentMagicule < mpCost) {
                return false;
            }
            ex.setMagicule(currentMagicule - mpCost);
            ex.markDirty();
            return true;
        }
        // Without an existence store, the result is just the negation of EnergyHelper's
        // out-of-energy check for this cost.
        return !EnergyHelper.isOutOfEnergy(entity, 0.0, mpCost);
    }

    private float getDivineDarknessDamage(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery switches between the two configured damage values; the double is cast to the
        // float the beams take.
        return (float) (instance.isMastered(entity) ? cfg().divineDarknessDamageMastered : cfg().divineDarknessDamage);
    }
}
