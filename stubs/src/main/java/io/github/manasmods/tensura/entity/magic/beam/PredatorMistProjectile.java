// Stand-in for Tensura's PredatorMistProjectile: a mist that devours what it touches for its owner.
package io.github.manasmods.tensura.entity.magic.beam;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class PredatorMistProjectile extends BeamProjectile {
    protected int blockMode;
    protected float attackingRange;
    protected boolean consumeProjectile;

    public PredatorMistProjectile(EntityType<? extends PredatorMistProjectile> type, Level level) { super(type, level); }

    public static <T extends PredatorMistProjectile> @Nullable T spawnPredationMist(EntityType<T> type, LivingEntity owner, ManasSkillInstance instance, int mode, float size,
                                                                                   Pair<Double, Double> cost, float range, int blockMode, boolean following) {
        T mist = type.create(owner.level());
        if (mist == null) return null;
        mist.setOwner(owner);
        mist.setSkill(instance);
        mist.setMode(mode);
        mist.setSize(size);
        mist.setRange(range);
        mist.setApCost(cost.getFirst());
        mist.setMpCost(cost.getSecond());
        mist.blockMode = blockMode;
        mist.setFollowingOwner(following);
        mist.updateAngle(owner);
        owner.level().addFreshEntity(mist);
        return mist;
    }

    public float getAttackingRange() { return attackingRange; }
    public void setAttackingRange(float attackingRange) { this.attackingRange = attackingRange; }
    public int getBlockMode() { return blockMode; }
    public void setBlockMode(int blockMode) { this.blockMode = blockMode; }
    public boolean isConsumeProjectile() { return consumeProjectile; }
    public void setConsumeProjectile(boolean consumeProjectile) { this.consumeProjectile = consumeProjectile; }

    /** Swallows a projectile: it is removed; returns whether it was. */
    protected boolean devourProjectile(net.minecraft.world.entity.projectile.Projectile projectile) {
        if (!projectile.isAlive()) return false;
        projectile.discard();
        return true;
    }

    /** Turns {@code share} of the target's max magicule and aura into the owner's. */
    protected void devourEP(LivingEntity target, LivingEntity owner, float share) {
        EnergyHelper.setMaxMagicule(owner, EnergyHelper.getBaseMaxMagicule(owner) + EnergyHelper.getMaxMagicule(target) * share);
        EnergyHelper.setMaxAura(owner, EnergyHelper.getBaseMaxAura(owner) + EnergyHelper.getMaxAura(target) * share);
    }

    /** Puts the stack into the spatial storage of the mist's skill, when that skill has one. */
    protected boolean addItemToSpatialStorage(Player player, ItemStack stack) {
        ManasSkillInstance instance = getSkill();
        return instance != null && instance.getSkill() instanceof ISpatialStorage storage && storage.addItemToSpatialStorage(instance, player, stack);
    }

    /** In its fluid modes (3: fluids, 4: all) the mist drinks (takes away) the fluid blocks along the player's look, as far as its range. */
    protected void consumeFluid(Player player, net.minecraft.world.phys.Vec3 playerEyePosition) {
        if ((blockMode != 3 && blockMode != 4) || !shouldGrief()) return;
        for (int step = 0; step <= range; step++) {
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(playerEyePosition.add(player.getLookAngle().scale(step)));
            if (level().getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) level().setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        }
    }

    protected boolean canDevour(ManasSkillInstance instance, float chance) { return random.nextFloat() * 100 < chance; }
    protected boolean plunderBypassesAntiSkill() { return false; }

    /** Each tick on the server: a player owner's mist drinks the fluids before it in its block modes, and every living
     *  entity but the owner within the mist (along its look, as far as its range or its longer attacking range, as wide as
     *  its size) is hit. */
    @Override public void tick() {
        super.tick();
        if (isRemoved() || level().isClientSide() || !(getOwner() instanceof LivingEntity owner)) return;
        if (blockMode != 0 && owner instanceof Player player) consumeFluid(player, player.getEyePosition());
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(position(), position().add(getLookAngle().scale(Math.max(range, attackingRange)))).inflate(size);
        for (net.minecraft.world.entity.Entity e : level().getEntities(this, area, e -> e instanceof LivingEntity && e != owner && e.isAlive()))
            hitEntity(e, io.github.manasmods.manascore.skill.api.EntityEvents.ProjectileHitResult.DEFAULT);
    }

    /** A living target the mist hits takes its damage, then is devoured by the owner. */
    @Override protected boolean hitEntity(net.minecraft.world.entity.Entity entity, io.github.manasmods.manascore.skill.api.EntityEvents.ProjectileHitResult result) {
        if (!(entity instanceof LivingEntity target) || !(getOwner() instanceof LivingEntity owner)) return false;
        dealDamage(target);
        devourTarget(target, owner);
        return true;
    }

    /** A living target loses a random skill to the owner, a killed one all of them. */
    protected void devourTarget(LivingEntity target, LivingEntity owner) {
        if (target.isAlive()) devourRandomSkill(target, owner, 1);
        else devourAllSkills(target, owner);
    }

    /** The owner learns every skill of the target that {@link #canDevour} lets go. */
    protected void devourAllSkills(LivingEntity target, LivingEntity owner) {
        for (ManasSkillInstance instance : new ArrayList<>(SkillAPI.getSkillsFrom(target).getLearnedSkills()))
            if (canDevour(instance, 100)) SkillHelper.learnSkill(owner, instance.getSkill());
    }

    /** The owner learns up to {@code count} skills picked at random among those of the target that {@link #canDevour} lets go. */
    protected void devourRandomSkill(LivingEntity target, LivingEntity owner, int count) {
        List<ManasSkillInstance> skills = new ArrayList<>(SkillAPI.getSkillsFrom(target).getLearnedSkills());
        skills.removeIf(instance -> !canDevour(instance, 100));
        for (int i = 0; i < count && !skills.isEmpty(); i++) SkillHelper.learnSkill(owner, skills.remove(random.nextInt(skills.size())).getSkill());
    }
}
