/*
 * Boosts the regeneration of players who hold the FOREST_GUARDIAN skill while they stand among
 * enough blocks tagged FLORA. On each server-side player tick, a periodic scan decides whether to
 * add or remove three transient modifiers on the magicule, aura and spiritual regeneration
 * attributes. The magicule modifier's presence is the only shared state: active() reads it, and
 * the second periodic step heals only while it is there. Because of this, extra healing starts and
 * stops only after the next scan, up to one scan interval late.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.forestguardian;

import com.github.ixrotro.trnightmare.config.ability.skill.ForestGuardianConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * <b>フォレストガーディアンの「光合成」恒常パッシブ。</b>
 * <ul>
 * <li>周囲に植生(FLORA)が一定数以上あるとき、
 *     魔素・気・精神のそれぞれの<b>再生倍率</b>が強化される
 *     ({@link TensuraAttributes#MAGICULE_REGENERATION_MULTIPLIER} /
 *     {@link TensuraAttributes#AURA_REGENERATION_MULTIPLIER} /
 *     {@link TensuraAttributes#SPIRITUAL_HEALTH_REGENERATION})。</li>
 * <li>強化中は満腹度に応じた体力の自然回復が上乗せされる。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ForestGuardianPhotosynther {
    /** 植生ブロックのタグ。 */
    public static final TagKey<Block> FLORA = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "forest_guardian_flora"));

    /**
     * Fixed ids let refresh update each modifier in place and let clear remove it; active() checks
     * only MAGICULE, so that id must stay among the ones applied together.
     */
    private static final ResourceLocation MAGICULE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "forest_guardian/photosynther_magicule");
    private static final ResourceLocation AURA =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "forest_guardian/photosynther_aura");
    private static final ResourceLocation SPIRIT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "forest_guardian/photosynther_spiritual");

    /**
     * Pairs an attribute with the modifier id used on it, so refresh and clear walk the same three
     * pairs.
     */
    private record Modifier(Holder<Attribute> attribute, ResourceLocation id) {}

    /**
     * Both refresh and clear call this, so every modifier that is added is also removed.
     */
    private static List<Modifier> modifiers() {
        return List.of(
                new Modifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MAGICULE),
                new Modifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AURA),
                new Modifier(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, SPIRIT));
    }

    private ForestGuardianPhotosynther() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Attribute changes and healing run only on the logical server.
        if (player.level().isClientSide()) {
            return;
        }
        ForestGuardianConfig cfg = ForestGuardianConfig.get();
        // The floor of 5 also avoids a modulo by zero; example: floraScanTicks 20 scans at ticks
        // 0, 20, 40, while a setting of 0 or 3 becomes 5.
        if (player.tickCount % Math.max(5, cfg.floraScanTicks) == 0) {
            refresh(player, cfg);
        }
        // The floor of 1 avoids a modulo by zero, and heal multiplies by the same clamped period,
        // so the healing rate per tick stays the same whatever period is set.
        if (player.tickCount % Math.max(1, cfg.healthRegenTicks) == 0 && active(player)) {
            heal(player, cfg);
        }
    }

    /** 植生による強化が掛かっているか。 */
    public static boolean active(LivingEntity entity) {
        // getAttribute gives null for an entity without the attribute, which then counts as not
        // active.
        AttributeInstance instance = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        return instance != null && instance.getModifier(MAGICULE) != null;
    }

    private static void refresh(Player player, ForestGuardianConfig cfg) {
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.FOREST_GUARDIAN.get());
        // The skill must be present and usable before the flora scan runs (short-circuit), so
        // players without the skill never pay for the scan; any failed check removes all three
        // boosts.
        boolean on = opt.isPresent() && opt.get().canInteractSkill(player)
                && nearFlora(player.level(), player.blockPosition(), cfg);
        if (!on) {
            clear(player);
            return;
        }
        // 設定倍率の上乗せ分(倍率-1)を合計値への乗算で加える
        double amount = Math.max(0.0, cfg.regenMultiplier - 1.0);
        // Example for the amount above: regenMultiplier 1.5 gives 0.5, so ADD_MULTIPLIED_TOTAL
        // turns a total of 2.0 into 3.0; a setting of 1.0 or less gives 0, which changes nothing
        // but still makes active() true.
        for (Modifier m : modifiers()) {
            AttributeInstance inst = player.getAttribute(m.attribute());
            // Attributes the player lacks are skipped rather than failing.
            if (inst != null) {
                // Reusing the same id replaces the earlier modifier, so repeated scans never stack
                // and a changed config value takes effect at the next scan.
                inst.addOrUpdateTransientModifier(new AttributeModifier(m.id(), amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    /** モディファイアを外す。スキル喪失・不在の両経路から。 */
    public static void clear(LivingEntity entity) {
        // Removing an id that is not present does nothing, which is why refresh can call this on
        // every failed scan.
        for (Modifier m : modifiers()) {
            AttributeInstance inst = entity.getAttribute(m.attribute());
            if (inst != null) {
                inst.removeModifier(m.id());
            }
        }
    }

    /** 半径{@code floraRadius}の立方内に植生が{@code floraThreshold}個以上あるか。*/
    public static boolean nearFlora(Level level, BlockPos center, ForestGuardianConfig cfg) {
        // Radius and threshold are both at least 1; example: floraRadius 3 checks a 7x7x7 cube of
        // 343 positions centred on the player's own block.
        int r = Math.max(1, cfg.floraRadius);
        int threshold = Math.max(1, cfg.floraThreshold);
        int counted = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // The counter rises only on flora blocks and the method returns as soon as it
                    // reaches the threshold, so the slowest case is a full cube with too little
                    // flora.
                    if (level.getBlockState(pos).is(FLORA) && ++counted >= threshold) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * バニラの自然回復と同じ満腹度の条件で、体力回復を上乗せする。
     * 満腹かつ隠し満腹度があれば隠し満腹度に応じた量、満腹度18以上なら一定量。
     */
    private static void heal(Player player, ForestGuardianConfig cfg) {
        // Nothing happens at full health or when the bonus is zero or negative.
        if (!player.isHurt() || cfg.healthRegenBonus <= 0.0) {
            return;
        }
        // The naturalRegeneration game rule turns this bonus off as well.
        if (!player.level().getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION)) {
            return;
        }
        FoodData food = player.getFoodData();
        double factor;
        // Example: food 20 and saturation 3 give 3 / 6 / 10 = 0.05; saturation of 6 or more is
        // capped, giving 0.1.
        if (food.getFoodLevel() >= 20 && food.getSaturationLevel() > 0.0f) {
            factor = Math.min(food.getSaturationLevel(), 6.0f) / 6.0 / 10.0;
        } else if (food.getFoodLevel() >= 18) {
            factor = 0.0125;
        } else {
            // Below 18 food there is no bonus.
            return;
        }
        // Example: factor 0.05, healthRegenTicks 20 and bonus 1.0 heal 1.0 health every 20 ticks;
        // no food or saturation is spent here.
        player.heal((float) (factor * Math.max(1, cfg.healthRegenTicks) * cfg.healthRegenBonus));
    }
}
