package com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.entity.asriel.AngelOfDeathOrbProjectile;
import com.github.ixrotro.trnightmare.entity.asriel.AsrielBeamEntity;
import com.github.ixrotro.trnightmare.entity.asriel.HyperGonerEntity;
import com.github.ixrotro.trnightmare.gear.ChaosBusterItem;
import com.github.ixrotro.trnightmare.gear.ChaosSaberItem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Asriel Dreemurr attack kit. While awakened (phase 1) the user can summon the Chaos Sabers,
 * the Chaos Buster and the Hyper Goner; in Hyper Death (phase 2) the held Angel of Death and
 * Hyper Beam are available, and holding them burns form time.
 */
public final class AsrielArsenal {

    private AsrielArsenal() {}

    /** Cooldown (seconds) applied to the Chaos Buster skill. */
    public static final int CHAOS_BUSTER_COOLDOWN_SECONDS = 30;
    /** Ticks between Angel of Death volleys while held. */
    public static final int ANGEL_OF_DEATH_INTERVAL_TICKS = 2;
    /** Orbs launched per Angel of Death volley. */
    public static final int ANGEL_OF_DEATH_ORBS_PER_VOLLEY = 3;
    /** Cooldown (seconds) applied to the Angel of Death skill on release. */
    public static final int ANGEL_OF_DEATH_COOLDOWN_SECONDS = 5;
    /** Ticks between energy charges while a held skill is active. */
    private static final int HELD_ENERGY_INTERVAL_TICKS = 20;

    /** Range (blocks) probed by {@link #lookTarget} to find a look-at point / entity under the cursor. */
    public static final double LOOK_RANGE = 64.0;

    private static final String TAG_GONER_UNTIL    = "AsrielGonerUntil";
    private static final String TAG_MOB_BUSTER_SHOT = "AsrielBusterShot";
    private static final String TAG_HYPERBEAM_ID   = "AsrielHyperbeamId";

    /**
     * Per-entity cache of the most recently resolved {@link #lookTarget}; an entry is only reused
     * within the game tick it was computed in.
     */
    private static final Map<UUID, LookTarget> LOOK_CACHE = new HashMap<>();

    // ---- Input routing ----------------------------------------------------------------------

    /**
     * Key-press handler for the one-shot slots. Only acts while awakened (phase 1): grants the
     * Chaos Sabers, the Chaos Buster, or summons the Hyper Goner.
     */
    public static void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All arsenal actions run on the server only.
        if (entity.level().isClientSide()) return;
        // Phase 1 is the awakened form; the one-shot slots do nothing in any other phase.
        boolean transformed = AsrielDreemurrSkill.phase(instance) == 1;

        switch (mode) {
            case 4 -> {
                if (transformed) chaosSaber(instance, entity);
            }
            case 5 -> {
                if (transformed) chaosBuster(instance, entity);
            }
            case 6 -> {
                if (transformed) hyperGoner(instance, entity);
            }
            default -> {}
        }
    }

    /** Hold handler for the two continuous attacks in Hyper Death. Returns whether the key was consumed. */
    public static boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Held attacks only exist in phase 2; returning false leaves the key unconsumed.
        if (entity.level().isClientSide() || AsrielDreemurrSkill.phase(instance) != 2) return false;
        return switch (mode) {
            case 7 -> angelOfDeath(instance, entity, heldTicks);
            case 8 -> hyperbeam(instance, entity, heldTicks);
            default -> false;
        };
    }

    /** Release handler: puts Angel of Death on cooldown and discards the active Hyper Beam. */
    public static void onRelease(ManasSkillInstance instance, LivingEntity entity,
                                 int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Angel of Death only gets a cooldown when released in phase 2, while a Hyper Beam is
        // discarded on release in any phase.
        if (mode == 7 && AsrielDreemurrSkill.phase(instance) == 2) {
            instance.setCoolDown(ANGEL_OF_DEATH_COOLDOWN_SECONDS, mode);
        } else if (mode == 8) {
            AsrielBeamEntity beam = activeHyperbeam(entity);
            if (beam != null) beam.discard();
        }
    }

    // ---- Chaos Saber ------------------------------------------------------------------------

    private static void chaosSaber(ManasSkillInstance instance, LivingEntity entity) {
        // Dismissal needs a saber in both hands; with only one, pressing recreates the pair.
        if (ChaosSaberItem.isSaber(entity.getMainHandItem()) && ChaosSaberItem.isSaber(entity.getOffhandItem())) {
            // Pressing again while both sabers are out dismisses them.
            removeArsenalItems(entity);
            return;
        }
        // Energy is only spent when the sabers are created.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 4)) return;

        // Clears old arsenal items first so the new pair never adds to existing ones; for players
        // this covers every inventory slot.
        removeArsenalItems(entity);
        equip(entity, InteractionHand.MAIN_HAND, ChaosSaberItem.create(entity));
        equip(entity, InteractionHand.OFF_HAND, ChaosSaberItem.create(entity));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.5F, 1.4F);
        instance.addMasteryPoint(entity);
    }

    // ---- Chaos Buster -----------------------------------------------------------------------

    private static void chaosBuster(ManasSkillInstance instance, LivingEntity entity) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, AsrielDreemurrSkill.MODE_CHAOS_BUSTER)) return;
        if (entity instanceof Player) {
            // Players get a buster item in the main hand; re-pressing replaces it.
            removeChaosBusters(entity);
            equip(entity, InteractionHand.MAIN_HAND, ChaosBusterItem.create(entity));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2F, 1.6F);
            // Cooldown goes on slot 5, the same mode that triggered this.
            instance.setCoolDown(CHAOS_BUSTER_COOLDOWN_SECONDS, AsrielDreemurrSkill.MODE_CHAOS_BUSTER);
        } else {
            // Non-players fire one shot per activation; the cooldown starts after the fourth.
            CompoundTag data = instance.getOrCreateTag();
            // A missing tag reads as 0, so the first shot is shot 0; shots 0 to 3 fire before the
            // counter resets.
            int shot = data.getInt(TAG_MOB_BUSTER_SHOT);
            ChaosBusterItem.fire(entity, shot);
            if (shot + 1 >= 4) {
                data.putInt(TAG_MOB_BUSTER_SHOT, 0);
                instance.setCoolDown(CHAOS_BUSTER_COOLDOWN_SECONDS, AsrielDreemurrSkill.MODE_CHAOS_BUSTER);
            } else {
                data.putInt(TAG_MOB_BUSTER_SHOT, shot + 1);
            }
            // The tag was changed in place, so the instance is marked dirty for it to be saved.
            instance.markDirty();
        }
        instance.addMasteryPoint(entity);
    }

    // ---- Hyper Goner ------------------------------------------------------------------------

    private static void hyperGoner(ManasSkillInstance instance, LivingEntity entity) {
        long now = entity.level().getGameTime();
        CompoundTag data = instance.getOrCreateTag();
        // Block re-summoning until the previous summon's 200-tick window has passed.
        if (data.getLong(TAG_GONER_UNTIL) > now) return;

        // Energy is checked after the window so a blocked press costs nothing, and the window is
        // only set after a summon.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 6)) return;

        HyperGonerEntity.summon(entity);

        data.putLong(TAG_GONER_UNTIL, now + 200L);
        instance.markDirty();
        instance.addMasteryPoint(entity);
    }

    /**
     * Called when a Hyper Goner finishes; an owner who is still awakened (phase 1) enters
     * Hyper Death.
     */
    public static void onHyperGonerFinished(LivingEntity owner) {
        ManasSkillInstance instance = AsrielDreemurrSkill.instance(owner);
        if (instance == null || AsrielDreemurrSkill.phase(instance) != 1) return;
        enterHyperDeath(instance, owner);
    }

    // ---- Angel of Death (held machine-gun) --------------------------------------------------

    private static boolean angelOfDeath(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Form time is burned every held tick, before the energy check.
        if (!burnFormTime(instance, entity)) return false;
        // Energy is charged on held ticks 0, 20, 40 and so on; running out stops the attack.
        if (heldTicks % HELD_ENERGY_INTERVAL_TICKS == 0
                && EnergyHelper.isOutOfEnergy(entity, instance, 7)) {
            return false;
        }
        // A volley every 2 ticks of 3 orbs gives 30 orbs per 20 ticks.
        if (heldTicks % ANGEL_OF_DEATH_INTERVAL_TICKS == 0) {
            for (int i = 0; i < ANGEL_OF_DEATH_ORBS_PER_VOLLEY; i++) {
                AngelOfDeathOrbProjectile.launch(entity);
            }
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.PLAYERS, 0.8F, 1.2F + entity.getRandom().nextFloat() * 0.6F);
        }
        if (heldTicks % HELD_ENERGY_INTERVAL_TICKS == 0) {
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    // ---- Hyper Beam (held beam) -------------------------------------------------------------

    private static boolean hyperbeam(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Here the energy check comes before the form-time burn, unlike Angel of Death.
        if (heldTicks % HELD_ENERGY_INTERVAL_TICKS == 0
                && EnergyHelper.isOutOfEnergy(entity, instance, 8)) {
            return false;
        }
        AsrielBeamEntity beam = activeHyperbeam(entity);

        // The beam is discarded when form time runs out so it does not outlive Hyper Death.
        if (!burnFormTime(instance, entity)) {
            if (beam != null) beam.discard();
            return false;
        }
        if (beam == null) {
            beam = AsrielBeamEntity.spawn(entity, AsrielBeamEntity.KIND_HYPERBEAM);
            // The beam's entity id is stored so later held ticks find the same beam instead of
            // spawning another.
            entity.getPersistentData().putInt(TAG_HYPERBEAM_ID, beam.getId());
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 3.0F, 0.6F);
        }
        // Called on every held tick the beam is kept.
        beam.sustain();
        if (heldTicks % HELD_ENERGY_INTERVAL_TICKS == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 3.0F, 0.5F);
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    /** Holding a Hyper Death attack shortens the remaining form time by the configured burn rate.
     *  Returns false and ends Hyper Death once no form time is left. */
    private static boolean burnFormTime(ManasSkillInstance instance, LivingEntity entity) {
        // Burns the rate minus one per call, never below zero: rate 3 burns 2, and rate 1 or less
        // burns nothing.
        AsrielCore.shortenForm(instance, entity, Math.max(0, AsrielDreemurrSkill.cfg().hyperDeathHeldBurnRate - 1));
        if (AsrielCore.remainingTicks(instance, entity) > 0L) {
            return true;
        }
        endHyperDeath(instance, entity);
        return false;
    }

    @Nullable
    private static AsrielBeamEntity activeHyperbeam(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(TAG_HYPERBEAM_ID)) return null;
        Entity found = entity.level().getEntity(data.getInt(TAG_HYPERBEAM_ID));
        // The stored id is only trusted if it still names a live beam owned by this entity.
        if (found instanceof AsrielBeamEntity beam && beam.isAlive() && beam.getOwner() == entity) {
            return beam;
        }
        // A stale id is dropped so the next hold spawns a fresh beam.
        data.remove(TAG_HYPERBEAM_ID);
        return null;
    }

    // ---- Hyper Death — delegates to AsrielCore ----------------------------------------------

    public static void enterHyperDeath(ManasSkillInstance instance, LivingEntity entity) {
        AsrielCore.enterHyperDeath(instance, entity);
    }

    public static void endHyperDeath(ManasSkillInstance instance, LivingEntity entity) {
        AsrielCore.endHyperDeath(instance, entity);
        // Drops this entity's cached look target once Hyper Death ends.
        LOOK_CACHE.remove(entity.getUUID());
    }

    // ---- Shared helpers ----------------------------------------------------------------------

    /** The arsenal can only be wielded while awakened (phase 1). */
    public static boolean canWieldArsenal(LivingEntity entity) {
        ManasSkillInstance instance = AsrielDreemurrSkill.instance(entity);
        return instance != null && AsrielDreemurrSkill.phase(instance) == 1;
    }

    /** Removes every arsenal item (Chaos Saber + Chaos Buster) from the entity. */
    public static void removeArsenalItems(LivingEntity entity) {
        if (entity instanceof Player player) {
            Inventory inv = player.getInventory();
            // Players lose arsenal items from every slot; other entities only from their hands.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (isArsenalItem(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
            }
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (isArsenalItem(entity.getItemInHand(hand))) entity.setItemInHand(hand, ItemStack.EMPTY);
        }
    }

    /** Removes only Chaos Buster items, leaving the sabers untouched. */
    public static void removeChaosBusters(LivingEntity entity) {
        if (entity instanceof Player player) {
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).getItem() instanceof ChaosBusterItem) {
                    inv.setItem(i, ItemStack.EMPTY);
                }
            }
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (entity.getItemInHand(hand).getItem() instanceof ChaosBusterItem) {
                entity.setItemInHand(hand, ItemStack.EMPTY);
            }
        }
    }

    private static boolean isArsenalItem(ItemStack stack) {
        return ChaosSaberItem.isSaber(stack) || stack.getItem() instanceof ChaosBusterItem;
    }

    private static void equip(LivingEntity entity, InteractionHand hand, ItemStack stack) {
        ItemStack previous = entity.getItemInHand(hand);
        entity.setItemInHand(hand, stack);
        // A displaced player item goes back into the inventory, or is dropped when the inventory
        // is full; for non-players it is replaced.
        if (!previous.isEmpty() && entity instanceof Player player && !player.getInventory().add(previous)) {
            player.drop(previous, false);
        }
    }

    /**
     * Server-side: resolves what the entity is currently looking at within {@link #LOOK_RANGE}.
     * Prefers a living, non-allied entity under the reticle; otherwise the terrain impact point.
     * The result is cached for the current game tick. {@code entity} is {@code null} when no
     * entity was hit before the impact point.
     */
    public static LookTarget lookTarget(LivingEntity looker) {
        long now = looker.level().getGameTime();
        LookTarget cached = LOOK_CACHE.get(looker.getUUID());
        // A cached target is only reused within the tick it was computed in.
        if (cached != null && cached.gameTime() == now) return cached;

        Vec3 eye = looker.getEyePosition();
        Vec3 end = eye.add(looker.getLookAngle().scale(LOOK_RANGE));
        HitResult block = looker.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, looker));
        // With no block hit, the impact point is the far end of the 64-block ray.
        Vec3 blockPoint = block.getType() == HitResult.Type.MISS ? end : block.getLocation();

        // Sweep for a living entity along the same ray and only accept it if it isn't farther
        // away than the terrain impact point (with a small margin).
        AABB sweep = new AABB(eye, end).inflate(2.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(looker.level(), looker, eye, end, sweep,
                e -> e instanceof LivingEntity living && living.isAlive() && !living.isSpectator()
                        && e != looker && !looker.isAlliedTo(e),
                1.5F);
        LookTarget target;
        if (hit != null && hit.getEntity() instanceof LivingEntity living
                && eye.distanceToSqr(hit.getLocation()) <= eye.distanceToSqr(blockPoint) + 4.0) {
            // Aims at the entity's bounding-box centre rather than the exact hit location.
            target = new LookTarget(now, living.getBoundingBox().getCenter(), living);
        } else {
            target = new LookTarget(now, blockPoint, null);
        }
        LOOK_CACHE.put(looker.getUUID(), target);
        return target;
    }

    /** Where the entity is looking, per {@link #lookTarget}: the struck entity and/or impact point.
     *  {@code gameTime} tags the tick this was computed at so {@link #lookTarget} can reuse it
     *  within the same tick without rerunning the raycast. */
    public record LookTarget(long gameTime, Vec3 point, @Nullable LivingEntity entity) {}
}
