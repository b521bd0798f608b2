/*
 * Drives the Endearing personality from the entity's surroundings and habits. Each tick it looks
 * for living, allied entities within 15 blocks of the bounding box. With none nearby it builds an
 * alone counter in the ego tag and satisfies Devotion once per full interval; with company it
 * resets the counter and may add animosity once per ally. Eating a sweet satisfies Sweets, and
 * sleeping gives admiration and satisfies Rest.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EndearingEgo extends Ego {
    public static final NightmarePersonalityConfig.Endearing CONFIG =
            ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Endearing;
    private static final String TAG_ALONE = "endearingAloneTicks";

    /// Duration, in ticks, the user must go without any allied entity within range before the ego
    /// gains a Devotion satisfaction (once per interval).
    private static final int DEVOTION_TICKS = 1200; // 1 minute

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Endearing;
    }

    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(egoInstance, instance, entity);
        List<LivingEntity> allies = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(15.0),
                o -> !o.is(entity) && o.isAlive() && o.isAlliedTo(entity));

        if (allies.isEmpty()) {
            // Each call adds 100 to the stored count, so with DEVOTION_TICKS at 1200 the twelfth
            // call in a row without allies reaches the limit, resets the count to 0 and satisfies
            // Devotion.
            int aloneTicks = egoInstance.getOrCreateTag().getInt(TAG_ALONE) + 100;
            // The same jealousyChance, read as a percentage, is rolled here for admiration while
            // alone and below for animosity per ally.
            if (entity.getRandom().nextFloat() <= CONFIG.jealousyChance / 100) egoInstance.gainAdmiration();
            if (aloneTicks >= DEVOTION_TICKS) {
                aloneTicks = 0;
                EgoDesires.satisfy(egoInstance, entity, EgoDesires.DEVOTION);
            }
            egoInstance.getOrCreateTag().putInt(TAG_ALONE, aloneTicks);
        } else {
            egoInstance.getOrCreateTag().putInt(TAG_ALONE, 0);
            // One roll per ally, so three allies give up to three animosity gains; each gain is
            // the ego threshold, raised to at least 1.
            for (int i = 0; i < allies.size(); i++)
                if (entity.getRandom().nextFloat() <= CONFIG.jealousyChance / 100)
                    egoInstance.gainAnimosity(Math.max(1, egoThreshold(egoInstance, entity)));
        }
        egoInstance.markDirty();
    }

    @Override
    public void onConsumeItem(ItemStack stack, EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity entity) {
        super.onConsumeItem(stack, egoInstance, instance, entity);
        if (!isSweet(stack)) return;
        EgoDesires.satisfy(egoInstance, entity, EgoDesires.SWEETS);
    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity entity) {
        egoInstance.gainAdmiration(entity);
        EgoDesires.satisfy(egoInstance, entity, EgoDesires.REST);
    }

    /**
     * Candles match by item tag; every other sweet is one fixed item.
     */
    public static boolean isSweet(ItemStack stack) {
        return stack.is(Items.CAKE) || stack.is(Items.COOKIE) || stack.is(Items.PUMPKIN_PIE)
                || stack.is(Items.HONEY_BOTTLE) || stack.is(Items.SWEET_BERRIES)
                || stack.is(Items.GLOW_BERRIES) || stack.is(Items.GOLDEN_APPLE)
                || stack.is(Items.ENCHANTED_GOLDEN_APPLE) || stack.is(Items.GOLDEN_CARROT)
                || stack.is(Items.MELON_SLICE) || stack.is(ItemTags.CANDLES);
    }
}
