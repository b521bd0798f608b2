/*
 * Drives the take-over skills: each saved soul on the skill instance becomes a selectable mode,
 * and one special mode comes after them. Mode names and magicule costs are read from the soul list
 * in the instance tag. Release, learning, forgetting and death go through TakeOverSouls for the
 * player's live souls and through TakeOverForms for the worn form. Nothing happens when the cast
 * starts; all the work runs when the key is released on the server. On release the souls are
 * mirrored first. The mode then picks the special action, a lock toggle with shift, ending the
 * worn form, or activating a new form once the blocking, cooldown and energy checks pass.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

import com.github.ixrotro.trnightmare.ability.magic.misc.ChantedMiscMagic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Subclasses only supply the id and the tier, and the tier decides which souls and worn forms an
 * instance acts on.
 */
public abstract class AbstractTakeOverMagic extends ChantedMiscMagic {

    private final TakeOverTier tier;

    protected AbstractTakeOverMagic(String id, TakeOverTier tier) {
        super("take_over", id);
        this.tier = tier;
    }

    public TakeOverTier tier() {
        return this.tier;
    }

    // ---------------- modes ----------------

    /**
     * The saved souls as stored on the skill instance. The live store is
     * {@link TakeOverSouls}.
     */
    private static ListTag souls(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        // A missing tag gives an empty list, so callers see zero souls rather than null.
        return tag == null ? new ListTag() : tag.getList("TakeOverSouls", Tag.TAG_COMPOUND);
    }

    private static int soulModes(ManasSkillInstance instance) {
        // At least one soul mode always exists, so with no souls mode 0 is an empty slot and the
        // special mode is 1.
        return Math.max(1, souls(instance).size());
    }

    /**
     * The special mode sits after the last soul.
     */
    public static int specialMode(ManasSkillInstance instance) {
        return soulModes(instance);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // One extra mode for the special slot: three souls give soul modes 0 to 2 plus special
        // mode 3, four modes in all.
        return soulModes(instance) + 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps in both directions: with four modes, stepping back from 0 gives -1, which
        // wraps to 3, the special mode.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The mode is wrapped first because a stored mode can exceed the current count after souls
        // change. Soul ids are one-based, so mode 2 becomes take_over.soul_3.
        mode = Math.floorMod(mode, getModes(instance));
        if (mode == specialMode(instance)) return "take_over.special";
        return "take_over.soul_" + (mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        mode = Math.floorMod(mode, getModes(instance));
        CompoundTag tag = instance.getTag();
        if (mode == specialMode(instance)) {
            // The special value is read only while a form is active; otherwise it counts as 0 and
            // shows the none key.
            int bits = tag != null && tag.contains("TakeOverActive") ? tag.getInt("TakeOverSpecial") : 0;
            // Only these four values pick a named key, and any other value falls through to none.
            String key = bits == 256 ? "trnightmare.magic.take_over.mode.special.breath"
                    : bits == 512 ? "trnightmare.magic.take_over.mode.special.blink"
                    : bits == 128 ? "trnightmare.magic.take_over.mode.special.explosion"
                    : bits == -1 ? "trnightmare.magic.take_over.mode.special.evil_explosion"
                    : "trnightmare.magic.take_over.mode.special.none";
            return Component.translatable(key);
        }
        ListTag list = souls(instance);
        // Reachable only when there are no souls, where mode 0 is the placeholder slot.
        if (mode >= list.size()) return Component.translatable("trnightmare.magic.take_over.mode.empty");
        CompoundTag soul = list.getCompound(mode);
        // Soul entries in the tag use short keys: n holds the translation key, l the lock flag and
        // e the EP.
        Component soulName = Component.translatable(soul.getString("n"));
        MutableComponent name;
        // Satan-tier names wrap the soul name. Other tiers copy it, so the lock suffix can be
        // appended to a mutable component.
        if (this.tier == TakeOverTier.SATAN) name = Component.translatable("trnightmare.magic.take_over.satan_form", soulName);
        else name = soulName.copy();
        if (soul.getBoolean("l")) name.append(Component.translatable("trnightmare.magic.take_over.mode.locked"));
        return name;
    }

    // ---------------- costs ----------------

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        mode = Math.floorMod(mode, getModes(instance));
        // The special mode is free, and so is a shift release, because that only toggles a soul's
        // lock.
        if (mode == specialMode(instance) || entity.isShiftKeyDown()) return 0.0D;
        ListTag list = souls(instance);
        if (mode >= list.size()) return 0.0D;
        // The form already worn costs nothing.
        CompoundTag tag = instance.getTag();
        // activeIndex is -1 on the client, so this zero cost for the worn form applies only on the
        // server.
        if (tag != null && tag.contains("TakeOverActive") && mode == activeIndex(entity, instance)) return 0.0D;
        CompoundTag soul = list.getCompound(mode);
        // The price depends on the tier, the soul's stored EP and whether the skill is mastered.
        return TakeOverForms.activationCost(this.tier, soul.getDouble("e"), instance.isMastered(entity));
    }

    /** Index of the active form in the live store, or -1 when unknown. */
    private int activeIndex(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        // The live store is read only on the server; the client gets -1, which matches no mode.
        if (tag == null || entity.level().isClientSide()) return -1;
        return TakeOverSouls.indexOf(entity, this.tier, tag.getString("TakeOverActive"));
    }

    // ---------------- the casting ----------------

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity living, int mode) {
        // Everything happens on key release.
    }

    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity living, int mode) {
        // Only server players can start a cast, matching the server-player check in onRelease.
        return living instanceof ServerPlayer;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living) {
        super.onLearnSkill(instance, living);
        // On the server, the tier's live souls are mirrored as soon as the skill is learned.
        if (!living.level().isClientSide()) TakeOverSouls.mirror(living, this.tier);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity living) {
        // Forgetting the skill ends a worn form of its tier.
        if (living instanceof ServerPlayer player
                && TakeOverForms.form(player) != null
                && TakeOverForms.form(player).tier() == this.tier) {
            // This runs before super.onForgetSkill, and a worn form of another tier is left alone.
            TakeOverForms.end(player, false, false);
        }
        super.onForgetSkill(instance, living);
    }

    public boolean onDeath(ManasSkillInstance instance, LivingEntity living, DamageSource source) {
        // Unlike forgetting, death ends a worn form of any tier, not just this skill's tier.
        if (living instanceof ServerPlayer player && TakeOverForms.form(player) != null) {
            TakeOverForms.end(player, false, false);
        }
        return true;
    }

    // ---------------- release ----------------

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity living, int heldTicks, int keyNumber, int mode) {
        // Does nothing unless the caster is a server player in a server level.
        if (!(living.level() instanceof ServerLevel level) || !(living instanceof ServerPlayer player)) return;
        // Mirroring happens before the mode is wrapped, so getModes reads the tag after the
        // mirror.
        TakeOverSouls.mirror(player, this.tier);
        int m = Math.floorMod(mode, getModes(instance));
        if (m == specialMode(instance)) {
            // Shift does nothing on the special mode, and a blocked cast is dropped silently.
            if (!player.isShiftKeyDown() && !isCastingBlocked(instance, player)) {
                TakeOverForms.special(player, level, magicSource(instance, player, mode));
            }
            return;
        }
        // The soul is looked up in the live store at the same index as the wrapped mode.
        TakeOverSoul soul = TakeOverSouls.get(player, this.tier, m);
        if (soul == null) {
            fail(player, "trnightmare.magic.take_over.empty");
            return;
        }
        // Casting on a soul makes it the focus.
        TakeOverSouls.setFocus(player, this.tier, soul.type());

        // Focus is already set at this point, so even a lock toggle moves the focus to this soul.
        if (player.isShiftKeyDown()) {
            // Shift-releasing on a soul toggles its lock.
            boolean nowLocked = TakeOverSouls.toggleLock(player, this.tier, m);
            player.displayClientMessage(Component.translatable(nowLocked
                    ? "trnightmare.magic.take_over.locked" : "trnightmare.magic.take_over.unlocked",
                    soul.formName(this.tier)).withStyle(ChatFormatting.GOLD), true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    nowLocked ? SoundEvents.CHAIN_PLACE : SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 0.8F, 1.2F);
            return;
        }

        // Releasing on the form already worn takes it off. This check comes before the blocking,
        // cooldown and energy checks, so a worn form can always be ended.
        if (TakeOverForms.wearing(player, this.tier, soul.type())) {
            TakeOverForms.end(player, true, true);
            player.displayClientMessage(Component.translatable("trnightmare.magic.take_over.released", soul.formName(this.tier))
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // These three checks return silently in this order, and only a release that passes all of
        // them activates the form.
        if (isCastingBlocked(instance, player)) return;
        if (TakeOverForms.onCooldown(player)) return;
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) return;

        TakeOverForms.activate(player, level, this.tier, soul, instance);
        // Mastery is gained only for a real activation, and then the instance is marked dirty.
        instance.addMasteryPoint(player);
        instance.markDirty();
    }
}
