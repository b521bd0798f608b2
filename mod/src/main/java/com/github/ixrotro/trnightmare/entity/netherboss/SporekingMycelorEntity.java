/*
 * Runs the Sporeking Mycelor boss. Each server tick, customServerAiStep lowers the move cooldowns,
 * refreshes the home fog during bloom and, when idle, calls choose() to start a move. act() starts
 * a move that the clones mirror; begin() starts one only the King performs. Mirrored moves go
 * through the same MycelorMoves.run the clones use, while actions 3 (pods), 5 (summon and swap)
 * and 6 (bloom burst) are timed here from age(). On death, the fog is discarded and every clone
 * crumbles.
 */
package com.github.ixrotro.trnightmare.entity.netherboss;

import com.github.ixrotro.trnightmare.config.mob.NetherBossConfig;
import com.github.ixrotro.trnightmare.registry.entity.NetherBossRegistration;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sporeking Mycelor: a Nether boss that cleaves, roots, leaps and lobs spore pods, and summons
 * Spore Clones that mirror his moves.
 *
 * Phase 2 (bloom) below the configured health fraction: spore fog around his home, more Clones
 * and a quicker tempo.
 */
public class SporekingMycelorEntity extends NetherBossEntity {

    public static final List<String> STAGES = List.of("decoys", "bloom");

    /**
     * Scratch state for the mirrored moves run by MycelorMoves.run.
     */
    private final MycelorMoves.State state = new MycelorMoves.State();
    /**
     * Move cooldowns in ticks. The starting values delay each move after spawning; cleave counts
     * down every tick, the rest only while he is idle.
     */
    private int cleaveCd = 10;
    private int rootsCd = 80;
    private int podCd = 100;
    private int leapCd = 140;
    private int sporeCd = 60;

    /**
     * Cached fog effect, checked and found again by keepFog().
     */
    @Nullable
    private NetherFxEntity fog;

    public SporekingMycelorEntity(EntityType<? extends SporekingMycelorEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.RED);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 16000.0)
                .add(Attributes.ATTACK_DAMAGE, 240.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 88.0)
                .add(Attributes.ARMOR_TOUGHNESS, 20.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.SAFE_FALL_DISTANCE, 32.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 17000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 300000.0)
                .add(TensuraAttributes.MAX_AURA, 500000.0);
    }

    @Override
    protected void applyStats(NetherBossConfig cfg) {
        setCoreStats(cfg.mycelorHealth, cfg.mycelorSpiritualHealth, cfg.mycelorAttack, cfg.mycelorArmor);
    }

    @Override public List<String> bossStages() { return STAGES; }
    @Override protected String langKey() { return "trnightmare.sporeking_mycelor"; }
    /**
     * The same health fraction is returned for every phase: the configured bloom value, or 0.5
     * with no config.
     */
    @Override protected double phaseThreshold(int phase) {
        NetherBossConfig cfg = NetherBossConfig.get();
        return cfg == null ? 0.5 : cfg.mycelorBloomHealth;
    }

    @Override
    protected boolean canAdvance() {
        // No phase change in the middle of a leap or a clone summon.
        return action() != 4 && action() != 5;
    }

    @Override
    public double arenaRadius() {
        NetherBossConfig cfg = NetherBossConfig.get();
        return cfg == null ? 20 : cfg.mycelorArena;
    }

    /**
     * True from phase 2 on; clones copy this flag, and it raises the clone cap, shortens cooldowns
     * and turns on the fog.
     */
    public boolean bloom() { return phase() >= 2; }

    @Override
    protected void onPhase(int phase) {
        // Uses begin rather than act, so clones don't mirror the bloom burst; action 6 lays the
        // fog and does a full release at tick 24.
        begin(6);
        say("trnightmare.sporeking_mycelor.bloom");
        this.playSound(SoundEvents.SHROOMLIGHT_BREAK, 3.0F, 0.4F);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /**
     * Reads the live attribute, so configured attack also drives clone, pod and crumble damage.
     */
    public float attackValue() { return (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE); }

    private int maxClones() {
        NetherBossConfig cfg = NetherBossConfig.get();
        // In bloom, the cap is the bloom clone count (default 4); otherwise it is the normal count
        // (default 2).
        return bloom() ? cfg == null ? 4 : cfg.mycelorBloomClones : cfg == null ? 2 : cfg.mycelorClones;
    }

    private List<SporeCloneEntity> clones() {
        // Only live clones owned by this boss within 48 blocks count, so clones farther away don't
        // count toward the cap.
        return this.level().getEntitiesOfClass(SporeCloneEntity.class, this.getBoundingBox().inflate(48),
                c -> c.isAlive() && c.ownedBy(this));
    }

    /**
     * Multiplies every cooldown set in choose(); in bloom, for example, the cleave cooldown of 40
     * becomes 30 ticks.
     */
    private float pace() { return bloom() ? 0.75F : 1.0F; }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (this.cleaveCd > 0) this.cleaveCd--;

        if (!acting()) {
            // The other move cooldowns only run down while he is idle.
            if (this.rootsCd > 0) this.rootsCd--;
            if (this.podCd > 0) this.podCd--;
            if (this.leapCd > 0) this.leapCd--;
            if (this.sporeCd > 0) this.sporeCd--;
        }

        // Every 100 ticks the fog gets another 260 ticks, so it can't lapse while bloom lasts.
        if (bloom() && this.tickCount % 100 == 0) keepFog();

        LivingEntity target = this.getTarget();
        if (target != null && !target.isAlive()) target = null;

        if (!acting()) {
            // An idle tick only picks a move, so a new move starts running on the next tick.
            choose(target);
            return;
        }

        int t = age();
        int action = action();
        // Mirrored moves run at full attack; clones run the same code at a reduced scale.
        if (MycelorMoves.mimics(action)) {
            if (MycelorMoves.run(this, this.state, action, t, target, attackValue(), this::hostileTo)) end();
            return;
        }

        // Timing of each move in ticks since it began. Action 5 releases at 18 and swaps at 20, so
        // freshly spawned clones can already be swap partners. Any unknown action ends at once.
        switch (action) {
            case 3 -> {
                face(target, 14.0F);
                if (t == 14) pods();
                if (t >= 30) end();
            }
            case 5 -> {
                if (t == 18) { release(false); }
                if (t == 20) swap();
                if (t >= 40) end();
            }
            case 6 -> {
                if (t == 24) { keepFog(); release(true); }
                if (t >= 60) end();
            }
            default -> end();
        }
    }

    private void choose(@Nullable LivingEntity target) {
        // The leash runs even without a target.
        leash(1.1);
        if (target == null) return;
        double dist = this.distanceTo(target);

        // Summoning comes first, but only below the clone cap, and then sets the cooldown to 320 ×
        // pace.
        if (this.sporeCd <= 0 && clones().size() < maxClones()) {
            this.sporeCd = Math.round(320 * pace());
            begin(5);
            this.playSound(SoundEvents.SPORE_BLOSSOM_BREAK, 3.0F, 0.4F);
            return;
        }
        // Cleave reach grows with his width: 4.2 plus half the hitbox width.
        if (dist < 4.2 + this.getBbWidth() * 0.5 && this.cleaveCd <= 0) {
            this.cleaveCd = Math.round(40 * pace());
            act(1);
            return;
        }
        // One roll is shared by the ranged moves: below 2 allows a leap, below 4 roots and below 5
        // pods. Outside bloom that is 2, 4 and 5 of 9 outcomes; in bloom it is of 6. A roll that
        // passes a move on cooldown can still trigger the next one.
        int roll = this.random.nextInt(bloom() ? 6 : 9);
        if (this.leapCd <= 0 && dist > 6.0 && dist < 16.0 && roll < 2) {
            this.leapCd = Math.round(180 * pace());
            act(4);
            return;
        }
        if (this.rootsCd <= 0 && dist > 4.0 && dist < 16.0 && roll < 4) {
            this.rootsCd = Math.round(130 * pace());
            act(2);
            return;
        }
        if (this.podCd <= 0 && dist > 5.0 && roll < 5) {
            this.podCd = Math.round(160 * pace());
            begin(3);
            return;
        }
        // With nothing to start, he walks to the target and re-paths every 5 ticks.
        if (this.tickCount % 5 == 0) this.getNavigation().moveTo(target, 1.1);
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    private void act(int action) {
        begin(action);
        // Each clone decides for itself whether to mirror, based on its state and distance.
        for (SporeCloneEntity clone : clones()) clone.mimic(action);
    }

    /** Lob spore pods at foes (or ahead of him if there are none); three when blooming. */
    private void pods() {
        ServerLevel level = server();
        if (level == null) return;
        List<LivingEntity> foes = foes(24.0);
        int n = bloom() ? 3 : 1;
        Vec3 from = this.position().add(0, this.getBbHeight() * 0.9, 0);
        for (int i = 0; i < n; i++) {
            // Pod i aims at foe i % foes.size(); pods beyond the number of foes land within ±3
            // blocks of a reused foe. For example, two foes and three bloom pods give foe 0, foe
            // 1, then foe 0 with an offset. With no foes, a pod lands 6 blocks ahead.
            Vec3 at = !foes.isEmpty()
                    ? foes.get(i % foes.size()).position()
                    .add(i < foes.size() ? 0 : (this.random.nextDouble() - 0.5) * 6.0, 0,
                            i < foes.size() ? 0 : (this.random.nextDouble() - 0.5) * 6.0)
                    : this.position().add(fwd().scale(6.0));
            at = onFloor(at);
            // Each later pod gets a longer flight value: 18, 21, then 24.
            int flight = 18 + i * 3;
            NetherFxEntity.spawn(level, 5, from, at, 3.2F, flight + 100, flight,
                    this, damage(0.08));
        }
        this.playSound(SoundEvents.SNOW_GOLEM_SHOOT, 2.0F, 0.5F);
    }

    /** Spawn Spore Clones in a ring around him (topping up to the cap); a full release makes a bigger burst. */
    private void release(boolean all) {
        ServerLevel level = server();
        if (level == null) return;
        // `all` only changes the burst size, 7 versus 5.
        NetherFxEntity.visual(level, 6,
                this.position().add(0, this.getBbHeight() * 0.7, 0), Vec3.ZERO,
                all ? 7.0F : 5.0F, 50, 0);
        NetherBossConfig cfg = NetherBossConfig.get();
        int ticks = cfg == null ? 600 : cfg.mycelorCloneTicks;
        int have = clones().size();
        // Fills the gap between live clones and the cap. Each slot tries 8 random spots on a ring
        // 4 to 7 blocks out, snapped to the floor. A spot is rejected if it is 3 or more blocks
        // off his height or if the King's own hitbox there would collide. A slot with no free spot
        // is skipped, so fewer clones may appear.
        for (int i = have; i < maxClones(); i++) {
            Vec3 at = null;
            for (int tries = 0; tries < 8 && at == null; tries++) {
                double a = this.random.nextDouble() * (float) (Math.PI * 2);
                double r = 4.0 + this.random.nextDouble() * 3.0;
                Vec3 p = onFloor(this.position().add(Math.cos(a) * r, 1, Math.sin(a) * r));
                if (Math.abs(p.y - this.getY()) < 3.0
                        && level.noCollision(this.getType().getDimensions().makeBoundingBox(p))) at = p;
            }
            if (at == null) continue;
            SporeCloneEntity clone = NetherBossRegistration.SPORE_CLONE.get().create(level);
            if (clone == null) continue;
            clone.moveTo(at.x, at.y, at.z, this.getYRot(), 0);
            // bind runs before finalizeSpawn and addFreshEntity, so the clone has its owner,
            // health and lifetime before it joins the level.
            clone.bind(this, ticks);
            clone.finalizeSpawn(level, level.getCurrentDifficultyAt(clone.blockPosition()),
                    MobSpawnType.MOB_SUMMONED, null);
            if (this.getTarget() != null) clone.setTarget(this.getTarget());
            level.addFreshEntity(clone);
            NetherFxEntity.visual(level, 6, at.add(0, 1.6, 0), Vec3.ZERO,
                    2.4F, 30, 1);
        }
        this.playSound(SoundEvents.SPORE_BLOSSOM_BREAK, 3.0F, 0.5F);
    }

    /** Trade places with a random Spore Clone. */
    private void swap() {
        // With no clones he stays put; otherwise positions and yaws are exchanged with one clone
        // chosen at random.
        List<SporeCloneEntity> clones = clones();
        if (clones.isEmpty()) return;
        SporeCloneEntity other = clones.get(this.random.nextInt(clones.size()));
        Vec3 mine = this.position();
        Vec3 theirs = other.position();
        float yaw = this.getYRot();
        this.moveTo(theirs.x, theirs.y, theirs.z, other.getYRot(), 0);
        other.moveTo(mine.x, mine.y, mine.z, yaw, 0);
        this.getNavigation().stop();
    }

    /** Keep the spore fog at his home alive, reusing an existing fog if one is there. */
    private void keepFog() {
        ServerLevel level = server();
        // Does nothing without a home. If the cached fog is gone, it reuses a kind-7 effect within
        // 2 blocks of home before creating a new one, and then extends whichever it holds by 260
        // ticks.
        if (level == null || !hasHome()) return;
        NetherBossConfig cfg = NetherBossConfig.get();
        float r = (float) (cfg == null ? 22 : cfg.mycelorFogRadius);
        if (this.fog == null || !this.fog.isAlive()) {
            List<NetherFxEntity> found = level.getEntitiesOfClass(NetherFxEntity.class,
                    new AABB(home(), home()).inflate(2),
                    f -> f.kind() == 7);
            this.fog = found.isEmpty()
                    ? NetherFxEntity.visual(level, 7, home(), Vec3.ZERO, r, 260, 0)
                    : found.get(0);
        }
        this.fog.extend(260);
    }

    @Override
    public void die(@NotNull DamageSource source) {
        super.die(source);
        if (this.fog != null && !this.level().isClientSide()) this.fog.discard();
        // Clean-up runs on the server only; each owned clone within 48 blocks crumbles, and
        // farther clones vanish when their own tick no longer finds him.
        if (!this.level().isClientSide()) {
            for (SporeCloneEntity clone : clones()) clone.crumble();
        }
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.HOGLIN_ANGRY; }
    @Override protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.WART_BLOCK_BREAK; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.SHROOMLIGHT_BREAK; }
    @Override protected float getSoundVolume() { return 2.0F; }
    @Override public float getVoicePitch() { return 0.4F + this.random.nextFloat() * 0.08F; }
}
