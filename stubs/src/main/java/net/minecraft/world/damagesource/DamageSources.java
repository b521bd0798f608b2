// Stand-in for Minecraft's DamageSources: makes damage sources from the level's damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private final Registry<DamageType> damageTypes;
    public DamageSources(RegistryAccess access) { damageTypes = access.registryOrThrow(Registries.DAMAGE_TYPE); }

    /** The game's damage type tags with their members among these types. */
    private static final java.util.Map<TagKey<DamageType>, java.util.Set<ResourceKey<DamageType>>> TAGS = java.util.Map.of(
            DamageTypeTags.BYPASSES_ARMOR, java.util.Set.of(DamageTypes.ON_FIRE, DamageTypes.IN_WALL, DamageTypes.CRAMMING,
                    DamageTypes.DROWN, DamageTypes.FLY_INTO_WALL, DamageTypes.GENERIC, DamageTypes.WITHER, DamageTypes.DRAGON_BREATH, DamageTypes.STARVE, DamageTypes.FALL,
                    DamageTypes.FREEZE, DamageTypes.STALAGMITE, DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL,
                    DamageTypes.SONIC_BOOM, DamageTypes.OUTSIDE_BORDER),
            DamageTypeTags.BYPASSES_INVULNERABILITY, java.util.Set.of(DamageTypes.GENERIC_KILL, DamageTypes.FELL_OUT_OF_WORLD),
            DamageTypeTags.BYPASSES_RESISTANCE, java.util.Set.of(DamageTypes.GENERIC_KILL, DamageTypes.FELL_OUT_OF_WORLD),
            DamageTypeTags.BYPASSES_ENCHANTMENTS, java.util.Set.of(DamageTypes.SONIC_BOOM),
            DamageTypeTags.IS_FIRE, java.util.Set.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR, DamageTypes.UNATTRIBUTED_FIREBALL, DamageTypes.FIREBALL),
            DamageTypeTags.IS_LIGHTNING, java.util.Set.of(DamageTypes.LIGHTNING_BOLT),
            DamageTypeTags.IS_FALL, java.util.Set.of(DamageTypes.FALL, DamageTypes.STALAGMITE),
            DamageTypeTags.IS_EXPLOSION, java.util.Set.of(DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION),
            DamageTypeTags.IS_PROJECTILE, java.util.Set.of(DamageTypes.ARROW, DamageTypes.MOB_PROJECTILE, DamageTypes.UNATTRIBUTED_FIREBALL, DamageTypes.FIREBALL, DamageTypes.THROWN),
            DamageTypeTags.IS_FREEZING, java.util.Set.of(DamageTypes.FREEZE));
    /** NeoForge's c:is_magic with its members among these types. */
    private static final java.util.Set<ResourceKey<DamageType>> MAGIC = java.util.Set.of(DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC, DamageTypes.THORNS, DamageTypes.DRAGON_BREATH);

    /** The type's holder; a key no data registered yet gets a plain type (message id = its path) on first use, in the game's and NeoForge's tags that have it. */
    public Holder<DamageType> get(ResourceKey<DamageType> key) {
        // A damage type the registry does not hold is registered here on first use, so this stub
        // never fails. Minecraft's source(key) uses getHolderOrThrow and throws for such a key,
        // and a frozen game registry would refuse the register call.
        return damageTypes.getHolder(key).<Holder<DamageType>>map(h -> h).orElseGet(() -> {
            // The type made on demand always gets exhaustion 0.1, the default scaling and the HURT
            // effects, whatever Minecraft sets for that key.
            Holder.Reference<DamageType> h = damageTypes.register(key, new DamageType(key.location().getPath(), 0.1f), RegistrationInfo.BUILT_IN);
            TAGS.forEach((tag, members) -> { if (members.contains(key)) h.addTag(tag); });
            if (MAGIC.contains(key)) h.addTag(net.neoforged.neoforge.common.Tags.DamageTypes.IS_MAGIC);
            return h;
        });
    }
    public DamageSource source(ResourceKey<DamageType> key) { return source(key, null, null); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return source(key, entity, entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(get(key), direct, causing); }

    /**
     * Each of these calls builds a new DamageSource. Minecraft builds the fixed sources once in
     * its constructor and returns the same object each time, so identity checks on them act
     * differently here.
     */
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource cactus() { return source(DamageTypes.CACTUS); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource flyIntoWall() { return source(DamageTypes.FLY_INTO_WALL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource stalagmite() { return source(DamageTypes.STALAGMITE); }
    public DamageSource sweetBerryBush() { return source(DamageTypes.SWEET_BERRY_BUSH); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource sting(LivingEntity e) { return source(DamageTypes.STING, e); }
    public DamageSource mobAttack(LivingEntity e) { return source(DamageTypes.MOB_ATTACK, e); }
    public DamageSource playerAttack(Player p) { return source(DamageTypes.PLAYER_ATTACK, p); }
    public DamageSource arrow(AbstractArrow a, Entity owner) { return source(DamageTypes.ARROW, a, owner); }
    public DamageSource mobProjectile(Entity p, LivingEntity owner) { return source(DamageTypes.MOB_PROJECTILE, p, owner); }
    public DamageSource fireball(Fireball f, Entity owner) { return owner == null ? source(DamageTypes.UNATTRIBUTED_FIREBALL, f) : source(DamageTypes.FIREBALL, f, owner); }
    public DamageSource thrown(Entity e, Entity owner) { return source(DamageTypes.THROWN, e, owner); }
    public DamageSource indirectMagic(Entity e, Entity owner) { return source(DamageTypes.INDIRECT_MAGIC, e, owner); }
    public DamageSource thorns(Entity e) { return source(DamageTypes.THORNS, e); }
    public DamageSource explosion(Entity direct, Entity causing) { return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing); }
    public DamageSource sonicBoom(Entity e) { return source(DamageTypes.SONIC_BOOM, e); }
}
