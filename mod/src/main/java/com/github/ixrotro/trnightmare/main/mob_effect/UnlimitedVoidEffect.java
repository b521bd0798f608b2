/*
 * Suppresses a living entity's movement and combat stats while draining its energy on a fixed
 * schedule. The constructor registers eight attribute modifiers, and each one multiplies its
 * attribute's total by zero. On every tenth tick of remaining duration, applyEffectTick charges a
 * cost that scales with the amplifier. Players pay from magicule through the capability and are
 * also grounded if flying; other entities pay from EP through LegacySkillHelper. The effect keeps
 * itself active and lists no curative items.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForgeMod;

public class UnlimitedVoidEffect extends TensuraMobEffect {
    private static final String NS = "trnightmare";
    /**
     * Each modifier has its own id, so the eight entries stay distinct on the same entity.
     */
    private static final ResourceLocation M_MOVE  = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/move");
    private static final ResourceLocation M_ATK = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/attack");
    private static final ResourceLocation M_ATK_SPD = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/attack_speed");
    private static final ResourceLocation M_LUCK = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/luck");
    private static final ResourceLocation M_ENTITY_REACH = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/entity_reach");
    private static final ResourceLocation M_BLOCK_REACH  = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/block_reach");
    private static final ResourceLocation M_SWIM  = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/swim");
    private static final ResourceLocation M_JUMP  = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/jump");

    public UnlimitedVoidEffect(MobEffectCategory category, int color) {
        super(category, color);

        // ADD_MULTIPLIED_TOTAL scales the attribute's final value by (1 + amount), so -1.0 gives
        // zero: a movement speed of 0.1 becomes 0.1 × 0 = 0. Each line below works the same way
        // for its attribute.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, M_MOVE, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, M_ATK, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_SPEED, M_ATK_SPD, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.LUCK, M_LUCK, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ENTITY_INTERACTION_RANGE, M_ENTITY_REACH, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.BLOCK_INTERACTION_RANGE, M_BLOCK_REACH,  -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(NeoForgeMod.SWIM_SPEED, M_SWIM, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, M_JUMP, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The cost grows linearly with level: amplifier 0 costs 500 per application and amplifier
        // 2 costs 1500.
        double mpCost = 500.0 * (amplifier + 1);
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap ->
                    cap.setMagicule(cap.getMagicule() - mpCost)
            );
            // Sync runs after the subtraction, so it carries the reduced value.
            TensuraPlayerCapability.sync(player);

            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                // onUpdateAbilities sends the changed flying flag to the client; without it the
                // client would go on treating the player as flying.
                player.onUpdateAbilities();
            }
        } else {
            // Non-player entities pay the same amount from EP, with the effect's source passed
            // along.
            LegacySkillHelper.reduceEP(
                    entity, TensuraEffectsCompat.getEffectSource(entity, this), mpCost, false);
        }
        // Returning true keeps the effect active no matter how much was drained.
        return true;
    }

    /**
     * Applies only when the remaining duration is a multiple of 10, for example at 100, 90 and 80
     * ticks left.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }

    /**
     * An empty list means no item is listed as curing this effect.
     */
    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }

}
