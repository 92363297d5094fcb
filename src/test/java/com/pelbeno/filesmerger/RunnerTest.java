/*
 * Tests the command-line merger end to end. Each test builds folders of zip archives inside a
 * JUnit temporary directory, launches Runner in a separate JVM through run, and then checks the
 * exit code, the combined console output and the files left behind. The success test expects
 * merged rows from the csv entries of the accepted archives. The failure test loops over bad
 * argument sets and expects exit 255, an error line, usage text and an unchanged output folder.
 */
package com.pelbeno.filesmerger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runner.main ends in System.exit, so each test starts the program as a child process on zips it
 * writes itself.
 */
class RunnerTest {

	/**
	 * JUnit gives each test its own empty directory, so the same folder names can be reused across
	 * tests without clashing.
	 */
	@TempDir
	Path dir;

	private record Run(int exit, String out) {
	}

	private Run run(String... args) throws Exception {
		// Uses the running JDK's java binary and the compiled classes under target/classes,
		// resolved against the working directory, so the main classes must be built before the
		// tests run.
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", Path.of("target", "classes").toAbsolutePath().toString(),
				"com.pelbeno.filesmerger.Runner"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one read capture every message, and draining the stream
		// before waitFor keeps the child from stalling on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), out);
	}

	/** Writes a zip holding the given entries, given as name, content, name, content... */
	private static void zip(Path file, String... entries) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			// Arguments are read in name and content pairs, so an odd count would index past the
			// array.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	private Path folder(String name) throws IOException {
		return Files.createDirectories(dir.resolve(name));
	}

	@Test
	void mergesTheCsvEntriesOfEveryAcceptedZip() throws Exception {
		Path zips = folder("zips");
		Path out = folder("out");
		zip(zips.resolve("HISTDATA_COM_ASCII_EURUSD_M1_2018.zip"),
				"DAT_ASCII_EURUSD_M1_2018.csv", "20180101;1.1\n20180102;1.2\n", "readme.txt", "not a row\n");
		zip(zips.resolve("HISTDATA_COM_ASCII_EURUSD_M1_2019.zip"),
				"DAT_ASCII_EURUSD_M1_2019.csv", "20190101;1.3\n", "readme.txt", "not a row\n");
		// Neither this XLSX-named archive nor the text file below may contribute rows to the
		// expected output.
		zip(zips.resolve("HISTDATA_COM_XLSX_EURUSD_M1_2019.zip"), "skipped.csv", "skipped\n");
		Files.writeString(zips.resolve("notes.txt"), "skipped\n");

		Run run = run(zips.toString(), out.toString(), "merged.csv");

		assertEquals(0, run.exit(), run.out());
		assertTrue(run.out().contains("Processed sucessfully. Exiting."), run.out());
		List<String> rows = new ArrayList<>(Files.readAllLines(out.resolve("merged.csv")));
		// Rows are sorted before comparing because the test does not assert the order in which
		// archives are merged.
		rows.sort(null);
		assertEquals(List.of("20180101;1.1", "20180102;1.2", "20190101;1.3"), rows);
	}

	@Test
	void refusesBadInputWritingNothing() throws Exception {
		Path zips = folder("zips");
		Path out = folder("out");
		zip(zips.resolve("HISTDATA_COM_ASCII_EURUSD_M1_2018.zip"), "a.csv", "row\n");
		Path plain = folder("plain");
		Files.writeString(plain.resolve("notes.txt"), "not a zip\n");
		Path mixed = folder("mixed");
		zip(mixed.resolve("HISTDATA_COM_ASCII_EURUSD_M1_2018.zip"), "a.csv", "row\n");
		zip(mixed.resolve("HISTDATA_COM_ASCII_GBPUSD_M1_2018.zip"), "b.csv", "row\n");
		Path taken = folder("taken");
		Files.writeString(taken.resolve("merged.csv"), "kept\n");

		// In each row, the first element is the expected message fragment and the rest are the
		// arguments; the first row passes two arguments instead of three.
		String[][] cases = {
				{ "The number of arguments set is incorrect!", zips.toString(), out.toString() },
				{ "does not have any HistData.com files to process!", plain.toString(), out.toString(), "merged.csv" },
				{ "has distinct formats of HistData.com files", mixed.toString(), out.toString(), "merged.csv" },
				{ "already exist!", zips.toString(), taken.toString(), "merged.csv" },
				{ "does not end as .csv!", zips.toString(), out.toString(), "merged.txt" } };
		for (String[] c : cases) {
			Run run = run(Arrays.copyOfRange(c, 1, c.length));
			assertEquals(255, run.exit(), run.out());
			assertTrue(run.out().contains(" ERROR: ") && run.out().contains(c[0]), run.out());
			assertTrue(run.out().contains("Usage: "), run.out());
			// The output folder must still be empty after every case, including the one that asks
			// for merged.txt.
			assertEquals(0, out.toFile().list().length, run.out());
		}
		// The existing merged.csv must be neither replaced nor joined by another file.
		assertEquals(List.of("merged.csv"), Arrays.asList(taken.toFile().list()));
		assertEquals("kept\n", Files.readString(taken.resolve("merged.csv")));
	}
}
