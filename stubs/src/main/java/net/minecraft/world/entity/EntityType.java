// Stand-in for Minecraft's EntityType: a factory, category and dimensions for one kind of entity.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.*;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.*;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Each type here keeps the builder's tracking range of 5 and update interval of 3. The game
     * sets many of these per type; items, orbs and arrows, for example, update every 20 ticks.
     */
    public static final EntityType<Creeper> CREEPER = register("creeper", Builder.of(Creeper::new, MobCategory.MONSTER).sized(0.6f, 1.7f));
    /**
     * Drowned are built as plain Zombies here, and several types below as plain Monsters, where
     * the game gives each its own class.
     */
    public static final EntityType<Zombie> DROWNED = register("drowned", Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Monster> ENDERMAN = register("enderman", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.6f, 2.9f));
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", Builder.of(EnderDragon::new, MobCategory.MONSTER).fireImmune().sized(16f, 8f));
    public static final EntityType<Monster> GHAST = register("ghast", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).fireImmune().sized(4f, 4f));
    public static final EntityType<Husk> HUSK = register("husk", Builder.of(Husk::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", Builder.of(IronGolem::new, MobCategory.MISC).sized(1.4f, 2.7f));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).noSave().sized(0f, 0f));
    public static final EntityType<Monster> PHANTOM = register("phantom", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.9f, 0.5f));
    public static final EntityType<Monster> PILLAGER = register("pillager", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).noSave().sized(0.6f, 1.8f).eyeHeight(1.62f));
    public static final EntityType<Monster> SHULKER = register("shulker", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).fireImmune().sized(1f, 1f));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f));
    public static final EntityType<Monster> SLIME = register("slime", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.52f, 0.52f));
    public static final EntityType<Monster> SPIDER = register("spider", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(1.4f, 0.9f));
    public static final EntityType<Monster> WARDEN = register("warden", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).fireImmune().sized(0.9f, 2.9f));
    public static final EntityType<Witch> WITCH = register("witch", Builder.of(Witch::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<WitherBoss> WITHER = register("wither", Builder.of(WitherBoss::new, MobCategory.MONSTER).fireImmune().sized(0.9f, 3.5f));
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = register("wither_skeleton", Builder.of(WitherSkeleton::new, MobCategory.MONSTER).fireImmune().sized(0.7f, 2.4f));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.of(Villager::new, MobCategory.MISC).sized(0.6f, 1.95f));
    public static final EntityType<Cat> CAT = register("cat", Builder.of(Cat::new, MobCategory.CREATURE).sized(0.6f, 0.7f));
    public static final EntityType<Cow> COW = register("cow", Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9f, 1.4f));
    public static final EntityType<Pig> PIG = register("pig", Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9f, 0.9f));
    public static final EntityType<Sheep> SHEEP = register("sheep", Builder.of(Sheep::new, MobCategory.CREATURE).sized(0.9f, 1.3f));
    public static final EntityType<Chicken> CHICKEN = register("chicken", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4f, 0.7f));

    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f).eyeHeight(0.2125f));
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK = register("falling_block", Builder.<net.minecraft.world.entity.item.FallingBlockEntity>of(net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC).sized(0.98f, 0.98f));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW = register("arrow", Builder.<net.minecraft.world.entity.projectile.Arrow>of(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f).eyeHeight(0.13f));
    public static final EntityType<net.minecraft.world.entity.projectile.SmallFireball> SMALL_FIREBALL = register("small_fireball", Builder.<net.minecraft.world.entity.projectile.SmallFireball>of(net.minecraft.world.entity.projectile.SmallFireball::new, MobCategory.MISC).sized(0.3125f, 0.3125f));
    public static final EntityType<net.minecraft.world.entity.projectile.LargeFireball> FIREBALL = register("fireball", Builder.<net.minecraft.world.entity.projectile.LargeFireball>of(net.minecraft.world.entity.projectile.LargeFireball::new, MobCategory.MISC).sized(1f, 1f));
    public static final EntityType<net.minecraft.world.entity.projectile.DragonFireball> DRAGON_FIREBALL = register("dragon_fireball", Builder.<net.minecraft.world.entity.projectile.DragonFireball>of(net.minecraft.world.entity.projectile.DragonFireball::new, MobCategory.MISC).sized(1f, 1f));
    public static final EntityType<net.minecraft.world.entity.projectile.WitherSkull> WITHER_SKULL = register("wither_skull", Builder.<net.minecraft.world.entity.projectile.WitherSkull>of(net.minecraft.world.entity.projectile.WitherSkull::new, MobCategory.MISC).sized(0.3125f, 0.3125f));
    public static final EntityType<net.minecraft.world.entity.projectile.FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket", Builder.<net.minecraft.world.entity.projectile.FireworkRocketEntity>of(net.minecraft.world.entity.projectile.FireworkRocketEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownPotion> POTION = register("potion", Builder.<net.minecraft.world.entity.projectile.ThrownPotion>of((t, l) -> new net.minecraft.world.entity.projectile.ThrownPotion(t, l), MobCategory.MISC).sized(0.25f, 0.25f));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, fireImmune;
    private final int clientTrackingRange, updateInterval;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune, EntityDimensions dimensions, int trackingRange, int updateInterval) {
        this.factory = factory; this.category = category; this.serialize = serialize; this.fireImmune = fireImmune;
        this.dimensions = dimensions; this.clientTrackingRange = trackingRange; this.updateInterval = updateInterval;
    }
    private static <T extends Entity> EntityType<T> register(String id, Builder<T> b) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), b.build(id));
    }
    /** Loads the class so that every vanilla type is in the registry. */
    public static EntityType<?> bootstrap() { return PLAYER; }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) { ResourceLocation r = ResourceLocation.tryParse(id); return r == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(r); }
    public static Optional<EntityType<?>> by(CompoundTag tag) { return byString(tag.getString("id")); }
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return by(tag).map(t -> (Entity) t.create(level)).map(e -> { e.load(tag); return e; });
    }
    /**
     * Unlike the game, this stub does not read the Passengers list, does not log an unknown id and
     * does not catch an exception thrown while loading.
     */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> then) {
        return create(tag, level).map(then).orElse(null);
    }

    /**
     * The game returns null for a type that the level's feature flags do not enable; this stub
     * always calls the factory.
     */
    public T create(Level level) { return factory.create(this, level); }
    public T create(ServerLevel level, java.util.function.Consumer<T> before, BlockPos pos, MobSpawnType reason, boolean alignPos, boolean invertY) {
        T e = create(level);
        if (e == null) return null;
        // The game wraps the yaw to -180..180 and uses alignPos to lift the entity onto the
        // block's top. Here reason, alignPos and invertY are ignored, and a Mob gets no head or
        // body rotation and no finalizeSpawn.
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
        if (before != null) before.accept(e);
        return e;
    }
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) { return spawn(level, null, null, pos, reason, false, false); }
    public T spawn(ServerLevel level, java.util.function.Consumer<T> before, BlockPos pos, MobSpawnType reason, boolean alignPos, boolean invertY) {
        T e = create(level, before, pos, reason, alignPos, invertY);
        // The game adds the entity together with its passengers; this stub adds only the entity.
        if (e != null) level.addFreshEntity(e);
        return e;
    }
    public T spawn(ServerLevel level, net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.player.Player player, BlockPos pos, MobSpawnType reason, boolean alignPos, boolean invertY) {
        // The stack and player are ignored here; the game copies the stack's custom name and
        // entity data onto the new entity.
        return spawn(level, (java.util.function.Consumer<T>) null, pos, reason, alignPos, invertY);
    }
    public boolean fireImmune() { return fireImmune; }
    public MobCategory getCategory() { return category; }
    public String getDescriptionId() {
        if (descriptionId == null) { ResourceLocation id = getKey(this); descriptionId = id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.'); }
        return descriptionId;
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() { ResourceLocation id = getKey(this); return id == null ? "unregistered" : id.getPath(); }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    public boolean is(TagKey<EntityType<?>> tag) { ResourceLocation k = getKey(this); return k != null && BuiltInRegistries.ENTITY_TYPE.getHolder(k).map(h -> h.is(tag)).orElse(false); }
    public boolean is(Holder<EntityType<?>> holder) { return holder.value() == this; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        // Throws for an unregistered type, whereas the game's type holds its own registry holder
        // from construction.
        return BuiltInRegistries.ENTITY_TYPE.getHolder(getKey(this)).orElseThrow();
    }
    @Override public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true, fireImmune;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private int clientTrackingRange = 5, updateInterval = 3;
        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }
        public Builder<T> sized(float w, float h) { dimensions = EntityDimensions.scalable(w, h); return this; }
        public Builder<T> eyeHeight(float h) { dimensions = dimensions.withEyeHeight(h); return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        /**
         * Ignored here; the game's builder marks the type as not summonable.
         */
        public Builder<T> noSummon() { return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int r) { clientTrackingRange = r; return this; }
        public Builder<T> updateInterval(int i) { updateInterval = i; return this; }
        /**
         * Ignored here, unlike NeoForge's builder, which records the flag.
         */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean b) { return this; }
        /**
         * The id is ignored; the game uses it to look up the data-fixer type when the entity is
         * saved.
         */
        public EntityType<T> build(String id) { return new EntityType<>(factory, category, serialize, fireImmune, dimensions, clientTrackingRange, updateInterval); }
    }
}
