// Stand-in for Tensura's OneForBattlewillManualTrade: sells a manual of a random battlewill art of a tier for coins.
package io.github.manasmods.tensura.entity.merchant.trade;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.item.misc.BattlewillManualItem;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import org.jetbrains.annotations.Nullable;

public class OneForBattlewillManualTrade implements VillagerTrades.ItemListing {
    private final Item coin;
    private final Pair<Integer, Integer> price;
    private final TagKey<ManasSkill> tier;
    private final int maxUses, xp;
    private final float priceMultiplier;

    public OneForBattlewillManualTrade(Item coin, Pair<Integer, Integer> price, TagKey<ManasSkill> tier, int maxUses, int xp, float priceMultiplier) {
        this.coin = coin; this.price = price; this.tier = tier; this.maxUses = maxUses; this.xp = xp; this.priceMultiplier = priceMultiplier;
    }

    @Override public @Nullable MerchantOffer getOffer(Entity trader, RandomSource random) {
        List<ManasSkill> arts = new ArrayList<>();
        for (Holder<ManasSkill> holder : SkillAPI.getRegistry().getTagOrEmpty(tier)) arts.add(holder.value());
        if (arts.isEmpty()) return null;
        int cost = price.getFirst() + random.nextInt(Math.max(1, price.getSecond() - price.getFirst() + 1));
        return new MerchantOffer(new ItemCost(coin, cost), BattlewillManualItem.createForBattlewill(arts.get(random.nextInt(arts.size()))), maxUses, xp, priceMultiplier);
    }
}
