package com.mitaren.mo.annotation.utils;

/**
 * The rule by which the parser sizes a term. SIMPLE_SIZING: a weight of 2 without observations,
 * else the number of items listed under the term, plus the sizes of all descendants.
 */
public enum SizeCalculator {
	SIMPLE_SIZING
}
