/*
 * Checks VariantLocation's parsing and printing, its ordering, its distance between locations and
 * the range bounds that the repository's range queries start and end on. Each test builds
 * locations from text of the form "[chr]CHROM[:START[-STOP]]".
 */
package com.telvizo.variantrepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VariantLocationTest {

	private static VariantLocation at(String position) {
		return new VariantLocation(position);
	}

	@Test
	public void parsesAndPrintsLocationsWithAndWithoutCoordinates() {
		// The "chr" prefix is dropped, so "chr7" and "7" name the same chromosome.
		VariantLocation full = at("chr7:100-200");
		assertEquals("7", full.chrom);
		assertEquals(100, full.start);
		assertEquals(200, full.stop);
		assertEquals("7:100-200", full.toString());
		assertEquals("7:100", at("7:100").toString());
		// A missing stop, like a missing start, is stored as -1.
		assertEquals(-1, at("7:100").stop);
		assertEquals("7", at("7").toString());
		assertEquals(-1, at("7").start);
		assertEquals("X:5-9", new VariantLocation("chrX", 5, 9).toString());
		assertThrows(NumberFormatException.class, () -> at("7:abc"));
	}

	@Test
	public void ordersByChromosomeTextThenStartThenStop() {
		// Chromosomes compare as text, so "10" sorts before "2".
		assertTrue(at("10:500").compareTo(at("2:1")) < 0);
		assertTrue(at("2:1-5").compareTo(at("2:3-4")) < 0);
		assertTrue(at("2:3-4").compareTo(at("2:3-6")) < 0);
		// A missing start (-1) sorts before any real start.
		assertTrue(at("2").compareTo(at("2:1")) < 0);
		assertEquals(0, at("chr2:3-4").compareTo(at("2:3-4")));
	}

	@Test
	public void measuresDistanceOnOneChromosome() {
		assertEquals(0, at("7:100-200").distanceTo(at("7:150-160")));
		// Touching ends count as overlap: the stop 200 meets the start 200.
		assertEquals(0, at("7:100-200").distanceTo(at("7:200-201")));
		// The gap runs from the other location's stop 80 to this start 100, which gives 20.
		assertEquals(20, at("7:100").distanceTo(at("7:50-80")));
		// This time the gap runs from this stop 70 to the other start 100, which gives 30.
		assertEquals(30, at("7:50-70").distanceTo(at("7:100")));
		// Locations on different chromosomes and null locations are infinitely far apart.
		assertEquals(Integer.MAX_VALUE, at("7:100").distanceTo(at("8:100")));
		assertEquals(Integer.MAX_VALUE, at("7:100").distanceTo(null));
	}

	@Test
	public void rangeBoundsTakeInTheStop() {
		// With no start (-1), the lower bound begins at 1.
		assertEquals("7:1-2", at("7").getRangeLowerBound().toString());
		assertEquals("7:100-101", at("7:100-200").getRangeLowerBound().toString());
		// The higher bound starts one past the stop, or one past the start when there is no stop:
		// 100 gives 101-102 and 100-200 gives 201-202.
		assertEquals("7:101-102", at("7:100").getRangeHigherBound().toString());
		assertEquals("7:201-202", at("7:100-200").getRangeHigherBound().toString());
		// With no start, the higher bound sits near the end of the int range.
		assertEquals(Integer.MAX_VALUE - 1, at("7").getRangeHigherBound().start);
	}
}
