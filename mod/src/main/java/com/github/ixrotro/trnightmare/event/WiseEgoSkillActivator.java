/*
 * Adds side effects, on the server, to activating one of three trigger skills: GREAT_SAGE,
 * RAPHAEL_KNOWLEDGE or RAPHAEL_WISDOM. The player must also have copilot enabled in
 * EgoAwakenSessionHelper. Then the listener fires other skills the player owns: isolation through
 * BEELZEBUTH and then AZATHOTH, a learned escape skill that teleports the player to a standing
 * spot within 500 blocks, and four tensura skills by id. Each step checks ownership and cooldown
 * on its own, so any subset can fire. The only shared state is the flag that keeps register from
 * adding the listener twice.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.ImaginarySpaceIsolationHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakenSessionHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;

public final class WiseEgoSkillActivator {
    /**
     * 1200 ticks, which is 60 seconds at the normal 20 ticks per second; it is put on the escape
     * skill only after a teleport succeeds.
     */
    private static final int ESCAPE_COOLDOWN_TICKS = 20 * 60;
    /**
     * Number of random destinations sampled per escape; if none of the 96 gives a standing spot,
     * the escape fails and no cooldown is set.
     */
    private static final int ESCAPE_TRIES = 96;
    private static final double ESCAPE_RANGE = 500.0D;
    /**
     * Set by the first register call; later calls return at once, so the activation listener is
     * added only once.
     */
    private static boolean registered;

    private WiseEgoSkillActivator() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        SkillEvents.ACTIVATE_SKILL.register((instance, entity, keyNumber, mode) -> {
            if (instance.isEmpty() || entity.level().isClientSide) {
                return EventResult.pass();
            }

            ManasSkill activatedSkill = instance.get().getSkill();
            if (activatedSkill == null) {
                return EventResult.pass();
            }
            if (activatedSkill != UniqueSkills.GREAT_SAGE.get()
                    && activatedSkill != UltimateSkills.RAPHAEL_KNOWLEDGE.get()
                    && activatedSkill != UltimateSkills.RAPHAEL_WISDOM.get()) {
                return EventResult.pass();
            }
            if (!(entity instanceof ServerPlayer player)) {
                return EventResult.pass();
            }
            if (!EgoAwakenSessionHelper.isCopilotEnabled(player)) {
                return EventResult.pass();
            }
            // One Skills lookup is shared by all triggers, which run in a fixed order: both
            // isolations, then the escape teleport, then the compatible skills, so the isolations
            // act before the player is moved.
            Skills skills = SkillAPI.getSkillsFrom(player);
            triggerIsolationIfAvailable(player, skills, UltimateSkills.BEELZEBUTH.get());
            triggerIsolationIfAvailable(player, skills, UltimateSkills.AZATHOTH.get());
            triggerEscapeIfAvailable(player, skills);
            triggerCompatibleSkillsIfAvailable(player, skills);
            // Always passes, so the trigger skill's own activation goes on unchanged whether or
            // not anything fired here.
            return EventResult.pass();
        });
    }

    /**
     * Uses knownSkill only if SkillUtils says the entity has it and its instance is present and
     * not on cooldown for mode 8; the instance is then handed to ImaginarySpaceIsolationHelper.
     */
    @SuppressWarnings("unchecked")
    private static void triggerIsolationIfAvailable(LivingEntity player, Skills skills, ManasSkill knownSkill) {
        if (!SkillUtils.hasSkill(player, knownSkill)) {
            return;
        }
        ManasSkillInstance isolation = skills.getSkill(knownSkill).orElse(null);
        if (isolation == null || isolation.onCoolDown(8)) {
            return;
        }
        ImaginarySpaceIsolationHelper.use(player, isolation);
    }

    private static void triggerEscapeIfAvailable(LivingEntity entity, Skills skills) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // Takes the first learned skill that isEscapeSkill accepts; if that one is on cooldown the
        // method stops rather than trying another match.
        ManasSkillInstance escapeMagic = null;
        for (ManasSkillInstance learned : skills.getLearnedSkills()) {
            if (isEscapeSkill(learned)) {
                escapeMagic = learned;
                break;
            }
        }

        if (escapeMagic == null) {
            return;
        }
        if (escapeMagic.onCoolDown(0)) {
            return;
        }

        // A failed search sets no cooldown, so the skill stays usable on the next activation.
        if (useEscapeSpell(player)) {
            SkillInstanceCompat.setCoolDown(escapeMagic, ESCAPE_COOLDOWN_TICKS, 0);
        }
    }

    private static void triggerCompatibleSkillsIfAvailable(LivingEntity entity, Skills skills) {
        triggerCompatibleSkillIfAvailable(entity, skills, ResourceLocation.fromNamespaceAndPath("tensura", "gluttony"));
        triggerCompatibleSkillIfAvailable(entity, skills, ResourceLocation.fromNamespaceAndPath("tensura", "degenerate"));
        triggerCompatibleSkillIfAvailable(entity, skills, ResourceLocation.fromNamespaceAndPath("tensura", "multilayer_barrier"));
        triggerCompatibleSkillIfAvailable(entity, skills, ResourceLocation.fromNamespaceAndPath("tensura", "law_manipulation"));
    }

    /**
     * Presses the first learned instance with this id that the entity can interact with and that
     * is off cooldown in its active mode, as key 0 in that mode, then stops; instances failing a
     * check are skipped and the scan goes on.
     */
    private static void triggerCompatibleSkillIfAvailable(LivingEntity entity, Skills skills, ResourceLocation skillId) {
        for (ManasSkillInstance learned : skills.getLearnedSkills()) {
            if (learned.getSkillId() == null || !skillId.equals(learned.getSkillId())) {
                continue;
            }

            ManasSkill skill = learned.getSkill();
            if (skill == null) {
                continue;
            }
            if (!skill.canInteractSkill(learned, entity)) {
                continue;
            }

            int mode = SkillInstanceCompat.getActiveMode(entity, learned);
            if (learned.onCoolDown(mode)) {
                continue;
            }
            skill.onPressed(learned, entity, 0, mode);
            return;
        }
    }

    /**
     * Matches on the id path only, ignoring namespace and case, so any skill whose path is
     * escapemagic, escape_magic or escape counts.
     */
    private static boolean isEscapeSkill(ManasSkillInstance instance) {
        ResourceLocation skillId = instance.getSkillId();
        if (skillId != null) {
            String path = skillId.getPath();
            if ("escapemagic".equalsIgnoreCase(path) || "escape_magic".equalsIgnoreCase(path) || "escape".equalsIgnoreCase(path)) {
                return true;
            }
        }
        return false;
    }

    private static boolean useEscapeSpell(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        RandomSource random = player.getRandom();

        for (int attempt = 0; attempt < ESCAPE_TRIES; attempt++) {
            // The square root spreads destinations evenly over the disc's area instead of bunching
            // them at the centre: a draw of 0.25 gives 0.5 * 500 = 250 blocks.
            double distance = Math.sqrt(random.nextDouble()) * ESCAPE_RANGE;
            double angle = random.nextDouble() * (float) (Math.PI * 2.0D);
            int targetX = Mth.floor(origin.getX() + Math.cos(angle) * distance);
            int targetZ = Mth.floor(origin.getZ() + Math.sin(angle) * distance);
            BlockPos teleportPos = findSafeTeleportPos(level, targetX, targetZ);
            if (teleportPos == null) {
                continue;
            }
            // Adding 0.5 to x and z centres the player on the chosen block; velocity and fall
            // distance are then cleared so no motion or fall carries over.
            player.teleportTo(level, teleportPos.getX() + 0.5D, teleportPos.getY(), teleportPos.getZ() + 0.5D, player.getYRot(), player.getXRot());
            player.setDeltaMovement(0.0D, 0.0D, 0.0D);
            player.fallDistance = 0.0F;
            return true;
        }
        return false;
    }

    /**
     * Starts at the heightmap top of the column, then tries 1 above, 1 below, and so on up to 6
     * each way, so at most 13 positions; returns null if none passes.
     */
    private static BlockPos findSafeTeleportPos(ServerLevel level, int x, int z) {
        BlockPos topPos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        if (isSafeTeleportPos(level, topPos)) {
            return topPos;
        }
        for (int yOffset = 1; yOffset <= 6; yOffset++) {
            BlockPos above = topPos.above(yOffset);
            if (isSafeTeleportPos(level, above)) {
                return above;
            }
            BlockPos below = topPos.below(yOffset);
            if (isSafeTeleportPos(level, below)) {
                return below;
            }
        }

        return null;
    }

    private static boolean isSafeTeleportPos(ServerLevel level, BlockPos pos) {
        // The y bounds keep pos.below() and pos.above() inside the build range.
        if (pos.getY() <= level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight() - 1) {
            return false;
        }
        // A spot counts as standable when the feet and head blocks are air with no fluid and the
        // block underneath is not air.
        return level.getBlockState(pos).isAir()
                && level.getBlockState(pos.above()).isAir()
                && !level.getBlockState(pos.below()).isAir()
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty();
    }
}
