/*
 * Stand-in for the BioPortal REST service and the OpenMDR data element service, both gone. A small
 * HTTP server (the JDK's com.sun.net.httpserver) that answers, in the XML shapes the mapper reads,
 * from a plain-text ontology file. Lines, fields separated by '|', '#' starts a comment:
 *   TERM|<ontology>|<id>|<full id>|<label>|<parent id, or owl:Thing for a root>|<C_BASECODE>|<DATA_CODE>
 *   MAP|<source ontology>|<source id>|<target ontology>|<target id>   (OpenMDR as target: a data element)
 *   VALUE|<data element>|<code>|<meaning>                             (a valid value of an OpenMDR data element)
 * Requests (absolute URIs too, so the JVM's http.proxyHost/http.proxyPort can point the mapper's fixed
 * rest.bioontology.org URLs here):
 *   /bioportal/virtual/ontology/<ontology>?conceptid=<id or full id>          one term with its relations
 *   /bioportal/virtual/mappings/concepts/<ontology>?conceptid=<id>            the term's mappings
 *   /bioportal/concepts/<ontology>/all?pagesize=<n>&pagenum=<n>                all terms, page by page
 *   /bioportal/disposition/<ontology>?conceptid=<id>                          the OpenMDR URL of the term's data element
 *   /openmdr/data-element/<data element>                                       its valid values
 * Start: java com.renvedex.stubs.BioPortalStandIn <ontology file> <port>
 */
package com.renvedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BioPortalStandIn {

	private static final String OWL_THING = "owl:Thing";
	private static final String OPENMDR = "OpenMDR";

	/** One ontology term: TERM line fields 1 to 7. */
	private static class Term {
		String ontology, id, fullId, label, parentId, cBaseCode, dataCode;
	}

	private final Map<String, Term> terms = new LinkedHashMap<String, Term>();
	private final List<String[]> mappings = new ArrayList<String[]>();
	private final Map<String, List<String[]>> values = new LinkedHashMap<String, List<String[]>>();

	public BioPortalStandIn(Path ontologyFile) throws IOException {
		for (String line : Files.readAllLines(ontologyFile, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			if (f[0].equals("TERM")) {
				Term term = new Term();
				term.ontology = f[1];
				term.id = f[2];
				term.fullId = f[3];
				term.label = f[4];
				term.parentId = f[5];
				term.cBaseCode = f[6];
				term.dataCode = f[7];
				terms.put(f[1] + "|" + f[2], term);
			} else if (f[0].equals("MAP")) {
				mappings.add(new String[] { f[1], f[2], f[3], f[4] });
			} else if (f[0].equals("VALUE")) {
				values.computeIfAbsent(f[1], k -> new ArrayList<String[]>()).add(new String[] { f[2], f[3] });
			}
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("BioPortal/OpenMDR stand-in listening on port " + server.getAddress().getPort());
	}

	/** Starts the server on localhost; port 0 takes a free port. */
	public static HttpServer start(Path ontologyFile, int port) throws IOException {
		BioPortalStandIn standIn = new BioPortalStandIn(ontologyFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String[] path = uri.getPath().split("/");
		Map<String, String> query = query(uri.getRawQuery());
		exchange.getRequestBody().readAllBytes();
		String xml = null;
		if (uri.getPath().startsWith("/bioportal/virtual/ontology/") && path.length == 5) {
			Term term = find(path[4], query.get("conceptid"));
			xml = term == null ? null : "<success><data>" + classBean(term, true) + "</data></success>";
		} else if (uri.getPath().startsWith("/bioportal/virtual/mappings/concepts/") && path.length == 6) {
			xml = mappings(path[5], query.get("conceptid"));
		} else if (uri.getPath().startsWith("/bioportal/concepts/") && path.length == 5 && path[4].equals("all")) {
			xml = page(path[3], Integer.parseInt(query.get("pagesize")), Integer.parseInt(query.get("pagenum")));
		} else if (uri.getPath().startsWith("/bioportal/disposition/") && path.length == 4) {
			xml = disposition(path[3], query.get("conceptid"), exchange.getRequestHeaders().getFirst("Host"));
		} else if (uri.getPath().startsWith("/openmdr/data-element/") && path.length == 4) {
			xml = dataElement(path[3]);
		}
		byte[] body = (xml == null ? "<error>not found</error>" : xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(xml == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/** A term of the ontology by its id or its full id. */
	private Term find(String ontology, String conceptId) {
		Term term = terms.get(ontology + "|" + conceptId);
		if (term == null) {
			for (Term candidate : terms.values()) {
				if (candidate.ontology.equals(ontology) && candidate.fullId.equals(conceptId)) {
					return candidate;
				}
			}
		}
		return term;
	}

	private List<Term> children(Term parent) {
		List<Term> children = new ArrayList<Term>();
		for (Term term : terms.values()) {
			if (term.ontology.equals(parent.ontology) && term.parentId.equals(parent.id)) {
				children.add(term);
			}
		}
		return children;
	}

	private String classBean(Term term, boolean withRelations) {
		StringBuilder xml = new StringBuilder("<classBean>").append(element("id", term.id))
				.append(element("fullId", term.fullId)).append(element("label", term.label));
		if (withRelations) {
			xml.append("<relations><entry><string>SuperClass</string><list>");
			Term parent = terms.get(term.ontology + "|" + term.parentId);
			xml.append(parent == null ? "<classBean>" + element("id", OWL_THING) + "</classBean>" : classBean(parent, false));
			xml.append("</list></entry><entry><string>SubClass</string><list>");
			for (Term child : children(term)) {
				xml.append(classBean(child, false));
			}
			xml.append("</list></entry>");
			xml.append(stringEntry("C_BASECODE", term.cBaseCode)).append(stringEntry("DATA_CODE", term.dataCode));
			xml.append("</relations>");
		}
		return xml.append("</classBean>").toString();
	}

	private static String stringEntry(String name, String value) {
		return value.isEmpty() ? "" : "<entry><string>" + name + "</string><list>" + element("string", value) + "</list></entry>";
	}

	private String mappings(String ontology, String conceptId) {
		StringBuilder xml = new StringBuilder("<success><data><list>");
		for (String[] mapping : mappings) {
			Term target = find(mapping[2], mapping[3]);
			if (mapping[0].equals(ontology) && mapping[1].equals(conceptId) && target != null) {
				Term source = find(ontology, conceptId);
				xml.append("<mappings><source>").append(element("fullId", source == null ? conceptId : source.fullId))
						.append("</source><target>").append(element("fullId", target.fullId)).append("</target>")
						.append(element("sourceOntologyId", ontology)).append(element("targetOntologyId", target.ontology))
						.append("</mappings>");
			}
		}
		return xml.append("</list></data></success>").toString();
	}

	private String page(String ontology, int pageSize, int pageNum) {
		List<Term> all = new ArrayList<Term>();
		for (Term term : terms.values()) {
			if (term.ontology.equals(ontology)) {
				all.add(term);
			}
		}
		int numPages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
		List<Term> onPage = all.subList(Math.min(all.size(), (pageNum - 1) * pageSize), Math.min(all.size(), pageNum * pageSize));
		StringBuilder xml = new StringBuilder("<success><data><page>").append(element("pageNum", String.valueOf(pageNum)))
				.append(element("numPages", String.valueOf(numPages))).append(element("pageSize", String.valueOf(pageSize)))
				.append(element("numResultsTotal", String.valueOf(all.size()))).append("<contents><classBeanResultList>");
		for (Term term : onPage) {
			xml.append(classBean(term, true));
		}
		return xml.append("</classBeanResultList></contents></page></data></success>").toString();
	}

	private String disposition(String ontology, String conceptId, String host) {
		for (String[] mapping : mappings) {
			if (mapping[0].equals(ontology) && mapping[1].equals(conceptId) && mapping[2].equals(OPENMDR)) {
				return "<success><mapping-from><mapping-from>"
						+ element("comment", "http://" + host + "/openmdr/data-element/" + mapping[3])
						+ "</mapping-from></mapping-from></success>";
			}
		}
		return null;
	}

	private String dataElement(String name) {
		if (!values.containsKey(name)) {
			return null;
		}
		StringBuilder xml = new StringBuilder("<success><data-element>").append(element("name", name))
				.append("<values><enumerated>");
		for (String[] value : values.get(name)) {
			xml.append("<valid-value>").append(element("code", value[0])).append(element("meaning", value[1]))
					.append("</valid-value>");
		}
		return xml.append("</enumerated></values></data-element></success>").toString();
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}
}
