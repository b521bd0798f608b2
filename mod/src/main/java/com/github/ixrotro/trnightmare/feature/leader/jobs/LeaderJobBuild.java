package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialCostCalculator;
import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialCreationHelper;
import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialTier;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationBuilds;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.Blueprint;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The BUILD job: works through the {@link Blueprint} of the nation's {@link Nation.BuildSite}
 * near the origin pass by pass (first clearing, then placing), climbing its own scaffold
 * pillars where needed, and removing those scaffolds at the end.
 */
public class LeaderJobBuild implements ILeaderJob {

    private static final int SITE_RADIUS = 96;
    /**
     * Limits how many blueprint positions one action may check.
     */
    private static final int SCAN_BUDGET = 256;
    private static final int ACTIONS_PER_TICK = 3;
    // Horizontal reach² to a block's centre.
    private static final double REACH_HORIZONTAL_SQ = 30.0;
    // Vertical reach up to a position; beyond it the worker has to climb.
    private static final int CLIMB_REACH = 4;
    /**
     * How far below the worker a target can still be reached.
     */
    private static final int REACH_DOWN = 6;
    /**
     * Ticks the worker heads for one target before acting from wherever it stands.
     */
    private static final int APPROACH_TIMEOUT_TICKS = 300;
    /**
     * These tags are kept in the worker's persistent data to track the current approach target and
     * when the approach began.
     */
    private static final String TAG_BUILD_TARGET = "trnightmare_leader_build_target";
    private static final String TAG_BUILD_SINCE = "trnightmare_leader_build_since";
    /**
     * The distance in blocks that an obstructing mob is sent away.
     */
    private static final double STEP_ASIDE = 3.0;
    // How far up it looks for free space when stuck inside a wall.
    private static final int WALL_ESCAPE_HEIGHT = 16;

    /**
     * DONE means skip or advance, NEEDS_WORK means act, and MISSING means the material is not
     * available.
     */
    private enum Step { DONE, NEEDS_WORK, MISSING }

    @Override
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel sl = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (sl == null) return;

        // A body stuck inside terrain is first moved up to free space.
        if (subordinate.isInWall()) climbOutOfWall(sl, subordinate);

        Nation nation = NationService.data(sl.getServer()).nationOf(owner);
        if (nation == null) {
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_nation");
            return;
        }
        Nation.BuildSite site = NationBuilds.siteNear(nation, sl, origin, SITE_RADIUS);
        if (site == null) {
            // Even if the site is gone, our own scaffold pillar must not be stranded.
            if (!stepDownAnySite(sl, subordinate, nation)) {
                LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_site");
            }
            return;
        }
        NationBuilds.Plan plan = NationBuilds.plan(sl.getServer(), nation, site);
        if (plan == null) {
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_site");
            return;
        }
        // With free building, no materials are taken and no scaffolds or buckets are returned.
        boolean free = NationBuilds.freeBuilding(sl.getServer());

        // Nearby drops are deposited first, unless the worker stands on a scaffold pillar.
        if (!onPillar(sl, subordinate, site)
                && LeaderJobWorkHelper.hasNearbyDrops(sl, subordinate, origin, SITE_RADIUS, 3.5)
                && LeaderJobWorkHelper.tryDepositNearbyDrops(sl, subordinate, origin, SITE_RADIUS)) return;

        if (site.pass >= 3) {
            cleanup(sl, subordinate, origin, nation, site, free);
            return;
        }
        int actions = ACTIONS_PER_TICK;
        // The mass buff multiplies the number of actions per tick.
        if (WorkingConditions.has(subordinate, WorkingConditions.BuffKind.MASS_BREAK)) {
            // Example: a multiplier of 4 gives 12 actions. A multiplier of 0 or less still leaves
            // 3.
            actions *= Math.max(1, WorkingConditions.config().massBuildMultiplier);
        }
        for (int i = 0; i < actions; i++) {
            // Only the first action of a tick may step down or report why it is waiting.
            if (!buildOnce(sl, subordinate, origin, site, plan, free, i == 0)) break;
        }
    }

    /**
     * Moves a body stuck inside terrain up to the first free space above it, looking at
     * most {@value #WALL_ESCAPE_HEIGHT} blocks up.
     */
    private static void climbOutOfWall(ServerLevel sl, LivingEntity subordinate) {
        for (int d = 1; d <= WALL_ESCAPE_HEIGHT; d++) {
            // The climb-out checks 1 to 16 blocks up. If none of them is free, the body stays put.
            if (sl.noCollision(subordinate, subordinate.getBoundingBox().move(0, d, 0))) {
                subordinate.teleportTo(subordinate.getX(), subordinate.getY() + d, subordinate.getZ());
                return;
            }
        }
    }

    /**
     * Performs one build/clear action: finds the next position in the current pass,
     * walks there (climbing the scaffold pillar as needed), and acts. Returns false
     * when no further action should follow this tick.
     */
    private static boolean buildOnce(ServerLevel sl, LivingEntity subordinate, BlockPos origin,
                              Nation.BuildSite site, NationBuilds.Plan plan, boolean free,
                              boolean firstAction) {
        boolean missingMaterials = false;
        boolean pushedBody = false;
        int probed = 0;
        int offset = 0;
        // Each call looks at no more than SCAN_BUDGET (256) positions. Moving to the next pass
        // does not count toward that budget, but passes stop at 3, so the loop always ends.
        while (probed < SCAN_BUDGET) {
            if (site.cursor + offset < plan.passLength(site.pass)) {
                int localIndex = plan.indexAt(site.pass, site.cursor + offset);
                BlockPos pos = plan.blueprint().worldPos(site.origin, site.rotation, localIndex);
                // An unloaded position stops the whole tick without moving the cursor.
                if (!sl.isLoaded(pos)) {
                    LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.site_unloaded");
                    return false;
                }
                BlockState desired = plan.blueprint().stateAt(localIndex).rotate(site.rotation);
                Step step = site.pass == 0
                        ? clearStep(sl, pos, desired, site)
                        : placeStep(sl, subordinate, origin, pos, desired, free);
                // Respect player claims on every candidate: a block this worker may not
                // touch counts as done.
                if (step != Step.DONE && !LeaderJobWorkHelper.isPlaceAllowed(sl, pos, subordinate)) step = Step.DONE;
                probed++;
                if (step == Step.DONE) {
                    // Finished positions at the cursor advance it; later ones are skipped.
                    if (offset == 0) site.cursor++;
                    else offset++;
                    continue;
                }
                if (step == Step.MISSING) { missingMaterials = true; offset++; continue; }
                // In the place passes a body standing in the spot is asked to step aside
                // and the spot is held for later.
                if (site.pass != 0 && !desired.getCollisionShape(sl, pos).isEmpty()) {
                    List<LivingEntity> blockers = bodiesIn(sl, footprint(pos, desired), null);
                    if (!blockers.isEmpty()) {
                        stepAside(pos, blockers);
                        pushedBody = true;
                        offset++;
                        continue;
                    }
                }
                // While the worker is still moving into reach, the rest of this tick's actions are
                // dropped.
                if (!approach(sl, subordinate, origin, site, plan, pos, free)) return false;
                subordinate.swing(InteractionHand.MAIN_HAND);
                boolean acted = site.pass == 0 ? clear(sl, subordinate, origin, pos)
                        : place(sl, subordinate, origin, pos, desired, free);
                // An action at a skipped position leaves the cursor alone. That position is found
                // DONE when the cursor reaches it.
                if (acted && offset == 0) site.cursor++;
                // Marked dirty even when the action failed, since the cursor may have moved during
                // the scan.
                NationBuilds.markDirty(sl.getServer());
                return acted;
            }
            // If the pass ran out after skipping positions, the pass is not advanced, so those
            // skipped positions are tried again.
            if (offset > 0) break;
            // Pass 0 clears and passes 1 and 2 place. Reaching pass 3 hands the site over to
            // cleanup.
            site.pass++;
            site.cursor = 0;
            NationBuilds.markDirty(sl.getServer());
            if (site.pass >= 3) return false;
        }
        // Nothing to act on: only the first action of a tick steps down or reports why.
        if (!firstAction) return false;
        // With nothing to do, the worker first leaves the pillar before any waiting reason is
        // shown.
        if (onPillar(sl, subordinate, site)) { stepDown(sl, subordinate, origin, site, free); return false; }
        if (missingMaterials) LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.missing_materials");
        else if (pushedBody) LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.occupied");
        return false;
    }

    /** The space a block occupies in the world, including the second half of a door or bed. */
    private static AABB footprint(BlockPos pos, BlockState state) {
        AABB box = new AABB(pos);
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) {
            // Growing the box one block upward covers the upper half.
            return box.expandTowards(0, 1, 0);
        }
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT
                && state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            // The foot cell and the head cell in the facing direction are joined into one box.
            return box.minmax(new AABB(pos.relative(state.getValue(HorizontalDirectionalBlock.FACING))));
        }
        return box;
    }

    /** Living bodies standing in a region, optionally excluding one (self). */
    private static List<LivingEntity> bodiesIn(ServerLevel sl, AABB box, LivingEntity exclude) {
        return sl.getEntitiesOfClass(LivingEntity.class, box,
                body -> body != exclude && body.isAlive() && !body.isSpectator());
    }

    /** Moves idle mobs horizontally away from a spot they are obstructing. */
    private static void stepAside(BlockPos spot, List<LivingEntity> blockers) {
        Vec3 center = Vec3.atCenterOf(spot);
        for (LivingEntity body : blockers) {
            // Only mobs whose path has finished are moved. Players and busy mobs stay where they
            // are.
            if (!(body instanceof Mob mob) || !mob.getNavigation().isDone()) continue;
            Vec3 away = new Vec3(mob.getX() - center.x, 0, mob.getZ() - center.z);
            // A mob within 0.1 block of the centre has no usable direction, so a random horizontal
            // one is picked.
            if (away.lengthSqr() < 0.01) {
                double angle = mob.getRandom().nextDouble() * Math.PI * 2;
                away = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            }
            // The new spot is STEP_ASIDE (3) blocks from the mob, on a level with it.
            Vec3 to = mob.position().add(away.normalize().scale(STEP_ASIDE));
            mob.getNavigation().moveTo(to.x, to.y, to.z, 1.25);
        }
    }

    private static Step clearStep(ServerLevel sl, BlockPos pos, BlockState desired, Nation.BuildSite site) {
        BlockState state = sl.getBlockState(pos);
        // Only the block type is compared, so an existing block of the right type with different
        // properties counts as done. A negative destroy speed marks an unbreakable block, which is
        // skipped.
        if (state.isAir() || state.is(desired.getBlock()) || state.getDestroySpeed(sl, pos) < 0) return Step.DONE;
        // The site's own scaffolding is left standing.
        if (state.is(Blocks.SCAFFOLDING) && site.scaffolds.contains(pos.asLong())) return Step.DONE;
        return Step.NEEDS_WORK;
    }

    private static Step placeStep(ServerLevel sl, LivingEntity worker, BlockPos origin, BlockPos pos, BlockState desired, boolean free) {
        BlockState state = sl.getBlockState(pos);
        // As in clearing, a matching block type is enough and state properties are not checked.
        if (state.is(desired.getBlock())) return Step.DONE;
        Item needed = Blueprint.materialFor(desired);
        if (needed == null) {
            // Without a material the block is only placed when building is free, and
            // never for the partner half of a bed or door, which its other half places.
            return (!free || isPartner(desired)) ? Step.DONE : Step.NEEDS_WORK;
        }
        // A worker with Material Creation can conjure the block from magicule; otherwise
        // it has to be in storage (placing consumes it).
        if (!free && !LeaderJobWorkHelper.hasStoredItem(sl, worker, origin, SITE_RADIUS, stack -> stack.is(needed))
                && !canConjure(sl, worker, needed)) return Step.MISSING;
        return Step.NEEDS_WORK;
    }

    /**
     * Magicule cost this worker would pay to conjure a build material, or {@code -1}
     * when it cannot: no Material Creation skill, or the material's tier is not
     * creatable or above the skill's soft tier.
     */
    private static double conjureCost(ServerLevel sl, LivingEntity worker, Item material) {
        if (SkillAPI.getSkillsFrom(worker).getSkill(IntrinsicSkills.MATERIAL_CREATION.get()).isEmpty()) return -1;
        MaterialTier tier = MaterialTier.of(material);
        MaterialCreationHelper.Source source = MaterialCreationHelper.Source.MATERIAL_CREATION;
        if (!tier.creatable() || !tier.atMost(source.softTier())) return -1;
        // The floor at 0 keeps a computed cost from reading as the -1 "cannot conjure" result.
        return Math.max(0, MaterialCostCalculator.costOf(sl.getServer(), material) * source.costMultiplier());
    }

    /** True when this worker could conjure a block of this material given current magicule. */
    private static boolean canConjure(ServerLevel sl, LivingEntity worker, Item material) {
        double cost = conjureCost(sl, worker, material);
        // A zero cost can always be conjured.
        return cost >= 0 && TensuraStorages.getExistenceFrom(worker).getMagicule() >= cost;
    }

    /**
     * Conjures one build block out of magicule, paying its cost. Returns false when
     * it cannot be conjured or the magicule does not cover it.
     */
    private static boolean conjure(ServerLevel sl, LivingEntity worker, Item material) {
        double cost = conjureCost(sl, worker, material);
        // Any shortfall reported by the magicule check means nothing is conjured.
        if (cost < 0 || EnergyHelper.isOutOfMagiculeConsuming(worker, cost) > 0) return false;
        sl.sendParticles(ParticleTypes.ENCHANT, worker.getX(), worker.getY() + worker.getBbHeight() * 0.7,
                worker.getZ(), 6, 0.3, 0.3, 0.3, 0.4);
        return true;
    }

    /** The second half of a door or bed, placed together with its lower/foot half. */
    private static boolean isPartner(BlockState desired) {
        return (desired.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && desired.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
                || (desired.hasProperty(BlockStateProperties.BED_PART)
                && desired.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD);
    }

    private static boolean clear(ServerLevel sl, LivingEntity worker, BlockPos origin, BlockPos pos) {
        BlockState state = sl.getBlockState(pos);
        // Liquids are simply removed, not broken.
        if (state.getBlock() instanceof LiquidBlock) {
            // Liquids are never broken, so clearing them always counts as done.
            sl.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            return true;
        }
        LeaderJobWorkHelper.breakBlock(sl, pos, worker, origin, SITE_RADIUS, null);
        return true;
    }

    private static boolean place(ServerLevel sl, LivingEntity worker, BlockPos origin, BlockPos pos, BlockState desired, boolean free) {
        Item needed = Blueprint.materialFor(desired);
        boolean conjured = false;
        if (needed != null && !free) {
            // Stored items are used first. Magicule is only spent when storage has none.
            if (LeaderJobWorkHelper.takeStoredItem(sl, worker, origin, SITE_RADIUS, stack -> stack.is(needed)).isEmpty()) {
                // Nothing in storage: Material Creation conjures it from magicule, or
                // the build waits.
                if (!conjure(sl, worker, needed)) return false;
                conjured = true;
            }
        }
        // Anything in the way that cannot simply be replaced is broken first.
        BlockState existing = sl.getBlockState(pos);
        // Replaceable blocks such as grass or snow layers are overwritten by the placement without
        // being broken.
        if (!existing.isAir() && !existing.canBeReplaced()) {
            LeaderJobWorkHelper.breakBlock(sl, pos, worker, origin, SITE_RADIUS, null);
        }
        // A bed or door needs both halves placed in the same tick, or its shape update
        // removes the loose half.
        boolean lowerDouble = desired.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && desired.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
        boolean bedFoot = desired.hasProperty(BlockStateProperties.BED_PART)
                && desired.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT
                && desired.hasProperty(HorizontalDirectionalBlock.FACING);
        if (lowerDouble || bedFoot) {
            BlockPos other = lowerDouble ? pos.above() : pos.relative(desired.getValue(HorizontalDirectionalBlock.FACING));
            BlockState otherState = lowerDouble
                    ? desired.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER)
                    : desired.setValue(BlockStateProperties.BED_PART, BedPart.HEAD);
            BlockState clearing = sl.getBlockState(other);
            if (!clearing.isAir() && !clearing.canBeReplaced()) {
                LeaderJobWorkHelper.breakBlock(sl, other, worker, origin, SITE_RADIUS, null);
            }
            // Order matters here. The first half is written without neighbour shape updates, so it
            // cannot be removed before its partner exists. Then the partner gets a full update.
            // Writing the first half again with a full update then notifies its neighbours.
            int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
            sl.setBlock(pos, desired, flags);
            sl.setBlock(other, otherState, Block.UPDATE_ALL);
            sl.setBlock(pos, desired, Block.UPDATE_ALL);
            sl.playSound(null, pos, desired.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.7f, 1.0f);
        } else {
            setAndSound(sl, pos, desired);
        }
        // A placed water/lava bucket leaves an empty bucket, stored or else dropped —
        // unless the build is free or the fluid was conjured from magicule.
        if (!free && !conjured && (needed == Items.WATER_BUCKET || needed == Items.LAVA_BUCKET)) {
            ItemStack emptyBucket = LeaderJobWorkHelper.storeItem(sl, worker, worker.blockPosition(), origin, SITE_RADIUS,
                    new ItemStack(Items.BUCKET));
            if (!emptyBucket.isEmpty()) Block.popResource(sl, pos, emptyBucket);
        }
        LeaderJobWorkHelper.credit(worker, 1);
        return true;
    }

    private static void setAndSound(ServerLevel sl, BlockPos pos, BlockState desired) {
        // Refresh state properties (stair shape, rail shape, connections) against the
        // world around the placement before committing it.
        BlockState refreshed = Block.updateFromNeighbourShapes(desired, sl, pos);
        sl.setBlock(pos, refreshed, Block.UPDATE_ALL);
        sl.playSound(null, pos, refreshed.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.7f, 1.0f);
    }

    /**
     * Positions the worker within reach of {@code target}: walks at it, climbing the
     * scaffold pillar when the spot is above. Returns true once the worker may act.
     */
    private static boolean approach(ServerLevel sl, LivingEntity worker, BlockPos origin, Nation.BuildSite site,
                             NationBuilds.Plan plan, BlockPos target, boolean free) {
        double dx = worker.getX() - (target.getX() + 0.5);
        double dz = worker.getZ() - (target.getZ() + 0.5);
        double horizontalSq = dx * dx + dz * dz;
        int dy = target.getY() - worker.blockPosition().getY();

        boolean onPillar = onPillar(sl, worker, site);
        // Reach window: horizontal distance up to sqrt(30) ≈ 5.48 blocks, and the target from 6
        // below to 4 above the worker's block.
        if (horizontalSq <= REACH_HORIZONTAL_SQ && dy <= CLIMB_REACH && dy >= -REACH_DOWN) {
            worker.getPersistentData().remove(TAG_BUILD_TARGET);
            return true;
        }
        // Stepping down happens one scaffold per call, so a tall pillar takes several actions to
        // leave.
        if (onPillar && (horizontalSq > REACH_HORIZONTAL_SQ || dy < -REACH_DOWN)) {
            stepDown(sl, worker, origin, site, free);
            return false;
        }
        // A step-up needs the target to be horizontally within reach but more than 4 blocks up.
        // The worker must also stand on the ground or on the pillar.
        if (horizontalSq <= REACH_HORIZONTAL_SQ && dy > CLIMB_REACH
                && (onPillar || worker.onGround()) && stepUp(sl, worker, origin, site, plan, free)) {
            return false;
        }
        return waitOrForce(worker, target);
    }

    /**
     * Walks the worker toward {@code target}; once it has been heading for the same
     * target for more than {@value #APPROACH_TIMEOUT_TICKS} ticks, stops waiting and
     * lets the action happen from where it stands.
     */
    private static boolean waitOrForce(LivingEntity worker, BlockPos target) {
        CompoundTag data = worker.getPersistentData();
        long now = worker.level().getGameTime();
        long key = target.asLong();
        // The wait restarts whenever the target changes. The stored target is cleared once the
        // worker gets within reach or the wait runs out.
        if (data.contains(TAG_BUILD_TARGET) && data.getLong(TAG_BUILD_TARGET) == key) {
            long since = data.getLong(TAG_BUILD_SINCE);
            // A clock that went backwards also ends the wait.
            if (now - since > APPROACH_TIMEOUT_TICKS || now < since) {
                data.remove(TAG_BUILD_TARGET);
                return true;
            }
        } else {
            data.putLong(TAG_BUILD_TARGET, key);
            data.putLong(TAG_BUILD_SINCE, now);
        }
        // A living body that is not a Mob cannot path, so it just waits out the timeout.
        if (worker instanceof Mob mob) mob.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.25);
        return false;
    }

    /**
     * Only scaffolding recorded for this site counts, so scaffolding placed by anyone else never
     * counts as a pillar.
     */
    private static boolean onPillar(ServerLevel sl, LivingEntity worker, Nation.BuildSite site) {
        BlockPos below = worker.blockPosition().below();
        return sl.getBlockState(below).is(Blocks.SCAFFOLDING) && site.scaffolds.contains(below.asLong());
    }

    /** Places one scaffolding block at the worker's feet and lifts the worker onto it. */
    private static boolean stepUp(ServerLevel sl, LivingEntity worker, BlockPos origin,
                           Nation.BuildSite site, NationBuilds.Plan plan, boolean free) {
        BlockPos feet = worker.blockPosition();
        BlockState current = sl.getBlockState(feet);
        // The feet cell must be replaceable and dry to take the scaffold.
        if (!current.canBeReplaced() || !current.getFluidState().isEmpty()) return false;
        // Lifting the worker one block needs two free blocks of headroom above its feet.
        if (sl.getBlockState(feet.above()).blocksMotion() || sl.getBlockState(feet.above(2)).blocksMotion()) return false;
        // Other bodies in the column the pillar will occupy are nudged aside first.
        List<LivingEntity> bodies = bodiesIn(sl, new AABB(feet).expandTowards(0, 2, 0), worker);
        if (!bodies.isEmpty()) {
            stepAside(feet, bodies);
            return false;
        }
        // In the place passes, never put a scaffold where the blueprint wants a block.
        int localIndex = plan.blueprint().localIndex(site.origin, site.rotation, feet);
        // A negative index is taken as outside the blueprint. In pass 0 a scaffold may stand
        // anywhere, and clearing leaves the site's own scaffolds standing.
        if (localIndex >= 0 && !plan.blueprint().stateAt(localIndex).isAir() && site.pass != 0) return false;
        // Respect player claims like every other build action.
        int distance = ScaffoldingBlock.getDistance(sl, feet);
        // Scaffolding at distance 7 has no support and would fall, so no pillar is started there.
        if (distance >= 7 || !LeaderJobWorkHelper.isPlaceAllowed(sl, feet, worker)) return false;
        // The scaffolding item is taken only after every other check has passed, so a refused
        // step-up uses up nothing.
        if (!free && LeaderJobWorkHelper.takeStoredItem(sl, worker, origin, SITE_RADIUS, stack -> stack.is(Items.SCAFFOLDING)).isEmpty()) return false;

        // Stop the mob before teleporting it, so an active path does not walk it
        // straight back off the pillar.
        if (worker instanceof Mob mover) mover.getNavigation().stop();
        // The worker is lifted onto the cell above before the block is set, so it stands on the
        // new scaffold instead of inside it.
        worker.teleportTo(feet.getX() + 0.5, feet.getY() + 1.0, feet.getZ() + 0.5);
        BlockState scaffold = Blocks.SCAFFOLDING.defaultBlockState()
                .setValue(ScaffoldingBlock.DISTANCE, distance)
                .setValue(ScaffoldingBlock.BOTTOM, distance > 0 && !sl.getBlockState(feet.below()).is(Blocks.SCAFFOLDING));
        sl.setBlock(feet, scaffold, Block.UPDATE_ALL);
        sl.playSound(null, feet, SoundEvents.SCAFFOLDING_PLACE, SoundSource.BLOCKS, 0.7f, 1.0f);
        worker.swing(InteractionHand.MAIN_HAND);
        site.scaffolds.add(feet.asLong());
        NationBuilds.markDirty(sl.getServer());
        return true;
    }

    /**
     * Removes the site's scaffold the worker stands on, moves the worker down into its
     * place and returns the scaffold.
     */
    private static void stepDown(ServerLevel sl, LivingEntity worker, BlockPos origin, Nation.BuildSite site, boolean free) {
        BlockPos below = worker.blockPosition().below();
        // Only scaffolds recorded by this site are removed. Other scaffolding is left alone.
        if (!(sl.getBlockState(below).is(Blocks.SCAFFOLDING) && site.scaffolds.contains(below.asLong()))) return;
        sl.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        worker.teleportTo(below.getX() + 0.5, below.getY(), below.getZ() + 0.5);
        sl.playSound(null, below, SoundEvents.SCAFFOLDING_BREAK, SoundSource.BLOCKS, 0.7f, 1.0f);
        site.scaffolds.remove(below.asLong());
        returnScaffold(sl, worker, origin, below, free);
        NationBuilds.markDirty(sl.getServer());
    }

    /** Steps down from any site in the nation this worker still stands on. */
    private static boolean stepDownAnySite(ServerLevel sl, LivingEntity worker, Nation nation) {
        for (Nation.BuildSite site : nation.sites()) {
            if (!site.dimension.equals(sl.dimension()) || !onPillar(sl, worker, site)) continue;
            // Without a site origin, storage is searched around the worker's own position.
            stepDown(sl, worker, worker.blockPosition(), site, NationBuilds.freeBuilding(sl.getServer()));
            return true;
        }
        return false;
    }

    /**
     * Dismantles the finished site one scaffold per call: the highest loaded scaffold
     * this site placed with no body on or above it. When every scaffold has been
     * removed, the site is completed.
     */
    private static void cleanup(ServerLevel sl, LivingEntity worker, BlockPos origin, Nation nation,
                         Nation.BuildSite site, boolean free) {
        // The worker leaves its own pillar before the others are dismantled.
        if (onPillar(sl, worker, site)) {
            stepDown(sl, worker, origin, site, free);
            return;
        }
        // The site completes only when the worker is off every pillar and no scaffolds are
        // recorded.
        if (site.scaffolds.isEmpty()) {
            NationBuilds.complete(sl.getServer(), nation, site);
            return;
        }
        // Among the scaffolds that can be removed, the highest goes first. This way none is taken
        // from under a taller one that is still standing.
        BlockPos target = site.scaffolds.stream().map(BlockPos::of)
                .filter(pos -> sl.isLoaded(pos)
                        && sl.getEntitiesOfClass(LivingEntity.class, new AABB(pos).expandTowards(0, 1, 0)).isEmpty())
                .max(Comparator.comparingInt(Vec3i::getY))
                .orElse(null);
        if (target == null) {
            LeaderJobWorkHelper.markWaiting(worker, "trnightmare.skill.leader.waiting.tidying");
            return;
        }
        // The entry is dropped even if the block is no longer scaffolding, so a vanished scaffold
        // cannot hold up cleanup. A scaffold item is only returned when a scaffold was actually
        // broken.
        site.scaffolds.remove(target.asLong());
        if (sl.getBlockState(target).is(Blocks.SCAFFOLDING)) {
            sl.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            sl.playSound(null, target, SoundEvents.SCAFFOLDING_BREAK, SoundSource.BLOCKS, 0.7f, 1.0f);
            worker.swing(InteractionHand.MAIN_HAND);
            returnScaffold(sl, worker, origin, target, free);
        }
        NationBuilds.markDirty(sl.getServer());
    }

    private static void returnScaffold(ServerLevel sl, LivingEntity worker, BlockPos origin, BlockPos pos, boolean free) {
        if (free) return;
        ItemStack leftover = LeaderJobWorkHelper.storeItem(sl, worker, worker.blockPosition(), origin, SITE_RADIUS,
                new ItemStack(Items.SCAFFOLDING));
        if (!leftover.isEmpty()) Block.popResource(sl, pos, leftover);
    }

    @Override public int getWorkAreaRadius() { return SITE_RADIUS; }
    @Override public LeaderJob getJobType() { return LeaderJob.BUILD; }
}
