/*
 * Drives a two-stage hell boss that fights with bites, a tail sweep, a ballistic pounce and a
 * straight charge, and that summons minions and later eats them. customServerAiStep runs each
 * server tick: it ticks cooldowns, pins foes touching minions, burns nearby foes if the fire trait
 * is held, then either picks an action in choose or advances the running action by its age. Each
 * minion eaten in the second stage adds one to a 4-bit counter in the synced TRAITS int.
 * refreshTraits turns those counters into speed, armour and scale modifiers, and the packed value
 * is saved under "Traits" and reapplied on load.
 */
package com.github.ixrotro.trnightmare.entity.hell;

import com.github.ixrotro.trnightmare.config.mob.HellBossConfig;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Garrow - a hell boss that leads a pack of hounds. In its second stage it
 * devours its own hounds, gaining a speed, armour or fire trait and growing
 * with every one eaten.
 */
public class GarrowEntity extends HellBossEntity {

    /**
     * Two names, one per phase; the second phase begins once the phase threshold is reached and
     * onPhase runs.
     */
    public static final List<String> STAGES = List.of("pack", "feast");

    // ---- Actions ----
    public static final int MAUL = 1;
    /**
     * Action ids passed to begin() and compared against action() in the tick switch; any other id
     * ends the action at once.
     */
    public static final int TAIL = 2;
    public static final int POUNCE = 3;   // leap: crouch, fly, land
    public static final int CHARGE = 4;   // winding run
    public static final int HOWL = 5;     // summons hounds
    public static final int DEVOUR = 6;   // eating a hound (phase 2)
    public static final int FEAST = 7;    // phase-change howl
    public static final int STUN = 8;     // wall crash during a charge

    /**
     * Durations and key moments in ticks, measured against age() since the action began.
     */
    public static final int MAUL_TICKS = 26;
    public static final int TAIL_TICKS = 20;
    public static final int POUNCE_CROUCH = 12;
    public static final int POUNCE_MAX = 44;
    public static final int CHARGE_WIND = 16;
    public static final int CHARGE_RUN = 22;
    public static final int HOWL_TICKS = 50;
    /**
     * The howl spawns and buffs at tick 22 of its 50-tick run.
     */
    public static final int HOWL_AT = 22;
    public static final int DEVOUR_TICKS = 34;
    /**
     * The prey is held in the jaws from tick 4 to 19 and killed exactly at tick 20; the action
     * ends at 34.
     */
    public static final int DEVOUR_KILL = 20;
    public static final int STUN_TICKS = 36;

    // ---- Feast traits, packed 4 bits each into TRAITS ----
    public static final int SPEED = 0, ARMOUR = 1, FIRE = 2;

    /**
     * Fixed modifier ids let refreshTraits remove and re-add the same modifier, so the modifiers
     * never stack.
     */
    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "garrow_speed");
    private static final ResourceLocation ARMOUR_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "garrow_armour");
    private static final ResourceLocation GROWTH_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "garrow_growth");

    /**
     * Bits 0-3 count speed, 4-7 armour and 8-11 fire; for example 0x121 means one speed, two
     * armour and one fire.
     */
    private static final EntityDataAccessor<Integer> TRAITS = SynchedEntityData.defineId(GarrowEntity.class, EntityDataSerializers.INT);

    /**
     * Maul and howl start at zero so they are ready at once; the others delay their first use
     * after spawning.
     */
    private int maulCooldown;
    private int tailCooldown = 40;
    private int pounceCooldown = 80;
    private int chargeCooldown = 120;
    private int howlCooldown;
    private int devourCooldown = 40;

    /**
     * Pounce state: landed stops the landing blast from repeating, and landedAt times the recovery
     * after touchdown.
     */
    private boolean landed;
    private int landedAt;
    /**
     * Charge direction, locked on the last wind-up tick so the run goes straight and does not home
     * in.
     */
    private Vec3 charge = Vec3.ZERO;
    /**
     * Entity id of the minion being eaten; -1 before any devour starts.
     */
    private int preyId = -1;
    /**
     * Refreshed every 10 ticks by pin(); a charge may begin at any range inside its window while
     * this is the current target.
     */
    @Nullable
    private LivingEntity pinned;

    public GarrowEntity(EntityType<? extends GarrowEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.PURPLE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 15000.0)
                .add(Attributes.ATTACK_DAMAGE, 240.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 85.0)
                .add(Attributes.ARMOR_TOUGHNESS, 20.0)
                .add(Attributes.STEP_HEIGHT, 1.6)
                .add(Attributes.SAFE_FALL_DISTANCE, 32.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 16000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 300000.0)
                .add(TensuraAttributes.MAX_AURA, 600000.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts with no traits, so every counter reads zero.
        builder.define(TRAITS, 0);
    }

    @Override
    protected void applyStats(HellBossConfig cfg) {
        setCoreStats(cfg.garrowHealth, cfg.garrowSpiritualHealth, cfg.garrowAttack, cfg.garrowArmor);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    protected String langKey() {
        return "trnightmare.garrow";
    }

    @Override
    protected double phaseThreshold(int phase) {
        // The same fraction applies to every phase; 0.5 is used when no config is loaded.
        HellBossConfig cfg = HellBossConfig.get();
        return cfg == null ? 0.5 : cfg.garrowDevourHealth;
    }

    @Override
    protected boolean canAdvance() {
        // Holds a phase change back until a pounce or charge finishes, so their airborne or
        // running steps are not cut short.
        return action() != POUNCE && action() != CHARGE;
    }

    @Override
    protected void onPhase(int phase) {
        // The FEAST action reaches the howl at HOWL_AT with feast=true, topping the pack up to the
        // feast size.
        begin(FEAST);
        say("trnightmare.garrow.feast");
        playSound(SoundEvents.WOLF_HOWL, 4.0f, 0.4f);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ---- Traits ----

    public int traits() {
        return entityData.get(TRAITS);
    }

    public int trait(int kind) {
        // Example: with traits 0x121, trait(ARMOUR) shifts right by 4 to get 0x12, and masking
        // with 0xF leaves 2.
        return (traits() >> (kind * 4)) & 0xF;
    }

    public int eaten() {
        // Sum of the three counters; it drives the growth scale and picks the next trait kind.
        return trait(SPEED) + trait(ARMOUR) + trait(FIRE);
    }

    private void addTrait(int kind) {
        // Capped at 15 so the count fits its 4 bits without spilling into the next trait.
        int count = Math.min(15, trait(kind) + 1);
        // Clears this trait's nibble, then ORs in the new count; & binds tighter than |, so the
        // clear happens first. Example: 0x021 with FIRE gives 0x021 & ~0xF00 | 0x100 = 0x121.
        int packed = traits() & ~(0xF << (kind * 4)) | (count << (kind * 4));
        entityData.set(TRAITS, packed);
        // Modifiers are rebuilt after each change so the stats always match the synced counts.
        refreshTraits();
    }

    private void refreshTraits() {
        HellBossConfig cfg = HellBossConfig.get();
        // Defaults apply without a config: +15% of base speed per speed trait, +15 armour per
        // armour trait, +10% scale per minion eaten.
        double speed = cfg == null ? 0.15 : cfg.garrowSpeedTrait;
        double armour = cfg == null ? 15.0 : cfg.garrowArmorTrait;
        double growth = cfg == null ? 0.10 : cfg.garrowGrowth;

        // Example: two speed traits add 0.30 times the base speed, and three eaten add 0.30 to the
        // scale multiplier.
        modifier(Attributes.MOVEMENT_SPEED, SPEED_ID, speed * trait(SPEED), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(Attributes.ARMOR, ARMOUR_ID, armour * trait(ARMOUR), AttributeModifier.Operation.ADD_VALUE);
        modifier(Attributes.SCALE, GROWTH_ID, growth * eaten(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    private void modifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
                          AttributeModifier.Operation op) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Removes first so repeated calls replace rather than stack; a zero amount leaves no
        // modifier at all.
        instance.removeModifier(id);
        if (amount != 0) {
            // Transient modifiers are not saved with the entity, which is why
            // readAdditionalSaveData calls refreshTraits again.
            instance.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    // ---- Brain ----

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        // Maul and tail cool down all the time; the bigger moves cool down only while idle, so
        // time spent acting does not count toward them.
        if (maulCooldown > 0) maulCooldown--;
        if (tailCooldown > 0) tailCooldown--;
        if (!acting()) {
            if (pounceCooldown > 0) pounceCooldown--;
            if (chargeCooldown > 0) chargeCooldown--;
            if (howlCooldown > 0) howlCooldown--;
            if (devourCooldown > 0) devourCooldown--;
        }

        LivingEntity target = getTarget();
        if (target != null && !target.isAlive()) {
            target = null;
        }

        // The effect pin() applies lasts 30 ticks, longer than this 10-tick interval, so a foe
        // that keeps touching a minion stays held.
        if (tickCount % 10 == 0) {
            pin();
        }
        // Once a second, foes within 1.5 blocks of the hitbox take fire damage at a scale of 0.08
        // per fire trait.
        if (trait(FIRE) > 0 && tickCount % 20 == 0) {
            // The fire trait burns anything standing close.
            for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(1.5), this::hostileTo)) {
                victim.hurt(element(TensuraDamageTypes.FIRE_ELEMENTAL), damage(0.08 * trait(FIRE)));
            }
        }

        // Idle: pick the next action this tick; the switch below only runs for an action already
        // under way.
        if (!acting()) {
            choose(target);
            return;
        }
        int t = age();
        switch (action()) {
            case MAUL -> {
                face(target, 20);
                // Two bites per maul: at tick 9 with scale 1.0 and at tick 18 with scale 1.25.
                if (t == 9 || t == 18) {
                    bite(t == 9 ? 1.0 : 1.25, 4.2);
                }
                if (t >= MAUL_TICKS) {
                    end();
                }
            }
            case TAIL -> {
                // The sweep lands at the midpoint, tick 10 of 20.
                if (t == TAIL_TICKS / 2) {
                    tail();
                }
                if (t >= TAIL_TICKS) {
                    end();
                }
            }
            case POUNCE -> pounce(target, t);
            case CHARGE -> run(target, t);
            // HOWL and FEAST share timing and differ only in the pack size they refill to.
            case HOWL, FEAST -> {
                if (t == HOWL_AT) {
                    howl(action() == FEAST);
                }
                if (t >= HOWL_TICKS) {
                    end();
                }
            }
            case DEVOUR -> devour(t);
            // Stun does nothing but wait 36 ticks; hurt() raises damage taken during it.
            case STUN -> {
                if (t >= STUN_TICKS) {
                    end();
                }
            }
            default -> end();
        }
    }

    private float pace() {
        // In phase 2 the cooldowns set in choose are cut by a quarter, e.g. maul 36 to 27 ticks.
        return phase() >= 2 ? 0.75f : 1.0f;
    }

    private void choose(@Nullable LivingEntity target) {
        HellBossConfig cfg = HellBossConfig.get();

        // Phase 2: go for the nearest hound and eat it.
        if (phase() >= 2 && devourCooldown <= 0) {
            Mob prey = nearestHound(18.0);
            int max = cfg == null ? 6 : cfg.garrowMaxDevoured;
            if (prey != null && eaten() < max) {
                // Eats only within 3.6 blocks plus half its width; otherwise it walks toward the
                // prey, re-pathing every 5 ticks.
                if (distanceTo(prey) < 3.6 + getBbWidth() * 0.5) {
                    preyId = prey.getId();
                    devourCooldown = 100;
                    begin(DEVOUR);
                    face(prey, 360);
                } else {
                    if (tickCount % 5 == 0) {
                        getNavigation().moveTo(prey, 1.4);
                    }
                }
                // Returning here means the boss never attacks the player while a minion is being
                // chased.
                return;
            }
        }
        if (target == null) {
            return;
        }

        double dist = distanceTo(target);
        // Roll 0 allows a charge and roll 1 allows a pounce, so each chance rises from 1 in 10 to
        // 1 in 7 in phase 2.
        int roll = random.nextInt(phase() >= 2 ? 7 : 10);
        int pack = cfg == null ? 4 : cfg.garrowPackSize;

        // Phase 1 howls when fewer minions than the pack size are within 48 blocks; phase 2 howls
        // only when none are left.
        if (howlCooldown <= 0 && minions(Mob.class, 48.0).size() < (phase() >= 2 ? 1 : pack)) {
            howlCooldown = phase() >= 2 ? 600 : 420;
            begin(HOWL);
            playSound(SoundEvents.WOLF_HOWL, 4.0f, 0.5f);
            return;
        }

        // Flattened to the horizontal plane so a target's height does not affect the behind test.
        Vec3 rel = target.position().subtract(position()).multiply(1, 0, 1);
        // A negative dot product with fwd() means the target lies behind; the length check avoids
        // normalising a zero vector when the target is straight above.
        if (dist < 5.5 && tailCooldown <= 0 && rel.lengthSqr() > 0.0001 && rel.normalize().dot(fwd()) < -0.2) {
            tailCooldown = 60;
            begin(TAIL);
            return;
        }
        if (dist < 4.0 + getBbWidth() * 0.5 && maulCooldown <= 0) {
            maulCooldown = Math.round(36 * pace());
            begin(MAUL);
            return;
        }
        // A charge is certain when the target is being pinned by minions; otherwise it needs roll
        // 0.
        boolean held = pinned != null && pinned.isAlive() && pinned == target;
        if (chargeCooldown <= 0 && dist > 6.0 && dist < 26.0 && (held || roll == 0)) {
            // Phase 2 cooldowns: 120 ticks for the charge, and round(150 * 0.75) = 113 for the
            // pounce below.
            chargeCooldown = Math.round(160 * pace());
            begin(CHARGE);
            playSound(SoundEvents.RAVAGER_ROAR, 3.0f, 0.7f);
            return;
        }
        if (pounceCooldown <= 0 && dist > 4.0 && dist < 18.0 && roll == 1) {
            pounceCooldown = Math.round(150 * pace());
            // Cleared before each pounce so the landing blast can fire again.
            landed = false;
            begin(POUNCE);
            return;
        }
        // With no action chosen, the boss closes in, re-pathing every 5 ticks to spare the
        // pathfinder.
        if (tickCount % 5 == 0) {
            getNavigation().moveTo(target, 1.15);
        }
        getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    @Nullable
    private Mob nearestHound(double radius) {
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        for (Mob mob : minions(Mob.class, radius)) {
            // Squared distances keep the same order as real ones without a square root; returns
            // null when no minion is in range.
            double d = distanceToSqr(mob);
            if (d < bestD) {
                bestD = d;
                best = mob;
            }
        }
        return best;
    }

    /** Crowd control: whatever the hounds are touching is held with Movement Interference. */
    private void pin() {
        // Cleared first so a foe that stepped away is no longer counted as held.
        pinned = null;
        for (Mob hound : minions(Mob.class, 40.0)) {
            for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                    hound.getBoundingBox().inflate(1.2), this::hostileTo)) {
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 30, 5), this);
                // Any pinned foe counts, but the current target wins when it is among them.
                if (pinned == null || victim == getTarget()) {
                    pinned = victim;
                }
            }
        }
    }

    // ---- Attacks ----

    private void strike(LivingEntity victim, double scale, Vec3 push) {
        // Knockback and burn apply only when the hit lands, so a blocked or immune victim is not
        // pushed.
        if (victim.hurt(damageSources().mobAttack(this), damage(scale))) {
            victim.setDeltaMovement(victim.getDeltaMovement().add(push));
            // Marks the motion change for syncing to clients, so the push is seen at once.
            victim.hurtMarked = true;
            if (trait(FIRE) > 0) {
                // Black burn lasts 60 ticks plus 20 per fire trait, e.g. 100 ticks with two.
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 60 + 20 * trait(FIRE), 0), this);
            }
        }
    }

    private void bite(double scale, double reach) {
        Vec3 fwd = fwd();
        // The hit circle is centred 0.6 of the width ahead, so mostly foes in front are struck.
        Vec3 c = position().add(fwd.scale(getBbWidth() * 0.6));
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(reach, 1.5, reach), this::hostileTo)) {
            // The box is only a coarse filter; the real test is horizontal distance from the
            // forward centre.
            if (victim.position().subtract(c).horizontalDistance() > reach) {
                continue;
            }
            strike(victim, scale, fwd.scale(0.6).add(0, 0.2, 0));
        }
        playSound(SoundEvents.RAVAGER_ATTACK, 2.5f, 0.6f);
    }

    /** Tail sweep behind him; poisons whoever it hits. */
    private void tail() {
        Vec3 back = fwd().scale(-1);
        // Centred a full width behind, with a radius of 3.6; poison is added only when the hit
        // lands.
        Vec3 c = position().add(back.scale(getBbWidth()));
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(5.0, 2.0, 5.0), this::hostileTo)) {
            if (victim.position().subtract(c).horizontalDistance() > 3.6) {
                continue;
            }
            if (victim.hurt(damageSources().mobAttack(this), damage(0.7))) {
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), 100, 1), this);
            }
        }
        playSound(SoundEvents.EVOKER_FANGS_ATTACK, 2.0f, 1.2f);
    }

    /**
     * Ballistic pounce at the target. The landing blasts the area, and from
     * phase 2 it also sends out a second, wider ring.
     */
    private void pounce(@Nullable LivingEntity target, int t) {
        if (t < POUNCE_CROUCH) {
            face(target, 25);
            return;
        }
        if (t == POUNCE_CROUCH) {
            // With no target, it leaps 8 blocks straight ahead.
            Vec3 aim = target == null ? position().add(fwd().scale(8)) : target.position();
            Vec3 d = aim.subtract(position());
            double range = Math.max(1.0, d.horizontalDistance());
            double air = 18.0;
            // Horizontal speed covers the gap over 18 ticks of air. Example: a target 9 blocks
            // away on level ground gives 0.5 per tick forward and 0.9 up; the vertical speed stays
            // between 0.6 and 1.6.
            setDeltaMovement(d.x / air, Mth.clamp(0.9 + d.y / air, 0.6, 1.6), d.z / air);
            hasImpulse = true;
            playSound(SoundEvents.RAVAGER_STEP, 3.0f, 0.6f);
            return;
        }
        // Ground contact before 3 ticks after takeoff is ignored, so the launch tick does not
        // count as a landing.
        if (!landed && t > POUNCE_CROUCH + 3 && onGround()) {
            landed = true;
            ServerLevel level = server();
            if (level != null) {
                // Bit 8 is set in the flags passed to the effect only when the fire trait is held.
                int burn = trait(FIRE) > 0 ? 1 : 0;
                HellFxEntity.spawn(level, 8, position(), Vec3.ZERO, 4.5f, 50,
                        0xA | (burn << 8), this, damage(1.3));
                if (phase() >= 2) {
                    HellFxEntity.spawn(level, 8, position(), Vec3.ZERO, 8.0f, 56,
                            0x10 | (burn << 8), this, damage(1.0));
                }
            }
            bite(1.0, 3.0);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.6f);
            landedAt = t;
        }
        // Ends 12 ticks after landing, or at tick 44 if it never lands.
        if ((landed && t >= landedAt + 12) || t >= POUNCE_MAX) {
            end();
        }
    }

    /** Winding run in a straight line. Hitting a wall ends it in a crash (STUN). */
    private void run(@Nullable LivingEntity target, int t) {
        if (t < CHARGE_WIND) {
            face(target, 25);
            if (t == CHARGE_WIND - 1) {
                Vec3 d = target == null ? fwd() : target.position().subtract(position()).multiply(1, 0, 1);
                // A target straight above or below gives a zero horizontal vector, so the boss
                // charges along fwd() instead.
                charge = d.lengthSqr() < 0.0001 ? fwd() : d.normalize();
            }
            return;
        }
        // 0.95 blocks per tick plus 0.12 per speed trait; the vertical velocity is kept so gravity
        // still applies.
        double speed = 0.95 + 0.12 * trait(SPEED);
        setDeltaMovement(charge.x * speed, getDeltaMovement().y, charge.z * speed);
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(1.0), this::hostileTo)) {
            // Foes with more than 10 ticks of hurt immunity left are skipped, so a foe the charge
            // has just hit is not struck again as it passes.
            if (victim.invulnerableTime > 10) {
                continue;
            }
            strike(victim, 1.6, charge.scale(1.6).add(0, 0.5, 0));
        }
        // A wall hit within the first 3 running ticks is ignored; after that the crash blasts the
        // area and switches to STUN.
        if (horizontalCollision && t > CHARGE_WIND + 2) {
            ServerLevel level = server();
            if (level != null) {
                HellFxEntity.spawn(level, 8, position(), Vec3.ZERO, 3.0f, 46,
                        7 | ((trait(FIRE) > 0 ? 1 : 0) << 8), this, damage(1.0));
            }
            playSound(SoundEvents.ANVIL_LAND, 2.0f, 0.5f);
            begin(STUN);
            return;
        }
        // A run with no crash lasts 22 ticks and then drops to 30% of its horizontal speed so it
        // stops sharply.
        if (t >= CHARGE_RUN + CHARGE_WIND) {
            setDeltaMovement(getDeltaMovement().multiply(0.3, 1, 0.3));
            end();
        }
    }

    /**
     * Howl: tops the pack up to the configured size and inspires every hound
     * nearby.
     */
    private void howl(boolean feast) {
        ServerLevel level = server();
        if (level == null) {
            return;
        }
        HellBossConfig cfg = HellBossConfig.get();
        // Parses as feast ? feast size : pack size, each falling back to 3 or 4 when no config is
        // loaded.
        int want = feast ? cfg == null ? 3 : cfg.garrowFeastSize : cfg == null ? 4 : cfg.garrowPackSize;
        Vec3 mouth = position().add(fwd().scale(getBbWidth() * 0.8)).add(0, getBbHeight() * 0.85, 0);
        HellFxEntity.visual(level, 10, mouth, fwd(), getScale(), 30, 0);
        // Spawns only the shortfall, e.g. one minion present and a target of 4 gives three spawn
        // tries; a failed spawn just leaves a gap.
        for (int i = minions(Mob.class, 48.0).size(); i < want; i++) {
            // A random angle in radians on a full circle, 5 blocks out and 1 up, then dropped to
            // the floor.
            double ang = random.nextDouble() * 6.2831854820251465;
            Vec3 at = onFloor(position().add(Math.cos(ang) * 5.0, 1.0, Math.sin(ang) * 5.0));
            Mob hound = spawnMinion((EntityType) MonsterEntityTypes.HOUND_DOG.get(), at);
            if (hound != null) {
                HellFxEntity.visual(level, 8, at, Vec3.ZERO, 1.2f, 30, 4);
            }
        }
        // Re-queried after spawning so the new minions get the 300-tick buff too.
        for (Mob hound : minions(Mob.class, 48.0)) {
            hound.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 300, 0), this);
        }
    }

    /**
     * Devour: holds the prey in the jaws, then kills it at DEVOUR_KILL and
     * gains a trait from it.
     */
    private void devour(int t) {
        Entity e = level().getEntity(preyId);
        // If the prey is gone before the kill tick the devour ends at once; later, it runs on
        // until DEVOUR_TICKS.
        if (!(e instanceof LivingEntity prey) || !prey.isAlive()) {
            if (t < DEVOUR_KILL) {
                end();
            }
            if (t >= DEVOUR_TICKS) {
                end();
            }
            return;
        }
        face(prey, 30);
        Vec3 mouth = position().add(fwd().scale(getBbWidth() * 0.9)).add(0, getBbHeight() * 0.55, 0);
        if (t >= 4 && t < DEVOUR_KILL) {
            // Pinned each tick with its middle at the mouth and its motion zeroed, so it cannot
            // walk off.
            prey.setPos(mouth.x, mouth.y - prey.getBbHeight() * 0.5, mouth.z);
            prey.setDeltaMovement(Vec3.ZERO);
            if (t == 4) {
                ServerLevel level = server();
                if (level != null) {
                    HellFxEntity.visual(level, 9,
                            prey.position().add(0, prey.getBbHeight() * 0.5, 0), mouth, getScale(), 30, 0);
                }
                playSound(SoundEvents.RAVAGER_ATTACK, 3.0f, 0.4f);
            }
        }
        if (t == DEVOUR_KILL) {
            // Clears the hurt immunity so the killing hit is not blocked.
            prey.invulnerableTime = 0;
            prey.hurt(element(TensuraDamageTypes.DEVOURED), 1.0E12F);
            // A trait is gained only if the prey really died.
            if (!prey.isAlive() || prey.isDeadOrDying()) {
                // Trait kinds cycle with the count eaten: 0 speed, 1 armour, 2 fire, 3 speed
                // again.
                int kind = eaten() % 3;
                addTrait(kind);
                // Heals 4% of max health, e.g. 600 at the base 15000.
                heal(getMaxHealth() * 0.04f);
                say("trnightmare.garrow.trait." + (kind == SPEED ? "speed" : kind == ARMOUR ? "armour" : "fire"));
                playSound(SoundEvents.GENERIC_EAT, 3.0f, 0.4f);
                // Resizes the hitbox to the new scale modifier.
                refreshDimensions();
            }
        }
        if (t >= DEVOUR_TICKS) {
            end();
        }
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // Takes extra damage while stunned.
        if (action() == STUN) {
            // Example: a 100-damage hit while stunned is passed on as 125.
            amount *= 1.25f;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Traits", traits());
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Restores the counters and rebuilds the transient modifiers, which are not saved with the
        // entity.
        entityData.set(TRAITS, tag.getInt("Traits"));
        refreshTraits();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WOLF_GROWL;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.WOLF_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WOLF_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 3.0f;
    }

    @Override
    public float getVoicePitch() {
        // A deep voice, with pitch between 0.35 and 0.43.
        return 0.35f + random.nextFloat() * 0.08f;
    }
}
