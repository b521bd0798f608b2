package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.life.SubordinateLife;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.item.misc.BattlewillManualItem;
import io.github.manasmods.tensura.item.misc.MagicTomeItem;
import io.github.manasmods.tensura.race.RaceUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the configured "skills it can teach" list into actual {@link ManasSkill}s.
 *
 * <p>Entries are skill registry ids ({@code tensura:fire_magic}), or {@code spirit:<element>} to
 * expand to every {@link SpiritualMagic} of that element at or below the given rank. Resolved lists
 * are cached per (entry-list, rank).</p>
 */
public final class SubordinateLearning {
    public static final String SPIRIT_PREFIX = "spirit:";

    /** Resolved skills keyed by the joined entries and the rank. Cleared only via {@link #clearCache}. */
    private static final Map<String, List<ManasSkill>> RESOLVED = new ConcurrentHashMap<>();

    /** Entity type ids of elemental operators and the spirit-magic {@link Element} each one is bonded to. */
    private static final Map<String, Element> OPERATOR_ELEMENTS = Map.ofEntries(
            Map.entry("tensura:ifrit", Element.FLAME),
            Map.entry("tensura:salamander", Element.FLAME),
            Map.entry("tensura:undine", Element.WATER),
            Map.entry("tensura:sylphide", Element.WIND),
            Map.entry("tensura:akash", Element.SPACE),
            Map.entry("tensura:war_gnome", Element.EARTH),
            Map.entry("tensura:beast_gnome", Element.EARTH)
    );

    private SubordinateLearning() {
    }

    /** Drop the resolved-skill cache. */
    public static void clearCache() {
        RESOLVED.clear();
    }

    /** Resolve an entry list + rank to concrete skills, cached. */
    public static List<ManasSkill> resolve(List<String> entries, String maxLevel) {
        // The key is the entries joined with "|" plus "#" and the rank. For example,
        // ["tensura:fire_magic", "spirit:water"] with "high" gives
        // "tensura:fire_magic|spirit:water#high". Entries are not trimmed here, so lists that
        // differ only in spacing or rank spelling take separate cache slots.
        String key = String.join("|", entries) + "#" + maxLevel;
        // Each key is resolved once, and the result stays until clearCache. Skills registered
        // later are not picked up before then.
        return RESOLVED.computeIfAbsent(key, k -> {
            // A rank that matches no SpiritLevel falls back to MEDIUM (see level).
            SpiritualMagic.SpiritLevel cap = level(maxLevel);
            // Insertion order is kept and duplicates are dropped, so a skill both listed by id and
            // matched by a spirit entry appears once, at its first position.
            Set<ManasSkill> out = new LinkedHashSet<>();
            for (String raw : entries) {
                if (raw == null || raw.isBlank()) continue;
                String entry = raw.trim();
                // The prefix and the element name after it both match case-insensitively. An
                // element name that matches nothing adds no skills and raises no error.
                if (entry.toLowerCase(Locale.ROOT).startsWith(SPIRIT_PREFIX)) {
                    Element element = element(entry.substring(SPIRIT_PREFIX.length()));
                    if (element != null) out.addAll(spiritMagics(element, cap));
                } else {
                    ManasSkill skill = skill(entry);
                    if (skill != null) out.add(skill);
                }
            }
            // The cached list is immutable, so no caller can change what later callers get.
            return List.copyOf(out);
        });
    }

    /** The skill for a registry id, or {@code null} when malformed/missing. */
    public static @Nullable ManasSkill skill(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // The contains check makes a well-formed but unregistered id return null.
        if (rl == null || !SkillAPI.getSkillRegistry().contains(rl)) return null;
        return SkillAPI.getSkillRegistry().get(rl);
    }

    /** Every {@link SpiritualMagic} of {@code element} whose level is at or below {@code cap}. */
    public static List<ManasSkill> spiritMagics(Element element, SpiritualMagic.SpiritLevel cap) {
        List<ManasSkill> out = new ArrayList<>();
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (skill instanceof SpiritualMagic magic && magic.getElemental() == element
                    && magic.getLevel().ordinal() <= cap.ordinal()) {
                out.add(skill);
            }
        }
        return out;
    }

    /** Whether the entity already knows {@code skill}. */
    public static boolean knows(LivingEntity user, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(user).getSkill(skill).isPresent();
    }

    /**
     * Whether {@code user} could newly learn {@code skill}: never when it is already known; a
     * Tensura skill defers to its {@code canLearnSkill} check on a default instance, and one that
     * throws is treated as not learnable. Any other skill is learnable.
     */
    public static boolean canLearn(LivingEntity user, ManasSkill skill) {
        // This runs first so an already-known skill never reaches canLearnSkill.
        if (knows(user, skill)) return false;
        if (skill instanceof TensuraSkill tensura) {
            try {
                // The check runs against a fresh default instance, not anything the entity holds.
                return tensura.canLearnSkill(tensura.createDefaultInstance(), user);
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grant {@code skill} to {@code user} through Tensura's {@link SkillHelper#learnSkill}.
     *
     * @return {@code true} when the skill was newly granted; {@code false} also when granting threw.
     */
    public static boolean learn(LivingEntity user, ManasSkill skill) {
        try {
            return SkillHelper.learnSkill(user, skill.createDefaultInstance());
        } catch (RuntimeException ignored) {
            // Treat a failure as not-newly-granted and move on.
            return false;
        }
    }

    /** Result of a step toward learning a skill (see {@link #lesson}). */
    public enum Lesson {
        LEARNED,    // the skill is now fully learned
        PROGRESS,   // gained learning points, still learning
        STARTED,    // newly started learning, no points gained yet
        REVIEWED,   // already known, gained mastery instead
        KNOWN,      // already known / mastered — nothing to gain
        CANNOT      // cannot learn it (incompatible, requirements not met or an error)
    }

    /**
     * One learning step for {@code student} in {@code skill}. {@code amount} is the Tensura learning
     * point added to a skill still being learned; a skill already learned gains {@code reviewMastery}
     * mastery instead. A skill not yet known is first acquired as a learning instance. Both amounts
     * are scaled by the student's {@link SubordinateLife#learningMultiplier}.
     */
    public static Lesson lesson(LivingEntity student, ManasSkill skill, double amount, double reviewMastery) {
        if (!(skill instanceof TensuraSkill tensura)) return Lesson.CANNOT; // plain ManasSkill: no Tensura progression
        // The multiplier is applied before any branch, so both amounts scale. A multiplier of 0
        // makes both non-positive: a finished skill then returns KNOWN, and a skill in progress
        // gets no points.
        double is = SubordinateLife.learningMultiplier(student);
        amount *= is; // learning speed
        reviewMastery *= is; // a finished skill's only other gain scales the same way
        try {
            Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(student).getSkill(skill);
            // Mastery of 0 or more marks a finished skill. A present instance with negative
            // mastery is still being learned and falls through to the learning path below.
            if (existing.isPresent() && existing.get().getMastery() >= 0) {
                ManasSkillInstance instance = existing.get();
                // A finished skill has reached its ceiling: its growth is mastery instead (see reviewMastery).
                if (instance.isTemporarySkill() || instance.isMastered(student) || reviewMastery <= 0) return Lesson.KNOWN;
                tensura.addMasteryPoint(instance, student, reviewMastery);
                return Lesson.REVIEWED;
            }
            // Compatibility is checked only for skills still to learn. A finished skill is
            // reviewed even if it no longer fits the student.
            if (!compatible(student, skill)) return Lesson.CANNOT;

            boolean newlyStarted = false;
            ManasSkillInstance instance = existing.orElse(null);
            if (instance == null) {
                // Acquire the skill at 0 as a learning instance.
                ManasSkillInstance created = tensura.createLearningInstance(student);
                // If either check refuses, nothing was acquired and the step ends as CANNOT.
                if (!tensura.canLearnSkill(created, student) || !SkillHelper.learnSkill(student, created)) return Lesson.CANNOT;
                // The instance is re-fetched from the entity's storage rather than using created,
                // so the points below go to the stored instance.
                instance = SkillAPI.getSkillsFrom(student).getSkill(skill).orElse(null);
                if (instance == null) return Lesson.CANNOT;
                newlyStarted = true;
            } else if (!tensura.canLearnSkill(instance, student)) {
                return Lesson.CANNOT;
            }

            // amount <= 0 opts out of skill growth entirely.
            if (amount <= 0 || !tensura.addLearnPoint(instance, student, 0, amount)) {
                // An in-progress skill that could not gain points reports CANNOT, while one
                // acquired in this call still reports STARTED.
                return newlyStarted ? Lesson.STARTED : Lesson.CANNOT; // a newly-started skill gained nothing yet
            }
            // Storage is marked dirty only after points were actually added.
            SkillAPI.getSkillsFrom(student).markDirty();
            // The added points may carry mastery to 0 or more, which completes the skill.
            return instance.getMastery() >= 0 ? Lesson.LEARNED : Lesson.PROGRESS;
        } catch (RuntimeException ignored) {
            return Lesson.CANNOT;
        }
    }

    /** Skill display name, falling back to the registry id. */
    public static Component name(ManasSkill skill) {
        Component named = skill.getName();
        return named != null ? named : Component.literal(String.valueOf(skill.getRegistryName()));
    }

    /**
     * Whether {@code skill} may be passed on to subordinates: {@code COMMON}, {@code EXTRA} and
     * {@code RESISTANCE} skills plus magic and Battlewill, unless its registry id is in the
     * food-chain blacklist.
     */
    public static boolean spreadable(ManasSkill skill) {
        // A null registry name becomes "null" rather than throwing. The blacklist compares full
        // ids such as "tensura:fire_magic".
        String id = String.valueOf(skill.getRegistryName());
        List<String> blacklist = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.blacklistedIds;
        // The blacklist is checked before the type, so a blacklisted id is refused even when its
        // type would qualify.
        if (blacklist != null && blacklist.contains(id)) return false;
        if (skill instanceof Skill tensura) {
            Skill.SkillType type = tensura.getType();
            return type == Skill.SkillType.COMMON || type == Skill.SkillType.EXTRA || type == Skill.SkillType.RESISTANCE;
        }
        // Outside Tensura's Skill class, only Magic and Battlewill spread; every other ManasSkill
        // is refused.
        return skill instanceof Magic || skill instanceof Battlewill;
    }

    /** The skill a book item teaches, or {@code null} when {@code stack} isn't a recognised book. */
    public static @Nullable ManasSkill bookSkill(ItemStack stack) {
        if (stack.isEmpty()) return null;
        if (stack.getItem() instanceof MagicTomeItem tome) return tome.getSkill(stack);
        if (stack.getItem() instanceof BattlewillManualItem manual) return manual.getSkill(stack);
        return null;
    }

    // ── Compatibility gate -- a subordinate only takes what fits its nature ────────────────────────

    /** Whether {@code student} can sensibly use {@code skill}: spiritual beings take no Battlewill,
     *  spirit magic is limited to the student's {@link #affinity} elements when it has any, and
     *  everything else is open. */
    public static boolean compatible(LivingEntity student, ManasSkill skill) {
        if (skill instanceof Battlewill) return !RaceUtils.isSpiritual(student);
        if (skill instanceof SpiritualMagic spirit) {
            Set<Element> affinity = affinity(student);
            // An empty affinity means no bond, so every element is allowed.
            return affinity.isEmpty() || affinity.contains(spirit.getElemental());
        }
        return true;
    }

    /** The spirit-magic {@link Element}s {@code student} is bonded to: its entity type's element when
     *  it is an elemental operator, plus the elements of any spirit magic it has learned. Empty means
     *  no bond, so every element is open. */
    public static Set<Element> affinity(LivingEntity student) {
        var elements = EnumSet.noneOf(Element.class);
        // The key is turned into its "namespace:path" string to match the OPERATOR_ELEMENTS keys.
        var self = OPERATOR_ELEMENTS.get(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(student.getType())));
        if (self != null) elements.add(self);
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(student).getLearnedSkills()) {
            // UNIDENTIFIED is skipped. Adding it would make the set non-empty and lock the student
            // out of every real element.
            if (learned.getSkill() instanceof SpiritualMagic magic && magic.getElemental() != Element.UNIDENTIFIED) {
                elements.add(magic.getElemental());
            }
        }
        return elements;
    }

    private static SpiritualMagic.SpiritLevel level(String name) {
        for (SpiritualMagic.SpiritLevel level : SpiritualMagic.SpiritLevel.values()) {
            // Either the constant name or the serialized name is accepted, case-insensitively. A
            // null name matches nothing.
            if (level.name().equalsIgnoreCase(name) || level.getSerializedName().equalsIgnoreCase(name)) return level;
        }
        return SpiritualMagic.SpiritLevel.MEDIUM;
    }

    private static @Nullable Element element(String name) {
        for (Element element : Element.values()) {
            if (element.name().equalsIgnoreCase(name) || element.getSerializedName().equalsIgnoreCase(name)) return element;
        }
        // Returns null for an unknown name, and resolve then skips the entry.
        return null;
    }
}
