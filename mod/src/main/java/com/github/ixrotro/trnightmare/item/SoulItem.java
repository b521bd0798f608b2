/*
 * Carries a captured soul in an item's custom data: an elemental type, a trait, the owner's name
 * and UUID, and a list of ultimate skill ids, each optional. Eating it applies the soul to the
 * eater's SoulData. use lets only holders of the Deal Maker unique skill start eating, and
 * finishUsingItem checks this again on the server. finishUsingItem makes the stored type or trait
 * primary when the player's own slot is unset and adds it as a bonus otherwise, then records the
 * skill ids and persists SoulData. Last, it releases any DealWorldData claim on the original
 * owner's soul and uses up the item. appendHoverText reads the same keys to build the tooltip.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.capability.SoulType;
import com.github.ixrotro.trnightmare.event.SoulTraitHandler;
import com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni.ElementalSoulTypeBonuses;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.DealWorldData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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

import org.jetbrains.annotations.Nullable;

public class SoulItem extends Item {

    /**
     * Keys in the custom-data compound; createSoul writes a key only when its value is present,
     * and readers check contains before reading.
     */
    public static final String TAG_SOUL_TYPE = "stored_soul_type";
    public static final String TAG_SOUL_TRAIT = "stored_soul_trait";
    public static final String TAG_OWNER_NAME = "soul_owner_name";
    public static final String TAG_OWNER_UUID = "soul_owner_uuid";
    public static final String TAG_ULTIMATE_SKILLS = "stored_ultimate_skills";

    public SoulItem(ResourceLocation ignoredId) {
        super(new Item.Properties().stacksTo(1));
    }

    /**
     * Same as the full overload with no ultimate skills, so no skill-list key is written.
     */
    public static ItemStack createSoul(@Nullable SoulType type, @Nullable SoulTrait trait, @Nullable String ownerName, @Nullable UUID ownerUuid) {
        return createSoul(type, trait, ownerName, ownerUuid, Collections.emptyList());
    }

    /**
     * Type and trait are written as enum constant names; an UNASSIGNED trait is left out, so a
     * missing key and UNASSIGNED both mean no trait.
     */
    public static ItemStack createSoul(@Nullable SoulType type, @Nullable SoulTrait trait, @Nullable String ownerName, @Nullable UUID ownerUuid, List<ResourceLocation> ultimateSkills) {
        ItemStack stack = new ItemStack(TRNightmareItems.SOUL_ITEM.get());
        CompoundTag tag = new CompoundTag();
        if (type != null) tag.putString(TAG_SOUL_TYPE, type.name());
        if (trait != null && trait != SoulTrait.UNASSIGNED) tag.putString(TAG_SOUL_TRAIT, trait.name());
        if (ownerName != null) tag.putString(TAG_OWNER_NAME, ownerName);
        if (ownerUuid != null) tag.putUUID(TAG_OWNER_UUID, ownerUuid);
        // A null or empty list writes no key at all, so readers never see an empty skill list from
        // this method.
        if (ultimateSkills != null && !ultimateSkills.isEmpty()) {
            ListTag list = new ListTag();
            for (ResourceLocation id : ultimateSkills) {
                list.add(StringTag.valueOf(id.toString()));
            }
            tag.put(TAG_ULTIMATE_SKILLS, list);
        }
        // Custom data is set even when every argument was null; finishUsingItem then treats the
        // empty compound as an empty soul.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** Check if a player has the Deal Maker skill. */
    public static boolean hasDealMaker(Player player) {
        // True when the player's skill storage holds the Deal Maker skill, whatever its state.
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.DEAL_MAKER.get()).isPresent();
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // Only a server-side player absorbs the soul; other callers get the stack back unchanged.
        if (!(livingEntity instanceof ServerPlayer player)) return stack;

        // Checked again at the end of eating, so a player who loses Deal Maker during the use time
        // keeps the soul uneaten.
        if (!hasDealMaker(player)) {
            player.sendSystemMessage(Component.translatable("trnightmare.soul.need_deal_maker")
                    .withStyle(ChatFormatting.RED));
            return stack;
        }

        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A soul with no stored data is not consumed.
        if (tag == null || tag.isEmpty()) return stack;

        // All changes below are made on this SoulData object and written back once by persist
        // after the trait and skill steps.
        SoulData data = SoulCapabilityProvider.resolve(player);

        // Captured before any change, so the type and trait decisions both use the player's values
        // from before eating.
        SoulType currentType = data.getSoulType();
        SoulTrait currentTrait = data.getSoulTrait();

        boolean becamePrimaryType = false;
        boolean becamePrimaryTrait = false;

        // Primary if the player has no type, or has EMPTY and the stored type is not EMPTY. For
        // example, current EMPTY with stored EMPTY goes down the bonus path and adds EMPTY as a
        // bonus.
        if (tag.contains(TAG_SOUL_TYPE)) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name; the catch below
                // then skips the whole type step, but the trait and skill steps still run.
                SoulType storedType = SoulType.valueOf(tag.getString(TAG_SOUL_TYPE));
                boolean setAsPrimary = false;
                if (currentType == null) {
                    setAsPrimary = true;
                } else if (currentType == SoulType.EMPTY && storedType != SoulType.EMPTY) {
                    // EMPTY is treated as unassigned — a real type can take its place
                    setAsPrimary = true;
                }
                if (setAsPrimary) {
                    data.setSoulType(storedType);
                    // Grants are applied after the new type is set, so they follow the new primary
                    // type.
                    data.applyTypeGrants(player);
                    becamePrimaryType = true;
                    ChatFormatting fmt = storedType.toNightmareElemental().getChatFormatting();
                    player.sendSystemMessage(Component.literal("§6[Soul] §fYour elemental soul has become §b")
                            .append(Component.translatable(storedType.getTranslationKey()).withStyle(fmt))
                            .withStyle(ChatFormatting.GREEN));
                } else {
                    data.addBonusSoulType(storedType);
                    // Sync the bonus element and apply its bonuses right away
                    if (player instanceof ServerPlayer sp) {
                        SoulCapabilityProvider.syncNightmareElement(sp, storedType);
                        ElementalSoulTypeBonuses.applyForSoulType(player, storedType);
                    }
                    ChatFormatting fmt = storedType.toNightmareElemental().getChatFormatting();
                    player.sendSystemMessage(Component.translatable("trnightmare.soul.consumed.type",
                            Component.translatable(storedType.getTranslationKey()).withStyle(fmt))
                            .withStyle(ChatFormatting.GREEN));
                }
            } catch (IllegalArgumentException ignored) {}
        }

        // Only a NEUTRAL trait is replaced. Any other current trait, or a stored NEUTRAL, goes
        // down the bonus path, and applyTraitOnAssign runs in both cases.
        if (tag.contains(TAG_SOUL_TRAIT)) {
            SoulTrait storedTrait = SoulTrait.fromId(tag.getString(TAG_SOUL_TRAIT));
            if (storedTrait != SoulTrait.UNASSIGNED) {
                boolean setAsPrimary = false;
                if (currentTrait == SoulTrait.NEUTRAL && storedTrait != SoulTrait.NEUTRAL) {
                    setAsPrimary = true;
                }
                if (setAsPrimary) {
                    data.setSoulTrait(storedTrait);
                    SoulTraitHandler.applyTraitOnAssign(player, storedTrait);
                    becamePrimaryTrait = true;
                    player.sendSystemMessage(Component.literal("§6[Soul] §fYour soul trait has become §d")
                            .append(Component.translatable(storedTrait.getTranslationKey()).withStyle(ChatFormatting.LIGHT_PURPLE))
                            .withStyle(ChatFormatting.GREEN));
                } else {
                    data.addBonusSoulTrait(storedTrait);
                    SoulTraitHandler.applyTraitOnAssign(player, storedTrait);
                    player.sendSystemMessage(Component.translatable("trnightmare.soul.consumed.trait",
                            Component.translatable(storedTrait.getTranslationKey()))
                            .withStyle(ChatFormatting.GREEN));
                }
            }
        }

        // Store ultimate skills on the soul data
        if (tag.contains(TAG_ULTIMATE_SKILLS)) {
            // Each entry that tryParse rejects is skipped, but the message below counts
            // list.size(), so skipped entries are still included in the number.
            ListTag list = tag.getList(TAG_ULTIMATE_SKILLS, 8); // 8 = String
            for (int i = 0; i < list.size(); i++) {
                ResourceLocation skillId = ResourceLocation.tryParse(list.getString(i));
                if (skillId != null) {
                    data.addUltimateSkill(skillId);
                }
            }
            if (!list.isEmpty()) {
                player.sendSystemMessage(Component.literal("§6[Soul] §fStored §b" + list.size() + "§f ultimate skill(s) from this soul.")
                        .withStyle(ChatFormatting.GOLD));
            }
        }

        // The owner's name is only shown in chat; it does not change SoulData.
        if (tag.contains(TAG_OWNER_NAME)) {
            player.sendSystemMessage(Component.translatable("trnightmare.soul.consumed.owner",
                    tag.getString(TAG_OWNER_NAME)).withStyle(ChatFormatting.GRAY));
        }

        // Persist the updated SoulData
        SoulCapabilityProvider.persist(player, data);

        // If the soul's original owner is currently claimed in DealWorldData,
        // release that ownership record.
        if (tag.contains(TAG_OWNER_UUID) && level instanceof ServerLevel serverLevel) {
            UUID soulOwnerUuid = tag.getUUID(TAG_OWNER_UUID);
            DealWorldData worldData = DealWorldData.get(serverLevel);
            // The current claimer is looked up first because releaseSoul takes both the claimer
            // and the soul's UUID.
            if (worldData.isSoulClaimed(soulOwnerUuid)) {
                UUID currentOwner = worldData.getSoulOwner(soulOwnerUuid);
                worldData.releaseSoul(currentOwner, soulOwnerUuid);
                TRNightmare.LOGGER.info("Soul authority resync: released {} from ownership of {} (soul item consumed)",
                        soulOwnerUuid, currentOwner);
            }
        }

        // Reached for every non-empty soul, even one whose stored type failed to parse, so the
        // item is always used up once any data was present.
        stack.shrink(1);
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only Deal Maker is checked here, not the contents, so an empty soul can be eaten, but
        // finishUsingItem returns it unconsumed.
        if (!hasDealMaker(player)) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.translatable("trnightmare.soul.need_deal_maker")
                        .withStyle(ChatFormatting.RED));
            }
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.EAT;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // The eating time in ticks, paired with the EAT animation.
        return 32;
    }

    public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        // alwaysEdible allows eating at full hunger; zero nutrition and saturation leave food
        // values unchanged.
        return new FoodProperties.Builder().alwaysEdible().nutrition(0).saturationModifier(0f).build();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag != null && !tag.isEmpty()) {
            // An unknown type name adds no type line, matching how finishUsingItem skips it.
            if (tag.contains(TAG_SOUL_TYPE)) {
                try {
                    SoulType type = SoulType.valueOf(tag.getString(TAG_SOUL_TYPE));
                    // Translated type name, coloured by its elemental
                    tooltip.add(Component.translatable("item.trnightmare.soul.tooltip.type",
                            Component.translatable(type.getTranslationKey())
                                    .withStyle(type.toNightmareElemental().getChatFormatting())));
                } catch (IllegalArgumentException ignored) {}
            }
            if (tag.contains(TAG_SOUL_TRAIT)) {
                SoulTrait trait = SoulTrait.fromId(tag.getString(TAG_SOUL_TRAIT));
                if (trait != SoulTrait.UNASSIGNED) {
                    tooltip.add(Component.translatable("item.trnightmare.soul.tooltip.trait",
                            Component.translatable(trait.getTranslationKey()).withStyle(ChatFormatting.LIGHT_PURPLE)));
                }
            }
            if (tag.contains(TAG_ULTIMATE_SKILLS)) {
                ListTag list = tag.getList(TAG_ULTIMATE_SKILLS, 8);
                if (!list.isEmpty()) {
                    tooltip.add(Component.translatable("item.trnightmare.soul.tooltip.ultimate_skills_header")
                            .withStyle(ChatFormatting.GOLD));
                    for (int i = 0; i < list.size(); i++) {
                        String skillId = list.getString(i);
                        // Try to get the skill name from the registry
                        ResourceLocation id = ResourceLocation.tryParse(skillId);
                        if (id != null) {
                            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                            if (skill != null) {
                                tooltip.add(Component.literal(" §8- §f")
                                        .append(skill.getName().copy().withStyle(ChatFormatting.AQUA)));
                            } else {
                                // Unknown skill, show the id's path
                                tooltip.add(Component.literal(" §8- §7" + id.getPath()).withStyle(ChatFormatting.GRAY));
                            }
                        }
                    }
                }
            }
            if (tag.contains(TAG_OWNER_NAME)) {
                tooltip.add(Component.translatable("item.trnightmare.soul.tooltip.owner",
                        tag.getString(TAG_OWNER_NAME)).withStyle(ChatFormatting.DARK_GRAY));
            }
            // The eat hint appears whenever the compound is non-empty, whatever keys it holds.
            tooltip.add(Component.translatable("item.trnightmare.soul.tooltip.eat_hint").withStyle(ChatFormatting.DARK_GREEN));
        } else {
            tooltip.add(Component.translatable("item.trnightmare.soul.tooltip.empty").withStyle(ChatFormatting.GRAY));
        }
    }
}
