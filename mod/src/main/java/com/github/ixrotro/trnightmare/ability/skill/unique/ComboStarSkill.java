/*
 * Turns hits by a player who has this skill slotted and a bare or gauntleted main hand into a
 * growing combo that adds damage, bypass levels and attack speed. Per-player combo state lives in
 * comboMap, keyed by UUID. onDamageEntity updates that state, picks a bonus from the active mode
 * read through SkillInstanceCompat, then rewrites the attack speed modifiers. onPlayerTick charges
 * EP each tick while a toggled instance is in mode 1 or 4, and when the pool runs short it sets
 * the matching ability bar slot to mode 0 through setAbilityBarMode. Modes run from 1 to 4.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ComboStarSkill extends Skill {
    private static final ResourceLocation COMBO_MOMENTUM = ResourceLocation.fromNamespaceAndPath("trnightmare", "combo_star_momentum");
    private static final ResourceLocation COMBO_CHAIN_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "combo_star_chain_speed");
    private static final ResourceLocation COMBO_BONUS = ResourceLocation.fromNamespaceAndPath("trnightmare", "combo_star_bonus");
    private static final double MP_COST_PER_SECOND = 200.0;
    /**
     * Held on the skill object and keyed by player UUID; an entry is created on a player's first
     * counted hit and is not removed anywhere in this class.
     */
    private final Map<UUID, ComboData> comboMap = new HashMap<>();

    public ComboStarSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/combo_star.png");
    }

    public double learningCost() {
        return 1000.0;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 1.0E9;
    }

    /**
     * Main-hand items that still count as bare-handed, matched by registry id.
     */
    private static final Set<ResourceLocation> ALLOWED_GAUNTLETS = Set.of(
        ResourceLocation.fromNamespaceAndPath("tensura", "armoursaurus_gauntlet"),
        ResourceLocation.fromNamespaceAndPath("tensura", "dragon_knuckle")
    );

    /**
     * True for an empty main hand or for one of ALLOWED_GAUNTLETS; any other item returns false,
     * so onDamageEntity skips the hit entirely and the combo is neither advanced nor reset.
     */
    private boolean isBareHanded(Player player) {
        ItemStack main = player.getMainHandItem();
        if (main.isEmpty()) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(main.getItem());
        return id != null && ALLOWED_GAUNTLETS.contains(id);
    }

    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    /**
     * Reads the active mode from the instance rather than the passed mode and steps it forward
     * through 1 to 4, wrapping 4 back to 1; reverse has no effect.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int current = SkillInstanceCompat.getActiveMode(null, instance);
        return current >= 4 ? 1 : current + 1;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> Component.translatable("trnightmare.skill.mode.combo.chain");
            case 2 -> Component.translatable("trnightmare.skill.mode.combo.heavy");
            case 3 -> Component.translatable("trnightmare.skill.mode.combo.critcal");
            case 4 -> Component.translatable("trnightmare.skill.mode.combo.swift");
            // Values outside 1 to 4 produce an empty component.
            default -> Component.empty();
        };
    }

    /**
     * Each damage event from a slotted, bare-handed player adds one to the combo before any bonus
     * is worked out, so the first hit already uses a count of 1. A pause of more than 3 seconds
     * since the last hit breaks the chain, which starts over.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent event) {
        if (!(entity instanceof Player player)) return;
        if (!isInSlot(player)) return;
        if (!isBareHanded(player)) return;

        UUID uuid = player.getUUID();
        ComboData data = this.comboMap.computeIfAbsent(uuid, u -> new ComboData());
        // The reset happens before the increment, so a hit after a gap of over 3000 ms yields a
        // count of 1, not 0; a fresh ComboData has lastHitTime 0, so a player's first hit also
        // takes this branch.
        if (System.currentTimeMillis() - data.lastHitTime > 3000L) data.comboCount = 0;
        data.comboCount++;
        data.lastHitTime = System.currentTimeMillis();
        int comboCount = data.comboCount;

        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (mode) {
            // Chain mode adds 10 per combo step: at count 5 the hit gains 50 damage.
            case 1 -> event.setAmount(event.getAmount() + comboCount * 10.0f);
            case 2 -> {
                // Heavy mode spends any stored bonus once and clears it, so the bonus applies to a
                // single hit.
                if (data.queuedHeavyDamage > 0) {
                    event.setAmount(event.getAmount() + data.queuedHeavyDamage);
                    data.queuedHeavyDamage = 0;
                }
            }
            case 3 -> {
                // Resistance bypass starts only from the 20th hit in a chain and only for Tensura
                // damage sources.
                if (comboCount >= 20 && event.getSource() instanceof TensuraDamageSource tds) {
                    tds.tensura$setResistanceBypassLevel(1.0f);
                }
            }
            case 4 -> {
                // Swift mode adds 4 per step, so count 5 adds 20, and sets full barrier bypass
                // when the source supports it.
                event.setAmount(event.getAmount() + comboCount * 4.0f);
                if (event.getSource() instanceof TensuraDamageSource tds) {
                    tds.tensura$setBarrierBypassLevel(1.0f);
                }
            }
        }

        AttributeInstance atkSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (atkSpeed != null) {
            // Removing by id first keeps a single COMBO_BONUS modifier, so each hit replaces the
            // previous value instead of stacking.
            atkSpeed.removeModifier(COMBO_BONUS);
            // comboCount / 50 is integer division, giving 0.1 extra per full 50 hits: count 60
            // gives 0.6 + 1 * 0.1 = 0.7, a 70% multiplier on total attack speed.
            double bonus = comboCount * 0.01 + comboCount / 50 * 0.1;
            atkSpeed.addTransientModifier(new AttributeModifier(COMBO_BONUS, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        // Also refreshes the momentum and chain modifiers, passing the chain flag only in mode 1.
        applyAttackSpeedModifiers(player, comboCount, mode == 1);
    }

    /**
     * Drains EP after each player tick while the instance is toggled and in mode 1 or 4: 200 per
     * second over 20 ticks a second is 10 per tick. With less than 10 EP, or no EP capability,
     * which reads as 0, nothing is taken and the slot is switched to mode 0 instead.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event, ManasSkillInstance instance) {
        if (!instance.isToggled()) return;
        Player player = event.getEntity();
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        if (mode == 1 || mode == 4) {
            double drain = MP_COST_PER_SECOND / 20.0;
            double pool = TensuraEPCapability.getFrom(player).map(cap -> cap.getCurrentEP()).orElse(0.0);
            if (pool < drain) {
                setAbilityBarMode(player, instance, 0);
            } else {
                TensuraEPCapability.decreaseCurrentEP(player, drain);
            }
        }
    }

    /**
     * Scans the active preset's slots for the first one holding this instance's skill, compared by
     * identity, sets its mode and marks the ability storage dirty; if no slot holds the skill,
     * nothing changes.
     */
    private static void setAbilityBarMode(Player player, ManasSkillInstance instance, int mode) {
        ManasSkill skill = instance.getSkill();
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        int preset = ability.getActivePreset();
        for (AbilitySlot slot : ability.getAbilitySlots(preset)) {
            if (slot.getSkill() == skill) {
                slot.setMode(mode);
                ability.markDirty();
                return;
            }
        }
    }

    /**
     * Replaces COMBO_MOMENTUM with the same per-hit plus per-50-hit sum used for COMBO_BONUS, and
     * adds COMBO_CHAIN_SPEED at +50% only when chainMode is set; because both are removed first,
     * leaving mode 1 drops the chain bonus on the next counted hit.
     */
    private void applyAttackSpeedModifiers(Player player, int comboCount, boolean chainMode) {
        AttributeInstance atkSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (atkSpeed == null) return;
        atkSpeed.removeModifier(COMBO_MOMENTUM);
        atkSpeed.removeModifier(COMBO_CHAIN_SPEED);
        double momentumBonus = comboCount * 0.01;
        double blitzBonus = comboCount / 50 * 0.1;
        double chainBonus = chainMode ? 0.5 : 0.0;
        atkSpeed.addTransientModifier(new AttributeModifier(COMBO_MOMENTUM, momentumBonus + blitzBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        if (chainBonus > 0.0) {
            atkSpeed.addTransientModifier(new AttributeModifier(COMBO_CHAIN_SPEED, chainBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Per-player combo state; lastHitTime is wall-clock milliseconds from
     * System.currentTimeMillis.
     */
    private static class ComboData {
        public int comboCount = 0;
        public long lastHitTime = 0L;
        /**
         * Read and cleared by heavy mode in onDamageEntity.
         */
        public float queuedHeavyDamage = 0.0f;
    }
}
