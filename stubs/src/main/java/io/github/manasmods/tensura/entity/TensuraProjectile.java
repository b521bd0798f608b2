// Stand-in for Tensura's TensuraProjectile: a projectile carrying the skill that made it and its damage, size, life and costs.
package io.github.manasmods.tensura.entity;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TensuraProjectile extends Projectile implements GeoEntity {
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    protected @Nullable ManasSkillInstance skill;
    protected int mode, life = -1, burnTicks, delayTick, areaLife, charge, chainCharge;
    protected float damage, secondaryDamage, size = 1.0F, height = 1.0F, knockForce, explosionRadius, range, lookDistance, effectRange,
            areaRadius, visualSize = 1.0F, hitRadius, radius;
    protected double mpCost, apCost;
    protected int color = 0xFFFFFF;
    protected boolean followingOwner, piercingEntity, ignoreInvulnerabilityOnHit, visible = true, limited, magic;
    protected @Nullable Vec3 targetPos, delayVec, ownerOffset;
    protected @Nullable MobEffectInstance mobEffect;
    protected @Nullable LivingEntity homingTarget;

    public TensuraProjectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    public @Nullable ManasSkillInstance getSkill() { return skill; }
    public void setSkill(@Nullable ManasSkillInstance skill) { this.skill = skill; }
    public void setSkill(LivingEntity owner, ManasSkillInstance instance, ManasSkill skill, int mode) { setOwner(owner); this.skill = instance; this.mode = mode; }
    public void setSkill(LivingEntity owner, ManasSkillInstance instance, ManasSkill skill, int mode, float damage) { setSkill(owner, instance, skill, mode); this.damage = damage; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public float getSecondaryDamage() { return secondaryDamage; }
    public void setSecondaryDamage(float damage) { this.secondaryDamage = damage; }
    public void setBaseDamage(float damage) { this.damage = damage; }
    public void setTensuraDamage(float damage) { this.damage = damage; }
    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public float getVisualSize() { return visualSize; }
    public void setVisualSize(float size) { this.visualSize = size; }
    public int getLife() { return life; }
    public void setLife(int life) { this.life = life; }
    public double getMpCost() { return mpCost; }
    public void setMpCost(double cost) { this.mpCost = cost; }
    public double getApCost() { return apCost; }
    public void setApCost(double cost) { this.apCost = cost; }
    public void setKnockForce(float force) { this.knockForce = force; }
    public void setExplosionRadius(float radius) { this.explosionRadius = radius; }
    public void setBurnTicks(int ticks) { this.burnTicks = ticks; }
    public float getRange() { return range; }
    public void setRange(float range) { this.range = range; }
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public void setLookDistance(float distance) { this.lookDistance = distance; }
    public void setEffectRange(float range) { this.effectRange = range; }
    public void setAreaRadius(float radius) { this.areaRadius = radius; }
    public void setAreaLife(int life) { this.areaLife = life; }
    public void setHitRadius(float radius) { this.hitRadius = radius; }
    public void setCharge(int charge) { this.charge = charge; }
    public void setChainCharge(int charge) { this.chainCharge = charge; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public boolean isFollowingOwner() { return followingOwner; }
    public void setFollowingOwner(boolean following) { this.followingOwner = following; }
    public boolean piercingEntity() { return piercingEntity; }
    public void setPiercingEntity(boolean piercing) { this.piercingEntity = piercing; }
    public boolean piercingBlock() { return false; }
    public void setIgnoreInvulnerabilityOnHit(boolean ignore) { this.ignoreInvulnerabilityOnHit = ignore; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setLimited(boolean limited) { this.limited = limited; }
    public void setMagic(boolean magic) { this.magic = magic; }
    public void setMobEffect(@Nullable MobEffectInstance effect) { this.mobEffect = effect; }
    public void setHomingTarget(@Nullable LivingEntity target) { this.homingTarget = target; }
    public @Nullable Vec3 getTargetPos() { return targetPos; }
    public void setTargetPos(double x, double y, double z) { this.targetPos = new Vec3(x, y, z); }
    public void setDelayTick(int ticks) { this.delayTick = ticks; }
    public void setDelayVec(Vec3 vec) { this.delayVec = vec; }
    public void setOwnerOffset(Vec3 offset) { this.ownerOffset = offset; }
    public void setDelaySizeChange(float change) { this.size += change; }
    protected float speed = 1.5F, health = 1.0F;
    protected int age;
    protected @Nullable LivingEntity target;
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = health; }
    public @Nullable LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }

    protected @Nullable Element element;
    protected boolean elementalAttack;
    public @Nullable Element getElement() { return element; }
    public void setElement(@Nullable Element element) { this.element = element; }
    public void setElementalAttack(boolean elementalAttack) { this.elementalAttack = elementalAttack; }
    /** Whether the projectile may change blocks: the level's mob-griefing rule. */
    public boolean shouldGrief() { return level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING); }
    /** The owner's own instance of the projectile's skill (the carried copy when the owner lacks it). */
    public @Nullable ManasSkillInstance getSkillInstance(LivingEntity owner) {
        if (skill == null) return null;
        return io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(owner).getSkill(skill.getSkill()).orElse(skill);
    }
    public ResourceKey<DamageType> getDamageType() { return TensuraDamageTypes.MAGIC_GENERIC; }
    public String getMagic() { return "magic"; }
    public ResourceLocation[] getTextureLocation() { return new ResourceLocation[0]; }
    public Optional<SoundEvent> hitSound() { return Optional.empty(); }
    public boolean shouldDiscardInLava() { return false; }
    public boolean shouldDiscardInWater() { return false; }
    public void flyingParticles() {}
    public void hitParticles(double x, double y, double z) {}

    /** A source of this projectile's damage type from its owner, carrying its skill, mode and costs. */
    public DamageSource getDamageSource(ResourceKey<DamageType> type, float costMultiplier) {
        DamageSource source = TensuraDamageTypes.getIndirectEntityDamageSource(level(), type, this, getOwner());
        TensuraDamageSource t = (TensuraDamageSource) source;
        t.tensura$setAbilityInstance(skill);
        t.tensura$setAbilityMode(mode);
        if (skill != null) t.tensura$setSourceAbility(new AbilitySlot(skill.getSkill(), mode));
        t.tensura$setMagiculeCost(mpCost * costMultiplier);
        t.tensura$setAuraCost(apCost * costMultiplier);
        t.tensura$setElement(getElement());
        return source;
    }
    public DamageSource getDamageSource() { return getDamageSource(getDamageType(), 1.0F); }

    /** Deals this projectile's damage to the target; returns whether it was hurt. */
    protected boolean dealDamage(Entity target) {
        if (ignoreInvulnerabilityOnHit) target.invulnerableTime = 0;
        return target.hurt(getDamageSource(), damage);
    }
    /** Deals {@code damage}, scaled by {@code multiplier}, with this projectile's source. */
    protected boolean dealDamage(Entity target, float damage, float multiplier) {
        if (ignoreInvulnerabilityOnHit) target.invulnerableTime = 0;
        return target.hurt(getDamageSource(), damage * multiplier);
    }
    protected boolean hitEntity(Entity entity, EntityEvents.ProjectileHitResult result) { return dealDamage(entity); }

    @Override protected void onHitEntity(EntityHitResult hit) { hitEntity(hit.getEntity(), EntityEvents.ProjectileHitResult.DEFAULT); }
    @Override protected void onHitBlock(BlockHitResult hit) { if (!piercingBlock()) discard(); }

    /** Places the projectile at the shooter's eyes and fires it along the shooter's view. */
    public void setPosAndShoot(LivingEntity shooter) {
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        shootFromRotation(shooter, shooter.getXRot(), shooter.getYRot(), 0.0F, speed, 0.0F);
    }
    public void shootFromRot(Vec3 direction) { shoot(direction.x, direction.y, direction.z, speed, 0.0F); }
    public void shootToward(LivingEntity target, Vec3 from, float velocity, float inaccuracy) {
        Vec3 d = target.getEyePosition().subtract(from);
        shoot(d.x, d.y, d.z, velocity, inaccuracy);
    }
    public void shootToward(LivingEntity target, float velocity, float inaccuracy) { shootToward(target, position(), velocity, inaccuracy); }
    public void shootFromBehind(Entity target, float velocity, float inaccuracy) {
        Vec3 behind = target.position().subtract(target.getLookAngle().scale(2.0)).add(0, target.getBbHeight() / 2, 0);
        setPos(behind.x, behind.y, behind.z);
        Vec3 d = target.position().subtract(behind);
        shoot(d.x, d.y, d.z, velocity, inaccuracy);
    }
    public void updateShootRotation() { updateRotation(); }
    /** Faces the given motion: its yaw and/or pitch at once (and their previous values, so nothing lerps). */
    public void updateRotation(Vec3 motion, boolean yaw, boolean pitch) {
        if (yaw) { setYRot((float) (net.minecraft.util.Mth.atan2(motion.x, motion.z) * 180 / Math.PI)); yRotO = getYRot(); }
        if (pitch) { setXRot((float) (net.minecraft.util.Mth.atan2(motion.y, motion.horizontalDistance()) * 180 / Math.PI)); xRotO = getXRot(); }
    }

    /** Ages (discarded at the end of its life), then flies on along its motion, hitting what lies on the way; at rest it hits nothing. */
    @Override public void tick() {
        super.tick();
        age++;
        if (life > 0 && tickCount >= life && !level().isClientSide()) discard();
        if (isRemoved() || getDeltaMovement().lengthSqr() == 0) return;
        net.minecraft.world.phys.HitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) hitTargetOrDeflectSelf(hit);
        if (!isRemoved()) move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
    }
}
