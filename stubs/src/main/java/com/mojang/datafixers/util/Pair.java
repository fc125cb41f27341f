// Stand-in for DataFixerUpper's Pair: two values; the mod only names it as a type in a mixin signature.
package com.mojang.datafixers.util;

/**
 * Holds no values, unlike DataFixerUpper's Pair.
 */
public class Pair<F, S> {
}
