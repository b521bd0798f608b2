/*
 * Gives an Ego its greedy personality, rewarding wealth, trading and taming while punishing a
 * desire that stays the same for too long. onTick calls trackWealth on every tick, and trackWealth
 * values the inventory through valueOf. It compares that value and the villager-trade statistic
 * with baselines kept in the Ego's tag. Taming grants admiration and either satisfies ACQUISITION
 * or claims permanent ownership of weak mobs. The remaining hooks only delegate to Ego.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class GreedEgo extends Ego {
    /**
     * Unique-skill settings; only playerTradeControl is read here, as the divisor that turns trade
     * counts into a desire value.
     */
    public static final UniqueSkillConfig.Greed CONFIGSKI = ConfigRegistry.getConfig(UniqueSkillConfig.class).Greed;
    public static final NightmarePersonalityConfig.Greed CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Greed;
    /** Last-seen inventory wealth value, persisted so newly-acquired wealth reads as a HOARD delta. */
    private static final String TAG_WEALTH = "greedWealth";
    /** Last-seen villager trades count, persisted so fresh deals read as a BARGAIN delta. */
    private static final String TAG_TRADES = "greedTrades";

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig(){
        // Lets shared code, and onTick's animosityGain lookup, read the Greed tuning values.
        return CONFIG;
    }
    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, LivingEntity tamed, boolean permanent){
        super.onTameEntity(egoInstance, instance, user, tamed, permanent);
        // For example, with a socialRatio of 100 a mob with 450 base EP rounds to 5, which is then
        // clamped between 1 and ACQUISITION's social value.
        if (permanent)
            // Satisfaction scales with the tamed mob's EP, capped at the desire's social value.
            EgoDesires.satisfy(egoInstance, user, EgoDesires.ACQUISITION,
                    Math.max(1, Math.min(EgoDesires.ACQUISITION.social(), (int) Math.round(EnergyHelper.getBaseMaxEP(tamed) / CONFIG.socialRatio))));
        else {
            // A temporary tame is made permanent only for non-players whose EP fits the budget:
            // with 10000 user EP and a permPercentage of 0.5, mobs up to 5000 EP qualify.
            if (!(tamed instanceof Player) && egoThreshold(egoInstance, user) >= 1 && EnergyHelper.getBaseMaxEP(tamed) <= EnergyHelper.getBaseMaxEP(user) * (double)CONFIG.permPercentage) {
                IExistence existence = TensuraStorages.getExistenceFrom(tamed);
                // Re-taming a mob the user already owns neither rewrites the owner nor grants the
                // extra admiration.
                if (!Objects.equals(existence.getPermanentOwner(), user.getUUID())) {
                    existence.setPermanentOwner(user.getUUID());
                    egoInstance.gainAdmiration(user);
                }
            }
        }
        // Every tame grants this admiration, whichever branch ran above.
        egoInstance.gainAdmiration();
    }
    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user){
        super.onTick(egoInstance, instance, user);
        // Rising wealth feeds HOARD; a fresh villager trade feeds BARGAIN.
        trackWealth(egoInstance, user);
        // Wealth tracking still runs without a skill instance, but the desire timer does not.
        if (instance != null){
            // Without a stored targetDesire, getInt yields 0.
            int desire = instance.getOrCreateTag().getInt("targetDesire");
            if (user instanceof ServerPlayer player && instance.getSkill() instanceof Skill skiru
                    && skiru.getType()== Skill.SkillType.UNIQUE) {
                // Uses integer division, so the desire moves only once per playerTradeControl
                // trades: 25 trades with a divisor of 10 gives 2.
                desire = player.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER)) / CONFIGSKI.playerTradeControl;
            }
            // Every waitTime ticks an unchanged desire breeds animosity; a changed one resets the wait.
            egoInstance.getOrCreateTag().putInt("waitTime", egoInstance.getOrCreateTag().getInt("waitTime")+1);
            // The counter is incremented first, so the check fires at waitTime, twice waitTime,
            // and so on. Animosity grows as the counter keeps climbing: with a waitTime of 100 and
            // a desireLoss of 50, the gain is doubled at 100 and quadrupled at 200.
            if (egoInstance.getOrCreateTag().getInt("waitTime") % CONFIG.waitTime == 0 && egoInstance.getOrCreateTag().getInt("waitTime") > 0){
                if (desire == egoInstance.getOrCreateTag().getInt("desire"))
                    egoInstance.gainAnimosity(egoInstance.getOrCreateTag().getInt("waitTime") / CONFIG.desireLoss * DefaultConfig().animosityGain());
                else {
                    // Storing the new desire and zeroing the counter means the next check comes a
                    // full waitTime later.
                    egoInstance.getOrCreateTag().putInt("desire", desire);
                    egoInstance.getOrCreateTag().putInt("waitTime", 0);
                }
            }
        }
    }
    /**
     * Kill, death, sleep, respawn and weather events keep the base Ego behaviour unchanged.
     */
    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user){
        return super.onKill(egoInstance, instance, source, killed, user);
    }
    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user){
        return super.onDeath(egoInstance, instance, source, user);
    }
    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity subordinate) throws IOException{
        return super.onSubordinateDeath(egoInstance, instance, source, subordinate);
    }
    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user){
        super.onSleep(egoInstance, instance, user);
    }
    @Override
    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user){
        super.onRespawn(egoInstance, instance, user);
    }
    @Override
    public void onWeatherChange(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, ServerLevel level){
        super.onWeatherChange(egoInstance, instance, user, level);
    }

    /**
     * Weighs a player's pockets, crediting rising wealth as {@link EgoDesires#HOARD} and fresh villager trades as
     * {@link EgoDesires#BARGAIN}. First sight just seeds the baselines — only money gained on the Ego's watch pays.
     */
    private static void trackWealth(EgoInstance egoInstance, LivingEntity user) {
        // Non-players are skipped entirely, so no baselines are written for them.
        if (!(user instanceof ServerPlayer player)) return;
        int wealth = 0;
        // Only the main items list is summed; armor and offhand slots are ignored.
        for (ItemStack stack : player.getInventory().items) wealth += valueOf(stack);
        CompoundTag tag = egoInstance.getOrCreateTag();
        // The first sighting only seeds the baseline. Any rise satisfies HOARD once, whatever its
        // size. A drop lowers the baseline, so wealth regained afterward counts again, as in 30 to
        // 27 and back to 30.
        if (tag.contains(TAG_WEALTH) && wealth > tag.getInt(TAG_WEALTH))
            EgoDesires.satisfy(egoInstance, user, EgoDesires.HOARD);
        tag.putInt(TAG_WEALTH, wealth);

        int trades = player.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER));
        // The satisfaction amount is the trade delta, so going from 5 trades to 7 pays 2.
        if (tag.contains(TAG_TRADES) && trades > tag.getInt(TAG_TRADES))
            EgoDesires.satisfy(egoInstance, user, EgoDesires.BARGAIN, trades - tag.getInt(TAG_TRADES));
        tag.putInt(TAG_TRADES, trades);
        // The tag is flagged dirty on every player tick, even when nothing changed.
        egoInstance.markDirty();
    }

    /** Rough worth of a stack of valuables; anything else is worth nothing. */
    private static int valueOf(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        Item item = stack.getItem();
        int each;
        // Values are in gold-ingot units, with each block worth nine of its item.
        if (item == Items.NETHERITE_INGOT)   each = 10;
        else if (item == Items.NETHERITE_BLOCK)   each = 90;
        else if (item == Items.DIAMOND || item == Items.EMERALD)   each = 3;
        else if (item == Items.DIAMOND_BLOCK || item == Items.EMERALD_BLOCK)   each = 27;
        else if (item == Items.GOLD_INGOT)   each = 1;
        else if (item == Items.GOLD_BLOCK)   each = 9;
        else   return 0;
        // For example, four diamond blocks are worth 4 × 27 = 108.
        return each * stack.getCount();
    }
}
