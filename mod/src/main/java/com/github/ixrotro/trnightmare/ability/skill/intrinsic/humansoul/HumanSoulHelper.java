/*
 * Helpers shared by the soul skills map a soul trait to its intrinsic skill, decide who counts as
 * human, and grant, check and revoke those skills. canUse lets holders of the Plant or Asriel
 * Dreemurr skill through at once; otherwise the entity must be a human-race player whose soul
 * trait matches. grantForTrait combines skillFor and isHuman to hand out the matching skill once,
 * and scheduleRevoke defers forgetting a skill to a server task.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.race.nextgeneration.NextGeneration;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Shared glue for the intrinsic Soul-of-X skills: trait-to-skill routing, granting,
 * access checks and revocation.
 */
public final class HumanSoulHelper {
    /**
     * Registry ids of the base human race and its three evolutions listed here.
     */
    private static final Set<ResourceLocation> HUMAN_RACES = Set.of(
            TensuraRaces.HUMAN.getId(),
            TensuraRaces.ENLIGHTENED_HUMAN.getId(),
            TensuraRaces.HUMAN_SAINT.getId(),
            TensuraRaces.DIVINE_HUMAN.getId()
    );

    private HumanSoulHelper() {
    }

    /** A Human race (incl. evolutions), or the Next Generation race. */
    public static boolean isHuman(LivingEntity entity) {
        // An entity with no race is not human; a race counts if its id is in the set or
        // NextGeneration accepts it.
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(instance -> HUMAN_RACES.contains(instance.getRace().getRegistryName())
                        || NextGeneration.is(instance.getRace()))
                .orElse(false);
    }

    @Nullable
    public static ManasSkill skillFor(SoulTrait trait) {
        // Traits without a case map to null, and grantForTrait then grants nothing.
        return switch (trait) {
            case DETERMINATION -> IntrinsicSkills.SOUL_DETERMINATION.get();
            case PATIENCE -> IntrinsicSkills.SOUL_PATIENCE.get();
            case BRAVERY -> IntrinsicSkills.SOUL_BRAVERY.get();
            case INTEGRITY -> IntrinsicSkills.SOUL_INTEGRITY.get();
            case PERSEVERANCE -> IntrinsicSkills.SOUL_PERSEVERANCE.get();
            case KINDNESS -> IntrinsicSkills.SOUL_KINDNESS.get();
            case JUSTICE -> IntrinsicSkills.SOUL_JUSTICE.get();
            default -> null;
        };
    }

    /** Plant users and Asriel Dreemurr holders can use every Soul skill. */
    public static boolean hasPlant(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, UniqueSkills.PLANT.get())
                || SkillUtils.hasSkill(entity, UltimateSkills.ASRIEL_DREEMURR.get());
    }

    /** Whether this entity may use the given Soul's skill. */
    public static boolean canUse(LivingEntity entity, SoulTrait soul) {
        if (hasPlant(entity)) return true;
        // Without Plant or Asriel Dreemurr, non-player entities are always refused.
        return entity instanceof Player player
                && isHuman(player)
                && ISoulData.get(player).getSoulTrait() == soul;
    }

    /** Grants a human the skill of their soul trait for free, if they don't already have it. */
    public static void grantForTrait(ServerPlayer player) {
        SoulTrait trait = ISoulData.get(player).getSoulTrait();
        ManasSkill skill = skillFor(trait);
        // The skill is granted and the awakening message sent only when a skill exists, the player
        // is human, and the skill is not already known.
        if (skill != null && isHuman(player) && !SkillUtils.hasSkill(player, skill)) {
            SoulSkillGrants.learnFree(player, skill);
            player.sendSystemMessage(Component.translatable("trnightmare.soul.human.awakened",
                    Component.translatable(trait.getTranslationKey())).withStyle(ChatFormatting.RED));
        }
    }

    /** Removes the skill on the next server task, if the entity is still alive and has it. */
    public static void scheduleRevoke(LivingEntity entity, ManasSkill skill) {
        // With no server, as on the client side, nothing is scheduled.
        MinecraftServer server = entity.getServer();
        if (server == null) return;
        server.execute(() -> {
            // Life and ownership are checked again when the task runs, because either may change
            // before then.
            if (!entity.isAlive() || !SkillUtils.hasSkill(entity, skill)) return;
            SkillAPI.getSkillsFrom(entity).forgetSkill(skill);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.soul.human.revoked",
                        skill.getName()).withStyle(ChatFormatting.DARK_RED), false);
            }
        });
    }
}
