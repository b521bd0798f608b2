package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.entity.wood.WoodenTitanEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Wooden Titan. Cast: summon the caster's titan. While mounted in it, holding the key makes the titan
 *  fire a barrage. */
public class WoodenTitanMagic extends AbstractWoodMagic {

    public WoodenTitanMagic() {
        super("wooden_titan");
    }

    private static NightmareWoodMagicConfig.WoodenTitan cfg() {
        return config().WoodenTitan;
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
        return 3.2f;
    }

    /** Uses from the seat of the caster's own titan ignore the cooldown. */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // && binds tighter than ||, so the ownership check applies only to the titan case. Any
        // other cooldown exemption still comes from super.
        return entity.getVehicle() instanceof WoodenTitanEntity titan && titan.isOwnedBy(entity)
                || super.canIgnoreCoolDown(instance, entity, mode);
    }

    /** While seated, the first held tick fires the owned titan's barrage instead of the usual cast;
     *  nothing charges while mounted. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.getVehicle() instanceof WoodenTitanEntity titan) {
            // heldTicks == 0 limits it to one barrage per key hold. Runs on the server only. A
            // titan the rider does not own does nothing, yet the hold is still consumed.
            if (heldTicks == 0 && entity.level() instanceof ServerLevel && titan.isOwnedBy(entity)) {
                titan.barrage(woodSource(instance, entity, mode));
            }
            return false;
        }
        return super.onHeld(instance, entity, heldTicks, mode);
    }

    /** A mounted hold already fired on its first tick, so there is nothing to release. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Any titan vehicle, owned or not, skips the normal release, so riding never finishes a
        // cast.
        if (entity.getVehicle() instanceof WoodenTitanEntity) {
            return;
        }
        super.onRelease(instance, entity, heldTicks, keyNumber, mode);
    }

    /** A caster riding anything cannot summon. */
    @Override
    @Nullable
    protected String precheck(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // isPassenger covers every vehicle, titan included. The returned string is the message key
        // shown instead of casting.
        return entity.isPassenger() ? "trnightmare.magic.wooden_titan.mounted" : null;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // A null summon counts as a failed cast.
        return WoodenTitanEntity.summon(entity, cfg()) != null;
    }
}
