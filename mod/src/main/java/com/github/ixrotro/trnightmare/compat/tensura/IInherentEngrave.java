package com.github.ixrotro.trnightmare.compat.tensura;

/**
 * Marker for items that have an "inherent engraving".
 */
public interface IInherentEngrave {
}
