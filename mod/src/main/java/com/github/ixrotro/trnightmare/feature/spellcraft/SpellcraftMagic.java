package com.github.ixrotro.trnightmare.feature.spellcraft;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Grimoire activation: holding the skill syncs the player's Spellcraft data on the first
 * held tick. It costs no magicules and has no cast time.
 */
public class SpellcraftMagic extends Magic {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/grimoire.png");

    public SpellcraftMagic() {
        super(MagicType.MISC);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Sync once, on the first held tick, server-side only.
        if (heldTicks == 0 && entity instanceof ServerPlayer player) {
            // heldTicks is 0 only on the first tick of a hold, so one press syncs once. The
            // ServerPlayer check keeps the client from calling the service.
            SpellcraftService.sync(player, true);
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTime, int keyNumber, int mode) {
        // Opening is driven solely by the server sync on the first held tick.
    }
}
