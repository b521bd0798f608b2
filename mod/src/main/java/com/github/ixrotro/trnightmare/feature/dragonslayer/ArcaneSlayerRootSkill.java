/*
 * An extra skill for one arcane slayer element: its name, description and icon all come from the
 * element's id, and learning it grants that element's bellow and appetite sub-skills. onLearnSkill
 * runs the base learn logic, stops on the client, without a server, or for temporary instances,
 * and otherwise queues a server task. That task calls grantKit, which checks the Origin config
 * switches and hands each enabled sub-skill to grant. grant learns a skill only when the entity
 * lacks it, so repeated calls add nothing.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.ArcaneSlayerConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The {@link Skill.SkillType#EXTRA} root skill for one arcane slayer element.
 *
 * <p>Learning it also grants the element's Bellow / Appetite sub-skills ({@link #grantKit}),
 * driven by {@link ArcaneSlayerConfig.Origin}.
 */
public class ArcaneSlayerRootSkill extends Skill {
    private final ArcaneSlayerElement element;

    public ArcaneSlayerRootSkill(ArcaneSlayerElement element) {
        super(SkillType.EXTRA);
        this.element = element;
    }

    /** The element this root belongs to. */
    public ArcaneSlayerElement element() {
        return element;
    }

    @Override
    public @Nullable MutableComponent getName() {
        // The key follows the pattern "trnightmare.skill.<id>_slayer", and the description key
        // appends ".description" to it.
        return Component.translatable("trnightmare.skill." + this.element.id() + "_slayer");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill." + this.element.id() + "_slayer.description");
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        // The icon path follows the element id the same way, under the trnightmare namespace.
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/ability/skill/extra/" + this.element.id() + "_slayer.png");
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        MinecraftServer server = entity.level().getServer();
        // super runs before this guard, so the base learn logic applies even on the client; only
        // the kit grant is server-side.
        if (entity.level().isClientSide() || server == null) return;
        // Temporary instances never receive the kit.
        if (instance.isTemporarySkill()) return;
        // Grant the kit from a scheduled server task; players are looked up again by UUID.
        final ArcaneSlayerElement element = this.element;
        // The grant is queued on the server thread rather than run inside the learn callback. A
        // player is fetched again from the player list by UUID, so the task acts on the current
        // player object, or on none if the player has left.
        server.tell(new TickTask(server.getTickCount(), () -> {
            LivingEntity target = entity instanceof Player p
                    ? server.getPlayerList().getPlayer(p.getUUID()) : entity;
            // A player who is no longer online gives null here, and a removed entity is skipped.
            if (target == null || target.isRemoved()) return;
            grantKit(target, element);
        }));
    }

    /**
     * Seeds both sub-skills for {@code element} onto {@code entity} (learn if absent).
     * Never drops a learned skill.
     */
    public static void grantKit(LivingEntity entity, ArcaneSlayerElement element) {
        // The config is read at call time, so toggle changes apply to the next grant.
        ArcaneSlayerConfig.Origin cfg = ArcaneSlayerConfig.get().Origin;
        if (cfg.grantBellow) grant(entity, element.bellow());
        if (cfg.grantAppetite) grant(entity, element.appetite());
    }

    private static void grant(LivingEntity entity, ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        // An id missing from the skill registry is skipped silently.
        if (skill == null) return;
        if (SkillAPI.getSkillsFrom(entity).getSkill(skill).isEmpty()) {
            SkillHelper.learnSkill(entity, skill);
        }
    }
}
