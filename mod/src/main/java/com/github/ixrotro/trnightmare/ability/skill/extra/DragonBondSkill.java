/*
 * An extra skill that opens a friendship menu for one of three dragons the player holds a mental
 * image of in their inner world. Bonded dragons are recomputed on every press. The chosen dragon's
 * id is kept in the skill instance tag under SELECTED_DRAGON_KEY. A sneaking press cycles that
 * choice; a plain press opens DragonBondMenu in talk mode (0) or ask mode (1). The menu shows
 * friendship, dislike, loyalty and bond values stored against a per-player virtual dragon UUID. It
 * is built from identical arguments on the server and through the client open buffer.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.feature.friendship.DragonBondData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableMobList;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.menu.DragonBondMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class DragonBondSkill extends Skill {
    private static final int MODE_TALK = 0;
    private static final int MODE_ASK = 1;
    private static final String SELECTED_DRAGON_KEY = "trnightmare_dragon_bond_selected";

    /**
     * The entity id looks up each dragon's friendable definition; a type missing here makes
     * openDragonBondMenu return without opening anything.
     */
    private static final Map<DragonType, ResourceLocation> DRAGON_ENTITY_IDS = Map.of(
            DragonType.VELDORA, ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_veldora"),
            DragonType.VELZARD, ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_velzard"),
            DragonType.VELGRYND, ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_velgrynd"));

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/friendship.png");

    public DragonBondSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // There are only two modes, so any value other than MODE_TALK maps back to MODE_TALK and
        // the reverse flag is ignored.
        return mode == MODE_TALK ? MODE_ASK : MODE_TALK;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(mode == MODE_ASK
                ? "trnightmare.skill.mode.dragon_bond.request_from"
                : "trnightmare.skill.mode.dragon_bond.speak_with");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;

        List<DragonType> bonded = bondedDragons(player);
        // This check must come first, because selectedDragon reads bonded.get(0) and would fail on
        // an empty list.
        if (bonded.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.dragon_bond.none_bonded"), true);
            return;
        }

        // A sneaking press only changes and announces the selection; it never opens the menu.
        if (player.isShiftKeyDown()) {
            DragonType selected = cycleSelectedDragon(instance, bonded);
            player.displayClientMessage(Component.translatable(
                    "trnightmare.dragon_bond.selected", selected.displayName()), true);
            return;
        }

        DragonType selected = selectedDragon(instance, bonded);
        openDragonBondMenu(player, selected, mode == MODE_ASK
                ? FriendshipRequest.Category.ASK
                : FriendshipRequest.Category.TALK);
    }

    private static List<DragonType> bondedDragons(ServerPlayer player) {
        // With no inner world the result is an empty list. Otherwise the fixed order Veldora,
        // Velzard, Velgrynd, filtered to bonded types, decides the cycle order.
        return InnerWorldDragonData.innerWorld(player)
                .map(instance -> {
                    List<DragonType> dragons = new ArrayList<>();
                    for (DragonType type : List.of(
                            DragonType.VELDORA,
                            DragonType.VELZARD,
                            DragonType.VELGRYND)) {
                        if (InnerWorldDragonData.hasMentalImage(instance, type)) {
                            dragons.add(type);
                        }
                    }
                    return dragons;
                })
                .orElseGet(List::of);
    }

    /**
     * When the stored id is absent or names a dragon no longer bonded, the first bonded dragon is
     * written back and returned. For example, a stored Velzard with only Veldora and Velgrynd
     * bonded becomes Veldora.
     */
    private static DragonType selectedDragon(ManasSkillInstance instance, List<DragonType> bonded) {
        String id = instance.getOrCreateTag().getString(SELECTED_DRAGON_KEY);
        for (DragonType type : bonded) {
            if (type.id().equals(id)) return type;
        }

        DragonType fallback = bonded.get(0);
        instance.getOrCreateTag().putString(SELECTED_DRAGON_KEY, fallback.id());
        instance.markDirty();
        return fallback;
    }

    private static DragonType cycleSelectedDragon(ManasSkillInstance instance, List<DragonType> bonded) {
        // selectedDragon always returns a member of bonded, so indexOf never gives -1. For
        // example, with [Veldora, Velgrynd] and current Velgrynd at index 1, (1 + 1) % 2 = 0,
        // which selects Veldora.
        DragonType current = selectedDragon(instance, bonded);
        int index = bonded.indexOf(current);
        DragonType next = bonded.get((index + 1) % bonded.size());
        instance.getOrCreateTag().putString(SELECTED_DRAGON_KEY, next.id());
        instance.markDirty();
        return next;
    }

    private static void openDragonBondMenu(ServerPlayer player, DragonType type, FriendshipRequest.Category category) {
        ResourceLocation entityTypeId = DRAGON_ENTITY_IDS.get(type);
        if (entityTypeId == null) return;

        FriendableEntityDefinition def = FriendableMobList.get(entityTypeId);
        if (def == null) return;

        // No dragon entity exists, so the player's own network id stands in as entityId. The UUID
        // is derived from the player's UUID and the type, which keeps each player's values
        // separate per dragon.
        int entityId = player.getId();
        String displayNameKey = def.displayNameKey;
        UUID entityUuid = DragonBondData.virtualDragonUuid(player.getUUID(), type);

        int friendship = FriendshipData.getFriendship(player, entityUuid);
        int dislike = FriendshipData.getDislike(player, entityUuid);
        int loyalty = FriendshipData.getLoyalty(player, entityUuid);
        int bond = DragonBondData.getBond(player, type);

        // Each maximum is raised to at least its current value, so a value never exceeds its bar.
        // For example, a definition max of 100 with friendship 130 gives a max of 130. The bond
        // max never drops below 1000.
        int maxFriendship = Math.max(def.maxFriendship, friendship);
        int maxDislike = Math.max(def.maxDislike, dislike);
        int maxLoyalty = Math.max(def.maxLoyalty, loyalty);
        int maxBond = Math.max(1000, bond);

        Component menuTitle = Component.translatable(category == FriendshipRequest.Category.ASK
                ? "trnightmare.dragon_bond.menu.title.ask"
                : "trnightmare.dragon_bond.menu.title");

        // The constructor and writeOpenBuffer receive the same values in the same order, so the
        // server and client menus match.
        player.openMenu(new SimpleMenuProvider(
                (syncId, inv, p) -> new DragonBondMenu(
                        syncId, entityId, entityTypeId, displayNameKey, entityUuid,
                        friendship, dislike, loyalty,
                        maxFriendship, maxDislike, maxLoyalty,
                        category, bond, maxBond),
                menuTitle),
                buf -> DragonBondMenu.writeOpenBuffer(
                        buf, entityId, entityTypeId, displayNameKey, entityUuid,
                        friendship, dislike, loyalty,
                        maxFriendship, maxDislike, maxLoyalty, category,
                        bond, maxBond));
    }

    @Override
    @Nullable
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.dragon_bond");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.dragon_bond.description");
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
