// Stand-in for Tensura's TensuraSkill: ManasCore's skill plus the costs, icons and mode hooks Tensura skills override.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.config.ability.SkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public abstract class TensuraSkill extends ManasSkill {
    public static final SoundSource ABILITY_SOUND = SoundSource.PLAYERS;
    public static final SkillConfig BASE_CONFIG = ConfigRegistry.getConfig(SkillConfig.class);

    @Override public TensuraSkillInstance createDefaultInstance() { return new TensuraSkillInstance(this); }

    public @Nullable ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    public ChatFormatting getColor() { return ChatFormatting.WHITE; }
    public MutableComponent getColoredName() { return getName().withStyle(getColor()); }

    public MutableComponent getSkillDescription() {
        ResourceLocation id = getRegistryName();
        return id == null ? Component.empty() : Component.translatable(id.getNamespace() + ".skill." + id.getPath() + ".description");
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }

    /** The mode after {@code mode}, wrapping around the skill's mode count. */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int modes = Math.max(1, getModes(instance));
        return Math.floorMod(mode + (reverse ? -1 : 1), modes);
    }

    public double getDefaultAcquiringMagiculeCost() { return 0; }
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) { return getDefaultAcquiringMagiculeCost(); }
    public boolean checkAcquiringRequirement(Player player, double newEP) { return newEP >= getDefaultAcquiringMagiculeCost(); }
    public int getAcquirementMastery(LivingEntity entity) { return 0; }
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) { return getMaxMastery(); }
    public List<Integer> getModeLearningList(ManasSkillInstance instance) { return List.of(); }
    public int getSubModeOffset(ManasSkillInstance instance) { return 0; }
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) { return false; }
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) { return !isAffectedByStatus(instance, entity, mode); }
    protected boolean isAffectedByStatus(ManasSkillInstance instance, LivingEntity entity, int mode) { return false; }

    /** A fresh instance still being learned: mastery below zero until the learning points are reached. */
    public TensuraSkillInstance createLearningInstance(LivingEntity entity) {
        TensuraSkillInstance instance = createDefaultInstance();
        instance.setMastery(-100);
        return instance;
    }

    /** Whether the instance's skill sits in the entity's active ability preset. */
    public static boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        for (AbilitySlot slot : TensuraStorages.getAbilityFrom(entity).getAbilitySlots(TensuraStorages.getAbilityFrom(entity).getActivePreset()))
            if (slot.getSkill() == instance.getSkill()) return true;
        return false;
    }
    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance, int mode) { return TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(this, mode); }
    public boolean isInSlot(LivingEntity entity) {
        for (AbilitySlot slot : TensuraStorages.getAbilityFrom(entity).getAbilitySlots(TensuraStorages.getAbilityFrom(entity).getActivePreset()))
            if (slot.getSkill() == this) return true;
        return false;
    }

    /** A damage source of {@code type} from the caster, carrying this skill's instance and mode. */
    public DamageSource createSource(ManasSkillInstance instance, LivingEntity caster, ResourceKey<DamageType> type, int mode) {
        DamageSource source = TensuraDamageHelper.getAbilityDamageSource(type, caster, new AbilitySlot(this, mode));
        TensuraDamageSource t = (TensuraDamageSource) source;
        t.tensura$setAbilityInstance(instance);
        t.tensura$setMagiculeCost(getMagiculeCost(caster, instance, mode));
        t.tensura$setAuraCost(getAuraCost(caster, instance, mode));
        return source;
    }

    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode, double multiplier) {
        return EnergyHelper.isOutOfEnergy(entity, instance, mode, (float) multiplier);
    }

    /** Adds learning points: a skill still being learned (mastery below zero) gains them as mastery up to zero, which completes it; a
     *  learned one keeps them for the mode (in the instance tag under the mode id). SKILL_LEARNING runs first with the requirement (zero,
     *  or the mode's) and the new total, which goes on as changed; a listener answering false stops it. Returns whether any were added. */
    public boolean addLearnPoint(ManasSkillInstance instance, LivingEntity entity, int mode, double points) {
        if (points <= 0) return false;
        boolean learning = instance.getMastery() < 0;
        String key = getModeId(instance, mode);
        double now = learning ? instance.getMastery() : instance.getOrCreateTag().getDouble(key);
        Changeable<Double> point = Changeable.of(now + points);
        if (TensuraSkillEvents.SKILL_LEARNING.invoker().learn(instance, entity, mode, learning ? 0 : getLearningPointRequirement(instance, entity, mode), point).isFalse()
                || point.isEmpty() || point.get() <= now) return false;
        if (learning) instance.setMastery(Math.min(point.get(), 0));
        else instance.getOrCreateTag().putDouble(key, point.get());
        instance.markDirty();
        return true;
    }

    /** Whether the mode has enough learning points; {@code learn} adds one point first. */
    public boolean learnMode(ManasSkillInstance instance, LivingEntity entity, int mode, double requirement, boolean learn) {
        if (learn) addLearnPoint(instance, entity, mode, 1.0);
        return instance.getOrCreateTag().getDouble(getModeId(instance, mode)) >= requirement;
    }
    /** A press of a mode still to learn (the caller picks the mode) goes to learning: it adds one point and returns true; a learned
     *  mode, or one needing none, returns false. */
    public boolean learnMode(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (instance.getOrCreateTag().getDouble(getModeId(instance, mode)) >= getLearningPointRequirement(instance, entity, mode)) return false;
        addLearnPoint(instance, entity, mode, 1.0);
        return true;
    }

    // Costs and checks kept from the earlier skill interface; built skills still override them.
    public double getObtainingEpCost() { return getDefaultAcquiringMagiculeCost(); }
    public double learningCost() { return getDefaultAcquiringMagiculeCost(); }
    public boolean meetEPRequirement(Player player, double currentEP) { return currentEP >= getObtainingEpCost(); }
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) { return getMagiculeCost(entity, instance, 0); }
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) { return true; }
    /** Magicule cost multiplier of a copied skill used through this one. */
    protected double copiedMagiculeCostMultiplier(TensuraSkill copied) { return 1.0; }
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {}
    /** Called when the skill is put in an ability slot; returning false refuses it. */
    public boolean onAbilityEquipped(Player player, io.github.manasmods.manascore.network.api.util.Changeable<ManasSkillInstance> instance,
                                     io.github.manasmods.manascore.network.api.util.Changeable<Integer> mode,
                                     io.github.manasmods.manascore.network.api.util.Changeable<Integer> slot,
                                     io.github.manasmods.manascore.network.api.util.Changeable<Integer> preset) { return true; }
    public void meetEPRequirement(ManasSkillInstance instance, LivingEntity entity) {}
}
