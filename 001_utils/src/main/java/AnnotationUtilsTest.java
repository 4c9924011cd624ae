import com.mitaren.mo.annotation.utils.TermMapper;

import org.junit.Test;

public class AnnotationUtilsTest {

	@Test
	public void test_proteinID2GO() throws Exception {
		// Paths are relative to the working directory, so the test must run from the project root.
		String inputFileName = "test/data/uniprot2GO/quantifere_MOUSE_outputCSV.tsv";
		String uniprotIdColumnName = "protein";

		String fullUniProt2GOmappingFileName = "test/data/uniprot2GO/uniprot_GO_associations_MOUSE.tsv";
		String outputFileName = "test/data/uniprot2GO/result/quantifere_MOUSE_outputCSV_WITH_GO_terms.tsv";
		String outputEvidenceFileName = "test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv";
		String quantifColumn = "all_peps_SAMPLE_LABEL_0";

		// MAKE OBJ INSTANCE TO SET PARAMS:
		String MAPPING_PROTEIN_ID_COLNAME = "ID";
		String MAPPING_GO_TERM_COLNAME = "GO ID";
		TermMapper mapper = new TermMapper(MAPPING_PROTEIN_ID_COLNAME, null,
				MAPPING_GO_TERM_COLNAME, fullUniProt2GOmappingFileName);

		// This test has no assertion, so it passes as long as mapping the input file through the
		// association file throws nothing.
		mapper.addTerms(inputFileName, uniprotIdColumnName, null,
				outputFileName, outputEvidenceFileName, quantifColumn,
				"Mapped terms");
	}

}
