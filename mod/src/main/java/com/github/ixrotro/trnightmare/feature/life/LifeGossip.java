package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Rumours. Subordinates of the same owner who are near something socially charged form a memory of it
 * ({@link #seed}). When a pair later talk, one may tell the other a rumour it knows ({@link #share}): the
 * chance is scaled by the storyteller's talkativeness and the pair's compatibility, rumours that have
 * already travelled {@code maxHops} times are not passed on, and each retelling may twist the rumour.
 * The listener's reaction depends on the rumour's kind, whether it concerns the listener itself, who
 * the listener values and its personality ({@link #hear}).
 *
 * <p>Rumours are stored on the subordinate's custom tag and expire after
 * {@link SubordinateLifeConfig.Gossip#lifetimeTicks}. Up to {@link SubordinateLifeConfig.Gossip#maxRumours}
 * are retained per subordinate; duplicates (same id, or same kind/subject/other) are dropped.
 */
public final class LifeGossip {

    /** Rumour kinds. Listener reactions are defined in {@link #hear}. */
    public enum Kind {
        /**
         * Stored rumours hold the lowercase constant name under "k", and TELL line keys are built
         * from it, so renaming a constant orphans saved rumours and their lines.
         */
        CHEAT, GIFT, SCOLD, DEATH, WEDDING, DESERT, FAVOURITE, BIRTH;
        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }
        /**
         * Unknown keys give null, and hear then ignores the rumour.
         */
        @Nullable public static Kind byKey(String k) {
            for (Kind c : values()) if (c.key().equals(k)) return c;
            return null;
        }
    }

    private static final String LIST = "Gossip";
    /** Scratch for the rumour picked by {@link #tell}, read by {@link #putTold}. */
    private static final String TOLD = "GossipTold";

    private LifeGossip() {}

    private static SubordinateLifeConfig.Gossip cfg() {
        return SubordinateLife.config().gossip;
    }

    // ── Seeding ────────────────────────────────────────────────────────────────────────────────

    /**
     * Form a rumour among the subordinates of {@code owner} near {@code origin}. Only operative when the
     * feature and gossip are enabled and an owner exists.
     *
     * @param subject the thing rumoured about (passed to lines as an argument)
     * @param aUuid   the one the rumour concerns, for per-listener tailoring (null = generic)
     * @param other   the secondary argument or {@code ""}
     * @param otherTr whether {@code other} is a translation key
     * @return the number of witnessing subordinates other than {@code origin} who formed a memory
     */
    public static int seed(LivingEntity origin, @Nullable UUID owner, Kind kind, String subject,
                           @Nullable UUID aUuid, String other, boolean otherTr, boolean ownerInvolved) {
        if (!SubordinateLife.config().enabled || !cfg().enabled || owner == null) return 0;

        // Tag layout: k kind, s subject, o other, ot other is a translation key, ow owner
        // involved, a optional subject UUID, id duplicate check, h hops, tw twisted, t game time
        // of the last telling.
        CompoundTag rumour = new CompoundTag();
        rumour.putString("k", kind.key());
        rumour.putString("s", subject);
        rumour.putString("o", other);
        rumour.putBoolean("ot", otherTr);
        rumour.putBoolean("ow", ownerInvolved);
        if (aUuid != null) rumour.putUUID("a", aUuid);
        // The id is a random int, so two distinct rumours that draw the same id count as
        // duplicates and the later one is dropped.
        rumour.putInt("id", origin.getRandom().nextInt());
        rumour.putInt("h", 0);
        rumour.putBoolean("tw", false);
        long now = origin.level().getGameTime();
        rumour.putLong("t", now);

        int witnesses = 0;
        // Unlike witnesses(), this does not exclude origin, so the origin also remembers the
        // rumour. The count below skips it.
        List<LivingEntity> near = origin.level().getEntitiesOfClass(LivingEntity.class,
                origin.getBoundingBox().inflate(cfg().witnessRange),
                l -> l.isAlive() && !(l instanceof Player) && owner.equals(SubordinateLife.ownerId(l)));
        for (LivingEntity ent : near) {
            LifeData d = SubordinateLife.get(ent);
            if (d == null || d.beast()) continue;
            // Each holder gets its own copy so edits to one list never touch another. A rumour the
            // holder already knows is neither stored nor counted.
            if (store(d, rumour.copy(), now) && ent != origin) witnesses++;
        }
        return witnesses;
    }

    /** Number of nearby non-beast subordinates of the same owner that would witness something (read-only). */
    static int witnesses(LivingEntity origin) {
        UUID owner = SubordinateLife.ownerId(origin);
        if (owner == null) return 0;
        int n = 0;
        // Excludes origin, matching what seed counts apart from the duplicates seed rejects.
        for (LivingEntity ent : origin.level().getEntitiesOfClass(LivingEntity.class,
                origin.getBoundingBox().inflate(cfg().witnessRange),
                l -> l != origin && l.isAlive() && !(l instanceof Player) && owner.equals(SubordinateLife.ownerId(l)))) {
            LifeData d = SubordinateLife.get(ent);
            if (d != null && !d.beast()) n++;
        }
        return n;
    }

    // ── Storage ────────────────────────────────────────────────────────────────────────────────

    /** Add a rumour at the front, trimming to {@code maxRumours}; false if a duplicate (same id or same triple) was already known. */
    private static boolean store(LifeData data, CompoundTag rumour, long now) {
        ListTag list = list(data);
        for (Tag tag : list) {
            CompoundTag e = (CompoundTag) tag;
            // Entries are assumed to be compounds, which is how list() reads them.
            if (e.getInt("id") == rumour.getInt("id") || same(e, rumour)) return false;
        }
        // Newest first: tell() relies on index 0 being the newest, and trimming from the tail
        // drops the oldest.
        list.add(0, rumour);
        // Floored at 1 so a zero or negative setting still keeps the rumour just added.
        int max = Math.max(1, cfg().maxRumours);
        while (list.size() > max) list.remove(list.size() - 1);
        return true;
    }

    /**
     * Ignores the subject UUID, hops and twist, so the same event reaching a subordinate by two
     * paths is kept once.
     */
    private static boolean same(CompoundTag a, CompoundTag b) {
        return a.getString("k").equals(b.getString("k")) && a.getString("s").equals(b.getString("s"))
                && a.getString("o").equals(b.getString("o"));
    }

    private static ListTag list(LifeData data) {
        CompoundTag custom = data.custom();
        // Once created, the returned list is the one held in the custom tag, so adds and removals
        // persist.
        if (!custom.contains(LIST, Tag.TAG_LIST)) custom.put(LIST, new ListTag());
        return custom.getList(LIST, Tag.TAG_COMPOUND);
    }

    private static void prune(LifeData data, long now) {
        ListTag list = list(data);
        // Lifetime is floored at 20 ticks. Entries stamped after now (game time moved back) are
        // dropped too. Walking backwards keeps indices valid while removing.
        int life = Math.max(20, cfg().lifetimeTicks);
        for (int i = list.size() - 1; i >= 0; i--) {
            long t = list.getCompound(i).getLong("t");
            if (now < t || now - t > life) list.remove(i);
        }
    }

    // ── Sharing ────────────────────────────────────────────────────────────────────────────────

    private static float talkative(LifeData data) {
        // Factors multiply: SOCIAL and CHEERFUL give 1.6 × 1.25 = 2.0. LONER and SHY give 0.4 ×
        // 0.6 = 0.24. SOCIAL with LONER gives 0.64.
        float m = 1.0f;
        if (data.has(LifeTrait.SOCIAL)) m *= 1.6f;
        if (data.has(LifeTrait.LONER)) m *= 0.4f;
        m *= switch (data.personality()) {
            case CHEERFUL, FLIRTATIOUS -> 1.25f;
            case SCHEMING -> 1.2f;
            case SHY, STOIC -> 0.6f;
            default -> 1.0f;
        };
        return m;
    }

    /**
     * Possibly tell {@code listener} a rumour {@code speaker} knows. No-op when gossip is off, the
     * listener is a beast, the speaker knows nothing spreadable, or the roll fails. The listener's
     * reactions are applied via {@link #hear}.
     */
    static void share(LivingEntity speaker, LifeData sData, LivingEntity listener, LifeData lData,
                      float compat, long now) {
        SubordinateLifeConfig.Gossip cfg = cfg();
        if (!cfg.enabled || lData.beast()) return;
        // Pruned before the empty check so expired rumours are never passed on.
        prune(sData, now);
        ListTag list = list(sData);
        if (list.isEmpty()) return;

        // Example: shareChance 0.25 with talkativeness 2.0 gives 0.5, or 0.25 when compatibility
        // is negative. A chance of 1 or more always passes.
        double chance = cfg.shareChance * talkative(sData) * (compat < 0 ? 0.5 : 1.0);
        if (speaker.getRandom().nextDouble() >= chance) return;

        ListTag lk = list(lData);
        // Walks newest first and tells at most one rumour per call.
        for (Tag tag : list) {
            CompoundTag r = (CompoundTag) tag;
            // Witnesses hold h 0. With maxHops 2, copies at h 1 and h 2 exist, and an h 2 copy
            // goes no further.
            if (r.getInt("h") >= cfg.maxHops) continue;                             // they don't tell what's too far removed
            boolean known = false;
            for (Tag lt : lk) {
                CompoundTag le = (CompoundTag) lt;
                // Same duplicate rule as store, so a rumour the listener already knows is skipped
                // in favour of the next one.
                if (le.getInt("id") == r.getInt("id") || same(le, r)) { known = true; break; }
            }
            if (known) continue;
            CompoundTag copy = r.copy();
            copy.putInt("h", r.getInt("h") + 1);
            double hopsLater = sData.personality() == Personality.SCHEMING ? cfg.twistScheming : cfg.twistChance;
            // A twist is never undone: once set, it travels with every later copy.
            if (!copy.getBoolean("tw") && speaker.getRandom().nextDouble() < hopsLater) copy.putBoolean("tw", true);
            // Restamped so the listener's copy gets the full lifetime from when it was heard.
            copy.putLong("t", now);
            store(lData, copy, now);
            hear(listener, lData, copy);
            return;
        }
    }

    // ── Hearing a rumour ───────────────────────────────────────────────────────────────────────

    /** True if this listener is the sort to be jealous (clingy, romantic, or in a romance with the owner). */
    private static boolean jealousProne(LifeData data, @Nullable LifeData.Bond toOwner) {
        return data.has(LifeTrait.CLINGY) || data.has(LifeTrait.ROMANTIC)
                || (toOwner != null && toOwner.romance() != RomanceStage.NONE);
    }

    /** True if the listener values the rumour's subject (partner / parent / child / firm bond). */
    private static boolean friend(LifeData data, @Nullable UUID aUuid) {
        if (aUuid == null) return false;
        if (aUuid.equals(data.partner()) || data.parents().contains(aUuid) || data.children().contains(aUuid)) return true;
        LifeData.Bond b = data.bondIfPresent(aUuid);
        return b != null && b.affection() >= SubordinateLife.config().bonds.friendAffection;
    }

    private static void hear(LivingEntity listener, LifeData lData, CompoundTag rumour) {
        SubordinateLifeConfig.Gossip cfg = cfg();
        Kind kind = Kind.byKey(rumour.getString("k"));
        UUID owner = SubordinateLife.ownerId(listener);
        if (kind == null || owner == null) return;

        boolean tw = rumour.getBoolean("tw");
        // The first retelling (h 1) has full strength. With hopFalloff 0.5, h 1 gives 1.0 and h 3
        // gives 0.25. The clamp makes h 0 give 1 as well.
        float fall = (float) Math.pow(cfg.hopFalloff, Math.max(0, rumour.getInt("h") - 1));
        UUID aUuid = rumour.hasUUID("a") ? rumour.getUUID("a") : null;
        // A rumour without an "a" UUID is never about the listener.
        boolean self = listener.getUUID().equals(aUuid);
        LifeData.Bond toOwner = lData.bondIfPresent(owner);
        Personality p = lData.personality();

        switch (kind) {
            case CHEAT -> {
                if (self) {
                    // The rumour concerns the listener itself: jealousy.
                    SubordinateLifeConfig.Romance ro = SubordinateLife.config().romance;
                    SubordinateLife.modifyBond(listener, owner, (float) ro.cheatAffection * 0.5f, 0f, "gossip:cheat");
                    // The owner is told only when the condition was newly added. A twist raises
                    // the severity by a quarter.
                    if (SubordinateLife.addCondition(listener, Condition.JEALOUS, (float) ro.cheatGossipSeverity * (tw ? 1.25f : 1f))) {
                        LifeConsequences.emote(listener, 2);
                        ServerPlayer op = LifeConsequences.onlineOwner(listener);
                        if (op != null)
                            op.sendSystemMessage(Component.translatable("trnightmare.sublife.msg.cheat_heard",
                                    listener.getDisplayName(), rumour.getString("s")).withStyle(ChatFormatting.RED));
                    }
                } else {
                    // LOYAL halves and ROMANTIC multiplies by 1.5, so a loyal romantic gets 0.75×,
                    // and a twist doubles that.
                    float d = (float) cfg.cheatAffection * fall * (tw ? 2.0f : 1.0f);
                    if (p == Personality.LOYAL) d *= 0.5f;                          // loyal doubt the rumour
                    if (lData.has(LifeTrait.ROMANTIC)) d *= 1.5f;
                    SubordinateLife.modifyBond(listener, owner, d, 0f, "gossip:cheat");
                }
            }
            case GIFT -> {
                if (self) break;                                                    // a gift to YOU isn't gossip to you
                // A twist doubles the jealousy chance. Failing the roll falls through to the envy
                // or bond branches.
                if (jealousProne(lData, toOwner) && listener.getRandom().nextDouble() < cfg.jealousChance * (tw ? 2.0 : 1.0)) {
                    if (SubordinateLife.addCondition(listener, Condition.JEALOUS, (float) cfg.jealousSeverity * fall))
                        LifeConsequences.emote(listener, 2);
                } else if (lData.has(LifeTrait.GREEDY) || p == Personality.PROUD) {
                    SubordinateLife.modifyMood(listener, (float) cfg.envyMood * fall, "gossip:gift");
                } else {
                    // A twisted gift rumour flips the sign of the bond change and doubles its
                    // size.
                    SubordinateLife.modifyBond(listener, owner, (float) cfg.giftAffection * fall * (tw ? -2.0f : 1.0f), 0f, "gossip:gift");
                }
            }
            case SCOLD -> {
                if (self) break;                                                    // you knew you were scolded
                if (p == Personality.LOYAL || p == Personality.STOIC) {
                    // LOYAL and STOIC listeners change only the bond's second quantity, by a flat
                    // 1, unscaled by falloff or twist.
                    SubordinateLife.modifyBond(listener, owner, 0f, 1.0f, "gossip:scold");
                } else {
                    float d = (float) (friend(lData, aUuid) ? cfg.harshFriendAffection : cfg.harshAffection)
                            * fall * (tw ? 2.0f : 1.0f);
                    if (p == Personality.KIND) d *= 1.5f;                           // kind sympathises
                    SubordinateLife.modifyBond(listener, owner, d, 0f, "gossip:scold");
                    if (p == Personality.HOT_HEADED || p == Personality.COWARDLY)
                        SubordinateLife.modifyMood(listener, -2.0f * fall, "gossip:scold");
                }
            }
            case DEATH -> {
                if (friend(lData, aUuid)
                        && SubordinateLife.addCondition(listener, Condition.GRIEVING, (float) cfg.griefSeverity * fall)) {
                    LifeConsequences.emote(listener, 3);
                } else {
                    float d = (float) cfg.deathMood * fall * (tw ? 1.5f : 1.0f);
                    if (p == Personality.COWARDLY) d *= 1.5f;
                    SubordinateLife.modifyMood(listener, d, "gossip:death");
                }
            }
            case WEDDING -> {
                // This jealousy ignores hop falloff and twist. A rumour about the listener itself
                // never triggers it.
                if (rumour.getBoolean("ow") && toOwner != null && toOwner.romance() != RomanceStage.NONE && !self) {
                    // The owner was involved while the listener is in a romance with them → jealousy.
                    if (SubordinateLife.addCondition(listener, Condition.JEALOUS, (float) cfg.jealousSeverity))
                        LifeConsequences.emote(listener, 2);
                } else if (tw) {
                    SubordinateLife.modifyMood(listener, -2.0f * fall, "gossip:wedding");
                } else {
                    float sev = (float) cfg.weddingContent * fall * (lData.has(LifeTrait.ROMANTIC) ? 1.5f : 1.0f);
                    SubordinateLife.addCondition(listener, Condition.CONTENT, sev);
                    SubordinateLife.modifyMood(listener, (float) cfg.weddingMood * fall, "gossip:wedding");
                }
            }
            case DESERT -> {
                if (p == Personality.LOYAL) {
                    SubordinateLife.modifyBond(listener, owner, 0f, 2.0f, "gossip:desert");
                    break;
                }
                // The listener is set against the owner when its mood is at or below -20, it is
                // SCHEMING or PROUD, or it is not yet ACQUAINTANCE with the owner. Having no bond
                // record does not count.
                boolean spat = lData.mood() <= -20f || p == Personality.SCHEMING || p == Personality.PROUD
                        || (toOwner != null && !toOwner.stage().atLeast(RelationStage.ACQUAINTANCE));
                // The bond changes only for those listeners or for twisted rumours. The mood
                // change always applies.
                if (spat || tw) SubordinateLife.modifyBond(listener, owner,
                        (float) cfg.desertAffection * fall * (tw ? 1.5f : 1.0f), 0f, "gossip:desert");
                SubordinateLife.modifyMood(listener, (float) cfg.desertMood * fall, "gossip:desert");
            }
            case FAVOURITE -> {
                // A flat amount, not scaled by hop falloff or twist.
                if (self) { SubordinateLife.modifyMood(listener, 3.0f, "gossip:favourite"); break; }
                if (jealousProne(lData, toOwner) && listener.getRandom().nextDouble() < cfg.jealousChance * (tw ? 2.0 : 1.0)) {
                    if (SubordinateLife.addCondition(listener, Condition.JEALOUS, (float) cfg.jealousSeverity * fall))
                        LifeConsequences.emote(listener, 2);
                } else {
                    SubordinateLife.modifyMood(listener, (p == Personality.PROUD ? -3.0f : -1.0f) * fall, "gossip:favourite");
                }
            }
            case BIRTH -> {
                // Twisted birth news carries a quarter of the mood and gives no CONTENT.
                float d = (float) cfg.birthMood * fall * (tw ? 0.25f : 1.0f);
                if (p == Personality.KIND || p == Personality.CHEERFUL) d *= 1.5f;
                SubordinateLife.modifyMood(listener, d, "gossip:birth");
                if (!tw) SubordinateLife.addCondition(listener, Condition.CONTENT, (float) cfg.birthContent * fall);
            }
        }
    }

    // ── Hook points ────────────────────────────────────────────────────────────────────────────

    /**
     * After an owner talk: seed a rumour. Scolding in front of others seeds SCOLD; a loved gift seeds GIFT.
     */
    static void afterTalk(ServerPlayer player, LivingEntity ent, LifeData data, LifeTalk.Outcome o, int witnesses) {
        UUID owner = SubordinateLife.ownerId(ent);
        // Only the owner's own talk seeds rumours.
        if (data.beast() || !player.getUUID().equals(owner)) return;
        String name = ent.getDisplayName().getString();
        // A scolding with nobody watching forms no rumour.
        if (o.action() == TalkAction.SCOLD && witnesses > 0) {
            seed(ent, owner, Kind.SCOLD, name, ent.getUUID(), player.getName().getString(), false, true);
        }
        if (o.action() == TalkAction.GIFT && o.tier() == LifeGifts.Tier.LOVED) {
            LifeData.Bond b = data.bondIfPresent(player.getUUID());
            List<String> gifts = b == null ? List.of() : b.gifts();
            // Takes the last entry in the bond's gift list as the gift just given. A missing or
            // unparsable id seeds nothing.
            ResourceLocation id = gifts.isEmpty() ? null : ResourceLocation.tryParse(gifts.get(gifts.size() - 1));
            if (id != null)
                seed(ent, owner, Kind.GIFT, name, ent.getUUID(),
                        BuiltInRegistries.ITEM.get(id).getDescriptionId(), true, true);
        }
    }

    /**
     * Build a TELL act: pick a rumour the caller knows (a random one; a SCHEMING storyteller leads with the
     * newest, and may twist it). Returns null for beasts, and a "none" act when there is nothing to tell.
     * The chosen rumour is stashed under {@link #TOLD} for {@link #putTold}. The line key is the rumour kind,
     * suffixed {@code .twisted} when twisted.
     */
    @Nullable
    static LifeRomance.Act tell(ServerPlayer player, LivingEntity caller, LifeData data) {
        if (data.beast()) return null;
        long now = caller.level().getGameTime();
        prune(data, now);
        ListTag list = list(data);
        // Clear the previous pick; it is set again below when a rumour is chosen.
        data.custom().remove(TOLD);
        if (list.isEmpty()) return new LifeRomance.Act(true, "none", 0.5f, 0f, 0f, 1.0f, -1, "");
        // SCHEMING takes index 0, the newest, because store inserts at the front.
        int idx = data.personality() == Personality.SCHEMING ? 0 : caller.getRandom().nextInt(list.size());
        CompoundTag r = list.getCompound(idx);
        // A twist chosen here only colours this telling. The stored rumour's tw is not changed.
        boolean twisted = r.getBoolean("tw") || (data.personality() == Personality.SCHEMING
                && caller.getRandom().nextDouble() < cfg().twistScheming);
        // Copied so that pruning or trimming the list before putTold cannot change the args.
        data.custom().put(TOLD, r.copy());
        String line = r.getString("k") + (twisted ? ".twisted" : "");
        return new LifeRomance.Act(true, line, 1.0f, 0f, 1.0f, 1.0f, 1, "");
    }

    /** Stamp the selected rumour's {@code Args} (subject, other) onto a TELL reply. */
    static void putTold(LifeData data, CompoundTag reply) {
        if (!data.custom().contains(TOLD, Tag.TAG_COMPOUND)) return;
        CompoundTag r = data.custom().getCompound(TOLD);
        ListTag args = new ListTag();
        // The subject is always literal text. Only "other" may be a translation key.
        args.add(arg(r.getString("s"), false));
        args.add(arg(r.getString("o"), r.getBoolean("ot")));
        reply.put("Args", args);
    }

    private static CompoundTag arg(String value, boolean tr) {
        CompoundTag t = new CompoundTag();
        t.putString("Text", value);
        t.putBoolean("Tr", tr);
        return t;
    }

    /** Held rumours as a display snapshot. */
    static ListTag snapshot(LivingEntity caller, LifeData data) {
        ListTag out = new ListTag();
        if (data.beast()) return out;
        long now = caller.level().getGameTime();
        prune(data, now);
        for (Tag tag : list(data)) {
            CompoundTag r = (CompoundTag) tag;
            CompoundTag v = new CompoundTag();
            v.putString("Kind", r.getString("k"));
            v.putString("Subject", r.getString("s"));
            v.putString("Other", r.getString("o"));
            v.putBoolean("OtherTr", r.getBoolean("ot"));
            v.putBoolean("Twisted", r.getBoolean("tw"));
            // Clamped as a guard. Prune has already removed entries stamped in the future.
            v.putLong("Age", Math.max(0, now - r.getLong("t")));
            out.add(v);
        }
        return out;
    }
}
