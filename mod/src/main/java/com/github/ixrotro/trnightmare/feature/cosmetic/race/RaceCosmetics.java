package com.github.ixrotro.trnightmare.feature.cosmetic.race;

import com.github.ixrotro.trnightmare.feature.cosmetic.CosmeticColor;
import com.github.ixrotro.trnightmare.feature.cosmetic.WingCosmetics;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;
import com.github.ixrotro.trnightmare.feature.dragon.form.Dragonification;
import com.github.ixrotro.trnightmare.network.play2client.RaceCosmeticSyncPayload;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Persistent per-entity store for race cosmetics. Layout, under
 * {@link NightmareAttachments#PERSISTENT_DATA}:
 * {@code trnightmare_race_cosmetics: { <id>: { "on": bool, "options": { <optId>: int }, "flat": bool, "adjust": int[] } } }
 *
 * Defaults are applied when nothing is stored: a def is on by default when it is flagged
 * {@code byDefault}, the entity qualifies, and no earlier def has taken its exclusive slot.
 */
public final class RaceCosmetics {
    private static final String KEY = "trnightmare_race_cosmetics";
    private static final String ON = "on";

    private static final String OPTIONS = "options";
    // Opt-out flag: present and true means flat, absent means outlined.
    private static final String FLAT = "flat";
    private static final String ADJUST = "adjust";
    public static final String ADJUST_TAG = "t";

    private RaceCosmetics() {}

    /**
     * An absent key yields an empty compound that is not attached to the stored data, so every
     * write must go through save.
     */
    private static CompoundTag root(LivingEntity entity) {
        return entity.getData(NightmareAttachments.PERSISTENT_DATA).getCompound(KEY);
    }
    /**
     * Writes the whole tree back via setData, because the compounds read here may be fresh empties
     * that the stored data never held.
     */
    private static void save(LivingEntity entity, CosmeticDef def, CompoundTag entry) {
        CompoundTag alm = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        CompoundTag cosmetics = alm.getCompound(KEY);
        cosmetics.put(def.id().toString(), entry);
        alm.put(KEY, cosmetics);
        entity.setData(NightmareAttachments.PERSISTENT_DATA, alm);
    }

    /** Whether a cosmetic is on. An explicit selection always wins. Otherwise {@code byDefault}
     *  cosmetics are on when the entity is {@link #eligible} and their exclusive slot is free. */
    public static boolean enabled(LivingEntity entity, CosmeticDef def, java.util.Set<String> natives) {
        CompoundTag entry = root(entity).getCompound(def.id().toString());
        if (entry.contains(ON)) return entry.getBoolean(ON); // explicit choice always wins
        // Defaults are judged against the entity's native families only, so the wildcard and
        // analyzed races never switch a cosmetic on unasked.
        return def.byDefault() && eligible(entity, def, natives) && !exclusiveTaken(entity, def, natives);
    }

    /** True when another byDefault def in the same exclusive slot is eligible — then THAT one is
     *  the resolved default and this one stays off. The first one in registry order takes the slot. */
    private static boolean exclusiveTaken(LivingEntity entity, CosmeticDef def, java.util.Set<String> natives) {
        // A def with no exclusive slot never yields to another.
        if (def.exclusive().isEmpty()) return false;
        for (CosmeticDef other : RaceCosmeticRegistry.INSTANCE.all()) {
            // Only defs earlier in registry order can take the slot; if def is not in the
            // registry, the loop ends and the slot counts as free.
            if (other == def) return false; // reached self with nobody earlier eligible — def wins
            if (other.exclusive().equals(def.exclusive()) && other.byDefault()
                    && eligible(entity, other, natives)) return true;
        }
        return false;
    }

    /**
     * The loop runs over defaults, so defaults must not be longer than options.
     */
    public static int[] values(LivingEntity entity, CosmeticDef def) {
        int[] out = def.defaults();
        CompoundTag saved = root(entity).getCompound(def.id().toString()).getCompound(OPTIONS);
        for (int i = 0; i < out.length; i++) {
            CosmeticDef.OptionDef opt = def.options().get(i);
            if (saved.contains(opt.id())) {
                int raw = saved.getInt(opt.id());
                // A custom colour keeps its low 25 bits. Otherwise the stored index wraps into
                // range, e.g. -1 with 4 choices gives 3. An option with no choices would make
                // floorMod throw.
                out[i] = opt.colors() != null && CosmeticColor.custom(raw) ? (raw & 0x1ffffff) : Math.floorMod(raw, opt.choices().size());
            }
        }
        return out;
    }

    /** Whether the silhouette outline is on. Opt-out: absent means on. */
    public static boolean outlined(LivingEntity entity, CosmeticDef def) {
        // A missing flag reads as false, so the cosmetic is outlined unless "flat" was stored as
        // true.
        return !root(entity).getCompound(def.id().toString()).getBoolean(FLAT);
    }
    public static void setOutlined(LivingEntity entity, CosmeticDef def, boolean outlined) {
        CompoundTag entry = root(entity).getCompound(def.id().toString());
        // Stores an explicit false when outlined, rather than removing the key; both read the
        // same.
        entry.putBoolean(FLAT, !outlined);
        save(entity, def, entry);
    }

    public static int[] adjust(LivingEntity entity, CosmeticDef def) {
        // setAdjust writes up to index 6 of this result, so sanitize must return at least seven
        // entries.
        return CosmeticAdjust.sanitize(root(entity).getCompound(def.id().toString()).getIntArray(ADJUST));
    }
    public static void setAdjust(LivingEntity entity, CosmeticDef def, int axis, int value) {
        // There are seven axes, 0 to 6. Out-of-range axes and non-adjustable defs are ignored
        // silently.
        if (axis < 0 || axis >= 7 || !CosmeticAdjust.adjustable(def)) return;
        int[] values = adjust(entity, def);
        values[axis] = CosmeticAdjust.clamp(axis, value);
        CompoundTag entry = root(entity).getCompound(def.id().toString());
        // A neutral offset is removed rather than stored, so the entry stays minimal and active
        // sends no adjust tag.
        if (CosmeticAdjust.isNeutral(values)) entry.remove(ADJUST);
        else entry.putIntArray(ADJUST, values);
        save(entity, def, entry);
    }
    /** Zero the whole press-fit in one shot. */
    public static void resetAdjust(LivingEntity entity, CosmeticDef def) {
        CompoundTag entry = root(entity).getCompound(def.id().toString());
        // Skips the save when there is nothing to clear.
        if (!entry.contains(ADJUST)) return;
        entry.remove(ADJUST);
        save(entity, def, entry);
    }

    public static void setEnabled(LivingEntity entity, CosmeticDef def, boolean on) {
        CompoundTag entry = root(entity).getCompound(def.id().toString());
        // An explicit false also counts as a choice, so a byDefault cosmetic turned off stays off.
        entry.putBoolean(ON, on);
        save(entity, def, entry);
        // Enabling one def of an exclusive slot switches every other def in that slot off.
        if (on && !def.exclusive().isEmpty()) {
            for (CosmeticDef other : RaceCosmeticRegistry.INSTANCE.all()) {
                if (other != def && other.exclusive().equals(def.exclusive())) {
                    // Each rival gets an explicit off, so its byDefault can no longer revive it.
                    CompoundTag rival = root(entity).getCompound(other.id().toString());
                    rival.putBoolean(ON, false);
                    save(entity, other, rival);
                }
            }
        }
    }
    public static void setValue(LivingEntity entity, CosmeticDef def, int option, int value) {
        // Out-of-range option indexes are dropped without writing.
        if (option < 0 || option >= def.options().size()) return;
        CosmeticDef.OptionDef opt = def.options().get(option);
        CompoundTag entry = root(entity).getCompound(def.id().toString());
        CompoundTag options = entry.getCompound(OPTIONS);
        // Colour options go through CosmeticColor.write. Plain options are wrapped into 0..size-1
        // here as well as on read.
        if (opt.colors() != null) CosmeticColor.write(options, opt.id(), value, opt.choices().size());
        else options.putInt(opt.id(), Math.floorMod(value, opt.choices().size()));
        // Put back because the options compound may be a detached empty.
        entry.put(OPTIONS, options);
        save(entity, def, entry);
    }

    /** The entity's race families, including analyzed races and the wildcard family. */
    public static java.util.Set<String> families(LivingEntity entity) {
        return RaceFamilies.families(entity, WingCosmetics.clan(entity));
    }

    /** The entity's OWN families — natural clan and current race, without analyzed races or the
     *  wildcard family. Defaults read this instead of {@link #families}. */
    public static java.util.Set<String> nativeFamilies(LivingEntity entity) {
        // With borrowed false, this view leaves out the wildcard and anything analyzed.
        return RaceFamilies.families(entity, WingCosmetics.naturalClan(entity), false);
    }

    /**
     * Whether the entity qualifies for this cosmetic. A def that declares {@code skills} is gated
     * by those skills and its {@code nodes} only; otherwise any shared family, the wildcard family,
     * or a listed race qualifies. Parse failures are treated as "not held".
     */
    public static boolean eligible(LivingEntity entity, CosmeticDef def, java.util.Set<String> families) {
        // Dragonification has its own state-driven gate.
        if (Dragonification.DEF_ID.equals(def.id())) return Dragonification.eligible(entity);
        // An explicit skill/node grant replaces the family gate entirely.
        if (!def.skills().isEmpty()) return hasSkill(entity, def.skills()) && ownsNodes(entity, def.nodes());
        // "the_one" hangs off a status effect, not a race, and the wildcard does not grant it.
        if (def.families().contains(RaceFamilies.THE_ONE)) return families.contains(RaceFamilies.THE_ONE);
        if (families.contains(RaceFamilies.ALL)) return true; // opted into the wildcard group
        for (String f : def.families()) if (families.contains(f)) return true;
        // A race listed directly on the def qualifies even without a shared family.
        return RaceFamilies.matches(RaceFamilies.race(entity), def.races());
    }

    /** True when the entity has any listed skill. An empty list never matches. Garbage ids are
     *  skipped, never thrown: one bad entry must not lock out good ones. */
    public static boolean hasSkill(LivingEntity entity, java.util.List<String> skills) {
        io.github.manasmods.manascore.skill.api.Skills book =
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity);
        for (String raw : skills) {
            // Trimmed and lowercased before parsing; tryParse gives null on a malformed id, which
            // is skipped.
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.resources.ResourceLocation.tryParse(raw.trim().toLowerCase(java.util.Locale.ROOT));
            if (id != null && book.getSkill(id).isPresent()) return true;
        }
        return false;
    }

    /** True when the player owns ANY listed {@code "tree/node"}. An empty list always matches;
     *  a non-player never matches a non-empty list. */
    public static boolean ownsNodes(LivingEntity entity, java.util.List<String> nodes) {
        if (nodes.isEmpty()) return true;
        if (!(entity instanceof net.minecraft.world.entity.player.Player pl)) return false;
        for (String e : nodes) {
            // Splits at the last slash, so the tree id may contain slashes: "ns:a/b/node" gives
            // tree "ns:a/b" and node "node". No slash, or a leading one, gives no tree.
            int slash = e.lastIndexOf('/');
            net.minecraft.resources.ResourceLocation tree = slash <= 0 ? null :
                    net.minecraft.resources.ResourceLocation.tryParse(e.substring(0, slash).trim().toLowerCase(java.util.Locale.ROOT));
            // The node part is trimmed but not lowercased.
            if (tree != null && RacialProgressionService.owns(pl, tree, e.substring(slash + 1).trim())) return true;
        }
        return false;
    }

    /** Sentinel opt for {@link #apply}: set the silhouette-outline flag (value 1 = outlined, 0 = flat). */
    public static final int OUTLINE_OPTION = -2;

    /**
     * Server: apply one change from the settings screen. {@code option >= 0} sets that option's
     * value; {@code -2} sets the outline flag; {@code -3} resets the adjust offset;
     * {@code <= -10} sets adjust axis {@code -10 - option}; any other negative toggles on/off.
     */
    public static void apply(LivingEntity entity, String id, int option, int value) {
        // Unparseable or unregistered ids are ignored.
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(id);
        CosmeticDef def = rl == null ? null : RaceCosmeticRegistry.INSTANCE.get(rl);
        if (def == null) return;
        // Axis = -10 - option, so -10 is the first axis.
        if (option <= -10) {
            // -10 is axis 0 and -16 is axis 6; anything lower is rejected by setAdjust.
            setAdjust(entity, def, -10 - option, value);
            return;
        }
        if (option == -3) { resetAdjust(entity, def); return; } // reset every adjust axis
        if (option == OUTLINE_OPTION) { setOutlined(entity, def, value != 0); return; }
        // Reached by -1 and -4 to -9, since -2 and -3 returned above.
        if (option < 0) setEnabled(entity, def, value != 0);
        else setValue(entity, def, option, value);
    }

    /** Payload: the cosmetics that should RENDER (eligible + on), each resolved to chosen option indices. */
    public static CompoundTag active(LivingEntity entity) {
        // fams decides eligibility, while naturals only decides defaults, so an explicit on still
        // needs the full-family eligibility.
        java.util.Set<String> fams = families(entity);
        java.util.Set<String> naturals = nativeFamilies(entity);
        ListTag list = new ListTag();
        for (CosmeticDef def : RaceCosmeticRegistry.INSTANCE.all()) {
            if (!eligible(entity, def, fams) || !enabled(entity, def, naturals)) continue;
            // The Dragonification overlay is only sent while it is active.
            if (Dragonification.DEF_ID.equals(def.id()) && !Dragonification.active(entity)) continue;
            CompoundTag e = new CompoundTag();
            e.putString("id", def.id().toString());
            // Chosen values, passed through the dragon form and Dragonification resolvers.
            int[] values = Dragonification.resolve(entity, def, DragonFormTypes.resolve(entity, def, values(entity, def)));
            e.putIntArray("o", values);
            e.putBoolean("flat", !outlined(entity, def));
            // Only ship the offset when it does something.
            int[] tune = adjust(entity, def);
            if (!CosmeticAdjust.isNeutral(tune)) e.putIntArray(ADJUST_TAG, tune);
            list.add(e);
        }
        CompoundTag out = new CompoundTag();
        out.put("list", list);
        return out;
    }

    /** Server: resolve the player's dragon form from {@link #active} and send their active cosmetics to them and everyone tracking them. */
    public static void sync(ServerPlayer player) {
        CompoundTag active = active(player);
        DragonFormState.update(false, player.getId(), active, RaceCosmeticRegistry.INSTANCE::get);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new RaceCosmeticSyncPayload(player.getId(), active));
    }

    /** Payload for the settings screen: EVERY cosmetic's on/option/outline/adjust state,
     *  keyed by id, regardless of eligibility. */
    public static CompoundTag selections(LivingEntity entity) {
        CompoundTag out = new CompoundTag();
        java.util.Set<String> naturals = nativeFamilies(entity);
        for (CosmeticDef def : RaceCosmeticRegistry.INSTANCE.all()) {
            CompoundTag e = new CompoundTag();
            e.putBoolean("on", enabled(entity, def, naturals));
            e.putIntArray("o", values(entity, def));
            e.putBoolean("flat", !outlined(entity, def));
            // Unlike active, the adjust array is sent even when neutral.
            e.putIntArray(ADJUST_TAG, adjust(entity, def)); // always present
            out.put(def.id().toString(), e);
        }
        return out;
    }

    /** The ids this entity qualifies for. */
    public static java.util.List<String> eligibleIds(LivingEntity entity) {
        java.util.Set<String> fams = families(entity);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (CosmeticDef def : RaceCosmeticRegistry.INSTANCE.all())
            if (eligible(entity, def, fams)) out.add(def.id().toString());
        return out;
    }
}
