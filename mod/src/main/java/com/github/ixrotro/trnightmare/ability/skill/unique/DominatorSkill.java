/*
 * Runs a three-mode unique skill: a press in mode 0 starts a castle guard, and holds in modes 1
 * and 2 charge up an angel summon or a domination. The effects themselves live in helper classes.
 * A mode-0 press calls CastleGuardHelper.activate once three subordinates exist, onTick updates
 * the guard each tick through the helper, and onBeingDamaged lets the helper cancel hits. In modes
 * 1 and 2, onHeld counts heldTicks against a threshold that depends on mastery and reports
 * progress to SkillHeldChannelHelper under a key for each mode. At the threshold it fires the
 * effect, sets that mode's cooldown and returns false to end the hold. onRelease clears both
 * channel keys and the angel summon channel.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.util.AngelSummonChannelHelper;
import com.github.ixrotro.trnightmare.util.AngelSummonHelper;
import com.github.ixrotro.trnightmare.util.CastleGuardHelper;
import com.github.ixrotro.trnightmare.util.KingsAuthorityHelper;
import com.github.ixrotro.trnightmare.util.SkillHeldChannelHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * A unique skill with three selectable modes.
 *
 * <ul>
 *   <li><b>Castle Guard</b> – pressed; activates the castle guard. Requires at least 3 subordinates.</li>
 *   <li><b>Angel Knight</b> – a charge-up hold (mastered is faster); once the hold completes, angel knights are
 *       summoned (1 with 50 HP, or 3 with 200 HP each when mastered).</li>
 *   <li><b>King's Authority</b> – a charge-up hold (mastered is faster) on a targeted entity; when the hold
 *       completes, the target is dominated if possible.</li>
 * </ul>
 *
 * <p>The acquiring cost comes from {@link NightmareUniqueSkillConfig}.</p>
 */
public class DominatorSkill extends Skill {
    /**
     * Mode indices are the values that nextMode cycles through and that getModeName switches on.
     * onHeld compares them with the active mode read through SkillInstanceCompat.
     */
    public static final int MODE_CASTLE_GUARD = 0;
    public static final int MODE_ANGEL_KNIGHT = 1;
    public static final int MODE_KINGS_AUTHORITY = 2;

    /** Ticks the angel-summon slot must be held before the angel actually summons (30 seconds). */
    private static final int ANGEL_HOLD_TICKS = 600;
    /** Reduced Angel Knight cast window after Mastery is unlocked. */
    public static final int ANGEL_HOLD_TICKS_MASTERED = 200;
    /** How long King's Authority must be held before it can trigger. */
    private static final int KINGS_HOLD_TICKS = 1200;
    /** Reduced King's Authority cast window after Mastery is unlocked. */
    public static final int KINGS_HOLD_TICKS_MASTERED = 600;


    /**
     * Channel keys handed to SkillHeldChannelHelper. Each held mode passes its own name to
     * tickChannel and reset, so the two held modes are tracked under separate names.
     */
    private static final String TAG_ANGEL_HELD = "dominatorAngelHeld";
    private static final String TAG_KINGS_HELD = "dominatorKingsHeld";

    /**
     * Built once and returned by getSkillIcon on every call.
     */
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/dominator.png");

    public DominatorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Read from the config registry on every call rather than stored in this class.
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).dominator.mpAcquirement;
    }

    // ---- Castle Guard. -----------------------------------------------------------------

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is allowed whenever mastery is zero or more.
        return instance.getMastery() >= 0.0D;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All per-tick castle-guard upkeep is delegated to the helper, tied to mode 0.
        CastleGuardHelper.tickInSlot(instance, entity, MODE_CASTLE_GUARD);
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource damageSource, float amount) {
        // Returning false cancels the hit when the helper reports that the castle guard's god-mode
        // covers this source; every other hit goes through.
        if (CastleGuardHelper.cancelGodModeDamage(entity, damageSource)) {
            return false;
        }
        return true;
    }

    // ---- Held modes. -----------------------------------------------------------------

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold is kept alive without doing anything, so all counting and effects
        // happen on the server.
        if (entity.level().isClientSide()) return true;
        // Returning false ends the hold at once when the skill is not in a slot.
        if (!isInSlot(entity, instance)) return false;
        // The mode is read through SkillInstanceCompat rather than taken from the mode argument.
        int activeMode = SkillInstanceCompat.getActiveMode(entity, instance);
        if (activeMode == MODE_ANGEL_KNIGHT) {
            // The summon channel opens on the first held tick and is ticked on every tick
            // including that one; onRelease closes it.
            if (heldTicks == 0) AngelSummonChannelHelper.begin(entity);
            AngelSummonChannelHelper.tick(entity);
            AngelSummonHelper.castSummonCircle(instance, entity, heldTicks, mode);
            // At 20 ticks per second this is 30 seconds unmastered and 10 seconds mastered. The
            // same value is given to tickChannel as the progress target.
            int requiredTicks = instance.isMastered(entity) ? ANGEL_HOLD_TICKS_MASTERED : ANGEL_HOLD_TICKS;
            if (entity instanceof Player chargedPlayer) {
                SkillHeldChannelHelper.tickChannel(chargedPlayer, instance, heldTicks, requiredTicks, TAG_ANGEL_HELD);
            }
            // Example: a mastered player reaching heldTicks 200 gets three knights at 200 HP; an
            // unmastered one must reach 600 for a single 50 HP knight.
            if (heldTicks >= requiredTicks) {
                int max = instance.isMastered(entity) ? 3 : 1;
                float hp = instance.isMastered(entity) ? 200.0F : 50.0F;
                AngelSummonHelper.summonAngelKnights(entity, instance, max, hp, false);
                entity.level().playSound(null, entity.blockPosition(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.2F);
                // Only the angel mode gets the cooldown, 120 when mastered and 240 otherwise. The
                // channel key is cleared before the hold ends.
                instance.setCoolDown(instance.isMastered(entity) ? 120 : 240, MODE_ANGEL_KNIGHT);
                SkillHeldChannelHelper.reset(instance, TAG_ANGEL_HELD);
                instance.markDirty();
                return false; // release the hold.
            }
            // Below the threshold the hold continues.
            return true;
        }
        if (activeMode == MODE_KINGS_AUTHORITY) {
            // At 20 ticks per second this gives 60 seconds unmastered and 30 seconds mastered.
            int requiredTicks = instance.isMastered(entity) ? KINGS_HOLD_TICKS_MASTERED : KINGS_HOLD_TICKS;
            // The target is picked again every tick within 8 blocks, so looking at another entity
            // changes who will be dominated.
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 8.0D, false);
            // With nothing targeted the hold continues, but channel progress is not updated for
            // that tick.
            if (target == null) return true;
            if (entity instanceof Player chargedPlayer) {
                SkillHeldChannelHelper.tickChannel(chargedPlayer, instance, heldTicks, requiredTicks, TAG_KINGS_HELD);
            }
            // Only a player can trigger domination; a non-player holder past the threshold falls
            // through to the final return true.
            if (heldTicks >= requiredTicks && entity instanceof Player player) {
                boolean success = KingsAuthorityHelper.tryDominate(player, target, 1.0D, 6000, true);
                // The mastery point, cooldown, key reset and sound all happen only on a successful
                // domination.
                if (success) {
                    instance.addMasteryPoint(entity);
                    instance.setCoolDown(instance.isMastered(entity) ? 120 : 240, MODE_KINGS_AUTHORITY);
                    SkillHeldChannelHelper.reset(instance, TAG_KINGS_HELD);
                    instance.markDirty();
                    entity.level().playSound(null, entity.blockPosition(), net.minecraft.sounds.SoundEvents.ZOMBIE_VILLAGER_CURE,
                            net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                // The hold ends at the threshold whether or not domination succeeded.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses do nothing on the client.
        if (entity.level().isClientSide()) return;
        // Only the castle-guard mode reacts to a press; the other two modes act through onHeld.
        if (mode == MODE_CASTLE_GUARD) {
            // Unlike onHeld, this slot check is made for the castle-guard mode specifically.
            if (!isInSlot(entity, instance, MODE_CASTLE_GUARD)) return;
            if (!DominatorHelper.hasMinimumSubordinates(entity, 3)) {
                // The count 3 is passed as the message argument to match the threshold above, so
                // both must change together.
                entity.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.dominator.castle_guard.need_subs", 3).withStyle(ChatFormatting.RED));
                return;
            }
            CastleGuardHelper.activate(entity, instance, MODE_CASTLE_GUARD);
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Runs whatever the mode and clears both channel keys, so releasing in one held mode also
        // clears the other's key.
        AngelSummonChannelHelper.end(entity);
        SkillHeldChannelHelper.reset(instance, TAG_ANGEL_HELD);
        SkillHeldChannelHelper.reset(instance, TAG_KINGS_HELD);
    }

    // ---- Modes. ------------------------------------------------------------------------

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must agree with the wraparound bounds in nextMode and the cases in getModeName.
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean backwards) {
        // Example: backwards from 0 gives 2, forwards from 2 gives 0, and other modes step by one.
        if (backwards) return (mode == 0) ? 2 : mode - 1;
        return (mode == 2) ? 0 : mode + 1;
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CASTLE_GUARD -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.dominator.castle_guard");
            case MODE_ANGEL_KNIGHT -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.dominator.angel_knight");
            case MODE_KINGS_AUTHORITY -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.dominator.kings_authority");
            // Any mode outside 0 to 2 gets an empty name instead of a translation key.
            default -> net.minecraft.network.chat.Component.empty();
        };
    }

}
