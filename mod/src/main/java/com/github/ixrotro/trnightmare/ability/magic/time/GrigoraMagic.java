package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Grigora: a completed chant opens the field; while a field is active, holding and releasing do
 * nothing, and a press is first offered to {@link JuliusMagic#pressGrigora}.
 */
public class GrigoraMagic extends ChantedTimeMagic {

    /** Entities whose current press was consumed by {@link JuliusMagic#pressGrigora} — their hold and
     *  release are swallowed so no fresh cast starts. */
    private static final Set<UUID> SPENT_PRESS = new HashSet<>();

    public GrigoraMagic() {
        super("grigora");
    }

    private static NightmareTimeMagicConfig.Grigora cfg() {
        return config().Grigora;
    }

    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.8f;
    }

    @Override
    public void onPressed(ManasSkillInstance skill, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel)) {
            return;
        }
        // Clears any flag from an earlier press first, so only a press consumed by pressGrigora
        // now marks the hold and release as spent.
        SPENT_PRESS.remove(entity.getUUID());
        if (JuliusMagic.pressGrigora(entity)) {
            SPENT_PRESS.add(entity.getUUID());
        }
    }

    /** Spent presses and an active field don't chant a fresh cast. */
    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int ticksHeld, int mode) {
        if (entity.level() instanceof ServerLevel
                && (SPENT_PRESS.contains(entity.getUUID()) || JuliusMagic.grigoraActive(entity))) {
            return false;
        }
        return super.onHeld(skill, entity, ticksHeld, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity entity, int ticksHeld, int keyNumber, int mode) {
        // A spent press or an active field casts nothing on release.
        if (entity.level() instanceof ServerLevel
                && (SPENT_PRESS.remove(entity.getUUID()) || JuliusMagic.grigoraActive(entity))) {
            return;
        }
        super.onRelease(skill, entity, ticksHeld, keyNumber, mode);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode) {
        // Unlike the other time spells, this method sets no cooldown itself; the skill and mode
        // are handed to startGrigora.
        JuliusMagic.startGrigora(level, skill, entity, mode, entity.getRandom().nextLong());
    }
}
