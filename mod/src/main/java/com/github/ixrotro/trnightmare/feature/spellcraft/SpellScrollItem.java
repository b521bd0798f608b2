/*
 * Treats an item stack as a spell scroll, whose custom data holds a shareable spell design under
 * "spell" and a scribe name under "scribe". create() writes both keys, and design() and scribe()
 * read them back; a stack without "spell" counts as blank everywhere. The name, the foil glint and
 * the tooltip are all derived from the stored design. Using the scroll on a living entity hands
 * teaching to SpellSubordinates, and sneak-using it on a block engraves a rune through SpellRunes.
 * Using it otherwise casts the design once at NOVICE tier through the first magic slot of the
 * school's family, then consumes the scroll and starts a cooldown.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.magic.CustomSpellMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * A scroll carrying one spell design, cast once when read.
 */
public class SpellScrollItem extends Item {

    public static final float SCRIBE_COST = 2.0F;

    /**
     * Minimum cooldown in ticks applied after a scroll cast, so even near-zero spell cooldowns
     * block reuse for 20 ticks.
     */
    private static final int COOLDOWN = 20;

    public SpellScrollItem(ResourceLocation id) {
        super(new Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    }

    /** A scroll carrying one spell, transcribed in the scribe's hand. */
    public static ItemStack create(SpellDesign design, String scribe) {
        ItemStack stack = new ItemStack(TRNightmareItems.SPELL_SCROLL.get());
        var tag = new CompoundTag();
        // The keys written here must match those read in design() and scribe().
        tag.put("spell", design.shareable());
        tag.putString("scribe", scribe);
        // Replaces any custom data already on the stack rather than merging with it.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** The spell inscribed on the stack, when it carries one. */
    public static @Nullable SpellDesign design(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // copyTag returns a copy, so reading the design never alters the stack's stored data.
        var tag = data.copyTag();
        return tag.contains("spell") ? SpellDesign.load(tag.getCompound("spell")) : null;
    }

    /** The scribe named on the stack, empty on a blank. */
    private static String scribe(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // CompoundTag.getString yields an empty string for a missing key, and appendHoverText then
        // leaves out the scribe line.
        return data == null ? "" : data.copyTag().getString("scribe");
    }

    @Override
    public Component getName(ItemStack stack) {
        SpellDesign design = design(stack);
        if (design == null || design.name.isBlank()) return super.getName(stack);
        return Component.translatable("item.trnightmare.spell_scroll.named", design.name);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return design(stack) != null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        SpellDesign design = design(stack);
        if (design == null) {
            tooltip.add(Component.translatable("item.trnightmare.spell_scroll.blank")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.translatable(design.element.key())
                .append(" ")
                .append(Component.translatable(design.type.key()))
                .append(" ")
                .append(Component.translatable(design.formKey()))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // The level key is built by appending the number, so level 3 gives
        // "trnightmare.spellcraft.level.3".
        tooltip.add(Component.translatable("trnightmare.spellcraft.level." + design.level)
                .withStyle(ChatFormatting.GRAY));
        String scribe = scribe(stack);
        if (!scribe.isEmpty()) {
            tooltip.add(Component.translatable("item.trnightmare.spell_scroll.scribe", scribe)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable("item.trnightmare.spell_scroll.use")
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("item.trnightmare.spell_scroll.teach")
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("item.trnightmare.spell_scroll.rune")
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("item.trnightmare.spell_scroll.inscribe")
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    /** A context for casting the design from a scroll, or null when the school has no magic slot. */
    public static @Nullable SpellContext context(ServerLevel level, LivingEntity caster,
            SpellDesign design, CompiledSpell spell) {
        // Builds a context like the one use() builds, but with a caller-supplied compiled spell.
        // The magic comes from the first slot of the school's family, and a fresh default instance
        // stands in for any learned one.
        Iterator<DeferredHolder<ManasSkill, CustomSpellMagic>> slots = CustomSpellMagics
                .slots(SpellFamily.of(design.school))
                .iterator();
        if (!slots.hasNext()) return null;

        CustomSpellMagic magic = slots.next().get();
        SpellContext.Credit credit = new SpellContext.Credit();
        credit.scroll = true;
        credit.mastery = false;
        return new SpellContext(level, caster, magic.createDefaultInstance(), 0, design, spell,
                magic, credit);
    }

    /**
     * Teaches the inscribed spell to a target that {@link SpellSubordinates#teachable} accepts.
     */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
            LivingEntity target, InteractionHand hand) {
        SpellDesign design = design(stack);
        // PASS lets other interactions handle blank scrolls and targets that cannot be taught.
        if (design == null || !SpellSubordinates.teachable(player, target)) {
            return InteractionResult.PASS;
        }
        // The client reports success without side effects; the server does the real work in
        // SpellSubordinates.interact, and its result is returned as is.
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;

        return SpellSubordinates.interact(stack, player, target, design, hand);
    }

    /**
     * Shift-use on a block engraves the inscribed spell there as a rune.
     */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();
        SpellDesign design = design(stack);
        // Anything other than a sneaking player with an inscribed scroll returns PASS, and vanilla
        // then falls through to use(), which casts the spell.
        if (player == null || design == null || !player.isShiftKeyDown()) return InteractionResult.PASS;

        if (!(ctx.getLevel() instanceof ServerLevel level)
                || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        // FAIL when the player lacks build rights at the clicked face, so no rune is engraved
        // there.
        if (!player.mayUseItemAt(ctx.getClickedPos(), ctx.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        // The scroll is used up only when engraving reports success and the player is not in
        // creative mode; CONSUME is returned either way.
        if (SpellRunes.engrave(level, sp, ctx.getClickedPos(), design)
                && !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player,
            InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        SpellDesign design = design(stack);
        if (design == null) return InteractionResultHolder.fail(stack);

        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResultHolder.success(stack);
        }

        Iterator<DeferredHolder<ManasSkill, CustomSpellMagic>> slots = CustomSpellMagics
                .slots(SpellFamily.of(design.school))
                .iterator();
        // A school family with no magic slot cannot cast, so the scroll is kept and the use fails.
        if (!slots.hasNext()) return InteractionResultHolder.fail(stack);

        CustomSpellMagic magic = slots.next().get();
        ManasSkillInstance instance = magic.createDefaultInstance();

        // Scrolls always compile at NOVICE tier, whatever the reader's own progression.
        CompiledSpell compiled = SpellCompiler.compile(design, SpellProgression.Tier.NOVICE);
        SpellContext.Credit credit = new SpellContext.Credit();
        credit.scroll = true;
        credit.mastery = false;
        SpellContext ctx = new SpellContext(serverLevel, player, instance, 0, design, compiled, magic, credit);
        SpellExecutor.cast(ctx);
        SpellExecutor.playCast(ctx, 1.0F);

        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        // The compiled cooldown is scaled by 20 and rounded, with COOLDOWN as the floor: 3.5
        // becomes 70 ticks, while 0.4 becomes 8 and is raised to 20.
        int cooldown = Math.max(COOLDOWN, Math.round(compiled.finalCooldown() * 20.0F));
        // The cooldown is keyed to the item, so it applies to every spell scroll the player holds,
        // not just this stack.
        player.getCooldowns().addCooldown(this, cooldown);
        return InteractionResultHolder.consume(stack);
    }
}
