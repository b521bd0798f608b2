/*
 * A persistent, non-breeding merchant mob that sells skill manuals for silver or gold coins and is
 * animated through GeckoLib. updateTrades fills its offer list from four price tiers, taking a
 * fixed number of random listings from each. mobInteract opens that list to a player, and
 * customServerAiStep resets every offer's use count when the in-game day changes. The last restock
 * day is shared between the server tick and the save methods, with -1 meaning not yet recorded.
 * Trades give no experience and show no level progress.
 */
package com.github.ixrotro.trnightmare.entity.trader;

import com.github.ixrotro.trnightmare.registry.BattlewillArts;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.merchant.trade.OneForBattlewillManualTrade;
import io.github.manasmods.tensura.item.misc.BattlewillManualItem;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BattlewillTraderEntity extends AbstractVillager implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");

    /**
     * Listings taken per tier: with the arrays in updateTrades (5, 8, 5 and 3 listings), each fill
     * yields 3 + 2 + 2 + 1 = 8 offers.
     */
    private static final int LOW_OFFERS = 3;
    private static final int MEDIUM_OFFERS = 2;
    private static final int HIGH_OFFERS = 2;
    private static final int RARE_OFFERS = 1;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Day number (dayTime / 24000) seen at the last check; it is -1 until the first server check,
     * or after loading a save that lacks the tag.
     */
    private long restockDay = -1L;

    public BattlewillTraderEntity(EntityType<? extends BattlewillTraderEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the trader from despawning
        // by distance.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractVillager.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.45D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, so floating and the two trading goals pre-empt strolling and idle
        // looking while a player trades.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
        this.goalSelector.addGoal(1, new LookAtTradingPlayerGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.35D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /**
     * Hands the library's trade type the coin, a (min, max) price pair, a skill tag for the tier,
     * max uses, zero xp and a 0.05 price multiplier. The coin supplier is resolved when the
     * listing is built.
     */
    private static VillagerTrades.ItemListing tensura(Supplier<Item> coin, int min, int max, TagKey<ManasSkill> tier, int uses) {
        return new OneForBattlewillManualTrade(coin.get(), Pair.of(min, max), tier, uses, 0, 0.05F);
    }

    /**
     * Price is uniform in [min, max] inclusive and needs max >= min: for 6 to 10, nextInt(5)
     * yields 0 to 4, giving 6 to 10 coins. Both suppliers are resolved only when the listing is
     * turned into an offer, and each offer gives 0 xp with a 0.05 price multiplier.
     */
    private static VillagerTrades.ItemListing manual(Supplier<? extends ManasSkill> skill, Supplier<Item> coin, int min, int max, int uses) {
        return (trader, random) -> new MerchantOffer(new ItemCost(coin.get(), min + random.nextInt(max - min + 1)),
                BattlewillManualItem.createForBattlewill(skill.get()), uses, 0, 0.05F);
    }

    @Override
    protected void updateTrades() {
        Supplier<Item> silver = TensuraMaterialItems.SILVER_COIN;
        Supplier<Item> gold = TensuraMaterialItems.GOLD_COIN;

        // Each tier mixes one tag-based listing with fixed manuals. Lower tiers cost silver and
        // allow more uses per restock (3, then 2), while higher tiers cost gold and allow one use.
        VillagerTrades.ItemListing[] low = {
                tensura(silver, 6, 10, TensuraSkillTags.LOW_MANUAL_DWARF_TRADE, 3),
                manual(BattlewillArts.VORTEX_PUNCH, silver, 6, 10, 3),
                manual(BattlewillArts.BARRAGE_STRIKE, silver, 6, 10, 3),
                manual(BattlewillArts.AIR_PALM, silver, 6, 10, 3),
                manual(BattlewillArts.SKY_WALK, silver, 6, 10, 3),
        };

        VillagerTrades.ItemListing[] medium = {
                tensura(silver, 14, 22, TensuraSkillTags.MEDIUM_MANUAL_DWARF_TRADE, 2),
                manual(BattlewillArts.AURA_ARMOR, silver, 14, 22, 2),
                manual(BattlewillArts.CLEAVING_SLASH, silver, 14, 22, 2),
                manual(BattlewillArts.NIGHT_STRIKE, silver, 14, 22, 2),
                manual(BattlewillArts.SPIRAL_PENETRATOR, silver, 14, 22, 2),
                manual(BattlewillArts.SPIN, silver, 14, 22, 2),
                manual(BattlewillArts.RISING_DRAGON, silver, 14, 22, 2),
                manual(BattlewillArts.SWALLOW_RETURN, silver, 14, 22, 2),
        };

        VillagerTrades.ItemListing[] high = {
                tensura(gold, 3, 6, TensuraSkillTags.HIGH_MANUAL_DWARF_TRADE, 1),
                manual(BattlewillArts.PRESSURE_TRAINING, gold, 3, 6, 1),
                manual(BattlewillArts.GRAVITY_HAMMER, gold, 3, 6, 1),
                manual(BattlewillArts.MOONLESS_DRAW, gold, 3, 6, 1),
                manual(BattlewillArts.THOUSAND_CUTS, gold, 3, 6, 1),
        };

        VillagerTrades.ItemListing[] rare = {
                tensura(gold, 10, 16, TensuraSkillTags.RARE_MANUAL_DWARF_TRADE, 1),
                manual(BattlewillArts.BATTLE_MODE, gold, 10, 16, 1),
                manual(BattlewillArts.OVERWHELMING_PRESENCE, gold, 10, 16, 1),
        };

        // addOffersFromItemListings picks that many distinct listings at random when a tier holds
        // more, so a trader gets for example 3 of the 5 low listings. The mix therefore differs
        // between traders.
        MerchantOffers offers = this.getOffers();
        this.addOffersFromItemListings(offers, low, LOW_OFFERS);
        this.addOffersFromItemListings(offers, medium, MEDIUM_OFFERS);
        this.addOffersFromItemListings(offers, high, HIGH_OFFERS);
        this.addOffersFromItemListings(offers, rare, RARE_OFFERS);
    }

    @Override
    @NotNull
    protected InteractionResult mobInteract(@NotNull Player player, @NotNull InteractionHand hand) {
        // Dead, busy or baby traders fall back to default behaviour, so a second player can't open
        // a screen while another is trading.
        if (!this.isAlive() || this.isTrading() || this.isBaby()) {
            return super.mobInteract(player, hand);
        }
        if (!this.level().isClientSide()) {
            // With no offers the click is consumed without opening a screen.
            if (this.getOffers().isEmpty()) {
                return InteractionResult.CONSUME;
            }
            this.setTradingPlayer(player);
            // Villager level 1 is passed; since showProgressBar returns false, no level progress
            // is displayed.
            this.openTradingScreen(player, this.getDisplayName(), 1);
        }
        // Gives SUCCESS on the client, for the hand swing, and CONSUME on the server.
        return InteractionResult.sidedSuccess(this.level().isClientSide());
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Checks only every 200 ticks (ten seconds at 20 ticks per second) and only on a server
        // level.
        if (this.tickCount % 200 != 0 || !(this.level() instanceof ServerLevel level)) return;

        // Offers are refreshed once the in-game day changes, but never mid-trade
        long day = level.getDayTime() / 24000L;
        // Example: dayTime 50000 gives day 2. The first check only records the day, so a new
        // trader, or one loaded without a saved day, isn't restocked at once. Because days are
        // compared with !=, a day counter set backwards also triggers a restock.
        if (this.restockDay < 0L) {
            this.restockDay = day;
        } else if (day != this.restockDay && !this.isTrading()) {
            this.restockDay = day;
            // Only use counts are reset and the offers themselves stay, so the random selection
            // made by updateTrades doesn't change.
            this.getOffers().forEach(MerchantOffer::resetUses);
        }
    }

    /**
     * Left empty so finishing a trade gives no experience, matching the 0 xp set on every offer.
     */
    @Override
    protected void rewardTradeXp(@NotNull MerchantOffer offer) {
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    @Nullable
    public AgeableMob getBreedOffspring(@NotNull ServerLevel level, @NotNull AgeableMob other) {
        return null;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return this.isTrading() ? SoundEvents.WANDERING_TRADER_TRADE : SoundEvents.WANDERING_TRADER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.WANDERING_TRADER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WANDERING_TRADER_DEATH;
    }

    @Override
    @NotNull
    protected SoundEvent getTradeUpdatedSound(boolean accepted) {
        return accepted ? SoundEvents.WANDERING_TRADER_YES : SoundEvents.WANDERING_TRADER_NO;
    }

    @Override
    @NotNull
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.WANDERING_TRADER_YES;
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved so that a restock already done today isn't repeated after a reload.
        tag.putLong("RestockDay", this.restockDay);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag maps back to -1, so the next check records the day without restocking.
        this.restockDay = tag.contains("RestockDay") ? tag.getLong("RestockDay") : -1L;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 4-tick transition that loops the walk animation while moving and
        // the idle animation otherwise.
        controllers.add(new AnimationController<>(this, "main", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
