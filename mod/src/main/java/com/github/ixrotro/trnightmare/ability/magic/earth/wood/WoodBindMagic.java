/*
 * Roots the aimed enemy in place through WoodBinds, and holds it longer when it stands on dirt.
 * precheck returns the no-target message key when nothing is in aim range. cast aims again itself
 * and returns false if no target is found by then. The cast time, cost and cooldown come from the
 * WoodBind config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class WoodBindMagic extends AbstractWoodMagic {
    public WoodBindMagic() {
        super("wood_bind");
    }

    private static NightmareWoodMagicConfig.WoodBind cfg() {
        return config().WoodBind;
    }

    @Override
    protected int castTicks() {
        return cfg().castTicks;
    }

    @Override
    protected double cost() {
        return cfg().magiculeCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().cooldown;
    }

    @Override
    protected float circleSize() {
        return 1.3F;
    }

    @Nullable
    @Override
    protected String precheck(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        return WoodMagic.aimTarget(entity, cfg().aimRange) == null
                ? "trnightmare.magic.wood.no_target" : null;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWoodMagicConfig.WoodBind cfg = cfg();
        LivingEntity target = WoodMagic.aimTarget(entity, cfg.aimRange);
        if (target == null) {
            return false;
        }
        // A target standing on a block in the vanilla dirt tag gets groundBindTicks, and any other
        // target gets bindTicks. Bosses are capped further inside WoodBinds.bind.
        int ticks = onEarth(level, target) ? cfg.groundBindTicks : cfg.bindTicks;
        // visual is true, so WoodBinds sends the bind effect packet. Whether fire can burn the
        // roots free follows the breakOnFire setting.
        WoodBinds.bind(entity, target, ticks, cfg.breakOnFire, true);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ROOTED_DIRT_PLACE,
                SoundSource.PLAYERS, 1.4F, 0.6F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.HANGING_ROOTS_PLACE,
                SoundSource.PLAYERS, 1.2F, 0.7F);
        return true;
    }

    private static boolean onEarth(ServerLevel level, LivingEntity target) {
        // getOnPos gives the block beneath the target's feet, and only that block is checked
        // against the dirt tag.
        BlockState below = level.getBlockState(target.getOnPos());
        return below.is(BlockTags.DIRT);
    }
}
