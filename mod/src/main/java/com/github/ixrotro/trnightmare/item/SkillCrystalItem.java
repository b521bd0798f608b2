/*
 * Stores one skill's registry id and display name in an item's custom data and teaches that skill
 * to the player who eats it. createCrystal writes both strings, and getCrystallizedSkillId and
 * getCrystallizedSkill read the id back and resolve it in the skill registry. getName and the
 * tooltip read only the stored name, so they need no registry lookup. use starts the eating action
 * only when the id resolves. After the use duration, finishUsingItem resolves the id again on the
 * server and learns a default instance marked free of magicule cost; the crystal is used up only
 * if learning succeeds.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SkillCrystalItem extends Item {

    /**
     * Keys inside the custom-data compound: the id is used for lookup, and the name is captured at
     * creation time for display.
     */
    private static final String TAG_CRYSTALLIZED_SKILL = "crystallized_skill";
    private static final String TAG_SKILL_NAME = "skill_name";

    /**
     * The id argument is unused; each stack holds at most one crystal and survives fire.
     */
    public SkillCrystalItem(ResourceLocation ignoredId) {
        super(new Item.Properties().stacksTo(1).fireResistant());
    }

    /**
     * Sets a custom name with the same text that getName builds from the stored name.
     */
    public static ItemStack createCrystal(ManasSkill skill) {
        ItemStack stack = new ItemStack(TRNightmareItems.SKILL_CRYSTAL.get());
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_CRYSTALLIZED_SKILL, skill.getRegistryName().toString());
        tag.putString(TAG_SKILL_NAME, skill.getName().getString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal("§bSkill Crystal: §f" + skill.getName().getString()));
        return stack;
    }

    /**
     * Returns null when the stack has no custom data or the id key is missing or empty, because
     * getString yields an empty string for a missing key; malformed non-empty text makes parse
     * throw instead of returning null.
     */
    public static ResourceLocation getCrystallizedSkillId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        String id = tag.getString(TAG_CRYSTALLIZED_SKILL);
        if (id.isEmpty()) return null;
        return ResourceLocation.parse(id);
    }

    /**
     * An id the registry does not know gives a null lookup, which ofNullable turns into an empty
     * Optional, the same as a crystal with no data.
     */
    public static Optional<ManasSkill> getCrystallizedSkill(ItemStack stack) {
        ResourceLocation id = getCrystallizedSkillId(stack);
        if (id == null) return Optional.empty();
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return Optional.ofNullable(skill);
    }

    /**
     * Falls back to the item's normal name when there is no custom data or no stored name.
     */
    @Override
    public @NotNull Component getName(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            String name = data.copyTag().getString(TAG_SKILL_NAME);
            if (!name.isEmpty()) {
                return Component.literal("§bSkill Crystal: §f" + name);
            }
        }
        return super.getName(stack);
    }

    // ──────────────────────────────────────────────
    // "Eating" the crystal to learn the skill
    // ──────────────────────────────────────────────

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // Learning runs only for a server-side player; on the client, or for any other entity, the
        // stack comes back untouched.
        if (!(livingEntity instanceof ServerPlayer player)) return stack;

        Optional<ManasSkill> optSkill = getCrystallizedSkill(stack);
        // An unresolvable skill leaves the crystal in place and only sends a message.
        if (optSkill.isEmpty()) {
            player.sendSystemMessage(Component.literal("§cThis skill crystal contains no valid skill data.")
                    .withStyle(ChatFormatting.RED));
            return stack;
        }

        ManasSkill skill = optSkill.get();

        // Create a default instance of the skill and learn it
        ManasSkillInstance skillInstance = skill.createDefaultInstance();
        // Flag the instance as free of magicule cost
        skillInstance.getOrCreateTag().putBoolean("NoMagiculeCost", true);

        // The boolean from learnSkill decides consumption: on false, the crystal stays in hand so
        // it can be eaten again.
        boolean learned = SkillHelper.learnSkill(player, skillInstance);
        if (learned) {
            player.sendSystemMessage(Component.literal("§aYou have learned §f" + skill.getName().getString()
                    + "§a from the skill crystal!").withStyle(ChatFormatting.GREEN));
            TRNightmare.LOGGER.info("[SkillCrystal] {} learned skill {} from crystal",
                    player.getName().getString(), skill.getRegistryName());
            // Because stacks are limited to one, this empties the stack.
            stack.shrink(1);
        } else {
            player.sendSystemMessage(Component.literal("§cCould not learn §f" + skill.getName().getString()
                    + "§c from the skill crystal.").withStyle(ChatFormatting.RED));
        }

        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Runs on both sides; the chat message is sent only from the server so the player sees it
        // once.
        Optional<ManasSkill> optSkill = getCrystallizedSkill(stack);
        if (optSkill.isEmpty()) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.literal("§cThis skill crystal is empty.")
                        .withStyle(ChatFormatting.RED));
            }
            return InteractionResultHolder.fail(stack);
        }
        // Starts the eat; finishUsingItem is called once the duration below runs out.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.EAT;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // The eating time in ticks, shared with the EAT animation above.
        return 32;
    }

    public @Nullable FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        // alwaysEdible lets a player with full hunger eat it; zero nutrition and saturation mean
        // eating changes no food values.
        return new FoodProperties.Builder().alwaysEdible().nutrition(0).saturationModifier(0f).build();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            String skillName = tag.getString(TAG_SKILL_NAME);
            if (!skillName.isEmpty()) {
                tooltip.add(Component.literal("§7Contains: §f" + skillName));
            }
            // The eat hint appears whenever custom data exists, even if no skill name is stored.
            tooltip.add(Component.literal("§7Eat to learn this skill").withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.literal("§7Empty skill crystal").withStyle(ChatFormatting.GRAY));
        }
    }
}
