// Stand-in for Tensura's TensuraSkill: ManasCore's skill plus the costs, icons and mode hooks Tensura skills override.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.config.ability.SkillConfig;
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
}
