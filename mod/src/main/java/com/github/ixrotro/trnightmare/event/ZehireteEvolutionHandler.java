/*
 * Counts, as custom statistics, feats of players who hold the Astraea ultimate skill, and does so
 * only on the server. onLivingDeath tests each kill by such a player against EP thresholds and
 * name tests. isDragonTarget and isTrueDemonLordTarget read the victim's entity type path and, for
 * player victims, their learned skill ids. onIncomingDamage counts a lethal-sized hit from a
 * high-EP living source when the player also holds Phoenix. It stores the game tick of the last
 * count in the player's persistent data, so one tick counts only once.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareStatistics;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class ZehireteEvolutionHandler {
    /**
     * Key for the game tick of the last Phoenix count; onIncomingDamage spells out the same string
     * when it reads and writes the value.
     */
    private static final String TAG_LAST_PHOENIX_TICK = "trnightmare.last_zehirete_phoenix_task_tick";

    private ZehireteEvolutionHandler() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // The source's causing entity is used, so a kill by a player's projectile still credits
        // that player, while kills with no player cause are ignored.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) {
            return;
        }
        if (!SkillUtils.hasSkill(killer, (ManasSkill)UltimateSkills.ASTRAEA.get())) {
            return;
        }

        LivingEntity victim = event.getEntity();
        double victimEp = TensuraStorages.getExistenceFrom(victim).getEP();
        // Only the path of the registry key is kept, e.g. ender_dragon for minecraft:ender_dragon,
        // so the name tests ignore the namespace.
        String typePath = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath();

        // The two checks are independent, so one kill that passes both awards both stats; the
        // dragon rule needs 30,000,000 EP and the demon lord rule 10,000,000.
        if (victimEp >= 30_000_000.0 && isDragonTarget(victim, typePath)) {
            killer.awardStat(Stats.CUSTOM.get(NightmareStatistics.ZEHIRETE_DRAGON_SLAYS.get()), 1);
        }

        if (victimEp >= 10_000_000.0 && isTrueDemonLordTarget(victim, typePath)) {
            killer.awardStat(Stats.CUSTOM.get(NightmareStatistics.ZEHIRETE_DEMON_FELLS.get()), 1);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        } else if (!SkillUtils.hasSkill(player, (ManasSkill)UltimateSkills.ASTRAEA.get())) {
            return;
        } else if (!SkillUtils.hasSkill(player, (ManasSkill)UniqueSkills.PHOENIX.get())) {
            return;
        } else if (event.getAmount() < player.getHealth()) {
            return;
        } else if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        } else if (TensuraStorages.getExistenceFrom(attacker).getEP() < 10_000_000.0) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        long now = player.level().getGameTime();
        long last = data.getLong("trnightmare.last_zehirete_phoenix_task_tick");
        // Several damage events in the same game tick award the stat at most once.
        if (last == now) {
            return;
        }

        data.putLong("trnightmare.last_zehirete_phoenix_task_tick", now);
        player.awardStat(Stats.CUSTOM.get(NightmareStatistics.ZEHIRETE_PHOENIX_ENDURES.get()), 1);
    }

    private static boolean isDragonTarget(LivingEntity victim, String typePath) {
        if (typePath.contains("dragon")) {
            return true;
        }
        // A non-player victim whose type path lacks dragon never matches; a player matches when
        // any learned skill id path contains dragon, and null ids are skipped.
        if (!(victim instanceof Player otherPlayer)) {
            return false;
        } else {
            return SkillAPI.getSkillsFrom(otherPlayer).getLearnedSkills().stream().map((instance) -> {
                return instance.getSkillId();
            }).anyMatch((id) -> {
                return id != null && id.getPath().contains("dragon");
            });
        }
    }

    private static boolean isTrueDemonLordTarget(LivingEntity victim, String typePath) {
        // Any of the three substrings in the type path matches at once; otherwise only a player
        // with a learned skill whose id path holds demon_lord or demonlord matches.
        if (!typePath.contains("true_demon_lord") && !typePath.contains("truedemonlord") && !typePath.contains("demon_lord")) {
            if (!(victim instanceof Player otherPlayer)) {
                return false;
            } else {
                return SkillAPI.getSkillsFrom(otherPlayer).getLearnedSkills().stream().map((instance) -> {
                    return instance.getSkillId();
                }).anyMatch((id) -> {
                    return id != null && (id.getPath().contains("demon_lord") || id.getPath().contains("demonlord"));
                });
            }
        } else {
            return true;
        }
    }
}
