package com.github.ixrotro.trnightmare.entity.mysticism;

import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Nuclear-flame effect entity. It plays the "nuclearflame" GeckoLib animation and, on its first server tick, damages
 * LivingEntities within {@link #explosionRadius} around it for {@link #storedDamage} using {@link #damageSource}
 * (generic damage if none is set).
 * <p>
 * NoGravity/NoPhysics/Invulnerable/Silent; the owner is excluded from damage; the entity discards itself once
 * {@link #lifeTicks} is set and reached.
 */
public class NuclearFlameEffectEntity extends AbstractMysticismGeoEntity {

	public static final int LIFE = 70;
	private static final EntityDataAccessor<Integer> DATA_PALETTE = SynchedEntityData.defineId(NuclearFlameEffectEntity.class, EntityDataSerializers.INT);
	/**
	 * The radius is mirrored here for the client renderer, while server damage reads the plain
	 * explosionRadius field.
	 */
	private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(NuclearFlameEffectEntity.class, EntityDataSerializers.FLOAT);

	private float storedDamage = 0f;
	private float explosionRadius = 5f;
	private LivingEntity owner = null;
	private DamageSource damageSource = null;
	private boolean hasDamaged = false;
	/** Lifespan in ticks; zero or less means the entity never discards itself. */
	private int lifeTicks = -1;

	public NuclearFlameEffectEntity(EntityType<? extends NuclearFlameEffectEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setInvulnerable(true);
		this.setSilent(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_RADIUS, 5.0F);
		builder.define(DATA_PALETTE, 0);
	}

	public void setStoredDamage(float storedDamage) {
		this.storedDamage = storedDamage;
	}

	public void setExplosionRadius(float radius) {
		this.explosionRadius = radius;
		this.entityData.set(DATA_RADIUS, radius);
	}

	/** Selects which palette the effect renders with. */
	public void setPalette(int palette) {
		this.entityData.set(DATA_PALETTE, palette);
	}

	public int getPalette() {
		return this.entityData.get(DATA_PALETTE);
	}

	public void setOwner(LivingEntity owner) {
		this.owner = owner;
	}

	public void setDamageSource(DamageSource source) {
		this.damageSource = source;
	}

	public float getDisplayRadius() {
		return this.entityData.get(DATA_RADIUS);
	}

	/** Sets the lifespan after which the entity discards itself. */
	public void setLifeTicks(int lifeTicks) {
		this.lifeTicks = lifeTicks;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "main", 0, state -> {
			state.setAnimation(RawAnimation.begin().thenPlay("nuclearflame"));
			return PlayState.CONTINUE;
		}));
	}

	@Override
	public void tick() {
		super.tick();
		if (!this.level().isClientSide && !this.hasDamaged) {
			this.hasDamaged = true;
			// hasDamaged is already set, so damage, radius, owner and source must be set before
			// the first server tick. Later values are ignored, and zero or negative damage makes
			// the burst do nothing.
			if (this.storedDamage > 0f) {
				float radius = this.explosionRadius;
				DamageSource src = this.damageSource != null ? this.damageSource : this.damageSources().generic();
				// inflate grows the box by the radius on every side, which gives a cube rather
				// than a sphere. With radius 5, a box 1 block wide becomes 11 wide, so the corners
				// reach beyond 5.
				List<LivingEntity> nearby = this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(radius),
						e -> e.isAlive() && !e.is(this.owner));
				for (LivingEntity target : nearby) {
					target.hurt(src, this.storedDamage);
				}
			}
		}
		if (this.lifeTicks > 0 && this.tickCount >= this.lifeTicks) {
			this.discard();
		}
	}
}
