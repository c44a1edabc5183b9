/*
 * Keeps an in-memory index from variant locations to the VCF files that hold a variant there. The
 * index is built by scanning VCF files or by loading a saved delimited table, and saveToFile
 * writes it back. File names are interned: idTable maps an integer id to a root-relative name,
 * reverseTable maps back, and each VariantRepositoryLine in the location-sorted repositoryTable
 * stores ids. Removing a registered file nulls its idTable slot instead of shrinking the table, so
 * existing ids stay valid and readers skip null names. get, getRange and intersect turn id lines
 * back into sorted sets of full paths, and nEdits makes a save bump versionNo only after a change.
 */
package com.telvizo.variantrepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This class reads/writes/manipulates a table of delimited files, where each file has the same format:
   - header begins with "#H\t<version number>\t<user name>@<host name>\t<creation date>\n"
   - header continues with:   "#R\t<VCF file root directory name pattern>\n"
   - body consists of the records: "<variant location><delimiter><VCF file names>\n"
       eg: chr14\t1000000\t1000001\tvcfFile1\tvcfFile2\n" 
 */

/** Implements reading/writing tables of locations versus relative paths of VCF files that contain variants at those locations.
 */
public class VariantTable {
  protected String fileName;
  /**
   * Prefix stripped from canonical paths to form stored names and prepended again on output. It is
   * replaced by the #R header value when a table is loaded.
   */
  protected String rootDirectoryName;
  /**
   * Last-modified time of the file given to loadFromFile.
   */
  protected long timeStamp;
  /**
   * Any nonzero value makes saveToFile bump versionNo; saveToFile resets it to zero.
   */
  protected int nEdits; // no. of editing operations since last saved
  /**
   * Read from the #H header on load and written back by createSignatureLine, one higher when there
   * were edits.
   */
  protected int versionNo;
  /**
   * Id to stored file name: an id is its index, and a null slot marks a removed file.
   */
  protected final Vector<String> idTable = new Vector<String>(1000);
  /**
   * Stored file name to id, the inverse of idTable for names added by loading or scanning.
   */
  protected final Map<String,Integer> reverseTable = new HashMap<String,Integer>(1000);
  /**
   * Ordered by VariantLocation, which lets getRange take a subMap; each value holds the ids of
   * files with a variant at that key.
   */
  protected final TreeMap<VariantLocation, VariantRepositoryLine> repositoryTable = new TreeMap<VariantLocation, VariantRepositoryLine>();

  /**
   * Return codes of addVCFFile; removeVCFFile also returns INVALID_FILE for an unknown file and
   * otherwise returns the freed id.
   */
  public static final int INVALID_FILE = -1;
  public static final int FILE_READ_ERROR = -2;
  public static final int FILE_READ_SUCCESS = 0;
  public static final int FILE_PRESENT_IN_REPOSITORY = 1;

	/**
	 * Unseeded source of positions for createRandomContent, so each run gives different content.
	 */
	Random randomGenerator = new Random();
  
  /** Constructor.
   * @param fileName
   */
  VariantTable(String fileName, String rootDirectoryName) {
    this.fileName = fileName;
    this.rootDirectoryName = rootDirectoryName;
    nEdits = 0;
  }


  /**
   * The argument must be in the same form addVCFFile stores, which is root-relative when a root is
   * set, not a full path.
   */
  boolean isInTable(String fileName) {
    return null != reverseTable.get(fileName);
  }


  /** tests and removes any VCF files that do not exist on the disk
   * @return the number of files that were removed
   */

  int testAndRemoveVCFFiles() {
    int [] absentVCFs = new int[idTable.size()];
    int nRemovedVCFs = 0;
    for (int id=0; id < idTable.size(); id++) {
      String fileName = idTable.elementAt(id);
      // Slots already emptied (null) are skipped, as saveToFile does.
      if (null == fileName) continue;
      // Stored names are relative to the root, so the root is prepended to test the real path.
      if (!(new File(rootDirectoryName + fileName)).exists()) {
        absentVCFs[nRemovedVCFs++] = id;
        reverseTable.remove(fileName);
        idTable.set(id, null);
        nEdits++;
      }
    }
    for (VariantRepositoryLine line : repositoryTable.values()) {
      line.remove(absentVCFs, nRemovedVCFs);
    }
    return nRemovedVCFs;
  }


  /** loads a delimited file into this object
   * @param inFile delimited text file to be loaded in
   * @param delimiterChar the character that delimits fields in the file
   * @throws FileNotFoundException
   */
  void loadFromFile(File inFile, char delimiterChar) throws FileNotFoundException {
    FileReader inFR = new FileReader(inFile);
    BufferedReader inBR = new BufferedReader(inFR);
    VariantLocation currLocation;
    this.timeStamp = inFile.lastModified();
    try {
      String line;
      while (null != (line = inBR.readLine())) {
        // Header lines are dispatched on their second character: H sets versionNo, R replaces
        // rootDirectoryName, and any other tag is ignored.
        if (!line.isEmpty() && '#' == line.charAt(0)) {
          switch (line.charAt(1)) {
          case 'H':
           versionNo = readVersionNoFromSignatureLine(line);
           break;
          case 'R':
           rootDirectoryName = readRootInfoLine(line);
           break;
          default:
            break;
          }
          continue;
        }
          int delimiterPos = line.indexOf(delimiterChar);
		  // Lines without a delimiter carry no files and are skipped.
		  if (0 > delimiterPos) continue;
		  String filesList[] = line.substring(delimiterPos + 1).split(""+delimiterChar);
		  if ((null == filesList) || (0 == filesList.length)) continue;
          // Text before the first delimiter is the location string. New names get the next id in
          // order of first appearance, and a location already present has its line replaced, not
          // merged.
          currLocation = new VariantLocation(line.substring(0, delimiterPos));
          VariantRepositoryLine newRepositoryLine = new VariantRepositoryLine(filesList.length);
          for (String sample : filesList) {
            Integer id = reverseTable.get(sample);
	          if (null == id) {
	            id = idTable.size();
                idTable.add(sample); // id = position in vector; 
	            reverseTable.put(sample, id); // place the inverse relation in the reverse table
	          }
            newRepositoryLine.insert(id);
          }
          repositoryTable.put(currLocation, newRepositoryLine);
      } //  while = EOF
    } catch (NumberFormatException e) {
      e.printStackTrace();
      throw new FileNotFoundException(inFile + " is corrupted");
    } catch (IOException e) {
      e.printStackTrace();
      throw new FileNotFoundException(inFile + " could not be read");
    } finally {
      try {
        inBR.close();
        inFR.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } // end of try --  catch -- finally
    // A load that fails part way throws above, so loadRepositoryFile registers no partial table.
    // The load itself counts as an edit, so the next saveToFile increments versionNo.
    nEdits++;
  }

  /**
   * Walks the tree depth-first, adding each file that passes the filters; a file that fails to
   * load is reported and the walk goes on. An exclusion matches anywhere in the name, so 'tmp'
   * skips both 'tmp1.vcf' and 'a_tmp.vcf'.
   */
  public void loadFromDirectory(File inDir, Set<String> exclusionSet) {
	  if (!inDir.isDirectory()) return;
	  for (File eachEntry : inDir.listFiles()) {
		  if (eachEntry.isDirectory()) {
			  loadFromDirectory(eachEntry, exclusionSet);
			  continue;
		  }
		  String entryName = eachEntry.getName();
		  if (null != exclusionSet) {
			  boolean skip = false;
			  for (String eachExclusion : exclusionSet) {
				  if (0 <= entryName.indexOf(eachExclusion)) {
					  skip = true; break;
				  }
			  }
			  if (skip) continue;
		  }
		  int dotPos = entryName.lastIndexOf('.');
		  // A dotPos of 0 or less rejects names with no dot and names that begin with it. The
		  // suffix from the last dot, dot included, must equal VCF_FILE_EXTENSION ignoring case.
		  if ((0 >= dotPos) || (!entryName.substring(dotPos).equalsIgnoreCase(VariantRepository.VCF_FILE_EXTENSION))) continue;
		  try {
			addVCFFile(eachEntry);
		} catch (Exception e) {
			e.printStackTrace();
		}
	  } // end of for each entry
  }
        
  /**
   * Registers the file under a new id and appends that id to the line of each location in its data
   * rows. Returns FILE_PRESENT_IN_REPOSITORY for a known name, INVALID_FILE for an empty file or
   * one without the VCF header, FILE_READ_ERROR on a read failure, and FILE_READ_SUCCESS
   * otherwise; only a success counts as an edit.
   */
  public int addVCFFile(File file) throws FileNotFoundException {
    String fileName;
    try {
      fileName = file.getCanonicalPath();
    } catch (IOException e1) {
      fileName = file.getAbsolutePath();
      e1.printStackTrace();
    }
    
    String conciseFileName = null;
    // The prefix test ignores case, and then the root's length is cut off. Example: root
    // '/data/vcf/' and path '/data/vcf/s1/a.vcf' give 's1/a.vcf'.
    if ((null != rootDirectoryName) && (fileName.toUpperCase().startsWith(rootDirectoryName.toUpperCase()))) {
      conciseFileName = fileName.substring(rootDirectoryName.length());
    } else {
      conciseFileName = fileName;
    }
    
    Integer sampleIDObj = reverseTable.get(conciseFileName);
    if (null != sampleIDObj) return FILE_PRESENT_IN_REPOSITORY;
    // The file is opened first, so one that can't be opened leaves no id behind.
    FileReader inFR = new FileReader(file);
    // The new id equals the current size, so it is the last index. idTable.remove(sampleID) below
    // therefore drops just this entry, and the id is reused.
    int sampleID = idTable.size();
    idTable.add(conciseFileName);
    reverseTable.put(conciseFileName, sampleID);
    BufferedReader inBR = new BufferedReader(inFR);
    try {
      String line = inBR.readLine();
	  if (null == line) {
	    reverseTable.remove(conciseFileName);
	    idTable.remove(sampleID);
		return INVALID_FILE;
	  }
	  if (!line.startsWith("##fileformat=VCF")) {
	    reverseTable.remove(conciseFileName);
	    idTable.remove(sampleID);
		return INVALID_FILE;
	  }

      // Data rows are tab-separated: column 0 is the chromosome, column 1 the position and column
      // 3 the reference allele.
      while (null != (line = inBR.readLine())) {
          if (line.isEmpty() || '#' == line.charAt(0)) continue;
          String lineParts[] = line.split("\t");
          int currPos = 0;
          try {
            currPos = Integer.parseInt(lineParts[1]);
          } catch (Exception e) {
        	  continue;
          }

          // The end is the position plus the reference length: position 1000 with reference 'AC'
          // gives 1000 to 1002.
          VariantLocation currLocation = new VariantLocation(lineParts[0], currPos, currPos + lineParts[3].length());
          VariantRepositoryLine currLine = repositoryTable.get(currLocation);
          if (null == currLine) {
              VariantRepositoryLine newLine = new VariantRepositoryLine();
              newLine.append(sampleID);
              repositoryTable.put(currLocation, newLine);
            } else {
              currLine.append(sampleID);
            }
        } //  while = EOF
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return FILE_READ_ERROR;
    } catch (IOException e) {
      e.printStackTrace();
      return FILE_READ_ERROR;
    } finally {
      try {
          inBR.close();
          inFR.close();
		} catch (IOException e) {
	      e.printStackTrace();
		}
    } // end of try --  catch -- finally
    nEdits++;
	return FILE_READ_SUCCESS;
  }

  /**
   * Undoes addVCFFile. It drops the name's mapping, nulls its slot so other ids keep their
   * numbers, then rereads the file to take the id out of the line at each of its locations.
   * Returns INVALID_FILE for an unknown name, and the freed id in every other returned case, even
   * when the file is empty, lacks the header or fails part way.
   */
  public int removeVCFFile(File file) throws FileNotFoundException {
    String fileName;
    try {
      fileName = file.getCanonicalPath();
    } catch (IOException e1) {
      fileName = file.getAbsolutePath();
      e1.printStackTrace();
    }
    
    String conciseFileName = null;
    if ((null != rootDirectoryName) && (fileName.toUpperCase().startsWith(rootDirectoryName.toUpperCase()))) {
      conciseFileName = fileName.substring(rootDirectoryName.length());
    } else {
      conciseFileName = fileName;
    }

    Integer sampleIDObj = reverseTable.get(conciseFileName);
    if (null == sampleIDObj) return INVALID_FILE;
    int sampleId = sampleIDObj.intValue();
    // The mapping goes before the file is opened. Lines that still hold the id yield no name,
    // because repositoryLineToStringSet and saveToFile skip null slots.
    reverseTable.remove(conciseFileName);
    idTable.set(sampleId, null);
    nEdits++;
    FileReader inFR = new FileReader(file);
    BufferedReader inBR = new BufferedReader(inFR);
    try {
      String line = inBR.readLine();
	  if (null == line) {
		return sampleId;
	  }
	  if (!line.startsWith("##fileformat=VCF")) {
		return sampleId;
	  }

      while (null != (line = inBR.readLine())) {
          if (line.isEmpty() || '#' == line.charAt(0)) continue;
          String lineParts[] = line.split("\t");
          int currPos;
          try {
            currPos = Integer.parseInt(lineParts[1]);
          } catch (Exception e) {
        	  continue;
          }

          VariantLocation currLocation = new VariantLocation(lineParts[0], currPos, currPos + lineParts[3].length());
          VariantRepositoryLine currLine = repositoryTable.get(currLocation);
          if (null != currLine) {
        	  currLine.remove(sampleId);
          }
        } //  while = EOF
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return sampleId;
    } catch (IOException e) {
      e.printStackTrace();
      return sampleId;
    } finally {
      try {
          inBR.close();
          inFR.close();
		} catch (IOException e) {
	      e.printStackTrace();
		}
    } // end of try --  catch -- finally
    return sampleId;
  }

  /** converts a VariantRepositoryLine of ints into a TreeSet of file names
   * @param inLine a VariantRepositoryLine of ints representing table ID's
   * @return a TreeSet&lt;String&gt; of fileNames
   * @see VariantRepositoryLine
   */
  public TreeSet<String> repositoryLineToStringSet(VariantRepositoryLine inLine) {
    // Example: ids {0,1,2} with idTable ['a.vcf', null, 'b.vcf'] and root '/r/' give {'/r/a.vcf',
    // '/r/b.vcf'}; the set sorts the names and drops duplicates.
    TreeSet<String> remapped = new TreeSet<String>();
    for (int ii=0; ii<inLine.size(); ii++) {
      // Ids index idTable. The root prefix, where there is one, is added back to give full paths.
      String fileName = idTable.elementAt(inLine.elementAt(ii));
      if (null != fileName) remapped.add(null == rootDirectoryName ? fileName : rootDirectoryName + fileName);
    }
    return remapped;
  }

  /**
   * Builds the #H header from the version, user@host and the current time with milliseconds and
   * zone offset. The host falls back to UNKNOWN_HOST when the local name can't be resolved.
   */
  String createSignatureLine() {
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    String sysName = null;
    try {
      InetAddress inetAddress = InetAddress.getLocalHost();
      sysName = inetAddress.getHostName();
    } catch (UnknownHostException e) {
      sysName = "UNKNOWN_HOST";
    }
    return "#H\t" + versionNo + "\t" + System.getProperty("user.name") + "@" + sysName + "\t" + dateFormat.format(calendar.getTime()) + "\n";
  }

  String createRootInfoLine() {
      return "#R\t" + rootDirectoryName + "\n";
  }

  /**
   * The version sits between the three-character prefix '#H\t' and the next tab, so
   * '#H\t7\tu@h\t...' has its tab at 4 and gives 7. Returns 0 for a line not starting with '#' or
   * with no tab after the prefix.
   */
  int readVersionNoFromSignatureLine(String signatureLine) {
    if ((null == signatureLine) || ('#' != signatureLine.charAt(0))) return 0;
    int tabPos = signatureLine.indexOf('\t', 3);
    if (0 > tabPos) return 0;
    return Integer.parseInt(signatureLine.substring(3, tabPos));
    
  }
  
  /**
   * Returns everything after the three-character '#R\t' prefix, so the root keeps any trailing
   * separator it was written with.
   */
  String readRootInfoLine(String rootInfoLine) {
    if ((null == rootInfoLine) || ('#' != rootInfoLine.charAt(0))) return null;
    return rootInfoLine.substring(3, rootInfoLine.length());
    
  }
  

  /** saves the table to a delimited file
   * @param outFile DelimitedFile to write to 
   * @param delimiterChar the character that delimits fields in the file
   * @throws IOException
   */
  void saveToFile(File outFile, char delimiterChar) throws IOException {
    String currFileName;
    // The version is bumped before the header is built, and only when nEdits is nonzero. Example:
    // a table loaded at version 3 and saved with no further changes is written as version 4,
    // because the load counted as an edit.
    if (0 < nEdits) versionNo++;
    BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
    bw.write(createSignatureLine());
    bw.write(createRootInfoLine());
    for (VariantLocation currLocation : repositoryTable.keySet()) {
      VariantRepositoryLine currLine = repositoryTable.get(currLocation);
      // Locations are written in sorted key order, and lines holding no ids are left out.
      if (0 == currLine.size()) continue;
      bw.write(currLocation.toString());
      for (int ii=0; ii<currLine.size(); ii++) {
        currFileName = idTable.elementAt(currLine.elementAt(ii));
        if (null == currFileName) continue;
        bw.write(delimiterChar + currFileName);
      }
      bw.write('\n');
    }
    bw.close();
    // Reset only after a completed write, so a failed save keeps the table marked as edited.
    nEdits=0;
  }

  /**
   * An exact-key lookup that returns null, not an empty set, for a null location, an unknown one,
   * or one whose line holds no ids.
   */
  public TreeSet<String> get(VariantLocation location) {
	  if (null == location) return null;
	  VariantRepositoryLine line = repositoryTable.get(location);
	  if ((null == line) || (0 == line.size())) return null;
	  return repositoryLineToStringSet(line);
    }

  /**
   * Narrows the candidates to the keys between the location's range bounds, lower included and
   * higher excluded as subMap does. It then keeps those at distance 0 and unions their file names;
   * unlike get, no match yields an empty set.
   */
  public TreeSet<String> getRange(VariantLocation inLocation) {
	  if (null == inLocation) return null;
	  TreeSet<String> outSet = new TreeSet<String>();
	  VariantLocation lowerBound = inLocation.getRangeLowerBound(), higherBound = inLocation.getRangeHigherBound();
	  Set<Map.Entry<VariantLocation, VariantRepositoryLine>> rangeSet = repositoryTable.subMap(lowerBound, higherBound).entrySet();
	  if (null == rangeSet) {
		  return null;
	  }
	  for (Map.Entry<VariantLocation, VariantRepositoryLine> candidateEntry : rangeSet) {
		  if (0 == inLocation.distanceTo(candidateEntry.getKey())) {
			  TreeSet<String> resultSet = repositoryLineToStringSet(candidateEntry.getValue());
			  if (null != resultSet) outSet.addAll(resultSet);
		  }
	  }
	  return outSet;
    }

  
  /**
   * Parses each string with VariantLocation's string constructor, in the set's iteration order,
   * then delegates.
   */
  public TreeSet<String> intersect(Set<String> positions) {
	  VariantLocation locations[] = new VariantLocation[positions.size()];
	  int index = 0;
	  for (String position : positions) {
		  locations[index++] = new VariantLocation(position);
	  }
	  return intersect(locations);
  }
  
  /**
   * Starts from the files in range of the first location and keeps those also in range of each
   * later one, so A giving {x,y} and B giving {y,z} yields {y}. Null entries after the first are
   * skipped. Returns null for no locations or an empty first range; a result that empties later
   * comes back as an empty set.
   */
  public TreeSet<String> intersect(VariantLocation[] locations) {
	  if ((null == locations) || (0 == locations.length)) return null;
	  TreeSet<String> baseSet = getRange(locations[0]);
	  if (null == baseSet) return null;
	  TreeSet<String> resultSet = new TreeSet<String>(baseSet);
	  if ((null == resultSet) || (0 == resultSet.size())) return null;
	  for (int ii = 1; ii < locations.length; ii++) {
		  if (null == locations[ii]) continue;
		  TreeSet<String> currSet = getRange(locations[ii]);
		  if (null == currSet) return null;
		  resultSet.retainAll(currSet);
	  }
	  return resultSet;
  }
  

  static final String[] chrNames = { "chr1", "chr2", "chr3", "chr4", "chr5", "chr6",
	    "chr7", "chr8", "chr9", "chr10", "chr11", "chr12", "chr13", "chr14",
	    "chr15", "chr16", "chr17", "chr18", "chr19", "chr20", "chr21", "chrX",
	    "chrY" } ;
  /**
   * Adds nSamples fake files, each with nSNPs locations on chromosomes taken in turn, so snp 0 and
   * snp 23 both use chr1. Starts fall from 100000 to 100000 + nSamples / 20, so 100 samples share
   * starts 100000..100005; ends lie 1 to 4 past the start.
   */
  void createRandomContent(int nSamples, int nSNPs) {
	  for (int sa = 0; sa < nSamples; sa++) {
	  String sampleName = "fakeVCF_" + sa;
      int sampleID = idTable.size();
      // Names go into idTable only, so isInTable and the lookups in addVCFFile and removeVCFFile
      // don't find them.
      idTable.add(sampleName);
      for (int snp = 0; snp < nSNPs; snp++) {
	      String chrName = chrNames[snp % chrNames.length];
	      int startPos = 100000 + randomGenerator.nextInt(1 + nSamples / 20);
	      int endPos = startPos + 1 + randomGenerator.nextInt(4);
	      VariantLocation currLocation = new VariantLocation(chrName, startPos, endPos);
	      VariantRepositoryLine currLine = repositoryTable.get(currLocation);
	      if (null == currLine) {
	          VariantRepositoryLine newLine = new VariantRepositoryLine();
	          newLine.append(sampleID);
	          repositoryTable.put(currLocation, newLine);
	        } else {
	          currLine.append(sampleID);
	        }
      }
	  }
      // Marks the table as edited so that the next save bumps versionNo.
      nEdits = 1;
  }

}
