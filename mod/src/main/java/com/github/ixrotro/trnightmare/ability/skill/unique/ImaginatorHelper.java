/*
 * Holds the server-side logic and event handlers behind the Imaginator unique skill. Knowledge
 * points (KP) are stored as an int in the skill instance's tag. Earned advancements add to them,
 * and recordEntityType works out a KP reward for each newly scanned entity type. KP scale potency
 * and decide which analyzed skills may be copied. Analyzed skill ids are kept as a string list in
 * the same tag; buildEntries turns them into sorted copy-menu entries, and copySkill checks
 * analysis, ownership, KP, cooldown and energy before it learns a timed copy stamped with a
 * creator tag. Clones are tied to their owner by a UUID in persistent data, and conjured water
 * blocks sit in a static list that is drained each server tick once they expire.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.menu.ImaginatorMenu;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Shared logic for Imaginator: knowledge points, analysis records, the copy menu, ability copies,
 * clones and conjured water.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ImaginatorHelper {
    private ImaginatorHelper() {
    }

    /**
     * Key in the Imaginator instance's tag for the KP total; the analyzed, unique-copy and
     * analyzed-types keys below share that tag, while the clone owner key is read from a clone's
     * persistent data.
     */
    public static final String TAG_KP = "imaginator_kp";
    public static final String TAG_ANALYZED = "imaginator_analyzed";
    public static final String TAG_UNIQUE_COPY = "imaginator_unique_copy";
    public static final String TAG_ANALYZED_TYPES = "imaginator_analyzed_types";
    public static final String TAG_CLONE_OWNER = "trnightmare_imaginator_owner";
    /** Creator tag on a temporary copy: equals the Imaginator registry id. */
    public static final String TAG_CREATOR = "Creator";
    /**
     * copySkill writes the id of the most recently copied skill under this key on the Imaginator
     * instance's tag.
     */
    public static final String TAG_CREATED_SKILL = "CreatedSkill";

    /** Conjured water blocks and their expiry game time. Drained on server tick. */
    private static final List<ConjuredWater> CONJURED_WATER = new ArrayList<>();

    /**
     * Falls back to a new default Imaginator section when the registry has no config or the
     * section is null, so callers never receive null.
     */
    public static NightmareUniqueSkillConfig.Imaginator cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return (root != null && root.Imaginator != null) ? root.Imaginator : new NightmareUniqueSkillConfig.Imaginator();
    }

    public static ManasSkill skill() {
        return UniqueSkills.IMAGINATOR.get();
    }

    /**
     * Returns null when the entity does not have Imaginator, and callers check for that before
     * using it.
     */
    @Nullable
    public static ManasSkillInstance instanceOf(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill()).orElse(null);
    }

    // --- knowledge points -------------------------------------------------------------------

    public static int knowledgePoints(ManasSkillInstance instance) {
        // getInt yields 0 when the key is missing, so a fresh instance starts at 0 KP.
        return instance.getOrCreateTag().getInt(TAG_KP);
    }

    public static void addKnowledgePoints(ManasSkillInstance instance, LivingEntity owner, int amount) {
        // Zero or negative amounts are ignored, so this method can only raise the total.
        if (amount <= 0) return;
        int total = knowledgePoints(instance) + amount;
        instance.getOrCreateTag().putInt(TAG_KP, total);
        // Both the instance and the owner's whole skill storage are flagged as changed, so the new
        // total is saved with the storage.
        instance.markDirty();
        SkillAPI.getSkillsFrom(owner).markDirty();
        if (owner instanceof Player player) {
            // The message goes to the action bar (overlay flag true) and shows both the gain and
            // the new total.
            player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.imaginator.kp_gained", amount, total)
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    /** 1.0 at 0 KP, +potencyPerKp per KP, capped at maxPotency. */
    public static double potency(ManasSkillInstance instance) {
        NightmareUniqueSkillConfig.Imaginator c = cfg();
        // Example: with potencyPerKp 0.02 and maxPotency 2.0, 30 KP gives min(2.0, 1.6) = 1.6,
        // while 80 KP gives min(2.0, 2.6) = 2.0.
        return Math.min(c.maxPotency, 1.0 + knowledgePoints(instance) * c.potencyPerKp);
    }

    /** Grants KP for earned advancements that have a display. */
    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Advancements with no display, such as recipe unlocks, grant no KP.
        if (event.getAdvancement().value().display().isEmpty()) return;
        ManasSkillInstance instance = instanceOf(player);
        // Negative mastery means the skill is still being learned, and in that state no KP is
        // granted.
        if (instance == null || instance.getMastery() < 0) return;
        NightmareUniqueSkillConfig.Imaginator c = cfg();
        // A mastered Imaginator draws its amount from a separate config value.
        int amount = instance.isMastered(player) ? c.kpPerAdvancementMastered : c.kpPerAdvancement;
        addKnowledgePoints(instance, player, amount);
    }

    // --- analysis ---------------------------------------------------------------------------

    /** Analyze KP yield for the Nth distinct type analyzed: N, scaled on every dip interval. */
    public static int analyzeKpReward(int typesAnalyzed) {
        NightmareUniqueSkillConfig.Imaginator c = cfg();
        double reward = typesAnalyzed;
        // Example: with interval 5 and multiplier 0.5, the 4th type gives 4 and the 5th gives 2.5,
        // which rounds to 3. An interval of 0 or less turns the dip off.
        if (c.analyzeKpDipInterval > 0 && typesAnalyzed % c.analyzeKpDipInterval == 0) {
            reward *= c.analyzeKpDipMultiplier;
        }
        // The floor of 1 means even a zero multiplier still pays one KP.
        return Math.max(1, (int) Math.round(reward));
    }

    /** Record a scanned type; returns the KP awarded ({@code 0} if the type was already known). */
    public static int recordEntityType(ManasSkillInstance instance, ResourceLocation typeId) {
        CompoundTag tag = instance.getOrCreateTag();
        // getList returns a new empty list when the key is missing, which is why the list is put
        // back into the tag below.
        ListTag types = tag.getList(TAG_ANALYZED_TYPES, Tag.TAG_STRING);
        for (int i = 0; i < types.size(); i++) {
            // A type that is already known returns 0 early and leaves the tag untouched.
            if (types.getString(i).equals(typeId.toString())) return 0;
        }
        types.add(StringTag.valueOf(typeId.toString()));
        tag.put(TAG_ANALYZED_TYPES, types);
        instance.markDirty();
        // The reward is based on the new count, so the Nth distinct type earns analyzeKpReward(N).
        // This method only reports the amount; the caller is left to add it with
        // addKnowledgePoints.
        return analyzeKpReward(types.size());
    }

    /** KP required to copy a skill type; negative = not copyable. */
    public static int kpRequirement(Skill.SkillType type) {
        // Types outside these four fall to -1, which callers read as not copyable.
        NightmareUniqueSkillConfig.Imaginator c = cfg();
        return switch (type) {
            case INTRINSIC -> c.analyzeIntrinsicKp;
            case COMMON -> c.analyzeCommonKp;
            case EXTRA -> c.analyzeExtraKp;
            case UNIQUE -> c.analyzeUniqueKp;
            default -> -1;
        };
    }

    @Nullable
    public static Skill.SkillType typeOf(ManasSkill skill) {
        // Skills that are not Tensura Skill instances have no type here, and both buildEntries and
        // copySkill skip or refuse them.
        return skill instanceof Skill tensuraSkill ? tensuraSkill.getType() : null;
    }

    /** Resolved analyzed-skill registry ids, skipping entries whose skill no longer exists. */
    public static List<ResourceLocation> analyzedSkills(ManasSkillInstance instance) {
        List<ResourceLocation> out = new ArrayList<>();
        // Stored strings are only filtered on read; ids that cannot be parsed or are no longer
        // registered stay in the tag but are left out of the result.
        ListTag list = instance.getOrCreateTag().getList(TAG_ANALYZED, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null && SkillAPI.getSkillRegistry().get(id) != null) {
                out.add(id);
            }
        }
        return out;
    }

    /** Dedupe and record ids; returns the number newly added. */
    public static int recordAnalyzed(ManasSkillInstance instance, List<ResourceLocation> ids) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag list = tag.getList(TAG_ANALYZED, Tag.TAG_STRING);
        List<String> existing = new ArrayList<>();
        // Existing ids are copied to a plain list so that duplicates are detected by string
        // equality.
        for (int i = 0; i < list.size(); i++) existing.add(list.getString(i));
        int added = 0;
        for (ResourceLocation id : ids) {
            if (!existing.contains(id.toString())) {
                list.add(StringTag.valueOf(id.toString()));
                // New ids are also added to the working list, so an id repeated within the input
                // is counted and stored once.
                existing.add(id.toString());
                added++;
            }
        }
        // Putting the list back is needed when getList produced a new, empty list.
        tag.put(TAG_ANALYZED, list);
        instance.markDirty();
        return added;
    }

    // --- open menu --------------------------------------------------------------------------

    public static void openMenu(ServerPlayer player, ManasSkillInstance instance) {
        // The entries, KP and potency are worked out once and captured by both the server menu
        // factory and the open buffer, so the server and client menus start from the same
        // snapshot.
        List<ImaginatorMenu.CopyEntry> entries = buildEntries(player, instance);
        int kp = knowledgePoints(instance);
        double potency = potency(instance);
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider(
                (id, inv, p) -> new ImaginatorMenu(id, inv, kp, potency, entries),
                Component.translatable("trnightmare.skill.imaginator.menu")),
                buf -> ImaginatorMenu.writeOpenBuffer(buf, kp, potency, entries));
        // Plays only for this player as feedback that the menu opened.
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.2F);
    }

    /** Menu entries for all analyzed skills, sorted by display name. */
    public static List<ImaginatorMenu.CopyEntry> buildEntries(ServerPlayer player, ManasSkillInstance instance) {
        int kp = knowledgePoints(instance);
        List<ImaginatorMenu.CopyEntry> entries = new ArrayList<>();
        for (ResourceLocation id : analyzedSkills(instance)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            Skill.SkillType type = skill == null ? null : typeOf(skill);
            // Registry entries without a Tensura skill type are left out of the menu entirely.
            if (type == null) continue;
            int required = kpRequirement(type);
            // Skills still being learned do not count as owned.
            Optional<ManasSkillInstance> owned = SkillAPI.getSkillsFrom(player).getSkill(skill)
                    .filter(inst -> !stillLearning(inst));
            // An owned skill counts as a temporary copy only when its creator tag equals the
            // Imaginator id.
            boolean temporaryCopy = owned.map(ImaginatorHelper::isImaginatorCopy).orElse(false);
            // 3 = temporary copy, 2 = owned, 0 = ready to copy, 1 = locked
            int status;
            // Owned statuses take priority, so an owned skill never shows as ready or locked,
            // whatever the KP.
            if (owned.isPresent()) {
                status = temporaryCopy ? 3 : 2;
            } else if (required >= 0 && kp >= required) {
                status = 0;
            } else {
                status = 1;
            }
            Component name = skill.getName();
            // If there is no name, the raw id is shown. The type name is lowercased, and the
            // requirement is clamped to 0 so uncopyable types never display a negative cost.
            entries.add(new ImaginatorMenu.CopyEntry(id, name == null ? id.toString() : name.getString(),
                    type.name().toLowerCase(Locale.ROOT), Math.max(0, required), status));
        }
        // Sorting ignores case, so the menu order does not depend on capitalization.
        entries.sort((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()));
        return entries;
    }

    // --- ability copy -----------------------------------------------------------------------

    /** Copy an analyzed, KP-unlocked skill as a temporary skill. */
    public static boolean copySkill(ServerPlayer player, ResourceLocation skillId) {
        ManasSkillInstance owner = instanceOf(player);
        if (owner == null) return false;
        // Membership is checked against the resolved list, so an id whose skill has been
        // unregistered reads as not analyzed.
        if (!analyzedSkills(owner).contains(skillId)) {
            refuse(player, "trnightmare.skill.imaginator.not_analyzed");
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        Skill.SkillType type = skill == null ? null : typeOf(skill);
        if (type == null) {
            refuse(player, "trnightmare.skill.imaginator.copy_failed");
            return false;
        }
        // Find a leftover temporary copy before checking whether the skill is already owned.
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Only the instance of this exact skill is inspected; matching it here lets the ownership
        // check below pass over it.
        Optional<ManasSkillInstance> staleCopy = storage.getSkill(skill).filter(existing -> {
            String creator = existing.getOrCreateTag().getString(TAG_CREATOR);
            // A copy counts as stale only if it has a removal time and either has no creator tag
            // or was made by Imaginator. A permanent skill, or one created by another source, is
            // left alone. Skipping the stale copy in the ownership check lets the player copy that
            // skill again instead of getting already_owned.
            boolean staleTemporaryCopy = existing.getRemoveTime() != -1
                    && (creator.isEmpty() || creator.equals(UniqueSkills.IMAGINATOR.getId().toString()));
            return staleTemporaryCopy;
        });

        // The player is refused only when no stale copy exists and a fully learned instance is
        // present; a skill still being learned does not block copying.
        if (staleCopy.isEmpty() && storage.getSkill(skill).filter(inst -> !stillLearning(inst)).isPresent()) {
            refuse(player, "trnightmare.skill.imaginator.already_owned");
            return false;
        }
        NightmareUniqueSkillConfig.Imaginator c = cfg();
        int required = kpRequirement(type);
        // A negative requirement also fails here, and the message reports the required amount.
        if (required < 0 || knowledgePoints(owner) < required) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.imaginator.kp_short", required)
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (owner.onCoolDown(ImaginatorSkillModes.ABILITY_COPY)) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.imaginator.copy_cooldown", owner.getCoolDown(ImaginatorSkillModes.ABILITY_COPY))
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // The energy check is done after every other check, so a refusal for another reason never
        // reaches it.
        if (EnergyHelper.isOutOfEnergy(player, owner, ImaginatorSkillModes.ABILITY_COPY)) {
            return false;
        }
        // The stale copy is forgotten only after all checks pass, so a refused attempt leaves it
        // in place.
        staleCopy.ifPresent(existing -> storage.forgetSkill(existing));
        // UNIQUE skills can be copied one at a time.  Copying another one removes the previous
        // creator-owned copy before learning the new fixed-duration skill.
        if (type == Skill.SkillType.UNIQUE) {
            forgetPreviousUniqueCopy(player, owner);
        }

        // A new instance at mastery 0 gets the creator tag, the NoMagiculeCost flag and a removal
        // time of copyDurationSeconds before it is learned.
        TensuraSkillInstance copy = new TensuraSkillInstance(skill);
        copy.setMastery(0);
        copy.getOrCreateTag().putString(TAG_CREATOR, UniqueSkills.IMAGINATOR.getId().toString());
        copy.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        copy.setRemoveTime(c.copyDurationSeconds);
        owner.getOrCreateTag().putString(TAG_CREATED_SKILL, skillId.toString());
        // If the helper does not learn it and the skill is absent, the copy is put straight into
        // storage, and the result is then confirmed by looking it up again.
        boolean learned = SkillHelper.learnSkill(player, copy, c.copyDurationSeconds);
        if (!learned && storage.getSkill(skill).isEmpty()) {
            storage.learnSkill(copy);
            storage.markDirty();
            learned = storage.getSkill(skill).isPresent();
        }
        if (!learned) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.imaginator.copy_failed")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // The stored instance may not be the one built above, so its creator tag is checked and
        // set here; otherwise buildEntries would not show it as a temporary copy.
        storage.getSkill(skill).ifPresent(inst -> {
            if (!isImaginatorCopy(inst)) {
                inst.getOrCreateTag().putString(TAG_CREATOR, UniqueSkills.IMAGINATOR.getId().toString());
                inst.markDirty();
                storage.markDirty();
            }
        });
        // This id is recorded so that forgetPreviousUniqueCopy can remove this copy when the next
        // unique skill is copied.
        if (type == Skill.SkillType.UNIQUE) {
            owner.getOrCreateTag().putString(TAG_UNIQUE_COPY, skillId.toString());
        }
        // Mastery, cooldown and the dirty flag are applied only on a successful copy, so a failed
        // attempt costs no cooldown.
        owner.addMasteryPoint(player);
        owner.setCoolDown(c.copyCooldown, ImaginatorSkillModes.ABILITY_COPY);
        owner.markDirty();
        player.displayClientMessage(Component.translatable("trnightmare.skill.imaginator.copied", skill.getName())
                .withStyle(ChatFormatting.AQUA), false);
        return true;
    }

    /** A skill with negative mastery that is not a temporary skill is still being learned. */
    private static boolean stillLearning(ManasSkillInstance instance) {
        // Temporary skills are excluded, so an Imaginator copy at mastery 0 or below still counts
        // as owned.
        return instance.getMastery() < 0 && !instance.isTemporarySkill();
    }

    private static boolean isImaginatorCopy(ManasSkillInstance instance) {
        // getString returns an empty string when the tag is missing, so an untagged instance never
        // matches the registry id.
        return instance.getOrCreateTag().getString(TAG_CREATOR).equals(UniqueSkills.IMAGINATOR.getId().toString());
    }

    private static void refuse(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }

    /** Forget the creator-owned unique copy that this Imaginator learned previously. */
    private static void forgetPreviousUniqueCopy(ServerPlayer player, ManasSkillInstance owner) {
        // The method returns early when no previous id can be parsed.
        ResourceLocation previous = ResourceLocation.tryParse(owner.getOrCreateTag().getString(TAG_UNIQUE_COPY));
        if (previous == null) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        storage.getSkill(previous).ifPresent(inst -> {
            // Only an instance that still carries the Imaginator creator tag is forgotten, so a
            // skill of the same id owned in another way stays.
            if (inst.getOrCreateTag().getString(TAG_CREATOR).equals(UniqueSkills.IMAGINATOR.getId().toString())) {
                storage.forgetSkill(inst);
            }
        });
        // The record is cleared whether or not an instance was found and forgotten.
        owner.getOrCreateTag().remove(TAG_UNIQUE_COPY);
    }

    // --- clones -----------------------------------------------------------------------------

    public static boolean isImaginatorClone(CloneEntity clone, LivingEntity owner) {
        CompoundTag data = clone.getPersistentData();
        // A clone that has no owner UUID is never treated as belonging to any entity.
        return data.hasUUID(TAG_CLONE_OWNER) && data.getUUID(TAG_CLONE_OWNER).equals(owner.getUUID());
    }

    public static List<CloneEntity> clonesOf(LivingEntity owner) {
        // Only clones within 256 blocks on each axis of the owner's box, in the owner's level, are
        // found; farther clones are not returned.
        AABB box = owner.getBoundingBox().inflate(256.0D);
        return owner.level().getEntitiesOfClass(CloneEntity.class, box,
                c -> c.isAlive() && isImaginatorClone(c, owner));
    }

    /** Heals the living owner by a configured fraction of a dead Imaginator clone's max health. */
    @SubscribeEvent
    public static void onCloneDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof CloneEntity clone)) return;
        if (!(clone.level() instanceof ServerLevel level)) return;
        CompoundTag data = clone.getPersistentData();
        if (!data.hasUUID(TAG_CLONE_OWNER)) return;
        UUID ownerId = data.getUUID(TAG_CLONE_OWNER);
        // The owner must be found as a living entity in the clone's level. Example: a clone with
        // 40 max health and a fraction of 0.25 heals the owner by 10.
        if (level.getEntity(ownerId) instanceof LivingEntity owner && owner.isAlive()) {
            owner.heal((float) (clone.getMaxHealth() * cfg().cloneDeathHealFraction));
        }
    }

    // --- environmental control water --------------------------------------------------------

    /** Conjure a temporary water source at an air position. */
    public static void conjureWater(ServerLevel level, BlockPos pos) {
        // Only air positions are filled, so existing blocks are never replaced.
        if (!level.getBlockState(pos).isAir()) return;
        level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
        // The position is copied as immutable because a mutable BlockPos could change after it is
        // stored. The expiry is the level's current game time plus the configured lifetime.
        CONJURED_WATER.add(new ConjuredWater(level.dimension(), pos.immutable(),
                level.getGameTime() + cfg().envWaterLifetimeTicks));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The early exit skips creating an iterator on ticks when nothing is queued.
        if (CONJURED_WATER.isEmpty()) return;
        Iterator<ConjuredWater> it = CONJURED_WATER.iterator();
        while (it.hasNext()) {
            ConjuredWater water = it.next();
            ServerLevel level = event.getServer().getLevel(water.dimension());
            // If the level cannot be found, the entry is dropped and its block is left as it is.
            if (level == null) {
                it.remove();
                continue;
            }
            // Expiry is compared with the game time of the entry's own level.
            if (level.getGameTime() < water.expiresAt()) continue;
            // Only clear it if it is still a water source.
            if (level.getFluidState(water.pos()).is(Fluids.WATER)
                    && level.getFluidState(water.pos()).isSource()) {
                level.setBlockAndUpdate(water.pos(), Blocks.AIR.defaultBlockState());
            }
            it.remove();
        }
    }

    /**
     * Holds the dimension, position and absolute game-time expiry of one conjured water block.
     */
    private record ConjuredWater(ResourceKey<Level> dimension, BlockPos pos, long expiresAt) {
    }

    // --- mode constants ---------------------------------------------------------------------

    public static final class ImaginatorSkillModes {
        private ImaginatorSkillModes() {
        }

        /**
         * Mode indices; ABILITY_COPY is the key copySkill passes for its cooldown and energy
         * checks.
         */
        public static final int CLONE_CREATION = 0;
        public static final int CLONE_CONTROL = 1;
        public static final int ANALYZE = 2;
        public static final int ABILITY_COPY = 3;
        public static final int ENVIRONMENTAL_CONTROL = 4;
    }
}
