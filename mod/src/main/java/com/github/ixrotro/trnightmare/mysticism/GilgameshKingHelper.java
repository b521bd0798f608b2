/*
 * Runs the server side of a skill's abilities: a scan that opens a menu of weaker online players,
 * a territory claim kept in per-level world data with queries against it, and a two-stage Melammu
 * attack. Melammu state lives in the skill instance's CompoundTag under trnightmare_* keys.
 * Weapons put into a tag-backed spatial storage are drained into stored EP. Firing inside the
 * caster's own territory starts a chant that tickMelammuChant counts down, and a second fire then
 * launches a Megiddo bubble scaled by that EP. Shift-use toggles between mode 0 (storage) and mode
 * 1 (fire).
 */
package com.github.ixrotro.trnightmare.mysticism;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshMaxMpCost;
import com.github.ixrotro.trnightmare.menu.OmniscientStarMenu;
import com.github.ixrotro.trnightmare.world.GilgameshTerritoryWorldData;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.entity.magic.barrier.MegiddoBubbleEntity;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Helper per Gilgamesh King (Melammu del Dingir, omniscienza, territorio).
 */
public final class GilgameshKingHelper {

  /**
   * Radius handed to the territory record; the claim message reports the diameter, 128.
   */
  private static final double TERRITORY_RADIUS = 64.0;
  /**
   * Max-MP price of a claim, charged through GilgameshMaxMpCost.pay; a failed payment stops the
   * claim before any data is written.
   */
  private static final double TERRITORY_COST = 1_000_000d;
  /**
   * EP credited per remaining durability point, e.g. a weapon with max damage 250 and 50 damage
   * taken gives 200 * 250 = 50,000.
   */
  private static final double MELAMMU_WEAPON_EP_FACTOR = 250d;
  /**
   * Divisor from stored EP to bubble charge, clamped to 10..200 in launchMelammu, e.g. 35,000 EP
   * gives charge 100.
   */
  private static final double MELAMMU_FIRE_TO_CHARGE = 350d;
  /**
   * Chant length in calls to tickMelammuChant before the shot becomes ready.
   */
  private static final int MELAMMU_CHANT_TICKS = 40;
  /**
   * Slot count of the storage container, which is rebuilt from the tag on every load.
   */
  private static final int MELAMMU_STORAGE_SLOTS = 20;
  /**
   * Cooldowns in seconds, converted to ticks by multiplying by 20: 6,000 ticks normally, 3,600
   * once mastered.
   */
  private static final int OMNISCIENT_COOLDOWN_SEC = 300;
  private static final int OMNISCIENT_COOLDOWN_MASTERED_SEC = 180;

  private GilgameshKingHelper() {}

  /**
   * Lists only living players other than the caster whose EP is strictly below 60% of the
   * caster's, e.g. caster 10,000 gives threshold 6,000, so a target at exactly 6,000 is left out.
   * The menu opens even when the list is empty, but the sound, cooldown and mastery point apply
   * only when someone was found.
   */
  public static void omniscientScan(ServerPlayer player, ManasSkillInstance instance, int mode) {
    if (instance.onCoolDown(mode)) {
      player.displayClientMessage(
          Component.translatable("tensura.skill.cooldown").withStyle(ChatFormatting.GRAY), true);
      return;
    }

    double viewerEp = TensuraExistenceCompat.getEP(player);
    double thresholdEp = viewerEp * 0.6d;
    List<OmniscientStarMenu.PlayerSnapshot> snapshots = new ArrayList<>();

    for (ServerPlayer target : player.server.getPlayerList().getPlayers()) {
      if (target == player || !target.isAlive()) {
        continue;
      }
      double ep = TensuraExistenceCompat.getEP(target);
      // Written as a negated less-than, so a NaN EP is also skipped.
      if (!(ep < thresholdEp)) {
        continue;
      }
      BlockPos pos = target.blockPosition();
      snapshots.add(
          new OmniscientStarMenu.PlayerSnapshot(
              target.getGameProfile().getName(),
              ep,
              pos.getX(),
              pos.getY(),
              pos.getZ(),
              target.serverLevel().dimension().location().toString(),
              collectSkillNames(target, Skill.SkillType.ULTIMATE),
              collectSkillNames(target, Skill.SkillType.UNIQUE),
              collectSkillNames(target, Skill.SkillType.RESISTANCE)));
    }

    // Highest EP first; equal EP falls back to a case-insensitive name order so the list is
    // stable.
    snapshots.sort(
        Comparator.comparingDouble(OmniscientStarMenu.PlayerSnapshot::ep)
            .reversed()
            .thenComparing(OmniscientStarMenu.PlayerSnapshot::playerName, String.CASE_INSENSITIVE_ORDER));

    // The same snapshot list builds the server-side menu and is written into the open buffer sent
    // to the client.
    MenuRegistry.openExtendedMenu(
        player,
        new SimpleMenuProvider(
            (id, inventory, p) -> new OmniscientStarMenu(id, instance.getSkill(), mode, snapshots),
            Component.translatable("trnightmare.omniscient.menu.title")),
        buf -> OmniscientStarMenu.writeOpenBuffer(buf, instance.getSkillId(), mode, snapshots));

    if (!snapshots.isEmpty()) {
      player.serverLevel().playSound(
          null,
          player.blockPosition(),
          SoundEvents.EXPERIENCE_ORB_PICKUP,
          SoundSource.PLAYERS,
          1.0F,
          1.25F);
      int cooldown = (instance.isMastered(player) ? OMNISCIENT_COOLDOWN_MASTERED_SEC : OMNISCIENT_COOLDOWN_SEC) * 20;
      instance.setCoolDown(cooldown, mode);
      instance.addMasteryPoint(player);
    }
  }

  /**
   * Reuses the scan with the fixed mode 8, so the cooldown check and cooldown set fall on mode
   * slot 8 and not on the caller's mode.
   */
  public static void openMysticCode(ServerPlayer player, ManasSkillInstance instance) {
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.gilgamesh.mystic_code.open").withStyle(ChatFormatting.GOLD),
        false);
    omniscientScan(player, instance, 8);
  }

  /**
   * Steps run in this order: reject an owner who already holds a territory, then charge the cost,
   * then record the claim at the player's block position in their current dimension. A failed
   * payment returns false with no cooldown set.
   */
  public static boolean claimTerritory(ServerPlayer player, ManasSkillInstance instance, int mode) {
    GilgameshTerritoryWorldData data = GilgameshTerritoryWorldData.get(player.serverLevel());
    if (data.hasTerritory(player.getUUID())) {
      player.displayClientMessage(
          Component.translatable("trnightmare.skill.gilgamesh.territory.already").withStyle(ChatFormatting.RED),
          true);
      return false;
    }
    if (!GilgameshMaxMpCost.pay(player, TERRITORY_COST)) {
      return false;
    }

    BlockPos center = player.blockPosition();
    data.claim(player.getUUID(), center, player.level().dimension(), TERRITORY_RADIUS);
    // Sets a flag in the skill instance tag alongside the world record; this class never reads it
    // back.
    instance.getOrCreateTag().putBoolean("trnightmare_territory_active", true);
    instance.markDirty();
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.gilgamesh.territory.claimed", (int) (TERRITORY_RADIUS * 2))
            .withStyle(ChatFormatting.GOLD),
        false);
    player.level().playSound(
        null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 0.8F);
    // Only a 20-tick cooldown, because the already-claimed check blocks repeated claims.
    instance.setCoolDown(20, mode);
    return true;
  }

  /**
   * True if the entity stands inside any owner's territory in its level; client-side entities
   * always get false.
   */
  public static boolean inTerritory(LivingEntity entity) {
    if (!(entity.level() instanceof ServerLevel level)) {
      return false;
    }
    GilgameshTerritoryWorldData data = GilgameshTerritoryWorldData.get(level);
    for (Map.Entry<UUID, GilgameshTerritoryWorldData.TerritoryRecord> entry : data.all()) {
      if (data.isInsideTerritory(entry.getKey(), entity.position(), level.dimension())) {
        return true;
      }
    }
    return false;
  }

  public static boolean inTerritoryOf(LivingEntity entity, UUID ownerId) {
    if (!(entity.level() instanceof ServerLevel level)) {
      return false;
    }
    return GilgameshTerritoryWorldData.get(level).isInsideTerritory(ownerId, entity.position(), level.dimension());
  }

  /**
   * Returns the first owner whose territory contains the entity, in the iteration order of
   * data.all(), or null on the client or outside every territory.
   */
  @Nullable
  public static UUID territoryOwnerAt(LivingEntity entity) {
    if (!(entity.level() instanceof ServerLevel level)) {
      return null;
    }
    GilgameshTerritoryWorldData data = GilgameshTerritoryWorldData.get(level);
    for (Map.Entry<UUID, GilgameshTerritoryWorldData.TerritoryRecord> entry : data.all()) {
      if (data.isInsideTerritory(entry.getKey(), entity.position(), level.dimension())) {
        return entry.getKey();
      }
    }
    return null;
  }

  /** Owner o alleato del territorio. */
  public static boolean isTerritoryAlly(ServerPlayer owner, Player other) {
    // Checks run from cheapest to costliest: same UUID, vanilla team alliance, subordination in
    // either direction, then permanent ownership chains.
    if (other.getUUID().equals(owner.getUUID())) {
      return true;
    }
    if (other.isAlliedTo(owner)) {
      return true;
    }
    if (OwnershipCompatHelper.isSubordinate(owner, other)
        || OwnershipCompatHelper.isSubordinate(other, owner)) {
      return true;
    }
    // The reverse chain check runs only when the other player's level is a ServerLevel.
    return OwnershipCompatHelper.hasPermanentOwnershipChain(owner.serverLevel(), owner.getUUID(), other)
        || (other.level() instanceof ServerLevel otherLevel
            && OwnershipCompatHelper.hasPermanentOwnershipChain(otherLevel, other.getUUID(), owner));
  }

  /** Apre lo storage Melammu, cambia modalità o carica/lancia il Melammu. */
  public static boolean melammuDingir(
      ServerPlayer player, ManasSkillInstance instance, int mode, boolean shift, @Nullable ISpatialStorage storage) {
    // Mastery gates every branch, including the mode toggle.
    if (!instance.isMastered(player)) {
      player.displayClientMessage(
          Component.translatable("tensura.skill.not_mastered").withStyle(ChatFormatting.RED), true);
      return false;
    }

    // Toggling returns before the drain, so switching modes never consumes stored weapons.
    if (shift) {
      return toggleMelammuMode(player, instance);
    }

    // Drains first, so weapons deposited since the last use become EP before the storage reopens
    // or a shot is attempted.
    tickMelammuStorageDrain(instance, player);

    if (melammuMode(instance) == 0) {
      if (storage == null) {
        player.displayClientMessage(
            Component.translatable("trnightmare.skill.gilgamesh.melammu.storage_unavailable").withStyle(ChatFormatting.RED),
            true);
        return false;
      }
      // The open flag is set before the storage opens so other code can tell the Melammu storage
      // is the one on screen; clearMelammuOpen removes it.
      instance.getOrCreateTag().putBoolean("trnightmare_melammu_open", true);
      storage.openSpatialStorage(player, instance);
      return true;
    }

    return fireMelammu(player, instance, mode);
  }

  /**
   * Removes every sword, trident or projectile weapon from the storage and adds its EP to the
   * running total in the tag. Weapons worth zero EP are destroyed with no credit, and other items
   * stay. The container is saved, and the sound plays, only when at least one slot changed.
   */
  public static void tickMelammuStorageDrain(ManasSkillInstance instance, ServerPlayer player) {
    var container = loadMelammuStorage(instance, player.registryAccess());
    int slots = container.getContainerSize();
    boolean changed = false;
    long drained = 0L;

    CompoundTag tag = instance.getOrCreateTag();
    for (int i = 0; i < slots; i++) {
      ItemStack stack = container.getItem(i);
      if (stack.isEmpty() || !isMelammuWeapon(stack)) {
        continue;
      }
      double ep = weaponEpValue(stack);
      if (ep <= 0d) {
        container.setItem(i, ItemStack.EMPTY);
        changed = true;
        continue;
      }
      // The message total truncates each weapon's EP to a long, while the tag keeps the full
      // double sum.
      drained += (long) ep;
      tag.putDouble("trnightmare_melammu_ep", tag.getDouble("trnightmare_melammu_ep") + ep);
      container.setItem(i, ItemStack.EMPTY);
      changed = true;
    }

    if (!changed) {
      return;
    }
    saveMelammuStorage(instance, container, player.registryAccess());
    if (drained > 0L) {
      player.displayClientMessage(
          Component.translatable("trnightmare.skill.gilgamesh.melammu.stored", drained)
              .withStyle(ChatFormatting.GOLD),
          true);
    }
    player.level().playSound(
        null, player.blockPosition(), SoundEvents.ANVIL_DESTROY, SoundSource.PLAYERS, 0.8F, 0.7F);
  }

  /**
   * Builds a fresh container on each call; 10 is the NBT compound tag type, and a missing list
   * leaves the container empty.
   */
  public static SpatialStorageContainer loadMelammuStorage(ManasSkillInstance instance, HolderLookup.Provider registries) {
    SpatialStorageContainer container = new SpatialStorageContainer(MELAMMU_STORAGE_SLOTS, 1);
    container.fromTag(instance.getOrCreateTag().getList("trnightmare_melammu_spatial", 10), registries);
    return container;
  }

  public static void saveMelammuStorage(
      ManasSkillInstance instance, SpatialStorageContainer container, HolderLookup.Provider registries) {
    // markDirty lets the instance know its tag changed so the new contents persist.
    instance.getOrCreateTag().put("trnightmare_melammu_spatial", container.createTag(registries));
    instance.markDirty();
  }

  public static boolean isMelammuOpen(ManasSkillInstance instance) {
    return instance.getOrCreateTag().getBoolean("trnightmare_melammu_open");
  }

  public static void clearMelammuOpen(ManasSkillInstance instance) {
    instance.getOrCreateTag().remove("trnightmare_melammu_open");
  }

  private static boolean toggleMelammuMode(ServerPlayer player, ManasSkillInstance instance) {
    // Flips between 0 and 1; because melammuMode maps unknown values to 0, a corrupt stored mode
    // toggles to 1.
    int next = melammuMode(instance) == 0 ? 1 : 0;
    instance.getOrCreateTag().putInt("trnightmare_melammu_mode", next);
    instance.markDirty();
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.gilgamesh.melammu.mode." + next).withStyle(ChatFormatting.GOLD),
        true);
    return true;
  }

  private static int melammuMode(ManasSkillInstance instance) {
    int mode = instance.getOrCreateTag().getInt("trnightmare_melammu_mode");
    // Any stored value other than 0 or 1 reads as 0, the storage mode.
    return mode == 0 || mode == 1 ? mode : 0;
  }

  public static boolean isMelammuWeapon(ItemStack stack) {
    return stack.getItem() instanceof SwordItem
        || stack.getItem() instanceof TridentItem
        || stack.getItem() instanceof ProjectileWeaponItem;
  }

  /**
   * Runs as a small state machine on tag flags: a ready shot launches, a chant in progress returns
   * false, zero stored EP shows the empty message, and otherwise a new chant starts. The caster
   * must be inside their own territory.
   */
  private static boolean fireMelammu(ServerPlayer player, ManasSkillInstance instance, int mode) {
    if (!instance.isMastered(player)) {
      player.displayClientMessage(
          Component.translatable("tensura.skill.not_mastered").withStyle(ChatFormatting.RED), true);
      return false;
    }
    if (!inTerritoryOf(player, player.getUUID())) {
      player.displayClientMessage(
          Component.translatable("trnightmare.skill.gilgamesh.melammu.need_territory").withStyle(ChatFormatting.RED),
          true);
      return false;
    }

    CompoundTag tag = instance.getOrCreateTag();
    double stored = tag.getDouble("trnightmare_melammu_ep");
    // Ready is tested before chant, so once the countdown finishes the next use fires at once.
    if (tag.getBoolean("trnightmare_melammu_ready")) {
      return launchMelammu(player, instance, mode, stored);
    }
    if (tag.getBoolean("trnightmare_melammu_chant")) {
      return false;
    }
    if (stored <= 0d) {
      player.displayClientMessage(
          Component.translatable("trnightmare.skill.gilgamesh.melammu.empty").withStyle(ChatFormatting.GRAY), true);
      return false;
    }

    tag.putBoolean("trnightmare_melammu_chant", true);
    tag.putInt("trnightmare_melammu_chant_ttl", MELAMMU_CHANT_TICKS);
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.gilgamesh.melammu.chant").withStyle(ChatFormatting.LIGHT_PURPLE),
        true);
    player.level().playSound(
        null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.7F);
    return true;
  }

  /**
   * Meant to be called once per tick: with a TTL of 40, the 40th call flips chant to ready. If the
   * TTL key is missing it reads as 0, so the first call makes the shot ready at once.
   */
  public static void tickMelammuChant(ManasSkillInstance instance, Player player) {
    CompoundTag tag = instance.getOrCreateTag();
    if (!tag.getBoolean("trnightmare_melammu_chant")) {
      return;
    }
    int ttl = tag.getInt("trnightmare_melammu_chant_ttl") - 1;
    if (ttl > 0) {
      tag.putInt("trnightmare_melammu_chant_ttl", ttl);
      return;
    }
    tag.putBoolean("trnightmare_melammu_chant", false);
    tag.putBoolean("trnightmare_melammu_ready", true);
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.gilgamesh.melammu.ready").withStyle(ChatFormatting.GOLD), true);
  }

  private static boolean launchMelammu(ServerPlayer player, ManasSkillInstance instance, int mode, double stored) {
    // Example: 7,000 EP gives 20; 1,000 EP gives 2.86, raised to 10; 100,000 EP gives 285.7,
    // capped at 200.
    int charge = (int) Math.max(10, Math.min(200, stored / MELAMMU_FIRE_TO_CHARGE));
    MegiddoBubbleEntity bubble = new MegiddoBubbleEntity(player.level(), player);
    bubble.setSize(4.0F);
    bubble.setLife(80);
    bubble.setCharge(charge);
    bubble.setChainCharge(3);
    bubble.setMpCost(0d);
    bubble.setSkill(instance);
    bubble.setPos(player.getX(), player.getY() + 1.2d, player.getZ());
    player.level().addFreshEntity(bubble);

    Vec3 look = player.getLookAngle();
    // Targets are living, non-allied entities within 40 blocks of the caster's box whose direction
    // has a dot product above 0.25 with the look vector, about 75 degrees off centre at most.
    List<LivingEntity> targets = player.level().getEntitiesOfClass(
        LivingEntity.class,
        player.getBoundingBox().inflate(40.0d),
        e -> e.isAlive()
            && !e.isAlliedTo(player)
            && e != player
            && inFront(look, player.position(), e.position()));
    if (!targets.isEmpty()) {
      // The beam starts on the first entity in the returned list, which is not necessarily the
      // nearest one.
      bubble.startNewBeam(targets.getFirst());
    }

    // Stored EP and the ready flag reset only after a launch, and the 1,200-tick cooldown equals
    // 60 seconds.
    instance.getOrCreateTag().putDouble("trnightmare_melammu_ep", 0d);
    instance.getOrCreateTag().putBoolean("trnightmare_melammu_ready", false);
    player.level().playSound(
        null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 0.9F);
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.gilgamesh.melammu.fired", (int) stored)
            .withStyle(ChatFormatting.DARK_PURPLE),
        false);
    instance.setCoolDown(1200, mode);
    return true;
  }

  public static void godsResolutionStub(ServerPlayer player) {
    player.displayClientMessage(
        Component.translatable("trnightmare.skill.gilgamesh.gods_resolution.stub").withStyle(ChatFormatting.GOLD),
        false);
  }

  /**
   * EP from remaining durability, plus 5,000 per enchantment entry, plus 50,000 for a netherite
   * tier. Example: an unworn netherite sword with max damage 2031 and two enchantments gives
   * 507,750 + 10,000 + 50,000 = 567,750. An unenchanted, non-netherite item with no durability
   * scores 0.
   */
  private static double weaponEpValue(ItemStack stack) {
    double base = 0d;
    if (stack.getMaxDamage() > 0) {
      int dur = stack.getMaxDamage() - stack.getDamageValue();
      base += Math.max(0, dur) * MELAMMU_WEAPON_EP_FACTOR;
    }
    if (stack.isEnchanted()) {
      base += 5_000d * stack.getEnchantments().size();
    }
    if (stack.getItem() instanceof TieredItem ti && ti.getTier() == Tiers.NETHERITE) {
      base += 50_000d;
    }
    return base;
  }

  private static boolean inFront(Vec3 look, Vec3 origin, Vec3 target) {
    // Both vectors are unit length, so the dot product is the cosine of the angle; a target at the
    // exact origin normalizes to zero and counts as not in front.
    Vec3 dir = target.subtract(origin).normalize();
    return look.dot(dir) > 0.25d;
  }

  /**
   * Gathers the learned skills of one type as display names, using the skill's toString when the
   * name is null, drops duplicates and sorts them case-insensitively.
   */
  private static List<String> collectSkillNames(Player target, Skill.SkillType type) {
    List<String> names = new ArrayList<>();
    for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
      if (!(inst.getSkill() instanceof Skill s) || s.getType() != type) {
        continue;
      }
      MutableComponent name = s.getName();
      String resolved = name != null ? name.getString() : inst.getSkill().toString();
      if (!names.contains(resolved)) {
        names.add(resolved);
      }
    }
    names.sort(String.CASE_INSENSITIVE_ORDER);
    return names;
  }
}
