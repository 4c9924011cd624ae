package com.mitaren.mo.annotation.utils;

import com.mitaren.general.Utils;

import java.util.Date;

/**
 * Ce tool permet de mapper des termes suivant :
 * - un fichier de mapping ids2terms
 * - la suppression optionnelle des préfixes des identifiants
 * 
 */
public class TermMapperTool {

	public static void main(String[] args) throws Exception {
		// Without any argument, print usage and stop with an exception.
		if (args.length == 0) {
			System.err.println("Usage: java -jar Results2O.jar parameters...");
			throw new RuntimeException("wrong arguments");
		}
		Date startDate = new Date();
		String inputFileName = Utils.getCmdParameter(args, "inputFileName", true);
		String inputIdColumnName = Utils.getCmdParameter(args, "inputIdColumnName", true);
		// Able to remove the prefix from all Ids
		String inputIdPrefix = Utils.getCmdParameter(args, "inputIdPrefix", false);
		// For the CSV observation file 
		String quantifColumn = Utils.getCmdParameter(args, "quantifColumn", false);
		String mappingFileName = Utils.getCmdParameter(args, "mappingFileName", true);
		String mappingFileIdColName = Utils.getCmdParameter(args, "mappingFileIdColName", true);
		// Able to remove the prefix from all Ids
		String mappingIdPrefix = Utils.getCmdParameter(args, "mappingIdPrefix", false);
		// May list several term columns separated by commas.
		String mappingFileTermColName = Utils.getCmdParameter(args, "mappingFileTermColName", true);
		String mappedTermsColName = Utils.getCmdParameter(args, "mappedTermsColName", true);
		String outputFileName = Utils.getCmdParameter(args, "outputFileName", true);
		// The optional parameters are checked for null or empty before use, so they can be
		// omitted.
		String outputObservationsFileName = Utils.getCmdParameter(args, "outputObservationsFileName", false);

		// Lecture du fichier d'entrainement avec Ids vers ontoTerms
		TermMapper mapper 
				= new TermMapper(mappingFileIdColName, mappingIdPrefix, mappingFileTermColName, mappingFileName);
		// Lecture du fichier d'entrée et écriture du fichier de sortie avec les
		// ontoTerms
		mapper.addTerms(inputFileName, inputIdColumnName, inputIdPrefix, outputFileName,
				outputObservationsFileName, quantifColumn, mappedTermsColName);
		Date endDate = new Date();
		// Integer division truncates, so 1999 ms prints as 1 second.
		System.out.println("Took " + ((endDate.getTime() - startDate.getTime()) / 1000) + " seconds");
		System.out.println(mapper.getTotalAnnotatedEntries() + " out of " + mapper.getTotalNrEntries()
				+ " have been annotated");
	}
}
