package com.telvizo.variantrepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Manages a list of Variant tables
 *
 */
public class VariantRepository {

	/**
	 * mainVT is the first table added while the set was empty. It is matched before any other
	 * table.
	 */
	private static Set<VariantTable> theVR = new HashSet<VariantTable>();
	private static VariantTable mainVT = null;
	/** File extension of the Variant Repository file, default is <q>.vkb</q> */
	public static final String VCF_INDEX_EXTENSION = ".vkb";
	/** File extension of a VCF file, default is <q>.vcf</q> */
	public static final String VCF_FILE_EXTENSION = ".vcf";
	/** Extension to identify SureCall VCF files, default is <q>_SureCall</q> */
	public static final String VCFIDX_SUFFIX = "_SureCall";

	public static final char BACKINGSTORE_SEPARATOR_CHAR = '\t';

	/**
	 * If set to 1, invalid VCF files are transferred to the EditedVCF list
	 */
	public static int debugLevel = 0;

	/**
	 * Empty the Variant Repository cache.
	 * The cache will be repopulated <em>on demand</em>
	 */
	public static synchronized void resetVariantRepository() {
		theVR = new HashSet<VariantTable>();
		mainVT = null;
	}

	private VariantRepository() {}

	/**
	 * Check if the Variant Repository is loaded
	 * @return true if no Variant Table is loaded
	 */
	public static boolean isEmpty( ) {
		return (0 == theVR.size());
	}

	/**
	 * Search for a VariantTable containing pFileName
	 * @param   pFileName
	 * @return  a variant file or null
	 */
	static VariantTable getVariantTable(String pFileName){
		// mainVT, once set, is matched case-insensitively, but the other tables are matched
		// case-sensitively.
		if (null != mainVT && pFileName.toUpperCase().startsWith(mainVT.rootDirectoryName.toUpperCase())) {
			return mainVT;
		}
		for (VariantTable ovt : theVR) {
			if (pFileName.startsWith(ovt.rootDirectoryName)) {
				return ovt;
			}
		}
		return null;
	}

	/**
	 * Check pDirName for Variant Repository files/
	 * @param   pDirName
	 * @throws  FileNotFoundException
	 *
	 */
	public static synchronized void discoverOtherRepositoryFiles(String pDirName) throws FileNotFoundException {
		File theDir = new File(pDirName);
		if (!theDir.exists()) {
			throw new FileNotFoundException(pDirName + " does not exist");
		}
		if (!theDir.isDirectory()) {
			throw new FileNotFoundException(pDirName + " is not a directory");
		}
		// Only regular files directly inside pDirName that end in .vkb are loaded; subdirectories
		// are not searched.
		for (File f : theDir.listFiles()) {
			if (f.isFile()) {
				String fn = f.getName();
				if (fn.endsWith(VariantRepository.VCF_INDEX_EXTENSION)) {
					loadRepositoryFile(f.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Load a Variant Repository lookup table
	 * @param   pFileName
	 * @throws  FileNotFoundException
	 *
	 */
	public static synchronized void loadRepositoryFile(String pFileName) throws FileNotFoundException {
		// The duplicate check is an exact string match on the name, so another spelling of the
		// same path loads again.
		for (VariantTable vt : theVR) {
			if (pFileName.equals(vt.fileName)) {
				return;
			}
		}
		File f = new File(pFileName);
		if (!f.exists()) {
			throw new FileNotFoundException(pFileName + " does not exist");
		}
		VariantTable vt = new VariantTable(pFileName,null);
		vt.loadFromFile(new File(vt.fileName),BACKINGSTORE_SEPARATOR_CHAR);
		if (null == vt.rootDirectoryName) {
			throw new FileNotFoundException(pFileName + " is corrupted");
		}
		// A table whose root directory no longer exists is dropped without error.
		if (new File(vt.rootDirectoryName).exists()) {
			if (theVR.isEmpty()) {
				mainVT = vt;
			}
			theVR.add(vt);
		}
	}

	/**
	 * Test files recorded in the Variant Repository and remove those that are obsolete
	 * @return                the number of missing files
	 */
	public static synchronized int testAndRemoveVCFFiles() {
		int missingCount = 0;
		for (VariantTable vt : theVR) {
			missingCount += vt.testAndRemoveVCFFiles();
		}
		return missingCount;
	}

	/**
	 * Reload a backing store, if modified
	 */
	public static synchronized void reloadRepositoryFiles(){
		for (VariantTable vt : theVR) {
			try {
				File vrFile = new File(vt.fileName);
				// The table is reloaded whenever the file's modification time differs from
				// vt.timeStamp. A failure is only logged, and the remaining tables are still
				// checked.
				if (vrFile.lastModified() != vt.timeStamp){
					vt.loadFromFile(vrFile,BACKINGSTORE_SEPARATOR_CHAR);
				}
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			}
		}
	}

	/**
	 * This call is costly and should be used with care
	 * @param   pVcfFile the file to add
	 * @return  the number of added polymorphisms
	 * @throws  FileNotFoundException
	 */
	public static synchronized int addVCFFile(File pVcfFile) throws FileNotFoundException {
		String canonicalVcfFileName;
		try {
			canonicalVcfFileName = pVcfFile.getCanonicalPath();
		} catch (IOException e1) {
			canonicalVcfFileName = pVcfFile.getAbsolutePath();
			e1.printStackTrace();
		}
		VariantTable vt = getVariantTable(canonicalVcfFileName);
		if (null == vt) {
			File rootDirectory = null;
			File vcfDirectory = pVcfFile;
			// walk up while the parent directory still contains VCF files
			do {
				File p = vcfDirectory.getParentFile();
				if (null != p) {
					boolean foundVcf = false;
					for (File f : p.listFiles()) {
						if (f.isFile()) {
							String fileName = f.getName();
							if (fileName.endsWith(VCF_FILE_EXTENSION)) {
								foundVcf = true;
								break;
							}
						}
					}
					if (foundVcf) {
						vcfDirectory = p;
					} else {
						rootDirectory = vcfDirectory;
						break;
					}
				} else {
					rootDirectory = vcfDirectory;
				}
			} while(null == rootDirectory);
			String vrName = null;
			// The new .vkb file goes beside the last table iterated, in no fixed order, and is
			// named after the root directory. If no table has a file name, vrName stays null and
			// createVariantTable throws unless the root is already registered.
			for (VariantTable ovt : theVR) {
				if (null != ovt.fileName) {
					vrName = new File(new File(ovt.fileName).getParent(),rootDirectory.getName() + VCF_INDEX_EXTENSION).getAbsolutePath();
				}
			}
			vt = createVariantTable(vrName,rootDirectory);
		}

		return vt.addVCFFile(pVcfFile);
	}

	/**
	 *
	 * @param   pVcfFile
	 * @param   pVariantRepositoryFileName
	 * @throws  FileNotFoundException
	 */
	public static synchronized void addVCFFile(File pVcfFile, String pVariantRepositoryFileName) throws FileNotFoundException {
		VariantTable vt = null;
		for (VariantTable ovt : theVR) {
			// A null name selects whichever table the set yields first. With no match, nothing is
			// added.
			if (null == pVariantRepositoryFileName || pVariantRepositoryFileName.equals(ovt.fileName)) {
				vt = ovt;
				break;
			}
		}
		if (null != vt) {
			vt.addVCFFile(pVcfFile);
		}
	}

	/**
	 * @param   pVcfFile the file to remove
	 * @throws  FileNotFoundException
	 */
	public static synchronized void removeVCFFile(File pVcfFile) throws FileNotFoundException {
		removeVCFFile(pVcfFile,null);
	}

	/**
	 *
	 * @param   pVcfFile                   The file to remove
	 * @param   pVariantRepositoryFileName The variant repository
	 * @throws  FileNotFoundException
	 */
	public static synchronized void removeVCFFile(File pVcfFile, String pVariantRepositoryFileName) throws FileNotFoundException {
		VariantTable vt = null;
		for (VariantTable ovt : theVR){
			if (null == pVariantRepositoryFileName || pVariantRepositoryFileName.equalsIgnoreCase(ovt.fileName)) {
				vt = ovt;
				break;
			}
		}
		if (null != vt) {
			vt.removeVCFFile(pVcfFile);
		}
	}

	/**
	 * Return the files with a variant at exactly this location, or null
	 * @param   pChPos The chromosome location
	 * @return 	Set of matching coordinates or empty of none
	 */
	public static synchronized TreeSet<String> get(VariantLocation pChPos) {
		// A null argument returns null. Otherwise the result is the sorted, duplicate-free union
		// over all tables, and may be empty.
		if (null == pChPos) {
			return null;
		}
		TreeSet<String> out = new TreeSet<String> ();
		for (VariantTable vt : theVR) {
			TreeSet<String> tmp = vt.get(pChPos);
			if (null != tmp) {
				out.addAll(tmp);
			}
		}
		return out;
	}

	/**
	 * Return the range of coordinates arround the location
	 * @param   pChPos The chromosome location
	 * @return 	Set of matching coordinates or empty of none
	 */
	public static synchronized TreeSet<String> getRange(VariantLocation pChPos) {
		if (null == pChPos) {
			return null;
		}
		TreeSet<String> out = new TreeSet<String> ();
		for (VariantTable vt : theVR) {
			TreeSet<String> tmp = vt.getRange(pChPos);
			if (null != tmp) {
				out.addAll(tmp);
			}
		}
		return out;
	}

	/**
	 * Given a Set of coordinates, return those found in the Variant Repository
	 * @param pPositions
	 * @return
	 */
	public static synchronized TreeSet<String> intersect(Set<String> pPositions) {
		if (null == pPositions) {
			return null;
		}
		TreeSet<String> out = new TreeSet<String> ();
		for (VariantTable vt : theVR) {
			TreeSet<String> tmp = vt.intersect(pPositions);
			if (null != tmp) {
				out.addAll(tmp);
			}
		}
		return out;
	}

	/**
	 * Given a list of Locations, return those found in the Variant Repository
	 * @param pPositions
	 * @return
	 */
	public static synchronized TreeSet<String> intersect(VariantLocation[] pPositions) {
		if (null == pPositions) {
			return null;
		}
		TreeSet<String> out = new TreeSet<String> ();
		for (VariantTable vt : theVR) {
			TreeSet<String> tmp = vt.intersect(pPositions);
			if (null != tmp) {
				out.addAll(tmp);
			}
		}
		return out;
	}

	/**
	 * Look for an existing variant table with the same files name or the same rootDirectoryName
	 * @param   pVariantRepositoryFileName
	 * @param   pRootDirectory
	 * @return  an existing or newly created variant table
	 */
	public static synchronized VariantTable createVariantTable(String pVariantRepositoryFileName, File pRootDirectory) {
		VariantTable vt = null;
		String rootDirectoryName;
		try {
			// The canonical path is preferred so that different spellings of the same root match
			// an existing table.
			rootDirectoryName = pRootDirectory.getCanonicalPath();
		} catch (IOException e1) {
			rootDirectoryName = pRootDirectory.getAbsolutePath();
			e1.printStackTrace();
		}
		for (VariantTable ovt : theVR) {
			if (rootDirectoryName.equals(ovt.rootDirectoryName)) {
				vt = ovt;
				break;
			}
		}
		if (null == vt) {
			if (null == pVariantRepositoryFileName) {
				throw new RuntimeException("Missing file name");
			}
			for (VariantTable ovt : theVR) {
				if (pVariantRepositoryFileName.equals(ovt.fileName)) {
					// On a file name clash, the root path is appended with '/', '\\', ',' and ':'
					// turned into '_'. For example, "vr.vkb" with root "/d/x" becomes
					// "vr__d_x.vkb". The name must end in .vkb, because exactly that many
					// characters are cut.
					String cleanFileExtension = rootDirectoryName.replaceAll("[/,\\\\,:]","_");
					pVariantRepositoryFileName = pVariantRepositoryFileName.substring(0,pVariantRepositoryFileName.length() - VCF_INDEX_EXTENSION.length()) + "_" + cleanFileExtension + VCF_INDEX_EXTENSION;
				}
			}
			vt = new VariantTable(pVariantRepositoryFileName,rootDirectoryName);
			if (theVR.isEmpty()) {
				mainVT = vt;
			}
			theVR.add(vt);
		}
		return vt;
	}

	/**
	 * Create a Variant Repository lookup table <b><i>without</i></b> loading content from files.
	 * @param   pVariantRepositoryFileName The backing store file name
	 * @param   pRootDirectory             The root directory
	 * @param   pNotUsed                   Unused
	 */
	public static synchronized void createVariantRepository(String pVariantRepositoryFileName, File pRootDirectory, Set<String> pNotUsed) {
		createVariantTable(pVariantRepositoryFileName,pRootDirectory);
	}

	/**
	 * Create a Variant Repository lookup table <b>and</b> load content from VCF files.
	 * @param   pVariantRepositoryFileName The backing store file name
	 * @param   pRootDirectory             The root directory
	 * @param   pExcludedPathNames         The list of paths to be excluded
	 */
	public static synchronized void createAndLoadVariantRepository(String pVariantRepositoryFileName, File pRootDirectory, Set<String> pExcludedPathNames) {
		VariantTable vt = createVariantTable(pVariantRepositoryFileName, pRootDirectory);
		// Content is loaded first and then written to the backing store. A write failure is only
		// logged.
		vt.loadFromDirectory(pRootDirectory, pExcludedPathNames);
		try {
			vt.saveToFile(new File(vt.fileName),BACKINGSTORE_SEPARATOR_CHAR);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save the Variant Repository map to file.
	 * @param  pBackupDirectory 	Where to save backup copies of the backing store
	 */
	public static synchronized void saveVariantRepository(String pBackupDirectory) {
		if (null == theVR || 0 == theVR.size() ) {
			return;
		}
		try {
			for (VariantTable vt : theVR) {
				// Edited tables are saved, falling back to the backup directory under the same
				// name. Unedited tables have their backup copy deleted. Any other exception ends the
				// loop for all remaining tables.
				if (0 < vt.nEdits) {
					try {
						vt.saveToFile(new File(vt.fileName),BACKINGSTORE_SEPARATOR_CHAR);
					} catch (FileNotFoundException fnfe) {
						String backupFileName = new File(vt.fileName).getName();
						vt.saveToFile(new File(pBackupDirectory,backupFileName),BACKINGSTORE_SEPARATOR_CHAR);
					}
				} else {
					// clear
					String backupFileName = new File(vt.fileName).getName();
					new File(pBackupDirectory,backupFileName).delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void addRandomDataToVariantRepository(String pVariantRepositoryFileName, int pSamples, int pPolymorphismsPerSample) {
		VariantTable vt = null;
		for (VariantTable ovt : theVR) {
			if (pVariantRepositoryFileName.equals(ovt.fileName)) {
				vt = ovt;
				break;
			}
		}
		if (null == vt) {
			// A table created here does not become mainVT.
			vt = new VariantTable(pVariantRepositoryFileName,null);
		}
		vt.createRandomContent(pSamples,pPolymorphismsPerSample);
		theVR.add(vt);
	}
}
