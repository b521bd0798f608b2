/*
 * Defines nine elements, seven of which mirror Tensura's base magic elements while BATTLE and
 * FANTASY exist only here, and links each to a chat colour, a translation key and a resistance
 * skill. Three event handlers share the per-player Nightmare capability: login gives an element
 * only when none is stored, and a reset scroll always rerolls it. Both paths then run the same
 * grant sequence, teaching the matching manipulation skill for base elements and the resistance
 * skill for every element, each only if not yet known. The damage handler reads the attacker's
 * stored element to scale BATTLE or FANTASY hits and may switch off the target's nullification
 * skills.
 */
package com.github.ixrotro.trnightmare.ability;

import com.github.ixrotro.trnightmare.capability.INightmarePlayerCapability;
import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMaterialItems;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.Memoires.trmysticism.registry.skill.ExtraSkills;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Nightmare-specific elements that extend TenSura's base magic elements
 * with additional element types for the Nightmare skill system.
 *
 * Each player holds a single Nightmare element.
 */
public enum NightmareElemental {
    DARKNESS,
    EARTH,
    FLAME,
    LIGHT,
    SPACE,
    WATER,
    WIND,
    BATTLE,
    FANTASY;

    /**
     * Converts Tensura's MagicElemental to NightmareElemental
     */
    public static NightmareElemental fromMagicElemental(MagicElemental magicElemental) {
        // Maps each of the seven base elements to the constant of the same name, so converting
        // back with toBaseElemental gives the original value.
        return switch (magicElemental) {
            case DARKNESS -> DARKNESS;
            case EARTH -> EARTH;
            case FLAME -> FLAME;
            case LIGHT -> LIGHT;
            case SPACE -> SPACE;
            case WATER -> WATER;
            case WIND -> WIND;
        };
    }
    /**
     * Convert internal representation to the base MagicElemental if applicable.
     * Returns Optional.empty() for Nightmare-only elements (BATTLE/FANTASY).
     */
    public Optional<MagicElemental> toBaseElemental() {
        // BATTLE and FANTASY have no base counterpart, which is why the grant code below can skip
        // manipulation skills for them.
        return switch (this) {
            case DARKNESS -> Optional.of(MagicElemental.DARKNESS);
            case EARTH -> Optional.of(MagicElemental.EARTH);
            case FLAME -> Optional.of(MagicElemental.FLAME);
            case LIGHT -> Optional.of(MagicElemental.LIGHT);
            case SPACE -> Optional.of(MagicElemental.SPACE);
            case WATER -> Optional.of(MagicElemental.WATER);
            case WIND -> Optional.of(MagicElemental.WIND);
            case BATTLE, FANTASY -> Optional.empty();
        };
    }

    /** Translation key for display (localized). */
    public String getDisplayName() {
        // Lower-cases the constant name with Locale.ROOT so the key does not depend on the system
        // locale; BATTLE yields "tensuranightmare.element.battle".
        return "tensuranightmare.element." + name().toLowerCase(Locale.ROOT);
    }

    /** Color for chat formatting. */
    public ChatFormatting getChatFormatting() {
        return switch (this) {
            case FLAME -> ChatFormatting.RED;
            case WATER -> ChatFormatting.AQUA;
            case WIND -> ChatFormatting.DARK_AQUA;
            case EARTH -> ChatFormatting.GREEN;
            case LIGHT -> ChatFormatting.YELLOW;
            case DARKNESS -> ChatFormatting.DARK_GRAY;
            case SPACE -> ChatFormatting.LIGHT_PURPLE;
            case BATTLE -> ChatFormatting.GRAY;
            case FANTASY -> ChatFormatting.DARK_PURPLE;
        };
    }

    /**
     * Weighted random roll across the 9 Nightmare elements.
     * Flame, Earth, Wind, Water: 25 each
     * Space: 15, Darkness: 10, Light: 10, Battle: 3, Fantasy: 2
     */
    public static NightmareElemental getRandomNightmareElement(Random random) {
        // LinkedHashMap keeps insertion order, so the cumulative bands in the loop below are the
        // same on every call.
        Map<NightmareElemental, Integer> weights = new LinkedHashMap<>();
        weights.put(FLAME, 25);
        weights.put(EARTH, 25);
        weights.put(WIND, 25);
        weights.put(WATER, 25);
        weights.put(SPACE, 15);
        weights.put(DARKNESS, 10);
        weights.put(LIGHT, 10);
        weights.put(BATTLE, 3);
        weights.put(FANTASY, 2);

        // The weights add up to 140, so the roll is a value from 0 to 139.
        int total = weights.values().stream().mapToInt(Integer::intValue).sum();
        int roll = random.nextInt(total);
        int current = 0;
        // Running totals are 25, 50, 75, 100, 115, 125, 135, 138, 140; the first total above the
        // roll wins, so a roll of 137 passes LIGHT at 135 and stops at BATTLE at 138, giving it 3
        // chances in 140.
        for (Map.Entry<NightmareElemental, Integer> entry : weights.entrySet()) {
            current += entry.getValue();
            if (roll < current) {
                return entry.getKey();
            }
        }
        // Reached only if no band matched, which the totals above prevent while every weight is
        // positive and the roll stays below their sum.
        return FLAME;
    }

    /**
     * Assign a random NightmareElemental to players on login if they don't already have one.
     * BATTLE/FANTASY grant no manipulation skill.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        // Returns before any capability work when this level check holds, so the roll and grants
        // happen once per login.
        if (player.m_9236_().f_46443_) return;
        // The assignment message below is sent through serverPlayer, so non-server players stop
        // here.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        player.getCapability(NightmareCapabilities.CAPABILITY).ifPresent(cap -> {
            // A stored element is never replaced at login; only a player with no element yet gets
            // a roll.
            if (cap.getElement() == null) {
                // A fresh unseeded Random per login, so the result is not repeatable between runs.
                NightmareElemental rolled = NightmareElemental.getRandomNightmareElement(new Random());
                cap.setElement(rolled);
                serverPlayer.m_5661_(Component.m_237110_("trnightmare.element.assign", Component.m_237115_(rolled.getDisplayName()))
                        .m_130940_(ChatFormatting.AQUA), false);

                // Base elements grant their manipulation skill; DARKNESS/LIGHT fall back to the
                // Mysticism manipulation skills when Tensura provides none.
                if (rolled != BATTLE && rolled != FANTASY) {
                    rolled.toBaseElemental().ifPresent(base -> {
                        ManasSkill manip = base.getManipulation();
                        // The fallback covers only DARKNESS and LIGHT; any other base element
                        // whose getManipulation is null ends with manip null and gets no skill.
                        if (manip == null) {
                            if (base == MagicElemental.DARKNESS) {
                                manip = ExtraSkills.DARKNESS_MANIPULATION.get();
                            } else if (base == MagicElemental.LIGHT) {
                                manip = ExtraSkills.LIGHT_MANIPULATION.get();
                            }
                        }
                        // The hasSkill check keeps an already known skill from being learned again
                        // and its message from being sent twice.
                        if (manip != null && !SkillUtils.hasSkill(player, manip)) {
                            SkillUtils.learnSkill(player, manip);
                            player.m_5661_(Component.m_237110_("trnightmare.element.skill_granted", Component.m_237115_(String.valueOf(manip.getName())).m_130940_(ChatFormatting.DARK_AQUA)), false);
                        }
                    });
                }

                // Also grant the element's resistance passive if available and missing
                ManasSkill resist = rolled.getResistanceSkill();
                // Every element, BATTLE and FANTASY included, reaches this step, so each roll can
                // add a resistance even when no manipulation skill was given.
                if (resist != null && !SkillUtils.hasSkill(player, resist)) {
                    SkillUtils.learnSkill(player, resist);
                    player.m_5661_(Component.m_237110_("trnightmare.element.resist_granted", Component.m_237115_(String.valueOf(resist.getName())).m_130940_(ChatFormatting.DARK_GREEN)), false);
                }
            }
        });
    }

    /**
     * When a player uses a Character Reset Scroll or Race Reset Scroll, reroll their Nightmare element.
     * This fires on RightClickItem and lets Tensura's own scroll logic proceed; we add our own handling without canceling the event.
     */
    @SubscribeEvent
    public static void onRightClickReset(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        // Same early return as at login, so the reroll runs once per use; the event is never
        // cancelled, so the scroll's own handling still takes place.
        if (player.m_9236_().f_46443_) return;
        ItemStack used = event.getItemStack();
        // Matches the item by identity against the two registered scroll items; any other item
        // leaves the capability untouched.
        if (used.m_41720_() == TensuraMaterialItems.CHARACTER_RESET_SCROLL.get() || used.m_41720_() == TensuraMaterialItems.RACE_RESET_SCROLL.get()) {
            player.getCapability(NightmareCapabilities.CAPABILITY).ifPresent(cap -> {
                // Unlike login, this always rerolls and overwrites any stored element, and the
                // grant steps that follow only add skills.
                NightmareElemental rolled = NightmareElemental.getRandomNightmareElement(new Random());
                cap.setElement(rolled);
                player.m_5661_(Component.m_237110_("trnightmare.element.assign", Component.m_237115_(rolled.getDisplayName()))
                        .m_130940_(ChatFormatting.AQUA), false);

                // Nightmare-only elements do not add elemental manipulation on scroll reset
                if (rolled != BATTLE && rolled != FANTASY) {
                    // Same lookup and DARKNESS/LIGHT fallback as the login path; a change to one
                    // should be repeated in the other to keep both grants alike.
                    rolled.toBaseElemental().ifPresent(base -> {
                        ManasSkill manip = base.getManipulation();
                        if (manip == null) {
                            if (base == MagicElemental.DARKNESS) {
                                manip = ExtraSkills.DARKNESS_MANIPULATION.get();
                            } else if (base == MagicElemental.LIGHT) {
                                manip = ExtraSkills.LIGHT_MANIPULATION.get();
                            }
                        }
                        if (manip != null && !SkillUtils.hasSkill(player, manip)) {
                            SkillUtils.learnSkill(player, manip);
                            player.m_5661_(Component.m_237110_("trnightmare.element.skill_granted", Component.m_237115_(String.valueOf(manip.getName())).m_130940_(ChatFormatting.DARK_AQUA)), false);
                        }
                    });
                }
                // Resistance grant identical to the login path, again skipped when the skill is
                // already known.
                ManasSkill resist = rolled.getResistanceSkill();
                if (resist != null && !SkillUtils.hasSkill(player, resist)) {
                    SkillUtils.learnSkill(player, resist);
                    player.m_5661_(Component.m_237110_("trnightmare.element.resist_granted", Component.m_237115_(String.valueOf(resist.getName())).m_130940_(ChatFormatting.DARK_GREEN)), false);
                }
            });
        }
    }

    /** Map this element to its TR resistance passive. */
    public ManasSkill getResistanceSkill() {
        // SPACE and FANTASY both map to spiritual attack resistance and BATTLE to physical, so two
        // elements can grant the same skill.
        return switch (this) {
            case FLAME -> ResistanceSkills.FLAME_ATTACK_RESISTANCE.get();
            case WATER -> ResistanceSkills.WATER_ATTACK_RESISTANCE.get();
            case WIND -> ResistanceSkills.WIND_ATTACK_RESISTANCE.get();
            case EARTH -> ResistanceSkills.EARTH_ATTACK_RESISTANCE.get();
            case LIGHT -> ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get();
            case DARKNESS -> ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get();
            case SPACE -> ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get();
            case BATTLE -> ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get();
            case FANTASY -> ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get();
        };
    }

    /**
     * Gives the damage factor used for BATTLE and FANTASY hits: 3.0 for a divine race, 1.5
     * otherwise, with a missing race treated as not divine.
     */
    private static float getDivineMultiplier(Player player) {
        Race race = TensuraPlayerCapability.getRace(player);
        return (race != null && race.isDivine()) ? 3.0F : 1.5F;
    }

    /**
     * Apply damage amplification for Battle/Fantasy elements; divine attackers also toggle off the target's matching attack nullification.
     */
    @SubscribeEvent
    public static void onDamageDealt(LivingHurtEvent event) {
        // Only damage whose source yields a Player is handled; the attacker's element, not the
        // target's, picks the bonus.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        player.getCapability(NightmareCapabilities.CAPABILITY).ifPresent(cap -> {
            NightmareElemental element = cap.getElement();
            // A player who has never received an element gets no bonus.
            if (element == null) return;
            // Stays 1.0 unless one of the two branches below matches, and then the amount is left
            // untouched.
            float multiplier = 1.0F;
            // Determine divine check
            boolean divine = (TensuraPlayerCapability.getRace(player) != null) && TensuraPlayerCapability.getRace(player).isDivine();

            LivingEntity target = event.getEntity();


            // BATTLE boosts only physical damage and FANTASY only spiritual damage; a BATTLE
            // player's spiritual hit is not scaled.
            if (element == BATTLE && DamageSourceHelper.isPhysicalAttack(event.getSource())) {
                multiplier = getDivineMultiplier(player);
                if (divine) {
                    // Switching off the target's nullification happens before the amount is
                    // scaled, and only for divine attackers.
                    toggleResistNullIfNotSameSoul(target, BATTLE);
                }
            } else if (element == FANTASY && DamageSourceHelper.isSpiritual(event.getSource())) {
                multiplier = getDivineMultiplier(player);
                if (divine) {
                    toggleResistNullIfNotSameSoul(target, FANTASY);
                }
            }

            // Example: a 10-point physical hit from a BATTLE player becomes 15, or 30 with a
            // divine race.
            if (multiplier > 1.0F) {
                event.setAmount(event.getAmount() * multiplier);
            }
        });
    }

    /** Turn off attack-nullification passives if target's soul is not the same element as the attacker's. */
    private static void toggleResistNullIfNotSameSoul(LivingEntity target, NightmareElemental attackerElement){
        // A target with no Nightmare capability skips the whole loop, so nothing is switched off
        // for it.
        target.getCapability(NightmareCapabilities.CAPABILITY).ifPresent(targetCap -> {
            NightmareElemental targetSoul = targetCap.getElement();
            // A target with the same element as the attacker keeps its nullification; a target
            // with no element counts as different.
            if (targetSoul != attackerElement) {
                for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                    // Skills that are already off are skipped, so onToggleOff is called only for a
                    // skill this loop actually turns off.
                    if (inst.isToggled()) {
                        if (attackerElement == BATTLE && inst.getSkill().equals(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get())) {
                            // The flag is cleared before onToggleOff runs, and every branch below
                            // does both steps in this order.
                            inst.setToggled(false);
                            inst.onToggleOff(target);
                        }
                        else if (attackerElement == FANTASY && inst.getSkill().equals(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                            inst.setToggled(false);
                            inst.onToggleOff(target);
                        }
                        else if (attackerElement == FLAME && inst.getSkill().equals(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get())) {
                            inst.setToggled(false);
                            inst.onToggleOff(target);
                        }
                        else if (attackerElement == WATER && inst.getSkill().equals(ResistanceSkills.WATER_ATTACK_NULLIFICATION.get())) {
                            inst.setToggled(false);
                            inst.onToggleOff(target);
                        }
                        else if (attackerElement == WIND && inst.getSkill().equals(ResistanceSkills.WIND_ATTACK_NULLIFICATION.get())) {
                            inst.setToggled(false);
                            inst.onToggleOff(target);
                        }
                        else if (attackerElement == EARTH && inst.getSkill().equals(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get())) {
                            inst.setToggled(false);
                            inst.onToggleOff(target);
                        }
                        else if (attackerElement == SPACE && inst.getSkill().equals(ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get())) {
                            // SPACE is paired with spatial nullification, while getResistanceSkill
                            // gives SPACE spiritual resistance.
                            inst.setToggled(false);
                            inst.onToggleOff(target);
                        }
                        else if (attackerElement == DARKNESS && inst.getSkill().equals(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get())) {
                            inst.setToggled(false);
                            inst.onToggleOff(target);
                        }
                        else if (attackerElement == LIGHT && inst.getSkill().equals(ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.get())) {
                            inst.setToggled(false);
                            inst.onToggleOff(target);
                        }
                    }
                }
            }
        });
    }
}
