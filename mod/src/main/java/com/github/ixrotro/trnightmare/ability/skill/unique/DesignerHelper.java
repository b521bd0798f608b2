/*
 * Static helpers for the Designer unique skill, built around two kinds of stored state. The first
 * is an integer in the player's persistent data counting calls in which the player stood still on
 * a bed. The second is two string lists of skill ids, copied and recycled, in the designer skill
 * instance's tag. Repeated calls to tickBedStillProgress raise the counter until
 * canObtainSlothFromDesigner passes; a mastered-skill count gates the reverse Designer grant.
 * copyFromTarget fills the copied list, which listCopied reads and createFromDesign requires
 * before it charges magicules and teaches a skill. listOwnedForRecycle offers permanent owned
 * skills whose ids are not yet in the recycled list.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RazielHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Designer skill helpers.
 *
 * Responsibilities:
 *  - Track bed standing-still progress and handle the Sloth / Designer grants.
 *  - Helpers for copy / create / recycle.
 */
public final class DesignerHelper {

    // Mode indices passed to the skill menu.
    public static final int MODE_COPY = 0;
    public static final int MODE_SKILL_DESIGNER = 1;
    public static final int MODE_RECYCLE = 2;
    public static final int MODE_SKILL_DESIGNER_PERM = 3;
    public static final int MODE_SKILL_EVOLUTION = 4;

    // Designer menu mode indices.
    public static final int DMODE_SKILL_EVOLUTION = 0;
    public static final int DMODE_RECYCLE = 1;
    public static final int DMODE_FURNACE = 2;
    public static final int DMODE_APOCRYPHA = 3;
    public static final int DMODE_DIVINE_DARKNESS = 4;

    /**
     * NBT key of the string list of copied skill ids on the designer instance; addCopied appends
     * without duplicates, and createFromDesign only accepts ids found here.
     */
    public static final String TAG_COPIED = "designer_copied";
    /**
     * NBT key of the recycled-id list; recycleSkill hands it to SkillMenuHelper.recycle and
     * listOwnedForRecycle hides every id stored under it.
     */
    public static final String TAG_RECYCLED = "designer_recycled";
    /**
     * Persistent-data key of the bed counter; a player who has never been counted reads as 0
     * through getInt.
     */
    public static final String TAG_BED_STILL_TICKS = "designer_bed_still_ticks";
    public static final String TAG_APOCRYPHA_ACTIVE = "designer_apocrypha_active";

    public static final ResourceLocation BY_DESIGN_LEARNING =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "designer_by_design_learning");
    public static final ResourceLocation APOCRYPHA_ATK_MOD =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "designer_apocrypha_atk");
    public static final ResourceLocation APOCRYPHA_ARMOR_MOD =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "designer_apocrypha_armor");

    /**
     * Holds only static members, so it is never instantiated.
     */
    private DesignerHelper() {
    }

    /**
     * Every threshold in this class (bed minutes, mastered count, copy range) is read through this
     * accessor.
     */
    public static NightmareUniqueSkillConfig.Designer cfg() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Designer;
    }

    // ------------------------------------------------------------------
    // Mastered-skill count
    // ------------------------------------------------------------------

    public static int masteredSkillCount(LivingEntity entity) {
        // Counts learned skills for which isMastered is true; canObtainDesignerFromSloth compares
        // this against the configured requirement.
        int mastered = 0;
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (inst.isMastered(entity)) {
                mastered++;
            }
        }
        return mastered;
    }

    // ------------------------------------------------------------------
    // Sloth <-> Designer helpers
    // ------------------------------------------------------------------

    public static int bedStillRequiredTicks() {
        // Converts minutes to ticks at 60 seconds and 20 ticks per second, e.g. 5 minutes gives 5
        // * 60 * 20 = 6000; a negative setting clamps to 0, which makes the bed condition pass at
        // once.
        return Math.max(0, cfg().slothBedMinutesRequired) * 60 * 20;
    }

    public static int bedStillTicks(LivingEntity entity) {
        return entity.getPersistentData().getInt(TAG_BED_STILL_TICKS);
    }

    public static boolean isStandingStillOnBed(ServerPlayer player) {
        // Only horizontal speed counts: squared x plus z above 1.0E-4 means faster than 0.01
        // blocks per tick, so vertical motion alone does not break stillness.
        Vec3 movement = player.getDeltaMovement();
        if (movement.x * movement.x + movement.z * movement.z > 1.0E-4) {
            return false;
        }
        // The box is extended 0.1 below the feet so the bed block the player lies or stands on is
        // inside the scanned range; every block position between min and max inclusive is checked,
        // and the first one tagged as a bed returns true.
        net.minecraft.core.BlockPos min = net.minecraft.core.BlockPos.containing(
            player.getBoundingBox().minX, player.getBoundingBox().minY - 0.1D, player.getBoundingBox().minZ);
        net.minecraft.core.BlockPos max = net.minecraft.core.BlockPos.containing(
            player.getBoundingBox().maxX, player.getBoundingBox().maxY, player.getBoundingBox().maxZ);
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(min, max)) {
            if (player.level().getBlockState(pos).is(net.minecraft.tags.BlockTags.BEDS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one per call while the player is still on a bed; the counter is never lowered on
     * leaving the bed, so progress accumulates across separate stays.
     */
    public static void tickBedStillProgress(ServerPlayer player) {
        int required = bedStillRequiredTicks();
        // With no requirement configured the counter is held at 0, since the check in
        // canObtainSlothFromDesigner passes regardless.
        if (required <= 0) {
            player.getPersistentData().putInt(TAG_BED_STILL_TICKS, 0);
            return;
        }
        int current = bedStillTicks(player);
        // The MAX_VALUE guard stops the increment from wrapping to a negative count.
        if (isStandingStillOnBed(player) && current < Integer.MAX_VALUE) {
            player.getPersistentData().putInt(TAG_BED_STILL_TICKS, current + 1);
        }
    }

    public static void tryGrantDesignerFromSloth(ServerPlayer player) {
        // Returning when Designer is already held keeps repeated calls from relearning it or
        // repeating the message.
        if (SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.DESIGNER.get()).isPresent()) {
            return;
        }
        if (!canObtainDesignerFromSloth(player)) {
            return;
        }
        TensuraSkillInstance instance = new TensuraSkillInstance(UniqueSkills.DESIGNER.get());
        // Mastery 0 and remove time -1, the same marker createFromDesign uses for permanent
        // creations and listOwnedForRecycle requires.
        instance.setMastery(0);
        instance.setRemoveTime(-1);
        SkillHelper.learnSkill(player, instance);
        player.displayClientMessage(Component.translatable("trnightmare.skill.designer.obtain_from_sloth")
            .withStyle(ChatFormatting.GREEN), false);
    }

    /**
     * Mirror of tryGrantDesignerFromSloth with the two skills swapped, gated by
     * canObtainSlothFromDesigner.
     */
    public static void tryGrantSlothFromDesigner(ServerPlayer player) {
        if (SkillAPI.getSkillsFrom(player).getSkill(io.github.manasmods.tensura.registry.skill.UniqueSkills.SLOTH.get())
                .isPresent()) {
            return;
        }
        if (!canObtainSlothFromDesigner(player)) {
            return;
        }
        TensuraSkillInstance instance = new TensuraSkillInstance(
            io.github.manasmods.tensura.registry.skill.UniqueSkills.SLOTH.get());
        instance.setMastery(0);
        instance.setRemoveTime(-1);
        SkillHelper.learnSkill(player, instance);
        player.displayClientMessage(Component.translatable("trnightmare.skill.sloth.obtain_from_designer")
            .withStyle(ChatFormatting.GREEN), false);
    }

    /**
     * Needs Designer held permanently plus a bed count at or above the requirement, e.g. at least
     * 6000 with a 5-minute setting.
     */
    public static boolean canObtainSlothFromDesigner(LivingEntity entity) {
        if (!io.github.manasmods.tensura.ability.SkillUtils.hasSkillPermanently(entity, UniqueSkills.DESIGNER.get())) {
            return false;
        }
        return bedStillTicks(entity) >= bedStillRequiredTicks();
    }

    /**
     * Needs Sloth held permanently plus at least the configured number of mastered skills.
     */
    public static boolean canObtainDesignerFromSloth(LivingEntity entity) {
        if (!io.github.manasmods.tensura.ability.SkillUtils.hasSkillPermanently(entity,
            io.github.manasmods.tensura.registry.skill.UniqueSkills.SLOTH.get())) {
            return false;
        }
        return masteredSkillCount(entity) >= cfg().slothMasteredSkillsRequired;
    }

    // ------------------------------------------------------------------
    // Copy / create / recycle helpers
    // ------------------------------------------------------------------

    public static boolean canCopy(ManasSkillInstance target) {
        // Rejects temporary skills, negative mastery, no-plundering or magic tags, anything that
        // is not a Skill, and every type outside common, extra, resistance, intrinsic and unique.
        if (target.isTemporarySkill() || target.getMastery() < 0) {
            return false;
        }
        if (target.is(TensuraSkillTags.NO_PLUNDERING) || target.is(TensuraSkillTags.MAGIC)) {
            return false;
        }
        ManasSkill s = target.getSkill();
        if (s instanceof Skill sk) {
            return sk.getType() == Skill.SkillType.COMMON
                || sk.getType() == Skill.SkillType.EXTRA
                || sk.getType() == Skill.SkillType.RESISTANCE
                || sk.getType() == Skill.SkillType.INTRINSIC
                || sk.getType() == Skill.SkillType.UNIQUE;
        }
        return false;
    }

    public static void copyFromTarget(ServerPlayer player, ManasSkillInstance designer, LivingEntity target) {
        // A Raziel-side block aborts the whole copy before any skill is read, with the
        // plunder-empty failure message.
        if (RazielHelper.blocksSkillCopyFrom(target)) {
            player.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder.empty")
                .withStyle(ChatFormatting.RED));
            return;
        }
        // All eligible skills of the target are copied in one call; analysis progress is
        // incremented and a message sent for each, even when addCopied finds the id already
        // stored.
        for (ManasSkillInstance ti : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!canCopy(ti)) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(ti.getSkill());
            if (id == null) {
                continue;
            }
            addCopied(designer, id);
            SkillMenuHelper.incrementAnalysisProgress(player, id);
            SkillMenuHelper.sendCopyProgressMessage(player, id);
        }
        // Flags the instance as changed once after the loop; the success message follows even when
        // nothing was eligible.
        designer.markDirty();
        player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.copy.success")
            .withStyle(ChatFormatting.GREEN));
    }

    private static void addCopied(ManasSkillInstance designer, ResourceLocation id) {
        // getList yields a fresh empty list when the key is absent, which is why the list is put
        // back into the tag after appending.
        net.minecraft.nbt.CompoundTag tag = designer.getOrCreateTag();
        net.minecraft.nbt.ListTag list = tag.getList(TAG_COPIED, net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            if (id.toString().equals(list.getString(i))) {
                return;
            }
        }
        list.add(net.minecraft.nbt.StringTag.valueOf(id.toString()));
        tag.put(TAG_COPIED, list);
    }

    public static List<ResourceLocation> listCopied(ManasSkillInstance designer) {
        List<ResourceLocation> out = new java.util.ArrayList<>();
        // Read-only; ids are parsed back from their stored string form.
        net.minecraft.nbt.ListTag list = designer.getOrCreateTag().getList(TAG_COPIED, net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            out.add(ResourceLocation.parse(list.getString(i)));
        }
        // Sorting by path alone ignores the namespace, so ids from different namespaces
        // interleave; the returned list is unmodifiable.
        return out.stream().sorted(java.util.Comparator.comparing(ResourceLocation::getPath)).toList();
    }

    public static List<ResourceLocation> listOwnedForRecycle(ServerPlayer player, ManasSkillInstance designer) {
        Set<String> recycled = new java.util.HashSet<>();
        // Recycled ids are compared as strings, matching how they are stored.
        net.minecraft.nbt.ListTag rl = designer.getOrCreateTag().getList(TAG_RECYCLED, net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < rl.size(); i++) {
            recycled.add(rl.getString(i));
        }
        List<ResourceLocation> out = new java.util.ArrayList<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Only permanent skills (remove time -1) with non-negative mastery, other than
            // Designer itself, are offered.
            if (inst.getRemoveTime() != -1) {
                continue;
            }
            if (inst.getMastery() < 0) {
                continue;
            }
            if (inst.getSkill() instanceof DesignerSkill) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(inst.getSkill());
            if (id == null || recycled.contains(id.toString())) {
                continue;
            }
            out.add(id);
        }
        return out.stream().sorted(java.util.Comparator.comparing(ResourceLocation::getPath)).toList();
    }

    public static boolean createFromDesign(ServerPlayer player, ManasSkillInstance designer,
                                           ResourceLocation skillId, boolean permanent) {
        List<ResourceLocation> copied = listCopied(designer);
        // A skill must have been copied before it can be created.
        if (!copied.contains(skillId)) {
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (!(skill instanceof Skill ts)) {
            return false;
        }
        // Permanent creation costs twice the default acquiring cost, e.g. 1000 becomes 2000;
        // temporary pays the default.
        double cost = permanent
            ? ts.getDefaultAcquiringMagiculeCost() * 2.0
            : ts.getDefaultAcquiringMagiculeCost();
        // The check pays the cost, none of it in creative; a refused learn below gives back what
        // it took.
        double before = TensuraStorages.getExistenceFrom(player).getMagicule();
        if (EnergyHelper.isOutOfEnergy(player, 0, cost)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.no_mp")
                .withStyle(ChatFormatting.RED));
            return false;
        }
        // Paid is measured rather than assumed, e.g. 5000 before and 3000 after gives 2000, while
        // creative mode leaves it 0 so no refund is made.
        double paid = before - TensuraStorages.getExistenceFrom(player).getMagicule();
        TensuraSkillInstance created = new TensuraSkillInstance(skill);
        created.setMastery(0);

        if (permanent) {
            created.setRemoveTime(-1);
            if (!SkillHelper.learnSkill(player, created)) {
                // NORMAL_EXCEED_MAX lets the refund restore magicules even if the pool would pass
                // its maximum.
                EnergyHelper.gainMagicule(player, paid, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
                return false;
            }
        } else {
            // Remove time -2 marks the temporary creation, and the same value is passed to
            // learnSkill.
            created.setRemoveTime(-2);
            if (!SkillHelper.learnSkill(player, created, -2)) {
                EnergyHelper.gainMagicule(player, paid, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
                return false;
            }
        }
        // The designer is flagged as changed only when a skill was actually learned.
        designer.markDirty();
        return true;
    }

    public static boolean recycleSkill(ServerPlayer player, ManasSkillInstance designer, ResourceLocation skillId) {
        // Passing TAG_RECYCLED ties recycling to the same list listOwnedForRecycle filters on.
        return SkillMenuHelper.recycle(player, designer, TAG_RECYCLED, skillId);
    }

    private static void markRecycledOnce(ManasSkillInstance designer, ResourceLocation id) {
        // Same duplicate-free append as addCopied, applied to the recycled list.
        net.minecraft.nbt.CompoundTag tag = designer.getOrCreateTag();
        net.minecraft.nbt.ListTag list = tag.getList(TAG_RECYCLED, net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            if (id.toString().equals(list.getString(i))) {
                return;
            }
        }
        list.add(net.minecraft.nbt.StringTag.valueOf(id.toString()));
        tag.put(TAG_RECYCLED, list);
    }

    // ------------------------------------------------------------------
    // Thin menu-helper delegates
    // ------------------------------------------------------------------

    public static void openMenu(ManasSkillInstance instance, ServerPlayer player, int mode,
            java.util.List<ResourceLocation> skills) {
        // Forwards unchanged; mode is one of the MODE_ or DMODE_ indices declared above.
        SkillMenuHelper.openMenu(instance, player, mode, skills);
    }

    public static LivingEntity copyTarget(LivingEntity owner) {
        // Looks for the living entity the owner is targeting, using the configured copyRange as
        // reach.
        return ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, owner, cfg().copyRange, 1.5, false, true, false);
    }
}
