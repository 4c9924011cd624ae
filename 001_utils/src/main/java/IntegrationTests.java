/*
 * Runs end-to-end chains over test data: ids are mapped to terms, the resulting observations file
 * is fed to an ontology parser that writes JSON files, and those files are read back and compared
 * with the observations. The GO chain is checked for its count of distinct codes and for each
 * code's number of distinct terms; the KEGG and LipidMaps chains only have to finish without
 * throwing. Helper methods turn tabular class listings into a child-to-parents map and write it as
 * an OBO file, which the metabolomics test then uses as its ontology. All paths are relative to
 * the working directory.
 */
import com.mitaren.general.CsvReader;
import com.mitaren.general.Utils;
import com.mitaren.mo.annotation.utils.OntologyAndObservationsParser;
import com.mitaren.mo.annotation.utils.SizeCalculator;
import com.mitaren.mo.annotation.utils.TermMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.Assert;
import org.junit.Test;

public class IntegrationTests {

	
	/**
	 * Maps the proteins to GO terms, parses the observations twice with two flag settings, then
	 * chains two KEGG mappings.
	 */
	@Test
	public void test_proteinID2GO_PHAEODACTYLUM() throws Exception {
		String inputFileName = "test/data/integration/uniprot2GO/Quantifere_on_data_24_and_data_27__Proteins_list.csv";
		String uniprotIdColumnName = "protein";
		
		String fullUniProt2GOmappingFileName = "test/data/integration/uniprot2GO/uniprot-taxonomy-2850_Phaeodactylum_tricornutum.tsv";
		String outputFileName = "test/data/integration/uniprot2GO/result/quantifere_PHAEODACTYLUM_WITH_GO_terms.csv";
		String outputGOEvidenceFileName = "test/data/integration/uniprot2GO/result/ontology_PHAEODACTYLUM_observations_file.tsv";
		String quantifColumn ="all_peps__n1_";
		
		// Entry is the id column and Gene ontology IDs the term column of the mapping file.
		TermMapper mapper = new TermMapper("Entry", null, "Gene ontology IDs", fullUniProt2GOmappingFileName);
		
		mapper.addTerms(inputFileName, uniprotIdColumnName, null, outputFileName, outputGOEvidenceFileName, quantifColumn, "Mapped terms");
		
		String ontologyFileName = "test/data/GOAndObservationsParser/gene_ontology.1_2.obo"; 
		// The observations written just above are the parser's input, so the mapping must run
		// first.
		String observationsFileName = outputGOEvidenceFileName; 
		String outputFolder = "test/data/integration/GOAndObsParser/results_with_observations";
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser(true, false, false);
		// Writes JSON into outputFolder, which the helpers below read back; the second run further
		// down writes to the same folder.
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, outputFolder, 20, null, SizeCalculator.SIMPLE_SIZING, -1);
		
		//Test that number of codes is OK:
		int nrUniqueCodes = getNrUniqueUniprotCodes(outputFolder);
		// Three distinct codes are expected across all JSON files in the folder.
		Assert.assertEquals(3L, nrUniqueCodes);
		
		//also test that each Uniprot code in the input file has all its annotations in the JSON output file:
		Map<String, List<String>> annotationsAccordingToInput = getAnnotationsAccordingToInput(observationsFileName);
		// Maps each code to the distinct terms it hangs under in the JSON trees.
		Map<String, List<String>> annotationsAccordingToJSONOutput = getAnnotationsAccordingToOutput(outputFolder);
		//check each of the protein codes:
		Iterator<String> proteinCodeIterator = annotationsAccordingToInput.keySet().iterator();
		while(proteinCodeIterator.hasNext()){
			String proteinCode = proteinCodeIterator.next();
			//check size of annotations is the same:
			int nrOriginalAnnotations = annotationsAccordingToInput.get(proteinCode).size();
			// get returns null when a code from the observations is absent from the JSON, so that
			// case ends the test with a NullPointerException rather than a failed assertion.
			int nrAnnotationsInJSONOutput = annotationsAccordingToJSONOutput.get(proteinCode).size();
			// Prefixing the code to both counts makes a failure message show which protein
			// differs, e.g. Q9CQV8:2 against Q9CQV8:1.
			Assert.assertEquals(proteinCode + ":" + nrOriginalAnnotations, proteinCode + ":" + nrAnnotationsInJSONOutput);
		}
		
		//Test again with different parser settings:
		ontoParser = new OntologyAndObservationsParser(true, true, false);
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, outputFolder, 20, null, SizeCalculator.SIMPLE_SIZING, -1);
		//Test that number of codes is OK:
		nrUniqueCodes = getNrUniqueUniprotCodes(outputFolder);		
		Assert.assertEquals(3L, nrUniqueCodes);
		
		// The JSON is read again after the second parse, so the comparison reflects the new
		// settings.
		annotationsAccordingToInput = getAnnotationsAccordingToInput(observationsFileName);
		annotationsAccordingToJSONOutput = getAnnotationsAccordingToOutput(outputFolder);
		//check each of the protein codes:
		proteinCodeIterator = annotationsAccordingToInput.keySet().iterator();
		while(proteinCodeIterator.hasNext()){
			String proteinCode = proteinCodeIterator.next();
			//check size of annotations is the same:
			int nrOriginalAnnotations = annotationsAccordingToInput.get(proteinCode).size();
			int nrAnnotationsInJSONOutput = annotationsAccordingToJSONOutput.get(proteinCode).size();
			Assert.assertEquals(proteinCode + ":" + nrOriginalAnnotations, proteinCode + ":" + nrAnnotationsInJSONOutput);
		}
		
		//SECOND MAPPING STEP: map to KEGG KOs
		//get quantifiere output as input observations for the Onto visualizer...
		String fullUniProt2KEGGKOmappingFileName = "test/data/FUEL_files/uniprot_orthology_list.tsv";
		// The mapping file's id column is uniprot and its term column kegg ko code; the result is
		// not checked.
		mapper = new TermMapper("uniprot","up:", "kegg ko code", fullUniProt2KEGGKOmappingFileName);
		outputFileName = "test/data/integration/uniprot2KEGG/result/quantifere_PHAEODACTYLUM_WITH_KEGG_KO_terms.csv";
		String outputEvidenceFileName = "test/data/integration/uniprot2KEGG/result/ontology_PHAEODACTYLUM_KEGG_KO_observations_file.tsv";
		mapper.addTerms(inputFileName, uniprotIdColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn,"Mapped terms");
		
		//Let's try to map the inferred GO terms from previous step to KEGG Ko's too...
		String fullGOt2KEGGKOmappingFileName = "test/data/FUEL_files/orthology_go.list";
		mapper = new TermMapper("go term","go:", "kegg ko code", fullGOt2KEGGKOmappingFileName);
		//use output of previous step as input (as we want to propagate the results):
		inputFileName = outputGOEvidenceFileName;  
		outputFileName = "test/data/integration/GO2KEGG/result/quantifere_PHAEODACTYLUM_WITH_KEGG_KO_terms.csv";
		outputEvidenceFileName = "test/data/integration/GO2KEGG/result/ontology_PHAEODACTYLUM_KEGG_KO_observations_file.tsv";
		// Ids come from the Ontology Code column and quantities from Quantification value,
		// matching the header the mapper writes for observations files.
		mapper.addTerms(inputFileName, "Ontology Code", "GO:", outputFileName, outputEvidenceFileName, "Quantification value","Mapped terms");
		
	}

	/**
	 * Counts distinct codes over every JSON file in the folder; a code found in several files
	 * counts once.
	 */
	private int getNrUniqueUniprotCodes(String outputFolder) throws IOException, ParseException {
		return getAnnotationsAccordingToOutput(outputFolder).keySet().size();
	}

	/**
	 * Collects code-to-terms over every file in the folder, merging all files into one shared map.
	 * Each file must parse as a JSON object with a children array at its top. File.list returns
	 * null for a missing folder, so the folder must exist before this runs.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<String>> getAnnotationsAccordingToOutput(
			String outputFolder) throws IOException, ParseException {
		Map<String, List<String>> proteinAnnotations = new HashMap<String, List<String>>();
		//read all files and check if uniprot codes appear:
		String[] fileNames = new File(outputFolder).list();
		for(String fileName : fileNames){
			
			JSONParser parser = new JSONParser();
			String jsonString = Utils.file2String(new FileInputStream(outputFolder + "/" + fileName));
			JSONObject jsonObject = (JSONObject) parser.parse(jsonString);
	        
			JSONArray children = (JSONArray) jsonObject.get("children");
	        
	    	// Starts the walk at the root, whose name becomes the term of its direct children.
	    	updateProteinAnnotationsMap(proteinAnnotations, jsonObject, children);
		}
		return proteinAnnotations;
	}

	/**
	 * Walks the tree depth-first and records each node whose name looks like a code under the name
	 * of its direct parent node. A name counts only when it is exactly six characters long and
	 * holds a run of uppercase letters or digits. The first such run is stored, so Q9CQV8 is
	 * stored whole. Each term is kept once per code, so reaching a code twice under one parent
	 * adds nothing.
	 */
	@SuppressWarnings("unchecked")
	private void updateProteinAnnotationsMap(
			Map<String, List<String>> proteinAnnotations,
			JSONObject parentJsonObject, JSONArray children) {
		String annotationCode =  (String) parentJsonObject.get("name");
        for(Object child : children){
        	JSONObject jsonChild = (JSONObject)child;
			String itemName =  (String) jsonChild.get("name");
        	//search for uniprot ID:
        	Pattern expr = Pattern.compile("[A-Z0-9]+");
        	Matcher matcher = expr.matcher(itemName);
        	// The length test runs first, so for any other length the pattern is not even tried.
        	if (itemName.length() == 6 && matcher.find()){
        		String proteinCode = matcher.group(0);
        		List<String> annotations = proteinAnnotations.get(proteinCode);
        		if (annotations == null){
        			annotations = new ArrayList<String>();
        			proteinAnnotations.put(proteinCode, annotations);
        		}
        		if(!annotations.contains(annotationCode)){
        			annotations.add(annotationCode);
        		}
        	}
        	//recursive call for all child nodes!
        	Object grandChildren = jsonChild.get("children");
        	// A node without children ends the recursion. Otherwise the child becomes the parent,
        	// so its own children record its name as their term.
        	if(grandChildren != null){
        		updateProteinAnnotationsMap(proteinAnnotations, jsonChild, (JSONArray)grandChildren);
        	}
        }
	}

	/**
	 * Builds the same code-to-terms shape from the observations file, taking Observation Code as
	 * the code and Ontology Code as the term. Repeated pairs are stored once, as in the JSON walk,
	 * so both sides count distinct terms.
	 */
	private Map<String, List<String>> getAnnotationsAccordingToInput(
			String observationsFileName) throws IOException {
		CsvReader reader = new CsvReader(observationsFileName, 1);
		Map<String, List<String>> proteinAnnotations = new HashMap<String, List<String>>();
		while(reader.hasMoreLines()){
			String line = reader.getNextLine();
			String proteinCode = reader.getFieldValue(line, "Observation Code");
			String annotation = reader.getFieldValue(line, "Ontology Code");
    		List<String> annotations = proteinAnnotations.get(proteinCode);
    		if (annotations == null){
    			annotations = new ArrayList<String>();
    			proteinAnnotations.put(proteinCode, annotations);
    		}
    		if(!annotations.contains(annotation)){
    			annotations.add(annotation);
    		}
		}
		return proteinAnnotations;
	}

	/**
	 * Maps lipid formulas to four LipidMaps class columns, builds an OBO ontology from the same
	 * table and parses the observations against it, then maps observed terms on to KEGG compounds
	 * twice; nothing is asserted.
	 */
	@Test
	public void test_METABOLOMICS_PHAEODACTYLUM() throws Exception {
		//MAP THE FORMULAS TO LIPID MAPS CLASSES:
		String inputFileName = "test/data/integration/metabolomics/lipodomics__masses_RT_algae.tsv";
		String idColumnName = "Molecular formula (Neutral)";
		String lipidMapsFile = "test/data/integration/metabolomics/LMSD_20130306_All_FIXED.tsv";
		String fullMappingFileName = lipidMapsFile;
		String outputFileName = "test/data/integration/metabolomics/result/ids_WITH_LIPIDMAPS_terms.tsv";
		String outputEvidenceFileName = "test/data/integration/metabolomics/result/OBS_ids_WITH_LIPIDMAPS_terms.tsv";
		String quantifColumn ="";
		
		TermMapper mapper = new TermMapper("FORMULA", null, "CATEGORY,MAIN_CLASS,SUB_CLASS,CLASS_LEVEL4", fullMappingFileName);
		 
		mapper.addTerms(inputFileName, idColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn, "Mapped terms");
		
		//Use ontology & observations to check if all lipids classes (categories, main classes, sub classes and class level 4) 
		//contained in the input file could be matched to a lipid classification:
		
		//parse LipidMaps file to OBO:
		 
		String outputObo = lipidMapsFile + "_simple.obo";
		// The OBO file is written next to the LipidMaps table and must exist before the parser
		// below reads it.
		lipidMapsToObo(lipidMapsFile, outputObo);
		
		String ontologyFileName = outputObo;
		String observationsFileName = outputEvidenceFileName;
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser(true, false, true);
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, "test/data/integration/metabolomics/result_lipidmaps_onto", 10, null, SizeCalculator.SIMPLE_SIZING, -1);
		
		
		//Next, map the lipid maps terms found above to a list of Kegg compounds:
		inputFileName = outputEvidenceFileName;
		idColumnName = "Ontology Code";
		 fullMappingFileName = "test/data/integration/metabolomics/Galaxy8-[Galaxy28-[lipidmaps_compound_(1).list].tabular].tabular";
		 outputFileName = "test/data/integration/metabolomics/result/ids_WITH_KEGG_COMPOUND_terms.tsv";
		 outputEvidenceFileName = "test/data/integration/metabolomics/result/OBS_ids_WITH_KEGG_COMPOUND_terms.tsv";
		 quantifColumn ="";
		mapper = new TermMapper("LIPIDMAPS ID", "lipidmaps:", "KEGG COMPOUND", fullMappingFileName);
		mapper.addTerms(inputFileName, idColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn, "Mapped terms");
		
		//Also try with subclasses instead of individual lipids
		inputFileName = "test/data/integration/metabolomics/Galaxy7-[Galaxy40-[Set_26_simplified_to_subclasses.txt].tabular]-";
		idColumnName = "Ontology Code";
		 fullMappingFileName = "test/data/integration/metabolomics/Galaxy8-[Galaxy28-[lipidmaps_compound_(1).list].tabular].tabular";
		 outputFileName = "test/data/integration/metabolomics/result/SUBCLASS_IDS_WITH_KEGG_COMPOUND_terms.tsv";
		 outputEvidenceFileName = "test/data/integration/metabolomics/result/SUBCLASS_OBS_ids_WITH_KEGG_COMPOUND_terms.tsv";
		 quantifColumn ="";
		mapper = new TermMapper("LIPIDMAPS ID", "lipidmaps:", "KEGG COMPOUND", fullMappingFileName);
		mapper.addTerms(inputFileName, idColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn, "Mapped terms");
		
	}
	
	
	/**
	 * Turns each LipidMaps row into four parent-child links, from a fixed Lipidmaps root down
	 * through CATEGORY, MAIN_CLASS, SUB_CLASS and CLASS_LEVEL4, then writes them as OBO. For a row
	 * with CATEGORY Fatty Acyls [FA] and MAIN_CLASS Fatty Acids and Conjugates [FA01], the second
	 * term is written with is_a: FattyAcyls[FA] ! Fatty Acyls.
	 */
	private void lipidMapsToObo(String lipidMapsFile, String outputObo) throws IOException {
		//parse input; create map of class relations
		Map<String, List<String>> mapSuperClassesOfATerm = new HashMap<String, List<String>>();
		// The root is seeded with no parents so it is written as a term without is_a lines;
		// storeParentChild only adds children as keys, and the root is never a child.
		mapSuperClassesOfATerm.put("Lipidmaps", new ArrayList<String>());

		CsvReader reader = new CsvReader(lipidMapsFile, "\t", 1);
		while(reader.hasMoreLines()){
			String line = reader.getNextLine();
			
			String parentTerm = "Lipidmaps";
			String childTerm = reader.getFieldValue(line, "CATEGORY");
			// Each level's parent is read again from the row, so a child listed under different
			// parents across rows keeps all of them.
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "CATEGORY");
			childTerm = reader.getFieldValue(line, "MAIN_CLASS");
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "MAIN_CLASS");
			childTerm = reader.getFieldValue(line, "SUB_CLASS", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "SUB_CLASS", true);
			childTerm = reader.getFieldValue(line, "CLASS_LEVEL4", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
		}
		
		// Fixed OBO preamble; its closing blank line separates it from the first [Term] stanza.
		String header = "format-version: 0.1 \n" +
		"data-version: 2014-06-20 \n" +
		"date: 17:11:2013 14:11 \n" +
		"saved-by: sam doe \n" +
		"auto-generated-by: lipidmaps2obo\n" +
		"default-namespace: lipidmaps_ontology\n" +
		"ontology: lipidmapso\n\n";

		//dump to OBO file:
		writeMapOfClassRelationsToObo(header, "lipidmaps_ontology", mapSuperClassesOfATerm, outputObo);
	}
	
	
	/**
	 * Writes an OBO file from the OTU listing with nothing asserted, so it fails only on an
	 * exception, such as a value at one level whose level above is null.
	 */
	@Test
	public void test_otu2Obo() throws IOException {
		String otuFile = "test/data/OTU/otu_id_to_greengenes.txt";
		String outputObo = otuFile + "_simple.obo";
		
		otuToObo(otuFile, outputObo);
		
	}

	/**
	 * Follows the scheme of lipidMapsToObo, but reads a semicolon-separated file and builds seven
	 * taxonomy levels below a LIFE root.
	 */
	private void otuToObo(String otuFile, String outputObo) throws IOException {
		//parse input; create map of class relations
		Map<String, List<String>> mapSuperClassesOfATerm = new HashMap<String, List<String>>();
		mapSuperClassesOfATerm.put("LIFE", new ArrayList<String>());

		CsvReader reader = new CsvReader(otuFile, ";", 1);
		while(reader.hasMoreLines()){
			String line = reader.getNextLine();
			
			String parentTerm = "LIFE";
			String childTerm = reader.getFieldValue(line, "kingdom");
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "kingdom");
			childTerm = reader.getFieldValue(line, "phylus");
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "phylus");
			childTerm = reader.getFieldValue(line, "class", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "class", true);
			childTerm = reader.getFieldValue(line, "order", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "order", true);
			childTerm = reader.getFieldValue(line, "family", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "family", true);
			childTerm = reader.getFieldValue(line, "genus", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "genus", true);
			childTerm = reader.getFieldValue(line, "species", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
		}
		
		String header = "format-version: 0.1 \n" +
		"data-version: 2014-06-20 \n" +
		"date: 17:11:2013 14:11 \n" +
		"saved-by: sam doe \n" +
		"auto-generated-by: OTU2obo\n" +
		"default-namespace: OTU_ontology\n" +
		"ontology: OTU_LIFE\n\n";

		//dump to OBO file:
		writeMapOfClassRelationsToObo(header, "otu_ontology", mapSuperClassesOfATerm, outputObo);
	}

	/**
	 * Writes the header, then one [Term] stanza per map key, with its id, name and namespace and
	 * one is_a line per parent. Keys come from a HashMap, so stanza order is not fixed. The parent
	 * folder is created first, and the writer is closed in finally even when a write fails.
	 */
	private void writeMapOfClassRelationsToObo(String header, String namespace, Map<String, List<String>> mapSuperClassesOfATerm, String outputObo) throws IOException {
		Utils.makeOutputFolderStructure(new File(outputObo).getParent());


		FileWriter fileOut = new FileWriter(outputObo);
		try {
			fileOut.write(header);
			//for every class we print id and description + all relations with the super classes
			
			Iterator<String> termIterator = mapSuperClassesOfATerm.keySet().iterator();
			while (termIterator.hasNext()){
				String term = termIterator.next();
				String termHeader = "\n[Term]\n" +
						"id: " + getTermId(term) + "\n" +
						"name: " + getTermDescription(term) + "\n" +
						"namespace: "+namespace+"\n";
				fileOut.write(termHeader);
				//add relations
				List<String> listOfSuperClasses = mapSuperClassesOfATerm.get(term);
				for (String superClass : listOfSuperClasses) {
					// Each is_a pairs the parent's id with its description after !, e.g. a
					// category gets is_a: Lipidmaps ! Lipidmaps.
					fileOut.write("is_a: " + getTermId(superClass) + " ! " + getTermDescription(superClass) +"\n");
				}
			}
			
		} 
		finally {
			fileOut.close();
		}
	}

	/**
	 * Ids drop every space, so Fatty Acyls [FA] becomes FattyAcyls[FA]; two terms that differ only
	 * in spaces share an id.
	 */
	private String getTermId(String term) {
		return term.replaceAll(" ", "");
	}
	
	/**
	 * Names are cut at the first [, keeping the space before it: Fatty Acyls [FA] gives "Fatty
	 * Acyls ", and a term without [ is returned as is.
	 */
	private String getTermDescription(String term) {
		if (term.contains("[")){
			return term.substring(0, term.indexOf('['));
		}
		return term;
	}
	
	/**
	 * Records parentTerm as a parent of childTerm in the map, keyed by the child. A null child
	 * records nothing, while a null parent with a non-null child throws, naming the child. A
	 * parent already listed for that child is not added again.
	 */
	private void storeParentChild(Map<String, List<String>> mapSuperClassesOfATerm, String parentTerm, String childTerm){
		if (parentTerm == null && childTerm != null){
			throw new RuntimeException("Parent term empty for 'child' : " + childTerm);
		}
		if (childTerm != null){
			List<String> parentTerms = mapSuperClassesOfATerm.get(childTerm);
			if (parentTerms == null){
				parentTerms = new ArrayList<String>();
				mapSuperClassesOfATerm.put(childTerm, parentTerms);
			}
			if (!parentTerms.contains(parentTerm)) parentTerms.add(parentTerm);
		}
	}

}
