/*
 * Implements a five-mode unique skill whose mode is read from SkillInstanceCompat.getActiveMode
 * and stepped by nextMode. While it is toggled in modes 0 to 2, onToggleOn and onTick check the
 * magicule cost and keep night vision, luck and presence sense on the entity. onToggleOff strips
 * those exact effect levels when the toggle ends, when magicule runs short, or when the mode moves
 * to 3 or 4. Pressing the key soul-binds the held item in mode 0, trades a soul-bound rare sword
 * and 10,000 EP for a random skill in mode 1, teleports behind a target in mode 2, and stores a
 * subordinate mob as an item in mode 4. Holding in mode 3 keeps a shadow-step effect up and drains
 * air. The shouldConsumeAir check serves both that air drain and the rule for which friendly mobs
 * may be stored.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.effect.template.MobEffectHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Holds no fields, so all per-user state lives in the ManasSkillInstance passed to each method.
 */
public class LostFromLightSkill extends Skill {
    public LostFromLightSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/lostfromlight.png");
    }

    /**
     * Ticking needs mastery, the toggle on and a mode of 0 to 2, so modes 3 and 4 never tick.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) && instance.isToggled() && SkillInstanceCompat.getActiveMode(null, instance) <= 2;
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // The default of 10 covers mode 2 and any other value, so modes 1 and 2 cost 10 and only
        // mode 0 costs 200.
        double cost = 10.0;

        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0:
                cost = 200;
                break;
            case 1:
                cost = 10;
                break;
        }

        return cost;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // onTick is called at once, so the effects and the magicule check apply as the toggle
        // starts rather than waiting for the first tick; this path does not check mastery.
        if (SkillInstanceCompat.getActiveMode(null, instance) <= 2) {
            onTick(instance, entity);
            entity.level().playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        }

    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Presence sense is removed only at amplifier 1, the level onTick grants, so an instance
        // at another level from another source stays on the entity.
        if(entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE))) {
            MobEffectInstance presencesense = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));

            if (presencesense != null && presencesense.getAmplifier() == 1) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            }
        }
        // Night vision at amplifier 1 and luck at amplifier 3 are the levels this skill grants.
        MobEffectInstance nightvision = entity.getEffect(MobEffects.NIGHT_VISION);
        if (nightvision != null && nightvision.getAmplifier() == 1) entity.removeEffect(MobEffects.NIGHT_VISION);
        MobEffectInstance luck = entity.getEffect(MobEffects.LUCK);
        if (luck != null && luck.getAmplifier() == 3) entity.removeEffect(MobEffects.LUCK);

    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.getActiveMode(null, instance) <= 2) {
            double cost = LegacySkillHelper.magiculeCost(this, entity, instance);

            // When magicule runs short, the skill untoggles itself and calls onToggleOff directly
            // so the granted effects end now, and the return keeps them from being re-applied
            // below.
            if(LegacySkillHelper.outOfMagicule(entity, cost)) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.getSkill().getName()).withStyle(ChatFormatting.RED), false);
                }

                instance.setToggled(false);
                onToggleOff(instance, entity);
                return;
            }

            // Night vision and luck last 40,000,000 ticks, so they stay until onToggleOff removes
            // them. Presence sense lasts 200 ticks and is re-applied on each onTick call, so it
            // lapses about ten seconds after ticking stops.
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 40000000, 1, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 40000000, 3, false, false));
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE), 200, 1, false, false, false));
        }
    }

    /**
     * Five modes means indices 0 to 4, the range that nextMode cycles through and getModeName
     * names.
     */
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int lastModeIndex, boolean isShiftDown) {
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        // Forward steps wrap 4 back to 0 and Shift steps wrap 0 back to 4. For example, mode 3
        // goes to 4, or to 2 with Shift. Any other value just moves by one.
        int next = isShiftDown ? (mode == 0 ? 4 : mode - 1) : (mode == 4 ? 0 : mode + 1);
        // Modes 3 and 4 keep nothing up, so the effects of modes 0 to 2 end on switching to them.
        if (next > 2 && instance.isToggled()) onToggleOff(instance, entity);
        return next;
    }

    /**
     * Modes 2 to 4 reuse the shadow motion translation keys, and an index outside 0 to 4 gets an
     * empty name.
     */
    public Component getModeName(ManasSkillInstance instance, int index) {
        MutableComponent component;
        switch(index) {
            case 0:
                component = Component.translatable("trnightmare.skill.mode.lost.bind");
                break;
            case 1:
                component = Component.translatable("trnightmare.skill.mode.lost.pay");
                break;
            case 2:
                component = Component.translatable("tensura.skill.mode.shadow_motion.default");
                break;
            case 3:
                component = Component.translatable("tensura.skill.mode.shadow_motion.step");
                break;
            case 4:
                component = Component.translatable("tensura.skill.mode.shadow_motion.storage");
                break;
            default:
                component = Component.empty();
        }
        return component;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // Modes 0, 1, 2 and 4 act when pressed. Mode 3 acts on hold, and any other value does
        // nothing here.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0:
                SoulBind(instance, entity);
                break;
            case 1:
                NewEngravement(instance, entity);
                break;
            case 2:
                performShadowStep(entity);
                break;
            case 4:
                performShadowStorage(entity, level);
                break;
        }
    }

    /**
     * Only mode 3 uses holding. Every other mode returns false here and acts in onPressed instead.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 3) {
            return false;
        } else {
            // A spatial blockade ends the hold at once and shows a message on the action bar.
            if (MobEffectHelper.noTeleportation(entity)) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(ChatFormatting.RED), true);
                }

                return false;
            } else {
                // Portal particles appear only for held ticks up to 5, marking the start of the
                // step.
                if (ticksHeld <= 5) {
                    TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.PORTAL, 1.0);
                }

                // Mastery grows at held ticks 0, 100, 200 and so on.
                if (ticksHeld % 100 == 0) {
                    instance.addMasteryPoint(entity);
                }

                // Each held tick removes one air. For example, at 0 air the twentieth tick reaches
                // -20, which resets air to 0 and deals 1 suffocation damage, so the cycle repeats
                // every 20 ticks.
                if (shouldConsumeAir(entity)) {
                    entity.setAirSupply(entity.getAirSupply() - 1);
                    if (entity.getAirSupply() <= -20) {
                        entity.setAirSupply(0);
                        entity.hurt(LegacyTensuraDamageSources.suffocate(entity.level()), 1.0F);
                    }
                }

                // The 30-tick shadow step effect is renewed on every held call, so it runs out 30
                // ticks after the hold ends.
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP), 30, 0, false, false, false));
                return true;
            }
        }
    }

    private void performShadowStep(LivingEntity entity) {
        if (MobEffectHelper.noTeleportation(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(ChatFormatting.RED), true);
            }
        } else {
            // Only a living entity targeted within 20 blocks can be stepped to.
            LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 20.0, false);
            if (target != null && target.isAlive()) {
                // Picks the block behind the target's facing. For a target at (10, 64, 10) facing
                // north, the opposite is south (+z), giving (10, 64, 11). The entity is moved to
                // that block position's integer coordinates.
                BlockPos pos = target.blockPosition().relative(target.getDirection().getOpposite());
                entity.teleportTo(pos.getX(), pos.getY(), pos.getZ());
                entity.level().playSound((Player)null, entity.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.PORTAL, 1.0);
            } else {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
                }
            }
        }

    }

    private void performShadowStorage(LivingEntity entity, Level level) {
        // Storage reaches only 5 blocks, and the target must be a Mob that canShadowStorage
        // allows.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 5.0, false);
        if (target != null && target instanceof Mob && this.canShadowStorage(target, entity)) {
            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0F, 1.0F);
            ItemStack shadow = new ItemStack((ItemLike) TensuraMaterialItems.SHADOW_STORAGE.get());
            shadow.set(DataComponents.CUSTOM_NAME, Component.translatable("tooltip.tensura.shadow_storage.name", target.getName()).withStyle(ChatFormatting.GOLD));
            CompoundTag compound = ItemStackDataCompat.copyOrEmptyTag(shadow);
            CompoundTag shadowData = new CompoundTag();
            // saveWithoutId writes the mob's saved state without its type id, which is why the
            // type is stored separately as the EntityType registry key.
            target.saveWithoutId(shadowData);
            compound.put("ShadowData", shadowData);
            ItemStackDataCompat.applyTag(shadow, compound);
            // EP, health and spiritual health are stored beside the saved state under ShadowEP,
            // ShadowHP and ShadowSHP, and the tag is applied to the stack again afterwards.
            compound.putDouble("ShadowEP", TensuraEPCapability.getEP(target));
            compound.putDouble("ShadowHP", (double)target.getHealth());
            compound.putDouble("ShadowSHP", TensuraEPCapability.getSpiritualHealth(target));
            compound.putString("EntityType", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType())));
            ItemStackDataCompat.applyTag(shadow, compound);

            // If a player's inventory has no room, the item is dropped at the user through
            // LegacySkillHelper.dropItem.
            if (entity instanceof Player player && !player.addItem(shadow)) {
                LegacySkillHelper.dropItem(entity, entity.getRandom(), shadow, 10, 0.5F);
            }

            // discard removes the mob from the world without a death, so nothing drops from it.
            target.discard();

            if(entity instanceof Player player) {
                player.addItem(shadow);
            }
        } else {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED), false);
            }
        }

    }

    /**
     * Players can never be stored, and every target must be the user's subordinate.
     */
    private boolean canShadowStorage(LivingEntity target, LivingEntity user) {
        if (target instanceof Player) {
            return false;
        } else if (!LegacySkillHelper.isSubordinate(user, target)) {
            return false;
        } else {
            if (target.getType().getCategory().isFriendly()) {
                // Friendly mobs may only be stored when they are vulnerable to suffocation.
                if (!shouldConsumeAir(target)) return false;
            }

            return true;
        }
    }

    // Returns true when an entity is vulnerable to suffocation.
    private static boolean shouldConsumeAir(LivingEntity entity) {
        // An entity has no air drain if it is majin, spiritual, wears a helmet with Breathing
        // Support at level 1 or more, is a player with invulnerable abilities, or is under water.
        if (TensuraEPCapability.isMajin(entity)) return false;
        if (RaceUtils.isSpiritual(entity)) return false;
        if (entity.getItemBySlot(EquipmentSlot.HEAD).getEnchantmentLevel(
                TensuraEnchantmentAccess.holder(entity.level(), TensuraEnchantments.BREATHING_SUPPORT)) >= 1) return false;
        return (!(entity instanceof Player p) || !p.getAbilities().invulnerable) && !entity.isUnderWater();
    }

    /**
     * Acts only for players, and other entities are left unchanged.
     */
    private void SoulBind(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            ItemStack mainHand = player.getMainHandItem();
            ItemStack offHand = player.getOffhandItem();

            if (!isValidSoulBindItem(mainHand)) {
                player.displayClientMessage(Component.literal("§cYou must hold a soul-bindable item."), true);
                return;
            }

            // Check if already Soul Bound
            CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(mainHand);

            // The soul_bonded flag stops a second bind, so the name suffix and the engraving are
            // each added only once.
            if (tag.getBoolean("soul_bonded")) {
                player.displayClientMessage(Component.literal("§7This item is already §5Soul Bound§7."), true);
                return;
            }

            // Apply Tag and Name
            tag.putBoolean("soul_bonded", true);
            ItemStackDataCompat.applyTag(mainHand, tag);
            Component baseName = mainHand.getHoverName();
            // The new name is built from the current hover name, so an item that was already
            // renamed keeps that name with the suffix added.
            mainHand.set(DataComponents.CUSTOM_NAME, Component.literal(baseName.getString() + " §5[✦ Soul Bound]"));

            // Engrave Soul Bind
            EngravingEnchantment.engrave(mainHand, NightmareEngravements.SOUL_BIND, 1);

            // The price is one item from the off-hand stack, whatever that item is.
            offHand.shrink(1);

            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);

            TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.ENCHANT, 1.0);
        }
    }

    /**
     * Any enchanted item qualifies. So do swords, armor, axes and pickaxes without enchantments.
     */
    private boolean isValidSoulBindItem(ItemStack item) {
        return item.isEnchanted() ||
                item.getItem() instanceof SwordItem ||
                item.getItem() instanceof ArmorItem ||
                item.getItem() instanceof AxeItem ||
                item.getItem() instanceof PickaxeItem;
    }

    private void NewEngravement(ManasSkillInstance instance, LivingEntity entity) {
        ItemStack held = entity.getMainHandItem();

        // isEnchanted is checked first, so an unenchanted item fails before the Soul Bind level is
        // read.
        if (!held.isEnchanted() || EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.SOUL_BIND, held) <= 0) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.literal("Offer a Soul-Bound item to the gods.").withStyle(ChatFormatting.RED), true);
            return;
        }

        double magicule = TensuraEPCapability.getEP(entity);
        // Current EP from getEP must be at least 10,000. On success, only a player has the 10,000
        // deducted through decreaseCurrentEP.
        if (magicule < 10000) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.literal("You lack the Magicule required (10,000).").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Even with Soul Bind, only the swords listed in canBeSacrificed can be traded.
        if(!canBeSacrificed(held)) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.literal("Only a sword with great value may be engraved.").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Collect common, extra and intrinsic skills the entity does not have yet
        List<ManasSkill> pool = new ArrayList<>();
        for (var skill : ManasSkillRegistryCompat.registeredSkills()) {
            // Entries that are not a Skill are skipped, because getType and the type check need a
            // Skill.
            if (!(skill instanceof Skill)) continue;
            Skill s = (Skill) skill;
            if (s.getType() == Skill.SkillType.COMMON || s.getType() == Skill.SkillType.EXTRA || s.getType() == Skill.SkillType.INTRINSIC) {
                if (!SkillUtils.hasSkill(entity, s)) pool.add(s);
            }
        }

        if (pool.isEmpty()) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.literal("The gods have nothing more to offer you.").withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // The pick is uniform. For example, a pool of 40 gives nextInt(40), an index from 0 to 39.
        ManasSkill chosen = pool.get(entity.getRandom().nextInt(pool.size()));

        // Costs are paid only if learnSkill returns true. If it fails, the EP, the sword, mastery
        // and cooldown are all left untouched.
        if (LegacySkillHelper.learnSkill(entity, chosen)) {
            if (entity instanceof Player p)
                TensuraEPCapability.decreaseCurrentEP(p, 10000.0);

            // The soul-bound sword in the main hand is used up as the offering.
            held.shrink(1);

            if (entity instanceof Player player) {
                player.displayClientMessage(Component.literal("The gods grant you the power of ")
                        .append(chosen.getName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
                player.level().playSound((Player) null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            }

            instance.addMasteryPoint(entity);
            // The 30 cooldown is set on this instance only after a successful trade.
            SkillInstanceCompat.setCooldownForInstance(instance, 30);
        }
    }

    /**
     * Compares the item by identity against the registered Adamantite, Mithril, Hihiirokane and
     * Orichalcum swords of each size and the Tempest Scale sword. Any other item fails, including
     * other enchanted swords.
     */
    private boolean canBeSacrificed(ItemStack stack) {
        Item item = stack.getItem();
        return item == TensuraToolItems.ADAMANTITE_GREAT_SWORD.get()
                || item == TensuraToolItems.ADAMANTITE_SWORD.get()
                || item == TensuraToolItems.ADAMANTITE_LONG_SWORD.get()
                || item == TensuraToolItems.ADAMANTITE_SHORT_SWORD.get()
                || item == TensuraToolItems.MITHRIL_SWORD.get()
                || item == TensuraToolItems.MITHRIL_GREAT_SWORD.get()
                || item == TensuraToolItems.MITHRIL_SHORT_SWORD.get()
                || item == TensuraToolItems.MITHRIL_LONG_SWORD.get()
                || item == TensuraToolItems.HIHIIROKANE_SWORD.get()
                || item == TensuraToolItems.HIHIIROKANE_LONG_SWORD.get()
                || item == TensuraToolItems.HIHIIROKANE_SHORT_SWORD.get()
                || item == TensuraToolItems.HIHIIROKANE_GREAT_SWORD.get()
                || item == TensuraToolItems.ORICHALCUM_SWORD.get()
                || item == TensuraToolItems.ORICHALCUM_GREAT_SWORD.get()
                || item == TensuraToolItems.ORICHALCUM_SHORT_SWORD.get()
                || item == TensuraToolItems.ORICHALCUM_LONG_SWORD.get()
                || item == TensuraToolItems.TEMPEST_SCALE_SWORD.get();
    }
}
