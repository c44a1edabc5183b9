/*
 * Drives the interactive VariantRepositoryCLI by feeding command lines on standard input and
 * reading what it prints. run swaps System.in and System.out, calls main, restores both and checks
 * the farewell. runOnVcfs first issues "d" to create and load repo.vkb from the test VCFs. The
 * assertions match printed fragments such as numbered "N:  " results, "k found." counts and
 * history messages.
 */
package com.telvizo.variantrepository.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.telvizo.variantrepository.RepositoryTestBase;
import com.telvizo.variantrepository.VariantRepository;

public class VariantRepositoryCLITest extends RepositoryTestBase {

	/** Runs the prompt on the given command lines, ending with q, and returns what it printed. */
	private static String run(String[] args, String... commands) throws IOException {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The appended "q" makes main return instead of waiting for more input.
		System.setIn(new ByteArrayInputStream((String.join("\n", commands) + "\nq\n").getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			VariantRepositoryCLI.main(args);
		} finally {
			// The streams are restored even when main throws, so later tests print to the real
			// console.
			System.setIn(in);
			System.setOut(out);
		}
		String text = printed.toString();
		// Every run must reach the quit message, which shows that all commands were consumed.
		assertTrue(text, text.endsWith("Done for today.\nSee you!\n"));
		return text;
	}

	private String runOnVcfs(String... commands) throws IOException {
		String[] all = new String[commands.length + 1];
		// "d <repository> <folder>" builds the repository from the VCFs before the given commands
		// run.
		all[0] = "d " + repo() + " " + vcfs;
		System.arraycopy(commands, 0, all, 1, commands.length);
		return run(new String[0], all);
	}

	private File repo() {
		return new File(tmp.getRoot(), "repo.vkb");
	}

	private File savedRepo() {
		// Writes repo.vkb, then resets, so that only the file holds the data.
		VariantRepository.createAndLoadVariantRepository(repo().getPath(), vcfs, null);
		VariantRepository.resetVariantRepository();
		return repo();
	}

	@Test
	public void startPreloadsTheRepositoryFileOrStopsWhenItIsMissing() throws IOException {
		assertTrue(run(new String[] {savedRepo().getPath()}, "R 1:1000").contains("2 found."));
		FileNotFoundException e = assertThrows(FileNotFoundException.class,
				() -> run(new String[] {new File(tmp.getRoot(), "none.vkb").getPath()}));
		assertTrue(e.getMessage().endsWith("does not exist"));
	}

	@Test
	public void createReadsTheVcfsAndWritesTheRepositoryFile() throws IOException {
		String out = runOnVcfs("r 1:1000");
		assertTrue(out.contains(vcfs + "read, repository " + repo() + " created"));
		assertTrue(out.contains(s1 + "\t" + s2 + "\t"));
		assertTrue(repo().isFile());
	}

	@Test
	public void loadReadsARepositoryFile() throws IOException {
		String out = run(new String[0], "l " + savedRepo(), "R 1:1000");
		assertTrue(out.contains(repo() + " loaded"));
		assertTrue(out.contains("2 found."));
	}

	@Test
	public void rangeListsTheFilesWithAVariantInsideIncludingAtItsStop() throws IOException {
		String out = runOnVcfs("r chr1:1500-2000");
		// s1's variant at 2000 is inside the range although the range stops at 2000; s2 has
		// nothing between 1500 and 2000.
		assertTrue(out.contains(s1 + "\t\n"));
		assertFalse(out.contains(s2.getPath()));
	}

	@Test
	public void rangeCountCountsTheFilesUpToTheStop() throws IOException {
		// Both queries find s1 and s2 at 1:1000, and the stop 1000 counts as inside the first
		// range.
		String out = runOnVcfs("R 1:1-1000", "R 1:1000");
		assertTrue(out.contains("1:  2 found."));
		assertTrue(out.contains("2:  2 found."));
	}

	@Test
	public void intersectionListsOnlyFilesWithAVariantAtEveryLocation() throws IOException {
		// Only s1 has both 1:1000 and 7:500.
		String out = runOnVcfs("m 1:1000 7:500");
		assertTrue(out.contains("1:  " + s1 + "\t\n"));
	}

	@Test
	public void intersectionCountCountsThem() throws IOException {
		// chr1:2000 is only in s1, which gives 1; no file has 9:1, which gives 0.
		String out = runOnVcfs("M 1:1000 chr1:2000", "M 9:1 1:1000");
		assertTrue(out.contains("1:  1 found."));
		assertTrue(out.contains("2:  0 found."));
	}

	@Test
	public void randomDataGivesPlainNamesAndRefusesNonNumbers() throws IOException {
		// The arguments are the repository name and two numbers; "three" is reported as a syntax
		// error instead of ending the prompt.
		String out = run(new String[0], "f fake.vkb 3 10", "r 2:100000-100010", "f fake.vkb three 10");
		assertTrue(out.contains("fake.vkb edited"));
		assertTrue(out.contains("1:  fakeVCF_0\tfakeVCF_1\tfakeVCF_2\t"));
		assertTrue(out.contains("Syntax error in f fake.vkb three 10"));
	}

	@Test
	public void writeSavesEditedTablesAndNeverDeletesAnUneditedOne() throws IOException {
		File fake = new File(tmp.getRoot(), "fake.vkb");
		// Two saves with no edits come first; then "f" edits a second table, and the last "w" must
		// write both files.
		String out = runOnVcfs("w", "w", "f " + fake + " 1 2", "w");
		assertTrue(out.contains("file(s) written"));
		assertTrue(repo().isFile());
		assertTrue(fake.isFile());
	}

	@Test
	public void historyRepeatsByPreviousNumberAndPrefix() throws IOException {
		// "!!" repeats the last command, "!1" command number 1, and "!R" the latest command
		// starting with R; with the first R, that makes four counts. "!9" is past the end of the
		// history.
		String out = runOnVcfs("R 1:1000", "!!", "!1", "!R", "!9");
		assertEquals(4, out.split("2 found.").length - 1);
		assertTrue(out.contains("executing: \"R 1:1000\""));
		assertTrue(out.contains("no command #9 in history!"));
	}

	@Test
	public void historyFindsAPrefixOnceAThousandCommandsAreKept() throws IOException {
		// 1005 commands overflow a history of a thousand. "#999" is the newest command starting
		// with "#99", which shows the prefix search runs from the newest entry back.
		String[] commands = new String[1006];
		for (int i = 0; i < 1005; i++) {
			commands[i] = "#" + i;
		}
		commands[1005] = "!#99";
		assertTrue(run(new String[0], commands).contains("executing: \"#999\""));
	}

	@Test
	public void otherCommandsMarkOrAreUnrecognized() throws IOException {
		// A lone "#" prints a marker line, and unknown input is echoed back as unrecognized.
		String out = run(new String[0], "#", "xyz");
		assertTrue(out.contains("#####"));
		assertTrue(out.contains("unrecognized command: xyz"));
	}
}
