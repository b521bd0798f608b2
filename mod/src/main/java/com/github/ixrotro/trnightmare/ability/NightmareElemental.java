/*
 * Gives each player one of thirteen soul elements, kept in the nightmare capability, and applies
 * what that element does. On a server login, a player whose capability holds no element gets a
 * weighted random roll. The result is stored and announced, and the matching manipulation and
 * resistance skills are learned if the player lacks them. Two damage listeners read the stored
 * element of the attacker and of the victim to scale incoming damage. Battle or Fantasy attackers
 * of a divine race also switch off the target's matching nullification skill.
 */
package com.github.ixrotro.trnightmare.ability;

import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "trnightmare")
public enum NightmareElemental {
    /**
     * The first seven constants share names with the library's base Element and convert to and
     * from it.
     */
    DARKNESS,
    EARTH,
    FLAME,
    LIGHT,
    SPACE,
    WATER,
    WIND,
    /**
     * Battle through Time have no base Element, so toBaseElemental gives empty for them and they
     * never receive a manipulation skill.
     */
    BATTLE,
    FANTASY,
    EVIL,
    HOLY,
    TIME,
    /** No element: what an empty soul maps to. */
    NEUTRAL;

    /**
     * Maps the seven shared elements by name. Any other library Element falls to FLAME, so
     * converting it back with toBaseElemental does not return the original.
     */
    public static NightmareElemental fromElement(Element base) {
        return switch (base) {
            case DARKNESS -> DARKNESS;
            case EARTH -> EARTH;
            case FLAME -> FLAME;
            case LIGHT -> LIGHT;
            case SPACE -> SPACE;
            case WATER -> WATER;
            case WIND -> WIND;
            default -> FLAME;
        };
    }

    /**
     * Inverse of fromElement for the seven shared constants; empty for the custom elements and
     * NEUTRAL.
     */
    public Optional<Element> toBaseElemental() {
        return switch (this) {
            case DARKNESS -> Optional.of(Element.DARKNESS);
            case EARTH -> Optional.of(Element.EARTH);
            case FLAME -> Optional.of(Element.FLAME);
            case LIGHT -> Optional.of(Element.LIGHT);
            case SPACE -> Optional.of(Element.SPACE);
            case WATER -> Optional.of(Element.WATER);
            case WIND -> Optional.of(Element.WIND);
            default -> Optional.empty();
        };
    }

    /**
     * Resolves the manipulation skill granted for the given base element specifically.
     */
    private static ManasSkill manipulationForElement(Element base) {
        // The element's manipulation resource location; it may be null, in which case the registry
        // lookup is skipped.
        var rl = base.getManipulation();
        if (rl != null) {
            // Resolves the location through the compat registry, which can yield null when nothing
            // is registered under it.
            var resolved = ManasSkillRegistryCompat.get(rl);
            if (resolved != null) return resolved;
        }
        // Darkness and Light fall back to their transform skills when no manipulation resolves.
        if (base == Element.DARKNESS) return ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get();
        if (base == Element.LIGHT) return ExtraSkills.MAGIC_LIGHT_TRANSFORM.get();
        // For the other elements, null here means no manipulation exists, so every caller has to
        // null-check.
        return null;
    }

    /**
     * Returns the manipulation skill for the given base element, or null if there is none.
     */
    public static ManasSkill manipulationSkillFor(Element base) {
        // Public entry point for other classes; it returns exactly what the private resolver
        // returns, including null.
        return manipulationForElement(base);
    }

    public String getDisplayName() {
        // Builds a translation key from the lower-cased constant name, for example FLAME gives
        // "tensuranightmare.element.flame"; Locale.ROOT keeps the lower-casing independent of the
        // server locale.
        return "tensuranightmare.element." + this.name().toLowerCase(Locale.ROOT);
    }

    public ChatFormatting getChatFormatting() {
        return switch (this) {
            case DARKNESS -> ChatFormatting.DARK_GRAY;
            case EARTH -> ChatFormatting.GREEN;
            case FLAME -> ChatFormatting.RED;
            case LIGHT -> ChatFormatting.YELLOW;
            case SPACE -> ChatFormatting.LIGHT_PURPLE;
            case WATER -> ChatFormatting.AQUA;
            case WIND -> ChatFormatting.DARK_AQUA;
            case BATTLE -> ChatFormatting.GRAY;
            case FANTASY -> ChatFormatting.DARK_PURPLE;
            case EVIL -> ChatFormatting.DARK_RED;
            case HOLY -> ChatFormatting.GOLD;
            case TIME -> ChatFormatting.WHITE;
            case NEUTRAL -> ChatFormatting.GRAY;
        };
    }

    /**
     * Weighted draw. The weights sum to 166, and each cumulative band covers roll values in
     * insertion order: FLAME 0–29, EARTH 30–59, WIND 60–89, WATER 90–119, SPACE 120–134, DARKNESS
     * 135–144, LIGHT 145–154, BATTLE 155–158, FANTASY 159–162, EVIL 163, HOLY 164, TIME 165. For
     * example, a roll of 150 returns LIGHT. NEUTRAL is never produced.
     */
    public static NightmareElemental getRandomNightmareElement(RandomSource random) {
        // A LinkedHashMap keeps insertion order, so the bands above stay fixed for a given roll.
        Map<NightmareElemental, Integer> weights = new LinkedHashMap<>();

        weights.put(FLAME, 30);
        weights.put(EARTH, 30);
        weights.put(WIND, 30);
        weights.put(WATER, 30);
        weights.put(SPACE, 15);
        weights.put(DARKNESS, 10);
        weights.put(LIGHT, 10);
        weights.put(BATTLE, 4);
        weights.put(FANTASY, 4);
        weights.put(EVIL, 1);
        weights.put(HOLY, 1);
        weights.put(TIME, 1);

        int total = weights.values().stream().mapToInt(Integer::intValue).sum();
        // nextInt needs a positive bound; the weights guarantee a total of 166.
        int roll = random.nextInt(total);
        int current = 0;

        for (Map.Entry<NightmareElemental, Integer> entry : weights.entrySet()) {
            current += entry.getValue();
            if (roll < current) return entry.getKey();
        }

        // Reached only if the roll fell outside every band, which cannot happen while roll is
        // below total.
        return FLAME;
    }

    /**
     * Overwrites any element already stored and grants the new element's skills even when the
     * player has no capability. Skills from an earlier element are left in place.
     */
    public static void rollAndApplyElement(ServerPlayer player) {
        NightmareElemental element = getRandomNightmareElement(player.getRandom());
        Optional.ofNullable(player.getCapability(NightmareCapabilities.CAPABILITY))
                .ifPresent(cap -> cap.setElement(element));
        grantElementSkills(player, element);
    }

    /**
     * Rolls only when the capability exists and has no element, so a stored element survives later
     * logins unchanged.
     */
    public static void ensureElementOnFirstLogin(ServerPlayer player) {
        Optional.ofNullable(player.getCapability(NightmareCapabilities.CAPABILITY))
                .ifPresent(cap -> {
                    if (cap.getElement() == null) {
                        rollAndApplyElement(player);
                    }
                });
    }

    /**
     * Announces the element to the player, then learns its manipulation and resistance skills,
     * each only if missing.
     */
    private static void grantElementSkills(ServerPlayer player, NightmareElemental element) {
        player.displayClientMessage(
                Component.translatable("trnightmare.element.assign",
                        Component.translatable(element.getDisplayName())
                ).withStyle(ChatFormatting.AQUA),
                false
        );

        // Grant the manipulation skill for base elements; custom elements map to no base element.
        if (element != BATTLE && element != FANTASY) {
            // The outer check and toBaseElemental together let only the seven base elements reach
            // this block; EVIL, HOLY, TIME and NEUTRAL are filtered out by the empty Optional.
            element.toBaseElemental().ifPresent(base -> {
                ManasSkill manipulation = manipulationForElement(base);
                // The hasSkill check stops an already-known skill from being learned again and its
                // grant message from being repeated.
                if (manipulation != null && !SkillUtils.hasSkill(player, manipulation)) {
                    SkillHelper.learnSkill(player, manipulation);
                    player.displayClientMessage(
                            Component.translatable("trnightmare.element.skill_granted",
                                    Component.translatable(String.valueOf(manipulation.getName())).withStyle(ChatFormatting.DARK_AQUA)
                            ),
                            false
                    );
                }
            });
        }

        // Null only for NEUTRAL. SPACE and FANTASY share the spiritual resistance.
        ManasSkill resistance = element.getResistanceSkill();
        if (resistance != null && !SkillUtils.hasSkill(player, resistance)) {
            SkillHelper.learnSkill(player, resistance);
            player.displayClientMessage(
                    Component.translatable("trnightmare.element.resist_granted",
                            Component.translatable(String.valueOf(resistance.getName())).withStyle(ChatFormatting.DARK_GREEN)
                    ),
                    false
            );
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        var player = event.getEntity();
        // Element assignment is server-side only; client-side login events are ignored.
        if (player.level().isClientSide()) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        ensureElementOnFirstLogin(serverPlayer);
    }

    public ManasSkill getResistanceSkill() {
        return switch (this) {
            case DARKNESS -> ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get();
            case EARTH -> ResistanceSkills.EARTH_ATTACK_RESISTANCE.get();
            case FLAME -> ResistanceSkills.FLAME_ATTACK_RESISTANCE.get();
            case LIGHT -> ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get();
            case SPACE -> ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get();
            case WATER -> ResistanceSkills.WATER_ATTACK_RESISTANCE.get();
            case WIND -> ResistanceSkills.WIND_ATTACK_RESISTANCE.get();
            case BATTLE -> ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get();
            case FANTASY -> ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get();
            case EVIL -> ResistanceSkills.MAGIC_NULLIFICATION.get();
            case HOLY -> ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get();
            case TIME -> ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get();
            case NEUTRAL -> null;
        };
    }

    /**
     * Gives the attack multiplier for the Battle and Fantasy souls: 3.0 for races tagged divine,
     * 1.5 for all others.
     */
    private static float getDivineMultiplier(Player player) {
        boolean divine = RaceAPI.getRaceFrom(player).getRace()
                .map(r -> r.is(TensuraRaceTags.DIVINE))
                .orElse(false);
        return divine ? 3.0f : 1.5f;
    }

    @SubscribeEvent
    public static void onDamageDealt(LivingIncomingDamageEvent event) {
        // Applies when the damage source's entity is a player; the player's element decides the
        // outgoing multiplier.
        if (!(event.getSource().getEntity() instanceof Player player)) return;
        Optional.ofNullable(player.getCapability(NightmareCapabilities.CAPABILITY))
                .ifPresent(cap -> {
                    NightmareElemental element = cap.getElement();
                    if (element == null) return;

                    // The lambdas below need a mutable holder because captured locals must be
                    // effectively final.
                    AtomicReference<Float> multiplier = new AtomicReference<>(1.0f);

                    boolean isDivineRace = RaceAPI.getRaceFrom(player).getRace()
                            .map(r -> r.is(TensuraRaceTags.DIVINE))
                            .orElse(false);
                    LivingEntity target = event.getEntity();

                    // Battle boosts only physical attacks. For example, 10 physical damage becomes
                    // 15, or 30 from a divine player, who also disables the target's physical
                    // nullification unless the target shares the Battle soul.
                    if (element == BATTLE && TensuraDamageHelper.isPhysicalAttack(event.getSource())) {
                        multiplier.set(getDivineMultiplier(player));
                        if (isDivineRace) toggleResistNullIfNotSameSoul(target, BATTLE);

                    } else if (element == FANTASY && TensuraDamageHelper.isSpiritual(event.getSource())) {
                        multiplier.set(getDivineMultiplier(player));
                        if (isDivineRace) toggleResistNullIfNotSameSoul(target, FANTASY);
                    } else if (element == EVIL) {
                        // Evil boosts every hit by 25%, but hits on a Holy target are cut to 75%
                        // instead. For example, 8 damage becomes 10, or 6 against Holy.
                        multiplier.set(1.25f);
                        Optional.ofNullable(target.getCapability(NightmareCapabilities.CAPABILITY))
                                .ifPresent(targetCap -> {
                                    NightmareElemental targetElement = targetCap.getElement();
                                    if (targetElement == HOLY) {
                                        multiplier.set(0.75f);
                                    }
                                });
                    }

                    // Leaves the event untouched when no branch changed the multiplier.
                    if (multiplier.get() != 1.0f) {
                        event.setAmount(event.getAmount() * multiplier.get());
                    }
                });
    }

    @SubscribeEvent
    public static void onBeingDamaged(LivingIncomingDamageEvent event) {
        // Victim-side counterpart on the same event. Only the Evil soul changes damage here, and
        // because both listeners multiply, the result does not depend on their order. For example,
        // Evil hitting Evil for 10 gives 10 × 1.25 × 0.5 = 6.25.
        if (!(event.getEntity() instanceof Player player)) return;
        Optional.ofNullable(player.getCapability(NightmareCapabilities.CAPABILITY))
                .ifPresent(cap -> {
                    NightmareElemental element = cap.getElement();
                    if (element == null) return;

                    if (element == EVIL) {
                        var attacker = event.getSource().getEntity();
                        if (attacker instanceof LivingEntity livingAttacker) {
                            // A Holy attacker doubles the damage taken by an Evil victim, and any
                            // other element halves it. A living attacker without the capability
                            // leaves the amount unchanged.
                            Optional.ofNullable(livingAttacker.getCapability(NightmareCapabilities.CAPABILITY))
                                    .ifPresent(attackerCap -> {
                                        NightmareElemental attackerElement = attackerCap.getElement();
                                        if (attackerElement == HOLY) {
                                            event.setAmount(event.getAmount() * 2.0f);
                                        } else {
                                            event.setAmount(event.getAmount() * 0.5f);
                                        }
                                    });
                        } else {
                            // Damage with no living source entity, such as environmental damage,
                            // is halved for Evil victims.
                            event.setAmount(event.getAmount() * 0.5f);
                        }
                    }
                });
    }

    /**
     * Switches off the target's toggled nullification skill that matches the given element.
     * Targets with the same element, or without the capability, keep their skills.
     */
    private static void toggleResistNullIfNotSameSoul(LivingEntity target, NightmareElemental type) {
        Optional.ofNullable(target.getCapability(NightmareCapabilities.CAPABILITY))
                .ifPresent(targetCap -> {
                    NightmareElemental targetElement = targetCap.getElement();
                    if (targetElement == type) return;

                    // Walks all learned skills but acts only on toggled ones. Each match is marked
                    // off and then given its onToggleOff callback, so the skill's own deactivation
                    // logic still runs.
                    for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                        if (!instance.isToggled()) continue;

                        if (type == BATTLE && instance.getSkill().equals(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get())) {
                            instance.setToggled(false);
                            instance.onToggleOff(target);
                        } else if (type == FANTASY && instance.getSkill().equals(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                            instance.setToggled(false);
                            instance.onToggleOff(target);
                        } else if (type == FLAME && instance.getSkill().equals(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get())) {
                            instance.setToggled(false);
                            instance.onToggleOff(target);
                        } else if (type == WATER && instance.getSkill().equals(ResistanceSkills.WATER_ATTACK_NULLIFICATION.get())) {
                            instance.setToggled(false);
                            instance.onToggleOff(target);
                        } else if (type == WIND && instance.getSkill().equals(ResistanceSkills.WIND_ATTACK_NULLIFICATION.get())) {
                            instance.setToggled(false);
                            instance.onToggleOff(target);
                        } else if (type == EARTH && instance.getSkill().equals(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get())) {
                            instance.setToggled(false);
                            instance.onToggleOff(target);
                        } else if (type == SPACE && instance.getSkill().equals(ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get())) {
                            instance.setToggled(false);
                            instance.onToggleOff(target);
                        } else if (type == DARKNESS && instance.getSkill().equals(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get())) {
                            instance.setToggled(false);
                            instance.onToggleOff(target);
                        } else if (type == LIGHT && instance.getSkill().equals(ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.get())) {
                            instance.setToggled(false);
                            instance.onToggleOff(target);
                        }
                    }
                });
    }
}
