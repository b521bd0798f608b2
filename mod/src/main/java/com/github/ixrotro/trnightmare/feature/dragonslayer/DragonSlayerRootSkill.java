package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;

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
 * The "Dragon Slayer" extra-skill that roots an element's dragon-slaying line and carries that element's origin kit
 * (Roar and, where the element has one, Appetite).
 */
public class DragonSlayerRootSkill extends Skill {
    private final DragonElement element;
    public DragonSlayerRootSkill(DragonElement element) { super(SkillType.EXTRA); this.element = element; }

    /** The element this root unlocks the dragon-slaying line for. */
    public DragonElement element() { return this.element; }

    /**
     * Name, description and icon are all keyed by the element id, e.g.
     * "trnightmare.skill.<id>_dragon_slayer"; each element needs its own lang entries and texture
     * at these paths.
     */
    @Nullable @Override public MutableComponent getName() { return Component.translatable("trnightmare.skill." + this.element.id() + "_dragon_slayer"); }
    @Override public MutableComponent getSkillDescription() { return Component.translatable("trnightmare.skill." + this.element.id() + "_dragon_slayer.description"); }
    @Nullable @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/" + this.element.id() + "_dragon_slayer.png"); }

    /** On a non-temporary server-side learn, grants the element's origin kit in a deferred server task. */
    @Override
    public void onLearnSkill(ManasSkillInstance skill, LivingEntity entity) {
        super.onLearnSkill(skill, entity);
        MinecraftServer server = entity.level().getServer();
        // Client-side learns, a missing server and temporary grants never receive the kit; only a
        // lasting server-side learn does.
        if (entity.level().isClientSide() || server == null || skill.isTemporarySkill()) return;
        DragonElement element = this.element;
        // The grant is queued as a server task instead of running inside this callback, so the kit
        // is learned after the root skill's learn has returned.
        server.tell(new TickTask(server.getTickCount(), () -> {
            // Players are looked up again by UUID when the task runs, so one who left in the
            // meantime resolves to null and is skipped; other entities use the captured reference.
            LivingEntity holder = entity instanceof Player p ? server.getPlayerList().getPlayer(p.getUUID()) : entity;
            if (holder != null && !holder.isRemoved()) grantKit(holder, element);
        }));
    }

    /** Grants the element's Roar and Appetite (only if it has one) as configured, skipping what is already known. */
    public static void grantKit(LivingEntity entity, DragonElement element) {
        DragonSlayerConfig.Origin kit = DragonSlayerConfig.get().Origin;
        if (kit.grantRoar) grant(entity, element.roar());
        if (kit.grantAppetite && element.appetite() != null) grant(entity, element.appetite());
    }

    private static void grant(LivingEntity entity, ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // An id with no registered skill is skipped silently.
        if (skill == null) return;
        // Learns only what the entity lacks, so granting the kit again leaves known skills
        // untouched.
        if (SkillAPI.getSkillsFrom(entity).getSkill(skill).isEmpty()) SkillHelper.learnSkill(entity, skill);
    }

}
