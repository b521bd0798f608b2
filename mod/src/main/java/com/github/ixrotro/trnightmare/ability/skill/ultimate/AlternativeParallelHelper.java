/*
 * Manages Alternative Parallel twins, which are CloneEntity instances marked in persistent data
 * with a clone flag and the root player's UUID. A twin is configured once by tagging it, taming
 * it, copying its owner's learned skills, granting it a fully mastered Sentient skill and setting
 * it up with no EP drop or plunder. The lookups find the root player from a twin, and the
 * body-double helpers substitute that player's values when a twin does the spawning. Counting,
 * listing and dismissal search within 128 blocks of the owner in the owner's level. Methods that
 * touch the world return null, zero, an empty list or false on the client.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;

import dev.shadowako.nightmareutils.service.SentientSkillService;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared wiring for Alternative Parallel clone ownership and body-double summons.
 *
 * <p>The live clone carries {@link #TAG_PARALLEL_OWNER}, the root player's UUID, by which "our"
 * copies are identified.
 */
public final class AlternativeParallelHelper {
  /**
   * Counting and listing require both this UUID and the TAG_PARALLEL_CLONE flag, and the UUID must
   * match the owner.
   */
  public static final String TAG_PARALLEL_OWNER = "alternative_parallel_owner";
  public static final String TAG_PARALLEL_CLONE = "alternative_parallel_clone";
  /** Skill-instance NBT key holding the root owner, written by {@link #stampSkillOwner}. */
  public static final String TAG_SKILL_PARALLEL_OWNER = "alternative_parallel_skill_owner";

  /** Marks clones that should not drop EP on death. */
  public static final String TAG_NO_EP_DROP = "no_ep_drop";

  /** Marks clones whose EP cannot be plundered. */
  public static final String TAG_NO_EP_PLUNDER = "no_ep_plunder";

  private AlternativeParallelHelper() {}

  @Nullable
  public static Player resolveRootOwner(LivingEntity user) {
    // Plain players are their own root; for other non-clone entities this returns null.
    if (user == null || user.level().isClientSide()) return null;
    if (user instanceof Player player) return player;
    if (user instanceof CloneEntity clone) {
      CompoundTag data = clone.getPersistentData();
      // A stamped UUID is tried first; if that player cannot be found, the clone's tame owner is
      // used when it is a player.
      if (data.hasUUID(TAG_PARALLEL_OWNER)) {
        Player owner = findPlayer(user.level(), data.getUUID(TAG_PARALLEL_OWNER));
        if (owner != null) return owner;
      }
      LivingEntity tameOwner = clone.getOwner();
      if (tameOwner instanceof Player player) return player;
    }
    return null;
  }

  /**
   * Skill-tree / body-double template: the root player when the spawner is a stamped parallel twin
   * whose owner can be found, otherwise the spawner itself.
   */
  public static LivingEntity resolveBodyDoubleTemplate(LivingEntity spawnerUser) {
    // Only stamped twins are replaced by their owner, and the twin itself is kept if the owner
    // cannot be found.
    if (spawnerUser instanceof CloneEntity clone
        && clone.getPersistentData().hasUUID(TAG_PARALLEL_OWNER)) {
      Player owner = resolveRootOwner(spawnerUser);
      return owner != null ? owner : spawnerUser;
    }
    return spawnerUser;
  }

  public static boolean isParallelClone(LivingEntity entity) {
    // Tests only the clone flag, not the owner UUID.
    return entity instanceof CloneEntity clone
        && clone.getPersistentData().getBoolean(TAG_PARALLEL_CLONE);
  }

  /** Parallel copies owned by {@code owner} within 128 blocks. */
  public static int countParallelClones(Player owner) {
    if (owner == null || owner.level().isClientSide()) return 0;
    Level level = owner.level();
    UUID ownerId = owner.getUUID();
    int count = 0;
    // Only clones inside the owner's box grown by 128 blocks are seen, so farther twins are not
    // counted.
    for (CloneEntity clone : level.getEntitiesOfClass(CloneEntity.class,
        owner.getBoundingBox().inflate(128.0))) {
      if (!clone.getPersistentData().getBoolean(TAG_PARALLEL_CLONE)) continue;
      if (!clone.getPersistentData().hasUUID(TAG_PARALLEL_OWNER)) continue;
      if (clone.getPersistentData().getUUID(TAG_PARALLEL_OWNER).equals(ownerId)) count++;
    }
    return count;
  }

  public static boolean isParallelSpawner(LivingEntity user) {
    return user instanceof CloneEntity clone
        && clone.getPersistentData().hasUUID(TAG_PARALLEL_OWNER);
  }

  /** Effective Max EP when using a parallel twin: the root owner's Max EP, else {@code spawnerEp}. */
  public static double parallelBodyDoubleEp(LivingEntity spawner, double spawnerEp) {
    if (!isParallelSpawner(spawner)) return spawnerEp;
    Player owner = resolveRootOwner(spawner);
    // For example, a twin with 1000 Max EP whose owner has 50000 Max EP uses 50000.
    return owner == null ? spawnerEp : EnergyHelper.getMaxEP(owner);
  }

  /**
   * Current magicule when using a parallel twin: the root owner's magicule, capped at the owner's
   * Max EP; else {@code twinMagicule}.
   */
  public static double parallelBodyDoubleCurrentMagicule(LivingEntity spawner, double twinMagicule) {
    if (!isParallelSpawner(spawner)) return twinMagicule;
    Player owner = resolveRootOwner(spawner);
    if (owner == null) return twinMagicule;
    double ownerCap = EnergyHelper.getMaxEP(owner);
    // For example, an owner holding 60000 magicule with 50000 Max EP gives 50000.
    return Math.min(TensuraStorages.getExistenceFrom(owner).getMagicule(), ownerCap);
  }

  /** Records the root owner on the skill instance. */
  public static void stampSkillOwner(ManasSkillInstance skill, Player owner) {
    // Overwrites any owner already recorded on the instance.
    skill.getOrCreateTag().putUUID(TAG_SKILL_PARALLEL_OWNER, owner.getUUID());
  }

  /**
   * Retracts the aimed Alternative Parallel twin owned by {@code user}'s root owner, or all of them
   * if none is aimed. Uses a barrier-bypassing EP-loss damage source.
   */
  public static boolean tryDismissParallelClones(LivingEntity user) {
    if (user == null || user.level().isClientSide()) return false;
    Player owner = resolveRootOwner(user);
    if (owner == null) return false;
    List<CloneEntity> owned = listParallelClones(owner);
    if (owned.isEmpty()) return false;

    // Picks the clone the user is looking at within 50 blocks, using a 0.2 tolerance.
    CloneEntity aimed = ObjectSelectionHelper.getTargetingEntity(CloneEntity.class, user, 50.0, 0.2, false);
    // An aimed clone that this owner does not own falls through to the else branch, which
    // dismisses every owned twin.
    if (aimed != null && owned.contains(aimed)) {
      dismissClone(user, aimed);
    } else {
      for (CloneEntity clone : owned) dismissClone(user, clone);
    }

    // The sound plays whenever owned twins were found, even if dead ones were skipped in
    // dismissClone.
    user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
        TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    return true;
  }

  /** Parallel twins owned by {@code owner} within 128 blocks in the owner's level. */
  public static List<CloneEntity> listParallelClones(Player owner) {
    if (owner == null || owner.level().isClientSide()) return List.of();
    UUID ownerId = owner.getUUID();
    List<CloneEntity> out = new ArrayList<>();
    for (CloneEntity clone : owner.level().getEntitiesOfClass(CloneEntity.class,
        owner.getBoundingBox().inflate(128.0))) {
      if (!clone.getPersistentData().getBoolean(TAG_PARALLEL_CLONE)) continue;
      if (!clone.getPersistentData().hasUUID(TAG_PARALLEL_OWNER)) continue;
      if (clone.getPersistentData().getUUID(TAG_PARALLEL_OWNER).equals(ownerId)) out.add(clone);
    }
    return out;
  }

  private static void dismissClone(LivingEntity user, CloneEntity clone) {
    // Dead clones are skipped so they are not hurt again.
    if (!clone.isAlive()) return;
    DamageSource source = TensuraDamageTypes.getDamageSource(user.level(), TensuraDamageTypes.ENERGY_SOURCE_LOST);
    // The bypass level is set only when the source is a TensuraDamageSource.
    if (source instanceof TensuraDamageSource tensura) tensura.tensura$setBarrierBypassLevel(3.0F);
    // Damage is twice max health, e.g. 80 for a 40-health clone.
    clone.hurt(source, clone.getMaxHealth() * 2.0F);
  }

  /** Tags a fresh twin with its owner, tames it, copies the owner's skills and grants Sentient. */
  public static void configureParallelClone(CloneEntity clone, Player owner, Level level) {
    CompoundTag data = clone.getPersistentData();
    data.putUUID(TAG_PARALLEL_OWNER, owner.getUUID());
    data.putBoolean(TAG_PARALLEL_CLONE, true);
    // These flags are read by code elsewhere; this method only sets them.
    data.putBoolean("ego_body", true);
    data.putBoolean("trnightmare_raphael_nm_exempt", true);
    if (level instanceof ServerLevel serverLevel) {
      // The guard lasts 400 game ticks from now, which is 20 seconds at the normal 20 ticks per
      // second.
      data.putLong("nightmareutils_spawn_particle_guard_until", serverLevel.getGameTime() + 400L);
    }
    // The clone is tamed before its EP capability records the owner as temporary owner and is
    // synced.
    clone.tame(owner);
    TensuraEPCapability.getFrom(clone).ifPresent(cap -> {
      cap.setTemporaryOwner(owner.getUUID());
      TensuraEPCapability.sync(clone);
    });
    // Skills are copied before Sentient is granted, so a Sentient copied from the owner is found,
    // mastered and toggled rather than learned again.
    copyOwnerSkills(clone, owner);
    grantSentient(clone);
    // The clone's existence is set from the owner's Max EP, not the clone's own.
    double templateMax = EnergyHelper.getMaxEP(owner);
    SummonExistenceHelper.applySummonExistence(clone, templateMax);
    applyNoEpTags(clone);
  }

  /** Marks a clone so it neither drops EP nor can be plundered for it. */
  public static void applyNoEpTags(LivingEntity clone) {
    CompoundTag data = clone.getPersistentData();
    data.putBoolean(TAG_NO_EP_DROP, true);
    data.putBoolean(TAG_NO_EP_PLUNDER, true);
    // Both markers are written to persistent data and also added as entity tags.
    clone.addTag(TAG_NO_EP_DROP);
    clone.addTag(TAG_NO_EP_PLUNDER);
    TensuraStorages.getExistenceFrom(clone).setSkippingEPDrop(true);
  }

  private static void copyOwnerSkills(LivingEntity clone, Player owner) {
    if (clone == null || owner == null || clone.level().isClientSide() || owner.level().isClientSide()) return;
    SkillStorage ownerStorage = SkillAPI.getSkillsFrom(owner);
    SkillStorage cloneStorage = SkillAPI.getSkillsFrom(clone);
    if (ownerStorage == null || cloneStorage == null) return;
    for (ManasSkillInstance instance : ownerStorage.getLearnedSkills()) {
      if (instance == null) continue;
      // The NBT round trip gives the clone its own instance instead of sharing the owner's.
      ManasSkillInstance copy = ManasSkillInstance.fromNBT(instance.toNBT());
      if (copy != null) cloneStorage.learnSkill(copy);
    }
    // Storage is marked dirty once after all copies are learned.
    cloneStorage.markDirty();
  }

  public static ManasSkillInstance ensureBodyDoubleInstance(Player owner) {
    ManasSkill skill = ExtraSkills.BODY_DOUBLE.get();
    SkillStorage storage = SkillAPI.getSkillsFrom(owner);
    // If the owner lacks the skill, it is learned and then looked up again; the result can still
    // be null.
    ManasSkillInstance instance = storage.getSkill(skill).orElse(null);
    if (instance == null) {
      SkillHelper.learnSkill(owner, skill.createDefaultInstance());
      instance = storage.getSkill(skill).orElse(null);
    }
    return instance;
  }

  /** Grants Sentient to a combat clone and marks it EP-free. */
  public static void grantCombatCloneSentient(LivingEntity clone) {
    grantSentient(clone);
    applyNoEpTags(clone);
  }

  private static void grantSentient(LivingEntity clone) {
    ManasSkill sentientSkill = SkillAPI.getSkillRegistry().get(SentientSkillService.SENTIENT_ID);
    if (sentientSkill == null) return;
    SkillStorage storage = SkillAPI.getSkillsFrom(clone);
    ManasSkillInstance instance = storage.getSkill(sentientSkill).orElse(null);
    if (instance == null) {
      SkillHelper.learnSkill(clone, sentientSkill.createDefaultInstance());
      instance = storage.getSkill(sentientSkill).orElse(null);
    }
    // Learning can fail, leaving no instance to master or toggle.
    if (instance == null) return;
    instance.setMastery(instance.getMaxMastery());
    // The toggle is turned on only if it is allowed and not already on, and onToggleOn is called
    // by hand to run its setup.
    if (sentientSkill.canBeToggled(instance, clone) && sentientSkill.canInteractSkill(instance, clone)
        && !instance.isToggled()) {
      instance.setToggled(true);
      instance.onToggleOn(clone);
    }
    storage.markDirty();
  }

  @Nullable
  private static Player findPlayer(Level level, UUID uuid) {
    if (level instanceof ServerLevel server) {
      // Checks the given level first and then every server level, so a player in another dimension
      // is still found.
      Player online = server.getPlayerByUUID(uuid);
      if (online != null) return online;
      for (ServerLevel other : server.getServer().getAllLevels()) {
        Player offline = other.getPlayerByUUID(uuid);
        if (offline != null) return offline;
      }
      return null;
    }
    return null;
  }
}
