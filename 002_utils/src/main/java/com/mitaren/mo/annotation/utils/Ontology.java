/*
 * Turns a list of OBO term frames into parent and child maps, a name map and a list of roots,
 * which the tree writer walks from each root. Every frame is first indexed by id, and a parent
 * counts only if its id is in that index. Terms marked obsolete are skipped when the maps are
 * built. A term with valid part_of parents uses only those; otherwise its is_a parents are used.
 */
package com.mitaren.mo.annotation.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obolibrary.oboformat.model.Clause;
import org.obolibrary.oboformat.model.Frame;
import org.obolibrary.oboformat.parser.OBOFormatConstants;

public class Ontology {
	/**
	 * Maps a parent id to its direct children, in the order the child frames appear in the list; a
	 * term with no children has no entry.
	 */
	Map<String, List<String>> mapSubClassesOfATerm = new HashMap<String, List<String>>();
	/**
	 * Every non-obsolete term gets an entry here, empty for roots and for terms none of whose
	 * parents was valid.
	 */
	Map<String, List<String>> mapSuperClassesOfATerm = new HashMap<String, List<String>>();
	
	/**
	 * Holds names only for roots and for terms with at least one kept parent. A term whose is_a
	 * parents all fell outside the index is in no children list, so no root ever reaches it.
	 */
	Map<String,String> mapOfNames=new HashMap<String,String>();
	Map<String,List<String>> mapOfSynonyms=new HashMap<String,List<String>>();
	
	/**
	 * Built from all frames, obsolete ones included, so parent checks and observation checks also
	 * accept obsolete ids.
	 */
	Map<String, Frame> validTermsMap;

	/**
	 * Roots and their names are appended together, so index i in each list refers to the same
	 * term; the parser numbers its tree files by this index.
	 */
	List<String> ontologyRoots = new ArrayList<String>();
	List<String> ontologyRootNames = new ArrayList<String>();		
	
	public Ontology(List<Frame> listOfTerms) {
		initialize(listOfTerms);
	}

	private void initialize(List<Frame> listOfTerms) {
		validTermsMap = getListOfTermsAsMap(listOfTerms);
		
		for (Frame termFrame : listOfTerms)  
		{
			String termId = termFrame.getId();
			String name = (String)termFrame.getTagValue(OBOFormatConstants.OboFormatTag.TAG_NAME); 
			
			Clause isObsolete = termFrame.getClause(OBOFormatConstants.OboFormatTag.TAG_IS_OBSELETE.getTag());			
			if (isObsolete!=null && isObsolete.getValue().toString().equals("true")) {
				continue;
			}	  
			Collection<Clause> isA_clauses = termFrame.getClauses(OBOFormatConstants.OboFormatTag.TAG_IS_A.getTag());

			// Check whether there are 'part of' relations			
			List<String> partOf_Terms  = getPartOfTerms(termFrame, validTermsMap);	
			
			
			
			List<String> superClasses = new ArrayList<String>();
			mapSuperClassesOfATerm.put(termId, superClasses);
			
			int contIsA = 0;
			int contFilteredIsA= 0;
			int contPartOf = 0;
			
			// part_of parents take precedence over is_a parents
			if (partOf_Terms.size() > 0) {
				for (String partOf_Term : partOf_Terms)  
				{
					contPartOf++;
					
					List<String> subclasses = mapSubClassesOfATerm.get(partOf_Term);
					if (subclasses == null) {
						subclasses = new ArrayList<String>();
						mapSubClassesOfATerm.put(partOf_Term, subclasses);
					}
					subclasses.add(termId);
					
					superClasses.add(partOf_Term);
				}				
			} else {
			for (Iterator<Clause> isA_clausesIterator = isA_clauses.iterator(); isA_clausesIterator.hasNext();)  
			{
				contIsA++;
				
				Clause cl = isA_clausesIterator.next();
				
				String clId = (String)cl.getValue();
				
				if (validTermsMap.get(clId) == null) {
					continue;
				}
				
				contFilteredIsA++;
				
				List<String> subclasses = mapSubClassesOfATerm.get(clId);
				if (subclasses == null) {
					subclasses = new ArrayList<String>();
					mapSubClassesOfATerm.put(clId, subclasses);
				}
				subclasses.add(termId);
				
				superClasses.add(clId);
				
			}
			}
			
			
			

			// A root has no is_a clause at all. A term whose is_a clauses all point outside the
			// index still counts them, so it is not a root.
			if (contIsA == 0 
					&& contPartOf==0
					) {
				System.out.println("Found root : " + name);
				ontologyRoots.add(termId);
				ontologyRootNames.add(name);
				
				mapOfNames.put(termId,name);
			}
			
			
			if (contFilteredIsA>0 || contPartOf>0) {
			    mapOfNames.put(termId,name);
			}
			
			
		}
						
		
	}

	/**
	 * A relationship clause holds the relation type as its first value and the target id as its
	 * second; only part_of targets found in the index are returned.
	 */
	private static List<String> getPartOfTerms(Frame termFrame, Map<String, Frame> validTermsMap) {
		Collection<Clause> relationship_clauses = termFrame.getClauses(OBOFormatConstants.OboFormatTag.TAG_RELATIONSHIP.getTag());

		List<String> result = new ArrayList<String>();
		for (Clause cl : relationship_clauses)  
		{
			String type = (String)cl.getValue();
			if (type.equals("part_of")) {
				String partOfTerm = (String)cl.getValue2();
				if (validTermsMap.get(partOfTerm) != null) {
					result.add(partOfTerm);
				}
			}
		}
		return result;
	}

	private static Map<String, Frame> getListOfTermsAsMap(
			List<Frame> listOfTerms) {
		Map<String, Frame> result = new HashMap<String, Frame>();
		for (Frame term : listOfTerms) {
			// When an id repeats, the later frame replaces the earlier one.
			result.put(term.getId(), term);
		}
		return result;
	}

	
	/**
	 * Adds one warning for each observed term absent from the index and then a total, without
	 * throwing; observations for such terms are never looked up when sizes are summed.
	 */
	public void validateObservations(Map<String, List<OntologyAndObservationsParser.ObservationItem>> mapOfOntologyObservations, 
			String allowedSubsetsCSV, List<String> logsAndWarnings) {
		
		// iterate over the list of observations and check that each observation term is part of the processed ontology
		Iterator<String> observedTerms = mapOfOntologyObservations.keySet().iterator();
		
		int countMismatches = 0;
		String subsetWarning = ""; 
		// With a subset filter, a term may be absent only because its frame was filtered out, so
		// the warnings then mention the subset configuration.
		if (allowedSubsetsCSV != null) {
			subsetWarning = "/allowed subset configuration"; 
		}
		
		while (observedTerms.hasNext()) {
			String observedTerm = observedTerms.next();
			
			if (validTermsMap.get(observedTerm) == null) {
				
				logsAndWarnings.add("WARNING: term [" + observedTerm + "] not found to be part of the given ontology" + subsetWarning); 
				countMismatches++;
			}
		}
		if (countMismatches > 0) {
			logsAndWarnings.add("WARNING: " + countMismatches + " terms not found to be part of the given ontology" + subsetWarning);
		}
	}
	
	
}
