// Stand-in for Tensura's TensuraEntityTags: tag keys.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class TensuraEntityTags {
    private static TagKey<EntityType<?>> tag(String name) { return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name)); }

    public static final TagKey<EntityType<?>> NO_FORCED_MOVE = tag("no_forced_move");
    public static final TagKey<EntityType<?>> NO_SKILL_PLUNDER = tag("no_skill_plunder");
    public static final TagKey<EntityType<?>> NO_ENERGY_DRAIN = tag("no_energy_drain");
    public static final TagKey<EntityType<?>> NO_EP_PLUNDER = tag("no_ep_plunder");
    public static final TagKey<EntityType<?>> DAEMONS = tag("daemons");
    public static final TagKey<EntityType<?>> HERO_BOSS = tag("hero_boss");
    public static final TagKey<EntityType<?>> HUMAN_LIKE = tag("human_like");
    public static final TagKey<EntityType<?>> NO_MIND_CONTROL = tag("no_mind_control");
    public static final TagKey<EntityType<?>> MONSTER = tag("monster");
    public static final TagKey<EntityType<?>> HOSTILE_MONSTER = tag("hostile_monster");
    public static final TagKey<EntityType<?>> NEUTRAL_MOB = tag("neutral_mob");
    public static final TagKey<EntityType<?>> SPIRITUAL = tag("spiritual");
    public static final TagKey<EntityType<?>> NO_SPIRITUAL_DAMAGE = tag("no_spiritual_damage");
    public static final TagKey<EntityType<?>> NAMEABLE = tag("nameable");
    public static final TagKey<EntityType<?>> NO_POSSESSION = tag("no_possession");
    public static final TagKey<EntityType<?>> NO_HIGHLIGHT = tag("no_highlight");
    public static final TagKey<EntityType<?>> CLONES = tag("clones");
    public static final TagKey<EntityType<?>> EP_DROP_EXCLUDED = tag("ep_drop_excluded");

    private TensuraEntityTags() {}
}
