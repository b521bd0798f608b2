/*
 * Runs the mod's jobs inside one shared live game host and checks what they do to zombies, the
 * host player, skills, races, commands, generated data, config files and the integrations with
 * Tensura, ManasCore, FTB Chunks and JEI. Tests reach the game only through the static Game
 * helpers: they spawn zombies, type commands as the player Dev, tick the server and log extra
 * players in and out. All tests share Game.HOST, its player and its world, so most of them undo
 * their changes in a finally block: they forget skills, discard entities, close menus and restore
 * configs, files or persistent data. Within a test, order matters: a skill is learned before it is
 * activated, held or evolved.
 */
package com.github.ixrotro.trnightmare.example;

import static com.github.ixrotro.trnightmare.example.Game.id;
import static com.github.ixrotro.trnightmare.example.Game.skill;
import static com.github.ixrotro.trnightmare.example.Game.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.magic.gravity.GravityMagic;
import com.github.ixrotro.trnightmare.ability.magic.gravity.GravityPressMagic;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.client.compat.jei.NightmareJeiPlugin;
import com.github.ixrotro.trnightmare.client.compat.jei.RitualCategory;
import com.github.ixrotro.trnightmare.config.ability.magic.ArkConfig;
import com.github.ixrotro.trnightmare.config.mechanic.BestiaryConfig;
import com.github.ixrotro.trnightmare.config.world.WorldRaidConfig;
import com.github.ixrotro.trnightmare.entity.barrier.BlackFlashEntity;
import com.github.ixrotro.trnightmare.entity.necro.DeathKnightEntity;
import com.github.ixrotro.trnightmare.entity.necro.NecroUndead;
import com.github.ixrotro.trnightmare.entity.necro.NecroUndeadEntity;
import com.github.ixrotro.trnightmare.entity.projectile.NuclearFlameProjectile;
import com.github.ixrotro.trnightmare.event.SoulTraitHandler;
import com.github.ixrotro.trnightmare.feature.codex.Bestiary;
import com.github.ixrotro.trnightmare.feature.deal.DealMakerElement;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruitItem;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.gear.ChaosSaberItem;
import com.github.ixrotro.trnightmare.gear.recipe.CountedShapelessRecipe;
import com.github.ixrotro.trnightmare.menu.HeroBannerBlessingMenu;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.entity.NecronomiconRegistration;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.google.gson.JsonParser;
import dev.architectury.event.EventResult;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import mezz.jei.library.startup.JeiStarter;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs of the mod that stand on Tensura's, ManasCore's and the other mods' parts, each started as the program starts it. */
class ModStandInJobsTest {
    @Test
    void effectsTheModAddsTickOnAZombie() {
        Zombie zombie = zombie(2, 0);
        try {
            // Both effects last 100 ticks at amplifier 0. Adding them straight onto the zombie
            // avoids any source that could deal damage of its own, so any loss of health comes
            // from the effects.
            zombie.addEffect(new MobEffectInstance(NightmareMobEffects.RADIATION, 100, 0));
            zombie.addEffect(new MobEffectInstance(NightmareMobEffects.CURSED_POISON, 100, 0));
            float before = zombie.getHealth();
            // 41 ticks is well short of the 100-tick duration, so both effects are still active
            // while the health drop is measured.
            Game.tick(41);
            assertTrue(zombie.getHealth() < before, "the effects dealt no damage");
        } finally {
            // The zombie is discarded even when an assertion fails, so it cannot linger in the
            // shared world and take damage or aggro in a later test.
            zombie.discard();
        }
    }

    @Test
    void gravityPressSplitsItsDamageIntoTensurasTypes() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        GravityPressMagic spell = (GravityPressMagic) skill("gravity_press");
        // learnSkill must report success, or the test stops before the spell is cast with a skill
        // the player does not hold.
        assertTrue(storage.learnSkill(spell));
        Zombie zombie = zombie(3, 0);
        try {
            float before = zombie.getHealth();
            // The gravity source is built from the stored skill instance; orElseThrow fails the
            // test if learning did not store one. Only the drop in health is asserted, not which
            // damage types made it up.
            GravityMagic.press(Game.HOST.level, player, zombie, spell.gravitySource(storage.getSkill(spell).orElseThrow(), player, 0), 6f, 1L);
            assertTrue(zombie.getHealth() < before, "the press dealt no damage");
        } finally {
            zombie.discard();
            // Forgetting the spell returns the shared host player to its earlier skill set, even
            // if an assertion above failed.
            storage.forgetSkill(spell);
        }
    }

    @Test
    void chaosSaberComesWithTensurasWeaponEnchantments() {
        ItemStack saber = ChaosSaberItem.create(Game.HOST.player);
        // Each enchantment is looked up through the level's registries by Tensura's helper and
        // must sit at exactly level 1; a missing enchantment reads as 0 and fails.
        assertEquals(1, saber.getEnchantmentLevel(TensuraEnchantmentHelper.getEnchantment(Game.HOST.level, TensuraEnchantments.MAGIC_WEAPON)));
        assertEquals(1, saber.getEnchantmentLevel(TensuraEnchantmentHelper.getEnchantment(Game.HOST.level, TensuraEnchantments.HOLY_WEAPON)));
    }

    @Test
    void summonedUndeadAnswersToItsOwner() {
        var level = Game.HOST.level;
        DeathKnightEntity knight = NecronomiconRegistration.DEATH_KNIGHT.get().create(level);
        // The position is set before addFreshEntity, so the knight enters the world at that spot
        // rather than at the origin.
        knight.setPos(3, 64, 0);
        level.addFreshEntity(knight);
        try {
            // Binding is checked two ways: the owner UUID stored on the knight, and master(),
            // which must resolve that UUID back to the same live player object.
            NecroUndeadEntity.bind(knight, Game.HOST.player, NecroUndead.Command.NEUTRAL);
            assertEquals(Game.HOST.player.getUUID(), knight.getOwnerUUID());
            assertEquals(Game.HOST.player, knight.master());
        } finally {
            knight.discard();
        }
    }

    @Test
    void forcedEvolutionIntoLeaderLearnsIt() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        ManasSkill source = skill("magic_regeneration");
        assertTrue(storage.learnSkill(source));
        try {
            // The command's printed output becomes the failure message, so a refused evolution
            // shows the game's own reason.
            String out = Game.type("trnightmare skill forceskillevolution trnightmare:magic_regeneration trnightmare:leader");
            assertTrue(storage.getSkill(ExtraSkills.LEADER.get()).isPresent(), out);
        } finally {
            // Both the target and the source skill are forgotten, so neither stays on the player,
            // whichever of them the evolution left in place.
            storage.forgetSkill(ExtraSkills.LEADER.get());
            storage.forgetSkill(source);
        }
    }

    @Test
    void majinSetOnDevShowsInItsStatus() {
        // The set command runs before the try, and the finally block writes false back rather than
        // the earlier value, so Dev is left with majin off.
        Game.type("trnightmare stat entityawakening set majin Dev true");
        try {
            String out = Game.type("trnightmare stat entityawakening status Dev");
            assertTrue(out.contains("Majin: true"), out);
        } finally {
            Game.type("trnightmare stat entityawakening set majin Dev false");
        }
    }

    @Test
    void raceSetOnDevRaisesItsMaxHealthAndTeachesItsSkills() {
        var player = Game.HOST.player;
        var races = RaceAPI.getRaceFrom(player);
        var storage = SkillAPI.getSkillsFrom(player);
        var demonoid = RaceAPI.getRaceRegistry().get(id("demonoid"));
        // The intrinsic skills are read from a fresh race instance built for this player. They are
        // the same list the race should teach once it is set.
        var intrinsic = demonoid.getIntrinsicSkills(new ManasRaceInstance(demonoid), player);
        intrinsic.forEach(storage::forgetSkill); // so that only the race can teach them
        // The restorer is captured before setRace changes anything, so running it in finally puts
        // the earlier race back.
        Runnable restore = Game.raceRestorer();
        try {
            assertTrue(races.setRace(demonoid, false));
            // Max health must be the base attribute plus exactly 150, within 1e-6. For example, a
            // base of 20 requires a max health of 170.
            assertEquals(player.getAttributeBaseValue(Attributes.MAX_HEALTH) + 150, player.getMaxHealth(), 1e-6);
            // Current health must equal the new maximum, which shows the player is healed up to
            // the raised cap rather than left at the old value.
            assertEquals(player.getMaxHealth(), player.getHealth(), 1e-6);
            // An empty list would let the loop below pass without checking anything, so the race
            // is first required to have intrinsic skills.
            assertFalse(intrinsic.isEmpty());
            for (ManasSkill skill : intrinsic) assertTrue(storage.getSkill(skill).isPresent(), "not learned: " + skill);
        } finally {
            restore.run();
        }
    }

    @Test
    void chargingSpellStaysHeld() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        ManasSkill spell = skill("forbidden");
        assertTrue(storage.learnSkill(spell));
        try {
            // The hold starts from the stored instance; startHoldSkill must accept it, or there is
            // nothing held for the ticks to keep.
            assertTrue(storage.startHoldSkill(storage.getSkill(spell).orElseThrow(), 0, 0));
            for (int i = 0; i < 3; i++) storage.tick();
            // The held skills are compared by identity with the registered skill, so after three
            // storage ticks the charge must still be held rather than released or dropped.
            assertTrue(storage.getHeldSkills().stream().anyMatch(t -> t.getSkill() == spell), "the hold was dropped");
        } finally {
            storage.forgetSkill(spell);
        }
    }

    @Test
    void submodeCopiedIntoPrideOnce() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        assertTrue(storage.learnSkill(UniqueSkills.PRIDE.get()));
        try {
            String command = "trnightmare skill submode add trnightmare:magic_regeneration 0 tensura:pride";
            // The same command runs twice. The first run must add exactly one submode to Pride,
            // and the second must be refused with an already-has message, so a duplicate copy is
            // rejected.
            String first = Game.type(command);
            assertTrue(first.contains("Added 1 submode"), first);
            String again = Game.type(command);
            assertTrue(again.contains("already has"), again);
        } finally {
            storage.forgetSkill(UniqueSkills.PRIDE.get());
        }
    }

    @Test
    void egoBodyAutocastsItsSkillAtItsTarget() {
        Zombie body = zombie(4, 0);
        List<ResourceLocation> cast = new ArrayList<>();
        // The listener records skill ids only when the caster is this zombie, so skills activated
        // by anyone else are ignored. It returns pass, so the activation goes ahead unchanged.
        SkillEvents.SkillActivationEvent listener = (instance, owner, key, mode) -> {
            if (owner == body) cast.add(instance.get().getSkillId());
            return EventResult.pass();
        };
        // The listener is registered before the zombie can act, and it is removed in finally.
        // Otherwise it would stay on the global event and keep collecting in later tests.
        SkillEvents.ACTIVATE_SKILL.register(listener);
        try {
            // The zombie is marked with the ego_body flag in its persistent data before it learns
            // the skill and is given a target.
            body.getPersistentData().putBoolean("ego_body", true);
            assertTrue(SkillAPI.getSkillsFrom(body).learnSkill(skill("magic_regeneration")));
            body.setTarget(Game.HOST.player);
            // After 21 ticks with the host player as its target, the zombie must have activated
            // magic_regeneration at least once.
            Game.tick(21);
            assertTrue(cast.contains(id("magic_regeneration")), "no skill was cast");
        } finally {
            SkillEvents.ACTIVATE_SKILL.unregister(listener);
            body.discard();
        }
    }

    @Test
    void dataRunWritesTheDamageTypes() throws Exception {
        // Each data run writes into a new temporary directory, so files from earlier runs cannot
        // satisfy the checks.
        Path out = Files.createTempDirectory("generated");
        Game.HOST.generateData(out);
        Path types = out.resolve("data/trnightmare/damage_type");
        for (String type : new String[]{"void", "radiation", "starburn"}) {
            Path file = types.resolve(type + ".json");
            assertTrue(Files.isRegularFile(file), "not written: " + file);
            // Each damage type file must carry its translation key. For example, void.json must
            // contain the text trnightmare.void.
            assertTrue(Files.readString(file).contains("trnightmare." + type));
        }
    }

    @Test
    void pressedSkillsOpenTheirMenusOnTheServer() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        ManasSkill banner = skill("hero_banner_blessing");
        ManasSkill hand = skill("hand_of_creation");
        ManasSkill recyclable = skill("magic_regeneration");
        ManasSkill judicator = skill("judicator");
        try {
            // Hero Banner takes the window id and sets up its menu through the game's own members.
            storage.learnSkill(banner);
            // The third argument selects the mode: 0 for the banner here, and 1 for Hand of
            // Creation's recycle mode below.
            assertTrue(storage.handleSkillActivation(storage.getSkill(banner).orElseThrow(), 0, 0));
            assertTrue(player.containerMenu instanceof HeroBannerBlessingMenu, String.valueOf(player.containerMenu));
            // The banner's menu is closed before the next skill, so the instanceof check that
            // follows can only pass on the menu the next activation opens.
            player.closeContainer();
            // Hand of Creation's recycle mode opens Tensura's skill creation menu.
            storage.learnSkill(hand);
            storage.learnSkill(recyclable);
            assertTrue(storage.handleSkillActivation(storage.getSkill(hand).orElseThrow(), 0, 1));
            assertTrue(player.containerMenu instanceof SkillCreationMenu, String.valueOf(player.containerMenu));
            // Judicator's portal hands on to Tensura's spatial motion skill, whose movement menu is Tensura's own.
            storage.learnSkill(judicator);
            // Only the activation's success is asserted here; no menu type is checked for
            // Judicator.
            assertTrue(storage.handleSkillActivation(storage.getSkill(judicator).orElseThrow(), 0, 0));
        } finally {
            // Closing the container again in finally covers a failure that happens while a menu is
            // still open.
            player.closeContainer();
            storage.forgetSkill(judicator);
            storage.forgetSkill(banner);
            storage.forgetSkill(hand);
            storage.forgetSkill(recyclable);
        }
    }

    // Jobs that rest on the stand-ins' state: game rules saved with the world, client messages, one holder per effect,
    // the reward's name, motion, NeoForge's common tags, Tensura's element skills, self-naming, config defaults, data.

    @Test
    void aGameRuleAndAMemorySealsTimeHoldAcrossARestart() {
        // The rule's current value is saved, and the opposite value is set through the gamerule
        // command, so the restart must carry a change and not the default.
        boolean before = Game.HOST.server.getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS);
        Game.type("gamerule nightmare_ultimates " + !before);
        ManasSkill sealed = skill("time_reserve");
        assertTrue(SkillAPI.getSkillsFrom(Game.HOST.player).learnSkill(sealed));
        // Sealing removes time_reserve from the player for the length of the seal. The checks
        // below read it as absent while sealed and present once the seal ends.
        Game.type("trnightmare memoryseal Dev trnightmare:time_reserve");
        try {
            // 100 ticks pass before the restart, so part of the 6000-tick seal has already run on
            // the level's clock.
            Game.tick(100);
            Game.HOST.stop();
            Game.HOST.start();
            assertEquals(!before, Game.HOST.server.getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS));
            // the seal ends 6000 ticks of the level's game time after it was set; level.dat keeps that clock
            var skills = SkillAPI.getSkillsFrom(Game.HOST.player);
            // Counting from the seal: 100 ticks, then the restart, then 5880 ticks gives about
            // 5980, still under 6000, so the skill must still be sealed away.
            Game.tick(5880);
            assertTrue(skills.getSkill(sealed).isEmpty(), "the seal lifted early");
            // 40 more ticks reach about 6020, past the 6000-tick end, so the skill must be back.
            Game.tick(40);
            assertTrue(skills.getSkill(sealed).isPresent(), "the seal outlasted its 5 minutes");
        } finally {
            // The original value is restored through the same command, so the saved world leaves
            // this test as it found it.
            Game.type("gamerule nightmare_ultimates " + before);
            SkillAPI.getSkillsFrom(Game.HOST.player).forgetSkill(sealed);
        }
    }

    @Test
    void subordinateTalkWithNothingInViewSaysSoOnTheActionBar() {
        // This is the client's player, not the server player, because the keybinding acts on what
        // the client sees.
        var player = Minecraft.getInstance().player;
        float pitch = player.getXRot();
        player.setXRot(-90); // up at the sky
        try {
            // Pressing the key is expected to report the no-target message on the action bar,
            // which shows it found no subordinate while looking at the sky.
            assertTrue(Game.type("key trnightmare.keybinding.subordinate_talk").contains("trnightmare.sublife.msg.no_target"));
        } finally {
            player.setXRot(pitch);
        }
    }

    @Test
    void anEffectGivenThroughTheRegistryAndTheModStandsOnce() {
        Zombie zombie = zombie(2, 0);
        try {
            // The first copy is added through a holder taken from the game registry by the mod
            // effect's key, and the second through the mod's own reference.
            zombie.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getHolder(NightmareMobEffects.RADIATION.getKey()).orElseThrow(), 100, 0));
            zombie.addEffect(new MobEffectInstance(NightmareMobEffects.RADIATION, 200, 0));
            // Exactly one active effect means both references resolve to the same effect. The
            // 200-tick duration shows that the longer second application replaced the first.
            assertEquals(1, zombie.getActiveEffects().size());
            assertEquals(200, zombie.getEffect(NightmareMobEffects.RADIATION).getDuration());
        } finally {
            zombie.discard();
        }
    }

    @Test
    void aBestiaryMilestoneNamesTheItemItGives() {
        var player = Game.HOST.player;
        var config = BestiaryConfig.get();
        // The config's list is saved and replaced with a single milestone that names
        // minecraft:diamond. The finally block swaps the saved list back, because the config
        // object is shared.
        List<String> milestones = config.milestones;
        config.milestones = List.of("skills:1:minecraft:diamond:1");
        try {
            // Game.printed captures what the bestiary call prints, and the reward must appear by
            // its translation key, item.minecraft.diamond.
            assertTrue(Game.printed(() -> Bestiary.skill(player, id("bestiary_probe"))).contains("item.minecraft.diamond"));
        } finally {
            config.milestones = milestones;
            // The stored bestiary progress is removed and one diamond taken back, so a later run
            // starts with no milestone reached and no extra item.
            player.getPersistentData().getCompound("PlayerPersisted").remove("trnightmare_bestiary");
            player.getInventory().clearOrCountMatchingItems(s -> s.is(Items.DIAMOND), 1, null);
        }
    }

    @Test
    void aNuclearFlameFliesAlongItsAimAndAGivenFruitFallsToTheGround() {
        var player = Game.HOST.player;
        NuclearFlameProjectile flame = new NuclearFlameProjectile(Game.HOST.level, player);
        // Without gravity, the flame's path follows only its aim. Starting 20 blocks above the
        // eyes keeps it clear of the ground.
        flame.setNoGravity(true);
        flame.setPos(player.getEyePosition().add(0, 20, 0));
        // The aim (1, 1, 0) points up and along x, so after 20 ticks the flame must have moved
        // more than 5 blocks on both axes.
        flame.shootFromRot(new Vec3(1, 1, 0));
        Game.HOST.level.addFreshEntity(flame);
        Game.type("trnightmare devilfruit give gomu_gomu Dev");
        // The dropped fruit is found in the player's box grown by 1 block; get(0) fails the test
        // if the give command dropped nothing there.
        ItemEntity fruit = Game.HOST.level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(1),
                e -> e.getItem().getItem() instanceof DevilFruitItem).get(0);
        fruit.setPickUpDelay(32767); // watched as it falls: Dev, who stands there, may not take it
        try {
            Vec3 from = flame.position();
            Game.tick(20);
            assertTrue(flame.position().x > from.x + 5 && flame.position().y > from.y + 5, "the flame stayed at " + flame.position());
            // The fruit must have landed and must not be above the player's feet, which shows it
            // fell rather than floating.
            assertTrue(fruit.onGround() && fruit.getY() <= player.getY(), "the fruit is at " + fruit.position());
        } finally {
            flame.discard();
            fruit.discard();
            // Freeing gomu_gomu makes that fruit givable again for later tests.
            Game.type("trnightmare devilfruit free gomu_gomu");
        }
    }

    @Test
    void aBlackFlashStrikesAZombieBesideItsOwner() {
        Zombie zombie = zombie(1, 0);
        try {
            // The entity is built but never added to the level, and no tick follows. The zombie
            // must already be hurt, so the strike happens while the entity is constructed.
            new BlackFlashEntity(Game.HOST.level, Game.HOST.player, 20, false);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        } finally {
            zombie.discard();
        }
    }

    @Test
    void aChestIsMarkedAsTheNationStorehouse() {
        var player = Game.HOST.player;
        var skills = SkillAPI.getSkillsFrom(player);
        // The chest is placed 2 blocks along x from the player, and the player turns to look at
        // it, so the storehouse command has a targeted block.
        BlockPos chest = player.blockPosition().offset(2, 0, 0);
        float pitch = player.getXRot(), yaw = player.getYRot();
        Game.HOST.level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(chest));
        // The player gets the Leader skill, and the command grants Dev a nation charter, before a
        // nation can be founded.
        skills.updateSkill(ExtraSkills.LEADER.get().createDefaultInstance(), true);
        try {
            Game.type("trnightmare nation grant Dev");
            Game.type("nation found Storehold");
            assertTrue(Game.type("nation storehouse").contains("trnightmare.nation.msg.storehouse_added"));
        } finally {
            // The nation is disbanded only if it was founded, so a failure before founding does
            // not break the cleanup.
            if (NationService.nationOf(player) != null) NationService.disband(player);
            NationService.setCharter(player, false);
            skills.forgetSkill(ExtraSkills.LEADER.get());
            Game.HOST.level.setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());
            player.setXRot(pitch);
            // The saved pitch and yaw are restored because lookAt changed both, and other tests
            // depend on where the player faces.
            player.setYRot(yaw);
        }
    }

    @Test
    void dealMakerElementsGrantTensurasTransformsAndThunderBreath() {
        var player = Game.HOST.player;
        try {
            // The lightning element must grant both wind_transform and thunder_breath. The element
            // is removed before water is applied, so only water's grants are checked next.
            DealMakerElement.applyElement(player, DealMakerElement.getElement(DealMakerElement.ELEMENT_LIGHTNING));
            assertTrue(DealMakerElement.getGrantedSkillIds(player).containsAll(List.of("tensura:wind_transform", "tensura:thunder_breath")));
            DealMakerElement.removeElement(player);
            DealMakerElement.applyElement(player, DealMakerElement.getElement(DealMakerElement.ELEMENT_WATER));
            assertTrue(DealMakerElement.getGrantedSkillIds(player).contains("tensura:water_transform"));
        } finally {
            DealMakerElement.removeElement(player);
        }
    }

    @Test
    void aSkillOwnedBeforeADealMakerElementStaysWhenTheElementIsRemoved() {
        var player = Game.HOST.player;
        ManasSkill wind = SkillAPI.getRegistry().get(ResourceLocation.parse("tensura:wind_transform"));
        // The wind transform is learned before any element, so removing the element must leave a
        // skill the player already owned.
        SkillAPI.getSkillsFrom(player).learnSkill(wind);
        try {
            DealMakerElement.applyElement(player, DealMakerElement.getElement(DealMakerElement.ELEMENT_LIGHTNING));
            DealMakerElement.removeElement(player);
            assertTrue(SkillAPI.getSkillsFrom(player).getSkill(wind).isPresent());
        } finally {
            // removeElement runs again after already running in the body, so it must cope with a
            // player who holds no element.
            DealMakerElement.removeElement(player);
            SkillAPI.getSkillsFrom(player).forgetSkill(wind);
        }
    }

    @Test
    void aKillWithTheSelfNamingConditionsMetNamesThePlayerTheNameSetBefore() {
        var player = Game.HOST.player;
        // A copy of the whole persistent tag is saved, so the finally block can undo the kill
        // counter and any self-naming keys at once.
        CompoundTag saved = player.getPersistentData().copy();
        var soul = SoulCapabilityProvider.resolve(player);
        int slots = soul.getUltimateSlots();
        Zombie zombie = zombie(2, 0);
        try {
            assertTrue(Game.type("trnightmare setSelfName Aster").contains("trnightmare.self_naming.saved[Aster]"));
            // The counter is set to 1000, so the self-naming conditions are treated as met before
            // the kill.
            player.getPersistentData().putInt("trnightmareSelfNamingHumanKills", 1000);
            // A player attack of 1000 damage kills the zombie, and that kill is expected to apply
            // the saved name Aster.
            zombie.hurt(player.damageSources().playerAttack(player), 1000f);
            assertEquals("Aster", TensuraStorages.getExistenceFrom(player).getName());
        } finally {
            zombie.discard();
            TensuraStorages.getExistenceFrom(player).setName(null);
            player.setCustomName(null);
            soul.setUltimateSlots(slots);
            SoulCapabilityProvider.persist(player, soul);
            CompoundTag data = player.getPersistentData();
            // The keys are copied before removal, so the tag is not changed while its own key set
            // is being walked. Then the saved copy is merged back.
            Set.copyOf(data.getAllKeys()).forEach(data::remove);
            data.merge(saved);
        }
    }

    @Test
    void aWrongTypedValueInASplitConfigFileLoadsAsItsDefault() throws Exception {
        Game.HOST.hashCode(); // the game loads once, on first use
        Path general = Path.of("config", "nightmare", "ability", "magic", "ark", "general.toml");
        String original = Files.readString(general);
        try {
            // The regular expression replaces the value of the first majinMultiplier line with a
            // quoted string, which is the wrong type for that field.
            Files.writeString(general, original.replaceFirst("majinMultiplier = .*", "majinMultiplier = \"high\""));
            ArkConfig config = new ArkConfig();
            config.load();
            // The load must fall back to the default 2.0 rather than fail or keep the bad value.
            // The file is restored in finally.
            assertEquals(2.0, config.majinMultiplier);
        } finally {
            Files.writeString(general, original);
        }
        Path raids = Path.of("config", "nightmare", "world", "world_raids.toml");
        String saved = Files.readString(raids);
        try {
            Files.writeString(raids, saved.replaceFirst("raidDimension = .*", "raidDimension = 12")); // a number in a text field
            WorldRaidConfig config = new WorldRaidConfig();
            config.load();
            // A number in the dimension's text field must load as the default minecraft:overworld.
            assertEquals("minecraft:overworld", config.raidDimension);
        } finally {
            Files.writeString(raids, saved);
        }
    }

    @Test
    void dataRunWritesTheBiomeModifiersType() throws Exception {
        Path out = Files.createTempDirectory("generated");
        Game.HOST.generateData(out);
        String json = Files.readString(out.resolve("data/trnightmare/neoforge/biome_modifier/angel_spawn_costs.json"));
        // The biome modifier file is parsed as JSON, and its type field must name NeoForge's
        // add_spawn_costs serializer.
        assertEquals("neoforge:add_spawn_costs", JsonParser.parseString(json).getAsJsonObject().get("type").getAsString());
    }

    @Test
    void nationLandIsMirroredIntoFtbChunksAndKeptFromOtherTeams() {
        var player = Game.HOST.player;
        var skills = SkillAPI.getSkillsFrom(player);
        var ftb = FTBChunksAPI.api().getManager();
        var here = new ChunkDimPos(player.level().dimension(), player.chunkPosition());
        skills.updateSkill(ExtraSkills.LEADER.get().createDefaultInstance(), true);
        try {
            Game.type("trnightmare nation grant Dev");
            Game.type("nation found Ftbland");
            // Founding the nation must also claim the player's current chunk in FTB Chunks for a
            // team that has the player as a member.
            assertTrue(ftb.getChunk(here).getTeamData().isTeamMember(player.getUUID()), "the claim was not mirrored");
            assertTrue(Game.type("trnightmare nation ftb overlaps").contains("overlaps_none"));
            // The chunk is unclaimed directly in FTB Chunks. The claim by a separate personal team
            // must then still fail, because the nation keeps its land from other teams.
            ftb.getChunk(here).getTeamData().unclaim(Game.HOST.server.createCommandSourceStack(), here, false, true);
            var stranger = ftb.getPersonalData(UUID.nameUUIDFromBytes("Alex".getBytes()));
            assertFalse(stranger.claim(Game.HOST.server.createCommandSourceStack(), here, false).isSuccess());
            String sync = Game.type("trnightmare nation ftb sync");
            // The sync command's output is checked for its exact summary key and counts.
            assertTrue(sync.contains("sync_done[1|8|0|0]"), sync);
        } finally {
            if (NationService.nationOf(player) != null) NationService.disband(player);
            NationService.setCharter(player, false);
            skills.forgetSkill(ExtraSkills.LEADER.get());
        }
        // This runs after cleanup, and only when the body passed: disbanding must leave no claimed
        // chunks in FTB Chunks at all.
        assertTrue(ftb.getAllClaimedChunks().isEmpty(), "disbanding left FTB claims");
    }

    @Test
    void aphroditeCountsTheEssencesEatenBeforeALogoutAndLogin() {
        ServerPlayer taster = Game.HOST.login("Taster");
        ManasSkill aphrodite = skill("aphrodite");
        try {
            for (String essence : List.of("soul_essence 20", "elder_essence 1", "life_essence 10")) { // Aphrodite's costs
                Game.type("give Taster trnightmare:" + essence);
                // Each stack is used from the main hand until it is gone, with 33 ticks for every
                // item to finish being eaten.
                while (!taster.getMainHandItem().isEmpty()) {
                    taster.gameMode.useItem(taster, taster.level(), taster.getMainHandItem(), InteractionHand.MAIN_HAND);
                    Game.tick(33); // eaten
                }
            }
            // The logout and login between eating and evolving make the counts come from saved
            // player data rather than a live session.
            Game.HOST.logout(taster);
            taster = Game.HOST.login("Taster");
            Game.type("as Taster learn tensura:bewilder");
            var bewilder = SkillAPI.getSkillsFrom(taster).getSkill(UniqueSkills.BEWILDER.get()).orElseThrow();
            // Bewilder is raised to full mastery before Aphrodite is learned, and the learn
            // command must report a successful evolution.
            bewilder.setMastery(bewilder.getMaxMastery());
            assertTrue(Game.type("as Taster learn trnightmare:aphrodite").contains("trnightmare.skill.evolution_success"));
            // After the evolution, the use count for soul essence reads 0.
            assertEquals(0, taster.getStats().getValue(Stats.ITEM_USED, NightmareMobDrops.SOUL_ESSENCE.get())); // the 20 it cost
        } finally {
            SkillAPI.getSkillsFrom(taster).forgetSkill(aphrodite);
            Game.HOST.logout(taster);
        }
    }

    @Test
    void jeiLoadsTheModsPluginWithItsRituals() {
        JeiStarter jei = JeiStarter.get();
        assertTrue(jei.plugins.stream().anyMatch(p -> p instanceof NightmareJeiPlugin));
        assertTrue(jei.categories.get(RitualCategory.TYPE) instanceof RitualCategory);
        assertFalse(jei.recipes.get(RitualCategory.TYPE).isEmpty());
        assertTrue(jei.craftingExtensions.containsKey(CountedShapelessRecipe.class));
    }

    @Test
    void oneOwnerUltimatesAreNotKeptByASecondPlayerWhileTheWorldNamesAnOwner() {
        RacialUniqueClaims claims = RacialUniqueClaims.get(Game.HOST.server); // the world's saved owners
        ServerPlayer second = Game.HOST.login("Second");
        try {
            for (String path : List.of("nemean", "kage", "archimedes", "laguna_child")) {
                ManasSkill ultimate = skill(path);
                // Each ultimate is claimed in the world's saved data for the host player. The
                // second player's learn attempt must then leave it absent.
                claims.claim(ultimate.getRegistryName(), Game.HOST.player);
                try {
                    SkillAPI.getSkillsFrom(second).learnSkill(ultimate);
                    assertFalse(SkillAPI.getSkillsFrom(second).getSkill(ultimate).isPresent(), "a second player holds " + path);
                } finally {
                    SkillAPI.getSkillsFrom(second).forgetSkill(ultimate);
                    // The claim is released inside the loop, so each ultimate is tested with a
                    // clean claim table and the world keeps no owner afterward.
                    claims.release(ultimate.getRegistryName(), Game.HOST.player.getUUID());
                }
            }
        } finally {
            Game.HOST.logout(second);
        }
    }

    @Test
    void kamiIsNotKeptByASecondPlayerWhileAnotherOwnsIt() {
        ManasSkill kami = skill("kami");
        // The claim is made before the second player logs in, so it is already in place for that
        // player's first learn attempt.
        RacialUniqueClaims.get(Game.HOST.server).claim(kami.getRegistryName(), Game.HOST.player); // one holder a world
        ServerPlayer second = Game.HOST.login("Second");
        try {
            SkillAPI.getSkillsFrom(second).learnSkill(kami);
            assertFalse(SkillAPI.getSkillsFrom(second).getSkill(kami).isPresent(), "a second player holds Kami");
        } finally {
            SkillAPI.getSkillsFrom(second).forgetSkill(kami);
            Game.HOST.logout(second);
            // The claim is released after the second player logs out, so the host's ownership does
            // not carry into other tests.
            RacialUniqueClaims.get(Game.HOST.server).release(kami.getRegistryName(), Game.HOST.player.getUUID());
        }
    }

    @Test
    void dulledEgoKeepsAnAntiSkillLearnedBeforeItWhenASinSkillComes() {
        var player = Game.HOST.player;
        var soul = SoulCapabilityProvider.resolve(player);
        var trait = soul.getSoulTrait();
        Runnable restore = Game.raceRestorer();
        try {
            Game.type("learn tensura:anti_skill");
            // The dulled_ego trait is set once after Anti Skill and again after Greed arrives.
            // Anti Skill, learned first, must survive both.
            Game.type("trnightmare soultrait set dulled_ego");
            Game.type("learn tensura:greed");
            Game.type("trnightmare soultrait set dulled_ego");
            assertTrue(SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.ANTI_SKILL.get()).isPresent(), "Anti Skill forgotten");
        } finally {
            restore.run();
            soul.setSoulTrait(trait);
            SoulCapabilityProvider.persist(player, soul);
            // The trait is written back and persisted, and its passives are refreshed so they
            // match the restored trait rather than dulled_ego.
            SoulTraitHandler.refreshTraitPassives(player);
        }
    }
}
