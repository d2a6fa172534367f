package com.obnomex.p4p;

/**
 * Declares no members; implementing it adds no methods or behavior.
 */
public interface Marker {

}
