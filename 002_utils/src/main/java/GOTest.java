/*
 * Builds JSON trees for visualisation from an OBO ontology file, once through
 * OntologyAndObservationsParser and once through the OntologyAndObservationsVisTool command line,
 * then checks the written files. Each ontology root gets its own onto_treeN.json, numbered in the
 * order the roots were found. The observation-based runs read the path that
 * AnnotationUtilsTest.test_proteinID2GO hands to addOterms as its evidence output, so a file must
 * exist there before they run.
 */
import com.mitaren.mo.annotation.utils.OntologyAndObservationsParser;
import com.mitaren.mo.annotation.utils.OntologyAndObservationsVisTool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;

public class GOTest {
	
	@Test
	public void testParseGO_detailed() throws Exception {

		String ontologyFileName = 
				
				"test/data/GOAndObservationsParser/gene_ontology.1_2.obo"
				;
		
		// null observationsFileName :: no observations are used 
		
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser();
		
		// With no observations, each term counts 2 plus the counts of all its descendants, so the
		// sizes here reflect only the shape of the hierarchy.
		ontoParser.parseOntologyAndObservations(ontologyFileName, null, "test/data/GOAndObservationsParser/results", 3,
				"goslim_generic,gocheck_do_not_annotate,gocheck_do_not_manually_annotate,Cross_product_review,mf_needs_review,termgenie_unvetted"
				); 

		// cellular metabolic process is_a cellular process (size 8) first and metabolic process (size 6)
		// second: it stands once, under the larger parent.
		String json = Files.readString(Paths.get("test/data/GOAndObservationsParser/results/onto_tree0.json"));
		// Split with limit -1 keeps trailing empty pieces, so a length of 2 means the quoted name
		// occurs exactly once in the whole file.
		Assert.assertEquals(2, json.split("\"cellular metabolic process\"", -1).length);
		// The name and superclass count end with a comma and a newline before the children array,
		// so this text also pins cellular metabolic process as the first child written under
		// cellular process.
		Assert.assertTrue(json.contains("{\"name\":\"cellular process\",\"nrSuperclasses\":\"1\",\n\"children\":[{\"name\":\"cellular metabolic process\""));
	 }
	
	
	@Test
	public void testParseGO_detailed_with_observationsFile() throws Exception {

		String ontologyFileName = 
				
				"test/data/GOAndObservationsParser/gene_ontology.1_2.obo" 
				
				; 
		String observationsFileName =
				"test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv" // the file has to contain observation codes and their values
				;
		
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser();
		
		// Sizes now count each term's observation items plus those of all its descendants, so
		// terms with no observation anywhere below them drop out of the children lists.
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, "test/data/GOAndObservationsParser/results_with_observations", 7
			   ,
			    "goslim_generic,gocheck_do_not_annotate,gocheck_do_not_manually_annotate,Cross_product_review,mf_needs_review,termgenie_unvetted"
				); 
	 }
	
	@Test 
	public void test_cmd_line() throws Exception {
		String ontologyFileName = 
				
				"test/data/GOAndObservationsParser/gene_ontology.1_2.obo" 
				
				; 
		
		String observationsFileName =
					"test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv"
				;		
		
		String []args = {"-ontologyFile", ontologyFileName, 
				         "-ontologyObservationsFile", observationsFileName, 
				         "-maxDepth", "7",
				         "-allowedOntologySubsets", "goslim_generic,gocheck_do_not_annotate,gocheck_do_not_manually_annotate,Cross_product_review,mf_needs_review,termgenie_unvetted",
				         "-htmlReportFile", "test/data/GOAndObservationsParser/results_with_observations/html/report.html",
				         "-htmlReportFilesPath", "test/data/GOAndObservationsParser/results_with_observations/html",		 
		}; 
		
		OntologyAndObservationsVisTool.main(args);

		String htmlFolder = "test/data/GOAndObservationsParser/results_with_observations/html/";
		// The report must link the viewer page to the first tree file through a query parameter.
		Assert.assertTrue(Files.readString(Paths.get(htmlFolder + "report.html")).contains("pack-hierarchy2.html?oResults=onto_tree0.json"));
		for (String copiedFile : new String[] {"onto_tree0.json", "pack-hierarchy2.html", "d3.v3.js", "style.css"}) {
			// File.length returns 0 for a path that does not exist, so this checks both that each
			// file was copied and that it is not empty.
			Assert.assertTrue(copiedFile, new File(htmlFolder + copiedFile).length() > 0);
		}

		// A report file with no folder part, its files in another folder, and roots without
		// observations: one with a subclass, one without.
		String reportFile = "GOTest_report.html";
		OntologyAndObservationsVisTool.main(new String[] {"-ontologyFile", "test/data/GOAndObservationsParser/unobserved_roots.obo",
				"-ontologyObservationsFile", observationsFileName, "-maxDepth", "7",
				"-htmlReportFile", reportFile, "-htmlReportFilesPath", htmlFolder + "unobserved"});
		String report = Files.readString(Paths.get(reportFile));
		// The report is written into the working directory, so it is deleted right after it is
		// read, before any assertion can fail.
		new File(reportFile).delete();
		// For a report file with no folder part, each link carries the -htmlReportFilesPath folder
		// inside single quotes, and the second root is linked as onto_tree1.json.
		Assert.assertTrue(report.contains("'" + htmlFolder + "unobserved/pack-hierarchy2.html?oResults=onto_tree1.json'"));
		// This root has a subclass list, but every child has size 0 and is filtered out, which
		// leaves an empty children array and no size.
		Assert.assertEquals("{\"name\":\"biological_process\",\"nrSuperclasses\":\"0\",\n\"children\":[]}\n",
				Files.readString(Paths.get(htmlFolder + "unobserved/onto_tree0.json")));
		// This root has no subclass list, so it takes the size branch, and with no size entry it
		// writes 0.
		Assert.assertEquals("{\"name\":\"molecular_function\",\"nrSuperclasses\":\"0\",\n\"size\":0}\n",
				Files.readString(Paths.get(htmlFolder + "unobserved/onto_tree1.json")));

	}	


}
