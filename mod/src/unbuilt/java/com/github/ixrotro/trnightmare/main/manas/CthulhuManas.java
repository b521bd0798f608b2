/*
 * Sends trnightmare.cthulhu.* messages to the player from tick, kill, eat and death events. Each
 * handler builds a translatable component, stores the string from Component.Serializer.m_130703_
 * under "manasMessage" in skillData, and sets "manasMessageReady". When player.m_9236_().f_46443_
 * is true, the handler shows the message through ManasSkillHandler.displayMessage and clears the
 * flag at once. Otherwise the flag stays set, and onTick parses and shows the stored string on a
 * later tick where that check passes. Only one message slot exists, so a newer message overwrites
 * one that is still pending.
 */
package com.github.ixrotro.trnightmare.main.manas;

import com.github.ixrotro.trnightmare.capability.IManasData;
import com.github.ixrotro.trnightmare.handler.ManasSkillHandler;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.event.UpdateEPEvent;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class CthulhuManas implements IManasData {

    @Override
    public void onTick(Player player, ManasSkillInstance manasSkill, CompoundTag skillData) {
        // Process any pending messages
        if (skillData.m_128471_("manasMessageReady") && player.m_9236_().f_46443_) {
            try {
                String jsonComponent = skillData.m_128461_("manasMessage");
                MutableComponent component = Component.Serializer.m_130701_(jsonComponent);
                if (component != null) {
                    ManasSkillHandler.displayMessage(player, component);
                    skillData.m_128379_("manasMessageReady", false);
                }
            } catch (Exception e) {
                skillData.m_128379_("manasMessageReady", false);
            }
        }

        // Whispers
        if (player.m_217043_().m_188501_() < 0.003f) {
            Component message = Component.m_237115_("trnightmare.cthulhu.idle").m_130940_(ChatFormatting.DARK_GREEN);
            String componentJson = Component.Serializer.m_130703_(message);
            skillData.m_128359_("manasMessage", componentJson);
            skillData.m_128379_("manasMessageReady", true);
        }
    }

    @Override
    public void onEntityKill(Player player, LivingEntity victim, ManasSkillInstance manasSkill,
                                         CompoundTag skillData, UpdateEPEvent epEvent) {
        // Chuckle on kill
        Component message = Component.m_237115_("trnightmare.cthulhu.kill").m_130940_(ChatFormatting.DARK_PURPLE);
        String componentJson = Component.Serializer.m_130703_(message);
        skillData.m_128359_("manasMessage", componentJson);
        skillData.m_128379_("manasMessageReady", true);

        // The flag is set before the immediate attempt, so when f_46443_ is false the message
        // waits in skillData for onTick. When the attempt does run, the flag is cleared whether
        // displayMessage succeeds or throws.
        if (player.m_9236_().f_46443_) {
            try {
                ManasSkillHandler.displayMessage(player, (MutableComponent) message);
                skillData.m_128379_("manasMessageReady", false);
            } catch (Exception e) {
                skillData.m_128379_("manasMessageReady", false);
            }
        }

        // Occasionally applies nausea
        if(player.m_217043_().m_188501_()<0.25f){
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 200, 1));
        }
    }

    @Override
    public void onBlockBreak(Player player, BlockPos pos, BlockState state,
                                         ManasSkillInstance manasSkill, CompoundTag skillData) {
    }

    @Override
    public void onEat(Player player, ItemStack eaten, ManasSkillInstance manasSkill, CompoundTag skillData) {
        // Snide comments
        if(player.m_217043_().m_188501_()<0.2f){
            Component message = Component.m_237115_("trnightmare.cthulhu.eat").m_130940_(ChatFormatting.DARK_GREEN);
            String componentJson = Component.Serializer.m_130703_(message);
            skillData.m_128359_("manasMessage", componentJson);
            skillData.m_128379_("manasMessageReady", true);
            if (player.m_9236_().f_46443_) {
                try {
                    ManasSkillHandler.displayMessage(player, (MutableComponent) message);
                    skillData.m_128379_("manasMessageReady", false);
                } catch (Exception e) {
                    skillData.m_128379_("manasMessageReady", false);
                }
            }
        }
    }

    @Override
    public void onDeath(Player player, DamageSource source,
                                    ManasSkillInstance manasSkill, CompoundTag skillData) {
        // The death message is always stored. Whether it appears now or waits for onTick depends
        // on the same f_46443_ check used by every handler here.
        Component message = Component.m_237115_("trnightmare.cthulhu.death").m_130940_(ChatFormatting.DARK_GREEN);
        String componentJson = Component.Serializer.m_130703_(message);
        skillData.m_128359_("manasMessage", componentJson);
        skillData.m_128379_("manasMessageReady", true);

        if (player.m_9236_().f_46443_) {
            try {
                ManasSkillHandler.displayMessage(player, (MutableComponent) message);
                skillData.m_128379_("manasMessageReady", false);
            } catch (Exception e) {
                skillData.m_128379_("manasMessageReady", false);
            }
        }
    }
}
