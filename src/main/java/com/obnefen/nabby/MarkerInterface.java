/*
 * An empty interface with no methods, usable only as a type.
 */
package com.obnefen.nabby;

public interface MarkerInterface {
}
