import com.mitaren.mo.annotation.utils.Results2OMapper;

import org.junit.Test;

public class AnnotationUtilsTest {


	@Test 
	public void test_proteinID2GO() throws Exception {
		
		String inputFileName = "test/data/uniprot2GO/quantifere_MOUSE_outputCSV.tsv";
		String uniprotIdColumnName = "protein";		
		String fullUniProt2GOmappingFileName = 

				"test/data/uniprot2GO/uniprot_GO_associations_MOUSE.tsv"
				
				; 
		String outputFileName = "test/data/uniprot2GO/result/quantifere_MOUSE_outputCSV_WITH_GO_terms.tsv"
				;
		String outputEvidenceFileName = "test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv";
		String quantifColumn = "all_peps_SAMPLE_LABEL_0";
		
		String MAPPING_PROTEIN_ID_COLNAME = "ID";
		String MAPPING_GO_TERM_COLNAME = "GO ID";		

		// The evidence file written here is the observations file that GOTest reads. It has to
		// exist before those tests run.
		Results2OMapper mapper = new Results2OMapper(MAPPING_PROTEIN_ID_COLNAME, null, MAPPING_GO_TERM_COLNAME, fullUniProt2GOmappingFileName);
		// The null argument is the slot where the integration test passes "GO:".
		mapper.addOterms(inputFileName, uniprotIdColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn);

	}

}
