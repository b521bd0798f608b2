package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.github.ixrotro.trnightmare.registry.CommonSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.unique.AntiSkill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * All Inner World dragon progression lives in one {@link CompoundTag} on {@link CommonSkills#INNER_WORLD}.
 * Keys include mental images, per-dragon rep, anti-skill bookkeeping, and the integrated body {@link UUID}.
 */
public final class InnerWorldDragonData {
    public static final String MENTAL_VELDORA = "mental_image_veldora";
    public static final String MENTAL_VELZARD = "mental_image_velzard";
    public static final String MENTAL_VELGRYND = "mental_image_velgrynd";
    public static final String MENTAL_VELGAIA = "mental_image_velgaia";
    public static final String MENTAL_VELIHILITY = "mental_image_velihility";
    public static final String ANTI_LEARNED_REP = "velgaia_anti_learned_rep";
    public static final String REP_PREFIX = "dragon_rep_";
    public static final String KILL_CD = "dragon_kill_quote_cd";

    /** Sentinel rep meaning the player has no mental image of this dragon yet. */
    public static final int NO_DRAGON_REP = -1;
    /** Rep threshold for a dragon teaching a skill. */
    public static final int TEACH_REP = 100;
    /** Highest relation threshold. */
    public static final int ULTIMATE_REP = 500;

    /** rep ≥ 250: dragon agrees to possess/manifest when shift-cast on a created body double. */
    public static final int POSSESS_REP = 250;
    /** Rep needed before a dragon can be given a surname. */
    public static final int SURNAME_REP_REQUIRED = 100;
    /** One-time rep bump for a dragon when it receives a surname. */
    public static final int SURNAME_REP_REWARD = 100;
    /** One-time Magicule cost to grant a dragon a surname. */
    public static final double SURNAME_MAGICULE_COST = 150_000.0D;
    public static final String SURNAME_PREFIX = "dragon_surname_";

    /** 300s per-mode cooldown, same for all dragon modes. */
    public static final int DRAGON_ACTIVE_COOLDOWN_SECONDS = 300;
    /** ~0.02 ≈ once per 50 kills on average; per-kill chance of the dragon gaining rep + a kill quote. */
    public static final double KILL_QUOTE_CHANCE = 0.02;
    /** 1200-tick global cooldown between kill quotes. */
    public static final long KILL_QUOTE_COOLDOWN_TICKS = 1200L;

    private InnerWorldDragonData() {
    }

    public static Optional<ManasSkillInstance> innerWorld(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(CommonSkills.INNER_WORLD.get());
    }

    /** Mutable tag for progression + skill NBT. */
    public static CompoundTag tag(ManasSkillInstance instance) {
        return instance.getOrCreateTag();
    }

    public static boolean hasMentalImage(ManasSkillInstance instance, DragonType type) {
        // Relies on the getRep fallbacks: a stored rep of 0 or more, or a bare flag with no rep,
        // counts as having the image.
        return getRep(instance, type) >= 0;
    }

    public static void setMentalImage(ManasSkillInstance instance, DragonType type, boolean value) {
        if (value) {
            // Enabling keeps any existing rep and lifts the -1 sentinel to 0, so re-enabling never
            // resets progress.
            setRep(instance, type, Math.max(0, getRep(instance, type)));
        } else {
            setRep(instance, type, NO_DRAGON_REP);
        }
    }

    /** Sets rep; a negative value stores {@link #NO_DRAGON_REP} and clears the mental image flag. */
    public static void setRep(ManasSkillInstance instance, DragonType type, int rep) {
        // Changes are written into a copy and merged back into the live tag. Merge overwrites
        // every key present in the copy, so the rep and its mental image flag always land
        // together.
        CompoundTag t = tag(instance).copy();
        String repKey = REP_PREFIX + type.id();
        // Any negative result, for example rep 2 plus addRep(-5) giving -3, stores -1 and drops
        // the mental image, which also removes that dragon's mode slot.
        if (rep < 0) {
            t.putInt(repKey, NO_DRAGON_REP);
            t.putBoolean(mentalKey(type), false);
        } else {
            t.putInt(repKey, rep);
            t.putBoolean(mentalKey(type), true);
        }
        instance.getOrCreateTag().merge(t);
        instance.markDirty();
    }

    /** Dragons with a mental image (each = one unlocked mode). */
    public static int mentalImageCount(ManasSkillInstance instance) {
        int count = 0;
        // Iterates in DragonType declaration order. dragonAtModeIndex walks the same order, and
        // the two must agree for mode indices to line up.
        for (DragonType type : DragonType.values()) {
            if (hasMentalImage(instance, type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Modes: one base mode (index 0) plus one mode per dragon mental image.
     */
    public static int modeCount(ManasSkillInstance instance) {
        return 1 + mentalImageCount(instance);
    }

    /** The dragon owned at a given radial mode index, or {@code null} for the base mode or an invalid index. */
    public static DragonType dragonAtModeIndex(ManasSkillInstance instance, int modeIndex) {
        // Index 0 is the base mode and never maps to a dragon.
        if (modeIndex <= 0) {
            return null;
        }
        // Only dragons with an image take a slot. With images for the first and third types, index
        // 1 is the first type, index 2 the third, and index 3 is null. Adding or losing an image
        // shifts later indices.
        int slot = 1;
        for (DragonType type : DragonType.values()) {
            if (hasMentalImage(instance, type)) {
                if (slot == modeIndex) {
                    return type;
                }
                slot++;
            }
        }
        return null;
    }

    /** How many mental images the player can hold: 3 with any of the unlock skills, otherwise 1. */
    public static int maxMentalImages(Player player) {
        // Ids that are not registered are skipped. The first registered skill the player has or
        // has mastered is enough.
        for (String skillId : DragonType.THREE_SEED_UNLOCK_SKILLS) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillId));
            if (skill != null && (SkillUtils.isSkillMastered(player, skill) || SkillUtils.hasSkill(player, skill))) {
                return 3;
            }
        }
        return 1;
    }

    /** True if this player can imprint a new mental image of this dragon right now. */
    public static boolean canConsumeSeed(Player player, ManasSkillInstance instance, DragonType type) {
        // An existing image is refused even when the cap has room, so the same dragon is never
        // counted twice.
        if (hasMentalImage(instance, type)) {
            return false;
        }
        // With a cap of 1 and one image already held, this is false.
        return mentalImageCount(instance) < maxMentalImages(player);
    }

    public static int getRep(ManasSkillInstance instance, DragonType type) {
        CompoundTag t = tag(instance);
        String repKey = REP_PREFIX + type.id();
        // A stored rep always wins over the flag.
        if (t.contains(repKey)) {
            return t.getInt(repKey);
        }
        // A bare mental image flag with no stored rep counts as rep 0.
        if (t.getBoolean(mentalKey(type))) {
            return 0;
        }
        // NO_DRAGON_REP (-1) = no mental image of this dragon yet.
        return NO_DRAGON_REP;
    }

    public static void addRep(ManasSkillInstance instance, DragonType type, int amount) {
        // This overload touches only the tag: no Anti Skill sync and no bonus refresh.
        setRep(instance, type, getRep(instance, type) + amount);
    }

    /** Adds rep, then syncs Velgaia's anti-skill mastery and refreshes bonuses for the entity. */
    public static void addRep(ManasSkillInstance instance, DragonType type, int amount, LivingEntity entity) {
        addRep(instance, type, amount);
        // Only Velgaia rep drives Anti Skill mastery, and only for players.
        if (type == DragonType.VELGAIA && entity instanceof Player player) {
            syncVelgaiaAntiMastery(player, instance);
        }
        // Runs for every dragon type, not just Velgaia.
        refreshBonusesIfToggled(entity, instance);
    }

    /** Velgaia rep recorded when Anti Skill was learned; mastery is counted from there. */
    public static void setAntiLearnedRep(ManasSkillInstance instance, int rep) {
        CompoundTag t = tag(instance).copy();
        t.putInt(ANTI_LEARNED_REP, rep);
        instance.getOrCreateTag().merge(t);
        instance.markDirty();
    }

    public static int getAntiLearnedRep(ManasSkillInstance instance) {
        // A missing key reads as 0, which syncVelgaiaAntiMastery treats as not recorded.
        return tag(instance).getInt(ANTI_LEARNED_REP);
    }

    /**
     * Sets Anti Skill mastery from the Velgaia rep gained since it was learned, capped at the skill's max mastery.
     */
    public static void syncVelgaiaAntiMastery(Player player, ManasSkillInstance innerWorld) {
        int learnedAt = getAntiLearnedRep(innerWorld);
        // A stored value of 0 or less skips syncing entirely, including a learn recorded at rep 0.
        if (learnedAt <= 0) {
            return;
        }
        AntiSkill anti = UniqueSkills.ANTI_SKILL.get();
        if (anti == null || !SkillUtils.hasSkill(player, anti)) {
            return;
        }
        SkillAPI.getSkillsFrom(player).getSkill(anti).ifPresent(antiInst -> {
            int rep = getRep(innerWorld, DragonType.VELGAIA);
            // Only rep gained after learning counts. For example, learned at 100 and now at 160
            // gives 60 × antiMasteryPerRelation. Rep below the learned point gives 0.
            double gain = Math.max(0, rep - learnedAt) * TrueDragonHelper.cfg().antiMasteryPerRelation;
            double max = anti.getMaxMastery();
            // Mastery is overwritten, not added to, and is clamped to the skill's maximum.
            antiInst.setMastery(Math.min(max, gain));
            antiInst.markDirty();
        });
    }

    public static void refreshBonusesIfToggled(LivingEntity entity, ManasSkillInstance instance) {
        // A null entity or an untoggled skill skips the refresh.
        if (entity != null && instance.isToggled()) {
            InnerWorldDragonBonuses.refresh(entity, instance);
        }
    }

    public static boolean tryKillQuoteCooldown(ManasSkillInstance instance, long gameTime) {
        // The key stores the earliest game time the next quote is allowed. A missing key reads 0,
        // so the first call passes.
        if (gameTime < tag(instance).getLong(KILL_CD)) {
            return false;
        }
        CompoundTag t = tag(instance).copy();
        // The cooldown is stamped only on success. At game time 5000 the next quote is allowed
        // from 6200.
        t.putLong(KILL_CD, gameTime + KILL_QUOTE_COOLDOWN_TICKS);
        instance.getOrCreateTag().merge(t);
        instance.markDirty();
        return true;
    }

    /** Teaches the skill named by {@link DragonType#teachSkillId()}, if it is registered. */
    public static void teachSkill(Player player, DragonType type) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(type.teachSkillId()));
        if (skill != null) {
            SkillHelper.learnSkill(player, skill);
        }
    }

    // ------------------------------------------------------------------
    // Integrated dragon body — clone stored by UUID in the Inner World skill tag
    // ------------------------------------------------------------------

    public static final String INTEGRATED_BODY = "InnerWorldDragonIntegratedBody";

    /** Stored body UUID, if any (may point at a dead/despawned entity). */
    public static UUID getIntegratedBodyId(ManasSkillInstance instance) {
        CompoundTag t = tag(instance);
        // Returns null when no body has been stored.
        return t.hasUUID(INTEGRATED_BODY) ? t.getUUID(INTEGRATED_BODY) : null;
    }

    public static void setIntegratedBody(ManasSkillInstance instance, UUID bodyId) {
        CompoundTag t = tag(instance).copy();
        t.putUUID(INTEGRATED_BODY, bodyId);
        instance.getOrCreateTag().merge(t);
        instance.markDirty();
    }

    public static void clearIntegratedBody(ManasSkillInstance instance) {
        tag(instance).remove(INTEGRATED_BODY);
        instance.markDirty();
    }

    /** True if an integrated clone entity for this player is still loaded and alive. */
    public static boolean hasLivingIntegratedDragon(ServerPlayer player) {
        return innerWorld(player).map(inner -> hasLivingIntegratedDragon(player, inner)).orElse(false);
    }

    public static boolean hasLivingIntegratedDragon(ServerPlayer player, ManasSkillInstance inner) {
        UUID bodyId = getIntegratedBodyId(inner);
        if (bodyId == null) {
            return false;
        }
        // Looks only in the player's current level, so a body in another dimension is not found
        // and its id is cleared below.
        Entity entity = player.serverLevel().getEntity(bodyId);
        if (entity instanceof AbstractTrDragonCloneEntity clone && clone.isAllyBodyDoubleClone() && clone.isAlive()) {
            return true;
        }
        // A living entity that is not the expected ally clone keeps the id. Only a missing or dead
        // entity clears it.
        if (entity == null || !entity.isAlive()) {
            clearIntegratedBody(inner);
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Dragon surname — one per species
    // ------------------------------------------------------------------

    public static String getSurname(ManasSkillInstance instance, DragonType type) {
        // A missing key reads as an empty string.
        return tag(instance).getString(surnameKey(type));
    }

    public static void setSurname(ManasSkillInstance instance, DragonType type, String surname) {
        CompoundTag t = tag(instance).copy();
        t.putString(surnameKey(type), surname);
        instance.getOrCreateTag().merge(t);
        instance.markDirty();
    }

    public static boolean hasSurname(ManasSkillInstance instance, DragonType type) {
        // Whitespace-only names count as no surname.
        return !getSurname(instance, type).isBlank();
    }

    private static String surnameKey(DragonType type) {
        return SURNAME_PREFIX + type.id();
    }

    private static String mentalKey(DragonType type) {
        // The switch expression has no default. A new DragonType will not compile until it has a
        // key here.
        return switch (type) {
            case VELDORA -> MENTAL_VELDORA;
            case VELZARD -> MENTAL_VELZARD;
            case VELGRYND -> MENTAL_VELGRYND;
            case VELGAIA -> MENTAL_VELGAIA;
            case VELIHILITY -> MENTAL_VELIHILITY;
        };
    }
}
