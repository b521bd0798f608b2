package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.config.ability.skill.CurseGathererConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.template.subclass.IElementalSpirit;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side mirror of the player's Curse Gatherer sense state. The skill
 * NBT ("sense" / "heart") is read every client tick, so we can ask cheaply,
 * per entity, whether an entity is sensed: the heart always, living entities
 * within Life Sense range from sense level 2, and spirits or invisible
 * entities within Spirit Sight range from sense level 1.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class CurseGathererClient {

    private static int sense;
    private static UUID heart;

    private CurseGathererClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Reset first, so with no player or no skill the state reads as off instead of keeping
        // last tick's values.
        sense = 0;
        heart = null;
        if (mc.player == null) return;
        Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(mc.player)
                .getSkill(ExtraSkills.CURSE_GATHERER.get());
        if (skill.isEmpty()) return;

        // A missing "sense" key reads as 0, which senses nothing but the heart.
        CompoundTag tag = skill.get().getOrCreateTag();
        sense = tag.getInt("sense");
        heart = tag.hasUUID("heart") ? tag.getUUID("heart") : null;
    }

    /** Always the heart; otherwise other living entities within the configured sense ranges. */
    public static boolean senses(Entity entity) {
        // Checked before the sense level and range checks, so the heart is sensed at any distance,
        // even at sense 0.
        if (heart != null && heart.equals(entity.getUUID())) return true;

        Minecraft mc = Minecraft.getInstance();
        if (sense <= 0 || mc.player == null) return false;
        // The player and non-living entities are never sensed, unless one of them is the heart.
        if (entity == mc.player || !(entity instanceof LivingEntity)) return false;

        // Spirits (elemental spirits, invisible entities) read through the separate
        // Spirit Sight range; anything else needs level 2 Life Sense.
        CurseGathererConfig cfg = CurseGathererConfig.get();
        // Squared distance is compared with squared ranges, so no square root is needed.
        double distance = entity.distanceToSqr(mc.player);
        if (sense >= 2 && distance < cfg.lifeSenseRange * cfg.lifeSenseRange) return true;
        boolean spirit = entity instanceof IElementalSpirit || entity.isInvisible();
        return spirit && distance < cfg.spiritSightRange * cfg.spiritSightRange;
    }
}
