/*
 * Runs the ontology visualization pipeline from the command line. It first reads the named
 * parameters, and OntologyAndObservationsParser turns the ontology and observation files into json
 * files under htmlReportFilesPath, returning the ontology root names. Those names and the parser's
 * logsAndWarnings then go to OntologyAndObservationsVisReport, whose writeReport writes the HTML
 * index and copies its page, script and stylesheet. The report must be built after parsing,
 * because it needs the root names in the same order as the numbered json files.
 */
package com.mitaren.mo.annotation.utils;

import com.mitaren.general.Utils;

import java.util.Date;
import java.util.List;

public class OntologyAndObservationsVisTool {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar OntologyAndObservationsVis.jar parameters...");
            throw new RuntimeException("wrong arguments");
        }
        
        Date startDate = new Date();        
        
        String ontologyFile = Utils.getCmdParameter(args, "ontologyFile", true);
        String ontologyObservationsFile = Utils.getCmdParameter(args, "ontologyObservationsFile", true);
        // Integer.parseInt throws NumberFormatException if maxDepth is not an integer, stopping
        // the run before any file is written.
        int maxDepth = Integer.parseInt(Utils.getCmdParameter(args, "maxDepth", true));
        String allowedOntologySubsets = Utils.getCmdParameter(args, "allowedOntologySubsets", false);
        // An empty value is turned into null, so the parser gets no subset restriction.
        if(allowedOntologySubsets == null || allowedOntologySubsets.equals("")) allowedOntologySubsets = null;
        
        String htmlReportFile = Utils.getCmdParameter(args, "htmlReportFile", true);
        String htmlReportFilesPath = Utils.getCmdParameter(args, "htmlReportFilesPath", true);
        
        OntologyAndObservationsParser ontoParser = new  OntologyAndObservationsParser();
        
        //Parses ontology and observations, writes .json files, they can be used to visualize the data, return list of ontology root names
        List<String> ontologyRootNames = ontoParser.parseOntologyAndObservations(
        		ontologyFile, ontologyObservationsFile,
        		htmlReportFilesPath, maxDepth, allowedOntologySubsets);

        //Write HTML report with links to visualization files
        OntologyAndObservationsVisReport report = new OntologyAndObservationsVisReport(
        		htmlReportFile, 
        		htmlReportFilesPath, 
        		ontologyRootNames,
        		ontoParser.logsAndWarnings
        		);
        report.writeReport();
        
        Date endDate = new Date();
        // Integer division truncates, so a run of 1999 ms reports 1 second.
        System.out.println("Took " + ((endDate.getTime() - startDate.getTime()) / 1000) + " seconds");
    }
}
