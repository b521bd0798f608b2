/*
 * Checks hooks that only run as the game itself runs: the server start event, tick handlers for
 * egos and for toggled or held skills, a mob's spell casting and an entity's first tick. Each test
 * sets the host player's or a mob's state directly, then advances the game with Game.tick or posts
 * an event, and reads the outcome back. Finally blocks undo what each test changed and discard the
 * mobs it spawned.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TenebrosumHelper;
import com.github.ixrotro.trnightmare.entity.ogre.OgreEntity;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellAnchor;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellCompiler;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellDesign;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellProgression;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellSubordinates;
import com.github.ixrotro.trnightmare.feature.title.TitleEditor;
import com.github.ixrotro.trnightmare.feature.title.TitleRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.Test;

/**
 * The mod's own ticks, handlers and hooks that the running game reaches: saved titles, an ego's gain cooldown, a toggled
 * skill's tick, Eyaluth's toggled reactor, Tenebrosum's transference grant, Cadence's field, a creature's channeled
 * spell, an ogre's first tick.
 */
class OwnTicksTest {

    @Test
    void aTitleMadeInTheEditorIsKnownAfterARestart() {
        ResourceLocation id = Game.id("kept_title");
        // Creates the title through the editor's create action with a JSON name and description.
        TitleEditor.handle(Game.HOST.player, TitleEditor.ACTION_CREATE, "kept_title", "{\"name\":\"Kept\",\"description\":\"Kept over a restart\"}");
        try {
            assertTrue(TitleRegistry.get(id).isPresent(), "the editor made no title");
            // A restarted game knows only the built-in titles until its start loads the world's saved ones.
            TitleRegistry.removeRuntimeTitle(id);
            // Posting the start event is what reloads saved titles, and the grant command below
            // succeeds only if the reload found this one.
            Host.post(NeoForge.EVENT_BUS, new ServerStartingEvent(Game.HOST.server));
            String out = Game.type("trnightmare title admin grant Dev trnightmare:kept_title");
            assertTrue(out.contains("trnightmare.title.granted"), out);
        } finally {
            // Deletes the saved title as well as the runtime one, so it does not carry into later
            // starts.
            TitleEditor.delete(Game.HOST.server, id);
        }
    }

    @Test
    void anEgoGainsAdmirationAgainOnceItsCooldownHasFallen() {
        var egos = EgoAPI.getFrom(Game.HOST.player);
        Game.type("trnightmare ego spawn trnightmare:empty trnightmare:magic_regeneration 10 0 0 1");
        EgoInstance ego = egos.getEgos().stream().filter(e -> e.getEgo() == EgoAPI.getEgoRegistry()
                .get(Game.id("empty"))).findFirst().orElseThrow();
        try {
            // The first gain of 2 lands. The second, straight after, falls inside the cooldown and
            // is dropped, so admiration stays 2.
            ego.gainAdmiration(2);
            assertEquals(2, ego.getAdmiration());
            ego.gainAdmiration(2);
            assertEquals(2, ego.getAdmiration(), "a gain landed inside the cooldown");
            // Waits the whole cooldown plus 100 spare ticks, after which a third gain brings
            // admiration from 2 to 4.
            Game.tick(EgoInstance.POINT_GAIN_COOLDOWN_TICKS + 100);
            ego.gainAdmiration(2);
            assertEquals(4, ego.getAdmiration(), "the cooldown never fell");
        } finally {
            egos.removeEgo(ego);
        }
    }

    @Test
    void glitcherHealsItsUserEachTickWhileToggled() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        // Health is set to half so 20 ticks of healing cannot be cut off at the maximum.
        float health = player.getHealth(), half = player.getMaxHealth() / 2;
        assertTrue(storage.learnSkill(Game.skill("glitcher")));
        try {
            Game.type("toggle trnightmare:glitcher");
            player.setHealth(half);
            Game.tick(20);
            // Expects 0.25% of max health per tick for 20 ticks. With max health 20 that is 20 ×
            // 20 × 0.0025 = 1 point, so 10 becomes 11.
            assertEquals(half + 20 * player.getMaxHealth() * 0.0025F, player.getHealth(), 1e-3, "the toggled skill healed nothing");
        } finally {
            storage.forgetSkill(Game.skill("glitcher"));
            player.setHealth(health);
        }
    }

    @Test
    void eyaluthsAscendantFormRunsItsReactorOnceInAHundredTicksWhileToggled() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        var existence = TensuraStorages.getExistenceFrom(player);
        var maxMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        double magicule = existence.getMagicule(), max = maxMagicule.getBaseValue();
        assertTrue(storage.learnSkill(Game.skill("eyaluth")));
        Runnable restoreSlot = Game.slotRestorer();
        try {
            var eyaluth = storage.getSkill(Game.skill("eyaluth")).orElseThrow();
            eyaluth.setMastery(eyaluth.getMaxMastery());
            Game.type("slot 1 trnightmare:eyaluth 1");
            Game.type("toggle trnightmare:eyaluth");
            assertTrue(eyaluth.isToggled());
            // A base of 10000 and an empty pool make the reactor the only source of magicule over
            // the 100 ticks.
            maxMagicule.setBaseValue(10000);
            existence.setMagicule(0);
            Game.tick(100);
            // Compares with the attribute's full value, modifiers included. With no modifiers that
            // is 10000 × 0.07 = 700, and a second run in the window would give 1400.
            assertEquals(player.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * 0.07, existence.getMagicule(), 1e-6,
                    "the toggled reactor did not gain 7% of the maximum once in 100 ticks");
        } finally {
            storage.forgetSkill(Game.skill("eyaluth"));
            // Clears Rampage in case the toggled form applied it, then restores max magicule, pool
            // and slot.
            player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
            maxMagicule.setBaseValue(max);
            existence.setMagicule(magicule);
            restoreSlot.run();
        }
    }

    @Test
    void tenebrosumsTransferenceGrantsASkillTheHighTierKept() {
        var player = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(player);
        var maxMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        double max = maxMagicule.getBaseValue();
        boolean lord = existence.isTrueDemonLord();
        CompoundTag root = TenebrosumHelper.root(player);
        try {
            // A max magicule of 2,000,000 and true demon lord status are what this test relies on
            // for the high tier.
            maxMagicule.setBaseValue(2_000_000);
            existence.setTrueDemonLord(true);
            // The high tier's snapshot keeps Lucifer, which the normal tier's leaves out.
            ListTag kept = new ListTag();
            kept.add(StringTag.valueOf("trnightmare:lucifer"));
            root.put(TenebrosumHelper.TAG_TRANSFERENCE_SKILLS, kept);
            root.putBoolean(TenebrosumHelper.TAG_TRANSFERENCE_ENABLED, true);
            // Twenty ticks give the transference tick time to run. Success is read from the skill
            // list kept by the skill_storage skill.
            Game.tick(20);
            assertTrue(SkillStorageHelper.readStorage(SkillStorageHelper.findStorageInstance(player)).contains(Game.id("lucifer")));
        } finally {
            root.remove(TenebrosumHelper.TAG_TRANSFERENCE_SKILLS);
            root.remove(TenebrosumHelper.TAG_TRANSFERENCE_ENABLED);
            // Forgets skill_storage, which holds the granted skill, after the transference tags
            // are removed.
            SkillAPI.getSkillsFrom(player).forgetSkill(Game.skill("skill_storage"));
            maxMagicule.setBaseValue(max);
            existence.setTrueDemonLord(lord);
        }
    }

    /** Horizontal speed a zombie beside Dev keeps after one tick that starts at 1 block a tick. */
    private static double speedAfterATick(Zombie zombie) {
        // Places the zombie 1.5 blocks along x from the player with a velocity of 1 along z, so
        // the result shows how much of that speed one tick keeps.
        zombie.moveTo(Game.HOST.player.getX() + 1.5, Game.HOST.player.getY(), Game.HOST.player.getZ());
        zombie.setDeltaMovement(new Vec3(0, 0, 1));
        Game.tick(1);
        return zombie.getDeltaMovement().horizontalDistance();
    }

    @Test
    void cadencesTimeControlSlowsAMobInItsField() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule();
        assertTrue(storage.learnSkill(Game.skill("cadence")));
        Runnable restoreSlot = Game.slotRestorer();
        Zombie zombie = Game.zombie(1.5, 0);
        try {
            existence.setMagicule(20000);
            // Measured first with no field, as the baseline.
            double free = speedAfterATick(zombie);
            Game.type("slot 1 trnightmare:cadence 2");
            // Holds the ability key for mode 2 and gives the field two ticks to start before
            // measuring again.
            Game.type("keydown key.tensura.ability_1");
            Game.tick(2);
            double slowed = speedAfterATick(zombie);
            Game.type("keyup key.tensura.ability_1");
            assertTrue(free > 0, "the zombie kept no speed");
            // The field must halve speed exactly; for example, a baseline of 0.6 must come out
            // 0.3.
            assertEquals(free * 0.5, slowed, 1e-6, "the field did not halve the zombie's speed");
        } finally {
            zombie.discard();
            storage.forgetSkill(Game.skill("cadence"));
            existence.setMagicule(magicule);
            restoreSlot.run();
        }
    }

    @Test
    void aCreatureCastsAChanneledSpellAboveItsPlainPower() {
        SpellDesign design = new SpellDesign();
        design.form = SpellForm.BURST;
        design.anchor = SpellAnchor.SELF;
        design.modifiers.add("channeled");
        Zombie caster = Game.zombie(8, 0), target = Game.zombie(9, 0);
        try {
            for (Zombie zombie : new Zombie[] {caster, target}) {
                // Both mobs get 10000 health, so neither dies and the target's loss can be
                // measured.
                zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10000);
                zombie.setHealth(10000);
            }
            // Gives the caster a large magicule pool and teaches it the spell by writing the
            // shareable design into its subordinate spell list.
            TensuraStorages.getExistenceFrom(caster).setMagicule(1000000);
            CompoundTag entry = new CompoundTag();
            entry.put("spell", design.shareable());
            ListTag taught = new ListTag();
            taught.add(entry);
            caster.getPersistentData().put(SpellSubordinates.TAG, taught);
            caster.setTarget(target);
            // Sixty ticks let the caster act on its target with the taught spell.
            Game.tick(60);
            // The baseline is the design compiled for tier(0, false); the target's loss from 10000
            // must exceed it.
            float power = SpellCompiler.compile(design, SpellProgression.tier(0, false)).power;
            assertTrue(10000 - target.getHealth() > power, "the target took " + (10000 - target.getHealth()) + " of plain power " + power);
        } finally {
            caster.discard();
            target.discard();
        }
    }

    @Test
    void anOgresFirstTickLeavesItFreeOfMagiculePoison() {
        Game.type("summon trnightmare:ogre ~ ~ ~5");
        // Finds the summoned ogre within 8 blocks of the player; getFirst throws if none was
        // summoned.
        var ogre = Game.HOST.level.getEntitiesOfClass(OgreEntity.class, Game.HOST.player.getBoundingBox().inflate(8), e -> true).getFirst();
        try {
            Game.tick(1); // its first tick rolls its energy and clears magicule poison
            assertFalse(ogre.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON)));
        } finally {
            ogre.discard();
        }
    }
}
