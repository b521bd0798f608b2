/*
 * Holy spell with three modes (single, multi-stage, trinity) that summons a disintegration pillar
 * on the entity the caster is aiming at. Each mode reads its own magicule cost, spiritron cost and
 * cast time from config, and cast time is scaled from the base casting time. Multi-stage needs a
 * server player with a faith or god status. Trinity hands both holding and release to
 * DisintegrationTrinity. While casting, the server sends DisintegrationFxPacket cast updates, and
 * on release it sends a cast end saying whether a pillar fired. summonPillar sizes the pillar per
 * variant, roots the target and registers the pillar with DisintegrationPillars for syncing and
 * multi-stage phases.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareHolyMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.DisintegrationFxPacket;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DisintegrationMagic extends HolyMagic {
    /**
     * Mode ids are cycled by nextMode and switched on for costs and cast time; any other value
     * falls to the single-mode defaults.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI_STAGE = 1;
    public static final int MODE_TRINITY = 2;
    /**
     * Cast progress packets go out on held ticks 0 and 1 and then every 5th tick, not every tick.
     */
    private static final int CAST_SYNC_INTERVAL = 5;
    private static final double TARGET_RANGE = 10.0;
    /**
     * Divisor that turns pillar damage into the power value sent to clients. For example, a single
     * pillar with holyDamage 175 gets power 0.5.
     */
    private static final float REFERENCE_DAMAGE = 350.0f;

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/ability/magic/holy/disintegration.png");

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
    public static final NightmareHolyMagicConfig.Disintegration CONFIG =
            ConfigRegistry.getConfig(NightmareHolyMagicConfig.class).Disintegration;

    @Override
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryHigh;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        // floorMod wraps in both directions: reverse from 0 gives 2, and forward from 2 gives 0.
        return Math.floorMod(current + (reverse ? -1 : 1), 3);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // floorMod keeps the key in 0–2 even for out-of-range modes, so -1 maps to mode.2.
        return Component.translatable("trnightmare.magic.disintegration.mode." + Math.floorMod(mode, 3));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MULTI_STAGE -> CONFIG.multiStageMagiculeCost;
            case MODE_TRINITY -> CONFIG.trinityMagiculeCost;
            default -> CONFIG.magiculeCost;
        };
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return switch (mode) {
            case MODE_MULTI_STAGE -> CONFIG.multiStageSpiritronCost;
            case MODE_TRINITY -> CONFIG.trinitySpiritronCost;
            default -> CONFIG.spiritronCost;
        };
    }

    public int getDefaultCastTime() {
        return CONFIG.castTime * 20;
    }

    // Scales the base casting time by the mode's configured cast time relative to the single mode's
    public int castTicks(ManasSkillInstance instance, LivingEntity caster, int mode) {
        int base = this.getCastingTime(instance, caster);
        // A zero or negative base is returned unchanged, so an instant base cast stays instant in
        // every mode.
        if (base <= 0) return base;
        int seconds = switch (mode) {
            case MODE_MULTI_STAGE -> CONFIG.multiStageCastTime;
            case MODE_TRINITY -> CONFIG.trinityCastTime;
            default -> CONFIG.castTime;
        };
        // The mode's seconds are taken relative to the single mode's seconds. For example, a base
        // of 60 ticks with castTime 3 and trinityCastTime 6 gives 120. Math.max(1, castTime)
        // avoids division by zero, and the outer max keeps a positive base from rounding down to
        // 0.
        return Math.max(1, Math.round((float) base * seconds / Math.max(1, CONFIG.castTime)));
    }

    public static boolean inFaith(LivingEntity entity) {
        // This is false for non-players and for anything not a ServerPlayer, so it can only pass
        // on the server.
        return entity instanceof ServerPlayer player
                && (FaithHelper.faith(player).isPresent() || FaithHelper.isGod(player));
    }

    static LivingEntity findTarget(LivingEntity entity) {
        // onRelease treats a null result as no target and fires nothing.
        return ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, TARGET_RANGE, 2.5, true, true, true);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the server, multi-stage without faith refuses the hold before the parent runs. The
        // warning is shown only on tick 0, so it is not repeated every tick.
        if (!entity.level().isClientSide() && mode == MODE_MULTI_STAGE && !inFaith(entity)) {
            if (heldTicks == 0 && entity instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.magic.disintegration.need_faith")
                                .withStyle(ChatFormatting.RED),
                        true);
            }
            return false;
        }
        // If the parent rejects the hold, no trinity progress or cast packets are sent.
        if (!super.onHeld(instance, entity, heldTicks, mode)) return false;
        if (!entity.level().isClientSide()) {
            int cast = castTicks(instance, entity, mode);
            if (mode == MODE_TRINITY) {
                // Trinity progress advances on every server hold tick. Once it reports a shot,
                // cast packets stop for that hold.
                DisintegrationTrinity.tick(this, instance, entity, heldTicks, cast);
                if (DisintegrationTrinity.hasFired(entity)) return true;
            }
            if (heldTicks <= 1 || heldTicks % CAST_SYNC_INTERVAL == 0) {
                // Math.max(1, cast) keeps the sent total positive even when castTicks returns 0 or
                // less.
                DisintegrationFxPacket.cast(entity, heldTicks, Math.max(1, cast), mode);
            }
        }
        return true;
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, Player player, int heldTicks, int mode, int castTime) {
        int cast = castTicks(instance, player, mode);
        // While casting, the action bar refreshes only every 4th tick. Once the cast is complete
        // it refreshes every tick.
        if (heldTicks % 4 != 0 && heldTicks < cast) return;
        String max = SkillUtils.ROUND_DOUBLE.format(cast / 20.0F);
        // Past the cast time the current value is clamped to the maximum, so holding 75 ticks of a
        // 60-tick cast shows 3 of 3 seconds.
        String cur = heldTicks >= cast ? max
                : SkillUtils.ROUND_DOUBLE.format(heldTicks / 20.0F);
        player.displayClientMessage(
                Component.translatable("tensura.magic.cast_time.max", cur, max)
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)),
                true);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode == MODE_TRINITY) {
            // The whole trinity release is decided by DisintegrationTrinity. The missing-casters
            // warning appears only after a full-length hold, and it always asks for at least 2
            // casters.
            boolean fired = DisintegrationTrinity.release(entity);
            if (!fired) {
                if (heldTicks >= castTicks(instance, entity, mode) && entity instanceof Player player) {
                    player.displayClientMessage(
                            Component.translatable("trnightmare.magic.disintegration.trinity.need_casters",
                                            Math.max(2, CONFIG.trinityRequiredCasters))
                                    .withStyle(ChatFormatting.RED),
                            true);
                }
                // The client is told the cast ended without a shot.
                DisintegrationFxPacket.castEnd(entity, false);
            }
            return;
        }
        boolean fired = false;
        if (heldTicks >= castTicks(instance, entity, mode)
                && (mode != MODE_MULTI_STAGE || inFaith(entity))) {
            LivingEntity target = findTarget(entity);
            // Without a target or enough energy or spiritrons, nothing is summoned, no mastery is
            // added and the cast end reports no shot.
            if (target != null
                    && !EnergyHelper.isOutOfEnergy(entity, instance, mode)
                    && !SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) {
                // Outside trinity, the caster is the only entry in the caster list.
                summonPillar(entity, target, mode, List.of(entity), instance);
                this.addMasteryPoint(instance, entity);
                fired = true;
            }
        }
        // Every non-trinity server release ends the client cast effect, with the fired flag set.
        DisintegrationFxPacket.castEnd(entity, fired);
    }

    public void summonPillar(LivingEntity caster, LivingEntity target, int mode, List<LivingEntity> casters, ManasSkillInstance instance) {
        // Mode ids map to pillar variants explicitly, and unknown modes become single.
        int variant = switch (mode) {
            case MODE_MULTI_STAGE -> DisintegrationPillars.MULTI_STAGE;
            case MODE_TRINITY -> DisintegrationPillars.TRINITY;
            default -> DisintegrationPillars.SINGLE;
        };
        DisintegrationEntity pillar = new DisintegrationEntity(caster.level(), caster);
        pillar.setSkill(instance);
        pillar.setOwner(caster);
        pillar.setMpCost(0.0D);
        float power;
        int life = DisintegrationPillars.PILLAR_LIFE;
        switch (variant) {
            case DisintegrationPillars.MULTI_STAGE -> {
                pillar.setSize(2.5f);
                pillar.setHeight(34.0f);
                // The starting damage is the bind phase. configureMultiStage sets the same value
                // and then tracks the later phases by age.
                pillar.setDamage(CONFIG.holyDamage * CONFIG.multiStageBindMultiplier);
                // The multiplier is floored at 1, so power never drops below base. For example,
                // holyDamage 100 with a multiplier of 0.5 still gives power 100.
                power = CONFIG.holyDamage * Math.max(1.0f, CONFIG.multiStageSecondJudgmentMultiplier);
            }
            case DisintegrationPillars.TRINITY -> {
                pillar.setSize(3.5f);
                pillar.setHeight(42.0f);
                pillar.setDamage(CONFIG.holyDamage * CONFIG.trinityDamageMultiplier);
                power = CONFIG.holyDamage * CONFIG.trinityDamageMultiplier;
            }
            default -> {
                pillar.setSize(2.0f);
                pillar.setHeight(30.0f);
                pillar.setDamage(CONFIG.holyDamage);
                power = CONFIG.holyDamage;
            }
        }
        pillar.setLife(life);
        pillar.setPos(target.getX(), target.getY(), target.getZ());
        // Movement interference at amplifier 9 lasts life + 10 ticks, outlasting the pillar by 10
        // ticks. The three false flags make it non-ambient with no particles or icon.
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                life + 10, 9, false, false, false));
        // The pillar joins the level before track, whose immediate sync goes to players tracking
        // it.
        caster.level().addFreshEntity(pillar);
        // Power is normalized by REFERENCE_DAMAGE. For example, holyDamage 175 times a trinity
        // multiplier of 4 gives 700, which becomes 2.0.
        DisintegrationPillars.track(pillar, variant, casters, power / REFERENCE_DAMAGE);
        if (variant == DisintegrationPillars.MULTI_STAGE) {
            // This must come after track, because configureMultiStage ignores untracked pillars.
            DisintegrationPillars.configureMultiStage(
                    pillar,
                    CONFIG.holyDamage,
                    CONFIG.multiStageBindMultiplier,
                    CONFIG.multiStageSecondJudgmentMultiplier,
                    CONFIG.multiStageFinalBurstDamage);
        }
    }
}
