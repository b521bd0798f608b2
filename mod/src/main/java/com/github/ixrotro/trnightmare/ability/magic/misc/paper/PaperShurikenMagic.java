/*
 * Paper shuriken spell: on cast it launches a shuriken from the caster through PaperArt, with
 * damage passed through scaled. It then plays two layered sounds at the caster and applies the
 * configured cooldown for the mode. Unlike the sea, it takes no aim point: launchShuriken gets
 * only the level, caster, source and damage.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.paper;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePaperMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/** Paper Shuriken — throws a folded-paper throwing star. */
public class PaperShurikenMagic extends AbstractPaperMagic {

    public PaperShurikenMagic() {
        super("paper_shuriken");
    }

    private static NightmarePaperMagicConfig.PaperShuriken cfg() {
        return config().PaperShuriken;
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
        // Returns 1.0, the smallest circle among these spells, against 3.5 for the sea.
        return 1.0f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmarePaperMagicConfig.PaperShuriken c = cfg();
        PaperArt.launchShuriken(level, caster, magicSource(instance, caster, mode),
                scaled(instance, caster, c.damage));
        // A null player argument sends each sound to every nearby listener, the caster included,
        // so the sweep and the page turn are heard together.
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 1.7f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 1.6f);
        instance.setCoolDown(c.cooldown, mode);
    }
}
