/*
 * Lets the caster make one of their splittable constructs hurl shards at a target they are looking
 * at. intercept acts only while sneaking. It stores the looked-at construct's id in the skill tag
 * as the mark and returns true whether or not marking works. problem and perform each look up the
 * target and the golem again. golem prefers the marked construct and falls back to the owned ready
 * construct nearest the target. Casting is instant, and the cost and cooldown come from
 * GolemancyConfig.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemShardEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Sneak-cast at one of your splittable golems to mark it; cast at a target to have the marked golem, or else your nearest ready golem, hurl shards at it. */
public class GolemSwarmMagic extends AbstractGolemancyMagic {
    /**
     * This is the skill tag key for the marked construct's UUID. It stays stored across casts
     * until it is overwritten by a new mark.
     */
    private static final String MARK = "SwarmGolem";
    public GolemSwarmMagic() { super("golem_swarm"); }
    private static GolemancyConfig cfg() { return GolemancyConfig.get(); }
    @Override protected int castSeconds() { return 0; }
    @Override protected int cooldownSeconds() { return cfg().swarmCooldownSeconds; }
    @Override protected double cost(LivingEntity e) { return cfg().swarmCost; }

    /** Whether the construct can split into shards right now. */
    private static boolean ready(AbstractConstructEntity g) {
        // A construct is ready only once assembly has finished, that is when assembleTicks is zero
        // or below, and while it is not already split, dormant or stalled.
        return g.isAlive() && g.canSplit() && !g.isSplit() && !g.isDormant() && !g.isStalled() && g.assembleTicks() <= 0;
    }

    @Override
    protected boolean intercept(ServerLevel level, LivingEntity entity, ManasSkillInstance skill) {
        // Without sneaking, false is returned so the normal cast proceeds. With sneaking, true is
        // returned on both the mark and the fail paths.
        if (!entity.isShiftKeyDown()) return false;
        AbstractConstructEntity looked = GolemCommands.lookedAtConstruct(entity, cfg().commandRange);
        // Marking checks only canSplit. Ownership, readiness and range are checked later in golem
        // each time the mark is used.
        if (looked != null && looked.canSplit()) {
            CompoundTag tag = skill.getOrCreateTag();
            tag.putUUID(MARK, looked.getUUID());
            skill.markDirty();
            if (entity instanceof Player p) p.displayClientMessage(Component.translatable("trnightmare.magic.golem_swarm.marked", looked.getName()).withStyle(ChatFormatting.AQUA), true);
            level.playSound(null, looked.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1F, 1.2F);
        } else {
            fail(level, entity, "mark");
        }
        return true;
    }

    /** The golem to swarm with: the marked one if it's still your ready golem in range, else your nearest ready golem. */
    @Nullable
    private AbstractConstructEntity golem(ServerLevel level, LivingEntity entity, ManasSkillInstance skill, LivingEntity target) {
        CompoundTag tag = skill.getOrCreateTag();
        if (tag.hasUUID(MARK)) {
            UUID id = tag.getUUID(MARK);
            // The marked construct counts only while it is loaded, owned, ready and within
            // commandRadius of the caster. The distance is compared in squared form, so a radius
            // of 16 allows 256.
            if (level.getEntity(id) instanceof AbstractConstructEntity g && g.isOwnedBy(entity) && ready(g) && g.distanceToSqr(entity) <= cfg().commandRadius * cfg().commandRadius) return g;
        }
        // The fallback is the ready construct nearest the target, not the one nearest the caster,
        // chosen from those owned within commandRadius.
        return GolemCommands.owned(entity, cfg().commandRadius).stream().filter(GolemSwarmMagic::ready).min(Comparator.comparingDouble(g -> g.distanceToSqr(target))).orElse(null);
    }

    @Override
    @Nullable
    protected String problem(ServerLevel level, LivingEntity entity, ManasSkillInstance skill) {
        LivingEntity target = GolemCommands.lookedAtTarget(entity, cfg().commandRange);
        if (target == null) return "no_target";
        AbstractConstructEntity g = golem(level, entity, skill, target);
        if (g == null) return "no_golem";
        // A golem that will not attack this target is reported with the same no_target reason as
        // having no target at all.
        return g.wantsToAttack(target) ? null : "no_target";
    }

    @Override
    @Nullable
    protected Component perform(ServerLevel level, LivingEntity entity, ManasSkillInstance skill) {
        LivingEntity target = GolemCommands.lookedAtTarget(entity, cfg().commandRange);
        if (target == null) return null;
        AbstractConstructEntity g = golem(level, entity, skill, target);
        if (g == null) return null;
        // The number of shards comes from the construct itself. The call returns how many were
        // actually hurled, and zero or fewer yields no message.
        int hurled = GolemShardEntity.swarm(level, g, target, GolemShardEntity.shardCount(g));
        if (hurled <= 0) return null;
        return Component.translatable("trnightmare.magic.golem_swarm.done", g.getName(), hurled, target.getName());
    }
}
