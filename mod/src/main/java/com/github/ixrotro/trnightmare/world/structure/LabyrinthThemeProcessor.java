/*
 * Rewrites each block placed from a labyrinth template through a theme fixed at construction. A
 * non-negative theme ordinal picks that theme directly; otherwise the tier decides. The codec
 * requires "tier" but defaults "theme" to -1, so a serialized processor without a theme falls back
 * to the tier.
 */
package com.github.ixrotro.trnightmare.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Maps placed labyrinth blocks through a [LabyrinthTheme]: the theme given by ordinal, or else
/// the one for the tier. Blocks the theme leaves unchanged pass through as authored.
public class LabyrinthThemeProcessor extends StructureProcessor {
	public static final MapCodec<LabyrinthThemeProcessor> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
			.group(Codec.INT.fieldOf("tier").forGetter(p -> p.tier),
					Codec.INT.optionalFieldOf("theme", -1).forGetter(p -> p.theme))
			.apply(instance, LabyrinthThemeProcessor::new));

	private final int tier;
	/**
	 * Negative means no fixed theme, so theme() falls back to the tier.
	 */
	private final int theme;

	public LabyrinthThemeProcessor(final int tier) {
		this(tier, -1);

	}

	public LabyrinthThemeProcessor(final int tier, final int theme) {
		this.tier = tier;
		this.theme = theme;

	}

	/**
	 * Resolved again for every processed block rather than cached.
	 */
	private LabyrinthTheme theme() {
		return theme >= 0 ? LabyrinthTheme.byOrdinal(theme) : LabyrinthTheme.forTier(tier);

	}

	@Nullable
	@Override
	public StructureTemplate.StructureBlockInfo processBlock(@NotNull final LevelReader level,
			@NotNull final BlockPos offset, @NotNull final BlockPos pos,
			@NotNull final StructureTemplate.StructureBlockInfo blockInfoLocal,
			final StructureTemplate.StructureBlockInfo blockInfoGlobal, @NotNull final StructurePlaceSettings settings) {
		// A null global info is passed on as null, so nothing is placed for it.
		if (blockInfoGlobal == null) return null;
		final BlockState themed = theme().apply(blockInfoGlobal.state());
		// Reference comparison: block states are shared instances, so an identical reference means
		// the theme left the block alone, and the original info is reused without allocating.
		if (themed == blockInfoGlobal.state()) return blockInfoGlobal;
		// Only the state changes; position and block entity NBT carry over.
		return new StructureTemplate.StructureBlockInfo(blockInfoGlobal.pos(), themed, blockInfoGlobal.nbt());

	}

	@NotNull
	@Override
	protected StructureProcessorType<?> getType() {
		return LabyrinthStructures.THEME_PROCESSOR.get();

	}
}
