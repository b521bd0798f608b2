// Stand-in for Minecraft's Player: inventory, abilities, game profile, experience and menus; plain state, no game engine.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.attribute.api.AttributeEvents;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;

public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    private Pose forcedPose;
    private Component displayname;
    private int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0);
    }
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5).add(Attributes.ENTITY_INTERACTION_RANGE, 3).add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.SUBMERGED_MINING_SPEED).add(Attributes.SNEAKING_SPEED).add(Attributes.MINING_EFFICIENCY).add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public GameProfile getGameProfile() { return gameProfile; }
    public FoodData getFoodData() { return foodData; }
    /** Eating feeds the player and counts in the item's used stat. */
    @Override public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) { foodData.eat(food); awardStat(net.minecraft.stats.Stats.ITEM_USED.get(stack.getItem())); return super.eat(level, stack, food); }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    /**
     * Always false in this stub, while Minecraft's Player leaves this abstract and the server and
     * client players answer from the game mode.
     */
    public boolean isSpectator() { return false; }
    public boolean isCreative() { return abilities.instabuild; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean isLocalPlayer() { return false; }
    public boolean hasPermissions(int level) { return false; }
    public boolean isScoping() { return isUsingItem() && getUseItem().getUseAnimation() == net.minecraft.world.item.UseAnim.SPYGLASS; }
    /** NeoForge's display name: PlayerEvent.NameFormat decides it from the name the first time it is asked for after a refresh. */
    @Override public Component getDisplayName() {
        if (displayname == null) displayname = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat(this, getName())).getDisplayname();
        return displayname;
    }
    public void refreshDisplayName() { displayname = null; }
    public boolean mayFly() { return abilities.mayfly || getAttributeValue(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT) > 0; }
    /**
     * Every part shows in this stub; Minecraft reads the shown parts from the player's
     * customisation bits in entity data.
     */
    public boolean isModelPartShown(PlayerModelPart part) { return true; }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Only the build ability counts here, and pos, face and stack are ignored; Minecraft also lets
     * an adventure-mode player act where the stack's block predicates allow.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean isHurt() { return getHealth() > 0 && getHealth() < getMaxHealth(); }
    public float getLuck() { return (float) getAttributeValue(Attributes.LUCK); }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public void onUpdateAbilities() {}
    /**
     * Prints to standard output here; Minecraft's Player does nothing, and the server and client
     * players send or show the message.
     */
    public void displayClientMessage(Component message, boolean actionBar) { System.out.println(message.getString()); }
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }
    public void awardStat(Stat<?> stat, int amount) {}
    public void awardStat(ResourceLocation stat) { awardStat(net.minecraft.stats.Stats.CUSTOM.get(stat)); }
    /**
     * Fixed to the right here; Minecraft reads the main hand from synced entity data.
     */
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    @Override public boolean isAlliedTo(Entity other) { return super.isAlliedTo(other); }

    // experience
    /** Points raise the progress to the next level, levels following as it fills (or falling back while it is below 0). */
    public void giveExperiencePoints(int amount) {
        // Unlike Minecraft, the points are not added to the player's score.
        experienceProgress += (float) amount / getXpNeededForNextLevel(); totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress < 0 && experienceLevel > 0) { float f = experienceProgress * getXpNeededForNextLevel(); giveExperienceLevels(-1); experienceProgress = 1 + f / getXpNeededForNextLevel(); }
        if (experienceProgress < 0) experienceProgress = 0;
        while (experienceProgress >= 1) { experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel(); giveExperienceLevels(1); experienceProgress /= getXpNeededForNextLevel(); }
    }
    public int getXpNeededForNextLevel() { return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2; }
    /**
     * Here any landing on level 0 wipes progress and total, so a step down from level 1 also
     * zeroes totalExperience; Minecraft resets only below 0 and plays a level-up sound every fifth
     * level.
     */
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); if (experienceLevel == 0) { experienceProgress = 0; totalExperience = 0; } }

    // items and menus
    public boolean addItem(ItemStack s) { return inventory.add(s); }
    /** NeoForge's toss: the dropped item is posted as an ItemTossEvent; cancelled, it leaves the world and is not given back. */
    public ItemEntity drop(ItemStack s, boolean includeThrower) {
        ItemEntity e = drop(s, false, includeThrower);
        if (e == null || !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(e, this)).isCanceled()) return e;
        e.discard();
        return null;
    }
    public ItemEntity drop(ItemStack s, boolean randomly, boolean includeThrower) {
        if (s.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), s);
        e.setPickUpDelay(40);
        if (includeThrower) e.setThrower(this);
        double a = random.nextDouble() * 2 * Math.PI, f = random.nextDouble() * 0.5; // randomly: scattered round the player
        e.setDeltaMovement(randomly ? new net.minecraft.world.phys.Vec3(-Math.sin(a) * f, 0.2, Math.cos(a) * f) : getLookAngle().scale(0.3));
        java.util.Collection<ItemEntity> captured = captureDrops(); // a capture set (the death drops) takes it
        if (captured != null) captured.add(e); else level().addFreshEntity(e);
        return e;
    }
    /** At death the inventory drops (with the other drops) unless keepInventory keeps it for the respawned player. */
    @Override protected void dropEquipment() {
        if (level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) return;
        // Vanishing-curse items are not destroyed first here, as Minecraft does before dropping
        // the inventory.
        for (int i = 0; i < inventory.getContainerSize(); i++) if (!inventory.getItem(i).isEmpty()) { drop(inventory.getItem(i), true, false); inventory.setItem(i, ItemStack.EMPTY); }
    }
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extra) { return openMenu(provider); }
    public void closeContainer() { containerMenu = inventoryMenu; }

    // combat
    /**
     * The game's hit: NeoForge's AttackEntityEvent first (cancelled, no hit). Short of full strength s, the attack damage
     * counts 0.2 + 0.8·s² of itself. The critical rule (falling, full strength,
     * not on ground, a ladder, in water, blind, riding or sprinting), else ManasCore's critical chance (a percentage of its
     * attribute, at its critical multiplier), goes to CriticalHitEvent, whose flag and multiplier apply. SweepAttackEvent
     * decides the sweep (full strength on ground with a sword, no crit, no sprint). A hit pushes by the attack knockback
     * (+1 sprinting, halved), the sweep hits and pushes the living within 1 block of the target; then the item's on-hit.
     */
    public void attack(Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        boolean full = getAttackStrengthScale(0.5f) > 0.9f, sprintHit = full && isSprinting();
        float strength = getAttackStrengthScale(0.5f), dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2f + 0.8f * strength * strength);
        ItemStack weapon = getMainHandItem();
        DamageSource source = damageSources().playerAttack(this);
        boolean crit = full && fallDistance > 0 && !onGround() && !onClimbable() && !isInWater() && !hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS)
                && !isPassenger() && !isSprinting() && target instanceof LivingEntity;
        float mult = crit ? 1.5f : 1f;
        if (!crit) {
            Changeable<Float> multiplier = Changeable.of((float) getAttributeValue(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER));
            Changeable<Double> chance = Changeable.of(getAttributeValue(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE));
            EventResult roll = AttributeEvents.CRITICAL_ATTACK_CHANCE_EVENT.invoker().applyCrit(this, target, dmg, multiplier, chance);
            if (roll.isTrue() || !roll.isFalse() && random.nextDouble() * 100 < chance.get()) { crit = true; mult = multiplier.get(); }
        }
        CriticalHitEvent critical = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new CriticalHitEvent(this, target, mult, crit));
        if (critical.isCriticalHit()) dmg *= critical.getDamageMultiplier();
        dmg += weapon.getItem().getAttackDamageBonus(target, dmg, source); // the held item's bonus against this target
        SweepAttackEvent sweep = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new SweepAttackEvent(this, target,
                full && !critical.isCriticalHit() && !sprintHit && onGround() && weapon.getItem() instanceof net.minecraft.world.item.SwordItem));
        double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
        // A hit adds no food exhaustion here, unlike Minecraft.
        if (target.hurt(source, dmg)) {
            // Tensura's DamageAction effects act on the attack that hit; one may stop the rest of it
            if (!io.github.manasmods.tensura.handler.DamagingHandler.onPlayerAttack(this, target)) { resetAttackStrengthTicker(); return; }
            float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (sprintHit ? 1 : 0);
            if (knockback > 0) {
                if (target instanceof LivingEntity living) living.knockback(knockback * 0.5, sin, -cos);
                else target.push(-sin * knockback * 0.5, 0.1, cos * knockback * 0.5);
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1, 0.6));
                setSprinting(false);
            }
            if (sweep.isSweeping() && !sweep.isCanceled()) {
                float swept = 1 + (float) getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO) * dmg;
                // Unlike Minecraft, allies and entities out of reach are not left out of the
                // sweep.
                for (LivingEntity near : level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(1, 0.25, 1), e -> e != this && e != target)) {
                    near.knockback(0.4, sin, -cos);
                    near.hurt(source, swept);
                }
            }
            setLastHurtMob(target);
            // the held item's on-hit: hurtEnemy, then postHurtEnemy when it counts the hit
            if (!level().isClientSide && !weapon.isEmpty() && target instanceof LivingEntity living && weapon.hurtEnemy(living, this)) weapon.postHurtEnemy(living, this);
        }
        resetAttackStrengthTicker();
    }
    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }
    public float getAttackStrengthScale(float partial) { return Math.min(1f, (attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay()); }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }
    public void stopFallFlying() { setFallFlying(false); }
    /** Each living tick the player's inventory ticks, and the player touches what lies within its touch box (its box grown 1 sideways, 0.5 up and down). */
    @Override public void aiStep() {
        inventory.tick();
        super.aiStep();
        if (getHealth() > 0 && !isSpectator()) for (Entity e : level().getEntities(this, getBoundingBox().inflate(1, 0.5, 1), e -> !e.isRemoved())) e.playerTouch(this);
    }
    /** A player who may fly takes no fall damage. */
    @Override public boolean causeFallDamage(float distance, float mult, DamageSource source) { return !mayFly() && super.causeFallDamage(distance, mult, source); }
    /**
     * Only the abilities are checked; Minecraft also exempts drowning, fall, fire and freeze
     * damage when their game rules are off.
     */
    @Override public boolean isInvulnerableTo(DamageSource s) { return super.isInvulnerableTo(s) || abilities.invulnerable && !s.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY); }

    /** A player's tick is wrapped in PlayerTickEvent.Pre and Post; its item cooldowns run down with it. */
    @Override public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        attackStrengthTicker++;
        super.tick();
        // Food data never ticks here, so hunger and natural regeneration do not run as they do in
        // Minecraft.
        cooldowns.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }
    /** A kill counts in the killed type's stat and in the player or mob kill count. */
    @Override public void awardKillScore(Entity killed, int score, DamageSource source) {
        awardStat(net.minecraft.stats.Stats.ENTITY_KILLED.get(killed.getType()));
        awardStat(killed instanceof Player ? net.minecraft.stats.Stats.PLAYER_KILLS : net.minecraft.stats.Stats.MOB_KILLS);
    }
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
            case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack s) {
        switch (slot.getType()) {
            // The stack is set directly; Minecraft also runs its equip handling, such as the equip
            // sound.
            case HAND -> { if (slot == EquipmentSlot.MAINHAND) inventory.items.set(inventory.selected, s); else inventory.offhand.set(0, s); }
            case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), s);
            default -> {}
        }
    }
    /**
     * Sleeping gets 0.6 by 0.6 here where Minecraft uses a fixed 0.2 box, and crouching goes to
     * super instead of Minecraft's 1.5-tall box.
     */
    @Override public EntityDimensions getDimensions(Pose pose) { return pose == Pose.SLEEPING || pose == Pose.SWIMMING || pose == Pose.FALL_FLYING ? EntityDimensions.scalable(0.6f, 0.6f).withEyeHeight(0.4f) : super.getDimensions(pose); }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Food data, ender chest items and score are not saved here, unlike Minecraft.
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress); tag.putInt("XpLevel", experienceLevel); tag.putInt("XpTotal", totalExperience);
        abilities.addSaveData(tag);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP"); experienceLevel = tag.getInt("XpLevel"); totalExperience = tag.getInt("XpTotal");
        abilities.loadSaveData(tag);
    }

    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }
}
