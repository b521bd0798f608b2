/*
 * Routes game events into the mod's skill, ego, deal and evolution systems. busInit attaches
 * Architectury and ManasCore listeners that change skill learning cost and mastery gains, let ego
 * personalities veto or react to deaths, damage, effects, plunder and skill activations, and grant
 * omen effects on certain kills. The @SubscribeEvent methods handle NeoForge events such as EP
 * changes, eating, waking, respawn, login, chat, block breaking, critical hits and owner changes.
 * Most handlers share a few paths: looping over every ego of an entity through EgoAPI, resyncing
 * Deal Maker attributes through DealManager and DealMakerElement, and re-evaluating evolution
 * readiness in refreshEvolutionChecklist, which keeps one boolean per target skill in the player's
 * persistent data. The nested mod-bus classes register ego registries and angel spawn rules, and
 * gatherData adds the data providers.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyMagic;
import com.github.ixrotro.trnightmare.ability.skill.arroganz.ArroganzHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.AxoHakiSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GabrielSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GrimoireSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LeviathanSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LilithSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NecronomiconSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PrideManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SecretiveManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityHelper;
import com.github.ixrotro.trnightmare.command.SkillEvolutionCommands;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.config.mechanic.ego.GeneralEgoConfig;
import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.data.NightmareDataProvider;
import com.github.ixrotro.trnightmare.effect.GloriousRegenEffect;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.feature.deal.DealMakerElement;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoRegistry;
import com.github.ixrotro.trnightmare.feature.ego.helper.CollectionUtils;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakenSessionHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDirectiveHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoStageRewards;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.EnvyEgo;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.PrideEgo;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorSnapshotHelper;
import com.github.ixrotro.trnightmare.feature.nation.NationAcademy;
import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroHandler;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;
import com.github.ixrotro.trnightmare.menu.UltimateEvolutionMenuHelper;
import com.github.ixrotro.trnightmare.race.dragonrace.DragonRaceBase;
import com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni.ElementalSoulGuard;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.github.ixrotro.trnightmare.util.BonusSkillGrantRules;
import com.github.ixrotro.trnightmare.util.GodAwakeningHelper;
import com.github.ixrotro.trnightmare.util.LawControl;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthModifiers;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthProtection;
import com.mojang.datafixers.util.Pair;

import dev.architectury.event.EventResult;

import io.github.ixrotro.legacytensura.event.UpdateEPEvent;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.item.consumable.SimpleFoodItem;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.data.DatapackBuiltinEntriesProvider;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.NewRegistryEvent;

@EventBusSubscriber(modid = "trnightmare")
public class EventBusHandler {
    /**
     * Length of the chat-command cooldown shared by Great Sage and Gluttony egos: 1200 ticks is 60
     * seconds at the normal 20 ticks per second.
     */
    private static final long EGO_COMMAND_COOLDOWN_TICKS = 1200L;

    /**
     * Key in the ego instance's own tag; it holds an absolute game time, not a remaining count, so
     * the cooldown keeps running while the player is offline.
     */
    private static final String EGO_COMMAND_COOLDOWN_TAG = "egoCommandCooldownUntil";

    /**
     * All custom omen effects last 12,000 ticks, which is 10 minutes at 20 ticks per second.
     */
    private static final int CUSTOM_OMEN_DURATION_TICKS = 12_000;

    /**
     * Entity type ids whose deaths can give the Falmuth omen at the higher source chance;
     * FALMUTH_KNIGHT is handled separately with its own lower chance.
     */
    private static final Set<ResourceLocation> FALMUTH_OMEN_SOURCES = Set.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "folgen"),
            ResourceLocation.fromNamespaceAndPath("tensura", "kirara_mizutani"),
            ResourceLocation.fromNamespaceAndPath("tensura", "kyoya_tachibana"),
            ResourceLocation.fromNamespaceAndPath("tensura", "shogo_taguchi")
    );

    /**
     * Compared with nextFloat() using "<", so 0.80 gives an 80% chance per qualifying kill.
     */
    private static final float FALMUTH_OMEN_SOURCE_CHANCE = 0.80F;

    /**
     * Chance used for plain Falmuth knights, 5% per kill, again with a strict "<" comparison.
     */
    private static final float FALMUTH_SOLDIER_OMEN_CHANCE = 0.05F;

    /**
     * The four config sections below are read once on first use and then kept, so later reads
     * return the same section reference.
     */
    private static NightmareUniqueSkillConfig.Investigator investigatorCfg;

    private static NightmareUltSkillConfig.Faust faustCfg;

    private static NightmareUltSkillConfig.Nyarlathotep nyaCfg;

    private static NightmareUniqueSkillConfig.Lemegeton cfg;

    /**
     * Lazy getter for the Investigator section; learning and mastery hooks call it on every event,
     * and the null check keeps it to a single registry lookup.
     */
    private static NightmareUniqueSkillConfig.Investigator investigatorConfig() {
        if (investigatorCfg == null) {
            investigatorCfg =
                    ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Investigator;
        }
        return investigatorCfg;
    }

    /**
     * Unlike the cached getters, this reads the ego config section from the registry on every
     * call; it supplies masteryPercentage for the ego acquisition threshold.
     */
    private static GeneralEgoConfig.General egoCfg() {
        return ConfigRegistry.getConfig(GeneralEgoConfig.class).General;
    }


    private static NightmareUltSkillConfig.Faust faustConfig() {
        if (faustCfg == null) faustCfg =
                ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Faust;
        return faustCfg;
    }

    private static NightmareUltSkillConfig.Nyarlathotep nyarlaConfig() {
        if (nyaCfg == null) nyaCfg = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Nyarlathotep;
        return nyaCfg;
    }

    private static NightmareUniqueSkillConfig.Lemegeton getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.Lemegeton;
        }
        return cfg;
    }

    /**
     * Also looked up on every call; the Uriel bonus caps use believerMaxBonus from this section.
     */
    private static NightmareUltSkillConfig.UrielVow uCfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).UrielVow;
    }

    /**
     * Looks the entity type up in the built-in registry and tests membership in
     * FALMUTH_OMEN_SOURCES; the null guard covers a type with no registered key.
     */
    private static boolean isFalmuthOmenSource(Entity entity) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return entityId != null && FALMUTH_OMEN_SOURCES.contains(entityId);
    }

    /**
     * The knight check comes first, so a knight rolls only at 5% and never at the 80% source
     * chance; entities matching neither rule return false without consuming a random value.
     */
    private static boolean mayGrantFalmuthOmen(Entity entity, LivingEntity killer) {
        if (entity.getType() == HumanEntityTypes.FALMUTH_KNIGHT.get())
            return killer.getRandom().nextFloat() < FALMUTH_SOLDIER_OMEN_CHANCE;
        if (isFalmuthOmenSource(entity))
            return killer.getRandom().nextFloat() < FALMUTH_OMEN_SOURCE_CHANCE;
        return false;
    }

    /**
     * Registers every Architectury and ManasCore listener of this class plus the helper hooks;
     * none of the lambdas below are active until this method runs.
     */
    public static void busInit() {
        PrideEgoActivationHandler.register();
        WiseEgoSkillActivator.register();
        RazielHandler.register();
        SolomonEvents.register();
        TrulyGodClassOwnershipHooks.register();
        RacialUniqueClaims.register();
        // Skill and race hooks that register their own listeners.
        com.github.ixrotro.trnightmare.compat.vampirism.VampirismTensuraRaceSync.bootstrap();
        com.github.ixrotro.trnightmare.compat.vampirism.VampirismTensuraRaceSync.registerSkillPointBonus();
        com.github.ixrotro.trnightmare.ability.magic.shadow.ShadowMagic.hook();
        com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman.HachimanEvents.hook();
        com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus.OrpheusEvents.hook();
        com.github.ixrotro.trnightmare.ability.skill.ultimate.saturn.SaturnEvents.hook();
        com.github.ixrotro.trnightmare.ability.skill.unique.commandment.ReposeDomain.register();
        com.github.ixrotro.trnightmare.ability.skill.unique.commandment.ReticenceDomain.register();
        com.github.ixrotro.trnightmare.ability.skill.unique.concerto.ConcertoSongs.register();
        com.github.ixrotro.trnightmare.ability.skill.unique.host.HostEvents.hook();
        com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityLuzbel.register();
        com.github.ixrotro.trnightmare.event.BestiaryEvents.hook();
        com.github.ixrotro.trnightmare.util.WikiWorkGateHelper.registerUnlockHook();

        // Adds flat bonuses onto the learning points of each learning step; they stack, so a
        // holder of Faust and Grimoire in slots gets both learningPoint values added.
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, skillMode, originalCost, finalCost) -> {
            // Lemegeton only boosts MAGIC-tagged skills and is tested with hasSkill, while the
            // other bonuses below need the skill in a slot and apply to every skill.
            if (instance.is(TensuraSkillTags.MAGIC) && SkillUtils.hasSkill(entity, UniqueSkills.LEMEGETON.get())) {
                finalCost.set(finalCost.get() + getCfg().learningPoint);
            }
            if (UniqueSkills.INVESTIGATOR.get().isInSlot(entity)) {
                finalCost.set(finalCost.get() + investigatorConfig().learningPoint);
            }
            if (UltimateSkills.FAUST.get().isInSlot(entity)) {
                finalCost.set(finalCost.get() + faustConfig().learningPoint);
            }
            if (UltimateSkills.NYARLATHOTEP.get().isInSlot(entity)) {
                finalCost.set(finalCost.get() + nyarlaConfig().learningPoint);
            }
            if (UltimateSkills.GRIMOIRE.get().isInSlot(entity)) {
                finalCost.set(finalCost.get() + GrimoireSkill.CONFIG.learningPoint);
            }
            if (UltimateSkills.NECRONOMICON.get().isInSlot(entity)) {
                finalCost.set(finalCost.get() + NecronomiconSkill.CONFIG.learningPoint);
            }
            // Vanity and Secretive bonuses are added only when positive, so a zero or negative
            // return leaves the cost unchanged.
            double vanityLearner = VanityHelper.learnerBonus(entity);
            if (vanityLearner > 0) finalCost.set(finalCost.get() + vanityLearner);

            int secretiveBonus = SecretiveManasSkill.getImprovedLearningBonus(entity);
            if (secretiveBonus > 0) finalCost.set(finalCost.get() + secretiveBonus);

            if (SkillUtils.hasSkill(entity, UltimateSkills.URIEL_LORD_OF_VOW.get())) {

                // The Uriel bonus is the count of named subordinates, capped by config: with 12
                // named subordinates and believerMaxBonus 10, the cost grows by 10.
                int pointGain = EvolutionCondition.getNamedSubordinateCount(entity);
                finalCost.set(finalCost.get() + Math.min(pointGain, uCfig().believerMaxBonus));
            }
            // Deal Maker: refresh attribute when learning deal_maker or pazuzu
            if (entity instanceof ServerPlayer player) {
                // Only ids in the trnightmare namespace with path deal_maker or pazuzu trigger the
                // resync; the three calls refresh the deal-count modifier, then element
                // attributes, then borrowed attributes.
                ResourceLocation skillId = instance.getSkillId();
                if (skillId != null && skillId.getNamespace().equals("trnightmare")) {
                    if (skillId.getPath().equals("deal_maker") || skillId.getPath().equals("pazuzu")) {
                        DealManager.applyDealCountAttributeModifier(player);
                        DealMakerElement.syncElementAttributes(player);
                        DealMakerElement.syncBorrowedAttributes(player);
                    }
                }
            }
            return EventResult.pass();
        });


        // On every unlocked skill the bonus-grant rules run first, then each ego of the entity is
        // told about the new skill.
        SkillEvents.UNLOCK_SKILL.register((minstance, entity, skillMode) -> {
            // Runs for all entities, egos or not, before the ego loop.
            BonusSkillGrantRules.onSkillUnlocked(minstance, entity);
            if (CollectionUtils.hasEgo(entity)) {
                for (EgoInstance instance : EgoAPI.getFrom(entity).getEgos())
                    instance.onLearnSkill(entity, minstance);
            }
            return EventResult.pass();
        });

        // LawControl records the removed instance before the egos are notified of the loss.
        SkillEvents.REMOVE_SKILL.register((instance, entity, skillMode) -> {
            LawControl.remember(entity, instance);
            if (CollectionUtils.hasEgo(entity)) {
                for (EgoInstance minstance : EgoAPI.getFrom(entity).getEgos())
                    minstance.onLoseSkill(entity, instance);
            }
            return EventResult.pass();
        });

        // The same Deal Maker resync as in SKILL_LEARNING, but it runs on every pre-tick of a
        // deal_maker or pazuzu instance, so the attributes follow deal changes without a relog.
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) -> {
            // Deal Maker: refresh attribute modifiers each tick while deal_maker or pazuzu ticks
            if (entity instanceof ServerPlayer player) {
                ResourceLocation skillId = instance.getSkillId();
                if (skillId != null && skillId.getNamespace().equals("trnightmare")) {
                    if (skillId.getPath().equals("deal_maker") || skillId.getPath().equals("pazuzu")) {
                        DealManager.applyDealCountAttributeModifier(player);
                        DealMakerElement.syncElementAttributes(player);
                        DealMakerElement.syncBorrowedAttributes(player);
                    }
                }
            }
            return EventResult.pass();
        });


        // Server-side per-entity tick work; per-tick player checks run every tick, while checklist
        // and ego directive work runs every 20 server ticks and ego ticking every 100.
        EntityEvents.LIVING_POST_TICK.register((entity) -> {
            // Stays true only if every ego reports a weather change; one false result skips the
            // onWeatherChange pass for all egos.
            boolean check = true;
            if (entity.level() instanceof ServerLevel level) {
                if (entity instanceof ServerPlayer player) {
                    DesignerHelper.tickBedStillProgress(player);
                    DesignerHelper.tryGrantDesignerFromSloth(player);
                    // Re-checked each tick until the persistent flag is set; once the requirements
                    // are met the player is forced to god status and the become-god hook runs.
                    if (!player.getPersistentData().getBoolean("trnightmareFaithGod")
                            && FaithHelper.hasGodRequirements(player)) {
                        FaithHelper.forceGod(player);
                        FaithHelper.onBecameGod(player, "");
                    }
                    // The server tick counter is used rather than the entity's own, so all players
                    // refresh their evolution checklist on the same ticks, once per second.
                    if (level.getServer().getTickCount() % 20 == 0) {
                        refreshEvolutionChecklist(player);
                    }
                }
                // Assigned ego tasks advance once per second for any living entity with egos,
                // players or not.
                if (level.getServer().getTickCount() % 20 == 0 && CollectionUtils.hasEgo(entity)) {
                    for (EgoInstance einstance : EgoAPI.getFrom(entity).getEgos())
                        EgoDirectiveHelper.tickAssignedTask(einstance, entity);
                }
                // The 100-tick branch handles stage rewards for players and the per-ego tick, and
                // the pass over egos also decides whether the weather callback fires.
                if (level.getServer().getTickCount() % 100 == 0) {
                    if (entity instanceof Player) {

                        EgoStageRewards.tick(entity);
                    }
                    if (CollectionUtils.hasEgo(entity)) {
                        for (EgoInstance einstance : EgoAPI.getFrom(entity).getEgos()) {
                            einstance.onTick(entity);
                            // The loop runs every 100 ticks, so the gain cooldowns fall by 100.
                            einstance.tickPointGainCooldown(100);
                            // isWeatherChanged is asked per ego, so every ego must agree before
                            // the second loop sends onWeatherChange to all of them.
                            if (!Ego.isWeatherChanged(einstance, level))
                                check = false;
                        }
                        if (check) for (EgoInstance einstance : EgoAPI.getFrom(entity).getEgos()) {
                            einstance.onWeatherChange(entity, level);
                        }
                    }
                }
            }
        });

        // Mirrors the learning-cost hook for mastery: the same flat bonuses are added, then an ego
        // multiplier, then the Uriel bonus.
        SkillEvents.SKILL_MASTERY.register((instance, entity, inputMastery) -> {
            if (instance.is(TensuraSkillTags.MAGIC) && SkillUtils.hasSkill(entity, UniqueSkills.LEMEGETON.get())) {
                inputMastery.set(inputMastery.get() + getCfg().masteryPoint);
            }
            if (UniqueSkills.INVESTIGATOR.get().isInSlot(entity)) {
                inputMastery.set(inputMastery.get() + investigatorConfig().masteryPoint);
            }
            if (UltimateSkills.FAUST.get().isInSlot(entity)) {
                inputMastery.set(inputMastery.get() + faustConfig().masteryPoint);
            }
            if (UltimateSkills.NYARLATHOTEP.get().isInSlot(entity)) {
                inputMastery.set(inputMastery.get() + nyarlaConfig().masteryPoint);
            }
            if (UltimateSkills.GRIMOIRE.get().isInSlot(entity)) {
                inputMastery.set(inputMastery.get() + GrimoireSkill.CONFIG.masteryPoint);
            }
            if (UltimateSkills.NECRONOMICON.get().isInSlot(entity)) {
                inputMastery.set(inputMastery.get() + NecronomiconSkill.CONFIG.masteryPoint);
            }
            double vanityLearner = VanityHelper.learnerBonus(entity);
            if (vanityLearner > 0) inputMastery.set(inputMastery.get() + vanityLearner);

            int secretiveBonus = SecretiveManasSkill.getImprovedLearningBonus(entity);
            if (secretiveBonus > 0) inputMastery.set(inputMastery.get() + secretiveBonus);

            // Ego effects are applied after the flat bonuses, so the multiplier scales them too: a
            // gain raised to 5 by bonuses and a multiplier of 1.5 gives 7.5, before Uriel's bonus
            // is added on top.
            if (CollectionUtils.hasEgo(entity)) {
                // The multiplier is skipped when it is exactly 1.0 or when the gain is not
                // positive, so a zero or negative mastery change is never scaled.
                double insight = EgoStageRewards.masteryMultiplier(entity, instance);
                if (insight != 1.0 && inputMastery.get() > 0) {
                    inputMastery.set(inputMastery.get() * insight);
                }
                for (EgoInstance bonded : EgoAPI.getFrom(entity).getEgos())
                    if (bonded.getSkill() == instance.getSkill())
                        EgoDesires.satisfy(bonded, entity, EgoDesires.BOND);
            }
            // A capable skill may spawn an ego once its mastery reaches round(maxMastery ×
            // masteryPercentage): with max 1000 and 0.5, mastery 500 qualifies.
            if (CollectionUtils.capable(instance) && instance.getMastery() >= Math.round(instance.getMaxMastery() * egoCfg().masteryPercentage)) {
                if (EgoAPI.getFrom(entity).getEgos().stream().filter(existingInstance -> existingInstance.getSkill() == instance.getSkill()).toList().isEmpty() && entity.getRandom().nextFloat() <= CollectionUtils.getAssigned(instance).DefaultConfig().egoChance()) {
                    EgoAPI.getFrom(entity).acquireEgo(CollectionUtils.getAssigned(instance).createInstance(instance, entity));
                }
            }
            // Added after the ego multiplier, so this capped subordinate bonus is never scaled.
            if (SkillUtils.hasSkill(entity, UltimateSkills.URIEL_LORD_OF_VOW.get())) {
                int pointGain = EvolutionCondition.getNamedSubordinateCount(entity);
                inputMastery.set(inputMastery.get() + Math.min(pointGain, uCfig().believerMaxBonus));
            }
            return EventResult.pass();
        });

        // Handles skill activation in four passes: the awakened-session block, nearby Pride egos
        // learning sub-modes, ego acquisition for the user, and Arroganz and Pride observation by
        // nearby holders.
        SkillEvents.ACTIVATE_SKILL.register((minstance, entity, keyNumber, skillMode) -> {
            // While a player's ego awakening session is active, every skill except Ego Management
            // and Auto Battle Mode is refused.
            if (entity instanceof ServerPlayer player && (EgoAwakenSessionHelper.isAwakened(player) && minstance.isPresent() && minstance.get().getSkill() != ExtraSkills.EGO_MANAGEMENT.get() && minstance.get().getSkill() != ExtraSkills.AUTO_BATTLE_MODE.get())) {
                return EventResult.interruptFalse();
            }
            //If there are egos with the pride, who also full egoThreshold, acquire all sub modes of an activated skill
            if (minstance.isPresent()) {

                // Finds living entities within 15 blocks, other than the user, that have at least
                // one Pride ego with egoThreshold of 4 or more.
                List<LivingEntity> list = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(15.0), nearbyTarget -> !nearbyTarget.is(entity) && nearbyTarget.isAlive()).stream().filter(CollectionUtils::hasEgo).filter(nearbyTarget -> EgoAPI.getFrom(nearbyTarget).getEgos().stream().filter(instance -> instance.getEgo() == PersonalityRegistry.PRIDE.get()).anyMatch(instance -> instance.getEgo().egoThreshold(instance, nearbyTarget) >= 4)).toList();
                if (!list.isEmpty()) {
                    ManasSkill activatedSkill = minstance.get().getSkill();
                    for (LivingEntity target : list) {
                        // Inside a qualifying target, any Pride ego at threshold 3 or more may
                        // copy, as long as admiration exceeds animosity and its skill can hold
                        // sub-abilities.
                        List<EgoInstance> prideInstances = EgoAPI.getFrom(target).getEgos().stream().filter((instance) -> instance.getEgo() == PersonalityRegistry.PRIDE.get()).filter((instance) -> instance.getEgo().egoThreshold(instance, target) >= 3).filter((instance) -> instance.getAdmiration() > instance.getAnimosity()).filter((instance) -> instance.getSkill() instanceof ISubAbilityModeHolder).toList();

                        for (EgoInstance pride : prideInstances) {
                            ManasSkill prideSkill = pride.getSkill();
                            if (prideSkill instanceof ISubAbilityModeHolder holder) {
                                ManasSkillInstance prideSkillInstance = pride.getSkillInstance(target);
                                // The onCopySkillNearby reaction only follows a successful
                                // learnSubSkill, so failed copies give no Pride feedback.
                                if (prideSkillInstance != null && holder.learnSubSkill(prideSkillInstance, target, activatedSkill, skillMode, 30.0)) {
                                    Ego prideEgoType = pride.getEgo();
                                    if (prideEgoType instanceof PrideEgo prideEgo) {
                                        prideEgo.onCopySkillNearby(pride, prideSkillInstance, target, activatedSkill);
                                    }
                                }
                            }
                        }
                    }
                }

                // Same acquisition rule as in SKILL_MASTERY, applied at activation so a skill
                // already past the threshold can still roll for an ego; the user must not already
                // have an ego bound to that skill.
                if (CollectionUtils.capable(minstance.get()) && minstance.get().getMastery() >= Math.round(minstance.get().getMaxMastery() * egoCfg().masteryPercentage)) {
                    if (EgoAPI.getFrom(entity).getEgos().stream().filter(instance -> instance.getSkill() == minstance.get().getSkill()).toList().isEmpty() && entity.getRandom().nextFloat() <= CollectionUtils.getAssigned(minstance.get()).DefaultConfig().egoChance()) {
                        EgoAPI.getFrom(entity).acquireEgo(CollectionUtils.getAssigned(minstance.get()).createInstance(minstance.get(), entity));
                    }
                }

                // Arroganz: record every skill activation for nearby Nodens holders.
                ResourceLocation activatedId = minstance.get().getSkillId();
                // Any living, non-user entity within 15 blocks holding Nodens records the
                // activated skill id and mode.
                if (activatedId != null) {
                    List<LivingEntity> arroganzObservers = entity.level()
                            .getEntitiesOfClass(LivingEntity.class,
                                    entity.getBoundingBox().inflate(15.0),
                                    e -> e.isAlive()
                                            && !e.is(entity)
                                            && SkillUtils.hasSkill(e, (ManasSkill) UltimateSkills.NODENS.get()))
                            .stream().toList();
                    for (LivingEntity obs : arroganzObservers) {
                        ArroganzHelper.recordObservedSkill2(obs, activatedId, skillMode);
                    }
                }

                // Pride: copy missing modes of the activated skill into nearby observers' copy holders.
                if (PrideManasSkill.shouldObserveSkill(activatedId, minstance.get().getSkill())) {
                    // Observers are living entities within 15 blocks of the user, other than the
                    // user, that currently hold a Pride observation instance.
                    List<LivingEntity> prideObservers = entity.level()
                            .getEntitiesOfClass(LivingEntity.class,
                                    entity.getBoundingBox().inflate(15.0),
                                    observer -> observer.isAlive() && !observer.is(entity))
                            .stream()
                            .filter(observer -> PrideManasSkill.getHeldObservationInstance(observer) != null)
                            .toList();
                    for (LivingEntity observer : prideObservers) {
                        // Each observer needs a canonical copy holder; without one a player
                        // observer sees a red action-bar message and that observer is skipped.
                        ManasSkillInstance copyHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(observer)
                                .orElse(null);
                        if (copyHolder == null) {
                            if (observer instanceof Player observerPlayer) {
                                observerPlayer.displayClientMessage(Component.translatable(
                                        "trnightmare.skill.pride.observation.copy.no_holder",
                                        observationSkillName(minstance.get())).withStyle(ChatFormatting.RED), true);
                            }
                            continue;
                        }

                        // Only modes the holder still lacks are gathered; an empty list means
                        // nothing to copy and yields the dark red no_modes message.
                        List<Integer> missingModes = LuciferNodensCopyHelper.collectMissingCopyModes(
                                copyHolder, entity, minstance.get());
                        if (missingModes.isEmpty()) {
                            if (observer instanceof Player observerPlayer) {
                                observerPlayer.displayClientMessage(Component.translatable(
                                        "trnightmare.skill.pride.observation.copy.no_modes",
                                        observationSkillName(minstance.get())).withStyle(ChatFormatting.DARK_RED), true);
                            }
                            continue;
                        }

                        // Returns how many modes were actually copied; 0 leads to the failed
                        // message, any positive count to the success message naming skill, count
                        // and holder.
                        int copied = LuciferNodensCopyHelper.applyMissingCopyModes(
                                observer,
                                copyHolder,
                                minstance.get().getSkill(),
                                missingModes,
                                100.0);
                        // Messages go to the action bar (overlay flag true) and only to player
                        // observers; non-player observers copy silently.
                        if (observer instanceof Player observerPlayer) {
                            if (copied > 0) {
                                observerPlayer.displayClientMessage(Component.translatable(
                                                "trnightmare.skill.pride.observation.copy.success",
                                                observationSkillName(minstance.get()),
                                                copied,
                                                observationHolderName(copyHolder))
                                        .withStyle(ChatFormatting.RED), true);
                            } else {
                                observerPlayer.displayClientMessage(Component.translatable(
                                                "trnightmare.skill.pride.observation.copy.failed",
                                                observationSkillName(minstance.get()),
                                                observationHolderName(copyHolder))
                                        .withStyle(ChatFormatting.DARK_RED), true);
                            }
                        }
                    }
                }
            }


            return EventResult.pass();
        });
        // Two separate awakening listeners hand out the Leviathan and Gabriel rewards; the same
        // pair also runs from ensureAwakeningPassiveRewards on ticks, respawn, login and EP
        // changes.
        TensuraEntityEvents.AWAKENING_EVENT.register((entity, hero) -> {
            LeviathanSkill.ensureEnviousHeroReward(entity);
            return EventResult.pass();
        });
        TensuraEntityEvents.AWAKENING_EVENT.register((entity, hero) -> {
            GabrielSkill.ensurePatientDemonReward(entity);
            return EventResult.pass();
        });

        // Cancels death in a fixed order: Glorious Regen, the dying entity's own egos, its owner's
        // egos, then the killer's egos; the first veto sets health to 0.01 and returns
        // interruptFalse, so later checks and kill rewards do not run.
        EntityEvents.DEATH_EVENT_FIRST.register((entity, source) -> {
            // Health is set to 0.01 rather than left at zero so the entity survives with a sliver
            // of health once the death is interrupted.
            if (GloriousRegenEffect.canStopDeath(source, entity)) {
                entity.setHealth(0.01F);
                return EventResult.interruptFalse();
            }
            // Any single ego returning false from onDeath is enough to keep the entity alive.
            if (CollectionUtils.hasEgo(entity)) {
                for (EgoInstance instance : EgoAPI.getFrom(entity).getEgos()) {
                    if (!instance.onDeath(entity, source)) {
                        entity.setHealth(0.01F);
                        return EventResult.interruptFalse();
                    }
                }
            }
            // The owner's egos are asked about the subordinate's death; an IOException from the
            // hook is rethrown unchecked and does not cancel the death.
            if (SubordinateHelper.getSubordinateOwner(entity) != null && CollectionUtils.hasEgo(SubordinateHelper.getSubordinateOwner(entity))) {
                for (EgoInstance instance : EgoAPI.getFrom(SubordinateHelper.getSubordinateOwner(entity)).getEgos())
                    try {
                        if (!instance.onSubordinateDeath(SubordinateHelper.getSubordinateOwner(entity), source, entity)) {
                            entity.setHealth(0.01F);
                            return EventResult.interruptFalse();
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
            }
            // Kill effects below run only when the damage source entity is living; environmental
            // deaths skip all of them.
            if (source.getEntity() instanceof LivingEntity killer) {
                if (CollectionUtils.hasEgo(killer)) {
                    for (EgoInstance instance : EgoAPI.getFrom(killer).getEgos()) {
                        if (!instance.onKill(killer, entity, source)) {
                            entity.setHealth(0.01F);
                            return EventResult.interruptFalse();
                        }
                    }
                }
                // Player killers feed god awakening progress and title kill counts.
                if (killer instanceof ServerPlayer player) {
                    GodAwakeningHelper.onKill(player, entity);
                    TitleAPI.recordKill(player, entity);
                }
                // The killer's Elyon and Fallen One take their share of a slain subordinate or victim.
                LivingDeathEvent death = new LivingDeathEvent(entity, source);
                SkillAPI.getSkillsFrom(killer).getSkill(UltimateSkills.ELYON.get()).ifPresent(i -> UltimateSkills.ELYON.get().onSubordinateDeath(i, killer, death));
                SkillAPI.getSkillsFrom(killer).getSkill(UniqueSkills.FALLEN_ONE.get()).ifPresent(i -> UniqueSkills.FALLEN_ONE.get().onSubordinateDeath(i, killer, death));
                // nextFloat() >= 0.7 passes 30% of the time, so an Arch Daemon kill gives Daemon
                // Omen level II (amplifier 1) with a 30% chance.
                if (entity.getType() == MonsterEntityTypes.ARCH_DAEMON.get() && killer.getRandom().nextFloat() >= 0.7) {
                    killer.addEffect(new MobEffectInstance(NightmareMobEffects.DAEMON_OMEN, CUSTOM_OMEN_DURATION_TICKS, 1));
                }
                // The >= 0.98 test passes 2% of the time for Greater Daemons.
                if (entity.getType() == MonsterEntityTypes.GREATER_DAEMON.get() && killer.getRandom().nextFloat() >= 0.98) {
                    killer.addEffect(new MobEffectInstance(NightmareMobEffects.DAEMON_OMEN, CUSTOM_OMEN_DURATION_TICKS, 1));
                }
                // Only alpha direwolves count, with a 5% chance for Dire Omen.
                if (entity instanceof DirewolfEntity alfa && alfa.isAlpha() && killer.getRandom().nextFloat() >= 0.95) {
                    killer.addEffect(new MobEffectInstance(NightmareMobEffects.DIRE_OMEN, CUSTOM_OMEN_DURATION_TICKS, 1));
                }
                // Falmuth knights give the omen at 5% and listed Falmuth sources at 80%, as
                // decided in mayGrantFalmuthOmen.
                if (mayGrantFalmuthOmen(entity, killer)) {
                    killer.addEffect(new MobEffectInstance(NightmareMobEffects.FALMUTH_OMEN, CUSTOM_OMEN_DURATION_TICKS, 1));
                }
                // Monster Omen chances rise with orc rank: 2% for an orc, 52% for an orc lord (>=
                // 0.48), and every orc disaster kill.
                if (entity.getType() == MonsterEntityTypes.ORC.get() && killer.getRandom().nextFloat() >= 0.98) {
                    killer.addEffect(new MobEffectInstance(NightmareMobEffects.MONSTER_OMEN, CUSTOM_OMEN_DURATION_TICKS, 1));
                }
                if (entity.getType() == MonsterEntityTypes.ORC_LORD.get() && killer.getRandom().nextFloat() >= 0.48) {
                    killer.addEffect(new MobEffectInstance(NightmareMobEffects.MONSTER_OMEN, CUSTOM_OMEN_DURATION_TICKS, 1));
                }
                if (entity.getType() == MonsterEntityTypes.ORC_DISASTER.get()) {
                    killer.addEffect(new MobEffectInstance(NightmareMobEffects.MONSTER_OMEN, CUSTOM_OMEN_DURATION_TICKS, 1));
                }


                // Entities tagged with owner and label stand for a player's ego; killed by anyone
                // but their owner, or flagged innerEgo, the owner loses the ego with that label.
                if (entity.getPersistentData().contains("owner") && entity.getPersistentData().contains("label")) {
                    if (killer.level() instanceof ServerLevel level) {
                        Entity ownerEntity = level.getEntity(entity.getPersistentData().getUUID("owner"));
                        if (ownerEntity instanceof Player player) {
                            // An owner killing their own non-inner ego entity keeps the ego.
                            if (killer != player || entity.getPersistentData().contains("innerEgo")) {
                                if (EgoAPI.getFrom(player).getEgo(entity.getPersistentData().getString("label")).isPresent() && EgoAPI.getFrom(player).removeEgo(EgoAPI.getFrom(player).getEgo(entity.getPersistentData().getString("label")).get())) {
                                    player.displayClientMessage(Component.translatable("trnightmare.ego.die", entity.getPersistentData().getString("label")), false);
                                }
                            }
                        }
                    }
                }
                // When the victim was marked with a targetPlayer and that player is the killer,
                // the killer takes every skill the victim had learned.
                if (entity.getPersistentData().contains("targetPlayer") && killer.getUUID().equals(entity.getPersistentData().getUUID("targetPlayer"))) {
                    // Skills the killer already has only get Michaeled cleared; missing ones are
                    // learned from the victim's own instance after it is tagged NoMagiculeCost.
                    for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                        if (SkillAPI.getSkillsFrom(killer).getSkill(instance.getSkill()).isPresent()) {
                            SkillAPI.getSkillsFrom(killer).getSkill(instance.getSkill()).get().getOrCreateTag().putBoolean("Michaeled", false);
                        } else {
                            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                            SkillHelper.learnSkill(killer, instance);
                        }
                    }
                }
            }
            return EventResult.pass();

        });

        // Any returned interruptFalse blocks the plunder; the protection checks run before the
        // analyst and Pride side effects, so a blocked plunder triggers neither.
        TensuraSkillEvents.SKILL_PLUNDER.register((target, owner, canceled, skill) -> {
            // Astral skill holders, Akashic deep-storage holders, no-plunder dragon clones and
            // imitator clone targets are all immune.
            if (target instanceof LivingEntity living && AstralLightHelper.hasAstralSkill(living)) {
                return EventResult.interruptFalse();
            }
            if (target instanceof LivingEntity akashicTarget && AkashicRecordsHelper.hasDeepStoragePassive(akashicTarget)) {
                return EventResult.interruptFalse();
            }
            if (target instanceof LivingEntity dragonCloneTarget && AbstractTrDragonCloneEntity.isNoPlunder(dragonCloneTarget)) {
                return EventResult.interruptFalse();
            }
            if (target instanceof LivingEntity cloneTarget && ImitatorSnapshotHelper.isCloneLearningTarget(cloneTarget)) {
                return EventResult.interruptFalse();
            }

            // Per-instance protection: a target's instance tagged no_skill_plunder or
            // no_plundering cannot be taken.
            if (target instanceof LivingEntity plunderTarget && skill.isPresent()) {
                ManasSkill targetSkill = skill.get();
                Optional<ManasSkillInstance> learned = SkillAPI.getSkillsFrom(plunderTarget).getSkill(targetSkill);
                if (learned.isPresent()) {
                    ManasSkillInstance targetInstance = learned.get();
                    if (targetInstance.getOrCreateTag().getBoolean("no_skill_plunder")
                            || targetInstance.getOrCreateTag().getBoolean("no_plundering")) {
                        return EventResult.interruptFalse();
                    }
                }
            }

            // A plundered Holy Magic also teaches a fresh, magicule-free instance to an owner who
            // permanently holds Analyst.
            if (skill.isPresent() && skill.get() instanceof HolyMagic && owner instanceof LivingEntity analystOwner && SkillUtils.hasSkillPermanently(analystOwner, io.github.manasmods.tensura.registry.skill.UniqueSkills.ANALYST.get())) {
                TensuraSkillInstance learningInstance = new TensuraSkillInstance(skill.get());
                learningInstance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                learningInstance.markDirty();
                SkillHelper.learnSkill(analystOwner, learningInstance);
            }
            // Pride egos react only when the plundering owner does not yet have the skill.
            if (skill.isPresent() && owner instanceof LivingEntity user && (SkillAPI.getSkillsFrom(user).getSkill(skill.get()).isEmpty() && CollectionUtils.hasEgo(user))) {
                for (EgoInstance instance : EgoAPI.getFrom(user).getEgos().stream().filter((testEgo) -> testEgo.getEgo() instanceof PrideEgo).toList()) {
                    ((PrideEgo) instance.getEgo()).onCopySkill(instance, instance.getSkillInstance(user), target, user, canceled, skill.get());
                }
            }
            return EventResult.pass();
        });
        // Ego hooks can cancel damage before any stats are recorded: first the victim's egos, then
        // the attacker's.
        EntityEvents.LIVING_HURT.register((entity, source, amount) -> {
            // The victim's egos see the hit first, so a veto there stops the attacker's egos from
            // being asked.
            if (CollectionUtils.hasEgo(entity)) {
                for (EgoInstance instance : EgoAPI.getFrom(entity).getEgos()) {
                    if (!instance.onDamageTaken(entity, source, amount)) return EventResult.interruptFalse();
                }
            }
            if (source.getEntity() instanceof LivingEntity attacker && CollectionUtils.hasEgo(attacker)) {
                for (EgoInstance instance : EgoAPI.getFrom(attacker).getEgos()) {
                    if (!instance.onDamageEntity(attacker, entity, source, amount))
                        return EventResult.interruptFalse();
                }
            }
            // Recorded for players only and only for positive amounts, see addPersistentStat; the
            // value is taken before the sentient-boss cap below, so it is the uncapped amount.
            addPersistentStat(entity, "totalDamageTaken", amount.get());
            if (source.getEntity() instanceof LivingEntity sourceAttacker) {
                addPersistentStat(sourceAttacker, "totalDamageDealt", amount.get());
                if (sourceAttacker instanceof ServerPlayer player) {
                    refreshEvolutionChecklist(player);
                }
            }
            if (entity instanceof ServerPlayer player) {
                refreshEvolutionChecklist(player);
            }
            // Damage from a sentient boss is capped at current health plus the larger of 20 or a
            // quarter of max health: at 10/40 health the cap is 30, at 50/200 it is 100.
            if (entity instanceof ServerPlayer hurtPlayer
                    && source.getEntity() instanceof AbstractTrNightmareSentientBossEntity) {
                float lethalCap = hurtPlayer.getHealth()
                        + Math.max(20.0F, hurtPlayer.getMaxHealth() * 0.25F);
                if (amount.get() > lethalCap) {
                    amount.set(lethalCap);
                }
            }
            return EventResult.pass();
        });
        // Rejects the effect before any checklist or ego work when the entity holds Hamiel or
        // Amaterasu and the effect is Infinite Imprisonment.
        EntityEvents.LIVING_EFFECT_ADDED.register((entity, dEntity, changeable) -> {
            if ((SkillUtils.hasSkill(entity, UltimateSkills.HAMIEL.get()) || SkillUtils.hasSkill(entity, UltimateSkills.AMATERASU.get())) && changeable.isPresent() && changeable.get().getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT)))
                return EventResult.interruptFalse();
            // The checklist is refreshed before ego vetoes, so it runs even when an ego then
            // rejects the effect.
            if (entity instanceof ServerPlayer player) {
                refreshEvolutionChecklist(player);
            }
            // An ego refusing the effect speaks (with the arguments true and 8) and blocks the
            // effect; later egos are not asked.
            if (CollectionUtils.hasEgo(entity)) {
                for (EgoInstance instance : EgoAPI.getFrom(entity).getEgos()) {
                    if (!instance.onEffectAdded(entity, changeable)) {
                        instance.getEgo().speak(true, instance, entity, 8);
                        return EventResult.interruptFalse();
                    }
                }
            }
            return EventResult.pass();
        });
        // Each Envy ego of the draining owner is passed the drained amount and percentage; the
        // drain itself is never blocked here.
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((target, owner, drainType, gainType, amount, percentage) -> {
            if (owner instanceof LivingEntity user && CollectionUtils.hasEgo(user))
                for (EgoInstance instance : EgoAPI.getFrom(user).getEgos().stream().filter((testEgo) -> testEgo.getEgo() instanceof EnvyEgo).toList())
                    ((EnvyEgo) instance.getEgo()).onDrain(instance, instance.getSkillInstance(user), user, target, amount, percentage);
            return EventResult.pass();
        });

        // Helper registrations at the end of busInit; they attach their own listeners.
        NightmareSkillAcquirementHook.registerAttributeEvent();
        AzathothScrollHook.register();
        SoulTraitHandler.registerArchitecturyHooks();
        DealManager.registerDealMakerGameruleHooks();
        LabyrinthProtection.registerArchitecturyHooks();
        LabyrinthModifiers.registerArchitecturyHooks();
        DragonBossCoreEpHandler.register();
        InnerWorldDragonHandler.registerArchitecturyHooks();
        NationAcademy.registerArchitecturyHooks();
        ShubSkillMemoryHandler.register();
    }


    /**
     * Runs on EP changes of server players only; client-side players and non-players return at
     * once.
     */
    @SubscribeEvent
    public static void onEPUpdate(UpdateEPEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        ElementalSoulGuard.maybeUnlockSoulIdentity(serverPlayer);

        // 200,000 EP unlocks Friendship; a permanent holder is skipped so it is not learned twice,
        // and a message announces the unlock.
        if (event.getNewEP() >= 200000.0 && !SkillUtils.hasSkillPermanently(serverPlayer, ExtraSkills.FRIENDSHIP.get())) {
            SkillHelper.learnSkill(serverPlayer, new TensuraSkillInstance(ExtraSkills.FRIENDSHIP.get()));
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.friendship.unlocked"), false);
        }
        // EP affects evolution conditions, so readiness is rechecked right after the change.
        refreshEvolutionChecklist(serverPlayer);
        ensureAwakeningPassiveRewards(serverPlayer);
    }

    /**
     * GodAwakeningHelper ticks every server tick, while the awakening reward check runs every 20
     * player ticks.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        GodAwakeningHelper.tick(player);
        // tickCount is the player's own counter, so the once-per-second check is not aligned
        // across players.
        if (player.tickCount % 20 != 0) {
            return;
        }
        ensureAwakeningPassiveRewards(player);
    }

    /**
     * Announces each ultimate evolution target that has just become ready; the flag stored under
     * the skill id string means a message appears only on a not-ready to ready change, not every
     * second.
     */
    private static void refreshEvolutionChecklist(ServerPlayer player) {
        if (!UltimateEvolutionMenuHelper.ultimatesEnabled(player)) {
            return;
        }

        // Suggestions that do not resolve to a registered skill are skipped without touching
        // persistent data.
        for (String string : SkillEvolutionCommands.evolutionChecklistSuggestions()) {
            ResourceLocation skillId = ResourceLocation.parse(string);
            if (SkillAPI.getSkillRegistry().get(skillId) == null) {
                continue;
            }

            // The new readiness overwrites the stored flag each pass, so a target that stops
            // passing is reset to false and will be announced again when it passes once more.
            boolean ready = EvolutionCondition.EvolutionUtil.passesAll(player, EvolutionConditions.evolutionConditionsForUltimateTarget(skillId));
            boolean wasReady = player.getPersistentData().getBoolean(string);
            player.getPersistentData().putBoolean(string, ready);

            // For example, a stored false and a new true send the gold message with the skill name
            // and the menu prompt; true then true stays silent.
            if (ready && !wasReady) {
                player.displayClientMessage(Component.translatable(
                                "trnightmare.evolution.ready",
                                SkillAPI.getSkillRegistry().get(skillId).getName(),
                                UltimateEvolutionMenuHelper.openMenuPrompt())
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
            }
        }
    }

    /**
     * Adds to a running double in persistent data; non-players and zero or negative amounts are
     * ignored, so the totals only grow.
     */
    private static void addPersistentStat(LivingEntity entity, String key, double amount) {
        if (!(entity instanceof ServerPlayer player) || amount <= 0) {
            return;
        }

        double current = player.getPersistentData().getDouble(key);
        player.getPersistentData().putDouble(key, current + amount);
    }

    /**
     * Prefers the skill's chat display name and falls back to the id path, or "unknown skill"
     * without an id.
     */
    private static Component observationSkillName(ManasSkillInstance instance) {
        if (instance.getSkill() instanceof Skill skill) {
            return skill.getChatDisplayName(false);
        }

        ResourceLocation skillId = instance.getSkillId();
        return Component.literal(skillId != null ? skillId.getPath() : "unknown skill");
    }

    private static Component observationHolderName(ManasSkillInstance instance) {
        if (instance.getSkill() instanceof Skill skill) {
            return skill.getChatDisplayName(false);
        }

        ResourceLocation skillId = instance.getSkillId();
        return Component.literal(skillId != null ? skillId.getPath() : "unknown holder");
    }

    /**
     * Mod-bus subscriber; NewRegistryEvent arrives there, not on the game bus used by the outer
     * class.
     */
    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class CreateRegistersModBus {
    @SubscribeEvent
    public static void createRegisters(final NewRegistryEvent event) {
        EgoRegistry.registerRegistries(event);
    }
    }

    /**
     * Rolls for Axo Haki after Dragon Essence is eaten; checks run in order: config enabled,
     * dragon line, not already a dragon race, haki not yet owned.
     */
    private static void tryGrantSpiritDragonHaki(ServerPlayer player) {
        DragonConfig dragonConfig = ConfigRegistry.getConfig(DragonConfig.class);
        // Without a loaded DragonConfig a default SpiritDragonHaki section is built, so the rules
        // still apply with their default values.
        DragonConfig.SpiritDragonHaki cfg =
                dragonConfig != null ? dragonConfig.SpiritDragonHaki : new DragonConfig.SpiritDragonHaki();
        if (!cfg.enabled) return;

        // Only players on the spirit-dragon line may discover this awakening.
        if (!AxoHakiSkill.isDragonLine(player)) return;

        // Players whose race is a dragon race are skipped.
        if (RaceAPI.getRaceFrom(player).getRace()
                .map(r -> r.getRace() instanceof DragonRaceBase)
                .orElse(false)) return;

        ManasSkill haki = IntrinsicSkills.AXO_HAKI.get();
        if (SkillAPI.getSkillsFrom(player).getSkill(haki).isPresent()) return;

        // The ITEM_USED statistic for Dragon Essence counts essences eaten so far.
        int eaten = player.getStats().getValue(
                Stats.ITEM_USED.get(TensuraMobDropItems.DRAGON_ESSENCE.get()));
        // A guarantee threshold of 0 or less disables the guarantee, leaving only the per-essence
        // chance; with threshold 20, eating the 20th essence guarantees the skill.
        boolean guaranteed = cfg.guaranteedEssenceEaten > 0 && eaten >= cfg.guaranteedEssenceEaten;

        if (guaranteed || player.getRandom().nextDouble() < cfg.chancePerEssence) {
            SkillHelper.learnSkill(player, haki);
        }
    }

    /**
     * Any essence becomes certain after 10 recorded uses of that item; before that each call is a
     * 10% roll, and null arguments return false.
     */
    private static boolean essenceCanGrantEgo(ServerPlayer player, ItemStack stack) {
        if (stack == null || player == null) return false;
        Item item = stack.getItem();
        int used = player.getStats().getValue(Stats.ITEM_USED.get(item));
        return used >= 10 || player.getRandom().nextFloat() <= 0.1F;
    }

    /**
     * Handles finished item use: salamander-to-axolotl change, essence-driven ego grants, Axo Haki
     * rolls, and food reactions from egos.
     */
    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        // A Salamander eating a golden apple while under Dolphin's Grace becomes an Axolotl.
        if (event.getItem().getItem() == Items.GOLDEN_APPLE && event.getEntity() instanceof Player player && player.hasEffect(MobEffects.DOLPHINS_GRACE) && RaceAPI.getRaceFrom(player).getRace().isPresent() && RaceAPI.getRaceFrom(player).getRace().get().getRace() == NeoNightmareRaces.SALAMANDER.get()) {
            RaceAPI.getRaceFrom(player).setRace(NeoNightmareRaces.AXOLOTL.get(), false);
        }
        // Each capable skill rolls separately through essenceCanGrantEgo, so one essence may grant
        // several egos.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            if (event.getItem().getItem() == NightmareMobDrops.ELDER_ESSENCE.get()) {
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(event.getEntity()).getLearnedSkills().stream().filter(CollectionUtils::capable).toList()) {
                    if (essenceCanGrantEgo(serverPlayer, event.getItem())) {
                        EgoAPI.getFrom(event.getEntity()).acquireEgo(CollectionUtils.getAssigned(instance).createInstance(instance, event.getEntity()));
                    }
                }
            } else if (event.getItem().getItem() == NightmareMobDrops.HOLY_ESSENCE.get()) {
                // Holy Essence only grants egos whose assigned personality is among the seven
                // listed here.
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(event.getEntity()).getLearnedSkills().stream().filter(CollectionUtils::capable).filter(instance -> CollectionUtils.getAssigned(instance) == PersonalityRegistry.WISDOM.get() || CollectionUtils.getAssigned(instance) == PersonalityRegistry.JUSTICE.get() || CollectionUtils.getAssigned(instance) == PersonalityRegistry.PALADIN.get() || CollectionUtils.getAssigned(instance) == PersonalityRegistry.PATIENT.get() || CollectionUtils.getAssigned(instance) == PersonalityRegistry.JOYFUL.get() || CollectionUtils.getAssigned(instance) == PersonalityRegistry.HOPEFUL.get() || CollectionUtils.getAssigned(instance) == PersonalityRegistry.NUN.get()).toList()) {
                    if (essenceCanGrantEgo(serverPlayer, event.getItem())) {
                        EgoAPI.getFrom(event.getEntity()).acquireEgo(CollectionUtils.getAssigned(instance).createInstance(instance, event.getEntity()));
                    }
                }
            } else if (event.getItem().getItem() == TensuraMobDropItems.DRAGON_ESSENCE.get()) {
                tryGrantSpiritDragonHaki(serverPlayer);
            } else if (event.getItem().getItem() == TensuraMobDropItems.DAEMON_ESSENCE.get()) {
                // Daemon Essence takes the exact complement of the Holy Essence list, so no
                // capable skill is eligible for both.
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(event.getEntity()).getLearnedSkills().stream().filter(CollectionUtils::capable).filter(instance -> CollectionUtils.getAssigned(instance) != PersonalityRegistry.WISDOM.get() && CollectionUtils.getAssigned(instance) != PersonalityRegistry.JUSTICE.get() && CollectionUtils.getAssigned(instance) != PersonalityRegistry.PALADIN.get() && CollectionUtils.getAssigned(instance) != PersonalityRegistry.PATIENT.get() && CollectionUtils.getAssigned(instance) != PersonalityRegistry.JOYFUL.get() && CollectionUtils.getAssigned(instance) != PersonalityRegistry.HOPEFUL.get() && CollectionUtils.getAssigned(instance) != PersonalityRegistry.NUN.get()).toList()) {
                    if (essenceCanGrantEgo(serverPlayer, event.getItem())) {
                        EgoAPI.getFrom(event.getEntity()).acquireEgo(CollectionUtils.getAssigned(instance).createInstance(instance, event.getEntity()));
                    }
                }
            }
        }
        // Any food item, or a SimpleFoodItem without food properties, is passed to every ego; this
        // runs for all living entities, not only players.
        if ((event.getItem().getFoodProperties(event.getEntity()) != null || event.getItem().getItem() instanceof SimpleFoodItem) && CollectionUtils.hasEgo(event.getEntity())) {
            for (EgoInstance instance : EgoAPI.getFrom(event.getEntity()).getEgos()) {
                instance.onConsumeItem(event.getItem(), event.getEntity());
            }
        }
    }

    /**
     * Waking from a bed counts as sleep for egos.
     */
    @SubscribeEvent
    public static void onWake(PlayerWakeUpEvent event) {
        if (CollectionUtils.hasEgo(event.getEntity())) {
            for (EgoInstance instance : EgoAPI.getFrom(event.getEntity()).getEgos()) {
                instance.onSleep(event.getEntity());
            }
        }
    }

    /**
     * Respawn reapplies the Deal Maker state in the same order as login: count modifier, element
     * restored from world data, element attributes, borrowed attributes.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DealManager.applyDealCountAttributeModifier(player);
            DealMakerElement.restoreElementFromWorldData(player);
            DealMakerElement.syncElementAttributes(player);
            DealMakerElement.syncBorrowedAttributes(player);
            TrueHeroHandler.syncMemoryBonusesOnRespawn(player);
            if (CollectionUtils.hasEgo(event.getEntity())) {
                for (EgoInstance instance : EgoAPI.getFrom(event.getEntity()).getEgos()) {
                    instance.onRespawn(player);
                }
            }
            ensureAwakeningPassiveRewards(player);
        }
    }

    /**
     * On login, faith spiritron bonus and Lilith barrier budget are handled first, then the Deal
     * Maker state is rebuilt like on respawn.
     */
    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FaithHelper.syncRankSpiritronBonus(player);
            LilithSkill.cleanupBarrierBudget(player);
            // Sync Deal Maker attribute modifier on login
            DealManager.applyDealCountAttributeModifier(player);
            DealMakerElement.restoreElementFromWorldData(player);
            DealMakerElement.syncElementAttributes(player);
            DealMakerElement.syncBorrowedAttributes(player);

            // If this player is a deal receiver, resync the offering deal maker's borrowed attributes
            ServerLevel level = player.serverLevel();
            // Deal entries come from world data, so deals involving an offline offerer survive
            // until either side logs in.
            DealWorldData worldData = DealWorldData.get(level);
            UUID playerUuid = player.getUUID();
            var activeDeals = worldData.getActiveDealsForPlayer(playerUuid);
            for (DealWorldData.DealEntry entry : activeDeals) {
                CompoundTag parties = entry.dealData().getCompound("parties");
                // Entries without a parties compound are skipped before any UUID is read.
                if (parties.isEmpty()) continue;
                UUID offererUuid = parties.getUUID("offerer");
                UUID receiverUuid = parties.getUUID("receiver");
                // If player is receiver, sync borrowed attributes back
                if (playerUuid.equals(receiverUuid)) {
                    // getPlayer returns null for an offerer who is offline, and an offerer equal
                    // to the joining player is excluded, so only another online deal maker is
                    // resynced.
                    var server = level.getServer();
                    var dealMaker = server.getPlayerList().getPlayer(offererUuid);
                    if (dealMaker != null && dealMaker != player) {
                        DealMakerElement.syncBorrowedAttributes(dealMaker);
                    }
                }
            }
            ensureAwakeningPassiveRewards(player);
        }
    }

    /**
     * Both reward checks are called from awakening, login, respawn, EP changes and player ticks,
     * so a missed reward is granted on the next of these.
     */
    private static void ensureAwakeningPassiveRewards(LivingEntity entity) {
        LeviathanSkill.ensureEnviousHeroReward(entity);
        GabrielSkill.ensurePatientDemonReward(entity);
    }

    /**
     * Toggle state is keyed by UUID and dropped on logout.
     */
    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clear Deal Maker toggle states
            DealManager.clearToggleState(player.getUUID());
        }
    }

    /**
     * Parses chat for ego commands; a handled message is cancelled, so other players never see it.
     */
    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        if (message == null || message.isBlank()) {
            return;
        }

        // The message is trimmed for command matching and lowercased with Locale.ROOT for name
        // checks.
        String normalizedMessage = message.trim();
        String lowerMessage = normalizedMessage.toLowerCase(Locale.ROOT);
        boolean handled = false;

        // "awaken, <name>" awakens an ego with threshold 2 or more whose name, or skill name when
        // unnamed, matches: "Awaken, Beelzebuth" matches an unnamed Beelzebuth ego.
        if (lowerMessage.contains("awaken, ") && CollectionUtils.hasEgo(player)) {
            for (EgoInstance instance : EgoAPI.getFrom(player).getEgos()) {
                if (instance.getSkillInstance(player) != null && instance.getEgo().egoThreshold(instance, player) >= 2) {
                    String name = instance.hasName() ? instance.getName() :
                            Objects.requireNonNull(instance.getSkill()).getName().getString();
                    if (lowerMessage.contains("awaken, " + name.toLowerCase(Locale.ROOT))) {
                        ManasUtils.awakenGluttony(instance, player);
                        handled = true;
                        break;
                    }
                }
            }
        }

        // Only Wisdom (Great Sage) and Gluttony egos at stage 1 or higher with their skill present
        // can answer commands.
        if (!handled && CollectionUtils.hasEgo(player)) {
            for (EgoInstance instance : EgoAPI.getFrom(player).getEgos()) {
                boolean isGreatSage = isGreatSageEgo(instance);
                boolean isGluttony = isGluttonyEgo(instance);
                if (!isGreatSage && !isGluttony) {
                    continue;
                }

                boolean hasRequiredStage = instance.getEgo().egoStage(instance) >= 1;
                boolean hasRequiredSkill = instance.getSkillInstance(player) != null;
                if (!hasRequiredStage || !hasRequiredSkill) {
                    continue;
                }

                // A Great Sage ego answers "status report" when addressed by name; on cooldown the
                // message is still swallowed but no report is sent.
                if (isGreatSage && matchesEgoCommand(normalizedMessage, "status report",
                        getAcceptedCommandNames(instance, "great_sage"))) {
                    if (!tryHandleEgoCommand(player, instance)) {
                        handled = true;
                        break;
                    }
                    respondWithStatusReport(player, instance);
                    handled = true;
                    break;
                }

                // A Gluttony ego answers "devour all" in the same way and spawns the predation
                // mist.
                if (isGluttony && matchesEgoCommand(normalizedMessage, "devour all",
                        getAcceptedCommandNames(instance, "gluttony"))) {
                    if (!tryHandleEgoCommand(player, instance)) {
                        handled = true;
                        break;
                    }
                    triggerGluttonyCommand(player, instance);
                    handled = true;
                    break;
                }
            }
        }

        // Cancelling only after the loops means an unmatched message is delivered normally.
        if (handled) {
            event.setCanceled(true);
        }
    }

    /**
     * Picks the first non-blank among the ego's own name, its skill name and the personality
     * display name.
     */
    private static String getEgoCommandName(EgoInstance instance) {
        String currentName = instance.hasName() ? instance.getName() : null;
        if (currentName != null && !currentName.isBlank()) {
            return currentName;
        }

        if (instance.getSkill() != null && instance.getSkill().getName() != null) {
            return instance.getSkill().getName().getString();
        }

        return instance.getEgo().getDisplayName().getString();
    }

    /**
     * The keyword may appear anywhere, but a name must be followed by a comma or space at the
     * start, or touch a comma: "Great Sage, status report" matches, "status report great sage"
     * does not.
     */
    private static boolean matchesEgoCommand(String message, String commandKeyword, List<String> names) {
        String lowerMessage = message.toLowerCase(Locale.ROOT);
        String lowerKeyword = commandKeyword.toLowerCase(Locale.ROOT);
        if (!lowerMessage.contains(lowerKeyword)) {
            return false;
        }

        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }

            String lowerName = name.toLowerCase(Locale.ROOT);
            // Blank names in the list are ignored so they cannot match every message.
            if (lowerMessage.startsWith(lowerName + ",")
                    || lowerMessage.startsWith(lowerName + " ")
                    || lowerMessage.contains(lowerName + ",")
                    || lowerMessage.contains("," + lowerName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the names an ego answers to: its command name, the fixed aliases for its type, then
     * its skill name.
     */
    private static List<String> getAcceptedCommandNames(EgoInstance instance, String commandType) {
        List<String> names = new ArrayList<>();

        String currentName = getEgoCommandName(instance);
        if (currentName != null && !currentName.isBlank()) {
            names.add(currentName);
        }

        if ("great_sage".equals(commandType)) {
            names.add("Great Sage");
        } else if ("gluttony".equals(commandType)) {
            names.add("Gluttony");
            names.add("Beelzebuth");
        }

        String manasName = getManasSkillName(instance);
        if (manasName != null && !manasName.isBlank()) {
            names.add(manasName);
        }

        // Blanks are dropped and names trimmed before distinct; duplicates are removed
        // case-sensitively, so a Great Sage named "Raphael" yields "Raphael" and "Great Sage"
        // once.
        return names.stream()
                .filter(name -> name != null && !name.isBlank())
                .map(String::trim)
                .distinct()
                .toList();
    }

    /**
     * Returns null when the skill or its name is missing; callers then skip it.
     */
    private static String getManasSkillName(EgoInstance instance) {
        if (instance.getSkill() != null && instance.getSkill().getName() != null) {
            return instance.getSkill().getName().getString();
        }
        return null;
    }

    /**
     * A Great Sage ego here is any ego whose personality is WISDOM.
     */
    private static boolean isGreatSageEgo(EgoInstance instance) {
        return instance != null
                && instance.getEgo() != null
                && instance.getEgo() == PersonalityRegistry.WISDOM.get();
    }

    private static boolean isGluttonyEgo(EgoInstance instance) {
        return instance != null
                && instance.getEgo() != null
                && instance.getEgo() == PersonalityRegistry.GLUTTONY.get();
    }

    /**
     * Returns false while the cooldown runs, after telling the player; otherwise stores the new
     * end time, marks the ego dirty and applies the social effect before the command runs.
     */
    private static boolean tryHandleEgoCommand(ServerPlayer player, EgoInstance egoInstance) {
        long cooldownUntil = egoInstance.getOrCreateTag().getLong(EGO_COMMAND_COOLDOWN_TAG);
        if (player.level().getGameTime() < cooldownUntil) {
            String egoName = getEgoCommandName(egoInstance);
            if (egoName == null || egoName.isBlank()) {
                egoName = "Ego";
            }
            player.displayClientMessage(Component.literal("«" + egoName + "»: The command is still cooling down.")
                    .withStyle(ChatFormatting.YELLOW), false);
            return false;
        }

        // The end time is current game time plus 1200: a command at game time 5000 blocks the next
        // one until 6200.
        egoInstance.getOrCreateTag().putLong(EGO_COMMAND_COOLDOWN_TAG, player.level().getGameTime() + EGO_COMMAND_COOLDOWN_TICKS);
        egoInstance.markDirty();
        applyEgoCommandSocialEffect(egoInstance, player);
        return true;
    }

    /**
     * Each accepted command lowers animosity by 1, not below 0, and then raises admiration (capped
     * at the personality's max) or, below development threshold 1, adds one social point.
     */
    private static void applyEgoCommandSocialEffect(EgoInstance egoInstance, LivingEntity entity) {
        egoInstance.setAnimosity(Math.max(0, egoInstance.getAnimosity() - 1));

        if (egoInstance.getEgo().developmentThreshold(egoInstance, entity) >= 1) {
            int nextAdmiration = Math.min(egoInstance.getEgo().DefaultConfig().maxAdmiration(), egoInstance.getAdmiration() + 1);
            egoInstance.setAdmiration(nextAdmiration);
        } else {
            egoInstance.setSocialPoints(egoInstance.getSocialPoints() + 1);
        }

        egoInstance.markDirty();
    }

    /**
     * Builds a chat report of health, SHP, MP and AP percentages plus the names of active effects.
     */
    private static void respondWithStatusReport(ServerPlayer player, EgoInstance egoInstance) {
        String egoName = getEgoCommandName(egoInstance);
        if (egoName == null || egoName.isBlank()) {
            egoName = "Great Sage";
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double hpCurrent = Math.max(0.0D, player.getHealth());
        double hpMax = Math.max(1.0D, player.getMaxHealth());
        // Health 15 of 20 gives round(75.0) = 75%; max values are clamped to at least 1 so a zero
        // maximum cannot divide by zero.
        double hpPercent = Math.round((hpCurrent / hpMax) * 100.0D);

        double shpCurrent = existence != null ? Math.max(0.0D, existence.getSpiritualHealth()) : 0.0D;
        // SHP is measured against max health, so spiritual health 10 with max health 20 reports
        // 50%.
        double shpMax = Math.max(1.0D, player.getMaxHealth());
        double shpPercent = Math.round((shpCurrent / shpMax) * 100.0D);

        double mpCurrent = existence != null ? Math.max(0.0D, existence.getMagicule()) : 0.0D;
        double mpMax = Math.max(1.0D, TRNHelper.getBaseMaxMagicule(player));
        double mpPercent = Math.round((mpCurrent / mpMax) * 100.0D);

        double apCurrent = existence != null ? Math.max(0.0D, existence.getAura()) : 0.0D;
        double apMax = Math.max(1.0D, TRNHelper.getBaseMaxAura(player));
        double apPercent = Math.round((apCurrent / apMax) * 100.0D);

        MutableComponent response = Component.literal("«" + egoName + "»: ")
            .append(Component.literal("Health: " + (int) hpPercent + "%\n"))
            .append(Component.literal("SHP: " + (int) shpPercent + "%\n"))
            .append(Component.literal("MP: " + (int) mpPercent + "%\n"))
            .append(Component.literal("AP: " + (int) apPercent + "%"));

        // With no active effects the report ends with "none"; otherwise each effect is listed by
        // its translated name on its own line.
        if (player.getActiveEffects().isEmpty()) {
            response.append(Component.literal("\nStatus effects: none"));
        } else {
            response.append(Component.literal("\nStatus effects:"));
            for (MobEffectInstance effect : player.getActiveEffects()) {
                response.append(Component.literal("\n- ").append(Component.translatable(effect.getDescriptionId())));
            }
        }

        player.displayClientMessage(response.withStyle(ChatFormatting.AQUA), false);
    }

    /**
     * Spawns the gluttony mist for the player using the skill from resolveGluttonyCommandSkill;
     * without any skill it replies that the hunger is silent.
     */
    private static void triggerGluttonyCommand(ServerPlayer player, EgoInstance egoInstance) {
        String egoName = getEgoCommandName(egoInstance);
        if (egoName == null || egoName.isBlank()) {
            egoName = "Gluttony";
        }

        var skillInstance = resolveGluttonyCommandSkill(player, egoInstance);
        if (skillInstance == null) {
            player.displayClientMessage(Component.literal("«" + egoName + "»: The hunger is silent.")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }

        PredatorMistProjectile.spawnPredationMist(
            MiscEntityTypes.GLUTTONY_MIST.get(),
            player,
            skillInstance,
            0,
            8.0F,
            Pair.of(0.0D, 0.0D),
            8.0F,
            0,
            true);
        player.displayClientMessage(Component.literal("«" + egoName + "»: Devour all.")
            .withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Prefers the ego's attached skill when it is Azathoth, Beelzebuth or Gluttony; otherwise
     * takes the first of these the player has, in that order, and falls back to the attached
     * skill, which may be null.
     */
    private static ManasSkillInstance resolveGluttonyCommandSkill(ServerPlayer player, EgoInstance egoInstance) {
        ManasSkillInstance attachedSkill = egoInstance.getSkillInstance(player);
        if (attachedSkill != null && attachedSkill.getSkill() != null && isGluttonyCommandSkill(attachedSkill.getSkill())) {
            return attachedSkill;
        }

        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        for (ManasSkill skill : List.of(
                UltimateSkills.AZATHOTH.get(),
                UltimateSkills.BEELZEBUTH.get(),
            io.github.manasmods.tensura.registry.skill.UniqueSkills.GLUTTONY.get())) {
            Optional<ManasSkillInstance> skillInstance = skills.getSkill(skill);
            if (skillInstance.isPresent()) {
                return skillInstance.get();
            }
        }

        return attachedSkill;
    }

    /**
     * The three skills that can back the devour command.
     */
    private static boolean isGluttonyCommandSkill(ManasSkill skill) {
        return skill == UltimateSkills.AZATHOTH.get()
                || skill == UltimateSkills.BEELZEBUTH.get()
                || skill == io.github.manasmods.tensura.registry.skill.UniqueSkills.GLUTTONY.get();
    }
    /**
     * Nyarlathotep is checked first: a holder of it needs its Probable flag, and Faust is only
     * consulted when Nyarlathotep is absent.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (SkillAPI.getSkillsFrom(event.getPlayer()).getSkill(UltimateSkills.NYARLATHOTEP.get()).isPresent()) {
            if (!SkillAPI.getSkillsFrom(event.getPlayer()).getSkill(UltimateSkills.NYARLATHOTEP.get()).get().getOrCreateTag().getBoolean("Probable"))
                return;
        } else if (SkillAPI.getSkillsFrom(event.getPlayer()).getSkill(UltimateSkills.FAUST.get()).isPresent()) {
            if (!SkillAPI.getSkillsFrom(event.getPlayer()).getSkill(UltimateSkills.FAUST.get()).get().getOrCreateTag().getBoolean("Probable"))
                return;
        } else return;
        Level level = event.getPlayer().level();
        // The position comes from a view ray of up to 5 blocks, and nothing happens unless that
        // block carries the Tensura ORES tag.
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, event.getPlayer(), ClipContext.Fluid.NONE, 5.0);
        BlockPos pos = result.getBlockPos();
        if (level instanceof ServerLevel server) {
            BlockState state = level.getBlockState(pos);
            if (!state.is(TensuraBlockTags.ORES)) return;
            BlockEntity be = level.getBlockEntity(pos);
            // Drops are computed with the player's main-hand tool and spawned as item entities at
            // the block's centre, in addition to whatever the break itself yields.
            List<ItemStack> drops = Block.getDrops(state, server, pos, be, event.getPlayer(), event.getPlayer().getMainHandItem());
            for (ItemStack drop : drops) {
                if (drop.isEmpty()) continue;
                ItemStack out = drop.copy();
                out.setCount(out.getCount());
                ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, out);
                level.addFreshEntity(item);
            }
        }
    }


    /**
     * Hits on a player with Nyarlathotep in a slot never count as critical.
     */
    @SubscribeEvent
    public static void onCriticalHit(CriticalHitEvent event) {
        if (event.getTarget() instanceof Player player) {
            boolean isCrit = event.isCriticalHit();
            if (isCrit && UltimateSkills.NYARLATHOTEP.get().isInSlot(player)) {
                event.setCriticalHit(false);
            }
        }
    }


    /**
     * Handles owner changes: a faithful player's permanent change can be blocked, otherwise the
     * new owner's egos hear of the tame.
     */
    @SubscribeEvent
    public static void onTame(OwnerChangeEvent event) {
        LivingEntity tamed = event.getTamed();
        // Entities not yet in a level are ignored.
        if (tamed == null || !tamed.isAddedToLevel()) return;

        // A faithful player's permanent owner change may be blocked and the faithful owner restored.
        if (event.isPermanent() && tamed instanceof ServerPlayer faithful
                && FaithHelper.blocksFaithfulOwnerChange(faithful, event.getTamer())) {
            // Blocking cancels the event and restores the faithful owner; the ego hooks then do
            // not run.
            event.setCanceled(true);
            FaithHelper.enforceFaithfulOwner(faithful);
            return;
        }

        // The tamer is a UUID resolved in the tamed entity's server level; a null tamer ends the
        // handler.
        if (event.getTamer() == null) return;
        if (tamed.level() instanceof ServerLevel level) {
            Entity dEntity = level.getEntity(event.getTamer());
            if (dEntity instanceof Player player && CollectionUtils.hasEgo(player)) {
                for (EgoInstance instance : EgoAPI.getFrom(player).getEgos()) {
                    instance.onTameEntity(player, tamed, event.isPermanent());
                }
            }
        }
    }


    /**
     * Mod-bus subscriber that replaces the spawn placement rules of angel and fallen angel types.
     */
    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class RegisterSpawnModBus {
    @SubscribeEvent
    public static void registerSpawn(RegisterSpawnPlacementsEvent event) {
        // Angels spawn on the ground at Y 90 or higher only while day time modulo 24000 is 1 to
        // 11,999; ticks 0 and 12,000 fail both this and the fallen test.
        event.register(NightmareEntityTypes.LESSER_ANGEL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING, (entityType, levelAccessor, mobSpawnType, blockPos, random) -> blockPos.getY() >= 90 && levelAccessor.getLevel().getDayTime() % 24000L > 0L && levelAccessor.getLevel().getDayTime() % 24000L < 12000L, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(NightmareEntityTypes.GREATER_ANGEL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING, (entityType, levelAccessor, mobSpawnType, blockPos, random) -> blockPos.getY() >= 90 && levelAccessor.getLevel().getDayTime() % 24000L > 0L && levelAccessor.getLevel().getDayTime() % 24000L < 12000L, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(NightmareEntityTypes.ARCH_ANGEL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING, (entityType, levelAccessor, mobSpawnType, blockPos, random) -> blockPos.getY() >= 90 && levelAccessor.getLevel().getDayTime() % 24000L > 0L && levelAccessor.getLevel().getDayTime() % 24000L < 12000L, RegisterSpawnPlacementsEvent.Operation.REPLACE);

        //Fallen Angels
        event.register(NightmareEntityTypes.LESSER_FALLEN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING, (entityType, levelAccessor, mobSpawnType, blockPos, random) -> blockPos.getY() >= 90 && levelAccessor.getLevel().getDayTime() % 24000L > 12000L, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Fallen angels use the same height rule but need day time modulo 24000 above 12,000, the
        // night half.
        event.register(NightmareEntityTypes.GREATER_FALLEN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING, (entityType, levelAccessor, mobSpawnType, blockPos, random) -> blockPos.getY() >= 90 && levelAccessor.getLevel().getDayTime() % 24000L > 12000L, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(NightmareEntityTypes.ARCH_FALLEN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING, (entityType, levelAccessor, mobSpawnType, blockPos, random) -> blockPos.getY() >= 90 && levelAccessor.getLevel().getDayTime() % 24000L > 12000L, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
    }

    /**
     * Registers generators for the server data pack; both providers only run when server data is
     * included.
     */
    public static void gatherData(GatherDataEvent event) {
        DataGenerator generator = event.getGenerator();
        PackOutput packOutput = generator.getPackOutput();
        CompletableFuture<HolderLookup.Provider> lookupProvider = event.getLookupProvider();

        // Generates the mod's damage types through NightmareDamageTypes.bootstrap, limited to the
        // trnightmare namespace.
        event.getGenerator().addProvider(event.includeServer(),
                (DataProvider.Factory<DatapackBuiltinEntriesProvider>) output -> new DatapackBuiltinEntriesProvider(
                        output,
                        event.getLookupProvider(),
                        new RegistrySetBuilder().add(Registries.DAMAGE_TYPE, NightmareDamageTypes::bootstrap),
                        Set.of("trnightmare")
                ));

        // NightmareDataProvider is added after the damage-type provider, using the same output and
        // lookup provider.
        DatapackBuiltinEntriesProvider registryProvider = new NightmareDataProvider(packOutput, lookupProvider);
        generator.addProvider(event.includeServer(), registryProvider);
    }
}
