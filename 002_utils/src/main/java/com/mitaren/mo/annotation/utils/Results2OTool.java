/*
 * Command-line entry point that annotates a results file with ontology terms. It reads the named
 * parameters, and constructing Results2OMapper loads the mapping file, so that must happen before
 * addOterms. addOterms writes the annotated copy and the observations file. Afterwards it prints
 * the elapsed seconds and the annotated and total row counts, which are only valid once addOterms
 * has run.
 */
package com.mitaren.mo.annotation.utils;

import com.mitaren.general.Utils;

import java.util.Date;

public class Results2OTool {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar Results2O.jar parameters...");
            throw new RuntimeException("wrong arguments");
        }
        
        Date startDate = new Date();        
        
        String inputFileName = Utils.getCmdParameter(args, "inputFileName", true);
        String inputIdColumnName = Utils.getCmdParameter(args, "inputIdColumnName", true);
        String inputIdPrefix = Utils.getCmdParameter(args, "inputIdPrefix", false); //ID prefix that must be trimmed from the inputItemId, in order to match the key in the ontology mapping file
        // Optional; without it every observation gets value 1 and code "dummy".
        String quantifColumn = Utils.getCmdParameter(args, "quantifColumn", false);
        String ontologyMappingFileName = Utils.getCmdParameter(args, "ontologyMappingFileName", true);
        String mappingFileIdColName = Utils.getCmdParameter(args, "mappingFileIdColName", true);
        // Optional; when missing or blank, the mapping keys are used as read.
        String mappingIdPrefix = Utils.getCmdParameter(args, "mappingIdPrefix", false);
        String mappingFileOntologyTermColName = Utils.getCmdParameter(args, "mappingFileOntologyTermColName", true);
        String outputFileName = Utils.getCmdParameter(args, "outputFileName", true);
        String outputObservationsFileName = Utils.getCmdParameter(args, "outputObservationsFileName", true);
        
        //initialise the mapper
        Results2OMapper mapper = new Results2OMapper(mappingFileIdColName, 
        		mappingIdPrefix, mappingFileOntologyTermColName, ontologyMappingFileName);
        
        //add ontology terms to the inputFileName
        mapper.addOterms(inputFileName, inputIdColumnName, inputIdPrefix, outputFileName, outputObservationsFileName, quantifColumn);
        
        Date endDate = new Date();
        // Integer division truncates to whole seconds.
        System.out.println("Took " + ((endDate.getTime() - startDate.getTime()) / 1000) + " seconds");
        
        // Counts cover data rows only; the header line is not included.
        System.out.println(mapper.getTotalAnnotatedEntries() + " out of " + mapper.getTotalNrEntries() + " have been annotated");
    }
}
