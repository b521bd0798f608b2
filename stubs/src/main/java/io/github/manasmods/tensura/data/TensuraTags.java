// Stand-in for Tensura's TensuraTags: tag keys grouped by registry.
package io.github.manasmods.tensura.data;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class TensuraTags {
    private static <T> TagKey<T> tag(ResourceKey<? extends Registry<T>> registry, String name) { return TagKey.create(registry, ResourceLocation.fromNamespaceAndPath("tensura", name)); }

    public static final class Blocks {
        public static final TagKey<Block> EARTH_DOMINATING = tag(Registries.BLOCK, "earth_dominating");
        public static final TagKey<Block> SKILL_BREAK_EASY = tag(Registries.BLOCK, "skill_break_easy");
    }
    public static final class DamageTypes {
        public static final TagKey<DamageType> BYPASS_DIMENSION_FAULT = tag(Registries.DAMAGE_TYPE, "bypass_dimension_fault");
        public static final TagKey<DamageType> BYPASS_DISTORTION_FIELD = tag(Registries.DAMAGE_TYPE, "bypass_distortion_field");
        public static final TagKey<DamageType> IS_MAGIC_FIRE = tag(Registries.DAMAGE_TYPE, "is_magic_fire");
    }
    public static final class Enchantments {
        public static final TagKey<Enchantment> ENGRAVING = tag(Registries.ENCHANTMENT, "engraving");
        public static final TagKey<Enchantment> SEALING_CURSE = tag(Registries.ENCHANTMENT, "sealing_curse");
    }
    public static final class EntityTypes {
        public static final TagKey<EntityType<?>> NO_EP_PLUNDER = tag(Registries.ENTITY_TYPE, "no_ep_plunder");
        public static final TagKey<EntityType<?>> NO_MIND_CONTROL = tag(Registries.ENTITY_TYPE, "no_mind_control");
        public static final TagKey<EntityType<?>> NO_POSSESSION = tag(Registries.ENTITY_TYPE, "no_possession");
        public static final TagKey<EntityType<?>> NO_SKILL_PLUNDER = tag(Registries.ENTITY_TYPE, "no_skill_plunder");
    }
    public static final class MobEffects {
        public static final TagKey<MobEffect> AFFECTED_BY_ANTI_SKILL = tag(Registries.MOB_EFFECT, "affected_by_anti_skill");
        public static final TagKey<MobEffect> AFFECTED_BY_LAW_MANIPULATION = tag(Registries.MOB_EFFECT, "affected_by_law_manipulation");
        public static final TagKey<MobEffect> IGNORE_ANTI_MAGICULE = tag(Registries.MOB_EFFECT, "ignore_anti_magicule");
        public static final TagKey<MobEffect> SKILL_BUFF = tag(Registries.MOB_EFFECT, "skill_buff");
        public static final TagKey<MobEffect> SKILL_EFFECT = tag(Registries.MOB_EFFECT, "skill_effect");
        public static final TagKey<MobEffect> TRANSFORMATION = tag(Registries.MOB_EFFECT, "transformation");
    }

    private TensuraTags() {}
}
