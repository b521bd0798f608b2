// Stand-in for Minecraft's LivingEntity: health, attributes, mob effects, equipment and hands; plain state, no game engine.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    private final Deque<DamageContainer> damageContainers = new ArrayDeque<>();
    private float health, absorption, speed;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO, attackAnim, oAttackAnim, xxa, yya, zza;
    public int hurtTime, hurtDuration, deathTime, swingTime, lastHurtByPlayerTime;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected boolean dead, jumping;
    protected float lastHurt;
    protected int noActionTime, useItemRemaining;
    protected ItemStack useItem = ItemStack.EMPTY;
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private Player lastHurtByPlayer;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    private boolean fallFlying;
    private int fallFlyTicks;
    private final Brain<?> brain = new Brain<>();
    private BlockPos sleepingPos;
    public final net.minecraft.world.entity.WalkAnimationState walkAnimation = new net.minecraft.world.entity.WalkAnimationState();

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        health = getMaxHealth();
        yHeadRot = yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE)
                .add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH)
                .add(Attributes.OXYGEN_BONUS).add(Attributes.BURNING_TIME).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).add(Attributes.WATER_MOVEMENT_EFFICIENCY)
                .add(Attributes.MOVEMENT_EFFICIENCY).add(Attributes.ATTACK_KNOCKBACK);
    }

    // attributes
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }
    public double getAttributeBaseValue(Holder<Attribute> a) { return attributes.getBaseValue(a); }
    private float sizedScale = 1f;
    public float getScale() { return attributes.hasAttribute(Attributes.SCALE) ? (float) getAttributeValue(Attributes.SCALE) : 1f; }
    public int getArmorValue() { return attributes.hasAttribute(Attributes.ARMOR) ? Mth.floor(getAttributeValue(Attributes.ARMOR)) : 0; }
    public float getSpeed() { return speed; }
    public void setSpeed(float s) { speed = s; }
    @Override protected double getDefaultGravity() { return attributes.hasAttribute(Attributes.GRAVITY) ? getAttributeValue(Attributes.GRAVITY) : 0.08; }
    @Override public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }
    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    // health
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Mth.clamp(h, 0f, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /** LivingHealEvent first: cancelled, nothing is healed; else its amount is. */
    public void heal(float amount) {
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingHealEvent(this, amount));
        if (!event.isCanceled() && event.getAmount() > 0 && getHealth() > 0) setHealth(getHealth() + event.getAmount());
    }
    public boolean isDeadOrDying() { return getHealth() <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0; }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float a) { absorption = Mth.clamp(a, 0f, getMaxAbsorption()); }
    public float getMaxAbsorption() { return attributes.hasAttribute(Attributes.MAX_ABSORPTION) ? (float) getAttributeValue(Attributes.MAX_ABSORPTION) : 0f; }
    public boolean isBaby() { return false; }
    public boolean hasInfiniteMaterials() { return false; }
    public boolean skipDropExperience() { return false; }
    public float getSwimAmount(float partial) { return isSwimming() ? 1f : 0f; }
    public int getFallFlyingTicks() { return fallFlyTicks; }
    /**
     * The game returns null when the entity is not in a bed and the bed's facing otherwise; this
     * stub always returns NORTH.
     */
    public Direction getBedOrientation() { return Direction.NORTH; }
    /**
     * Only an ArmorItem gives an armour slot here; the game also asks the stack's own slot hook
     * and checks Equipable items.
     */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack s) { return s.getItem() instanceof net.minecraft.world.item.ArmorItem a ? a.getEquipmentSlot() : EquipmentSlot.MAINHAND; }
    public Brain<?> getBrain() { return brain; }
    public boolean isInvertedHealAndHarm() { return false; }
    public boolean canBreatheUnderwater() { return false; }
    public boolean isAffectedByPotions() { return true; }
    public boolean attackable() { return true; }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) && target.canBeSeenAsEnemy(); }
    public boolean canAttackType(EntityType<?> type) { return true; }

    // damage: each hit carries a DamageContainer through the game-bus events, whose handlers may cancel it or change the amount
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer container = new DamageContainer(source, amount);
        damageContainers.push(container);
        try {
            if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
            amount = container.getNewDamage();
            boolean full = true;
            // Unlike the game, the BYPASSES_COOLDOWN tag is not checked here, so those sources are
            // also held to the invulnerability window.
            if (invulnerableTime > 10) {
                if (amount <= lastHurt) return false;
                container.reduce(DamageContainer.Reduction.INVULNERABILITY, lastHurt);
                actuallyHurt(source, container.getNewDamage());
                lastHurt = amount; full = false;
            } else {
                lastHurt = amount; invulnerableTime = container.getPostAttackInvulnerabilityTicks();
                actuallyHurt(source, amount);
                hurtDuration = 10; hurtTime = hurtDuration;
            }
            Entity attacker = source.getEntity();
            if (attacker instanceof LivingEntity l) setLastHurtByMob(l);
            if (attacker instanceof Player p) { lastHurtByPlayerTime = 100; lastHurtByPlayer = p; }
            // The game skips knockback for the NO_KNOCKBACK tag, and it can push from a
            // projectile's direction or from the source position even without an attacker. This
            // stub checks no tag and pushes only from an attacking entity.
            if (full) { // a hit from an attacker pushes 0.4 away from it
                markHurt();
                if (attacker != null && attacker != this) knockback(0.4, attacker.getX() - getX(), attacker.getZ() - getZ());
            }
            lastDamageSource = source;
            // No totem check runs before die here, unlike the game, so a held Totem of Undying
            // never saves the entity.
            if (isDeadOrDying()) { playSound(getDeathSound(), getSoundVolume(), getVoicePitch()); die(source); }
            else if (full) playHurtSound(source);
            return true;
        } finally {
            damageContainers.pop();
        }
    }
    /** Armor, effects and absorption reduce the hit; LivingDamageEvent.Pre sets what the health loses, Post reports it. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        DamageContainer container = damageContainers.isEmpty() ? new DamageContainer(source, amount) : damageContainers.peek();
        container.setNewDamage(amount);
        // Armour here loses no durability, and enchantments do not change its effectiveness; the
        // game's armour step does both.
        container.reduce(DamageContainer.Reduction.ARMOR, amount - getDamageAfterArmorAbsorb(source, amount));
        container.reduce(DamageContainer.Reduction.MOB_EFFECTS, container.getNewDamage() - getDamageAfterMagicAbsorb(source, container.getNewDamage()));
        setAbsorptionAmount(getAbsorptionAmount() - container.reduce(DamageContainer.Reduction.ABSORPTION, getAbsorptionAmount()));
        float dealt = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container)).getNewDamage();
        if (dealt > 0) {
            combatTracker.recordDamage(source, dealt);
            setHealth(getHealth() - dealt);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float armor = getArmorValue(), tough = attributes.hasAttribute(Attributes.ARMOR_TOUGHNESS) ? (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS) : 0;
        float f = 2f + tough / 4f, g = Mth.clamp(armor - amount / f, armor * 0.2f, 20f);
        return amount * (1f - g / 25f);
    }
    /** Resistance cuts the damage, but not the types of the game's bypasses_resistance tag (the kill among them). */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance res = getEffect(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE);
        // Unlike the game, the BYPASSES_EFFECTS tag is not checked, and no enchantment protection
        // follows the Resistance cut.
        if (res != null && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_RESISTANCE)) amount = Math.max(amount * (25 - (res.getAmplifier() + 1) * 5) / 25f, 0f);
        return amount;
    }
    /** LivingDeathEvent first: a cancelled one keeps the entity alive. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        LivingEntity killer = getKillCredit();
        // The game passes the entity's death score rather than 0. It also drops loot only when
        // there is no killer or killedEntity returns true; here loot drops whatever killedEntity
        // answers.
        if (killer != null) { killer.awardKillScore(this, 0, source); if (level() instanceof net.minecraft.server.level.ServerLevel sl) killer.killedEntity(sl, this); }
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) dropAllDeathLoot(sl, source);
        setPose(Pose.DYING);
    }
    public void awardKillScore(Entity killed, int score, DamageSource source) {}
    public boolean killedEntity(net.minecraft.server.level.ServerLevel level, LivingEntity killed) { return true; }
    public boolean shouldDropExperience() { return !isBaby(); }
    /** The drops are gathered and handed to LivingDropsEvent; unless it is cancelled they enter the level. */
    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        captureDrops(drops);
        boolean byPlayer = lastHurtByPlayerTime > 0;
        // The game rolls the loot table and custom loot only when shouldDropLoot holds and
        // doMobLoot is on; this stub has no loot table and always calls dropCustomDeathLoot.
        dropCustomDeathLoot(level, source, byPlayer);
        dropEquipment();
        captureDrops(null);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, byPlayer)).isCanceled()) drops.forEach(level::addFreshEntity);
        dropExperience(level);
    }
    /** Killed by a player, the reward goes to NeoForge's LivingExperienceDropEvent and, unless cancelled, drops as orbs in the amount it leaves. */
    protected void dropExperience(net.minecraft.server.level.ServerLevel level) {
        if (lastHurtByPlayerTime <= 0 || !shouldDropExperience() || !level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOMOBLOOT)) return;
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent(this, lastHurtByPlayer, getBaseExperienceReward()));
        if (!event.isCanceled()) ExperienceOrb.award(level, position(), event.getDroppedExperience());
    }
    protected int getBaseExperienceReward() { return 0; }
    /** A kill is a hit of the generic-kill type no health survives, so death runs as for any other. */
    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source, boolean byPlayer) {}
    protected void dropEquipment() {}
    protected boolean shouldDropLoot() { return true; }
    protected void tickRidden(Player player, Vec3 input) {}
    protected float getRiddenSpeed(Player player) { return getSpeed(); }
    protected void tickDeath() { if (++deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED); }
    public LivingEntity getKillCredit() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }
    public CombatTracker getCombatTracker() { return combatTracker; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity e) { lastHurtByMob = e; lastHurtByMobTimestamp = tickCount; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity e) { lastHurtMob = e instanceof LivingEntity l ? l : null; lastHurtMobTimestamp = tickCount; }
    public boolean doHurtTarget(Entity target) { setLastHurtMob(target); return false; }
    /** NeoForge's LivingKnockBackEvent first: cancelled, no push; else its strength and direction, less the knockback resistance. */
    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength(); x = event.getRatioX(); z = event.getRatioZ();
        if (attributes.hasAttribute(Attributes.KNOCKBACK_RESISTANCE)) strength *= 1 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        hasImpulse = true;
        Vec3 d = getDeltaMovement(), k = new Vec3(x, 0, z).normalize().scale(strength);
        // Before normalizing, the game replaces a near-zero x and z with a small random direction;
        // this stub keeps the direction it was given.
        setDeltaMovement(d.x / 2 - k.x, onGround() ? Math.min(0.4, d.y / 2 + strength) : d.y, d.z / 2 - k.z);
    }
    /**
     * Always false here, unlike the game, where it is true while a shield is raised past its
     * warm-up.
     */
    public boolean isBlocking() { return false; }
    /**
     * Distance only: unlike the game, no block raycast is made, so walls do not block sight.
     */
    public boolean hasLineOfSight(Entity e) { return e.level() == level() && e.getEyePosition().distanceTo(getEyePosition()) <= 128; }
    protected void playHurtSound(DamageSource source) { SoundEvent s = getHurtSound(source); if (s != null) playSound(s, getSoundVolume(), getVoicePitch()); }
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1f; }
    public float getVoicePitch() { return (random.nextFloat() - random.nextFloat()) * 0.2f + 1f; }
    @Override public boolean isPickable() { return !isRemoved(); }
    /**
     * The game also makes an entity on a climbable block not pushable.
     */
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override public boolean canBeCollidedWith() { return false; }
    /** LivingFallEvent first: cancelled, no damage; else its distance and multiplier count. */
    @Override public boolean causeFallDamage(float distance, float mult, DamageSource source) {
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, distance, mult));
        if (event.isCanceled()) return false;
        int d = calculateFallDamage(event.getDistance(), event.getDamageMultiplier());
        if (d <= 0) return false;
        hurt(source, d); return true;
    }
    /** What falls past the safe distance, times the multipliers; none for the types in minecraft:fall_damage_immune. */
    protected int calculateFallDamage(float distance, float mult) {
        if (getType().is(net.minecraft.tags.EntityTypeTags.FALL_DAMAGE_IMMUNE)) return 0;
        return Mth.ceil((distance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * mult * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
    }

    // effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> e) { return activeEffects.containsKey(e); }
    public MobEffectInstance getEffect(Holder<MobEffect> e) { return activeEffects.get(e); }
    public boolean addEffect(MobEffectInstance i) { return addEffect(i, null); }
    /** As the game's: the Applicable event may allow or refuse the effect, then the Added event is posted before it is stored. */
    public boolean addEffect(MobEffectInstance i, Entity source) {
        MobEffectEvent.Applicable.Result result = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, i, source)).getResult();
        if (result == MobEffectEvent.Applicable.Result.DO_NOT_APPLY || result == MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(i)) return false;
        MobEffectInstance old = activeEffects.get(i.getEffect());
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, i, source));
        if (old == null) { activeEffects.put(i.getEffect(), i); onEffectAdded(i, source); return true; }
        if (old.update(i)) { onEffectUpdated(old, true, source); return true; }
        return false;
    }
    public void forceAddEffect(MobEffectInstance i, Entity source) {
        MobEffectInstance old = activeEffects.put(i.getEffect(), i);
        // Unlike the game, canBeAffected is not consulted before the effect is forced in.
        if (old == null) onEffectAdded(i, source); else onEffectUpdated(i, true, source);
    }
    public boolean canBeAffected(MobEffectInstance i) { return true; }
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> e) { return activeEffects.remove(e); }
    /** MobEffectEvent.Remove first: cancelled, the effect stays. */
    public boolean removeEffect(Holder<MobEffect> e) {
        MobEffectInstance i = getEffect(e);
        if (i == null || NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, e, i)).isCanceled()) return false;
        removeEffectNoUpdate(e); onEffectRemoved(i); return true;
    }
    public boolean removeAllEffects() {
        boolean removed = false;
        for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
            if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, i)).isCanceled()) continue;
            activeEffects.remove(i.getEffect()); onEffectRemoved(i); removed = true;
        }
        return removed;
    }
    protected void onEffectAdded(MobEffectInstance i, Entity source) {
        if (!level().isClientSide) { i.getEffect().value().addAttributeModifiers(attributes, i.getAmplifier()); i.onEffectStarted(this); }
    }
    protected void onEffectUpdated(MobEffectInstance i, boolean reapply, Entity source) {
        if (reapply && !level().isClientSide) { MobEffect e = i.getEffect().value(); e.removeAttributeModifiers(attributes); e.addAttributeModifiers(attributes, i.getAmplifier()); }
    }
    /** The effect's attribute modifiers go (health and absorption over a lowered max drop to it); then, as Tensura hooks it, a TensuraMobEffect's own end runs. */
    protected void onEffectRemoved(MobEffectInstance i) {
        if (level().isClientSide) return;
        i.getEffect().value().removeAttributeModifiers(attributes); setHealth(health); setAbsorptionAmount(absorption);
        if (i.getEffect().value() instanceof io.github.manasmods.tensura.effect.template.TensuraMobEffect t) t.onEffectRemoved(this, i);
    }
    protected void tickEffects() {
        List<MobEffectInstance> ended = new ArrayList<>();
        for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
            if (!i.tick(this, () -> onEffectUpdated(i, true, null))) ended.add(i);
        }
        // an effect run out posts MobEffectEvent.Expired: cancelled, it stays
        for (MobEffectInstance i : ended) if (activeEffects.get(i.getEffect()) == i && !NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, i)).isCanceled()) { activeEffects.remove(i.getEffect()); onEffectRemoved(i); }
    }

    // equipment and hands
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(getSlotForHand(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(getSlotForHand(hand), stack); }
    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    public void take(Entity picked, int amount) {}
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    @Override public Iterable<ItemStack> getArmorSlots() { return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD)); }
    @Override public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /** The held item's swing hook runs first; answering true stops the swing. */
    public void swing(InteractionHand hand, boolean update) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && stack.getItem().onEntitySwing(stack, this, hand)) return;
        // The game restarts a swing only when none is running or half of it has passed, and its
        // swing length changes with Haste and Mining Fatigue. Here every call restarts the swing,
        // and tick ends it after a fixed 6 ticks.
        swinging = true; swingTime = 0; swingingArm = hand;
    }
    public float getAttackAnim(float partial) { return Mth.lerp(partial, oAttackAnim, attackAnim); }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    /** The use starts after NeoForge's LivingEntityUseItemEvent.Start: cancelled, no use; its duration is the use time. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack s = getItemInHand(hand);
        if (s.isEmpty() || isUsingItem()) return;
        var start = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, s, s.getUseDuration(this)));
        if (!start.isCanceled()) { useItem = s; usedHand = hand; useItemRemaining = start.getDuration(); }
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    /** The use time is over: the item finishes its use (eaten, drunk...), NeoForge's Finish event is posted, and what is left goes into the hand. */
    protected void completeUsingItem() {
        ItemStack used = useItem, before = used.copy(), left = used.finishUsingItem(level(), this);
        // A result stack set by a handler of NeoForge's Finish event goes into the hand in the
        // game; this stub ignores it and uses the item's own result.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, before, useItemRemaining, left));
        if (left != used) setItemInHand(usedHand, left);
        stopUsingItem();
    }
    /** Eating: each of the food's effects by its chance, and one of the stack used up. */
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        if (!level.isClientSide) for (var effect : food.effects()) if (random.nextFloat() < effect.probability()) addEffect(effect.effect());
        // The game's consume skips this shrink for an entity with infinite materials; here one
        // item is always removed.
        stack.shrink(1);
        return stack;
    }
    /**
     * No LivingEntityUseItemEvent.Stop is posted here, unlike NeoForge, where cancelling that
     * event skips releaseUsing.
     */
    public void releaseUsingItem() { if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining); stopUsingItem(); }

    // movement and state
    public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float f) { yHeadRot = f; }
    public void setYBodyRot(float f) { yBodyRot = f; }
    public void setJumping(boolean b) { jumping = b; }
    protected double getFluidJumpThreshold() { return getEyeHeight() < 0.4 ? 0.0 : 0.4; }
    protected void doPush(Entity e) { e.push(this); }
    public void jumpFromGround() { setDeltaMovement(getDeltaMovement().x, getJumpPower(), getDeltaMovement().z); hasImpulse = true; NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent(this)); }
    /**
     * The game adds the Jump Boost effect and scales by the block's jump factor; this stub takes
     * the attribute alone.
     */
    protected float getJumpPower() { return attributes.hasAttribute(Attributes.JUMP_STRENGTH) ? (float) getAttributeValue(Attributes.JUMP_STRENGTH) : 0.42f; }
    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean b) { fallFlying = b; }
    public boolean onClimbable() { return false; }
    public boolean isSleeping() { return sleepingPos != null; }
    /**
     * The game searches down for solid ground and fails without moving when it finds none or the
     * spot collides; this stub always moves and returns true.
     */
    public boolean randomTeleport(double x, double y, double z, boolean particles) { teleportTo(x, y, z); return true; }
    /**
     * The input vector is ignored here. The game steers by it and also handles fluids and elytra
     * flight, none of which this stub does.
     */
    public void travel(Vec3 input) {
        move(MoverType.SELF, getDeltaMovement()); applyGravity(); // gravity after the move, for the next tick's
        double slow = onGround() ? level().getBlockState(getOnPos()).getBlock().getFriction() * 0.91 : 0.91; // air drag, on the ground the block's friction too
        setDeltaMovement(getDeltaMovement().multiply(slow, 0.98, slow));
    }
    /**
     * jumping is never read here, so setJumping causes no jump, unlike the game's aiStep.
     */
    public void aiStep() {
        Vec3 motion = getDeltaMovement(); // a motion under 0.003 a tick stops, as it does in the game
        setDeltaMovement(Math.abs(motion.x) < 0.003 ? 0 : motion.x, Math.abs(motion.y) < 0.003 ? 0 : motion.y, Math.abs(motion.z) < 0.003 ? 0 : motion.z);
        if (isEffectiveAi()) serverAiStep();
        if (!isImmobile()) travel(new Vec3(xxa, yya, zza));
    }
    protected void serverAiStep() {}
    protected boolean isImmobile() { return isDeadOrDying(); }
    public void setSprinting(boolean b) { super.setSprinting(b); }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) detectEquipmentChanges();
        if (getScale() != sizedScale) { sizedScale = getScale(); refreshDimensions(); } // a changed scale resizes, as the game's updated attributes do
        if (health > getMaxHealth()) setHealth(health); // and a lowered maximum caps health
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot; oAttackAnim = attackAnim;
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        fallFlyTicks = fallFlying ? fallFlyTicks + 1 : 0;
        if (swinging && ++swingTime >= 6) { swingTime = 0; swinging = false; }
        attackAnim = swinging ? swingTime / 6f : 0f;
        if (isUsingItem()) {
            useItem.onUseTick(level(), this, useItemRemaining);
            if (--useItemRemaining <= 0 && !level().isClientSide) completeUsingItem();
        }
        if (!level().isClientSide) { tickEffects(); if (isOnFire() && tickCount % 20 == 0) hurt(damageSources().onFire(), 1f); }
        if (isDeadOrDying()) tickDeath(); else aiStep();
    }

    /** When a hand or armour slot's stack changes, LivingEquipmentChangeEvent posts for the slot, the old stack's
     *  attribute modifiers for that slot come off and the new one's go on. */
    private void detectEquipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
            if (ItemStack.matches(now, last)) continue;
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, last, now));
            last.forEachModifier(slot, (a, m) -> { AttributeInstance i = getAttribute(a); if (i != null) i.removeModifier(m.id()); });
            now.forEachModifier(slot, (a, m) -> { AttributeInstance i = getAttribute(a); if (i != null) i.addOrUpdateTransientModifier(m); });
            lastEquipment.put(slot, now.copy());
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        ListTag list = new ListTag();
        for (MobEffectInstance i : activeEffects.values()) list.add(i.save());
        tag.put("active_effects", list);
        tag.put("ManasCoreSkills", io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(this).save(new CompoundTag()));
        tag.put("ManasCoreRace", io.github.manasmods.manascore.race.api.RaceAPI.getRaceFrom(this).save(new CompoundTag()));
        tag.put("attributes", attributes.save());
    }
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The game loads attributes first and sets health through setHealth, clamped to the
        // maximum; here the saved value is stored unclamped.
        if (tag.contains("Health")) health = tag.getFloat("Health");
        absorption = tag.getFloat("AbsorptionAmount");
        if (!level().isClientSide) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) { MobEffectInstance e = MobEffectInstance.load(list.getCompound(i)); if (e != null) activeEffects.put(e.getEffect(), e); }
        if (tag.contains("ManasCoreSkills")) io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(this).load(tag.getCompound("ManasCoreSkills"));
        if (tag.contains("ManasCoreRace")) io.github.manasmods.manascore.race.api.RaceAPI.getRaceFrom(this).load(tag.getCompound("ManasCoreRace"));
    }
}
