// Stand-in for ManasCore's own game-bus listeners: ticks skills and the race, passes damage, death and effects to skills and EntityEvents,
// fires the storage registration when the server is about to start,
// and sends a joining client its player's skills.
package io.github.manasmods.manascore;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageEvents;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ManasCoreHooks {
    private static boolean registered;

    private ManasCoreHooks() {}

    public static synchronized void init() {
        if (registered) return;
        registered = true;
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(EventPriority.HIGHEST, false, ServerAboutToStartEvent.class, e -> StorageEvents.StorageRegistry.fireEntityRegistration());
        bus.addListener(EventPriority.HIGHEST, false, ServerStartingEvent.class, e -> StorageEvents.StorageRegistry.fireEntityRegistration());
        bus.addListener(EventPriority.NORMAL, false, EntityTickEvent.Post.class, ManasCoreHooks::onTick);
        bus.addListener(EventPriority.HIGH, false, LivingIncomingDamageEvent.class, ManasCoreHooks::onIncomingDamage);
        bus.addListener(EventPriority.NORMAL, false, LivingDamageEvent.Pre.class, ManasCoreHooks::onDamage);
        bus.addListener(EventPriority.HIGH, false, LivingDeathEvent.class, ManasCoreHooks::onDeath);
        bus.addListener(EventPriority.NORMAL, false, MobEffectEvent.Applicable.class, ManasCoreHooks::onEffect);
        // A joining client is sent its player's learned skills.
        bus.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingIn.class, e -> {
            if (NetworkRegistry.serverPlayer() instanceof LivingEntity player) SkillAPI.getSkillsFrom(player).sync();
        });
    }

    private static List<ManasSkillInstance> skills(LivingEntity entity) {
        List<ManasSkillInstance> out = new ArrayList<>();
        for (ManasSkillInstance i : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) if (i.canInteractSkill(entity)) out.add(i);
        return out;
    }

    private static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
        SkillAPI.getSkillsFrom(living).tick();
        RaceAPI.getRaceFrom(living).getRace().ifPresent(race -> { if (race.getRace().canTick(race, living)) race.getRace().onTick(race, living); });
        EntityEvents.LIVING_POST_TICK.invoker().tick(living);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (EntityEvents.LIVING_PRE_DAMAGED.invoker().hurt(target, source, event.getAmount()).isFalse()) {
            event.setCanceled(true);
            return;
        }
        for (ManasSkillInstance i : skills(target)) {
            if (!i.onBeingDamaged(target, source, event.getAmount())) {
                event.setCanceled(true);
                return;
            }
        }
        if (EntityEvents.LIVING_ON_BEING_DAMAGED.invoker().hurt(target, source, event.getAmount()).isFalse()) event.setCanceled(true);
    }

    private static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        Changeable<Float> amount = Changeable.of(event.getNewDamage());
        boolean cancel = false;
        if (source.getEntity() instanceof LivingEntity attacker) {
            for (ManasSkillInstance i : skills(attacker)) {
                if (!i.onDamageEntity(attacker, target, source, amount)) cancel = true;
                if (source.getDirectEntity() == attacker && !i.onTouchEntity(attacker, target, source, amount)) cancel = true;
            }
        }
        for (ManasSkillInstance i : skills(target)) if (!i.onTakenDamage(target, source, amount)) cancel = true;
        if (EntityEvents.LIVING_HURT.invoker().hurt(target, source, amount).isFalse()) cancel = true;
        event.setNewDamage(cancel || amount.isEmpty() ? 0F : amount.get());
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource source = event.getSource();
        boolean cancel = EntityEvents.DEATH_EVENT_FIRST.invoker().die(entity, source).isFalse();
        if (!cancel) for (ManasSkillInstance i : skills(entity)) if (!i.onDeath(entity, source)) { cancel = true; break; }
        if (!cancel) cancel = EntityEvents.DEATH_EVENT_NORMAL.invoker().die(entity, source).isFalse();
        if (cancel) event.setCanceled(true);
    }

    private static void onEffect(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        Changeable<MobEffectInstance> effect = Changeable.of(event.getEffectInstance());
        boolean cancel = false;
        for (ManasSkillInstance i : skills(entity)) if (!i.onEffectAdded(entity, event.getEffectSource(), effect)) cancel = true;
        if (cancel || EntityEvents.LIVING_EFFECT_ADDED.invoker().addEffect(entity, event.getEffectSource(), effect).isFalse() || effect.isEmpty()) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }
}
