/*
 * Exercises the term mapper, which joins rows of a tab-separated input to terms looked up by id in
 * a mapping file, then writes an annotated copy plus an observations file with one line per term.
 * One test calls the mapper class directly and checks nothing. One runs the command-line tool and
 * compares both outputs line by line. One maps several term columns at once without a
 * quantification column. Every test writes under test/data result folders, which must be writable.
 */
import com.mitaren.mo.annotation.utils.TermMapper;
import com.mitaren.mo.annotation.utils.TermMapperTool;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class AnnotationUtilsTest {

	/**
	 * Runs the mouse GO mapping only for its side effects; with no assertion it fails only if the
	 * mapper throws.
	 */
	@Test
	public void test_proteinID2GO() throws Exception {
		String inputFileName = "test/data/uniprot2GO/quantifere_MOUSE_outputCSV.tsv";
		String uniprotIdColumnName = "protein";

		String fullUniProt2GOmappingFileName = "test/data/uniprot2GO/uniprot_GO_associations_MOUSE.tsv";
		String outputFileName = "test/data/uniprot2GO/result/quantifere_MOUSE_outputCSV_WITH_GO_terms.tsv";
		String outputEvidenceFileName = "test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv";
		String quantifColumn = "all_peps_SAMPLE_LABEL_0";

		// MAKE OBJ INSTANCE TO SET PARAMS:
		String MAPPING_PROTEIN_ID_COLNAME = "ID";
		String MAPPING_GO_TERM_COLNAME = "GO ID";
		// Arguments are the mapping file's id column, a null second argument, its term column and
		// the mapping file itself; the input file is named later, in addTerms.
		TermMapper mapper = new TermMapper(MAPPING_PROTEIN_ID_COLNAME, null,
				MAPPING_GO_TERM_COLNAME, fullUniProt2GOmappingFileName);

		// Writes the annotated copy and the observations file; the last argument names the
		// appended terms column.
		mapper.addTerms(inputFileName, uniprotIdColumnName, null,
				outputFileName, outputEvidenceFileName, quantifColumn,
				"Mapped terms");
	}

	@Test
	public void test_TermMapperTool() throws Exception {
		String outputFileName = "test/data/uniprot2GO/result/TermMapperTool_MOUSE_WITH_GO_terms.tsv";
		String outputObservationsFileName = "test/data/uniprot2GO/result/TermMapperTool_MOUSE_observations_file.tsv";
		// Options go as flag/value pairs; -mappedTermsColName sets the header of the appended
		// column, which the expected header line below ends with.
		TermMapperTool.main(new String[] {"-inputFileName", "test/data/uniprot2GO/quantifere_MOUSE_outputCSV.tsv",
				"-inputIdColumnName", "protein", "-quantifColumn", "all_peps_SAMPLE_LABEL_0",
				"-mappingFileName", "test/data/uniprot2GO/uniprot_GO_associations_MOUSE.tsv",
				"-mappingFileIdColName", "ID", "-mappingFileTermColName", "GO ID", "-mappedTermsColName", "GO terms",
				"-outputFileName", outputFileName, "-outputObservationsFileName", outputObservationsFileName});

		// Annotated rows end with the quoted terms, Q8BFR5.1 falls back to Q8BFR5, A2AJ76 has no mapping.
		Assert.assertEquals(Arrays.asList("protein\tall_peps_SAMPLE_LABEL_0\tGO terms",
				"Q9CQV8\t12\t\"GO:0005524; GO:0016887\"",
				"P62259\t0\t\"GO:0006412\"",
				"Q8BFR5.1\t3\t\"GO:0006412; GO:0005737\"",
				"A2AJ76\t5"), Files.readAllLines(Paths.get(outputFileName)));
		// One observation per term, none for the row quantified 0.
		Assert.assertEquals(Arrays.asList("Ontology Code\tObservation Code\tQuantification value\tQuantification code",
				"GO:0005524\tQ9CQV8\t12\tall_peps_SAMPLE_LABEL_0",
				"GO:0016887\tQ9CQV8\t12\tall_peps_SAMPLE_LABEL_0",
				"GO:0006412\tQ8BFR5.1\t3\tall_peps_SAMPLE_LABEL_0",
				"GO:0005737\tQ8BFR5.1\t3\tall_peps_SAMPLE_LABEL_0"), Files.readAllLines(Paths.get(outputObservationsFileName)));
	}

	@Test
	public void test_several_term_columns_without_quantification() throws Exception {
		String outputObservationsFileName = "test/data/integration/metabolomics/result/TermMapperTool_observations_file.tsv";
		// Three term columns are given as one comma-separated list, so each formula collects terms
		// from all of them.
		TermMapper mapper = new TermMapper("FORMULA", null, "CATEGORY,MAIN_CLASS,SUB_CLASS",
				"test/data/integration/metabolomics/LMSD_20130306_All_FIXED.tsv");
		// With a null quantification column, the expected observations carry 1 as value and dummy
		// as code.
		mapper.addTerms("test/data/integration/metabolomics/lipodomics__masses_RT_algae.tsv", "Molecular formula (Neutral)", null,
				"test/data/integration/metabolomics/result/TermMapperTool_WITH_LIPIDMAPS_terms.tsv", outputObservationsFileName, null, "Mapped terms");

		// Terms of one id add up over the columns and over the rows, each once; empty cells add none.
		Assert.assertEquals(Arrays.asList("Ontology Code\tObservation Code\tQuantification value\tQuantification code",
				"Fatty Acyls [FA]\tC18H30O2\t1\tdummy",
				"Fatty Acids and Conjugates [FA01]\tC18H30O2\t1\tdummy",
				"Unsaturated fatty acids [FA0103]\tC18H30O2\t1\tdummy",
				"Glycerophospholipids [GP]\tC42H82NO8P\t1\tdummy",
				"Glycerophosphocholines [GP01]\tC42H82NO8P\t1\tdummy",
				"Diacylglycerophosphocholines [GP0101]\tC42H82NO8P\t1\tdummy",
				"Fatty Acyls [FA]\tC20H32O2\t1\tdummy",
				"Fatty esters [FA07]\tC20H32O2\t1\tdummy",
				"Eicosanoids [FA03]\tC20H32O2\t1\tdummy",
				"Prostaglandins [FA0301]\tC20H32O2\t1\tdummy"), Files.readAllLines(Paths.get(outputObservationsFileName)));
		// The counters are read after addTerms has run, and the test expects 3 annotated entries
		// out of 4 in total.
		Assert.assertEquals(3, mapper.getTotalAnnotatedEntries());
		Assert.assertEquals(4, mapper.getTotalNrEntries());
	}

}
