/*
 * Lists the dragons and links each one to its id, display name, boss definition, boss and clone
 * entity types, core and seed items, and taught skill id. VELDORA, VELZARD and VELGRYND have every
 * link. VELGAIA and VELIHILITY have only names and a skill, so accessors for the other links
 * return null for them. The static lookups walk values() in declaration order and compare resolved
 * registry entries by reference. The first match wins, and null means no match.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldoraEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVelgryndEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVelzardEntity;
import com.github.ixrotro.trnightmare.item.DragonBossCoreItem;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * The dragons (Veldora, Velzard, Velgrynd, Velgaia, Velihility) with their boss, clone, core, seed and taught skill.
 */
public enum DragonType {
    VELDORA("veldora", "Veldora", TrSentientBossVeldoraEntity.DEF,
            SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA,
            SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA_CLONE,
            NightmareTools.STORM_DRAGON_CORE, NightmareTools.STORM_DRAGON_SEED,
            "trnightmare:divide"),
    VELZARD("velzard", "Velzard", TrSentientBossVelzardEntity.DEF,
            SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD,
            SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD_CLONE,
            NightmareTools.ICE_DRAGON_CORE, NightmareTools.ICE_DRAGON_SEED,
            "trnightmare:cessation"),
    VELGRYND("velgrynd", "Velgrynd", TrSentientBossVelgryndEntity.DEF,
            SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND,
            SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND_CLONE,
            NightmareTools.SCORCH_DRAGON_CORE, NightmareTools.SCORCH_DRAGON_SEED,
            "trnightmare:acceleration"),
    /** No definition, boss, clone, core or seed. */
    VELGAIA("velgaia", "Velgaia", null, null, null, null, null, "tensura:anti_skill"),
    /** The void dragon, won from the True Void Serpent; like Velgaia it has no boss, clone, core or seed. */
    VELIHILITY("velihility", "Velihility", null, null, null, null, null, "trnightmare:vacuity");

    /**
     * Five skill ids in a fixed order; List.of makes the list immutable.
     */
    public static final List<String> THREE_SEED_UNLOCK_SKILLS = List.of(
            "tensura:predator",
            "tensura:starved",
            "tensura:gourmet",
            "trnightmare:beelzebuth",
            "trnightmare:azathoth"
    );

    private final String id;
    private final String displayName;
    @Nullable
    private final SentientBossDefinition definition;
    @Nullable
    private final DeferredHolder<EntityType<?>, ?> bossType;
    @Nullable
    private final DeferredHolder<EntityType<?>, ?> cloneType;
    @Nullable
    private final DeferredHolder<Item, ? extends Item> coreItem;
    @Nullable
    private final DeferredHolder<Item, ? extends Item> seedItem;
    private final String teachSkillId;

    /**
     * The entity and item fields are deferred registry holders. They are resolved only when an
     * accessor calls get(), not during enum construction.
     */
    DragonType(
            String id,
            String displayName,
            @Nullable SentientBossDefinition definition,
            @Nullable DeferredHolder<EntityType<?>, ?> bossType,
            @Nullable DeferredHolder<EntityType<?>, ?> cloneType,
            @Nullable DeferredHolder<Item, ? extends Item> coreItem,
            @Nullable DeferredHolder<Item, ? extends Item> seedItem,
            String teachSkillId
    ) {
        this.id = id;
        this.displayName = displayName;
        this.definition = definition;
        this.bossType = bossType;
        this.cloneType = cloneType;
        this.coreItem = coreItem;
        this.seedItem = seedItem;
        this.teachSkillId = teachSkillId;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /** Title-case id for chat lines (e.g. "Veldora"). */
    public String chatName() {
        if (id.isEmpty()) {
            return id;
        }
        return id.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + id.substring(1);
    }

    @Nullable
    public SentientBossDefinition definition() {
        return definition;
    }

    /**
     * Only the presence of a clone holder decides this, so VELGAIA and VELIHILITY return false.
     */
    public boolean canSummonClone() {
        return cloneType != null;
    }

    @Nullable
    public EntityType<? extends Mob> bossType() {
        // The unchecked cast assumes the registered boss type creates a Mob. Each call resolves
        // the holder again.
        return bossType == null ? null : (EntityType<? extends Mob>) bossType.get();
    }

    @Nullable
    public EntityType<? extends Mob> cloneType() {
        return cloneType == null ? null : (EntityType<? extends Mob>) cloneType.get();
    }

    @Nullable
    public Item coreItem() {
        return coreItem == null ? null : coreItem.get();
    }

    @Nullable
    public Item seedItem() {
        return seedItem == null ? null : seedItem.get();
    }

    public String teachSkillId() {
        return teachSkillId;
    }

    /**
     * For example, VELZARD gives trnightmare:textures/humanoids/velzard.png.
     */
    public ResourceLocation texture() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/" + id + ".png");
    }

    @Nullable
    public static DragonType fromBoss(EntityType<?> type) {
        for (DragonType dragon : values()) {
            EntityType<? extends Mob> boss = dragon.bossType();
            if (boss != null && boss == type) {
                return dragon;
            }
        }
        return null;
    }

    /**
     * Boss types are checked before clone types, so both a boss and its clone map to the same
     * dragon.
     */
    @Nullable
    public static DragonType fromEntity(EntityType<?> type) {
        DragonType boss = fromBoss(type);
        if (boss != null) {
            return boss;
        }
        for (DragonType dragon : values()) {
            EntityType<? extends Mob> clone = dragon.cloneType();
            if (clone != null && clone == type) {
                return dragon;
            }
        }
        return null;
    }

    @Nullable
    public static DragonType fromCore(net.minecraft.world.item.Item item) {
        // Items that are not dragon cores are rejected before the loop. fromSeed has no such
        // pre-check and scans every dragon.
        if (!(item instanceof DragonBossCoreItem)) {
            return null;
        }
        for (DragonType dragon : values()) {
            if (dragon.coreItem() != null && dragon.coreItem() == item) {
                return dragon;
            }
        }
        return null;
    }

    @Nullable
    public static DragonType fromSeed(net.minecraft.world.item.Item item) {
        for (DragonType dragon : values()) {
            if (dragon.seedItem() != null && dragon.seedItem() == item) {
                return dragon;
            }
        }
        return null;
    }

    /**
     * Trims and lower-cases the input, so " VELDORA " matches. "valzard" is also accepted for
     * VELZARD. Only these four dragons are matched; VELIHILITY and any other string give null.
     */
    @Nullable
    public static DragonType fromCommandName(String raw) {
        if (raw == null) {
            return null;
        }
        return switch (raw.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "veldora" -> VELDORA;
            case "velzard", "valzard" -> VELZARD;
            case "velgrynd" -> VELGRYND;
            case "velgaia" -> VELGAIA;
            default -> null;
        };
    }
}
