/*
 * Keeps a hitbox part's box size in a field that getDimensions returns, so resize only needs to
 * swap it and refresh. The part has no synced or saved data, and each hit is passed on to the
 * parent.
 */
package com.github.ixrotro.trnightmare.entity.hell;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A hitbox segment of {@link GrandmawEntity}. Each part has its own resizable bounding box, is
 * never saved, and forwards any hit to the parent boss.
 */
public class GrandmawPart extends PartEntity<GrandmawEntity> {
	private EntityDimensions size;
	/**
	 * Fixed at construction and passed unchanged to hurtFromPart with every hit.
	 */
	private final boolean fin;

	/** Whether this part can currently be picked (targeted). */
	boolean exposed;

	public GrandmawPart(GrandmawEntity parent, float width, float height, boolean fin) {
		super(parent);
		this.fin = fin;
		this.size = EntityDimensions.scalable(width, height);
		this.refreshDimensions();
	}

	void resize(float width, float height) {
		// The 0.01 tolerance skips needless refreshes; for example, going from 1.25 to 1.255 keeps
		// the old box.
		if (Math.abs(this.size.width() - width) > 0.01F || Math.abs(this.size.height() - height) > 0.01F) {
			this.size = EntityDimensions.scalable(width, height);
			this.refreshDimensions();
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.@NotNull Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
	}

	@Override
	public boolean isPickable() {
		// The part can be targeted only while the parent lives and exposed is set.
		return getParent().isAlive() && this.exposed;
	}

	@Override
	public @Nullable ItemStack getPickResult() {
		return getParent().getPickResult();
	}

	@Override
	public boolean hurt(@NotNull DamageSource source, float amount) {
		return !this.isInvulnerableTo(source) && getParent().hurtFromPart(source, amount, this.fin);
	}

	@Override
	public boolean is(@NotNull Entity entity) {
		// Treats the parent as equal to this part, so identity checks against the boss also match
		// its parts.
		return this == entity || getParent() == entity;
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	public @NotNull EntityDimensions getDimensions(@NotNull Pose pose) {
		// The pose is ignored, so every pose gets the same box.
		return this.size;
	}
}
