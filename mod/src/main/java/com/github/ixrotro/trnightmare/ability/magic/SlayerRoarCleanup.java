/*
 * When a lasting skill is removed from an entity on the server, the listener records which modes
 * of that skill the entity was holding and whether its id is an element roar or bellow. If neither
 * applies, it does nothing. Otherwise it queues a server task that calls end only if the entity
 * still exists and still lacks the skill. end clears held handles and per-mode attribute
 * modifiers, discards nearby magic circles the entity owns unless another Magic is still held, and
 * for roars calls every element's stopRoar.
 */
package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.slayer.GodSlayerArts;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SchoolSlayerArts;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerForms;
import com.github.ixrotro.trnightmare.ability.magic.water.poison.PoisonMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonMagic;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Global safety-net that undoes a slayer roar when its skill is revoked. Listens to {@link SkillEvents#REMOVE_SKILL}
 * and installs the undo one server tick after stripping, so a re-grant of the same skill within that tick is not
 * treated as a revoke.
 */
public final class SlayerRoarCleanup {

    private SlayerRoarCleanup() {
    }

    /**
     * Each call adds one more listener to REMOVE_SKILL.
     */
    public static void registerArchitecturyHooks() {
        SkillEvents.REMOVE_SKILL.register((skillInstance, living, message) -> {
            MinecraftServer server = living.level().getServer();
            // Client-side removals, or a level with no server, have nowhere to queue the task.
            if (living.level().isClientSide() || server == null) {
                return EventResult.pass();
            }
            // Temporary skills are ignored.
            if (skillInstance.isTemporarySkill()) {
                return EventResult.pass();
            }
            ManasSkill skill = skillInstance.getSkill();
            List<Integer> heldModes = new ArrayList<>();
            // One skill can be held more than once, so every matching mode is recorded. For
            // example, held in modes 1 and 2 gives [1, 2]. The list is built here, at removal
            // time, and the queued task receives it.
            for (TickingSkill held : SkillAPI.getSkillsFrom(living).getHeldSkills()) {
                if (held.getSkill() == skill) {
                    heldModes.add(held.getMode());
                }
            }
            boolean roar = isRoar(skillInstance.getSkillId());
            // A skill that was neither held nor a roar leaves nothing to undo.
            if (heldModes.isEmpty() && !roar) {
                return EventResult.pass();
            }
            // Defer one tick so a re-grant of the same skill lands before checking
            // whether it is really gone; a real revoke stays gone.
            server.tell(new TickTask(server.getTickCount(), () -> {
                // The entity may have been removed from the world before the task runs.
                if (living.isRemoved()) {
                    return;
                }
                // If the skill is present again, it was re-granted and nothing is undone.
                if (SkillAPI.getSkillsFrom(living).getSkill(skill).isEmpty()) {
                    end(skillInstance, living, heldModes, roar);
                }
            }));
            // The listener always passes, so the removal itself goes ahead.
            return EventResult.pass();
        });
    }

    /**
     * Matches the id against every DragonElement roar and every ArcaneSlayerElement bellow.
     */
    private static boolean isRoar(ResourceLocation skillId) {
        for (DragonElement element : DragonElement.values()) {
            if (element.roar().equals(skillId)) {
                return true;
            }
        }
        for (ArcaneSlayerElement element : ArcaneSlayerElement.values()) {
            if (element.bellow().equals(skillId)) {
                return true;
            }
        }
        return false;
    }

    private static void end(ManasSkillInstance skillInstance, LivingEntity living, List<Integer> heldModes, boolean roar) {
        ManasSkill skill = skillInstance.getSkill();
        Skills skills = SkillAPI.getSkillsFrom(living);
        // Drop any leftover held handle and remove each held mode's attribute modifiers.
        skills.getHeldSkills().removeIf(held -> held.getSkill() == skill);
        for (int mode : heldModes) {
            skill.removeAttributeModifiers(skillInstance, living, mode);
        }

        // This is true when some other held skill is a Magic.
        boolean chanting = false;
        for (TickingSkill held : skills.getHeldSkills()) {
            if (held.getSkill() instanceof Magic) {
                chanting = true;
                break;
            }
        }
        // Circles are cleared only when this skill was held and no other Magic is still held, so a
        // circle from another active cast survives. The search box reaches 16 blocks past the
        // entity's bounding box on each side.
        if (!heldModes.isEmpty() && !chanting) {
            for (Entity entity : living.level().getEntities(living, living.getBoundingBox().inflate(16.0),
                    e -> e instanceof MagicCircle)) {
                // Only circles whose owner is this entity are discarded.
                if (((Projectile) entity).getOwner() == living) {
                    entity.discard();
                }
            }
        }

        // Non-roar skills stop after the held-state cleanup.
        if (!roar) {
            return;
        }
        // Each of these stopRoar calls receives the removed skill, whatever its element.
        FireDragonMagic.stopRoar(living, skill);
        SkyDragonMagic.stopRoar(living, skill);
        WhiteDragonMagic.stopRoar(living, skill);
        ShadowDragonMagic.stopRoar(living, skill);
        GodSlayerArts.stopRoar(living, skill);
        SchoolSlayerArts.stopRoar(living, skill);
        SlayerForms.stopRoar(living, skill);
        ResourceLocation roarId = skillInstance.getSkillId();
        // Only the iron and poison roars also reach SteelMagic and PoisonMagic respectively.
        if (DragonElement.IRON.roar().equals(roarId)) {
            SteelMagic.stopRoar(living, skill);
        } else if (DragonElement.POISON.roar().equals(roarId)) {
            PoisonMagic.stopRoar(living, skill);
        }
    }
}
