/*
 * Decides on the server, at the highest event priority, whether an incoming hit is cancelled. It
 * first rules out hits that can never be dodged, then requires the skill instance to be learned
 * and slotted. A stored readiness flag is consumed for a guaranteed cancel plus dash; without the
 * flag a random roll decides. This handler only reads and clears that flag and never sets it.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.extra.FutureAttackPredictionSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RazielHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.fortuna.FortunaCore;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

// While Future Attack Prediction is in its slot, incoming hits are dodged by chance.
// A readied precognitive dodge cancels the hit outright and dashes the holder away
// from the attacker.
@EventBusSubscriber(modid = "trnightmare")
public final class FutureAttackPredictionHandler {

    private FutureAttackPredictionHandler() {}

    /**
     * Chance of cancelling a hit when no precognitive dodge is ready; nextFloat is uniform in
     * [0,1), so rolls below 0.75 cancel about three hits in four.
     */
    private static final float PASSIVE_DODGE_CHANCE = 0.75f;
    /**
     * Horizontal dash speed, because the flattened away vector is normalized and then scaled to
     * this length; for example, away (3,0,4) becomes (0.75,0,1.0).
     */
    private static final double PRECOG_DASH_STRENGTH = 1.25;
    /**
     * Fixed upward velocity applied during the dash, replacing whatever vertical motion the target
     * had.
     */
    private static final double PRECOG_DASH_Y = 0.42;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }
        // Hits from attackers with Secretive Intentions or Fortuna's world active can't
        // be dodged, and neither can anything while the target's Fortuna domain is active.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && (RazielHelper.isSecretiveIntentionsActive(attacker) || FortunaCore.worldActive(attacker))) {
            return;
        }
        if (FortunaCore.domainActive(target)) {
            return;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(target)
                .getSkill(ExtraSkills.FUTURE_ATTACK_PREDICTION.get())
                .orElse(null);
        if (instance == null || !(instance.getSkill() instanceof FutureAttackPredictionSkill skill)
                || !skill.isInSlot(target, instance)) {
            return;
        }
        // The flag is cleared and the instance marked dirty before cancelling, so one ready dodge
        // is spent on exactly one hit; a second hit in the same tick falls through to the random
        // roll.
        if (instance.getOrCreateTag().getBoolean("precognitive_ready")) {
            instance.getOrCreateTag().putBoolean("precognitive_ready", false);
            instance.markDirty();
            event.setCanceled(true);
            dashOutOfAttack(target, event.getSource().getEntity());
            if (target instanceof ServerPlayer player) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.future_attack_prediction.precognitive_used")
                                .withStyle(ChatFormatting.GREEN),
                        true);
            }
            return;
        }
        if (target.getRandom().nextFloat() < PASSIVE_DODGE_CHANCE) {
            event.setCanceled(true);
        }
    }

    /**
     * Pushes the target away from the attacker, falling back to the reverse look direction when
     * there is no attacker or both stand at the same spot. Because the vertical part is then
     * dropped, looking straight up or down leaves no direction, and the method returns without
     * motion or sound.
     */
    private static void dashOutOfAttack(LivingEntity target, Entity attacker) {
        Vec3 away;
        if (attacker != null) {
            away = target.position().subtract(attacker.position());
            if (away.lengthSqr() <= 1.0e-6) {
                away = target.getLookAngle().scale(-1.0);
            }
        } else {
            away = target.getLookAngle().scale(-1.0);
        }
        away = new Vec3(away.x, 0, away.z);
        if (away.lengthSqr() <= 1.0e-6) {
            return;
        }
        Vec3 dir = away.normalize().scale(PRECOG_DASH_STRENGTH);
        target.setDeltaMovement(dir.x, PRECOG_DASH_Y, dir.z);
        // Flags the entity so the new velocity is sent to clients; without it a player would not
        // see the dash.
        target.hurtMarked = true;
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0f, 1.2f);
    }
}
