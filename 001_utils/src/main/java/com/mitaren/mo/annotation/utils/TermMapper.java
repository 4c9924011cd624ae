package com.mitaren.mo.annotation.utils;

import com.mitaren.general.CsvReader;
import com.mitaren.general.CsvWriter;
import com.mitaren.general.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cette classe propose le mécanisme de base du service de Mapping. Elle charge
 * en mémoire le fichier de mapping et elle effectue le mapping des identifiants
 * de la colonne sélectionnée, en particulier le rattachement vers l'ascendant
 * le plus proche s'il n'y a pas une correspondance exacte sur l'identifiant.
 * 
 */
public class TermMapper {
	// Le nom de la colonne contenant les identifiants d'entrainement
	private String idColName;
	// Le préfixe à enlever des identifiants d'entrainement
	private String mappingIdPrefix;
	// Le nom de la colonne contenant les ontoTerms (ou plusieurs colonnes
	// séparées par des virgules)
	private String termColName;

	// Le nombre de lignes total
	private int totalNrEntries;
	// Le nombre des lignes annotées
	private int totalAnnotatedEntries;
	// La table de données d'entrainement, les identifiants sont traités
	// préalablement pour supprimer les préfixes
	private Map<String, List<String>> ids2TermsGlobalMap;

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Lecture du fichier de mapping et initialisation du Mapping
	 * 
	 * @param idColName:           le nom de la colonne contenant les identifiants
	 *                             d'entrainement
	 * @param mappingIdPrefix:     le préfixe à enlever des identifiants
	 *                             d'entrainement
	 * @param termColName:         le nom de la colonne contenant les ontoTerms (ou
	 *                             plusieurs colonnes séparées par des virgules)
	 * @param mappingFileName:     le nom du fichier de données d'entrainement
	 * @throws IOException
	 */
	public TermMapper(String idColName, String mappingIdPrefix, String termColName, String mappingFileName)
			throws IOException {
		this.idColName = idColName;
		this.mappingIdPrefix = mappingIdPrefix;
		this.termColName = termColName;
		// La liste des termes pour chaque entité
		ids2TermsGlobalMap = new HashMap<>();
		// A value with two or more comma-separated names reads the mapping file once per column,
		// and terms for an id found in several columns add up in one list. With a trailing comma,
		// such as "A,", split gives one element, so the single-column branch is used.
		if (this.termColName.split(",").length >= 2) {
			// S'il y a plusieurs colonnes, on ajoute chaque colonne
			// séparément dans la table, et si une entrée apparaît dans
			// plusieurs colonnes les termes s'ajoutent dans la liste
			String[] termColNames = this.termColName.split(",");
			for (String termColNameEntry : termColNames) {
				CsvReader.updateMapWithCsv(ids2TermsGlobalMap, mappingFileName, this.idColName, true, termColNameEntry, true, ";", ";", true);
			}
		} else {
			// S'il y a une seule colonne, on la garde
			CsvReader.updateMapWithCsv(ids2TermsGlobalMap, mappingFileName, this.idColName, true, this.termColName, true, ";", ";", true);
		}
		// On enlève les préfixes dans les identifiants d'entrainement
		if (this.mappingIdPrefix != null && !this.mappingIdPrefix.trim().equals("")) {
			// Only a leading prefix is removed. If two keys become equal after stripping, only one
			// of their lists is kept, with no merge.
			ids2TermsGlobalMap = removePrefixFromKey(ids2TermsGlobalMap, this.mappingIdPrefix);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Traitement du fichier d'entrée et ajout les ontoTemes d'après le Mapping
	 * 
	 * @param inputFileName         : le nom du fichier d'entrée
	 * @param inputIdColumnName     : le nom de la colonne contenant les identifiants
	 *                              à annoter
	 * @param inputIdPrefix         : le préfixe à enlever des identifiants à
	 *                              annoter
	 * @param outputFileName        : le nom du fichier de sortie avec une colonne
	 *                              supplémentaire pour les ontoTerms
	 * @param outputObservationsFileName: le nom du fichier d'observations
	 *                              (optionnel)
	 * @param quantifColumn         : le nom de la colonne contenant la quantif
	 * @param mappedTermsColName    : le nom de la colonne ontoTerms dans le fichier
	 *                              de sortie
	 * @throws IOException
	 */
	public void addTerms(String inputFileName, String inputIdColumnName, String inputIdPrefix, String outputFileName, String outputObservationsFileName,
			String quantifColumn, String mappedTermsColName) throws IOException {
		CsvReader reader = new CsvReader(inputFileName, 1);
		CsvWriter writer = null;
		CsvWriter observationsFileWriter = null;

		try {
			writer = new CsvWriter(outputFileName);
			if (outputObservationsFileName != null && outputObservationsFileName.length() > 0) {
				observationsFileWriter = new CsvWriter(outputObservationsFileName);
			}
			// The header gets the new column name so that it lines up with the terms field
			// appended to matched lines.
			String header = reader.getHeaderLine(1) + reader.getSeparator() + mappedTermsColName;
			writer.writeLine(header);

			if (observationsFileWriter != null) {
				// L'entête du fichier d'observations
				observationsFileWriter.writeLine("Ontology Code\tObservation Code\tQuantification value\tQuantification code");
			}

			// Le nombre d'entités total et les entrées annotées
			totalNrEntries = 0;
			// The counters are reset on each call, so the getters reflect only the last addTerms
			// run.
			totalAnnotatedEntries = 0;

			// On parcourt les lignes une par une
			while (reader.hasMoreLines()) {
				// On charge les lignes une par une
				totalNrEntries++;
				String line = reader.getNextLine();
				// On prend la valeur dans la colonne des identifiants
				String inputItemId = reader.getFieldValue(line, inputIdColumnName);
				if (inputIdPrefix != null && !inputIdPrefix.trim().equals("")) {
					// On enlève les préfixes si nécessaire
					inputItemId = Utils.removeLeadingPrefix(inputItemId, inputIdPrefix);
				}
				List<String> oTermsList = ids2TermsGlobalMap.get(inputItemId);
				// The fallback goes up one level only. "A.B.C" is retried as "A.B", never as "A",
				// and an id without a dot gets no fallback.
				if (oTermsList == null && inputItemId.indexOf('.') > -1) {
					// S'il n'y a pas une correspondance exacte, on remonte vers
					// l'"ascendant" dans le dictionnaire
					String moreGenericOrSuperClassId = inputItemId.substring(0,
							inputItemId.lastIndexOf('.'));
					oTermsList = ids2TermsGlobalMap.get(moreGenericOrSuperClassId);
				}
				if (oTermsList != null) {
					// C'est la ligne doit être annotée
					totalAnnotatedEntries++;
					String oTerms = Utils.listToString(oTermsList, "; ");
					// on ajoute les ontoTerms en concatenation à la ligne déjà
					// lue (recopie toutes les autres colonnes)
					line += reader.getSeparator() + "\"" + oTerms + "\"";
					if (observationsFileWriter != null) {
						String quantificationValue;
						String quantificationCode;
						if (quantifColumn != null && !quantifColumn.equals("")) {
							// On prend la valeur dans la colonne de quantif si
							// elle existe, sinon par défaut on suppose 1
							quantificationValue = reader.getFieldValue(line, quantifColumn);
							quantificationCode = quantifColumn;
						} else {
							// Without a quantification column, each observation is recorded with
							// value 1 and code "dummy".
							quantificationValue = "1";
							quantificationCode = "dummy";
						}

						// "0", "0.0" and "-0" all count as zero and write no observation. A
						// non-numeric value throws NumberFormatException, which ends the run, and
						// the finally block still closes every file.
						if (quantificationValue != null && (quantificationValue.trim().length() > 0)
								&& (Double.parseDouble(quantificationValue) != 0.)) {
							// On ne sauve l'observation dans le fichier
							// d'observations que si
							// la quantification ne vaut pas 0
							for (String oTerm : oTermsList) {
								// One observation line per term, with tab-separated fields in the
								// same order as the header.
								observationsFileWriter
										.writeLine(oTerm + "\t" + inputItemId + "\t" + quantificationValue + "\t" + quantificationCode);
							}
						}
					}
				}
				// Every input line is written, annotated or not. Lines without a match get no
				// extra field.
				writer.writeLine(line);
			}
		} finally {
			// Close all files even when a line fails. The observations writer exists only when a
			// file name was given.
			reader.close();
			if (writer != null) {
				writer.close();
			}
			if (observationsFileWriter != null) {
				observationsFileWriter.close();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * remove prefix from key string
	 * 
	 * @param map    : the map to transform
	 * @param prefix : the prefix to remove from keys
	 * @return a new map with the prefix removed from the keys
	 */
	private Map<String, List<String>> removePrefixFromKey(Map<String, List<String>> map, String prefix) {
		Map<String, List<String>> result = new HashMap<>();
		Iterator<Map.Entry<String, List<String>>> entriesIterator = map.entrySet().iterator();
		while (entriesIterator.hasNext()) {
			Map.Entry<String, List<String>> entry = entriesIterator.next();
			// The lists are put as the same objects, not copies.
			result.put(Utils.removeLeadingPrefix(entry.getKey(), prefix), entry.getValue());
		}
		return result;
	}

	//////////////////////////////////////////////////////////////////////////////
	public int getTotalNrEntries() {
		return totalNrEntries;
	}

	//////////////////////////////////////////////////////////////////////////////
	public int getTotalAnnotatedEntries() {
		return totalAnnotatedEntries;
	}
}
