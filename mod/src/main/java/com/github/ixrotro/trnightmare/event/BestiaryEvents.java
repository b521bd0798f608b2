package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.mechanic.BestiaryConfig;
import com.github.ixrotro.trnightmare.feature.codex.Bestiary;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Feeds {@link Bestiary} — the bookkeeping behind the Player's Bestiary:
 * <ul>
 *   <li>{@link #onPlayerTick} — visual <b>sighting</b> (throttled) + a slow pass over the
 *       player's own learned skills.</li>
 *   <li>{@link #onDeath} — every <b>kill</b> credited to a player.</li>
 *   <li>{@link SkillEvents#ACTIVATE_SKILL} — players in sight of a non-player entity when it
 *       <b>uses a skill</b> record that skill.</li>
 * </ul>
 * {@link #onHurt} records the skill behind a Tensura damage source that hits a player. The
 * skill-activation hook is only active once {@link #hook()} has been called.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BestiaryEvents {

    /**
     * Guards against registering the listener twice. No synchronisation is used, so hook() relies
     * on being called from a single thread.
     */
    private static boolean hooked;

    private BestiaryEvents() {}

    /** Register the skill-activation hook; later calls do nothing. */
    public static void hook() {
        if (hooked) return;
        hooked = true;
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) -> {
            witness(instance.get(), owner);
            return EventResult.pass();
        });
    }

    /** Server-side: a skill was activated — every player who can see the user records it. */
    private static void witness(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level().isClientSide() || instance == null || instance.getSkillId() == null) return;
        // Players are excluded even when a foe watches them, so only non-player users are
        // recorded.
        if (owner instanceof ServerPlayer) return; // a player's own skills aren't a bestiary read on a foe
        if (!BestiaryConfig.get().enabled) return;
        double radius = BestiaryConfig.get().skillRadius;
        // inflate grows the box by radius on every side. The search is therefore a cube, and its
        // corners reach beyond radius.
        for (ServerPlayer player : owner.level().getEntitiesOfClass(ServerPlayer.class, owner.getBoundingBox().inflate(radius))) {
            if (player.hasLineOfSight(owner)) Bestiary.skill(player, instance.getSkillId());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!BestiaryConfig.get().enabled) return;

        // Sighting is a visual observation — LOS-gated so the book can't be read through walls.
        // Checked once a second, staggered by entity id.
        if (sp.tickCount % 20 == sp.getId() % 20) {
            double radius = BestiaryConfig.get().seenRadius;
            AABB box = sp.getBoundingBox().inflate(radius);
            for (LivingEntity e : sp.level().getEntitiesOfClass(LivingEntity.class, box, Bestiary::trackable)) {
                if (sp.hasLineOfSight(e)) Bestiary.meet(sp, e);
            }
        }

        // Slow pass over the player's learned (non-temporary) skills, every 200 ticks.
        if (sp.tickCount % 200 == sp.getId() % 200) {
            for (ManasSkillInstance si : SkillAPI.getSkillsFrom(sp).getLearnedSkills()) {
                // Skills with negative mastery, temporary skills and skills without an id are not
                // recorded.
                if (si.getMastery() >= 0.0 && !si.isTemporarySkill() && si.getSkillId() != null) {
                    Bestiary.skill(sp, si.getSkillId());
                }
            }
        }
    }

    /**
     * Deaths cancelled earlier, such as Asriel's restored life, never reach this listener, since
     * it does not receive cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // Credit goes to the causing entity, so a player's projectile kill counts as theirs.
        if (!(event.getSource().getEntity() instanceof ServerPlayer sp)) return;
        Bestiary.kill(sp, event.getEntity());
    }

    /** A skill undergone in combat: if the hit is a TensuraDamageSource carrying an ability
     *  instance from someone else, the player records that skill. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingIncomingDamageEvent event) {
        // LOWEST priority lets every other listener decide cancellation first. Hits on non-players
        // are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) return;
        if (!(event.getSource() instanceof TensuraDamageSource tds)) return;
        ManasSkillInstance ability = tds.tensura$getAbilityInstance();
        // A player hurt by their own skill records nothing.
        if (ability != null && ability.getSkillId() != null && event.getSource().getEntity() != player) {
            Bestiary.skill(player, ability.getSkillId());
        }
    }
}
