package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareSoulConfig;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.SyncSoulCapabilityPacket;
import com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni.ElementalSoulTypeBonuses;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player soul data: soul count, type, trait, bonus soul queues and the
 * Ultimate Skill pool, together with NBT serialisation, rolling and grant handling.
 */
public class SoulData implements ISoulData {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private int soulCount;
    @Nullable private SoulType     soulType;   // null = not yet rolled
    /**
     * Set only by applyTypeGrants for types other than BATTLE and FANTASY, cleared by
     * clearSoulTypeHistory, and seeded from soulType when loading a tag without it.
     */
    @Nullable private SoulType     lastAppliedSoulType;   // type the grants were last applied for
    private           SoulTrait    soulTrait = SoulTrait.UNASSIGNED;
    private boolean elementalSoulBolstered;
    private int charybdisKills;

    /** Queued bonus Soul Types. */
    private final List<SoulType> bonusSoulTypes = new ArrayList<>();

    /** Queued bonus Soul Traits. */
    private final List<SoulTrait> bonusSoulTraits = new ArrayList<>();

    /** Ultimate Skill IDs held by the player, without duplicates. */
    private final List<ResourceLocation> ultimateSkills = new ArrayList<>();

    /**
     * How many Ultimate Skills the player should hold.
     * {@code -1} means uninitialized.
     */
    private int ultimateSlots = -1;

    // -------------------------------------------------------------------------
    // Soul count
    // -------------------------------------------------------------------------

    @Override
    public void setSoulCount(int count) {
        // Negative counts become 0, e.g. -5 gives 0.
        this.soulCount = Math.max(0, count);
    }

    @Override
    public void addSouls(int amount) {
        // A negative amount acts as a removal floored at 0; a sum past Integer.MAX_VALUE wraps
        // negative and is then clamped to 0.
        this.soulCount = Math.max(0, soulCount + amount);
    }

    @Override
    public void removeSouls(int amount) {
        // Removing more than held floors at 0, e.g. 3 - 5 gives 0.
        this.soulCount = Math.max(0, soulCount - amount);
    }

    /** Writes all soul data into the given tag. */
    @Override
    public void writeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        // Writes the same keys as serializeNBT; both must stay in step with the names read in
        // deserializeNBT.
        tag.putInt("soulCount", soulCount);
        tag.putInt("charybdisKills", charybdisKills);
        tag.putBoolean("elementalSoulBolstered", elementalSoulBolstered);

        if (!bonusSoulTypes.isEmpty()) {
            ListTag list = new ListTag();
            for (SoulType t : bonusSoulTypes) list.add(StringTag.valueOf(t.name()));
            tag.put("bonusSoulTypes", list);
        }
        if (!bonusSoulTraits.isEmpty()) {
            ListTag list = new ListTag();
            for (SoulTrait t : bonusSoulTraits) list.add(StringTag.valueOf(t.name()));
            tag.put("bonusSoulTraits", list);
        }
        // -1 is not written; deserializeNBT treats a missing key as -1 again.
        if (ultimateSlots >= 0) tag.putInt("ultimateSlots", ultimateSlots);
        if (!ultimateSkills.isEmpty()) {
            ListTag list = new ListTag();
            for (ResourceLocation id : ultimateSkills) list.add(StringTag.valueOf(id.toString()));
            tag.put("ultimateSkills", list);
        }

        if (soulType != null) {
            tag.putString("soulType", soulType.name());
        }
        if (lastAppliedSoulType != null) {
            tag.putString("lastAppliedSoulType", lastAppliedSoulType.name());
        }
        // Unlike writeSoulTraitNbt, this writes UNASSIGNED by name.
        if (soulTrait != null) {
            tag.putString("soulTrait", soulTrait.name());
        }
    }

    @Override
    public int getSoulCount() {
        return soulCount;
    }

    // -------------------------------------------------------------------------
    // Ultimate slots
    // -------------------------------------------------------------------------

    @Override
    public int getUltimateSlots() {
        return ultimateSlots;
    }

    @Override
    public void setUltimateSlots(int slots) {
        // Every negative value collapses to the -1 uninitialized marker, e.g. -7 gives -1; 0 and
        // above are kept as given.
        this.ultimateSlots = slots < 0 ? -1 : Math.max(0, slots);
    }

    // -------------------------------------------------------------------------
    // Soul type / trait
    // -------------------------------------------------------------------------

    @Override
    @Nullable
    public SoulType getSoulType() {
        return soulType;
    }

    @Override
    public void setSoulType(@Nullable SoulType type) {
        this.soulType = type;
    }

    /**
     * Last Soul Type for which the element grants were applied.
     * May be null on a fresh player or after {@link #clearSoulTypeHistory()}.
     */
    @Nullable
    public SoulType getLastAppliedSoulType() {
        return lastAppliedSoulType;
    }

    /** Forgets which Soul Type this player last had grants applied for. */
    public void clearSoulTypeHistory() {
        this.lastAppliedSoulType = null;
    }

    @Override
    public SoulTrait getSoulTrait() {
        return soulTrait;
    }

    @Override
    public void setSoulTrait(SoulTrait trait) {
        // Soul STRIP diagnostic: log a stack trace whenever a real trait is
        // cleared by a null or UNASSIGNED argument.
        if (trait == null || trait == SoulTrait.UNASSIGNED) {
            // Only clearing a real trait is logged; setting UNASSIGNED or null over UNASSIGNED
            // stays quiet.
            if (this.soulTrait != null && this.soulTrait != SoulTrait.UNASSIGNED) {
                TRNightmare.LOGGER.warn("Soul STRIP: soulTrait set from {} to {} - stack trace:",
                        this.soulTrait, trait);
                Thread.dumpStack();
            }
        }
        // Null is normalised to UNASSIGNED, so this setter never stores null.
        trait = trait != null ? trait : SoulTrait.UNASSIGNED;
        this.soulTrait = trait;
    }

    // -------------------------------------------------------------------------
    // Rolling
    // -------------------------------------------------------------------------

    /**
     * Rolls a Soul Type using per-type weights from {@link NightmareSoulConfig}.
     * Excludes TIME and EMPTY from the roll.
     */
    @Override
    public SoulType rollSoulType(RandomSource random) {
        // LinkedHashMap keeps enum declaration order, so the same random value always maps to the
        // same type.
        Map<SoulType, Integer> weights = new LinkedHashMap<>();
        NightmareSoulConfig.SoulTypes cfg = soulTypeCfg();
        for (SoulType t : SoulType.values()) {
            if (t == SoulType.TIME || t == SoulType.EMPTY) continue;
            // Negative config weights count as 0, and zero-weight types are left out of the roll
            // entirely.
            int w = Math.max(0, cfg.weightFor(t));
            if (w > 0) weights.put(t, w);
        }
        return pickWeightedType(random, weights);
    }

    /**
     * Rolls a Soul Trait using per-trait weights from
     * {@link NightmareSoulConfig.SoulTraits}, excluding human-soul traits.
     */
    @Override
    public SoulTrait rollSoulTrait(boolean hasTimeSoulType, RandomSource random) {
        return rollSoulTrait(hasTimeSoulType, random, false);
    }

    /**
     * Rolls a Soul Trait. Excludes UNASSIGNED, TIME and evolved-only traits, and
     * human-soul traits unless {@code allowHuman} is set. NEUTRAL is weighted as
     * its own entry; if the player has a Time Soul Type, NEUTRAL becomes TIME.
     */
    @Override
    public SoulTrait rollSoulTrait(boolean hasTimeSoulType, RandomSource random, boolean allowHuman) {
        Map<SoulTrait, Integer> weights = new LinkedHashMap<>();
        NightmareSoulConfig.SoulTraits cfg = soulTraitCfg();
        for (SoulTrait t : SoulTrait.values()) {
            // TIME is never rolled directly; it only appears by remapping a NEUTRAL roll for
            // players with a Time Soul Type.
            if (t == SoulTrait.UNASSIGNED || t == SoulTrait.NEUTRAL || t == SoulTrait.TIME) continue;
            if (t.isEvolvedOnly()) continue;
            if (t.isHumanSoul() && !allowHuman) continue;
            int w = Math.max(0, cfg.weightFor(t));
            if (w > 0) weights.put(t, w);
        }
        // NEUTRAL is inserted after all other traits, so it takes the top of the cumulative range
        // and is the only entry that can turn into TIME.
        int neutralW = Math.max(0, cfg.weightFor(SoulTrait.NEUTRAL));
        if (neutralW > 0) weights.put(SoulTrait.NEUTRAL, neutralW);
        SoulTrait picked = pickWeightedTrait(random, weights);
        if (hasTimeSoulType && picked == SoulTrait.NEUTRAL) return SoulTrait.TIME;
        return picked;
    }

    private static NightmareSoulConfig.SoulTypes soulTypeCfg() {
        NightmareSoulConfig root = ConfigRegistry.getConfig(NightmareSoulConfig.class);
        // A missing config, or a missing section, falls back to a freshly built default section.
        return (root != null && root.SoulTypes != null) ? root.SoulTypes : new NightmareSoulConfig.SoulTypes();
    }

    private static NightmareSoulConfig.SoulTraits soulTraitCfg() {
        NightmareSoulConfig root = ConfigRegistry.getConfig(NightmareSoulConfig.class);
        return (root != null && root.SoulTraits != null) ? root.SoulTraits : new NightmareSoulConfig.SoulTraits();
    }

    /**
     * Picks a Soul Type by relative integer weight; falls back to FLAME when
     * no type has a positive weight.
     */
    private static SoulType pickWeightedType(RandomSource random, Map<SoulType, Integer> weights) {
        // Example: weights A=3, B=1 give total 4 and r in 0..3; r 0 to 2 picks A, r 3 picks B.
        int total = weights.values().stream().mapToInt(Integer::intValue).sum();
        // nextInt needs a positive bound, so an empty or all-zero weight map returns FLAME without
        // drawing, even if FLAME itself has weight 0.
        if (total <= 0) return SoulType.FLAME;
        int r = random.nextInt(total);
        int acc = 0;
        for (Map.Entry<SoulType, Integer> e : weights.entrySet()) {
            acc += e.getValue();
            if (r < acc) return e.getKey();
        }
        // Reached only if the loop finds nothing, which cannot happen when total > 0 because the
        // last acc equals total.
        return SoulType.FLAME;
    }

    private static SoulTrait pickWeightedTrait(RandomSource random, Map<SoulTrait, Integer> weights) {
        int total = weights.values().stream().mapToInt(Integer::intValue).sum();
        // With no positive weights this returns NEUTRAL, which the caller still turns into TIME
        // for a Time Soul Type.
        if (total <= 0) return SoulTrait.NEUTRAL;
        int r = random.nextInt(total);
        int acc = 0;
        for (Map.Entry<SoulTrait, Integer> e : weights.entrySet()) {
            acc += e.getValue();
            if (r < acc) return e.getKey();
        }
        return SoulTrait.NEUTRAL;
    }

    // -------------------------------------------------------------------------
    // Charybdis kill counter
    // -------------------------------------------------------------------------

    @Override
    public int getCharybdisKills() {
        return charybdisKills;
    }

    @Override
    public void addCharybdisKill() {
        // No upper bound; the count only ever grows here.
        this.charybdisKills++;
    }

    public void setCharybdisKills(int count) {
        // Negative counts become 0.
        this.charybdisKills = Math.max(0, count);
    }

    @Override
    public boolean isElementalSoulBolstered() {
        return elementalSoulBolstered;
    }

    @Override
    public void setElementalSoulBolstered(boolean bolstered) {
        this.elementalSoulBolstered = bolstered;
    }

    // -------------------------------------------------------------------------
    // Grants on assignment (server only)
    // -------------------------------------------------------------------------

    /** Write this data back to its persisted copy in {@link SoulCapabilityProvider}. */
    public void persist(Player player) {
        SoulCapabilityProvider.persist(player, this);
    }

    /** The attached {@link ISoulData} for a player, if any. */
    public static Optional<ISoulData> getFrom(Player player) {
        // Empty when the player has no soul capability attached.
        return Optional.ofNullable(player.getCapability(SoulCapabilityProvider.CAPABILITY));
    }

    /**
     * Applies the per-type grants with chat notifications.
     */
    @Override
    public void applyTypeGrants(Player player) {
        applyTypeGrants(player, true);
    }

    /**
     * Applies all per-type grants: element sync, type bonuses, resistance skill,
     * and for types other than Battle and Fantasy the manipulation and magic
     * transformation skills.
     *
     * @param notify if {@code false}, skip all chat messages
     */
    public void applyTypeGrants(Player player, boolean notify) {
        // Grants and messages happen only on the server; a client-side player gets nothing.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // Nothing is granted until a type exists, and lastAppliedSoulType stays unchanged.
        if (soulType == null) return;

        SoulCapabilityProvider.syncNightmareElement(serverPlayer, soulType);

        ElementalSoulTypeBonuses.applyForSoulType(player, soulType);

        if (notify) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.soul.type.assign",
                            Component.translatable(soulType.getTranslationKey())
                                    .withStyle(soulType.toNightmareElemental().getChatFormatting()))
                            .withStyle(ChatFormatting.AQUA),
                    false);
        }

        // Resistance skill
        ManasSkill resistSkill = soulType.getResistanceSkill();
        // The hasSkill check lets applyTypeGrants run repeatedly without relearning or
        // re-announcing a skill the player already has.
        if (resistSkill != null && !SkillUtils.hasSkill(player, resistSkill)) {
            SoulSkillGrants.learnSoulTypeGrant(player, resistSkill);
            if (notify) {
                displayResistGrant(player, resistSkill);
            }
        }

        // Battle and Fantasy get no manipulation or magic transformation grants.
        if (soulType != SoulType.BATTLE && soulType != SoulType.FANTASY) {
            // Manipulation skill for the mapped base Element, if any.
            Optional<Element> mappedOpt = soulType.toElement();
            // Types with no mapped Element, or whose Element has no manipulation skill, get no
            // manipulation grant.
            mappedOpt.ifPresent(base -> {
                ManasSkill manipulation = NightmareElemental.manipulationSkillFor(base);
                if (manipulation != null && !SkillUtils.hasSkill(player, manipulation)) {
                    SoulSkillGrants.learnSoulTypeGrant(player, manipulation);
                    if (notify) {
                        displaySkillGrant(player, manipulation);
                    }
                }
            });

            // Magic transformation; skipped when the type has none.
            ManasSkill magicTransform = soulType.getMagicTransformSkill();
            // lastAppliedSoulType is updated only inside this non-Battle, non-Fantasy branch, so
            // applying grants for BATTLE or FANTASY leaves the previous value in place.
            if (magicTransform != null && !SkillUtils.hasSkill(player, magicTransform)) {
                SoulSkillGrants.learnSoulTypeGrant(player, magicTransform);
                if (notify) {
                    displaySkillGrant(player, magicTransform);
                }
            }

            // Record the type we applied grants for.
            this.lastAppliedSoulType = this.soulType;
        }
    }

    // -------------------------------------------------------------------------
    // Time Soul assignment
    // -------------------------------------------------------------------------

    /**
     * Assigns the {@link SoulType#TIME Time Soul Type} to a player, overriding any
     * previously rolled type, and applies its grants.
     *
     * @param player the server player to grant the Time Soul to
     */
    public void assignTimeSoulType(ServerPlayer player) {
        // The type is set before the grants because applyTypeGrants reads soulType; the trait is
        // left unchanged.
        setSoulType(SoulType.TIME);
        applyTypeGrants(player);
    }

    // -------------------------------------------------------------------------
    // NBT read / write helpers
    // -------------------------------------------------------------------------

    /** Overwrites the soul type in memory from its enum name; null, empty or unknown names clear it. */
    public void readSoulTypeNbt(@Nullable String name) {
        // Null, empty and unknown names all clear the type rather than throw.
        if (name != null && !name.isEmpty()) {
            try {
                this.soulType = SoulType.valueOf(name);
            } catch (IllegalArgumentException e) {
                this.soulType = null;
            }
        } else {
            this.soulType = null;
        }
    }

    /** Returns the enum name of the current soul type, or {@code null}. */
    @Nullable
    public String writeSoulTypeNbt() {
        return soulType != null ? soulType.name() : null;
    }

    @Override
    @Nullable
    public SoulType readSoulTypeNbt(CompoundTag tag) {
        if (tag != null) {
            for (SoulType type : SoulType.values()) {
                // A missing or unrecognised name matches no constant, giving null instead of an
                // exception.
                if (tag.getString("soulType").equals(type.name())) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    @Nullable
    public SoulTrait readSoulTraitNbt(CompoundTag tag) {
        if (tag != null) {
            for (SoulTrait type : SoulTrait.values()) {
                if (tag.getString("soulTrait").equals(type.name())) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    @Nullable
    public SoulTrait readSoulTraitNbt(Tag tag) {
        if (tag != null) {
            for (SoulTrait type : SoulTrait.values()) {
                if (tag.getAsString().equals(type.name())) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Sends the player's soul data to the player and to everyone tracking them.
     * Does nothing on the client or when the player has no soul data.
     */
    public static void sync(Player player){
        // Clients never send; only a server player's data is synced.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        ISoulData data = serverPlayer.getCapability(SoulCapabilityProvider.CAPABILITY);
        // Players without soul data are not synced.
        if (data == null) return;

        // Send the packet to the player themselves, and others in range (trackers)
        NightmareNetwork.sendToAllTrackingAndSelf(
                new SyncSoulCapabilityPacket(data, serverPlayer.registryAccess(), serverPlayer.getId()),
                serverPlayer
        );
    }

    @Override
    @Nullable
    public SoulType readSoulTypeNbt(Tag tag) {
        if (tag != null) {
            for (SoulType type : SoulType.values()) {
                if (tag.getAsString().equals(type.name())) {
                    return type;
                }
            }
        }
        return null;
    }

    public void readSoulTraitNbt(@Nullable String name) {
        // Assigns the field directly, bypassing the STRIP warning in setSoulTrait.
        this.soulTrait = SoulTrait.fromId(name);
    }

    public SoulTrait readSoulTraitString(@Nullable String name) {
        return SoulTrait.fromId(name);
    }

    /** Returns the enum name of the current soul trait, or {@code null} if UNASSIGNED. */
    @Nullable
    public String writeSoulTraitNbt() {
        // UNASSIGNED is reported as null here, while serializeNBT writes its name.
        return soulTrait == SoulTrait.UNASSIGNED ? null : soulTrait.name();
    }

    // -------------------------------------------------------------------------
    // Bonus queues
    // -------------------------------------------------------------------------

    @Override
    public List<SoulType> getBonusSoulTypes() {
        // Returns an unmodifiable snapshot; changing it never touches the queue.
        return List.copyOf(bonusSoulTypes);
    }

    @Override
    public List<SoulTrait> getBonusSoulTraits() {
        return List.copyOf(bonusSoulTraits);
    }

    @Override
    public void addBonusSoulType(SoulType type) {
        // Nulls are dropped; duplicate types are kept and each is popped separately.
        if (type != null) bonusSoulTypes.add(type);
    }

    @Override
    public void addBonusSoulTrait(SoulTrait trait) {
        // UNASSIGNED is never queued, matching what the NBT readers drop.
        if (trait != null && trait != SoulTrait.UNASSIGNED) bonusSoulTraits.add(trait);
    }

    @Override
    @Nullable
    public SoulType popBonusSoulType() {
        if (bonusSoulTypes.isEmpty()) return null;
        // Last in, first out: after adding A then B, the first pop returns B.
        return bonusSoulTypes.remove(bonusSoulTypes.size() - 1);
    }

    @Override
    @Nullable
    public SoulTrait popBonusSoulTrait() {
        if (bonusSoulTraits.isEmpty()) return null;
        return bonusSoulTraits.remove(bonusSoulTraits.size() - 1);
    }

    @Override
    public void clearBonusSouls() {
        // Soul STRIP diagnostic: surface the call site whenever this fires
        // while there ARE actually queued bonus souls (so legitimate clears
        // are quiet, but accidental wipes are loud).
        if (!bonusSoulTypes.isEmpty() || !bonusSoulTraits.isEmpty()) {
            TRNightmare.LOGGER.warn("Soul STRIP: clearBonusSouls called - had {} types and {} traits - stack trace:",
                    bonusSoulTypes.size(), bonusSoulTraits.size());
            Thread.dumpStack();
        }
        bonusSoulTypes.clear();
        bonusSoulTraits.clear();
    }

    @Override
    public boolean hasBonusSouls() {
        return !bonusSoulTypes.isEmpty() || !bonusSoulTraits.isEmpty();
    }

    // -------------------------------------------------------------------------
    // Ultimate Skills pool
    // -------------------------------------------------------------------------

    @Override
    public List<ResourceLocation> getUltimateSkills() {
        return List.copyOf(ultimateSkills);
    }

    @Override
    public void addUltimateSkill(ResourceLocation skillId) {
        // Duplicates and nulls are ignored, so each id is held at most once.
        if (skillId != null && !ultimateSkills.contains(skillId)) ultimateSkills.add(skillId);
    }

    @Override
    @Nullable
    public ResourceLocation popUltimateSkill() {
        if (ultimateSkills.isEmpty()) return null;
        // Last in, first out, like the bonus queues.
        return ultimateSkills.remove(ultimateSkills.size() - 1);
    }

    @Override
    public boolean hasUltimateSkills() {
        return !ultimateSkills.isEmpty();
    }

    /**
     * Reads bonus-soul lists and Ultimate Skills from a saved tag. Silently
     * ignores missing or unrecognised entries.
     */
    public void readBonusSoulsNbt(CompoundTag tag) {
        // Replaces the in-memory lists instead of merging with them.
        bonusSoulTypes.clear();
        bonusSoulTraits.clear();
        ultimateSkills.clear();
        if (tag.contains("bonusSoulTypes")) {
            ListTag list = tag.getList("bonusSoulTypes", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                // Unknown type names are skipped, and the remaining entries keep their saved
                // order.
                try { bonusSoulTypes.add(SoulType.valueOf(list.getString(i))); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        if (tag.contains("bonusSoulTraits")) {
            ListTag list = tag.getList("bonusSoulTraits", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                SoulTrait t = SoulTrait.fromId(list.getString(i));
                // Names that resolve to UNASSIGNED are dropped, as in addBonusSoulTrait.
                if (t != SoulTrait.UNASSIGNED) bonusSoulTraits.add(t);
            }
        }
        if (tag.contains("ultimateSkills")) {
            ListTag list = tag.getList("ultimateSkills", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                // Malformed ids make tryParse return null and are skipped; this path does not
                // remove duplicates the way addUltimateSkill does.
                ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
                if (id != null) ultimateSkills.add(id);
            }
        }
    }

    /** Writes bonus-soul lists and Ultimate Skills to a tag. Omits empty lists. */
    public void writeBonusSoulsNbt(CompoundTag tag) {
        // Writes only the lists; ultimateSlots, type, trait and counters are not included.
        if (!bonusSoulTypes.isEmpty()) {
            ListTag list = new ListTag();
            for (SoulType t : bonusSoulTypes) list.add(StringTag.valueOf(t.name()));
            tag.put("bonusSoulTypes", list);
        }
        if (!bonusSoulTraits.isEmpty()) {
            ListTag list = new ListTag();
            for (SoulTrait t : bonusSoulTraits) list.add(StringTag.valueOf(t.name()));
            tag.put("bonusSoulTraits", list);
        }
        if (!ultimateSkills.isEmpty()) {
            ListTag list = new ListTag();
            for (ResourceLocation id : ultimateSkills) list.add(StringTag.valueOf(id.toString()));
            tag.put("ultimateSkills", list);
        }
    }

    // -------------------------------------------------------------------------
    // Display helpers
    // -------------------------------------------------------------------------

    private static void displaySkillGrant(Player player, ManasSkill skill) {
        player.displayClientMessage(
                Component.translatable("trnightmare.element.skill_granted",
                         Component.translatable(String.valueOf(skill.getName()))
                                 .withStyle(ChatFormatting.DARK_AQUA))
                          .withStyle(ChatFormatting.GRAY),
                false);
    }

    private static void displayResistGrant(Player player, ManasSkill skill) {
        player.displayClientMessage(
                Component.translatable("trnightmare.element.resist_granted",
                        Component.translatable(String.valueOf(skill.getName()))
                         .withStyle(ChatFormatting.DARK_GREEN))
                          .withStyle(ChatFormatting.GRAY),
                false);
    }

    // -------------------------------------------------------------------------
    // NBT
    // -------------------------------------------------------------------------

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        tag.putInt("soulCount", soulCount);
        tag.putInt("charybdisKills", charybdisKills);
        tag.putBoolean("elementalSoulBolstered", elementalSoulBolstered);

        if (!bonusSoulTypes.isEmpty()) {
            ListTag list = new ListTag();
            for (SoulType t : bonusSoulTypes) list.add(StringTag.valueOf(t.name()));
            tag.put("bonusSoulTypes", list);
        }
        if (!bonusSoulTraits.isEmpty()) {
            ListTag list = new ListTag();
            for (SoulTrait t : bonusSoulTraits) list.add(StringTag.valueOf(t.name()));
            tag.put("bonusSoulTraits", list);
        }
        if (ultimateSlots >= 0) tag.putInt("ultimateSlots", ultimateSlots);
        if (!ultimateSkills.isEmpty()) {
            ListTag list = new ListTag();
            for (ResourceLocation id : ultimateSkills) list.add(StringTag.valueOf(id.toString()));
            tag.put("ultimateSkills", list);
        }

        if (soulType != null) {
            tag.putString("soulType", soulType.name());
        }
        if (lastAppliedSoulType != null) {
            tag.putString("lastAppliedSoulType", lastAppliedSoulType.name());
        }
        if (soulTrait != null) {
            tag.putString("soulTrait", soulTrait.name());
        }
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        // Clear first to avoid accumulation if deserializeNBT is called twice
        bonusSoulTypes.clear();
        bonusSoulTraits.clear();
        ultimateSkills.clear();

        // A missing key keeps the current in-memory value; only the three lists are always cleared
        // before reading.
        if (tag.contains("soulCount")) {
            this.soulCount = Math.max(0, tag.getInt("soulCount"));
        }
        if (tag.contains("charybdisKills")) {
            this.charybdisKills = Math.max(0, tag.getInt("charybdisKills"));
        }
        if (tag.contains("elementalSoulBolstered")) {
            this.elementalSoulBolstered = tag.getBoolean("elementalSoulBolstered");
        }

        if (tag.contains("ultimateSlots")) {
            // Any stored value below -1 becomes -1, and a missing key resets the slots to -1
            // rather than keeping the old value.
            this.ultimateSlots = Math.max(-1, tag.getInt("ultimateSlots"));
        } else {
            this.ultimateSlots = -1; // uninitialized
        }

        // getList returns an empty list when the key is missing or holds another tag type, so
        // these loops then add nothing.
        var list = tag.getList("bonusSoulTypes", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            try { bonusSoulTypes.add(SoulType.valueOf(list.getString(i))); }
            catch (IllegalArgumentException ignored) {}
        }
        var traitList = tag.getList("bonusSoulTraits", Tag.TAG_STRING);
        for (int i = 0; i < traitList.size(); i++) {
            SoulTrait t = SoulTrait.fromId(traitList.getString(i));
            if (t != SoulTrait.UNASSIGNED) bonusSoulTraits.add(t);
        }

        var skillList = tag.getList("ultimateSkills", Tag.TAG_STRING);
        for (int i = 0; i < skillList.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(skillList.getString(i));
            if (id != null) ultimateSkills.add(id);
        }

        // An unknown stored name makes readSoulTypeNbt return null, which clears the loaded type.
        if (tag.contains("soulType")) {
            soulType = this.readSoulTypeNbt(tag);
        }
        // Must run after soulType is loaded, because a tag without lastAppliedSoulType seeds it
        // from that value; an unknown stored name leaves it null.
        if (tag.contains("lastAppliedSoulType")) {
            try {
                lastAppliedSoulType = SoulType.valueOf(tag.getString("lastAppliedSoulType"));
            } catch (IllegalArgumentException ignored) {
                lastAppliedSoulType = null;
            }
        } else if (tag.contains("soulType")) {
            // Tags without lastAppliedSoulType: seed it from the loaded soul type.
            lastAppliedSoulType = soulType;
        }
        if (tag.contains("soulTrait")) {
            // Goes through fromId instead of setSoulTrait, so loading an UNASSIGNED trait logs no
            // STRIP warning.
            soulTrait = this.readSoulTraitString(tag.getString("soulTrait"));
        }
    }
}
