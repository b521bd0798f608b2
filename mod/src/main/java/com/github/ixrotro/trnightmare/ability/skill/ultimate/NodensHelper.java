/*
 * Static helper for the Nodens skill. It keeps a list of skill ids, called storage, in the Nodens
 * instance tag, and runs the actions that work from that list: temporary creation, permanent
 * duplication once a skill has been created often enough, alteration of copied sub-mode skills
 * into storage, and destruction for mastery. It also checks the evolution paths, computes the
 * magicule acquisition cost and upgrades held weapons. Storage is always read into a fresh
 * collection, changed, and written back whole. Creation counts live apart from the instance, in
 * the entity's persistent attachment. Most actions first merge and afterwards sync the storage
 * shared with Lucifer through LuciferNodensCopyHelper.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.arroganz.ArroganzHelper;
import com.github.ixrotro.trnightmare.ability.skill.arroganz.ArroganzModeProgressHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.SpacetimeDominationSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.handler.GearHandler;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Shared data and requirement checks for Nodens.
 */
public final class NodensHelper {
    public static final ResourceLocation SKILL_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nodens");

    /**
     * Mode indices of Nodens itself; modeCount and clampMode assume exactly these three values, 0
     * to 2.
     */
    public static final int MODE_SOUL_GLUTTONY = 0;
    public static final int MODE_IMAGINARY_SPACE = 1;
    public static final int MODE_CATASTROPHIC_ECLIPSE = 2;

    /**
     * Arroganz sub-mode indices; ARROGANZ_SUB_COUNT is the modulus used by getArroganzSub and
     * cycleArroganzSub, so it must stay one above the highest index.
     */
    public static final int ARROGANZ_SUB_STORAGE = 0;
    public static final int ARROGANZ_SUB_CREATION = 1;
    public static final int ARROGANZ_SUB_DUPLICATION = 2;
    public static final int ARROGANZ_SUB_SKILLS = 3;
    public static final int ARROGANZ_SUB_ALTERATION = 4;
    public static final int ARROGANZ_SUB_ABYSS_WEAPON = 5;
    public static final int ARROGANZ_SUB_COUNT = 6;

    /**
     * Keys inside the Nodens instance tag. The storage key is also read from the Skill Storage
     * instance during alteration.
     */
    public static final String TAG_SKILL_STORAGE = "nodens_skill_storage";
    public static final String TAG_ARROGANZ_SUB = "nodens_arroganz_sub";

    /**
     * Name of a compound kept in the entity's PERSISTENT_DATA attachment, so creation counts are
     * stored on the entity rather than on the Nodens instance.
     */
    public static final String PERSIST_ROOT = "trnightmare_nodens";
    /** Creations per skill; at DUPLICATE_THRESHOLD the skill becomes available for permanent duplication. */
    public static final String TAG_CREATION_COUNTS = "creation_counts";
    /**
     * Compared with >=, so the fifth successful creation of a skill makes it eligible for
     * duplication.
     */
    public static final int DUPLICATE_THRESHOLD = 5;

    /** Mastery cost of a temporary creation. */
    private static final int MASTERY_TEMP_UNIQUE = 500;
    private static final int MASTERY_TEMP_ULTIMATE = 3000;
    /** Mastery cost of a permanent duplication. */
    private static final int MASTERY_PERM_UNIQUE = 1500;
    private static final int MASTERY_PERM_ULTIMATE = 15000;

    /**
     * Looked up by id at runtime in upgradeAbyssWeaponStack, in addition to the direct
     * TensuraToolItems check.
     */
    private static final ResourceLocation HIHIIROKANE_SCYTHE =
            ResourceLocation.fromNamespaceAndPath("tensura", "hihiirokane_scythe");

    /**
     * Holds only static members; no instances.
     */
    private NodensHelper() {
    }

    /**
     * Reads the Nodens section from the config registry on every call, so callers always see
     * current config values.
     */
    public static NightmareUltSkillConfig.Nodens cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Nodens;
    }

    /**
     * Fixed at three to match the MODE_ constants; clampMode derives its upper bound of 2 from
     * this.
     */
    public static int modeCount() {
        return 3;
    }

    /**
     * Grants Spacetime Manipulation if it is not already learned.
     */
    public static void grantSpacetimeOnLearn(LivingEntity entity) {
        // If the registry has no entry for this id, the method returns without granting anything.
        var skill = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID);
        if (skill == null) {
            return;
        }
        var instance = SkillAPI.getSkillsFrom(entity).getSkill(skill);
        // Learns only when absent, so an existing instance is left as it is and repeated calls do
        // nothing.
        if (instance.isEmpty()) {
            SkillHelper.learnSkill(entity, skill);
        }
    }

    /**
     * Grants Spacetime Domination when Nodens is mastered and domination learn requirements are met.
     */
    public static void tryGrantDominationOnMaster(LivingEntity entity, ManasSkillInstance nodens) {
        // Three guards in order: Nodens mastered, the domination requirements met, the skill
        // registered. Any failure returns silently, so this can be called on every mastery event.
        if (!nodens.isMastered(entity)) {
            return;
        }
        if (!SpacetimeDominationSkill.meetsDominationLearnRequirements(entity)) {
            return;
        }
        var skill = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_DOMINATION_ID);
        if (skill == null) {
            return;
        }
        if (SkillAPI.getSkillsFrom(entity).getSkill(skill).isEmpty()) {
            SkillHelper.learnSkill(entity, skill);
        }
    }

    /**
     * Lucifer is consumed into Nodens storage; its sub modes and EGOs are inherited by Nodens.
     */
    public static void absorbLuciferIntoStorage(Player player, ManasSkillInstance nodens) {
        // Does nothing when the player lacks Lucifer. Otherwise it adds Lucifer's id to storage,
        // copies Lucifer's filled sub slots into Nodens, repoints EGOs, forgets Lucifer and syncs
        // the shared storage. The sub slots are read from the Lucifer instance before forgetSkill
        // removes it.
        SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.LUCIFER.get()).ifPresent(lucifer -> {
            Set<String> stored = readStorage(nodens);
            stored.add(UltimateSkills.LUCIFER.getId().toString());
            writeStorage(nodens, stored);
            ManasSkill currentSkill = nodens.getSkill();
            // Sub-mode inheritance happens only when the Nodens skill implements
            // ISubAbilityModeHolder; otherwise only storage, EGOs and the removal of Lucifer
            // apply.
            if (currentSkill instanceof ISubAbilityModeHolder holder) {
                for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(lucifer)) {
                    if (slot.getSkill() != null) {
                        // Each copied slot keeps the skill and mode it had on Lucifer.
                        holder.learnSubSkill(nodens, player, slot.getSkill(), slot.getMode(), 100);
                    }
                }
            }
            
            // Every EGO bound to Lucifer is rebound to the Nodens instance and marked dirty, and
            // then the EGO container is marked dirty as well.
            EgoAPI.getFrom(player).getEgos().stream()
                    .filter(e -> e.getSkill() == UltimateSkills.LUCIFER.get())
                    .forEach(e -> {
                        e.setSkill(nodens);
                        e.markDirty();
                    });
            EgoAPI.getFrom(player).markDirty();
            // Forgotten only after its sub slots and EGOs have been moved, since both are read
            // through the Lucifer instance.
            SkillAPI.getSkillsFrom(player).forgetSkill(UltimateSkills.LUCIFER.get());
            LuciferNodensCopyHelper.syncSharedCopyStomach(player, nodens);
        });
    }

    /**
     * Returns a new insertion-ordered set of raw id strings that callers may change and pass to
     * writeStorage. A missing list gives an empty set, and blank or unparsable entries are
     * dropped. getOrCreateTag can create the tag on an instance that had none.
     */
    public static Set<String> readStorage(ManasSkillInstance nodens) {
        Set<String> out = new LinkedHashSet<>();
        CompoundTag tag = nodens.getOrCreateTag();
        if (!tag.contains(TAG_SKILL_STORAGE, Tag.TAG_LIST)) {
            return out;
        }
        // getList with TAG_STRING returns an empty list when the stored list holds another element
        // type, so a list of the wrong type reads as empty storage.
        for (Tag entry : tag.getList(TAG_SKILL_STORAGE, Tag.TAG_STRING)) {
        	 if (entry instanceof StringTag stringTag) {
                 String id = stringTag.getAsString();
                 if (isValidStorageId(id)) {
                     out.add(id);
                 }
             }
        }
        return out;
    }

    /**
     * Same list parsed into ResourceLocations in stored order. Duplicates are kept and only
     * unparsable entries are dropped; hasStoredSkill uses this form.
     */
    public static List<ResourceLocation> readStorage2(ManasSkillInstance nodens) {
        List<ResourceLocation> list = new ArrayList<>();
        CompoundTag tag = nodens.getOrCreateTag();
        if (!tag.contains(TAG_SKILL_STORAGE, Tag.TAG_LIST)) {
            return list;
        }
        for (Tag entry : tag.getList(TAG_SKILL_STORAGE, Tag.TAG_STRING)) {
            if (entry instanceof StringTag stringTag) {
                ResourceLocation id = ResourceLocation.tryParse(stringTag.getAsString());
                if (id != null) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    /**
     * Replaces the whole list. Copying into a LinkedHashSet keeps the caller's iteration order and
     * drops repeats, and invalid ids are filtered out before writing. markDirty lets the change be
     * saved and synced.
     */
    public static void writeStorage(ManasSkillInstance nodens, Set<String> ids) {
        ListTag list = new ListTag();
        for (String id : new LinkedHashSet<>(ids)) {
            if (isValidStorageId(id)) {
                list.add(StringTag.valueOf(id));
            }
        }
        nodens.getOrCreateTag().put(TAG_SKILL_STORAGE, list);
        nodens.markDirty();
    }

    /**
     * List variant: entries are written in list order without removing duplicates; only nulls are
     * skipped.
     */
    public static void writeStorage2(ManasSkillInstance nodens, List<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) {
            if (id != null) {
                list.add(StringTag.valueOf(id.toString()));
            }
        }
        nodens.getOrCreateTag().put(TAG_SKILL_STORAGE, list);
        nodens.markDirty();
    }

    /**
     * Null and whitespace-only strings are rejected before parsing; otherwise validity is whether
     * ResourceLocation.tryParse accepts the string.
     */
    private static boolean isValidStorageId(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        return ResourceLocation.tryParse(id) != null;
    }

    public static boolean hasStoredSkill(ManasSkillInstance nodens, ResourceLocation skillId) {
        // Rereads and parses the whole list on each call, so the cost grows with storage size.
        return readStorage2(nodens).contains(skillId);
    }

    public static void addToStorage(ManasSkillInstance nodens, ResourceLocation skillId) {
        Set<String> stored = readStorage(nodens);
        // Set.add returns false for an id already present, so nothing is written or marked dirty
        // in that case.
        if (stored.add(skillId.toString())) {
            writeStorage(nodens, stored);
        }
    }

    public static void ensureLuciferInStorage(ManasSkillInstance nodens) {
        Set<String> stored = readStorage(nodens);
        // Same add-then-write pattern, using Lucifer's registered id.
        if (stored.add(UltimateSkills.LUCIFER.getId().toString())) {
            writeStorage(nodens, stored);
        }
    }

    public static int getArroganzSub(ManasSkillInstance nodens) {
        // A missing key reads as 0. floorMod maps any stored int into 0..5, for example -1 becomes
        // 5 and 7 becomes 1.
        return Math.floorMod(nodens.getOrCreateTag().getInt(TAG_ARROGANZ_SUB), ARROGANZ_SUB_COUNT);
    }

    public static void cycleArroganzSub(ManasSkillInstance nodens) {
        // Wraps around: from 5, (5 + 1) % 6 gives 0, so the stored value always stays in range.
        int next = (getArroganzSub(nodens) + 1) % ARROGANZ_SUB_COUNT;
        nodens.getOrCreateTag().putInt(TAG_ARROGANZ_SUB, next);
        nodens.markDirty();
    }

    /**
     * Nodens itself is excluded from the Arroganz menus.
     */
    private static boolean isArroganzMenuBlocked(ResourceLocation id) {
        // Compared with Nodens' registered id, so a stored Nodens entry never appears in the
        // storage or duplication menus.
        return id.equals(UltimateSkills.NODENS.getId());
    }

    /**
     * Parses each stored id, drops unparsable ones, Nodens and ids missing from the registry, then
     * sorts by path only. Namespaces are ignored for ordering, and the stable sort keeps stored
     * order among equal paths. The result is an unmodifiable list.
     */
    public static List<ResourceLocation> listStorageMenu(ManasSkillInstance nodens) {
        return readStorage(nodens).stream()
                .map(ResourceLocation::tryParse)
                .filter(id -> id != null
                        && !isArroganzMenuBlocked(id)
                        && SkillAPI.getSkillRegistry().get(id) != null)
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .toList();
    }

    /**
     * Mastery cost of a temporary creation; free below Unique.
     */
    public static int creationMasteryCost(Skill skill) {
        // Unique costs 500 and Ultimate 3000; the default branch makes every other type free.
        return switch (skill.getType()) {
            case UNIQUE -> MASTERY_TEMP_UNIQUE;
            case ULTIMATE -> MASTERY_TEMP_ULTIMATE;
            default -> 0;
        };
    }

    /**
     * Mastery cost of a permanent duplication; free below Unique.
     */
    public static int duplicationMasteryCost(Skill skill) {
        // Unique costs 1500 and Ultimate 15000; any other type is free.
        return switch (skill.getType()) {
            case UNIQUE -> MASTERY_PERM_UNIQUE;
            case ULTIMATE -> MASTERY_PERM_ULTIMATE;
            default -> 0;
        };
    }

    /** True for a temporary creation flagged as gaining no mastery. */
    public static boolean isTemporaryCreatedSkill(ManasSkillInstance inst) {
        // Both conditions are needed. removeTime -2 alone also marks Common and Extra creations,
        // but those lack the flag, so they count as owned and drop out of the creation menu while
        // held.
        return inst.getRemoveTime() == -2 && inst.getOrCreateTag().getBoolean("trnightmare_shub_no_mastery");
    }

    public static List<ResourceLocation> listCreationMenu(ServerPlayer player, ManasSkillInstance nodens) {
        // Merging first makes the menu include skills held in the storage shared with Lucifer.
        LuciferNodensCopyHelper.mergeSharedSkillStorage(player, nodens);
        ArrayList<ResourceLocation> out = new ArrayList<>();
        for (ResourceLocation id : listStorageMenu(nodens)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // Only registered entries that are Tensura Skill types can be created.
            if (skill == null || !(skill instanceof Skill)) {
                continue;
            }
            Optional<ManasSkillInstance> cur = SkillAPI.getSkillsFrom(player).getSkill(skill);
            // A skill the player owns normally is excluded; one owned only as a flagged temporary
            // creation stays listed so it can be recreated.
            if (cur.isPresent() && !isTemporaryCreatedSkill(cur.get())) {
                continue;
            }
            out.add(id);
        }
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    /**
     * Stored skills that have been created at least {@link #DUPLICATE_THRESHOLD} times (duplication menu).
     */
    public static List<ResourceLocation> listDuplicationMenu(ServerPlayer player, ManasSkillInstance nodens) {
        LuciferNodensCopyHelper.mergeSharedSkillStorage(player, nodens);
        // Counts are keyed by the full id string that incrementCreationCount writes.
        CompoundTag counts = persistRoot(player).getCompound(TAG_CREATION_COUNTS);
        ArrayList<ResourceLocation> out = new ArrayList<>();
        for (String key : counts.getAllKeys()) {
            if (counts.getInt(key) < DUPLICATE_THRESHOLD) {
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null || !hasStoredSkill(nodens, id) || isArroganzMenuBlocked(id)) {
                continue;
            }
            out.add(id);
        }
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    /**
     * On first use an empty compound is stored under PERSIST_ROOT. getCompound then returns that
     * stored object, so edits to the result are kept in the attachment.
     */
    private static CompoundTag persistRoot(LivingEntity entity) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        if (!data.contains(PERSIST_ROOT)) {
            data.put(PERSIST_ROOT, new CompoundTag());
        }
        return data.getCompound(PERSIST_ROOT);
    }

    private static void incrementCreationCount(LivingEntity entity, ResourceLocation id) {
        // getCompound returns a detached empty compound when the key is absent, which is why the
        // compound is put back afterwards. The first creation of an id goes from missing (read as
        // 0) to 1.
        CompoundTag counts = persistRoot(entity).getCompound(TAG_CREATION_COUNTS);
        counts.putInt(id.toString(), counts.getInt(id.toString()) + 1);
        persistRoot(entity).put(TAG_CREATION_COUNTS, counts);
    }

    /** Alteration: eligible skills in the copy holder's sub slots that are missing from either storage. */
    public static List<ResourceLocation> listAlterationMenu(ServerPlayer player, ManasSkillInstance nodens) {
        // Works on the canonical copy holder when one exists, else on this Nodens instance, and
        // merges shared storage first. A sub-slot skill is listed when it is an eligible type, has
        // a registry id, and is missing from the Nodens storage or the Arroganz storage, or both.
        // For example, a skill already in Nodens storage but not in Arroganz's is still listed.
        ManasSkillInstance holder = LuciferNodensCopyHelper.getCanonicalCopyHolder(player).orElse(nodens);
        LuciferNodensCopyHelper.mergeSharedSkillStorage(player, holder);

        List<ResourceLocation> ids = new ArrayList<>();
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(holder)) {
            ManasSkill sk = slot.getSkill();
            if (!(sk instanceof Skill s) || !isAlterationEligibleType(s.getType())) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(sk);
            if (id == null) {
                continue;
            }
            boolean inNodensStomach = hasStoredSkill(holder, id);
            boolean inArroganzStomach = ArroganzHelper.hasStoredSkill(holder, id);
            if (!inNodensStomach || !inArroganzStomach) {
                ids.add(id);
            }
        }
        ids.sort(Comparator.comparing(ResourceLocation::getPath));
        
        // Several sub slots can hold the same skill in different modes, which would otherwise list
        // the same id more than once.
        List<ResourceLocation> distinctIds = ids.stream().distinct().toList();
        
        return distinctIds;
    }

    private static boolean isAlterationEligibleType(Skill.SkillType type) {
        // Common, Extra, Unique and Ultimate are eligible; any other type is skipped.
        return type == Skill.SkillType.COMMON
                || type == Skill.SkillType.EXTRA
                || type == Skill.SkillType.UNIQUE
                || type == Skill.SkillType.ULTIMATE;
    }

    /**
     * Moves a copied sub-mode skill into storage and Skill Storage. MP: twice the skill's acquiring magicule cost.
     */
    public static boolean commitAlterationFromStorage(ServerPlayer player, ManasSkillInstance nodens, ResourceLocation skillId) {
        // Rebuilds the menu, so an id that is not currently listed is refused before anything is
        // charged.
        if (!listAlterationMenu(player, nodens).contains(skillId)) {
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || !(skill instanceof Skill s)) {
            return false;
        }
        
        ManasSkill currentSkill = nodens.getSkill();
        // Accepted only when the instance belongs to a NodensSkill or to Ultimate Arroganz.
        if (!(currentSkill instanceof NodensSkill) &&
        		currentSkill != ExtraSkills.ULTIMATE_ARROGANZ.get()) {
        	return false;
        }
        
        // Resolved the same way as in listAlterationMenu, so storage edits land on the instance
        // the menu was built from.
        ManasSkillInstance holder = LuciferNodensCopyHelper.getCanonicalCopyHolder(player).orElse(nodens);
        
        // Twice the default acquiring cost, for example 100000 becomes 200000 magicules.
        double cost = s.getDefaultAcquiringMagiculeCost()*2d;
        
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        // Checked before deducting. The message shows the cost truncated to an int.
        if (ex.getMagicule() < cost) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.nodens.alteration.no_mp", (int) cost)
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // After this deduction no step returns false, so the method ends with true.
        ex.setMagicule(ex.getMagicule() - cost);
        ex.markDirty();

        // Runs only if the player has Skill Storage; otherwise this step is skipped and the rest
        // still runs. It builds the union of the entries under the Nodens storage key on that
        // instance, the existing "skill_storage_items" entries and the new id, and writes the
        // union to "skill_storage_items". The Nodens-key list is read but left in place.
        SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.SKILL_STORAGE.get()).ifPresent(instance -> {
            Set<String> out = new HashSet<>();
            
            CompoundTag tag = instance.getOrCreateTag();
            
            if (tag.contains(TAG_SKILL_STORAGE)) {
            	for (Tag entry : tag.getList(TAG_SKILL_STORAGE, Tag.TAG_STRING)) {
            		// Entries from this list are added without isValidStorageId; only the
            		// "skill_storage_items" entries and the new id are checked.
            		out.add(entry.getAsString());
                }
            }
            
            if (tag.contains("skill_storage_items")) {
            	for (Tag entry : tag.getList("skill_storage_items", Tag.TAG_STRING)) {
            		if (entry instanceof StringTag stringTag) {
            			String id = stringTag.getAsString();
            			
            			if (isValidStorageId(id)) {
            				out.add(id);
            			}
            		}
            	}
            }
            
            if (isValidStorageId(skillId.toString())) {
            	out.add(skillId.toString());
            }
            
            // The HashSet gives no fixed order, so the rewritten list's order can differ from
            // before.
            ListTag list = new ListTag();
            for (String id : out) {
                list.add(StringTag.valueOf(id));
            }
            instance.getOrCreateTag().put("skill_storage_items", list);
            instance.markDirty();
        });
        // Adds the id to the holder's own storage, removes the copied sub-mode from the holder,
        // then syncs the shared storage with the new state.
        addToStorage(holder, skillId);
        LuciferNodensCopyHelper.stripCopiedSkill(player, holder, skill);
        LuciferNodensCopyHelper.syncSharedCopyStomach(player, holder);

        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.nodens.alteration.success", skill.getName())
                .withStyle(ChatFormatting.DARK_PURPLE));
        
        // The holder always gets one mastery point, and this instance gets one too only when it is
        // a different instance, so neither is credited twice.
        holder.addMasteryPoint(player);
        if (holder != nodens) {
        	nodens.addMasteryPoint(player);
        }
        
        return true;
    }

    /**
     * Temporary creation from storage; costs mastery and puts creation on cooldown.
     */
    public static boolean createFromStorage(ServerPlayer player, ManasSkillInstance nodens, ResourceLocation skillId) {
        // Steps in order: menu check (which also merges storage), cooldown, mastery check and
        // deduction, build, replace any existing instance, learn, then set the cooldown and count
        // the creation. Mastery is taken before the learn attempt; the cooldown and count apply
        // only after it succeeds.
        if (!listCreationMenu(player, nodens).contains(skillId)) {
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || !(skill instanceof Skill ts)) {
            return false;
        }
        // Cooldown slot 1 holds the creation cooldown, which is set after a successful learn.
        if (nodens.onCoolDown(1)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.shub.creation.cooldown")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        int masteryCost = creationMasteryCost(ts);
        // For example, a Unique skill with 400 mastery fails (400 < 500), while 700 mastery leaves
        // 200 after the deduction.
        if (masteryCost > 0 && nodens.getMastery() < masteryCost) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.nodens.creation.no_mastery", masteryCost)
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (masteryCost > 0) {
            nodens.setMastery(nodens.getMastery() - masteryCost);
        }

        TensuraSkillInstance created = buildNodensCreatedInstance(skill, player, ts);
        // The menu only lets through unowned skills or flagged temporary ones, so this removes at
        // most an earlier temporary creation before the fresh instance is learned.
        SkillAPI.getSkillsFrom(player).getSkill(skill)
                .ifPresent(cur -> SkillAPI.getSkillsFrom(player).forgetSkill(skill));
        if (!SkillHelper.learnSkill(player, created, -2)) {
            return false;
        }
        // Cooldown length comes from Shub-Niggurath's creation cooldown for this skill.
        nodens.setCoolDown(ShubNiggurathHelper.creationCooldownSeconds(ts), 1);

        // Each successful creation adds one; the fifth makes the skill appear in
        // listDuplicationMenu.
        incrementCreationCount(player, skillId);
        nodens.markDirty();
        LuciferNodensCopyHelper.syncSharedCopyStomach(player, nodens);
        return true;
    }

    /** Builds a temporary instance without magicule cost; Unique and Ultimate creations gain no mastery. */
    private static TensuraSkillInstance buildNodensCreatedInstance(
            ManasSkill skill, ServerPlayer player, Skill ts) {
        // Uses the skill's own learning instance when it is a TensuraSkill, else a plain instance.
        // It is reset to 0 mastery and removeTime -2 and marked to cost no magicules.
        TensuraSkillInstance created = skill instanceof TensuraSkill tensura
                ? tensura.createLearningInstance(player)
                : new TensuraSkillInstance(skill);
        created.setMastery(0d);
        created.setRemoveTime(-2);
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        // Only Unique and Ultimate creations get the no-mastery flag. Removing it for other types
        // makes isTemporaryCreatedSkill false for them.
        if (ts.getType() == Skill.SkillType.UNIQUE || ts.getType() == Skill.SkillType.ULTIMATE) {
            created.getOrCreateTag().putBoolean("trnightmare_shub_no_mastery", true);
        } else {
            created.getOrCreateTag().remove("trnightmare_shub_no_mastery");
        }
        return created;
    }

    /**
     * Consumes a stomach skill and grants the holder mastery (same scaling as Shub destroy).
     */
    public static boolean destroyFromStorage(ServerPlayer player, ManasSkillInstance holder, ResourceLocation skillId) {
        // Refuses ids not in storage, unregistered skills, and Nodens or Lucifer themselves. On
        // success it removes the id, grants mastery, forgets the player's own copy of the skill if
        // present and syncs with Lucifer.
        if (!hasStoredSkill(holder, skillId)) {
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return false;
        }
        if (skill == UltimateSkills.NODENS.get() || skill == UltimateSkills.LUCIFER.get()) {
            return false;
        }

        // Copying into a HashSet loses the stored order, so writeStorage rewrites the remaining
        // ids in hash order.
        Set<String> stored = new HashSet<>(readStorage(holder));
        // Removal matches the id's full string form, and returns false if no stored string equals
        // it.
        if (!stored.remove(skillId.toString())) {
            return false;
        }
        writeStorage(holder, stored);

        int reward = skill instanceof Skill ts
                ? ShubNiggurathHelper.destroyMasteryReward(ts)
                : 25;
        // Capped at max mastery, for example max 1000, current 950 and reward 100 gives 1000.
        holder.setMastery(Math.min(holder.getMaxMastery(), holder.getMastery() + reward));
        SkillAPI.getSkillsFrom(player).getSkill(skill)
                .ifPresent(si -> SkillAPI.getSkillsFrom(player).forgetSkill(skill));
        LuciferNodensCopyHelper.syncSharedCopyStomach(player, holder, UltimateSkills.LUCIFER.get());

        holder.markDirty();
        return true;
    }

    /**
     * Permanent copy once the creation count reaches {@link #DUPLICATE_THRESHOLD}.
     */
    public static boolean duplicateFromStorage(ServerPlayer player, ManasSkillInstance nodens, ResourceLocation skillId) {
        // Cost is 1500 for Unique and 15000 for Ultimate. The menu does not check ownership, so
        // any existing instance of the skill, temporary or not, is forgotten and replaced by a
        // fresh one with 0 mastery. Creation counts are not reset, so the skill stays in the
        // duplication menu.
        if (!listDuplicationMenu(player, nodens).contains(skillId)) {
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || !(skill instanceof Skill ts)) {
            return false;
        }

        int masteryCost = duplicationMasteryCost(ts);
        if (masteryCost > 0 && nodens.getMastery() < masteryCost) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.nodens.duplication.no_mastery", masteryCost)
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (masteryCost > 0) {
            nodens.setMastery(nodens.getMastery() - masteryCost);
        }

        TensuraSkillInstance created = skill instanceof TensuraSkill tensura
                ? tensura.createLearningInstance(player)
                : new TensuraSkillInstance(skill);
        created.setMastery(0d);
        // removeTime -1 instead of the -2 used for temporary creations, and removing the flag lets
        // the duplicate gain mastery; isTemporaryCreatedSkill is false for it.
        created.setRemoveTime(-1);
        created.getOrCreateTag().remove("trnightmare_shub_no_mastery");
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillAPI.getSkillsFrom(player).getSkill(skill)
                .ifPresent(cur -> SkillAPI.getSkillsFrom(player).forgetSkill(skill));
        if (!SkillHelper.learnSkill(player, created, -1)) {
            return false;
        }

        nodens.markDirty();
        LuciferNodensCopyHelper.syncSharedCopyStomach(player, nodens);
        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.nodens.duplication.permanent", skill.getName())
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Counts slots, not distinct skills, so an Ultimate held in two modes counts twice.
     */
    public static int countNodensUltimateSubmodes(ManasSkillInstance nodens) {
        int n = 0;
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(nodens)) {
            ManasSkill sk = slot.getSkill();
            if (sk instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE) {
                n++;
            }
        }
        return n;
    }

    public static boolean hasNodensSubmode(ManasSkillInstance nodens, ManasSkill skill, int mode) {
        return LuciferNodensCopyHelper.hasCopiedMode(nodens, skill, mode);
    }

    public static boolean hasLuciferAlterationAnalyzed(LivingEntity entity) {
        // Owning either Raphael skill is enough. Otherwise the sub slots of the Nodens instance
        // are checked; Lucifer's sub slots are checked only when there is no Nodens instance.
        if (SkillUtils.hasSkill(entity, UltimateSkills.RAPHAEL_WISDOM.get())
                || SkillUtils.hasSkill(entity, UltimateSkills.RAPHAEL_KNOWLEDGE.get())) {
            return true;
        }
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get())
                .map(NodensHelper::hasAlterationOnNodens)
                .orElseGet(() -> SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.LUCIFER.get())
                        .map(NodensHelper::hasAlterationOnLucifer)
                        .orElse(false));
    }

    private static boolean hasAlterationOnNodens(ManasSkillInstance nodens) {
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(nodens)) {
            ManasSkill sk = slot.getSkill();
            // Needs a Raphael skill held in sub-mode 5 specifically; the same skill in any other
            // mode does not count.
            if ((sk == UltimateSkills.RAPHAEL_WISDOM.get() || sk == UltimateSkills.RAPHAEL_KNOWLEDGE.get())
                    && slot.getMode() == 5) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAlterationOnLucifer(ManasSkillInstance lucifer) {
        // Same slot test as hasAlterationOnNodens, applied to the Lucifer instance.
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(lucifer)) {
            ManasSkill sk = slot.getSkill();
            if ((sk == UltimateSkills.RAPHAEL_WISDOM.get() || sk == UltimateSkills.RAPHAEL_KNOWLEDGE.get())
                    && slot.getMode() == 5) {
                return true;
            }
        }
        return false;
    }

    public static boolean alternatePathReady(LivingEntity entity) {
        // Needs both Azathoth in its soul gluttony mode and Shub-Niggurath in mode 0. Nodens'
        // copied modes count only when a Nodens instance exists; otherwise null is passed and only
        // owned skills or Lucifer's sub slots count.
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get())
                .map(nodens -> hasRequiredSubmode(entity, nodens, UltimateSkills.AZATHOTH.get(), AzathothHelper.modeSoulGluttony())
                        && hasRequiredSubmode(entity, nodens, UltimateSkills.SHUB_NIGGURATH.get(), 0))
                .orElseGet(() -> hasRequiredSubmode(entity, null, UltimateSkills.AZATHOTH.get(), AzathothHelper.modeSoulGluttony())
                        && hasRequiredSubmode(entity, null, UltimateSkills.SHUB_NIGGURATH.get(), 0));
    }

    public static boolean hasRequiredSubmode(
            LivingEntity entity, @Nullable ManasSkillInstance nodens, ManasSkill skill, int mode) {
        // Three sources in order: owning the skill outright in any mode, a copied mode on Nodens,
        // then a Lucifer sub slot with the exact skill and mode.
        if (SkillUtils.hasSkill(entity, skill)) {
            return true;
        }
        if (nodens != null && hasNodensSubmode(nodens, skill, mode)) {
            return true;
        }
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.LUCIFER.get())
                .map(inst -> hasLuciferSubmodeInstance(inst, skill, mode))
                .orElse(false);
    }

    private static boolean hasLuciferSubmodeInstance(ManasSkillInstance lucifer, ManasSkill skill, int mode) {
        return ISubAbilityModeHolder.getSubSlots(lucifer).stream()
                .anyMatch(s -> s.getSkill() == skill && s.getMode() == mode);
    }

    /**
     * Same slot test as hasLuciferSubmodeInstance, but it looks up the Lucifer instance from the
     * entity.
     */
    private static boolean hasLuciferSubmode(LivingEntity entity, ManasSkill skill, int mode) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.LUCIFER.get())
                .map(inst -> ISubAbilityModeHolder.getSubSlots(inst).stream()
                        .anyMatch(s -> s.getSkill() == skill && s.getMode() == mode))
                .orElse(false);
    }

    /**
     * Acquisition magicule cost: alternate path cost, or the base cost plus the acquiring cost of every
     * ultimate sub-mode on Lucifer and Nodens.
     */
    public static double mpAcquirementCost(LivingEntity entity) {
        // When the alternate path is ready, its fixed configured cost replaces the sum entirely.
        if (alternatePathReady(entity)) {
            return cfg().alternateMpAcquirement;
        }
        // A one-element array so the lambdas below can add to it. Example: base 1000000, one
        // Ultimate sub slot on Lucifer costing 200000 and one on Nodens costing 300000 give
        // 1500000. Slots are added per slot, so the same Ultimate on both skills is counted twice.
        double[] sum = {cfg().baseMpAcquirement};
        SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.LUCIFER.get()).ifPresent(inst -> {
            for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(inst)) {
                ManasSkill sk = slot.getSkill();
                if (sk instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE) {
                    sum[0] += s.getDefaultAcquiringMagiculeCost();
                }
            }
        });
        SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get()).ifPresent(inst -> {
            for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(inst)) {
                ManasSkill sk = slot.getSkill();
                if (sk instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE) {
                    sum[0] += s.getDefaultAcquiringMagiculeCost();
                }
            }
        });
        return sum[0];
    }

    public static boolean standardEvolutionReady(LivingEntity entity) {
        // Requires Lucifer or Nodens, then the optional Raphael alteration check, then EP, the
        // number of mastered skills, Lucifer's Ultimate sub slots, and mastered Spatial Motion and
        // Multilayer Barrier.
        if (!SkillUtils.hasSkill(entity, UltimateSkills.LUCIFER.get())
                && !SkillUtils.hasSkill(entity, UltimateSkills.NODENS.get())) {
            return false;
        }
        
        if (cfg().requireLuciferAlteration && !hasLuciferAlterationAnalyzed(entity)) {
            return false;
        }
        // Only Lucifer's slots are counted, so with Nodens but no Lucifer this is 0, which passes
        // only when the configured requirement is 0 or less.
        int ultSubs = countLuciferUltimateSubmodes(entity);
        return EnergyHelper.getMaxEP(entity) >= cfg().minEpStandard
                && masteredSkillCount(entity) >= cfg().masteredSkillsRequired
                && ultSubs >= cfg().analyzedUltimateSubmodesRequired
                && SkillUtils.isSkillMastered(entity,
                        io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_MOTION.get())
                && SkillUtils.isSkillMastered(entity,
                        io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get());
    }

    public static int countLuciferUltimateSubmodes(LivingEntity entity) {
        // Returns 0 when there is no Lucifer instance; counts per slot like
        // countNodensUltimateSubmodes.
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.LUCIFER.get())
                .map(inst -> {
                    int n = 0;
                    for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(inst)) {
                        ManasSkill sk = slot.getSkill();
                        if (sk instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE) {
                            n++;
                        }
                    }
                    return n;
                })
                .orElse(0);
    }

    public static boolean alternateEvolutionReady(LivingEntity entity) {
        // The alternate path only adds its own EP threshold to alternatePathReady.
        return alternatePathReady(entity)
                && EnergyHelper.getMaxEP(entity) >= cfg().minEpAlternate;
    }

    private static int masteredSkillCount(LivingEntity entity) {
        int n = 0;
        // Counts every learned instance reporting itself mastered, including Lucifer or Nodens if
        // mastered.
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (inst.isMastered(entity)) {
                n++;
            }
        }
        return n;
    }

    public static boolean isModeInActivePreset(LivingEntity entity, ManasSkillInstance instance, int mode) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        // False when the entity has no ability storage or the instance's mastery is negative;
        // otherwise it is whether this skill and mode sit in the active preset.
        return ability != null
                && instance.getMastery() >= 0
                && ability.isAbilityInActivePreset(instance.getSkill(), mode);
    }

    public static boolean isArroganzSolutionActive(
            LivingEntity entity, ManasSkillInstance instance) {
        // Requires the instance to be mastered and Nodens to be in a preset.
        return instance.isMastered(entity) && LuciferNodensCopyHelper.isNodensInPreset(entity);
    }

    public static boolean hasSkillInStorageOrArroganz(ManasSkillInstance nodens, ResourceLocation skillId) {
        // Checks storage first, then whether any sub slot holds a skill whose registry id equals
        // skillId.
        if (hasStoredSkill(nodens, skillId)) {
            return true;
        }
        return ISubAbilityModeHolder.getSubSlots(nodens).stream().anyMatch(s -> {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(s.getSkill());
            return skillId.equals(id);
        });
    }

    /**
     * Material Creation plus Azathoth itself, or a known or preset Azathoth Imaginary Blade mode.
     */
    public static boolean canUseAbyssWeaponAlteration(LivingEntity entity, ManasSkillInstance nodens) {
        // Material Creation is required in all cases; owning Azathoth then succeeds at once.
        if (!SkillUtils.hasSkill(entity, IntrinsicSkills.MATERIAL_CREATION.get())) {
            return false;
        }
        if (SkillUtils.hasSkill(entity, UltimateSkills.AZATHOTH.get())) {
            return true;
        }
        // When an Azathoth instance is found, its Imaginary Blade mode counts if it is known for
        // Arroganz or sits in a preset. Otherwise the blade mode is resolved from the holder, and
        // only knowledge counts.
        ManasSkillInstance holder = LuciferNodensCopyHelper.getCanonicalCopyHolder(entity).orElse(nodens);
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.AZATHOTH.get())
                .map(azInst -> {
                    int bladeMode = AzathothHelper.modeImaginaryBlade(azInst, null);
                    return ArroganzModeProgressHelper.isModeKnownForArroganz(
                            entity, holder, UltimateSkills.AZATHOTH.get(), bladeMode)
                            || AzathothHelper.isImaginaryBladeInPreset(azInst, entity);
                })
                .orElseGet(() -> {
                    int bladeMode = AzathothHelper.modeImaginaryBlade(holder, null);
                    return ArroganzModeProgressHelper.isModeKnownForArroganz(
                            entity, holder, UltimateSkills.AZATHOTH.get(), bladeMode);
                });
    }

    /**
     * The World → Nodens’ World, Hihiirokane Scythe → Nodens’ Scythe; already upgraded weapons stay unchanged.
     */
    public static boolean tryAbyssWeaponAlteration(Player player, ManasSkillInstance nodens) {
        if (!canUseAbyssWeaponAlteration(player, nodens)) {
            return false;
        }
        // Hands are tried in InteractionHand order; the first stack that can be upgraded is
        // replaced and the method stops, so at most one weapon changes per call.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.isEmpty()) {
                continue;
            }
            ItemStack upgraded = upgradeAbyssWeaponStack(held);
            if (upgraded != null) {
                player.setItemInHand(hand, upgraded);
                nodens.markDirty();
                return true;
            }
        }
        return false;
    }

    /** @return upgraded stack, or null if nothing to change */
    @Nullable
    private static ItemStack upgradeAbyssWeaponStack(ItemStack held) {
        // The World becomes Nodens' World. Stacks that are already Nodens weapons return null, so
        // they are never upgraded again.
        if (held.is(NightmareTools.THE_WORLD_SWORD.get())) {
            return createUpgradedAbyssWeaponStack(
                    held, new ItemStack(NightmareTools.NODENS_WORLD.get()));
        }
        if (held.is(NightmareTools.NODENS_WORLD.get())) {
            return null;
        }
        if (held.is(NightmareTools.NODENS_SCYTHE.get())) {
            return null;
        }
        
        // The item registry returns air for an unknown id rather than null, which is why air is
        // also rejected before matching.
        Item scythe = BuiltInRegistries.ITEM.get(HIHIIROKANE_SCYTHE);
        
        if (scythe != null && !scythe.equals(Items.AIR) && held.is(scythe)) {
            return createUpgradedAbyssWeaponStack(
                    held, new ItemStack(NightmareTools.NODENS_SCYTHE.get()));
        }
        // Same upgrade when matched through the Tensura item holder instead of the registry
        // lookup.
        if (held.is(TensuraToolItems.HIHIIROKANE_SCYTHE.get())) {
            return createUpgradedAbyssWeaponStack(
                    held, new ItemStack(NightmareTools.NODENS_SCYTHE.get()));
        }
        return null;
    }

    /** Copies the source's components, clears inherited EP data and re-initiates gear existence. */
    private static ItemStack createUpgradedAbyssWeaponStack(ItemStack source, ItemStack upgraded) {
        // The upgrade is a single item. It takes the source's component changes, such as name or
        // enchantments, then loses the EP data and has its gear existence initialised again, with
        // null passed as the first argument.
        upgraded.setCount(1);
        upgraded.applyComponents(source.getComponentsPatch());
        clearInheritedEvolutionData(upgraded);
        GearHandler.initiateGearExistence(null, upgraded);
        return upgraded;
    }

    private static void clearInheritedEvolutionData(ItemStack stack) {
        // The EP, EP durability, max EP and EP gain components are removed, so the upgraded weapon
        // does not carry the source's values.
        stack.remove(TensuraDataComponents.EP.get());
        stack.remove(TensuraDataComponents.EP_DURABILITY.get());
        stack.remove(TensuraDataComponents.MAX_EP.get());
        stack.remove(TensuraDataComponents.EP_GAIN.get());
    }

    public static boolean tryArroganzAlteration(ServerPlayer player, ManasSkillInstance nodens) {
        // Commits the first entry, which is the eligible skill whose path sorts first; an empty
        // menu sends a message and returns false.
        List<ResourceLocation> ready = listAlterationMenu(player, nodens);
        if (ready.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.nodens.alteration.none").withStyle(ChatFormatting.RED));
            return false;
        }
        return commitAlterationFromStorage(player, nodens, ready.get(0));
    }

    public static void clampAbilityPresetModes(LivingEntity entity, ManasSkillInstance nodens) {
        // Applies only to Nodens, and is skipped when the entity has no ability storage or the
        // skill reports no modes.
        if (nodens.getSkill() != UltimateSkills.NODENS.get()) {
            return;
        }
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        if (ability == null) {
            return;
        }
        int maxMode = nodens.getSkill().getModes(nodens) - 1;
        if (maxMode < 0) {
            return;
        }
        boolean changed = false;
        // Scans presets 0 to 8 and slots 0 to 2. Example: with 3 modes maxMode is 2, so a Nodens
        // slot on mode 4 or -1 is reset to mode 0.
        for (int preset = 0; preset < 9; preset++) {
            for (int slot = 0; slot < 3; slot++) {
                AbilitySlot ab = ability.getAbilitySlot(preset, slot);
                if (ab.getSkill() != UltimateSkills.NODENS.get()) {
                    continue;
                }
                int mode = ab.getMode();
                if (mode < 0 || mode > maxMode) {
                    ability.setAbilitySlot(
                            preset, slot, UltimateSkills.NODENS.get(), 0);
                    changed = true;
                }
            }
        }
        // Marked dirty only when at least one slot changed.
        if (changed) {
            ability.markDirty();
        }
    }

    public static int clampMode(ManasSkillInstance nodens, int mode) {
        // The bound comes from modeCount, not from the instance. Out-of-range values map to 0, not
        // to the nearest edge: 3 gives 0, -1 gives 0 and 2 stays 2.
        int max = modeCount() - 1;
        if (max < 0) {
            return 0;
        }
        return mode < 0 || mode > max ? 0 : mode;
    }

    /** Removes Abyss weapons when neither Nodens nor Azathoth is owned. */
    public static void stripUnauthorizedWeapons(Player player) {
        // Owning either Nodens or Azathoth allows the weapons.
        if (SkillUtils.hasSkill(player, UltimateSkills.NODENS.get())
                || SkillUtils.hasSkill(player, UltimateSkills.AZATHOTH.get())) {
            return;
        }
        // Only the two hands are checked; either Nodens weapon held there is replaced with an
        // empty stack.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (!stack.isEmpty()
                    && (stack.is(NightmareTools.NODENS_SCYTHE.get())
                    || stack.is(NightmareTools.NODENS_WORLD.get()))) {
                player.setItemInHand(hand, ItemStack.EMPTY);
            }
        }
    }
}
