/*
 * Runs a ranged caster boss whose decision goal picks one timed action at a time, and whose server
 * AI step advances that action tick by tick until it calls end(). Attacks are not resolved at
 * once: they queue Hymn bolts and delayed ground marks in two lists that each server step moves
 * along and resolves, even after the action that queued them has ended. Action cooldowns share
 * their state with the decision goal, which reads them and sets them again. While her Knight
 * partner stands close, part of each hit she takes is passed on to him.
 */
package com.github.ixrotro.trnightmare.entity.labyrinth;

import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthMobBuffs;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Morvaine</b> — Ossuary boss. A caster who keeps her distance and controls the field with
 * spells. While her Knight stands close, hits on her are shared with him, and her
 * <b>Requiem</b> heals and shields him. Her actions:
 * <ul>
 *   <li><b>Hymn of Echoes</b> — travelling bolts at range; three when enraged.</li>
 *   <li><b>Lances of Echo</b> — telegraphed pillars that burst under and around the target.</li>
 *   <li><b>Sanctum Shatter</b> — telegraphed consecrated nova at the target: holy damage +
 *       magic-interference within a radius.</li>
 *   <li><b>Dirge Anthem</b> — raises skeletons onto the field, up to a cap.</li>
 *   <li><b>Dirge Step</b> — close-danger: a blink to a random spot away from the target.</li>
 * </ul>
 */
public class MorvaineEntity extends OssuaryBossEntity {

    /**
     * Action ids are handed to begin() and read back through actionId() in customServerAiStep; any
     * other id goes to the default branch, which ends the action at once.
     */
    public static final int HYMN = 1, LANCES = 2, SANCTUM = 3, REQUIEM = 4, BONESTEP = 5, DIRGE = 6;

    // timings
    public static final int HYMN_TICKS = 20, HYMN_FIRE = 11;
    /**
     * Lances drop their marks at action tick 10, and those marks strike 16 game ticks later, at
     * action tick 26, just before the action ends at 28.
     */
    public static final int LANCE_TICKS = 28, LANCE_MARK = 10, LANCE_DELAY = 16;
    /**
     * Sanctum places its mark at tick 12 and it strikes at tick 30, while the 40-tick action is
     * still running.
     */
    public static final int SANCTUM_TICKS = 40, SANCTUM_MARK = 12, SANCTUM_DELAY = 18;
    /**
     * Used both as the strike radius of the Sanctum mark and as the size of its effect.
     */
    public static final double SANCTUM_RADIUS = 2.4;
    /**
     * The Knight is healed at ticks 5, 15, 25, 35 and 45 of the 50, then warded at 48.
     */
    public static final int REQUIEM_TICKS = 50;
    /**
     * The blink happens at tick 10 of the 22-tick step; the Dirge raise happens at tick 14 of 34.
     */
    public static final int STEP_TICKS = 22, STEP_AT = 10, DIRGE_TICKS = 34;
    /** Requiem heal/shield reaches the Knight within this. */
    public static final double LINK_RANGE = 14.0;
    /** Hymn travel speed (blocks/tick). */
    public static final double BOLT_SPEED = 1.2;
    /** Concurrent raised-skeleton cap this phase. */
    private static final int RAISED_CAP = 4;
    /**
     * Looked up in the entity registry on each raise; if this id is not registered, the vanilla
     * skeleton is used.
     */
    private static final ResourceLocation SKELETON = ResourceLocation.parse("tensura:skeleton");

    /** A travelling bolt of the Hymn. */
    private record Bolt(Vec3 pos, Vec3 dir, int left) {}
    /** A delayed damage spot (Lance or Sanctum). */
    private record Mark(Vec3 pos, long at, double radius, boolean sanctum) {}

    /**
     * Live Hymn bolts; tickBolts replaces the list's contents each tick.
     */
    private final List<Bolt> bolts = new ArrayList<>();
    /**
     * Pending strikes; each holds an absolute game time, so a strike does not depend on the action
     * that placed it still running.
     */
    private final List<Mark> marks = new ArrayList<>();

    /**
     * Counted in ticks, and only while no action runs; the goal arms them on use. The starting
     * values hold the first cast back, for example no Lances for 60 idle ticks.
     */
    private int hymnCooldown = 20, lanceCooldown = 60, sanctumCooldown = 100,
            requiemCooldown = 160, stepCooldown = 40, raiseCooldown = 200;

    /**
     * Creating the entity only sets the base entity state and its experience reward; goals and
     * attributes are set up elsewhere.
     */
    public MorvaineEntity(EntityType<? extends MorvaineEntity> type, Level level) {
        super(type, level);
        this.xpReward = 140;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 700.0).add(Attributes.ATTACK_DAMAGE, 36.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26).add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6).add(Attributes.ARMOR, 8.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 4000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 120000.0)
                .add(TensuraAttributes.MAX_AURA, 20000.0);
    }

    /**
     * CastGoal holds MOVE and LOOK at priority 1, so the stroll and look goals at 5–7 only run
     * while it is inactive. HurtByTargetGoal ignores hits from other OssuaryBossEntity mobs, so
     * her partner's stray hits never make her retarget.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CastGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, OssuaryBossEntity.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * With her partner lost she starts the Dirge at once and raises three skeletons at its tick
     * 14.
     */
    @Override
    protected void onPartnerLost() { this.begin(DIRGE); this.playSound(SoundEvents.WITHER_AMBIENT, 2.0F, 1.6F); }

    /** The Knight, if he is present. */
    @Nullable
    public KaedricEntity knight() { return this.partner() instanceof KaedricEntity k ? k : null; }

    /** Whether the Knight is close enough for the Requiem link (heal+shield). */
    public boolean linked() { KaedricEntity k = knight(); return k != null && k.distanceTo(this) < LINK_RANGE; }


    // ------------------------------------------------------------ redirect: hits on Morvaine reach her Knight

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any living attacker is passed to the Knight's defend(), whether or not he is within link
        // range.
        KaedricEntity k = knight();
        Entity attacker = source.getEntity();
        if (k != null && attacker instanceof LivingEntity la)
            k.defend(la);  // defending her
        // Same test as linked(). With 100 damage while linked, the Knight takes 30 and she takes
        // 50. Sources that bypass invulnerability skip the split and hit her in full.
        if (k != null && k.distanceTo(this) < LINK_RANGE && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            k.hurt(source, amount * 0.3F);
            return super.hurt(source, amount * 0.5F);
        }
        return super.hurt(source, amount);
    }

    /**
     * Runs every server tick. Cooldowns tick down first, then the projectile and mark lists, and
     * only then the current action.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Called each tick so knight() and linked() see the current partner.
        this.findPartner();

        // While she is acting, the five action cooldowns are frozen. The Dirge Step cooldown below
        // keeps counting.
        if (!this.acting()) {
            if (hymnCooldown > 0) hymnCooldown--;
            if (lanceCooldown > 0) lanceCooldown--;
            if (sanctumCooldown > 0) sanctumCooldown--;
            if (requiemCooldown > 0) requiemCooldown--;
            if (raiseCooldown > 0) raiseCooldown--;
        }
        if (stepCooldown > 0) stepCooldown--;

        // Both run before the acting check, so bolts fly and marks strike after their action has
        // ended.
        tickBolts();
        tickMarks();

        if (!this.acting()) return;

        // age() is compared against each action's tick constants. Most branches fire once on an
        // exact tick and end on a threshold.
        int t = this.age();
        LivingEntity target = this.getTarget();
        switch (this.actionId()) {
            case HYMN -> {
                this.face(target, 16.0F);
                // The target may be null here; hymn() then fires along her facing.
                if (t == HYMN_FIRE) hymn(target);
                if (t >= HYMN_TICKS) this.end();
            }
            case LANCES -> {
                this.face(target, 12.0F);
                // Lances and Sanctum need a target at their mark tick; with none they place
                // nothing but still run out their ticks.
                if (t == LANCE_MARK && target != null) lances(target);
                if (t >= LANCE_TICKS) this.end();
            }
            case SANCTUM -> {
                this.face(target, 10.0F);
                if (t == SANCTUM_MARK && target != null) sanctum(target);
                if (t >= SANCTUM_TICKS) this.end();
            }
            case REQUIEM -> {
                KaedricEntity k = knight();
                if (k != null) {
                    this.face(k, 10.0F);
                    // sustained heal + a shielding ward while linked
                    if (t % 10 == 5 && k.distanceTo(this) < 18.0) {
                        k.heal(k.getMaxHealth() * 0.03F);
                        this.playSound(SoundEvents.BEACON_AMBIENT, 1.4F, 0.6F);
                    }
                    if (t == REQUIEM_TICKS - 2)
                        k.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0), this);
                } else if (t == 20) {
                    // When the goal begins REQUIEM with no Knight, the chant becomes a raise of
                    // two skeletons at tick 20. The Knight is looked up again on every tick, so
                    // this depends on his absence at that moment.
                    raise(2);
                }
                if (t >= REQUIEM_TICKS) this.end();
            }
            case BONESTEP -> {
                if (t == STEP_AT) bonestep(target);
                if (t >= STEP_TICKS) this.end();
            }
            case DIRGE -> {
                if (t == 14) raise(3);
                if (t >= DIRGE_TICKS) this.end();
            }
            default -> this.end();
        }
    }

    // ------------------------------------------------------------ Hymn of Echoes

    /** Where the bolt leaves her — out of her "hand", mid body height. */
    private Vec3 hand() {
        // Her facing from yaw only, so pitch does not tilt the spawn point.
        Vec3 fwd = Vec3.directionFromRotation(0, this.getYRot());
        // Horizontal vector perpendicular to her facing, used for the sideways hand offset.
        Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
        // 62% up her body height, 0.6 blocks forward and 0.45 to the side.
        return this.position().add(0, this.getBbHeight() * 0.62, 0).add(fwd.scale(0.6)).add(side.scale(0.45));
    }

    private void hymn(@Nullable LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level)) return;
        Vec3 from = hand();
        // Aims at the middle of the target's height. With no target she fires straight along her
        // yaw.
        Vec3 aim = target != null ? target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(from)
                : Vec3.directionFromRotation(0, this.getYRot());
        // A near-zero aim, when the target sits on the hand point, cannot be normalized, so the
        // facing is used instead.
        Vec3 dir = aim.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, this.getYRot()) : aim.normalize();
        // Horizontal perpendicular to the shot used to fan the bolts. A vertical shot gives a zero
        // vector, hence the fallback to the x axis.
        Vec3 across = new Vec3(-dir.z, 0, dir.x);
        across = across.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : across.normalize();

        int count = raged() ? 3 : 1; // enraged fans three notes apart
        for (int i = 0; i < count; i++) {
            // The offsets are (i − (count−1)/2) × 0.14. For three bolts this gives −0.14, 0 and
            // +0.14 across, renormalized; a single bolt gets 0 and flies straight.
            Vec3 d = dir.add(across.scale((i - (count - 1) * 0.5) * 0.14)).normalize();
            // never pierce a wall — the note breaks on cover
            Vec3 end = from.add(d.scale(26));
            BlockHitResult hit = level.clip(new ClipContext(from, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 stop = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
            // Life in ticks so a bolt stops where the clip did. A clear 26-block path gives
            // ceil(26 / 1.2) = 22 steps. The Math.max keeps a bolt that starts against a wall
            // alive for one step.
            int ticks = Math.max(1, (int) Math.ceil(stop.distanceTo(from) / BOLT_SPEED));
            bolts.add(new Bolt(from, d, ticks));
            // The visual is started once for the whole path and lasts one tick longer than the
            // bolt.
            VoidFxEntity.spawn(level, 23, from, stop, 0.0F, ticks + 1);
        }
        this.playSound(SoundEvents.EVOKER_CAST_SPELL, 1.6F, 0.6F);
        this.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 2.0F, 0.5F);
    }

    /** Advance the echoes; each hits the first foe it reaches. */
    private void tickBolts() {
        // A new list is built each tick and swapped in, so bolts are never removed while the list
        // is being iterated.
        if (bolts.isEmpty()) return;
        List<Bolt> next = new ArrayList<>();
        // One darkness source is reused for every bolt this tick.
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(this.level(),
                TensuraDamageTypes.DARKNESS_ELEMENTAL, this);
        for (Bolt b : bolts) {
            Vec3 to = b.pos().add(b.dir().scale(BOLT_SPEED));
            boolean hit = false;
            // A broad search around the step's segment, 0.8 larger, finds candidates. hostileTo
            // filters out anyone she should not hit.
            for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(b.pos(), to).inflate(0.8), this::hostileTo)) {
                // Precise test: the segment must cross the entity's box grown by 0.4; otherwise
                // the candidate is skipped.
                if (e.getBoundingBox().inflate(0.4).clip(b.pos(), to).isEmpty()) continue;
                // Cleared so several bolts, or a bolt and a mark, can land in the same tick.
                e.invulnerableTime = 0;
                // Curse for 120 ticks only when the hurt call succeeds, but the bolt is spent
                // either way.
                if (e.hurt(source, damage(0.7))) {
                    e.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.CURSE), 120, 0), this);
                }
                hit = true;
                break;
            }
            // A bolt is re-added while left > 1, so one starting at 22 moves 22 times, about 26.4
            // blocks, before it expires.
            if (!hit && b.left() > 1) next.add(new Bolt(to, b.dir(), b.left() - 1));
        }
        bolts.clear();
        bolts.addAll(next);
    }

    // ------------------------------------------------------------ Lances of Echo

    private void lances(LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level)) return;
        // fan the pillars along the target's drift, with spread for multi-hit
        Vec3 lead = target.getDeltaMovement().multiply(1, 0, 1).scale(16);
        Vec3 base = target.position();
        int count = raged() ? 5 : 3;
        for (int i = 0; i < count; i++) {
            // The first pillar lands exactly on the target. Pillar i lands at (0.5 + 0.25i) of the
            // lead, plus up to ±2 blocks of random offset on x and z. With three pillars the last
            // lands at the full 16-tick lead.
            Vec3 at = i == 0 ? base
                    : base.add(lead.scale(0.5 + 0.25 * i)).add((random.nextDouble() - 0.5) * 4, 0,
                    (random.nextDouble() - 0.5) * 4);
            at = ground(at);
            // Strike time is absolute game time: now + 16. The visual runs 20 ticks past the
            // strike.
            marks.add(new Mark(at, level.getGameTime() + LANCE_DELAY, 1.5, false));
            VoidFxEntity.spawn(level, 21, at, Vec3.ZERO, 1.5F, LANCE_DELAY + 20);
        }
        this.playSound(SoundEvents.SKELETON_CONVERTED_TO_STRAY, 2.0F, 0.6F);
    }

    // ------------------------------------------------------------ Sanctum Shatter

    private void sanctum(LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level)) return;
        // Placed where the target stands at tick 12; unlike Lances, it does not lead a moving
        // target.
        Vec3 at = ground(target.position());
        marks.add(new Mark(at, level.getGameTime() + SANCTUM_DELAY, SANCTUM_RADIUS, true));
        VoidFxEntity.spawn(level, 22, at, Vec3.ZERO,
                (float) SANCTUM_RADIUS, 36);
        this.playSound(SoundEvents.BEACON_ACTIVATE, 2.0F, 0.5F);
    }

    /** The floor block nearest below a spot (falls up to 4 so spawn marks land ON the ground). */
    private Vec3 ground(Vec3 at) {
        // Steps down at most four blocks while the block beneath is air. Over a deeper drop the
        // spot stays in the air.
        BlockPos p = BlockPos.containing(at);
        for (int i = 0; i < 4 && this.level().getBlockState(p.below()).isAir(); i++) p = p.below();
        // Y snaps to the block's integer height. A target at y 70.5 over solid ground at 69 gives
        // y 70.
        return new Vec3(at.x, p.getY(), at.z);
    }

    /** Resolve the matured pillar/nova strikes. */
    private void tickMarks() {
        if (marks.isEmpty()) return;
        long now = this.level().getGameTime();
        List<Mark> left = new ArrayList<>();
        for (Mark m : marks) {
            // Marks that are not due yet are kept for the next tick. Due marks all resolve now and
            // are dropped.
            if (now < m.at()) { left.add(m); continue; }
            DamageSource source = m.sanctum()
                    ? TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.HOLY_DAMAGE, this)
                    : TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.DARKNESS_ELEMENTAL, this);
            // A box of the mark's radius across, ±4 high for Sanctum and ±2 for Lances, moved up
            // one block so it sits above the ground spot.
            AABB box = new AABB(m.pos(), m.pos()).inflate(m.radius(), m.sanctum() ? 4.0 : 2.0, m.radius()).move(0, 1, 0);
            for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
                // Horizontal distance to the entity's edge. With Sanctum at 2.4, a 0.6-wide entity
                // 2.6 blocks away counts as 2.3 and is hit; height does not matter inside the box.
                double d = e.position().subtract(m.pos()).multiply(1, 0, 1).length() - e.getBbWidth() * 0.5;
                if (d > m.radius()) continue;
                e.invulnerableTime = 0;
                // Sanctum hits at 1.6× damage and adds magic interference for 100 ticks. Lances
                // hit at 0.9× and add a 0.8 upward push.
                if (e.hurt(source, damage(m.sanctum() ? 1.6 : 0.9))) {
                    if (m.sanctum()) {
                        e.addEffect(new MobEffectInstance(
                                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 100, 0), this);
                    } else {
                        e.setDeltaMovement(e.getDeltaMovement().add(0, 0.8, 0));
                        // Flags the new velocity to be sent to clients.
                        e.hurtMarked = true;
                    }
                }
            }
            // Plays at each resolved mark, whether or not anything was hit.
            this.level().playSound(null, BlockPos.containing(m.pos()),
                    m.sanctum() ? SoundEvents.TRIDENT_THUNDER.value() : SoundEvents.SKELETON_HURT,
                    this.getSoundSource(), m.sanctum() ? 1.6F : 1.4F, m.sanctum() ? 1.4F : 0.5F);
        }
        marks.clear();
        marks.addAll(left);
    }

    // ------------------------------------------------------------ Dirge Anthem (raise summon-mechanic)

    /** Raise {@code count} skeletons about her (capped). Also used by Requiem when the Knight is gone. */
    private void raise(int count) {
        if (!(this.level() instanceof ServerLevel level)) return;
        // Unregistered ids fall back to the vanilla skeleton.
        var skeletonType = BuiltInRegistries.ENTITY_TYPE.getOptional(SKELETON).orElse(EntityType.SKELETON);
        // Counts every living tagged mob within 32 blocks, including ones raised by other bosses,
        // against the cap.
        int alive = level.getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(32),
                m -> m.isAlive() && m.getTags().contains("trnightmare_ossuary_raised")).size();
        int floor = LabyrinthMobBuffs.floorOf(this);
        // alive grows with each spawn, so the loop stops at four. With two already up, raise(3)
        // adds only two.
        for (int i = 0; i < count && alive < RAISED_CAP; i++, alive++) {
            // If the type cannot make a Mob, the whole raise stops here and its sound is skipped.
            if (!(skeletonType.create(level) instanceof Mob spawn)) return;
            // Spawns are spread evenly around her, plus up to one radian of random turn, 2.5
            // blocks out.
            double a = (float) (Math.PI * 2) * i / count + random.nextDouble();
            Vec3 at = ground(this.position().add(Math.cos(a) * 2.5, 0.5, Math.sin(a) * 2.5));
            // If the ring spot collides, the skeleton is placed on her own position.
            if (!level.noCollision(spawn, spawn.getType().getDimensions().makeBoundingBox(at))) at = this.position();
            spawn.moveTo(at.x, at.y, at.z, random.nextFloat() * 360.0F, 0.0F);
            spawn.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                    MobSpawnType.MOB_SUMMONED, null);
            spawn.addTag("trnightmare_ossuary_raised");
            // Floor tags only for floors above zero, which LabyrinthMobBuffs reads.
            if (floor > 0) spawn.addTag(LabyrinthMobBuffs.floorTag(floor));
            // Raised skeletons start on her current target, if she has one.
            if (this.getTarget() != null) spawn.setTarget(this.getTarget());
            level.addFreshEntity(spawn);
            VoidFxEntity.spawn(level, 24, at, Vec3.ZERO, 1.0F, 24);
        }
        this.playSound(SoundEvents.ZOMBIE_VILLAGER_CURE, 1.2F, 0.6F);
    }

    // ------------------------------------------------------------ Dirge Step (bone-step blink)

    private void bonestep(@Nullable LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level)) return;
        // away from the threat, but a generous random spot, not dead away
        Vec3 away = target != null ? this.position().subtract(target.position()).multiply(1, 0, 1)
                : Vec3.directionFromRotation(0, this.getYRot()).scale(-1);
        // A zero offset, target on top of her, falls back to the reverse of her facing.
        away = away.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, this.getYRot() + 180) : away.normalize();
        for (int attempt = 0; attempt < 16; attempt++) {
            // The first eight tries turn the away vector within ±0.8 radians. The last eight may
            // turn it any way.
            double a = (random.nextDouble() - 0.5) * (attempt < 8 ? 1.6 : (float) (Math.PI * 2));
            // Rotates the away vector by angle a in the horizontal plane.
            Vec3 dir = new Vec3(away.x * Math.cos(a) - away.z * Math.sin(a), 0,
                    away.x * Math.sin(a) + away.z * Math.cos(a));
            // Lands 7 to 11 blocks out, dropped to the ground below.
            Vec3 at = ground(this.position().add(dir.scale(7 + random.nextDouble() * 4)));
            AABB box = this.getType().getDimensions().makeBoundingBox(at);
            // A spot is rejected if her box collides there, if it stands over air, or if a wall
            // blocks the line between her and it at 1.5 height.
            if (!level.noCollision(this, box)) continue;
            if (level.getBlockState(BlockPos.containing(at).below()).isAir()) continue;
            if (level.clip(new ClipContext(this.position().add(0, 1.5, 0), at.add(0, 1.5, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) continue;
            VoidFxEntity.spawn(level, 24, this.position(), Vec3.ZERO, 1.4F, 24);
            this.teleportTo(at.x, at.y, at.z);
            VoidFxEntity.spawn(level, 24, at, Vec3.ZERO, 1.4F, 24);
            this.playSound(SoundEvents.SKELETON_STEP, 2.0F, 0.5F);
            this.playSound(SoundEvents.ENDERMAN_TELEPORT, 1.2F, 0.5F);
            // If all 16 tries fail, she does not move, yet the action still runs out its 22 ticks.
            return;
        }
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.EVOKER_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource d) { return SoundEvents.SKELETON_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.EVOKER_DEATH; }
    /**
     * Pitch lies between 0.6 and 0.7.
     */
    @Override public float getVoicePitch() { return 0.6F + this.random.nextFloat() * 0.1F; }
    /**
     * Left empty so she walks without step sounds.
     */
    @Override protected void playStepSound(BlockPos pos, BlockState state) {}

    // ------------------------------------------------------------ the decision loop

    private static final class CastGoal extends Goal {
        private final MorvaineEntity cantor;
        /**
         * Countdown to the next movement decision; reset to 6–11 ticks.
         */
        private int repath;

        CastGoal(MorvaineEntity cantor) {
            this.cantor = cantor;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = cantor.getTarget();
            return t != null && t.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Stays active while an action runs, even after the target is lost, so the action is
            // not cut short.
            return cantor.acting() || canUse();
        }

        @Override
        public void stop() {
            cantor.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            MorvaineEntity c = cantor;
            // Navigation is held still through every action.
            if (c.acting()) { c.getNavigation().stop(); return; }
            LivingEntity target = c.getTarget();
            if (target == null || !target.isAlive()) return;
            c.getLookControl().setLookAt(target, 30.0F, 30.0F);

            double dist = c.distanceTo(target);
            boolean sees = c.getSensing().hasLineOfSight(target);
            // One roll per tick gates Requiem or the raise (0), Sanctum (1) and Lances (2). Each
            // has a 1-in-8 chance per tick, or 1 in 5 when raged; the Hymn needs no roll.
            int roll = c.getRandom().nextInt(c.raged() ? 5 : 8);
            KaedricEntity k = c.knight();

            // close danger → Dirge Step away
            if (dist < 4 && c.stepCooldown <= 0) {
                // Cooldowns are scaled by rage(); with rage() at 1.0 this is 120 ticks.
                c.stepCooldown = Math.round(120 * c.rage());
                c.begin(BONESTEP);
                c.playSound(SoundEvents.SKELETON_AMBIENT, 1.6F, 0.5F);
                return;
            }
            // her Knight fights on → chant Requiem (heal + shield)
            if (k != null && k.getHealth() < k.getMaxHealth() * 0.85F && c.requiemCooldown <= 0
                    && c.distanceTo(k) < LINK_RANGE && roll == 0) {
                c.requiemCooldown = 300;
                c.begin(REQUIEM);
                c.playSound(SoundEvents.BEACON_POWER_SELECT, 1.6F, 0.6F);
                return;
            }
            // her Knight has fallen (or was never there) → Anthem raise of skeletons
            if (k == null && c.raiseCooldown <= 0 && roll == 0) {
                // The raise uses its own cooldown, but runs as a REQUIEM action. Requiem's
                // cooldown is untouched.
                c.raiseCooldown = 260;
                c.begin(REQUIEM); // long chant; the raise fires at tick 20
                return;
            }
            // line of fire → her Sanctum/Lance structure attacks
            if (sees && c.sanctumCooldown <= 0 && roll == 1) {
                c.sanctumCooldown = Math.round(160 * c.rage());
                c.begin(SANCTUM);
                return;
            }
            if (sees && c.lanceCooldown <= 0 && roll == 2) {
                c.lanceCooldown = Math.round(100 * c.rage());
                c.begin(LANCES);
                return;
            }
            // Lowest priority. Fires whenever she can see a target under 24 blocks and the
            // cooldown is done.
            if (sees && dist < 24 && c.hymnCooldown <= 0) {
                c.hymnCooldown = Math.round(34 * c.rage());
                c.begin(HYMN);
                return;
            }

            // Movement is decided only when the countdown runs out.
            if (--repath <= 0) {
                repath = 6 + c.getRandom().nextInt(6);
                // Under 7 blocks she backs 6 blocks straight away from the target. Beyond 12, or
                // without line of sight, she closes in. Otherwise she holds still.
                if (dist < 7) {
                    Vec3 away = c.position().subtract(target.position()).multiply(1, 0, 1);
                    away = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(6.0);
                    c.getNavigation().moveTo(c.getX() + away.x, c.getY(), c.getZ() + away.z, 1.0);
                } else if (dist > 12 || !sees) {
                    c.getNavigation().moveTo(target, 1.0);
                } else {
                    c.getNavigation().stop();
                }
            }
        }
    }
}
