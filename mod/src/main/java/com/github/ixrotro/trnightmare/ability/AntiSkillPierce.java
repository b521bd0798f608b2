package com.github.ixrotro.trnightmare.ability;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MaatSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PeliosSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChromasSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The 4 skills — Karma, Maat, Chromas, and Pelios — pierce anti-skill.
 */
@EventBusSubscriber(modid = TRNightmare.MODID)
public final class AntiSkillPierce {
    /** anti-skill's arrest threshold is (bypassLevel < 3f); 3f pierces it. */
    public static final float BARRIER_PIERCE = 3f;

    private AntiSkillPierce() {
    }

    /** The four skills that pierce anti-skill. */
    public static boolean pierces(ManasSkill skill) {
        // The check is instanceof, so subclasses of these four skills pierce as well.
        return skill instanceof KarmaSkill || skill instanceof MaatSkill
                || skill instanceof ChromasSkill || skill instanceof PeliosSkill;
    }

    /**
     * Runs {@code check} with the entity's anti-skill effect temporarily removed,
     * restoring it afterwards.
     */
    public static boolean ignoringAntiSkill(LivingEntity entity, BooleanSupplier check) {
        // This works on the raw effect map, so no effect-removed handling runs, and the same
        // instance, with its remaining duration, is put back.
        Holder<MobEffect> anti = TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL);
        MobEffectInstance held = entity.getActiveEffectsMap().remove(anti);
        try {
            return check.getAsBoolean();
        } finally {
            // held is null when the entity had no anti-skill, so nothing is restored. The finally
            // block restores the effect even if the check throws.
            if (held != null) {
                entity.getActiveEffectsMap().put(anti, held);
            }
        }
    }

    /** Stamp piercing on a Tensura-typed source owned by a piercing skill,
     *  so anti-skill's barrier-bypass check lets the damage through. */
    public static void stamp(DamageSource source) {
        if (source instanceof TensuraDamageSource tds) {
            ManasSkillInstance inst = tds.tensura$getAbilityInstance();
            // This only raises the bypass level and never lowers one already at or above 3.
            if (inst != null && pierces(inst.getSkill())
                    && tds.tensura$getBarrierBypassLevel() < BARRIER_PIERCE) {
                tds.tensura$setBarrierBypassLevel(BARRIER_PIERCE);
            }
        }
    }

    /** Registers a pre-damage hook that stamps every incoming source. */
    @EventBusSubscriber(modid = TRNightmare.MODID, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main thread after parallel setup, so the hook
        // is registered once.
        event.enqueueWork(() -> EntityEvents.LIVING_PRE_DAMAGED.register((EntityEvent.LivingHurt) (target, source, amount) -> {
            stamp(source);
            // pass() leaves the damage unchanged and lets other listeners run.
            return EventResult.pass();
        }));
    }
    }

    // Stamps at the incoming-damage stage as well, ahead of other handlers.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Stamping again at this stage is harmless, because stamp only acts when the level is
        // below 3.
        stamp(event.getSource());
    }
}
