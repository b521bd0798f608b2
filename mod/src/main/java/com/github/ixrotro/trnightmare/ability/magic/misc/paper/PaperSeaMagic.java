/*
 * Paper sea spell: after the chant, it finds an aim point within the configured range and starts a
 * paper sea there through PaperArt, using damage passed through scaled. It then plays the release
 * effect and a page-turn sound at the caster, and sets the configured cooldown last. Cast time,
 * magicule cost and cooldown all come from the PaperSea config section, read through cfg().
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.paper;

import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePaperMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Paper Sea — spreads a sea of paper around the aimed point.
 */
public class PaperSeaMagic extends AbstractPaperMagic {

    public PaperSeaMagic() {
        super("paper_sea");
    }

    private static NightmarePaperMagicConfig.PaperSea cfg() {
        return config().PaperSea;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 3.5f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // The section is fetched once, so the aim range, damage and cooldown of this cast all come
        // from the same object.
        NightmarePaperMagicConfig.PaperSea c = cfg();
        Vec3 point = MiscSpellTargets.aimPoint(level, caster, c.aimRange);
        // Each cast hands a fresh long from the caster's random to startSea.
        PaperArt.startSea(level, caster, magicSource(instance, caster, mode), point,
                scaled(instance, caster, c.damage), caster.getRandom().nextLong());
        PaperArt.release(level, caster, 1.4f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 2.0f, 0.7f);
        // The cooldown is set for the given mode only after the sea and its effects have started.
        instance.setCoolDown(c.cooldown, mode);
    }
}
