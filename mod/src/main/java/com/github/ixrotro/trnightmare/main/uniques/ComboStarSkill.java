package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Combo Star Unique Skill
 *
 * A combat-increasing unique skill that counts consecutive bare-handed hits per player
 * and grants various bonuses based on the combo count. Features 4 modes.
 */
public class ComboStarSkill extends Skill {

    // Attribute modifier IDs
    private static final ResourceLocation COMBO_MOMENTUM = ResourceLocation.fromNamespaceAndPath("trnightmare", "combo_star_momentum");
    private static final ResourceLocation COMBO_CHAIN_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "combo_star_chain_speed");
    private static final ResourceLocation COMBO_BONUS = ResourceLocation.fromNamespaceAndPath("trnightmare", "combo_star_bonus");

    private static final double MP_COST_PER_SECOND = 200.0;

    // Per-player combo tracking
    private final Map<UUID, ComboData> comboMap = new HashMap<>();

    public ComboStarSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/combo_star.png");
    }

    public double learningCost() {
        return 1000.0;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost() {
        return 1e9;
    }

    // --- Gauntlet whitelist ---

    private static final Set<ResourceLocation> ALLOWED_GAUNTLETS = Set.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "armoursaurus_gauntlet"),
            ResourceLocation.fromNamespaceAndPath("tensura", "dragon_knuckle")
    );

    /**
     * Only the main hand is checked: an empty hand or a whitelisted gauntlet counts, and the
     * offhand is ignored.
     */
    private boolean isBareHanded(net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.item.ItemStack main = player.getMainHandItem();
        if (main.isEmpty()) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(main.getItem());
        return id != null && ALLOWED_GAUNTLETS.contains(id);
    }

    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int mode, boolean reverse) {
        int current = SkillInstanceCompat.getActiveMode(null, instance);
        // Ignores the reverse flag and cycles 1, 2, 3, 4, 1. A current mode of 0 steps to 1.
        return current >= 4 ? 1 : current + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> Component.translatable("trnightmare.skill.mode.combo.chain");
            case 2 -> Component.translatable("trnightmare.skill.mode.combo.heavy");
            case 3 -> Component.translatable("trnightmare.skill.mode.combo.critcal");
            case 4 -> Component.translatable("trnightmare.skill.mode.combo.swift");
            default -> Component.empty();
        };
    }

    /**
     * Hook for when an entity is damaged.
     * Tracks combo hits on the attacker and applies bonuses based on combo count.
     *
     * @param event The living incoming damage event
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingIncomingDamageEvent event) {
        if (!(livingEntity instanceof Player player)) {
            return;
        }
        // Gate: skill must be in one of the player's ability slots
        if (!isInSlot(player)) return;

        // Gate: must be empty-handed or wearing an allowed gauntlet
        if (!isBareHanded(player)) return;

        UUID uuid = player.getUUID();
        // One entry per player UUID, created on the first qualifying hit.
        ComboData data = comboMap.computeIfAbsent(uuid, u -> new ComboData());

        // A pause of more than 3 seconds since the last hit breaks the chain, which starts over.
        if (System.currentTimeMillis() - data.lastHitTime > 3000L) data.comboCount = 0;
        // Incremented before bonuses are applied, so the first hit already counts as combo 1.
        data.comboCount++;
        // Wall-clock milliseconds, not game ticks.
        data.lastHitTime = System.currentTimeMillis();
        int comboCount = data.comboCount;

        final int mode = SkillInstanceCompat.getActiveMode(null, instance);

        // Mode-specific damage bonuses
        switch (mode) {
            case 1 -> {
                // Mode 1: flat damage bonus scaling with combo
                event.setAmount(event.getAmount() + comboCount * 10f);
            }
            case 2 -> {
                // Mode 2: queued heavy damage lands on this hit
                if (data.queuedHeavyDamage > 0) {
                    event.setAmount(event.getAmount() + data.queuedHeavyDamage);
                    data.queuedHeavyDamage = 0f;
                }
            }
            case 3 -> {
                // Mode 3: at 20+ combo bypass resistances
                if (comboCount >= 20 && event.getSource() instanceof TensuraDamageSource tds) {
                    tds.tensura$setResistanceBypassLevel(1.0f);
                }
            }
            case 4 -> {
                // Mode 4: flat bonus + barrier bypass on every hit
                event.setAmount(event.getAmount() + comboCount * 4f);
                if (event.getSource() instanceof TensuraDamageSource tds) {
                    tds.tensura$setBarrierBypassLevel(1.0f);
                }
            }
        }

        // Attack speed bonus (all modes)
        AttributeInstance atkSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (atkSpeed != null) {
            // The previous hit's modifier is removed first so adding one with the same id does not
            // collide.
            atkSpeed.removeModifier(COMBO_BONUS);
            // Integer division gives +0.1 per full 50 hits: combo 120 yields 1.2 + 0.2 = 1.4.
            // applyAttackSpeedModifiers adds the same amount under COMBO_MOMENTUM, and both
            // multiply the total.
            double bonus = (comboCount * 0.01) + (comboCount / 50 * 0.1);
            atkSpeed.addTransientModifier(new AttributeModifier(
                    COMBO_BONUS, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        // Chain speed is granted only while the active mode is 1.
        applyAttackSpeedModifiers(player, comboCount, mode == 1);
    }

    /**
     * Per-tick drain: while toggled in Mode 1 or Mode 4, subtract 10 EP from the current pool.
     * If the pool is insufficient, the ability bar slot is set back to Mode 0.
     **/
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event, ManasSkillInstance instance) {
        // Ten per tick is 200 per second at the normal 20 ticks per second.
        if (!instance.isToggled()) return;

        Player player = event.getEntity();
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        if (mode != 1 && mode != 4) return;

        double drain = 10;
        // A player without the EP capability reads as a pool of 0, which drops the mode.
        double pool = TensuraEPCapability.getFrom(player).map(eps -> eps.getCurrentEP()).orElse(0.0);
        if (pool < drain) {
            // When the pool is short, the slot is set to mode 0 and no EP is taken.
            setAbilityBarMode(player, instance, 0);
            return;
        }
        TensuraEPCapability.decreaseCurrentEP(player, drain);
    }

    /** Persist a mode change on the Player's IAbility slot for the given skill so the ability bar updates. **/
    @SuppressWarnings("SameParameterValue")
    private static void setAbilityBarMode(Player player, ManasSkillInstance instance, int mode) {
        var skill = instance.getSkill();
        var ability = TensuraStorages.getAbilityFrom(player);
        // Only the active preset is searched. The first slot holding this skill is updated, and if
        // none holds it nothing changes.
        int preset = ability.getActivePreset();
        for (AbilitySlot slot : ability.getAbilitySlots(preset)) {
            if (slot.getSkill() == skill) {
                slot.setMode(mode);
                ability.markDirty();
                break;
            }
        }
    }

    /**
     * Apply attack speed modifiers based on combo count.
     * Momentum and Blitz bonuses stack additively. Chain Speed (+50%) only applies
     * when mode 1 is active.
     *
     * @param player         The player to apply the modifiers to
     * @param comboCount     Current combo count
     * @param heavyModeActive Whether mode 1 is active
     */
    private void applyAttackSpeedModifiers(Player player, int comboCount, boolean heavyModeActive) {
        AttributeInstance atkSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (atkSpeed == null) {
            return;
        }

        // Remove old modifiers
        atkSpeed.removeModifier(COMBO_MOMENTUM);
        atkSpeed.removeModifier(COMBO_CHAIN_SPEED);

        // Calculate momentum and blitz bonuses
        double momentumBonus = comboCount * 0.01;
        // Integer division: combo 49 gives 0, combo 50 gives 0.1.
        double blitzBonus = (comboCount / 50) * 0.1;
        double chainBonus = heavyModeActive ? 0.5 : 0.0;

        // Add combined modifier: base + blitz scale together; chain bonus only when mode 1 is active
        atkSpeed.addTransientModifier(new AttributeModifier(
                COMBO_MOMENTUM,
                momentumBonus + blitzBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
        // Chain speed was removed above, so leaving mode 1 drops it on the next hit.
        if (chainBonus > 0) {
            atkSpeed.addTransientModifier(new AttributeModifier(
                    COMBO_CHAIN_SPEED,
                    chainBonus,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    /**
     * Internal data class for tracking combo state per player.
     */
    private static class ComboData {
        /**
         * Hits counted so far in this player's current chain.
         */
        public int comboCount = 0;
        public long lastHitTime = 0;
        /**
         * Extra damage added to the next mode 2 hit, then reset to 0.
         */
        public float queuedHeavyDamage = 0f;
    }
}
