/*
 * Heals the construct the caster looks at by consuming repair materials. problem rejects the cast
 * with a key when there is no target, when it is already at full health, or when no source holds a
 * usable item. perform then resolves the target again, gathers the sources and calls repair.
 * repair drains items stack by stack and applies the clamped total as one heal.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDefenses;
import com.github.ixrotro.trnightmare.feature.nation.NationEconomy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 修复建构体的构造魔法。
 * <p>准星需指向建构体；从施法者背包及（身处本国领地时）本国已加载的仓库取材料，
 * 每种材料按 {@code repairValue} 回复生命并消耗。
 */
public class RebuildMagic extends AbstractGolemancyMagic {
	public RebuildMagic() {
		super("rebuild");
	}

	private static GolemancyConfig cfg() {
		return GolemancyConfig.get();
	}

	@Override
	protected int castSeconds() {
		return cfg().rebuildCastSeconds;
	}

	@Override
	protected int cooldownSeconds() {
		return cfg().rebuildCooldownSeconds;
	}

	@Override
	protected double cost(LivingEntity caster) {
		return cfg().rebuildCost;
	}

	// === 材料来源 ===

	/** 施法者背包 + （施法者所在位置归属本国时）本国已加载的仓库。 */
	public static List<Container> sources(ServerLevel level, LivingEntity caster) {
		List<Container> list = new ArrayList<>();
		if (caster instanceof Player p) {
			list.add(p.getInventory());
		}
		if (caster instanceof ServerPlayer sp) {
			Nation nation = NationService.nationOf(sp);
			// Storehouses join the list only when the caster's own nation owns the block the
			// caster stands on.
			if (nation != null && NationDefenses.ownerAt(level, sp.blockPosition()) == nation) {
				list.addAll(NationEconomy.loadedStorehouses(level.getServer(), nation, null));
			}
		}
		return list;
	}

	/** 来源中是否含至少一个能修复目标的物品（用于判定 NO_MATERIALS）。 */
	public static boolean hasMaterial(AbstractConstructEntity construct, List<Container> sources) {
		for (Container c : sources) {
			for (int i = 0; i < c.getContainerSize(); i++) {
				// Returns on the first slot with a positive repairValue; a container of size zero
				// contributes nothing.
				if (construct.repairValue(c.getItem(i)) > 0D) {
					return true;
				}
			}
		}
		return false;
	}

	/** 从 {@code sources} 消耗材料修复建构体。{@code free=true} 时不消耗物品（创造模式）。
	 * <p>多物品支持：每扫到一种材料即按其 {@code repairValue} 回复对应生命量并消耗，
	 * 持续扫描直到缺损生命被填满或材料耗尽。返回实际修复的生命量（≤ 缺损）。 */
	public static float repair(AbstractConstructEntity construct, List<Container> sources, boolean free) {
		float max = construct.getMaxHealth();
		// The 0.01 tolerance used below keeps float remainders from consuming one more item.
		float want = max - construct.getHealth();
		float healed = 0F;
		for (Container c : sources) {
			boolean dirty = false;
			for (int i = 0; i < c.getContainerSize() && want - healed > 0.01F; i++) {
				ItemStack st = c.getItem(i);
				double value = construct.repairValue(st);
				if (value <= 0D) {
					continue; // 不是该建构体的材料，整堆跳过
				}
				// 每件材料回复 value × 最大生命，逐件消耗直到填满缺损或该堆耗尽
				float per = (float) (value * max);
				while (!st.isEmpty() && want - healed > 0.01F) {
					// Example: max 100 and health 70 give a want of 30. A value of 0.25 makes per
					// 25, so two items are consumed and healed reaches 50, which is clamped to 30
					// below. In free mode nothing shrinks, but the loop still ends because healed
					// grows on each pass.
					healed += per;
					if (!free) {
						st.shrink(1);
						dirty = true;
					}
				}
			}
			if (dirty) {
				// The container is marked changed only when an item was actually removed from it.
				c.setChanged();
			}
			if (want - healed <= 0.01F) {
				break;
			}
		}
		// Clamping keeps the heal from exceeding the missing health when the last item overshoots.
		healed = Math.min(healed, want);
		if (healed > 0F) {
			construct.heal(healed);
			construct.repairPulse();
		}
		return healed;
	}

	// === 模板钩子 ===

	@Override
	protected @Nullable String problem(ServerLevel level, LivingEntity caster, ManasSkillInstance instance) {
		AbstractConstructEntity c = GolemCommands.lookedAtConstruct(caster, cfg().commandRange);
		if (c == null) {
			return "none";
		}
		// Uses the same 0.01 tolerance as repair, so a construct that is nearly full reports full.
		if (c.getHealth() >= c.getMaxHealth() - 0.01F) {
			return "full";
		}
		if (!hasMaterial(c, sources(level, caster))) {
			return "no_materials";
		}
		// Null means none of the three checks failed.
		return null;
	}

	@Override
	protected @Nullable Component perform(ServerLevel level, LivingEntity caster, ManasSkillInstance instance) {
		AbstractConstructEntity c = GolemCommands.lookedAtConstruct(caster, cfg().commandRange);
		if (c == null) {
			return null;
		}
		// Players in creative instant-build mode repair without losing any items.
		boolean free = caster instanceof Player p && p.getAbilities().instabuild;
		float got = repair(c, sources(level, caster), free);
		if (got <= 0F) {
			return null; // 没有修复任何生命
		}
		level.playSound(null, c.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR,
				SoundSource.NEUTRAL, 1F, 1F);
		// Health is read after the heal and printed with no decimals under Locale.ROOT, so the
		// digits do not vary by locale.
		return Component.translatable("trnightmare.magic.rebuild.done", c.getName(),
				String.format(Locale.ROOT, "%.0f", c.getHealth()),
				String.format(Locale.ROOT, "%.0f", c.getMaxHealth()));
	}
}
