/*
 * A toggleable unique skill with five modes, always read from the instance's active mode rather
 * than from the mode arguments passed in. Modes 0 to 2 are upkeep modes: toggling on, or each tick
 * once mastered, charges the mode's magicule cost and refreshes night vision, luck and presence
 * sense, and a shortage toggles the skill off and strips those effects through onToggleOff. On key
 * press, mode 0 soul-binds the main-hand item, mode 1 trades a listed enchanted sword and 10,000
 * EP for a random unlearned skill, mode 2 teleports behind a target, and mode 4 stores a
 * subordinate mob in an item. Mode 3 acts only while the key is held.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.effect.template.MobEffectHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;

public class LostFromLightSkill extends Skill {
    public LostFromLightSkill() {super(SkillType.UNIQUE);}
    
    @Override
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity entity) {
        return true;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/lostfromlight.png");
    }

    /**
     * Ticking needs the skill mastered as well as toggled, and stops in modes 3 and 4; onToggleOn
     * calls onTick directly, without this mastery check.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) && instance.isToggled() &&
                SkillInstanceCompat.getActiveMode(null, instance) <= 2;
    }

    /**
     * Mode 0 costs 200 and modes 1 and 2 cost 10; any other mode keeps the initial 10, so only
     * mode 0 differs.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode){
        double cost = 10f;
        switch(mode){
            case  0:
                cost = 200f;
                break;
            case 1:
                cost = 10F;
                break;
            case 2:
                cost = 10F;
                break;
        }
        return cost;
    }

    /**
     * Runs one tick at once, so the first charge and the effects land on toggle rather than on the
     * next tick; the sound plays after that tick whatever its outcome.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if(SkillInstanceCompat.getActiveMode(null, instance) <= 2) {
        	onTick(instance, entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Only removes the presence sense this skill applies (amplifier 1).
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE))) {
            MobEffectInstance effect = entity.getEffect(
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            if (effect != null && effect.getAmplifier() == 1) {
                entity.removeEffect(
                        TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            }
        }
        // Night vision at amplifier 1 and luck at amplifier 3 are the levels this skill grants.
        MobEffectInstance nightvision = entity.getEffect(MobEffects.NIGHT_VISION);
        if (nightvision != null && nightvision.getAmplifier() == 1) entity.removeEffect(MobEffects.NIGHT_VISION);
        MobEffectInstance luck = entity.getEffect(MobEffects.LUCK);
        if (luck != null && luck.getAmplifier() == 3) entity.removeEffect(MobEffects.LUCK);
    }

    /**
     * In modes 0 to 2, each call first checks the mode's cost against the entity's magicule; on a
     * shortage it messages a player, clears the toggle, removes the effects and returns before
     * they are reapplied.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if(SkillInstanceCompat.getActiveMode(null, instance) <= 2) {
            double magicule = LegacySkillHelper.magiculeCost(this, entity, instance);
            if(LegacySkillHelper.outOfMagicule(entity, magicule)){
                if(entity instanceof Player player) player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.getSkill().getName()).withStyle(ChatFormatting.RED), false);
                instance.setToggled(false);
                onToggleOff(instance, entity);
                return;
            }

            // The 40,000,000-tick durations keep night vision and luck up for as long as the skill
            // stays toggled. Amplifiers 1 and 3 are exactly what onToggleOff matches on, so
            // changing them here alone would leave the effects behind. Presence sense lasts only
            // 200 ticks and relies on this refresh.
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 40000000,1, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 40000000,3, false, false));
            entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE),
                    200, 1, false, false, false));
        }
    }


    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Steps one mode forward or back with wraparound over the five modes. For example, current
        // 4 forward gives floorMod(5, 5) = 0, and current 0 in reverse gives floorMod(-1, 5) = 4.
        int next = Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
        // Modes 3 and 4 keep nothing up, so the effects of modes 0 to 2 end on switching to them.
        if (next > 2 && instance.isToggled()) onToggleOff(instance, entity);
        return next;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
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
    
    
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int pressedMode) {
        Level level = entity.level();
    	// The mode is taken from the instance; the pressedMode argument is not used.
    	int mode = SkillInstanceCompat.getActiveMode(null, instance);
        // Modes 0, 1, 2 and 4 act when pressed. Mode 3 acts on hold, and every other mode is
        // ignored.
        switch (mode) {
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
            default:
                break;
        }
    }

    /**
     * Returning false ends the hold. Outside mode 3, or under a teleport block, the method returns
     * false without doing anything else.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int currentCastingTick, int mode) {

        if (SkillInstanceCompat.getActiveMode(null, instance) != 3) return false;
        if (MobEffectHelper.noTeleportation(entity)) {
            if(entity instanceof Player player) player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(ChatFormatting.RED), true);
            return false;
        }

        // Portal particles appear only in the first five ticks of the hold.
        if (currentCastingTick <= 5) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.PORTAL, 1.0);
        }
        // Adds one mastery point on each held tick that is a multiple of 100.
        if (currentCastingTick % 100 == 0) {
            instance.addMasteryPoint(entity);
        }
        // Entities that breathe out of water lose one air per held tick. Once air reaches -20 it
        // resets to 0 and deals 1 suffocation damage, so the damage repeats every 20 ticks after
        // the air runs out.
        if(shouldConsumeAir(entity)) {
            entity.setAirSupply(entity.getAirSupply() - 1);
            if (entity.getAirSupply() <= -20) {
                entity.setAirSupply(0);
                entity.hurt(LegacyTensuraDamageSources.suffocate(entity.level()), 1F);
            }
        }
        // A 30-tick shadow step effect is refreshed on every held tick, which keeps it up during
        // the hold and for up to 30 ticks after release.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP), 30, 0, false, false, false));
        return true;
    }
    
    
 
    /**
     * Teleports to the block behind a living target within 20 blocks, on the side opposite the
     * target's facing. A teleport block, or a missing or dead target, ends the action with a
     * message to a player.
     */
    private void performShadowStep(LivingEntity entity) {
        if(MobEffectHelper.noTeleportation(entity)) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(ChatFormatting.RED), true);
            return;
        }
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 20, false);
        if(target != null && target.isAlive()){
            // For example, a target at (10, 64, 10) facing north puts the user at (10, 64, 11),
            // the block to its south. The teleport uses the block's integer corner coordinates.
            BlockPos pos = target.blockPosition().relative(target.getDirection().getOpposite());

            entity.teleportTo(pos.getX(), pos.getY(), pos.getZ());
            entity.level().playSound(null, entity.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.PORTAL, 1);
            return;
        }
        if(entity instanceof Player)
			((Player)entity).displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
    }
    
    /**
     * Turns a qualifying mob within 5 blocks into a shadow storage item named after it. The mob's
     * saved data, EP, health, spiritual health and entity type key go into the item's tag, and the
     * mob is then discarded. Any other target, or none, messages a player.
     */
    private void performShadowStorage(LivingEntity entity, Level level) {
		LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 5, false);
		if(target != null && target instanceof Mob && canShadowStorage(target, entity)) {
			level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0F, 1.0F);
			ItemStack shadow = new ItemStack(TensuraMaterialItems.SHADOW_STORAGE.get());
			shadow.set(DataComponents.CUSTOM_NAME, Component.translatable("tooltip.tensura.shadow_storage.name", target.getName()).withStyle(ChatFormatting.GOLD));
			// Every key is put into this tag first, and the finished tag is written to the stack
			// in one applyTag call.
			CompoundTag compound = ItemStackDataCompat.copyOrEmptyTag(shadow);
			CompoundTag entityCompound = new CompoundTag();
			// saveWithoutId leaves out the type id, which is why the registry key is stored
			// separately under EntityType.
			target.saveWithoutId(entityCompound);
			compound.put("ShadowData", entityCompound);
			compound.putDouble("ShadowEP", TensuraEPCapability.getEP(target));
			compound.putDouble("ShadowHP", target.getHealth());
			compound.putDouble("ShadowSHP", TensuraEPCapability.getSpiritualHealth(target));
			compound.putString("EntityType", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType())));
			ItemStackDataCompat.applyTag(shadow, compound);
			// If the player's inventory cannot take the item, it is dropped near the user.
			if(entity instanceof Player player) {
				if (!player.addItem(shadow))
					LegacySkillHelper.dropItem(entity, entity.getRandom(), shadow, 10, 0.5F);
			}
			target.discard();
			if(entity instanceof Player player) {
				player.addItem(shadow);
			}
		}
		else if(entity instanceof Player)
			((Player)entity).displayClientMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED), false);
	}
    
    /**
     * Refuses players and entities that are not subordinates of the user. A target whose type
     * category is friendly passes only if shouldConsumeAir holds for it, meaning it is not majin,
     * not spiritual and not under water.
     */
    private boolean canShadowStorage(LivingEntity target, LivingEntity user) {
    	if(target instanceof Player)
			return false;
		if(!LegacySkillHelper.isSubordinate(user, target))
			return false;
		if(target.getType().getCategory().isFriendly() && !shouldConsumeAir(target))
			return false;
		return true;
	}
    
    /**
     * Returns true only for entities that breathe out of water. Majin, spiritual races and
     * invulnerable players are exempt, and being under water also returns false.
     */
    private static boolean shouldConsumeAir(LivingEntity entity){
        if (TensuraEPCapability.isMajin(entity)) return false;
        if (RaceUtils.isSpiritual(entity)) return false;
        if(entity instanceof Player player && player.getAbilities().invulnerable) return false;
        return !entity.isUnderWater();
    }
    
    
   
 
    /**
     * Marks the main-hand item with a soul_bonded flag, appends a Soul Bound suffix to its display
     * name and engraves SOUL_BIND at level 1, then takes one item from the off hand. Non-players,
     * unsuitable items and already bound items stop early, and nothing is used up.
     */
    private void SoulBind(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();

        if (!isValidSoulBindItem(mainHand)) {
            player.displayClientMessage(Component.literal("§cYou must hold a soul-bindable item."), true);
            return;
        }

        // soul-bound - mark item

        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(mainHand);
        // The flag, not the name, guards against binding twice; a missing key reads as false.
        if (tag.getBoolean("soul_bonded")) {
            player.displayClientMessage(Component.literal("§7This item is already §5Soul Bound§7."), true);
            return;
        }

        tag.putBoolean("soul_bonded", true);
        ItemStackDataCompat.applyTag(mainHand, tag);
        // getHoverName includes any existing custom name, so the suffix is added to a renamed
        // item's name.
        Component baseName = mainHand.getHoverName();
        mainHand.set(DataComponents.CUSTOM_NAME, Component.literal(baseName.getString() + " §5[✦ Soul Bound]"));
        EngravingEnchantment.engrave(mainHand, NightmareEngravements.SOUL_BIND, 1);

        offHand.shrink(1);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0f, 1.0f);
        TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.ENCHANT, 1.0);
    }

    /**
     * Any enchanted item qualifies, and so do swords, armor, axes and pickaxes even when
     * unenchanted.
     */
    private boolean isValidSoulBindItem(ItemStack item) {
        return item.isEnchanted()
                || item.getItem() instanceof SwordItem
                || item.getItem() instanceof ArmorItem
                || item.getItem() instanceof AxeItem
                || item.getItem() instanceof PickaxeItem;
    }
    
    /**
     * Trades the held item and 10,000 EP for one random skill, drawn from every registered common,
     * extra or intrinsic skill the entity lacks. The checks run in order: enchanted, enough EP,
     * listed sword, non-empty pool. Each failure messages a player and returns with nothing spent.
     */
    private void NewEngravement(ManasSkillInstance instance, LivingEntity entity) {
		ItemStack held = entity.getMainHandItem();
		if (!held.isEnchanted()) {
			if(entity instanceof Player) ((Player)entity).displayClientMessage(Component.literal("Offer a Soul-Bound item to the gods.").withStyle(ChatFormatting.RED), true);
			return;
		}
		double magicule = TensuraEPCapability.getEP(entity);
		if (magicule < 10_000) {
			if(entity instanceof Player) ((Player)entity).displayClientMessage(Component.literal("You lack the Magicule required (10,000).").withStyle(ChatFormatting.RED), true);
			return;
		}
		if (!canBeSacrificed(held)) {
			if(entity instanceof Player) ((Player)entity).displayClientMessage(Component.literal("Only a sword with great value may be engraved.").withStyle(ChatFormatting.RED), true);
			return;
		}
		List<ManasSkill> pool = new ArrayList<>();
		for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
			if (skill instanceof Skill s && (s.getType() == SkillType.COMMON || s.getType() == SkillType.EXTRA || s.getType() == SkillType.INTRINSIC)
				&& !SkillUtils.hasSkill(entity, s)) {
				pool.add(s);
			}
		}
		if (pool.isEmpty()) {
			if(entity instanceof Player) ((Player)entity).displayClientMessage(Component.literal("The gods have nothing more to offer you.").withStyle(ChatFormatting.GRAY), true);
			return;
		}
		// The pick is uniform. For example, a pool of 12 gives nextInt(12), an index from 0 to 11.
		ManasSkill chosen = pool.get(entity.getRandom().nextInt(pool.size()));
		// The item, the mastery point and the 30 cooldown are spent only when learnSkill reports
		// success. EP is deducted only for players.
		if (LegacySkillHelper.learnSkill(entity, chosen)) {
			if(entity instanceof Player) TensuraEPCapability.decreaseCurrentEP((Player)entity, 10_000);
			held.shrink(1);
			if(entity instanceof Player) {
				((Player)entity).displayClientMessage(Component.literal("The gods grant you the power of ").append(chosen.getName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
				entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
			}

			instance.addMasteryPoint(entity);
			SkillInstanceCompat.setCooldownForInstance(instance, 30);
		}
	}
    
    /**
     * Requires an exact item match against a fixed list of adamantite, mithril, hihiirokane,
     * orichalcum and tempest scale swords; any other sword fails.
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
