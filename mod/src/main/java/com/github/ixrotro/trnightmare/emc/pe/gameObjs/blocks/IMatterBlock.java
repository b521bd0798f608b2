/*
 * Lets a block report which matter type it is made of.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs.blocks;

import com.github.ixrotro.trnightmare.emc.pe.gameObjs.IMatterType;

public interface IMatterBlock {

    IMatterType getMatterType();
}
