// Stand-in for Minecraft's BlockStateProperties: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty LIT = BooleanProperty.create("lit"), OPEN = BooleanProperty.create("open"), POWERED = BooleanProperty.create("powered"),
        WATERLOGGED = BooleanProperty.create("waterlogged"), HANGING = BooleanProperty.create("hanging"), PERSISTENT = BooleanProperty.create("persistent"),
        BOTTOM = BooleanProperty.create("bottom"), UP = BooleanProperty.create("up"), DOWN = BooleanProperty.create("down"), NORTH = BooleanProperty.create("north"),
        EAST = BooleanProperty.create("east"), SOUTH = BooleanProperty.create("south"), WEST = BooleanProperty.create("west"), OCCUPIED = BooleanProperty.create("occupied"),
        SIGNAL_FIRE = BooleanProperty.create("signal_fire"), TRIGGERED = BooleanProperty.create("triggered"), HAS_BOOK = BooleanProperty.create("has_book"),
        ATTACHED = BooleanProperty.create("attached"), SNOWY = BooleanProperty.create("snowy");
    public static final DirectionProperty FACING = DirectionProperty.create("facing"),
        HORIZONTAL_FACING = DirectionProperty.create("facing", d -> d.getAxis().isHorizontal()),
        VERTICAL_DIRECTION = DirectionProperty.create("vertical_direction", Direction.UP, Direction.DOWN),
        FACING_HOPPER = DirectionProperty.create("facing", d -> d != Direction.UP);
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class),
        HORIZONTAL_AXIS = EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
    public static final EnumProperty<StairsShape> STAIRS_SHAPE = EnumProperty.create("shape", StairsShape.class);
    public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
    public static final EnumProperty<DripstoneThickness> DRIPSTONE_THICKNESS = EnumProperty.create("thickness", DripstoneThickness.class);
    public static final IntegerProperty AGE_1 = IntegerProperty.create("age", 0, 1), AGE_2 = IntegerProperty.create("age", 0, 2), AGE_3 = IntegerProperty.create("age", 0, 3),
        AGE_5 = IntegerProperty.create("age", 0, 5), AGE_7 = IntegerProperty.create("age", 0, 7), AGE_15 = IntegerProperty.create("age", 0, 15), AGE_25 = IntegerProperty.create("age", 0, 25),
        LEVEL = IntegerProperty.create("level", 0, 15), LEVEL_CAULDRON = IntegerProperty.create("level", 1, 3), LAYERS = IntegerProperty.create("layers", 1, 8),
        STABILITY_DISTANCE = IntegerProperty.create("distance", 0, 7), DISTANCE = IntegerProperty.create("distance", 1, 7), ROTATION_16 = IntegerProperty.create("rotation", 0, 15),
        POWER = IntegerProperty.create("power", 0, 15), STAGE = IntegerProperty.create("stage", 0, 1), MOISTURE = IntegerProperty.create("moisture", 0, 7);
}
