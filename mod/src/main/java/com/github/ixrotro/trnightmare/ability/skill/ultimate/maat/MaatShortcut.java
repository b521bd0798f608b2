/*
 * Blinks the user a short distance along their look direction. press checks the upgrade, the
 * mode-3 cooldown (skipped while a chain runs) and teleport blockers, then finds a clear
 * destination and teleports. It then either sets the normal cooldown or, when badTime and the
 * chain upgrade hold, counts down free blinks stored in the skill instance tag with a deadline.
 * tick ends a chain whose deadline passed and applies the chain cooldown.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.maat;

import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.MaatConfig;
import com.github.ixrotro.trnightmare.network.play2client.KarmaFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MaatShortcut {
    /**
     * Blinks left in the chain, and the game-time deadline for the next one.
     */
    private static final String TAG_CHAIN_LEFT = "MaatChainLeft";
    private static final String TAG_CHAIN_UNTIL = "MaatChainUntil";

    private MaatShortcut() {}

    public static void press(ManasSkillInstance instance, LivingEntity user) {
        if (!KarmaSkill.has(user, instance, KarmaSkill.Upgrade.SHORTCUT)) {
            KarmaSkill.message(user, Component.translatable("trnightmare.maat.locked_mode")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        MaatConfig cfg = MaatConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        long now = user.level().getGameTime();
        // Missing tag keys read as 0, so a fresh tag never counts as chaining.
        boolean chaining = tag.getInt(TAG_CHAIN_LEFT) > 0 && now < tag.getLong(TAG_CHAIN_UNTIL);
        if (!chaining && KarmaCombat.cooling(instance, user, 3)) return;

        if (SkillUtils.shouldCancelTeleportation(user)) {
            KarmaSkill.message(user, Component.translatable("trnightmare.maat.shortcut.blocked")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        Vec3 from = user.position();
        Vec3 to = destination(user, Math.max(1.0, cfg.shortcutRange));
        if (to == null) {
            KarmaSkill.message(user, Component.translatable("trnightmare.maat.shortcut.no_room")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        user.teleportTo(to.x, to.y, to.z);
        user.fallDistance = 0.0f;
        // Keeps horizontal velocity and zeroes vertical, so together with the fall reset the blink
        // causes no fall damage.
        user.setDeltaMovement(user.getDeltaMovement().multiply(1.0, 0.0, 1.0));
        user.hurtMarked = true;
        KarmaFxPacket.send(user, 19, from, to, user.getBbHeight(), 0);
        user.level().playSound(null, from.x, from.y, from.z, SoundEvents.NOTE_BLOCK_HAT.value(),
                SoundSource.PLAYERS, 0.8F, 0.6F);
        user.level().playSound(null, to.x, to.y, to.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.35F, 1.9F);
        instance.addMasteryPoint(user);

        boolean chain = KarmaCombat.badTime(instance)
                && KarmaSkill.has(user, instance, KarmaSkill.Upgrade.SHORTCUT_CHAIN);
        if (!chain) {
            // Without a chain, any running chain is dropped and the normal cooldown is set.
            if (chaining) {
                tag.remove(TAG_CHAIN_LEFT);
                tag.remove(TAG_CHAIN_UNTIL);
                instance.markDirty();
            }
            instance.setCoolDown(Math.max(0, cfg.shortcutCooldownSeconds), 3);
            return;
        }
        // With shortcutChainBlinks 3 the first blink leaves 2, the next 1, and the third reaches
        // 0, so a chain is 3 blinks before the chain cooldown.
        int left = chaining ? tag.getInt(TAG_CHAIN_LEFT) - 1 : Math.max(1, cfg.shortcutChainBlinks) - 1;
        if (left <= 0) {
            tag.remove(TAG_CHAIN_LEFT);
            tag.remove(TAG_CHAIN_UNTIL);
            instance.setCoolDown(Math.max(0, cfg.shortcutChainCooldownSeconds), 3);
        } else {
            tag.putInt(TAG_CHAIN_LEFT, left);
            // Each blink pushes the deadline a full window forward.
            tag.putLong(TAG_CHAIN_UNTIL, now + Math.max(1, Mth.ceil(cfg.shortcutChainWindowSeconds * 20.0)));
        }
        instance.markDirty();
    }

    /** Walk back from the aim point to the first clear lane (optionally stepping up 1 block). */
    private static Vec3 destination(LivingEntity user, double range) {
        Vec3 look = user.getViewVector(1.0F);
        Vec3 eye = user.getEyePosition();
        BlockHitResult hit = user.level().clip(new ClipContext(eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        double dist = hit.getType() == HitResult.Type.MISS ? range
                : Math.max(0.0, eye.distanceTo(hit.getLocation()) - 0.7);
        for (int i = 0; i < 16 && dist >= 1.0; i++, dist -= 0.75) {
            Vec3 delta = look.scale(dist);
            if (user.level().noCollision(user, user.getBoundingBox().move(delta))) {
                return user.position().add(delta);
            }
            Vec3 lifted = delta.add(0.0, 1.0, 0.0);
            if (user.level().noCollision(user, user.getBoundingBox().move(lifted))) {
                return user.position().add(lifted);
            }
        }
        return null;
    }

    /**
     * Ends a chain whose deadline passed with blinks left, so an unused chain still costs the
     * chain cooldown.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getInt(TAG_CHAIN_LEFT) > 0 && user.level().getGameTime() >= tag.getLong(TAG_CHAIN_UNTIL)) {
            tag.remove(TAG_CHAIN_LEFT);
            tag.remove(TAG_CHAIN_UNTIL);
            instance.setCoolDown(Math.max(0, MaatConfig.get().shortcutChainCooldownSeconds), 3);
            instance.markDirty();
        }
    }
}
