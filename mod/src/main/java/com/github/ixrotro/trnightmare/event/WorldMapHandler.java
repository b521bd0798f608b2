/*
 * Links WorldMapSkill to the tensura severance effect and to WorldMapService. Damage dealt in
 * WorldMapSkill modes 3 or 4 adds severance to the target, capped by the damage dealt. Each server
 * tick advances the service, and a player's logout cancels their entry in it by UUID.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.WorldMapSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.worldmap.WorldMapService;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class WorldMapHandler {

    private WorldMapHandler() {
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Skips the client side, entities with infinite materials, hits that dealt nothing, and
        // damage sources that carry no ability instance.
        if (target.level().isClientSide()
                || target.hasInfiniteMaterials()
                || event.getNewDamage() <= 0.0F
                || !(event.getSource() instanceof TensuraDamageSource source)) {
            return;
        }

        ManasSkillInstance instance = source.tensura$getAbilityInstance();
        int mode = source.tensura$getAbilityMode();
        if (instance == null || !(instance.getSkill() instanceof WorldMapSkill)
                || (mode != 3 && mode != 4)) {
            return;
        }

        // Leaves the target alone when SkillUtils says its severance should be cancelled, and also
        // when the configured remove time is 0.
        if (SkillUtils.shouldCancelSeverance(target, null)) {
            return;
        }

        int removeSeconds = ConfigRegistry.getConfig(AbilityConfig.class).Misc.severanceRemoveSec;
        if (removeSeconds == 0) {
            return;
        }

        IEffect effect = TensuraStorages.getEffectFrom(target);
        float rawDamage = event.getNewDamage();
        // Severance grows by the health missing beyond what severance already covers, floored at
        // 0.5 and capped by the damage: max health 20, health 12, severance 3 and damage 6 give
        // min(6, max(0.5, 5)) = 5.
        float increase = Math.min(rawDamage, Math.max(0.5F, target.getMaxHealth() - target.getHealth() - effect.getSeveranceAmount()));

        // Each qualifying hit resets the removal timer to the configured seconds before adding
        // severance, and markDirty flags the effect storage as changed.
        effect.setSeveranceRemoveTime(removeSeconds);
        effect.increaseSeveranceAmount(increase);
        effect.markDirty();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        WorldMapService.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        WorldMapService.cancel(event.getEntity().getUUID());
    }
}
