package com.pelbeno.filesmerger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Runner {

	public static void main(String[] args) throws IOException {
		
		Runner.printHeader(args);
		// Validation runs before any output is created; on failure the process exits with -1 and
		// nothing is written.
		if (!Runner.validate(args)) {
			System.exit(-1);
		}
		Runner.printArguments(args);
		Runner.work(args);
		System.out.println(" ");
		System.out.println("Processed sucessfully. Exiting.");
		System.exit(0);
	
	}

	/**
	 * This method does the process.
	 * It navigates through the folder and the zip files reading them and
	 * streaming directly into a streaming output file. 
	 * 
	 * This approach does not use almost any memory when processing the files.
	 * 
	 * @param args
	 * @throws IOException
	 */
	private static void work(String[] args) throws IOException {

		String filesToMergeLocation = args[0];
		String fileToDumpLocation = args[1];
		String mergedFile = args[2];
		
		// The output file is created before any zip is read, so a failure during the merge leaves
		// a partial file, and a later run will then abort on the existing-file check.
		FileOutputStream outCsv = new FileOutputStream(fileToDumpLocation + File.separator + mergedFile);
		
		System.out.println("Opening destination merge file " + fileToDumpLocation + File.separator + mergedFile +"...");
		
		// The files are merged in the order File.list() returns them, which is not guaranteed to
		// be sorted, so the rows in the output follow that order.
		String[] files = new File(filesToMergeLocation).list();
		
		try {
			Runner.processZips(filesToMergeLocation, files, outCsv);

			System.out.println("Merged sucessfully.");
		} finally {
			outCsv.close();
		}

		
	}

	/**
	 * Process the zip files for csv files in it.
	 * Then a streaming copy of these csv files to the out csv file.
	 * 
	 * @param filesToMergeLocation
	 * @param files
	 * @param outCsv
	 * @throws IOException
	 */
	private static void processZips(String filesToMergeLocation, String[] files, OutputStream outCsv) throws IOException{
		for (int i = 0; i < files.length; i++) {
			// Check every file if its name matches that structure.
			if (files[i].split("[_]").length >= 5) {
				// File names grouping according to the ones we seen.
				if (files[i].startsWith("HISTDATA_COM_")) {
					if (files[i].endsWith(".zip")) {
						if (files[i].contains("20")) {
							// Only these format markers are accepted; any other HistData.com zip
							// in the folder is silently skipped here and ignored during
							// validation.
							if (files[i].contains("_ASCII_") || files[i].contains("_MT_") || files[i].contains("_NT_") || files[i].contains("_MS_")) {
								// Finally a zip file with content we want to process (a Csv file)
								ZipFile zipFile = new ZipFile(filesToMergeLocation + File.separator + files[i]);
								
								try {
									Enumeration<? extends ZipEntry> entries = zipFile.entries();
									while(entries.hasMoreElements()){
										ZipEntry entry = entries.nextElement();
										// Only entries ending in ".csv" are copied. Other entries in
										// the same zip are ignored, and several csv entries in one zip
										// are appended one after another.
										if (entry.getName().endsWith(".csv")) {
											System.out.println("Merging file " + entry.getName() + "@" + filesToMergeLocation + File.separator + files[i] + "...");
										
											InputStream stream = zipFile.getInputStream(entry);
										
											// Bytes are appended as they are, with no header stripping
											// and no added newline, so each csv must end with its own
											// line break for rows to stay separate.
											processCsv(stream, outCsv);
										
											stream.close();
										
											System.out.println("Done merging file.");
										}
									}
								
								} finally {
									// Closing the zip also closes any entry stream still open from it.
									zipFile.close();
								}
								
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * This greatly used buffer just streams a Csv to the out Csv.
	 * 
	 * @param inCsv
	 * @param outCsv
	 * @throws IOException
	 */
	private static void processCsv(InputStream inCsv, OutputStream outCsv) throws IOException{
		
		   // A 1 MiB buffer (1048576 bytes) is reused for each read, so memory use stays fixed
		   // whatever the csv size.
		   byte[] buffer = new byte[1048576];

		   int size = 0;

		   // read may return fewer bytes than the buffer length, so only size bytes are written;
		   // -1 marks the end of the entry.
		   while ((size = inCsv.read(buffer, 0, buffer.length)) != -1) {
		      outCsv.write(buffer, 0, size);
		   }
	
		   // Flushing after each entry pushes that entry's bytes out before the next one is read.
		   outCsv.flush();
		
	}
	
	/**
	 * Welcome header to the users executing the Application.
	 * 
	 * @param args
	 * @throws IOException
	 */
	private static void printHeader(String[] args) throws IOException {
		
		System.out.println("HistData.com - Files Merger Tool");
		System.out.println("(c) 2018 HistData.com");
		System.out.println(" ");
		
	}

	/**
	 * Prints what are the arguments the applications has received to our user inside CMD.
	 * 
	 * @param args
	 * @throws IOException
	 */
	private static void printArguments(String[] args) throws IOException{
		
		System.out.println("Arguments set to the application:");
		for (int i = 0; i < args.length; i++) {
			System.out.println(" (" + i + ") - " + args[i]);
		}
		System.out.println(" ");
		
	}
	
	private static String JAR_NAME="histdata-filesmerger-0.3.jar";
	
	/**
	 * How to use this application.
	 * 
	 * @throws IOException
	 */
	private static void printUsage() throws IOException{
		System.out.println(" ");
		System.out.println(" This tool merges the Zip Files downloaded from HistData.com into a unique Csv file.");
		System.out.println(" It only merges .csv files. Microsoft Excel files are out of scope.");
		System.out.println(" Usage: ");
		System.out.println("    java -jar " + Runner.JAR_NAME + " \"<Original Zip Files Folder>\" \"<Destination Csv File Folder>\" \"<Destination Csv FileName>\"");
		System.out.println(" ");
	}
	
	private static void printError(String message) throws IOException {
		
		System.out.println(" ERROR: " + message);
		
	}
	
	/**
	 * Here we validate if the arguments the user has sent to the Application 
	 * are considered ok.
	 * 
	 * @param args
	 * @return
	 * @throws IOException
	 */
	private static boolean validate(String[] args) throws IOException {
		
		if (args == null) {
			Runner.printError("You need to set the application arguments! There were none! Aborting.");
			Runner.printUsage();
			return false;
		}
		
		if (args.length != 3) {
			Runner.printError("The number of arguments set is incorrect! Aborting.");
			Runner.printUsage();
			return false;
		}
		
		String filesToMergeLocation = args[0];
		String fileToDumpLocation = args[1];
		String mergedFile = args[2];
		
		if (!new File(filesToMergeLocation).exists()) {
			printError("The folder [" + filesToMergeLocation + "] does not exist! Aborting.");
			printUsage();
			return false;
		} 
		if (!new File(filesToMergeLocation).isDirectory()) {
			printError("The folder [" + filesToMergeLocation + "] is not a directory! Aborting.");
			printUsage();
			return false;
		}
		if (!new File(filesToMergeLocation).canRead()) {
			printError("The folder [" + filesToMergeLocation + "] is not accessible to read! Aborting.");
			printUsage();
			return false;
		}
		
		// File.list() returns null when the path cannot be listed, so null and an empty folder are
		// both treated as nothing to process.
		String[] files = new File(filesToMergeLocation).list();
		if (files == null || files.length == 0) {			
			printError("The folder [" + filesToMergeLocation + "] does not have any files to process! Aborting.");
			printUsage();
			return false;
		}
				
		// Checking if there are files to process. 
		// Also checking if all files have the same structure.
		boolean has = false;
		boolean mix = false;
		String pattern = null;
		for (int i = 0; i < files.length; i++) {
			// Check every file if its name matches that structure.
			if (files[i].split("[_]").length >= 5) {
				// File names grouping according to the ones we seen.
				if (files[i].startsWith("HISTDATA_COM_")) {
					if (files[i].endsWith(".zip")) {
						if (files[i].contains("20")) {
							if (files[i].contains("_ASCII_") || files[i].contains("_MT_") || files[i].contains("_NT_") || files[i].contains("_MS_")) {
								// Finally a zip file with content we want to process (a Csv file)
								has = true;
								// The first matching file sets the reference pattern and every
								// later match is compared with it. A single mismatch anywhere sets
								// mix, and the run is rejected.
								if (pattern == null) {
									pattern = Runner.getFilePattern(files[i]);
								} else {
									if (!pattern.equals(Runner.getFilePattern(files[i]))) {
										mix = true;		
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (has) {
			if (mix) {				
				printError("The folder [" + filesToMergeLocation + "] has distinct formats of HistData.com files to process! Aborting.");
				printUsage();
				return false;
			}
		} else {
			printError("The folder [" + filesToMergeLocation + "] does not have any HistData.com files to process! Aborting.");
			printUsage();
			return false;
		}
		
		if (!new File(fileToDumpLocation).exists()) {
			printError("The folder [" + fileToDumpLocation + "] does not exist! Aborting.");
			printUsage();
			return false;
		} 
		if (!new File(fileToDumpLocation).isDirectory()) {
			printError("The folder [" + fileToDumpLocation + "] is not a directory! Aborting.");
			printUsage();
			return false;
		}
		if (!new File(fileToDumpLocation).canRead()) {
			printError("The folder [" + fileToDumpLocation + "] is not accessible to read! Aborting.");
			printUsage();
			return false;
		}
		if (!new File(fileToDumpLocation).canWrite()) {
			printError("The folder [" + fileToDumpLocation + "] is not accessible to write! Aborting.");
			printUsage();
			return false;
		}
		// Merging into an existing file is refused because work opens the destination with a plain
		// FileOutputStream, which would truncate it.
		if (new File(fileToDumpLocation + File.separator + mergedFile).exists()) {
			printError("The file [" + fileToDumpLocation + File.separator + mergedFile + "] already exist! Aborting.");
			printUsage();
			return false;
		} 
		// The extension check only looks at the name given and is case-sensitive, so ".CSV" is
		// rejected.
		if (!mergedFile.endsWith(".csv")) {
			printError("The file name [" + mergedFile + "] does not end as .csv! Aborting.");
			printUsage();
			return false;
		}
		
		return true;
				
	}

	/**
	 * Getting the Pattern of the file. 
	 * The pattern is used to check whether different types of files are in the same folder to merge. 
	 * This would mean merging files from different things. Maybe from different brokers or different currency pairs. 
	 * This would generate a corrupted dump file.
	 * 
	 * @param fileName
	 * @return
	 */
	private static String getFilePattern(String fileName){
		// The pattern is the first four underscore-separated tokens, e.g.
		// "HISTDATA_COM_ASCII_EURUSD_M1_2018.zip" gives "HISTDATA_COM_ASCII_EURUSD". Callers only
		// pass names already checked to split into at least five tokens, so indexes 0 to 3 always
		// exist.
		return fileName.split("[_]")[0] + "_" + fileName.split("[_]")[1] + "_" + fileName.split("[_]")[2] + "_" + fileName.split("[_]")[3]; 
	}
	
}
