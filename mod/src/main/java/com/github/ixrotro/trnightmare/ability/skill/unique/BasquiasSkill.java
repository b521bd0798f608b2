package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DisasterSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.BasquiasConfig;
import com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity;
import com.github.ixrotro.trnightmare.entity.basquias.BasquiasForm;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolForm.Rank;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Basquias — the Unique skill. The mode picks the form; while toggled on,
 * the guardian hovers over the caster. Available forms depend on the caster's rank.
 */
public class BasquiasSkill extends Skill {

    private static final String TAG_AIMING = "BasquiasAiming";
    private static final String TAG_AIM_START = "BasquiasAimStart";
    /** InoChi No Shizuku mode: drop charges spent in the current attack window. */
    private static final String TAG_DROPS = "BasquiasDrops";
    /** InoChi No Shizuku mode: game-time of the last drop. */
    private static final String TAG_DROP_LAST = "BasquiasDropLast";
    /** Maximum length of a Spear aim window, in ticks. */
    private static final int AIM_TIMEOUT = 300;

    public BasquiasSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/basquias.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return BasquiasConfig.get().epAcquirement;
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        // When fairiesOnly is set, a caster with no rank cannot acquire the skill at all.
        if (BasquiasConfig.get().fairiesOnly && BasquiasForm.rankOf(player) == Rank.NONE) return false;
        // Requires Disaster mastered in its Gloxinia variant.
        if (!DisasterSkill.mastered(player)
                || DisasterSkill.variantOf(player) != DisasterSkill.Variant.GLOXINIA) return false;
        return super.checkAcquiringRequirement(player, newEP);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return BasquiasForm.count();
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return BasquiasForm.byMode(mode).modeId();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        Rank rank = BasquiasForm.rankOf(entity);
        // Without a rank, mode cycling stays on the current mode.
        if (rank == Rank.NONE) return mode;
        BasquiasForm current = BasquiasForm.byMode(mode);
        BasquiasForm nextForm = reverse ? current.previous(rank) : current.next(rank);
        return nextForm.mode();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return BasquiasForm.byMode(mode).cost(BasquiasConfig.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Guardian state is only changed on the server side.
        if (entity.level().isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();
        boolean aiming = tag.getBoolean(TAG_AIMING);
        // The aim window times out server-side in case no key release arrives; with the 300-tick
        // limit, aiming started at game time 1000 is cleared on the first tick past 1300.
        if (aiming && entity.level().getGameTime() - tag.getLong(TAG_AIM_START) > AIM_TIMEOUT) {
            tag.putBoolean(TAG_AIMING, false);
            aiming = false;
        }

        boolean alive = entity.isAlive() && !entity.isSpectator();
        // Hovering is only kept while no form is active, and aiming alone keeps it even when the
        // skill is toggled off.
        if (!alive || BasquiasForm.rankOf(entity) == Rank.NONE
                || BasquiasEntity.active(entity) != null || !(instance.isToggled() || aiming)) {
            // No hovering guardian is wanted: settle any left over onto the caster.
            BasquiasEntity.settle(entity);
            return;
        }

        // Keep the guardian hovering; while not aiming, an aiming guardian returns to hovering.
        BasquiasEntity hover = BasquiasEntity.hover(entity);
        if (!aiming && hover.state() == 1) {
            hover.aim(false);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling off does not dismiss an active form; a hovering guardian
        // settles back onto the caster unless the Spear is being aimed.
        if (!entity.level().isClientSide() && !instance.getOrCreateTag().getBoolean(TAG_AIMING)) {
            BasquiasEntity.settle(entity);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        BasquiasForm form = BasquiasForm.byMode(mode);
        Rank rank = BasquiasForm.rankOf(entity);
        if (rank == Rank.NONE || !form.allowedBy(rank)) {
            // Locked out — unworthy (no rank at all) vs locked (form needs a higher rank).
            if (entity instanceof Player player) {
                String key = rank == Rank.NONE
                        ? "trnightmare.basquias.unworthy" : "trnightmare.basquias.locked";
                player.displayClientMessage(Component.translatable(key,
                        form.title()).withStyle(ChatFormatting.RED), true);
            }
            fail(entity);
            return;
        }

        BasquiasConfig cfg = BasquiasConfig.get();
        boolean masteredSkill = instance.isMastered(entity);
        // With the skill mastered, the rank power is multiplied by masteredPower; for example, 4
        // with a masteredPower of 1.5 gives 6.
        float power = BasquiasForm.power(rank, cfg) * (masteredSkill ? (float) cfg.masteredPower : 1f);
        BasquiasEntity active = BasquiasEntity.active(entity);

        BasquiasForm dep = form.requires();
        if (dep != null) {
            // A dependent attack only works while the form it requires is active.
            if (active != null && active.form() == dep) {
                if (form == BasquiasForm.NECROSIS) {
                    necrosis(instance, entity, mode, active, cfg);
                } else {
                    drop(instance, entity, mode, active, cfg);   // InoChi No Shizuku
                }
                return;
            }
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.basquias.needs",
                        form.title(), dep.title()).withStyle(ChatFormatting.RED), true);
            }
            fail(entity);
            return;
        }

        // Re-casting the form that is already active dismisses it, free of cost.
        if (active != null && active.form() == form) {
            active.dismiss();
            return;
        }
        // This check comes after the re-cast dismissal, so dismissing never needs energy, while
        // both the Spear and a new manifestation do.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        if (form == BasquiasForm.SPEAR) {
            // Spear: start aiming; it fires on key release. Any prior form is dismissed first.
            CompoundTag tag = instance.getOrCreateTag();
            // The start time feeds the timeout in onTick. The flag is set before the old form is
            // dismissed, so the next tick keeps the guardian hovering instead of settling it.
            tag.putBoolean(TAG_AIMING, true);
            tag.putLong(TAG_AIM_START, entity.level().getGameTime());
            if (active != null) active.dismiss();
            BasquiasEntity.hover(entity).aim(true);
            return;
        }

        BasquiasEntity.manifest(entity, form, power, masteredSkill);
        addMasteryPoint(instance, entity);
    }

    // Necrosis: on press, pick the target in range and let the guardian sting it.
    private void necrosis(ManasSkillInstance instance, LivingEntity entity, int mode,
            BasquiasEntity guardian, BasquiasConfig cfg) {
        // The target is looked up before the energy check, so a press with nobody in range ends
        // with the fail sound and no energy check.
        LivingEntity prey = BasquiasEntity.preyFor(entity, cfg.necrosisRange);
        if (prey == null) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.basquias.no_target")
                        .withStyle(ChatFormatting.RED), true);
            }
            fail(entity);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        // The cooldown and the mastery point apply only when the sting lands.
        if (guardian.sting(prey)) {
            rest(entity, BasquiasForm.NECROSIS);
            addMasteryPoint(instance, entity);
        }
    }

    // InoChi No Shizuku: pick the ally in range and send a drop to it.
    // Drops are spent from a pool of charges; once the pool is empty the long
    // cooldown applies, otherwise the short interval between drops.
    private void drop(ManasSkillInstance instance, LivingEntity entity, int mode,
            BasquiasEntity rose, BasquiasConfig cfg) {
        LivingEntity patient = BasquiasEntity.patientFor(entity, cfg.dropRange);
        // Unlike Necrosis, having no ally in range returns quietly, with no fail sound.
        if (patient == null || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        if (!rose.drip(patient)) {
            fail(entity);
            return;
        }

        // The spent-charge count starts over once the last drop is older than the reset window.
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // A missing timestamp reads as 0, so the first drop starts a fresh window once game time
        // passes dropReset. With a dropReset of 100, a last drop at 500 and a new one at 650, the
        // gap of 150 resets the count.
        boolean freshWindow = now - tag.getLong(TAG_DROP_LAST) > cfg.dropReset;
        int used = (freshWindow ? 0 : tag.getInt(TAG_DROPS)) + 1;
        // A dropCharges of zero or less still counts as one charge, so every drop then triggers
        // the long cooldown.
        int charges = Math.max(1, cfg.dropCharges);
        tag.putLong(TAG_DROP_LAST, now);
        // With 3 charges, the first two drops get dropInterval and the third gets dropCooldown,
        // and the count goes back to 0.
        if (used >= charges) {
            tag.putInt(TAG_DROPS, 0);              // all charges spent
            rest(entity, BasquiasForm.INOCHI_NO_SHIZUKU, cfg.dropCooldown);
        } else {
            tag.putInt(TAG_DROPS, used);           // charges left
            rest(entity, BasquiasForm.INOCHI_NO_SHIZUKU, cfg.dropInterval);
        }
        instance.markDirty();
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.basquias.drops",
                    // remaining charges / total charges
                    Math.max(0, charges - used), charges).withStyle(ChatFormatting.YELLOW), true);
        }
        addMasteryPoint(instance, entity);
    }

    /** Cast-fail sound feedback. */
    private static void fail(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1f, 1f);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only the Spear holds. While its key is down and aiming, the charge
        // past the tap threshold is reported to the hovering guardian.
        if (mode != BasquiasForm.SPEAR.mode()) return false;
        if (!entity.level().isClientSide() && instance.getOrCreateTag().getBoolean(TAG_AIMING)) {
            BasquiasEntity hover = BasquiasEntity.hovering(entity);
            if (hover != null) {
                int tap = BasquiasConfig.get().spearTapTicks;
                // Below the tap threshold the charge is negative, and it is not clamped here. With
                // spearTapTicks at 5 and beamChargeTicks at 40, holding for 25 ticks reports 0.5.
                // The max(1, …) keeps a zero config from dividing by zero.
                hover.setCharge((float) (heldTicks - tap)
                        / Math.max(1, BasquiasConfig.get().beamChargeTicks));
            }
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_AIMING)) return;   // not aiming
        // The flag is cleared before branching, so every release ends aiming, including the
        // no-rank and non-Spear paths.
        tag.putBoolean(TAG_AIMING, false);

        Rank rank = BasquiasForm.rankOf(entity);
        if (mode == BasquiasForm.SPEAR.mode() && rank != Rank.NONE) {
            BasquiasConfig cfg = BasquiasConfig.get();
            boolean steep = instance.isMastered(entity);
            float power = BasquiasForm.power(rank, cfg) * (steep ? (float) cfg.masteredPower : 1f);

            // A hold of exactly spearTapTicks still counts as a tap.
            if (heldTicks <= cfg.spearTapTicks) {
                // Quick tap: strike.
                BasquiasEntity.strike(entity, power);
            } else {
                // Held: fire a beam scaled by the charge time.
                float charge = Mth.clamp((float) (heldTicks - cfg.spearTapTicks)
                        / Math.max(1, cfg.beamChargeTicks), 0f, 1f);
                BasquiasEntity.beam(entity, charge, power);
            }
            addMasteryPoint(instance, entity);
            return;
        }

        // Non-spear mode (or no rank): key-up while aiming just stops aiming.
        BasquiasEntity hover = BasquiasEntity.hovering(entity);
        if (hover != null) hover.aim(false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        BasquiasEntity basquias = BasquiasEntity.active(entity);
        if (basquias != null) basquias.dismiss();
        // Also settle any guardian still hovering over the caster.
        BasquiasEntity.settle(entity);
    }

    /** Put {@code form} on its configured cooldown. */
    public static void rest(LivingEntity owner, BasquiasForm form) {
        rest(owner, form, form.cooldown(BasquiasConfig.get()));
    }

    /** Put {@code form} on cooldown for an explicit {@code ticks}. */
    public static void rest(LivingEntity owner, BasquiasForm form, int ticks) {
        // A cooldown of zero or less, or a call on the client, changes nothing.
        if (owner.level().isClientSide() || ticks <= 0) return;
        SkillAPI.getSkillsFrom(owner).getSkill(UniqueSkills.BASQUIAS.get())
                .ifPresent(instance -> {
                    // The cooldown is stored per mode, so resting one form leaves the others
                    // usable.
                    instance.setCoolDown(ticks, form.mode());
                    instance.markDirty();
                    // Both the instance and the caster's skill storage are marked dirty so the new
                    // cooldown is saved and synced.
                    SkillAPI.getSkillsFrom(owner).markDirty();
                });
    }
}
