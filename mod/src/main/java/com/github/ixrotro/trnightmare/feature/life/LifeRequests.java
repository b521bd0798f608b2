package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Requests a leader makes of its owner on its own: the owner may accept or decline, declining
 * or ignoring costs affection and mood, an accepted request that runs out costs them too, and
 * a fulfilled one raises bond, mood and contentment.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LifeRequests {
    private LifeRequests() {
    }

    public enum Kind {
        ITEM, TRAIN, VISIT, REST, HUNT;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Kind byId(int id) {
            Kind[] values = values();
            // Out-of-range ids, including saved ordinals from a longer enum, fall back to ITEM
            // rather than throwing.
            return id >= 0 && id < values.length ? values[id] : ITEM;
        }
    }

    private static final String REQUEST = "Request";
    private static final String TICKS = "RequestTicks";
    private static final String COOLDOWN = "RequestCooldown";
    private static final String ROOT = "trnightmare_life";
    private static final String LAST = "LastRequest";
    private static final String LABYRINTH = "labyrinth";
    private static final String OCEAN = "ocean";

    /**
     * The universe of wishes; taste decides which of them the leader actually asks for.
     */
    private static final List<Item> WISHES = List.of(Items.CAKE, Items.COOKIE, Items.PUMPKIN_PIE,
            Items.HONEY_BOTTLE, Items.COOKED_BEEF, Items.COOKED_SALMON, Items.GOLDEN_CARROT,
            Items.BREAD, Items.SWEET_BERRIES, Items.GLOW_BERRIES, Items.BOOK, Items.PAPER,
            Items.EXPERIENCE_BOTTLE, Items.LAPIS_LAZULI, Items.IRON_SWORD, Items.BOW,
            Items.ARROW, Items.SHIELD, Items.IRON_PICKAXE, Items.IRON_AXE, Items.IRON_INGOT,
            Items.GOLD_INGOT, Items.DIAMOND, Items.EMERALD, Items.AMETHYST_SHARD, Items.ENDER_PEARL,
            Items.CANDLE, Items.BELL, Items.GOLDEN_APPLE, Items.POPPY, Items.DANDELION,
            Items.OAK_SAPLING, Items.WHEAT_SEEDS, Items.OAK_LOG, Items.NETHERITE_SCRAP,
            Items.MUSIC_DISC_CAT, Items.REDSTONE);

    private static final List<net.minecraft.world.entity.EntityType<?>> QUARRY = List.of(
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER, EntityType.CREEPER,
            EntityType.ENDERMAN, EntityType.WITCH, EntityType.DROWNED, EntityType.PILLAGER,
            EntityType.SLIME);

    /**
     * Owner -> leaders that accepted hunt requests, for death detection. Not saved; accepted
     * hunt requests register themselves again as they tick.
     */
    private static final Map<UUID, Set<UUID>> HUNTERS = new HashMap<>();

    /**
     * Read on every call, so config changes apply to requests already in flight.
     */
    private static SubordinateLifeConfig.Requests cfg() {
        return SubordinateLife.config().requests;
    }

    @Nullable
    private static CompoundTag request(LifeData data) {
        // Returns the stored tag itself, so writes to it change the leader's data.
        return data.custom().contains(REQUEST) ? data.custom().getCompound(REQUEST) : null;
    }

    public static boolean pending(LifeData data) {
        CompoundTag request = request(data);
        return request != null && !request.getBoolean("Ok");
    }

    /**
     * True while an accepted rest request has not yet reached its rest deadline.
     */
    public static boolean resting(LivingEntity entity) {
        LifeData data = SubordinateLife.get(entity);
        CompoundTag request = data == null ? null : request(data);
        // Stops being true at the rest deadline, even before follow completes the request.
        return request != null && request.getBoolean("Ok")
                && Kind.byId(request.getInt("Kind")) == Kind.REST
                && entity.level().getGameTime() < request.getLong("Rest");
    }

    private static CompoundTag playerRoot(ServerPlayer player) {
        CompoundTag all = player.getData(NightmareAttachments.PERSISTENT_DATA);
        // Creates the sub-tag on first use so the LAST stamp is written into the attachment, not a
        // detached tag.
        if (!all.contains(ROOT)) {
            all.put(ROOT, new CompoundTag());
        }
        return all.getCompound(ROOT);
    }

    // ----------------------------------------------------- generation and progress

    static void tick(LivingEntity entity, LifeData data, int ticks) {
        SubordinateLifeConfig.Requests cfg = cfg();
        // Beasts never make requests, and existing ones are not followed either.
        if (!cfg.enabled || data.beast()) {
            return;
        }
        long now = entity.level().getGameTime();
        CompoundTag active = request(data);
        if (active != null) {
            follow(entity, data, active, now);
            return;
        }
        CompoundTag custom = data.custom();
        int waited = custom.getInt(TICKS) + ticks;
        // Ticks accumulate between calls. The interval has a floor of 20 whatever checkTicks says.
        if (waited < Math.max(20, cfg.checkTicks)) {
            custom.putInt(TICKS, waited);
            return;
        }
        custom.putInt(TICKS, 0);
        long silence = custom.contains(COOLDOWN) ? custom.getLong(COOLDOWN) : -1L;
        // A stored cooldown is honoured only while it lies ahead by no more than cooldownTicks.
        // One further out is ignored, as when game time went back or the config was lowered. For
        // example, with cooldownTicks 6000, now 1000 and a stored 100000, the gap of 99000 lets a
        // new request through.
        if (silence >= 0 && now < silence && silence - now <= cfg.cooldownTicks) {
            return;
        }
        ServerPlayer owner = LifeConsequences.onlineOwner(entity);
        // Distances are compared squared, so offerRange is in blocks.
        if (owner == null || owner.level() != entity.level()
                || owner.distanceToSqr(entity) > cfg.offerRange * cfg.offerRange) {
            return;
        }
        LifeData.Bond bond = SubordinateLife.bond(entity, owner);
        LifeData.Drama drama = data.drama();
        if (bond == null || !bond.stage().atLeast(RelationStage.ACQUAINTANCE)
                || data.mood() < cfg.minMood || drama.sulking(now) || drama.berserk(now)
                || drama.desertStage() > 0) {
            return;
        }
        double chance = cfg.chance;
        if (data.has(LifeTrait.CLINGY) || data.has(LifeTrait.SOCIAL)) {
            // Each multiplier applies at most once. A clingy, proud leader asks at chance × 1.5 ×
            // 0.6 = 0.9 × chance.
            chance *= 1.5;
        }
        if (data.personality() == Personality.PROUD || data.personality() == Personality.STOIC
                || data.has(LifeTrait.LONER)) {
            chance *= 0.6;
        }
        if (entity.getRandom().nextDouble() >= chance) {
            return;
        }
        CompoundTag root = playerRoot(owner);
        long ownerSilence = root.contains(LAST) ? root.getLong(LAST) : -1L;
        // The per-owner gap across all their leaders. A stamp later than now is ignored, so a
        // backwards clock cannot block requests.
        if (ownerSilence >= 0 && now >= ownerSilence && now - ownerSilence < cfg.ownerCooldownTicks) {
            return;
        }
        CompoundTag tag = roll(entity, data);
        if (tag == null) {
            return;
        }
        // Time is the creation stamp that follow uses to detect a backwards clock.
        tag.putLong("Time", now);
        // The answer window is at least 20 ticks.
        tag.putLong("Until", now + Math.max(20, cfg.answerTicks));
        custom.put(REQUEST, tag);
        // Stamps the owner, not the leader, so the owner's other leaders stay quiet for
        // ownerCooldownTicks.
        root.putLong(LAST, now);
        prompt(owner, entity, tag);
        LifeConsequences.emote(entity, 1);
    }

    @Nullable
    private static CompoundTag roll(LivingEntity entity, LifeData data) {
        List<Kind> kinds = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        List<Item> loved = new ArrayList<>();
        List<Item> liked = new ArrayList<>();
        for (Item item : WISHES) {
            LifeGifts.Tier tier = LifeGifts.evaluate(new ItemStack(item), data, 0);
            if (tier == LifeGifts.Tier.LOVED) {
                loved.add(item);
            } else if (tier == LifeGifts.Tier.LIKED) {
                liked.add(item);
            }
        }
        // Loved wishes take precedence. Liked ones are used only when nothing is loved, and ITEM
        // is offered only if some item qualifies.
        List<Item> pool = loved.isEmpty() ? liked : loved;
        Personality personality = data.personality();
        if (!pool.isEmpty()) {
            double weight = 3.0;
            if (data.has(LifeTrait.GREEDY) || data.has(LifeTrait.GLUTTONOUS)
                    || data.has(LifeTrait.SWEET_TOOTH)) {
                weight += 2.0;
            }
            kinds.add(Kind.ITEM);
            weights.add(weight);
        }
        // TRAIN is always offered with a weight of at least 2 × 0.4 = 0.8, so total is never zero.
        double train = 2.0
                + (data.has(LifeTrait.BATTLE_HUNGRY) ? 3.0 : 0.0)
                + (data.has(LifeTrait.BRAVE) ? 1.0 : 0.0)
                + (personality == Personality.HOT_HEADED ? 1.0 : 0.0);
        if (personality == Personality.COWARDLY || personality == Personality.LAZY) {
            train *= 0.4;
        }
        kinds.add(Kind.TRAIN);
        weights.add(train);
        kinds.add(Kind.VISIT);
        weights.add(1.5 + (data.has(LifeTrait.NATURE_LOVER) ? 1.0 : 0.0));
        // REST is only offered to a leader with a stored job.
        if (LeaderJobAssignmentHelper.hasStoredJob(entity)) {
            double rest = 1.0 + (personality == Personality.LAZY ? 3.0 : 0.0)
                    + (data.has(Condition.STRESSED) ? 3.0 : 0.0);
            if (data.has(LifeTrait.HARDWORKING)) {
                // For example, a lazy, stressed, hardworking leader gets (1 + 3 + 3) × 0.3 = 2.1.
                rest *= 0.3;
            }
            kinds.add(Kind.REST);
            weights.add(rest);
        }
        double hunt = 1.5
                + (data.has(LifeTrait.BATTLE_HUNGRY) ? 2.0 : 0.0)
                + (data.has(LifeTrait.BRAVE) ? 1.0 : 0.0);
        if (data.has(LifeTrait.COWARD) || personality == Personality.COWARDLY) {
            hunt *= 0.4;
        }
        kinds.add(Kind.HUNT);
        weights.add(hunt);

        double total = 0;
        for (double value : weights) {
            total += value;
        }
        double roll = entity.getRandom().nextDouble() * total;
        // The last kind is the default, so float rounding that leaves roll slightly above zero
        // still picks something.
        Kind kind = kinds.get(kinds.size() - 1);
        // Weighted pick over [0, total). For example, weights ITEM 3, TRAIN 2, VISIT 1.5 and HUNT
        // 1.5 give a total of 8. A roll of 4.2 leaves 1.2 after ITEM and -0.8 after TRAIN, so
        // TRAIN is chosen.
        for (int i = 0; i < kinds.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0) {
                kind = kinds.get(i);
                break;
            }
        }

        CompoundTag tag = new CompoundTag();
        // The kind is saved by ordinal. Reordering Kind changes what saved requests mean, and byId
        // maps unknown ordinals to ITEM.
        tag.putInt("Kind", kind.ordinal());
        switch (kind) {
            case ITEM -> {
                Item item = pool.get(entity.getRandom().nextInt(pool.size()));
                // Arg holds the registry id as a string. afterTalk compares it to the last
                // recorded gift, and onDeath compares it to the victim's type id.
                tag.putString("Arg", BuiltInRegistries.ITEM.getKey(item).toString());
                tag.putString("Name", item.getDescriptionId());
                // Tr marks Name as a translation key. TRAIN and REST have no target, so Name is an
                // empty literal.
                tag.putBoolean("Tr", true);
            }
            case VISIT -> {
                boolean labyrinth = !data.has(LifeTrait.COWARD)
                        && personality != Personality.COWARDLY
                        && (data.has(LifeTrait.BATTLE_HUNGRY) || data.has(LifeTrait.BRAVE)
                        || entity.getRandom().nextBoolean());
                // A nature lover always asks for the ocean, as does a coward.
                String where = labyrinth && !data.has(LifeTrait.NATURE_LOVER) ? LABYRINTH : OCEAN;
                tag.putString("Arg", where);
                tag.putString("Name", "trnightmare.sublife.place." + where);
                tag.putBoolean("Tr", true);
            }
            case HUNT -> {
                EntityType<?> type = QUARRY.get(entity.getRandom().nextInt(QUARRY.size()));
                tag.putString("Arg", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
                tag.putString("Name", type.getDescriptionId());
                tag.putBoolean("Tr", true);
            }
            default -> {
                tag.putString("Arg", "");
                tag.putString("Name", "");
                tag.putBoolean("Tr", false);
            }
        }
        return tag;
    }

    private static Component name(CompoundTag request) {
        String id = request.getString("Name");
        return request.getBoolean("Tr") ? Component.translatable(id) : Component.literal(id);
    }

    private static Component describe(LivingEntity entity, CompoundTag request) {
        return Component.translatable("trnightmare.sublife.request.ask."
                + Kind.byId(request.getInt("Kind")).key(), entity.getDisplayName(), name(request));
    }

    private static void prompt(ServerPlayer owner, LivingEntity entity, CompoundTag request) {
        String id = entity.getUUID().toString();
        MutableComponent accept = Component.translatable("trnightmare.sublife.request.accept")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/sublife request accept " + id))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("trnightmare.sublife.request.accept.tip"))));
        MutableComponent decline = Component.translatable("trnightmare.sublife.request.decline")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/sublife request decline " + id))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("trnightmare.sublife.request.decline.tip"))));
        owner.sendSystemMessage(describe(entity, request).copy()
                .withStyle(ChatFormatting.AQUA)
                .append(" ").append(accept).append(" ").append(decline));
    }

    public static boolean resolve(ServerPlayer player, UUID entityId, boolean accept) {
        var entity = LifeRomance.find(player.getServer(), entityId);
        LifeData data = entity == null ? null : SubordinateLife.get(entity);
        // Clicked links can be stale, so ownership and the pending state are checked again here.
        if (data == null || !player.getUUID().equals(SubordinateLife.ownerId(entity))
                || !pending(data)) {
            player.sendSystemMessage(Component.translatable("trnightmare.sublife.request.gone")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        answer(player, entity, data, accept);
        return true;
    }

    // ------------------------------------------------------------------ answering

    @Nullable
    static LifeRomance.Act answer(ServerPlayer player, LivingEntity entity, LifeData data,
                                  boolean accept) {
        CompoundTag request = request(data);
        // Only the owner may answer, and only while the request is still pending. Otherwise
        // nothing changes and null is returned.
        if (request == null || request.getBoolean("Ok")
                || !player.getUUID().equals(SubordinateLife.ownerId(entity))) {
            return null;
        }
        SubordinateLifeConfig.Requests cfg = cfg();
        long now = entity.level().getGameTime();
        Kind kind = Kind.byId(request.getInt("Kind"));
        if (!accept) {
            // Finishing first removes the request, so a second click finds nothing pending.
            finish(entity, data, now);
            SubordinateLife.modifyBond(entity, player.getUUID(), (float) cfg.declineAffection,
                    0f, "request:decline");
            SubordinateLife.modifyMood(entity, (float) cfg.declineMood, "request:decline");
            LifeConsequences.emote(entity, 3);
            player.sendSystemMessage(Component.translatable("trnightmare.sublife.request.declined",
                    entity.getDisplayName()).withStyle(ChatFormatting.GRAY));
            return new LifeRomance.Act(false, "declined", 0f, 0f, 0f, 1f, 3, "");
        }
        request.putBoolean("Ok", true);
        // An accepted rest runs to restTicks + 200 but completes at restTicks. For example,
        // restTicks 1200 gives Rest = now+1200 and Until = now+1400, so the rest finishes before
        // it can expire.
        request.putLong("Until", now + Math.max(20, kind == Kind.REST
                ? cfg.restTicks + 200 : cfg.durationTicks));
        if (kind == Kind.REST) {
            request.putLong("Rest", now + Math.max(20, cfg.restTicks));
        }
        if (kind == Kind.HUNT) {
            // The hunter map is not saved. follow registers accepted hunts again on every tick, so
            // they survive a restart.
            HUNTERS.computeIfAbsent(player.getUUID(), key -> new HashSet<>()).add(entity.getUUID());
        }
        LifeConsequences.emote(entity, 1);
        player.sendSystemMessage(Component.translatable(
                "trnightmare.sublife.request.accepted." + kind.key(), entity.getDisplayName(),
                name(request), SubordinateLife.time(request.getLong("Until") - now))
                .withStyle(ChatFormatting.AQUA));
        return new LifeRomance.Act(true, "accepted." + kind.key(), 1f, 0f, 3f, 1f, 1, "");
    }

    private static void finish(LivingEntity entity, LifeData data, long now) {
        data.custom().remove(REQUEST);
        // Both decline and completion start the cooldown. Resetting TICKS makes the next check
        // wait a full interval.
        data.custom().putLong(COOLDOWN, now + Math.max(0, cfg().cooldownTicks));
        data.custom().putInt(TICKS, 0);
    }

    // ---------------------------------------------------------------- full lifecycle

    private static void follow(LivingEntity entity, LifeData data, CompoundTag request, long now) {
        SubordinateLifeConfig.Requests cfg = cfg();
        long until = request.getLong("Until");
        boolean accepted = request.getBoolean("Ok");
        Kind kind = Kind.byId(request.getInt("Kind"));
        UUID ownerId = SubordinateLife.ownerId(entity);
        // With no owner the request is dropped silently, with no cooldown, penalty or message.
        if (ownerId == null) {
            data.custom().remove(REQUEST);
            return;
        }
        if (accepted && kind == Kind.HUNT) {
            HUNTERS.computeIfAbsent(ownerId, key -> new HashSet<>()).add(entity.getUUID());
        }
        // Completion checks come before the expiry check, so a request fulfilled on its last tick
        // still counts.
        if (accepted && kind == Kind.REST && now >= request.getLong("Rest")) {
            complete(entity, data, now);
            return;
        }
        if (accepted && kind == Kind.VISIT && arrived(entity, request.getString("Arg"))) {
            complete(entity, data, now);
            return;
        }
        // A request whose creation time lies in the future means game time went backwards. It is
        // expired like one past its deadline.
        if (now < request.getLong("Time") || now > until) {
            finish(entity, data, now);
            ServerPlayer owner = LifeConsequences.onlineOwner(entity);
            // An accepted request that runs out costs expireAffection and expireMood. A pending
            // one that is never answered costs the same as a decline, but with no emote.
            if (accepted) {
                SubordinateLife.modifyBond(entity, ownerId, (float) cfg.expireAffection, 0f,
                        "request:expired");
                SubordinateLife.modifyMood(entity, (float) cfg.expireMood, "request:expired");
                LifeConsequences.emote(entity, 3);
                if (owner != null) {
                    owner.sendSystemMessage(Component.translatable(
                            "trnightmare.sublife.request.expired", entity.getDisplayName())
                            .withStyle(ChatFormatting.YELLOW));
                }
            } else {
                SubordinateLife.modifyBond(entity, ownerId, (float) cfg.declineAffection, 0f,
                        "request:ignored");
                SubordinateLife.modifyMood(entity, (float) cfg.declineMood, "request:ignored");
                if (owner != null) {
                    owner.sendSystemMessage(Component.translatable(
                            "trnightmare.sublife.request.ignored", entity.getDisplayName())
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        }
    }

    /**
     * A visit counts once the leader is within visit range of its online owner and inside the
     * named place: on a labyrinth floor, or otherwise in an ocean biome.
     */
    private static boolean arrived(LivingEntity entity, String arg) {
        ServerPlayer owner = LifeConsequences.onlineOwner(entity);
        if (owner == null || owner.level() != entity.level()
                || owner.distanceToSqr(entity) > cfg().visitRange * cfg().visitRange
                || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        if (LABYRINTH.equals(arg)) {
            // A floor number above zero means inside the labyrinth. Any other arg is treated as
            // the ocean.
            return LabyrinthEvents.floorAt(level, entity.blockPosition()) > 0;
        }
        return level.getBiome(entity.blockPosition()).is(BiomeTags.IS_OCEAN);
    }

    private static void complete(LivingEntity entity, LifeData data, long now) {
        CompoundTag request = request(data);
        UUID ownerId = SubordinateLife.ownerId(entity);
        // A request already completed this tick is gone, so a second completion does nothing.
        if (request == null || ownerId == null) {
            return;
        }
        SubordinateLifeConfig.Requests cfg = cfg();
        // Kind and name are read from the tag held here, because finish removes it from the data.
        Kind kind = Kind.byId(request.getInt("Kind"));
        Component what = name(request);
        finish(entity, data, now);
        SubordinateLife.modifyBond(entity, ownerId, (float) cfg.completeAffection,
                (float) cfg.completeRespect, "request:done");
        SubordinateLife.modifyMood(entity, (float) cfg.completeMood, "request:done");
        SubordinateLife.addCondition(entity, Condition.CONTENT, (float) cfg.completeContent);
        LifeMemories.add(entity, data, LifeMemories.Kind.REQUEST,
                "trnightmare.sublife.memory.request." + kind.key(), true);
        LifeConsequences.emote(entity, 0);
        ServerPlayer owner = LifeConsequences.onlineOwner(entity);
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable(
                    "trnightmare.sublife.request.done." + kind.key(), entity.getDisplayName(), what)
                    .withStyle(ChatFormatting.GREEN));
        }
        SubordinateLife.fireConsequence(entity, data, "request:" + kind.key());
    }

    // ----------------------------------------------------------- external event hooks

    /**
     * A successful training talk fulfils a train request; a gift fulfils an item request when
     * the last gift recorded in the bond is the wished item.
     */
    static void afterTalk(ServerPlayer player, LivingEntity entity, LifeData data,
                          LifeTalk.Outcome outcome) {
        CompoundTag request = request(data);
        // Only accepted requests can be fulfilled by talk. Pending ones must be accepted first.
        if (request == null || !request.getBoolean("Ok")
                || !player.getUUID().equals(SubordinateLife.ownerId(entity))) {
            return;
        }
        Kind kind = Kind.byId(request.getInt("Kind"));
        long now = entity.level().getGameTime();
        if (kind == Kind.TRAIN && outcome.action() == TalkAction.TRAIN && outcome.success()) {
            complete(entity, data, now);
        } else if (kind == Kind.ITEM && outcome.action() == TalkAction.GIFT) {
            LifeData.Bond bond = data.bondIfPresent(player.getUUID());
            List<String> gifts = bond == null ? List.of() : bond.gifts();
            // The gift must already be recorded in the bond before this runs, since only the
            // newest gift is checked.
            if (!gifts.isEmpty() && gifts.get(gifts.size() - 1)
                    .equals(request.getString("Arg"))) {
                complete(entity, data, now);
            }
        }
    }

    // ------------------------------------------------------------------- inspector

    @Nullable
    static CompoundTag snapshot(LivingEntity entity, LifeData data) {
        CompoundTag request = request(data);
        if (request == null) {
            return null;
        }
        long now = entity.level().getGameTime();
        CompoundTag view = new CompoundTag();
        Kind kind = Kind.byId(request.getInt("Kind"));
        view.putString("Kind", kind.key());
        view.putString("Name", request.getString("Name"));
        view.putBoolean("Tr", request.getBoolean("Tr"));
        view.putBoolean("Accepted", request.getBoolean("Ok"));
        // An accepted rest shows time left to its rest deadline, not to Until. The value is
        // clamped at zero.
        long end = kind == Kind.REST && request.getBoolean("Ok")
                ? request.getLong("Rest") : request.getLong("Until");
        view.putLong("Remaining", Math.max(0L, end - now));
        return view;
    }

    // ----------------------------------------------------------------- hunt trophies

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || victim instanceof Player) {
            return;
        }
        // The causing entity is checked, so a player's projectile kill also counts.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Set<UUID> hunters = HUNTERS.get(player.getUUID());
        if (hunters == null || hunters.isEmpty()) {
            return;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        long now = victim.level().getGameTime();
        // Iterates a copy because entries are removed while looping. Stale entries, for requests
        // that ended or changed kind or owner, are dropped here lazily, on the owner's next kill.
        for (UUID id : List.copyOf(hunters)) {
            var hunter = LifeRomance.find(player.getServer(), id);
            LifeData data = hunter == null ? null : SubordinateLife.get(hunter);
            CompoundTag request = data == null ? null : request(data);
            if (request == null || !request.getBoolean("Ok")
                    || Kind.byId(request.getInt("Kind")) != Kind.HUNT
                    || !player.getUUID().equals(SubordinateLife.ownerId(hunter))) {
                // An unloaded leader cannot be found, so its entry stays until it can be checked
                // again.
                if (hunter == null && data == null) {
                    continue; // not found right now; keep it registered
                }
                hunters.remove(id);
                continue;
            }
            // Only a kill of the requested type completes the hunt. Other kills leave the leader
            // registered.
            if (type.toString().equals(request.getString("Arg"))) {
                hunters.remove(id);
                complete(hunter, data, now);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static map would otherwise outlive a stopped server in the same process.
        HUNTERS.clear();
    }
}
