package com.github.ixrotro.trnightmare.world.structure;

/**
 * A structure piece that spans one or more labyrinth floors.
 */
public interface LabyrinthFloorPiece {
    /** The labyrinth floor number a block at this Y belongs to. */
    int floorAt(int blockY);
}
