package com.github.ixrotro.trnightmare.ability.magic.truedragon.star;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragon.DragoNovaHelper;
import com.github.ixrotro.trnightmare.registry.magic.StarMagics;
import com.github.ixrotro.trnightmare.util.StardustHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Drago Buster (Star Magic). Holding the key buys a tier every
 * {@link NightmareTrueDragonMagicConfig.DragoBuster#tierIntervalTicks tierIntervalTicks}
 * ticks ({@link #tierCost}); each tier adds
 * {@link NightmareTrueDragonMagicConfig.DragoBuster#blastsPerTier blastsPerTier}
 * blasts to the firing, up to
 * {@link NightmareTrueDragonMagicConfig.DragoBuster#maxTiers maxTiers}.
 * Release fires through {@code DragoNovaHelper.fireBuster}.
 */
public class DragoBusterMagic extends StarMagic {

    /** Tiers bought so far by an entity mid-charge. */
    private static final Map<UUID, Integer> TIERS = new ConcurrentHashMap<>();

    public int getDefaultCastTime() { return 0; }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) { return 0; }

    @Override
    public int getStardustCost(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return DragoNovaHelper.busterCfg().baseTierCost;
    }

    /** Requires the Star Blessing and a mastered Drago Nova. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return super.canLearnSkill(instance, entity)
                && SkillAPI.getSkillsFrom(entity).getSkill(StarMagics.DRAGO_NOVA.get())
                .map(nova -> nova.isMastered(entity)).orElse(false);
    }

    /** Cost of buying tier {@code tier} (1-based): base doubling each tier. */
    public static int tierCost(int tier) {
        // Base cost doubles with each tier. With a base of 10, tier 1 costs 10, tier 2 costs 20
        // and tier 3 costs 40. Callers pass tiers from 1 upward.
        return DragoNovaHelper.busterCfg().baseTierCost << (tier - 1);
    }

    private static boolean buyTier(ServerLevel level, LivingEntity caster, int tier) {
        // The tier only counts when this check passes, so a caster short of stardust stays at the
        // current tier.
        if (StardustHelper.isOutOfStardust(caster, tierCost(tier))) return false;
        DragoNovaHelper.chargeChime(level, caster, 1.2f + tier * 0.2f); // each tier chimes higher
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int chargeTime, int mode) {
        // Charge state is tracked only on the server; the client side just keeps the hold alive.
        if (!(caster.level() instanceof ServerLevel level)) return true;

        Integer tiers;
        if (chargeTime == 0) {
            // Drops any leftover entry from an earlier hold so each charge starts from tier 1.
            TIERS.remove(caster.getUUID());
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return false;
            if (!buyTier(level, caster, 1)) return false; // can't afford even tier 1
            TIERS.put(caster.getUUID(), tiers = 1);
        } else {
            tiers = TIERS.get(caster.getUUID());
            if (tiers == null) return false; // no charge was started
        }

        // every tier interval spent holding buys one more tier, up to max or broke
        NightmareTrueDragonMagicConfig.DragoBuster c = DragoNovaHelper.busterCfg();
        // Tick 0 is skipped because tier 1 was already bought there. With an interval of 20, tier
        // 2 comes at tick 20 and tier 3 at tick 40.
        if (chargeTime > 0 && chargeTime % c.tierIntervalTicks == 0
                && tiers < c.maxTiers && buyTier(level, caster, tiers + 1)) {
            // The local count is updated too, so the wind-up and HUD on this same tick show the
            // new tier.
            TIERS.put(caster.getUUID(), ++tiers);
        }

        DragoNovaHelper.windUp(level, caster, chargeTime, (float) tiers / c.maxTiers,
                DragoNovaHelper.Kind.BUSTER);

        // The HUD refreshes every 4 ticks. At max tier the next-cost argument is 0.
        if (caster instanceof Player player && chargeTime % 4 == 0) {
            Component hud = Component.translatable(
                    tiers >= c.maxTiers ? "trnightmare.skill.drago_buster.hud.max"
                            : "trnightmare.skill.drago_buster.hud",
                    tiers * c.blastsPerTier,
                    tiers < c.maxTiers ? tierCost(tiers + 1) : 0).withStyle(ChatFormatting.AQUA);
            player.displayClientMessage(hud, true);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster, int heldTime, int keyNumber, int mode) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        // Removing the entry here means a later tap with no hold takes the fast-cast path below.
        Integer tiers = TIERS.remove(caster.getUUID());
        if (tiers == null) {
            // fast cast (tapped instead of held): one tier, still only if you can afford it
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return;
            if (!buyTier(level, caster, 1)) return;
            tiers = 1;
        }

        NightmareTrueDragonMagicConfig.DragoBuster c = DragoNovaHelper.busterCfg();
        DragoNovaHelper.fireBuster(level, instance, caster, mode,
                c.damagePerBlast, tiers * c.blastsPerTier, (float) tiers / c.maxTiers, c.cooldown);
    }
}
