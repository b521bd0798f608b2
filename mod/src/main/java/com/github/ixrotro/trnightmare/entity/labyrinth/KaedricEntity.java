/*
 * Runs a two-phase boss fight: CombatGoal decides each tick which action to start from the gap to
 * the target, random rolls and cooldowns, and customServerAiStep then plays the running action
 * frame by frame from age() until it calls end(). begin resets the per-action state (struck ids,
 * the landed flag and the synced GUARD flag) before any action runs, so one target is hit at most
 * once per swing, bash or landing. The guard flag is set by the goal between actions and read by
 * hurt to cut frontal damage. Losing the partner forces LAST_RITE regardless of what the goal
 * chose.
 */
package com.github.ixrotro.trnightmare.entity.labyrinth;

import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Kaedric, an ossuary boss with four actions:
 *
 *  1  COMBO      — two-hit sword combo (hits at COMBO_HIT_A and COMBO_HIT_B)
 *  2  BASH       — forward lunge and shield bash that slows targets
 *  3  JUDGEMENT  — hop toward the target and a landing AoE with damage falloff toward the edge
 *  4  LAST_RITE  — shockwave that pushes nearby enemies away, used when the partner is lost
 *
 * While not raged he guards with the shield at mid-range; when raged the combo deals holy damage.
 */
public class KaedricEntity extends OssuaryBossEntity {

    // ── Action IDs ─────────────────────────────────────────────────────────
    public static final int COMBO = 1;
    /**
     * Action ids are passed to begin and matched in the switch of customServerAiStep; any id not
     * listed there is ended at once by the default branch.
     */
    public static final int BASH = 2;
    public static final int JUDGEMENT = 3;
    public static final int LAST_RITE = 4;

    // ── Timings (ticks) ────────────────────────────────────────────────────
    public static final int COMBO_TICKS = 32;
    /** Hit frames for the two combo swings. */
    public static final int COMBO_HIT_A = 11;
    /**
     * The combo runs to COMBO_TICKS, so ten ticks of recovery follow the second swing before the
     * goal can act again.
     */
    public static final int COMBO_HIT_B = 22;

    /**
     * Bash damage is checked on ticks 10 through 14 (after BASH_LUNGE and before BASH_LUNGE + 6),
     * then the action idles until tick 22.
     */
    public static final int BASH_TICKS = 22;
    /** Lunge frame on shield bash. */
    public static final int BASH_LUNGE = 9;

    /**
     * If Kaedric never touches ground after the hop, the landing blast is forced at tick 32; the
     * action ends at tick 42 either way.
     */
    public static final int JUDGEMENT_TICKS = 42;
    /** Hop frame on judgement. */
    public static final int JUDGEMENT_HOP = 10;
    /** Judgement AoE radius. */
    public static final double JUDGEMENT_RADIUS = 4.5;

    public static final int RITE_TICKS = 36;
    /** Frame at which the last rite burst fires. */
    public static final int RITE_AT = 12;

    /**
     * Synced so clients can read guarding(); CombatGoal sets it between actions, while begin and
     * CombatGoal.stop clear it.
     */
    private static final EntityDataAccessor<Boolean> GUARD =
            SynchedEntityData.defineId(KaedricEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The combo cooldown starts at 0 and counts down on every server step, even mid-action, while
     * the bash and judgement cooldowns only count down while idle and start at 40 and 80, delaying
     * their first use.
     */
    private int comboCooldown;
    private int bashCooldown = 40;
    private int judgementCooldown = 80;
    /**
     * Makes the judgement landing blast fire once per action; begin resets it.
     */
    private boolean landed;
    /**
     * Entity ids already hit by the current swing or bash; cleared in begin and before each combo
     * swing, so both combo hits can land on the same target.
     */
    private final Set<Integer> struck = new HashSet<>();

    public KaedricEntity(EntityType<? extends KaedricEntity> type, Level level) {
        super(type, level);
        this.xpReward = 140;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.ATTACK_DAMAGE, 34.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 4000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 30000.0)
                .add(TensuraAttributes.MAX_AURA, 60000.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Guard starts lowered on spawn.
        builder.define(GUARD, false);
    }

    /** True while guarding with the shield. */
    public boolean guarding() {
        return this.entityData.get(GUARD);
    }

    @Override
    protected void registerGoals() {
        // CombatGoal at priority 1 claims MOVE and LOOK, so the stroll and look goals below it
        // only run while it is idle.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Other OssuaryBossEntity attackers are ignored when retaliating, so damage from another
        // boss does not turn Kaedric on it.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, OssuaryBossEntity.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void begin(int action) {
        // Superclass state is set first, then this class's per-action state is reset.
        super.begin(action);
        this.struck.clear();
        this.landed = false;
        // The shield drops whenever any action starts, so frontal damage reduction never applies
        // during an attack until the goal raises it again afterwards.
        this.entityData.set(GUARD, false);
    }

    @Override
    protected void onPartnerLost() {
        // Losing the partner triggers the last rite burst.
        begin(LAST_RITE);
        // Plays on top of the LAST_RITE that begin has just started, replacing any action in
        // progress.
        this.playSound(SoundEvents.WITHER_SPAWN, 1.2F, 1.4F);
    }

    /**
     * Switches to the given attacker if there is no current target, or if the attacker is
     * not more than 4 blocks farther away than the current target.
     */
    public void defend(LivingEntity attacker) {
        // Example: current target 6 blocks away, attacker 9.5 away gives 9.5 < 10, so Kaedric
        // switches; an attacker at 10.5 is ignored.
        if (attacker == null || !attacker.isAlive() || !this.hostileTo(attacker)) return;
        if (this.getTarget() == null || this.distanceTo(attacker)
                < this.distanceTo(this.getTarget()) + 4.0) {
            this.setTarget(attacker);
        }
    }

    /**
     * While guarding, attacks from the front deal only 40% damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        float taken = amount;
        // The owner of a projectile is preferred over the projectile itself, so the angle is
        // measured to the shooter when one exists.
        Entity from = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (this.guarding() && from != null) {
            // Only the horizontal offset counts, so height difference does not affect the blocking
            // angle.
            Vec3 to = from.position().subtract(this.position()).multiply(1, 0, 1);
            // A dot product above 0.3 means the source lies within roughly 72 degrees either side
            // of facing; a source at the exact centre skips the check instead of normalizing a
            // zero vector. Example: 100 damage from the front while guarding becomes 40.
            if (to.lengthSqr() > 0.0001
                    && to.normalize().dot(Vec3.directionFromRotation(0, this.getYRot())) > 0.3) {
                taken *= 0.4F;
                this.playSound(SoundEvents.SHIELD_BLOCK, 1.4F, 0.6F);
            }
        }
        return super.hurt(source, taken);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        this.findPartner();

        // Ticks even during actions, so the combo can come back sooner than the other attacks.
        if (this.comboCooldown > 0) this.comboCooldown--;
        // Idle steps only count down cooldowns; starting actions is left to CombatGoal.
        if (!this.acting()) {
            if (this.bashCooldown > 0) this.bashCooldown--;
            if (this.judgementCooldown > 0) this.judgementCooldown--;
            return;
        }

        // t is the tick count of the current action and drives every frame check below.
        int t = this.age();
        LivingEntity target = this.getTarget();

        switch (this.actionId()) {
            case COMBO -> {
                // face gets 18 before tick 19 and 0 from tick 19 on, three ticks before
                // COMBO_HIT_B.
                face(target, t < 19 ? 18.0F : 0.0F);
                if (t == COMBO_HIT_A || t == COMBO_HIT_B) {
                    this.struck.clear();
                    // First swing: 0.85 times damage over the whole front half (dot at least 0).
                    // Second: 1.1 times damage in a narrower cone (dot at least 0.35).
                    this.strike(t == COMBO_HIT_A ? 0.85 : 1.1, t == COMBO_HIT_A ? 0.0 : 0.35);
                }
                if (t >= COMBO_TICKS) this.end();
            }
            case BASH -> {
                face(target, t < BASH_LUNGE ? 20.0F : 0.0F);
                if (t == BASH_LUNGE) {
                    // Forward shove — shield leading.
                    Vec3 fwd = Vec3.directionFromRotation(0, this.getYRot());
                    // A one-block-per-tick forward impulse on the lunge frame; hasImpulse makes
                    // the movement change take effect.
                    this.setDeltaMovement(this.getDeltaMovement().add(fwd.scale(1.0)));
                    this.hasImpulse = true;
                    this.playSound(SoundEvents.SHIELD_BLOCK, 2.0F, 0.5F);
                }
                // struck keeps a target hit on the first active tick from being hit again on the
                // next four.
                if (t > BASH_LUNGE && t < BASH_LUNGE + 6) this.bash();
                if (t >= BASH_TICKS) this.end();
            }
            case JUDGEMENT -> this.judgement(target, t);
            case LAST_RITE -> {
                if (t == RITE_AT) {
                    this.playSound(SoundEvents.WITHER_SHOOT, 2.0F, 0.6F);
                    if (this.level() instanceof ServerLevel level) {
                        VoidFxEntity.spawn(level, 25, this.position(),
                                Vec3.ZERO, 3.5F, 36);
                    }
                    // The last rite pushes each hostile entity in a box 4 blocks around Kaedric
                    // away by 1.2 horizontally and 0.35 up; it deals no damage.
                    for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class,
                            this.getBoundingBox().inflate(4.0), this::hostileTo)) {
                        Vec3 push = e.position().subtract(this.position()).multiply(1, 0, 1);
                        // An entity standing exactly at Kaedric's centre gets only the vertical
                        // lift.
                        push = push.lengthSqr() < 0.0001 ? Vec3.ZERO : push.normalize();
                        e.setDeltaMovement(e.getDeltaMovement().add(push.x * 1.2, 0.35, push.z * 1.2));
                        // hurtMarked makes the changed velocity reach player clients.
                        e.hurtMarked = true;
                    }
                }
                if (t >= RITE_TICKS) this.end();
            }
            default -> this.end();
        }
    }

    /** Holy damage when raged, normal melee otherwise. */
    private DamageSource holyStrike() {
        // Used only by the combo; the judgement landing always deals holy damage, and the bash
        // always deals plain melee.
        return this.raged()
                ? TensuraDamageTypes.getEntityDamageSource(this.level(),
                        TensuraDamageTypes.HOLY_DAMAGE, this)
                : this.damageSources().mobAttack(this);
    }

    private void strike(double scale, double cone) {
        Vec3 fwd = Vec3.directionFromRotation(0, this.getYRot());
        boolean hit = false;
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(3.4, 1.0, 3.4), this::hostileTo)) {
            Vec3 flat = e.position().subtract(this.position()).multiply(1, 0, 1);
            // Reach is measured to the target's near edge: a target 4 blocks away with width 0.6
            // gives 3.7 > 3.6 and is skipped.
            if (flat.length() - e.getBbWidth() * 0.5 > 3.6) continue;
            // Entities with a dot below the cone value are behind or to the side and skipped; one
            // stacked on the centre skips the angle test.
            if (flat.lengthSqr() > 0.0001 && flat.normalize().dot(fwd) < cone) continue;
            // add returns false for an id already in the set, skipping targets hit earlier in this
            // swing.
            if (!this.struck.add(e.getId())) continue;
            if (e.hurt(this.holyStrike(), this.damage(scale))) {
                hit = true;
                // knockback pushes opposite its x/z arguments, so passing -fwd sends the target
                // along Kaedric's facing; only applied when hurt succeeds.
                e.knockback(0.9, -fwd.x, -fwd.z);
                if (this.raged()) e.igniteForSeconds(3.0F);
            }
        }
        // Crit sound if anything was damaged, sweep sound on a miss; one of them plays on every
        // swing.
        this.playSound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP,
                1.6F, 0.6F);
    }

    private void bash() {
        Vec3 fwd = Vec3.directionFromRotation(0, this.getYRot());
        // The hit box is Kaedric's own box grown 0.8 and shifted one block along his facing.
        AABB box = this.getBoundingBox().inflate(0.8).move(fwd.scale(1.0));
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            if (!this.struck.add(e.getId())) continue;
            // 0.7 times damage; on a hit the target is thrown 1.6 forward and 0.4 up and gets
            // Slowness amplifier 3 for 40 ticks.
            if (e.hurt(this.damageSources().mobAttack(this), this.damage(0.7))) {
                e.setDeltaMovement(e.getDeltaMovement().add(fwd.x * 1.6, 0.4, fwd.z * 1.6));
                e.hurtMarked = true;
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3), this);
                this.playSound(SoundEvents.ANVIL_LAND, 1.4F, 0.7F);
            }
        }
    }

    private void judgement(LivingEntity target, int t) {
        // Before the hop only turning happens.
        if (t < JUDGEMENT_HOP) {
            face(target, 18.0F);
            return;
        }
        if (t == JUDGEMENT_HOP) {
            // Hop toward the target.
            Vec3 to = target != null
                    ? target.position().subtract(this.position())
                    : Vec3.directionFromRotation(0, this.getYRot()).scale(6);
            Vec3 flat = to.multiply(1, 0, 1);
            double dist = Math.min(12.0, flat.length());
            Vec3 dir = flat.lengthSqr() < 0.0001
                    ? Vec3.directionFromRotation(0, this.getYRot()) : flat.normalize();
            // Horizontal speed is distance / 8.5: a target 8.5 blocks away gives 1.0 per tick; the
            // 12-block cap limits it to about 1.41, plus 0.7 upward.
            this.setDeltaMovement(dir.scale(dist / 8.5).add(0, 0.7, 0));
            this.hasImpulse = true;
            this.playSound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 2.0F, 0.6F);
            return;
        }
        // Waiting past tick 13 keeps the takeoff tick, while still grounded, from counting as a
        // landing; tick 32 forces it for a long fall.
        if (!this.landed && t > JUDGEMENT_HOP + 3 && (this.onGround() || t >= 32)) {
            this.landed = true;
            if (this.level() instanceof ServerLevel level) {
                VoidFxEntity.spawn(level, 25, this.position(),
                        Vec3.ZERO, (float) JUDGEMENT_RADIUS, 36);
            }
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(this.level(),
                    TensuraDamageTypes.HOLY_DAMAGE, this);
            for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(JUDGEMENT_RADIUS, 1.5, JUDGEMENT_RADIUS),
                    this::hostileTo)) {
                Vec3 flat = e.position().subtract(this.position()).multiply(1, 0, 1);
                // The radius is checked against the target's near edge, as in strike.
                if (flat.length() - e.getBbWidth() * 0.5 > JUDGEMENT_RADIUS) continue;
                // Falloff toward the edge.
                double falloff = 1.0 - 0.5 * Math.min(1.0, flat.length() / JUDGEMENT_RADIUS);
                if (e.hurt(source, this.damage(1.3 * falloff))) {
                    Vec3 push = flat.lengthSqr() < 0.0001 ? Vec3.ZERO
                            : flat.normalize().scale(0.9 * falloff);
                    e.setDeltaMovement(e.getDeltaMovement().add(push.x, 0.45 * falloff, push.z));
                    e.hurtMarked = true;
                    // Every target damaged by the landing burns for 4 seconds, raged or not.
                    e.igniteForSeconds(4.0F);
                }
            }
            this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 0.7F);
            this.playSound(SoundEvents.SOUL_ESCAPE.value(), 2.0F, 0.6F);
        }
        if (t >= JUDGEMENT_TICKS) this.end();
    }

    // ── Sound ──────────────────────────────────────────────────────────────

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.SKELETON_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WITHER_SKELETON_DEATH; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6F, 0.6F);
    }

    /** Low voice pitch with slight variation. */
    @Override
    public float getVoicePitch() {
        // Gives a pitch between 0.5 and 0.6.
        return 0.5F + this.random.nextFloat() * 0.1F;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Combat routine
    // ─────────────────────────────────────────────────────────────────────────────

    private static final class CombatGoal extends Goal {
        private final KaedricEntity knight;
        /**
         * Ticks left before the next path request; counts down only on idle goal ticks.
         */
        private int repath;

        CombatGoal(KaedricEntity knight) {
            this.knight = knight;
            // Claiming MOVE and LOOK keeps lower-priority stroll and look goals from running
            // alongside combat.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.knight.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps the goal running through an action even if the target dies, so stop() cannot
            // cut an action short.
            return this.knight.acting() || this.canUse();
        }

        @Override
        public void stop() {
            // Lowers the shield so it does not stay up once there is no target.
            this.knight.getNavigation().stop();
            this.knight.entityData.set(GUARD, false);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every tick keeps the range checks and repath countdown on game ticks.
            return true;
        }

        @Override
        public void tick() {
            KaedricEntity k = this.knight;
            if (k.acting()) {
                // During an action navigation is halted, so movement comes only from the action's
                // own impulses.
                k.getNavigation().stop();
                return;
            }
            LivingEntity target = k.getTarget();
            if (target == null || !target.isAlive()) return;
            k.getLookControl().setLookAt(target, 30.0F, 30.0F);

            double gap = k.gapTo(target);
            boolean sees = k.getSensing().hasLineOfSight(target);
            // One roll is shared: bash needs 0 and judgement needs 1, so each is a 1-in-10 chance
            // per tick calm and 1-in-6 raged.
            int roll = k.getRandom().nextInt(k.raged() ? 6 : 10);

            // Shield up at mid-range when not raged.
            k.entityData.set(GUARD, !k.raged() && gap > 2.6 && gap < 10.0 && sees);

            // Checked first, so within 2.8 blocks the combo beats the bash; begin then clears the
            // guard flag set just above.
            if (gap < 2.8 && k.comboCooldown <= 0) {
                // The cooldown is 42 ticks times rage(), rounded.
                k.comboCooldown = Math.round(42.0F * k.rage());
                k.begin(COMBO);
                k.playSound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.6F, 0.6F);
                return;
            }
            // Only the 2.8 to 5 band is reachable for bash while the combo is ready; below 2.8 it
            // needs the combo on cooldown.
            if (gap > 2.0 && gap < 5.0 && k.bashCooldown <= 0 && roll == 0) {
                k.bashCooldown = Math.round(90 * k.rage());
                k.begin(BASH);
                return;
            }
            // Judgement needs line of sight and footing, since the landing test relies on leaving
            // and regaining the ground.
            if (gap > 5.0 && gap < 12.0 && sees && k.judgementCooldown <= 0 && k.onGround()
                    && roll == 1) {
                k.judgementCooldown = Math.round(140 * k.rage());
                k.begin(JUDGEMENT);
                k.playSound(SoundEvents.WITHER_SKELETON_AMBIENT, 2.0F, 0.5F);
                return;
            }

            if (--this.repath <= 0) {
                // The next path request comes 4 to 9 ticks later.
                this.repath = 4 + k.getRandom().nextInt(6);
                // Walk slower while guarding.
                if (!k.getNavigation().moveTo(target, k.guarding() ? 0.75 : 1.0)) {
                    // A failed path request waits 10 extra ticks before retrying.
                    this.repath += 10;
                }
            }
        }
    }
}
