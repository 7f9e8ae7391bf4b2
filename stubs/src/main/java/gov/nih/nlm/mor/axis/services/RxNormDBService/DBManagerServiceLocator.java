/*
 * Stand-in for the RxNav SOAP service locator (the RxNav SOAP service is gone and no registry
 * serves its client). Instead of calling the URL it answers from a plain-text RxNorm extract whose
 * path the system property "rxnav.extract" gives. Lines, fields separated by '|', '#' starts a
 * comment:
 *   CONCEPT|<rxcui>|<tty>|<name>
 *   NDC|<ndc code>|<rxcui>
 *   REL|<rxcui>|<rxcui>          (a relation, read both ways)
 */
package gov.nih.nlm.mor.axis.services.RxNormDBService;

import BeanService.RxConcept;
import BeanService.RxConceptGroup;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the whole extract once per getRxNormDBService call into in-memory maps and answers every
 * lookup from them, so later edits to the file are not seen.
 */
public class DBManagerServiceLocator implements DBManagerService {

	public static final String EXTRACT_PROPERTY = "rxnav.extract";

	public DBManager getRxNormDBService(URL portAddress) throws IOException {
		String path = System.getProperty(EXTRACT_PROPERTY);
		if (path == null) {
			throw new IOException("System property " + EXTRACT_PROPERTY + " (RxNorm extract file) is not set");
		}
		return new ExtractDBManager(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
	}

	private static class ExtractDBManager implements DBManager {

		private final Map<String, RxConcept> concepts = new LinkedHashMap<String, RxConcept>();
		private final Map<String, Set<String>> ndcs = new HashMap<String, Set<String>>();
		private final Map<String, Set<String>> relations = new HashMap<String, Set<String>>();

		ExtractDBManager(List<String> lines) {
			for (String line : lines) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				if (f[0].equals("CONCEPT")) {
					concepts.put(f[1], new RxConcept(f[1], f[2], f[3]));
				} else if (f[0].equals("NDC")) {
					add(ndcs, f[1], f[2]);
				} else if (f[0].equals("REL")) {
					add(relations, f[1], f[2]);
					add(relations, f[2], f[1]);
				}
			}
		}

		private static void add(Map<String, Set<String>> map, String key, String value) {
			map.computeIfAbsent(key, k -> new LinkedHashSet<String>()).add(value);
		}

		public String[] findRxcuiByString(String str) {
			List<String> rxcuis = new ArrayList<String>();
			for (RxConcept concept : concepts.values()) {
				if (concept.getSTR().equalsIgnoreCase(str.trim())) {
					rxcuis.add(concept.getRXCUI());
				}
			}
			return rxcuis.toArray(new String[0]);
		}

		public String[] findRxcuiById(String idType, String id) {
			// Only the NDC id type is looked up. Any other type gives an empty array in this stub,
			// whereas RxNav's findRxcuiById also resolves other identifier types.
			Set<String> rxcuis = "NDC".equalsIgnoreCase(idType) ? ndcs.get(id.trim()) : null;
			return rxcuis == null ? new String[0] : rxcuis.toArray(new String[0]);
		}

		public RxConceptGroup[] getRelatedByType(String rxcui, String[] ttys) {
			Set<String> related = relations.getOrDefault(rxcui, new LinkedHashSet<String>());
			RxConceptGroup[] groups = new RxConceptGroup[ttys.length];
			for (int i = 0; i < ttys.length; i++) {
				List<RxConcept> ofType = new ArrayList<RxConcept>();
				for (String relatedRxcui : related) {
					RxConcept concept = concepts.get(relatedRxcui);
					if (concept != null && concept.getTTY().equals(ttys[i])) {
						ofType.add(concept);
					}
				}
				groups[i] = new RxConceptGroup(ofType.toArray(new RxConcept[0]));
			}
			return groups;
		}
	}
}
