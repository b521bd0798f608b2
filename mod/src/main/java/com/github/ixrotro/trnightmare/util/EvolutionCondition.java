/*
 * Defines pluggable evolution requirements: each is a predicate over a living entity, and
 * EvolutionUtil.checkAll combines them with AND semantics. BaseEvolutionCondition gives every
 * concrete condition a ResourceLocation id. The subclasses read persistent NBT, the inventory,
 * health, attributes, effects, learned skills, the biome, the time of day, or a level-wide
 * subordinate scan. The four event conditions read EvolutionRuntimeFlags, static UUID sets filled
 * through its mark methods and cleared by a successful check. Only InventoryItemCondition with
 * consume set and these flag conditions change state, and only when they pass, so the order and
 * timing of checks matter.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public interface EvolutionCondition {

    /**
     * Returns whether the entity meets this requirement. Some implementations change state when
     * they return true, so calling twice can give different answers.
     */
    boolean check(LivingEntity entity);

    class EvolutionUtil {
        /**
         * Evaluates in list order and stops at the first false, so later conditions are not run.
         * An earlier consuming inventory check keeps its removal even if a later check fails, and
         * skipped flag checks keep their marks. An empty list yields true.
         */
        public static boolean checkAll(LivingEntity entity, List<EvolutionCondition> conditions) {
            for (EvolutionCondition cond : conditions) {
                if (!cond.check(entity)) return false;
            }
            return true;
        }
    }
    static int getSubordinateCount(LivingEntity owner) {
        // On a client-side level the count is zero.
        if (!(owner.level() instanceof ServerLevel level)) return 0;

        UUID ownerUUID = owner.getUUID();
        // The box spans the world border horizontally and the full build height, so it covers
        // every loaded living entity in the level. Entities in unloaded chunks are not counted,
        // and the cost grows with the number loaded.
        List<LivingEntity> all = level.getEntitiesOfClass(LivingEntity.class, new AABB(
                level.getWorldBorder().getMinX(), level.getMinBuildHeight(), level.getWorldBorder().getMinZ(),
                level.getWorldBorder().getMaxX(), level.getMaxBuildHeight(), level.getWorldBorder().getMaxZ()
        ));

        int count = 0;
        for (LivingEntity entity : all) {
            // The owner is skipped so it cannot count as its own subordinate.
            if (entity == owner) continue;
            UUID subOwner = SubordinateHelper.getSubordinateOwnerUUID(entity);
            // Entities without an owner give null and are ignored.
            if (subOwner != null && subOwner.equals(ownerUUID)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Holds the id that every concrete condition carries; no check in this interface reads it.
     */
    abstract class BaseEvolutionCondition implements EvolutionCondition {
        protected final ResourceLocation id;
        public BaseEvolutionCondition(ResourceLocation id) {
            this.id = id;
        }
        public ResourceLocation getId() {
            return id;
        }
    }

    class SubordinateCountCondition extends BaseEvolutionCondition {
        private final int required;
        public SubordinateCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }
        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionCondition.getSubordinateCount(entity) >= required;
        }
    }
    class AnimalBreedCountCondition extends BaseEvolutionCondition {
        private final int required;
        public AnimalBreedCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }
        @Override
        public boolean check(LivingEntity entity) {
            CompoundTag tag = entity.getPersistentData();
            // A missing key reads as 0, so a required value of zero or less always passes.
            int bred = tag.getInt("tensura:animals_bred");
            return bred >= required;
        }
    }

    class InventoryItemCondition extends BaseEvolutionCondition {
        private final Item item;
        private final int required;
        private final boolean consume;
        public InventoryItemCondition(ResourceLocation id, Item item, int required, boolean consume) {
            super(id);
            this.item = item;
            this.required = required;
            this.consume = consume;
        }
        @Override
        public boolean check(LivingEntity entity) {
            // Only players have an inventory here; any other entity fails.
            if (entity instanceof Player player) {
                int count = 0;
                // Counts only the main inventory list, so armor and offhand stacks are ignored.
                // The loop stops once enough has been found.
                for (ItemStack stack : player.getInventory().items) {
                    if (stack.getItem() == item) {
                        count += stack.getCount();
                        if (count >= required) break;
                    }
                }
                if (count < required) return false;
                // Stacks shrink only after the full amount is confirmed, so a failing check
                // removes nothing. Example: required 10 over stacks of 4 and 8 takes 4 and then 6,
                // leaving 2.
                if (consume) {
                    int remaining = required;
                    for (ItemStack stack : player.getInventory().items) {
                        if (stack.getItem() == item) {
                            int take = Math.min(stack.getCount(), remaining);
                            stack.shrink(take);
                            remaining -= take;
                            if (remaining <= 0) break;
                        }
                    }
                }
                return true;
            }
            return false;
        }
    }

    class HPPercentCondition extends BaseEvolutionCondition {
        private final double percent;
        public HPPercentCondition(ResourceLocation id, double percent) {
            super(id);
            this.percent = percent;
        }
        @Override
        public boolean check(LivingEntity entity) {
            double hp = entity.getHealth();
            double max = entity.getMaxHealth();
            // Passes when current health is at or below the given fraction of max health. For
            // example, 6 of 20 is 0.3, which passes for percent 0.5. The ratio runs from 0 to 1,
            // so a percent of 1 or more always passes.
            return (hp / max) <= percent;
        }
    }

    class MasteredSkillCountCondition extends BaseEvolutionCondition {
        private final int required;
        public MasteredSkillCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }
        @Override
        public boolean check(LivingEntity entity) {
            int mastered = 0;

            // Counts each learned skill that reports mastery for this entity. A required value of
            // zero or less passes even with no skills.
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                if (inst.isMastered(entity)) {
                    mastered++;
                }
            }
            return mastered >= required;
        }
    }

    class AttributeValueCondition extends BaseEvolutionCondition {
        private final Attribute attribute;
        private final double required;
        public AttributeValueCondition(ResourceLocation id, Attribute attribute, double required) {
            super(id);
            this.attribute = attribute;
            this.required = required;
        }
        @Override
        public boolean check(LivingEntity entity) {
            // Compares the current attribute value, including modifiers, to the threshold.
            // wrapAsHolder turns the raw registry entry into the holder form that
            // getAttributeValue takes.
            return entity.getAttributeValue(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute)) >= required;
        }
    }
    // One-shot flags: each query consumes the mark it reports.
    final class EvolutionRuntimeFlags {
        /**
         * These sets are static and shared across every level on this side. Marks are keyed only
         * by UUID and stay until the matching query removes them.
         */
        private static final Set<UUID> MAGICULE_DRAIN = new HashSet<>();
        private static final Set<UUID> AURA_DRAIN = new HashSet<>();
        private static final Set<UUID> SUBORDINATE_DIED = new HashSet<>();
        private static final Set<UUID> PLAYER_DIED = new HashSet<>();

        public static void markMagiculeDrain(LivingEntity entity) {
            MAGICULE_DRAIN.add(entity.getUUID());
        }
        public static void markAuraDrain(LivingEntity entity) {
            AURA_DRAIN.add(entity.getUUID());
        }
        public static boolean usedMagicules(LivingEntity entity) {
            // Set.remove returns true only if the UUID was present. The first call after a mark
            // reports true, and later calls report false until the entity is marked again. Marking
            // twice before a query still yields a single true.
            return MAGICULE_DRAIN.remove(entity.getUUID());
        }
        public static boolean usedAura(LivingEntity entity) {
            return AURA_DRAIN.remove(entity.getUUID());
        }
        public static void markSubordinateDeath(LivingEntity owner) {
            SUBORDINATE_DIED.add(owner.getUUID());
        }
        public static boolean subordinateDied(LivingEntity entity) {
            return SUBORDINATE_DIED.remove(entity.getUUID());
        }
        public static void markPlayerDeath(LivingEntity player) {
            PLAYER_DIED.add(player.getUUID());
        }
        public static boolean playerDied(LivingEntity entity) {
            return PLAYER_DIED.remove(entity.getUUID());
        }
    }

    class UsingMagiculesCondition extends BaseEvolutionCondition {
        /**
         * The double argument is not stored; the check depends only on the magicule flag.
         */
        public UsingMagiculesCondition(ResourceLocation id, double v) { super(id); }
        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionRuntimeFlags.usedMagicules(entity);
        }
    }
    class UsingAuraCondition extends BaseEvolutionCondition {
        public UsingAuraCondition(ResourceLocation id) { super(id); }
        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionRuntimeFlags.usedAura(entity);
        }
    }
    class SubordinateDeathCondition extends BaseEvolutionCondition {
        public SubordinateDeathCondition(ResourceLocation id) { super(id); }
        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionRuntimeFlags.subordinateDied(entity);
        }
    }
    class PlayerDeathCondition extends BaseEvolutionCondition {
        public PlayerDeathCondition(ResourceLocation id) { super(id); }
        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionRuntimeFlags.playerDied(entity);
        }
    }

    class StatusEffectCondition extends BaseEvolutionCondition {
        private final MobEffect effect;
        private final int minLevel;
        public StatusEffectCondition(ResourceLocation id, MobEffect effect, int minLevel) {
            super(id);
            this.effect = effect;
            this.minLevel = minLevel;
        }
        @Override
        public boolean check(LivingEntity entity) {
            var inst = entity.getEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect));
            // The amplifier is zero-based, so minLevel 0 accepts the effect at any level and 1
            // needs level II or higher. An entity without the effect fails.
            return inst != null && inst.getAmplifier() >= minLevel;
        }
    }

    class SkillTypeCountCondition extends BaseEvolutionCondition {
        private final Skill.SkillType type;
        private final int required;

        public SkillTypeCountCondition(ResourceLocation id, Skill.SkillType type, int required) {
            super(id);
            this.type = type;
            this.required = required;
        }
        @Override
        public boolean check(LivingEntity entity) {
            int count = 0;

            // Counts learned skills that are Skill instances of the given type and returns as soon
            // as the count reaches required. Because the comparison runs only after a match, a
            // required value of zero still needs one matching skill.
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                ManasSkill skill = inst.getSkill();
                if (skill instanceof Skill tensuraSkill) {
                    if (tensuraSkill.getType() == type) {
                        count++;
                        if (count >= required) return true;
                    }
                }
            }
            return false;
        }
    }

    class BiomeRequirementCondition extends BaseEvolutionCondition {
        private final ResourceLocation requiredBiome;
        public BiomeRequirementCondition(ResourceLocation id, ResourceLocation biome) {
            super(id);
            this.requiredBiome = biome;
        }
        @Override
        public boolean check(LivingEntity entity) {
            var biomeHolder = entity.level().getBiome(entity.blockPosition());
            // A biome with no registry key maps to null and fails the check.
            ResourceLocation currentBiome = biomeHolder.unwrapKey().map(ResourceKey::location).orElse(null);
            return currentBiome != null && currentBiome.equals(requiredBiome);
        }
    }

    class TimeOfDayCondition extends BaseEvolutionCondition {
        private final long min;
        private final long max;
        public TimeOfDayCondition(ResourceLocation id, long min, long max) {
            super(id);
            this.min = min;
            this.max = max;
        }
        @Override
        public boolean check(LivingEntity entity) {
            // Day time keeps counting across days, so modulo 24000 gives the tick within the
            // current day: 30000 becomes 6000. Both bounds are inclusive. A range with min above
            // max, such as one meant to wrap past midnight, never matches.
            long time = entity.level().getDayTime() % 24000;
            return time >= min && time <= max;
        }
    }

    class NbtBooleanCondition extends BaseEvolutionCondition {
        private final String tag;
        public NbtBooleanCondition(ResourceLocation id, String tag) {
            super(id);
            this.tag = tag;
        }
        @Override
        public boolean check(LivingEntity entity) {
            // A missing tag reads as false.
            return entity.getPersistentData().getBoolean(tag);
        }
    }
    class NbtNumberCondition extends BaseEvolutionCondition {
        private final String tag;
        private final double required;
        public NbtNumberCondition(ResourceLocation id, String tag, double required) {
            super(id);
            this.tag = tag;
            this.required = required;
        }
        @Override
        public boolean check(LivingEntity entity) {
            // A missing tag reads as 0.0, so a required value of zero or less passes without the
            // tag.
            return entity.getPersistentData().getDouble(tag) >= required;
        }
    }
    class NbtStringCondition extends BaseEvolutionCondition {
        private final String tag;
        private final String expected;
        public NbtStringCondition(ResourceLocation id, String tag, String expected) {
            super(id);
            this.tag = tag;
            this.expected = expected;
        }
        @Override
        public boolean check(LivingEntity entity) {
            // equals is called on expected, so a null expected throws instead of failing.
            return expected.equals(entity.getPersistentData().getString(tag));
        }
    }
}
