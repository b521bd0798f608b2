/*
 * Finds a player's usable Amatsumara instance. When Amatsumara is learned, it folds Researcher and
 * Godly Craftsman data into it: first enchantments, then spatial-storage items from each source in
 * turn, then a load of the refining storage. Items that do not fit stay in the source skill's
 * storage, and both containers are saved. The two open methods first call addSelectedEnchantments
 * with an empty enchantment set for Amatsumara, then open its menu.
 */
package com.github.ixrotro.trnightmare.feature.amatsumara;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AmatsumaraSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.IResearcherEnchanter;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Merges Researcher / Godly Craftsman storage and enchantments into Amatsumara on learning and opens its linked menus. */
public final class AmatsumaraStorageLinkHelper {
    private AmatsumaraStorageLinkHelper() {
    }

    /**
     * Counts a learned Amatsumara only when its mastery is not negative, so the instance is empty
     * for skills that are learned but locked this way.
     */
    public static Optional<ManasSkillInstance> getAmatsumara(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.AMATSUMARA.get())
                .filter(si -> si.getMastery() >= 0.0D);
    }

    public static boolean hasAmatsumara(LivingEntity entity) {
        return getAmatsumara(entity).isPresent();
    }

    /**
     * The instance must belong to AmatsumaraSkill, or the cast throws. Researcher storage is
     * merged before Godly Craftsman storage, so Researcher items claim free Amatsumara slots
     * first. The refining load's return value is discarded.
     */
    public static void migrateOnLearn(ServerPlayer player, ManasSkillInstance amatsumara) {
        AmatsumaraSkill amatsumaraSkill = (AmatsumaraSkill) amatsumara.getSkill();
        mergeStoredEnchantments(player, amatsumara);
        ManasSkillInstance researcher = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.RESEARCHER.get()).orElse(null);
        mergeSpatialStorage(player, amatsumara, amatsumaraSkill, researcher);
        ManasSkillInstance godly = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.GODLY_CRAFTSMAN.get()).orElse(null);
        mergeSpatialStorage(player, amatsumara, amatsumaraSkill, godly);
        AmatsumaraRefiningStorageHelper.load(amatsumara, player.registryAccess());
        amatsumara.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    public static void openLinkedStorage(ServerPlayer player, ManasSkillInstance amatsumara) {
        IResearcherEnchanter.addSelectedEnchantments(player, ItemEnchantments.EMPTY, amatsumara.getSkill(), true);
        AmatsumaraMenus.openStorage(player, amatsumara, 0);
    }

    public static void openLinkedEnchanting(ServerPlayer player, ManasSkillInstance amatsumara) {
        IResearcherEnchanter.addSelectedEnchantments(player, ItemEnchantments.EMPTY, amatsumara.getSkill(), true);
        AmatsumaraMenus.openEnchanting(player, amatsumara);
    }

    /**
     * Copies all enchantments from both skills, then removes their enchantment tags. Researcher
     * loses StoredEnchantments as well as the selected and new lists; Godly Craftsman keeps its
     * StoredEnchantments tag. A skill with a null tag is left untouched.
     */
    private static void mergeStoredEnchantments(ServerPlayer player, ManasSkillInstance amatsumara) {
        ManasSkill amatsumaraSkill = amatsumara.getSkill();
        mergeEnchantmentsFrom(player, amatsumaraSkill, UniqueSkills.RESEARCHER.get());
        mergeEnchantmentsFrom(player, amatsumaraSkill, UniqueSkills.GODLY_CRAFTSMAN.get());
        SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.RESEARCHER.get()).ifPresent(r -> {
            if (r.getTag() != null) {
                r.getTag().remove("StoredEnchantments");
                r.getTag().remove("SelectedEnchantments");
                r.getTag().remove("NewEnchantments");
                r.markDirty();
            }
        });
        SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.GODLY_CRAFTSMAN.get()).ifPresent(g -> {
            if (g.getTag() != null) {
                g.getTag().remove("SelectedEnchantments");
                g.getTag().remove("NewEnchantments");
                g.markDirty();
            }
        });
    }

    private static void mergeEnchantmentsFrom(ServerPlayer player, ManasSkill target, ManasSkill source) {
        ItemEnchantments stored = IResearcherEnchanter.getAllEnchantments(player, source);
        if (!stored.isEmpty()) {
            IResearcherEnchanter.addEnchantments(player, stored, target);
        }
    }

    /**
     * Does nothing when the source is absent, does not implement ISpatialStorage, or has an empty
     * container. Each stack is copied and offered to Amatsumara; whatever remains in the copy goes
     * back into the source slot.
     */
    private static void mergeSpatialStorage(ServerPlayer player, ManasSkillInstance amatsumara, AmatsumaraSkill amatsumaraSkill, ManasSkillInstance source) {
        if (source == null || !(source.getSkill() instanceof ISpatialStorage sourceStorage)) {
            return;
        }
        SpatialStorageContainer sourceContainer = sourceStorage.getSpatialStorage(source, player.registryAccess());
        if (sourceContainer.isEmpty()) {
            return;
        }
        SpatialStorageContainer targetContainer = amatsumaraSkill.getSpatialStorage(amatsumara, player.registryAccess());
        for (int i = 0; i < sourceContainer.getContainerSize(); i++) {
            ItemStack stack = sourceContainer.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            ItemStack copy = stack.copy();
            if (targetContainer.canAddItem(copy)) {
                targetContainer.addItem(copy);
            } else {
                for (int j = 0; j < targetContainer.getContainerSize() && !copy.isEmpty(); j++) {
                    ItemStack target = targetContainer.getItem(j);
                    if (target.isEmpty()) {
                        targetContainer.setItem(j, copy.copy());
                        copy.setCount(0);
                        break;
                    }
                    if (ItemStack.isSameItemSameComponents(target, copy)) {
                        int max = Math.min(targetContainer.getMaxStackSize(), target.getMaxStackSize());
                        int transfer = Math.min(max - target.getCount(), copy.getCount());
                        if (transfer > 0) {
                            target.grow(transfer);
                            copy.shrink(transfer);
                            targetContainer.setItem(j, target);
                        }
                    }
                }
            }
            if (copy.isEmpty()) {
                sourceContainer.setItem(i, ItemStack.EMPTY);
            } else {
                sourceContainer.setItem(i, copy);
            }
        }
        // A fully emptied source has its SpatialStorage tag removed instead of saving an empty
        // container.
        if (sourceContainer.isEmpty()) {
            source.getOrCreateTag().remove("SpatialStorage");
        } else {
            sourceStorage.saveContainer(source, player, sourceContainer);
        }
        source.markDirty();
        amatsumaraSkill.saveContainer(amatsumara, player, targetContainer);
    }
}
