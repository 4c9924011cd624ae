/*
 * Runs the ontology-term mapping on one mouse protein table in two ways: through a Results2OMapper
 * object, and through the Results2OTool command-line entry point. The tool tests read both output
 * files back and compare them line by line with fixed lines. The failure test expects a
 * RuntimeException whose message names the rejected flag or column.
 */
import com.mitaren.mo.annotation.utils.Results2OMapper;
import com.mitaren.mo.annotation.utils.Results2OTool;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Assert;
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

		// The two column names must match the mapping file's header; toolArgs passes the same pair
		// as -mappingFileIdColName and -mappingFileOntologyTermColName.
		Results2OMapper mapper = new Results2OMapper(MAPPING_PROTEIN_ID_COLNAME, null, MAPPING_GO_TERM_COLNAME, fullUniProt2GOmappingFileName);
		// The evidence output path given here is the observations file that the observation-based
		// tests in GOTest read.
		mapper.addOterms(inputFileName, uniprotIdColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn);

	}

	private static final String TOOL_OUTPUT_FILE = "test/data/uniprot2GO/result/Results2OTool_MOUSE_WITH_GO_terms.tsv";
	private static final String TOOL_OBSERVATIONS_FILE = "test/data/uniprot2GO/result/Results2OTool_MOUSE_observations_file.tsv";

	/**
	 * Each test starts from the same full argument set and changes only the id column. Flags come
	 * in name-value pairs, so a caller can drop a whole pair by trimming two entries from the end.
	 */
	private static String[] toolArgs(String inputIdColumnName) {
		return new String[] {"-inputFileName", "test/data/uniprot2GO/quantifere_MOUSE_outputCSV.tsv",
				"-inputIdColumnName", inputIdColumnName, "-quantifColumn", "all_peps_SAMPLE_LABEL_0",
				"-ontologyMappingFileName", "test/data/uniprot2GO/uniprot_GO_associations_MOUSE.tsv",
				"-mappingFileIdColName", "ID", "-mappingFileOntologyTermColName", "GO ID",
				"-outputFileName", TOOL_OUTPUT_FILE, "-outputObservationsFileName", TOOL_OBSERVATIONS_FILE};
	}

	@Test
	public void test_Results2OTool() throws Exception {
		// The expected lines keep the id and quantification columns and add the terms as one
		// quoted, semicolon-separated field.
		Results2OTool.main(toolArgs("protein"));

		// Annotated rows end with the quoted terms, Q8BFR5.1 falls back to Q8BFR5, A2AJ76 has no mapping.
		Assert.assertEquals(Arrays.asList("protein\tall_peps_SAMPLE_LABEL_0\tOntology terms",
				"Q9CQV8\t12\t\"GO:0005524; GO:0016887\"",
				"P62259\t0\t\"GO:0006412\"",
				"Q8BFR5.1\t3\t\"GO:0006412; GO:0005737\"",
				"A2AJ76\t5"), Files.readAllLines(Paths.get(TOOL_OUTPUT_FILE)));
		// One observation per term, none for the row quantified 0.
		Assert.assertEquals(Arrays.asList("Ontology Code\tObservation Code\tQuantification value\tQuantification code",
				"GO:0005524\tQ9CQV8\t12\tall_peps_SAMPLE_LABEL_0",
				"GO:0016887\tQ9CQV8\t12\tall_peps_SAMPLE_LABEL_0",
				"GO:0006412\tQ8BFR5.1\t3\tall_peps_SAMPLE_LABEL_0",
				"GO:0005737\tQ8BFR5.1\t3\tall_peps_SAMPLE_LABEL_0"), Files.readAllLines(Paths.get(TOOL_OBSERVATIONS_FILE)));
	}

	@Test
	public void test_Results2OTool_wrong_parameters() throws Exception {
		String[] args = toolArgs("protein");
		try {
			// Trimming two entries removes the -outputObservationsFileName pair, so the message
			// must name that flag.
			Results2OTool.main(Arrays.copyOf(args, args.length - 2));
			Assert.fail("a missing mandatory parameter must stop the tool");
		} catch (RuntimeException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("-outputObservationsFileName"));
		}
		try {
			// The id column is set to Protein ID instead of protein, and the message must name
			// that column.
			Results2OTool.main(toolArgs("Protein ID"));
			Assert.fail("an unknown column must stop the tool");
		} catch (RuntimeException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("Protein ID"));
		}
	}

}
