package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Servant doll — a worker: never fights (flees instead), carries items home to a pantry
 * container, and feeds nearby furnaces from that pantry.
 */
public class ServantDollEntity extends AbstractDollEntity {
    /** Furnace slots. */
    private static final int SLOT_INPUT = 0;
    private static final int SLOT_FUEL = 1;
    private static final int SLOT_RESULT = 2;

    /** The carry bag — 27 slots; how many may be filled is capped by {@code servantCarrySlots}. */
    private final SimpleContainer carry = new SimpleContainer(27);

    public ServantDollEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    private static GolemancyConfig cfg() {
        return GolemancyConfig.get();
    }

    @Override
    public DollType dollType() {
        return DollType.SERVANT;
    }

    @Override
    protected double baseHealth() {
        return cfg().servantHealth;
    }

    @Override
    protected double baseDamage() {
        return 0.0;
    }

    @Override
    protected double baseArmor() {
        return cfg().servantArmor;
    }

    @Override
    protected double typeDrainMultiplier() {
        return cfg().servantDrainMultiplier;
    }

    @Override
    protected boolean fights() {
        return false;
    }

    @Override
    protected void addExtraGoals() {
        // Servants flee rather than fight: panic when hurt, and keep away from hostiles that
        // aren't friendly to them.
        goalSelector.addGoal(1, new PanicGoal(this, 1.4));
        goalSelector.addGoal(1, new AvoidEntityGoal<>(this,
                LivingEntity.class, 8f, 1.1, 1.4,
                e -> e instanceof Enemy && !isFriendlyTo(e)));
        goalSelector.addGoal(2, new ServantWorkGoal(this));
    }

    @Override
    public boolean wantsToAttack(LivingEntity target) {
        return false;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        return false; // a servant never deals damage
    }

    // ---- carry bag: usable slot count comes from the config, clamped to the bag's size.

    private int carrySlots() {
        // Usable slots are the config value clamped to 1..27, so 0 or a negative value still
        // allows one slot and 40 allows 27.
        return Math.max(1, Math.min(carry.getContainerSize(), cfg().servantCarrySlots));
    }

    /**
     * "Full" counts occupied slots, not stack sizes: with a cap of 3, three slots holding one item
     * each already count as full.
     */
    boolean carryFull() {
        int used = 0;
        for (int i = 0; i < carry.getContainerSize(); i++) if (!carry.getItem(i).isEmpty()) used++;
        return used >= carrySlots();
    }

    boolean carryEmpty() {
        return carry.isEmpty();
    }

    /** Scoop a ground item into the carry bag (partially if it doesn't fully fit). */
    boolean pickUp(ItemEntity entity) {
        ItemStack stack = entity.getItem();
        if (stack.isEmpty() || carryFull()) return false;
        // addItem gets a copy and returns what didn't fit. For a 64-stack where 40 fit, left holds
        // 24 and taken is 40.
        ItemStack left = carry.addItem(stack.copy());
        int taken = stack.getCount() - left.getCount();
        if (taken <= 0) return false;
        take(entity, taken);
        // The ground entity is removed only when everything fit; otherwise it keeps the remainder.
        if (left.isEmpty()) entity.discard();
        else entity.setItem(left);
        swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /** Offload the carry bag into a pantry (any {@link Container}). */
    void deposit(Container pantry) {
        for (int i = 0; i < carry.getContainerSize(); i++) {
            ItemStack s = carry.getItem(i);
            if (s.isEmpty()) continue;
            // Each slot is replaced by the part the pantry couldn't accept, so items that don't
            // fit stay in the bag rather than being lost.
            carry.setItem(i, HopperBlockEntity.addItem(null, pantry, s, null));
        }
        // Marked once after the whole loop, not once per slot.
        pantry.setChanged();
        swing(InteractionHand.MAIN_HAND, true);
        playSound(SoundEvents.BARREL_CLOSE, 0.6f, 1.3f);
    }

    /** True when the pantry has room for at least part of some carried stack. */
    private boolean canDeposit(@Nullable Container pantry) {
        if (pantry == null) return false;
        for (int i = 0; i < carry.getContainerSize(); i++) {
            ItemStack s = carry.getItem(i);
            if (s.isEmpty()) continue;
            for (int j = 0; j < pantry.getContainerSize(); j++) {
                ItemStack p = pantry.getItem(j);
                if (!pantry.canPlaceItem(j, s)) continue;
                if (p.isEmpty() || (ItemStack.isSameItemSameComponents(p, s) && p.getCount()
                        < Math.min(p.getMaxStackSize(), pantry.getMaxStackSize()))) return true;
            }
        }
        return false;
    }

    /** Feed/collect one furnace: pull the result into the bag, draw smeltables + fuel from the pantry. */
    void tend(ServerLevel level, AbstractFurnaceBlockEntity furnace, @Nullable Container pantry) {
        // 1) finished output -> carry bag
        ItemStack result = furnace.getItem(SLOT_RESULT);
        if (!result.isEmpty() && !carryFull()) {
            // The result slot is set to the leftover, so only what fit in the bag leaves the
            // furnace.
            ItemStack left = carry.addItem(result.copy());
            furnace.setItem(SLOT_RESULT, left);
        }
        if (pantry != null) {
            // Smokers look up smoking recipes and all other furnaces look up smelting; blast
            // furnaces never get here because furnaces() skips them.
            RecipeType<?> recipe = furnace instanceof SmokerBlockEntity ? RecipeType.SMOKING : RecipeType.SMELTING;
            // 2) cookable food -> empty input slot
            if (furnace.getItem(SLOT_INPUT).isEmpty()) {
                int idx = find(pantry, s -> cookable(level, s, recipe));
                if (idx >= 0) {
                    ItemStack in = pantry.getItem(idx);
                    // Takes up to a full stack from the pantry slot into the empty input slot.
                    furnace.setItem(SLOT_INPUT, pantry.removeItem(idx, in.getMaxStackSize()));
                }
            }
            // 3) burnable non-food fuel -> fuel slot
            if (furnace.getItem(SLOT_FUEL).isEmpty() && !furnace.getItem(SLOT_INPUT).isEmpty()) {
                // Items that are food are never used as fuel, so a burnable food stays available
                // for cooking.
                int idx = find(pantry, s -> s.getBurnTime(recipe) > 0 && !s.has(DataComponents.FOOD));
                if (idx >= 0) {
                    ItemStack f = pantry.getItem(idx);
                    furnace.setItem(SLOT_FUEL, pantry.removeItem(idx, f.getMaxStackSize()));
                }
            }
            pantry.setChanged();
        }
        furnace.setChanged();
        swing(InteractionHand.MAIN_HAND, true);
        playSound(SoundEvents.FURNACE_FIRE_CRACKLE, 0.6f, 1.2f);
    }

    /** Index of the first pantry slot whose stack satisfies the predicate, else {@code -1}. */
    private int find(Container pantry, Predicate<ItemStack> test) {
        for (int i = 0; i < pantry.getContainerSize(); i++) {
            ItemStack s = pantry.getItem(i);
            if (!s.isEmpty() && test.test(s)) return i;
        }
        return -1;
    }

    /** True when {@code stack} is a food that has a recipe of the given type. */
    private static boolean cookable(ServerLevel level, ItemStack stack, RecipeType<?> recipe) {
        // Only food is loaded; a non-food item with a smelting recipe is never put in a furnace.
        if (!stack.has(DataComponents.FOOD)) return false;
        SingleRecipeInput in = new SingleRecipeInput(stack);
        if (recipe == RecipeType.SMOKING) {
            return level.getRecipeManager().getRecipeFor(RecipeType.SMOKING, in, level).isPresent();
        }
        return level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, in, level).isPresent();
    }

    /** Nearest pantry container within pantry radius of the anchor, or null. */
    @Nullable
    Container pantry() {
        BlockPos anchor = guardPos();
        // No pantry unless the doll is guarding an anchor.
        if (anchor == null || mode() != GolemMode.GUARD) return null;
        // Radius is at least 1 and rounded up; 4.5 gives 5, so an 11×5×11 box around the anchor is
        // scanned.
        int range = (int) Math.ceil(Math.max(1.0, cfg().servantPantryRadius));
        Container best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-range, -2, -range), anchor.offset(range, 2, range))) {
            BlockEntity be = level().getBlockEntity(pos);
            // Furnaces are excluded so one can't become the pantry, and containers with fewer than
            // 9 slots are ignored.
            if (be instanceof Container c && !(be instanceof AbstractFurnaceBlockEntity) && c.getContainerSize() >= 9) {
                double d = pos.distSqr(anchor);
                // Strict "<" means that, of equally near containers, the first one scanned wins.
                if (d < bestDist) { bestDist = d; best = c; }
            }
        }
        return best;
    }

    @Nullable
    BlockPos pantryPos() {
        Container p = pantry();
        return p instanceof BlockEntity be ? be.getBlockPos() : null;
    }

    List<AbstractFurnaceBlockEntity> furnaces() {
        BlockPos anchor = guardPos();
        if (anchor == null) return List.of();
        // Same rounding as the pantry radius, but the vertical reach is ±3 instead of ±2.
        int range = (int) Math.ceil(Math.max(1.0, cfg().servantWorkRadius));
        List<AbstractFurnaceBlockEntity> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-range, -3, -range), anchor.offset(range, 3, range))) {
            if (level().getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity f && !(f instanceof BlastFurnaceBlockEntity)) out.add(f);
        }
        return out;
    }

    /** Nearest pickup-ready item within work radius of the anchor, or null. */
    @Nullable
    ItemEntity nearestItem() {
        BlockPos anchor = guardPos();
        if (anchor == null) return null;
        double r = Math.max(1.0, cfg().servantWorkRadius);
        List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class,
                new AABB(anchor).inflate(r, 4, r), e -> e.isAlive() && !e.hasPickUpDelay());
        // Nearest to the doll itself, not to the anchor.
        return items.stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (int i = 0; i < carry.getContainerSize(); i++) {
            ItemStack s = carry.getItem(i);
            if (!s.isEmpty()) spawnAtLocation(s);
        }
        // Cleared so the bag's items aren't left behind in it after they have been dropped.
        carry.clearContent(); // already dropped above
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Carry", carry.createTag(registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Cleared first so slots missing from the saved list don't keep whatever was in them.
        carry.clearContent();
        // 10 is the NBT compound tag type; each list entry is a compound holding one slot.
        carry.fromTag(tag.getList("Carry", 10), registryAccess());
    }

    /**
     * The servant's whole job loop, one goal: when there's foraging worth doing (and a pantry to
     * offload into), scoop a nearby dropped item, or — once the bag is full / nothing's around —
     * walk home to the pantry and unload; and on a slower timer, walk to the furnace network and
     * feed it. Runs only in GUARD mode while guarding.
     */
    static final class ServantWorkGoal extends Goal {
        private final ServantDollEntity doll;
        private enum Task { NONE, ITEM, DEPOSIT, FURNACE }
        private Task task = Task.NONE;

        @Nullable private ItemEntity item;
        @Nullable private BlockPos spot;          // pantry, or a furnace position
        @Nullable private AbstractFurnaceBlockEntity furnace;
        private int furnaceTimer;
        private int ticks;
        private int idle;

        ServantWorkGoal(ServantDollEntity doll) {
            this.doll = doll;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // canUse is polled every tick; idle makes the real check run only every 20th tick.
            if (idle > 0) { idle--; return false; }
            idle = 20; // re-evaluate once a second
            // furnaceTimer counts in ticks and drops by 20 per check, including checks that fail
            // on mode or dormancy below.
            furnaceTimer -= 20;
            if (doll.mode() != GolemMode.GUARD || doll.isDormant() || doll.guardPos() == null) return false;
            // While a mob that last hurt it is still recorded, the doll does no work and leaves
            // moving to the flee goals.
            if (doll.getLastHurtByMob() != null) return false; // fleeing — yield to survival
            return plan();
        }

        /** Pick this cycle's task: deposit (full or nothing to pick up) > forage > tend a furnace. */
        private boolean plan() {
            task = Task.NONE; item = null; spot = null; furnace = null;
            BlockPos pantry = doll.pantryPos();

            // 1) Deposit — when carrying and full, or carrying with nothing nearby to pick up.
            if (!doll.carryEmpty() && pantry != null && (doll.carryFull() || doll.nearestItem() == null)
                    && doll.canDeposit(doll.pantry())) {
                task = Task.DEPOSIT; spot = pantry; return true;
            }
            // 2) Forage — only while there's room and a place to dump what's picked up.
            if (!doll.carryFull()) {
                ItemEntity found = doll.nearestItem();
                if (found != null && pantry != null) { task = Task.ITEM; item = found; return true; }
            }
            // 3) Tend — feed the furnace network on a timer.
            if (furnaceTimer <= 0 && doll.level() instanceof ServerLevel) {
                // Seconds to ticks with a 1-second floor, so 10 gives 200. The timer is reset even
                // if no furnace needs anything.
                furnaceTimer = Math.max(1, cfg().servantFurnaceSeconds) * 20;
                for (AbstractFurnaceBlockEntity f : doll.furnaces()) {
                    boolean hasOut = !f.getItem(SLOT_RESULT).isEmpty();
                    // An empty input slot counts as work only when there is a pantry to refill it
                    // from.
                    boolean needs = f.getItem(SLOT_INPUT).isEmpty() && pantry != null;
                    if (hasOut || needs) { task = Task.FURNACE; furnace = f; spot = f.getBlockPos(); return true; }
                }
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            if (task == Task.NONE || doll.isDormant() || doll.mode() != GolemMode.GUARD) return false;
            // 400 ticks is 20 seconds.
            if (ticks > 400) return false; // give up a stuck haul/tend after 20s; replan next cycle
            return task != Task.ITEM || (item != null && item.isAlive());
        }

        @Override
        public void start() {
            ticks = 0;
        }

        @Override
        public void stop() {
            task = Task.NONE; item = null; spot = null; furnace = null;
            // Reset so the next canUse plans again immediately instead of waiting up to a second.
            idle = 0;
            doll.getNavigation().stop();
        }

        @Override
        public void tick() {
            ticks++;
            if (task == Task.ITEM && item != null) {
                doll.getLookControl().setLookAt(item);
                // Picks up within 1.5 blocks.
                if (doll.distanceToSqr(item) < 1.5 * 1.5) {
                    doll.pickUp(item);
                    task = Task.NONE; // re-plan: keep foraging, deposit when full, or tend a furnace
                } else if (ticks % 10 == 1) {
                    doll.getNavigation().moveTo(item, 1.0);
                }
                return;
            }
            if (spot == null) { task = Task.NONE; return; }
            doll.getLookControl().setLookAt(spot.getX() + 0.5, spot.getY() + 0.5, spot.getZ() + 0.5);
            // Compares block positions: squared distance up to 5.0625, i.e. within 2.25 blocks.
            if (doll.blockPosition().distSqr(spot) <= 2.25 * 2.25) {
                // The pantry is looked up again on arrival. If it is gone, a deposit does nothing,
                // and tend still collects output but loads nothing.
                Container pantry = doll.pantry();
                if (task == Task.DEPOSIT && pantry != null) doll.deposit(pantry);
                else if (task == Task.FURNACE && furnace != null && !furnace.isRemoved() && doll.level() instanceof ServerLevel sl) doll.tend(sl, furnace, pantry);
                task = Task.NONE; // done; the goal stops and re-plans
            } else if (ticks % 10 == 1) {
                doll.getNavigation().moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 1.0);
            }
        }
    }
}
