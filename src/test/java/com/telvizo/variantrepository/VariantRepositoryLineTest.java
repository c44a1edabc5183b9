/*
 * Checks VariantRepositoryLine, a sorted list of int ids without duplicates. insert places an id
 * anywhere, append adds only ids above the last one, and remove takes out one id or several.
 */
package com.telvizo.variantrepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VariantRepositoryLineTest {

	@Test
	public void insertKeepsIdsSortedAndSingle() {
		// The capacity of 2 is smaller than the three ids inserted, so insert must grow the
		// storage.
		VariantRepositoryLine line = new VariantRepositoryLine(2);
		assertTrue(line.insert(5));
		assertTrue(line.insert(1));
		assertTrue(line.insert(3));
		// A duplicate id is refused, and size stays 3.
		assertFalse(line.insert(3));
		assertEquals(3, line.size());
		assertEquals(1, line.elementAt(0));
		assertEquals(3, line.elementAt(1));
		assertEquals(5, line.elementAt(2));
		// An index past the end gives -1, not an exception.
		assertEquals(-1, line.elementAt(3));
		assertTrue(line.contains(5));
		assertFalse(line.contains(4));
	}

	@Test
	public void appendGrowsPastItsCapacityAndAssertsRisingIds() {
		VariantRepositoryLine line = new VariantRepositoryLine();
		for (int id = 0; id < 70; id++) {
			line.append(id);
		}
		assertEquals(70, line.size());
		assertEquals(69, line.elementAt(69));
		// 69 is not above the last id, 69, so append refuses it.
		assertThrows(AssertionError.class, () -> line.append(69));
		// A capacity of 0 must still accept a first id through either method.
		VariantRepositoryLine appended = new VariantRepositoryLine(0), inserted = new VariantRepositoryLine(0);
		appended.append(4);
		assertTrue(inserted.insert(4));
		assertEquals(4, appended.elementAt(0));
	}

	@Test
	public void removesOneOrManyIds() {
		VariantRepositoryLine line = new VariantRepositoryLine();
		for (int id = 0; id < 8; id++) {
			line.append(id);
		}
		assertTrue(line.remove(0));
		assertFalse(line.remove(0));
		// 2, 3 and 5 are present and are removed; 9 is absent and is not counted, so the result is
		// 3.
		assertEquals(3, line.remove(new int[] {2, 3, 5, 9}, 4));
		assertEquals(4, line.size());
		assertEquals(1, line.elementAt(0));
		assertEquals(4, line.elementAt(1));
		assertEquals(6, line.elementAt(2));
		assertEquals(7, line.elementAt(3));
		// A null array removes nothing.
		assertEquals(0, line.remove(null, 1));
	}
}
