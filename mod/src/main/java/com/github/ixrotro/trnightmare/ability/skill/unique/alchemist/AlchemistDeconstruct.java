/*
 * Runs three aimed Alchemist casts: shatter wears down the target's gear, unmake deals
 * disintegration damage, and disarm takes the main-hand item. Each cast gets the aimed living
 * entity from the cast context. It checks what the target must have, pays a magicule cost through
 * EquivalentExchange, applies its effect, then sends two AlchemistFxPacket effects and plays a
 * sound at the target. The checks that can refuse a cast without charging (no target, no
 * damageable gear, empty hand, full inventory) all run before payment. Each cast returns true only
 * when its effect was applied.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class AlchemistDeconstruct {

    /**
     * {@code #trnightmare:alchemy_constructs}: extra entity types treated as constructs.
     */
    public static final TagKey<EntityType<?>> CONSTRUCTS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "alchemy_constructs"));

    private AlchemistDeconstruct() {
    }

    /**
     * Reads the entity from the cast's aim and sends the caster a red message when there is none;
     * every cast returns false on a null result.
     */
    private static LivingEntity target(AlchemistCasting.Ctx ctx) {
        LivingEntity target = ctx.aim().entity();
        if (target == null) {
            AlchemistCasting.message(ctx.player(), net.minecraft.network.chat.Component.translatable(
                    "trnightmare.alchemist.no_target").withStyle(ChatFormatting.RED));
        }
        return target;
    }

    /**
     * Point halfway up the bounding box, used as an effect endpoint; for an entity at y=64 with
     * height 1.8 this is y=64.9.
     */
    private static Vec3 mid(LivingEntity target) {
        return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
    }

    /** Attack-time test. */
    public static boolean isConstruct(LivingEntity entity) {
        // True for golemancy constructs, for any vanilla golem subclass, and for any entity type
        // listed in the CONSTRUCTS tag.
        return entity instanceof AbstractConstructEntity
                || entity instanceof AbstractGolem || entity.getType().is(CONSTRUCTS);
    }

    // --- Shatter -------------------------------------------------------------

    public static boolean shatter(AlchemistCasting.Ctx ctx) {
        LivingEntity target = target(ctx);
        if (target == null) {
            return false;
        }
        AlchemistConfig cfg = ctx.cfg();

        // This first pass only checks whether any slot holds damageable gear, so no magicules are
        // spent on a target with nothing to wear down.
        boolean any = false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (target.getItemBySlot(slot).isDamageableItem()) {
                any = true;
                break;
            }
        }
        if (!any) {
            AlchemistCasting.message(ctx.player(), net.minecraft.network.chat.Component.translatable(
                    "trnightmare.alchemist.shatter.nothing").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // nothing is paid unless there is gear to damage
        if (!EquivalentExchange.pay(ctx.player(), EquivalentExchange.mp(
                ctx.player(), ctx.instance(), cfg.shatterMagicules))) {
            return false;
        }
        // the gear_damage flag scales the wear
        double bonus = Math.max(0.0, EquivalentExchange.flag(ctx.player(), "gear_damage"));
        // The max(0, …) clamp means a negative flag counts as zero and can never lower the wear.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = target.getItemBySlot(slot);
            if (stack.isDamageableItem()) {
                // Example: durability 250, shatterFraction 0.1 and bonus 0.5 give round(250 × 0.1
                // × 1.5) = round(37.5) = 38. The result is raised to shatterMinDamage when that is
                // larger.
                int amount = (int) Math.max(cfg.shatterMinDamage, Math.round(
                        stack.getMaxDamage() * cfg.shatterFraction * (1.0 + bonus)));
                // Wear is applied with the target as the wielder of that slot, so a stack whose
                // durability runs out breaks in place.
                stack.hurtAndBreak(amount, target, slot);
            }
        }
        // Effect id 7 runs from the target's middle toward the caster's eyes, sized to the
        // target's height; effect id 1 runs from the caster's hands to the target.
        AlchemistFxPacket.send(ctx.level(), ctx.player().getId(), 7,
                mid(target), ctx.player().getEyePosition(), target.getBbHeight(), 20, 0);
        AlchemistFxPacket.send(ctx.level(), ctx.player().getId(), 1,
                AlchemistCasting.hands(ctx.player()), mid(target), 1.0F, 12, 0);
        ctx.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    // --- Unmake -------------------------------------------------------------

    public static boolean unmake(AlchemistCasting.Ctx ctx) {
        LivingEntity target = target(ctx);
        if (target == null) {
            return false;
        }
        AlchemistConfig cfg = ctx.cfg();
        if (!EquivalentExchange.pay(ctx.player(), EquivalentExchange.mp(
                ctx.player(), ctx.instance(), cfg.unmakeMagicules))) {
            return false;
        }
        // Whether the target is a construct is only decided after payment; unmake charges the same
        // cost either way.
        boolean construct = isConstruct(target);
        // constructs take at least a share of their max health
        float amount = construct
                ? (float) Math.max(cfg.unmakeDamage, target.getMaxHealth() * cfg.unmakeMaxHealthFraction)
                : (float) cfg.unmakeOtherDamage;
        // Example: a construct with 200 max health and unmakeMaxHealthFraction 0.25 gives 50,
        // unless unmakeDamage is higher. Any other entity takes the flat unmakeOtherDamage.
        target.hurt(ctx.skill().createSource(ctx.instance(), ctx.player(),
                TensuraDamageTypes.DISINTEGRATION, 0), amount);

        // The last argument is 1 for constructs and 0 otherwise. This effect is scaled to 1.6
        // times the target's height.
        AlchemistFxPacket.send(ctx.level(), ctx.player().getId(), 7,
                mid(target), ctx.player().getEyePosition(), target.getBbHeight() * 1.6F, 26,
                construct ? 1 : 0);
        AlchemistFxPacket.send(ctx.level(), ctx.player().getId(), 1,
                AlchemistCasting.hands(ctx.player()), mid(target), 1.6F, 14, 0);
        ctx.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                construct ? SoundEvents.IRON_GOLEM_DEATH : SoundEvents.STONE_BREAK,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        return true;
    }

    // --- Disarm ——————————————————————————————————————————————————————————————

    public static boolean disarm(AlchemistCasting.Ctx ctx) {
        LivingEntity target = target(ctx);
        if (target == null) {
            return false;
        }
        ItemStack held = target.getMainHandItem();
        if (held.isEmpty()) {
            AlchemistCasting.message(ctx.player(), net.minecraft.network.chat.Component.translatable(
                    "trnightmare.alchemist.disarm.empty").withStyle(ChatFormatting.GRAY));
            return false;
        }
        AlchemistConfig cfg = ctx.cfg();
        // The slot stays -1 unless the victim is a player and items go to inventories. A free slot
        // is found before payment, so a full inventory refuses the cast at no cost.
        int slot = -1;
        if (target instanceof Player victim && cfg.disarmPlayersToInventory) {
            slot = freeSlot(victim.getInventory());
            if (slot < 0) {
                AlchemistCasting.message(ctx.player(), net.minecraft.network.chat.Component.translatable(
                        "trnightmare.alchemist.disarm.full").withStyle(ChatFormatting.GRAY));
                return false;
            }
        }
        if (!EquivalentExchange.pay(ctx.player(), EquivalentExchange.mp(
                ctx.player(), ctx.instance(), cfg.disarmMagicules))) {
            return false;
        }
        // An independent copy of the held stack is moved, and only then is the main hand emptied.
        ItemStack taken = held.copy();
        target.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

        ServerLevel level = ctx.level();
        // A server player with the inventory option gets the item in the reserved slot plus an
        // action-bar message. Other players, or mobs when disarmMobsDropItem is set, drop it.
        // Otherwise a mob's item is simply removed.
        if (target instanceof ServerPlayer serverVictim && cfg.disarmPlayersToInventory) {
            serverVictim.getInventory().setItem(slot, taken);
            serverVictim.getInventory().setChanged();
            serverVictim.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "trnightmare.alchemist.disarm.victim").withStyle(ChatFormatting.RED), true);
        } else if (target instanceof Player || cfg.disarmMobsDropItem) {
            // the item is dropped and flung away from the caster
            Vec3 away = target.position().subtract(ctx.player().position());
            // When caster and target nearly coincide (squared distance under 1e-4), the caster's
            // look direction is used, so a zero vector is never normalized.
            away = away.lengthSqr() < 1.0e-4 ? ctx.player().getViewVector(1.0F) : away.normalize();
            ItemEntity drop = new ItemEntity(level, target.getX(), target.getEyeY() - 0.3,
                    target.getZ(), taken);
            // The drop is flung 0.35 horizontally along the away direction and 0.35 upward, and
            // cannot be picked up for 40 ticks.
            drop.setDeltaMovement(away.x * 0.35, 0.35, away.z * 0.35);
            drop.setPickUpDelay(40);
            level.addFreshEntity(drop);
        }
        AlchemistFxPacket.send(level, ctx.player().getId(), 1,
                AlchemistCasting.hands(ctx.player()), mid(target), 0.8F, 12, 0);
        AlchemistFxPacket.send(level, ctx.player().getId(), 7,
                target.getEyePosition().subtract(0.0, 0.4, 0.0), ctx.player().getEyePosition(),
                0.6F, 14, 2);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1.0F, 1.2F);
        return true;
    }

    /**
     * Searches the main inventory past the hotbar first, then the hotbar. The selected slot is
     * skipped because it is the main hand being emptied. Returns -1 when no empty slot exists.
     */
    private static int freeSlot(net.minecraft.world.entity.player.Inventory inventory) {
        for (int i = net.minecraft.world.entity.player.Inventory.getSelectionSize();
             i < inventory.items.size(); i++) {
            if (inventory.items.get(i).isEmpty()) {
                return i;
            }
        }
        for (int i = 0; i < net.minecraft.world.entity.player.Inventory.getSelectionSize(); i++) {
            if (i != inventory.selected && inventory.items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }
}
