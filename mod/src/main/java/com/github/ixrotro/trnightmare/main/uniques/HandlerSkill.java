/*
 * A unique skill with two modes. Mode 0 opens a HandlerMenu built from
 * SkillUpgradeUtils.handlerList. Mode 1 toggles an ADD_MULTIPLIED_BASE bonus on one of two groups
 * of attributes: max health, attack damage and attack speed on a normal press, or spiritual
 * health, aura and magicule on a sneaking press once the skill is mastered. The instance tag flags
 * "att" and "att2" record which group is on and keep the two groups mutually exclusive, and every
 * modifier shares the HANDLER id. onDeath strips both groups and clears both flags. Through
 * ISubAbilityReplacer it also supplies the cooldown and mastery reward for replacing a
 * sub-ability.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.main.interfaces.ISubAbilityReplacer;
import com.github.ixrotro.trnightmare.menu.HandlerMenu;
import com.github.ixrotro.trnightmare.util.SkillUpgradeUtils;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class HandlerSkill extends Skill implements ISubAbilityReplacer {

    /**
     * Read once when the class loads; it supplies costs, cooldowns, the mastery multiplier and the
     * attribute multiplier.
     */
    public static NightmareUniqueSkillConfig.Handler CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Handler;
    /**
     * All six attributes use this id, which lets the hasModifier and removeModifier calls below
     * find them.
     */
    public static ResourceLocation HANDLER = ResourceLocation.fromNamespaceAndPath("trnightmare", "handler_attribute");

    public HandlerSkill(){
        super(SkillType.UNIQUE);
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/unique/handler.png");
    }

    @Override
    public int getReplacementCooldown(ManasSkillInstance upgrade, Player player) {
        return CONFIG.upgradeCooldown;
    }

    @Override
    public void masteryOnReplace(ManasSkillInstance upgrade, Player player) {
        // The reward goes to the upgraded instance: the default increment times
        // masteryGainMultiplier. For example, an increment of 1 and a multiplier of 3 adds 3
        // points.
        addMasteryPoint(upgrade,player, getDefaultMasteryIncrement(upgrade, player, 0) * CONFIG.masteryGainMultiplier);
    }

    @Override
    public void onReplaceSubAbility(ManasSkillInstance handler, Player player, ManasSkillInstance upgrade) {

    }

    @Override
    public int getModes(ManasSkillInstance instance) { return 2; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Alternates between the two modes whatever the direction; any mode other than 1 moves to
        // 1.
        return mode == 1 ? 0 : 1;
    }


    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource deathSource) {


        AttributeInstance soul = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH.getDelegate());
        AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA.getDelegate());
        AttributeInstance mana = entity.getAttribute(TensuraAttributes.MAX_MAGICULE.getDelegate());
        AttributeInstance body = entity.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance armor = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance swing = entity.getAttribute(Attributes.ATTACK_SPEED);


        // A group is removed only when all three of its attributes carry the modifier; a partly
        // applied group is left in place.
        if(body!=null && armor!=null && swing!=null && body.hasModifier(HANDLER) &&
        armor.hasModifier(HANDLER) && swing.hasModifier(HANDLER)){
            body.removeModifier(HANDLER);
            armor.removeModifier(HANDLER);
            swing.removeModifier(HANDLER);
        }

        if(soul!=null && aura!=null && mana!=null && soul.hasModifier(HANDLER) && aura.hasModifier(HANDLER) && mana.hasModifier(HANDLER)){
            soul.removeModifier(HANDLER);
            aura.removeModifier(HANDLER);
            mana.removeModifier(HANDLER);

        }
        // Clearing both flags lets either group be switched on again after death. markDirty flags
        // the tag change on the instance.
        instance.getOrCreateTag().putBoolean("att", false);
        instance.getOrCreateTag().putBoolean("att2", false);
        instance.markDirty();
        return true;
    }


    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        switch (mode){
            case 0: return "handler.skill_optimization";
            case 1: return "handler.optimize";
            default: return super.getModeId(instance,mode);
        }
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Mode 0 costs magiculeCostUpgrade; every other mode costs magiculeAttributes.
        return mode == 0 ? CONFIG.magiculeCostUpgrade : CONFIG.magiculeAttributes;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {

        if (mode == 0) {
            // Opening a menu needs a ServerPlayer, so other entities get nothing in mode 0.
            if (!(entity instanceof ServerPlayer)) return;

            ServerPlayer serverPlayer = (ServerPlayer) entity;

            // The provider builds the server-side menu and the lambda writes the skill id, mode
            // and ids for the client. handlerList is called once for each, so both sides depend on
            // it returning the same ids for the same state.
            MenuRegistry.openExtendedMenu(serverPlayer, new SimpleMenuProvider((containerId, inventory, player) -> {
                return new HandlerMenu(containerId, instance.getSkill(), mode, SkillUpgradeUtils.handlerList(instance, serverPlayer));
            }, instance.getDisplayName()), buf -> {
                buf.writeResourceLocation(instance.getSkillId());
                buf.writeInt(mode);
                buf.writeCollection(SkillUpgradeUtils.handlerList(instance, serverPlayer),
                    (buffer, id) -> buffer.writeResourceLocation(id));
            });
            // Sent only to this player.
            serverPlayer.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(),
                    SoundSource.PLAYERS, 0.75F, 1.0F);

        }
        else if (mode == 1) {
            AttributeInstance soul = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH.getDelegate());
            AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA.getDelegate());
            AttributeInstance mana = entity.getAttribute(TensuraAttributes.MAX_MAGICULE.getDelegate());
            AttributeInstance body = entity.getAttribute(Attributes.MAX_HEALTH);
            AttributeInstance armor = entity.getAttribute(Attributes.ATTACK_DAMAGE);
            AttributeInstance swing = entity.getAttribute(Attributes.ATTACK_SPEED);

            // ADD_MULTIPLIED_BASE adds base times multiplier. For example, a multiplier of 0.5 on
            // a base max health of 20 adds 10. The same modifier object is used for all six
            // attributes.
            AttributeModifier mod = new AttributeModifier(HANDLER, CONFIG.attributeMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

            // The physical group may change only while "att2" is false, that is, while the
            // spiritual group is off.
            if (body != null && armor != null && swing != null && !instance.getOrCreateTag().getBoolean("att2")) {

                // Runs unless the player is both sneaking and mastered, so this branch and the
                // spiritual one below never both run on one press.
                if(!entity.isShiftKeyDown() || !instance.isMastered(entity)) {
                    // If all three carry the modifier the group is switched off; otherwise all
                    // three get it, so a partial state becomes fully on.
                    if (body.hasModifier(HANDLER) && armor.hasModifier(HANDLER) && swing.hasModifier(HANDLER)) {
                        body.removeModifier(HANDLER);
                        armor.removeModifier(HANDLER);
                        swing.removeModifier(HANDLER);
                        instance.getOrCreateTag().putBoolean("att", false);
                        instance.markDirty();
                    } else {
                        body.addOrReplacePermanentModifier(mod);
                        armor.addOrReplacePermanentModifier(mod);
                        swing.addOrReplacePermanentModifier(mod);
                        instance.getOrCreateTag().putBoolean("att", true);
                        instance.markDirty();
                    }
                    // Only the physical toggle grants mastery; both branches set the mode-1
                    // cooldown.
                    instance.addMasteryPoint(entity);
                    instance.setCoolDown(CONFIG.attributeCooldown, 1);
                }
            }

            // Reached only by a mastered, sneaking player while the physical group is off ("att"
            // false).
            if (instance.isMastered(entity) && entity.isShiftKeyDown() && !instance.getOrCreateTag().getBoolean("att")) {

                // If any of the three spiritual attributes is missing, nothing changes and no
                // cooldown is set.
                if (soul != null && aura != null && mana != null) {
                    if (soul.hasModifier(HANDLER) && aura.hasModifier(HANDLER) && mana.hasModifier(HANDLER)) {
                        soul.removeModifier(HANDLER);
                        aura.removeModifier(HANDLER);
                        mana.removeModifier(HANDLER);
                        instance.getOrCreateTag().putBoolean("att2", false);
                        instance.markDirty();
                    } else {
                        soul.addOrReplacePermanentModifier(mod);
                        aura.addOrReplacePermanentModifier(mod);
                        mana.addOrReplacePermanentModifier(mod);
                        instance.getOrCreateTag().putBoolean("att2", true);
                        instance.markDirty();
                    }
                    instance.setCoolDown(CONFIG.attributeCooldown, 1);
                }
            }
        }
    }
}
