package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.entity.cath.CathPalugEntity;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unique skill Chaos, granted by slaying Cath Palug. While its holder's Cath Palug familiar
 * lives, the holder cannot die ({@link #undying}); the familiar's fall ends that protection.
 * Registered as trnightmare:chaos, see UniqueSkills.CHAOS.
 */
public class ChaosSkill extends Skill {

    public ChaosSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/chaos.png");
    }

    private static Optional<ManasSkillInstance> instance(LivingEntity entity) {
        return entity == null ? Optional.empty() : SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.CHAOS.get());
    }

    /** True while the entity holds Chaos and its familiar still lives: its death is cancelled. */
    public static boolean undying(LivingEntity entity) {
        return instance(entity).isPresent() && CathPalugEntity.familiarOf(entity) != null;
    }

    /** The owner's familiar fell: the undying protection ends. */
    public static void familiarFell(LivingEntity owner) {
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.chaos.familiar_fell").withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }

    /** Chaos chooses the slayer of Cath Palug: the slayer learns the skill. */
    public static void choose(Player slayer) {
        if (slayer == null || instance(slayer).isPresent()) return;
        if (SkillAPI.getSkillsFrom(slayer).learnSkill(UniqueSkills.CHAOS.get())) {
            slayer.displayClientMessage(Component.translatable("trnightmare.chaos.chosen").withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }
}
