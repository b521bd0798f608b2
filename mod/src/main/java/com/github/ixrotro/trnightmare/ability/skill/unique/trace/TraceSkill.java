/*
 * Defines the unique Trace skill and routes its key input by mode. Trace and projection act on
 * hold and release through TraceSkillCharge, and storage opens TraceStorageMenu. The two reinforce
 * modes and the archer mode act at once on press; each checks cooldown and energy first, and
 * cooldown and mastery are set only after success. The archer mode exists only when TraceData
 * reports heroicArm, which raises the mode count from 5 to 6. Pressed, held and released actions
 * do their work only on the server, and each server tick hands the player to TracePassives.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.trace;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.TraceConfig;
import com.github.ixrotro.trnightmare.network.play2client.TraceFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TraceSkill extends Skill implements EveryTickSkill {
    /**
     * Mode indices are used by input handling and cost lookup, and also as cooldown slots;
     * MODE_ARCHER is reachable only when six modes are offered.
     */
    public static final int MODE_TRACE = 0;
    public static final int MODE_STORAGE = 1;
    public static final int MODE_PROJECTION = 2;
    public static final int MODE_BODY = 3;
    public static final int MODE_WEAPON = 4;
    public static final int MODE_ARCHER = 5;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/trace.png");

    public TraceSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return TraceConfig.get().epAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // There are six modes with heroicArm and five without, which leaves MODE_ARCHER out of the
        // cycle.
        return TraceData.of(instance).heroicArm() ? 6 : 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        // Cycles with wrap-around; with 5 modes, reverse from 0 gives 4 and forward from 4 gives
        // 0. The count is floored at 1 so the modulo is never by zero.
        int count = java.lang.Math.max(1, getModes(instance));
        return reverse ? (current + count - 1) % count : (current + 1) % count;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TRACE -> "trace.trace";
            case MODE_STORAGE -> "trace.storage";
            case MODE_PROJECTION -> "trace.projection";
            case MODE_BODY -> "trace.reinforce_body";
            case MODE_WEAPON -> "trace.reinforce_weapon";
            // Any mode outside 0 to 4 maps to the archer id.
            default -> "trace.archers_arm";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        TraceConfig config = TraceConfig.get();
        return switch (mode) {
            case MODE_TRACE -> config.tracing.cost;
            case MODE_BODY -> config.reinforce.bodyCost;
            case MODE_WEAPON -> config.reinforce.weaponCost;
            case MODE_ARCHER -> config.archer.cost;
            // Projection cost depends on the currently selected stored entry, priced by
            // TraceProjection.cost at that entry's level; with no selection or no matching entry
            // it costs 0.
            case MODE_PROJECTION -> {
                TraceData data = TraceData.of(instance);
                TraceData.Entry entry = data.selected().isEmpty() ? null
                        : data.entry(data.selected(), entity.registryAccess());
                yield entry == null ? 0D : TraceProjection.cost(entry.stack(), entry.level());
            }
            default -> 0D;
        };
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Passives run only on the server, only for players, and only while mastery is
        // non-negative.
        if (entity instanceof Player player && !player.level().isClientSide()
                && instance.getMastery() >= 0D) {
            TracePassives.tick(instance, player);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        // Trace and projection do nothing on press; they act through onHeld and onRelease.
        switch (mode) {
            case MODE_STORAGE -> {
                if (player instanceof ServerPlayer serverPlayer) {
                    TraceStorageMenu.open(serverPlayer, instance);
                }
            }
            case MODE_BODY -> reinforceBody(instance, player);
            case MODE_WEAPON -> reinforceWeapon(instance, player);
            case MODE_ARCHER -> archersArm(instance, player);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        // Only the trace and projection modes are held; any other mode or non-player entity
        // returns false at once.
        if (!(entity instanceof Player player)
                || (mode != MODE_TRACE && mode != MODE_PROJECTION)) return false;
        // The client reports true without acting; the charge logic runs only on the server.
        if (entity.level().isClientSide()) return true;
        return mode == MODE_TRACE ? TraceSkillCharge.holdTrace(instance, player, ticks)
                : TraceSkillCharge.holdProjection(instance, player, ticks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks,
                          int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        if (mode == MODE_TRACE) TraceSkillCharge.releaseTrace(instance, player, ticks);
        else if (mode == MODE_PROJECTION) {
            TraceSkillCharge.releaseProjection(instance, player, ticks);
        }
    }

    /**
     * A mode is usable when it is off cooldown or when the instance allows its cooldown to be
     * ignored.
     */
    private static boolean ready(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return !instance.onCoolDown(mode) || instance.canIgnoreCoolDown(entity, mode);
    }

    private static void reinforceBody(ManasSkillInstance instance, Player player) {
        TraceConfig.ReinforceSettings config = TraceConfig.get().reinforce;
        if (!ready(instance, player, MODE_BODY)
                || EnergyHelper.isOutOfEnergy(player, 0D, config.bodyCost)) return;
        int ticks = java.lang.Math.max(1, config.bodySeconds) * 20;
        if (config.bodyResistance > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                    ticks, config.bodyResistance - 1, false, true, true));
        }
        // Extra health is converted to Health Boost levels of 4 health each and rounded;
        // bodyHealth 10 gives round(2.5) = 3 levels, amplifier 2 and an immediate heal of 12.
        int health = (int) Math.round(Math.max(0D, config.bodyHealth) / 4D);
        if (health > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST,
                    ticks, health - 1, false, true, true));
            player.heal(health * 4F);
        }
        // Cooldown and mastery are applied only after every earlier check has passed.
        instance.setCoolDown(java.lang.Math.max(0, config.bodyCooldownSeconds), MODE_BODY);
        instance.addMasteryPoint(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1F, 0.8F);
        TraceFxPacket.send(player, 2, 30, 1F);
        player.displayClientMessage(Component.translatable(
                "trnightmare.trace.reinforce_body", config.bodySeconds)
                .withStyle(ChatFormatting.AQUA), true);
    }

    private static void reinforceWeapon(ManasSkillInstance instance, Player player) {
        TraceConfig.ReinforceSettings config = TraceConfig.get().reinforce;
        ItemStack main = player.getMainHandItem();
        if (main.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.trace.need_weapon")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!ready(instance, player, MODE_WEAPON)) return;
        // The heroic bonus needs both the heroicArm flag and a projected item in the main hand.
        boolean heroic = TraceData.of(instance).heroicArm()
                && TraceProjection.projected(main);
        if (EnergyHelper.isOutOfEnergy(player, 0D, config.weaponCost)) return;
        // A failed apply ends here with no cooldown and no mastery, only a message that names the
        // item.
        if (!TraceReinforce.apply(main, player.level().getGameTime(), heroic)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.trace.cannot_reinforce", main.getHoverName())
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        instance.setCoolDown(java.lang.Math.max(0, config.weaponCooldownSeconds), MODE_WEAPON);
        instance.addMasteryPoint(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.6F, 1.6F);
        TraceFxPacket.send(player, 3, 30, heroic ? 1F : 0F);
        player.displayClientMessage(Component.translatable(heroic
                        ? "trnightmare.trace.reinforce_weapon_heroic"
                        : "trnightmare.trace.reinforce_weapon",
                main.getHoverName(), config.weaponSeconds).withStyle(ChatFormatting.AQUA), true);
    }

    private static void archersArm(ManasSkillInstance instance, Player player) {
        TraceConfig.ArcherSettings config = TraceConfig.get().archer;
        // The archer mode does nothing without heroicArm, whatever mode index was passed in.
        if (!TraceData.of(instance).heroicArm() || !ready(instance, player, MODE_ARCHER)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(player, 0D, config.cost)) return;
        // Cooldown and mastery follow only when KanshouBakuya.summon reports success.
        if (!KanshouBakuya.summon(instance, player)) return;
        instance.setCoolDown(java.lang.Math.max(0, config.cooldownSeconds), MODE_ARCHER);
        instance.addMasteryPoint(player);
        TraceFxPacket.send(player, 7, 30, 1F);
    }
}
