package com.mitaren.mo.annotation.utils;

import com.mitaren.general.CsvReader;
import com.mitaren.general.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obolibrary.oboformat.model.Clause;
import org.obolibrary.oboformat.model.Frame;
import org.obolibrary.oboformat.model.OBODoc;
import org.obolibrary.oboformat.parser.OBOFormatConstants;
import org.obolibrary.oboformat.parser.OBOFormatParser;
import org.obolibrary.oboformat.parser.OBOFormatParserException;

/**
 * Reads an OBO ontology and an optional observations table, and writes one nested JSON tree per
 * root. logsAndWarnings keeps growing across calls on the same instance.
 */
public class OntologyAndObservationsParser {

	List<String> logsAndWarnings = new ArrayList<String>();

	// Observation items are written as leaf children under their terms
	private boolean addObservationsToTree;
	// A leaf's size is its quantification value instead of 1
	private boolean sizeObservationsByQuantification;
	// Spaces are removed from the observations' ontology codes before they are matched with term ids
	private boolean removeSpacesFromOntologyCodes;

	public OntologyAndObservationsParser() {
		this(false, false, false);
	}

	public OntologyAndObservationsParser(boolean addObservationsToTree, boolean sizeObservationsByQuantification,
			boolean removeSpacesFromOntologyCodes) {
		this.addObservationsToTree = addObservationsToTree;
		this.sizeObservationsByQuantification = sizeObservationsByQuantification;
		this.removeSpacesFromOntologyCodes = removeSpacesFromOntologyCodes;
	}

	protected static OBODoc parseOBOFile(String fn) throws IOException, OBOFormatParserException {
		return parseOBOFile(fn, false);
	}

	/**
	 * Throws if the parser returns no document, or if there are no term frames and
	 * allowEmptyFrames is false.
	 */
	protected static OBODoc parseOBOFile(String fn, boolean allowEmptyFrames) throws IOException, OBOFormatParserException {

		InputStream inputStream = new FileInputStream(new File(fn));

		OBOFormatParser p = new OBOFormatParser();
		OBODoc obodoc;
		try {
			obodoc = p.parse(new BufferedReader(new InputStreamReader(inputStream)));
		} finally {
			inputStream.close();
		}
		
		if (obodoc == null) {
			throw new RuntimeException("The obodoc should not be null");
		}

		if (obodoc.getTermFrames().size() == 0) {
			if (!allowEmptyFrames) {
				throw new RuntimeException("Term frames should not be empty.");
			}
		}

		return obodoc;
	}
	
	
	/**
	 * A frame is kept if it has no subset clause, if allowedSubsetsCSV is null, or if one of its
	 * subset names is one of the comma-separated names of allowedSubsetsCSV.
	 */
	private List<Frame> getFilteredListOfFrames(OBODoc obodoc, String allowedSubsetsCSV) {
		List<Frame> result = new ArrayList<Frame>();
		List<String> allowedSubsets = allowedSubsetsCSV == null ? null : Arrays.asList(allowedSubsetsCSV.split("\\s*,\\s*"));
		
		Iterator<Frame> termFrameIterator = obodoc.getTermFrames().iterator();
		
        int count = 0;
		while (termFrameIterator.hasNext()) {
			Frame termFrame = termFrameIterator.next();
			
			Collection<Clause> subset_clauses = termFrame.getClauses(OBOFormatConstants.OboFormatTag.TAG_SUBSET.getTag());

			if (subset_clauses != null && subset_clauses.size() != 0) {
			
				for (Clause subset_clause : subset_clauses) {
        			if (allowedSubsets == null || allowedSubsets.contains(subset_clause.getValue())) {
						result.add(termFrame);
        				break;
        			}
				}
			} else {
				result.add(termFrame);								
			}
			count++;
        }
		
		logsAndWarnings.add("INFO: Continuing with " +  result.size() + " of "  + count + " after filtering..."); 
		
		return result;
	}
	
	
	/**
	 * Returns the root names in file order: onto_tree0.json belongs to the first name. maxDepth
	 * limits how many levels get a children array.
	 */
	public List<String> parseOntologyAndObservations(String ontologyFileName, String observationsFileName, 
			String outputDir, int maxDepth, String allowedSubsetsCSV
			) throws Exception 
			{
		return parseOntologyAndObservations(ontologyFileName, observationsFileName, outputDir, maxDepth,
				allowedSubsetsCSV, SizeCalculator.SIMPLE_SIZING, -1);
			}

	/**
	 * The full form: sizeCalculator names the sizing rule, and maxObservationsPerTerm caps the
	 * observation leaves written under one term, -1 for all.
	 */
	public List<String> parseOntologyAndObservations(String ontologyFileName, String observationsFileName, 
			String outputDir, int maxDepth, String allowedSubsetsCSV, SizeCalculator sizeCalculator,
			int maxObservationsPerTerm) throws Exception 
			{

		// Get the OBODoc:
		OBODoc obodoc = parseOBOFile(ontologyFileName); 

		// Get the Frames (this is ontology terms):
		if (obodoc.getTermFrames() == null || obodoc.getTermFrames().size() == 0) {
			throw new RuntimeException("Error while parsing OBO file. No terms found. File: " 
					+ ontologyFileName);
		}
			
		List<Frame> listOfTerms = getFilteredListOfFrames(obodoc, allowedSubsetsCSV);
		
		Ontology ontology = new Ontology(listOfTerms); 		
		
		Map<String, List<ObservationItem>> mapOfOntologyObservations = null;
		if (observationsFileName != null) {
			mapOfOntologyObservations = getOntologyObservationsMap(observationsFileName, removeSpacesFromOntologyCodes);

			ontology.validateObservations(mapOfOntologyObservations, allowedSubsetsCSV, logsAndWarnings);
		}

		Map <String, Integer> mapOfSizes = new HashMap<String, Integer>();
		
		Iterator<Frame> termFrameIterator = listOfTerms.iterator();
		while (termFrameIterator.hasNext()) {
			
			Frame termFrame = termFrameIterator.next();
			
			String termId = termFrame.getId();
			
			// Each term's size is recomputed by recursion. A descendant reachable along several
			// paths is counted once per path.
			int size = getSumChildrenSize(termId, ontology.mapSubClassesOfATerm, mapOfOntologyObservations);
			
			
			// Terms of size 0 stay out of the map. The tree writer treats a missing entry as a
			// branch to prune.
			if (size > 0) {
				mapOfSizes.put(termId, size);
			}			
		}
		
		Utils.makeOutputFolderStructure(outputDir);
		
		// write the JSON for visualisation
		for (int i=0; i<ontology.ontologyRoots.size(); i++) {
			String root = ontology.ontologyRoots.get(i);
			writeOntologyAsJSONForOntologyCircles(root, 
					ontology.mapOfNames, ontology.mapSuperClassesOfATerm , 
					mapOfSizes, ontology.mapSubClassesOfATerm, 
					outputDir + "/onto_tree" + i + ".json",
					maxDepth, addObservationsToTree ? mapOfOntologyObservations : null,
					sizeObservationsByQuantification, maxObservationsPerTerm
					);			
		}

		return ontology.ontologyRootNames;
			}
	
	
	
	
	/**
	 * One quantified observation. Rows with the same observation and quantification code share one
	 * instance, even under different ontology codes.
	 */
	public static class ObservationItem {
		private String observationCode;
		private double quantificationValue;
		public String getQuantificationCode() {
			return quantificationCode;
		}

		private String quantificationCode;

		public ObservationItem(String observationCode, double quantificationValue, String quantificationCode) {
			this.observationCode = observationCode;
			this.quantificationValue = quantificationValue;
			this.quantificationCode = quantificationCode;
		}

		public double getQuantificationValue() {
			return quantificationValue;
		}
		
		public String getObservationCode() {
			return observationCode;
		}

		
	}
	

	
	/**
	 * Groups rows by "Ontology Code". A repeated row for the same ontology code adds the shared
	 * item again, so it counts twice in the sizes.
	 */
	private static Map<String, List<ObservationItem>> getOntologyObservationsMap(String observationsFileName,
			boolean removeSpacesFromOntologyCodes) throws NumberFormatException, IOException {
		CsvReader reader = new CsvReader(observationsFileName, 1);
		
		try {
			Map<String, ObservationItem> observationsMap = new HashMap<String, ObservationItem>();
			Map<String, List<ObservationItem>> result = new HashMap<String, List<ObservationItem>>();
			while (reader.hasMoreLines()) {
				String line = reader.getNextLine();
	
				String key = reader.getFieldValue(line, "Ontology Code"); 
				if (removeSpacesFromOntologyCodes) {
					key = key.replaceAll(" ", "");
				}
	
				String observationCode = reader.getFieldValue(line, "Observation Code"); 
				String quantificationCode = reader.getFieldValue(line, "Quantification code"); 
				String combinedCode = observationCode + "," + quantificationCode;
				ObservationItem observationItem = observationsMap.get(combinedCode);
				// Parsed before the lookup, so a bad number throws on any row, not only on new
				// items.
				double quantificationValue = Double.parseDouble(reader.getFieldValue(line, "Quantification value"));
				if (observationItem == null) {
					observationItem = new ObservationItem(observationCode, quantificationValue, quantificationCode);
					observationsMap.put(combinedCode, observationItem);
				} else {
					// Exact comparison: the same observation must carry an identical parsed value
					// wherever it appears.
					if (observationItem.getQuantificationValue() != quantificationValue) {
						throw new RuntimeException("Error in data: unexpected ambiguity. Observation item [" + observationItem 
								+ "] has more than one quantification value.");
					}
				}
				
				List<ObservationItem> observationItems = result.get(key);
				if (observationItems == null) {
					observationItems = new ArrayList<ObservationItem>();
					result.put(key, observationItems);
				}
				observationItems.add(observationItem);
			}
	
			return result;
		} finally {
			reader.close();
		}
	}	
	

	
	
	private static void writeOntologyAsJSONForOntologyCircles(String rootTerm, 
			Map<String, String> mapOfNames, Map<String, List<String>> mapSuperClassesOfATerm, 
			Map<String, Integer> mapOfSizes, Map<String, List<String>> mapSubClassesOfATerm, String outputJSONFileName, int maxDepth,
			Map<String, List<ObservationItem>> observationsInTree, boolean sizeObservationsByQuantification, int maxObservationsPerTerm) throws IOException {
		
		FileWriter writer = new FileWriter(outputJSONFileName);
		try {
			writeJSONFormatForTerm(writer, rootTerm , 
					mapOfNames, mapSuperClassesOfATerm, 
					mapOfSizes, mapSubClassesOfATerm, 0, maxDepth,
					observationsInTree, sizeObservationsByQuantification, maxObservationsPerTerm);
		} finally {
			writer.close();
		}
	}

	
	/**
	 * Writes the name and superclass count, then either a children array or the term's size. Depth
	 * starts at 0. With maxDepth 3, the root and the next two levels write children arrays, and
	 * terms three levels below the root write a size. A term whose filtered list is empty writes
	 * an empty children array and no size. With observationsInTree, the term's observation items
	 * follow its subclasses in the children array as leaves.
	 */
	private static void writeJSONFormatForTerm(FileWriter writer,
			String term, 
			Map<String, String>  mapOfNames, 
			Map<String, List<String>> mapSuperClassesOfATerm, 
			Map<String, Integer> mapOfSizes, 
			Map<String, List<String>> mapSubClassesOfATerm, int currentDepth, int maxDepth,
			Map<String, List<ObservationItem>> observationsInTree, boolean sizeObservationsByQuantification, int maxObservationsPerTerm) throws IOException {
		
		List<String> children = getFilteredChildrenList(term, mapSubClassesOfATerm, mapOfSizes, mapSuperClassesOfATerm, observationsInTree);
		List<ObservationItem> observationItems = observationsInTree == null ? null : observationsInTree.get(term);
		if (observationItems != null && maxObservationsPerTerm >= 0 && observationItems.size() > maxObservationsPerTerm) {
			observationItems = observationItems.subList(0, maxObservationsPerTerm);
		}
		
		String topPart = "{\"name\":\"" + String.valueOf(mapOfNames.get(term)).replace("\\", "\\\\").replace("\"", "\\\"") + "\","	
				+ "\"nrSuperclasses\":\"" + mapSuperClassesOfATerm.get(term).size() + "\","
				;		

		writer.write(topPart + "\n");
		
		currentDepth++;
		
		
		if ((children != null || observationItems != null) && currentDepth <= maxDepth) {
			writer.write("\"children\":[");
			
			String separator = "";
			for (int i=0; children != null && i<children.size(); i++) {
				String childTerm = children.get(i);
				
				writer.write(separator);
				writeJSONFormatForTerm(writer, childTerm, mapOfNames, mapSuperClassesOfATerm, mapOfSizes, mapSubClassesOfATerm, currentDepth, maxDepth,
						observationsInTree, sizeObservationsByQuantification, maxObservationsPerTerm);
				separator = ",";
			}
			for (int i=0; observationItems != null && i<observationItems.size(); i++) {
				ObservationItem item = observationItems.get(i);
				writer.write(separator + "{\"name\":\"" + item.getObservationCode() + "\",\"size\":"
						+ (sizeObservationsByQuantification ? item.getQuantificationValue() : 1) + "}\n");
				separator = ",";
			}
			writer.write("]");			
		} else {			
			// A child reaches this line only if it kept a positive size entry in
			// getFilteredChildrenList; a root without a size entry writes size 0.
			int finalSize = mapOfSizes.getOrDefault(term, 0);
					
			
			writer.write("\"size\":" + finalSize); 
		}
		
		writer.write("}\n");
	}

	/**
	 * Returns null when the term has no subclass list; otherwise returns the children with a
	 * positive size. A child with several parents is kept only under the parent whose size equals
	 * getMaxSuperclassSize. A child whose own filtered list comes back empty is dropped, while a
	 * child with no subclass list, or with observations in the tree, is kept.
	 */
	private static List<String> getFilteredChildrenList(String term, Map<String, List<String>> mapSubClassesOfATerm, Map<String, Integer> mapOfSizes, Map<String, List<String>> mapSuperClassesOfATerm,
			Map<String, List<ObservationItem>> observationsInTree) {
		List<String> children = mapSubClassesOfATerm.get(term);

		if (children == null) {
			return null;
		}

		List<String> result = new ArrayList<String>();
		
		// A term without a size entry (a root of size 0) has no sized children.
		int termSize = mapOfSizes.getOrDefault(term, 0);
		
		for (String child : children) {
			if (mapOfSizes.get(child) != null && mapOfSizes.get(child) > 0) {

				// if there are multiple super classes to the given child
				// keep the child only under the superclass whose size is the largest of its superclasses

				List<String> superClasses = mapSuperClassesOfATerm.get(child);
				if (superClasses != null && superClasses.size() != 1) {


					if (termSize != getMaxSuperclassSize(superClasses, mapOfSizes, child)) {
						continue;
					}
				}
				
				List<String> filteredChildren = getFilteredChildrenList(child, mapSubClassesOfATerm, mapOfSizes, mapSuperClassesOfATerm, observationsInTree);
				if (filteredChildren == null || filteredChildren.size() > 0
						|| (observationsInTree != null && observationsInTree.get(child) != null)) {
					result.add(child);				
				}
			}
		}
		
		return result;

	}

	/**
	 * Throws if a parent has no size. That cannot happen for a sized child's parents, because a
	 * parent's size includes every descendant's.
	 */
	private static int getMaxSuperclassSize(List<String> superClasses, Map<String, Integer> mapOfSizes, String child) {
		
		int maxSize = 0;
		for (String superClass : superClasses) {
			if (mapOfSizes.get(superClass) == null) {
				throw new RuntimeException("unexpected error: " + superClass + " has no computed size. Child :" + child);
			}
			
			int sizeSuperClass = mapOfSizes.get(superClass);
			
			if (sizeSuperClass > maxSize) {
				maxSize = sizeSuperClass;
			}
		}

		return maxSize;
	}	

	
	/**
	 * A term's size is its own weight plus the sizes of all its subclasses, recursively. Without
	 * observations each term weighs 2, so a term with two leaf children sums to 6. With
	 * observations, a term's own weight is the number of items listed under its id.
	 */
	private static int getSumChildrenSize(String term, Map<String, List<String>> mapSubClassesOfATerm, Map<String, List<ObservationItem>> mapOfOntologyObservations) {

		int size;
		
		if (mapOfOntologyObservations == null) {
			size = 2;
		} else {
			size = 0;
			List<ObservationItem> observationItems = mapOfOntologyObservations.get(term);
			if (observationItems != null) {
				size = observationItems.size();
			} 
		}
		
		
			
		List<String> children = mapSubClassesOfATerm.get(term);
		
		if (children != null) {
			for (int i=0; i<children.size(); i++) {
				String childTerm = children.get(i);
								
				size+=getSumChildrenSize(childTerm, mapSubClassesOfATerm, mapOfOntologyObservations);
			}
		}
		return size;
	}	
}
