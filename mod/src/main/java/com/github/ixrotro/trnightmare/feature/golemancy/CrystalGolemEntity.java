/*
 * A construct that counts its own seconds and spends its charge on two kinds of help. Every second
 * tick it tops up the magicule of nearby friendly living entities that are not constructs. Every
 * tenth tick it adds charge to ward pylons of its owner's nation that lie within a radius. Each
 * path stops at the first drain the golem cannot pay. If either path delivers anything, one pulse
 * and one chime play. On death it drops a stack of magic crystals chosen by its variant and bursts
 * into debris of the matching crystal block.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationConditionBlock;
import com.github.ixrotro.trnightmare.feature.nation.NationConditionBlocks;
import com.github.ixrotro.trnightmare.feature.nation.NationWorldData;
import com.github.ixrotro.trnightmare.feature.nation.WardPylonBlockEntity;

import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Crystal Golem: magicule support. Every two seconds it tops up nearby friendly
 * (non-construct) mobs with magicule, and every ten seconds it feeds nearby ward pylons of
 * its owner's nation. Both are paid for out of the golem's own charge.
 */
public class CrystalGolemEntity extends AbstractConstructEntity {

    /**
     * Counts calls to onSecond. Its parity and its multiples of ten decide which feed runs, so at
     * second 10, 20 and so on both feeds run in the same call.
     */
    private int seconds;

    public CrystalGolemEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override protected double baseHealth() { return GolemancyConfig.get().crystalHealth; }
    @Override protected double baseDamage() { return GolemancyConfig.get().crystalDamage; }
    @Override protected double baseArmor() { return GolemancyConfig.get().crystalArmor; }
    @Override protected double typeDrainMultiplier() { return GolemancyConfig.get().crystalDrainMultiplier; }
    @Override public int bodyRgb() { return GolemType.CRYSTAL.color(variant()); }
    @Override public double repairValue(ItemStack material) { return GolemType.CRYSTAL.repairValue(material); }

    @Override
    protected void onSecond(ServerLevel level) {
        seconds++;
        // Gathers the result of both feeds, so on a tick where both deliver, the pulse and chime
        // still play only once.
        boolean emitted = false;
        if (seconds % 2 == 0) {
            emitted |= feedAllies(level);
        }
        if (seconds % 10 == 0) {
            emitted |= feedPylons(level);
        }
        if (emitted) {
            pulse();
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.8F, 1.3F);
        }
    }

    /** Tops up nearby friendly mobs; the magicule comes out of this golem's own charge. */
    private boolean feedAllies(ServerLevel level) {
        GolemancyConfig cfg = GolemancyConfig.get();
        double radius = cfg.crystalFeedRadius;
        // This is a cap applied to each ally, not a shared budget. It is never reduced inside the
        // loop. With crystalFeedMagicule 50 at tier 2, every ally can receive up to 100.
        double pool = cfg.crystalFeedMagicule * tier().tier();
        if (radius <= 0 || pool <= 0) {
            return false;
        }
        boolean fed = false;
        // Excludes the golem itself, dead entities, every construct (other golems included) and
        // anything isFriendlyTo rejects.
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(radius),
                e -> e != this && e.isAlive() && !(e instanceof AbstractConstructEntity) && isFriendlyTo(e))) {
            var existence = TensuraStorages.getExistenceFrom(ally);
            // For example, an ally with max 300 and current 250 has a deficit of 50, so with a cap
            // of 100 it gets 50. An ally at or above its max has a deficit of zero or less.
            double deficit = EnergyHelper.getMaxMagicule(ally) - existence.getMagicule();
            double give = Math.min(deficit, pool);
            // Gains of 1 or less are skipped without cost, which also covers full allies.
            if (give <= 1.0D) {
                continue;
            }
            // The charge cost is the gain times crystalFeedChargeCost, with a negative cost
            // clamped to zero. For example, a gain of 50 at cost 0.5 drains 25. If the drain
            // fails, or the golem is dormant after it, the loop ends before this ally gains
            // anything.
            if (!drainCharge(give * Math.max(0.0D, cfg.crystalFeedChargeCost)) || isDormant()) {
                break;
            }
            EnergyHelper.gainMagicule(ally, give, EnergyHelper.GainType.NORMAL);
            fed = true;
        }
        return fed;
    }

    /** Pours charge into nearby pylons belonging to the owner's nation, within the configured radius. */
    private boolean feedPylons(ServerLevel level) {
        GolemancyConfig cfg = GolemancyConfig.get();
        UUID ownerId = ownerId();
        // With no owner, or with a non-positive pylon charge or radius, there is nothing to feed.
        if (ownerId == null || cfg.crystalPylonCharge <= 0 || cfg.crystalPylonRadius <= 0) {
            return false;
        }
        // The nation is looked up through the owner. An owner outside any nation means no pylons
        // qualify.
        Nation nation = NationWorldData.get(level.getServer()).nationOf(ownerId);
        if (nation == null) {
            return false;
        }
        boolean fed = false;
        for (BlockPos pos : NationConditionBlocks.near(
                level, blockPosition(),
                NationConditionBlock.Kind.WARD_PYLON,
                cfg.crystalPylonRadius, nation)) {
            // Unloaded positions are skipped before their block entity is requested. So is any
            // position whose block entity is not a ward pylon.
            if (!level.isLoaded(pos)
                    || !(level.getBlockEntity(pos) instanceof WardPylonBlockEntity pylon)) {
                continue;
            }
            // Each pylon costs a flat crystalPylonChargeCost and gains a flat crystalPylonCharge.
            // The loop stops once the golem cannot cover the next pylon, so nearer-listed pylons
            // are served first.
            if (charge() < cfg.crystalPylonChargeCost || !drainCharge(cfg.crystalPylonChargeCost)) {
                break;
            }
            pylon.addCharge(cfg.crystalPylonCharge);
            fed = true;
        }
        return fed;
    }

    private Item shard() {
        // Variant 1 maps to medium quality and variant 2 to high quality. Every other value,
        // including 0, falls back to low quality.
        return switch (variant()) {
            case 1 -> TensuraMobDropItems.MEDIUM_QUALITY_MAGIC_CRYSTAL.get();
            case 2 -> TensuraMobDropItems.HIGH_QUALITY_MAGIC_CRYSTAL.get();
            default -> TensuraMobDropItems.LOW_QUALITY_MAGIC_CRYSTAL.get();
        };
    }

    private Block shardBlock() {
        // Uses the same variant mapping as shard(), so the death debris matches the dropped
        // crystals.
        return switch (variant()) {
            case 1 -> TensuraBlocks.MEDIUM_QUALITY_MAGIC_CRYSTAL_BLOCK.get();
            case 2 -> TensuraBlocks.HIGH_QUALITY_MAGIC_CRYSTAL_BLOCK.get();
            default -> TensuraBlocks.LOW_QUALITY_MAGIC_CRYSTAL_BLOCK.get();
        };
    }

    /** Shatters into the variant's magic crystal stack — richer on higher tiers. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source,
                                       boolean recentlyHit) {
        // The super call runs first, so the base loot still drops before the crystal stack.
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // The count is the configured base plus the tier, floored at zero. A base of 2 at tier 3
        // drops 5. A base of -3 at tier 2 drops nothing.
        int count = Math.max(0, GolemancyConfig.get().crystalShatterCrystals + tier().tier());
        if (count > 0) {
            spawnAtLocation(new ItemStack(shard(), count));
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The debris is sent from the server so that it reaches clients. Sixty particles are
        // spread over half the width and 35% of the height, centred at mid-height.
        if (level() instanceof ServerLevel level) {
            BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, shardBlock().defaultBlockState());
            level.sendParticles(debris, getX(), getY() + getBbHeight() * 0.5D, getZ(), 60,
                    getBbWidth() * 0.5D, getBbHeight() * 0.35D, getBbWidth() * 0.5D, 0.15D);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.NEUTRAL, 1.4F, 0.7F);
        }
    }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.AMETHYST_BLOCK_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.AMETHYST_BLOCK_BREAK; }
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.AMETHYST_BLOCK_STEP, 1.0F, 0.8F);
    }
}
