/*
 * A two-mode skill whose magicule cost and mode names come from config. Mode 0 consumes the
 * player's held item and turns the EP it has above its gear base value into extra max aura, adding
 * the same gain to a running storedMP total in the skill's tag. Mode 1 gathers the registry names
 * of the player's eligible learned skills and opens a RobotnicMenu listing them. Mode 0 sets a
 * cooldown after a use; mode 1 does not.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.menu.RobotnicMenu;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.existence.gear.GearExistenceData;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class RobotnicSkill extends Skill {

    /**
     * Read once when the class loads and shared by every instance of this skill.
     */
    public static final NightmareUniqueSkillConfig.Robotnic CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Robotnic;

    public RobotnicSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/robotnic.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Mode numbers other than 0 and 1 cost nothing.
        double cost = 0D;

        switch (mode) {
            case 0 -> cost = CONFIG.magiculeCostItem;
            case 1 ->  cost = CONFIG.magiculeCostData;
        }

        return cost;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        String modeId;

        switch (mode) {
            case 0 -> modeId = "robotnic.item";
            case 1 ->  modeId = "robotnic.data";
            // Any other mode number falls back to the parent's id.
            default -> modeId = super.getModeId(instance, mode);
        }

        return modeId;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The reverse flag is ignored: 1 goes to 0, and every other mode, including 0, goes to 1.
        return mode == 1 ? 0 : 1;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The whole action is skipped when EnergyHelper.isOutOfEnergy reports true for this mode.
        if(!EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            if(mode == 0) {
                if(entity instanceof Player player) {
                    ItemStack stack = entity.getMainHandItem();

                    // Rejects empty stacks, the spatial blade, both Ending items and dummy stacks;
                    // a missing DUMMY_ITEM value counts as not a dummy because
                    // Boolean.TRUE.equals(null) is false.
                    if(!stack.isEmpty() && stack.getItem() != TensuraToolItems.SPATIAL_BLADE.get() && stack.getItem() != NightmareTools.ENDING_SEALED.get() && stack.getItem() != NightmareTools.ENDING_UNSEALED.get() && !Boolean.TRUE.equals(stack.get(TensuraDataComponents.DUMMY_ITEM.get()))) {
                        boolean ep = stack.has(TensuraDataComponents.EP.get());
                        if(ep) {
                            // registryOrThrow throws if the gear existence registry is absent, and
                            // items without an entry give null data and are left untouched.
                            Registry<GearExistenceData> registry = entity.level().registryAccess().registryOrThrow(TensuraCustomData.GEAR_EXISTENCE);
                            ResourceLocation location = BuiltInRegistries.ITEM.getKey(stack.getItem());
                            GearExistenceData data = registry.get(location);

                            if(data != null) {
                                // EP the held item has above its base value
                                double AP = stack.get(TensuraDataComponents.EP.get()) - data.minEP();

                                // With zero surplus the item is kept and no cooldown starts; EP
                                // below minEP gives a negative AP and so a negative gain.
                                if(AP != 0) {
                                    // With EP 150 and minEP 100, AP is 50; if the applicable rate
                                    // were 0.5, gainedAP would be 25.
                                    double gainedAP = AP * (instance.isMastered(player) ? CONFIG.apGainMastered : CONFIG.apGain);

                                    // The new maximum is the base value from TRNHelper plus only
                                    // this use's gain, not the storedMP total.
                                    EnergyHelper.setMaxAura(player, TRNHelper.getBaseMaxAura(entity) + gainedAP);

                                    // A count of zero empties the stack, consuming the item.
                                    stack.setCount(0);

                                    // storedMP accumulates across uses, starting from 0 when the
                                    // key is absent; markDirty flags the changed tag.
                                    instance.getOrCreateTag().putDouble("storedMP", instance.getOrCreateTag().getDouble("storedMP") + gainedAP);
                                    instance.markDirty();
                                    addMasteryPoint(instance, entity);
                                    instance.setCoolDown(CONFIG.itemCooldown, 0);
                                }
                            }
                        }
                    }
                }
            } else if (mode == 1) {
                // Keeps learned Skill entries that are neither RESISTANCE nor ULTIMATE type, are
                // not this skill or DIVINE_WISDOM_CORE, and have mastery of at least 0, then maps
                // them to registry names.
                List<ResourceLocation> list = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().filter((pre) -> pre.getSkill() instanceof Skill).filter((pre) -> !((Skill)pre.getSkill()).getType().equals(SkillType.RESISTANCE)).filter((pre) -> !((Skill)pre.getSkill()).getType().equals(SkillType.ULTIMATE)).filter((pre) -> pre.getSkill() != UniqueSkills.ROBOTNIC.get() && pre.getSkill() != IntrinsicSkills.DIVINE_WISDOM_CORE.get()).filter((pre) -> pre.getMastery() >= 0.0).map((pre) -> pre.getSkill().getRegistryName()).toList();
                if (entity instanceof ServerPlayer serverPlayer) {
                    // The server menu gets the list directly, while the extra buffer carries the
                    // skill id, the mode and then the list, so any reader must read them in that
                    // order; non-server players get no menu.
                    MenuRegistry.openExtendedMenu(serverPlayer, new SimpleMenuProvider((containerId, inventory, menuPlayer) -> new RobotnicMenu(containerId, instance.getSkill(), mode, list), instance.getDisplayName()), (buf) -> {
                        buf.writeResourceLocation(instance.getSkillId());
                        buf.writeInt(mode);
                        buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation);
                    });
                    // playNotifySound plays the sound only for this player.
                    serverPlayer.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
                }
            }
        }
    }
}
