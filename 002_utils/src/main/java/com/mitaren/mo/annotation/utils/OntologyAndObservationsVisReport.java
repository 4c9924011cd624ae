package com.mitaren.mo.annotation.utils;

import com.mitaren.general.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * Builds the HTML index page for the ontology roots. Each root links to pack-hierarchy2.html, and
 * the page's html, js and css files are copied into reportFilesPath.
 */
public class OntologyAndObservationsVisReport {

	private String outReport;
	private String workingDir;
	private String reportFilesPath; // folder where the report files (html, css, js) are copied
	private List<String> logsAndWarnings;
	private List<String> ontologyRootNames;
	
	
	public OntologyAndObservationsVisReport(String outReport, String outReportFilesPath,
			List<String> ontologyRootNames,
			List<String> logsAndWarnings
			) {

		this.outReport = outReport;
		// Only outReportFilesPath is checked here.
		if((outReportFilesPath == null) || (outReportFilesPath.length() == 0))
			throw new RuntimeException("The argument outReportFilesPath is mandatory for generating the HTML report");
		this.reportFilesPath = outReportFilesPath;
		
		//use the absolute path of the Parent folder of the report file as the working directory
		this.workingDir = new File(outReport).getAbsoluteFile().getParent();
		
		this.ontologyRootNames = ontologyRootNames;
		
		this.logsAndWarnings = logsAndWarnings;
		
		Utils.makeOutputFolderStructure(this.workingDir);
		Utils.makeOutputFolderStructure(reportFilesPath);
	}
	
	
	
	/**
	 * The HTML is written before the resource files are copied. If a copy fails, the finally block
	 * still closes the writer, so the page exists but its linked files may not.
	 */
	public void writeReport() throws Exception {
		FileWriter writerHtml = new FileWriter(this.outReport);
	       
	    try {
			String html = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\">" +
					"<h3>Ontology roots (click icons to visualize results) </h3>" +
					"<table style='border=0;font-size:12'>\n";
			
			String pageFromReport = new File(workingDir).toPath().normalize().relativize(
					new File(reportFilesPath, "pack-hierarchy2.html").getAbsoluteFile().toPath().normalize()).toString();
			for (int i=0;i<ontologyRootNames.size();i++) {
				String ontologyRootName = ontologyRootNames.get(i);
				// The link depends on the list index: root i opens onto_tree<i>.json, relative to
				// pack-hierarchy2.html in reportFilesPath, which the link reaches from the report's
				// folder. The order of ontologyRootNames must therefore match the numbering of those
				// json files.
				html+="<tr><td>"+ontologyRootName+"</td>" +
					"<td><a href='"+pageFromReport+"?oResults=onto_tree"+i+".json'>View circles</a></td>" +
					"</tr>\n";
			}
			
			html += "</table></br>\n";

			html += "<h3>Other tool log/stats/warnings</h3></br>\n";
			html += "<p style='font-size:12'>\n" + Utils.listToString(logsAndWarnings,"</br>\n") + "</p></br>\n";

			html += "</body></html>";
			
			writerHtml.write(html);

			//get the files required for drawing chart in the javascript part of the HTML and
			//copy them to the reportFilesPath
			String tempFile = Utils.getTempFileFromResource("/com/mitaren/mo/annotation/utils/resources/pack-hierarchy2.html",false);
			Utils.copyFile(new File(tempFile), new File(this.reportFilesPath+"/pack-hierarchy2.html"));
            
			tempFile = Utils.getTempFileFromResource("/com/mitaren/mo/annotation/utils/resources/d3.v3.js",false);
			Utils.copyFile(new File(tempFile), new File(this.reportFilesPath+"/d3.v3.js"));
			
			tempFile = Utils.getTempFileFromResource("/com/mitaren/mo/annotation/utils/resources/style.css",false);
			Utils.copyFile(new File(tempFile), new File(this.reportFilesPath+"/style.css"));
		}
		finally {
			if(writerHtml != null) writerHtml.close();
		}
	}
}
