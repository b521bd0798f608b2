// Stand-in for Minecraft's Mob: target, goals, navigation and controls; plain state, no game engine.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Keeps a mob's target, goal selectors, controls and flags as plain fields, and serverAiStep ticks
 * them in order. Unlike Minecraft, this stub has no despawning, no leashing and no spawn-position
 * checks.
 */
public abstract class Mob extends LivingEntity implements Targeting {
    public final GoalSelector goalSelector = new GoalSelector(), targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    protected int xpReward;
    @Override protected int getBaseExperienceReward() { return xpReward; }
    public int ambientSoundTime;
    private LivingEntity target;
    private boolean persistenceRequired, aggressive, noAi, leftHanded, canPickUpLoot;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl(this);
        lookControl = new LookControl(this);
        jumpControl = new JumpControl(this);
        navigation = createNavigation(level);
        sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16).add(Attributes.ATTACK_KNOCKBACK); }
    /**
     * Always true in this stub, unlike Minecraft, which checks the block below the spawn position.
     */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) { return true; }
    protected void registerGoals() {}
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) { return data; }
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) { return true; }
    /**
     * Always true here, unlike Minecraft, which refuses spawns into liquid or into colliding
     * entities.
     */
    public boolean checkSpawnObstruction(net.minecraft.world.level.LevelReader level) { return true; }
    public int getMaxSpawnClusterSize() { return 4; }

    public LivingEntity getTarget() { return target; }
    /** LivingChangeTargetEvent first: cancelled, the old target stays; else the target it names is set. */
    public void setTarget(LivingEntity t) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, t));
        if (!event.isCanceled()) target = event.getNewAboutToBeSetTarget();
    }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean b) { aggressive = b; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean b) { noAi = b; }
    @Override public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean b) { canPickUpLoot = b; }
    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);
    private final java.util.Map<net.minecraft.world.level.pathfinder.PathType, Float> pathfindingMalus = new java.util.EnumMap<>(net.minecraft.world.level.pathfinder.PathType.class);
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    protected float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085f); }
    public void setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType t, float malus) { pathfindingMalus.put(t, malus); }
    /** Puts the stack in its slot when that slot is empty; returns what was equipped (or EMPTY). */
    public net.minecraft.world.item.ItemStack equipItemIfPossible(net.minecraft.world.item.ItemStack s) {
        EquipmentSlot slot = getEquipmentSlotForItem(s);
        if (!getItemBySlot(slot).isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack one = s.copyWithCount(1);
        setItemSlot(slot, one);
        return one;
    }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean requiresCustomPersistence() { return isPassenger(); }
    public boolean removeWhenFarAway(double distance) { return true; }
    /**
     * Empty in this stub, so mobs never despawn; Minecraft removes far-off mobs and peaceful-mode
     * mobs here.
     */
    @Override public void checkDespawn() {}
    protected boolean shouldDespawnInPeaceful() { return false; }
    /** Called after the mob eats something. */
    public void ate() {}

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }
    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    public void setZza(float f) { zza = f; }
    public boolean isWithinRestriction() { return isWithinRestriction(blockPosition()); }
    public boolean isWithinRestriction(BlockPos p) { return restrictRadius == -1 || restrictCenter.distSqr(p) < restrictRadius * restrictRadius; }
    public boolean isWithinMeleeAttackRange(LivingEntity e) { return getBoundingBox().inflate(0.8, 0, 0.8).intersects(e.getBoundingBox()); }
    public void lookAt(Entity e, float maxYaw, float maxPitch) {
        double dx = e.getX() - getX(), dz = e.getZ() - getZ(), dy = e.getEyeY() - getEyeY(), h = Math.sqrt(dx * dx + dz * dz);
        setXRot(rotlerp(getXRot(), (float) -(net.minecraft.util.Mth.atan2(dy, h) * 180 / Math.PI), maxPitch));
        setYRot(rotlerp(getYRot(), (float) (net.minecraft.util.Mth.atan2(dz, dx) * 180 / Math.PI) - 90f, maxYaw));
    }
    private static float rotlerp(float from, float to, float max) { float d = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(to - from), -max, max); return from + d; }
    /**
     * Always false here, unlike Minecraft, which tracks a leash holder.
     */
    public boolean isLeashed() { return false; }
    public boolean canBeLeashed() { return !isLeashed(); }
    public boolean canBeNamed(Player player) { return true; }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        InteractionResult r = mobInteract(player, hand);
        return r.consumesAction() ? r : super.interact(player, hand);
    }
    /**
     * Deals only the attack damage; Minecraft also applies knockback and enchantment effects.
     */
    @Override public boolean doHurtTarget(Entity target) {
        float dmg = getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE) ? (float) getAttributeValue(Attributes.ATTACK_DAMAGE) : 0;
        boolean hit = target.hurt(damageSources().mobAttack(this), dmg);
        if (hit) setLastHurtMob(target);
        return hit;
    }

    protected SoundEvent getAmbientSound() { return null; }
    public int getAmbientSoundInterval() { return 80; }
    public void playAmbientSound() { SoundEvent s = getAmbientSound(); if (s != null) playSound(s, getSoundVolume(), getVoicePitch()); }

    @Override
    protected void serverAiStep() {
        noActionTime++;
        if (noAi) return;
        sensing.tick();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
        if (jumping && onGround()) jumpFromGround();
    }
    protected void customServerAiStep() {}
    @Override public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) { ambientSoundTime = -getAmbientSoundInterval(); playAmbientSound(); }
    }

    /**
     * Saves only these flags, unlike Minecraft, which also stores equipment, drop chances, loot
     * pickup and leash data.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired); tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired"); leftHanded = tag.getBoolean("LeftHanded"); noAi = tag.getBoolean("NoAI");
    }
}
