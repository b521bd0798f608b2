/*
 * Snapshots a player's game mode, vitals, position, inventory, effects, learned skills as NBT,
 * attribute bases and modifier ids, magicule/aura and one ability slot, then puts them back.
 * capture must run before applyTestMode: the energy modifier added afterwards is then absent from
 * the snapshot, so restoreAttributes strips it again. restore runs each area inside step, which
 * turns any throwable into a problem string, so one failing area never stops the later ones.
 */
package com.github.ixrotro.trnightmare.command.smoketest;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Reversible snapshot of the prepared player: every learned skill, attribute modifier,
 * magicule/aura, ability slot, status effect, inventory, position, dimension, game mode and vitals.
 */
public final class SmokeTestPlayerState {
  /** Transient modifier that raises max magicule and max aura by {@link #ENERGY_BONUS} during the test. */
  public static final ResourceLocation ENERGY_MODIFIER =
      ResourceLocation.fromNamespaceAndPath("trnightmare", "smoketest_energy");
  public static final double ENERGY_BONUS = 20_000_000.0;

  /**
   * Only modifier ids are kept, not their amounts, so a modifier whose value changed under the
   * same id survives restore unchanged.
   */
  private record AttributeSnapshot(double base, Set<ResourceLocation> modifiers) {}

  private GameType gameType;
  private boolean invulnerable;
  private float health;
  private int food;
  private float saturation;
  private ResourceKey<Level> dimension;
  private double x;
  private double y;
  private double z;
  private float yRot;
  private float xRot;
  private ListTag inventory;
  private int selectedSlot;
  private final List<MobEffectInstance> effects = new ArrayList<>();
  /**
   * Insertion order is kept, so restore relearns missing skills in the order they were captured.
   */
  private final Map<ResourceLocation, CompoundTag> skills = new LinkedHashMap<>();
  private final Map<Holder<Attribute>, AttributeSnapshot> attributes = new HashMap<>();
  /**
   * Magicule and aura stay 0 when the player had no existence storage at capture; restore would
   * then write 0 if the storage exists by then.
   */
  private double magicule;
  private double aura;
  private int activePreset;
  /**
   * Null when there was no ability storage or no slot 0; restore writes an empty slot in that
   * case.
   */
  private CompoundTag slotZero;

  public static SmokeTestPlayerState capture(ServerPlayer player) {
    SmokeTestPlayerState s = new SmokeTestPlayerState();
    s.gameType = player.gameMode.getGameModeForPlayer();
    s.invulnerable = player.isInvulnerable();
    s.health = player.getHealth();
    s.food = player.getFoodData().getFoodLevel();
    s.saturation = player.getFoodData().getSaturationLevel();
    s.dimension = player.level().dimension();
    s.x = player.getX();
    s.y = player.getY();
    s.z = player.getZ();
    s.yRot = player.getYRot();
    s.xRot = player.getXRot();
    s.inventory = player.getInventory().save(new ListTag());
    s.selectedSlot = player.getInventory().selected;
    // Each effect is copied, so the live instances ticking down during the test do not change the
    // snapshot.
    for (MobEffectInstance effect : player.getActiveEffects()) s.effects.add(new MobEffectInstance(effect));
    for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
      ResourceLocation id = instance.getSkillId();
      // Skills without an id are skipped here, and restoreSkills also leaves id-less skills in
      // place.
      if (id != null) s.skills.put(id, instance.toNBT());
    }
    // Only attributes the player actually holds are tracked.
    BuiltInRegistries.ATTRIBUTE.holders().forEach(holder -> {
      // hasAttribute is checked first so that attributes the player does not hold are never looked
      // up.
      AttributeInstance inst = player.getAttributes().hasAttribute(holder) ? player.getAttribute(holder) : null;
      if (inst == null) return;
      Set<ResourceLocation> ids = new HashSet<>();
      for (AttributeModifier modifier : inst.getModifiers()) ids.add(modifier.id());
      s.attributes.put(holder, new AttributeSnapshot(inst.getBaseValue(), ids));
    });
    IExistence existence = TensuraStorages.getExistenceFrom(player);
    if (existence != null) {
      s.magicule = existence.getMagicule();
      s.aura = existence.getAura();
    }
    IAbility ability = TensuraStorages.getAbilityFrom(player);
    if (ability != null) {
      s.activePreset = ability.getActivePreset();
      AbilitySlot slot = ability.getAbilitySlot(0);
      s.slotZero = slot == null ? null : slot.serialize();
    }
    return s;
  }

  /**
   * This is a view of the snapshot map, not a copy, so removing from it changes what restore
   * brings back.
   */
  public Set<ResourceLocation> originalSkillIds() {
    return skills.keySet();
  }

  public CompoundTag originalSkill(ResourceLocation id) {
    return skills.get(id);
  }

  /**
   * True only for skills the player had learned at capture time.
   */
  public boolean ownedSkill(ResourceLocation id) {
    return skills.containsKey(id);
  }

  public ResourceKey<Level> dimension() {
    return dimension;
  }

  public double x() {
    return x;
  }

  public double y() {
    return y;
  }

  public double z() {
    return z;
  }

  public float yRot() {
    return yRot;
  }

  public float xRot() {
    return xRot;
  }

  /** Temporary test-mode gates (restored via the capture): survival but invulnerable + energy. */
  public void applyTestMode(ServerPlayer player) {
    player.setGameMode(GameType.SURVIVAL);
    player.setInvulnerable(true);
    addEnergyModifier(player, TensuraAttributes.MAX_MAGICULE);
    addEnergyModifier(player, TensuraAttributes.MAX_AURA);
  }

  private static void addEnergyModifier(ServerPlayer player, Holder<Attribute> attribute) {
    AttributeInstance inst = player.getAttribute(attribute);
    // The hasModifier check keeps repeated calls from adding a second modifier with the same id.
    if (inst != null && !inst.hasModifier(ENERGY_MODIFIER)) {
      inst.addTransientModifier(new AttributeModifier(ENERGY_MODIFIER, ENERGY_BONUS,
          AttributeModifier.Operation.ADD_VALUE));
    }
  }

  /** Restore; returns the human-readable problems encountered (empty = clean restore). */
  public List<String> restore(ServerPlayer player, MinecraftServer server) {
    List<String> problems = new ArrayList<>();
    step(problems, "skills", () -> restoreSkills(player, problems));
    step(problems, "attributes", () -> restoreAttributes(player));
    step(problems, "energy", () -> {
      IExistence existence = TensuraStorages.getExistenceFrom(player);
      if (existence != null) {
        existence.setMagicule(magicule);
        existence.setAura(aura);
        existence.markDirty();
      }
    });
    step(problems, "ability slot", () -> {
      IAbility ability = TensuraStorages.getAbilityFrom(player);
      if (ability != null) {
        ability.setActivePreset(activePreset);
        // A null capture becomes an empty slot. The slot is written into the captured preset at
        // index 0.
        AbilitySlot restored = slotZero == null ? AbilitySlot.getEmpty() : AbilitySlot.fromNBT(slotZero);
        ability.setAbilitySlot(activePreset, 0, restored);
        ability.markDirty();
      }
    });
    step(problems, "inventory", () -> {
      // Item use is stopped and any open menu closed before the stacks are replaced by the saved
      // list.
      player.stopUsingItem();
      player.closeContainer();
      player.getInventory().load(inventory);
      player.getInventory().selected = selectedSlot;
      player.inventoryMenu.broadcastChanges();
    });
    step(problems, "effects", () -> {
      player.removeAllEffects();
      for (MobEffectInstance effect : effects) player.addEffect(new MobEffectInstance(effect));
    });
    step(problems, "position", () -> {
      // If the captured dimension is not loaded, the teleport is skipped and no problem is
      // recorded.
      ServerLevel level = server.getLevel(dimension);
      if (level != null) player.teleportTo(level, x, y, z, yRot, xRot);
    });
    step(problems, "game mode", () -> player.setGameMode(gameType));
    // Last: invulnerability off and the captured health (at least 1), food and saturation back.
    step(problems, "vitals", () -> {
      player.clearFire();
      player.setInvulnerable(invulnerable);
      // The health is clamped between 1 and the current max. A captured 0 becomes 1, and a
      // captured 30 with a max of 20 becomes 20.
      player.setHealth(Math.min(Math.max(health, 1.0F), player.getMaxHealth()));
      player.getFoodData().setFoodLevel(food);
      player.getFoodData().setSaturation(saturation);
    });
    return problems;
  }

  private void restoreSkills(ServerPlayer player, List<String> problems) {
    SkillStorage storage = SkillAPI.getSkillsFrom(player);
    // Clear held skills, forget every skill learned during the test, then restore the captured ones.
    storage.getHeldSkills().clear();
    // The list is copied because forgetSkill changes the learned set while it is being walked.
    for (ManasSkillInstance instance : new ArrayList<>(storage.getLearnedSkills())) {
      ResourceLocation id = instance.getSkillId();
      if (id != null && !skills.containsKey(id)) {
        try {
          if (instance.isToggled()) {
            // Toggle an active skill off before forgetting it.
            SmokeTestSkillOps.toggle(player, storage, instance);
          }
        } catch (Throwable t) {
          // Toggle and forget failures are recorded separately, so a skill that fails to toggle
          // off is still forgotten.
          problems.add("toggle off " + id + ": " + t);
        }
        try {
          storage.forgetSkill(instance.getSkill());
        } catch (Throwable t) {
          problems.add("forget " + id + ": " + t);
        }
      }
    }
    for (Map.Entry<ResourceLocation, CompoundTag> e : skills.entrySet()) {
      // Captured skills that are now missing are relearned from a copy of their NBT, so the
      // snapshot tag itself is never handed to storage.
      ManasSkillInstance current = storage.getSkill(e.getKey()).orElse(null);
      try {
        if (current == null) {
          ManasSkillInstance restored = ManasSkillInstance.fromNBT(e.getValue().copy());
          storage.learnSkill(restored);
        } else {
          // A skill whose current NBT already equals the captured tag is left untouched, with no
          // toggle and no dirty mark.
          if (current.toNBT().equals(e.getValue())) continue;
          // Reconcile the toggle state through the skill's own toggle before overwriting the data.
          boolean wasToggled = ManasSkillInstance.fromNBT(e.getValue().copy()).isToggled();
          if (current.isToggled() != wasToggled) {
            SmokeTestSkillOps.toggle(player, storage, current);
          }
          current.deserialize(e.getValue().copy());
          current.markDirty();
        }
      } catch (Throwable t) {
        problems.add("restore " + e.getKey() + ": " + t);
      }
    }
    // The storage is marked dirty once at the end, even when every skill failed or nothing
    // changed.
    storage.markDirty();
  }

  private void restoreAttributes(ServerPlayer player) {
    BuiltInRegistries.ATTRIBUTE.holders().forEach(holder -> {
      // Any modifier whose id was not captured is removed. An attribute gained during the test has
      // no snapshot, so it loses every modifier and keeps its base value. Modifiers removed during
      // the test are not re-added.
      if (!player.getAttributes().hasAttribute(holder)) return;
      AttributeInstance inst = player.getAttribute(holder);
      if (inst == null) return;
      AttributeSnapshot snap = attributes.get(holder);
      List<ResourceLocation> remove = new ArrayList<>();
      for (AttributeModifier modifier : inst.getModifiers()) {
        if (snap != null && snap.modifiers().contains(modifier.id())) continue;
        remove.add(modifier.id());
      }
      for (ResourceLocation id : remove) inst.removeModifier(id);
      // The base value is written only when it differs from the captured one.
      if (snap != null && inst.getBaseValue() != snap.base()) inst.setBaseValue(snap.base());
    });
  }

  /**
   * Catches Throwable, including errors, and records it as "area: exception" so that restore can
   * go on to the next area.
   */
  private static void step(List<String> problems, String what, Runnable action) {
    try {
      action.run();
    } catch (Throwable t) {
      problems.add(what + ": " + t);
    }
  }
}
