package com.github.ixrotro.trnightmare.ability.skill.unique.electromaster;

import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Magnetism: with levitation on, the player hovers and climbs near magnetic blocks, and while sneaking
 * pulls loose iron items and iron-armoured entities toward them at a fixed interval.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ElectromasterMagnetism {
    private ElectromasterMagnetism() {}

    /**
     * Caps effect packets per yank, counted across items and entities together; pulls beyond the
     * sixth still happen, just without an effect.
     */
    private static final int MAX_YANK_FX = 6;

    /**
     * Runs only with levitation on and while the player is not spectating, flying, riding or gliding:
     * applies magnetic movement, and server-side while sneaking, the iron yank every
     * {@code yankIntervalTicks} ticks.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        if (player.isSpectator() || player.getAbilities().flying || player.isPassenger() || player.isFallFlying()) return;
        ManasSkillInstance instance = ElectromasterSkill.instance(player);
        if (instance == null || !ElectromasterSkill.levitationOn(instance, player)) return;
        ElectromasterConfig cfg = ElectromasterConfig.get();
        // With this upgrade, blocks in the magisteel tag also count as magnetic, and magisteel
        // items count as iron.
        boolean magisteel = ElectromasterSkill.has(player, instance, ElectromasterSkill.Upgrade.LODESTONE_RIDER);

        move(player, cfg, magisteel);

        // Yank runs server-side only, while sneaking, once per interval.
        if (player.level().isClientSide()) return;
        if (!player.isShiftKeyDown()) return;
        // Math.max(1, ...) keeps a zero or negative interval from dividing by zero; it then yanks
        // every tick. With an interval of 10, it yanks on ticks 0, 10, 20 and so on.
        if (player.tickCount % Math.max(1, cfg.yankIntervalTicks) != 0) return;
        yank(player, instance, cfg, magisteel);
    }

    /**
     * Magnetic movement: climbing a magnetic wall, hanging under a magnetic ceiling, or slowed falling
     * while airborne near a magnetic block. Fall distance is reset whenever any of these applies; the
     * velocity is only changed where this player's movement is simulated.
     */
    private static void move(Player player, ElectromasterConfig cfg, boolean magisteel) {
        Level level = player.level();
        AABB box = player.getBoundingBox();

        // A magnetic face we're walking into, checked slightly outside the box so the wall counts as touching.
        boolean walled = player.horizontalCollision && ElectromasterWorld.magneticIn(level, new AABB(
                box.minX - 0.12, box.minY + 0.05, box.minZ - 0.12,
                box.maxX + 0.12, box.maxY - 0.05, box.maxZ + 0.12), magisteel);

        // A magnetic block within 1.5 blocks above our head.
        boolean ceilinged = !walled && ElectromasterWorld.magneticIn(level, new AABB(
                box.minX + 0.05, box.maxY, box.minZ + 0.05, box.maxX - 0.05, box.maxY + 1.5, box.maxZ - 0.05), magisteel);
        boolean attract = walled || ceilinged;
        if (!attract && !player.onGround()) {
            // The radius is at least 0.5. The probe grows r sideways and r downward but not
            // upward. With r = 3, the box widens by 3 on each horizontal side and reaches 3 below
            // the feet.
            double r = Math.max(0.5, cfg.levitationRadius);
            // Airborne: any magnetic block within the levitation radius, around or below.
            attract = ElectromasterWorld.magneticIn(level,
                    box.inflate(r, 0, r).expandTowards(0, -r, 0), magisteel);
        }
        if (!attract) return;

        // This runs on both sides before the control check, so hovering or clinging never builds
        // up fall damage.
        player.resetFallDistance();

        // Velocity is only adjusted by the side that simulates this player's movement.
        if (!player.isControlledByLocalInstance()) return;

        Vec3 v = player.getDeltaMovement();
        boolean wantDown = player.isShiftKeyDown();
        double ny = v.y;
        if (walled) {
            if (wantDown) {
                // Math.max(0, ...) keeps a negative sink setting from pushing upward.
                ny = -Math.max(0, cfg.levitationSneakSink);   // sneak to slide down the face
            } else if (player.zza > 0) {
                // Keeps a faster upward speed, such as from a jump, instead of capping it at the
                // climb speed.
                ny = Math.max(v.y, Math.max(0, cfg.levitationClimbSpeed));   // walk forward into it -> climb
            } else {
                ny = Math.max(v.y, 0.0);                      // hold position against the wall
            }
        } else if (player.onGround()) {
            return;   // standing under a magnetic ceiling — do nothing.
        } else if (ceilinged) {
            if (wantDown) {
                ny = -Math.max(0, cfg.levitationSneakSink);
            } else {
                // Rise just until our head is snug against the magnetic block — never through it.
                double gap = gapAbove(player, magisteel);
                // Rises by half the gap, at most 0.12 per tick. A 0.6 gap gives 0.12, and a 0.2
                // gap gives 0.1. At 0.05 or less, only downward speed is cancelled, so the head
                // never enters the block.
                ny = gap > 0.05 ? Math.max(v.y, Math.min(0.12, gap * 0.5)) : Math.max(v.y, 0.0);
            }
        } else if (wantDown) {
            // Airborne near a magnetic block: sneaking sinks.
            ny = -Math.max(0, cfg.levitationSneakSink);
        } else {
            // Airborne near a magnetic block: fall no faster than the hover sink speed.
            ny = Math.max(v.y, -Math.max(0, cfg.levitationHoverSink));
        }
        if (ny != v.y) player.setDeltaMovement(v.x, ny, v.z);
    }

    /** Open space above the player up to a magnetic block found within 1.5 blocks, or 0 if none. */
    private static double gapAbove(Player player, boolean magisteel) {
        AABB box = player.getBoundingBox();
        // Six slices of 0.25 cover 1.5 blocks, the same reach as the ceiling probe in move.
        for (int i = 0; i < 6; i++) {
            double lo = box.maxY + i * 0.25;
            if (ElectromasterWorld.magneticIn(player.level(), new AABB(
                    box.minX + 0.05, lo, box.minZ + 0.05, box.maxX - 0.05, lo + 0.25, box.maxZ - 0.05), magisteel)) {
                // floor(lo + 0.25) is the bottom face of the block just found. With maxY 65.8, the
                // first slice finds block 66, so the gap is 66 - 65.8 = 0.2.
                return Math.max(0, Math.floor(lo + 0.25) - box.maxY);
            }
        }
        return 0.0;
    }

    /**
     * Pushes {@code target} by {@code delta} through ForceMovementEvent, with the same exemptions
     * as the iron yank: unmovable entities, bosses and creative or spectating players stay put.
     */
    public static void push(LivingEntity caster, ManasSkillInstance instance, LivingEntity target, Vec3 delta) {
        if (target.getType().is(TensuraEntityTags.NO_FORCED_MOVE) || target.getType().is(Tags.EntityTypes.BOSSES)) return;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return;
        Changeable<Vec3> change = Changeable.of(delta);
        if (TensuraEntityEvents.FORCE_MOVEMENT_EVENT.invoker().move(target, caster, instance, change).isFalse()) return;
        Vec3 moved = change.get();
        if (moved == null) return;
        target.setDeltaMovement(target.getDeltaMovement().scale(0.5).add(moved));
        target.hurtMarked = true;
    }

    private static void yank(Player player, ManasSkillInstance instance, ElectromasterConfig cfg, boolean magisteel) {
        double radius = Math.max(1.0, cfg.yankRadius);
        double strength = Math.max(0.0, cfg.yankStrength);
        Vec3 center = player.getBoundingBox().getCenter();
        AABB area = player.getBoundingBox().inflate(radius);

        int fx = 0;

        // Loose iron items: pulled toward the player.
        List<ItemEntity> items = player.level().getEntitiesOfClass(ItemEntity.class, area,
                e -> e.isAlive() && e.distanceToSqr(center) <= radius * radius
                        && e.distanceToSqr(center) > (1.5 * 1.5) && ElectromasterWorld.ironItem(e.getItem(), magisteel));
        // The filter leaves out items within 1.5 blocks of the centre, so nothing is yanked from
        // point-blank range.
        for (ItemEntity item : items) {
            Vec3 pull = center.subtract(item.position()).normalize();
            // Halves the current velocity, then adds a unit pull scaled by strength plus a 0.06
            // upward kick. An item at rest with strength 0.4 moves 0.4 toward the player and 0.06
            // up.
            item.setDeltaMovement(item.getDeltaMovement().scale(0.5).add(pull.scale(strength)).add(0, 0.06, 0));
            // hasImpulse makes the changed velocity sync to clients.
            item.hasImpulse = true;
            if (fx++ < MAX_YANK_FX) {
                ElectromasterFxPacket.send(player, 9, item.position(), center, 0, 0);
            }
        }

        // Iron-armoured living entities: pulled through ForceMovementEvent so handlers can veto or change it.
        List<LivingEntity> foes = player.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> ElectromasterWorld.valid(player, e) && e.distanceToSqr(center) <= radius * radius
                        && e.distanceToSqr(center) > 4.0 && ElectromasterWorld.ironArmoured(e));
        // The filter needs more than 2 blocks of distance, because 4.0 is 2 squared.
        for (LivingEntity foe : foes) {
            if (foe.getType().is(TensuraEntityTags.NO_FORCED_MOVE)
                    || foe.getType().is(Tags.EntityTypes.BOSSES)) continue;
            if (foe instanceof Player target && (target.isCreative() || target.isSpectator())) continue;
            Vec3 pull = center.subtract(foe.getBoundingBox().getCenter()).normalize();
            Changeable<Vec3> delta = Changeable.of(pull.scale(strength).add(0, 0.08, 0));
            // A handler may cancel the pull or replace the delta; a null replacement is treated as
            // a cancel below.
            if (TensuraEntityEvents.FORCE_MOVEMENT_EVENT.invoker().move(foe, player, instance, delta).isFalse()) continue;
            Vec3 newDelta = delta.get();
            if (newDelta == null) continue;
            foe.setDeltaMovement(foe.getDeltaMovement().scale(0.5).add(newDelta));
            // hurtMarked sends the new velocity to the client, which players need because they
            // simulate their own movement.
            foe.hurtMarked = true;
            if (fx++ < MAX_YANK_FX) {
                ElectromasterFxPacket.send(player, 9, foe.getBoundingBox().getCenter(), center, 1, 0);
            }
        }
    }
}
