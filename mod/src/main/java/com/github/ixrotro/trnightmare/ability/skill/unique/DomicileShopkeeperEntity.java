/*
 * A stationary, invulnerable villager-like merchant whose trade list is rebuilt from chests in a
 * 9×9×9 cube around it, with each offer's use limit set by how much of the result item the barrels
 * in that cube hold. On the server, and only in a level that DomicileDimensions reports as a
 * store, the AI step rebuilds trades every 100 ticks and checks the trading-player lock every 20
 * ticks. Interaction rebuilds the offers, locks the merchant to one player and opens the trade
 * screen. After each trade the payment goes into a barrel, the result is taken out of it, and the
 * offers are rebuilt.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.world.DomicileDimensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Custom AbstractVillager entity for the Domicile store shopkeeper.
 * Trades are dynamically built from items in the chests around it.
 */
public class DomicileShopkeeperEntity extends AbstractVillager implements VillagerDataHolder {

    /** Radius in blocks to scan for chests and barrels around the shopkeeper. */
    private static final int CHEST_RADIUS = 4;
    /** Refresh trades every 5 seconds (100 ticks). */
    private static final int TRADE_REFRESH_INTERVAL = 100;

    /**
     * Compared against squared distance in the cleanup check, so 10 blocks becomes a limit of 100.
     */
    private static final double TRADING_PLAYER_RANGE = 10.0;
    /**
     * Ticks between lock checks; with the trade refresh at 100, the lock is checked five times per
     * refresh.
     */
    private static final int CLEANUP_CHECK_INTERVAL = 20;

    /**
     * Synced to clients so they can render the profession and biome type chosen on the server.
     */
    private static final EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA =
            SynchedEntityData.defineId(DomicileShopkeeperEntity.class, EntityDataSerializers.VILLAGER_DATA);

    /**
     * Only damage from the player with this id removes the shopkeeper; it is saved under
     * "OwnerUUID".
     */
    @Nullable
    private UUID ownerUUID;

    /** Tick counter for periodic trade refresh. */
    private int refreshTimer = 0;

    /** Tick counter for checking if trading player is still valid. */
    private int cleanupTimer = 0;

    /**
     * Id of the player holding the trade lock. It is persisted, and the cleanup check or a new
     * interaction clears it once that player is offline, out of range or out of the GUI.
     */
    @Nullable
    private UUID tradingPlayerUUID;

    /**
     * Invulnerability plus required persistence keep the shopkeeper from being killed or despawned
     * in normal play.
     */
    public DomicileShopkeeperEntity(EntityType<? extends DomicileShopkeeperEntity> type, Level level) {
        super(type, level);
        this.setInvulnerable(true);
        this.setPersistenceRequired();
    }

    /**
     * Movement speed 0 and knockback resistance 1.0 keep it standing on the spot its chest and
     * barrel scans are centred on.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Plains, no profession and level 1 are only defaults until finalizeSpawn randomizes them or
     * saved data replaces them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VILLAGER_DATA, new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1));
    }

    /**
     * Villager data is written as registry key strings plus a level, in the form that
     * readAdditionalSaveData parses back.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        if (ownerUUID != null) {
            compound.putUUID("OwnerUUID", ownerUUID);
        }
        if (tradingPlayerUUID != null) {
            compound.putUUID("TradingPlayerUUID", tradingPlayerUUID);
        }

        VillagerData data = this.getVillagerData();
        CompoundTag villagerDataTag = new CompoundTag();
        villagerDataTag.putString("type", BuiltInRegistries.VILLAGER_TYPE.getKey(data.getType()).toString());
        villagerDataTag.putString("profession", BuiltInRegistries.VILLAGER_PROFESSION.getKey(data.getProfession()).toString());
        villagerDataTag.putInt("level", data.getLevel());
        compound.put("VillagerData", villagerDataTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.hasUUID("OwnerUUID")) {
            ownerUUID = compound.getUUID("OwnerUUID");
        }
        if (compound.hasUUID("TradingPlayerUUID")) {
            tradingPlayerUUID = compound.getUUID("TradingPlayerUUID");
        }

        // The value 10 is the compound tag type id, so a "VillagerData" entry of any other tag
        // type is ignored and the current data is kept.
        if (compound.contains("VillagerData", 10)) {
            CompoundTag villagerDataTag = compound.getCompound("VillagerData");
            VillagerType type = BuiltInRegistries.VILLAGER_TYPE.get(ResourceLocation.parse(villagerDataTag.getString("type")));
            VillagerProfession profession = BuiltInRegistries.VILLAGER_PROFESSION.get(ResourceLocation.parse(villagerDataTag.getString("profession")));
            int level = villagerDataTag.getInt("level");
            // A null registry lookup falls back to plains or no profession rather than storing
            // null in the synced data.
            if (type == null) type = VillagerType.PLAINS;
            if (profession == null) profession = VillagerProfession.NONE;
            this.setVillagerData(new VillagerData(type, profession, level));
        }
    }

    /**
     * The owner id can be null, for example when a shopkeeper was spawned without setOwnerUUID; no
     * player can then remove it by hitting it.
     */
    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    /**
     * Reads from and writes to the synced entity data, so a change made on the server reaches
     * tracking clients.
     */
    @Override
    public VillagerData getVillagerData() { return entityData.get(DATA_VILLAGER_DATA); }
    public void setVillagerData(VillagerData villagerData) { entityData.set(DATA_VILLAGER_DATA, villagerData); }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // The name and appearance are set before super.finalizeSpawn runs, and a translatable key
        // lets each client show its own language.
        this.setCustomName(Component.translatable("entity.trnightmare.domicile_shopkeeper"));
        randomizeAppearance(level);
        return super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
    }

    /**
     * Each part of the appearance is chosen uniformly from its registry. Professions exclude NONE
     * and NITWIT, so with N registered professions the pick is among N−2. Each choice runs in its
     * own try block, so a failure while picking the profession still lets the biome type be
     * randomized.
     */
    private void randomizeAppearance(ServerLevelAccessor level) {
        try {
            List<VillagerProfession> professions = new ArrayList<>();
            for (VillagerProfession prof : BuiltInRegistries.VILLAGER_PROFESSION) {
                if (prof != VillagerProfession.NONE && prof != VillagerProfession.NITWIT) {
                    professions.add(prof);
                }
            }
            if (!professions.isEmpty()) {
                VillagerProfession randomProfession = professions.get(level.getRandom().nextInt(professions.size()));
                VillagerData villagerData = this.getVillagerData();
                this.setVillagerData(villagerData.setProfession(randomProfession));
            }
        } catch (Exception e) {
            TRNightmare.LOGGER.warn("Could not randomize shopkeeper profession: {}", e.getMessage());
        }

        try {
            List<VillagerType> types = new ArrayList<>();
            for (VillagerType type : BuiltInRegistries.VILLAGER_TYPE) {
                types.add(type);
            }
            if (!types.isEmpty()) {
                VillagerType randomType = types.get(level.getRandom().nextInt(types.size()));
                VillagerData villagerData = this.getVillagerData();
                this.setVillagerData(villagerData.setType(randomType));
            }
        } catch (Exception e) {
            TRNightmare.LOGGER.warn("Could not randomize shopkeeper biome type: {}", e.getMessage());
        }
    }

    /**
     * The timers are not saved, so after a load they start again from 0; the first refresh then
     * comes 100 ticks later unless a player interacts sooner.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!this.level().isClientSide() && DomicileDimensions.isDomicileStore(this.level())) {
            refreshTimer++;
            if (refreshTimer >= TRADE_REFRESH_INTERVAL) {
                refreshTimer = 0;
                refreshTradesFromChests();
            }

            cleanupTimer++;
            if (cleanupTimer >= CLEANUP_CHECK_INTERVAL) {
                cleanupTimer = 0;
                checkTradingPlayerCleanup();
            }
        }
    }

    /**
     * The lock is released in three cases: the player is no longer found in this level, the player
     * is more than 10 blocks away, or the merchant is no longer trading with that same player
     * object. Only in the last remaining case does the lock stay.
     */
    private void checkTradingPlayerCleanup() {
        if (tradingPlayerUUID == null) return;
        ServerLevel serverLevel = (ServerLevel) this.level();
        Player tradingPlayer = serverLevel.getPlayerByUUID(tradingPlayerUUID);
        if (tradingPlayer == null) {
            TRNightmare.LOGGER.debug("Shopkeeper: trading player disconnected, releasing lock");
            releaseTradingPlayer();
            return;
        }
        if (tradingPlayer.distanceToSqr(this) > TRADING_PLAYER_RANGE * TRADING_PLAYER_RANGE) {
            TRNightmare.LOGGER.debug("Shopkeeper: trading player moved out of range, releasing lock");
            releaseTradingPlayer();
            return;
        }
        if (this.isTrading() && this.getTradingPlayer() == tradingPlayer) {
            return;
        }
        TRNightmare.LOGGER.debug("Shopkeeper: trading player no longer in GUI, releasing lock");
        releaseTradingPlayer();
    }

    /**
     * The vanilla trading player is cleared only if one is set, and the stored id is always
     * cleared, so the lock and the trade session end together.
     */
    private void releaseTradingPlayer() {
        if (this.isTrading()) this.setTradingPlayer(null);
        this.tradingPlayerUUID = null;
    }

    /**
     * Any damage that is not the owner's hit returns false without reaching super, so no damage is
     * taken. The owner's hit discards the entity outright and confirms this in chat.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!this.level().isClientSide() && source.getEntity() instanceof Player player) {
            if (ownerUUID != null && ownerUUID.equals(player.getUUID())) {
                this.discard();
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.domicile.shopkeeper_removed")
                        .withStyle(ChatFormatting.GREEN));
                return true;
            }
        }
        return false;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (this.level().isClientSide()) return InteractionResult.sidedSuccess(true);

        // Another player's lock is honoured only if that player is in this level and really is in
        // the trade GUI with this merchant. Otherwise the stale lock is dropped so the new player
        // can trade.
        if (tradingPlayerUUID != null && !tradingPlayerUUID.equals(player.getUUID())) {
            ServerLevel serverLevel = (ServerLevel) this.level();
            Player currentTrader = serverLevel.getPlayerByUUID(tradingPlayerUUID);
            if (currentTrader != null && this.isTrading() && this.getTradingPlayer() == currentTrader) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.domicile.shopkeeper_busy")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            releaseTradingPlayer();
        }

        // The offers are rebuilt first so the screen reflects the current chests. Because an empty
        // rebuild keeps the previous offers, the "no trades" message appears only when no offer
        // has ever been built or loaded.
        refreshTradesFromChests();

        MerchantOffers offers = this.getOffers();
        if (offers == null || offers.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.domicile.shopkeeper_no_trades")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        // The lock is recorded before the screen opens, so a second player's interaction in the
        // meantime finds it held.
        tradingPlayerUUID = player.getUUID();
        this.setTradingPlayer(player);
        this.openTradingScreen(player, this.getDisplayName(), 1);
        return InteractionResult.sidedSuccess(false);
    }

    // ---- Trade list management ----

    /**
     * Extracts trades from nearby chests and caps each trade's maxUses
     * based on how much of the result item the nearby barrels hold.
     */
    private void refreshTradesFromChests() {
        // The nested loops visit (2·4+1)³ = 729 positions around the shopkeeper's block. Every
        // chest among them contributes one offer per filled result slot, in scan order.
        MerchantOffers newOffers = new MerchantOffers();
        BlockPos entityPos = this.blockPosition();

        // Pre-scan all barrels to get total available resources
        Map<ItemStack, Integer> barrelStock = scanBarrelStock();

        for (int dx = -CHEST_RADIUS; dx <= CHEST_RADIUS; dx++) {
            for (int dy = -CHEST_RADIUS; dy <= CHEST_RADIUS; dy++) {
                for (int dz = -CHEST_RADIUS; dz <= CHEST_RADIUS; dz++) {
                    BlockPos checkPos = entityPos.offset(dx, dy, dz);
                    var state = this.level().getBlockState(checkPos);
                    var be = this.level().getBlockEntity(checkPos);

                    // Each half of a double chest has its own block entity, so both halves are
                    // read as separate 27-slot chests.
                    if (be instanceof ChestBlockEntity chest) {
                        List<ItemStack[]> tradeRows = extractChestTrades(chest, state);
                        for (ItemStack[] trade : tradeRows) {
                            if (trade.length >= 3 && !trade[2].isEmpty()) {
                                ItemStack input1 = trade[0];
                                ItemStack input2 = trade[1];
                                ItemStack output = trade[2].copy();

                                // Cap maxUses based on available barrel stock of the result item
                                int maxUses = calculateMaxUses(output, barrelStock);

                                ItemCost costA;
                                // An empty first slot becomes a zero-count air cost, so a row can
                                // be paid with its second slot alone.
                                if (input1.isEmpty()) {
                                    costA = new ItemCost(Items.AIR, 0);
                                } else {
                                    // The cost matches on every data component of the template
                                    // stack, so an enchanted or renamed item in the chest demands
                                    // exactly that item as payment.
                                    ItemStack costStack = input1.copyWithCount(Math.max(1, input1.getCount()));
                                    costA = new ItemCost(
                                            costStack.getItemHolder(),
                                            costStack.getCount(),
                                            DataComponentPredicate.allOf(costStack.getComponents()),
                                            costStack
                                    );
                                }
                                Optional<ItemCost> costB;
                                if (input2.isEmpty()) {
                                    costB = Optional.empty();
                                } else {
                                    ItemStack costStackB = input2.copyWithCount(Math.max(1, input2.getCount()));
                                    costB = Optional.of(new ItemCost(
                                            costStackB.getItemHolder(),
                                            costStackB.getCount(),
                                            DataComponentPredicate.allOf(costStackB.getComponents()),
                                            costStackB
                                    ));
                                }
                                // Uses start at 0; zero xp, price multiplier and demand keep the
                                // price fixed at the chest's counts, however often the offer is
                                // traded.
                                MerchantOffer offer = new MerchantOffer(costA, costB, output, 0, maxUses, 0, 0f, 0);
                                newOffers.add(offer);
                            }
                        }
                    }
                }
            }
        }

        // If no chest offers anything, the previous offers are kept instead of being replaced with
        // an empty list.
        if (!newOffers.isEmpty()) {
            offers = newOffers;
        }
    }

    /**
     * Counts total available stock of each unique item type across nearby barrels.
     * Used to cap trade availability.
     */
    private Map<ItemStack, Integer> scanBarrelStock() {
        // ItemStack has no value-based equals or hashCode, so the map is searched linearly with
        // isSameItemSameComponents instead of by key. Example: two barrels with 40 and 30 iron
        // ingots give one entry of 70.
        Map<ItemStack, Integer> stock = new HashMap<>();
        BlockPos entityPos = this.blockPosition();

        for (int dx = -CHEST_RADIUS; dx <= CHEST_RADIUS; dx++) {
            for (int dy = -CHEST_RADIUS; dy <= CHEST_RADIUS; dy++) {
                for (int dz = -CHEST_RADIUS; dz <= CHEST_RADIUS; dz++) {
                    BlockPos checkPos = entityPos.offset(dx, dy, dz);
                    var be = this.level().getBlockEntity(checkPos);
                    if (be instanceof BarrelBlockEntity barrel) {
                        IItemHandler handler = getBarrelHandler(barrel, checkPos);
                        // A barrel that exposes no item handler is skipped and adds nothing to the
                        // stock.
                        if (handler == null) continue;
                        for (int i = 0; i < handler.getSlots(); i++) {
                            ItemStack stack = handler.getStackInSlot(i);
                            if (!stack.isEmpty()) {
                                // Merge same items into stock map
                                boolean merged = false;
                                for (Map.Entry<ItemStack, Integer> entry : stock.entrySet()) {
                                    if (ItemStack.isSameItemSameComponents(entry.getKey(), stack)) {
                                        stock.put(entry.getKey(), entry.getValue() + stack.getCount());
                                        merged = true;
                                        break;
                                    }
                                }
                                if (!merged) {
                                    // A copy is stored as the key, so later changes to the barrel
                                    // slot's stack do not alter the key used for matching.
                                    stock.put(stack.copy(), stack.getCount());
                                }
                            }
                        }
                    }
                }
            }
        }
        return stock;
    }

    /**
     * Calculates maxUses for a trade based on available barrel stock.
     * If more barrel stock → more uses; if less → fewer uses.
     */
    private int calculateMaxUses(ItemStack output, Map<ItemStack, Integer> barrelStock) {
        // Find matching item in barrel stock
        int available = 0;
        // The search is linear for the same reason as in scanBarrelStock; a result with different
        // components (for example a custom name) finds no entry and gets 0 uses.
        for (Map.Entry<ItemStack, Integer> entry : barrelStock.entrySet()) {
            if (ItemStack.isSameItemSameComponents(entry.getKey(), output)) {
                available = entry.getValue();
                break;
            }
        }
        if (available <= 0) return 0; // No stock, no uses
        // Integer division drops partial stacks: 7 items with a 3-item result give 2 uses.
        return available / Math.max(1, output.getCount());
    }

    /**
     * Extracts trade rows from a chest.
     * Every 3 slots = one trade row: slot[i*3] = item1, slot[i*3+1] = item2, slot[i*3+2] = result.
     */
    private List<ItemStack[]> extractChestTrades(ChestBlockEntity chest, BlockState state) {
        // Rows are read in groups of three slots, so a 27-slot chest yields at most 9 offers, and
        // any one or two slots left over at the end are ignored.
        List<ItemStack[]> trades = new ArrayList<>();
        SimpleContainer inventory = new SimpleContainer(chest.getContainerSize());
        for (int i = 0; i < chest.getContainerSize(); i++) {
            inventory.setItem(i, chest.getItem(i));
        }
        int slotCount = chest.getContainerSize();
        int tradeCount = slotCount / 3;
        for (int t = 0; t < tradeCount; t++) {
            int baseSlot = t * 3;
            ItemStack input1 = inventory.getItem(baseSlot);
            ItemStack input2 = inventory.getItem(baseSlot + 1);
            ItemStack output = inventory.getItem(baseSlot + 2);
            // Rows with an empty result slot are skipped, so empty chest rows do not produce blank
            // offers.
            if (!output.isEmpty()) {
                trades.add(new ItemStack[]{input1, input2, output});
            }
        }
        return trades;
    }

    /**
     * Super records the use first; the barrels are then updated and the offers rebuilt. Rebuilt
     * offers start again at zero uses, so what remains available comes only from the new barrel
     * counts.
     */
    @Override
    public void notifyTrade(MerchantOffer offer) {
        super.notifyTrade(offer);
        if (!level().isClientSide()) {
            depositInputsToBarrel(offer);
            refreshTradesFromChests();
        }
    }

    /**
     * Only the first barrel in scan order (lowest dx, then dy, then dz) is used: it receives both
     * payments and loses the result, then the method returns. If that barrel has no handler, the
     * method returns without depositing anything.
     */
    private void depositInputsToBarrel(MerchantOffer offer) {
        BlockPos entityPos = this.blockPosition();
        for (int dx = -CHEST_RADIUS; dx <= CHEST_RADIUS; dx++) {
            for (int dy = -CHEST_RADIUS; dy <= CHEST_RADIUS; dy++) {
                for (int dz = -CHEST_RADIUS; dz <= CHEST_RADIUS; dz++) {
                    BlockPos checkPos = entityPos.offset(dx, dy, dz);
                    var be = this.level().getBlockEntity(checkPos);
                    if (be instanceof BarrelBlockEntity barrel) {
                        IItemHandler handler = getBarrelHandler(barrel, checkPos);
                        if (handler == null) return;
                        ItemStack costA = offer.getCostA();
                        ItemStack costB = offer.getCostB();
                        if (!costA.isEmpty()) {
                            ItemStack remaining = ItemHandlerHelper.insertItem(handler, costA.copy(), false);
                            // Payment that does not fit in the barrel is dropped as an item at the
                            // barrel's position rather than being lost.
                            if (!remaining.isEmpty()) Block.popResource(this.level(), checkPos, remaining);
                        }
                        if (!costB.isEmpty()) {
                            ItemStack remaining = ItemHandlerHelper.insertItem(handler, costB.copy(), false);
                            if (!remaining.isEmpty()) Block.popResource(this.level(), checkPos, remaining);
                        }
                        // Deduct the result item from barrel stock since a trade occurred
                        ItemStack result = offer.getResult();
                        if (!result.isEmpty()) {
                            deductFromBarrel(handler, result);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Matching stacks are removed slot by slot until the result count is met. If the barrel holds
     * less, everything that matches is taken and the rest is not taken from anywhere else.
     */
    private void deductFromBarrel(IItemHandler handler, ItemStack toDeduct) {
        int remaining = toDeduct.getCount();
        for (int i = 0; i < handler.getSlots() && remaining > 0; i++) {
            ItemStack slotStack = handler.getStackInSlot(i);
            if (!slotStack.isEmpty() && ItemStack.isSameItemSameComponents(slotStack, toDeduct)) {
                int toRemove = Math.min(remaining, slotStack.getCount());
                handler.extractItem(i, toRemove, false);
                remaining -= toRemove;
            }
        }
    }

    /**
     * NeoForge's block item-handler capability is queried using the barrel's facing as the side;
     * the result can be null, which both callers check.
     */
    private IItemHandler getBarrelHandler(BarrelBlockEntity barrel, BlockPos pos) {
        return level().getCapability(Capabilities.ItemHandler.BLOCK, pos,
                barrel.getBlockState(), barrel, barrel.getBlockState().getValue(BarrelBlock.FACING));
    }

    /**
     * Left empty so that AbstractVillager's lazy getOffers never fills in vanilla profession
     * trades; offers come only from refreshTradesFromChests.
     */
    @Override
    protected void updateTrades() { /* trades managed from chests */ }

    @Override
    public boolean isTrading() { return super.isTrading(); }

    /**
     * No leash and no despawn at distance, matching the persistence set in the constructor, so the
     * shopkeeper stays beside its chests.
     */
    @Override
    public boolean canBeLeashed() { return false; }
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
    @Override
    protected SoundEvent getAmbientSound() { return SoundEvents.VILLAGER_AMBIENT; }
    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) { return SoundEvents.VILLAGER_HURT; }
    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.VILLAGER_DEATH; }
    /**
     * No trade xp, no offspring, no progress bar and zero xp keep the merchant at one fixed level
     * with no vanilla villager progression.
     */
    @Override
    public void rewardTradeXp(MerchantOffer offer) {}
    @Override
    public DomicileShopkeeperEntity getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }
    @Override
    public boolean showProgressBar() { return false; }
    @Override
    public int getVillagerXp() { return 0; }
}
