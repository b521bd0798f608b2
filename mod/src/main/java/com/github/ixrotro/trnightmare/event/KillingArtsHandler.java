/*
 * Runs two jobs. After each server tick, it advances every active Burning Bullet and Draconic
 * Burst through their tickAll methods. Every 40 ticks of each server player's age, it grants the
 * Killing Arts style to players who own Investigator, Faust or Nyarlathotep and do not already
 * have the style. The grant uses a default instance whose negative mastery is raised to zero, and
 * is learned through SkillHelper.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.battlewill.killingarts.BurningBulletArt;
import com.github.ixrotro.trnightmare.ability.battlewill.killingarts.DraconicBurstArt;
import com.github.ixrotro.trnightmare.registry.BattlewillArts;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drives the Burning Bullet and Draconic Burst server ticks and periodically grants the
 * Killing Arts style to players owning Investigator, Faust or Nyarlathotep.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class KillingArtsHandler {
    /**
     * At 20 ticks per second, 40 ticks means each player is checked about every two seconds.
     */
    private static final int GRANT_CHECK_TICKS = 40;

    private KillingArtsHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Both arts are ticked once per server tick, in the Post phase, with the whole server
        // passed in.
        BurningBulletArt.tickAll(event.getServer());
        DraconicBurstArt.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The check runs only when tickCount is a multiple of 40, such as 0, 40 or 80. Client-side
        // players are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % GRANT_CHECK_TICKS != 0) {
            return;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        ManasSkill style = BattlewillArts.KILLING_ARTS_STYLE.get();
        // Owning the style already stops the grant, so repeated checks never learn it twice.
        if (skills.getSkill(style).isPresent()) {
            return;
        }
        // Owning any one of the three skills is enough to qualify.
        if (skills.getSkill(UniqueSkills.INVESTIGATOR.get()).isEmpty()
                && skills.getSkill(UltimateSkills.FAUST.get()).isEmpty()
                && skills.getSkill(UltimateSkills.NYARLATHOTEP.get()).isEmpty()) {
            return;
        }
        ManasSkillInstance instance = style.createDefaultInstance();
        // A negative default mastery is raised to 0.0 before the skill is learned, and a
        // non-negative one is kept.
        if (instance.getMastery() < 0.0) {
            instance.setMastery(0.0);
        }
        SkillHelper.learnSkill(player, instance);
    }
}
