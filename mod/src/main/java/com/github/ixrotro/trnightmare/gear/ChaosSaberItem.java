/*
 * Implements a sword with fixed, slot-dependent attribute modifiers and two extra attacks. When
 * its bound owner swings it on the server, slash runs: a cone-shaped area hit, rate-limited by a
 * game-time stamp kept in the swinging entity's persistent data, followed by a visual
 * ChaosSlashEntity and sounds. Right-click fires a configurable number of star projectiles with
 * random spread, then puts the item on a configurable cooldown. As with the buster, the stack is
 * emptied whenever AsrielBoundItems.shouldVanish reports true, and dropped item entities are
 * discarded.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielDamage;
import com.github.ixrotro.trnightmare.entity.asriel.ChaosSaberStarProjectile;
import com.github.ixrotro.trnightmare.entity.asriel.ChaosSlashEntity;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Asriel's Chaos Saber.
 * Main hand: 100 attack damage, -2 attack speed (granted only while this is the
 * main hand). Off hand: +30 critical-attack chance and +50% attack damage (granted
 * while this sits in the off hand). Right-click fires a spread of stars; swinging it
 * fires a crescent-shaped slash.
 */
public class ChaosSaberItem extends SwordItem {

    /**
     * Total main-hand damage: the modifier adds MAIN_HAND_DAMAGE - 1 = 99 on top of the player's
     * base attack damage of 1.
     */
    public static final double MAIN_HAND_DAMAGE = 100.0;
    /**
     * Added to the player's base attack speed of 4, leaving 2 attacks per second.
     */
    public static final float ATTACK_SPEED = -2.0F;
    public static final double OFF_HAND_CRIT_CHANCE = 30.0;
    /** Off-hand grants +50% attack damage. */
    public static final double OFF_HAND_DAMAGE_BOOST = 0.50;

    public static final double SLASH_RANGE = 7.0;
    /**
     * Cosine bound for the slash cone: targets more than about 70 degrees off the look direction
     * are skipped.
     */
    public static final double SLASH_MIN_DOT = 0.34;
    /**
     * Minimum ticks between crescent slashes; a player's attack-strength delay is used
     * instead when it is longer.
     */
    public static final int MIN_SLASH_INTERVAL_TICKS = 6;

    public static final double STAR_SPEED = 1.5;
    /**
     * Deviation on each axis of the random triangle offset added to the look vector before it is
     * normalised.
     */
    public static final double STAR_SPREAD = 0.07;

    private static final ResourceLocation OFF_HAND_CRIT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chaos_saber_offhand_crit");
    private static final ResourceLocation OFF_HAND_DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chaos_saber_offhand_damage");
    /**
     * Persistent-data key holding the game time of the entity's last slash. It lives on the
     * entity, not the stack, so sabers in both hands share one rate limit.
     */
    private static final String TAG_LAST_SLASH = "AsrielSaberSlashAt";

    public ChaosSaberItem() {
        super(NightmareToolTiers.DIVINE_TOOLS, new Item.Properties()
                .stacksTo(1)
                .rarity(Rarity.EPIC)
                .fireResistant()
                .component(DataComponents.UNBREAKABLE, new Unbreakable(false))
                .attributes(createSaberAttributes()));
    }

    /** Main hand: 100 attack damage, -2 attack speed. Off hand: +30 crit chance, +50% attack damage. */
    private static ItemAttributeModifiers createSaberAttributes() {
        // The main-hand modifiers reuse the vanilla base attack ids. The off-hand boost uses
        // ADD_MULTIPLIED_TOTAL, which multiplies the final attack damage by 1.5, so with nothing
        // else changing damage a saber in each hand gives 100 × 1.5 = 150.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                                MAIN_HAND_DAMAGE - 1.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
                                ATTACK_SPEED, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, new AttributeModifier(OFF_HAND_CRIT_ID,
                                OFF_HAND_CRIT_CHANCE, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.OFFHAND)
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(OFF_HAND_DAMAGE_ID,
                                OFF_HAND_DAMAGE_BOOST, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.OFFHAND)
                .build();
    }

    /**
     * Builds a bound stack; the owner's level is needed to look up the enchantments applied next.
     */
    public static ItemStack create(LivingEntity owner) {
        ItemStack stack = new ItemStack(NightmareTools.CHAOS_SABER.get());
        AsrielBoundItems.bind(stack, owner);
        /* Every saber comes with Magic Weapon I and Holy Weapon I. */
        Level level = owner.level();
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(level, TensuraEnchantments.MAGIC_WEAPON), 1);
        stack.enchant(TensuraEnchantmentHelper.getEnchantment(level, TensuraEnchantments.HOLY_WEAPON), 1);
        return stack;
    }

    /**
     * Uses an instanceof check, so subclasses also count as sabers.
     */
    public static boolean isSaber(ItemStack stack) {
        return stack.getItem() instanceof ChaosSaberItem;
    }

    @Override
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity, InteractionHand hand) {
        // Only the server, and only when the bound owner swings, triggers the slash; any other
        // swing is a plain swing.
        if (!entity.level().isClientSide() && AsrielBoundItems.isOwnedBy(stack, entity)) {
            slash(entity, hand);
        }
        /* Returning false lets a normal swing/attack proceed — the crescent is a bonus hit. */
        return false;
    }

    private static void slash(LivingEntity entity, InteractionHand hand) {
        Level level = entity.level();
        long now = level.getGameTime();
        CompoundTag data = entity.getPersistentData();
        // The interval is the longer of 6 ticks and a player's attack-strength delay. At attack
        // speed 2 that delay is 20 / 2 = 10 ticks, so the interval becomes 10.
        int interval = MIN_SLASH_INTERVAL_TICKS;
        if (entity instanceof Player player) {
            interval = Math.max(interval, Math.round(player.getCurrentItemAttackStrengthDelay()));
        }
        // A missing stamp reads as 0, so the first slash passes once game time reaches the
        // interval. The stamp is written only when a slash goes ahead, so blocked swings do not
        // extend the wait.
        if (now - data.getLong(TAG_LAST_SLASH) < interval) return;
        data.putLong(TAG_LAST_SLASH, now);

        Vec3 look = entity.getLookAngle();
        Vec3 origin = entity.getEyePosition().subtract(0, 0.3, 0);

        /* Strike every valid target caught in the crescent, with the swing's damage. */
        float damage = (float) entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The damage comes from the swinger's current attack damage attribute, so the main-hand
        // and off-hand modifiers, including the 1.5 multiplier, all apply to the crescent.
        DamageSource source = entity instanceof Player player
                ? entity.damageSources().playerAttack(player)
                : entity.damageSources().mobAttack(entity);
        // The inflated box only pre-filters candidates. Each target's centre must then lie within
        // 7 blocks plus half its width of the origin, which sits 0.3 below the eyes; for a
        // 0.6-wide target that limit is 7.3.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(SLASH_RANGE), t -> AsrielDamage.canTarget(entity, t))) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(origin);
            double distance = to.length();
            if (distance > SLASH_RANGE + target.getBbWidth() * 0.5) continue;
            // Targets within 1 block skip the cone test, which also avoids normalising a near-zero
            // vector. All other targets need a dot product of at least 0.34 with the look
            // direction.
            if (distance > 1.0 && to.scale(1.0 / distance).dot(look) < SLASH_MIN_DOT) continue;
            // Post-attack effects run only when hurt reports that damage was applied and the level
            // is a ServerLevel.
            if (target.hurt(source, damage) && level instanceof ServerLevel serverLevel) {
                /* A direct hurt() call skips the usual post-attack enchantment effects,
                 * so run them by hand with the main-hand weapon. */
                ItemStack weapon = entity.getMainHandItem();
                EnchantmentHelper.doPostAttackEffectsWithItemSource(serverLevel, target, source, weapon);
                TensuraEnchantmentHelper.doAdditionalAfterDamage(serverLevel, target, entity, source, weapon, damage);
                TensuraEnchantmentHelper.doAdditionalAfterAttack(serverLevel, target, entity, source, weapon, damage);
            }
        }

        /* The visible wave gets a random roll; the off-hand saber's wave is flipped. */
        float roll = (entity.getRandom().nextFloat() - 0.5F) * 50.0F
                + (hand == InteractionHand.OFF_HAND ? 180.0F : 0.0F);
        // The roll is uniform in [-25, 25) degrees, with 180 added for the off hand. The wave is
        // spawned 1.5 blocks ahead of the origin and sized to the slash range.
        ChaosSlashEntity.spawn(level, origin.add(look.scale(1.5)), look,
                (float) SLASH_RANGE, roll);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2F, 0.8F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.5F, 1.5F);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client returns consume without firing; stars and the cooldown are handled on the
        // server only.
        if (level.isClientSide()) {
            return InteractionResultHolder.consume(stack);
        }
        if (AsrielBoundItems.shouldVanish(stack, player)) {
            stack.setCount(0);
            return InteractionResultHolder.fail(stack);
        }
        RandomSource random = player.getRandom();
        Vec3 look = player.getLookAngle();
        // Stars launch from 0.2 below eye height and 0.8 blocks ahead.
        Vec3 origin = player.getEyePosition().subtract(0, 0.2, 0).add(look.scale(0.8));
        // Star count, star damage and cooldown are read from AsrielDreemurrSkill.cfg() at the
        // point each is used.
        for (int i = 0; i < AsrielDreemurrSkill.cfg().chaosSaberStarCount; i++) {
            // triangle(0, 0.07) gives an offset within ±0.07 on each axis, weighted toward 0.
            // Normalising restores unit length before the speed factor, which ranges from 1.35 up
            // to just under 1.65.
            Vec3 dir = look.add(
                    random.triangle(0, STAR_SPREAD),
                    random.triangle(0, STAR_SPREAD),
                    random.triangle(0, STAR_SPREAD)).normalize();
            ChaosSaberStarProjectile.launch(player, origin,
                    dir.scale(STAR_SPEED * (0.9 + 0.2 * random.nextDouble())),
                    AsrielDreemurrSkill.cfg().chaosSaberStarDamage);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.0F, 1.8F);

        /* Configurable cooldown between star volleys. */
        player.getCooldowns().addCooldown(this, AsrielDreemurrSkill.cfg().chaosSaberStarCooldownTicks);
        // The cooldown set above is keyed by the Item, so it also blocks a saber held in the other
        // hand.
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!level.isClientSide() && AsrielBoundItems.shouldVanish(stack, entity)) {
            stack.setCount(0);
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Discards the dropped entity on the server and returns true, which skips the normal
        // item-entity update, so a dropped saber disappears.
        if (!entity.level().isClientSide()) {
            entity.discard();
        }
        return true;
    }

    /**
     * Shows no enchantment glint, even though create enchants every stack.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.chaos_saber.desc").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.trnightmare.chaos_saber.stars").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.trnightmare.asriel_bound").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
