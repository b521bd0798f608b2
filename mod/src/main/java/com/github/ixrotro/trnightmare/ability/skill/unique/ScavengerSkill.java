/*
 * Implements a three-mode unique skill: mode 0 spawns a devouring mist while the key is held, mode
 * 1 opens a paged storage, and mode 2 consumes the main-hand item to raise the player's base max
 * aura and magicules. The instance tag keys "range" and "blockMode" are seeded on learn and
 * removed on forget. Scrolling and shift-pressing edit them, and onHeld reads them when spawning
 * the mist. Devouring runs estimateItemEp first, then learnItemSkills (via collectSkillIds),
 * before any energy is granted. Once mastered, magic projectiles that hit the user teach it their
 * skill.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.entity.beam.ScavengerMistProjectile;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.mojang.datafixers.util.Pair;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.data.existence.gear.GearExistenceData;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Implementing ISpatialStorage lets stomach mode call the inherited openSpatialStorage, with the
 * contents supplied by getSpatialStorage below.
 */
public class ScavengerSkill extends Skill implements ISpatialStorage {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/scavenger.png");
    /**
     * The methods below write these keys as string literals rather than through the constants, so
     * any rename must change both.
     */
    private static final String TAG_RANGE = "range";
    private static final String TAG_BLOCK_MODE = "blockMode";
    private static final int MODE_PREDATION = 0;
    private static final int MODE_STOMACH = 1;
    private static final int MODE_DEVOUR = 2;
    /**
     * Only documented through the 648 literal in getSpatialStorage; changing the page count means
     * editing that literal too.
     */
    private static final int STOMACH_PAGES = 24;
    /**
     * Passed as the second SpatialStorageContainer constructor argument alongside the slot count.
     */
    private static final int STOMACH_STACK = 98;
    /**
     * Applied to water and lava points on learn, and only when the stored amount is zero or below.
     */
    private static final double LIQUID_CAPACITY = 10000.0;

    public ScavengerSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Magicule cost charged to acquire the skill.
        return 90000.0;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Wraps over the three modes 0–2: reverse from 0 gives 2, and forward from 2 gives 0.
            return mode == 0 ? 2 : mode - 1;
        } else {
            return mode == 2 ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case MODE_PREDATION:
                component = Component.translatable("trnightmare.skill.mode.scavenger.evil_eater");
                break;
            case MODE_STOMACH:
                component = Component.translatable("trnightmare.skill.mode.scavenger.stomach");
                break;
            case MODE_DEVOUR:
                component = Component.translatable("trnightmare.skill.mode.scavenger.devour");
                break;
            // Any mode outside 0–2 gets an empty name rather than an error.
            default:
                component = Component.empty();
        }

        return component;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only predation mode scrolls; the other modes ignore the wheel.
        return mode == MODE_PREDATION;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode == MODE_PREDATION) {
            CompoundTag tag = instance.getOrCreateTag();
            // A missing range is treated as 10, then clamped to [3, max]; e.g. range 9 with delta
            // +3 becomes 10 unmastered but 12 when mastered.
            double range = tag.contains("range") ? tag.getDouble("range") : 10.0;
            double max = instance.isMastered(entity) ? 15.0 : 10.0;
            range = Math.max(3.0, Math.min(max, range + delta));
            // getDouble reads 0.0 for a missing key, and the clamp keeps range at least 3, so the
            // first scroll always writes the value and shows the message.
            if (tag.getDouble("range") != range) {
                tag.putDouble("range", range);
                instance.markDirty();
                if (entity instanceof Player) {
                    Player player = (Player)entity;
                    Component rangeComponent = Component.translatable("tensura.skill.range", range).withStyle(ChatFormatting.DARK_AQUA);
                    player.displayClientMessage(rangeComponent, true);
                }

            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Other modes and shift-holding end the hold at once by returning false; shift is reserved
        // for cycling the block mode in onPressed.
        if (mode != MODE_PREDATION) {
            return false;
        } else if (entity.isShiftKeyDown()) {
            return false;
        } else {
            // A mastery point is awarded every 60 held ticks, checked before the energy test, so
            // it is granted even on a tick that runs out of energy.
            if (heldTicks > 0 && heldTicks % 60 == 0) {
                instance.addMasteryPoint(entity);
            }

            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return false;
            } else {
                CompoundTag tag = instance.getOrCreateTag();
                // Re-seeds the defaults in case the tag lost them, so the mist never receives a
                // range of 0 from a missing key.
                if (!tag.contains("range")) {
                    tag.putDouble("range", 10.0);
                }

                if (!tag.contains("blockMode")) {
                    tag.putInt("blockMode", 1);
                }

                // Aura and magicule costs are computed for this mode and handed to the mist as a
                // pair.
                Pair<Double, Double> cost = Pair.of(this.getAuraCost(entity, instance, mode), this.getMagiculeCost(entity, instance, mode));
                PredatorMistProjectile mist = ScavengerMistProjectile.spawnPredationMist((EntityType)MiscEntityTypes.GLUTTONY_MIST.get(), entity, instance, mode, 50.0F, cost, (float)tag.getDouble("range"), tag.getInt("blockMode"), true);
                // The mist's angle is aligned to the entity only on the server, and only when a
                // mist was actually returned.
                if (mist != null && !entity.level().isClientSide()) {
                    mist.updateAngle(entity);
                }

                // Plays with pitch randomized between 0.8 and 1.2, heard by every player nearby,
                // since no player is excluded.
                entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.PREDATION.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.8F + entity.getRandom().nextFloat() * 0.4F);
                return true;
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        if (mode == MODE_PREDATION) {
            if (entity instanceof Player) {
                Player player = (Player)entity;
                // In predation mode only a shift-press does anything, and only for players; a
                // plain press is ignored.
                if (entity.isShiftKeyDown()) {
                    // Cycle the block mode 1 -> 2 -> 3 -> 4 -> 1
                    int current = tag.contains("blockMode") ? tag.getInt("blockMode") : 1;
                    int cycled;
                    switch (current) {
                        case 1:
                            cycled = 2;
                            break;
                        case 2:
                            cycled = 3;
                            break;
                        case 3:
                            cycled = 4;
                            break;
                        default:
                            cycled = 1;
                    }

                    int next = cycled;
                    tag.putInt("blockMode", next);
                    instance.markDirty();
                    MutableComponent component;
                    // The message follows the translation keys: 2 blocks, 3 fluid, 4 all, and the
                    // default branch covers 1 (none).
                    switch (next) {
                        case 2:
                            component = Component.translatable("tensura.skill.predator.block_mode.blocks", this.getName());
                            break;
                        case 3:
                            component = Component.translatable("tensura.skill.predator.block_mode.fluid", this.getName());
                            break;
                        case 4:
                            component = Component.translatable("tensura.skill.predator.block_mode.all", this.getName());
                            break;
                        default:
                            component = Component.translatable("tensura.skill.predator.block_mode.none", this.getName());
                    }

                    player.displayClientMessage(component.withStyle(ChatFormatting.DARK_PURPLE), true);
                }
            }

        } else {
            if (mode == MODE_STOMACH) {
                this.openSpatialStorage(entity, instance);
            } else {
                if (mode == MODE_DEVOUR && entity instanceof Player) {
                    Player player = (Player)entity;
                    this.devourHeldItem(instance, player);
                }

            }
        }
    }

    /**
     * Only mastered users learn here: the projectile must be a TensuraProjectile whose skill
     * carries the MAGIC tag and which the entity doesn't already own. The projectile's remove time
     * is kept, and the message is shown only to players on a successful learn. Neither deflection
     * nor result is changed, so the hit proceeds as usual.
     */
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        if (instance.isMastered(entity)) {
            if (projectile instanceof TensuraProjectile) {
                TensuraProjectile tProj = (TensuraProjectile)projectile;
                ManasSkillInstance projectileSkill = tProj.getSkill();
                if (projectileSkill != null && projectileSkill.is(TensuraSkillTags.MAGIC)) {
                    if (!SkillAPI.getSkillsFrom(entity).getSkill(projectileSkill.getSkill()).isPresent()) {
                        if (SkillHelper.learnSkill(entity, projectileSkill.getSkill(), projectileSkill.getRemoveTime()) && entity instanceof Player) {
                            Player player = (Player)entity;
                            player.displayClientMessage(Component.translatable("trnightmare.skill.learn_success", projectileSkill.getChatDisplayName(true)).withStyle(ChatFormatting.DARK_AQUA), true);
                        }

                    }
                }
            }
        }
    }

    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // 648 equals STOMACH_PAGES × 27. List type 10 reads only compound entries from the stored
        // list.
        SpatialStorageContainer container = new SpatialStorageContainer(648, STOMACH_STACK);
        // Each call builds a fresh container from the instance's "SpatialStorage" list, so what it
        // returns reflects the tag at that moment.
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Seeds range 10 and block mode 1, the same defaults onHeld falls back to.
        instance.getOrCreateTag().putDouble("range", 10.0);
        instance.getOrCreateTag().putInt("blockMode", 1);
        instance.markDirty();
        // Liquid storage is set only on the server, and only where empty, so amounts already
        // stored on the entity are preserved.
        if (!entity.level().isClientSide()) {
            IAbility ability = TensuraStorages.getAbilityFrom(entity);
            if (ability.getWaterPoint() <= 0.0) {
                ability.setWaterPoint(LIQUID_CAPACITY);
            }

            if (ability.getLavaPoint() <= 0.0) {
                ability.setLavaPoint(LIQUID_CAPACITY);
            }

            ability.markDirty();
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only the two mode keys are cleared; the water and lava points set on learn stay as they
        // are.
        instance.getOrCreateTag().remove("range");
        instance.getOrCreateTag().remove("blockMode");
        instance.markDirty();
    }

    /**
     * Empty hands and items valued at zero or below do nothing at all: nothing is consumed, no
     * cooldown starts and no mastery is gained. Skills stored on the item are learned before the
     * stack shrinks, while its data is still readable.
     */
    public void devourHeldItem(ManasSkillInstance instance, Player player) {
        ItemStack held = player.getMainHandItem();
        if (!held.isEmpty()) {
            double itemEp = this.estimateItemEp(held, player);
            if (!(itemEp <= 0.0)) {
                this.learnItemSkills(player, held);
                // Gain is 5% of the item's EP, or 12.5% when mastered. For example, an iron tiered
                // item with max damage 250 and damage 50 is worth 200×5 + 2500 = 3500 EP;
                // unmastered that gives 175 to each of max aura and max magicules.
                double mastered = instance.isMastered(player) ? 0.125 : 0.05;
                double gained = itemEp * mastered;
                if (gained > 0.0) {
                    // Adds to the base maximums rather than the current pools, and syncs the
                    // capability so the client sees the new values.
                    EnergyHelper.setMaxAura(player, EnergyHelper.getBaseMaxAura(player) + gained);
                    EnergyHelper.setMaxMagicule(player, EnergyHelper.getBaseMaxMagicule(player) + gained);
                    TensuraPlayerCapability.sync(player);
                }

                // Exactly one item is consumed, even from a larger stack.
                held.shrink(1);
                player.level().playSound((Player)null, player.getX(), player.getY(), player.getZ(), SoundEvents.ANVIL_DESTROY, SoundSource.PLAYERS, 0.75F, 1.0F);
                // The cast binds before the multiply, so gained is truncated and then doubled: 175
                // shows as 350 EP, the combined aura and magicule gain, while 187.5 shows as 374.
                Component rangeComponent = Component.literal("Scavenged " + (long)gained * 2L + " EP").withStyle(ChatFormatting.DARK_PURPLE);
                player.displayClientMessage(rangeComponent, true);
                // A cooldown of 10 is placed on devour mode alone, followed by one mastery point
                // per devoured item.
                instance.setCoolDown(10, MODE_DEVOUR);
                instance.addMasteryPoint(player);
            }
        }
    }

    private void learnItemSkills(Player player, ItemStack stack) {
        // Ids with no registered skill, and skills the player already has, are skipped; new ones
        // are learned with remove time -1.
        Iterator skillIds = this.collectSkillIds(stack).iterator();

        while(skillIds.hasNext()) {
            ResourceLocation id = (ResourceLocation)skillIds.next();
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null && !SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) {
                SkillHelper.learnSkill(player, skill, -1);
            }
        }

    }

    private List<ResourceLocation> collectSkillIds(ItemStack stack) {
        // Reads from a copy of the stack's custom data, so the item itself is not altered here.
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
        List<ResourceLocation> ids = new ArrayList();
        Iterator keys = List.of("MemorySkills", "Skills", "SkillIds", "GrantedSkills").iterator();

        String key;
        while(keys.hasNext()) {
            key = (String)keys.next();
            // Type 9 requires the key to hold a list, and type 8 reads it as strings; a list of
            // another element type comes back empty, so it is skipped.
            if (tag.contains(key, 9)) {
                ListTag list = tag.getList(key, 8);

                for(int i = 0; i < list.size(); ++i) {
                    // Unparsable strings give null and are dropped, and the contains check keeps
                    // only the first occurrence of an id across all keys.
                    ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
                    if (id != null && !ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        }

        // Engravements are read the same way, after the four skill keys, so their ids come last in
        // the result.
        if (tag.contains("Engravements", 9)) {
            ListTag list = tag.getList("Engravements", 8);

            for(int i = 0; i < list.size(); ++i) {
                ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }

        return ids;
    }

    private double estimateItemEp(ItemStack stack, LivingEntity entity) {
        // Priority: custom-data "EP", then "MemoryEP", then "ItemEP", then the EP component, then
        // the heuristic below. A stored key is returned even when it is 0 or negative, which makes
        // devouring refuse the item.
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
        if (tag.contains("EP")) {
            return tag.getDouble("EP");
        } else if (tag.contains("MemoryEP")) {
            return tag.getDouble("MemoryEP");
        } else if (tag.contains("ItemEP")) {
            return tag.getDouble("ItemEP");
        } else {
            // The spatial blade, both ending items and dummy items never use the EP component and
            // always fall through to the heuristic.
            if (!stack.isEmpty() && stack.getItem() != TensuraToolItems.SPATIAL_BLADE.get() && stack.getItem() != NightmareTools.ENDING_SEALED.get() && stack.getItem() != NightmareTools.ENDING_UNSEALED.get() && !Boolean.TRUE.equals(stack.get((DataComponentType)TensuraDataComponents.DUMMY_ITEM.get()))) {
                boolean epB = stack.has((DataComponentType)TensuraDataComponents.EP.get());
                if (epB) {
                    // The EP component counts only for items with a gear-existence entry keyed by
                    // their item id; otherwise control falls through to the heuristic.
                    Registry<GearExistenceData> regi = entity.level().registryAccess().registryOrThrow(TensuraCustomData.GEAR_EXISTENCE);
                    ResourceLocation location = BuiltInRegistries.ITEM.getKey(stack.getItem());
                    GearExistenceData data = regi.get(location);
                    if (data != null && stack.get((DataComponentType)TensuraDataComponents.EP.get()) != null) {
                        return (Double)stack.get((DataComponentType)TensuraDataComponents.EP.get());
                    }
                }
            }

            // The heuristic sums independent bonuses. For example, an undamaged item with max
            // damage 1561, diamond tier and two enchantments scores 7805 + 10000 + 25000 = 42805.
            // An item with none of these traits, such as a plain block, scores 0 and cannot be
            // devoured.
            double ep = 0.0;
            // Only damageable items score here, at 5 EP per remaining durability point, so worn
            // items are worth less.
            if (stack.getMaxDamage() > 0) {
                ep += (double)((stack.getMaxDamage() - stack.getDamageValue()) * 5);
            }

            if (stack.isEnchanted()) {
                ep += (double)(5000 * stack.getEnchantments().size());
            }

            if (stack.getItem() instanceof TieredItem) {
                TieredItem tiered = (TieredItem)stack.getItem();
                if (tiered.getTier() == Tiers.NETHERITE) {
                    ep += 50000.0;
                } else if (tiered.getTier() == Tiers.DIAMOND) {
                    ep += 25000.0;
                } else if (tiered.getTier() == Tiers.GOLD) {
                    ep += 7500.0;
                } else if (tiered.getTier() == Tiers.IRON) {
                    ep += 2500.0;
                } else if (tiered.getTier() == Tiers.STONE) {
                    ep += 1000.0;
                } else {
                    ep += 500.0;
                }
            }

            // Bows, crossbows and tridents get a flat 5000 on top of any other bonus.
            if (stack.getItem() instanceof ProjectileWeaponItem || stack.getItem() instanceof TridentItem) {
                ep += 5000.0;
            }

            return ep;
        }
    }
}
