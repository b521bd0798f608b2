/*
 * Handles the server side of casting an Inner World dragon mode and the rep changes that follow
 * kills and trial deaths. handleDragonMode turns a radial index into a dragon through
 * InnerWorldDragonData, then possesses a sneaking player's owned body double, spawns a trial clone
 * inside the Inner World dimension, or plays a short talk elsewhere. Only the last two start the
 * mode cooldown. Rep gains go through the addRep overload that also syncs Velgaia's Anti Skill
 * mastery and refreshes toggled bonuses.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.github.ixrotro.trnightmare.registry.CommonSkills;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side Inner World dragon casting: NPC conversation outside the dimension, trial fight inside,
 * and kill-quote rep rolls from toggled Inner World. Progression storage lives in
 * {@link InnerWorldDragonData}; clone spawning in {@link DragonCloneSpawnHelper}.
 */
public final class InnerWorldDragonLogic {
    private InnerWorldDragonLogic() {
    }

    /** Casts the dragon owned at this radial mode index. */
    public static void handleDragonMode(ManasSkillInstance instance, ServerPlayer player, int uiMode) {
        // Index 0 is the base mode and yields null; index n is the n-th dragon, in DragonType
        // order, holding a mental image, so with two images only indexes 1 and 2 cast.
        DragonType type = InnerWorldDragonData.dragonAtModeIndex(instance, uiMode);
        if (type == null) {
            return;
        }
        // Runs before uiMode is used as a cooldown slot by the read and writes below.
        SkillInstanceCompat.ensureCooldownListSize(instance);

        // Shift: possess a created body double (rep ≥ 250), per dragon species.
        if (player.isShiftKeyDown()) {
            // The shift path is tried before the cooldown check and sets no cooldown, so
            // possessing works while the mode cools down; with no owned body double targeted, the
            // normal cast follows.
            LivingEntity targeted = ObjectSelectionHelper.getTargetingEntity(
                    LivingEntity.class, player, 12.0, 0.2, false);
            if (DragonCloneSpawnHelper.isOwnedBodyDouble(player, targeted)) {
                tryPossessBodyDouble(player, instance, type, (CloneEntity) targeted);
                return;
            }
        }

        // Cooldowns are per radial index, not per dragon, so a running cooldown stays with the
        // slot when a new image shifts the mapping; the warning goes to the action bar.
        if (instance.onCoolDown(uiMode)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.inner_world.dragon.mode_cooldown",
                    type.displayName()).withStyle(ChatFormatting.RED), true);
            return;
        }

        // Inside the Inner World dimension the cast is a trial fight, anywhere else a
        // conversation; both set the same 300-second cooldown only after acting.
        if (NightmareDimensions.isInnerWorld(player.level())) {
            spawnTrialFight(player, type);
            SkillInstanceCompat.setCoolDown(instance, InnerWorldDragonData.DRAGON_ACTIVE_COOLDOWN_SECONDS, uiMode);
            return;
        }

        startConversation(player, instance, type);
        SkillInstanceCompat.setCoolDown(instance, InnerWorldDragonData.DRAGON_ACTIVE_COOLDOWN_SECONDS, uiMode);
    }

    private static void tryPossessBodyDouble(ServerPlayer player, ManasSkillInstance innerWorld,
                                             DragonType type, CloneEntity bodyDouble) {
        int rep = InnerWorldDragonData.getRep(innerWorld, type);
        // Below 250 rep the dragon refuses: 249 is refused, 250 accepted.
        if (rep < InnerWorldDragonData.POSSESS_REP) {
            InnerWorldDragonDialogue.send(player, type, Component.translatable("trnightmare.inner_world.dragon.wont_fight"));
            return;
        }
        // One integrated body per player across all dragons; this check also drops a stored UUID
        // whose entity is no longer loaded or alive, freeing the slot.
        if (InnerWorldDragonData.hasLivingIntegratedDragon(player, innerWorld)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.inner_world.dragon.already_integrated").withStyle(ChatFormatting.RED), true);
            return;
        }

        Vec3 pos = bodyDouble.position();
        bodyDouble.discard();
        ServerLevel level = player.serverLevel();
        // The clone gets a tenth of the player's EP, at least 1: EP 50,000 gives 5,000, EP 5 gives
        // 1.
        double integrateEp = Math.max(1.0D, TensuraExistenceCompat.getEP(player) * 0.1D);
        AbstractTrDragonCloneEntity clone = DragonCloneSpawnHelper.spawnClone(
                level, player, type, pos, bodyDouble.getYRot(), bodyDouble.getXRot(),
                integrateEp, false, true);
        if (clone == null) {
            return;
        }
        InnerWorldDragonData.setIntegratedBody(innerWorld, clone.getUUID());
        InnerWorldDragonDialogue.send(player, type, Component.translatable("trnightmare.inner_world.dragon.show_time"));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    private static void spawnTrialFight(ServerPlayer player, DragonType type) {
        ServerLevel level = player.serverLevel();
        // The trial clone appears two blocks along +X from the player; the start line is sent only
        // when spawning succeeded.
        AbstractTrDragonCloneEntity clone = DragonCloneSpawnHelper.spawnClone(
                level, player, type, player.position().add(2.0D, 0.0D, 0.0D), 0.0D, true, false);
        if (clone != null) {
            InnerWorldDragonDialogue.send(player, type, Component.translatable(
                    "trnightmare.inner_world.dragon.trial_begin.line").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Outside Inner World: a fixed three-line conversation with a rep-tiered quote; nothing is taught
     * and rep does not change.
     */
    private static void startConversation(ServerPlayer player, ManasSkillInstance instance, DragonType type) {
        // Rep only chooses the quote tier here and is never changed; the kill-line keys are
        // reused.
        int rep = InnerWorldDragonData.getRep(instance, type);
        InnerWorldDragonDialogue.send(player, type, Component.translatable(
                "trnightmare.inner_world.dragon.listen").withStyle(ChatFormatting.GRAY));

        Component quote = InnerWorldDragonDialogue.randomKillLine(type, rep, player.getRandom());
        InnerWorldDragonDialogue.send(player, type, quote.copy().withStyle(ChatFormatting.WHITE));

        InnerWorldDragonDialogue.send(player, type, Component.translatable(
                "trnightmare.inner_world.dragon.nothing_to_teach"));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    /**
     * Random-dragon rep rolls whenever the player kills a mob while Inner World is toggled. A roll
     * (chance, then global cooldown) grants +1..+3 rep to one of the dragons the player already has a
     * mental image of (skipped until they hold at least one), followed by a kill quote.
     */
    public static void onMobKill(ServerPlayer killer) {
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(killer).getSkill(CommonSkills.INNER_WORLD.get());
        // Kill rolls need the Inner World skill both learned and toggled on.
        if (opt.isEmpty() || !opt.get().isToggled()) {
            return;
        }
        ManasSkillInstance instance = opt.get();
        List<DragonType> unlocked = unlockedDragons(instance);
        // With no mental image there is no dragon to reward, so nothing is rolled and no cooldown
        // is armed.
        if (unlocked.isEmpty()) {
            return;
        }

        RandomSource rng = killer.getRandom();
        // The 2% roll comes first, so only a kill that passes it arms the 1200-tick cooldown; a
        // passing kill during cooldown earns nothing.
        if (rng.nextDouble() >= InnerWorldDragonData.KILL_QUOTE_CHANCE) {
            return;
        }
        long now = killer.level().getGameTime();
        if (!InnerWorldDragonData.tryKillQuoteCooldown(instance, now)) {
            return;
        }

        // One held dragon is picked uniformly and gains 1 to 3 rep; the four-argument addRep also
        // syncs Velgaia mastery and refreshes bonuses.
        DragonType type = unlocked.get(rng.nextInt(unlocked.size()));
        int gain = 1 + rng.nextInt(3);
        InnerWorldDragonData.addRep(instance, type, gain, killer);
        // Rep is read after the gain, so the quote tier reflects it: 49 plus 3 becomes 52 and
        // picks a good line.
        int rep = InnerWorldDragonData.getRep(instance, type);
        InnerWorldDragonDialogue.send(killer, type, InnerWorldDragonDialogue.randomKillLine(type, rep, killer.getRandom()));
    }

    /** +10 rep for the summoner when a trial-fight clone dies inside Inner World. */
    public static void onDragonCloneDeathInInnerWorld(AbstractTrDragonCloneEntity clone) {
        if (!NightmareDimensions.isInnerWorld(clone.level())) {
            return;
        }
        UUID summonerId = clone.getSummonerId();
        if (summonerId == null) {
            return;
        }
        // getServer is null off the server side, which fails this instanceof and stops the reward.
        if (!(clone.level().getServer() instanceof MinecraftServer server)) {
            return;
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(summonerId);
        if (owner == null) {
            return;
        }
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(owner).getSkill(CommonSkills.INNER_WORLD.get());
        if (opt.isEmpty()) {
            return;
        }
        ManasSkillInstance instance = opt.get();
        DragonType type = clone.dragonType();
        // The +10 goes through setRep, so a dragon without a mental image goes from -1 to 9 and
        // gains one.
        InnerWorldDragonData.addRep(instance, type, 10, owner);
        // If this clone was the stored integrated body, its record is cleared so a new possession
        // is allowed.
        if (clone.getUUID().equals(InnerWorldDragonData.getIntegratedBodyId(instance))) {
            InnerWorldDragonData.clearIntegratedBody(instance);
        }
        owner.displayClientMessage(Component.translatable(
                "trnightmare.inner_world.dragon.trial_victory",
                type.displayName(),
                10).withStyle(ChatFormatting.GREEN), false);
    }

    private static List<DragonType> unlockedDragons(ManasSkillInstance instance) {
        List<DragonType> list = new ArrayList<>();
        for (DragonType type : DragonType.values()) {
            if (InnerWorldDragonData.hasMentalImage(instance, type)) {
                list.add(type);
            }
        }
        return list;
    }
}
