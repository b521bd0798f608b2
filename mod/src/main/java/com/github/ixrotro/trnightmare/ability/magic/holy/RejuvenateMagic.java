/*
 * Heals living allies around the caster while the skill is held, paid for in magicules and
 * spiritrons, with costs, range, heal amount and cast time read from the holy-magic config. Each
 * tick of the hold passes the cooldown and start gates. Once the hold reaches the casting time,
 * every 20th tick heals each ally below full health, unless the caster is out of either energy. A
 * server-player caster also gets five chant lines in chat, spaced evenly over the default cast
 * time.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareHolyMagicConfig;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class RejuvenateMagic extends HolyMagic {
    /**
     * Read once when the class loads and shared by every instance; all cost, range, heal and
     * timing values come from this holder.
     */
    private static final NightmareHolyMagicConfig.Rejuvenate CONFIG = ConfigRegistry.getConfig(NightmareHolyMagicConfig.class).Rejuvenate;

    /**
     * Config castTime is in seconds, so 5 gives 100 ticks and the chant lines below fall at 20,
     * 40, 60, 80 and 100.
     */
    public int getDefaultCastTime() {
        return CONFIG.castTime * 20;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return CONFIG.spiritronCost;
    }
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return CONFIG.magiculeCost;
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance skill, LivingEntity entity, int heldTicks, int keyNumber) {
        super.applyCastingVisual(skill, entity, heldTicks, keyNumber);
    }


    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int heldTicks, int keyNumber) {
        // A skill on cooldown can still be held if the instance allows the caster to ignore it.
        if (skill.onCoolDown(keyNumber) && !skill.canIgnoreCoolDown(entity, keyNumber)) return false;
        // The blocked-casting check runs only on the first tick, so a hold that has started is not
        // cut off by it later.
        if (heldTicks == 0 && this.isCastingBlocked(skill, entity)) return false;
        // Healing starts only once the casting time is reached; for example, a casting time of 90
        // first heals at tick 100, the first multiple of 20 past it.
        if (heldTicks >= this.getCastingTime(skill, entity)) {
            if (heldTicks % 20 == 0) {
                //Go through all entities near user every second
                float range = skill.isMastered(entity) ? CONFIG.rangeMastered : CONFIG.range;
                // The bounding box is grown by the range on every side; the filter drops the
                // caster, non-allies and dead entities.
                List<LivingEntity> nearbyEntities = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(range), (target) -> {
                    return !target.is(entity) && target.isAlliedTo(entity) && target.isAlive();
                });

                if (!nearbyEntities.isEmpty()) {
                    // The mastery point is earned whenever any ally is in range, even if every one
                    // of them is at full health or no heal lands.
                    skill.addMasteryPoint(entity);

                    // Energy is checked per target, so an empty pool skips the remaining allies
                    // rather than ending the hold.
                    for (LivingEntity target : nearbyEntities) {
                        //Dont heal full-HP allies
                        if (target.getHealth() == target.getMaxHealth()) continue;
                        //Check for Out of Magicule/Spiritron
                        if (EnergyHelper.isOutOfEnergy(entity, skill, keyNumber) || SpiritronHelper.isOutOfSpiritrons(entity, skill, keyNumber)) continue;
                        //Heal the target
                        target.heal(CONFIG.healAmount);
                    }
                }
            }
        }
        // Chant lines, staged over the cast time
        Component chat5 = Component.translatable("trnightmare.chant.rejuvenate.5").withStyle(ChatFormatting.GOLD);

        // Non-player casters get no chant, but the heal above still applies to them.
        if (entity instanceof ServerPlayer sp) {
            // Because the default cast time is a multiple of 20, each fifth divides exactly; a
            // castTime of 0 makes all five thresholds 0, so every line is sent on the first tick.
            if (heldTicks == (getDefaultCastTime()/5)) {
                Component chatMessage1 = Component.translatable("trnightmare.chant.rejuvenate.1").withStyle(ChatFormatting.GOLD);
                sp.sendChatMessage(OutgoingChatMessage.create(PlayerChatMessage.system(chatMessage1.getString())), false, ChatType.bind(ChatType.CHAT, sp));
            }
            if (heldTicks == ((getDefaultCastTime()/5)*2)) {
                Component chatMessage2 = Component.translatable("trnightmare.chant.rejuvenate.2").withStyle(ChatFormatting.GOLD);
                sp.sendChatMessage(OutgoingChatMessage.create(PlayerChatMessage.system(chatMessage2.getString())), false, ChatType.bind(ChatType.CHAT, sp));
            }
            if (heldTicks == ((getDefaultCastTime()/5)*3)) {
                Component chatMessage3 = Component.translatable("trnightmare.chant.rejuvenate.3").withStyle(ChatFormatting.GOLD);
                sp.sendChatMessage(OutgoingChatMessage.create(PlayerChatMessage.system(chatMessage3.getString())), false, ChatType.bind(ChatType.CHAT, sp));
            }
            if (heldTicks == ((getDefaultCastTime()/5)*4)) {
                Component chatMessage4 = Component.translatable("trnightmare.chant.rejuvenate.4").withStyle(ChatFormatting.GOLD);
                sp.sendChatMessage(OutgoingChatMessage.create(PlayerChatMessage.system(chatMessage4.getString())), false, ChatType.bind(ChatType.CHAT, sp));
            }
            if (heldTicks == (getDefaultCastTime())) {
                sp.sendChatMessage(OutgoingChatMessage.create(PlayerChatMessage.system(chat5.getString())), false, ChatType.bind(ChatType.CHAT, sp));
            }
        }
        // Runs on every held tick, including after the cast time has passed.
        applyCastingVisual(skill, entity, heldTicks, keyNumber);

        // The hold ends only through the cooldown and blocked-casting gates at the top.
        return true;
    }
}
