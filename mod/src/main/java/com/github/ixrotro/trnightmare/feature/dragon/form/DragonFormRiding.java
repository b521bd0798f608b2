package com.github.ixrotro.trnightmare.feature.dragon.form;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;
import com.github.ixrotro.trnightmare.feature.dragon.DragonAllies;

import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Seats on a dragon-form player. Each seat sits on a joint of the form's
 * shared pose.
 *
 * <p>Who may ride depends on the form's {@code riders()} setting: 1 allows
 * only allies, 2 allows nobody, anything else allows anyone.
 */
public final class DragonFormRiding {

    private DragonFormRiding() {}

    /** Skeleton joint each seat sits on. */
    private static final int[] SEAT_AT = {5, 6, 7, 8};

    /** Number of seats. */
    public static final int SEATS = SEAT_AT.length;

    /**
     * True when {@code rider} may mount the dragon-form player: form shown,
     * a seat free, the two not already riding together, and the form's rider
     * rule allows it.
     */
    public static boolean canMount(Player dragon, Entity rider) {
        DragonFormState.Spec sp = DragonFormState.spec(dragon);
        // The shared root-vehicle test refuses riders already in the same mount stack, so no
        // riding loop forms.
        if (sp == null || !DragonFormState.shown(dragon) || rider == dragon || rider.isPassenger()
                || dragon.getPassengers().size() >= SEATS || dragon.getRootVehicle() == rider.getRootVehicle()) return false;
        // riders() 1 admits allies only, 2 admits nobody, any other value admits anyone.
        return switch (sp.riders()) {
            case 1 -> allied(dragon, rider);
            case 2 -> false;
            default -> true;
        };
    }

    /**
     * Allied: team ally, remembered in {@link DragonAllies}, or a subordinate
     * relation in either direction.
     */
    private static boolean allied(Player dragon, Entity rider) {
        if (dragon.isAlliedTo(rider) || DragonAllies.of(dragon).contains(rider.getUUID())) return true;
        // Subordination counts in either direction.
        return rider instanceof LivingEntity l && (SubordinateHelper.isSubordinate(dragon, l)
                || SubordinateHelper.isSubordinate(l, dragon));
    }

    /**
     * Seat {@code index} (0..{@link #SEATS}-1) on the dragon's back: its joint,
     * lifted by 0.8 of the joint's scaled radius. Null when the form isn't
     * shown or the index is out of range.
     */
    @Nullable
    public static Vec3 seat(Player dragon, int index) {
        DragonFormState.Spec sp = DragonFormState.spec(dragon);
        // Out-of-range indices return null before SEAT_AT is read.
        if (sp == null || index < 0 || index >= SEATS || !DragonFormState.shown(dragon)) return null;
        Vec3[] pose = DragonFormState.skeleton(dragon, sp, 1.0F);
        double s = DragonFormState.scale(dragon, sp);
        int joint = SEAT_AT[index];
        // Radius 1.0 at scale 2 lifts the seat 1.6 above its joint.
        return pose[joint].add(0, AbstractTrWingedDragonBossEntity.radius(joint) * s * 0.8, 0);
    }
}
