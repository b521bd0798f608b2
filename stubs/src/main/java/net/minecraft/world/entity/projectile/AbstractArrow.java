// Stand-in for Minecraft's AbstractArrow: an arrow-like projectile with base damage and pickup rules.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    protected boolean inGround;
    protected int inGroundTime;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private int life;
    private ItemStack pickupItemStack = ItemStack.EMPTY, firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); pickupItemStack = getDefaultPickupItem(); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickup, ItemStack weapon) {
        this(type, level); pickupItemStack = pickup.copy(); firedFromWeapon = weapon == null ? null : weapon.copy(); setPos(x, y, z);
    }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickup, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickup, weapon); setOwner(owner);
        if (owner instanceof Player) this.pickup = Pickup.ALLOWED;
    }
    protected abstract ItemStack getDefaultPickupItem();
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
    public ItemStack getWeaponItem() { return firedFromWeapon; }
    public void setBaseDamage(double d) { baseDamage = d; }
    public double getBaseDamage() { return baseDamage; }
    public void setCritArrow(boolean b) { critArrow = b; }
    public boolean isCritArrow() { return critArrow; }
    protected void doPostHurtEffects(LivingEntity target) {}
    @Override protected double getDefaultGravity() { return 0.05; }
    @Override public void tick() {
        super.tick();
        // Unlike Minecraft, a grounded arrow never falls when its block is removed, and with no
        // playerTouch no player can pick it up.
        if (inGround) { inGroundTime++; if (++life >= 1200) discard(); return; }
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) hitTargetOrDeflectSelf(hit);
        if (isRemoved()) return;
        if (!inGround) { move(MoverType.SELF, getDeltaMovement()); /* as the hit left it */ updateRotation(); setDeltaMovement(getDeltaMovement().scale(isInWater() ? 0.6 : 0.99)); applyGravity(); }
    }
    @Override protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        // The crit flag adds no random bonus damage here, unlike Minecraft.
        float dmg = (float) Math.ceil(Math.max(getDeltaMovement().length() * baseDamage, 0));
        Entity owner = getOwner();
        var source = damageSources().arrow(this, owner != null ? owner : this);
        if (target.hurt(source, dmg)) { if (target instanceof LivingEntity l) doPostHurtEffects(l); discard(); }
        else setDeltaMovement(getDeltaMovement().scale(-0.1));
    }
    @Override protected void onHitBlock(BlockHitResult hit) { setPos(hit.getLocation()); setDeltaMovement(Vec3.ZERO); inGround = true; shakeTime = 7; critArrow = false; }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putDouble("damage", baseDamage); tag.putBoolean("inGround", inGround); tag.putByte("pickup", (byte) pickup.ordinal()); tag.putBoolean("crit", critArrow); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); if (tag.contains("damage")) baseDamage = tag.getDouble("damage"); inGround = tag.getBoolean("inGround"); pickup = Pickup.values()[Math.min(2, tag.getByte("pickup"))]; critArrow = tag.getBoolean("crit"); }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
