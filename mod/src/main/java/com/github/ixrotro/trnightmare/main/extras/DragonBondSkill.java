package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.friendship.DragonBondData;
import com.github.ixrotro.trnightmare.friendship.FriendableMobList;
import com.github.ixrotro.trnightmare.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.menu.DragonBondMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The Dragon Bond player skill. Targets only the dragons the player holds a mental image of.
 *
 * <ul>
 *   <li><strong>Mode 0 "Talk"</strong> — opens the friendship menu for the <em>selected</em> bonded
 *       dragon at {@link FriendshipRequest.Category#TALK}.</li>
 *   <li><strong>Mode 1 "Ask"</strong> — opens the friendship menu for the <em>selected</em> bonded
 *       dragon at {@link FriendshipRequest.Category#ASK}.</li>
 * </ul>
 *
 * <p>Pressing the skill <em>while sneaking</em> cycles the selection over the bonded dragons
 * (Veldora &rarr; Velzard &rarr; Velgrynd order). A plain key press opens the menu for the currently
 * selected one (defaulting to the first bonded dragon). If no dragon is bonded the key press reports
 * that to the player instead.
 */
public class DragonBondSkill extends Skill {

    /** Mode 0 — "Talk": open the selected dragon's menu at the Talk category. */
    private static final int MODE_TALK = 0;
    /** Mode 1 — "Ask": open the selected dragon's menu at the Ask category. */
    private static final int MODE_ASK = 1;

    /** Skill-instance NBT key holding the currently "selected" bonded dragon ({@link DragonType#id()}). */
    private static final String SELECTED_DRAGON_KEY = "trnightmare_dragon_bond_selected";

    /**
     * Maps each bondable dragon to its entity type id, used to look up its
     * {@link FriendableEntityDefinition} and passed to the menu.
     */
    private static final Map<DragonType, ResourceLocation> DRAGON_ENTITY_IDS = Map.of(
            DragonType.VELDORA, ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_veldora"),
            DragonType.VELZARD, ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_velzard"),
            DragonType.VELGRYND, ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_velgrynd"));

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/extra/friendship.png");

    public DragonBondSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Only two modes, so reverse makes no difference.
        return mode == MODE_TALK ? MODE_ASK : MODE_TALK;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Any mode other than Ask is labelled Talk, matching how onPressed picks the category.
        return Component.translatable(mode == MODE_ASK
                ? "trnightmare.skill.mode.dragon_bond.request_from"
                : "trnightmare.skill.mode.dragon_bond.speak_with");
    }

    /**
     * Shift-press cycles the selected bonded dragon; a plain press opens the selected dragon's menu in
     * the current mode. Only acts for server players.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The client side and non-player entities are ignored.
        if (!(entity instanceof ServerPlayer player)) return;

        List<DragonType> bonded = bondedDragons(player);
        // This check must come first: selectedDragon falls back to bonded.get(0), which would
        // throw on an empty list.
        if (bonded.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.none_bonded"), true);
            return;
        }

        // A sneaking press only changes the selection and never opens the menu.
        if (player.isShiftKeyDown()) {
            // With a single bonded dragon, cycling returns that same dragon.
            DragonType selected = cycleSelectedDragon(instance, bonded);
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.selected",
                    selected.displayName()), true);
            return;
        }

        DragonType selected = selectedDragon(instance, bonded);
        openDragonBondMenu(player, selected, mode == MODE_ASK
                ? FriendshipRequest.Category.ASK
                : FriendshipRequest.Category.TALK);
    }

    // ==================== Selection helpers ====================

    /**
     * The dragons the player has bonded (has a mental image of), in the fixed
     * Veldora &rarr; Velzard &rarr; Velgrynd order. Empty when none is bonded.
     */
    private static List<DragonType> bondedDragons(ServerPlayer player) {
        // A player with no inner world counts as having no bonded dragons.
        return InnerWorldDragonData.innerWorld(player).map(iw -> {
            List<DragonType> bonded = new ArrayList<>();
            // This list order sets both the cycle order and the default selection.
            for (DragonType type : List.of(DragonType.VELDORA, DragonType.VELZARD, DragonType.VELGRYND)) {
                if (InnerWorldDragonData.hasMentalImage(iw, type)) {
                    bonded.add(type);
                }
            }
            return bonded;
        }).orElse(List.of());
    }

    /**
     * The currently selected bonded dragon. Falls back to the first bonded dragon (and persists that as
     * the selection) if none is stored or the stored one is no longer bonded.
     */
    private static DragonType selectedDragon(ManasSkillInstance instance, List<DragonType> bonded) {
        CompoundTag tag = instance.getOrCreateTag();
        // If no key is stored, or the stored dragon is no longer bonded, nothing matches and the
        // first bonded dragon is used.
        String stored = tag.getString(SELECTED_DRAGON_KEY);
        for (DragonType type : bonded) {
            if (type.id().equals(stored)) return type;
        }
        // Precondition: bonded is not empty.
        DragonType fallback = bonded.get(0);
        tag.putString(SELECTED_DRAGON_KEY, fallback.id());
        // Marks the instance changed so that the fallback selection is kept.
        instance.markDirty();
        return fallback;
    }

    /** Advances the selection to the next bonded dragon (wrapping) and persists it. */
    private static DragonType cycleSelectedDragon(ManasSkillInstance instance, List<DragonType> bonded) {
        DragonType current = selectedDragon(instance, bonded);
        // Never -1, because selectedDragon always returns a member of bonded.
        int index = bonded.indexOf(current);
        // Wraps around: with 3 bonded dragons, index 2 goes to (2+1)%3 = 0.
        DragonType next = bonded.get((index + 1) % bonded.size());
        // Overwrites any fallback that selectedDragon just stored.
        instance.getOrCreateTag().putString(SELECTED_DRAGON_KEY, next.id());
        instance.markDirty();
        return next;
    }

    // ==================== Menu ====================

    /**
     * Opens the {@link DragonBondMenu} for one bonded dragon. The caps come from the dragon's
     * {@link FriendableEntityDefinition}, raised to the current values where those exceed them.
     */
    private static void openDragonBondMenu(ServerPlayer player, DragonType type, FriendshipRequest.Category category) {
        ResourceLocation entityTypeId = DRAGON_ENTITY_IDS.get(type);
        // If either the mapping or the definition is missing, the press silently does nothing.
        if (entityTypeId == null) return;
        FriendableEntityDefinition def = FriendableMobList.get(entityTypeId);
        if (def == null) return;

        // The dragon has no entity in the world, so the player's own id stands in as the menu's
        // entity id.
        int entityId = player.getId();
        String displayNameKey = def.displayNameKey;
        // Per-player virtual UUID, so each player's friendship state with the dragon is tracked separately.
        UUID entityUuid = DragonBondData.virtualDragonUuid(player.getUUID(), type);

        int friendship = FriendshipData.getFriendship(player, entityUuid);
        int dislike = FriendshipData.getDislike(player, entityUuid);
        int loyalty = FriendshipData.getLoyalty(player, entityUuid);
        int bond = DragonBondData.getBond(player, type);

        // Caps are raised to the current values so a bar never overflows; a definition max of 100
        // with friendship 130 gives a cap of 130.
        int maxFriendship = Math.max(def.maxFriendship, friendship);
        int maxDislike = Math.max(def.maxDislike, dislike);
        int maxLoyalty = Math.max(def.maxLoyalty, loyalty);
        // The bond cap is a fixed 1000 unless the bond is already above it.
        int maxBond = Math.max(1000, bond);

        Component menuTitle = Component.translatable(category == FriendshipRequest.Category.ASK
                ? "trnightmare.dragon_bond.menu.title.ask"
                : "trnightmare.dragon_bond.menu.title");

        // The server-side menu and the client open buffer must get the same values in the same
        // order, or the two menus will disagree.
        player.openMenu(new SimpleMenuProvider(
                (syncId, inv, p) -> new DragonBondMenu(syncId, entityId, entityTypeId, displayNameKey, entityUuid,
                        friendship, dislike, loyalty, maxFriendship, maxDislike, maxLoyalty, category,
                        bond, maxBond),
                menuTitle),
                (RegistryFriendlyByteBuf buf) -> DragonBondMenu.writeOpenBuffer(buf, entityId, entityTypeId,
                        displayNameKey, entityUuid, friendship, dislike, loyalty, maxFriendship, maxDislike,
                        maxLoyalty, category, bond, maxBond));
    }

    // ==================== Display ====================

    @Override
    public @Nullable MutableComponent getName() {
        return Component.translatable("trnightmare.skill.dragon_bond");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.dragon_bond.description");
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
