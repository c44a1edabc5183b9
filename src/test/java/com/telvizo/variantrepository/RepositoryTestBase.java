/*
 * Gives every test a fresh, empty VariantRepository and two small VCF files in a temporary folder.
 * The @Before method resets the shared repository before it writes s1.vcf and sub/s2.vcf with vcf.
 */
package com.telvizo.variantrepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Each test starts on an empty repository and the folder vcfs: s1.vcf and sub/s2.vcf. */
public abstract class RepositoryTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File vcfs, s1, s2;

	@Before
	public void makeVcfs() throws IOException {
		// VariantRepository is reached through static calls, so without this reset the tables of
		// an earlier test would still be loaded.
		VariantRepository.resetVariantRepository();
		vcfs = new File(tmp.getRoot().getCanonicalFile(), "vcfs");
		// s1 and s2 share only chr1:1000, which the range and intersection tests depend on.
		s1 = vcf(new File(vcfs, "s1.vcf"), "chr1\t1000\tA", "chr1\t2000\tAC", "chr7\t500\tT");
		s2 = vcf(new File(vcfs, "sub/s2.vcf"), "chr1\t1000\tA", "chr7\t600\tG");
	}

	/** Writes a VCF whose rows are CHROM, POS and REF; ID and ALT are filled in. */
	protected static File vcf(File file, String... rows) throws IOException {
		StringBuilder text = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\n");
		for (String row : rows) {
			String[] f = row.split("\t");
			// For the row "chr1\t1000\tA" this appends "chr1\t1000\t.\tA\tN".
			text.append(f[0]).append("\t").append(f[1]).append("\t.\t").append(f[2]).append("\tN\n");
		}
		// Needed for sub/s2.vcf, whose folder does not exist yet.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}
}
