/*
 * Runs server-side social actions between two players and keeps their shared bond up to date.
 * handle checks the config switches, distance and both players' open and block settings, applies
 * the cooldown, and sends perform's Result into the pair's affection and respect, its repeat
 * memory, an emote and a sound. It then sends a snapshot to the actor and another to the target.
 * Asking out, proposing and weddings only store a Request in REQUESTS (recipient, then asker) and
 * send clickable accept and decline buttons; resolve later takes the request, checks the
 * conditions again and raises the romance stage. REQUESTS and COOLDOWNS are static in-memory maps
 * that every call shares; they are trimmed when a player logs out and emptied when the server
 * stops.
 */
package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.network.play2client.LifeEmoteFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.SubordinateTalkSnapshotPacket;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 玩家之间的社交系统：任意两名玩家都能聊天、赠礼、切磋；只门槛更高的恋爱行动（交往/求婚/结婚）
 * 需要对方同意——发起者下达后，对方收到聊天提示与两枚按钮（同意/拒绝），点按钮即答复，有超时。
 * 友好度由两个人共享；可给自己设「闭门不见」，也可单独拉黑某一个人。
 */
@EventBusSubscriber(modid = "trnightmare")
public final class PlayerSocial {

    /**
     * Only static members; never instantiated.
     */
    private PlayerSocial() {
    }

    /** 待应答的邀约：发起方动作 + 过期时刻（游戏刻）。 */
    private record Request(TalkAction action, long expires) {
    }

    /** 一次动作的结果。 */
    private record Result(TalkAction action, String result, boolean success,
                          float affection, float respect, int emote, String milestone,
                          @Nullable Component arg) {
    }

    /** 收件人 → (发起方 → 邀约)。 */
    private static final Map<UUID, Map<UUID, Request>> REQUESTS = new HashMap<>();
    /** 发起方 → 上次发起的游戏刻（节流）。 */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

    /**
     * Looked up on each call rather than stored, so every check reads the current settings object.
     */
    private static SubordinateLifeConfig.Players cfg() {
        return SubordinateLife.config().players;
    }

    /**
     * Both the player-romance toggle and the global romance switch must be on; if either is off,
     * available offers no romance actions at all.
     */
    private static boolean romanceOn() {
        return cfg().romance && SubordinateLife.config().romance.enabled;
    }

    /**
     * One bond store per server, shared by every pair; callers mark it dirty after changing a
     * pair.
     */
    private static PlayerBonds bonds(ServerPlayer player) {
        return PlayerBonds.get(player.server);
    }

    /**
     * Both UUIDs and both current names are passed through, in the order a, b as given.
     */
    private static PlayerBonds.Pair pair(ServerPlayer a, ServerPlayer b) {
        return bonds(a).pair(a.getUUID(), a.getName().getString(), b.getUUID(), b.getName().getString());
    }

    /**
     * Parses a config stage name after trimming and upper-casing, so " friend " becomes FRIEND; a
     * null or unknown name falls back instead of throwing, so a typo quietly uses the default.
     */
    private static RelationStage stageSetting(String name, RelationStage fallback) {
        try {
            return RelationStage.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException ex) {
            return fallback;
        }
    }

    /**
     * Sends an action-bar message to the actor only; notify is the chat-message counterpart.
     */
    private static void tell(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        player.displayClientMessage(Component.translatable(key, args).withStyle(color), true);
    }

    /** 对方是否活着、同一维度且还在身边（比对话距离多给两格宽限）。 */
    private static boolean reachable(ServerPlayer player, ServerPlayer other) {
        // Two blocks of slack beyond talkRange: with talkRange 6 the limit is 8 blocks, compared
        // squared (64) so no square root is needed.
        double range = cfg().talkRange + 2.0D;
        // The same-level check keeps players in other dimensions out; spectators and dead players
        // never count.
        return other.isAlive() && !other.isSpectator() && other.level() == player.level()
                && player.distanceToSqr(other) <= range * range;
    }

    /** 闭门不见：对方关了门或拉黑了自己，或自己关了门，都不能互动。 */
    private static boolean welcome(ServerPlayer player, ServerPlayer other) {
        // Checked in this order: the target's closed door or the target blocking the actor
        // (blocks(other, player)) is reported first, then the actor's own closed door.
        PlayerBonds bonds = bonds(player);
        if (!bonds.open(other.getUUID()) || bonds.blocks(other.getUUID(), player.getUUID())) {
            tell(player, "trnightmare.social.msg.closed", ChatFormatting.GRAY, other.getDisplayName());
            return false;
        }
        if (!bonds.open(player.getUUID())) {
            tell(player, "trnightmare.social.msg.self_closed", ChatFormatting.GRAY);
            return false;
        }
        return true;
    }

    // ---- 动作入口 ----------------------------------------------------------

    /** 处理一次玩家间动作；actionId -1 = 只取快照并打开界面。 */
    public static void handle(ServerPlayer player, ServerPlayer other, int actionId) {
        // With either the life system or the player section turned off, nothing is sent back, not
        // even a snapshot.
        if (!SubordinateLife.config().enabled || !cfg().enabled) return;
        // Talking to oneself is ignored; the comparison is by reference.
        if (other == player) return;
        // No reply when out of reach or unwelcome; welcome has already told the actor why.
        if (!reachable(player, other) || !welcome(player, other)) return;

        PlayerBonds.Pair bond = pair(player, other);
        // Opening the screen uses no cooldown and changes nothing.
        if (actionId == -1) {
            send(player, other, bond, null, true);
            return;
        }
        TalkAction action = TalkAction.byId(actionId);
        // An unknown id, or an action not offered right now (KISS while not dating, ACCEPT_REQUEST
        // with nothing pending), only resends the snapshot so the client's buttons catch up.
        if (action == null || !available(player, other, bond).contains(action)) {
            send(player, other, bond, null, false);
            return;
        }

        long now = player.level().getGameTime();
        // 节流：连续动作太快就直接拒绝，不回快照。
        Long last = COOLDOWNS.get(player.getUUID());
        // The now >= last guard skips the throttle if game time has gone backwards. With
        // cooldownTicks 20 and last 100, tick 110 is rejected (10 < 20) and tick 120 passes.
        if (last != null && now >= last && now - last < cfg().cooldownTicks) {
            tell(player, "trnightmare.social.msg.slow_down", ChatFormatting.GRAY);
            return;
        }
        // The cooldown is stamped before perform, so an attempt that fails (no gift in hand,
        // blocked request) still starts it.
        COOLDOWNS.put(player.getUUID(), now);

        // Null means the action could not be carried out; in those paths the actor has usually
        // been told the reason already.
        Result result = perform(player, other, bond, action, now);
        if (result == null) {
            send(player, other, bond, null, false);
            return;
        }
        // Asked requests, DISMISS and accept/decline carry zero deltas and skip the add.
        if (result.affection() != 0.0F || result.respect() != 0.0F) {
            bond.add(result.affection(), result.respect());
        }
        // 记一笔：同一个人反复做同一件事，之后的效力会打折。
        bond.remember(player.getUUID(), action, now, cfg().repeatTicks);
        bonds(player).setDirty();
        // Emote -1 means none (DISMISS, accept/decline). Results with success true get a chime at
        // pitch 1.4; BREAK_UP returns success false and gets a bass at 0.7.
        if (result.emote() != -1) {
            // 表情飘给被互动的人看；声音在对方位置播放。
            LifeEmoteFxPacket.send(other, result.emote());
            player.level().playSound(null, other.blockPosition(), result.success()
                            ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.PLAYERS, 0.7F, result.success() ? 1.4F : 0.7F);
        }
        // The actor's snapshot carries the reply; the target's refresh carries none and does not
        // open a screen.
        send(player, other, bond, result, false);
        // 把最新快照推给被互动的人，免得他那边的界面还停在上一刻。
        refresh(other, player);
    }

    /** 此刻能下达的动作。 */
    static List<TalkAction> available(ServerPlayer player, ServerPlayer other, PlayerBonds.Pair bond) {
        // These nine basic actions are always offered; romance and request actions are appended
        // only when their conditions hold.
        List<TalkAction> out = new ArrayList<>(List.of(
                TalkAction.CHAT, TalkAction.JOKE, TalkAction.PRAISE, TalkAction.SCOLD,
                TalkAction.GIFT, TalkAction.TRAIN, TalkAction.HUG, TalkAction.FLIRT, TalkAction.DISMISS));
        RomanceStage romance = bond.romance();
        if (romanceOn()) {
            // busy means this player already has an unexpired request waiting with the target,
            // which blocks a second ASK_OUT, PROPOSE or WED in the same direction.
            boolean busy = pending(other, player) != null;
            // Asking out needs the pair to be below DATING and the friendship stage to reach
            // askOutStage (FRIEND if the setting is unreadable).
            if (!romance.atLeast(RomanceStage.DATING) && bond.stage().atLeast(
                    stageSetting(cfg().askOutStage, RelationStage.FRIEND)) && !busy) {
                out.add(TalkAction.ASK_OUT);
            }
            if (romance.atLeast(RomanceStage.DATING)) {
                out.add(TalkAction.KISS);
                out.add(TalkAction.DATE);
            }
            // PROPOSE needs exactly DATING, so engaged or married pairs never see it, plus the
            // proposeStage friendship level.
            if (romance == RomanceStage.DATING && bond.stage().atLeast(
                    stageSetting(cfg().proposeStage, RelationStage.CLOSE_FRIEND)) && !busy) {
                out.add(TalkAction.PROPOSE);
            }
            if (romance == RomanceStage.ENGAGED && !busy) {
                out.add(TalkAction.WED);
            }
            // BREAK_UP is offered from DATING upward, including MARRIED, where breakUp treats it
            // as a divorce.
            if (romance.atLeast(RomanceStage.DATING)) {
                out.add(TalkAction.BREAK_UP);
            }
        }
        // The accept and decline buttons appear only when the target has asked this player; they
        // do not depend on romanceOn.
        if (pending(player, other) != null) {
            out.add(TalkAction.ACCEPT_REQUEST);
            out.add(TalkAction.DECLINE_REQUEST);
        }
        return out;
    }

    /**
     * Expiry is checked lazily on read against the recipient's game time: an expired entry is
     * removed and reported as none. With expires 1600, tick 1600 still counts and tick 1601 drops
     * it. The inner map stays even when it becomes empty.
     */
    @Nullable
    private static Request pending(ServerPlayer recipient, ServerPlayer asker) {
        Map<UUID, Request> map = REQUESTS.get(recipient.getUUID());
        if (map == null) return null;
        Request request = map.get(asker.getUUID());
        if (request != null && recipient.level().getGameTime() > request.expires()) {
            map.remove(asker.getUUID());
            return null;
        }
        return request;
    }

    /** 这一回合的效力：同一个人刚做过同一件事，这一回打折。 */
    private static float share(PlayerBonds.Pair bond, ServerPlayer player, TalkAction action, long now) {
        // With repeatShare 0.5, repeating an action within repeatTicks halves its gains. SCOLD
        // scales only its respect by this share, not its affection.
        return bond.repeated(player.getUUID(), action, now, cfg().repeatTicks) ? (float) cfg().repeatShare : 1.0F;
    }

    /**
     * Unlike tell, this goes to the recipient's chat.
     */
    private static void notify(ServerPlayer to, String key, ChatFormatting color, Object... args) {
        to.sendSystemMessage(Component.translatable(key, args).withStyle(color));
    }

    // ---- 结算 --------------------------------------------------------------

    @Nullable
    private static Result perform(ServerPlayer player, ServerPlayer other, PlayerBonds.Pair bond,
                                  TalkAction action, long now) {
        SubordinateLifeConfig.Players c = cfg();
        // The repeat share is computed once and applied to every scaled value below.
        float m = share(bond, player, action, now);
        Component who = player.getDisplayName();
        return switch (action) {
            // The last argument of simple is the emote id that handle sends to the target.
            case CHAT -> simple(other, action, who, c.chatAffection * m, 0, 1);
            case JOKE -> simple(other, action, who, c.jokeAffection * m, 0, 1);
            case PRAISE -> simple(other, action, who, c.praiseAffection * m, c.praiseRespect * m, 1);
            case SCOLD -> simple(other, action, who, c.scoldAffection, c.scoldRespect * m, 3);
            case HUG -> {
                // A hug also shows emote 0 to the actor, on top of the emote handle sends to the
                // target.
                LifeEmoteFxPacket.send(player, 0);
                yield simple(other, action, who, c.hugAffection * m, 0, 0);
            }
            case FLIRT -> {
                // Flirting, kissing, dating, asking out and proposing all pass the target through
                // LifeRomance.noticeCheat before the result is built.
                LifeRomance.noticeCheat(player, other.getUUID(), other.getDisplayName());
                yield simple(other, action, who, c.flirtAffection * m, 0, 0);
            }
            case GIFT -> gift(player, other, c.giftAffection * m);
            case TRAIN -> {
                // Sparring swings both players' main hands and plays a sweep at the target's
                // position.
                player.swing(InteractionHand.MAIN_HAND, true);
                other.swing(InteractionHand.MAIN_HAND, true);
                player.level().playSound(null, other.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.PLAYERS, 0.6F, 1.2F);
                yield simple(other, action, who, c.sparAffection * m, c.sparRespect * m, 1);
            }
            case DISMISS -> {
                notify(other, "trnightmare.social.to.dismiss", ChatFormatting.GRAY, who);
                // DISMISS only notifies: no stat change and emote -1.
                yield new Result(action, "success", true, 0, 0, -1, "", null);
            }
            case KISS, DATE -> {
                LifeRomance.noticeCheat(player, other.getUUID(), other.getDisplayName());
                LifeEmoteFxPacket.send(player, 0);
                double respect = action == TalkAction.DATE ? c.dateRespect * m : 0.0D;
                yield simple(other, action, who, (action == TalkAction.KISS
                        ? c.kissAffection : c.dateAffection) * m, respect, 0);
            }
            // These only file a request; the romance stage changes later in resolve.
            case ASK_OUT, PROPOSE, WED -> ask(player, other, bond, action, now);
            case BREAK_UP -> breakUp(player, other, bond, now);
            case ACCEPT_REQUEST, DECLINE_REQUEST -> {
                // Answers made through the button row end up here with the actor as answerer; a
                // false return becomes null, so the actor gets a snapshot without a reply.
                boolean done = resolve(player, other, action == TalkAction.ACCEPT_REQUEST);
                yield done ? new Result(action, "success", true, 0, 0, -1, "", null) : null;
            }
            default -> null;
        };
    }

    /**
     * SCOLD is shown to the target in gold and the others in light purple; the message key is
     * built from action.key().
     */
    private static Result simple(ServerPlayer other, TalkAction action, Component who,
                                 double affection, double respect, int emote) {
        notify(other, "trnightmare.social.to." + action.key(),
                action == TalkAction.SCOLD ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE, who);
        return new Result(action, "success", true, (float) affection, (float) respect, emote, "", null);
    }

    @Nullable
    private static Result gift(ServerPlayer player, ServerPlayer other, double affection) {
        // The whole main-hand stack is given, not a single item.
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (held.isEmpty()) {
            tell(player, "trnightmare.sublife.msg.no_gift", ChatFormatting.GRAY);
            return null;
        }
        // Copied before the hand is cleared, so the given stack does not depend on the actor's
        // slot.
        ItemStack given = held.copy();
        // In creative (instabuild) the actor keeps the item, so the target receives a copy.
        if (!player.getAbilities().instabuild) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        // Built before the inventory add, which can shrink the stack's count: 16 bread reads "16 x
        // Bread", a single item shows just its name.
        Component name = given.getCount() > 1
                ? Component.literal(given.getCount() + " x ").append(given.getHoverName()) : given.getHoverName();
        // If add cannot take everything, whatever is left in the stack is dropped at the target.
        if (!other.getInventory().add(given)) {
            other.drop(given, false);
        }
        player.level().playSound(null, other.blockPosition(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.6F, 1.3F);
        notify(other, "trnightmare.social.to.gift", ChatFormatting.LIGHT_PURPLE, player.getDisplayName(), name);
        // The item name travels as arg and becomes the second Args entry of the snapshot reply.
        return new Result(TalkAction.GIFT, "success", true, (float) affection, 0F, 1, "", name);
    }

    // ---- 恋爱邀约（对方同意） ---------------------------------------------

    private static boolean holdsRing(ServerPlayer player) {
        // A ring in either hand counts.
        return player.getMainHandItem().is(TRNightmareItems.ENGAGEMENT_RING.get())
                || player.getOffhandItem().is(TRNightmareItems.ENGAGEMENT_RING.get());
    }

    /** 返回不能发起/接受该邀约的原因，null 表示可以。 */
    @Nullable
    private static String blocker(ServerPlayer player, ServerPlayer other, PlayerBonds.Pair bond,
                                  TalkAction action, long now) {
        // At least one partner is always allowed, even when maxSpouses is configured as 0 or
        // below.
        int max = Math.max(1, SubordinateLife.config().romance.maxSpouses);
        switch (action) {
            case ASK_OUT:
                // ASK_OUT checks only the romance stage and no partner limit.
                if (bond.romance().atLeast(RomanceStage.DATING)) return "already";
                break;
            case PROPOSE:
                if (bond.romance() != RomanceStage.DATING) return "already";
                // The limit applies to both sides; each committed call is given the other person's
                // UUID.
                if (LifeRomance.committed(player, other.getUUID()) >= max) return "limit_self";
                if (LifeRomance.committed(other, player.getUUID()) >= max) return "limit_other";
                break;
            case WED:
                if (bond.romance() != RomanceStage.ENGAGED) return "already";
                // Remaining wait = weddingDelayTicks - (now - since). With delay 24000, since
                // 10000 and now 20000, 14000 remain, so "too_soon". If since lies after now, the
                // wait is skipped.
                if (cfg().weddingDelayTicks - (now - bond.since()) > 0L && now >= bond.since()) return "too_soon";
                if (LifeRomance.committed(player, other.getUUID()) >= max) return "limit_self";
                if (LifeRomance.committed(other, player.getUUID()) >= max) return "limit_other";
                break;
            default:
                break;
        }
        // Null means allowed.
        return null;
    }

    @Nullable
    private static Result ask(ServerPlayer player, ServerPlayer other, PlayerBonds.Pair bond,
                              TalkAction action, long now) {
        // The ring is required only of the proposer, at asking time; resolve does not check it
        // again, and engrave does nothing without a ring.
        if (action == TalkAction.PROPOSE && !holdsRing(player)) {
            tell(player, "trnightmare.sublife.msg.need_ring", ChatFormatting.GRAY);
            return null;
        }
        String blocker = blocker(player, other, bond, action, now);
        if (blocker != null) {
            // The wait message gets the remaining time; every other blocker maps directly to a
            // message key.
            if (blocker.equals("too_soon")) {
                tell(player, "trnightmare.sublife.msg.wedding_wait", ChatFormatting.GRAY,
                        SubordinateLife.time(cfg().weddingDelayTicks - (now - bond.since())));
            } else {
                tell(player, "trnightmare.social.msg." + blocker, ChatFormatting.GRAY, other.getDisplayName());
            }
            return null;
        }
        // A new ask replaces any earlier request from the same asker to the same recipient. Expiry
        // is at least 20 ticks: requestTicks 600 at tick 5000 gives 5600, requestTicks 5 gives
        // 5020.
        REQUESTS.computeIfAbsent(other.getUUID(), k -> new HashMap<>())
                .put(player.getUUID(), new Request(action, now + Math.max(20, cfg().requestTicks)));
        // 给对方发出带同意/拒绝按钮的邀约，由对方亲手点选。
        String run = "/sublife player %s " + player.getGameProfile().getName();
        MutableComponent accept = Component.translatable("trnightmare.social.msg.accept").withStyle(
                Style.EMPTY.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, String.format(Locale.ROOT, run, "accept")))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("trnightmare.social.msg.accept.hover"))));
        MutableComponent decline = Component.translatable("trnightmare.social.msg.decline").withStyle(
                Style.EMPTY.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, String.format(Locale.ROOT, run, "decline")))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("trnightmare.social.msg.decline.hover"))));
        other.sendSystemMessage(Component.translatable("trnightmare.social.ask." + action.key(), player.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(" ").append(accept).append(" ").append(decline));
        other.level().playSound(null, other.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.PLAYERS, 0.8F, 1.5F);
        // Only asking out and proposing go through noticeCheat here, not weddings.
        if (action == TalkAction.ASK_OUT || action == TalkAction.PROPOSE) {
            LifeRomance.noticeCheat(player, other.getUUID(), other.getDisplayName());
        }
        // The ask counts as a successful result with no stat change and emote 0.
        return new Result(action, "asked", true, 0, 0, 0, "", null);
    }

    /**
     * 回应一封恋爱邀约。同意时重新校验距离与条件；
     * 离得太远时邀约保留，走近了还能再接。
     */
    public static boolean resolve(ServerPlayer answerer, ServerPlayer asker, boolean accept) {
        // pending has already dropped an expired request, so a late click gets the no-request
        // message.
        Request request = pending(answerer, asker);
        if (request == null) {
            tell(answerer, "trnightmare.social.msg.no_request", ChatFormatting.GRAY, asker.getDisplayName());
            return false;
        }
        // Removed before the checks below, so a blocker failure uses up the request; only the
        // too-far path puts it back, with its original expiry.
        REQUESTS.get(answerer.getUUID()).remove(asker.getUUID());
        PlayerBonds.Pair bond = pair(asker, answerer);
        long now = answerer.level().getGameTime();
        TalkAction action = request.action();
        // Declining always returns true, applies declineAffection to the pair, shows emote 3 to
        // the asker and refreshes only the asker's view.
        if (!accept) {
            bond.add((float) cfg().declineAffection, 0);
            bonds(answerer).setDirty();
            notify(asker, "trnightmare.social.declined." + action.key(), ChatFormatting.GRAY, answerer.getDisplayName());
            notify(answerer, "trnightmare.social.you_declined." + action.key(), ChatFormatting.GRAY, asker.getDisplayName());
            LifeEmoteFxPacket.send(asker, 3);
            refresh(asker, answerer);
            return true;
        }
        if (!reachable(answerer, asker)) {
            // 离得太远：把邀约放回去，走近了还能接。
            tell(answerer, "trnightmare.social.msg.too_far", ChatFormatting.GRAY, asker.getDisplayName());
            REQUESTS.computeIfAbsent(answerer.getUUID(), k -> new HashMap<>()).put(asker.getUUID(), request);
            return false;
        }
        // The checks run from the asker's side, so limit_self and limit_other are swapped to read
        // correctly for the answerer: the asker's full limit becomes "cannot_limit_other".
        String blocker = blocker(asker, answerer, bond, action, now);
        if (blocker != null) {
            tell(answerer, "trnightmare.social.msg.cannot_" + (blocker.equals("limit_self") ? "limit_other"
                    : blocker.equals("limit_other") ? "limit_self" : blocker), ChatFormatting.GRAY, asker.getDisplayName());
            return false;
        }
        SubordinateLifeConfig.Players c = cfg();
        switch (action) {
            case ASK_OUT -> {
                // The stage tick stored here is the since that the wedding delay is measured from.
                bond.setRomance(RomanceStage.DATING, now);
                bond.add((float) c.datingAffection, 0);
                announce(asker, answerer, "dating");
            }
            case PROPOSE -> {
                bond.setRomance(RomanceStage.ENGAGED, now);
                bond.add((float) c.engagedAffection, 0);
                engrave(asker, answerer);
                answerer.level().playSound(null, answerer.blockPosition(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 1.3F);
                announce(asker, answerer, "engaged");
            }
            case WED -> {
                bond.setRomance(RomanceStage.MARRIED, now);
                // Weddings also add a fixed 5 respect on top of the configured affection.
                bond.add((float) c.weddingAffection, 5.0F);
                // Both rings are engraved at the wedding; a proposal engraves only the asker's.
                engrave(asker, answerer);
                engrave(answerer, asker);
                if (SubordinateLife.config().romance.spouseTitle) {
                    TitleAPI.grant(asker, LifeRomance.SPOUSE_TITLE);
                    TitleAPI.grant(answerer, LifeRomance.SPOUSE_TITLE);
                }
                LifeRomance.celebrate(answerer, asker, asker.getName(), answerer.getName(),
                        asker.getUUID(), answerer.getUUID());
                announce(asker, answerer, "married");
            }
            // Not reached for stored requests, since ask is only called for ASK_OUT, PROPOSE and
            // WED.
            default -> {
                return false;
            }
        }
        // Both players get a fresh snapshot showing the new stage.
        bonds(answerer).setDirty();
        refresh(asker, answerer);
        refresh(answerer, asker);
        return true;
    }

    private static void announce(ServerPlayer a, ServerPlayer b, String milestone) {
        LifeEmoteFxPacket.send(a, 0);
        LifeEmoteFxPacket.send(b, 0);
        notify(a, "trnightmare.social.now." + milestone, ChatFormatting.LIGHT_PURPLE, b.getDisplayName());
        notify(b, "trnightmare.social.now." + milestone, ChatFormatting.LIGHT_PURPLE, a.getDisplayName());
        // The sound plays in a's level at b's position; reachable has already put both players in
        // the same level.
        a.level().playSound(null, b.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.8F, 1.3F);
    }

    /** 在 holder 手里的婚戒上刻下 partner 的名字（已刻了别人的戒指不动）。 */
    private static void engrave(ServerPlayer holder, ServerPlayer partner) {
        // Main hand is tried before off hand; the first ring that gets written ends the loop, and
        // a ring engraved for someone else is skipped in favour of the other hand.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = holder.getItemInHand(hand);
            if (!stack.is(TRNightmareItems.ENGAGEMENT_RING.get())) continue;
            // Read from a copy of the tag so the check does not change the stack.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (!tag.hasUUID("Spouse") || tag.getUUID("Spouse").equals(partner.getUUID())) {
                // CustomData.update writes the new spouse UUID and name back into the stack's
                // component.
                CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
                    t.putUUID("Spouse", partner.getUUID());
                    t.putString("SpouseName", partner.getName().getString());
                });
                return;
            }
        }
    }

    /** 分手/离婚：清除恋爱阶段，好感按配置变化。 */
    private static Result breakUp(ServerPlayer player, ServerPlayer other, PlayerBonds.Pair bond, long now) {
        // Needs no consent: married pairs divorce, while dating or engaged pairs break up, and the
        // stage drops straight to NONE.
        boolean divorce = bond.romance() == RomanceStage.MARRIED;
        bond.setRomance(RomanceStage.NONE, now);
        // 双方重新计算配偶称号。
        LifeRomance.refreshTitle(player);
        LifeRomance.refreshTitle(other);
        notify(other, "trnightmare.social.to." + (divorce ? "divorce" : "break_up"),
                ChatFormatting.DARK_PURPLE, player.getDisplayName());
        float affection = (float) (divorce ? cfg().divorceAffection : cfg().breakUpAffection);
        // success false selects the bass sound in handle; the milestone tells the client which
        // ending happened.
        return new Result(TalkAction.BREAK_UP, divorce ? "divorce" : "break_up",
                false, affection, 0F, 3, divorce ? "divorced" : "broke_up", null);
    }

    // ---- 快照推送 ----------------------------------------------------------

    private static void refresh(ServerPlayer viewer, ServerPlayer other) {
        // Snapshot with no reply and no open flag, built from viewer's side of a freshly looked-up
        // pair.
        PacketDistributor.sendToPlayer(viewer, new SubordinateTalkSnapshotPacket(
                other.getId(), false, snapshot(viewer, other, pair(viewer, other), null)));
    }

    private static void send(ServerPlayer player, ServerPlayer other, PlayerBonds.Pair bond,
                             @Nullable Result result, boolean open) {
        // Unlike refresh, this uses the caller's bond and can carry a reply or open the screen.
        PacketDistributor.sendToPlayer(player, new SubordinateTalkSnapshotPacket(
                other.getId(), open, snapshot(player, other, bond, result)));
    }

    private static CompoundTag snapshot(ServerPlayer player, ServerPlayer other, PlayerBonds.Pair bond,
                                        @Nullable Result result) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Player", true);
        // The display name is stored as component JSON, serialized with the player's registry
        // access.
        tag.putString("Name", Component.Serializer.toJson(other.getDisplayName(), player.registryAccess()));
        tag.putFloat("Affection", bond.affection());
        tag.putFloat("Respect", bond.respect());
        // Stages go as enum ordinals, so reordering those enums changes what the receiver reads.
        tag.putInt("Stage", bond.stage().ordinal());
        tag.putInt("Romance", bond.romance().ordinal());
        // Only the non-basic actions on offer are listed, as ordinals.
        tag.putIntArray("Show", available(player, other, bond).stream()
                .filter(action -> !action.basic()).mapToInt(Enum::ordinal).toArray());
        // 对方的所有伴侣。
        ListTag relations = new ListTag();
        // Lists the target's partners, not the viewer's.
        for (Map.Entry<UUID, RomanceStage> e : LifeRomance.partners(other).entrySet()) {
            CompoundTag relation = new CompoundTag();
            relation.putString("Kind", "partner");
            // 查不到名字时显示 "?"
            String partnerName = LifeRomance.partnerName(other, e.getKey());
            // The viewer's own name is used when the viewer is the partner; an empty looked-up
            // name shows as "?".
            relation.putString("Name", e.getKey().equals(player.getUUID()) ? player.getName().getString()
                    : partnerName.isEmpty() ? "?" : partnerName);
            relation.putInt("Value", e.getValue().ordinal());
            relations.add(relation);
        }
        tag.put("Relations", relations);
        // A request the target sent that is waiting for this viewer; the remaining time is clamped
        // at 0.
        Request request = pending(player, other);
        if (request != null) {
            CompoundTag pending = new CompoundTag();
            pending.putString("Kind", "player_" + request.action().key());
            pending.putString("Name", other.getName().getString());
            pending.putBoolean("Tr", false);
            pending.putLong("Remaining", Math.max(0, request.expires() - player.level().getGameTime()));
            pending.putBoolean("Accepted", false);
            tag.put("Request", pending);
        }
        if (result != null) {
            CompoundTag reply = new CompoundTag();
            reply.putInt("Action", result.action().ordinal());
            reply.putString("Result", result.result());
            reply.putBoolean("Success", result.success());
            reply.putFloat("Affection", result.affection());
            reply.putFloat("Respect", result.respect());
            reply.putString("Milestone", result.milestone());
            // A fresh random seed goes with every reply.
            reply.putLong("Seed", player.getRandom().nextLong());
            ListTag args = new ListTag();
            // The first argument is always the target's name; a gift adds its item name as the
            // second.
            CompoundTag name = new CompoundTag();
            name.putString("Text", other.getName().getString());
            args.add(name);
            if (result.arg() != null) {
                CompoundTag gift = new CompoundTag();
                gift.putString("Text", result.arg().getString());
                args.add(gift);
            }
            reply.put("Args", args);
            tag.put("Reply", reply);
        }
        return tag;
    }

    // ---- 社交开关 / 黑名单 / 生命周期 ---------------------------------------

    /** 开启/关闭「闭门不见」。 */
    public static boolean setOpen(ServerPlayer player, boolean open) {
        // Always returns true; the open/closed flag is stored in the shared bond store.
        bonds(player).setOpen(player.getUUID(), open);
        player.sendSystemMessage(Component.translatable(open ? "trnightmare.social.msg.opened"
                : "trnightmare.social.msg.closed_self").withStyle(ChatFormatting.GRAY));
        return true;
    }

    /** 拉黑 / 解除拉黑某个玩家。 */
    public static boolean setBlocked(ServerPlayer player, ServerPlayer other, boolean block) {
        // Blocking oneself is refused with false.
        if (other == player) return false;
        bonds(player).setBlocked(player.getUUID(), other.getUUID(), block);
        Map<UUID, Request> mine = REQUESTS.get(player.getUUID());
        // Blocking also drops a pending request from the blocked player to this one; requests this
        // player sent, and unblocking, leave REQUESTS alone.
        if (block && mine != null) mine.remove(other.getUUID());
        player.sendSystemMessage(Component.translatable(
                block ? "trnightmare.social.msg.blocked" : "trnightmare.social.msg.unblocked",
                other.getDisplayName()).withStyle(ChatFormatting.GRAY));
        return true;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes requests addressed to the leaving player and requests they sent, and clears
        // their cooldown, so reconnecting resets the throttle.
        UUID id = event.getEntity().getUUID();
        REQUESTS.remove(id);
        for (Map<UUID, Request> map : REQUESTS.values()) {
            map.remove(id);
        }
        COOLDOWNS.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive a server instance, so without this, requests and cooldowns would
        // carry into the next server started in the same process.
        REQUESTS.clear();
        COOLDOWNS.clear();
    }
}
