package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * The forge: a bounded queue, and the single completion point.
 *
 * <p>FIFO and serial — only the head runs. A job's clock starts when it REACHES
 * the head, so queue position is never wasted time and a finished head promotes
 * the next job with its clock already moving.
 */
public final class VanityForge {

    /**
     * Job type markers; any type other than SUBMODE completes as a skill job.
     */
    public static final String SUBMODE = "sub";
    public static final String SKILL = "skill";

    private VanityForge() {
    }

    /**
     * Ticks needed to modify {@code submodes} submodes. Ability mastery gain
     * shortens it (up to a configured cap), a mastered skill shortens it
     * further, and the configured minimum is always enforced.
     */
    public static int duration(ManasSkillInstance instance, LivingEntity entity, int submodes) {
        VanityConfig.VaingloryTier cfg = VanityConfig.get().vainglory;
        // Example: 200 ticks per submode and 3 submodes give 600. Mastery gain 2 at 10 percent
        // cuts 0.2, within a 0.5 cap, giving 480. A mastered skill then subtracts its configured
        // ticks, and the minimum applies last.
        double base = (double) Math.max(1, cfg.modifySubmodeTicks) * Math.max(1, submodes);
        double speed = entity.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN);
        double cut = Math.min(Math.max(0, cfg.maxMasterySpeedReduction),
                Math.max(0, speed * cfg.masterySpeedPercent / 100.0));
        double ticks = base * (1.0 - cut);
        if (instance.isMastered(entity)) {
            ticks -= cfg.masteredReductionTicks;
        }
        return (int) Math.max(cfg.minimumModifyTicks, Math.round(ticks));
    }

    /** Builds a queued job. {@code target} is the source key, or the skill id when {@code type} is {@link #SKILL}. */
    public static CompoundTag job(String type, String target, String name, VanityComponents.Set5 set, int duration) {
        CompoundTag job = new CompoundTag();
        job.putString("type", type);
        job.putString("target", target);
        job.putString("name", name);
        job.put("c", set.save());
        job.putInt("ticks", duration);
        // A start of 0 marks a job that has not reached the head; progress and left both treat
        // values at or below 0 that way.
        job.putLong("start", 0);
        return job;
    }

    /** As above, also carrying the design the creation is born with. */
    public static CompoundTag job(String type, String target, String name, VanityComponents.Set5 set,
                                  VanityDesign design, int duration) {
        CompoundTag job = job(type, target, name, set, duration);
        VanityData.putDesign(job, design);
        return job;
    }

    public static float progress(CompoundTag job, long now) {
        long start = job.getLong("start");
        if (start <= 0) {
            return 0;
        }
        // Example: started at 1000 with 400 ticks, at time 1100 progress is 0.25. The divisor is
        // at least 1 and the result is capped at 1.
        return Math.min(1, (float) (now - start) / Math.max(1, job.getInt("ticks")));
    }

    public static long left(CompoundTag job, long now) {
        long start = job.getLong("start");
        if (start <= 0) {
            // A waiting job reports its full duration.
            return job.getInt("ticks");
        }
        return Math.max(0, (start + job.getInt("ticks")) - now);
    }

    public static void tick(AbstractVanitySkill skill, ManasSkillInstance instance, ServerPlayer player) {
        VanityData data = VanityData.of(instance);
        ListTag queue = data.queue();
        if (queue.isEmpty()) {
            return;
        }
        long now = player.level().getGameTime();
        CompoundTag head = queue.getCompound(0);
        // The first tick at the head only stamps the start and returns; completion is checked on
        // later ticks.
        if (head.getLong("start") <= 0) {
            head.putLong("start", now);
            // The clock started, so sync the new start time.
            VanityHelper.sync(instance, player);
            return;
        }
        if (now - head.getLong("start") < head.getInt("ticks")) {
            return;
        }
        // The head is removed before completion so the next job becomes the head immediately.
        queue.remove(0);
        complete(instance, player, data, head);
        // The next job's clock begins now, not when it was queued.
        if (!queue.isEmpty()) {
            // Stamped with the same tick the previous job finished on, so no tick is lost between
            // jobs.
            queue.getCompound(0).putLong("start", now);
        }
        VanityHelper.sync(instance, player);
    }

    /**
     * The single completion point. A SUBMODE job becomes a new creation; a
     * SKILL job becomes the custom skill, with one modified mode per source of
     * the target skill.
     */
    private static void complete(ManasSkillInstance instance, ServerPlayer player, VanityData data, CompoundTag job) {
        VanityComponents.Set5 set = VanityComponents.Set5.load(job.getCompound("c"));
        String name = job.getString("name");
        if (!SUBMODE.equals(job.getString("type"))) {
            String skillId = job.getString("target");
            CompoundTag custom = new CompoundTag();
            custom.putString("skill", skillId);
            custom.putString("name", name);
            ListTag modes = new ListTag();
            // A skill job always allows at least one mode.
            int max = Math.max(1, VanityConfig.get().vainglory.customSkillMaxModes);
            // Sources come sorted by key, so once max modes are made, the later sources of the
            // skill are dropped.
            for (VanityData.Source src : data.sources()) {
                if (modes.size() >= max) {
                    break;
                }
                if (!src.skillId().equals(skillId)) {
                    continue;
                }
                VanityComponents.Set5 modified = twist(src.set(), set);
                if (modified == null) {
                    continue; // the picks change nothing for this source
                }
                Component sourceName = src.name();
                // Each mode keeps the source key as its origin and is named from the job name plus
                // the source name.
                modes.add(VanityData.creation(name + " " + sourceName.getString(), modified, true, src.key()));
            }
            custom.put("modes", modes);
            // Replaces any existing custom skill; queueSkill refuses while one exists.
            data.setCustom(custom);
            VanityEgo.say(player, "forged_skill", name);
        } else {
            // The design is loaded against the set's form value.
            VanityDesign design = VanityDesign.load(job.getCompound("d"), set.formValue());
            data.creations().add(VanityData.creation(name, set, design, true, job.getString("target")));
            VanityEgo.say(player, "forged", name);
        }
        VanityEgo.admire(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    /**
     * Overlays the picked Element and Cost onto {@code source}; if that changes
     * nothing, the picked Effect is applied too.
     *
     * <p>Returns {@code null} when the result equals {@code source}.
     */
    public static VanityComponents.Set5 twist(VanityComponents.Set5 source, VanityComponents.Set5 picks) {
        // Example: a fire/mana/burn source with picks water/mana/slow becomes water/mana/burn.
        // With picks fire/mana/slow, Element and Cost match, so it becomes fire/mana/slow.
        VanityComponents.Set5 out = source
                .with(VanityComponents.Category.ELEMENT, picks.element())
                .with(VanityComponents.Category.COST, picks.cost());
        // Element and Cost already match the source, so honour the picked Effect.
        if (out.equals(source)) {
            out = out.with(VanityComponents.Category.EFFECT, picks.effect());
        }
        return out.equals(source) ? null : out;
    }

    /* ---------------------------------------------------------------------------
     * Queueing. Each entry point returns true only once a job really was queued.
     * ------------------------------------------------------------------------- */

    public static boolean queueSubmode(ServerPlayer player, ManasSkillInstance instance, VanityData data,
                                       String sourceKey, String name, VanityComponents.Set5 set,
                                       VanityDesign design) {
        VanityData.Source src = data.source(sourceKey);
        // Only a completed source can be modified.
        if (src == null || !src.complete()) {
            fail(player, "trnightmare.vanity.forge.incomplete");
            return false;
        }
        // A set identical to an existing source's set is refused.
        if (data.matchingSource(set) != null) {
            VanityActions.refuse(player, data.matchingSource(set));
            return false;
        }
        // Every component must be unlocked; power is capped at 5.
        if (!data.buildable(set, false, sourceKey, 5)) {
            fail(player, "trnightmare.vanity.error.locked");
            return false;
        }
        Component problem = design.problem(set, data, sourceKey, true);
        if (problem != null) {
            VanityActions.rejectDesign(player, problem);
            return false;
        }
        // Room is checked last, so a full queue is reported only for an otherwise valid request.
        if (!hasRoom(player, data)) {
            return false;
        }
        data.queue().add(job(SUBMODE, sourceKey, name, set, design,
                duration(instance, player, 1)));
        player.displayClientMessage(Component.translatable("trnightmare.vanity.forge.queued", name)
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    public static boolean queueSkill(ServerPlayer player, ManasSkillInstance instance, VanityData data,
                                     String skillId, String name, VanityComponents.Set5 picks) {
        // A live custom skill and a skill being forged never coexist.
        if (!data.custom().isEmpty()) {
            fail(player, "trnightmare.vanity.forge.custom_taken");
            return false;
        }
        // A skill job already queued blocks another one.
        for (Tag t : data.queue()) {
            if (SKILL.equals(((CompoundTag) t).getString("type"))) {
                fail(player, "trnightmare.vanity.forge.custom_taken");
                return false;
            }
        }
        // Every source of the skill must be complete and yield a new, buildable
        // mode — otherwise the finished result would be short of what was asked.
        int count = 0;
        for (VanityData.Source src : data.sources()) {
            if (!src.skillId().equals(skillId)) {
                continue;
            }
            if (!src.complete()) {
                fail(player, "trnightmare.vanity.forge.incomplete");
                return false;
            }
            VanityComponents.Set5 modified = twist(src.set(), picks);
            if (modified == null || data.matchingSource(modified) != null) {
                VanityActions.refuse(player, src);
                return false;
            }
            // Each twisted mode must be buildable from unlocked values, with power capped at 5.
            if (!data.buildable(modified, false, src.key(), 5)) {
                fail(player, "trnightmare.vanity.error.locked");
                return false;
            }
            count++;
        }
        if (count == 0) {
            // No source of this skill to forge from.
            fail(player, "trnightmare.vanity.forge.incomplete");
            return false;
        }
        if (!hasRoom(player, data)) {
            return false;
        }
        String label = name;
        // A blank name falls back to a label built from the skill's name, or the raw id when the
        // id does not parse or the skill is not found.
        if (label.isBlank()) {
            ResourceLocation id = ResourceLocation.tryParse(skillId);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            label = Component.translatable("trnightmare.vanity.forge.skill_name",
                    skill != null && skill.getName() != null ? skill.getName() : Component.literal(skillId)).getString();
        }
        // Duration scales with every matching source, even when the mode cap later keeps fewer.
        data.queue().add(job(SKILL, skillId, label, picks, duration(instance, player, count)));
        player.displayClientMessage(Component.translatable("trnightmare.vanity.forge.queued", label)
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    private static boolean hasRoom(ServerPlayer player, VanityData data) {
        // The queue size config is floored at 1, so one job can always be queued.
        if (data.queue().size() >= Math.max(1, VanityConfig.get().vainglory.queueSize)) {
            fail(player, "trnightmare.vanity.forge.full");
            return false;
        }
        return true;
    }

    private static void fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }
}
