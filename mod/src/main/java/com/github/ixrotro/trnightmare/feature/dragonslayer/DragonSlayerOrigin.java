/*
 * Stores and changes each player's Dragon Slayer origin as an NBT compound in a data attachment.
 * The compound holds a primary and an optional secondary element id and an arcane flag. It also
 * holds per-element subtags with kinship and lacrima source flags and kinship progress ticks.
 * check predicts an outcome from the record, the config and the slayer category rules without
 * writing anything. teach runs check and writes the record. It grants the root skill through
 * ensureRoot, rolls back if that fails, then messages the player and syncs advancements.
 * addKinship adds ticks toward a threshold and calls teach when that threshold is first reached.
 * claimUnknown and forget handle root skills gained or lost outside teach, and non-player entities
 * are judged by the skills they hold.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * A Dragon Slayer's books -- one primary element, optionally one
 * compatible secondary, learned per-element through Kinship, a
 * Dragon Lacrima, or both.
 *
 * <p>Teaching writes the NBT record and grants the element's root skill
 * only when the player does not already hold it. If the root skill
 * cannot be granted, the record is rolled back.
 */
public final class DragonSlayerOrigin {
    /**
     * PRIMARY, SECONDARY and ARCANE are keys on the root compound. ELEMENTS holds one subtag per
     * element id, and each subtag contains the KINSHIP, LACRIMA and PROGRESS keys.
     */
    private static final String PRIMARY = "primary";
    private static final String SECONDARY = "secondary";
    private static final String ELEMENTS = "elements";
    private static final String KINSHIP = "kinship";
    private static final String LACRIMA = "lacrima";
    private static final String PROGRESS = "progress";
    private static final String ARCANE = "arcane";

    private DragonSlayerOrigin() {
    }

    public enum Source {KINSHIP, LACRIMA}

    /**
     * Derived from the sources an element was learned through: kinship alone gives FIRST, lacrima
     * alone gives SECOND, and both give THIRD.
     */
    public enum Generation {
        NONE, FIRST, SECOND, THIRD;

        public boolean kinship() {
            return this == FIRST || this == THIRD;
        }

        public boolean lacrima() {
            return this == SECOND || this == THIRD;
        }
    }

    public enum Result {
        LEARNED, UPGRADED, ALREADY, INCOMPATIBLE, FULL, BLOCKED,
        CATEGORY, UNWORTHY, UNPROVEN;

        /**
         * Only these two outcomes leave the record changed. The lacrima item uses this to decide
         * consumption, and teach uses it to decide the advancement sync.
         */
        public boolean success() {
            return this == LEARNED || this == UPGRADED;
        }
    }

    private static CompoundTag data(LivingEntity entity) {
        return entity.getData(NightmareAttachments.DRAGON_SLAYER_ORIGIN);
    }

    private static void save(LivingEntity entity, CompoundTag tag) {
        entity.setData(NightmareAttachments.DRAGON_SLAYER_ORIGIN, tag);
    }

    /**
     * getCompound gives a new empty tag when a key is missing, so the result may not be attached
     * to root. Any edits to it must be written back with putElement.
     */
    private static CompoundTag element(CompoundTag root, DragonElement element) {
        return root.getCompound(ELEMENTS).getCompound(element.id());
    }

    /**
     * Both levels are written back, so an ELEMENTS tag or element subtag that did not exist before
     * becomes part of root.
     */
    private static void putElement(CompoundTag root, DragonElement element, CompoundTag value) {
        CompoundTag all = root.getCompound(ELEMENTS);
        all.put(element.id(), value);
        root.put(ELEMENTS, all);
    }

    @Nullable
    public static DragonElement primary(LivingEntity entity) {
        // Non-players always read as having no primary and no secondary, so hasOrigin is false for
        // them.
        return entity instanceof Player ? DragonElement.byId(data(entity).getString(PRIMARY)) : null;
    }

    @Nullable
    public static DragonElement secondary(LivingEntity entity) {
        return entity instanceof Player ? DragonElement.byId(data(entity).getString(SECONDARY)) : null;
    }

    public static boolean hasOrigin(LivingEntity entity) {
        return primary(entity) != null;
    }

    public static boolean isPrimary(LivingEntity entity, DragonElement element) {
        return primary(entity) == element;
    }

    public static boolean isSecondary(LivingEntity entity, DragonElement element) {
        return secondary(entity) == element;
    }

    /**
     * Whether this entity holds {@code element}: players are read from the
     * record, other entities from their root or roar skill.
     */
    public static boolean knows(LivingEntity entity, DragonElement element) {
        // Arcane is tracked by its own flag, not by the primary or secondary slot, so a player can
        // know it alongside both.
        if (entity instanceof Player) {
            if (element == DragonElement.ARCANE) {
                return data(entity).getBoolean(ARCANE);
            }
            return primary(entity) == element || secondary(entity) == element;
        }
        return hasSkill(entity, element.rootSkillId()) || hasSkill(entity, element.roar());
    }

    /**
     * Whether both elements are held at once: for players with an origin,
     * as primary and secondary in either order; for other entities, as
     * both roar skills.
     */
    public static boolean knowsPair(LivingEntity entity, DragonElement a, DragonElement b) {
        // A player without an origin falls through to the roar-skill test, the same as any other
        // entity.
        if (entity instanceof Player && hasOrigin(entity)) {
            DragonElement p = primary(entity);
            DragonElement s = secondary(entity);
            return p != null && s != null && ((p == a && s == b) || (p == b && s == a));
        }
        return hasSkill(entity, a.roar()) && hasSkill(entity, b.roar());
    }

    public static boolean hasSource(LivingEntity entity, DragonElement element, Source source) {
        if (!(entity instanceof Player)) {
            return false;
        }
        return element(data(entity), element).getBoolean(source == Source.KINSHIP ? KINSHIP : LACRIMA);
    }

    /**
     * Example: with both the kinship and lacrima flags set the result is THIRD. A known element
     * with neither flag, as recorded by claimUnknown, gives NONE.
     */
    public static Generation generation(LivingEntity entity, DragonElement element) {
        if (!knows(entity, element)) {
            return Generation.NONE;
        }
        boolean kinship = hasSource(entity, element, Source.KINSHIP);
        boolean lacrima = hasSource(entity, element, Source.LACRIMA);
        if (kinship && lacrima) {
            return Generation.THIRD;
        }
        if (lacrima) {
            return Generation.SECOND;
        }
        return kinship ? Generation.FIRST : Generation.NONE;
    }

    /** Predicts the outcome without mutation. UPGRADED adds only the missing source. */
    public static Result check(Player player, DragonElement element, Source source) {
        if (knows(player, element)) {
            // For an element that is already known, this runs before any arcane, category or slot
            // rule. So a known element missing the given source flag always gets UPGRADED.
            return hasSource(player, element, source) ? Result.ALREADY : Result.UPGRADED;
        }
        if (element == DragonElement.ARCANE) {
            // Arcane needs an existing origin and passing the apex gate.
            if (!hasOrigin(player)) {
                return Result.UNWORTHY;
            }
            return ApexGate.worthy(player) ? Result.LEARNED : Result.UNPROVEN;
        }
        // For a new non-arcane element, the order is: category conflict, then no primary (learn it
        // as primary), then a filled secondary (FULL), then the config and compatibility check.
        // Example: a primary with no secondary, allowSecondary true and a compatible element gives
        // LEARNED as the secondary.
        if (SlayerCategory.conflict(player, SlayerCategory.DRAGON) != null) {
            return Result.CATEGORY;
        }
        DragonElement primary = primary(player);
        if (primary == null) {
            return Result.LEARNED;
        }
        if (secondary(player) != null) {
            return Result.FULL;
        }
        if (!DragonSlayerConfig.get().Origin.allowSecondary || !primary.compatibleWith(element)) {
            return Result.INCOMPATIBLE;
        }
        return Result.LEARNED;
    }

    /** Applies teaching only on LEARNED or UPGRADED, notifies the player and returns the outcome. */
    public static Result teach(ServerPlayer player, DragonElement element, Source source) {
        Result result = check(player, element, source);
        switch (result) {
            case LEARNED -> {
                // before is a deep copy taken ahead of any write. It is saved back if the root
                // skill cannot be granted, which undoes both the slot write and the source flag
                // set below.
                CompoundTag before = data(player).copy();
                CompoundTag root = data(player);
                if (element == DragonElement.ARCANE) {
                    root.putBoolean(ARCANE, true);
                } else if (primary(player) == null) {
                    root.putString(PRIMARY, element.id());
                } else {
                    root.putString(SECONDARY, element.id());
                }
                save(player, root);
                setSource(player, element, source);
                if (!ensureRoot(player, element)) {
                    save(player, before);
                    notify(player, Component.translatable("trnightmare.dragon_slayer.teach.blocked", element.displayName()),
                            ChatFormatting.RED);
                    return Result.BLOCKED;
                }
                // Only lacrima teaching also runs the progression auto-unlock.
                if (source == Source.LACRIMA) {
                    DragonSlayerProgression.autoUnlock(player, element);
                }
                notify(player, Component.translatable("trnightmare.dragon_slayer.teach."
                        + (element == DragonElement.ARCANE ? "arcane"
                        : source == Source.KINSHIP ? "kinship" : "lacrima"), element.displayName()), ChatFormatting.GOLD);
                celebrate(player);
            }
            case UPGRADED -> {
                setSource(player, element, source);
                // On this path the result of ensureRoot is not checked and nothing is rolled back.
                // The call regrants the root skill only if the player no longer holds it.
                ensureRoot(player, element);
                if (source == Source.LACRIMA) {
                    DragonSlayerProgression.autoUnlock(player, element);
                }
                notify(player, Component.translatable("trnightmare.dragon_slayer.teach.generation."
                        + generation(player, element).name().toLowerCase(Locale.ROOT), element.displayName()), ChatFormatting.GOLD);
                celebrate(player);
            }
            case ALREADY -> notify(player,
                    Component.translatable("trnightmare.dragon_slayer.teach.already", element.displayName()), ChatFormatting.GRAY);
            case INCOMPATIBLE -> notify(player,
                    Component.translatable("trnightmare.dragon_slayer.teach.incompatible",
                            primary(player) == null ? Component.empty() : primary(player).displayName(),
                            element.displayName()), ChatFormatting.RED);
            case FULL -> notify(player,
                    Component.translatable("trnightmare.dragon_slayer.teach.full", element.displayName()), ChatFormatting.RED);
            case CATEGORY -> {
                SlayerCategory conflict = SlayerCategory.conflict(player, SlayerCategory.DRAGON);
                // GOD is the category used if no conflict is found on this second lookup.
                notify(player, SlayerCategory.refusal(conflict != null ? conflict : SlayerCategory.GOD,
                                SlayerCategory.DRAGON),
                        ChatFormatting.RED);
            }
            case UNWORTHY -> notify(player,
                    Component.translatable("trnightmare.dragon_slayer.teach.unworthy", element.displayName()), ChatFormatting.RED);
            case UNPROVEN -> notify(player, ApexGate.refusal(element.displayName()), ChatFormatting.RED);
            // check never returns BLOCKED, which is the only value without its own case.
            default -> {
            }
        }
        // Keep the advancements in step with the changed origin.
        if (result.success()) {
            DragonSlayerAdvancements.syncOrigin(player);
        }
        return result;
    }

    public static long kinshipThreshold() {
        // Clamped to at least 1, so a config value of 0 or -5 gives a threshold of 1.
        return Math.max(1L, DragonSlayerConfig.get().Origin.kinshipThresholdTicks);
    }

    public static long kinshipOf(Player player, DragonElement element) {
        return element(data(player), element).getLong(PROGRESS);
    }

    /** Adds ticks toward Kinship, capped. Threshold crossing teaches immediately. */
    public static long addKinship(ServerPlayer player, DragonElement element, long ticks) {
        // Once the kinship flag is set for the element, no more progress is added, because
        // isPeacefulTo reads that same flag.
        if (ticks <= 0 || isPeacefulTo(player, element)) {
            return kinshipOf(player, element);
        }
        long threshold = kinshipThreshold();
        CompoundTag root = data(player);
        CompoundTag tag = element(root, element);
        long before = tag.getLong(PROGRESS);
        // Example: threshold 100, before 90 and ticks 25 give next 100, which triggers teach. A
        // later call starts at 100, stays at 100 and does not trigger it.
        long next = Math.min(threshold, before + ticks);
        tag.putLong(PROGRESS, next);
        putElement(root, element, tag);
        save(player, root);
        // Only the call that moves progress onto the threshold teaches. If teach refuses, progress
        // stays at the cap and later calls do not retry.
        if (before != next && next >= threshold) {
            teach(player, element, Source.KINSHIP);
        }
        return next;
    }

    /** Clears the counted Kinship ticks for the element. */
    public static void resetKinship(ServerPlayer player, DragonElement element) {
        CompoundTag root = data(player);
        CompoundTag tag = element(root, element);
        // Returns early when there is nothing to clear, so no empty element subtag is written.
        if (tag.getLong(PROGRESS) == 0L) {
            return;
        }
        tag.putLong(PROGRESS, 0L);
        putElement(root, element, tag);
        save(player, root);
    }

    public static boolean isPeacefulTo(Player player, DragonElement element) {
        return element(data(player), element).getBoolean(KINSHIP);
    }

    /**
     * Records an element gained outside teach and sets no source flag. A non-arcane element
     * changes nothing when both slots are filled or it is already the primary.
     */
    static void claimUnknown(Player player, DragonElement element) {
        CompoundTag root = data(player);
        if (element == DragonElement.ARCANE) {
            root.putBoolean(ARCANE, true);
            save(player, root);
            return;
        }
        if (primary(player) == null) {
            root.putString(PRIMARY, element.id());
        } else if (secondary(player) == null && primary(player) != element) {
            root.putString(SECONDARY, element.id());
        }
        save(player, root);
    }

    /**
     * Only the lacrima flag is cleared, so the kinship flag and progress survive. The element then
     * still counts as peaceful, and kinship cannot be earned for it again.
     */
    static void forget(Player player, DragonElement element) {
        CompoundTag root = data(player);
        if (element == DragonElement.ARCANE) {
            if (!root.getBoolean(ARCANE)) {
                return;
            }
            root.remove(ARCANE);
            CompoundTag tag = element(root, element);
            tag.remove(LACRIMA);
            putElement(root, element, tag);
            save(player, root);
            ArcaneDragon.forgotten(player);
            return;
        }
        DragonElement primary = primary(player);
        DragonElement secondary = secondary(player);
        // Example: with primary A and secondary B, forgetting A leaves B as primary and no
        // secondary.
        if (primary == element) {
            if (secondary != null) {
                root.putString(PRIMARY, secondary.id());
            } else {
                root.remove(PRIMARY);
            }
            root.remove(SECONDARY);
        } else if (secondary == element) {
            root.remove(SECONDARY);
        } else {
            return;
        }
        CompoundTag tag = element(root, element);
        tag.remove(LACRIMA);
        putElement(root, element, tag);
        save(player, root);
    }

    private static void setSource(Player player, DragonElement element, Source source) {
        CompoundTag root = data(player);
        CompoundTag tag = element(root, element);
        tag.putBoolean(source == Source.KINSHIP ? KINSHIP : LACRIMA, true);
        putElement(root, element, tag);
        save(player, root);
    }

    /**
     * Returns false when the element has no root skill or the grant did not take. A root skill
     * already held counts as success and is not learned again.
     */
    private static boolean ensureRoot(ServerPlayer player, DragonElement element) {
        ManasSkill root = element.rootSkill();
        if (root == null) {
            return false;
        }
        if (SkillAPI.getSkillsFrom(player).getSkill(root).isPresent()) {
            return true;
        }
        SkillHelper.learnSkill(player, root);
        return SkillAPI.getSkillsFrom(player).getSkill(root).isPresent();
    }

    private static boolean hasSkill(LivingEntity entity, ResourceLocation id) {
        // An id missing from the skill registry counts as not held.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent();
    }

    private static void notify(ServerPlayer player, Component text, ChatFormatting color) {
        player.sendSystemMessage(text.copy().withStyle(color));
    }

    private static void celebrate(ServerPlayer player) {
        // Passing null as the player means the growl is sent to every nearby player, including the
        // one being taught.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.7F, 1.4F);
    }
}
