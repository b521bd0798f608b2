/*
 * Connects the Acnologia ultimate skill to game events. Two listeners registered in the static
 * initializer veto naming and magic skill release. The annotated handlers block mind and fear
 * effects, pass kill energy to the Grimoires, tick stars on each server tick and add grimoire
 * pools to chosen loot tables. The effect and naming checks share the supremacy and fearless
 * lookups, which read the entity's Acnologia skill instance and give false when the entity does
 * not have it. Loot chances are read from the skill's config at the moment each table loads.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcnologiaGrimoires;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcnologiaSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Global Acnologia hooks: effect immunity, Unnameable, spell-ban, Grimoire feeding, star ticking and loot injection. */
@EventBusSubscriber(modid = "trnightmare")
public final class AcnologiaEvents {
    private AcnologiaEvents() {}

    /**
     * Chest loot table ids from both the tensura and trnightmare namespaces; each of these 14
     * tables gets an Ancient Grimoire pool using the tower chance.
     */
    private static final Set<ResourceLocation> WIZARD_TOWERS = Set.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "chests/buried_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("tensura", "chests/burnt_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("tensura", "chests/frozen_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("tensura", "chests/rotted_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("tensura", "chests/ruined_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/deep_dark_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/nether_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/ocean_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/end_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/jungle_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/cherry_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/mushroom_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/savanna_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chests/mountain_wizard_tower"));
    /**
     * Vanilla ancient city chests and warden drops both get a Between Time Grimoire pool, but each
     * uses its own config chance.
     */
    private static final ResourceLocation ANCIENT_CITY =
            ResourceLocation.withDefaultNamespace("chests/ancient_city");
    private static final ResourceLocation WARDEN =
            ResourceLocation.withDefaultNamespace("entities/warden");

    static {
        // Naming is refused for any living entity whose Acnologia supremacy check passes, whoever
        // the namer is; interruptFalse stops the naming before any cost applies.
        TensuraEntityEvents.NAMING_EVENT.register((entity, namer, originalCost, actualCost, namingType, name) -> {
            if (entity instanceof LivingEntity living && supremacy(living)) {
                // Only player namers get feedback; the true flag shows the red message on the
                // action bar instead of in chat.
                if (namer instanceof Player player) {
                    player.displayClientMessage(Component
                            .translatable("trnightmare.skill.acnologia.unnameable")
                            .withStyle(ChatFormatting.RED), true);
                }
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        SkillEvents.RELEASE_SKILL.register((instance, owner, keyNumber, mode, heldTicks) -> {
            // Passes on the client, for a missing owner and for an instance with no skill, so the
            // spell-ban check runs server-side only.
            if (owner == null || owner.level().isClientSide() || instance.get() == null) {
                return EventResult.pass();
            }
            // A release is blocked only when both conditions hold: the owner is spell-broken and
            // the released skill carries the MAGIC tag. Any non-magic skill still goes through.
            return AcnologiaSkill.spellBroken(owner)
                    && instance.get().is(TensuraSkillTags.MAGIC)
                    ? EventResult.interruptFalse()
                    : EventResult.pass();
        });
    }

    /**
     * True only if the entity has the Acnologia skill and the skill's own supremacy test passes
     * for that instance; an absent skill gives false.
     */
    private static boolean supremacy(LivingEntity entity) {
        AcnologiaSkill skill = UltimateSkills.ACNOLOGIA_LORD_OF_ANCIENT_TIMES.get();
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(instance -> skill.supremacy(entity, instance))
                .orElse(false);
    }

    /**
     * Stricter than supremacy: the Acnologia instance must also be mastered, so an unmastered
     * holder still gets Fear.
     */
    private static boolean fearless(LivingEntity entity) {
        AcnologiaSkill skill = UltimateSkills.ACNOLOGIA_LORD_OF_ANCIENT_TIMES.get();
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(instance -> skill.supremacy(entity, instance) && instance.isMastered(entity))
                .orElse(false);
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance effectInstance = event.getEffectInstance();
        LivingEntity entity = event.getEntity();
        // A null effect instance or a client-side entity leaves the result untouched.
        if (effectInstance == null || entity.level().isClientSide()) {
            return;
        }
        List<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> mind = List.of(
                TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN),
                TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT),
                NightmareMobEffects.ASMODEUS,
                NightmareMobEffects.ASMODEUSD);
        for (Holder<MobEffect> effect : mind) {
            // The effect match is checked first, so the skill lookup only runs for one of the five
            // mind effects.
            if (effectInstance.is(effect) && supremacy(entity)) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
                return;
            }
        }
        // Fear is handled apart from the mind list because it needs mastery on top of supremacy.
        if (effectInstance.is(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))
                && fearless(entity)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) {
            return;
        }
        // Only kills credited to a server player count, and a player who kills themself does not
        // feed their own Grimoires.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || player == dead) {
            return;
        }
        double ep = EnergyHelper.getEPGain(dead, player);
        // Grimoires are fed only when the EP gain for this kill is positive; zero or negative
        // gains are dropped.
        if (ep > 0) {
            AcnologiaGrimoires.feed(player, ep);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick after the tick's work, so star timing follows server ticks
        // rather than any entity's ticks.
        AcnologiaSkill.tickStars(event.getServer());
    }

    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        // The config is read on every table load, so changed chances take effect the next time
        // loot tables are loaded.
        NightmareUltSkillConfig.Acnologia cfg = AcnologiaSkill.cfg();
        ResourceLocation id = event.getName();
        if (WIZARD_TOWERS.contains(id)) {
            event.getTable().addPool(pool(
                    "trnightmare_ancient_grimoire",
                    TRNightmareItems.ANCIENT_GRIMOIRE.get(),
                    cfg.ancientGrimoireTowerChance));
        } else if (ANCIENT_CITY.equals(id)) {
            event.getTable().addPool(pool(
                    "trnightmare_between_time_grimoire",
                    TRNightmareItems.BETWEEN_TIME_GRIMOIRE.get(),
                    cfg.betweenTimeAncientCityChance));
        } else if (WARDEN.equals(id)) {
            event.getTable().addPool(pool(
                    "trnightmare_between_time_grimoire",
                    TRNightmareItems.BETWEEN_TIME_GRIMOIRE.get(),
                    cfg.betweenTimeWardenChance));
        }
    }

    /**
     * Builds one pool with a single roll gated by a random-chance condition. For example, a chance
     * of 0.05 gives about a 5% chance that each generated chest or drop gets one copy of the item.
     * The double is narrowed to float for the condition.
     */
    private static LootPool pool(String name, net.minecraft.world.item.Item item, double chance) {
        return LootPool.lootPool()
                .name(name)
                .setRolls(ConstantValue.exactly(1.0f))
                .when(LootItemRandomChanceCondition.randomChance((float) chance))
                .add(LootItem.lootTableItem(item))
                .build();
    }
}
