/*
 * Opens a friendship menu with the friendable entity nearest the pressing server player. onPressed
 * gathers friendable living entities around the player, picks the closest one and turns the skill
 * mode into a talk or ask request category. openFriendshipMenu then reads the player's stored
 * friendship, dislike and loyalty toward that entity's UUID and opens the menu with those values.
 * The two modes only change the request category and the menu title.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableMobList;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.menu.FriendshipMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class FriendshipSkill extends Skill {
    /**
     * inflate adds this to every side of the player's hitbox, so the search covers a box reaching
     * 8 blocks past the hitbox on each axis, not a sphere.
     */
    private static final double RANGE = 8.0;
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/extra/friendship.png");

    /**
     * These mode numbers are held by the skill instance; getModeName and onPressed treat any value
     * other than MODE_ASK as talk.
     */
    private static final int MODE_TALK = 0;
    private static final int MODE_ASK  = 1;

    public FriendshipSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean backwards) {
        // Simple 2-mode toggle between Talk and Ask
        return current == MODE_TALK ? MODE_ASK : MODE_TALK;
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        return net.minecraft.network.chat.Component.translatable(
                mode == MODE_ASK
                    ? "trnightmare.skill.mode.friendship.ask"
                    : "trnightmare.skill.mode.friendship.talk");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int slot, int mode) {
        // Clients and non-player entities stop here, since opening a menu needs a ServerPlayer.
        if (!(entity instanceof ServerPlayer player)) return;

        AABB searchBox = player.getBoundingBox().inflate(RANGE);
        List<LivingEntity> near = player.level().getEntitiesOfClass(
                LivingEntity.class,
                searchBox,
                e -> e != player && FriendableMobList.isFriendable(e)
        );

        if (near.isEmpty()) {
            // The true flag shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("trnightmare.friendship.no_target"), true);
            return;
        }

        // The nearest candidate wins, measured with distanceTo from the player.
        LivingEntity target = near.stream()
                .min(Comparator.comparingDouble(e -> e.distanceTo(player)))
                .orElse(null);
        if (target == null) return;

        FriendshipRequest.Category category = mode == MODE_ASK
                ? FriendshipRequest.Category.ASK
                : FriendshipRequest.Category.TALK;
        openFriendshipMenu(player, target, category);
    }

    private static void openFriendshipMenu(ServerPlayer player, LivingEntity target,
                                            FriendshipRequest.Category requestCategory) {
        FriendableEntityDefinition def = FriendableMobList.getFor(target);
        // Without a definition the press ends silently: no menu opens and no message is sent.
        if (def == null) return;

        int entityId = target.getId();
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        String key = def.displayNameKey;
        UUID uuid = target.getUUID();
        int friendship = FriendshipData.getFriendship(player, uuid);
        int dislike = FriendshipData.getDislike(player, uuid);
        int loyalty = FriendshipData.getLoyalty(player, uuid);
        // Each maximum is raised to at least the stored value, so the menu never shows a value
        // above its maximum. For example, a definition maximum of 100 with a stored friendship of
        // 130 gives a maximum of 130.
        int maxFriendship = Math.max(def.maxFriendship, friendship);
        int maxDislike = Math.max(def.maxDislike, dislike);
        int maxLoyalty = Math.max(def.maxLoyalty, loyalty);

        Component title = Component.translatable(
                requestCategory == FriendshipRequest.Category.ASK
                        ? "trnightmare.friendship.menu.title.ask"
                        : "trnightmare.friendship.menu.title");
        // The server-side menu constructor and the client open buffer get the same values in the
        // same order, so keep both argument lists in step. Only the server-side constructor also
        // receives the cooldown translation key.
        player.openMenu(new SimpleMenuProvider(
                (containerId, inv, p) ->
                        new FriendshipMenu(containerId, entityId, entityTypeId, key, uuid, friendship, dislike, loyalty, maxFriendship, maxDislike, maxLoyalty, requestCategory, "trnightmare.menu.cooldown.friendship"),
                title
        ), buf -> FriendshipMenu.writeOpenBuffer(buf, entityId, entityTypeId, key, uuid, friendship, dislike, loyalty, maxFriendship, maxDislike, maxLoyalty, requestCategory));
    }

    @Override
    public @Nullable MutableComponent getName() {
        return Component.translatable("trnightmare.skill.friendship");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.friendship.description");
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
