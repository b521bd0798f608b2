package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A demolition charge fixed flush against a block face. Ignites on placement and
 * detonates after a fixed fuse.
 * <p>
 * If a standing nation dome absorbs the blast, the charge harms no one and the
 * placer is told so. Players allowed to defuse it can hold use on it to turn it
 * into a dud item.
 */
public class SapperChargeEntity extends SiegeEngineEntity {
    private static final EntityDataAccessor<Integer> FACE =
            SynchedEntityData.defineId(SapperChargeEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick at which the fuse runs out. Synced so the client can read the
     * remaining time from the game time.
     */
    private static final EntityDataAccessor<Integer> FUSE_END =
            SynchedEntityData.defineId(SapperChargeEntity.class, EntityDataSerializers.INT);
    /** 0..1 defuse progress; reaching 1 turns it into a dud item. */
    private static final EntityDataAccessor<Float> DEFUSE =
            SynchedEntityData.defineId(SapperChargeEntity.class, EntityDataSerializers.FLOAT);
    /** Game tick of detonation (>=0 once it has blown), shared for the blast animation. */
    private static final EntityDataAccessor<Integer> BLAST_TICK =
            SynchedEntityData.defineId(SapperChargeEntity.class, EntityDataSerializers.INT);

    /** How long the detonation burst animates before the charge despawns. */
    public static final int BLAST_LIFE = 30;
    /** Ticks after the last use-click during which the defuse still counts as held. */
    private static final int HOLD_GRACE = 6;

    /** The block this charge is stuck to (server-side detonation target). */
    @Nullable private BlockPos attached;
    /** The player currently defusing it ({@code null} when idle). */
    @Nullable private UUID defuser;

    /** Tick count of the most recent use-hold (start of the hold-grace window). */
    private int defusedAt = -1000;

    public SapperChargeEntity(EntityType<? extends SapperChargeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    public float maxHealth() {
        return (float) Math.max(1, config().sapperMaxHealth);
    }

    @Override
    protected @Nullable Item packItem() {
        return null;
    }

    @Override
    protected boolean dropsItem() {
        return false;
    }

    @Override
    protected void defineEngineData(SynchedEntityData.Builder builder) {
        builder.define(FACE, Direction.UP.get3DDataValue());
        builder.define(FUSE_END, 0);
        builder.define(DEFUSE, 0f);
        builder.define(BLAST_TICK, -1);
    }

    /** Plants the charge on {@code block}'s {@code face} and primes the fuse. */
    public void attach(BlockPos block, Direction face) {
        this.attached = block.immutable();
        this.entityData.set(FACE, face.get3DDataValue());
        // Offset 0.62 from the block centre sits 0.12 beyond the clicked face. The lines below
        // then override the height: resting on top for UP, 0.45 below the block's base for DOWN,
        // and 0.2 under centre height for side faces.
        Vec3 c = Vec3.atCenterOf(block).add(face.getStepX() * 0.62, face.getStepY() * 0.62, face.getStepZ() * 0.62);
        double y = face == Direction.UP ? block.getY() + 1.0
                : face == Direction.DOWN ? block.getY() - 0.45
                : c.y - 0.2;
        // Only side faces get a yaw. Up and down faces keep 0 so the model isn't spun.
        this.moveTo(c.x, y, c.z, face.getAxis().isHorizontal() ? face.toYRot() : 0f, 0f);
        // The fuse is stored as an absolute game tick. With 5 seconds configured, a charge
        // attached at tick 0 blows at tick 100. A value under 1 second is raised to 1.
        this.entityData.set(FUSE_END,
                (int) this.level().getGameTime() + Math.max(1, config().sapperFuseSeconds) * 20);
    }

    public Direction face() {
        return Direction.from3DDataValue(this.entityData.get(FACE));
    }

    /** Ticks of fuse left (partial-tick smoothed). */
    public float fuseLeft(float partial) {
        return this.entityData.get(FUSE_END) - (int) this.level().getGameTime() - partial;
    }

    /** Fraction of the fuse remaining: 1 (just lit) .. 0 (about to blow). */
    public float fuseFraction(float partial) {
        float total = Math.max(1, config().sapperFuseSeconds) * 20f;
        return Mth.clamp(fuseLeft(partial) / total, 0f, 1f);
    }

    /** 0..1 defuse progress. */
    public float defuse() {
        return this.entityData.get(DEFUSE);
    }

    public boolean blown() {
        return this.entityData.get(BLAST_TICK) >= 0;
    }

    /** Ticks since detonation (partial-smoothed), or negative while still armed. */
    public float blastAge(float partial) {
        int at = this.entityData.get(BLAST_TICK);
        return at < 0 ? -1f : ((int) this.level().getGameTime() - at) + partial;
    }

    @Override
    protected void physics() {
        // Static and weightless — it sits flush on the wall until it goes off.
    }

    @Override
    protected void serverTick(ServerLevel level) {
        if (blown()) {
            if (blastAge(0f) > BLAST_LIFE) this.discard();
            return;
        }
        int left = this.entityData.get(FUSE_END) - (int) this.level().getGameTime();
        // Accelerating tick as the fuse bites down.
        int beat = left > 60 ? 20 : left > 20 ? 10 : 4;
        if (left > 0 && left % beat == 0) {
            level.playSound(null, blockPosition(), SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS,
                    1f, 1.6f + (left <= 60 ? 0.3f : 0f));
        }
        // Finishing the defuse discards the charge. Stopping here keeps a discarded charge from
        // also detonating this tick.
        tickDefuse(level);
        if (isRemoved()) return;

        if (left <= 0) detonate(level);
    }

    private void tickDefuse(ServerLevel level) {
        float progress = defuse();
        Player player = SiegeImpact.player(level, defuser);
        // Holding requires a use-click within the last 6 ticks and the player within 6 blocks (36
        // is 6 squared).
        boolean holding = player != null && player.isAlive()
                && (this.tickCount - defusedAt) <= HOLD_GRACE
                && player.distanceToSqr(this) < 36.0;
        // A defuser who was just damaged is interrupted. Progress drops to zero and the defuser
        // slot is cleared.
        if (holding && player.invulnerableTime > 10) {
            say(player, Component.translatable("trnightmare.nation.msg.sapper_interrupted").withStyle(ChatFormatting.RED));
            this.defuser = null;
            this.entityData.set(DEFUSE, 0f);
            return;
        }
        if (!holding) {
            // Letting go resets progress rather than pausing it. The defuser stays recorded.
            if (progress > 0f) this.entityData.set(DEFUSE, 0f);
            return;
        }
        // With 100 configured ticks, each held tick adds 0.01, so it completes after 100 ticks.
        progress += 1f / Math.max(1, config().sapperDefuseTicks);
        if (progress >= 1f) {
            level.playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 1.2f);
            this.spawnAtLocation(new ItemStack(NationSiegeRegistry.SAPPER_DUD_ITEM.get()));
            say(player, Component.translatable("trnightmare.nation.msg.sapper_defused").withStyle(ChatFormatting.GREEN));
            this.discard();
        } else {
            this.entityData.set(DEFUSE, progress);
            // Progress messages go out every 5 ticks to avoid chat spam.
            if (this.tickCount % 5 == 0) {
                say(player, Component.translatable("trnightmare.nation.msg.sapper_defusing", Math.round(progress * 100)).withStyle(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * Blasts the attached block's surroundings. Nearby entities are hurt unless
     * the blast was absorbed by a dome; the placer is told when it was absorbed
     * or had no effect.
     */
    private void detonate(ServerLevel level) {
        NightmareExtraSkillConfig.Nation cfg = config();
        Nation attacker = attackerNation();
        // The blast is centred on the attached block. It falls back to the charge's own position
        // when no block is known, for example after loading without the tag.
        Vec3 center = attached != null ? Vec3.atCenterOf(attached) : position();
        SiegeImpact.Outcome outcome = SiegeImpact.blast(level, center,
                Math.max(0.5, cfg.sapperRadius), (float) Math.max(0, cfg.sapperForce), attacker);

        Player owner = SiegeImpact.player(level, placer);
        if (outcome != SiegeImpact.Outcome.ABSORBED) {
            // Entity damage is centred on the charge itself, not on the block.
            SiegeImpact.hurtAround(level, position(), Math.max(0, cfg.sapperEntityRadius),
                    (float) Math.max(0, cfg.sapperEntityDamage), level.damageSources().explosion(this, owner),
                    attacker, this, 0, 0.9);
        }

        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS,
                2f, 0.75f);

        if (owner != null && (outcome == SiegeImpact.Outcome.ABSORBED || outcome == SiegeImpact.Outcome.NONE)) {
            owner.displayClientMessage(Component.translatable(outcome == SiegeImpact.Outcome.ABSORBED
                    ? "trnightmare.nation.msg.siege_dome" : "trnightmare.nation.msg.siege_no_effect")
                    .withStyle(outcome == SiegeImpact.Outcome.ABSORBED ? ChatFormatting.AQUA : ChatFormatting.GRAY), true);
        }

        // Set last. From here serverTick only counts down BLAST_LIFE ticks and discards, so the
        // charge never detonates twice.
        this.entityData.set(BLAST_TICK, (int) this.level().getGameTime());
    }

    @Override
    protected InteractionResult use(Player player, InteractionHand hand) {
        // The off hand is ignored so one click is not counted for both hands.
        if (blown() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client only reports success so the arm swings. Defusing runs on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (!mayDefuse(player)) {
            notice(player, Component.translatable("trnightmare.nation.msg.sapper_not_yours").withStyle(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }
        // Another player taking over restarts progress from zero.
        if (this.defuser == null || !this.defuser.equals(player.getUUID())) {
            this.defuser = player.getUUID();
            this.entityData.set(DEFUSE, 0f);
        }
        // Each repeated use-click while the button is held reopens the grace window.
        this.defusedAt = this.tickCount;
        return InteractionResult.CONSUME;
    }

    /**
     * Inside a nation's land only players friendly to that nation may defuse it.
     * On unclaimed land anyone may, unless both the player and the attacker belong
     * to nations that are not at war.
     */
    private boolean mayDefuse(Player player) {
        if (player.getServer() == null) return false;
        // Creative operators can always defuse.
        if (player.isCreative() && player.hasPermissions(2)) return true;
        Nation holder = NationService.nationAt(player.getServer(), level().dimension(),
                new ChunkPos(attached != null ? attached : blockPosition()));
        if (holder == null) {
            Nation your = NationService.data(player.getServer()).nationOf(player.getUUID());
            Nation att = attackerNation();
            // On unclaimed land, defusing is allowed with no attacking nation, when the player has
            // no nation, or when the two nations are at war.
            return att == null || your == null || NationDiplomacy.atWar(your, att);
        }
        return NationSiege.friendly(holder, player);
    }

    @Override
    protected void destroyed(DamageSource source) {
        level().playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 0.8f);
        this.discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // After detonation the entity only plays the animation, so it takes no damage.
        if (blown()) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean isPickable() {
        return !isRemoved() && !blown();
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(NationSiegeRegistry.SAPPER_CHARGE_ITEM.get());
    }

    @Override
    protected void readEngine(CompoundTag tag) {
        this.attached = NbtUtils.readBlockPos(tag, "Attached").orElse(null);
        this.entityData.set(FACE, tag.getInt("Face"));
        // The saved value is ticks remaining, rebased on the current game tick.
        this.entityData.set(FUSE_END, (int) this.level().getGameTime() + tag.getInt("FuseLeft"));
        // A charge saved mid-blast resumes its animation instead of re-arming.
        if (tag.contains("BlastAge")) {
            this.entityData.set(BLAST_TICK,
                    Math.max(0, (int) this.level().getGameTime() - tag.getInt("BlastAge")));
        }
    }

    @Override
    protected void saveEngine(CompoundTag tag) {
        if (attached != null) tag.put("Attached", NbtUtils.writeBlockPos(attached));
        tag.putInt("Face", this.entityData.get(FACE));
        // A charge saved at or past its end stores 1, so it blows on the first tick after loading.
        int now = (int) this.level().getGameTime();
        tag.putInt("FuseLeft", Math.max(1, this.entityData.get(FUSE_END) - now));
        if (blown()) tag.putInt("BlastAge", now - this.entityData.get(BLAST_TICK));
    }

}
