/*
 * Implements a channelled item bound to one titan: holding use runs for the use duration and ends
 * in finishUsingItem, which teaches the titan's missing bonus skills tagged to cost no magicules.
 * Starting and finishing the use both pass the same Deliverer gate from the config. A per-player
 * boolean map under the persisted player data records which titans have been taken. The first take
 * adds to level-five progress and consumes the item; later takes consume it only when at least one
 * skill was actually learned.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.deliverer.DelivererCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.DelivererConfig;
import com.github.ixrotro.trnightmare.network.play2client.DelivererFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A titan's Coreflame. Channelling it grants the titan's bonus skills the player doesn't have yet,
 * and the first take of each titan's Coreflame counts towards level-five progress.
 */
public class CoreflameItem extends Item {

    /** The titans, each with its effect colour and bonus skill ids. */
    public enum Titan {
        /**
         * Each titan pairs a lowercase id, which serves as both the taken-map key and the lore
         * translation suffix, with an effect colour and three bonus skill ids in namespace:path
         * form.
         */
        AQUILA("aquila", 0x9FD8F2,
                "tensura:wind_domination", "tensura:weather_domination", "tensura:wind_attack_nullification"),
        GEORIOS("georios", 0xC29A5B,
                "tensura:earth_domination", "tensura:earth_attack_nullification", "tensura:gravity_manipulation"),
        PHAGOUSA("phagousa", 0x3F8FD6,
                "tensura:water_domination", "tensura:water_attack_nullification", "tensura:cold_nullification"),
        KEPHALE("kephale", 0xE8862A,
                "tensura:gravity_domination", "tensura:flame_attack_nullification", "tensura:heat_nullification"),
        CERCES("cerces", 0xB9E37A,
                "tensura:sage", "tensura:thought_acceleration", "tensura:analytical_appraisal"),
        MNESTIA("mnestia", 0xF29AC2,
                "tensura:majesty", "tensura:spiritual_attack_nullification", "tensura:sacred_haki"),
        ZAGREUS("zagreus", 0x8A5BD6,
                "tensura:body_double", "tensura:shadow_motion", "tensura:magic_jamming"),
        JANUS("janus", 0x5BD6C8,
                "tensura:spatial_domination", "tensura:spatial_motion", "tensura:spatial_attack_nullification"),
        TALANTON("talanton", 0xF2C25A,
                "tensura:law_manipulation", "tensura:chant_annulment", "tensura:magic_nullification"),
        ORONYX("oronyx", 0xD7D2F2,
                "trnightmare:spacetime_manipulation", "trnightmare:future_attack_prediction", "tensura:universal_perception"),
        NIKADOR("nikador", 0xD63F2E,
                "tensura:ultra_instinct", "tensura:hero_haki", "tensura:physical_attack_nullification"),
        THANATOS("thanatos", 0x4A3D5C,
                "tensura:mortal_fear", "tensura:darkness_attack_nullification", "tensura:poison_nullification");

        public final String id;
        public final int color;
        private final List<String> skillIds;

        Titan(String id, int color, String... skillIds) {
            this.id = id;
            this.color = color;
            this.skillIds = List.of(skillIds);
        }

        /** Resolves the bonus skills from the skill registry, skipping unregistered ones. */
        public List<ManasSkill> skills() {
            // Resolves on every call, so the tooltip and finishUsingItem each reread the registry,
            // and a missing id leaves the result with fewer than three skills.
            List<ManasSkill> out = new ArrayList<>();
            for (String skillId : skillIds) {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillId));
                if (skill == null) {
                    TRNightmare.LOGGER.warn("[Coreflame] Missing bonus skill registration: {}", skillId);
                    continue;
                }
                out.add(skill);
            }
            return out;
        }
    }

    /**
     * Ticks the use must be held before finishUsingItem runs; at 20 ticks a second this is two
     * seconds.
     */
    private static final int USE_TICKS = 40;
    // Persistent record of which titans' Coreflames this player has already taken.
    private static final String TAKEN_KEY = "trnightmare_coreflames_taken_list";

    private final Titan titan;

    public CoreflameItem(Titan titan, Item.Properties properties) {
        super(properties);
        this.titan = titan;
    }

    public Titan titan() {
        return titan;
    }

    /** True if this player is part of a Deliverer line (or the rule is off). */
    private static boolean allowed(LivingEntity entity) {
        // With the config rule off, any entity passes; with it on, the entity needs a Deliverer
        // line skill instance.
        return !DelivererConfig.get().coreflameItemsNeedDeliverer
                || DelivererCombat.line(entity) != null;
    }

    /** The player's taken-coreflames tag under the persisted player data, created on demand. */
    private static CompoundTag takenTag(Player player) {
        // Both levels are created when absent, so callers never see a missing tag, and getCompound
        // then returns the stored tag, so writes to the result land in the player's data.
        CompoundTag d = player.getPersistentData();
        if (!d.contains("PlayerPersisted"))
            d.put("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = d.getCompound("PlayerPersisted");
        if (!persisted.contains(TAKEN_KEY)) persisted.put(TAKEN_KEY, new CompoundTag());
        return persisted.getCompound(TAKEN_KEY);
    }

    /** Whether this player has already taken this titan's Coreflame. */
    public static boolean hasTaken(Player player, Titan titan) {
        return takenTag(player).getBoolean(titan.id);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!allowed(player)) {
            // The refusal message is sent only from the server side, but both sides fail the use.
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("item.trnightmare.coreflame.refused")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        // Starting the use lets the use duration count down, so finishUsingItem runs only if the
        // player keeps holding for USE_TICKS.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.TOOT_HORN;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_TICKS;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Client-side calls and non-players get the stack back untouched; the gate is checked
        // again because its outcome can change during the channel.
        if (!(entity instanceof ServerPlayer player) || !allowed(player)) return stack;
        ManasSkillInstance owner = DelivererCombat.line(player);
        // Granted skills take the line's remove time, or -1 when there is no line, which can only
        // happen while the config rule is off.
        int removeTime = owner == null ? -1 : owner.getRemoveTime();

        List<Component> learned = new ArrayList<>();
        for (ManasSkill skill : titan.skills()) {
            // Skills the player already owns are skipped, so they never appear in the learned
            // list.
            if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) continue;
            ManasSkillInstance grant = skill.createDefaultInstance();
            // Coreflame bonus skills cost no magicules.
            grant.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            grant.markDirty();
            SkillHelper.learnSkill(player, grant, removeTime);
            // Ownership is read again after learnSkill, so a grant that did not take hold is left
            // out of the learned list.
            if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) learned.add(skill.getName());
        }

        // A repeat take that grants nothing is refused; level-five progress counts only the first take.
        boolean firstTake = !hasTaken(player, titan);
        // For example, a player who already owns all three skills and has taken this titan before
        // gets the spent message and keeps the item; on a first take the same player still earns
        // progress and loses the item.
        if (learned.isEmpty() && !firstTake) {
            player.displayClientMessage(Component.translatable("item.trnightmare.coreflame.spent")
                    .withStyle(ChatFormatting.GOLD), true);
            return stack;
        }
        if (firstTake) {
            // Keyed by titan id, so each titan adds at most one progress point per player.
            takenTag(player).putBoolean(titan.id, true);
            LevelFiveProgress.add(player, "trnightmare_coreflames_taken", 1);
        }

        // When every skill was already owned, the learned list is empty and the joined names form
        // an empty component.
        player.sendSystemMessage(Component.translatable("item.trnightmare.coreflame.taken",
                stack.getHoverName(), join(learned)).withStyle(ChatFormatting.GOLD));
        // Flame effect at the player's chest in the titan's colour.
        Vec3 chest = player.position().add(0, player.getBbHeight() * 0.55, 0);
        DelivererFxPacket.send(player, -1, 6, chest, Vec3.ZERO, 4f, 20, titan.color, 0,
                player.getRandom().nextLong());
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0f, 0.7f);
        // One item is used up, and only on this success path.
        stack.consume(1, player);
        return stack;
    }

    private static Component join(List<Component> names) {
        // Places a comma and space only between entries, so an empty list yields an empty
        // component and a single name stands alone.
        MutableComponent out = Component.empty();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(names.get(i));
        }
        return out;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The lore key is built from the titan id, for example
        // item.trnightmare.coreflame_aquila.lore for AQUILA.
        tooltip.add(Component.translatable("item.trnightmare.coreflame_" + titan.id + ".lore")
                .withStyle(ChatFormatting.GOLD));
        List<Component> names = new ArrayList<>();
        // Uses the resolved list, so skills missing from the registry are also left out of the
        // tooltip.
        for (ManasSkill skill : titan.skills()) names.add(skill.getName());
        tooltip.add(Component.translatable("item.trnightmare.coreflame.holds", join(names))
                .withStyle(ChatFormatting.GRAY));
        // Reads the same config flag that allowed checks, so the hint appears exactly when the
        // gate is active.
        if (DelivererConfig.get().coreflameItemsNeedDeliverer) {
            tooltip.add(Component.translatable("item.trnightmare.coreflame.needs")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
