package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelMagic;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerAppetiteMagic;
import com.github.ixrotro.trnightmare.config.mechanic.SlayerFuelConfig;
import com.github.ixrotro.trnightmare.registry.magic.EarthMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/** <b>Spell fuel</b>: when a player's iron, gold or ice slayer spell hits, one fuel
 *  item of the matching kind is burned from the inventory, opening a window in which
 *  that spell's damage is multiplied by the item's tier bonus. */
@EventBusSubscriber(modid = "trnightmare")
public final class SlayerFuel {

    /**
     * Each kind reads three item tags, e.g. IRON reads trnightmare:slayer_food/iron_small,
     * iron_medium and iron_large.
     */
    public enum Kind {
        IRON("iron", SoundEvents.CHAIN_BREAK),
        GOLD("gold", SoundEvents.CHAIN_BREAK),
        ICE("ice", SoundEvents.GLASS_BREAK);

        private final List<TagKey<Item>> tiers; // {small, medium, large}
        private final SoundEvent sound;

        Kind(String family, SoundEvent sound) {
            this.tiers = List.of(
                    tag(family + "_small"), tag(family + "_medium"), tag(family + "_large"));
            this.sound = sound;
        }

        private static TagKey<Item> tag(String id) {
            return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(
                    "trnightmare", "slayer_food/" + id));
        }

        /** 1..3 for small..large; 0 = not fuel. The largest matching tier wins. */
        public int tier(ItemStack stack) {
            // Checked from large down, so an item tagged in several tiers counts as the largest.
            for (int i = tiers.size() - 1; i >= 0; i--) if (stack.is(tiers.get(i))) return i + 1;
            return 0;
        }

        /** Every item the kind's tier tags resolve to. */
        public List<Item> items() {
            // Unbound tags add nothing, and an item in several tiers appears once per tier.
            List<Item> out = new ArrayList<>();
            for (TagKey<Item> tag : tiers)
                BuiltInRegistries.ITEM.getTag(tag).ifPresent(
                        set -> set.forEach(holder -> out.add(holder.value())));
            return out;
        }
    }

    /** The open window per player+spell: until which tick, and the frozen multiplier. */
    private record Window(long until, float multiplier) {
    }

    /**
     * Keyed by "<uuid>|<spell id>", so each spell of a kind keeps its own window and burns its own
     * fuel.
     */
    private static final Map<String, Window> WINDOWS = new HashMap<>();

    private SlayerFuel() {
    }

    private static SlayerFuelConfig cfg() {
        return SlayerFuelConfig.get();
    }

    /** The fuel kind a spell burns, or null. */
    @Nullable
    public static Kind kindOf(ResourceLocation spell) {
        // Iron comes from a dragon element, gold and ice from arcane schools; any other spell
        // burns nothing.
        if (DragonElement.ofSpell(spell) == DragonElement.IRON) return Kind.IRON;
        ArcaneSlayerElement al = ArcaneSlayerElement.ofSpell(spell);
        if (al == ArcaneSlayerElement.GOLD_DEVIL) return Kind.GOLD;
        return al == ArcaneSlayerElement.ICE_DEVIL ? Kind.ICE : null;
    }

    /** Whether the entity has the appetite matching the kind. */
    private static boolean appetiteOn(LivingEntity player, Kind kind) {
        return switch (kind) {
            // Iron needs both the learned appetite and the steel appetite.
            case IRON -> DragonSlayerKit.learned(player, EarthMagics.IRON_DRAGON_APPETITE)
                    && SteelMagic.knowsAppetite(player);
            case GOLD -> ArcaneSlayerAppetiteMagic.knows(player, ArcaneSlayerElement.GOLD_DEVIL);
            case ICE -> ArcaneSlayerAppetiteMagic.knows(player, ArcaneSlayerElement.ICE_DEVIL);
        };
    }

    /** Fuel qualifies: not empty, no durability, no enchantments. */
    public static boolean fuel(ItemStack stack) {
        return !stack.isEmpty() && !stack.isDamageableItem() && !stack.isEnchanted();
    }

    private static float bonus(int tier) {
        SlayerFuelConfig c = cfg();
        // Tiers 1 and 2 use their own bonus and any other tier the large one; a negative bonus
        // counts as 0, and a smallBonus of 0.25 gives 1.25.
        return 1f + (float) Math.max(0.0, tier == 1 ? c.smallBonus : tier == 2 ? c.mediumBonus : c.largeBonus);
    }

    /** Consumes one fuel item of the kind from the main inventory (cheapest or largest
     *  tier, per config) and returns the multiplier it grants; 1 when none is found. */
    private static float burn(Player player, Kind kind) {
        Inventory inv = player.getInventory();
        SlayerFuelConfig c = cfg();
        int best = -1, bestTier = 0;
        // Only the main inventory is searched, not armor or the offhand.
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack stack = inv.items.get(i);
            if (!fuel(stack)) continue;
            int tier = kind.tier(stack);
            if (tier <= 0) continue;
            // The strict comparison keeps the earliest slot among equal tiers.
            if (best < 0 || (c.cheapestFirst ? tier < bestTier : tier > bestTier)) {
                best = i;
                bestTier = tier;
            }
        }
        if (best < 0) return 1f;

        ItemStack fuel = inv.items.get(best);
        if (player.level() instanceof ServerLevel sl) {
            Vec3 mouth = player.getEyePosition().add(player.getLookAngle().scale(0.5)).add(0, -0.5, 0);
            // The particle copy is taken before the shrink below, which may empty the stack.
            sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, fuel.copyWithCount(1)),
                    mouth.x, mouth.y, mouth.z, 6, 0.15, 0.1, 0.15, 0.05);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    kind.sound, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        // Creative players consume nothing but still get the bonus.
        if (!player.getAbilities().instabuild) fuel.shrink(1);
        return bonus(bestTier);
    }

    /** Multiplies the damage of a player's fuel-kind spells by the multiplier frozen for
     *  the current window; a new window is opened by burning fuel when none is active. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!cfg().enabled) return;
        if (!(event.getSource() instanceof TensuraDamageSource src)) return;
        // Only player-cast spells count, and only on the server; the target may be any entity.
        if (!(event.getSource().getEntity() instanceof Player player) || player.level().isClientSide()) return;
        ManasSkillInstance instance = src.tensura$getAbilityInstance();
        if (instance == null) return;
        Kind kind = kindOf(instance.getSkillId());
        if (kind == null) return;
        if (cfg().needsAppetite && !appetiteOn(player, kind)) return;

        String key = player.getUUID() + "|" + instance.getSkillId();
        long now = player.level().getGameTime();
        Window window = WINDOWS.get(key);
        // A window lasts through its until tick: with windowTicks 100 opened at tick 1000, hits up
        // to 1100 reuse the frozen multiplier and a hit at 1101 burns again.
        if (window == null || now > window.until()) {
            float multiplier = burn(player, kind);
            // A multiplier of 1 means no fuel was found or the bonus is zero; no window opens and
            // any expired entry is dropped.
            if (multiplier <= 1f) {
                WINDOWS.remove(key);
                return;
            }
            // A windowTicks below 1 still gives a one-tick window.
            window = new Window(now + Math.max(1, cfg().windowTicks), multiplier);
            WINDOWS.put(key, window);
        }
        // The multiplier was frozen when the fuel burned, so config changes affect only the next
        // window.
        event.setAmount(event.getAmount() * window.multiplier());

        // Purge expired windows once the map grows large.
        if (WINDOWS.size() > 256) WINDOWS.values().removeIf(w -> now > w.until());
    }

    /** Drops all windows of the given player. */
    public static void forget(UUID player) {
        // Matches each key's UUID prefix; UUID strings have a fixed length, so one player's prefix
        // cannot match another player's key.
        WINDOWS.keySet().removeIf(k -> k.startsWith(player.toString()));
    }
}
