/*
 * Holds and persists the life-simulation state of one Watcher: its kind, personality, traits,
 * mood, timed conditions, per-player bonds, partner, family links, drama timers and free-form
 * extra data. Systems in the same package change it through the package-private mutators, and
 * other code reads it through accessors that mostly return unmodifiable views or copies. save()
 * writes the whole state to one NBT compound, and load() rebuilds it, clamping values and dropping
 * entries it cannot resolve. Enum values are stored by ordinal, so reordering Kind, Condition,
 * RomanceStage, TalkAction, Personality or LifeTrait changes what saved data means.
 */
package com.github.ixrotro.trnightmare.feature.life;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * All persisted life-simulation state for one Night Watcher. Systems read/write it through the
 * package-private mutators; other code only reaches the read-only views and the public mutators below.
 */
public final class LifeData {

    /** Which kind of life this Watcher has. */
    public enum Kind {
        NONE, BEAST, FULL;

        /**
         * Any out-of-range id maps to NONE instead of throwing, so a corrupt or stale save still
         * loads. For example, with three constants, id 3 or -1 gives NONE.
         */
        public static Kind byId(int id) {
            Kind[] v = values();
            return id >= 0 && id < v.length ? v[id] : NONE;
        }
    }

    /** One remembered interaction with a single player (drives repeat-spam tracking). */
    public record Memory(TalkAction action, boolean success, long time) {}

    /** A duration-decaying condition currently afflicting the Watcher. */
    public static final class ActiveCondition {
        private final Condition type;
        private float severity;
        private int remaining;
        private int total;

        /**
         * Severity is kept in 0..1. Remaining is at least 1 so a new condition is not expired on
         * creation, and total starts equal to remaining. For example, ticks 0 gives remaining 1
         * and total 1.
         */
        public ActiveCondition(Condition type, float severity, int ticks) {
            this.type = type;
            this.severity = Mth.clamp(severity, 0.0F, 1.0F);
            this.remaining = Math.max(1, ticks);
            this.total = this.remaining;
        }

        public Condition type() { return type; }
        public float severity() { return severity; }
        public int remaining() { return remaining; }
        public int total() { return total; }

        public void setSeverity(float severity) { this.severity = Mth.clamp(severity, 0.0F, 1.0F); }
        /**
         * Unlike the constructor, this accepts 0. Total only grows, so remaining never exceeds
         * total and a remaining/total ratio stays within 0..1. For example, with total 100,
         * setRemaining(150) raises total to 150, but setRemaining(30) leaves it at 100.
         */
        public void setRemaining(int remaining) {
            this.remaining = Math.max(0, remaining);
            this.total = Math.max(this.total, this.remaining);
        }
        /**
         * Floors at 0 so overshooting ticks cannot make remaining negative.
         */
        public void tick(int ticks) { this.remaining = Math.max(0, this.remaining - ticks); }
        /**
         * A condition ends when its time runs out or its severity reaches 0, whichever comes
         * first.
         */
        public boolean expired() { return remaining <= 0 || severity <= 0.0F; }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("t", this.type.ordinal());
            tag.putFloat("s", this.severity);
            tag.putInt("r", this.remaining);
            tag.putInt("n", this.total);
            return tag;
        }

        /**
         * Goes through the constructor, so severity is re-clamped and a saved remaining of 0 comes
         * back as 1. Total is then restored but kept at least remaining. For example, r=0 and n=40
         * load as remaining 1 and total 40.
         */
        static ActiveCondition load(CompoundTag tag) {
            ActiveCondition condition = new ActiveCondition(
                    Condition.byId(tag.getInt("t")), tag.getFloat("s"), tag.getInt("r"));
            condition.total = Math.max(condition.remaining, tag.getInt("n"));
            return condition;
        }
    }

    /** The Watcher's bond toward one player. */
    public static final class Bond {
        private float affection;
        private float respect;
        private RomanceStage romance = RomanceStage.NONE;
        private float romancePoints;
        private float fatigue;
        private long lastTalk;
        private int talks;
        private final Deque<Memory> recent = new ArrayDeque<>();
        private final Deque<String> gifts = new ArrayDeque<>();

        /**
         * Affection and respect both range from -100 to 100. The relation stage is derived from
         * them on each call rather than stored.
         */
        public float affection() { return this.affection; }
        public float respect() { return this.respect; }
        public RelationStage stage() { return RelationStage.of(this.affection, this.respect); }
        public RomanceStage romance() { return this.romance; }
        public float romancePoints() { return this.romancePoints; }
        public float fatigue() { return this.fatigue; }
        public long lastTalk() { return this.lastTalk; }
        public int talks() { return this.talks; }
        /**
         * Both lists are copies, so callers cannot change the bounded deques behind them.
         */
        public List<Memory> recent() { return List.copyOf(this.recent); }
        public List<String> gifts() { return List.copyOf(this.gifts); }

        /**
         * Clamped to -100..100. bondOrCreate and Bond.load also go through this setter, so every
         * stored value is kept in range.
         */
        void setAffection(float affection) { this.affection = Mth.clamp(affection, -100.0F, 100.0F); }
        void setRespect(float respect) { this.respect = Mth.clamp(respect, -100.0F, 100.0F); }
        public void setRomance(RomanceStage romance) { this.romance = romance; }
        public void setRomancePoints(float points) { this.romancePoints = Math.max(0.0F, points); }
        void setFatigue(float fatigue) { this.fatigue = Math.max(0.0F, fatigue); }

        /**
         * Appends the memory and evicts the oldest entries until the deque holds at most cap, with
         * cap treated as at least 1. With cap 3 and three entries held, a fourth entry pushes out
         * the first. The talk counter is not bounded, so it counts every interaction, not just the
         * remembered ones. lastTalk follows the memory's own time.
         */
        void remember(Memory memory, int cap) {
            this.recent.addLast(memory);
            while (this.recent.size() > Math.max(1, cap)) {
                this.recent.removeFirst();
            }
            this.lastTalk = memory.time();
            this.talks++;
        }

        /**
         * Bounded in the same way as remember(), but it does not touch lastTalk or talks.
         */
        void rememberGift(String id, int cap) {
            this.gifts.addLast(id);
            while (this.gifts.size() > Math.max(1, cap)) {
                this.gifts.removeFirst();
            }
        }

        /** Occurrences of {@code action} within the window (repeat-spam signal). */
        public int repeats(TalkAction action, long now, int windowTicks) {
            int count = 0;
            for (Memory memory : this.recent) {
                if (memory.action() == action && now - memory.time() >= 0 && now - memory.time() <= windowTicks) {
                    count++;
                }
            }
            return count;
        }

        /** How many times the same gift value appeared (gift spam signal). */
        public int giftRepeats(String id) {
            int count = 0;
            for (String gift : this.gifts) {
                if (gift.equals(id)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Short keys keep the per-player compound small. The Player UUID is added by the outer
         * LifeData.save, not here.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putFloat("a", this.affection);
            tag.putFloat("r", this.respect);
            tag.putInt("ro", this.romance.ordinal());
            tag.putFloat("rp", this.romancePoints);
            tag.putFloat("f", this.fatigue);
            tag.putLong("l", this.lastTalk);
            tag.putInt("n", this.talks);
            ListTag mem = new ListTag();
            for (Memory memory : this.recent) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("a", memory.action().ordinal());
                entry.putBoolean("s", memory.success());
                entry.putLong("t", memory.time());
                mem.add(entry);
            }
            tag.put("m", mem);
            ListTag gifted = new ListTag();
            for (String gift : this.gifts) {
                gifted.add(StringTag.valueOf(gift));
            }
            tag.put("g", gifted);
            return tag;
        }

        /**
         * List type 10 is NBT compound and 8 is NBT string, so elements of any other type are
         * skipped. Memories whose action id TalkAction.byId cannot resolve (null) are dropped. The
         * saved deques are restored as they are, without re-applying a cap.
         */
        static Bond load(CompoundTag tag) {
            Bond bond = new Bond();
            // The setters re-clamp affection and respect into -100..100 on load.
            bond.setAffection(tag.getFloat("a"));
            bond.setRespect(tag.getFloat("r"));
            bond.romance = RomanceStage.byId(tag.getInt("ro"));
            bond.romancePoints = tag.getFloat("rp");
            bond.fatigue = tag.getFloat("f");
            bond.lastTalk = tag.getLong("l");
            bond.talks = tag.getInt("n");
            for (Tag element : tag.getList("m", 10)) {
                CompoundTag entry = (CompoundTag) element;
                TalkAction action = TalkAction.byId(entry.getInt("a"));
                if (action != null) {
                    bond.recent.addLast(new Memory(action, entry.getBoolean("s"), entry.getLong("t")));
                }
            }
            for (Tag element : tag.getList("g", 8)) {
                bond.gifts.addLast(element.getAsString());
            }
            return bond;
        }
    }

    /** Timestamps and counters for the drama systems (sulking, berserk, desertion). */
    public static final class Drama {
        /** Sulking: end of the active window and the cooldown before re-triggering. */
        long sulkUntil = -1L;
        long sulkReady = -1L;
        /** Berserk: end of the active window and the re-trigger cooldown. */
        long berserkUntil = -1L;
        long berserkReady = -1L;
        /**
         * The int counters and flags rely on the Java defaults of 0 and false, which also match
         * what a missing key reads as in load().
         */
        int desertStage;
        int desertTicks;
        @Nullable UUID deserterOf;
        boolean betrayed;
        boolean temporary;
        long breakthroughDay = -1L;
        int workTicks;
        int awayTicks;
        int bottomTicks;
        boolean resident;
        boolean wasHoused;
        /** Kill counter with its window, and cooldown stamps. */
        int kills;
        long killWindow = -1L;
        long lastTrauma = -1L;
        long lastLine = -1L;
        long lastWarn = -1L;

        /**
         * Active only while gameTime is strictly before the end. For example, with sulkUntil 500,
         * time 499 is sulking and 500 is not. The -1 sentinel is never active.
         */
        public boolean sulking(long gameTime) { return this.sulkUntil >= 0 && gameTime < this.sulkUntil; }
        public boolean berserk(long gameTime) { return this.berserkUntil >= 0 && gameTime < this.berserkUntil; }
        public int desertStage() { return this.desertStage; }
        public @Nullable UUID deserterOf() { return this.deserterOf; }
        public boolean betrayed() { return this.betrayed; }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Sulk", this.sulkUntil);
            tag.putLong("SulkReady", this.sulkReady);
            tag.putLong("Berserk", this.berserkUntil);
            tag.putLong("BerserkReady", this.berserkReady);
            tag.putInt("DesertStage", this.desertStage);
            tag.putInt("DesertTicks", this.desertTicks);
            // The key is written only when there is a deserter target, so load() sees a missing
            // key as null.
            if (this.deserterOf != null) {
                tag.putUUID("DeserterOf", this.deserterOf);
            }
            tag.putBoolean("Betrayed", this.betrayed);
            tag.putBoolean("Temp", this.temporary);
            tag.putLong("Breakthrough", this.breakthroughDay);
            tag.putInt("Work", this.workTicks);
            tag.putInt("Away", this.awayTicks);
            tag.putInt("Bottom", this.bottomTicks);
            tag.putBoolean("Resident", this.resident);
            tag.putBoolean("Housed", this.wasHoused);
            tag.putInt("Kills", this.kills);
            tag.putLong("KillWindow", this.killWindow);
            tag.putLong("Trauma", this.lastTrauma);
            tag.putLong("Line", this.lastLine);
            tag.putLong("Warn", this.lastWarn);
            return tag;
        }

        /**
         * Missing long keys fall back to -1 rather than the 0 that getLong returns, because 0
         * would be read as a real timestamp. A missing or empty Drama compound therefore gives the
         * same state as new Drama().
         */
        static Drama load(CompoundTag tag) {
            Drama drama = new Drama();
            drama.sulkUntil = tag.contains("Sulk") ? tag.getLong("Sulk") : -1L;
            drama.sulkReady = tag.contains("SulkReady") ? tag.getLong("SulkReady") : -1L;
            drama.berserkUntil = tag.contains("Berserk") ? tag.getLong("Berserk") : -1L;
            drama.berserkReady = tag.contains("BerserkReady") ? tag.getLong("BerserkReady") : -1L;
            drama.desertStage = tag.getInt("DesertStage");
            drama.desertTicks = tag.getInt("DesertTicks");
            drama.deserterOf = tag.hasUUID("DeserterOf") ? tag.getUUID("DeserterOf") : null;
            drama.betrayed = tag.getBoolean("Betrayed");
            drama.temporary = tag.getBoolean("Temp");
            drama.breakthroughDay = tag.contains("Breakthrough") ? tag.getLong("Breakthrough") : -1L;
            drama.workTicks = tag.getInt("Work");
            drama.awayTicks = tag.getInt("Away");
            drama.bottomTicks = tag.getInt("Bottom");
            drama.resident = tag.getBoolean("Resident");
            drama.wasHoused = tag.getBoolean("Housed");
            drama.kills = tag.getInt("Kills");
            drama.killWindow = tag.contains("KillWindow") ? tag.getLong("KillWindow") : -1L;
            drama.lastTrauma = tag.contains("Trauma") ? tag.getLong("Trauma") : -1L;
            drama.lastLine = tag.contains("Line") ? tag.getLong("Line") : -1L;
            drama.lastWarn = tag.contains("Warn") ? tag.getLong("Warn") : -1L;
            return drama;
        }
    }

    // ---------------------------------------------------------------- core state

    private Kind kind = Kind.NONE;
    private boolean rolled;
    private Drama drama = new Drama();
    private Personality personality = Personality.KIND;
    /**
     * Kept free of duplicates by load(); setTraits copies its argument as given.
     */
    private final List<LifeTrait> traits = new ArrayList<>();
    private float mood;
    private float dayOffset;
    /**
     * -1 until the first setDay call.
     */
    private long day = -1L;
    /** Time of the last hit taken. */
    private long lastHurt = -1L;
    /** Consecutive ticks spent at low mood. */
    private int lowMoodTicks;
    /** Consecutive ticks spent at high mood. */
    private int highMoodTicks;
    /**
     * Several entries of the same Condition can exist, because putCondition adds without checking.
     */
    private final List<ActiveCondition> conditions = new ArrayList<>();
    /**
     * LinkedHashMap keeps bonds in insertion order, and save() writes them in that order, so the
     * order survives a save and load.
     */
    private final Map<UUID, Bond> bonds = new LinkedHashMap<>();
    /** The acknowledged partner (one only). */
    private @Nullable UUID partner;
    private RomanceStage partnerStage = RomanceStage.NONE;
    private final List<UUID> parents = new ArrayList<>();
    private final List<UUID> children = new ArrayList<>();
    /** Free-form extra data. */
    private CompoundTag custom = new CompoundTag();

    // ---------------------------------------------------------------- read-only accessors

    public Kind kind() { return this.kind; }
    public boolean rolled() { return this.rolled; }
    public boolean beast() { return this.kind == Kind.BEAST; }
    public Personality personality() { return this.personality; }
    /**
     * A read-only view backed by the live list, so it reflects later changes to the traits.
     */
    public List<LifeTrait> traits() { return Collections.unmodifiableList(this.traits); }
    public boolean has(LifeTrait trait) { return this.traits.contains(trait); }
    public float mood() { return this.mood; }
    public MoodBand band() { return MoodBand.of(this.mood); }
    public float dayOffset() { return this.dayOffset; }
    public long day() { return this.day; }
    public long lastHurt() { return this.lastHurt; }
    public int lowMoodTicks() { return this.lowMoodTicks; }
    public int highMoodTicks() { return this.highMoodTicks; }
    public List<ActiveCondition> conditions() { return Collections.unmodifiableList(this.conditions); }

    /**
     * Returns the first matching entry in insertion order. If duplicates of a type exist, later
     * ones are not returned here.
     */
    public @Nullable ActiveCondition condition(Condition type) {
        for (ActiveCondition c : this.conditions) {
            if (c.type() == type) {
                return c;
            }
        }
        return null;
    }

    public boolean has(Condition type) { return condition(type) != null; }

    /** The single most severe active condition, or null if none. */
    public @Nullable ActiveCondition strongestCondition() {
        ActiveCondition best = null;
        for (ActiveCondition c : this.conditions) {
            if (best == null || Math.abs(c.type().moodPull()) * c.severity()
                    > Math.abs(best.type().moodPull()) * best.severity()) {
                best = c;
            }
        }
        return best;
    }

    /**
     * The map cannot be changed through this view, but the Bond objects in it can, through their
     * public setters.
     */
    public Map<UUID, Bond> bonds() { return Collections.unmodifiableMap(this.bonds); }

    /**
     * Unlike bondOrCreate, this never adds an entry, so looking up an unknown player gives null
     * without side effects.
     */
    public @Nullable Bond bondIfPresent(UUID player) { return this.bonds.get(player); }

    public @Nullable UUID partner() { return this.partner; }
    public RomanceStage partnerStage() { return this.partnerStage; }
    public List<UUID> parents() { return Collections.unmodifiableList(this.parents); }
    public List<UUID> children() { return Collections.unmodifiableList(this.children); }
    /**
     * The live tag, not a copy; changes made here are saved.
     */
    public CompoundTag custom() { return this.custom; }
    /**
     * The live object, so its package-private fields can be changed by same-package code that
     * calls this accessor.
     */
    public Drama drama() { return this.drama; }

    // ---------------------------------------------------------------- package-private mutators

    void setKind(Kind kind) { this.kind = kind; }
    void setRolled(boolean rolled) { this.rolled = rolled; }
    void setPersonality(Personality personality) { this.personality = personality; }

    /**
     * Clears first so the list is replaced rather than added to.
     */
    void setTraits(List<LifeTrait> traits) {
        this.traits.clear();
        this.traits.addAll(traits);
    }

    /**
     * The only mood setter, so mood stays within -100..100. load() uses it as well.
     */
    void setMoodRaw(float mood) { this.mood = Mth.clamp(mood, -100.0F, 100.0F); }

    void setDay(long day, float dayOffset) {
        this.day = day;
        this.dayOffset = dayOffset;
    }

    void setLastHurt(long time) { this.lastHurt = time; }

    void setLowMoodTicks(int ticks) { this.lowMoodTicks = Math.max(0, ticks); }

    void setHighMoodTicks(int ticks) { this.highMoodTicks = Math.max(0, ticks); }

    /**
     * No duplicate check; callers that want one entry per type should look it up with
     * condition(type) first.
     */
    void putCondition(ActiveCondition condition) { this.conditions.add(condition); }

    /**
     * Removes every entry of the type and returns true if at least one was removed.
     */
    boolean dropCondition(Condition type) { return this.conditions.removeIf(c -> c.type() == type); }

    /**
     * The live list, so systems can tick entries and remove expired ones in place.
     */
    List<ActiveCondition> conditionsMutable() { return this.conditions; }

    /**
     * The starting affection and respect are used only when a bond is created. An existing bond is
     * returned as it is, and its values are not overwritten.
     */
    Bond bondOrCreate(UUID player, float affection, float respect) {
        Bond bond = this.bonds.get(player);
        if (bond == null) {
            bond = new Bond();
            bond.setAffection(affection);
            bond.setRespect(respect);
            this.bonds.put(player, bond);
        }
        return bond;
    }

    void dropBond(UUID player) { this.bonds.remove(player); }

    // ---------------------------------------------------------------- public mutators

    public void setPartner(@Nullable UUID player, RomanceStage stage) {
        this.partner = player;
        this.partnerStage = player == null ? RomanceStage.NONE : stage;
    }

    /**
     * A linear contains check keeps the parent list free of duplicates, in insertion order.
     */
    public void addParent(UUID parent) {
        if (!this.parents.contains(parent)) {
            this.parents.add(parent);
        }
    }

    /**
     * A linear contains check keeps the child list free of duplicates, in insertion order.
     */
    public void addChild(UUID child) {
        if (!this.children.contains(child)) {
            this.children.add(child);
        }
    }

    // ---------------------------------------------------------------- persistence

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Kind", this.kind.ordinal());
        tag.putBoolean("Rolled", this.rolled);
        tag.putInt("Personality", this.personality.ordinal());
        // Traits are stored as an int array of ordinals, in list order.
        int[] traitIds = new int[this.traits.size()];
        for (int i = 0; i < this.traits.size(); i++) {
            traitIds[i] = this.traits.get(i).ordinal();
        }
        tag.putIntArray("Traits", traitIds);
        tag.putFloat("Mood", this.mood);
        tag.putFloat("DayOffset", this.dayOffset);
        tag.putLong("Day", this.day);
        tag.putLong("LastHurt", this.lastHurt);
        tag.putInt("LowMood", this.lowMoodTicks);
        tag.putInt("HighMood", this.highMoodTicks);

        ListTag conditions = new ListTag();
        for (ActiveCondition condition : this.conditions) {
            conditions.add(condition.save());
        }
        tag.put("Conditions", conditions);

        ListTag bonds = new ListTag();
        for (Map.Entry<UUID, Bond> entry : this.bonds.entrySet()) {
            CompoundTag bond = entry.getValue().save();
            // The owning player's UUID goes inside each bond compound, because a list tag has no
            // keys. load() skips any entry without it.
            bond.putUUID("Player", entry.getKey());
            bonds.add(bond);
        }
        tag.put("Bonds", bonds);

        // The partner stage is written only together with a partner, matching the rule in
        // setPartner.
        if (this.partner != null) {
            tag.putUUID("Partner", this.partner);
            tag.putInt("PartnerStage", this.partnerStage.ordinal());
        }
        tag.put("Parents", uuids(this.parents));
        tag.put("Children", uuids(this.children));
        // A copy is saved so later edits to the live custom tag do not change the compound
        // returned here.
        tag.put("Custom", this.custom.copy());
        tag.put("Drama", this.drama.save());
        return tag;
    }

    public static LifeData load(CompoundTag tag) {
        LifeData data = new LifeData();
        data.kind = Kind.byId(tag.getInt("Kind"));
        data.rolled = tag.getBoolean("Rolled");
        data.personality = Personality.byId(tag.getInt("Personality"));
        // Ids are resolved through LifeTrait.byId, and duplicates are skipped so the trait list
        // stays unique.
        for (int id : tag.getIntArray("Traits")) {
            LifeTrait trait = LifeTrait.byId(id);
            if (!data.traits.contains(trait)) {
                data.traits.add(trait);
            }
        }
        data.setMoodRaw(tag.getFloat("Mood"));
        data.dayOffset = tag.getFloat("DayOffset");
        // As in Drama.load, a missing key gives the -1 unset sentinel instead of 0.
        data.day = tag.contains("Day") ? tag.getLong("Day") : -1L;
        data.lastHurt = tag.contains("LastHurt") ? tag.getLong("LastHurt") : -1L;
        data.lowMoodTicks = tag.getInt("LowMood");
        data.highMoodTicks = tag.getInt("HighMood");

        // Each entry goes through ActiveCondition.load, which re-clamps severity and keeps
        // remaining at least 1.
        for (Tag element : tag.getList("Conditions", 10)) {
            data.conditions.add(ActiveCondition.load((CompoundTag) element));
        }
        for (Tag element : tag.getList("Bonds", 10)) {
            CompoundTag bond = (CompoundTag) element;
            if (bond.hasUUID("Player")) {
                data.bonds.put(bond.getUUID("Player"), Bond.load(bond));
            }
        }
        if (tag.hasUUID("Partner")) {
            data.partner = tag.getUUID("Partner");
            data.partnerStage = RomanceStage.byId(tag.getInt("PartnerStage"));
        }
        // List type 11 is NBT int array, the form NbtUtils.createUUID writes in uuids(), so other
        // element types are skipped.
        readUuids(tag.getList("Parents", 11), data.parents);
        readUuids(tag.getList("Children", 11), data.children);
        // getCompound gives an empty tag when the key is missing, and the copy keeps the live data
        // separate from the source tag.
        data.custom = tag.getCompound("Custom").copy();
        // A missing Drama key gives an empty compound, which Drama.load turns into default timers.
        data.drama = Drama.load(tag.getCompound("Drama"));
        return data;
    }

    /**
     * Each UUID is written as the int-array tag from NbtUtils.createUUID, in list order.
     */
    private static ListTag uuids(List<UUID> uuids) {
        ListTag list = new ListTag();
        for (UUID uuid : uuids) {
            list.add(NbtUtils.createUUID(uuid));
        }
        return list;
    }

    /**
     * Appends to the existing list without de-duplicating; load() calls it on empty lists, so the
     * saved order is restored.
     */
    private static void readUuids(ListTag list, List<UUID> out) {
        for (Tag element : list) {
            out.add(NbtUtils.loadUUID(element));
        }
    }
}
