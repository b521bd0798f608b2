package com.github.ixrotro.trnightmare.race.progression;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Server-global ownership of skills granted by {@code "unique": true} tree nodes, and of the
 * ultimate skills that only one player may evolve into (those claim it themselves on evolving).
 * The first player to unlock such a tree skill claims it, and other players are refused when they
 * try to unlock it. When the holder loses the skill, the claim is released.
 *
 * <p>The unique set is not hand-maintained: {@link #uniqueSkills} collects every skill a
 * {@code unique} node's rewards grant, straight from the loaded trees.
 */
public final class RacialUniqueClaims extends SavedData {
    public static final String FILE_ID = "trnightmare_racial_unique_claims";

    /** Who holds a skill, and their name as of the last claim. */
    public record Claim(UUID owner, String name) {
    }

    private final Map<ResourceLocation, Claim> claims = new HashMap<>();

    public static RacialUniqueClaims get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RacialUniqueClaims::new, RacialUniqueClaims::load), FILE_ID);
    }

    public static RacialUniqueClaims load(CompoundTag tag, HolderLookup.Provider provider) {
        RacialUniqueClaims data = new RacialUniqueClaims();
        ListTag list = tag.getList("claims", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation skill = ResourceLocation.tryParse(entry.getString("skill"));
            if (skill == null || !entry.hasUUID("owner")) continue;
            data.claims.put(skill, new Claim(entry.getUUID("owner"), entry.getString("name")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        this.claims.forEach((skill, claim) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("skill", skill.toString());
            entry.putUUID("owner", claim.owner());
            entry.putString("name", claim.name());
            list.add(entry);
        });
        tag.put("claims", list);
        return tag;
    }

    public @Nullable Claim holder(ResourceLocation skill) {
        return this.claims.get(skill);
    }

    /** {@code true} when someone other than {@code player} holds the skill. */
    public boolean heldByOther(ResourceLocation skill, UUID player) {
        Claim claim = this.claims.get(skill);
        return claim != null && !claim.owner().equals(player);
    }

    /** Records {@code player} as the holder; the data is marked dirty only when the holder changes. */
    public void claim(ResourceLocation skill, ServerPlayer player) {
        Claim previous = this.claims.put(skill, new Claim(player.getUUID(), player.getGameProfile().getName()));
        if (previous == null || !previous.owner().equals(player.getUUID())) setDirty();
    }

    /** Releases the claim, but only if {@code player} is the one holding it. */
    public void release(ResourceLocation skill, UUID player) {
        Claim claim = this.claims.get(skill);
        if (claim == null || !claim.owner().equals(player)) return;
        this.claims.remove(skill);
        setDirty();
    }

    /**
     * Every skill the loaded trees reward from a {@code unique} node.
     */
    public static Set<ResourceLocation> uniqueSkills() {
        Set<ResourceLocation> skills = new HashSet<>();
        for (RacialTree tree : RacialProgressionManager.INSTANCE.all()) {
            for (RacialTree.Node node : tree.nodes().values()) {
                if (!node.unique()) continue;
                skills.addAll(node.rewards().skills());
            }
        }
        return skills;
    }

    /**
     * Claims {@code player}'s already-held unique skills that nobody has claimed yet.
     */
    public static void recordExisting(ServerPlayer player) {
        RacialUniqueClaims claims = RacialUniqueClaims.get(player.getServer());
        for (ResourceLocation skillId : RacialUniqueClaims.uniqueSkills()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill == null || claims.holder(skillId) != null) continue;
            if (SkillAPI.getSkillsFrom(player)
                    .getSkill(skill).isPresent()) {
                claims.claim(skillId, player);
            }
        }
    }

    /**
     * Hooks the skill events: a player unlocking a unique skill either claims it or is refused
     * when someone else holds it; removing their own copy releases the claim.
     */
    public static void register() {
        SkillEvents.UNLOCK_SKILL.register(
                (instance, entity, message) -> {
                    if (!(entity instanceof ServerPlayer player) || player.getServer() == null) {
                        return EventResult.pass();
                    }
                    ResourceLocation skill = instance.getSkillId();
                    if (!uniqueSkills().contains(skill)) return EventResult.pass();
                    RacialUniqueClaims claims = RacialUniqueClaims.get(player.getServer());
                    Claim claim = claims.holder(skill);
                    if (claim != null && !claim.owner().equals(player.getUUID())) {
                        player.sendSystemMessage(Component.translatable(
                                "trnightmare.racial.notice.claimed_by", instance.getSkill().getName(), claim.name())
                                .withStyle(ChatFormatting.RED));
                        return EventResult.interruptFalse();
                    }
                    claims.claim(skill, player);
                    return EventResult.pass();
                });

        SkillEvents.REMOVE_SKILL.register(
                (instance, entity, message) -> {
                    if (entity instanceof ServerPlayer player && player.getServer() != null) {
                        RacialUniqueClaims.get(player.getServer()).release(instance.getSkillId(), player.getUUID());
                    }
                    return EventResult.pass();
                });
    }
}
