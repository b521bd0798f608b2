/*
 * Abstract base for nation office skills, each tied to a key for its name, description and icon,
 * and to one NationRole. It can be learned only by a server player whose nation gives them exactly
 * that role. Five modes cycle in both directions. On the server a press opens the nation book on
 * its status page, claims or unclaims the current chunk, shows borders, sends a blueprint control
 * packet to the client, or marks the storehouse as looked at.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationBook;
import com.github.ixrotro.trnightmare.feature.nation.NationBorders;
import com.github.ixrotro.trnightmare.feature.nation.NationEconomy;
import com.github.ixrotro.trnightmare.feature.nation.NationRole;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.network.play2client.BlueprintControlPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public abstract class NationOfficeSkill extends Skill {
    public static final int MODE_NATION = 0;
    public static final int MODE_CLAIM = 1;
    public static final int MODE_BORDERS = 2;
    public static final int MODE_BLUEPRINT = 3;
    public static final int MODE_STOREHOUSE = 4;

    /**
     * Page passed to NationBook.open when the nation mode, or any unknown mode, is pressed.
     */
    private static final int STATUS_PAGE = 2;

    private final String key;
    private final NationRole role;
    private final ResourceLocation icon;

    protected NationOfficeSkill(String key, NationRole role) {
        super(SkillType.EXTRA);
        this.key = key;
        this.role = role;
        // The icon path comes from the key, giving
        // trnightmare:textures/ability/skill/extra/<key>.png.
        this.icon = ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/extra/" + key + ".png");
    }

    public NationRole role() {
        return role;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Base rules apply first; non-players, players without a nation and players holding a
        // different role are refused.
        if (!super.canLearnSkill(instance, entity)) return false;
        if (!(entity instanceof ServerPlayer player)) return false;
        Nation nation = NationService.nationOf(player);
        return nation != null && nation.roleOf(player.getUUID()) == role;
    }


    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps at both ends: reverse from 0 goes to 4, forward from 4 goes to 0, and reverse from
        // 2 goes to 1.
        if (reverse) return currentMode == MODE_NATION ? MODE_STOREHOUSE : currentMode - 1;
        return currentMode == MODE_STOREHOUSE ? MODE_NATION : currentMode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int modeId) {
        return Component.translatable(switch (modeId) {
            case MODE_CLAIM -> "trnightmare.skill.mode.nation_office.claim";
            case MODE_BORDERS -> "trnightmare.skill.mode.nation_office.borders";
            case MODE_BLUEPRINT -> "trnightmare.skill.mode.nation_office.blueprint";
            case MODE_STOREHOUSE -> "trnightmare.skill.mode.nation_office.storehouse";
            // Covers MODE_NATION and any id outside 1 to 4.
            default -> "trnightmare.skill.mode.nation_office.nation";
        });
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int modeId) {
        if (!(entity instanceof ServerPlayer player)) return;
        switch (modeId) {
            case MODE_CLAIM -> {
                // Sneaking unclaims and otherwise claims the chunk the player stands in; borders
                // are shown only when the service reports success.
                boolean done = player.isShiftKeyDown()
                        ? NationService.unclaim(player, player.chunkPosition())
                        : NationService.claim(player, player.chunkPosition());
                if (done) NationBorders.show(player);
            }
            case MODE_BORDERS -> NationBorders.show(player);
            case MODE_BLUEPRINT -> PacketDistributor.sendToPlayer(player,
                    new BlueprintControlPayload(player.isShiftKeyDown() ? 1 : 0));
            case MODE_STOREHOUSE -> NationEconomy.markLookedAt(player);
            // MODE_NATION and any unrecognised mode open the status page.
            default -> NationBook.open(player, STATUS_PAGE);
        }
    }

    @Nullable
    @Override
    public MutableComponent getName() {
        // Name and description translation keys are both built from the subclass key.
        return Component.translatable("trnightmare.skill." + key);
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill." + key + ".description");
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return icon;
    }
}
