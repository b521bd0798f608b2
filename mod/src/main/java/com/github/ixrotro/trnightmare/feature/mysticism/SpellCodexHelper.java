/*
 * Lets a holder of either Gilgamesh skill bind aspectual magic spells to a Mystic Code Book item,
 * and cast those spells faster while the book is held. openMenu finds the book and builds two
 * lists: the sorted master list of aspectual magic ids and the book's current bindings. It hands
 * both to a SpellCodexMenu. assign later filters a requested list and writes it back as the book's
 * SKILL_LIST, SKILL and MODE components. codexCastTime reads that same SKILL_LIST from either
 * hand, so it only speeds up spells that assign stored.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MythGodGilgameshSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UrukKingGilgameshSkill;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.item.MysticCodeBookItem;
import com.github.ixrotro.trnightmare.menu.SpellCodexMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Shared logic for Gilgamesh's Spell Codex skill/ultimate. */
public final class SpellCodexHelper {
    /** Spell slots stored on every spell codex item. */
    public static final int CODEX_SLOTS = 3;
    /**
     * Added to the caster's chant speed in the divisor used by codexCastTime.
     */
    public static final double CODEX_CHANT_SPEED = 5.0D;

    private SpellCodexHelper() {}

    /** Shortens the cast time of a spell bound to a held codex, scaled by the caster's chant speed. */
    public static int codexCastTime(LivingEntity caster, ManasSkill skill, int chantTime) {
        // A chant time of 1 or less is returned as is. A caster that is not a player also keeps
        // its time, since only players are checked for a held codex.
        if (chantTime <= 1 || !(caster instanceof Player player)) return chantTime;
        ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
        // A skill with no registry id cannot appear in a codex list, so its time is left
        // unchanged.
        if (id == null || !heldCodexBinds(player, id)) return chantTime;

        AttributeInstance chant = player.getAttribute(TensuraAttributes.CHANT_SPEED);
        // A missing attribute, or a speed of zero or less, counts as 1, which keeps the speed
        // positive.
        double speed = chant == null || chant.getValue() <= 0.0D ? 1.0D : chant.getValue();
        // The time is scaled by speed / (speed + 5), truncated and floored at 1. For chantTime
        // 100, speed 1 gives 100 * 1 / 6 = 16, and speed 5 gives 100 * 5 / 10 = 50.
        return Math.max(1, (int) (chantTime * speed / (speed + CODEX_CHANT_SPEED)));
    }

    /**
     * Checks both hands in turn. A codex in either hand whose SKILL_LIST contains the spell
     * counts, and a book with no list is read as binding nothing.
     */
    private static boolean heldCodexBinds(Player player, ResourceLocation spell) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.getItem() instanceof MysticCodeBookItem && held.getOrDefault(TensuraDataComponents.SKILL_LIST.get(), List.of()).contains(spell)) {
                return true;
            }
        }
        return false;
    }

    /** Every registered aspectual magic id, sorted by path; used as the Spell Codex master list. */
    public static List<ResourceLocation> allSpellIds() {
        List<ResourceLocation> out = new ArrayList<>();
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            if (!(skill instanceof AspectualMagic)) continue;
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id != null) out.add(id);
        }
        // Sorting uses only the path, so ids from different namespaces interleave. ArrayList
        // sorting is stable, so equal paths keep the order they were found in.
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    /** Whether an id is one of the codex-castable spell families. */
    public static boolean isCodexSpell(ResourceLocation id) {
        // Any id that does not resolve to an AspectualMagic is rejected; assign relies on this to
        // filter requested ids.
        return SkillAPI.getSkillRegistry().get(id) instanceof AspectualMagic;
    }

    /** The first Mystic Code Book carried by the player, held or not, else empty. */
    public static ItemStack findCodex(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.getItem() instanceof MysticCodeBookItem) return held;
        }
        // The main inventory is searched only after both hands, so a held book wins over one that
        // is only carried.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof MysticCodeBookItem) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** Whether the player has learned one of the Gilgamesh skills. */
    public static boolean hasCodexAuthority(Player player) {
        // Skills are matched by class, so subclasses of either Gilgamesh skill also grant
        // authority.
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .anyMatch(skill -> skill instanceof UrukKingGilgameshSkill || skill instanceof MythGodGilgameshSkill);
    }

    /** Opens the picker menu for the codex in use. Server-side only. */
    public static void openMenu(ServerPlayer player, ManasSkillInstance instance, int mode) {
        // Without a book the player gets a red action-bar message and no menu opens.
        ItemStack codex = findCodex(player);
        if (codex.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.spell_codex.no_codex").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        List<ResourceLocation> allSpells = allSpellIds();
        // An unmodifiable snapshot of the book's bindings, so the menu and the buffer see one
        // fixed list.
        List<ResourceLocation> current = List.copyOf(codex.getOrDefault(TensuraDataComponents.SKILL_LIST.get(), List.of()));
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new SpellCodexMenu(syncId, allSpells, current),
                Component.translatable("trnightmare.skill.mode.gilgamesh.spell_codex")), buf -> {
            buf.writeCollection(allSpells, FriendlyByteBuf::writeResourceLocation);
            buf.writeCollection(current, FriendlyByteBuf::writeResourceLocation);
        });
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }

    /**
     * Stores up to {@link #CODEX_SLOTS} distinct codex spells on the codex item and resets its mode.
     */
    public static boolean assign(ServerPlayer player, List<ResourceLocation> requested) {
        ItemStack codex = findCodex(player);
        if (codex.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.spell_codex.no_codex").withStyle(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        List<ResourceLocation> picked = new ArrayList<>();
        for (ResourceLocation id : requested) {
            // Stops once three ids are kept, so any later entries are ignored even if valid.
            if (picked.size() >= CODEX_SLOTS) break;
            // Non-codex ids and repeats are skipped without using a slot. For example, [a, b, a,
            // x, c, d], with x not an aspectual magic, keeps [a, b, c].
            if (!isCodexSpell(id) || picked.contains(id)) continue;
            picked.add(id);
        }

        // The switch state is cleared and MODE reset on every assignment, even an empty one.
        codex.remove(TensuraDataComponents.MISC_SWITCH.get());
        codex.set(TensuraDataComponents.MODE.get(), 0);
        // An empty pick removes the list and the selected skill rather than storing an empty list;
        // heldCodexBinds then finds no bindings.
        if (picked.isEmpty()) {
            codex.remove(TensuraDataComponents.SKILL_LIST.get());
            codex.remove(TensuraDataComponents.SKILL.get());
        } else {
            codex.set(TensuraDataComponents.SKILL_LIST.get(), List.copyOf(picked));
            // The first kept spell becomes the selected SKILL.
            codex.set(TensuraDataComponents.SKILL.get(), picked.getFirst());
        }
        player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.spell_codex.assigned", picked.size())
                .withStyle(net.minecraft.ChatFormatting.GOLD), true);
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.4F);
        // Returns true whenever a book was found, even if nothing valid was picked; the message
        // reports the count, which may be 0.
        return true;
    }
}
