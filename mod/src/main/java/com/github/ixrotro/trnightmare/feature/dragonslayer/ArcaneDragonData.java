package com.github.ixrotro.trnightmare.feature.dragonslayer;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * World record for the Arcane Dragon Slayer: whether it is currently in the
 * world and which player, if any, owns it.
 *
 * One record, held by the overworld's data storage.
 */
public final class ArcaneDragonData extends SavedData {
  private static final String DATA_ID = "trnightmare_arcane_dragon";
  /**
   * The null third argument means no data-fix type is applied on load. ArcaneDragonData::new gives
   * a fresh record: not in the world, no owner, empty name.
   */
  private static final Factory<ArcaneDragonData> FACTORY =
      new Factory<>(ArcaneDragonData::new, ArcaneDragonData::load, null);

  private boolean inWorld;
  @Nullable
  private UUID owner;
  private String ownerName = "";

  public static ArcaneDragonData get(MinecraftServer server) {
    // Always the overworld's storage, so every dimension reads and writes this one record. It is
    // loaded from disk on first use, or created fresh if none exists.
    return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
  }

  public boolean inWorld() {
    return inWorld;
  }

  @Nullable
  public UUID owner() {
    return owner;
  }

  public String ownerName() {
    return ownerName;
  }

  /** Not in the world and owned by nobody. */
  public boolean free() {
    return !inWorld && owner == null;
  }

  /** Marks it as present in the world, leaving the owner as it is. */
  public void dropped() {
    inWorld = true;
    // Without setDirty the change is not written when the world saves.
    setDirty();
  }

  /** A player now owns it; it is no longer in the world. */
  public void claim(UUID player, String name) {
    inWorld = false;
    owner = player;
    ownerName = name;
    setDirty();
  }

  /** In the world and owned by nobody. */
  public void sealed() {
    inWorld = true;
    owner = null;
    ownerName = "";
    setDirty();
  }

  /** Neither in the world nor owned by anyone. */
  public void lost() {
    inWorld = false;
    owner = null;
    ownerName = "";
    setDirty();
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    tag.putBoolean("inWorld", inWorld);
    // The owner is written only when present; load reads a missing "owner" tag as no owner.
    if (owner != null) tag.putUUID("owner", owner);
    tag.putString("ownerName", ownerName);
    return tag;
  }

  public static ArcaneDragonData load(CompoundTag tag, HolderLookup.Provider registries) {
    ArcaneDragonData data = new ArcaneDragonData();
    data.inWorld = tag.getBoolean("inWorld");
    data.owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
    // A missing "ownerName" reads as "", matching the unowned default.
    data.ownerName = tag.getString("ownerName");
    return data;
  }
}
