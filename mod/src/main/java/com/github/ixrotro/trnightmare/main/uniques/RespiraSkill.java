/*
 * Implements a unique skill that ages things around its owner and shrinks the health of whatever
 * the owner strikes. While toggled, each onTick call oxidizes copper blocks in a cube around the
 * owner. Each physical hit by the owner replaces one max-health modifier on the target. A press
 * acts on the active mode: mode 0 engraves ARROGANTE onto the main-hand item, and mode 1 ages the
 * held item. Holding in mode 2 drains magicules, corrodes nearby enemies and ages nearby copper.
 * The static helpers ageCopper, rotFood and ageCopperBlock each rebuild a one-step lookup map on
 * every call.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class RespiraSkill extends Skill {
    public RespiraSkill() {
        super(SkillType.UNIQUE);
    }

    public double getObtainingEpCost() {
        return 100000;
    }

    public double learningCost() {
        return 5000;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity, SkillEvents.UnlockSkillEvent event) {
        TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
            // Sets majin on every learner except one that is already both chaos and majin; an
            // entity that is majin but not chaos just has majin set to true again.
            if (!cap.isChaos() || !cap.isMajin())
                cap.setMajin(true);
        });
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) return;

        Level level = entity.level();
        BlockPos entityPos = entity.blockPosition();

        // A radius of 5 means 11 × 11 × 11 = 1331 positions are checked on every call while the
        // skill is toggled on.
        int radius = 5;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = entityPos.offset(x, y, z);
                    ageCopperBlock(level, pos);
                }
            }
        }
    }

    /**
     * This fixed id lets a target carry only one rot modifier, so each hit swaps the old modifier
     * for a new one instead of stacking another.
     */
    private static final ResourceLocation ROT_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "respira_baraggan_rot");

    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingIncomingDamageEvent e) {
        // Only runs while the skill sits in one of the attacker's slots, and then only for the
        // attacker's own physical attacks.
        if (!isInSlot(attacker)) return;
        if (e.getSource().getEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(e.getSource())) {
            LivingEntity target = e.getEntity();

            boolean hasNullification = TRNHelper.hasImmunity(target, ResistanceSkills.CORROSION_NULLIFICATION.get())
                    || TRNHelper.hasImmunity(target, ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
            // Either nullification skips the hit entirely, including the client message below.
            if (hasNullification) return;

            float amount = 1.0f;
            boolean hasResistance = TRNHelper.hasResistance(target, ResistanceSkills.CORROSION_RESISTANCE.get())
                    || TRNHelper.hasResistance(target, ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
            // Resistance cuts the base amount to a quarter, so the result is 0.25 instead of 1.0.
            if (hasResistance) amount *= 0.25f;

            AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                AttributeModifier existing = maxHealth.getModifier(ROT_MODIFIER_ID);
                // The old modifier must be removed first, because adding a second modifier with
                // the same id would clash.
                if (existing != null) maxHealth.removeModifier(existing);

                double reductionFactor = 0.05;
                if (attacker instanceof LivingEntity livingAttacker) {
                    ItemStack heldItem = livingAttacker.getMainHandItem();
                    if (!heldItem.isEmpty() && heldItem.isEnchanted()) {
                        int arroganteLevel = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.ARROGANTE, heldItem);
                        // Only a held weapon with ARROGANTE at level 2 or higher doubles the
                        // factor; activateArrogante on its own writes level 1.
                        if (arroganteLevel >= 2) reductionFactor = 0.10;
                    }
                }

                // Worked values: 1.0 × 0.05 gives −0.05 max health, 1.0 × 0.10 gives −0.10, and
                // with resistance 0.25 × 0.05 gives −0.0125. Because the previous modifier was
                // removed, the reduction is this single value rather than a running total.
                double reductionAmount = -amount * reductionFactor;
                AttributeModifier rotModifier = new AttributeModifier(
                        ROT_MODIFIER_ID,
                        reductionAmount,
                        AttributeModifier.Operation.ADD_VALUE
                );
                // A permanent modifier is kept when the target's attributes are saved.
                maxHealth.addPermanentModifier(rotModifier);
            }

            if (attacker instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.respira.rotted")
                                .withStyle(ChatFormatting.DARK_GREEN),
                        true);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The switch reads the instance's active mode and not the mode argument; mode 2 does
        // nothing on press because onHeld handles it.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> activateArrogante(entity, instance);
            case 1 -> accelerateItemAge(entity, instance);
            default -> {}
        }
    }

    private void activateArrogante(LivingEntity entity, ManasSkillInstance instance) {
        ItemStack mainHand = entity.getMainHandItem();
        ItemStack offHand = entity.getOffhandItem();
        // Both hands must hold something, because the offhand item is the offering that gets
        // consumed.
        if (mainHand.isEmpty() || offHand.isEmpty()) {
            if (entity instanceof Player player)
                player.displayClientMessage(
                        Component.literal("Hold a weapon in main hand and an offering in offhand.")
                                .withStyle(ChatFormatting.RED),
                        true);
            return;
        }
        // Copies the weapon's current enchantments so they survive; setting ARROGANTE to 1
        // afterwards overwrites any higher level it already had.
        ItemEnchantments.Mutable enchants = new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(
                EnchantmentHelper.getEnchantmentsForCrafting(mainHand));
        enchants.set(NightmareEngravements.ARROGANTE, 1);
        EnchantmentHelper.setEnchantments(mainHand, enchants.toImmutable());
        // Consumes exactly one item of the offhand stack, whatever that item is.
        offHand.shrink(1);
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1.0f, 0.5f);
        if (entity instanceof Player player)
            player.displayClientMessage(
                    Component.literal("The blade accepts your offering.").withStyle(ChatFormatting.DARK_PURPLE),
                    true);
    }

    private void accelerateItemAge(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof Player player) {
            ItemStack stack = player.getMainHandItem();
            if (!stack.isEmpty()) {
                // Any item whose registry id contains "copper" goes to ageCopper, which returns
                // the stack unchanged if the item is not in its map. Food is only tried for
                // non-copper items. The message below shows for any non-empty stack, even when
                // nothing changed.
                if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().contains("copper")) player.setItemInHand(InteractionHand.MAIN_HAND, ageCopper(stack));
                else if (stack.has(DataComponents.FOOD)) player.setItemInHand(InteractionHand.MAIN_HAND, rotFood(stack));
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.respira.item_age_accel")
                                .withStyle(ChatFormatting.GRAY),
                        true);
            }
        }
    }

    public static ItemStack ageCopper(ItemStack stack) {
        if (stack == null || stack.isEmpty())
            return stack;

        Item item = stack.getItem();

        // Each entry moves an item one oxidation stage. Fully oxidized and waxed variants are not
        // keys, so they come back unchanged.
        Map<Item, Item> oxidationMap = Map.ofEntries(
                // Blocks
                Map.entry(Items.COPPER_BLOCK, Items.EXPOSED_COPPER),
                Map.entry(Items.EXPOSED_COPPER, Items.WEATHERED_COPPER),
                Map.entry(Items.WEATHERED_COPPER, Items.OXIDIZED_COPPER),

                Map.entry(Items.CUT_COPPER, Items.EXPOSED_CUT_COPPER),
                Map.entry(Items.EXPOSED_CUT_COPPER, Items.WEATHERED_CUT_COPPER),
                Map.entry(Items.WEATHERED_CUT_COPPER, Items.OXIDIZED_CUT_COPPER),

                //slabs

                Map.entry(Items.CUT_COPPER_SLAB,
                          Items.EXPOSED_CUT_COPPER_SLAB),

                Map.entry(Items.EXPOSED_CUT_COPPER_SLAB,
                          Items.WEATHERED_CUT_COPPER_SLAB),

                Map.entry(Items.WEATHERED_CUT_COPPER_SLAB,
                          Items.OXIDIZED_CUT_COPPER_SLAB),

                // stairs

                Map.entry(Items.CUT_COPPER_STAIRS,
                          Items.EXPOSED_CUT_COPPER_STAIRS),

                Map.entry(Items.EXPOSED_CUT_COPPER_STAIRS,
                          Items.WEATHERED_CUT_COPPER_STAIRS),

                Map.entry(Items.WEATHERED_CUT_COPPER_STAIRS,
                          Items.OXIDIZED_CUT_COPPER_STAIRS)
        );

        if (oxidationMap.containsKey(item)) {
            Item nextStage = oxidationMap.get(item);

            // The new stack keeps the count; for example, 32 copper blocks become 32 exposed
            // copper.
            ItemStack newStack = new ItemStack(nextStage, stack.getCount());

            // Only the custom data tag is carried over; anything else on the old stack is not
            // copied by this code.
            if (ItemStackDataCompat.hasCustomData(stack)) {
                ItemStackDataCompat.applyTag(newStack, ItemStackDataCompat.copyOrEmptyTag(stack));
            }

            return newStack;
        }

        return stack;
    }

    public static ItemStack rotFood(ItemStack stack) {
        if (stack == null || stack.isEmpty())
            return stack;

        Item item = stack.getItem();

        Map<Item, Item> rotMap = Map.ofEntries(
                Map.entry(Items.ROTTEN_FLESH, Items.LEATHER),

                Map.entry(Items.BEEF, Items.ROTTEN_FLESH),
                Map.entry(Items.CHICKEN, Items.ROTTEN_FLESH),
                Map.entry(Items.PORKCHOP, Items.ROTTEN_FLESH),
                Map.entry(Items.MUTTON, Items.ROTTEN_FLESH),
                Map.entry(Items.RABBIT, Items.ROTTEN_FLESH),
                Map.entry(Items.COD, Items.ROTTEN_FLESH),
                Map.entry(Items.SALMON, Items.ROTTEN_FLESH),
                Map.entry(Items.TROPICAL_FISH, Items.ROTTEN_FLESH),
                Map.entry(Items.PUFFERFISH, Items.ROTTEN_FLESH),

                Map.entry(Items.TURTLE_HELMET, Items.ROTTEN_FLESH)
        );

        if (rotMap.containsKey(item)) {
            Item nextStage = rotMap.get(item);

            ItemStack newStack = new ItemStack(nextStage, stack.getCount());

            if (ItemStackDataCompat.hasCustomData(stack)) {
                ItemStackDataCompat.applyTag(newStack, ItemStackDataCompat.copyOrEmptyTag(stack));
            }

            return newStack;
        }

        return stack;
    }

    public static boolean ageCopperBlock(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();

        Map<Block, Block> oxidationMap = Map.ofEntries(
                Map.entry(Blocks.COPPER_BLOCK, Blocks.EXPOSED_COPPER),
                Map.entry(Blocks.EXPOSED_COPPER, Blocks.WEATHERED_COPPER),
                Map.entry(Blocks.WEATHERED_COPPER, Blocks.OXIDIZED_COPPER),

                Map.entry(Blocks.CUT_COPPER, Blocks.EXPOSED_CUT_COPPER),
                Map.entry(Blocks.EXPOSED_CUT_COPPER, Blocks.WEATHERED_CUT_COPPER),
                Map.entry(Blocks.WEATHERED_CUT_COPPER, Blocks.OXIDIZED_CUT_COPPER),

                // Slabs
                Map.entry(Blocks.CUT_COPPER_SLAB,
                        Blocks.EXPOSED_CUT_COPPER_SLAB),

                Map.entry(Blocks.EXPOSED_CUT_COPPER_SLAB,
                        Blocks.WEATHERED_CUT_COPPER_SLAB),

                Map.entry(Blocks.WEATHERED_CUT_COPPER_SLAB,
                        Blocks.OXIDIZED_CUT_COPPER_SLAB),

                // Stairs
                Map.entry(Blocks.CUT_COPPER_STAIRS,
                        Blocks.EXPOSED_CUT_COPPER_STAIRS),

                Map.entry(Blocks.EXPOSED_CUT_COPPER_STAIRS,
                        Blocks.WEATHERED_CUT_COPPER_STAIRS),

                Map.entry(Blocks.WEATHERED_CUT_COPPER_STAIRS,
                        Blocks.OXIDIZED_CUT_COPPER_STAIRS)
        );

        // Non-copper and fully oxidized blocks are left alone; false tells the caller that nothing
        // was replaced, although both callers here ignore it.
        if (!oxidationMap.containsKey(block)) {
            return false;
        }

        Block nextStageBlock = oxidationMap.get(block);
        BlockState nextState = nextStageBlock.defaultBlockState();

        // Copies every property the new block also has, such as slab type or stair facing and
        // half, so the aged block keeps its shape.
        for (Property<?> prop : state.getProperties()) {
            if (nextState.hasProperty(prop)) {
                nextState = copyProperty(nextState, state, prop);
            }
        }

        // Flag 3 combines the block-update bit and the client-sync bit, so neighbours react and
        // players see the change.
        level.setBlock(pos, nextState, 3);
        return true;
    }

    /**
     * The type parameter ties getValue and setValue to the same property type, which a wildcard
     * Property<?> in the caller cannot do.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState target, BlockState source, Property<T> property) {
        return target.setValue(property, source.getValue(property));
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps at both ends: with 3 modes, going back from 0 gives 2 and going forward from 2
        // gives 0.
        if (reverse) return (mode == 0 ? instance.getModes() - 1 : mode - 1);
        return (mode == instance.getModes() - 1 ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component = switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.respira.arrogante");
            case 1 -> Component.translatable("trnightmare.skill.mode.respira.rot");
            case 2 -> Component.translatable("trnightmare.skill.mode.respira.age");
            // Out-of-range modes get an empty name instead of throwing.
            default -> Component.empty();
        };
        return component;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning false stops the hold, so the hold only runs in mode 2.
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2) return false;
        // Magicules are checked once every 20 held ticks, so running out can take effect up to 19
        // ticks late.
        if (heldTicks % 20 == 0 && LegacySkillHelper.outOfMagicule(entity, instance)) return false;
        // heldTicks > 0 skips tick 0, so mastery is first awarded at 100 ticks, then at 200, and
        // so on.
        if (heldTicks % 100 == 0 && heldTicks > 0) addMasteryPoint(instance, entity);

        Level level = entity.level();
        // This sound plays on every held tick, unlike the effects below, which run every 10 ticks.
        level.playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 1f, 1f);

        if (heldTicks % 10 == 0) TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.ENCHANT, 1.25D);

        if (heldTicks % 10 == 0) {
            // The box grows by 5 blocks on each side of the owner's bounding box. The filter
            // leaves out the owner, allies, dead entities and invulnerable ones.
            List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(5.0D),
                                                               (living) -> {
                                                                  return living != entity && !living.isAlliedTo(entity) && living.isAlive() && !living.isInvulnerable();
                                                               });

            for (LivingEntity target : list)
                target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.corrosion(entity), entity, instance), 50f);
        }

        if (heldTicks % 10 == 0) {
            BlockPos center = entity.blockPosition();
            int radius = 4;

            // Covers a 9 × 3 × 9 area, which is 243 positions, reaching one block below and one
            // above the owner's feet.
            BlockPos.betweenClosed(
                    center.offset(-radius, -1, -radius),
                    center.offset(radius, 1, radius)
            ).forEach(pos -> ageCopperBlock(level, pos.immutable()));
        }
        return true;
    }
}
