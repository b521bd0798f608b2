/*
 * Sorts living entities into subordinate roles (handled, handler, operator) using entity-type tags
 * under the trnightmare "subordinate/" path, and gathers per-type trait, species and buff-flag tag
 * sets. inspect reads all tags for a type once, and the result is cached per EntityType until tags
 * reload. of() then adjusts the cached category for each entity: players become handlers,
 * star-type direwolves become operators, and untagged entities fall back to handled or handler
 * depending on whether they look beast-like. Role bundles that final category with the cached sets
 * and derives the predicates callers use.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions.BuffKind;

import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.entity.variant.DirewolfVariant;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class SubordinateRoles {
    public static enum Category {
        HANDLED,
        HANDLER,
        OPERATOR;

        public String key() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public static enum Trait {
        ORC,
        LIZARDMAN,
        OGRE,
        GOBLIN,
        DAEMON,
        HARPY,
        GIANT,
        MYSTIC_FOX;

        private final TagKey<EntityType<?>> tag;

        /**
         * Each constant builds its tag from its lowercase name at enum construction, so ORC maps
         * to "trnightmare:subordinate/trait/orc"; tag() is a static method that reads no static
         * fields, so calling it this early works.
         */
        private Trait() {
            this.tag = SubordinateRoles.tag("trait/" + this.name().toLowerCase(Locale.ROOT));
        }

        public String key() {
            return this.name().toLowerCase(Locale.ROOT);
        }

        public TagKey<EntityType<?>> tag() {
            return this.tag;
        }
    }

    public static enum Species {
        SLIME,
        SWARM,
        FEATHERED_SERPENT,
        SALAMANDER,
        AQUATIC,
        BEAST_GNOME,
        AQUA_FROG;

        private final TagKey<EntityType<?>> tag;

        /**
         * Same pattern as Trait, for example AQUA_FROG maps to
         * "trnightmare:subordinate/species/aqua_frog".
         */
        private Species() {
            this.tag = SubordinateRoles.tag("species/" + this.name().toLowerCase(Locale.ROOT));
        }

        public String key() {
            return this.name().toLowerCase(Locale.ROOT);
        }

        public TagKey<EntityType<?>> tag() {
            return this.tag;
        }
    }

    /**
     * listed is true when the category came from a tag or from the player or star-wolf override,
     * and false when it was picked by the beastLike fallback.
     */
    public static record Role(Category category, boolean listed, Set<Trait> traits, Set<Species> species,
            Set<BuffKind> flags) {
        public boolean handled() {
            return this.category == SubordinateRoles.Category.HANDLED;
        }

        public boolean operator() {
            return this.category == SubordinateRoles.Category.OPERATOR;
        }

        /**
         * A beast is an entity that ended up HANDLED only through the beastLike heuristic, not
         * through the handled tag.
         */
        public boolean beast() {
            return this.category == SubordinateRoles.Category.HANDLED && !this.listed;
        }

        public boolean has(final Trait trait) {
            return this.traits.contains(trait);
        }

        /**
         * && binds tighter than ||, so handlers always qualify, operators only while
         * subordinateOperatorsCanHandle is on, and handled entities never do.
         */
        public boolean canHandle() {
            return this.category == SubordinateRoles.Category.HANDLER
                    || this.category == SubordinateRoles.Category.OPERATOR
                            && WorkingConditions.config().subordinateOperatorsCanHandle;
        }

        /**
         * Gives "beast" for fallback-handled entities, and otherwise the category key, for example
         * "operator".
         */
        public String key() {
            return this.beast() ? "beast" : this.category.key();
        }
    }

    /**
     * Cached tag results for one entity type; category is null when the type is in none of the
     * three category tags.
     */
    private static record TypeInfo(@Nullable Category category, Set<Trait> traits, Set<Species> species,
            Set<BuffKind> flags) {
        @Nullable
        public Category category() {
            return this.category;
        }
    }

    public static final TagKey<EntityType<?>> HANDLED = tag("handled");
    public static final TagKey<EntityType<?>> HANDLER = tag("handler");
    public static final TagKey<EntityType<?>> OPERATOR = tag("operator");
    public static final List<BuffKind> FLAG_KINDS;
    private static final TagKey<EntityType<?>> HUMAN_LIKE;
    private static final TagKey<EntityType<?>> MONSTER;
    private static final TagKey<EntityType<?>> NEUTRAL_MONSTER;
    private static final Map<BuffKind, TagKey<EntityType<?>>> FLAG_TAGS;
    /**
     * Keyed by EntityType, filled lazily by of() and emptied on every tag reload.
     */
    private static final Map<EntityType<?>, TypeInfo> CACHE;

    private SubordinateRoles() {
    }

    /**
     * Example traces: a Player is HANDLER and listed whatever its tags say; a star direwolf tagged
     * handled becomes a listed OPERATOR; an untagged cow is an Animal, so it becomes an unlisted
     * HANDLED, which Role reports as a beast.
     */
    public static Role of(final LivingEntity entity) {
        TypeInfo info = CACHE.computeIfAbsent(entity.getType(), SubordinateRoles::inspect);
        Category category = info.category();
        boolean listed = category != null;
        if (entity instanceof Player) {
            category = SubordinateRoles.Category.HANDLER;
            listed = true;
        } else if (category != SubordinateRoles.Category.OPERATOR && starWolf(entity)) {
            category = SubordinateRoles.Category.OPERATOR;
            listed = true;
        } else if (category == null) {
            category = beastLike(entity) ? SubordinateRoles.Category.HANDLED : SubordinateRoles.Category.HANDLER;
        }

        return new Role(category, listed, info.traits(), info.species(), info.flags());
    }

    public static Category categoryOf(final LivingEntity entity) {
        return of(entity).category();
    }

    /**
     * Cached TypeInfo holds tag membership results, which go stale when datapacks reload tags, so
     * the whole cache is dropped and rebuilt on demand.
     */
    @SubscribeEvent
    public static void onTagsUpdated(final TagsUpdatedEvent event) {
        CACHE.clear();
    }

    /**
     * When a type is in several category tags, OPERATOR wins over HANDLED, and HANDLED wins over
     * HANDLER.
     */
    private static TypeInfo inspect(final EntityType<?> type) {
        Category category = null;
        if (type.is(OPERATOR)) {
            category = SubordinateRoles.Category.OPERATOR;
        } else if (type.is(HANDLED)) {
            category = SubordinateRoles.Category.HANDLED;
        } else if (type.is(HANDLER)) {
            category = SubordinateRoles.Category.HANDLER;
        }

        EnumSet<Trait> traits = EnumSet.noneOf(Trait.class);

        for (Trait trait : Trait.values()) {
            if (type.is(trait.tag())) {
                traits.add(trait);
            }
        }

        EnumSet<Species> species = EnumSet.noneOf(Species.class);

        for (Species kind : Species.values()) {
            if (type.is(kind.tag())) {
                species.add(kind);
            }
        }

        EnumSet<BuffKind> flags = EnumSet.noneOf(BuffKind.class);

        // Only the kinds in FLAG_KINDS have tags, so other BuffKind values never appear in flags.
        for (Map.Entry<BuffKind, TagKey<EntityType<?>>> entry : FLAG_TAGS.entrySet()) {
            if (type.is(entry.getValue())) {
                flags.add(entry.getKey());
            }
        }

        // The sets are wrapped unmodifiable because one cached instance is shared by every Role
        // built for this type.
        return new TypeInfo(category, Collections.unmodifiableSet(traits), Collections.unmodifiableSet(species),
                Collections.unmodifiableSet(flags));
    }

    /**
     * An entity counts as a star wolf if its star flag is set, if it is either star variant, or if
     * it is an alpha while direwolfAlphaIsOperator is on; anything that is not a DirewolfEntity is
     * never one.
     */
    private static boolean starWolf(final LivingEntity entity) {
        if (entity instanceof DirewolfEntity wolf) {
            DirewolfVariant variant = wolf.getVariant();
            return wolf.isStar() || variant == DirewolfVariant.STAR_WOLF
                    || variant == DirewolfVariant.TEMPEST_STAR_WOLF
                    || wolf.isAlpha() && WorkingConditions.config().direwolfAlphaIsOperator;
        } else {
            return false;
        }
    }

    /**
     * Types tagged tensura:human_like and the listed humanoid classes (NPCs, illagers, witches,
     * piglins, zombies, skeletons) are never beast-like. Otherwise only animals, water animals,
     * flying mobs and types tagged tensura monster or neutral_monster are; everything else falls
     * to HANDLER in of().
     */
    private static boolean beastLike(final LivingEntity entity) {
        EntityType<?> type = entity.getType();
        if (type.is(HUMAN_LIKE)) {
            return false;
        } else if (!(entity instanceof Npc) && !(entity instanceof AbstractIllager) && !(entity instanceof Witch)
                && !(entity instanceof AbstractPiglin) && !(entity instanceof Zombie)
                && !(entity instanceof AbstractSkeleton)) {
            return entity instanceof Animal || entity instanceof WaterAnimal || entity instanceof FlyingMob
                    || type.is(MONSTER) || type.is(NEUTRAL_MONSTER);
        } else {
            return false;
        }
    }

    /**
     * Every mod-owned subordinate tag lives under "trnightmare:subordinate/", for example
     * "handled" becomes "trnightmare:subordinate/handled".
     */
    private static TagKey<EntityType<?>> tag(final String path) {
        return TagKey.create(Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "subordinate/" + path));
    }

    static {
        // FLAG_KINDS fixes which buff kinds get a flag tag; each tag path is "flag/" plus the
        // kind's key.
        FLAG_KINDS = List.of(BuffKind.MASS_BREAK, BuffKind.MOB_CAPTURE, BuffKind.TRANSPORT, BuffKind.MOUNT,
                BuffKind.TELEPATHY, BuffKind.TELEPORT);
        HUMAN_LIKE = TagKey.create(Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("tensura", "human_like"));
        MONSTER = TagKey.create(Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("tensura", "monster"));
        NEUTRAL_MONSTER = TagKey.create(Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("tensura", "neutral_monster"));
        // An EnumMap, so inspect walks the flags in enum order.
        FLAG_TAGS = new EnumMap<>(BuffKind.class);

        for (BuffKind kind : FLAG_KINDS) {
            FLAG_TAGS.put(kind, tag("flag/" + kind.key()));
        }

        CACHE = new ConcurrentHashMap<>();
    }
}
