/*
 * Adds ontology terms to the rows of a delimited results file. The constructor loads a mapping
 * file into a map from id to list of terms and, if a prefix is given, strips it from the keys.
 * addOterms then reads the input row by row, strips the input prefix from each id, looks it up
 * and, if nothing is found, tries the id cut at its last '.'. Matched rows get a quoted term
 * column, and may add observation lines. The counters are reset by each addOterms call and read
 * through the getters afterwards.
 */
package com.mitaren.mo.annotation.utils;

import com.mitaren.general.CsvReader;
import com.mitaren.general.CsvWriter;
import com.mitaren.general.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Results2OMapper {

	private String idColName;
	private String mappingIdPrefix;
	private String ontologyTermColName;
	private int totalNrEntries;
	private int totalAnnotatedEntries;
	private Map<String,List<String>> ids2OntologyGlobalMap;
	
	public Results2OMapper(String idColName, String mappingIdPrefix, String ontologyTermColName,
			String ontologyMappingFileName) throws IOException {
		this.idColName = idColName;
		this.mappingIdPrefix = mappingIdPrefix;
		this.ontologyTermColName = ontologyTermColName;
		ids2OntologyGlobalMap = CsvReader.csv2ListMap(ontologyMappingFileName, this.idColName, 
				true, this.ontologyTermColName, true, ";", ";");
		
		// Input ids are stripped in addOterms the same way, so both sides compare without their
		// prefixes; a null or blank prefix leaves the keys as loaded.
		if(mappingIdPrefix != null && !mappingIdPrefix.trim().equals(""))
			ids2OntologyGlobalMap = removePrefixFromKey(ids2OntologyGlobalMap,mappingIdPrefix);
		
	}
	
	public void addOterms(String inputFileName, String inputIdColumnName, String inputIdPrefix, String outputFileName, String outputObservationsFileName, String quantifColumn) throws IOException {
		CsvReader reader = new CsvReader(inputFileName,1);
		CsvWriter writer = null;
		CsvWriter observationsFileWriter = null;
		try {
			writer = new CsvWriter(outputFileName);
			if(outputObservationsFileName != null) {
				observationsFileWriter = new CsvWriter(outputObservationsFileName);
			}
			//Write header
			String header = reader.getHeaderLine(1) + reader.getSeparator() + "Ontology terms";
			writer.writeLine(header);
			if(observationsFileWriter != null) {
				observationsFileWriter.writeLine("Ontology Code\tObservation Code\tQuantification value\tQuantification code");
			}
			
			// Reset here so the getters report only the most recent call.
			totalNrEntries = 0;
			totalAnnotatedEntries = 0;
			
			while(reader.hasMoreLines()) {
				totalNrEntries++;
				String line = reader.getNextLine();
				String inputItemId = reader.getFieldValue(line,inputIdColumnName);
				//trim the inputIdPrefix from the inputItemId
				if(inputIdPrefix != null && !inputIdPrefix.trim().equals(""))
					inputItemId = Utils.removeLeadingPrefix(inputItemId, inputIdPrefix);
				
				List<String> oTermsList = ids2OntologyGlobalMap.get(inputItemId);
				// Fallback goes up one level only: "ABC.1.2" with no entry tries "ABC.1", never
				// "ABC".
				if(oTermsList == null && inputItemId.indexOf('.') > -1) {
					//try to get a "more generic", super-class id: the part before the last '.'
					String moreGenericOrSuperClassId = inputItemId.substring(0, inputItemId.lastIndexOf('.'));
					oTermsList = ids2OntologyGlobalMap.get(moreGenericOrSuperClassId);
				}
				
				if(oTermsList != null) {
					totalAnnotatedEntries++;
					String oTerms = Utils.listToString(oTermsList,"; ");
					// Terms are joined with "; " and wrapped in double quotes so the list stays a
					// single field even if it contains the separator.
					line += reader.getSeparator() + "\"" + oTerms + "\"";
					
					if(observationsFileWriter != null) {
						String quantificationValue;
						String quantificationCode = quantifColumn;
						if(quantifColumn != null && !quantifColumn.equals(""))
							//If a quantification value given from column indicated by quantifColumn
							quantificationValue = reader.getFieldValue(line,quantifColumn);
						else {
							//Otherwise it will be 1 by default, with the code "dummy"
							quantificationValue = "1";
							quantificationCode = "dummy";
						}
						
						// Observations are written only for a non-blank, non-zero value, so "0" or
						// "0.0" adds nothing. A non-numeric value makes parseDouble throw, which
						// ends the run; the finally block still closes the files.
						if(quantificationValue != null && quantificationValue.trim().length() > 0 && Double.parseDouble(quantificationValue) != 0) {
							// One tab-separated line per term, using the id after prefix
							// stripping, not the raw input value.
							for(String oTerm : oTermsList) {
								observationsFileWriter.writeLine(
										oTerm+"\t"+inputItemId+"\t"+quantificationValue+"\t"+quantificationCode);
							}
						}
					}

				}
				
				writer.writeLine(line);
			}
		}
		finally {
			// Writers stay null if opening them failed, hence the checks; the reader is always
			// opened before the try.
			reader.close();
			if(writer != null) writer.close();
			if(observationsFileWriter != null) {
				observationsFileWriter.close();
			}
		}
	}
	
	private Map<String,List<String>> removePrefixFromKey(Map<String,List<String>> map, String prefix) {
		Map<String,List<String>> result = new HashMap<String,List<String>>();
		Iterator<Map.Entry<String,List<String>>> entriesIterator = map.entrySet().iterator();
		while (entriesIterator.hasNext()) {
			Map.Entry<String,List<String>> entry = entriesIterator.next();
			// Only a leading prefix is removed. Keys that become equal after stripping keep only one
			// list; a later put replaces the earlier one.
			result.put(Utils.removeLeadingPrefix(entry.getKey(), prefix),entry.getValue());
		}
		return result;
	}
	
	public int getTotalNrEntries() {
		return totalNrEntries;
	}

	public int getTotalAnnotatedEntries() {
		return totalAnnotatedEntries;
	}

}
