package com.telvizo.variantrepository;

import java.util.Arrays;

/**
 * Class to manage the list of chromosome positions found in the Variant Repository
 *
 */
public class VariantRepositoryLine {
	/**
	 * Creation and exponential growth policy
	 */
	static final int VRL_ALLOCATION_SIZE = 32;
	static final double VRL_GROWTH_FACTOR = 2.0;
	/**
	 * Only the first nUsed entries are valid, kept strictly ascending with no duplicates, as
	 * required by the binary searches.
	 */
	int[] line;
	int nUsed;
	
	VariantRepositoryLine() {
		line = new int[VRL_ALLOCATION_SIZE];
		nUsed = 0;
	}
	
	VariantRepositoryLine(int pCapacity){
		line = new int[pCapacity];
		nUsed = 0;
	}
	
	/**
	 * Return the number of used elements.
	 *
	 * @return   The size
	 */
	final int size(){
		return nUsed;
	}
	
	/**
	 * Return the value in position i
	 *
	 * @param    i   the array index
	 * @return       The element at index i
	 */
	final int elementAt(int i){
		if (0 <= i && nUsed > i){
			return line[i];
		} else {
			// -1 marks an out-of-range index and cannot be told apart from a stored -1.
			return -1;
		}
	}
	
	/**
	 * Insert an integer at the end of the array. It assumes pInt is &gt; of the last element.
	 * It grows the internal array double the size if needed.
	 *
	 * Sorting is not checked.
	 * @param    pInt       the integer to be inserted
	 */
	final void append(int pInt){
		// The ordering is checked only when assertions are enabled.
		assert 0 == nUsed || pInt > line[nUsed-1];
		if (nUsed == line.length){
			// Capacity doubles, e.g. 32 to 64, and a capacity of 0 grows as 1 would; the 0.5 rounds
			// to the nearest int.
			int newCapacity = (int)(0.5 + Math.max(1, line.length)*VRL_GROWTH_FACTOR);
			line = Arrays.copyOf(line,newCapacity);
		}
		line[nUsed++] = pInt;
	}
	
	/**
	 * Insert an integer in the right position of the array if not already there.
	 * It grows the internal array double the size if needed.
	 *
	 * @param    pInt       the integer to be inserted
	 * @return   true if the integer was inserted
	 */
	final boolean insert(int pInt){
		
		// Growth happens before the search, so capacity can grow even when pInt is already
		// present.
		if (nUsed == line.length){
			int newCapacity = (int)(0.5 + Math.max(1, line.length)*VRL_GROWTH_FACTOR);
			line = Arrays.copyOf(line,newCapacity);
		}
		
		int k = Arrays.binarySearch(line,0,nUsed,pInt);
		if (0 <= k){
			return false;
		} else {
			// binarySearch returns -(insertion point)-1, so -3 means insert at index 2.
			k = -1 - k;
			System.arraycopy(line,k,line,k+1,nUsed-k);
			nUsed++;
			line[k] = pInt;
			return true;
		}
	}
	
	/**
	 * Remove an integer from the array.
	 *
	 * @param    pInt       the integer to remove
	 * @return   True if the integer was effectively removed
	 */
	final boolean remove(int pInt){
		if (0 >= nUsed){
			return false;
		}
		int k = Arrays.binarySearch(line,0,nUsed,pInt);
		if (0 <= k){
			System.arraycopy(line,k + 1,line,k,nUsed - k - 1);
			nUsed--;
			return true;
		}
		return false;
	}
	
	/**
	 * Fast removal of multiple integers from the array.
	 *
	 * @param    pIntArray     the sorted integers to remove
	 * @param    pNoOfEntries  the number of entries of pIntArray to use
	 * @return   the number of effectively removed elements
	 */
	final int remove(int[] pIntArray, int pNoOfEntries){
		if (null == pIntArray){
			return 0;
		}
		int nRemoved = 0;
		int k,p = 0;
		for (int i=0; i < pNoOfEntries && 0 < nUsed; i++){
			// pIntArray must be ascending and hold at least pNoOfEntries values. Each search
			// starts at the last removal index, because later values cannot sit before it.
			k = Arrays.binarySearch(line,p,nUsed,pIntArray[i]);
			if (0 <= k){
				System.arraycopy(line,k + 1,line,k,nUsed - k - 1);
				p = k;
				nUsed--;
				nRemoved++;
			}
		}
		return nRemoved;
	}

	/**
	 * Check if array contains a value
	 * @param pInt
	 * @return
	 */
	final boolean contains( int pInt ) {
		if (0 >= nUsed){
			return false;
		}
		return 0 <= Arrays.binarySearch(line,0,nUsed,pInt);
	}
}
