package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DisasterSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.DarrenheartConfig;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolForm;
import com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartEntity;
import com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartForm;
import com.github.ixrotro.trnightmare.gear.DarrenheartItem;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Darrenheart — a unique skill with one mode per {@link DarrenheartForm}, each gated by the owner's rank.
 * Forms summon a Darrenheart entity; the Spear form can be wielded as an item (sneak-press) or wound up
 * and hurled (hold and release); the Killer Fairy form acts on an active Yggdra plate. Learning requires
 * a mastered Disaster skill of the Dahlia variant and, if {@code fairiesOnly} is set, a fairy rank.
 */
public class DarrenheartSkill extends Skill {
    private static final String TAG_RANGE = "DarrenheartIncreaseRange";
    private static final String TAG_FRESH = "DarrenheartHoldFresh";
    private static final String TAG_SCROLLED = "DarrenheartHoldScrolled";
    private static final String TAG_WINDING = "DarrenheartWinding";
    private static final String TAG_WIND_START = "DarrenheartWindStart";
    private static final int RECALL_TAP_TICKS = 8;
    private static final int WIND_TIMEOUT = 200;

    public DarrenheartSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/darrenheart.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return DarrenheartConfig.get().epAcquirement;
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        // With fairiesOnly off, the rank is not checked at all. With it on, rank NONE always
        // fails.
        if (!DarrenheartConfig.get().fairiesOnly || DarrenheartForm.rankOf(player) != ChastiefolForm.Rank.NONE)
            return DisasterSkill.mastered(player) && DisasterSkill.variantOf(player) == DisasterSkill.Variant.DAHLIA && super.checkAcquiringRequirement(player, newEP);
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return DarrenheartForm.count();
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return DarrenheartForm.byMode(mode).modeId();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        ChastiefolForm.Rank rank = DarrenheartForm.rankOf(entity);
        // A rank of NONE returns the mode unchanged.
        if (rank == ChastiefolForm.Rank.NONE) return mode;   // unworthy — no mode to cycle
        DarrenheartForm form = DarrenheartForm.byMode(mode);
        return reverse ? form.previous(rank).mode() : form.next(rank).mode();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return DarrenheartForm.byMode(mode).cost(DarrenheartConfig.get());
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return entity != null && entity.isShiftKeyDown() && mode == DarrenheartForm.SPEAR.mode();
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    // Keeps a held fairy beside the owner while toggled (or winding) and no fairy is active or spear carried;
    // otherwise settles it. A wind-up older than the timeout is cancelled.
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();
        boolean winding = tag.getBoolean(TAG_WINDING);
        // Game time counts ticks, so at 20 ticks per second a wind-up lasts up to 10 seconds. The
        // comparison is strict: exactly 200 ticks after the start still counts as winding.
        if (winding && entity.level().getGameTime() - tag.getLong(TAG_WIND_START) > WIND_TIMEOUT) {
            tag.putBoolean(TAG_WINDING, false);
            winding = false;
        }
        boolean canKeep = entity.isAlive() && !entity.isSpectator()
                && DarrenheartForm.rankOf(entity) != ChastiefolForm.Rank.NONE;
        if (canKeep && DarrenheartEntity.active(entity) == null && (instance.isToggled() || winding)
                && (winding || !DarrenheartItem.carries(entity))) {
            DarrenheartEntity held = DarrenheartEntity.hold(entity);
            // Zero marks a fairy at rest. A wind-up always starts at 0.01 or more, so this line
            // never clears a live charge.
            if (!winding) held.setCharge(0f);   // at rest; a wind-up manages its own charge
            return;
        }
        DarrenheartEntity.settle(entity);
    }

    // Toggling off settles the held fairy, unless a wind-up is in progress.
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // The wind-up still needs its held fairy for the release, so toggling off mid-wind leaves
        // it in place.
        if (entity.level().isClientSide() || instance.getOrCreateTag().getBoolean(TAG_WINDING)) return;
        DarrenheartEntity.settle(entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        DarrenheartForm form = DarrenheartForm.byMode(mode);
        ChastiefolForm.Rank rank = DarrenheartForm.rankOf(entity);
        if (rank == ChastiefolForm.Rank.NONE || !form.allowedBy(rank)) {
            if (entity instanceof Player p) {
                String key = rank == ChastiefolForm.Rank.NONE ? "trnightmare.darrenheart.unworthy" : "trnightmare.darrenheart.locked";
                p.displayClientMessage(Component.translatable(key, form.title()).withStyle(ChatFormatting.RED), true);
            }
            fail(entity);
            return;
        }
        net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();
        // Every press resets the hold flags used by the release.
        tag.putBoolean(TAG_FRESH, false);
        tag.putBoolean(TAG_SCROLLED, false);
        DarrenheartEntity current = DarrenheartEntity.active(entity);
        DarrenheartConfig cfg = DarrenheartConfig.get();
        boolean mastered = instance.isMastered(entity);
        // For example, a rank power of 2.0 with masteredPower 1.5 gives 3.0 once the skill is
        // mastered.
        float power = DarrenheartForm.power(rank, cfg) * (mastered ? (float) cfg.masteredPower : 1f);

        // Sneak-press on the spear: wield or stow it.
        if (form == DarrenheartForm.SPEAR && entity.isShiftKeyDown()) {
            // A sneak-press on the spear returns before any energy check, so wielding or stowing
            // gives no mastery point. canIgnoreCoolDown also lets it through while the Spear mode
            // is cooling down.
            wield(entity, current);
            return;
        }
        // Any other form except the Killer Fairy takes the carried spear away first.
        if (form != DarrenheartForm.KILLER_FAIRY && DarrenheartItem.carries(entity))
            DarrenheartItem.revoke(entity);

        // The Killer Fairy only works on an active Yggdra plate.
        if (form == DarrenheartForm.KILLER_FAIRY) {
            if (current == null || current.form() != DarrenheartForm.YGGDRA_PLATE) {
                if (entity instanceof Player p)
                    p.displayClientMessage(Component.translatable("trnightmare.darrenheart.no_plate",
                            form.title()).withStyle(ChatFormatting.RED), true);
                fail(entity);
                return;
            }
            // Pressing while the plate is kicking does nothing and plays no fail sound. The
            // cooldown and mastery point apply only when killerFairy() reports true.
            if (current.kicking() || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
            if (current.killerFairy()) { rest(entity, form); addMasteryPoint(instance, entity); }
            return;
        }

        // Pressing the form that is already out dismisses it, except for the Increase Fairy.
        if (current != null && current.form() == form) {
            // A second press on the Increase Fairy leaves it out. Its release then recalls it if
            // the tap is short and nothing was scrolled, so a longer hold can adjust the range
            // instead.
            if (form != DarrenheartForm.INCREASE) current.dismiss();
            return;
        }
        // Spear: start winding up; the hold raises the charge and the release hurls it.
        if (form == DarrenheartForm.SPEAR) {
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
            // The start time is the reference onTick uses to cancel a wind-up that was never
            // released.
            tag.putBoolean(TAG_WINDING, true);
            tag.putLong(TAG_WIND_START, entity.level().getGameTime());
            if (current != null) current.dismiss();
            // 0.01 is the same floor onHeld keeps, so the charge stays above the at-rest value of
            // zero.
            DarrenheartEntity.hold(entity).setCharge(0.01f);
            return;
        }
        // Other forms: pay first, then summon.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        DarrenheartEntity summoned = DarrenheartEntity.manifest(entity, form, power, mastered);
        if (form == DarrenheartForm.INCREASE) {
            summoned.setIncreaseRange(increaseRange(tag, cfg));
            // Marks this hold as the summoning press so its release doesn't recall the fairy.
            tag.putBoolean(TAG_FRESH, true);
        }
        addMasteryPoint(instance, entity);
    }

    private static void wield(LivingEntity entity, DarrenheartEntity current) {
        if (DarrenheartItem.carries(entity)) {
            DarrenheartItem.revoke(entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 1f, 1f);
            return;
        }
        if (current != null) {
            // A spear already out as an entity blocks wielding.
            if (current.form() == DarrenheartForm.SPEAR) return;
            current.dismiss();
        }
        // The held fairy is settled because the carried spear stands in for it. onTick does not
        // hold a fairy while the spear is carried and no wind-up is running.
        DarrenheartEntity.settle(entity);
        DarrenheartItem.give(entity);
    }

    /** The fairy's power at the owner's rank and mastery. */
    public static float powerOf(LivingEntity entity, ManasSkillInstance instance) {
        DarrenheartConfig cfg = DarrenheartConfig.get();
        boolean mastered = instance.isMastered(entity);
        return DarrenheartForm.power(DarrenheartForm.rankOf(entity), cfg)
                * (mastered ? (float) cfg.masteredPower : 1f);
    }

    private static void fail(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1f, 1f);
    }

    // Increase Fairy is holdable so its range can be scrolled; the Spear charges while held.
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode == DarrenheartForm.INCREASE.mode()) return true;
        if (mode == DarrenheartForm.SPEAR.mode()) {
            if (!entity.level().isClientSide() && instance.getOrCreateTag().getBoolean(TAG_WINDING)) {
                DarrenheartEntity held = DarrenheartEntity.held(entity);
                // The hold charge is heldTicks divided by spearChargeTicks, floored at 0.01 but
                // not capped. With spearChargeTicks 40, 20 ticks give 0.5 and 60 ticks give 1.5.
                // Math.max(1, ...) keeps a zero or negative setting from dividing by zero.
                if (held != null) held.setCharge(Math.max(0.01f,
                        (float) heldTicks / Math.max(1, DarrenheartConfig.get().spearChargeTicks)));
            }
            return true;
        }
        return false;
    }

    // Scrolling in Increase mode adjusts the stored range and applies it to an active Increase Fairy.
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode != DarrenheartForm.INCREASE.mode() || delta == 0.0) return;
        DarrenheartConfig cfg = DarrenheartConfig.get();
        net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();
        // Each scroll step moves the range by exactly 1, whatever the size of delta. With min 2
        // and max 8, a range of 5 becomes 6, and a range of 8 stays 8.
        double range = Mth.clamp(increaseRange(tag, cfg) + Math.signum(delta), cfg.increaseMinRange, cfg.increaseRange);
        tag.putDouble(TAG_RANGE, range);
        tag.putBoolean(TAG_SCROLLED, true);   // a scrolled hold doesn't recall on release
        instance.markDirty();
        DarrenheartEntity current = DarrenheartEntity.active(entity);
        if (current != null && current.form() == DarrenheartForm.INCREASE) current.setIncreaseRange(range);
        if (entity instanceof Player p)
            p.displayClientMessage(Component.translatable("tensura.skill.range", range).withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Release: ends a spear wind-up by hurling it; in Increase mode, a short tap that neither summoned
     * nor scrolled recalls the active Increase Fairy.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_WINDING)) {
            tag.putBoolean(TAG_WINDING, false);
            // Releasing in any other mode, or with rank NONE, just cancels the wind-up: nothing is
            // hurled and no mastery point is given.
            if (mode == DarrenheartForm.SPEAR.mode() && DarrenheartForm.rankOf(entity) != ChastiefolForm.Rank.NONE) {
                DarrenheartConfig cfg = DarrenheartConfig.get();
                boolean mastered = instance.isMastered(entity);
                float power = DarrenheartForm.power(DarrenheartForm.rankOf(entity), cfg)
                        * (mastered ? (float) cfg.masteredPower : 1f);
                // Unlike the hold, the hurl clamps the charge into [0, 1]. With spearChargeTicks
                // 40, holding 10 ticks hurls at 0.25 and holding 60 ticks hurls at 1.0.
                float charge = Mth.clamp((float) heldTicks / Math.max(1, cfg.spearChargeTicks), 0f, 1f);
                DarrenheartEntity.hurl(entity, charge, power);
                addMasteryPoint(instance, entity);
            }
            return;
        }
        if (mode != DarrenheartForm.INCREASE.mode()) return;
        boolean fresh = tag.getBoolean(TAG_FRESH);
        boolean scrolled = tag.getBoolean(TAG_SCROLLED);
        // Both flags are cleared on every Increase release, so they only ever describe the current
        // hold.
        tag.putBoolean(TAG_FRESH, false);
        tag.putBoolean(TAG_SCROLLED, false);
        // heldTicks of 8 still counts as a tap; 9 does not.
        if (!fresh && !scrolled && heldTicks <= RECALL_TAP_TICKS) {
            DarrenheartEntity current = DarrenheartEntity.active(entity);
            if (current != null && current.form() == DarrenheartForm.INCREASE) current.dismiss();   // recall
        }
    }

    private static double increaseRange(net.minecraft.nbt.CompoundTag tag, DarrenheartConfig cfg) {
        // The stored range is clamped again on every read, so new config bounds also apply to a
        // range saved earlier.
        double range = tag.contains(TAG_RANGE) ? tag.getDouble(TAG_RANGE) : cfg.increaseDefaultRange;
        return Mth.clamp(range, cfg.increaseMinRange, cfg.increaseRange);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The order is: take the carried spear, then dismiss the active fairy, then settle any
        // held one.
        super.onForgetSkill(instance, entity);
        DarrenheartItem.revoke(entity);
        DarrenheartEntity current = DarrenheartEntity.active(entity);
        if (current != null) current.dismiss();
        DarrenheartEntity.settle(entity);
    }

    /** Puts a form's mode on its configured cooldown in the owner's Darrenheart skill instance. */
    public static void rest(LivingEntity owner, DarrenheartForm form) {
        if (owner.level().isClientSide()) return;
        int ticks = form.cooldown(DarrenheartConfig.get());
        // A cooldown of zero or less leaves the mode free.
        if (ticks <= 0) return;
        // If the owner does not have Darrenheart, nothing happens.
        SkillAPI.getSkillsFrom(owner).getSkill((ManasSkill) UniqueSkills.DARRENHEART.get()).ifPresent(i -> {
            i.setCoolDown(ticks, form.mode());
            i.markDirty();
            // Both the instance and the owner's skill storage are marked dirty.
            SkillAPI.getSkillsFrom(owner).markDirty();
        });
    }
}
