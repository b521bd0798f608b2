/*
 * Keeps the Dragonification form in step with the player's state. Each player tick reverts a form
 * that is no longer eligible or is held by a spectator; otherwise it heals on a configured
 * interval. Death, respawn, cloning, dimension change, logout and login each revert an active
 * form. revert uses the skill's deactivate when the player holds the skill instance, and
 * DragonificationSkill.strip when not.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.DragonificationSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.form.Dragonification;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.storage.effect.EffectStorage;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class DragonificationEvents {

    private DragonificationEvents() {}

    /** Tắt dạng rồng; nếu không có instance skill thì gỡ trực tiếp. */
    public static void revert(LivingEntity entity) {
        // Only the server changes the form; client copies return here.
        if (entity.level().isClientSide()) return;

        DragonificationSkill skill = IntrinsicSkills.DRAGONIFICATION.get();
        Skills storage = SkillAPI.getSkillsFrom(entity);
        Optional<ManasSkillInstance> instance = storage.getSkill(skill);

        // With an instance, the skill deactivates it and both the instance and the storage are
        // flagged as changed. Without one, strip removes the form directly.
        if (instance.isPresent()) {
            skill.deactivate(instance.get(), entity);
            instance.get().markDirty();
            storage.markDirty();
        } else {
            DragonificationSkill.strip(entity);
        }
    }

    // =================== Tick ===================

    /**
     * Tự tắt dạng khi không còn đủ điều kiện hoặc ở chế độ khán giả; nếu không thì hồi máu theo chu kỳ,
     * mạnh hơn khi ở trong nước, mưa hoặc bong bóng.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are handled, which leaves out client copies.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!Dragonification.active(player)) return;

        if (!Dragonification.eligible(player) || player.isSpectator()) {
            revert(player);
            return;
        }

        NightmareIntrinsicSkillConfig.Dragonification cfg = DragonificationSkill.cfg();
        if (!cfg.regeneration || !player.isAlive()) return;
        // The interval is clamped to at least 1, so a config of 0 cannot cause a modulo by zero.
        // With 20, healing runs on every 20th tick.
        if (player.tickCount % Math.max(1, cfg.regenerationInterval) != 0) return;

        float max = EffectStorage.getSeveranceMaxHealth(player);
        // The cap is EffectStorage.getSeveranceMaxHealth, not the vanilla maximum health.
        if (player.getHealth() >= max) return;

        // For example, max 40, percent 0.05 and flat 1 heal 3. In rain with a water multiplier of
        // 2 that becomes 6, and the result is clamped to max.
        double heal = max * cfg.regenerationPercent + cfg.regenerationFlat;
        if (player.isInWaterRainOrBubble()) heal *= cfg.waterRegenerationMultiplier;

        player.setHealth((float) Math.min(max, player.getHealth() + heal));
    }

    // =================== Tắt dạng ===================

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Reverting at death ends the form before respawn or clone handling runs.
        if (Dragonification.active(event.getEntity())) revert(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        revertIfActive(event.getEntity());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        revertIfActive(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        revertIfActive(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        revertIfActive(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        revertIfActive(event.getEntity());
    }

    private static void revertIfActive(Player player) {
        if (Dragonification.active(player)) revert(player);
    }
}
