/*
 * Keeps a capped list of memory entries for each subordinate inside LifeData's custom NBT, and
 * hands them to talk and display code. Entries are written through add, called from afterTalk when
 * the owner speaks and from the death handler when a Boss falls or a low-health subordinate is
 * rescued. Each entry stores a kind key, an argument, a translation flag, a weight and a game-time
 * stamp. A score that halves every configured half-life drives both eviction when the slots are
 * full and the weighted pick in recall. Beasts are skipped throughout, and readers receive fresh
 * view tags built by view.
 */
package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/** 记忆 —— 随从对与主公相关的重要经历的有限留存。
 *  记忆槽有上限，满槽时只有更有份量的经历才能挤掉最弱的旧记忆；对话时按情感基调零星浮想。 */
@EventBusSubscriber(modid = "trnightmare")
public final class LifeMemories {

    /**
     * NBT key of the memory list inside data.custom(); list() creates the list on first access.
     */
    private static final String LIST = "Memories";
    /**
     * afterTalk sets this before calling add, so the first meeting is tried only once even when
     * add then stores nothing (feature disabled, or the slots are full of stronger memories).
     */
    private static final String MET = "MetOwner";       // 记过初遇后置位，不重复

    /** 记忆种类。weight 是它能挤掉多弱的记忆（满槽时）；positive 决定能不能被温暖/阴云的浮想带起。 */
    public enum Kind {
        FIRST_MEETING(2.0f, true),      // 初遇
        SAVED(7.0f, true),              // 救命
        GIFT(3.0f, true),               // 喜欢的礼物
        SCOLDED(4.0f, false),           // 众目之下的训话
        WEDDING(10.0f, true),           // 婚礼
        CHILD(9.0f, true),              // 初为人父
        ADOPTED(8.0f, true),            // 认领义子/义女
        BOSS(6.0f, true),               // 陪主公打倒一只 Boss
        FRIEND_DIED(7.0f, false),       // 身边的人死了
        REQUEST(5.0f, true);            // 一次请求

        private final float weight;
        private final boolean positive;

        Kind(float weight, boolean positive) {
            this.weight = weight;
            this.positive = positive;
        }

        public float weight() { return weight; }
        public boolean positive() { return positive; }
        /**
         * Lowercase constant name, stored under "k"; byKey maps it back.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }

        @Nullable
        public static Kind byKey(String key) {
            // Returns null for an unknown key; recall skips such entries, while snapshot still
            // shows them and eviction still scores them.
            for (Kind kind : values()) {
                if (kind.key().equals(key)) return kind;
            }
            return null;
        }
    }

    /** 主公的举动里算"温暖"的——开浮想温暖线的闸：闲聊/玩笑/赞美/赠礼/训练/拥抱/调情/询问/亲吻/约会。 */
    private static final Set<TalkAction> WARM = EnumSet.of(
            TalkAction.CHAT, TalkAction.JOKE, TalkAction.PRAISE, TalkAction.GIFT, TalkAction.TRAIN,
            TalkAction.HUG, TalkAction.FLIRT, TalkAction.ASK, TalkAction.KISS, TalkAction.DATE);

    private LifeMemories() {}

    private static SubordinateLifeConfig.Memories cfg() {
        return SubordinateLife.config().memories;
    }

    /** 写一条记忆——野兽没有记忆，直接跳过。
     *  eventTag 为 true 时 arg 是翻译键；否则为专名。 */
    public static void add(LivingEntity entity, LifeData data, Kind kind, String arg, boolean eventTag) {
        // Uses the kind's default weight, e.g. SAVED is stored at 7.0.
        add(entity, data, kind, arg, eventTag, kind.weight());
    }

    /** 带显式 weight 的写入 —— 同种事件可按珍贵度分等。
     *  更高 weight 挤掉更弱记忆、浮想也优先冒出它；同种同 arg 已存在则就地刷新。 */
    public static void add(LivingEntity entity, LifeData data, Kind kind, String arg, boolean eventTag, float weight) {
        if (!cfg().enabled || data.beast()) return;
        long now = entity.level().getGameTime();
        ListTag list = list(data);
        // The same kind with the same arg only refreshes the entry: the timestamp is reset and the
        // larger weight kept. A GIFT stored at 5.0 and then repeated at 3.0 stays at 5.0 with a
        // new time; the "tr" flag is not updated.
        for (Tag tag : list) {
            CompoundTag entry = (CompoundTag) tag;
            if (entry.getString("k").equals(kind.key()) && entry.getString("a").equals(arg)) {
                entry.putLong("t", now);    // 同一份不再入册，只刷新时间和份量
                entry.putFloat("w", Math.max(entry.getFloat("w"), weight));
                return;
            }
        }
        CompoundTag fresh = new CompoundTag();
        fresh.putString("k", kind.key());
        fresh.putString("a", arg);
        fresh.putBoolean("tr", eventTag);
        fresh.putFloat("w", weight);
        fresh.putLong("t", now);
        // Clamped to at least 1, so a zero or negative setting still allows one slot.
        int max = Math.max(1, cfg().maxMemories);
        // A loop rather than a single check, so a list already longer than a lowered limit sheds
        // several weak entries, as long as each is beaten by the new weight.
        while (list.size() >= max) {
            int weakest = -1;
            float worst = Float.MAX_VALUE;
            for (int i = 0; i < list.size(); i++) {
                // Decayed scores are compared with the new entry's raw weight, because its age is
                // zero. Example: a GIFT of 3.0 aged one half-life scores 1.5, so a FIRST_MEETING
                // at 2.0 replaces it.
                float score = score(list.getCompound(i), now);
                if (score < worst) {
                    worst = score;
                    weakest = i;
                }
            }
            // 槽满且新记忆不比最弱现有更深——忽略
            if (weakest < 0 || worst > weight) return;
            list.remove(weakest);
        }
        list.add(fresh);
    }

    /**
     * Returns the tag stored in custom, so additions and removals go straight into the data.
     */
    private static ListTag list(LifeData data) {
        CompoundTag custom = data.custom();
        if (!custom.contains(LIST, Tag.TAG_LIST)) custom.put(LIST, new ListTag());
        return custom.getList(LIST, Tag.TAG_COMPOUND);
    }

    /** 沉淀得分：权重按半衰期衰减——越老越淡。 */
    private static float score(CompoundTag entry, long now) {
        // A stamp ahead of the current time counts as age 0, so the score never exceeds the
        // weight; the half-life is clamped to 1 tick to avoid dividing by zero. Example: weight 10
        // aged two half-lives scores 2.5.
        long age = Math.max(0, now - entry.getLong("t"));
        return entry.getFloat("w") * (float) Math.pow(0.5, (double) age / Math.max(1, cfg().halfLifeTicks));
    }

    // ==================== 沉淀 ====================

    /** 主公开口后的记忆沉淀：初遇 / 喜欢的礼物 / 众目之下的训话。 */
    static void afterTalk(ServerPlayer player, LivingEntity entity, LifeData data, LifeTalk.Outcome outcome, int witnesses) {
        // Only talks by the entity's owner leave memories.
        if (data.beast() || !player.getUUID().equals(SubordinateLife.ownerId(entity))) return;
        CompoundTag custom = data.custom();
        if (!custom.getBoolean(MET)) {
            // 初遇：arg 存主公名字
            custom.putBoolean(MET, true);
            add(entity, data, Kind.FIRST_MEETING, player.getName().getString(), false);
        }
        // Treats the newest entry of the bond's gift list as the item just given. LOVED stores
        // weight 5.0 and LIKED 3.0, with the item's description id as a translation key; an empty
        // list or an unparsable id records nothing.
        if (outcome.action() == TalkAction.GIFT && outcome.tier() != null
                && (outcome.tier() == LifeGifts.Tier.LOVED || outcome.tier() == LifeGifts.Tier.LIKED)) {
            // 珍贵度分等：深爱 +2 / 喜爱 +0
            List<String> gifts = Optional.ofNullable(data.bondIfPresent(player.getUUID()))
                    .map(LifeData.Bond::gifts).orElse(List.of());
            ResourceLocation id = gifts.isEmpty() ? null : ResourceLocation.tryParse(gifts.get(gifts.size() - 1));
            if (id != null) {
                String key = BuiltInRegistries.ITEM.get(id).getDescriptionId();
                float weight = Kind.GIFT.weight() + (outcome.tier() == LifeGifts.Tier.LOVED ? 2.0f : 0.0f);
                add(entity, data, Kind.GIFT, key, true, weight);    // 礼物名走翻译键
            }
        }
        // Needs at least one witness, and STOIC subordinates never keep it.
        if (outcome.action() == TalkAction.SCOLD && witnesses > 0 && data.personality() != Personality.STOIC) {
            add(entity, data, Kind.SCOLDED, player.getName().getString(), false);
        }
    }

    // ==================== 浮想 ====================

    /** 主公的举动与记忆的情感基调共振时，概率冒出一条代表性记忆。
     *  温暖线：成功的温暖系举动；阴云线：scold 或掷骰失败的举动。
     *  只出正面记忆给温暖、负面给阴云；无匹配或未命中返回 null。 */
    @Nullable
    static CompoundTag recall(LivingEntity entity, LifeData data, LifeTalk.Outcome outcome) {
        if (!cfg().enabled || data.beast()) return null;
        // Rolled before any work; with lineChance 0.25, about three calls in four return null
        // here.
        if (entity.getRandom().nextDouble() >= cfg().lineChance) return null;
        // warm needs success and cold covers SCOLD (not in WARM) or a failure, so at most one is
        // true; the pool then takes positive kinds for warm and negative kinds for cold.
        boolean warm = outcome.success() && WARM.contains(outcome.action());
        boolean cold = outcome.action() == TalkAction.SCOLD
                || (!outcome.success() && outcome.action().rolled());
        if (!warm && !cold) return null;
        long now = entity.level().getGameTime();
        List<CompoundTag> pool = new ArrayList<>();
        float total = 0;
        for (Tag tag : list(data)) {
            CompoundTag entry = (CompoundTag) tag;
            Kind kind = Kind.byKey(entry.getString("k"));
            if (kind != null && kind.positive() == warm) {
                pool.add(entry);
                total += score(entry, now);
            }
        }
        if (pool.isEmpty() || total <= 0) return null;
        // Roulette pick by score. With scores 4 and 1 the total is 5; a pick of 3.2 minus 4 drops
        // to 0 or below, so the first entry wins.
        float pick = entity.getRandom().nextFloat() * total;
        for (CompoundTag entry : pool) {
            pick -= score(entry, now);
            if (pick <= 0) return view(entry, now);
        }
        // Reached only when float rounding leaves pick slightly above zero after the last entry.
        return view(pool.get(pool.size() - 1), now);
    }

    /** 记忆的展示视图。 */
    private static CompoundTag view(CompoundTag entry, long now) {
        // Copies the entry into a new tag with display keys, so callers cannot change the stored
        // memory; Age is never negative.
        CompoundTag out = new CompoundTag();
        out.putString("Kind", entry.getString("k"));
        out.putString("Arg", entry.getString("a"));
        out.putBoolean("Tr", entry.getBoolean("tr"));
        out.putLong("Age", Math.max(0, now - entry.getLong("t")));  // 游戏刻
        return out;
    }

    // ==================== 展示 ====================

    /** 全部记忆的展示视图，按存储顺序。 */
    static ListTag snapshot(LivingEntity entity, LifeData data) {
        // Beasts get an empty list.
        ListTag out = new ListTag();
        if (data.beast()) return out;
        long now = entity.level().getGameTime();
        for (Tag tag : list(data)) out.add(view((CompoundTag) tag, now));
        return out;
    }

    // ==================== 死亡 ====================

    /** 有主的一方击杀生物时，附近同主随从记下：击败 Boss 记 BOSS；
     *  主公亲手击杀正在攻击低血量随从的生物时，该随从记 SAVED。 */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Runs server-side only; dying players are ignored.
        if (victim.level().isClientSide() || victim instanceof Player) return;
        if (!SubordinateLife.config().enabled || !cfg().enabled) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity killer)) return;
        // 击杀者是玩家则取其本人，否则取击杀者的主人
        UUID owner = killer instanceof ServerPlayer p ? p.getUUID() : SubordinateLife.ownerId(killer);
        // No owner, or a victim of the same owner: nothing is recorded.
        if (owner == null || owner.equals(SubordinateLife.ownerId(victim))) return;
        boolean boss = victim.getType().is(Tags.EntityTypes.BOSSES);
        // Bosses use the configured range; other kills use a fixed 16 blocks, which only matters
        // for SAVED.
        double range = boss ? cfg().bossRange : 16.0;
        String victimKey = victim.getType().getDescriptionId();     // 存翻译键
        // Allies are living, non-player entities with the same owner inside the inflated box
        // around the victim.
        for (LivingEntity ally : victim.level().getEntitiesOfClass(LivingEntity.class,
                victim.getBoundingBox().inflate(range),
                entity -> entity != victim && entity.isAlive() && !(entity instanceof Player)
                        && owner.equals(SubordinateLife.ownerId(entity)))) {
            LifeData alive = SubordinateLife.get(ally);
            if (alive == null || alive.beast()) continue;
            if (boss) add(ally, alive, Kind.BOSS, victimKey, true);
            // 主公亲手击杀了正在伤害低血量随从的生物
            if (killer instanceof ServerPlayer
                    && ally.getLastHurtByMob() == victim
                    && ally.getHealth() <= ally.getMaxHealth() * cfg().savedHealthShare) {
                add(ally, alive, Kind.SAVED, victimKey, true);
                LifeConsequences.emote(ally, 0);
            }
        }
    }
}
