package com.telvizo.variantrepository.cli;

import com.telvizo.variantrepository.VariantLocation;
import com.telvizo.variantrepository.VariantRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeSet;

public class VariantRepositoryCLI {
	/* Command Line Interface to VariantRepository
	* if started with a parameter, that repository file will be loaded first
	*
	* system will offer a command prompt that can be used to interactively query data base
	*
	* !! repeats previous command, !2 repeats command # 2 in this session, !abc repeats the last command starting with abc
	 */

	static final int CLI_HISTORY_SIZE = 1000; //keeps the commands available


	public static void main (String args[]) throws IOException {
		VariantRepository.debugLevel = 1;
		if (0 < args.length) { //preload data from disk from other locations, this always has to be the first parameter...
			VariantRepository.loadRepositoryFile (args[0]) ;
		}

		final BufferedReader input = new BufferedReader (new InputStreamReader(System.in));
		System.out.print ("Open for business :-)");

		final String history[]  = new String [CLI_HISTORY_SIZE];
		int historyIndex=0;
		String currentCommand;

		while (true){
			System.out.print ("\n" + historyIndex + ":  ");
			currentCommand = input.readLine();
			if (null == currentCommand) {return;} //end of input ends the session like "q"
			currentCommand = currentCommand.trim(); //trim whitespaces around commands
			// A lone "!" is not a history command and falls through to the default case.
			if (!currentCommand.isEmpty() && ('!' == currentCommand.charAt(0)) && (1<currentCommand.length())){ //check for history command
				int lastCmdIndex = -1;
				try {
					// "!!" selects the previous entry and "!N" selects entry N. Anything else
					// fails to parse, so lastCmdIndex stays -1 and the text after "!" is used as a
					// prefix. "!-3" parses to -3 and is also searched as a prefix.
					lastCmdIndex = '!' == currentCommand.charAt(1) ? historyIndex - 1 : Integer.parseInt (currentCommand.substring(1));
				}catch (Exception nfe) {
// not a number, try the history list to find command starting with a string
				}
				if (0 > lastCmdIndex) { //if not a number, try to find a command starting with input characters in history
					// Searches from newest to oldest. A null slot means no older entries exist, so
					// the search stops there. If nothing matches, the "!" text itself runs and is
					// reported as unrecognized.
					int i = (historyIndex - 1) % CLI_HISTORY_SIZE; while (i!=historyIndex % CLI_HISTORY_SIZE) { //compare history backwards with input
						if (0 > i) {i= history.length - 1;} //wrap around in case index is negative
						if (null != history[i]){
							if (history[i].startsWith(currentCommand.substring(1))){
								currentCommand = history[i];
								break;
							}
						}else {
							break; //reached end of history and no command was found
						}
						--i;
					}
				}else {
					// The modulo maps the session-wide number into the 1000-slot ring, so "!1005"
					// and "!5" both read slot 5.
					if (null != history [lastCmdIndex % CLI_HISTORY_SIZE]) { //find the last command in history
						currentCommand = history [lastCmdIndex % CLI_HISTORY_SIZE]; //if a valid number, use the reference
					}else{
						System.out.print ("no command #" + lastCmdIndex + " in history!\n");
						continue;
					}
				}
				System.out.print ("executing: \"" + currentCommand + "\":\n");
			}
			if (currentCommand.isEmpty()) {continue;} //don't react to empty commands
			// A command identical to the one just before it is not stored again. historyIndex is
			// the number shown in the prompt.
			final int previousHistoryIndex = historyIndex;
			if (0 == historyIndex || !currentCommand.equals (history[(historyIndex-1) % CLI_HISTORY_SIZE])) {
				history[historyIndex++ % CLI_HISTORY_SIZE] = currentCommand;
			}

			// Splits on single spaces, so repeated spaces produce empty arguments. Dispatch below
			// looks only at the first character, so "quit" acts like "q".
			final String[] command = currentCommand.split (" ");
			final long startTime = System.currentTimeMillis();
			try {
				switch (command[0].charAt(0)) {
					case 'f': try {
						final int numberOfSamples  = Integer.parseInt (command[2]);
						final int polymorphismsPerSample = Integer.parseInt (command[3]);
						VariantRepository.addRandomDataToVariantRepository (command[1], numberOfSamples, polymorphismsPerSample);
						System.out.print (command[1] + " edited");
					} catch (Exception e){
						System.out.print ("Syntax error in " + currentCommand);
						// Stepping back lets the next command overwrite the slot this failed
						// command took, if it took one.
						historyIndex = previousHistoryIndex;
						continue;
					}
						break;
					case 'w':
						VariantRepository.saveVariantRepository ("//localhost/commonStorage");
						System.out.print ("file(s) written");
						break;
					case 'l':
						VariantRepository.loadRepositoryFile (command[1]) ;
						System.out.print (command[1] + " loaded");
						break;
					case 'd': final File newFile = new File (command[2]);
						VariantRepository.createAndLoadVariantRepository (command[1], newFile, null);
						System.out.print (command[2] + "read, repository " + command[1] + " created");
						break;
					case 'm':
						final VariantLocation[] queryMulti = new VariantLocation [command.length - 1];
						for (int i = 1; i < command.length; i++) {
							queryMulti[i - 1] = new VariantLocation(command[i]);
						}
						final TreeSet<String> returnedMultiMembers = VariantRepository.intersect (queryMulti);
						if (null == returnedMultiMembers){
							System.out.print( "not found!");
						}else {
							for (final String m : returnedMultiMembers) { System.out.print (m + "\t"); }
						}
						break;
					case 'M': //counts intersection rather than showing the members
						final VariantLocation[] queryMultiCount = new VariantLocation [command.length - 1];
						for (int i = 1; i < command.length; i++) {
							queryMultiCount[i - 1] = new VariantLocation(command[i]);
						}
						final TreeSet<String> countedItems = VariantRepository.intersect (queryMultiCount);
						if (null == countedItems){
							System.out.print( "not found!");
						}else {
							System.out.print (countedItems.size() + " found.");
						}
						break;
					case 'R': //counts range rather than showing the members
						final VariantLocation rangeQuery = new VariantLocation (command [1]);
						final TreeSet<String> countedRangeItems = VariantRepository.getRange (rangeQuery);
						if (null == countedRangeItems){
							System.out.print( "not found!");
						}else {
							System.out.print (countedRangeItems.size() + " found.");
						}
						break;
					case 'r':
						final VariantLocation rangeQueryMembers = new VariantLocation (command [1]);
						final TreeSet<String> returnedRangeMembers = VariantRepository.getRange (rangeQueryMembers);
						if (null == returnedRangeMembers){
							System.out.print ("not found!");
						}else {
							for (final String m : returnedRangeMembers) { System.out.print (m + "\t"); }
						}
						break;
					case '#':
						System.out.print ("#####");
						break;
					case 'q':
						System.out.print ("Done for today.\nSee you!\n");
						// Only "q", or the end of input, leaves the loop.
						return;
					default:
						System.out.print ("unrecognized command: " + currentCommand);
						historyIndex = previousHistoryIndex;
				}
			}catch (Exception e){
				// Any failure in a command prints the trace and keeps the prompt running.
				e.printStackTrace();
				historyIndex = previousHistoryIndex;
			}
			final long endTime  = System.currentTimeMillis();
			// Converts milliseconds to seconds, e.g. 1500 ms prints 1.5.
			final double diff = (endTime - startTime) / 1000.0;

			System.out.print ("\n\t--> " + diff);
		}
	}

}
