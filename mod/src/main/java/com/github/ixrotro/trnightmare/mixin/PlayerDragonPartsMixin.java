/*
 * Makes every Player a multipart entity carrying the Dragon Form hitbox parts, and controls how
 * passengers mount and sit on it. The parts array is built in the constructor, given a block of
 * entity ids directly after the player's own, and kept in step whenever setId changes the player's
 * id. Passenger rules split on DragonFormState.shown: while it holds, up to four riders sit at
 * DragonFormRiding seats; otherwise WildDragonEntity riders perch on shoulders or head and all
 * other riders follow the vanilla rules.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormRiding;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;
import com.github.ixrotro.trnightmare.feature.dragon.form.PlayerDragonPart;
import com.github.ixrotro.trnightmare.feature.dragon.form.PlayerDragonParts;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Owns the Dragon Form's custom hitboxes on the transformed player entity.
 */
@Mixin(Player.class)
public abstract class PlayerDragonPartsMixin extends Entity {
    /**
     * Null until the constructor hook runs, which is why setId checks for it before numbering
     * parts.
     */
    @Unique
    private PlayerDragonPart[] trnightmare$dragonParts;

    protected PlayerDragonPartsMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void trnightmare$createDragonParts(CallbackInfo ci) {
        trnightmare$dragonParts = PlayerDragonParts.create((Player) (Object) this);
        // getAndAdd reserves length + 1 consecutive ids and returns the value before the add, so
        // adding 1 gives the first reserved id; with 3 parts and the counter at 100, the counter
        // moves to 104, the player takes 101 and the parts 102 to 104.
        int firstId = EntityCounterAccessor.trnightmare$counter()
                .getAndAdd(trnightmare$dragonParts.length + 1) + 1;
        // Going through setId replaces the id assigned by the base constructor and numbers every
        // part from the reserved block in the same step.
        setId(firstId);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Part ids are always the player's id plus 1 plus the part index, so any later id change
        // keeps the parts directly after the player.
        if (trnightmare$dragonParts == null) return;
        for (int i = 0; i < trnightmare$dragonParts.length; i++) {
            trnightmare$dragonParts[i].setId(id + i + 1);
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        Player player = (Player) (Object) this;
        // While the form is shown, any passenger is accepted until four are aboard, the count
        // being taken before the new one joins.
        if (DragonFormState.shown(player)) {
            return getPassengers().size() < 4;
        }
        // Outside the form, wild dragons use WildDragonEntity.canPerchOn in place of the vanilla
        // check.
        if (passenger instanceof WildDragonEntity) {
            return WildDragonEntity.canPerchOn(player, passenger);
        }
        return super.canAddPassenger(passenger);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        Player player = (Player) (Object) this;
        // Outside dragon form, wild dragons perch on the shoulders (slots 0 and 1) or the head (slot 2).
        if (passenger instanceof WildDragonEntity wild && !DragonFormState.shown(player)) {
            // The slot is the number of wild dragons ahead of this one in the passenger list, so
            // the first gets 0, the second 1 and the third 2; other riders do not shift it.
            int slot = 0;
            for (Entity rider : getPassengers()) {
                if (rider == passenger) break;
                if (rider instanceof WildDragonEntity) slot++;
            }
            // side is a horizontal unit vector built from the body yaw and used as the shoulder
            // axis; a yaw of 0 gives (1, 0, 0).
            float yawRadians = player.yBodyRot * Mth.DEG_TO_RAD;
            Vec3 side = new Vec3(Mth.cos(yawRadians), 0.0, Mth.sin(yawRadians));
            double shoulderHeight = player.getBbHeight() * 0.78;
            // Slot 0 goes toward +side and slot 1 toward -side, each 0.75 of the box width out at
            // 0.78 of its height, while slot 2 sits 0.02 above the top; for a 0.6-wide, 1.8-tall
            // player, slot 0 lands 0.45 to the side at height 1.404.
            double centered = slot == 2 ? 0.02 : (slot == 0 ? 1.0 : -1.0);
            Vec3 target = slot == 2
                    ? player.position().add(0.0, player.getBbHeight() + centered, 0.0)
                    : player.position()
                            .add(0.0, shoulderHeight, 0.0)
                            .add(side.scale(centered * player.getBbWidth() * 0.75));
            callback.accept(passenger, target.x, target.y, target.z);
            // Copying the body yaw into both rotations keeps the perched dragon facing the same
            // way as the player's body.
            wild.yBodyRot = player.yBodyRot;
            wild.setYRot(player.yBodyRot);
            return;
        }
        // Form seats are chosen by passenger index; a null seat falls back to vanilla positioning.
        Vec3 target = DragonFormRiding.seat(player, getPassengers().indexOf(passenger));
        if (target == null) {
            super.positionRider(passenger, callback);
            return;
        }
        // Subtracting the passenger's attachment point places that point on the seat, rather than
        // the passenger's origin.
        Vec3 attachment = passenger.getVehicleAttachmentPoint(player);
        callback.accept(passenger, target.x - attachment.x,
                target.y - attachment.y, target.z - attachment.z);
    }

    /**
     * True whenever the array exists, which after construction holds for every player, whether or
     * not the form is shown.
     */
    public boolean isMultipartEntity() {
        return trnightmare$dragonParts != null;
    }

    /**
     * Returns the stored array itself, so callers get the same part objects whose ids setId keeps
     * up to date.
     */
    public PartEntity<?>[] getParts() {
        return trnightmare$dragonParts;
    }
}
