/*
 * Handles breeding of workforce mobs in two server-side steps. When a baby spawns and at least one
 * parent has an owner or any job XP, onBabySpawn may cancel the birth through the owner's nation
 * housing. Otherwise it computes inherited job XP, rolls inherited skills and stores the
 * generation, the parent names and who to notify in a pending compound on the baby. When the baby
 * later joins a server level, onJoin schedules apply. apply writes the XP, teaches the skills,
 * stores the lineage record and messages the owner, and generation and parents read that stored
 * record.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.nation.NationHousing;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;

/**
 * Bloodline inheritance for leader-owned workforce: when workers breed, the child inherits
 * half of the better parent's per-job XP (kept below expert rank) and a chance per
 * heritable skill of either parent.
 * <p>
 * Inherited fields are stashed on the baby at {@link BabyEntitySpawnEvent} and applied
 * once the baby has joined the server level.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LeaderLineage {
    /**
     * Holds the inheritance data between the spawn event and the deferred apply, which removes it.
     */
    private static final String TAG_PENDING = "trnightmare_lineage_pending";
    private static final String TAG_LINEAGE = "trnightmare_lineage";

    /** Fraction of the better parent's job XP the child inherits. */
    private static final double XP_INHERITANCE = 0.5;
    /**
     * The base chance for a skill that a parent has learned but not mastered; mastered skills use
     * the higher chance below.
     */
    private static final float SKILL_CHANCE = 0.20F;
    private static final float MASTERED_SKILL_CHANCE = 0.50F;
    /**
     * Added on top of the higher parent chance when both parents carry the skill. For example,
     * mastered 0.5 and unmastered 0.2 become 0.75.
     */
    private static final float SHARED_SKILL_BONUS = 0.25F;
    /**
     * Caps the number of skills that succeed, not the number of rolls.
     */
    private static final int MAX_INHERITED_SKILLS = 6;

    /** Skill types that make sense as an inherited bloodline trait. */
    private static final Set<Skill.SkillType> HERITABLE_TYPES = Set.of(
            Skill.SkillType.COMMON, Skill.SkillType.EXTRA,
            Skill.SkillType.INTRINSIC, Skill.SkillType.RESISTANCE);

    /** Skills that mark personal identity, not heredity. */
    private static final Set<String> NEVER_INHERITED = Set.of(
            "trnightmare:leader", "trnightmare:president", "trnightmare:officer");

    private LeaderLineage() {
    }

    /** Generation of a member of the owner's line (0 = recruited outsider). */
    public static int generation(LivingEntity entity) {
        // A missing tag reads as 0, so recruits and mobs born outside this system count as
        // generation 0.
        return entity.getPersistentData().getCompound(TAG_LINEAGE).getInt("generation");
    }

    /** Display names of the entity's parents, empty when unknown. */
    public static String parents(LivingEntity entity) {
        return entity.getPersistentData().getCompound(TAG_LINEAGE).getString("parents");
    }

    @SubscribeEvent
    public static void onBabySpawn(BabyEntitySpawnEvent event) {
        Mob parentA = event.getParentA();
        Mob parentB = event.getParentB();
        LivingEntity baby = event.getChild();
        if (baby == null || parentA == null || parentB == null || baby.level().isClientSide()) {
            return;
        }
        // Only one parent needs to belong to the workforce for the child to inherit.
        if (!isWorkforce(parentA) && !isWorkforce(parentB)) {
            return;
        }
        // Births are gated by the owner's nation housing.
        LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(parentA);
        // Falls back to the second parent's owner when the first parent resolves to none.
        if (owner == null) {
            owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(parentB);
        }
        // Housing is checked only for player owners. With a non-player owner or no owner, the
        // check is skipped and the birth goes ahead.
        if (owner instanceof ServerPlayer player
                && !NationHousing.allowBirth(player, parentA)) {
            event.setCanceled(true);
            return;
        }
        RandomSource random = baby.getRandom();
        CompoundTag pending = new CompoundTag();

        int[] xp = new int[LeaderJob.values().length];
        for (LeaderJob job : LeaderJob.values()) {
            int a = LeaderJobExperience.getXp(parentA, job);
            int b = LeaderJobExperience.getXp(parentB, job);
            // Takes half of the higher parent's XP and caps it one point below expert. For
            // example, parents with 3000 and 1200 give 1500 (skilled), while 5000 would give 2500,
            // capped to 1999.
            xp[job.ordinal()] = Math.min(LeaderJobExperience.EXPERT_XP - 1,
                    (int) (Math.max(a, b) * XP_INHERITANCE));
        }
        // Stored by job ordinal, and apply reads it back by the same ordinals.
        pending.putIntArray("xp", xp);

        Map<String, Float> chances = new HashMap<>();
        addSkillChances(parentA, chances);
        Map<String, Float> fromB = new HashMap<>();
        addSkillChances(parentB, fromB);
        // Merging parent B's map into A's adds the shared bonus only to skills both parents have.
        // A skill from one parent keeps its own chance.
        fromB.forEach((id, chance) -> chances.merge(id, chance,
                (x, y) -> Math.max(x, y) + SHARED_SKILL_BONUS));

        ListTag skills = new ListTag();
        List<Map.Entry<String, Float>> ordered = new ArrayList<>(chances.entrySet());
        // The highest chances are rolled first, so once six skills succeed, the lower-chance ones
        // get no roll at all.
        ordered.sort(Map.Entry.<String, Float>comparingByValue().reversed());
        for (Map.Entry<String, Float> entry : ordered) {
            if (skills.size() >= MAX_INHERITED_SKILLS) {
                break;
            }
            if (random.nextFloat() < entry.getValue()) {
                skills.add(StringTag.valueOf(entry.getKey()));
            }
        }
        pending.put("skills", skills);

        // One more than the older parent's generation, so a child of two recruits is generation 1.
        int generation = Math.max(generation(parentA), generation(parentB)) + 1;
        pending.putInt("generation", generation);
        pending.putString("parents", parentA.getDisplayName().getString()
                + " & " + parentB.getDisplayName().getString());
        // Only a player owner is recorded for the birth message.
        if (owner instanceof ServerPlayer ownerPlayer) {
            pending.putUUID("notify", ownerPlayer.getUUID());
        }
        baby.getPersistentData().put(TAG_PENDING, pending);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity baby)
                || !baby.getPersistentData().contains(TAG_PENDING)) {
            return;
        }
        // Applied as a deferred server task rather than inside the join event.
        level.getServer().execute(() -> {
            if (baby.isAlive() && baby.getPersistentData().contains(TAG_PENDING)) {
                apply(level, baby);
            }
        });
    }

    private static void apply(ServerLevel level, LivingEntity baby) {
        CompoundTag pending = baby.getPersistentData().getCompound(TAG_PENDING);
        // Removed before anything is applied, so a second scheduled task finds no pending tag and
        // does nothing.
        baby.getPersistentData().remove(TAG_PENDING);
        List<net.minecraft.network.chat.Component> inherited = new ArrayList<>();

        int[] xp = pending.getIntArray("xp");
        for (LeaderJob job : LeaderJob.values()) {
            // An array shorter than the current job list is accepted, and missing entries count as
            // 0.
            int value = job.ordinal() < xp.length ? xp[job.ordinal()] : 0;
            if (value <= 0) {
                continue;
            }
            LeaderJobExperience.setXp(baby, job, value);
            int rank = LeaderJobExperience.rankForXp(value);
            // Novice-level XP is still stored but is not listed in the birth message.
            if (rank > 0) {
                inherited.add(net.minecraft.network.chat.Component.empty()
                        .append(LeaderJobExperience.rankName(rank)).append(" ")
                        .append(LeaderJobExperience.workerName(job)));
            }
        }

        // Type 8 is the NBT string tag type, so only string entries are read.
        ListTag skills = pending.getList("skills", 8);
        for (int i = 0; i < skills.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(skills.getString(i));
            ManasSkill skill = id == null ? null
                    : SkillAPI.getSkillRegistry().get(id);
            // Skips ids that fail to parse or are not in the skill registry, and skills the baby
            // already has.
            if (skill == null || SkillAPI.getSkillsFrom(baby).getSkill(skill).isPresent()) {
                continue;
            }
            if (SkillHelper.learnSkill(baby, skill)) {
                net.minecraft.network.chat.Component name = skill.getName();
                // Lists only skills that learnSkill reports as learned, using the id's path when
                // the skill has no name.
                inherited.add(name != null ? name : net.minecraft.network.chat.Component.literal(id.getPath()));
            }
        }

        CompoundTag lineage = new CompoundTag();
        lineage.putInt("generation", pending.getInt("generation"));
        lineage.putString("parents", pending.getString("parents"));
        baby.getPersistentData().put(TAG_LINEAGE, lineage);

        if (pending.hasUUID("notify")) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(pending.getUUID("notify"));
            if (player != null) {
                // Uses the plain message key when nothing was inherited, which leaves the joined
                // list empty.
                player.sendSystemMessage(Component.translatable(
                        inherited.isEmpty() ? "trnightmare.lineage.born_plain" : "trnightmare.lineage.born",
                        baby.getDisplayName(), pending.getString("parents"),
                        pending.getInt("generation"), join(inherited))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    /** id -> inheritance chance for the parent's acquired, heritable skills. */
    private static void addSkillChances(LivingEntity parent, Map<String, Float> out) {
        // Skips temporary skills, skills that are not Tensura Skill types, types outside
        // HERITABLE_TYPES and the ids in NEVER_INHERITED.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(parent).getLearnedSkills()) {
            if (instance.isTemporarySkill() || !(instance.getSkill() instanceof Skill skill)
                    || !HERITABLE_TYPES.contains(skill.getType())) {
                continue;
            }
            String id = instance.getSkillId().toString();
            if (NEVER_INHERITED.contains(id)) {
                continue;
            }
            // Keeps the higher chance if the same id comes up more than once.
            out.merge(id, instance.isMastered(parent) ? MASTERED_SKILL_CHANCE : SKILL_CHANCE, Math::max);
        }
    }

    private static boolean isWorkforce(Mob parent) {
        // An owned mob counts even with no XP, and an unowned mob counts if it has positive XP in
        // any job.
        if (OwnershipCompatHelper.hasAnyOwner(parent)) {
            return true;
        }
        for (LeaderJob job : LeaderJob.values()) {
            if (LeaderJobExperience.getXp(parent, job) > 0) {
                return true;
            }
        }
        return false;
    }

    private static net.minecraft.network.chat.Component join(List<net.minecraft.network.chat.Component> parts) {
        MutableComponent out = net.minecraft.network.chat.Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(parts.get(i));
        }
        return out;
    }
}
