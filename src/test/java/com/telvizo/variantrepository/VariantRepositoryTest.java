/*
 * Exercises VariantRepository end to end on the VCFs from RepositoryTestBase. Tables keyed by root
 * folder are created, filled from VCFs, saved as .vkb files, loaded and reloaded, and then queried
 * by exact location, by range and by intersection. Query results are sets of VCF paths, so each
 * test compares them with names built from the same File objects.
 */
package com.telvizo.variantrepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class VariantRepositoryTest extends RepositoryTestBase {

	/**
	 * A range includes variants that start at its stop: "1:1001-2000" finds the s1 variant at
	 * 2000.
	 */
	private static Set<String> range(String location) {
		return VariantRepository.getRange(new VariantLocation(location));
	}

	/**
	 * Builds the expected set from the files' paths, which is the form query results take.
	 */
	private static Set<String> names(File... files) {
		TreeSet<String> out = new TreeSet<String>();
		for (File f : files) {
			out.add(f.getPath());
		}
		return out;
	}

	/**
	 * createAndLoadVariantRepository reads every VCF under vcfs and writes the .vkb file. The null
	 * exclusion set skips nothing, and mkdirs lets names such as "stores/first.vkb" work.
	 */
	private String loadVcfs(String repositoryName) {
		String name = new File(tmp.getRoot(), repositoryName).getPath();
		new File(name).getParentFile().mkdirs();
		VariantRepository.createAndLoadVariantRepository(name, vcfs, null);
		return name;
	}

	@Test
	public void loadsARepositoryFileOrEveryOneInAFolder() throws IOException {
		String first = loadVcfs("stores/first.vkb");
		File x = vcf(new File(tmp.getRoot(), "other/x.vcf"), "chr2\t300\tG");
		// x lies outside vcfs, so a second table is made for it; the save writes it beside
		// first.vkb.
		VariantRepository.addVCFFile(x);
		VariantRepository.saveVariantRepository(tmp.getRoot().getPath());
		VariantRepository.resetVariantRepository();
		VariantRepository.loadRepositoryFile(first);
		assertEquals(names(s1, s2), range("1:1000"));
		// Only first.vkb is loaded, so x's variant is unknown until discovery.
		assertEquals(names(), range("2:300"));
		// Loads the other .vkb files in the folder, which brings back x's table.
		VariantRepository.discoverOtherRepositoryFiles(new File(first).getParent());
		assertEquals(names(x), range("2:300"));
	}

	@Test
	public void loadRefusesMissingAndCorruptFiles() throws IOException {
		File corrupt = tmp.newFile("corrupt.vkb");
		// Without the "#R" root line, the file counts as corrupted.
		Files.writeString(corrupt.toPath(), "1:1000-1001\t/s1.vcf\n");
		assertTrue(assertThrows(FileNotFoundException.class, () -> VariantRepository.loadRepositoryFile(corrupt.getPath()))
				.getMessage().endsWith("is corrupted"));
		assertThrows(FileNotFoundException.class, () -> VariantRepository.loadRepositoryFile(corrupt + ".none"));
		// A well-formed header is followed by a position with "2x00" in it, so loading fails
		// again.
		Files.writeString(corrupt.toPath(), "#H\t1\tu@h\td\n#R\t" + vcfs + "\n1:1000-1001\t/s1.vcf\n1:2x00-2002\t/s1.vcf\n");
		assertTrue(assertThrows(FileNotFoundException.class, () -> VariantRepository.loadRepositoryFile(corrupt.getPath()))
				.getMessage().endsWith("is corrupted"));
		// A failed load keeps none of the rows read before the bad one.
		assertTrue(VariantRepository.isEmpty());
		// A file path in place of a folder is refused.
		assertThrows(FileNotFoundException.class, () -> VariantRepository.discoverOtherRepositoryFiles(corrupt.getPath()));
	}

	@Test
	public void createsAnEmptyTableThenLoadsItFromTheVcfs() {
		String name = new File(tmp.getRoot(), "repo.vkb").getPath();
		// Registers an empty table without touching the disk, yet the repository then counts as
		// not empty.
		VariantRepository.createVariantRepository(name, vcfs, null);
		assertFalse(VariantRepository.isEmpty());
		assertEquals(names(), range("1:1000"));
		assertFalse(new File(name).exists());
		// The table is found by its root: "../vcfs" resolves to the same folder, so the same table
		// comes back whatever name is passed.
		assertSame(VariantRepository.createVariantTable("another.vkb", new File(vcfs, "../vcfs")),
				VariantRepository.createVariantTable(name, vcfs));
		// The exclusion set names s2 without folder or extension, and sub/s2.vcf is skipped.
		VariantRepository.createAndLoadVariantRepository(name, vcfs, Set.of("s2"));
		assertEquals(names(s1), range("1:1000"));
		assertTrue(new File(name).isFile());
	}

	@Test
	public void addsAVcfToTheTableOfItsRootOrToANewOneBesideTheOthers() throws IOException {
		String name = new File(tmp.newFolder("stores"), "repo.vkb").getPath();
		VariantRepository.createVariantRepository(name, vcfs, null);
		// Adding the same VCF a second time is reported instead of being read again.
		assertEquals(VariantTable.FILE_READ_SUCCESS, VariantRepository.addVCFFile(s1));
		assertEquals(VariantTable.FILE_PRESENT_IN_REPOSITORY, VariantRepository.addVCFFile(s1));
		// Names the table explicitly instead of finding it from the file's root.
		VariantRepository.addVCFFile(s2, name);
		assertEquals(names(s1, s2), range("1:1000"));
		File x = vcf(new File(tmp.getRoot(), "other/x.vcf"), "chr1\t1000\tA");
		// x is outside the known root, so a new table named after its folder "other" is made, and
		// it is saved next to repo.vkb in stores.
		VariantRepository.addVCFFile(x);
		assertEquals(names(s1, s2, x), range("1:1000"));
		VariantRepository.saveVariantRepository(tmp.getRoot().getPath());
		assertTrue(new File(tmp.getRoot(), "stores/other.vkb").isFile());
	}

	@Test
	public void removesAVcf() throws IOException {
		String name = loadVcfs("repo.vkb");
		// Either form works: the table found from the file's root, or the table named explicitly.
		VariantRepository.removeVCFFile(s2);
		assertEquals(names(s1), range("1:1000"));
		VariantRepository.removeVCFFile(s1, name);
		assertEquals(names(), range("1:1000"));
	}

	@Test
	public void countsEachMissingVcfOnceAndNotRemovedOnes() throws IOException {
		loadVcfs("repo.vkb");
		VariantRepository.removeVCFFile(s2);
		// s2 was already removed, so its file on disk is never checked; s1 still exists, so
		// nothing is missing.
		assertEquals(0, VariantRepository.testAndRemoveVCFFiles());
		assertTrue(s1.delete());
		// s1 is now deleted, which gives one missing file; the next call finds it already removed
		// and counts 0.
		assertEquals(1, VariantRepository.testAndRemoveVCFFiles());
		assertEquals(0, VariantRepository.testAndRemoveVCFFiles());
		assertEquals(names(), range("1:1000-2000"));
	}

	@Test
	public void reloadsABackingStoreChangedOnDisk() throws IOException {
		File repo = new File(loadVcfs("repo.vkb"));
		VariantRepository.resetVariantRepository();
		VariantRepository.loadRepositoryFile(repo.getPath());
		// The appended row uses a path relative to the "#R" root, as saved rows do.
		Files.writeString(repo.toPath(), "3:50-51\t/s1.vcf\n", StandardOpenOption.APPEND);
		// The modification time is pushed 5 seconds ahead so that the change is detected even
		// where file times are coarse.
		repo.setLastModified(repo.lastModified() + 5000);
		VariantRepository.reloadRepositoryFiles();
		assertEquals(names(s1), range("3:50"));
	}

	@Test
	public void answersExactRangeAndIntersectionQueries() {
		loadVcfs("repo.vkb");
		// get matches a stored key exactly; a key's stop is POS plus the REF length, so REF "A" at
		// 1000 is stored as 1:1000-1001.
		assertEquals(names(s1, s2), VariantRepository.get(new VariantLocation("chr1:1000-1001")));
		// With no stop, "1:1000" is a different key and finds nothing.
		assertEquals(names(), VariantRepository.get(new VariantLocation("1:1000")));
		assertEquals(names(s1, s2), range("chr1:900-2000"));
		// The range starts at 1001, so the key 1:1000-1001 sorts below its lower bound 1:1001-1002
		// and is left out, while 1:2000-2002 falls below the higher bound 1:2001-2002 and is kept.
		assertEquals(names(s1), range("1:1001-2000"));
		// Both files have 1:1000, but only s2 has a variant in 7:550-650 (at 600); s1's 7:500 is
		// outside it.
		assertEquals(names(s2), VariantRepository.intersect(Set.of("1:1000", "7:550-650")));
		assertEquals(names(s1), VariantRepository.intersect(new VariantLocation[] {
				new VariantLocation("1:1000"), null, new VariantLocation("7:500")}));
	}

	@Test
	public void savesEditedTablesIntoTheBackupFolderWhenTheirOwnCannotBeWritten() throws IOException {
		File own = new File(loadVcfs("repo.vkb"));
		String lost = new File(tmp.getRoot(), "no/such/folder/lost.vkb").getPath();
		File other = new File(tmp.getRoot(), "other");
		vcf(new File(other, "x.vcf"), "chr2\t300\tG");
		// The folder of lost.vkb does not exist, so saving it in place must fail.
		VariantRepository.createVariantRepository(lost, other, null);
		VariantRepository.addVCFFile(new File(other, "x.vcf"), lost);
		File backup = tmp.newFolder("backup");
		File staleCopy = new File(backup, "repo.vkb");
		Files.writeString(staleCopy.toPath(), "#R\t/old\n");
		// repo.vkb is written in place and lost.vkb goes into backup; the old backup copy of
		// repo.vkb is deleted because its table was saved in its own place.
		VariantRepository.saveVariantRepository(backup.getPath());
		assertTrue(own.isFile());
		assertTrue(new File(backup, "lost.vkb").isFile());
		assertFalse(staleCopy.exists());
	}

	@Test
	public void writesAndReadsBackTheBackingStore() throws IOException {
		File repo = new File(loadVcfs("repo.vkb"));
		List<String> lines = Files.readAllLines(repo.toPath());
		// The header's second field counts saves; it is followed by the user name.
		assertTrue(lines.get(0), lines.get(0).startsWith("#H\t1\t" + System.getProperty("user.name") + "@"));
		// After the "#R" root line, keys come in sorted order, each with every file holding that
		// variant, given as paths relative to the root and separated by tabs.
		assertEquals(Arrays.asList("#R\t" + vcfs, "1:1000-1001\t/s1.vcf\t/sub/s2.vcf", "1:2000-2002\t/s1.vcf",
				"7:500-501\t/s1.vcf", "7:600-601\t/sub/s2.vcf"), lines.subList(1, lines.size()));
		VariantRepository.resetVariantRepository();
		// A trailing blank line must not make the file corrupted.
		Files.writeString(repo.toPath(), "\n", StandardOpenOption.APPEND);
		VariantRepository.loadRepositoryFile(repo.getPath());
		assertEquals(names(s1), range("7:500"));
		VariantRepository.saveVariantRepository(tmp.getRoot().getPath());
		// After one load and another save, the counter reads 2.
		assertTrue(Files.readAllLines(repo.toPath()).get(0).startsWith("#H\t2\t"));
	}

	@Test
	public void refusesAFileThatIsNotAVcfAndSkipsBlankLines() throws IOException {
		File notes = new File(vcfs, "notes.vcf");
		// There is no "##" line, so the file is refused although it has a #CHROM header and a
		// variant row.
		Files.writeString(notes.toPath(), "#CHROM\tPOS\tID\tREF\tALT\nchr1\t3000\t.\tA\tG\n");
		File empty = tmp.newFile("empty.vcf");
		VariantTable vt = new VariantTable(null, vcfs.getPath());
		assertEquals(VariantTable.INVALID_FILE, vt.addVCFFile(notes));
		assertEquals(VariantTable.INVALID_FILE, vt.addVCFFile(empty));
		assertEquals(0, vt.idTable.size());
		File blank = new File(vcfs, "blank.vcf");
		// blank.vcf has blank lines and no #CHROM line, and it is still read.
		Files.writeString(blank.toPath(), "##fileformat=VCFv4.2\n\nchr1\t4000\t.\tA\tG\n\n");
		loadVcfs("repo.vkb");
		// loadVcfs skips notes.vcf too, so its variant at 1:3000 is never stored.
		assertEquals(names(), range("1:3000"));
		assertEquals(names(blank), range("1:4000"));
		VariantRepository.removeVCFFile(blank);
		assertEquals(names(), range("1:4000"));
	}

	@Test
	public void addsRandomDataNamedWithoutARoot() {
		// The name has no folder; the generated files are named fakeVCF_0 to fakeVCF_2, and all of
		// them have a variant in this range.
		VariantRepository.addRandomDataToVariantRepository("fake.vkb", 3, 10);
		assertEquals(Set.of("fakeVCF_0", "fakeVCF_1", "fakeVCF_2"), range("2:100000-100010"));
	}

	@Test
	public void resetEmptiesTheRepository() {
		assertTrue(VariantRepository.isEmpty());
		loadVcfs("repo.vkb");
		assertFalse(VariantRepository.isEmpty());
		VariantRepository.resetVariantRepository();
		assertTrue(VariantRepository.isEmpty());
		assertEquals(names(), range("1:1000"));
		// After the reset no table covers s1, so adding it fails.
		assertThrows(RuntimeException.class, () -> VariantRepository.addVCFFile(s1));
	}
}
