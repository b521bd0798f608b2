/*
 * Connects game events to the Nemesis helpers. A static block hooks Tensura's naming and
 * force-tame events into NemesisHelper. The subscribed handlers pass server ticks, mob ticks,
 * effect checks, world join and leave, player damage, logout and dimension changes on to
 * NemesisHelper and NemesisPossession. The entity and player handlers first limit themselves to
 * the server side or to ServerPlayer. It also registers the /nemesis covenant accept and deny
 * commands, whose result comes from NemesisHelper.answer.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.nemesis;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>ネメシス関連のイベント購読。</b>
 * 盟約・憑依の更新と、盟約への応答コマンドを扱う。
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NemesisEvents {

    // 名付けと強制テイムを盟約の処理へつなぐ
    static {
        // Runs once when the class is loaded; a namer that is not a Player is passed as null, and
        // pass() lets the naming go on unchanged.
        TensuraEntityEvents.NAMING_EVENT.register((sub, namer, epGain, cost, type, name) -> {
            NemesisHelper.onNaming(sub, namer instanceof Player player ? player : null, cost, type);
            return EventResult.pass();
        });
        // The temporary flag from the event is not passed on.
        TensuraEntityEvents.FORCE_TAME_EVENT.register((target, tamer, temporary) ->
                NemesisHelper.onForceTame(target, tamer));
    }

    private NemesisEvents() {
    }

    /** 毎tick盟約と憑依を更新する。 */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Covenant updates run before possession updates in every server tick.
        NemesisHelper.tick(event.getServer());
        NemesisPossession.tick(event.getServer());
    }

    /** サーバー側のMobに憑依による操作を行う。 */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // Only Mob entities on the server are passed to possession control.
        if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide()) {
            NemesisPossession.drive(mob);
        }
    }

    /** 免疫のある効果は付与しない。 */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance effect = event.getEffectInstance();
        LivingEntity entity = event.getEntity();
        // The event may carry no effect instance; client-side checks are also ignored.
        if (effect == null || entity.level().isClientSide()) {
            return;
        }
        if (NemesisHelper.immune(entity, effect)) {
            // DO_NOT_APPLY blocks only this application of the effect.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** ワールドへの参加を通知する。 */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only living entities on the server are passed on.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity entity) {
            NemesisHelper.onJoin(entity);
        }
    }

    /** ワールドからの離脱を通知する。 */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity entity) {
            NemesisHelper.onLeave(entity);
        }
    }

    /** 被ダメージ時に憑依から引き戻す。 */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Passes the event's final damage value, after it has been changed along the way.
            NemesisPossession.snapBack(player, event.getNewDamage());
        }
    }

    /** ログアウト時の後処理。 */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NemesisHelper.logout(player);
        }
    }

    /**
     * 次元移動でチャネルを終え、憑依を解く。
     */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The channel is ended first, then possession is released with the reason "lost".
            NemesisHelper.endChannel(player);
            NemesisPossession.release(player, "lost");
        }
    }

    /**
     * 盟約への応答コマンドを登録する。
     * <i>/nemesis covenant accept &lt;owner&gt; / /nemesis covenant deny &lt;owner&gt;</i>
     */
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // No permission requirement is set, so any player can run these; the owner argument must
        // parse as a UUID.
        event.getDispatcher().register(Commands.literal("nemesis")
                .then(Commands.literal("covenant")
                        .then(Commands.literal("accept")
                                .then(Commands.argument("owner", UuidArgument.uuid())
                                        .executes(ctx -> answer(ctx, true))))
                        .then(Commands.literal("deny")
                                .then(Commands.argument("owner", UuidArgument.uuid())
                                        .executes(ctx -> answer(ctx, false))))));
    }

    private static int answer(CommandContext<CommandSourceStack> ctx, boolean accept)
            throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, which Brigadier reports
        // as a failed command.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Returns 1 as the command result on success and 0 otherwise.
        return NemesisHelper.answer(player, UuidArgument.getUuid(ctx, "owner"), accept) ? 1 : 0;
    }
}
