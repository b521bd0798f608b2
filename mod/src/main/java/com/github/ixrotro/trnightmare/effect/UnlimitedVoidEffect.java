package com.github.ixrotro.trnightmare.effect;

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

/**
 * - -100% movement, attack, luck, reach, swim and jump attributes.
 * - Every 10 ticks drains 500 MP per level (EP for non-players).
 * - Disables player flight.
 */
public class UnlimitedVoidEffect extends TensuraMobEffect {
	/**
	 * This namespace is shared by every modifier id below, and each id is distinct so the eight
	 * modifiers stay separate.
	 */
	private static final String NS = "trnightmare";

	private static final ResourceLocation M_MOVE = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/move");

	private static final ResourceLocation M_ATK = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/attack");
	private static final ResourceLocation M_ATK_SPD =
            ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/attack_speed");
	private static final ResourceLocation M_LUCK =
            ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/luck");

	private static final ResourceLocation M_ENTITY_REACH =
            ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/entity_reach");
	private static final ResourceLocation M_BLOCK_REACH =
            ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/block_reach");
	private static final ResourceLocation M_SWIM = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/swim");
	private static final ResourceLocation M_JUMP = ResourceLocation.fromNamespaceAndPath(NS, "unlimited_void/jump");

	public UnlimitedVoidEffect(MobEffectCategory category, int color) {
		super(category, color);

		addAttributeModifier(Attributes.MOVEMENT_SPEED, M_MOVE, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

		addAttributeModifier(Attributes.ATTACK_DAMAGE, M_ATK, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		addAttributeModifier(Attributes.ATTACK_SPEED, M_ATK_SPD, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		addAttributeModifier(Attributes.LUCK, M_LUCK, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

		addAttributeModifier(Attributes.ENTITY_INTERACTION_RANGE, M_ENTITY_REACH, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		addAttributeModifier(Attributes.BLOCK_INTERACTION_RANGE, M_BLOCK_REACH, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		addAttributeModifier(NeoForgeMod.SWIM_SPEED, M_SWIM, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		addAttributeModifier(Attributes.JUMP_STRENGTH, M_JUMP, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		// The drain fires once every 10 ticks, whenever the remaining duration is a multiple of
		// 10.
		return duration % 10 == 0;
	}

	@Override
	public boolean applyEffectTick(LivingEntity entity, int amplifier) {
		double mpPerTick = 500 * (amplifier + 1);

		if (entity instanceof Player player) {
			// Flat MP drain.
			TensuraPlayerCapability.getFrom(player).ifPresent(cap -> cap.setMagicule(cap.getMagicule() - mpPerTick));
			// The sync runs after the magicule change so the client receives the new value.
			TensuraPlayerCapability.sync(player);
			// Flight is switched off on every application, and onUpdateAbilities sends the change
			// to the client so it takes effect there as well.
			if (player.getAbilities().flying) {
				player.getAbilities().flying = false;
				player.onUpdateAbilities();
			}
		} else {
			LegacySkillHelper.reduceEP(entity, TensuraEffectsCompat.getEffectSource(entity, this), mpPerTick, false);
		}
		return true;
	}

	public List<ItemStack> getCurativeItems() {
		return Collections.emptyList();
	}
}
