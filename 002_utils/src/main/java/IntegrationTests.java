/*
 * Chains four steps on one Phaeodactylum protein table: proteins to GO terms, the resulting GO
 * observations into ontology trees, proteins to KEGG KO codes, and the GO observations to KEGG KO
 * codes. Later steps read files that earlier steps wrote, so the statements must keep their order.
 */
import com.mitaren.mo.annotation.utils.OntologyAndObservationsParser;
import com.mitaren.mo.annotation.utils.Results2OMapper;

import org.junit.Test;

public class IntegrationTests {
			
	@Test 
	public void test_proteinID2GO_PHAEODACTYLUM() throws Exception {
		
		String inputFileName = 
				"test/data/integration/uniprot2GO/Quantifere_on_data_24_and_data_27__Proteins_list.csv"
				;
		String uniprotIdColumnName = "protein";		
		String fullUniProt2GOmappingFileName = 
				"test/data/integration/uniprot2GO/uniprot-taxonomy-2850_Phaeodactylum_tricornutum.tsv" 
				; 
		String outputFileName = 
				"test/data/integration/uniprot2GO/result/quantifere_PHAEODACTYLUM_WITH_GO_terms.csv"
				;
		String outputGOEvidenceFileName = 
				"test/data/integration/uniprot2GO/result/ontology_PHAEODACTYLUM_observations_file.tsv"
				;
		
		
		String quantifColumn = "all_peps__n1_";
		
		Results2OMapper mapper = new Results2OMapper("Entry", null, "Gene ontology IDs", fullUniProt2GOmappingFileName);

		mapper.addOterms(inputFileName, uniprotIdColumnName, 
				null, outputFileName, outputGOEvidenceFileName, quantifColumn);

		
		String ontologyFileName = 
				
				"test/data/GOAndObservationsParser/gene_ontology.1_2.obo"
				;
		
		String observationsFileName =
				outputGOEvidenceFileName
				;
		
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser();
		
		// A null subset list keeps every frame of the OBO file, and maxDepth 10 lets children
		// arrays run ten levels below each root before sizes replace them.
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, 
				"test/data/integration/GOAndObsParser/results_with_observations", 10, null); 

		
		// test mapping protein observations to KEGG
		
		String fullUniProt2KEGGKOmappingFileName = 
						"test/data/FUEL_files/Galaxy44-[uniprot_orthology.list].tsv"
				; 
		// The same variable is reassigned for each mapping file; only the constructor arguments
		// differ between the steps.
		mapper = new Results2OMapper("uniprot", "up:", "kegg ko code", fullUniProt2KEGGKOmappingFileName);
       
		outputFileName = 
				"test/data/integration/uniprot2KEGG/result/quantifere_PHAEODACTYLUM_WITH_KEGG_KO_terms.csv";
		
		String outputEvidenceFileName = 
				"test/data/integration/uniprot2KEGG/result/ontology_PHAEODACTYLUM_KEGG_KO_observations_file.tsv";
		
		
		mapper.addOterms(inputFileName, uniprotIdColumnName, 
				null, 
				outputFileName, outputEvidenceFileName, quantifColumn);

		// test mapping GO observations to KEGG KO
		String fullGOt2KEGGKOmappingFileName = 
				"test/data/FUEL_files/orthology_go.list"
				; 

		mapper = new Results2OMapper("go term", "go:", "kegg ko code", fullGOt2KEGGKOmappingFileName);
		
		// Reads back the GO evidence output of the first step; the id and quantification column
		// names below match the observations header asserted in AnnotationUtilsTest.
		inputFileName = outputGOEvidenceFileName;
		
		outputFileName = 
				"test/data/integration/GO2KEGG/result/quantifere_PHAEODACTYLUM_WITH_KEGG_KO_terms.csv"; 
		outputEvidenceFileName = 
				"test/data/integration/GO2KEGG/result/ontology_PHAEODACTYLUM_KEGG_KO_observations_file.tsv"; 
		mapper.addOterms(inputFileName, "Ontology Code", 
				"GO:", outputFileName, outputEvidenceFileName, "Quantification value");
	}
	

}
