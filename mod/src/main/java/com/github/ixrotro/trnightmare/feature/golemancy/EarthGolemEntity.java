package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A temporary golem animated from the ground.
 *
 * <ul>
 *   <li><b>Not nameable / no ally slot / no type drain</b> —
 *       ({@link #canBeNamed} = false, {@link #usesSlot} = false, {@link #canSplit} = false,
 *       {@link #typeDrainMultiplier} = 0).</li>
 *   <li><b>Finite life, then crumbles back to the ground</b> — the length comes from config.</li>
 *   <li><b>Color = the ground it came from</b> — {@code variant} picks tint and debris
 *       (earth, stone, sand, deepslate).</li>
 * </ul>
 */
public class EarthGolemEntity extends AbstractConstructEntity {

    /** variant → body tint (earth / stone / sand / deepslate). */
    private static final int[] COLORS = { 0x7A5A3A, 0x7F7F7F, 0xD8C890, 0x5A4A5A };
    /** variant → the block whose break effect plays when the golem crumbles. */
    private static final BlockState[] DEBRIS = {
            Blocks.DIRT.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
            Blocks.SAND.defaultBlockState(), Blocks.COBBLED_DEEPSLATE.defaultBlockState() };

    /** Ticks alive; saved with the entity. */
    private int life;

    public EarthGolemEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** The variant a ground block belongs to. */
    public static int variantFor(BlockState ground) {
        // Checks run in order and the first match wins. Deepslate also belongs to
        // BASE_STONE_OVERWORLD, so its check must come before the stone check.
        if (ground.is(BlockTags.SAND)) return 2;
        if (ground.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)) return 3;  // deepslate
        if (ground.is(BlockTags.BASE_STONE_OVERWORLD) || ground.is(BlockTags.STONE_BRICKS)) return 1;
        // Returned values index COLORS and DEBRIS, so they must stay in 0..3 and keep the same
        // order as those arrays.
        return 0;   // anything else → earth golem
    }

    @Override protected double baseHealth() { return GolemancyConfig.get().earthHealth; }
    @Override protected double baseDamage() { return GolemancyConfig.get().earthDamage; }
    @Override protected double baseArmor() { return GolemancyConfig.get().earthArmor; }
    @Override protected double typeDrainMultiplier() { return 0.0; }   // no per-type drain

    /**
     * floorMod keeps any variant inside the table, for example 5 gives stone (index 1) and -1
     * gives deepslate (index 3).
     */
    @Override public int bodyRgb() { return COLORS[Math.floorMod(variant(), COLORS.length)]; }
    @Override public boolean usesSlot() { return false; }   // takes no ally slot
    @Override public boolean canSplit() { return false; }
    @Override public boolean canBeNamed(Player player) { return false; }   // temporary

    @Override
    public void applyStats() {
        // The base stats are applied first, so the values set below are the ones left in place.
        super.applyStats();
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        // Max health is at least 1 even if the config is zero or negative. Damage is floored at 0.
        if (hp != null) hp.setBaseValue(Math.max(1.0, baseHealth()));
        AttributeInstance dmg = getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) dmg.setBaseValue(Math.max(0.0, baseDamage()));
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        // Speed is fixed and does not come from config.
        if (speed != null) speed.setBaseValue(0.30);
    }

    /** Ticks alive. */
    public int life() { return life; }

    /** Ticks until the golem crumbles back to the ground (life used vs. the configured budget). */
    public int lifeLeft() {
        // Config seconds times 20 ticks per second, for example 30 s gives 600 ticks; after 150
        // ticks alive, 450 remain. Never negative.
        return Math.max(0, Math.max(20, GolemancyConfig.get().animateEarthLifeSeconds * 20) - life);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server counts life and crumbles the golem. A golem that is no longer alive is
        // skipped, so it never crumbles twice.
        if (!(level() instanceof ServerLevel server) || !isAlive()) return;
        life++;
        // The lifetime is at least 20 ticks, so a config of 0 or less still gives one second
        // before crumbling.
        if (life >= Math.max(20, GolemancyConfig.get().animateEarthLifeSeconds * 20)) {
            crumble(server);
        }
    }

    /** Crumble back into the ground (break effect and sound) and remove the golem. */
    public void crumble(ServerLevel server) {
        BlockState debris = DEBRIS[Math.floorMod(variant(), DEBRIS.length)];
        BlockPos feet = blockPosition();
        // The effect plays at the feet block and at the block above it.
        for (int y = 0; y < 2; y++) {
            server.levelEvent(2001, feet.above(y), Block.getId(debris));   // BLOCK_BREAK particles
        }
        playSound(SoundEvents.ROOTED_DIRT_BREAK, 1.2F, 0.7F);
        // discard removes the golem without going through death, so the death sound and death
        // handling do not run.
        discard();
    }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.ROOTED_DIRT_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.ROOTED_DIRT_BREAK; }
    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.ROOTED_DIRT_STEP, 0.8F, 0.9F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved so a reload does not restart the timer. A missing tag reads as 0, which gives a
        // full lifetime.
        tag.putInt("EarthLife", life);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getInt("EarthLife");
    }
}
