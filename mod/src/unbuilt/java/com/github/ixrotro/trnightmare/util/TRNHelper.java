/*
 * Static helpers and Forge event listeners for the mod's skill and combat rules: mastery checks
 * that gate skill evolution, command-driven evolutions that learn a new skill and may drop its
 * prerequisites, a damage cap, severance clearing, a plunder blacklist, forwarding of equipment
 * changes to weapon classes, angelic skill learning and evolution, look-direction targeting, and
 * god-class skill ownership limits. The plunder blacklist spans two listeners: onSkillPlunder
 * writes a per-skill flag into the player's persistent "PlunderedSkills" compound and
 * onSkillUnlock reads it to cancel the unlock. Angelic skill handling relies on the configured id
 * lists in SkillTagLists and the EVOLUTION_IDS map filled in the static block. God-class checks
 * read owner lists from GodClassSkillHandler saved data and compare them against config limits.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.handler.GodClassSkillHandler;
import com.github.ixrotro.trnightmare.main.weapon.Caliburn;
import com.github.ixrotro.trnightmare.main.weapon.DivineAxeRhitta;
import com.github.ixrotro.trnightmare.main.weapon.Excalibur;
import com.github.ixrotro.trnightmare.main.weapon.GalandHalberd;
import com.github.ixrotro.trnightmare.main.weapon.LostvayneSword;
import com.github.ixrotro.trnightmare.main.weapon.NodensScythe;
import com.github.ixrotro.trnightmare.main.weapon.NodensTheWorld;
import com.github.ixrotro.trnightmare.main.weapon.ReinhardtLongSwordLock;
import com.github.ixrotro.trnightmare.main.weapon.ReinhardtLongSwordUnlock;
import com.github.ixrotro.trnightmare.main.weapon.Terrablade;
import com.github.ixrotro.trnightmare.main.weapon.TheAsuraSword;
import com.github.ixrotro.trnightmare.main.weapon.TheWorldSword;
import com.github.ixrotro.trnightmare.main.weapon.ark;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.manascore.skill.SkillRegistry;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.effects.ITensuraEffectsCapability;
import com.github.manasmods.tensura.capability.effects.TensuraEffectsCapability;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.event.SkillPlunderEvent;
import com.github.manasmods.tensura.handler.CapabilityHandler;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;

import io.github.Memoires.trmysticism.world.MysticismGamerules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.RegistryObject;

public class TRNHelper {

    /**
     * Returns true only when every listed skill is both learned and mastered; a skill the entity
     * lacks maps to false through orElse, and the loop stops at the first failure. An empty list
     * yields true.
     */
    public static boolean ultimateEvolution(LivingEntity living, List<TensuraSkill> reqs) { // Method for Ultimate Skills
        SkillStorage storage = SkillAPI.getSkillsFrom(living);

        for (TensuraSkill skill : reqs) {
            boolean isMastered = storage.getSkill(skill).map(skillInstance -> skillInstance.isMastered(living)).orElse(false);
            if (!isMastered) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each element of the three lists is cast to ManasSkill, so a non-skill element throws
     * ClassCastException instead of failing the check. The lists are checked melee, then utility,
     * then projectile, and the first unmastered or missing art returns false; if all three lists
     * are empty the result is true.
     */
    public static boolean magicEvolution(LivingEntity living, List<Object> Melee, List<Object> Util, List<Object> Proj) { // Method for Magic Arts evolution
        SkillStorage storage = SkillAPI.getSkillsFrom(living);

        for (Object MeleeArt : Melee) {
            boolean isMastered = storage.getSkill((ManasSkill) MeleeArt).map(skillInstance -> skillInstance.isMastered(living)).orElse(false);
            if (!isMastered) {
                return false;
            }
        }
        for (Object UtilitaryArt : Util) {
            boolean isMastered = storage.getSkill((ManasSkill) UtilitaryArt).map(skillInstance -> skillInstance.isMastered(living)).orElse(false);
            if (!isMastered) {
                return false;
            }
        }
        for (Object ProjectileArt : Proj) {
            boolean isMastered = storage.getSkill((ManasSkill) ProjectileArt).map(skillInstance -> skillInstance.isMastered(living)).orElse(false);
            if (!isMastered) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects entities in a cube of half-width r around the center, skipping those for which
     * m_5833_ is true, then keeps only those inside a sphere of radius r by comparing squared
     * distance with r * r. For r = 4 an entity offset by (4, 4, 4) is inside the cube but has
     * squared distance 48 > 16, so it is dropped.
     */
    public static List<Entity> drawCircle(LivingEntity center, int r, boolean ignoreAllies) {
        AABB aoe = new AABB(center.m_20185_() - r, center.m_20186_() - r, center.m_20189_() - r, center.m_20185_() + r, center.m_20186_() + r, center.m_20189_() + r);
        List<Entity> subjects = center.m_9236_().m_6249_((Entity) null, aoe, (e) -> !e.m_5833_());
        List<Entity> targets = new ArrayList();
        Vec3 centerVec = center.m_20182_();
        Iterator<Entity> iterator = subjects.iterator();

        while (iterator.hasNext()) {
            Entity subject = iterator.next();
            double distance = subject.m_20238_(centerVec);
            // The negated greater-than keeps entities at exactly distance r, for example a squared
            // distance of 16 with r = 4.
            if (!(distance > (double) (r * r))) {
                if (ignoreAllies) {
                    // With ignoreAllies the center itself is removed along with anything whose
                    // m_7307_ check against the center passes; without it the center is returned
                    // too, since it lies at distance zero.
                    if (subject != center && !subject.m_7307_(center)) {
                        targets.add(subject);
                    }
                } else {
                    targets.add(subject);
                }
            }
        }

        return targets;
    }

    /**
     * Same mastery rule as ultimateEvolution: every listed skill must be learned and mastered, and
     * an empty list passes.
     */
    public static boolean meetsSkillRequirement(Player player, List<TensuraSkill> requirements) {
        return ultimateEvolution(player, requirements);
    }

    /**
     * An id that is not in the skill registry makes requireNonNull throw a NullPointerException
     * rather than returning false.
     */
    public static boolean meetsMSkillRequirement(Player player, ResourceLocation requirement) {
        return SkillUtils.isSkillMastered(player, Objects.requireNonNull((ManasSkill) SkillAPI.getSkillRegistry().getValue(requirement)));
    }

    /**
     * Does nothing when the player already has the resulting skill. Otherwise the new skill is
     * learned with a NoMagiculeCost flag, and only when learnSkill reports success is the
     * prerequisite possibly forgotten and the success text sent to the command source rather than
     * to the player.
     */
    public static void evolveSkill(CommandSourceStack source, Player player, Skill requiredSkill, Skill resultingSkill, String successMessage) {
        boolean playerHasEvolvedSkill = SkillUtils.hasSkill(player, resultingSkill);
        if (!playerHasEvolvedSkill) {
            TensuraSkillInstance newInstance = new TensuraSkillInstance(resultingSkill);
            // The flag is written into the instance tag before learning, so the stored instance
            // carries it from the start.
            newInstance.getOrCreateTag().m_128379_("NoMagiculeCost", true);
            if (SkillAPI.getSkillsFrom(player).learnSkill(newInstance)) {
                // When this gamerule is off the player keeps both the prerequisite and the new
                // skill.
                if (player.m_9236_().m_46469_().m_46207_(MysticismGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                    SkillStorage storage = SkillAPI.getSkillsFrom(player);
                    // Regeneration skills are never taken away on upgrade
                    if (storage.getSkill(requiredSkill).isPresent() && !requiredSkill.equals(CommonSkills.SELF_REGENERATION.get()) && !requiredSkill.equals(ExtraSkills.ULTRASPEED_REGENERATION.get())) {
                        storage.forgetSkill(requiredSkill);
                    }
                }
                Component message = Component.m_237113_("§7Success! §9" + successMessage);
                source.m_81354_(message, false);
            }
        }

    }

    /**
     * Same flow as evolveSkill but with two prerequisites; each is forgotten only if still
     * present, and no regeneration exemption applies here.
     */
    public static void evolveTwoSkills(CommandSourceStack source, Player player, Skill requiredSkill, Skill requiredSkill2, Skill resultingSkill, String successMessage) {
        boolean playerHasEvolvedSkill = SkillUtils.hasSkill(player, resultingSkill);
        if (!playerHasEvolvedSkill) {
            TensuraSkillInstance newInstance = new TensuraSkillInstance(resultingSkill);
            newInstance.getOrCreateTag().m_128379_("NoMagiculeCost", true);
            // Forgetting and the message both depend on learnSkill succeeding, so a refused learn
            // leaves the prerequisites in place.
            if (SkillAPI.getSkillsFrom(player).learnSkill(newInstance)) {
                if (player.m_9236_().m_46469_().m_46207_(MysticismGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                    SkillStorage storage = SkillAPI.getSkillsFrom(player);
                    storage.getSkill(requiredSkill).ifPresent(storage::forgetSkill);
                    storage.getSkill(requiredSkill2).ifPresent(storage::forgetSkill);
                }

                Component message = Component.m_237113_("§7Success! §9" + successMessage);
                source.m_81354_(message, false);
            }
        }

    }

    /**
     * Adds a magic-art gate to the single-prerequisite evolution: every art in the three lists
     * must be mastered before the skill is learned. Only requiredSkill can be forgotten
     * afterwards; the arts themselves are never removed.
     */
    public static void evolveComplexSkill(CommandSourceStack source, Player player, Skill requiredSkill, Skill resultingSkill, List<Object> Melee, List<Object> Util, List<Object> Proj, String successMessage) {
        boolean playerHasEvolvedSkill = SkillUtils.hasSkill(player, resultingSkill);
        // hasSkill is tested first, so magicEvolution is skipped entirely when the result is
        // already owned.
        if (!playerHasEvolvedSkill && magicEvolution(player, Melee, Util, Proj)) {
            TensuraSkillInstance newInstance = new TensuraSkillInstance(resultingSkill);
            newInstance.getOrCreateTag().m_128379_("NoMagiculeCost", true);
            if (SkillAPI.getSkillsFrom(player).learnSkill(newInstance)) {
                if (player.m_9236_().m_46469_().m_46207_(MysticismGamerules.LOSE_UNIQUE_ON_UPGRADE)) {
                    SkillStorage storage = SkillAPI.getSkillsFrom(player);
                    storage.getSkill(requiredSkill).ifPresent(storage::forgetSkill);
                }

                Component message = Component.m_237113_("§7Success! §9" + successMessage);
                source.m_81354_(message, false);
            }
        }

    }

    /**
     * Returns 0 when the player has no Tensura player capability.
     */
    public static int getSoulPoints(Player player) {
        ITensuraPlayerCapability cap = (ITensuraPlayerCapability) CapabilityHandler.getCapability(player, TensuraPlayerCapability.CAPABILITY);
        return cap == null ? 0 : cap.getSoulPoints();
    }

    /**
     * A player without the capability is treated as not being a hero egg.
     */
    public static boolean isHeroEgg(Player player) {
        ITensuraPlayerCapability cap = (ITensuraPlayerCapability) CapabilityHandler.getCapability(player, TensuraPlayerCapability.CAPABILITY);
        return cap != null && cap.isHeroEgg();
    }

    /**
     * Clamps every living damage event to the configured universal cap; a cap of 0 or below turns
     * the clamp off. With a cap of 500, a 1200-point hit becomes 500 and a 300-point hit is left
     * unchanged.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        // The config value is read as an Integer and widened to double, so the cap can only be a
        // whole number.
        double cap = (double) (Integer) NightmareMechanicConfig.INSTANCE.UNIVERSAL_DAMAGE_CAP.get().intValue();
        if (cap > 0.0) {
            float amount = event.getAmount();
            if (amount > cap) {
                event.setAmount((float) cap);
            }
        }

    }

    /**
     * Both this listener and onDamage handle the same LivingDamageEvent, and nothing in this class
     * orders them. A damaged player holding any one of the six listed skills has severance amount
     * and removal timer reset to zero and the capability synced, so severance does not build up
     * for these holders.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (SkillUtils.hasSkill(player, (ManasSkill) UniqueSkills.INVERSION.get()) || SkillUtils.hasSkill(player, (ManasSkill) UltimateSkills.ISRAFIL.get()) || SkillUtils.hasSkill(player, (ManasSkill) UltimateSkills.METIS.get()) || SkillUtils.hasSkill(player, (ManasSkill) UltimateSkills.CTHULHU.get()) || SkillUtils.hasSkill(player, (ManasSkill) UltimateSkills.LUCIFER.get()) || SkillUtils.hasSkill(player, (ManasSkill) UltimateSkills.NODENS.get())) {
                TensuraEffectsCapability.getFrom(player).ifPresent((effects) -> {
                    ITensuraEffectsCapability tensuraEffects = (ITensuraEffectsCapability) effects;
                    tensuraEffects.setSeveranceAmount(0.0);
                    tensuraEffects.setSeveranceRemoveSec(0);
                    TensuraEffectsCapability.sync(player);
                });
            }

        }
    }

    /**
     * Returns false for a null skill or one whose id cannot be resolved; otherwise it checks
     * whether the id's string form, such as namespace:path, appears in the BlacklistedSkills
     * config list.
     */
    public static boolean isSkillBlacklisted(ManasSkill skill) {
        if (skill == null) {
            return false;
        } else {
            ResourceLocation id = SkillUtils.getSkillId(skill);
            return id == null ? false : ((List) NightmareMechanicConfig.INSTANCE.BlacklistedSkills.get()).contains(id.toString());
        }
    }

    /**
     * Only players are tracked. When the plundered skill is blacklisted, a true flag keyed by the
     * skill's registry name is stored, which onSkillUnlock later reads to cancel the matching
     * unlock.
     */
    @SubscribeEvent
    public static void onSkillPlunder(SkillPlunderEvent event) {
        Entity plunderer = event.getPlunderer();
        ManasSkill plunderedSkill = event.getSkill();
        if (plunderer instanceof Player player) {
            if (isSkillBlacklisted(plunderedSkill)) {
                CompoundTag persistentData = player.getPersistentData();
                CompoundTag plunderedTag = persistentData.m_128469_("PlunderedSkills");
                plunderedTag.m_128379_(plunderedSkill.getRegistryName().toString(), true);
                // Puts the compound back into persistent data so the flag is kept even when the
                // compound was newly created by the read above.
                persistentData.m_128365_("PlunderedSkills", plunderedTag);
                player.m_213846_(Component.m_237113_("This skill was plundered and is now blacklisted!").m_130940_(ChatFormatting.LIGHT_PURPLE));
            }

        }
    }

    /**
     * HIGHEST priority lets this listener cancel the unlock before lower-priority listeners see
     * it.
     */
    @SubscribeEvent(
            priority = EventPriority.HIGHEST
    )
    public static void onSkillUnlock(UnlockSkillEvent event) {
        Entity entity = event.getEntity();
        ManasSkill skill = event.getSkillInstance().getSkill();
        if (entity instanceof Player player) {
            CompoundTag persistentData = player.getPersistentData();
            CompoundTag plunderedTag = persistentData.m_128469_("PlunderedSkills");
            // A missing compound or missing key reads as false, so skills that were never flagged
            // unlock normally.
            if (plunderedTag.m_128471_(skill.getRegistryName().toString())) {
                event.setCanceled(true);
                player.m_213846_(Component.m_237113_("You can't plunder blacklisted skills!").m_130940_(ChatFormatting.RED));
                // Removes the whole PlunderedSkills compound, not just this skill's key, so every
                // recorded flag is cleared after the first blocked unlock.
                persistentData.m_128473_("PlunderedSkills");
            }

        }
    }

    /**
     * Runs only when the old and new stacks differ according to m_41746_. Each of the thirteen
     * weapon classes then receives the same new stack, old stack, entity and slot, in the fixed
     * order listed.
     */
    @SubscribeEvent
    public static void updateEnchantments(LivingEquipmentChangeEvent event) {
        ItemStack itemTo = event.getTo();
        ItemStack itemFrom = event.getFrom();
        if (!ItemStack.m_41746_(itemTo, itemFrom)) {
            LivingEntity entity = event.getEntity();
            ark.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            Caliburn.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            DivineAxeRhitta.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            Excalibur.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            GalandHalberd.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            LostvayneSword.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            NodensScythe.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            NodensTheWorld.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            ReinhardtLongSwordLock.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            ReinhardtLongSwordUnlock.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            Terrablade.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            TheAsuraSword.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
            TheWorldSword.applyEnchants(itemTo, itemFrom, entity, event.getSlot());
        }

    }

    /**
     * The kill count comes from the ServerPlayer statistics, so on the client side this always
     * returns 0.
     */
    public static int getPlayerKills(Player player) {
        if (player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            return serverPlayer.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12938_));
        } else {
            return 0;
        }
    }

    /**
     * Scans a 64-block sphere around the owner, including the owner, and returns true if any dead
     * living entity there reports, through m_21188_, a player whose UUID equals the attacker's.
     * The owner is used only as the scan center; the match goes by UUID alone.
     */
    public static boolean hasKilledSubordinate(Player attacker, Player owner) {
        List<Entity> nearbyEntities = drawCircle(owner, 64, false);

        for (Entity entity : nearbyEntities) {
            if (entity instanceof LivingEntity e && e.m_21224_() && e.m_21188_() instanceof Player killer
                    && killer.m_20148_().equals(attacker.m_20148_())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the race's registry name against the ten ids in FALLEN_RACES; a race outside that
     * set returns false.
     */
    public static boolean isFallenAngel(Player player) {
        ResourceLocation playerRace = TensuraPlayerCapability.getRace(player).getRegistryName();
        return FALLEN_RACES.contains(playerRace);
    }

    /**
     * Adds amount to the current EP through the capability setter, so a negative amount lowers EP;
     * if the player has no EP capability nothing happens.
     */
    public static void giveEP(Player player, double amount) {
        TensuraEPCapability.getFrom(player).ifPresent((given) -> {
            ITensuraEPCapability epCap = (ITensuraEPCapability) given;
            double current = epCap.getCurrentEP();
            epCap.setCurrentEP(player, current + amount);
        });
    }

    /**
     * Builds a candidate list from every registered skill whose id string is in the ANGELIC config
     * list and which the player does not already have, then picks one uniformly with the player's
     * random source. With three candidates the index is 0, 1 or 2. An empty list means no skill
     * and no message.
     */
    public static void tryLearnRandomAngelicSkill(Player player) {
        List<ManasSkill> candidates = new ArrayList();
        Iterator iterator = SkillRegistry.SKILLS.getEntries().iterator();

        while (iterator.hasNext()) {
            RegistryObject<ManasSkill> entry = (RegistryObject) iterator.next();
            ManasSkill skill = (ManasSkill) entry.get();
            if (SkillTagLists.ANGELIC.contains(SkillUtils.getSkillId(skill).toString()) && !SkillUtils.hasSkill(player, skill)) {
                candidates.add(skill);
            }
        }

        if (!candidates.isEmpty()) {
            ManasSkill chosen = (ManasSkill) candidates.get(player.m_217043_().m_188503_(candidates.size()));
            if (SkillUtils.learnSkill(player, chosen)) {
                // The message is sent only after a successful learn; a chosen skill that is not a
                // TensuraSkill is shown as Unknown Skill.
                Component msg = Component.m_237110_("trnightmare.michael.judgment.learn", new Object[]{chosen instanceof TensuraSkill ? ((TensuraSkill) chosen).getColoredName() : Component.m_237113_("Unknown Skill")}).m_130940_(ChatFormatting.AQUA);
                SkillHelper.comingSoonMessage(player, msg);
            }
        }

    }

    /**
     * Evolves at most one angelic skill per call: the first learned skill that is in the ANGELIC
     * list and has an EVOLUTION_IDS entry is replaced by its evolved form. If tensura:great_sage
     * is listed as angelic and learned, the player gains btrultima:raphael and loses great_sage.
     */
    public static void tryEvolveAngelicSkill(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Iterator iterator = storage.getLearnedSkills().iterator();

        while (iterator.hasNext()) {
            ManasSkillInstance instance = (ManasSkillInstance) iterator.next();
            ManasSkill baseSkill = instance.getSkill();
            if (SkillTagLists.ANGELIC.contains(SkillUtils.getSkillId(baseSkill).toString())) {
                ManasSkill evolved = getEvolvedForm(baseSkill);
                if (evolved != null) {
                    if (storage.learnSkill(evolved)) {
                        // The old instance is forgotten only after the evolved skill was learned,
                        // so a failed learn keeps the original.
                        storage.forgetSkill(instance);
                        Component msg = Component.m_237110_("trnightmare.michael.judgment.evolve", new Object[]{evolved instanceof TensuraSkill ? ((TensuraSkill) evolved).getColoredName() : Component.m_237113_("Unknown Skill")}).m_130940_(ChatFormatting.LIGHT_PURPLE);
                        SkillHelper.comingSoonMessage(player, msg);
                    }
                    // The loop ends after the first evolvable skill whether or not learning
                    // succeeded, which also stops iteration over the learned skills after the
                    // storage has been changed.
                    break;
                }
            }
        }

    }

    /**
     * Resolves the skill to its registry key, maps that through EVOLUTION_IDS, and resolves the
     * mapped id back to a skill. It returns null when the skill has no key or no mapping, and
     * otherwise whatever the registry returns for the evolved id.
     */
    private static ManasSkill getEvolvedForm(ManasSkill skill) {
        ResourceLocation originalId = SkillAPI.getSkillRegistry().getKey(skill);
        if (originalId == null) {
            return null;
        } else {
            ResourceLocation evolvedId = (ResourceLocation) EVOLUTION_IDS.get(originalId);
            if (evolvedId == null) {
                return null;
            } else {
                ManasSkill evolved = (ManasSkill) SkillAPI.getSkillRegistry().getValue(evolvedId);
                return evolved;
            }
        }
    }

    /**
     * Compares effect amplifiers, counting a missing effect as -1. Concealment amplifier 0 against
     * no sense gives 0 > -1, so the player is concealed; equal amplifiers, or no concealment at
     * all, return false.
     */
    public static boolean isPresenceConcealedAgainst(LivingEntity player, LivingEntity target) {
        MobEffectInstance playerConceal = player.m_21124_((MobEffect) TensuraMobEffects.PRESENCE_CONCEALMENT.get());
        MobEffectInstance targetSense = target.m_21124_((MobEffect) TensuraMobEffects.PRESENCE_SENSE.get());
        int playerLevel = playerConceal != null ? playerConceal.m_19564_() : -1;
        int targetLevel = targetSense != null ? targetSense.m_19564_() : -1;
        return playerLevel > targetLevel;
    }

    /**
     * Only learned skills that are Skill instances are considered; the result is true as soon as
     * one has type ULTIMATE.
     */
    public static boolean hasUltimateSkill(LivingEntity player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        return storage.getLearnedSkills().stream().map(ManasSkillInstance::getSkill).filter((skill) -> {
            return skill instanceof Skill;
        }).map((skill) -> {
            return (Skill) skill;
        }).anyMatch((skill) -> skill.getType() == Skill.SkillType.ULTIMATE);
    }

    /**
     * Shortcut for an 8-block search that ignores entities passing the m_7307_ check and requires
     * line of sight.
     */
    @Nullable
    public static LivingEntity getLookedAtEntity(LivingEntity context) {
        return getTargetingEntity(context, 8.0, true);
    }

    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity context, double distance, boolean disregardSubordinates) {
        // Adds the line-of-sight requirement by default.
        return getTargetingEntity(context, distance, disregardSubordinates, true);
    }

    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity context, double distance, boolean disregardSubordinates, boolean canSee) {
        // Fixes the search to LivingEntity with a 0.3 margin around the search box.
        return getTargetingEntity(LivingEntity.class, context, distance, 0.3, disregardSubordinates, canSee);
    }

    /**
     * Casts a segment from the eye along the look vector for the given distance and returns the
     * nearest matching entity whose inflated box the segment crosses, or null. Candidates come
     * from the context's box stretched along the look vector and grown by size, excluding the
     * context itself, entities for which m_6087_ is false and, when disregardSubordinates is set,
     * those passing m_7307_.
     */
    @Nullable
    public static <T extends Entity> T getTargetingEntity(Class<T> classEntity, LivingEntity context, double distance, double size, boolean disregardSubordinates, boolean canSee) {
        Vec3 eye = context.m_20299_(1.0F);
        Vec3 look = context.m_20252_(1.0F);
        Vec3 seekEnd = eye.m_82549_(look.m_82490_(distance));
        AABB boundingBox = context.m_20191_().m_82369_(look.m_82490_(distance)).m_82400_(size);
        // Hits are ranked by squared distance, starting at distance squared, and a hit must be
        // strictly closer; with distance 8 the bound is 64, so a hit 3 blocks away scores 9 and
        // becomes the new bound.
        double currentDistance = distance * distance;
        T foundEntity = null;
        Iterator seek = context.f_19853_.m_6443_(classEntity, boundingBox, (e) -> {
            return e != context && e.m_6087_() && (!disregardSubordinates || !e.m_7307_(context));
        }).iterator();

        while (true) {
            while (seek.hasNext()) {
                T target = (T) seek.next();
                // Each target's box is grown by its own m_6143_ margin before clipping, so thin
                // entities are slightly easier to hit.
                AABB bb = target.m_20191_().m_82400_(target.m_6143_());
                Optional<Vec3> hitPos = bb.m_82371_(eye, seekEnd);
                if (hitPos.isPresent()) {
                    double eyeDistance = eye.m_82557_((Vec3) hitPos.get());
                    // When canSee is set, a closer hit is still rejected if m_142582_ reports no
                    // line of sight to it.
                    if (eyeDistance < currentDistance && (!canSee || context.m_142582_(target))) {
                        foundEntity = target;
                        currentDistance = eyeDistance;
                    }
                }
            }

            // The outer loop only wraps a single pass and returns right after the iterator is
            // exhausted.
            return foundEntity;
        }
    }

    /**
     * Ownership queries against the per-level GodClassSkillHandler data, keyed by skill id with a
     * list of owner UUIDs.
     */
    public static class GodClassUtils {
        public GodClassUtils() {
        }

        /**
         * Only server levels hold the data, so on a client level this returns false; a skill with
         * no owner list is also false.
         */
        public static boolean isOwner(ResourceLocation skillID, LivingEntity living) {
            if (living.m_9236_() instanceof ServerLevel level) {
                GodClassSkillHandler data = GodClassSkillHandler.get(level);
                List<UUID> owners = data.getSkillMap().get(skillID);
                return owners != null && owners.contains(living.m_20148_());
            }

            return false;
        }

        public static boolean isOwner(ManasSkillInstance instance, LivingEntity living) {
            return isOwner(instance.getSkillId(), living);
        }

        /**
         * A requester who already owns the skill is never blocked, and a missing or empty owner
         * list means free. Otherwise the skill is taken once the list has reached GodOwnerAmount;
         * with a limit of 1 and one other owner it returns true.
         */
        public static boolean isTakenByOther(ResourceLocation skillID, UUID requesterID, ServerLevel level) {
            GodClassSkillHandler data = GodClassSkillHandler.get(level);
            List<UUID> owners = (List) data.getSkillMap().get(skillID);
            int maxAllowed = (Integer) NightmareMechanicConfig.INSTANCE.GodOwnerAmount.get();
            if (owners != null && !owners.isEmpty()) {
                if (owners.contains(requesterID)) {
                    return false;
                } else {
                    return owners.size() >= maxAllowed;
                }
            } else {
                return false;
            }
        }

        /**
         * Both config limits must be positive, so setting either to 0 blocks all god-class
         * learning, as does a non-server level. The per-player count is checked before ownership
         * of this skill: with GodSkillsOwned at 2 and the player already owning two skills
         * including this one, the result is false. Otherwise an existing owner passes, and a new
         * one passes only while the owner list is below GodOwnerAmount.
         */
        public static boolean canLearnGodClassSkill(Player player, ResourceLocation skillID) {
            if (player.f_19853_ instanceof ServerLevel level) {
                GodClassSkillHandler data = GodClassSkillHandler.get(level);
                Map<ResourceLocation, List<UUID>> skillOwners = data.getSkillMap();
                int maxSkillsPerPlayer = (Integer) NightmareMechanicConfig.INSTANCE.GodSkillsOwned.get();
                int maxOwnersPerSkill = (Integer) NightmareMechanicConfig.INSTANCE.GodOwnerAmount.get();
                if (maxSkillsPerPlayer > 0 && maxOwnersPerSkill > 0) {
                    long currentOwnedSkills = skillOwners.values().stream().filter((owners) -> {
                        return owners.contains(player.m_20148_());
                    }).count();
                    if (currentOwnedSkills >= (long) maxSkillsPerPlayer) {
                        return false;
                    } else {
                        // getOrDefault supplies an empty list for an unknown skill, so the owner
                        // check below sees zero owners and allows learning.
                        List<UUID> owners = (List) skillOwners.getOrDefault(skillID, new ArrayList());
                        if (owners.contains(player.m_20148_())) {
                            return true;
                        } else {
                            return owners.size() >= maxOwnersPerSkill ? false : true;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Ten race ids checked by isFallenAngel; Set.of makes the set immutable.
     */
    public static final Set<ResourceLocation> FALLEN_RACES = Set.of(new ResourceLocation("trmysticism", "fallen_lesser_angel"), new ResourceLocation("trmysticism", "fallen_greater_angel"), new ResourceLocation("trmysticism", "fallen_archangel"), new ResourceLocation("trmysticism", "fallen_cherub"), new ResourceLocation("trmysticism", "fallen_seraphim"), new ResourceLocation("trmysticism", "lesser_fallen"), new ResourceLocation("trmysticism", "greater_fallen"), new ResourceLocation("trmysticism", "archfallen"), new ResourceLocation("trmysticism", "fallen_lord"), new ResourceLocation("trmysticism", "fallen"));
    /**
     * Source-to-evolved skill ids used by getEvolvedForm; it is filled once in the static block
     * with four pairs.
     */
    private static final Map<ResourceLocation, ResourceLocation> EVOLUTION_IDS = new HashMap();

    static {
        EVOLUTION_IDS.put(new ResourceLocation("tensura", "great_sage"), new ResourceLocation("btrultima", "raphael"));
        EVOLUTION_IDS.put(new ResourceLocation("trnightmare", "cadence"), new ResourceLocation("trnightmare", "gabriel"));
        EVOLUTION_IDS.put(new ResourceLocation("tensura", "unyielding"), new ResourceLocation("trmysticism", "sariel"));
        EVOLUTION_IDS.put(new ResourceLocation("tensura", "infinity_prison"), new ResourceLocation("trmysticism", "uriel"));
    }

    /**
     * The four lists are read from config once, when this class is first initialized, so later
     * config changes do not reach them.
     */
    public class SkillTagLists {
        public static final List<? extends String> ANGELIC = (List) NightmareMechanicConfig.INSTANCE.AngelicSkillsConfig.get();
        public static final List<? extends String> DEMONIC = (List) NightmareMechanicConfig.INSTANCE.DemonicSkillsConfig.get();
        public static final List<? extends String> DEMONIC_ULT = (List) NightmareMechanicConfig.INSTANCE.DemonicUltConfig.get();
        public static final List<? extends String> ANGELIC_ULT = (List) NightmareMechanicConfig.INSTANCE.AngelicUltConfig.get();

        public SkillTagLists() {
        }
    }
}
