/*
 * Keeps the saved data for one placed domicile door: an optional owner UUID, a store flag, an
 * optional exterior dimension key, a door flag and a version number. Each setter calls
 * setChanged() so that the chunk saves the new value. saveAdditional writes only the fields that
 * are set, and loadAdditional reads them back. When a key is absent, loadAdditional restores the
 * field's default instead of keeping the old value. getUpdateTag reuses saveAdditional, so clients
 * receive the same fields that are written to disk.
 */
package com.github.ixrotro.trnightmare.block;

import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DomicileDoorBlockEntity extends BlockEntity {

    private static final String TAG_OWNER_UUID = "OwnerUUID";
    private static final String TAG_IS_STORE = "IsStore";
    private static final String TAG_EXTERIOR_DIMENSION = "ExteriorDimension";
    private static final String TAG_IS_DOOR = "IsDoor";
    private static final String TAG_VERSION = "DoorVersion";

    /**
     * Null means no owner; in that case the OwnerUUID key is left out of the saved tag entirely.
     */
    @Nullable private UUID ownerUuid;
    private boolean isStore;
    @Nullable private ResourceKey<Level> exteriorDimension;
    /**
     * Defaults to true, and loadAdditional falls back to true when the tag has no IsDoor key.
     */
    private boolean isDoor = true;
    /**
     * -1 is the unset value, both for new block entities and for tags that lack DoorVersion.
     */
    private long version = -1;

    /**
     * Used when the block creates its entity; it binds the entity to the registered domicile door
     * type.
     */
    public DomicileDoorBlockEntity(BlockPos pos, BlockState state) {
        super(NightmareBlocks.DOMICILE_DOOR_BE.get(), pos, state);
    }

    /**
     * Lets a caller supply a different BlockEntityType while keeping the same stored fields.
     */
    public DomicileDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ─── State accessors ──────────────────────────────────────────────────────

    @Nullable
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public void setOwnerUuid(@Nullable UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
        setChanged();
    }

    public boolean isStore() {
        return isStore;
    }

    public void setStore(boolean store) {
        isStore = store;
        setChanged();
    }

    @Nullable
    public ResourceKey<Level> getExteriorDimension() {
        return exteriorDimension;
    }

    public void setExteriorDimension(@Nullable ResourceKey<Level> exteriorDimension) {
        this.exteriorDimension = exteriorDimension;
        setChanged();
    }

    public boolean isDoor() {
        return isDoor;
    }

    public void setDoor(boolean door) {
        isDoor = door;
        setChanged();
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
        setChanged();
    }

    // ─── Save / Load ──────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        if (ownerUuid != null) {
            tag.putUUID(TAG_OWNER_UUID, ownerUuid);
        }
        tag.putBoolean(TAG_IS_STORE, isStore);

        if (exteriorDimension != null) {
            // Stored as the "namespace:path" text of the key's location, such as
            // "minecraft:the_nether", because the key object itself cannot go into NBT directly.
            tag.putString(TAG_EXTERIOR_DIMENSION, exteriorDimension.location().toString());
        }

        tag.putBoolean(TAG_IS_DOOR, isDoor);
        tag.putLong(TAG_VERSION, version);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // hasUUID checks for the form that putUUID writes. The else branch clears any owner
        // already held, so reloading a tag with no owner really drops it.
        if (tag.hasUUID(TAG_OWNER_UUID)) {
            ownerUuid = tag.getUUID(TAG_OWNER_UUID);
        } else {
            ownerUuid = null;
        }

        // getBoolean yields false when the key is missing, which matches the field's default.
        isStore = tag.getBoolean(TAG_IS_STORE);

        if (tag.contains(TAG_EXTERIOR_DIMENSION)) {
            String dimStr = tag.getString(TAG_EXTERIOR_DIMENSION);
            // Rebuilds the dimension key from the text that saveAdditional wrote, inside the
            // dimension registry.
            ResourceLocation dimLoc = ResourceLocation.parse(dimStr);
            exteriorDimension = ResourceKey.create(Registries.DIMENSION, dimLoc);
        } else {
            exteriorDimension = null;
        }

        // Tags saved without IsDoor keep the default true rather than reading false.
        isDoor = tag.contains(TAG_IS_DOOR) ? tag.getBoolean(TAG_IS_DOOR) : true;
        version = tag.contains(TAG_VERSION) ? tag.getLong(TAG_VERSION) : -1;
    }

    // ─── Client sync ──────────────────────────────────────────────────────────

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The base update tag carries none of these fields, so they are added here to reach the
        // client on chunk load.
        saveAdditional(tag, registries);
        return tag;
    }
}
