package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The desires of each personality {@link Ego}. Satisfying a desire grants social points, limited by three gates:
 * the per-desire cooldown, the per-desire daily cap and the overall daily cap
 * ({@code EgoData.CONFIG.dailyDesireSocialCap}). {@link #BOND} is shared by every ego.
 *
 * <p>State lives in the ego's own tag under {@code trnightmare_desires}: the current in-game day, the day's total,
 * and per desire the points gained today and when it was last satisfied.
 */
public final class EgoDesires {

    /** The tag key holding the ego's desire state. */
    public static final String TAG_DESIRES = "trnightmare_desires";

    /**
     * The root compound also holds one child compound per desire id. A desire with the id "day" or
     * "total" would collide with these keys.
     */
    private static final String KEY_DAY = "day";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_LAST = "last";
    private static final String KEY_GOT = "got";

    /** One full in-game day. */
    public static final long DAY_TICKS = 24_000L;

    /**
     * One small thing an ego wants. {@code social} is the points a single satisfaction is worth (before the
     * multiplier); {@code cooldownTicks} is the gap between two grants on the same desire (0 = no cooldown);
     * {@code dailyCap} is the most points this desire can give in a single in-game day.
     */
    public record Desire(String id, int social, int cooldownTicks, int dailyCap) {

        /** The lang key for this desire's description (always {@code trnightmare.ego.desire.<id>}). */
        public Component describe() {
            // Every desire needs a matching lang entry, or the raw key is shown.
            return Component.translatable("trnightmare.ego.desire." + id);
        }
    }

    // ---- the desire shared by every ego ---------------------------------------------------------------------

    public static final Desire BOND = new Desire("bond", 1, 1_200, 6);

    /**
     * Its 12,000-tick cooldown would allow two grants a day. At multiplier 1, however, one grant
     * of 3 already fills the cap of 3.
     */
    public static final Desire REST = new Desire("rest", 3, 12_000, 3);

    /**
     * With no cooldown, only the cap limits it: three grants of 2 reach 6.
     */
    public static final Desire WANDER = new Desire("wander", 2, 0, 6);

    // ---- personality desires ----------------------------------------------------------------------------------

    public static final Desire BLOODLUST = new Desire("bloodlust", 1, 200, 8);
    public static final Desire BRUTAL_BLOW = new Desire("brutal_blow", 2, 600, 6);
    public static final Desire ON_THE_EDGE = new Desire("on_the_edge", 3, 2_400, 6);

    public static final Desire DEVOTION = new Desire("devotion", 1, 1_200, 6);
    public static final Desire SWEETS = new Desire("sweets", 2, 600, 6);
    public static final Desire PURGE_UNDEAD = new Desire("purge_undead", 1, 200, 8);
    public static final Desire PRAYER = new Desire("prayer", 3, 12_000, 3);

    public static final Desire OFFERING = new Desire("offering", 1, 600, 8);
    /**
     * One grant of 4 fills the cap of 4, so the missing cooldown still means once a day at
     * multiplier 1.
     */
    public static final Desire ENDURANCE = new Desire("endurance", 4, 0, 4);
    public static final Desire STILLNESS = new Desire("stillness", 1, 1_200, 6);
    public static final Desire GROWTH = new Desire("growth", 1, 200, 6);
    public static final Desire FROST = new Desire("frost", 1, 200, 8);

    public static final Desire SMITE = new Desire("smite", 1, 200, 8);
    public static final Desire GUARDIAN = new Desire("guardian", 2, 200, 8);
    public static final Desire CHAMPION = new Desire("champion", 3, 600, 9);
    public static final Desire PURGE_MAJIN = new Desire("purge_majin", 2, 600, 6);

    public static final Desire FLOWERS = new Desire("flowers", 1, 1_200, 6);
    public static final Desire TRADE = new Desire("trade", 1, 0, 8);
    public static final Desire TREATS = new Desire("treats", 1, 600, 4);

    public static final Desire BONDS = new Desire("bonds", 3, 0, 9);
    public static final Desire DEFIANCE = new Desire("defiance", 3, 2_400, 6);
    public static final Desire VANQUISH_DAEMON = new Desire("vanquish_daemon", 2, 600, 6);

    public static final Desire MASTERY = new Desire("mastery", 4, 0, 20);
    public static final Desire LEARNING = new Desire("learning", 2, 0, 10);
    public static final Desire STUDY = new Desire("study", 1, 1_200, 8);

    public static final Desire MEMORIES = new Desire("memories", 3, 0, 12);
    public static final Desire CREATION = new Desire("creation", 5, 0, 10);

    public static final Desire ORDER = new Desire("order", 3, 0, 12);
    public static final Desire JUDGEMENT = new Desire("judgement", 2, 200, 8);

    public static final Desire SUPERIOR_FOE = new Desire("superior_foe", 5, 0, 15);
    public static final Desire APPROPRIATION = new Desire("appropriation", 4, 0, 16);

    public static final Desire RAMPAGE = new Desire("rampage", 2, 200, 12);
    public static final Desire VENGEANCE = new Desire("vengeance", 2, 200, 10);
    public static final Desire BATTLEWILL = new Desire("battlewill", 5, 0, 10);

    public static final Desire SLUMBER = new Desire("slumber", 5, 12_000, 5);
    public static final Desire IDLE = new Desire("idle", 1, 6_000, 3);

    public static final Desire FEAST = new Desire("feast", 2, 0, 15);
    public static final Desire VARIETY = new Desire("variety", 2, 0, 8);

    /**
     * Two grants of 10 fill the cap of 20, unless the overall daily cap runs out first.
     */
    public static final Desire ACQUISITION = new Desire("acquisition", 10, 0, 20);
    public static final Desire HOARD = new Desire("hoard", 1, 1_200, 6);
    public static final Desire BARGAIN = new Desire("bargain", 1, 0, 6);

    public static final Desire COVET = new Desire("covet", 5, 0, 15);
    public static final Desire SIPHON = new Desire("siphon", 2, 200, 8);

    public static final Desire PASSION = new Desire("passion", 3, 0, 9);
    public static final Desire CHARM = new Desire("charm", 1, 1_200, 6);

    /** Each personality's own desires, keyed by the ego's registry path; an ego absent from this map wants only {@link #BOND}. */
    private static final Map<String, List<Desire>> BY_PERSONALITY = new LinkedHashMap<>();

    static {
        // Keys are registry paths only, without the namespace. An ego from any namespace with a
        // matching path gets these desires.
        BY_PERSONALITY.put("empty", List.of(REST, WANDER));
        BY_PERSONALITY.put("neutral", List.of(REST, WANDER));
        BY_PERSONALITY.put("sadistic", List.of(BLOODLUST, BRUTAL_BLOW, ON_THE_EDGE));
        BY_PERSONALITY.put("endearing", List.of(DEVOTION, SWEETS, REST));
        BY_PERSONALITY.put("nun", List.of(PURGE_UNDEAD, PRAYER, OFFERING));
        BY_PERSONALITY.put("patient", List.of(ENDURANCE, STILLNESS, GROWTH, FROST));
        BY_PERSONALITY.put("paladin", List.of(SMITE, GUARDIAN, CHAMPION, PURGE_MAJIN));
        BY_PERSONALITY.put("joyful", List.of(FLOWERS, TRADE, TREATS));
        BY_PERSONALITY.put("hopeful", List.of(BONDS, DEFIANCE, VANQUISH_DAEMON));
        BY_PERSONALITY.put("wisdom", List.of(MASTERY, LEARNING, STUDY));
        BY_PERSONALITY.put("amnesiac", List.of(MEMORIES, CREATION));
        BY_PERSONALITY.put("justice", List.of(ORDER, JUDGEMENT));
        BY_PERSONALITY.put("pride", List.of(SUPERIOR_FOE, APPROPRIATION));
        BY_PERSONALITY.put("wrath", List.of(RAMPAGE, VENGEANCE, BATTLEWILL));
        BY_PERSONALITY.put("sloth", List.of(SLUMBER, IDLE, REST));
        BY_PERSONALITY.put("gluttony", List.of(FEAST, VARIETY));
        BY_PERSONALITY.put("greed", List.of(ACQUISITION, HOARD, BARGAIN));
        BY_PERSONALITY.put("envy", List.of(COVET, SIPHON));
        BY_PERSONALITY.put("lust", List.of(PASSION, CHARM));
        // Wants only BOND, the same as an ego that is not listed.
        BY_PERSONALITY.put("secretive", List.of());
    }

    private EgoDesires() {
    }

    // ---- the table ----------------------------------------------------------------------------------------

    /** The desires {@code ego} grows from: its personality's own, followed by {@link #BOND}. */
    public static List<Desire> desiresOf(Ego ego) {
        // A null ego, or one with no registry name, gets only BOND.
        ResourceLocation id = ego == null ? null : ego.getRegistryName();
        // The list is copied because List.of results are immutable, and adding BOND to one would
        // throw.
        List<Desire> out = new ArrayList<>(id == null ? List.of() : BY_PERSONALITY.getOrDefault(id.getPath(), List.of()));
        out.add(BOND);
        return out;
    }

    // ---- satisfaction --------------------------------------------------------------------------------------

    /** Convenience form: awards the desire's own value times the multiplier. */
    public static boolean satisfy(EgoInstance ego, LivingEntity user, Desire desire) {
        return satisfy(ego, user, desire, desire.social());
    }

    /**
     * Feeds an ego one desire, through the three gates: the per-desire cooldown, the per-desire daily cap, and the
     * overall daily cap. Awards {@code round(amount * multiplier)} as far as those caps allow -- a partial grant
     * returns true; a refused one returns false and records nothing.
     *
     * @param amount the unscaled value
     * @return whether social points were actually granted
     */
    public static boolean satisfy(EgoInstance ego, LivingEntity user, Desire desire, int amount) {
        // Counters change only on the server. A zero or negative amount is refused.
        if (ego == null || user == null || desire == null || amount <= 0 || user.level().isClientSide()) {
            return false;
        }
        long now = user.level().getGameTime();
        // Uses total game time, so the day rolls over every 24,000 ticks regardless of the world's
        // time of day.
        long today = now / DAY_TICKS;

        // Nothing is written until a grant passes. A refused call leaves the stored tag exactly as
        // it was.
        CompoundTag root = ego.getOrCreateTag().getCompound(TAG_DESIRES);
        // A missing day reads as 0, so on day 0 an absent root already counts as current.
        if (root.getLong(KEY_DAY) != today) {
            root = new CompoundTag(); // new in-game day -- every counter resets
            root.putLong(KEY_DAY, today);
        }
        CompoundTag entry = root.getCompound(desire.id());

        // gate 1: the cooldown on this desire.
        if (desire.cooldownTicks() > 0 && entry.contains(KEY_LAST) && now < entry.getLong(KEY_LAST) + desire.cooldownTicks()) {
            return false;
        }

        // A negative multiplier is clamped to 0, which makes the grant 0 and refuses it. Amount 3
        // at multiplier 1.5 gives 4.5, which rounds to 5.
        int scaled = (int) Math.round(amount * Math.max(0.0, EgoData.CONFIG.desireSocialMultiplier));
        // The grant is the smallest of the three limits. With scaled 5, the desire at 4 of 6 and
        // the day at 2 of 10, the grant is 2.
        int grant = Math.min(scaled, Math.min(
                desire.dailyCap() - entry.getInt(KEY_GOT),                 // gate 2: per-desire daily cap
                EgoData.CONFIG.dailyDesireSocialCap - root.getInt(KEY_TOTAL))); // gate 3: the overall daily cap
        // This also catches negative remainders, which appear when a cap in the config is lowered
        // below what was already gained today.
        if (grant <= 0) {
            return false; // nothing left to give today -- and nothing recorded
        }

        // Only actual grants restart the cooldown. Refused attempts do not.
        entry.putLong(KEY_LAST, now);
        entry.putInt(KEY_GOT, entry.getInt(KEY_GOT) + grant);
        root.put(desire.id(), entry);
        root.putInt(KEY_TOTAL, root.getInt(KEY_TOTAL) + grant);
        // Storing the root back is required because it may be a fresh compound, either new or from
        // the day reset, that is not yet attached.
        ego.getOrCreateTag().put(TAG_DESIRES, root);

        ego.increaseSocialPoints(grant);
        ego.markDirty();

        // The true flag shows the message above the hotbar instead of in chat.
        if (EgoData.CONFIG.announceDesires && user instanceof Player player && !Ego.isEgoMuted(player)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.ego.desire.satisfied", ego.getDisplayName(), desire.describe(), grant)
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    true);
        }
        return true;
    }

    // ---- introspection -------------------------------------------------------------------------------------

    /** Points {@code desire} has given {@code ego} in the current in-game day. */
    public static int gainedToday(EgoInstance ego, LivingEntity user, Desire desire) {
        CompoundTag root = today(ego, user);
        return root == null ? 0 : root.getCompound(desire.id()).getInt(KEY_GOT);
    }

    /** Points all of {@code ego}'s desires together have given it in the current in-game day. */
    public static int totalToday(EgoInstance ego, LivingEntity user) {
        CompoundTag root = today(ego, user);
        return root == null ? 0 : root.getInt(KEY_TOTAL);
    }

    /** Game-ticks until {@code desire} can give {@code ego} points again; {@code 0} = it can right now. */
    public static long cooldownLeft(EgoInstance ego, LivingEntity user, Desire desire) {
        CompoundTag root = today(ego, user);
        if (root == null || desire.cooldownTicks() <= 0) {
            return 0L;
        }
        CompoundTag entry = root.getCompound(desire.id());
        if (!entry.contains(KEY_LAST)) {
            return 0L;
        }
        // For example, last 1,000 plus cooldown 600 minus now 1,300 leaves 300.
        return Math.max(0L, entry.getLong(KEY_LAST) + desire.cooldownTicks() - user.level().getGameTime());
    }

    /** The desire state for the current in-game day -- null when there is none or it belongs to an earlier day. */
    private static CompoundTag today(EgoInstance ego, LivingEntity user) {
        // Uses getTag instead of getOrCreateTag, so reading never creates state.
        if (ego == null || user == null || ego.getTag() == null) {
            return null;
        }
        CompoundTag root = ego.getTag().getCompound(TAG_DESIRES);
        // State from an earlier day reads as null, and callers then report 0. This matches the
        // reset that satisfy would perform.
        return root.getLong(KEY_DAY) == user.level().getGameTime() / DAY_TICKS ? root : null;
    }

}
