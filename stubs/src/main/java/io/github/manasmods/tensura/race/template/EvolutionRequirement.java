// Stand-in for Tensura's EvolutionRequirement: one condition of a race evolution and its progress (0-100) for an entity.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public abstract class EvolutionRequirement {
    public abstract float getProgress(ManasRaceInstance instance, LivingEntity entity);
    public abstract Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity);

    protected static float percent(double have, double need) { return need <= 0 ? 100F : (float) Math.min(100.0, have / need * 100.0); }

    public static class EPRequirement extends EvolutionRequirement {
        private final double ep;
        public EPRequirement(double ep) { this.ep = ep; }
        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) { return percent(EnergyHelper.getMaxEP(entity), ep); }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return Component.translatable("tensura.evolution.requirement.ep", ep); }
    }

    /** Counts items eaten, kept in the entity's persistent data under "TensuraConsumed". */
    public static class ItemConsumeRequirement extends EvolutionRequirement {
        private final Item item;
        private final int amount;
        public ItemConsumeRequirement(Item item, int amount) { this.item = item; this.amount = amount; }
        public static String key(Item item) { return String.valueOf(BuiltInRegistries.ITEM.getKey(item)); }
        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return percent(entity.getPersistentData().getCompound("TensuraConsumed").getInt(key(item)), amount);
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return Component.translatable("tensura.evolution.requirement.consume", amount, item.getDescription()); }
    }

    public static class ItemCarryingRequirement extends EvolutionRequirement {
        private final Item item;
        private final int amount;
        public ItemCarryingRequirement(Item item, int amount) { this.item = item; this.amount = amount; }
        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return entity instanceof Player p ? percent(p.getInventory().countItem(item), amount) : 0F;
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return Component.translatable("tensura.evolution.requirement.carry", amount, item.getDescription()); }
    }

    /** Counts bosses killed, kept in the entity's persistent data under "TensuraBossKills". */
    public static class BossRequirement extends EvolutionRequirement {
        private final int amount;
        public BossRequirement(int amount) { this.amount = amount; }
        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) { return percent(entity.getPersistentData().getInt("TensuraBossKills"), amount); }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return Component.translatable("tensura.evolution.requirement.boss", amount); }
    }

    public static class AbilityRequirement extends EvolutionRequirement {
        private final ManasSkill skill;
        private final boolean mastered;
        public AbilityRequirement(ManasSkill skill, boolean mastered) { this.skill = skill; this.mastered = mastered; }
        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return (mastered ? SkillUtils.isSkillMastered(entity, skill) : SkillUtils.hasSkill(entity, skill)) ? 100F : 0F;
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return Component.translatable(mastered ? "tensura.evolution.requirement.master" : "tensura.evolution.requirement.learn", skill.getName()); }
    }

    public static class AwakenRequirement extends EvolutionRequirement {
        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            IExistence ex = TensuraStorages.getExistenceFrom(entity);
            return ex.isTrueDemonLord() || ex.isTrueHero() ? 100F : 0F;
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return Component.translatable("tensura.evolution.requirement.awaken"); }
    }

    public static class NamedRequirement extends EvolutionRequirement {
        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) { return TensuraStorages.getExistenceFrom(entity).getName() != null ? 100F : 0F; }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return Component.translatable("tensura.evolution.requirement.named"); }
    }

    public static class PhysicalBodyRequirement extends EvolutionRequirement {
        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) { return TensuraStorages.getExistenceFrom(entity).isSpiritualForm() ? 0F : 100F; }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return Component.translatable("tensura.evolution.requirement.physical_body"); }
    }
}
