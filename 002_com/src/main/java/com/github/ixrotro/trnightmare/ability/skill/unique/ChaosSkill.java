package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unique skill Chaos, granted by slaying Cath Palug. While its holder's Cath Palug familiar
 * lives, the holder cannot die ({@link #undying}); the familiar's fall ends that protection.
 * Its registry entry (trnightmare:chaos) is bound by id only, see UniqueSkills.CHAOS.
 */
public class ChaosSkill extends Skill {

    /** Tag key: true while the holder's familiar is alive. */
    public static final String FAMILIAR_ALIVE = "ChaosFamiliarAlive";

    public ChaosSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/chaos.png");
    }

    private static Optional<ManasSkillInstance> instance(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        try {
            ManasSkill chaos = UniqueSkills.CHAOS.get();
            return SkillAPI.getSkillsFrom(entity).getSkill(chaos);
        } catch (RuntimeException unbound) {
            // trnightmare:chaos is not registered.
            return Optional.empty();
        }
    }

    /** True while the entity holds Chaos and its familiar still lives: its death is cancelled. */
    public static boolean undying(LivingEntity entity) {
        return instance(entity).map(i -> i.getMastery() >= 0 && i.getOrCreateTag().getBoolean(FAMILIAR_ALIVE)).orElse(false);
    }

    /** Marks the familiar alive (called when the familiar is summoned / bound). */
    public static void familiarBound(LivingEntity owner) {
        instance(owner).ifPresent(i -> {
            i.getOrCreateTag().putBoolean(FAMILIAR_ALIVE, true);
            i.markDirty();
        });
    }

    /** The owner's familiar fell: the undying protection ends. */
    public static void familiarFell(LivingEntity owner) {
        instance(owner).ifPresent(i -> {
            CompoundTag tag = i.getOrCreateTag();
            if (tag.getBoolean(FAMILIAR_ALIVE)) {
                tag.putBoolean(FAMILIAR_ALIVE, false);
                i.markDirty();
            }
        });
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.chaos.familiar_fell").withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }

    /** Chaos chooses the slayer of Cath Palug: the slayer learns the skill. */
    public static void choose(Player slayer) {
        if (slayer == null || instance(slayer).isPresent()) return;
        try {
            if (SkillAPI.getSkillsFrom(slayer).learnSkill(UniqueSkills.CHAOS.get())) {
                slayer.displayClientMessage(Component.translatable("trnightmare.chaos.chosen").withStyle(ChatFormatting.DARK_PURPLE), false);
            }
        } catch (RuntimeException unbound) {
            // trnightmare:chaos is not registered; nothing to grant.
        }
    }
}
