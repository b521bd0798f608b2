/*
 * Serves the skill forge menus of several owner skills. It opens the right menu with a mode and a
 * list of skill ids, then routes each menu action by owner type and mode to temporary creation,
 * permanent creation, recycling or evolution. Creation draws from a per-owner NBT list of stored
 * ids and is gated by a per-player analysis count kept in persistent data, which a death halves
 * for unfinished unique and ultimate skills. Recycling removes a learned skill, refunds Magicule
 * and records the id in the owner's NBT and in player persistent data; syncRecycledLists merges
 * the latter back into the owner before listing or dispatching. Costs come from
 * resolveMenuCreateCost times per-owner config multipliers, and createFromStored gives back what
 * it took when learning fails.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.evolution.SkillEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.HandOfCreationSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstarothSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstarteSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipe;
import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipeManager;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.SkillConfig;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Shared infrastructure for skill forge menus.
 *
 * <p>Opens the menu for an owner skill and dispatches create, recycle and evolution
 * actions per owner skill, using the skill ids stored in the owner's NBT lists.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SkillMenuHelper {
    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private SkillMenuHelper() {}

    /** Remove time marking temporarily created forge skills. */
    public static final int TEMP_SKILL_REMOVE_TIME = -2;

    // --- Owner NBT list keys ---
    public static final String TAG_SACRILEGIOUS      = "sacrilegious_copied";
    /**
     * Each owner type keeps its recycled ids under its own key, chosen by recycledTagFor; Designer
     * owners, and any owner not matched there, use the literal "designer_recycled" instead of a
     * constant.
     */
    public static final String TAG_ASTAROTH_RECYCLED = "astaroth_recycled";
    public static final String TAG_ASTARTE_RECYCLED  = "astarte_recycled";
    public static final String TAG_HAND_OF_CREATION_RECYCLED = "hand_of_creation_recycled";
    /** Magicule paid at creation time, refunded on recycle. */
    public static final String TAG_CREATE_COST = "trnightmare_create_cost";

    /**
     * Hand of Creation is in this set but not in usesNightmareSkillForge, while Akashic Records is
     * only there; executeMenuAction dispatches exactly these four types and returns false for any
     * other owner.
     */
    public static boolean isMenuSkill(ManasSkill skill) {
        return skill instanceof DesignerSkill
                || skill instanceof AstarteSkill
                || skill instanceof AstarothSkill
                || skill instanceof HandOfCreationSkill;
    }

    /**
     * Decides the menu class in openMenu: these four owners get NightmareSkillForgeMenu, every
     * other owner, Hand of Creation included, gets SkillCreationMenu.
     */
    public static boolean usesNightmareSkillForge(ManasSkill skill) {
        return skill instanceof DesignerSkill
                || skill instanceof AstarteSkill
                || skill instanceof AstarothSkill
                || skill instanceof AkashicRecordsSkill;
    }

    /**
     * Looks up the player's learned instance of the given owner skill; it is empty when the player
     * does not hold it, which makes every action entry point return false.
     */
    public static Optional<ManasSkillInstance> findMenuInstance(ServerPlayer player, ManasSkill ability) {
        return SkillAPI.getSkillsFrom(player).getSkill(ability);
    }

    // --- Skill usage analysis (permanent copy progress) ---

    private static final String PERSIST_ANALYSIS_ROOT = "trnightmare_analysis_progress";

    /**
     * Analysis counts a player needs before a stored skill of that type is offered for creation;
     * playerAlreadyOwnsForCreate hides ids still below these values.
     */
    private static final int ANALYSIS_THRESHOLD_BASIC = 1;
    private static final int ANALYSIS_THRESHOLD_UNIQUE = 10;
    private static final int ANALYSIS_THRESHOLD_ULTIMATE = 25;

    /** Returns the analysis count required before a skill can be created from the menu. */
    public static int analysisThreshold(Skill.SkillType type) {
        // Every type other than UNIQUE and ULTIMATE, including COMMON, EXTRA, RESISTANCE and
        // INTRINSIC, falls to the default, so a single analysis unlocks it.
        return switch (type) {
            case UNIQUE -> ANALYSIS_THRESHOLD_UNIQUE;
            case ULTIMATE -> ANALYSIS_THRESHOLD_ULTIMATE;
            default -> ANALYSIS_THRESHOLD_BASIC;
        };
    }

    /**
     * Reads the count stored under the id's string form; a missing compound and a missing key both
     * give 0.
     */
    public static int getAnalysisProgress(ServerPlayer player, ResourceLocation skillId) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(PERSIST_ANALYSIS_ROOT, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            return 0;
        }
        return root.getCompound(PERSIST_ANALYSIS_ROOT).getInt(skillId.toString());
    }

    public static void incrementAnalysisProgress(ServerPlayer player, ResourceLocation skillId) {
        CompoundTag root = player.getPersistentData();
        // When no compound exists yet a new one is created, and it only becomes part of the
        // player's data through the put at the end; for an existing compound that put re-stores
        // the same object.
        CompoundTag map = root.contains(PERSIST_ANALYSIS_ROOT, net.minecraft.nbt.Tag.TAG_COMPOUND)
                ? root.getCompound(PERSIST_ANALYSIS_ROOT)
                : new CompoundTag();
        // A missing id reads as 0, so the first call stores 1. No cap is applied, so the count
        // keeps growing past the threshold.
        int current = map.getInt(skillId.toString());
        map.putInt(skillId.toString(), current + 1);
        root.put(PERSIST_ANALYSIS_ROOT, map);
    }

    /** Notifies the player of current analysis progress for a unique/ultimate skill. */
    public static void sendCopyProgressMessage(ServerPlayer player, ResourceLocation skillId) {
        // Only ids registered as a Skill of type UNIQUE or ULTIMATE produce a message; anything
        // else returns silently.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (!(skill instanceof Skill sk)) {
            return;
        }
        Skill.SkillType type = sk.getType();
        if (type != Skill.SkillType.UNIQUE && type != Skill.SkillType.ULTIMATE) {
            return;
        }
        int threshold = analysisThreshold(type);
        int progress = getAnalysisProgress(player, skillId);
        // Clamped at zero once the threshold is passed: a unique skill at progress 12 shows 12 of
        // 10 with 0 remaining, while progress 7 shows 3 remaining.
        int remaining = Math.max(0, threshold - progress);
        player.displayClientMessage(Component.translatable(
                "trnightmare.skill.designer.copy.progress",
                sk.getName(),
                progress,
                threshold,
                remaining
        ).withStyle(ChatFormatting.AQUA), false);
    }

    /**
     * Registered through the class-level EventBusSubscriber annotation, so it runs for each
     * PlayerEvent.Clone without an explicit registration call.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The analysis counts follow the player through a death, halved.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // copy() gives the new player entity its own compound instead of sharing the old entity's
        // object.
        CompoundTag from = event.getOriginal().getPersistentData();
        if (from.contains(PERSIST_ANALYSIS_ROOT)) player.getPersistentData().put(PERSIST_ANALYSIS_ROOT, from.getCompound(PERSIST_ANALYSIS_ROOT).copy());
        applyDeathPenalty(player);
    }

    /** Halves each unfinished unique/ultimate analysis count on death (floor). */
    public static void applyDeathPenalty(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(PERSIST_ANALYSIS_ROOT, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag map = root.getCompound(PERSIST_ANALYSIS_ROOT);
        boolean changed = false;
        // Keys that do not parse as ids or name no registered Skill are left untouched, as are
        // types other than unique and ultimate, so basic skills never lose progress.
        for (String key : map.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (!(skill instanceof Skill sk)) {
                continue;
            }
            Skill.SkillType type = sk.getType();
            if (type != Skill.SkillType.UNIQUE && type != Skill.SkillType.ULTIMATE) {
                continue;
            }
            // Example with the unique threshold of 10: 7 becomes 3, 9 becomes 4, 1 becomes 0,
            // while 10 or more is kept and counts of 0 or less are skipped.
            int current = map.getInt(key);
            if (current <= 0) {
                continue;
            }
            int threshold = analysisThreshold(type);
            if (current >= threshold) {
                // Fully analyzed counts are kept.
                continue;
            }
            map.putInt(key, current / 2);
            changed = true;
        }
        // The map is the live compound from root, so the put re-stores it; it is skipped when no
        // count changed.
        if (changed) {
            root.put(PERSIST_ANALYSIS_ROOT, map);
        }
    }

    /**
     * Syncs recycled ids first so the owner NBT the menu reads is current. Both branches open an
     * extended menu whose extra buffer carries the owner id, the mode and the id list.
     */
    public static void openMenu(ManasSkillInstance instance, ServerPlayer player, int mode, List<ResourceLocation> skills) {
        syncRecycledLists(player, instance);
        ResourceLocation abilityId = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        // An owner missing from the registry cannot be named in the buffer, so no menu opens and
        // no sound plays.
        if (abilityId == null) return;
        if (usesNightmareSkillForge(instance.getSkill())) {
            // The buffer layout here is defined by NightmareSkillForgeMenu.writeOpenBuffer, while
            // the server-side menu receives the same three values directly in its constructor.
            MenuRegistry.openExtendedMenu(player,
                    new SimpleMenuProvider((id, inv, p) -> new NightmareSkillForgeMenu(id, abilityId, mode, skills),
                            Component.translatable("trnightmare.skill.designer.menu")),
                    buf -> NightmareSkillForgeMenu.writeOpenBuffer(buf, abilityId, mode, skills));
        } else {
            MenuRegistry.openExtendedMenu(player,
                    new SimpleMenuProvider((id, inv, p) -> new SkillCreationMenu(id, instance.getSkill(), mode, skills),
                            Component.translatable("trnightmare.skill.designer.menu")),
                    buf -> {
                        // Written as id, int mode, then the list with a size prefix from
                        // writeCollection; whatever reads this buffer has to consume the values in
                        // the same order.
                        buf.writeResourceLocation(abilityId);
                        buf.writeInt(mode);
                        buf.writeCollection(skills, (b, loc) -> b.writeResourceLocation(loc));
                    });
        }
        // Plays for both menu kinds once the open request has been made.
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75f, 1f);
    }

    /**
     * Mode numbers shared by the owners: 1 makes a temporary copy, 2 recycles, 3 makes a permanent
     * copy, 4 runs evolution; any other mode returns false. The result is whether the chosen
     * action succeeded.
     */
    public static boolean executeMenuAction(ServerPlayer player, ManasSkill ability, int menuMode, ResourceLocation skillId) {
        Optional<ManasSkillInstance> opt = findMenuInstance(player, ability);
        if (opt.isEmpty()) return false;
        ManasSkillInstance owner = opt.get();
        // Syncing before dispatch lets the recycle check see ids recorded in player data even when
        // this owner instance's NBT lacks them.
        syncRecycledLists(player, owner);
        // Type patterns on the skill object pick the handler; any unmatched skill, Akashic Records
        // included, yields false.
        return switch (owner.getSkill()) {
            case DesignerSkill ignored -> executeDesigner(player, owner, menuMode, skillId);
            case AstarteSkill ignored -> executeAstarte(player, owner, menuMode, skillId);
            case AstarothSkill ignored -> executeAstaroth(player, owner, menuMode, skillId);
            case HandOfCreationSkill ignored -> executeHandOfCreation(player, owner, menuMode, skillId);
            default -> false;
        };
    }

    /** Menu skill-list inputs for evolution on the given owner skill instance. */
    public static List<ResourceLocation> listEvolutionMenu(ServerPlayer player, ManasSkillInstance owner) {
        // An owner missing from the registry gives an empty list rather than an error.
        ResourceLocation ownerId = SkillAPI.getSkillRegistry().getId(owner.getSkill());
        if (ownerId == null) {
            return List.of();
        }
        return SkillEvolutionHelper.listMenuInputs(player, ownerId);
    }

    /** Executes evolution on the given owner skill instance; returns success. */
    public static boolean executeEvolution(ServerPlayer player, ManasSkillInstance owner, ResourceLocation inputSkillId) {
        ResourceLocation ownerId = SkillAPI.getSkillRegistry().getId(owner.getSkill());
        if (ownerId == null) {
            return false;
        }
        // Takes the owner instance directly, unlike executeEvolutionQuizAction, which first looks
        // the owner up from its skill.
        return SkillEvolutionHelper.execute(player, owner, ownerId, inputSkillId);
    }

    /** Answers an evolution quiz for the given owner skill. */
    public static boolean executeEvolutionQuizAction(ServerPlayer player, ManasSkill ability, ResourceLocation inputSkillId,
                                                     int answerCode) {
        // Same lookup as executeMenuAction but without the recycled-list sync; fails when the
        // player lacks the owner skill or it has no registry id.
        Optional<ManasSkillInstance> opt = findMenuInstance(player, ability);
        if (opt.isEmpty()) {
            return false;
        }
        ManasSkillInstance owner = opt.get();
        ResourceLocation ownerId = SkillAPI.getSkillRegistry().getId(owner.getSkill());
        if (ownerId == null) {
            return false;
        }
        return SkillEvolutionHelper.executeQuiz(player, owner, ownerId, inputSkillId, answerCode);
    }

    // --- Designer ---

    private static boolean executeDesigner(ServerPlayer player, ManasSkillInstance designer, int menuMode, ResourceLocation skillId) {
        // Designer uses the literal "designer_copied" and "designer_recycled" keys. Permanent
        // copies cost twice the base Magicule and temporary ones the base; the third multiplier is
        // read only when heavenlyRules is true, so 0.0 has no effect here.
        return switch (menuMode) {
            case 1 -> createFromStored(player, designer, "designer_copied", skillId, false,
                    1.0, 2.0, 0.0, false);
            case 2 -> recycle(player, designer, "designer_recycled", skillId);
            case 3 -> createFromStored(player, designer, "designer_copied", skillId, true,
                    1.0, 2.0, 0.0, false);
            case 4 -> executeEvolution(player, designer, skillId);
            default -> false;
        };
    }

    // --- Astarte ---

    private static boolean executeAstarte(ServerPlayer player, ManasSkillInstance astarte, int menuMode, ResourceLocation skillId) {
        // heavenlyRules is true, so unique and ultimate copies cost owner mastery and use the
        // configured unique multiplier, while other types pay the base cost in both modes because
        // both multipliers are 1.0.
        NightmareUltSkillConfig.Astarte c = cfgAstarte();
        return switch (menuMode) {
            case 1 -> createFromStored(player, astarte, "heavenly_copied", skillId, false,
                    1.0, 1.0, c.uniqueCreateMpMultiplier, true);
            case 2 -> recycle(player, astarte, TAG_ASTARTE_RECYCLED, skillId);
            case 3 -> createFromStored(player, astarte, "heavenly_copied", skillId, true,
                    1.0, 1.0, c.uniqueCreateMpMultiplier, true);
            case 4 -> executeEvolution(player, astarte, skillId);
            default -> false;
        };
    }

    // --- Astaroth ---

    private static boolean executeAstaroth(ServerPlayer player, ManasSkillInstance astaroth, int menuMode, ResourceLocation skillId) {
        // All create costs use the configured Astaroth multiplier.
        double mult = cfgAstaroth().skillCreateMpMultiplier;
        // heavenlyRules is false, so the Astaroth mastery costs for unique and ultimate copies are
        // applied in the non-heavenly branch of createFromStored.
        return switch (menuMode) {
            case 1 -> createFromStored(player, astaroth, TAG_SACRILEGIOUS, skillId, false,
                    mult, mult, mult, false);
            case 2 -> recycle(player, astaroth, TAG_ASTAROTH_RECYCLED, skillId);
            case 3 -> createFromStored(player, astaroth, TAG_SACRILEGIOUS, skillId, true,
                    mult, mult, mult, false);
            case 4 -> executeEvolution(player, astaroth, skillId);
            default -> false;
        };
    }

    // --- Hand of Creation (recycle and evolution) ---

    private static boolean executeHandOfCreation(ServerPlayer player, ManasSkillInstance owner, int menuMode, ResourceLocation skillId) {
        // Modes 1 and 3 fall to default and return false; only recycling and evolution are offered
        // for this owner.
        return switch (menuMode) {
            case 2 -> recycle(player, owner, TAG_HAND_OF_CREATION_RECYCLED, skillId);
            case 4 -> executeEvolution(player, owner, skillId);
            default -> false;
        };
    }

    // --- Helpers ---

    public static List<ResourceLocation> listStored(ManasSkillInstance owner, String tagKey) {
        // Convenience overload that keeps ULTIMATE ids in the list.
        return listStored(owner, tagKey, false);
    }

    /**
     * @param excludeUltimates drops ULTIMATE skills from the returned list
     */
    public static List<ResourceLocation> listStored(ManasSkillInstance owner, String tagKey, boolean excludeUltimates) {
        // getList yields an empty list when the key is absent, so an owner with nothing stored
        // returns an empty list.
        List<ResourceLocation> out = new ArrayList<>();
        ListTag list = owner.getOrCreateTag().getList(tagKey, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.parse(list.getString(i));
            ManasSkill skill;
            // With excludeUltimates false every id goes straight to the creatable check; with it
            // true only ids resolving to an ULTIMATE Skill are dropped here. Ids with no Skill
            // pass this test but then fail isCreatableSkillId.
            if (!excludeUltimates
                    || !((skill = SkillAPI.getSkillRegistry().get(id)) instanceof Skill sk)
                    || sk.getType() != Skill.SkillType.ULTIMATE) {
                // Drop ids that can't be created
                if (isCreatableSkillId(id)) out.add(id);
            }
        }
        // Sorted by path alone, ignoring the namespace; sorting an ordered stream is stable, so
        // ids sharing a path keep their NBT order. toList returns an unmodifiable list.
        return out.stream().sorted((a, b) -> a.getPath().compareTo(b.getPath())).toList();
    }

    /** Stored skills that are still valid targets for a permanent or temporary forge copy. */
    public static List<ResourceLocation> listStoredForCreate(ServerPlayer player, ManasSkillInstance owner,
                                                             String tagKey, boolean permanent, boolean excludeUltimates) {
        // Filters in order: stored and creatable, allowed in this mode, then analysed to the
        // threshold. createFromStored rechecks the requested id against this same list, so what
        // the menu shows and what it accepts match.
        return listStored(owner, tagKey, excludeUltimates).stream()
                .filter(id -> canCreateInMenu(id, permanent))
                .filter(id -> !playerAlreadyOwnsForCreate(player, id, permanent))
                .toList();
    }

    /**
     * Temporary copies accept any registered Skill; permanent copies reject UNIQUE and ULTIMATE.
     * Ids not registered as a Skill fail in both modes.
     */
    private static boolean canCreateInMenu(ResourceLocation id, boolean permanent) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (!(skill instanceof Skill sk)) {
            return false;
        }
        if (!permanent) {
            return true;
        }
        // Unique and ultimate skills can only be created temporarily.
        return sk.getType() != Skill.SkillType.UNIQUE && sk.getType() != Skill.SkillType.ULTIMATE;
    }

    /** Adds a skill id to the owner's stored list (deduplicated). */
    public static void storeCopied(ManasSkillInstance owner, String tagKey, ResourceLocation id) {
        // Ids of a type isCreatableSkillId rejects are never stored, so the list holds only types
        // the menu can build.
        if (!isCreatableSkillId(id)) {
            return;
        }
        net.minecraft.nbt.CompoundTag tag = owner.getOrCreateTag();
        // getList returns a detached empty list when the key is missing, which is why the list is
        // put back after adding; for an existing list the put re-stores the same object.
        ListTag list = tag.getList(tagKey, Tag.TAG_STRING);
        // A linear scan on the string form keeps each id at most once; a duplicate returns before
        // the owner is marked dirty.
        for (int i = 0; i < list.size(); i++) {
            if (id.toString().equals(list.getString(i))) return;
        }
        list.add(StringTag.valueOf(id.toString()));
        tag.put(tagKey, list);
        owner.markDirty();
    }

    /**
     * Owned skills available to recycle — excludes magic/battlewill, disabled, temporary, and the menu skill itself.
     * Already-recycled skills are hidden.
     */
    public static List<ResourceLocation> listOwnedForRecycle(ServerPlayer player, ManasSkillInstance owner, ManasSkill exclude) {
        // Syncing first hides ids that were recorded only in player persistent data as well.
        syncRecycledLists(player, owner);
        // The recycled ids are gathered as strings for constant-time lookup during the scan of
        // learned skills.
        Set<String> recycled = new HashSet<>();
        String recycledTag = recycledTagFor(owner);
        for (int i = 0; i < owner.getOrCreateTag().getList(recycledTag, Tag.TAG_STRING).size(); i++) {
            recycled.add(owner.getOrCreateTag().getList(recycledTag, Tag.TAG_STRING).getString(i));
        }
        List<ResourceLocation> out = new ArrayList<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Instances with negative mastery, a positive remove time or the temporary forge
            // remove time are skipped. A remove time of -1 passes this check.
            if (inst.getMastery() < 0 || inst.getRemoveTime() > 0
                    || inst.getRemoveTime() == TEMP_SKILL_REMOVE_TIME || !isRecyclableInstance(inst)) continue;
            // Identity comparison with the owner's own skill keeps the menu skill from recycling
            // itself.
            if (inst.getSkill() == exclude) continue;
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(inst.getSkill());
            // Ids missing from the registry are skipped.
            if (id != null && !recycled.contains(id.toString())) out.add(id);
        }
        return out.stream().sorted((a, b) -> a.getPath().compareTo(b.getPath())).toList();
    }

    /**
     * These six types are the only creatable ones; any other type, or an id that is not a
     * registered Skill, returns false. canDominationCopy checks the same type set.
     */
    private static boolean isCreatableSkillId(ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (!(skill instanceof Skill sk)) {
            return false;
        }
        return switch (sk.getType()) {
            case UNIQUE, ULTIMATE, COMMON, EXTRA, RESISTANCE, INTRINSIC -> true;
            default -> false;
        };
    }

    /**
     * The magic and battlewill tags exclude a skill whatever its type; otherwise its registry id
     * must pass the creatable-type check.
     */
    public static boolean isRecyclableInstance(ManasSkillInstance inst) {
        if (inst.is(TensuraSkillTags.MAGIC) || inst.is(TensuraSkillTags.BATTLEWILL)) {
            return false;
        }
        return isCreatableSkillId(SkillAPI.getSkillRegistry().getId(inst.getSkill()));
    }

    /**
     * Blocks a skill in the create menu until its analysis progress reaches the threshold for its type.
     */
    private static boolean playerAlreadyOwnsForCreate(ServerPlayer player, ResourceLocation skillId, boolean permanentMenu) {
        // Returns true, meaning hidden from the create list, while progress is below the
        // threshold; an ultimate at 24 of 25 is hidden and at 25 is shown. Unregistered or
        // non-Skill ids return false, though canCreateInMenu has already rejected them.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return false;
        }
        if (!(skill instanceof Skill sk)) {
            return false;
        }
        int threshold = analysisThreshold(sk.getType());
        int progress = getAnalysisProgress(player, skillId);
        if (progress < threshold) {
            return true;
        }
        return false;
    }

    /**
     * Creates a temporary or permanent owned skill from the stored list; drains owner mastery/MP.
     *
     * @param uniqueCostMult MP cost multiplier for UNIQUE/ULTIMATE when {@code heavenlyRules}
     * @param heavenlyRules Astarte — unique/ultimate temporary only, mastery gated
     */
    private static boolean createFromStored(ServerPlayer player, ManasSkillInstance owner, String tagKey,
                                            ResourceLocation skillId, boolean permanent,
                                            double tempCostMult, double permCostMult, double uniqueCostMult,
                                            boolean heavenlyRules) {
        // Forwards with excludeUltimatesFromList false, so every create mode in this class checks
        // against the full stored list.
        return createFromStored(player, owner, tagKey, skillId, permanent, tempCostMult, permCostMult, uniqueCostMult,
                heavenlyRules, false);
    }

    /**
     * @param excludeUltimatesFromList filters ULTIMATE out of the stored list before checking availability
     */
    private static boolean createFromStored(ServerPlayer player, ManasSkillInstance owner, String tagKey,
                                            ResourceLocation skillId, boolean permanent,
                                            double tempCostMult, double permCostMult, double uniqueCostMult,
                                            boolean heavenlyRules, boolean excludeUltimatesFromList) {
        // A temporary owner may still make temporary copies; only permanent creation is refused,
        // before any cost is touched.
        if (permanent && owner.isTemporarySkill()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.temporary_owner").withStyle(ChatFormatting.RED));
            return false;
        }
        // Revalidates the requested id against the filtered list the menu displays, so an id that
        // is not stored, not allowed in this mode or below its analysis threshold is refused at no
        // cost.
        if (!listStoredForCreate(player, owner, tagKey, permanent, excludeUltimatesFromList).contains(skillId)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.unavailable").withStyle(ChatFormatting.RED));
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || !(skill instanceof Skill ts)) return false;

        Skill.SkillType type = ts.getType();
        if (permanent && (type == Skill.SkillType.UNIQUE || type == Skill.SkillType.ULTIMATE)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.no_permanent_legendary").withStyle(ChatFormatting.RED));
            return false;
        }

        // paidMagicule is the nominal cost later stored on the copy for refunds; masterySpent is
        // the owner mastery to deduct, and to give back if learning fails.
        double paidMagicule = 0.0;
        double masterySpent = 0.0;
        // The energy check below pays the cost, none of it in creative; a failed learn gives back
        // what it took.
        double before = TensuraStorages.getExistenceFrom(player).getMagicule();

        // Astarte rules: a UNIQUE copy needs the owner mastered and at least the configured
        // mastery, while an ULTIMATE copy needs only the mastery amount. Both are priced with
        // uniqueCostMult; other types use the permanent or temporary multiplier.
        if (heavenlyRules) {
            NightmareUltSkillConfig.Astarte c = cfgAstarte();
            if (type == Skill.SkillType.UNIQUE) {
                if (!owner.isMastered(player)) {
                    player.sendSystemMessage(Component.translatable("trnightmare.skill.astarte.unique_requires_mastery").withStyle(ChatFormatting.RED));
                    return false;
                }
                masterySpent = c.uniqueTempMasteryCost;
                // Example: with a configured cost of 100 and owner mastery 80 the copy is refused
                // here, before any Magicule is checked.
                if (owner.getMastery() < masterySpent) {
                    player.sendSystemMessage(Component.translatable("trnightmare.skill.astarte.unique_requires_mastery").withStyle(ChatFormatting.RED));
                    return false;
                }
                paidMagicule = resolveMenuCreateCost(ts, skill, uniqueCostMult);
            } else if (type == Skill.SkillType.ULTIMATE) {
                if (permanent) {
                    player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.no_permanent_legendary").withStyle(ChatFormatting.RED));
                    return false;
                }
                masterySpent = c.ultimateTempMasteryCost;
                if (owner.getMastery() < masterySpent) {
                    player.sendSystemMessage(Component.translatable("trnightmare.skill.astarte.unique_requires_mastery").withStyle(ChatFormatting.RED));
                    return false;
                }
                paidMagicule = resolveMenuCreateCost(ts, skill, uniqueCostMult);
            } else {
                // Types other than unique and ultimate cost no mastery under these rules, so
                // masterySpent stays 0.
                double mult = permanent ? permCostMult : tempCostMult;
                paidMagicule = resolveMenuCreateCost(ts, skill, mult);
            }
            // The check pays the Magicule only when it is affordable, so a rejection leaves MP and
            // mastery unchanged.
            if (EnergyHelper.isOutOfEnergy(player, 0.0, paidMagicule)) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.no_mp").withStyle(ChatFormatting.RED));
                return false;
            }
            // Mastery is deducted only after the check has paid the Magicule.
            if (masterySpent > 0) owner.setMastery(owner.getMastery() - masterySpent);
        } else {
            // Astaroth also spends owner mastery for unique/ultimate on top of MP.
            double mult = permanent ? permCostMult : tempCostMult;
            // Only Astaroth owners spend mastery in this branch, so a Designer owner pays Magicule
            // only. Unique copies keep the passed multiplier, while ultimate copies switch to the
            // configured Astaroth multiplier.
            if (owner.getSkill() instanceof AstarothSkill) {
                NightmareUltSkillConfig.Astaroth ac = cfgAstaroth();
                if (type == Skill.SkillType.UNIQUE) {
                    masterySpent = ac.uniqueTempMasteryCost;
                    if (owner.getMastery() < masterySpent) {
                        player.sendSystemMessage(Component.translatable("trnightmare.skill.astarte.unique_requires_mastery").withStyle(ChatFormatting.RED));
                        return false;
                    }
                } else if (type == Skill.SkillType.ULTIMATE && !permanent) {
                    masterySpent = ac.ultimateTempMasteryCost;
                    if (owner.getMastery() < masterySpent) {
                        player.sendSystemMessage(Component.translatable("trnightmare.skill.astarte.unique_requires_mastery").withStyle(ChatFormatting.RED));
                        return false;
                    }
                    mult = ac.skillCreateMpMultiplier;
                } else if (type == Skill.SkillType.ULTIMATE) {
                    mult = ac.skillCreateMpMultiplier;
                }
            }
            // Example: a base cost of 3000 with Designer's permanent multiplier 2.0 asks for 6000
            // Magicule.
            paidMagicule = resolveMenuCreateCost(ts, skill, mult);
            if (EnergyHelper.isOutOfEnergy(player, 0.0, paidMagicule)) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.no_mp").withStyle(ChatFormatting.RED));
                return false;
            }
            if (masterySpent > 0) owner.setMastery(owner.getMastery() - masterySpent);
        }
        // Measures the Magicule actually removed rather than the nominal cost; 5000 before and
        // 4000 after gives 1000. This is the amount a failed learn gives back.
        double taken = before - TensuraStorages.getExistenceFrom(player).getMagicule();

        // A fresh instance starts at mastery 0, whatever any earlier copy of the same skill
        // reached.
        TensuraSkillInstance created = new TensuraSkillInstance(skill);
        created.setMastery(0);
        ResourceLocation ownerId = SkillAPI.getSkillRegistry().getId(owner.getSkill());
        // Creator holds the owner's id; recycling uses its presence to skip the game-rule scaling
        // and to grant only NORMAL Magicule.
        if (ownerId != null) created.getOrCreateTag().putString("Creator", ownerId.toString());
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        // A zero cost stores no tag, so recycling such a copy falls back to resolveMenuCreateCost
        // at multiplier 1.
        if (paidMagicule > 0) {
            created.getOrCreateTag().putDouble(TAG_CREATE_COST, paidMagicule);
        }
        // Temporary creation records the latest created id on the owner, overwriting any earlier
        // one; permanent creation leaves it unchanged.
        if (!permanent) {
            owner.getOrCreateTag().putString("CreatedSkill", skillId.toString());
            owner.markDirty();
        }

        boolean learned;
        // Permanent copies get remove time -1 and temporary ones TEMP_SKILL_REMOVE_TIME, the value
        // listOwnedForRecycle uses to hide temporary forge copies.
        if (permanent) {
            created.setRemoveTime(-1);
            learned = SkillHelper.learnSkill(player, created);
        } else {
            created.setRemoveTime(TEMP_SKILL_REMOVE_TIME);
            learned = SkillHelper.learnSkill(player, created, TEMP_SKILL_REMOVE_TIME);
        }
        if (!learned) {
            // MP and mastery were already deducted above, so a failed learn must give back the MP
            // the check took and the mastery spent before returning.
            refundCreateCosts(player, owner, taken, masterySpent);
            player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.failed").withStyle(ChatFormatting.RED));
            return false;
        }
        // After a successful temporary copy by a non-temporary owner, each evolution result of
        // this owner that the player holds becomes permanent: unless it already has remove time -1
        // or was granted by the imitator or artist skill, all its tag keys are cleared and its
        // remove time set to -1.
        if (!permanent && !owner.isTemporarySkill()) {
            ResourceLocation evoOwnerId = SkillAPI.getSkillRegistry().getId(owner.getSkill());
            if (evoOwnerId != null) {
                List<SkillEvolutionRecipe> recipes = SkillEvolutionRecipeManager.INSTANCE.forOwner(evoOwnerId);
                for (SkillEvolutionRecipe recipe : recipes) {
                    for (SkillEvolutionRecipe.WeightedResult result : recipe.results()) {
                        ResourceLocation resultId = result.skill();
                        SkillAPI.getSkillsFrom(player).getSkill(resultId).ifPresent(inst -> {
                            if (inst.getRemoveTime() == -1 || isDisguiseGranted(inst)) {
                                return;
                            }
                            // The keys are copied into a new list first because removing from the
                            // tag while iterating its own key set would change the collection
                            // being iterated.
                            new ArrayList<>(inst.getOrCreateTag().getAllKeys()).forEach(inst.getOrCreateTag()::remove);
                            inst.setRemoveTime(-1);
                        });
                    }
                }
            }
        }
        // Every successful creation, temporary or permanent, gives the owner one mastery point, as
        // recycle does.
        owner.addMasteryPoint(player);
        owner.markDirty();
        player.sendSystemMessage(Component.translatable(
                        permanent ? "trnightmare.skill.designer.create.success_perm"
                                : "trnightmare.skill.designer.create.success_temp",
                        ts.getName())
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Whether the instance was granted by the imitator or artist skill. */
    private static boolean isDisguiseGranted(ManasSkillInstance inst) {
        // getTag is read without creating a tag, so an instance with no tag counts as not
        // disguise-granted.
        CompoundTag tag = inst.getTag();
        return tag != null
                && (tag.getBoolean("trnightmare_imitator_skill") || tag.getBoolean("trnightmare_artist_skill"));
    }

    /**
     * Each amount is refunded only when positive; the Magicule goes back with NORMAL_EXCEED_MAX,
     * and the mastery is added to the owner's current value.
     */
    private static void refundCreateCosts(ServerPlayer player, ManasSkillInstance owner, double mp, double mastery) {
        if (mp > 0) {
            EnergyHelper.gainMagicule(player, mp, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
        }
        if (mastery > 0) {
            owner.setMastery(owner.getMastery() + mastery);
            owner.markDirty();
        }
    }

    /**
     * Removes a skill from the player and flags it in the owner's "recycled" list.
     * Recycling refunds the skill's Magicule cost, with a chance of a bonus fraction.
     */
    public static boolean recycle(ServerPlayer player, ManasSkillInstance owner, String recycledTag, ResourceLocation skillId) {
        // Only ids the current recycle list would show are accepted, which rules out temporary
        // copies, negative mastery, magic, battlewill, already recycled ids and the owner itself.
        if (!listOwnedForRecycle(player, owner, owner.getSkill()).contains(skillId)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || !(skill instanceof Skill ts)) return false;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        java.util.Optional<ManasSkillInstance> learnedOpt = storage.getSkill(skill);
        if (learnedOpt.isEmpty()) return false;
        ManasSkillInstance learned = learnedOpt.get();

        // Computed before forgetSkill because it reads the learned instance's tags; the same held
        // instance is handed to grantRecycleRefund after the skill is forgotten.
        double refund = recycleMagiculeRefund(player, learned, ts);
        // Chance and bonus fraction come from the owner's config, with separate values once the
        // owner is mastered; owners other than Astaroth and Astarte, Designer and Hand of Creation
        // included, use the Designer config.
        boolean mastered = owner.isMastered(player);
        double chance;
        double bonusFrac;
        if (owner.getSkill() instanceof AstarothSkill) {
            NightmareUltSkillConfig.Astaroth c = cfgAstaroth();
            chance = mastered ? c.recycleBonusChanceMastered : c.recycleBonusChance;
            bonusFrac = mastered ? c.recycleBonusMpFractionMastered : c.recycleBonusMpFraction;
        } else if (owner.getSkill() instanceof AstarteSkill) {
            NightmareUltSkillConfig.Astarte c = cfgAstarte();
            chance = mastered ? c.recycleBonusChanceMastered : c.recycleBonusChance;
            bonusFrac = mastered ? c.recycleBonusMpFractionMastered : c.recycleBonusMpFraction;
        } else {
            chance = mastered ? DesignerHelper.cfg().recycleBonusChanceMastered
                    : DesignerHelper.cfg().recycleBonusChance;
            bonusFrac = mastered ? DesignerHelper.cfg().recycleBonusMpFractionMastered
                    : DesignerHelper.cfg().recycleBonusMpFraction;
        }

        storage.forgetSkill(skill);

        double mpGain = refund;
        // nextDouble lies in [0, 1), so a chance of 0 never adds the bonus and 1 always does.
        // Example: refund 2000 with fraction 0.25 gives 2500 on a hit.
        if (player.getRandom().nextDouble() < chance) {
            mpGain += refund * bonusFrac;
        }
        grantRecycleRefund(player, learned, mpGain);
        // Marks the id so this owner hides it from later recycle lists; the id is also written to
        // player persistent data.
        markRecycledOnce(owner, recycledTag, skillId, player);
        owner.addMasteryPoint(player);
        owner.markDirty();
        storage.markDirty();
        return true;
    }

    /**
     * Magicule returned by recycle — prefers the amount paid at creation (menu cost with multipliers).
     * Otherwise uses the acquiring cost, scaled by the MP skill cost game rule for skills without a creator.
     */
    private static double recycleMagiculeRefund(ServerPlayer player, ManasSkillInstance learned, Skill ts) {
        // getOrCreateTag makes sure a tag exists, so the lookups below never see null.
        CompoundTag tag = learned.getOrCreateTag();
        // A stored positive cost wins, so a copy refunds exactly what its creation priced,
        // multipliers included.
        if (tag.contains(TAG_CREATE_COST)) {
            double stored = tag.getDouble(TAG_CREATE_COST);
            if (stored > 0) {
                return stored;
            }
        }
        ManasSkill manasSkill = learned.getSkill();
        double base = resolveMenuCreateCost(ts, manasSkill, 1.0);
        // Skills without Creator are scaled by the MP skill cost game rule as a percentage: base
        // 2000 with the rule at 50 gives 1000. Menu copies with Creator but no stored cost get the
        // unscaled base.
        if (!tag.contains("Creator")) {
            int pct = player.level().getGameRules().getInt(TensuraGameRules.MP_SKILL_COST);
            base = base * pct / 100.0;
        }
        return base;
    }

    /**
     * Grants recycle Magicule. Menu-forged copies ({@code Creator} or a stored create cost) get NORMAL only;
     * other skills get MAX + NORMAL.
     */
    private static void grantRecycleRefund(ServerPlayer player, ManasSkillInstance learned, double amount) {
        // Zero or negative amounts grant nothing.
        if (amount <= 0) {
            return;
        }
        CompoundTag tag = learned.getOrCreateTag();
        // Either marker alone is enough for a skill to count as menu-forged.
        boolean menuForged = tag.contains("Creator")
                || (tag.contains(TAG_CREATE_COST) && tag.getDouble(TAG_CREATE_COST) > 0);
        if (menuForged) {
            EnergyHelper.gainMagicule(player, amount, EnergyHelper.GainType.NORMAL);
            return;
        }
        // Other skills get the full amount twice, once as MAX and once as NORMAL; a refund of 1000
        // adds 1000 through each call.
        EnergyHelper.gainMagicule(player, amount, EnergyHelper.GainType.MAX);
        EnergyHelper.gainMagicule(player, amount, EnergyHelper.GainType.NORMAL);
    }

    /**
     * An id already in the owner list returns early, so it is not written to player data again
     * either.
     */
    private static void markRecycledOnce(ManasSkillInstance owner, String tag, ResourceLocation id, ServerPlayer player) {
        CompoundTag root = owner.getOrCreateTag();
        ListTag list = root.getList(tag, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            if (id.toString().equals(list.getString(i))) {
                return;
            }
        }
        list.add(StringTag.valueOf(id.toString()));
        // The put is needed because getList returns a detached list when the key was missing.
        root.put(tag, list);
        persistRecycledId(player, owner, tag, id);
    }

    /**
     * Merges recycled ids persisted in the player's persistent data into the owner's recycle list.
     */
    public static void syncRecycledLists(ServerPlayer player, ManasSkillInstance owner) {
        // Layout read here: player persistent data, then PERSIST_RECYCLED_ROOT, then a compound
        // per owner registry id, then a string list under the owner's recycled tag. A missing
        // level at any step returns without change.
        ResourceLocation ownerId = SkillAPI.getSkillRegistry().getId(owner.getSkill());
        if (ownerId == null) {
            return;
        }
        String recycledTag = recycledTagFor(owner);
        CompoundTag playerRoot = player.getPersistentData();
        if (!playerRoot.contains(PERSIST_RECYCLED_ROOT, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag owners = playerRoot.getCompound(PERSIST_RECYCLED_ROOT);
        if (!owners.contains(ownerId.toString(), Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag perOwner = owners.getCompound(ownerId.toString());
        if (!perOwner.contains(recycledTag, Tag.TAG_LIST)) {
            return;
        }
        ListTag persisted = perOwner.getList(recycledTag, Tag.TAG_STRING);
        CompoundTag ownerTag = owner.getOrCreateTag();
        ListTag merged = ownerTag.getList(recycledTag, Tag.TAG_STRING);
        // seen starts with the owner's current ids and Set.add returns false for ones already
        // present, so repeats inside the persisted list are added only once. The merge only adds
        // ids and never removes any.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < merged.size(); i++) {
            seen.add(merged.getString(i));
        }
        boolean changed = false;
        for (int i = 0; i < persisted.size(); i++) {
            String s = persisted.getString(i);
            if (seen.add(s)) {
                merged.add(StringTag.valueOf(s));
                changed = true;
            }
        }
        // The list is written back and the owner marked dirty only when something was added.
        if (changed) {
            ownerTag.put(recycledTag, merged);
            owner.markDirty();
        }
    }

    /**
     * Player persistent data key holding recycled ids per owner id; persistRecycledId writes it
     * and syncRecycledLists reads it.
     */
    private static final String PERSIST_RECYCLED_ROOT = "trnightmare_menu_recycled";

    /**
     * Checked in a fixed order; any owner that is not Astaroth, Astarte or Hand of Creation,
     * Designer included, maps to "designer_recycled", the key executeDesigner passes to recycle.
     */
    private static String recycledTagFor(ManasSkillInstance owner) {
        if (owner.getSkill() instanceof AstarothSkill) {
            return TAG_ASTAROTH_RECYCLED;
        }
        if (owner.getSkill() instanceof AstarteSkill) {
            return TAG_ASTARTE_RECYCLED;
        }
        if (owner.getSkill() instanceof HandOfCreationSkill) {
            return TAG_HAND_OF_CREATION_RECYCLED;
        }
        return "designer_recycled";
    }

    /**
     * Creates each missing level of the nested data and puts every level back, because newly
     * created compounds and lists are not attached to the player data until put.
     */
    private static void persistRecycledId(ServerPlayer player, ManasSkillInstance owner, String recycledTag, ResourceLocation id) {
        ResourceLocation ownerId = SkillAPI.getSkillRegistry().getId(owner.getSkill());
        if (ownerId == null) {
            return;
        }
        CompoundTag playerRoot = player.getPersistentData();
        CompoundTag owners = playerRoot.contains(PERSIST_RECYCLED_ROOT, Tag.TAG_COMPOUND)
                ? playerRoot.getCompound(PERSIST_RECYCLED_ROOT)
                : new CompoundTag();
        CompoundTag perOwner = owners.contains(ownerId.toString(), Tag.TAG_COMPOUND)
                ? owners.getCompound(ownerId.toString())
                : new CompoundTag();
        ListTag list = perOwner.contains(recycledTag, Tag.TAG_LIST)
                ? perOwner.getList(recycledTag, Tag.TAG_STRING)
                : new ListTag();
        // Stops before writing if the id is already recorded for this owner and tag.
        for (int i = 0; i < list.size(); i++) {
            if (id.toString().equals(list.getString(i))) {
                return;
            }
        }
        list.add(StringTag.valueOf(id.toString()));
        perOwner.put(recycledTag, list);
        owners.put(ownerId.toString(), perOwner);
        playerRoot.put(PERSIST_RECYCLED_ROOT, owners);
    }

    /** Base magicule paid when acquiring a skill. */
    public static double resolveAcquiringMagiculeCost(Skill ts, ManasSkill skill) {
        // Multiplier 1.0, so the result is the unscaled cost, the same value recycling falls back
        // to.
        return resolveMenuCreateCost(ts, skill, 1.0);
    }

    /**
     * MP cost for menu copies: the skill's acquiring cost at max mastery, falling back to its default
     * acquiring cost and then to the configured per-type cost, times {@code multiplier}.
     */
    private static double resolveMenuCreateCost(Skill ts, ManasSkill skill, double multiplier) {
        // For a TensuraSkill, a throwaway instance at max mastery is priced, and a non-positive
        // result falls back to the default acquiring cost; other skills start from the default
        // directly.
        double base;
        if (skill instanceof TensuraSkill tensura) {
            TensuraSkillInstance probe = new TensuraSkillInstance(skill);
            probe.setMastery(tensura.getMaxMastery());
            base = tensura.getAcquiringMagiculeCost(probe);
            if (base <= 0) {
                base = tensura.getDefaultAcquiringMagiculeCost();
            }
        } else {
            base = ts.getDefaultAcquiringMagiculeCost();
        }
        // With no positive cost found, the configured per-type cost is used; UNIQUE, ULTIMATE,
        // INTRINSIC and any unlisted type all take the common cost. Example: an EXTRA skill with
        // no cost and multiplier 2.0 costs twice mpAcquirementExtra.
        if (base <= 0) {
            SkillConfig sc = ConfigRegistry.getConfig(SkillConfig.class);
            base = switch (ts.getType()) {
                case UNIQUE -> sc.mpAcquirementCommon;
                case ULTIMATE -> sc.mpAcquirementCommon;
                case COMMON -> sc.mpAcquirementCommon;
                case EXTRA -> sc.mpAcquirementExtra;
                case RESISTANCE -> sc.mpAcquirementResistance;
                default -> sc.mpAcquirementCommon;
            };
        }
        // The multiplier scales the final value, so a multiplier of 0 makes the copy free.
        return base * multiplier;
    }

    /**
     * Accepts the same six types as isCreatableSkillId and also refuses temporary instances,
     * negative mastery and the magic and battlewill tags; instances whose skill is not a Skill
     * return false.
     */
    public static boolean canDominationCopy(ManasSkillInstance target) {
        if (target.isTemporarySkill() || target.getMastery() < 0) return false;
        if (target.is(TensuraSkillTags.MAGIC) || target.is(TensuraSkillTags.BATTLEWILL)) return false;
        if (target.getSkill() instanceof Skill sk) {
            return sk.getType() == Skill.SkillType.COMMON
                    || sk.getType() == Skill.SkillType.EXTRA
                    || sk.getType() == Skill.SkillType.RESISTANCE
                    || sk.getType() == Skill.SkillType.INTRINSIC
                    || sk.getType() == Skill.SkillType.UNIQUE
                    || sk.getType() == Skill.SkillType.ULTIMATE;
        }
        return false;
    }

    /**
     * Fetched from the config registry on every call rather than kept in a field.
     */
    private static NightmareUltSkillConfig.Astarte cfgAstarte() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astarte;
    }

    private static NightmareUltSkillConfig.Astaroth cfgAstaroth() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astaroth;
    }

    /**
     * Owned skills for world destruction — excludes disabled and temporary skills, the menu skill itself,
     * and skills already marked as recycled. Magic and battlewill are allowed.
     */
    public static List<ResourceLocation> listOwnedForDestruction(ServerPlayer player, ManasSkillInstance owner,
                                                                 ManasSkill exclude) {
        // Unlike the recycle list, only negative mastery, a positive remove time and the owner
        // itself exclude a skill here, so remove times -1 and -2 pass and no type or tag check is
        // made. Recycled ids come from the same per-owner tag after syncing.
        syncRecycledLists(player, owner);
        Set<String> recycled = new HashSet<>();
        String recycledTag = recycledTagFor(owner);
        for (int i = 0; i < owner.getOrCreateTag().getList(recycledTag, Tag.TAG_STRING).size(); i++) {
            recycled.add(owner.getOrCreateTag().getList(recycledTag, Tag.TAG_STRING).getString(i));
        }
        List<ResourceLocation> out = new ArrayList<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (inst.getMastery() < 0 || inst.getRemoveTime() > 0) {
                continue;
            }
            if (inst.getSkill() == exclude) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(inst.getSkill());
            if (id != null && !recycled.contains(id.toString())) {
                out.add(id);
            }
        }
        // Same path-only ordering as the other lists, returned as an unmodifiable list.
        return out.stream().sorted((a, b) -> a.getPath().compareTo(b.getPath())).toList();
    }
}
