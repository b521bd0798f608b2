package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.mob.BossFloorConfig;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps boss entities at or above configured combat stats. On join, bosses also
 * leave Spiritual Form outside the spiritual world and get a non-zero EP pool.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BossStatFloorEvents {

    private BossStatFloorEvents() {
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Floors and stabilizing apply only on the server.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity living) {
            apply(living);
            if (living.getType().is(BossNullificationEvents.BOSSES)
                    && living.level().getServer() != null) {
                // Runs now and again from the server task queue. Each pass changes only what is
                // still out of range.
                stabilize(living);
                // Run again once the server processes its queued tasks.
                living.level().getServer().execute(() -> stabilize(living));
            }
        }
    }

    /**
     * Clears Spiritual Form outside the spiritual world and refills an empty EP
     * pool to at least 1 magicule and 1 aura.
     */
    private static void stabilize(LivingEntity living) {
        // The queued pass may run after the boss has already died.
        if (!living.isAlive()) {
            return;
        }
        IExistence e = TensuraStorages.getExistenceFrom(living);
        if (e == null) {
            return;
        }

        boolean changed = false;
        if (e.isSpiritualForm()
                && !SkillUtils.inSpiritualWorld(living.level().dimension())) {
            e.setSpiritualForm(false);
            changed = true;
        }
        // Refills to the full max, with a minimum of 1 each, so a boss whose max is 0 still gets 1
        // magicule and 1 aura.
        if (e.getEP() <= 0.0) {
            e.setMagicule(Math.max(1.0, EnergyHelper.getMaxMagicule(living)));
            e.setAura(Math.max(1.0, EnergyHelper.getMaxAura(living)));
            changed = true;
        }
        if (changed) {
            e.markDirty();
        }
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // Re-apply the floors every 40 ticks.
        if (living.tickCount % 40 == 1 && !living.level().isClientSide()) {
            apply(living);
        }
    }

    private static void apply(LivingEntity living) {
        if (!living.getType().is(BossNullificationEvents.BOSSES) || !living.isAlive()) {
            return;
        }
        BossFloorConfig cfg = BossFloorConfig.get();
        if (cfg == null || !cfg.enabled) {
            return;
        }

        float oldMax = living.getMaxHealth();
        // Uses a 0.5 tolerance, so 99.6 of 100 counts as full.
        boolean wasFull = living.getHealth() >= oldMax - 0.5f;
        boolean raisedHealth = raise(living, Attributes.MAX_HEALTH, cfg.minHealth);
        raise(living, Attributes.ATTACK_DAMAGE, cfg.minAttack);
        raise(living, Attributes.ARMOR, cfg.minArmor);
        // Keep newly-created/fully-healed bosses topped up. Do not heal merely
        // because their health attribute was raised; never revive anything.
        if (raisedHealth && wasFull) {
            living.setHealth(living.getMaxHealth());
        }
    }

    private static boolean raise(LivingEntity living, Holder<Attribute> attribute, double floor) {
        AttributeInstance i = living.getAttribute(attribute);
        if (i == null) {
            return false;
        }
        // Compares only the base value, ignoring modifiers. A base above the floor is never
        // lowered.
        if (i.getBaseValue() >= floor) {
            return false;
        }
        i.setBaseValue(floor);
        return true;
    }
}
