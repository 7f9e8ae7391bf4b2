/*
 * Maps observation rows coded in a source ontology onto terms of a target ontology by reading XML
 * from the BioPortal REST service, registers the target terms as i2b2 concept paths, and then
 * stores each row as an observation fact, either in the database or in delimited upload files.
 * processBioPortal drives the run and picks one of two modes. In ontology-retrieval mode it pages
 * through a term listing and builds paths for the leaf terms. In mapping mode it walks the
 * subclasses of a source term, queries the mappings and details of each one, climbs each mapped
 * target's parent chain, builds paths and then writes the facts. The maps and leafNodeList are
 * instance state that the fetch steps fill and the later steps read, so the fetch must finish
 * before paths or facts are written.
 */
package com.renvedex.mapper.common;

import com.renvedex.mapper.jaxbgen.Column;
import com.renvedex.mapper.jaxbgen.DataType;
import com.renvedex.mapper.jaxbgen.Mapper;

import java.io.File;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance serves one mapping (properties, map id, mapper). Each processBioPortal call
 * replaces leafNodeList with a fresh list. Mapping mode also replaces all four maps. Ontology mode
 * replaces only targetTermsMap.
 */
public class BioPortalProcessor {

    private static final Logger LOGGER = Logger
            .getLogger(BioPortalProcessor.class);

    /**
     * Concept code written for a fact whose column-21 source code has no entry in
     * baseCodeMappings, so unmapped rows are still stored rather than dropped.
     */
    private static final String NOT_MAPPED = "_NOT_MAPPED";

    private Properties mapperProps;
    private int mapId;
    private Mapper mapper;
    /**
     * Keyed by the source subclass id passed to processMapping. The value is the target term built
     * from the mapping's target fullId. A later mapping for the same source id replaces an earlier
     * one.
     */
    private Map<String, TermInfo> p2pMappings;
    /**
     * Keyed by target term id. It must hold every leaf and every ancestor up to, but not
     * including, owl:Thing, because constructAndInsertConceptPaths looks up each parent here while
     * it climbs.
     */
    private Map<String, TermInfo> targetTermsMap;
    /**
     * Maps a source term's DATA_CODE to the target term's DATA_CODE. The fact writers read it with
     * the row's column-21 value to fill the value column.
     */
    private Map<String, String> dataCodeMappings;
    /**
     * Maps a source term's DATA_CODE to the target term's C_BASECODE. The fact writers read it
     * with the row's column-21 value to get CONCEPT_CD; a missing key becomes NOT_MAPPED.
     */
    private Map<String, String> baseCodeMappings;

    /**
     * Target term ids that get a concept path. It is filled in insertion order, and an id can
     * appear twice, for example when two source terms map to the same target.
     */
    private List<String> leafNodeList;

    public List<String> getLeafNodeList() {
        return leafNodeList;
    }

    public void setLeafNodeList(List<String> leafNodeList) {
        this.leafNodeList = leafNodeList;
    }

    public Map<String, String> getBaseCodeMappings() {
        return baseCodeMappings;
    }

    public void setBaseCodeMappings(Map<String, String> baseCodeMappings) {
        this.baseCodeMappings = baseCodeMappings;
    }

    public Map<String, String> getDataCodeMappings() {
        return dataCodeMappings;
    }

    public void setDataCodeMappings(Map<String, String> dataCodeMappings) {
        this.dataCodeMappings = dataCodeMappings;
    }

    public Map<String, TermInfo> getP2pMappings() {
        return p2pMappings;
    }

    public void setP2pMappings(Map<String, TermInfo> p2pMappings) {
        this.p2pMappings = p2pMappings;
    }

    public Map<String, TermInfo> getTargetTermsMap() {
        return targetTermsMap;
    }

    public void setTargetTermsMap(Map<String, TermInfo> targetTermsMap) {
        this.targetTermsMap = targetTermsMap;
    }

    public Properties getMapperProps() {
        return mapperProps;
    }

    public void setMapperProps(Properties mapperProps) {
        this.mapperProps = mapperProps;
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public Mapper getMapper() {
        return mapper;
    }

    public void setMapper(Mapper mapper) {
        this.mapper = mapper;
    }

    public BioPortalProcessor(Properties mapperProps, int mapId, Mapper mapper) {
        this.setMapperProps(mapperProps);
        this.setMapId(mapId);
        this.setMapper(mapper);
    }

    /**
     * Returns the number of leaf terms in ontology mode. Otherwise it returns the number of facts
     * written to file or inserted, not counting rows skipped as existing. Rows are read by fixed
     * column positions 1 to 22 in observation-fact order, with the source code in column 21.
     * targetConn receives CONCEPT_DIMENSION and the facts, while targetConn2 receives I2B2 and
     * TABLE_ACCESS.
     */
    public int processBioPortal(ResultSet rs, Connection targetConn,
            String insertSql, Connection targetConn2) throws Exception {

        LOGGER.info("Inside BioPortal processor..");
        this.setLeafNodeList(new ArrayList<String>());

        // The first scriptlet column's expression is the REST address. In ontology mode it must
        // have no query string, since "?pagesize=" is appended later. In mapping mode it must
        // already have one, since "&apikey=" is appended.
        String bioPortalRestURI = this.getMapper().getScriptlet().getColumn()
                .get(0).getExpression();

        if (this.getMapper().getScriptlet().getOntologyRetrieval() != null
                && this.getMapper().getScriptlet().getOntologyRetrieval()
                        .equalsIgnoreCase("true")) {

            // If ontology retrieval has to be done
            this.processOntRetrvRestURI(bioPortalRestURI);
            // In this mode the result set is never read; only concept paths are created.
            this.constructAndInsertConceptPaths(targetConn, targetConn2);
            return this.getLeafNodeList().size();
        }

        // The key is appended with "&", so the configured expression must already end in a query
        // such as "...?conceptid=X". Otherwise the key would be read as part of the path.
        bioPortalRestURI += "&apikey="
                + this.getMapper().getScriptlet().getApiKey();
        this.processBPRestURI(bioPortalRestURI);

        LOGGER.info("p2pMappings.size() - " + this.getP2pMappings().size());
        // Each mapped target becomes a leaf and seeds targetTermsMap under its own id. With two
        // sources mapping to target T, T is listed twice but stored once.
        Set<String> p2pMappingsKeySet = this.getP2pMappings().keySet();
        Iterator<String> p2pMappingsItr = p2pMappingsKeySet.iterator();
        while (p2pMappingsItr.hasNext()) {
            String p2pMappingKey = p2pMappingsItr.next();
            TermInfo termInfo = this.getP2pMappings().get(p2pMappingKey);
            this.getLeafNodeList().add(termInfo.getId());
            this.getTargetTermsMap().put(termInfo.getId(), termInfo);
            LOGGER.info("p2pMappingKey - " + p2pMappingKey);
            LOGGER.info("termInfo.getId() - " + termInfo.getId());
            LOGGER.info("termInfo.getDataLabel() - "
                    + termInfo.getDataLabel());
            LOGGER.info("termInfo.getFullId() - " + termInfo.getFullId());
            LOGGER.info("termInfo.getParentId() - " + termInfo.getParentId());
            LOGGER.info("termInfo.getcBaseCode() - " + termInfo.getcBaseCode());
            LOGGER.info("termInfo.getDataCode() - " + termInfo.getDataCode());
        }

        // Must run after the seeding loop, because it reads each leaf's TermInfo from
        // targetTermsMap to find the first parent to fetch.
        this.constructTargetTermsMap();

        LOGGER.info("targetTermsMap.size(): " + this.getTargetTermsMap().size());
        Set<String> targetTermsMapKeySet = this.getTargetTermsMap().keySet();
        Iterator<String> targetTermsMapItr = targetTermsMapKeySet.iterator();
        while (targetTermsMapItr.hasNext()) {
            String targetTermKey = targetTermsMapItr.next();
            LOGGER.info("targetTermKey - " + targetTermKey);
        }

        // Paths are registered before any fact is written, so the concept codes the facts carry
        // already exist in CONCEPT_DIMENSION.
        this.constructAndInsertConceptPaths(targetConn, targetConn2);

        String uploadDir = this.getMapperProps().getProperty("UPLOAD_DIR");

        PrintWriter outputStream = null;
        File outputFile = null;
        int fileCount = 0;

        // The WRITE_TO_FILE flag "Y" (any case) selects file output. File numbering starts at 1,
        // and every file opens with the header from getObsFactColumns.
        if (this.getMapperProps().getProperty("WRITE_TO_FILE")
                .equalsIgnoreCase("Y")) {
            fileCount++;
            outputFile = new File(MapperUtils.getFileName(uploadDir, fileCount,
                    this.getMapId()));
            outputStream = MapperUtils.initializeFile(outputFile, fileCount,
                    this.getObsFactColumns(), this.getMapperProps());
        }

        int noOfRecords = 0;
        while (rs.next()) {
            if (this.getMapperProps().getProperty("WRITE_TO_FILE")
                    .equalsIgnoreCase("Y")) {
                outputStream
                        .println(this.getOutputLine(rs, noOfRecords, targetConn));

                // Size is checked after each line. A file can pass FILE_SIZE_LIMIT bytes by at
                // least the line just written before the next numbered file, with a fresh header,
                // takes over. For example, with a limit of 1000, a line that brings the file to
                // 1040 triggers the switch.
                if (outputFile.length() > Integer.parseInt(this
                        .getMapperProps().getProperty("FILE_SIZE_LIMIT"))) {
                    outputStream.flush();
                    outputStream.close();
                    fileCount++;
                    outputFile = new File(MapperUtils.getFileName(uploadDir,
                            fileCount, this.getMapId()));
                    outputStream = MapperUtils.initializeFile(outputFile,
                            fileCount, this.getObsFactColumns(),
                            this.getMapperProps());
                }
                // Counted only for written lines. getOutputLine uses this count plus one as the
                // provider-id suffix, so the first line gets suffix 1, the second 2, and so on.
                noOfRecords++;
            } else {
                // Skips rows whose fact already exists. The check uses the concept code the insert
                // writes (the mapped base code for the row's source code in column 21, or
                // NOT_MAPPED), along with encounter, modifier, provider and start date.
                if (!MapperUtils.checkObservationFact((this.getBaseCodeMappings().get(rs.getString(21)) == null)
                        ? NOT_MAPPED : this.getBaseCodeMappings().get(rs.getString(21)), rs.getInt(1), rs.getString(6),
                        rs.getString(4), rs.getDate(5), targetConn,
                        this.getMapperProps())) {
                    // Only inserted rows are counted, so the return value excludes facts that were
                    // already present.
                    this.insertObservationFact(insertSql, targetConn, rs);
                    noOfRecords++;
                }
            }
        }

        // Null in database mode, where no file was opened. In file mode this closes the last file,
        // which may hold only the header.
        if (outputStream != null) {
            outputStream.flush();
            outputStream.close();
        }

        return noOfRecords;
    }

    /**
     * Fetches the source term document and, inside each relations element, finds the first entry
     * whose string is "SubClass". It then calls processMapping with the id of every classBean in
     * that entry's list. Each subclass costs one mapping request, plus two term requests for every
     * mapping that points to the target ontology.
     */
    private void processBPRestURI(String uri) throws Exception {

        LOGGER.info("Inside processBioPortalURI..");

        // All four maps are replaced, so results from an earlier run on this instance are dropped
        // before any request is made.
        this.setTargetTermsMap(new HashMap<String, TermInfo>());
        this.setP2pMappings(new HashMap<String, TermInfo>());
        this.setDataCodeMappings(new HashMap<String, String>());
        this.setBaseCodeMappings(new HashMap<String, String>());

        // Use the factory to create a
        // DocumentBuilder
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        // External general and parameter entities and external DTD loading are turned off, so
        // parsing the remote response does not fetch or expand further resources named inside it.
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // Use the DocumentBuilder to parse
        // the XML input
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        // Parsing from a URI string makes the parser fetch the document itself. A network or HTTP
        // failure surfaces as an exception that ends the whole run.
        Document doc = docBuilder.parse(uri);

        // Normalize the XML structure
        doc.getDocumentElement().normalize();

        // getElementsByTagName matches "data" at any depth. Only direct classBean children of each
        // match are examined.
        NodeList dataElementList = doc.getElementsByTagName("data");

        // Iterate through each data element
        // to get values of respective
        // elements
        for (int dataIndex = 0; dataIndex < dataElementList.getLength(); dataIndex++) {

            Node dataNode = dataElementList.item(dataIndex);
            NodeList dataChildNodes = dataNode.getChildNodes();

            // Iterate through each data child
            // node
            for (int dataChildIndex = 0; dataChildIndex < dataChildNodes
                    .getLength(); dataChildIndex++) {

                Node dataChildNode = dataChildNodes.item(dataChildIndex);

                if (dataChildNode.getNodeName().equals("classBean")) {

                    NodeList classBeanChildNodes = dataChildNode
                            .getChildNodes();

                    // Iterate through each class
                    // bean child node
                    for (int classBeanChildIndex = 0; classBeanChildIndex < classBeanChildNodes
                            .getLength(); classBeanChildIndex++) {

                        Node classBeanChildNode = classBeanChildNodes
                                .item(classBeanChildIndex);

                        if (classBeanChildNode.getNodeName()
                                .equals("relations")) {

                            NodeList relationsChildNodes = classBeanChildNode
                                    .getChildNodes();

                            // Iterate through each relations
                            // child node
                            int selEntryIndex = -1;
                            // The label lets the inner loop end both loops at the first "SubClass"
                            // entry. selEntryIndex then holds that entry's position among all
                            // children of relations, including text nodes.
                            relationsLoop:
                            for (int relationsChildIndex = 0; relationsChildIndex < relationsChildNodes
                                    .getLength(); relationsChildIndex++) {

                                Node relationsChildNode = relationsChildNodes
                                        .item(relationsChildIndex);

                                if (relationsChildNode.getNodeName().equals(
                                        "entry")) {

                                    NodeList entryChildNodes = relationsChildNode
                                            .getChildNodes();

                                    // Iterate through each entry
                                    // child node
                                    for (int entryChildIndex = 0; entryChildIndex < entryChildNodes
                                            .getLength(); entryChildIndex++) {

                                        Node entryChildNode = entryChildNodes
                                                .item(entryChildIndex);

                                        if (entryChildNode.getNodeName()
                                                .equals("string")
                                                && entryChildNode
                                                        .getFirstChild()
                                                        .getNodeValue()
                                                        .equals("SubClass")) {
                                            selEntryIndex = relationsChildIndex;
                                            break relationsLoop;
                                        }
                                    }
                                }
                            }

                            // Re-reads the chosen entry by its position, so every relations
                            // element reached here needs a SubClass entry.
                            Node selEntryNode = relationsChildNodes
                                    .item(selEntryIndex);

                            NodeList selEntryChildNodes = selEntryNode
                                    .getChildNodes();

                            // Iterate through each sub class
                            // child node
                            for (int selEntryChildIndex = 0; selEntryChildIndex < selEntryChildNodes
                                    .getLength(); selEntryChildIndex++) {
                                Node selEntryChildNode = selEntryChildNodes
                                        .item(selEntryChildIndex);

                                if (selEntryChildNode.getNodeName()
                                        .equals("list")) {

                                    NodeList listNodes = selEntryChildNode
                                            .getChildNodes();

                                    for (int listIndex = 0; listIndex < listNodes
                                            .getLength(); listIndex++) {

                                        Node listChildNode = listNodes
                                                .item(listIndex);

                                        if (listChildNode.getNodeName().equals(
                                                "classBean")) {

                                            NodeList classBeanChildren = listChildNode
                                                    .getChildNodes();

                                            // Iterate through each class
                                            // bean child within list child
                                            for (int classBeanIndex = 0; classBeanIndex < classBeanChildren
                                                    .getLength(); classBeanIndex++) {

                                                Node classBeanChild = classBeanChildren
                                                        .item(classBeanIndex);

                                                if (classBeanChild
                                                        .getNodeName().equals(
                                                                "id")) {

                                                    // The id text of each subclass bean is passed on
                                                    // as-is. processMapping URL-encodes it.
                                                    String sourceId = classBeanChild
                                                            .getFirstChild()
                                                            .getNodeValue();
                                                    this.processMapping(sourceId);

                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

    }

    /**
     * Asks for the mappings in which sourceId is the source concept. It keeps only those whose
     * targetOntologyId equals the configured target ontology, and records the target term, the
     * data-code pair and the base-code pair for each. If several mappings match, the last one
     * processed overwrites the earlier entries under the same keys.
     */
    private void processMapping(String sourceId) throws Exception {

        String bioPortalMappingURI = "http://rest.bioontology.org/bioportal/virtual/mappings/concepts/";
        bioPortalMappingURI += this.getMapper().getScriptlet()
                .getSourceOntologyId();
        // Encoding keeps characters such as ':', '/', '#' or spaces in concept ids from breaking
        // the query. For example, "a b" becomes "a+b".
        bioPortalMappingURI += "?conceptid=" + URLEncoder.encode(sourceId, "UTF-8");
        bioPortalMappingURI += "&apikey="
                + this.getMapper().getScriptlet().getApiKey();
        // issource=true restricts the response to mappings where the concept is the source side.
        bioPortalMappingURI += "&issource=true";

        // Use the factory to create a
        // DocumentBuilder
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // Use the DocumentBuilder to parse
        // the XML input
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        Document doc = docBuilder.parse(bioPortalMappingURI);

        // Normalize the XML structure
        doc.getDocumentElement().normalize();

        // Retrieve mappings
        NodeList mappingsList = doc.getElementsByTagName("mappings");

        // Each mappings element is read separately, and only its first targetOntologyId, target
        // and fullId descendants are used.
        for (int mappingsIndex = 0; mappingsIndex < mappingsList.getLength(); mappingsIndex++) {

            Element mappingElement = (Element) mappingsList.item(mappingsIndex);

            String targetOntologyId = mappingElement
                    .getElementsByTagName("targetOntologyId").item(0)
                    .getFirstChild().getNodeValue();

            if (targetOntologyId.equals(this.getMapper()
                    .getTargetDataModel().getTargetOntologyId())) {

                Element targetElement = (Element) mappingElement
                        .getElementsByTagName("target").item(0);
                String targetFullId = targetElement
                        .getElementsByTagName("fullId").item(0).getFirstChild()
                        .getNodeValue();
                // The target is known only by its fullId, so isFullId is true: processTerm keeps
                // the given fullId and takes the short id from the response.
                TermInfo targetTermInfo = this.processTerm(targetFullId,
                        this.getMapper().getTargetDataModel()
                                .getTargetOntologyId(), true);

                // The source is known by its short id, so isFullId is false. Its DATA_CODE becomes
                // the key of both code maps.
                TermInfo sourceTermInfo = this.processTerm(sourceId, this
                        .getMapper().getScriptlet().getSourceOntologyId(),
                        false);

                this.getP2pMappings().put(sourceId, targetTermInfo);
                // If the source term has no DATA_CODE relation, the key is null. Rows then find a
                // mapping only through a null column-21 value.
                this.getDataCodeMappings().put(sourceTermInfo.getDataCode(),
                        targetTermInfo.getDataCode());
                this.getBaseCodeMappings().put(sourceTermInfo.getDataCode(),
                        targetTermInfo.getcBaseCode());
            }
        }

    }

    /**
     * Fetches one concept of ontologyId and collects its id, fullId, label, C_BASECODE, DATA_CODE
     * and first superclass id into a new TermInfo. isFullId says which form targetTermId has: the
     * other form is read from the response, and the given one is copied through. Values the
     * response lacks stay null. The leaf flag is never set here.
     */
    private TermInfo processTerm(String targetTermId, String ontologyId,
            boolean isFullId) throws Exception {

        String bioPortalTermURI = "http://rest.bioontology.org/bioportal/virtual/ontology/";
        bioPortalTermURI += ontologyId;
        bioPortalTermURI += "?conceptid=" + URLEncoder.encode(targetTermId, "UTF-8");
        bioPortalTermURI += "&apikey="
                + this.getMapper().getScriptlet().getApiKey();

        // Use the factory to create a
        // DocumentBuilder
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // Use the DocumentBuilder to parse
        // the XML input
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        Document doc = docBuilder.parse(bioPortalTermURI);

        String targetId = null;
        String targetFullId = null;
        String targetLabel = null;
        String targetParentId = null;
        String cBaseCode = null;
        String dataCode = null;

        // Normalize the XML structure
        doc.getDocumentElement().normalize();

        // Same traversal as processBPRestURI, but every relations entry is scanned so the code
        // entries and the superclass entry can appear in any order.
        NodeList dataElementList = doc.getElementsByTagName("data");

        // Iterate through each data element
        // to get values of respective
        // elements
        for (int dataIndex = 0; dataIndex < dataElementList.getLength(); dataIndex++) {

            Node dataNode = dataElementList.item(dataIndex);
            NodeList dataChildNodes = dataNode.getChildNodes();

            // Iterate through each data child
            // node
            for (int dataChildIndex = 0; dataChildIndex < dataChildNodes
                    .getLength(); dataChildIndex++) {

                Node dataChildNode = dataChildNodes.item(dataChildIndex);

                if (dataChildNode.getNodeName().equals("classBean")) {

                    NodeList classBeanChildNodes = dataChildNode
                            .getChildNodes();

                    // Iterate through each class
                    // bean child node
                    for (int classBeanChildIndex = 0; classBeanChildIndex < classBeanChildNodes
                            .getLength(); classBeanChildIndex++) {

                        Node classBeanChildNode = classBeanChildNodes
                                .item(classBeanChildIndex);

                        // A full id was given, so only the short id is taken from the response.
                        if (classBeanChildNode.getNodeName().equals("id")
                                && isFullId) {
                            targetId = classBeanChildNode.getFirstChild()
                                    .getNodeValue();
                            targetFullId = targetTermId;
                        }

                        // A short id was given, so only the full id is taken from the response.
                        if (classBeanChildNode.getNodeName().equals("fullId")
                                && !isFullId) {
                            targetFullId = classBeanChildNode.getFirstChild()
                                    .getNodeValue();
                            targetId = targetTermId;
                        }

                        if (classBeanChildNode.getNodeName().equals("label")) {
                            targetLabel = classBeanChildNode.getFirstChild()
                                    .getNodeValue();
                        }

                        if (classBeanChildNode.getNodeName()
                                .equals("relations")) {

                            NodeList relationsChildNodes = classBeanChildNode
                                    .getChildNodes();

                            // Iterate through each relations
                            // child node
                            int selEntryIndex = -1;
                            for (int relationsChildIndex = 0; relationsChildIndex < relationsChildNodes
                                    .getLength(); relationsChildIndex++) {

                                Node relationsChildNode = relationsChildNodes
                                        .item(relationsChildIndex);

                                if (relationsChildNode.getNodeName().equals(
                                        "entry")) {

                                    NodeList entryChildNodes = relationsChildNode
                                            .getChildNodes();

                                    // Iterate through each entry
                                    // child node
                                    for (int entryChildIndex = 0; entryChildIndex < entryChildNodes
                                            .getLength(); entryChildIndex++) {

                                        Node entryChildNode = entryChildNodes
                                                .item(entryChildIndex);

                                        if (entryChildNode.getNodeName()
                                                .equals("string")
                                                && entryChildNode
                                                        .getFirstChild()
                                                        .getNodeValue()
                                                        .equals("C_BASECODE")) {

                                            // The entry element is searched at any depth, and the
                                            // value is the text of the first string in its first
                                            // list. For C_BASECODE [ "123" ] that yields "123".
                                            Element listElement = (Element) ((Element) relationsChildNode)
                                                    .getElementsByTagName(
                                                            "list").item(0);
                                            Element stringElement = (Element) listElement
                                                    .getElementsByTagName(
                                                            "string").item(0);
                                            cBaseCode = stringElement
                                                    .getFirstChild()
                                                    .getNodeValue();

                                        }

                                        if (entryChildNode.getNodeName()
                                                .equals("string")
                                                && entryChildNode
                                                        .getFirstChild()
                                                        .getNodeValue()
                                                        .equals("DATA_CODE")) {

                                            Element listElement = (Element) ((Element) relationsChildNode)
                                                    .getElementsByTagName(
                                                            "list").item(0);
                                            Element stringElement = (Element) listElement
                                                    .getElementsByTagName(
                                                            "string").item(0);
                                            dataCode = stringElement
                                                    .getFirstChild()
                                                    .getNodeValue();
                                        }

                                        // There is no break here, unlike the SubClass search. If
                                        // more than one SuperClass entry exists, the last one's
                                        // position is used.
                                        if (entryChildNode.getNodeName()
                                                .equals("string")
                                                && entryChildNode
                                                        .getFirstChild()
                                                        .getNodeValue()
                                                        .equals("SuperClass")) {
                                            selEntryIndex = relationsChildIndex;
                                        }
                                    }
                                }
                            }

                            // Every relations element reached here needs a SuperClass entry, since
                            // its position is read back unconditionally.
                            Node selEntryNode = relationsChildNodes
                                    .item(selEntryIndex);

                            NodeList selEntryChildNodes = selEntryNode
                                    .getChildNodes();

                            // Iterate through each super class
                            // child node
                            for (int selEntryChildIndex = 0; selEntryChildIndex < selEntryChildNodes
                                    .getLength(); selEntryChildIndex++) {
                                Node selEntryChildNode = selEntryChildNodes
                                        .item(selEntryChildIndex);

                                if (selEntryChildNode.getNodeName()
                                        .equals("list")) {

                                    NodeList listNodes = selEntryChildNode
                                            .getChildNodes();
                                    // With several superclasses only the first bean that has an id
                                    // becomes the parent. A list [A, B] gives parentId A.
                                    boolean idFound = false;
                                    for (int listIndex = 0; listIndex < listNodes
                                            .getLength()
                                            && !idFound; listIndex++) {

                                        Node listChildNode = listNodes
                                                .item(listIndex);

                                        if (listChildNode.getNodeName().equals(
                                                "classBean")) {

                                            NodeList classBeanChildren = listChildNode
                                                    .getChildNodes();

                                            // Iterate through each class
                                            // bean child within list child
                                            for (int classBeanIndex = 0; classBeanIndex < classBeanChildren
                                                    .getLength(); classBeanIndex++) {

                                                Node classBeanChild = classBeanChildren
                                                        .item(classBeanIndex);

                                                if (classBeanChild
                                                        .getNodeName().equals(
                                                                "id")) {
                                                    targetParentId = classBeanChild
                                                            .getFirstChild()
                                                            .getNodeValue();
                                                    idFound = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        // The TermInfo gets the values found for the last classBean of the last data element in
        // the response.
        TermInfo termInfo = new TermInfo();
        termInfo.setId(targetId);
        termInfo.setFullId(targetFullId);
        termInfo.setDataLabel(targetLabel);
        termInfo.setParentId(targetParentId);
        termInfo.setcBaseCode(cBaseCode);
        termInfo.setDataCode(dataCode);

        return termInfo;

    }

    /**
     * Climbs from each leaf through processTerm, by short id, until the parent id is "owl:Thing",
     * adding every ancestor to targetTermsMap. Each leaf's chain is fetched in full even when an
     * ancestor is already stored. For example, leaves L1 and L2 under P fetch P twice, and
     * containsKey only keeps the first stored copy.
     */
    private void constructTargetTermsMap() throws Exception {

        String ontologyId = this.getMapper().getTargetDataModel()
                .getTargetOntologyId();

        Iterator<String> leafNodeListItr = this.getLeafNodeList().iterator();
        while (leafNodeListItr.hasNext()) {
            String leafNodeId = leafNodeListItr.next();
            TermInfo leafTermInfo = this.getTargetTermsMap().get(leafNodeId);

            String parentId = leafTermInfo.getParentId();

            // Every chain must end at "owl:Thing". A term with a null parent id would fail here.
            while (!parentId.equals("owl:Thing")) {
                TermInfo termInfo = this.processTerm(parentId, ontologyId,
                        false);
                String id = termInfo.getId();
                if (!this.getTargetTermsMap().containsKey(id)) {
                    this.getTargetTermsMap().put(id, termInfo);
                }
                parentId = termInfo.getParentId();
            }

        }
    }

    /**
     * For each leaf, joins the labels from the topmost ancestor below owl:Thing down to the leaf
     * into a backslash path. If the translated form is not yet known, it writes CONCEPT_DIMENSION
     * and then the I2B2 hierarchy. It commits both connections only in file mode; in database mode
     * it does not commit either connection.
     */
    private void constructAndInsertConceptPaths(Connection targetConn,
            Connection targetConn2) throws Exception {

        ConceptPathTranslator cptPathTranslator = new ConceptPathTranslator();

        LOGGER.info("LeafNodeList Size: " + this.getLeafNodeList().size());

        Iterator<String> leafNodeListItr = this.getLeafNodeList().iterator();
        while (leafNodeListItr.hasNext()) {
            String leafNodeId = leafNodeListItr.next();
            TermInfo leafTermInfo = this.getTargetTermsMap().get(leafNodeId);
            // The path is built leaf-first and grown by prepending. For leaf "Leaf" whose parent
            // "Mid" has parent owl:Thing, it goes "Leaf\", then "Mid\Leaf\", and finally
            // "\Mid\Leaf\".
            String conceptPath = leafTermInfo.getDataLabel() + "\\";
            String cBaseCode = leafTermInfo.getcBaseCode();
            String dataLabel = leafTermInfo.getDataLabel();
            String parentId = leafTermInfo.getParentId();

            // Needs every ancestor id in targetTermsMap. In ontology mode that holds only if the
            // paged listing returned the ancestors, since constructTargetTermsMap is not run
            // there.
            while (!parentId.equals("owl:Thing")) {
                TermInfo termInfo = this.getTargetTermsMap().get(parentId);
                conceptPath = termInfo.getDataLabel() + "\\" + conceptPath;
                parentId = termInfo.getParentId();
            }

            // Prepend a "\" to the concept path
            conceptPath = "\\" + conceptPath;
            // The existence check, the CONCEPT_DIMENSION row and I2B2 C_FULLNAME all use the
            // translated path. I2B2 names come from the untranslated labels.
            String translatedPath = cptPathTranslator
                    .translatePath(conceptPath);
            LOGGER.info("conceptPath - " + conceptPath);
            LOGGER.info("translatedPath - " + translatedPath);

            // The existence check guards both inserts, so a leaf listed twice produces rows only
            // on its first pass, provided the check sees the first insert on targetConn.
            if (!MapperUtils.checkConceptPath(translatedPath, targetConn,
                    this.getMapperProps())) {
                // Insert into concept dimension and i2b2
                this.insertConceptDimension(translatedPath, cBaseCode,
                        dataLabel, targetConn);
                // The metadata rows go through the second connection, so the two sets of inserts
                // are committed separately.
                this.insertI2b2(translatedPath, conceptPath, cBaseCode,
                        dataLabel, targetConn2);
            }

        }

        // In file mode the metadata is committed here, before any file line is written. Facts in
        // files then point at concepts already stored.
        if (this.getMapperProps().getProperty("WRITE_TO_FILE")
                .equalsIgnoreCase("Y")) {
            // If writing to file, commit all changes to database here
            targetConn.commit();
            targetConn2.commit();
        }
    }

    /**
     * Inserts one CONCEPT_DIMENSION row. CONCEPT_CD is the leaf's C_BASECODE, the path is the
     * translated path, and NAME_CHAR is the leaf label. Update, download and import dates are
     * today, and SOURCESYSTEM_CD is the target ontology id.
     */
    private void insertConceptDimension(String conceptPath, String conceptCd,
            String nameChar, Connection targetConn) throws SQLException {

        // On Sybase, unless IQ_12_7 is "Y", a write lock on the table is taken first. WAIT makes
        // the statement block until the lock is granted.
        if (MapperUtils.isSybase(this.getMapperProps().getProperty(
                "JDBC_DRIVER"))
                && !this.getMapperProps().getProperty("IQ_12_7")
                        .equalsIgnoreCase("Y")) {
            // Lock the table explicitly on Sybase
            String lockSql = "LOCK TABLE "
                    + this.getMapperProps().getProperty(
                            "I2B2DEMODATA_SCHEMA_NAME")
                    + ".CONCEPT_DIMENSION IN WRITE MODE WAIT";

            Statement lockStmt = targetConn.createStatement();
            lockStmt.execute(lockSql);
            lockStmt.close();
        }

        String sourceSystemCd = this.getMapper().getTargetDataModel()
                .getTargetOntologyId();

        String insertSql = "INSERT INTO "
                + this.getMapperProps().getProperty("I2B2DEMODATA_SCHEMA_NAME")
                + ".CONCEPT_DIMENSION (CONCEPT_CD, CONCEPT_PATH, "
                + "NAME_CHAR, UPDATE_DATE, DOWNLOAD_DATE, IMPORT_DATE,  "
                + "SOURCESYSTEM_CD) VALUES (?,?,?,?,?,?,?)";

        PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
        pstmt.setString(1, conceptCd);
        pstmt.setString(2, conceptPath);
        pstmt.setString(3, nameChar);
        Date currentDate = new Date();
        // The three date columns all get the same instant, taken once before the insert.
        pstmt.setDate(4, new java.sql.Date(currentDate.getTime()));
        pstmt.setDate(5, new java.sql.Date(currentDate.getTime()));
        pstmt.setDate(6, new java.sql.Date(currentDate.getTime()));
        pstmt.setString(7, sourceSystemCd);
        pstmt.execute();
        pstmt.close();
        LOGGER.info("Inserted target concept path : " + conceptPath);

    }

    /**
     * Registers every prefix level of conceptPath in I2B2. Levels already present as non-synonym
     * rows are skipped, level 0 also gets a TABLE_ACCESS row, and only the full path carries the
     * base code. For "\A\B\" it handles "\A\" at level 0 (CA) and then "\A\B\" at level 1 (LA). A
     * deeper path gets FA for its middle levels.
     */
    private void insertI2b2(String conceptPath, String unTranslatedConceptPath,
            String conceptCd, String nameChar, Connection targetConn)
            throws SQLException {

        if (MapperUtils.isSybase(this.getMapperProps().getProperty(
                "JDBC_DRIVER"))
                && !this.getMapperProps().getProperty("IQ_12_7")
                        .equalsIgnoreCase("Y")) {
            // Lock the table explicitly on Sybase
            String lockSql = "LOCK TABLE "
                    + this.getMapperProps().getProperty(
                            "I2B2METADATA_SCHEMA_NAME")
                    + ".I2B2 IN WRITE MODE WAIT";

            Statement lockStmt = targetConn.createStatement();
            lockStmt.execute(lockSql);
            lockStmt.close();
        }

        String sourceSystemCd = this.getMapper().getTargetDataModel()
                .getTargetOntologyId();

        // Populate i2b2
        int lastIndex = 0;
        // level counts backslash segments. It starts at 0 for the first segment and rises once per
        // loop pass, whether or not a row was inserted, so C_HLEVEL always matches depth.
        int level = 0;
        String cFullName = "";
        String cName = "";
        // The loop ends when the prefix reaches the full path, which holds only if conceptPath
        // ends with a backslash.
        while (cFullName.length() < conceptPath.length()) {

            // The search starts at lastIndex + 1. On the first pass that is 1, which skips the
            // leading backslash at index 0, and later passes move past the backslash just found.
            lastIndex = conceptPath.indexOf("\\", lastIndex + 1);

            // For "\A\B\", the backslashes at 2 and then 4 give "\A\" and then "\A\B\".
            cFullName = conceptPath.substring(0, lastIndex + 1);
            boolean exists = false;
            String selectSql = "SELECT C_FULLNAME FROM "
                    + this.getMapperProps().getProperty(
                            "I2B2METADATA_SCHEMA_NAME")
                    + ".I2B2 WHERE C_SYNONYM_CD = 'N' AND C_FULLNAME = ?";
            // A fresh SELECT per level. Only rows with C_SYNONYM_CD 'N' count, so a synonym row
            // with the same full name does not block the insert.
            PreparedStatement stmt = targetConn.prepareStatement(selectSql);
            stmt.setString(1, cFullName);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                exists = true;
            }
            rs.close();
            stmt.close();

            if (!exists) {

                // StringTokenizer skips empty tokens, so the leading backslash yields no blank
                // name. Taking level + 1 tokens gives the untranslated label at this depth, which
                // requires both paths to have the same segment count.
                StringTokenizer strTokens = new StringTokenizer(
                        unTranslatedConceptPath, "\\");

                for (int i = 0; i <= level; i++) {
                    cName = strTokens.nextToken();
                }

                // A top-level node doubles as a TABLE_ACCESS entry whose table code and name are
                // the untranslated label.
                if (level == 0) {
                    this.insertTableAccess(cName, cFullName, cName, targetConn);
                }

                String insertSql = "INSERT INTO "
                        + this.getMapperProps().getProperty(
                                "I2B2METADATA_SCHEMA_NAME")
                        + ".I2B2 (C_HLEVEL, C_FULLNAME, C_NAME, C_SYNONYM_CD, "
                        + "C_VISUALATTRIBUTES, C_BASECODE, C_FACTTABLECOLUMN, C_TABLENAME, C_COLUMNNAME, "
                        + "C_COLUMNDATATYPE, C_OPERATOR, C_DIMCODE, C_TOOLTIP, UPDATE_DATE, DOWNLOAD_DATE, "
                        + "IMPORT_DATE, SOURCESYSTEM_CD) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
                pstmt.setInt(1, level);
                pstmt.setString(2, cFullName);
                pstmt.setString(3, cName);
                pstmt.setString(4, "N");
                String cVisualAttributes = "";
                // Level 0 is always CA, even for a one-segment path that is also the leaf.
                if (level == 0) {
                    cVisualAttributes = "CA";
                } else {
                    if (cFullName.equals(conceptPath)) {
                        cVisualAttributes = "LA";
                    } else {
                        cVisualAttributes = "FA";
                    }
                }
                pstmt.setString(5, cVisualAttributes);
                // Only the row for the complete path carries the concept code. Intermediate
                // folders get a null C_BASECODE.
                pstmt.setString(6, cFullName.equals(conceptPath) ? conceptCd
                        : null);
                // These columns point the term at CONCEPT_DIMENSION.CONCEPT_PATH, compared with
                // LIKE against C_DIMCODE, which is this row's own full name.
                pstmt.setString(7, "concept_cd");
                pstmt.setString(8, "concept_dimension");
                pstmt.setString(9, "concept_path");
                pstmt.setString(10, "T");
                pstmt.setString(11, "LIKE");
                pstmt.setString(12, cFullName);
                pstmt.setString(13, cName);
                Date currentDate = new Date();
                pstmt.setDate(14, new java.sql.Date(currentDate.getTime()));
                pstmt.setDate(15, new java.sql.Date(currentDate.getTime()));
                pstmt.setDate(16, new java.sql.Date(currentDate.getTime()));
                pstmt.setString(17, sourceSystemCd);
                pstmt.execute();
                pstmt.close();

            }

            // Incremented for existing levels too, so a later missing level still gets its true
            // depth and the right label token.
            level++;
        }

    }

    /**
     * Adds a TABLE_ACCESS row for a top-level node unless a row with the same C_TABLE_CD already
     * exists. C_TABLE_NAME is fixed to "i2b2", and the row is protected-access "N", level 0, CA,
     * with the same concept_dimension lookup columns as the I2B2 rows.
     */
    private void insertTableAccess(String cTableCd, String cFullName,
            String cName, Connection targetConn) throws SQLException {

        if (MapperUtils.isSybase(this.getMapperProps().getProperty(
                "JDBC_DRIVER"))
                && !this.getMapperProps().getProperty("IQ_12_7")
                        .equalsIgnoreCase("Y")) {
            // Lock the table explicitly on Sybase
            String lockSql = "LOCK TABLE "
                    + this.getMapperProps().getProperty(
                            "I2B2METADATA_SCHEMA_NAME")
                    + ".TABLE_ACCESS IN WRITE MODE WAIT";

            Statement lockStmt = targetConn.createStatement();
            lockStmt.execute(lockSql);
            lockStmt.close();
        }

        // Uniqueness is checked only on C_TABLE_CD, so two top-level paths with the same label
        // share one entry.
        String selectSql = "SELECT C_TABLE_CD FROM "
                + this.getMapperProps().getProperty("I2B2METADATA_SCHEMA_NAME")
                + ".TABLE_ACCESS WHERE " + "C_TABLE_CD = ?";
        PreparedStatement stmt = targetConn.prepareStatement(selectSql);
        stmt.setString(1, cTableCd);
        ResultSet rs = stmt.executeQuery();
        // The select's result set stays open during the insert and is closed only afterward, on
        // both branches.
        if (!rs.next()) {

            String insertSql = "INSERT INTO "
                    + this.getMapperProps().getProperty(
                            "I2B2METADATA_SCHEMA_NAME")
                    + ".TABLE_ACCESS (C_TABLE_CD, C_TABLE_NAME, C_PROTECTED_ACCESS, C_HLEVEL, "
                    + "C_FULLNAME, C_NAME, C_SYNONYM_CD, C_VISUALATTRIBUTES, C_FACTTABLECOLUMN, C_DIMTABLENAME, C_COLUMNNAME, "
                    + "C_COLUMNDATATYPE, C_OPERATOR, C_DIMCODE, C_TOOLTIP, C_ENTRY_DATE) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
            // Table code and display name both use the untranslated top-level label.
            pstmt.setString(1, cTableCd);
            pstmt.setString(2, "i2b2");
            pstmt.setString(3, "N");
            pstmt.setInt(4, 0);
            pstmt.setString(5, cFullName);
            pstmt.setString(6, cName);
            pstmt.setString(7, "N");
            pstmt.setString(8, "CA");
            pstmt.setString(9, "concept_cd");
            pstmt.setString(10, "concept_dimension");
            pstmt.setString(11, "concept_path");
            pstmt.setString(12, "T");
            pstmt.setString(13, "LIKE");
            pstmt.setString(14, cFullName);
            pstmt.setString(15, cName);
            Date currentDate = new Date();
            pstmt.setDate(16, new java.sql.Date(currentDate.getTime()));
            pstmt.execute();
            pstmt.close();

        }
        rs.close();
        stmt.close();
    }

    /**
     * Binds the caller's 23-parameter insert from the current row, in the same column order as
     * getOutputLine and the file header. Encounter and patient numbers are replaced by mapped
     * source numbers when those are nonzero. CONCEPT_CD is the mapped base code or NOT_MAPPED, the
     * import date is today, SOURCESYSTEM_CD is the target ontology id, and the last parameter is
     * the map id.
     */
    private void insertObservationFact(String insertSql, Connection targetConn,
            ResultSet rs) throws SQLException {

        if (MapperUtils.isSybase(this.getMapperProps().getProperty(
                "JDBC_DRIVER"))
                && !this.getMapperProps().getProperty("IQ_12_7")
                        .equalsIgnoreCase("Y")) {
            // Lock the table explicitly on Sybase
            String lockSql = "LOCK TABLE "
                    + this.getMapperProps().getProperty(
                            "I2B2DEMODATA_SCHEMA_NAME")
                    + ".OBSERVATION_FACT IN WRITE MODE WAIT";

            Statement lockStmt = targetConn.createStatement();
            lockStmt.execute(lockSql);
            lockStmt.close();
        }

        PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
        int encounterNum = rs.getInt(1);
        int patientNum = rs.getInt(2);

        // Replace encounter num and patient num with mapped source id if
        // available
        int sourceEncounterNum = MapperUtils.getSourceEncounter(encounterNum,
                targetConn, this.getMapperProps());
        int sourcePatientNum = MapperUtils.getSourcePatient(patientNum,
                targetConn, this.getMapperProps());

        // A returned 0 means no mapping, and the row's own number is used. For example, source 0
        // with encounter 42 binds 42.
        if (sourceEncounterNum != 0) {
            pstmt.setInt(1, sourceEncounterNum);
        } else {
            pstmt.setInt(1, encounterNum);
        }

        if (sourcePatientNum != 0) {
            pstmt.setInt(2, sourcePatientNum);
        } else {
            pstmt.setInt(2, patientNum);
        }

        // Same lookup as the existence check in processBioPortal, so the skip test and the
        // inserted row agree on the concept code.
        String conceptCd = (this.getBaseCodeMappings().get(rs.getString(21)) == null) ? (NOT_MAPPED)
                : this.getBaseCodeMappings().get(rs.getString(21));

        pstmt.setString(3, conceptCd);

        pstmt.setString(4, rs.getString(4));
        pstmt.setDate(5, rs.getDate(5));
        pstmt.setString(6, rs.getString(6));
        pstmt.setString(7, rs.getString(7));
        pstmt.setString(8, rs.getString(8));
        pstmt.setBigDecimal(9, rs.getBigDecimal(9));
        pstmt.setString(10, rs.getString(10));
        pstmt.setDate(11, rs.getDate(11));
        pstmt.setString(12, rs.getString(12));
        pstmt.setBigDecimal(13, rs.getBigDecimal(13));
        Date currentDate = new Date();
        // Column 14 takes the load time, while columns 15 and 16 are copied from the row.
        pstmt.setDate(14, new java.sql.Date(currentDate.getTime()));
        pstmt.setDate(15, rs.getDate(15));
        pstmt.setDate(16, rs.getDate(16));

        // SOURCESYSTEM_CD is the target ontology id rather than any value from the row.
        pstmt.setString(17, this.getMapper().getTargetDataModel()
                .getTargetOntologyId());
        pstmt.setInt(18, rs.getInt(18));
        pstmt.setInt(19, rs.getInt(19));
        pstmt.setInt(20, rs.getInt(20));

        List<Column> columnList = this.getMapper().getScriptlet().getColumn();
        Column column = columnList.get(0);

        // The first scriptlet column's target type decides the value columns. For STRING, 21 is
        // the mapped target data code as text (null when unmapped) and 22 is the row's number. For
        // DOUBLE, the mapped code is parsed as a number, which throws when it is missing or not
        // numeric, and 22 is the row's text.
        if (column.getTargetType().equals(DataType.STRING)) {
            pstmt.setString(21,
                    this.getDataCodeMappings().get(rs.getString(21)));
            pstmt.setBigDecimal(22, rs.getBigDecimal(22));
        } else if (column.getTargetType().equals(DataType.DOUBLE)) {
            pstmt.setDouble(
                    21,
                    Double.parseDouble(this.getDataCodeMappings().get(rs.getString(21))));
            pstmt.setString(22, rs.getString(22));
        }

        // The map id ties each fact to this mapping run's configuration.
        pstmt.setInt(23, this.getMapId());
        pstmt.execute();
        pstmt.close();

        LOGGER.info("Inserted - "
                + this.getBaseCodeMappings().get(rs.getString(21)));

    }

    /**
     * Formats one row as a COL_SEPARATOR-joined line in header order. Nulls print as "null" and
     * SQL NULL numbers read through getDouble print as 0.0. The provider id is replaced by
     * provider|mapId|recordNumber, held to at most 50 characters.
     */
    private String getOutputLine(ResultSet rs, int noOfRecords,
            Connection targetConn) throws Exception {

        String outputLine = "";
        String colSeparator = this.getMapperProps().getProperty("COL_SEPARATOR");
        // With provider "P1", map id 7 and noOfRecords 0 the id is "P1|7|1". The suffix keeps ids
        // distinct across lines.
        String providerId = rs.getString(4) + "|" + this.getMapId() + "|"
                + (noOfRecords + 1);

        // Only the provider part is cut. For a 60-character provider, map id 7 and record 1, the
        // suffix "|7|1" is 4 characters, so 46 provider characters are kept and the total is 50.
        if (providerId.length() > 50) {
            String tmpStr = "|" + this.getMapId() + "|" + (noOfRecords + 1);
            String tmpProvId = rs.getString(4).substring(0,
                    50 - tmpStr.length());
            providerId = tmpProvId + tmpStr;
        }

        int encounterNum = rs.getInt(1);
        int patientNum = rs.getInt(2);

        // Get mapped source id, if available
        int sourceEncounterNum = MapperUtils.getSourceEncounter(encounterNum,
                targetConn, this.getMapperProps());
        int sourcePatientNum = MapperUtils.getSourcePatient(patientNum,
                targetConn, this.getMapperProps());

        // Same fallback as insertObservationFact: a source number of 0 means the row's own number
        // is written.
        if (sourceEncounterNum != 0) {
            outputLine = sourceEncounterNum + colSeparator;
        } else {
            outputLine = encounterNum + colSeparator;
        }

        if (sourcePatientNum != 0) {
            outputLine += sourcePatientNum + colSeparator;
        } else {
            outputLine += patientNum + colSeparator;
        }

        // Unmapped source codes produce NOT_MAPPED, so the file and database paths write the same
        // concept code.
        String conceptCd = (this.getBaseCodeMappings().get(rs.getString(21)) == null) ? (NOT_MAPPED)
                : this.getBaseCodeMappings().get(rs.getString(21));

        outputLine += conceptCd + colSeparator;
        outputLine += providerId + colSeparator;
        outputLine += rs.getDate(5) + colSeparator;
        outputLine += rs.getString(6) + colSeparator;
        outputLine += rs.getString(7) + colSeparator;
        outputLine += rs.getString(8) + colSeparator;
        // getDouble turns SQL NULL into 0.0, so a missing quantity appears as 0.0 rather than
        // "null".
        outputLine += rs.getDouble(9) + colSeparator;
        outputLine += rs.getString(10) + colSeparator;
        outputLine += rs.getDate(11) + colSeparator;
        outputLine += rs.getString(12) + colSeparator;
        outputLine += rs.getDouble(13) + colSeparator;
        Date currentDate = new Date();
        // The date is printed in java.sql.Date form, yyyy-mm-dd.
        outputLine += new java.sql.Date(currentDate.getTime()) + colSeparator;
        outputLine += rs.getDate(15) + colSeparator;
        outputLine += rs.getDate(16) + colSeparator;

        outputLine += this.getMapper().getTargetDataModel()
                .getTargetOntologyId() + colSeparator;
        outputLine += rs.getInt(18) + colSeparator;
        outputLine += rs.getInt(19) + colSeparator;
        outputLine += rs.getInt(20) + colSeparator;

        List<Column> columnList = this.getMapper().getScriptlet().getColumn();
        Column column = columnList.get(0);

        // The order of the two value columns must match the header built by getObsFactColumns for
        // the same type. Any other type writes neither column, shifting the fields that follow.
        if (column.getTargetType().equals(DataType.STRING)) {
            outputLine += this.getDataCodeMappings().get(rs.getString(21))
                    + colSeparator;
            outputLine += rs.getDouble(22) + colSeparator;
        } else if (column.getTargetType().equals(DataType.DOUBLE)) {
            outputLine += Double.parseDouble(this.getDataCodeMappings().get(
                    rs.getString(21))) + colSeparator;
            outputLine += rs.getString(22) + colSeparator;
        }

        // The map id is the last field, with no separator after it unless the flag below adds one.
        outputLine += this.getMapId();

        // If parallel processing and bulk loading in IQ
        if (this.getMapperProps().getProperty("PARALLEL_PROCESSING_BULK_LOAD_IQ").equalsIgnoreCase("Y")) {
            // The extra trailing separator leaves an empty final field on every data line. The
            // header does not get one.
            outputLine += colSeparator;
        }
        LOGGER.info(outputLine);
        return outputLine;
    }

    /**
     * Builds the file header in the column order getOutputLine writes. The two value columns swap
     * places by target type so each name sits above the matching field, and MAP_ID is always last.
     */
    private String getObsFactColumns() {
        String colSeparator = this.getMapperProps().getProperty("COL_SEPARATOR");
        String obsFactColumns = "ENCOUNTER_NUM" + colSeparator + "PATIENT_NUM"
                + colSeparator + "CONCEPT_CD" + colSeparator + "PROVIDER_ID"
                + colSeparator + "START_DATE" + colSeparator + "MODIFIER_CD"
                + colSeparator + "VALTYPE_CD" + colSeparator + "VALUEFLAG_CD"
                + colSeparator + "QUANTITY_NUM" + colSeparator + "UNITS_CD"
                + colSeparator + "END_DATE" + colSeparator + "LOCATION_CD"
                + colSeparator + "CONFIDENCE_NUM" + colSeparator + "UPDATE_DATE"
                + colSeparator + "DOWNLOAD_DATE" + colSeparator + "IMPORT_DATE"
                + colSeparator + "SOURCESYSTEM_CD" + colSeparator + "UPLOAD_ID"
                + colSeparator + "SOURCE_FACT_ID" + colSeparator + "INSTANCE_NUM";
        // Uses the same first-column type test as the line writer; both must change together to
        // keep the columns aligned.
        List<Column> columnList = this.getMapper().getScriptlet().getColumn();
        Column column = columnList.get(0);

        // STRING puts TVAL_CHAR before NVAL_NUM, and DOUBLE puts NVAL_NUM first.
        if (column.getTargetType().equals(DataType.STRING)) {

            obsFactColumns += colSeparator + "TVAL_CHAR";
            obsFactColumns += colSeparator + "NVAL_NUM";

        } else if (column.getTargetType().equals(DataType.DOUBLE)) {
            obsFactColumns += colSeparator + "NVAL_NUM";
            obsFactColumns += colSeparator + "TVAL_CHAR";
        }
        // For any other type only MAP_ID follows INSTANCE_NUM.
        obsFactColumns += colSeparator + "MAP_ID";
        return obsFactColumns;
    }

    /**
     * Pages through the term listing 50 terms at a time and turns every classBean into a TermInfo
     * stored in targetTermsMap. A term is a leaf only when it has a SubClass entry whose list
     * holds no classBean. leafNodeList is not reset here, since processBioPortal creates it just
     * before.
     */
    private void processOntRetrvRestURI(String uri) throws Exception {

        LOGGER.info("Inside processOntRetrvRestURI..");

        // -1 means not yet known. The do-while loop fetches page 1 before the first check, and
        // each page replaces this value.
        int numPages = -1;
        int pageCount = 0;
        String apiKey = this.getMapper().getScriptlet().getApiKey();

        this.setTargetTermsMap(new HashMap<String, TermInfo>());

        // With numPages 3, pages 1, 2 and 3 are fetched and the loop stops once pageCount equals
        // 3.
        do {
            pageCount++;

            // Use the factory to create a
            // DocumentBuilder
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // Use the DocumentBuilder to parse
            // the XML input
            DocumentBuilder docBuilder = docBuilderFactory
                    .newDocumentBuilder();
            // The page size is fixed at 50 and the page number starts at 1, so uri must carry no
            // query string of its own.
            String ontRetrvRestURI = uri + "?pagesize=50&pagenum=" + pageCount;
            ontRetrvRestURI += "&apikey=" + apiKey;

            LOGGER.info(ontRetrvRestURI);

            Document doc = docBuilder.parse(ontRetrvRestURI);

            // Normalize the XML structure
            doc.getDocumentElement().normalize();

            // Retrieve total number of pages
            NodeList numPagesList = doc.getElementsByTagName("numPages");
            // Read from the first numPages element's text on every page. A response without it
            // throws and ends the run.
            numPages = Integer.parseInt(numPagesList.item(0).getChildNodes()
                    .item(0).getNodeValue());

            // Retrieve list of term information beans
            NodeList classBeanResultList = doc
                    .getElementsByTagName("classBeanResultList");

            // Only direct classBean children of each result list are treated as terms. Beans
            // nested in relations are read only for parent ids.
            for (int classBeanResultListIndex = 0; classBeanResultListIndex < classBeanResultList
                    .getLength(); classBeanResultListIndex++) {

                Node classBeanResultListNode = classBeanResultList
                        .item(classBeanResultListIndex);
                NodeList classBeanResultListChildNodes = classBeanResultListNode
                        .getChildNodes();

                for (int classBeanResultListChildIndex = 0; classBeanResultListChildIndex < classBeanResultListChildNodes
                        .getLength(); classBeanResultListChildIndex++) {

                    Node classBeanResultListChildNode = classBeanResultListChildNodes
                            .item(classBeanResultListChildIndex);

                    // All fields are reset per bean, so a value missing from one term never
                    // carries over from the previous term.
                    if (classBeanResultListChildNode.getNodeName().equals(
                            "classBean")) {
                        String targetId = null;
                        String targetFullId = null;
                        String targetLabel = null;
                        String targetParentId = null;
                        String cBaseCode = null;
                        String dataCode = null;
                        // It stays false for terms without a SubClass entry, so such terms never
                        // get a concept path.
                        boolean leafNode = false;

                        NodeList classBeanChildNodes = classBeanResultListChildNode
                                .getChildNodes();

                        // Iterate through each class
                        // bean child node
                        for (int classBeanChildIndex = 0; classBeanChildIndex < classBeanChildNodes
                                .getLength(); classBeanChildIndex++) {

                            Node classBeanChildNode = classBeanChildNodes
                                    .item(classBeanChildIndex);

                            if (classBeanChildNode.getNodeName()
                                    .equals("id")) {
                                targetId = classBeanChildNode.getFirstChild()
                                        .getNodeValue();
                            }

                            if (classBeanChildNode.getNodeName().equals(
                                    "fullId")) {
                                targetFullId = classBeanChildNode
                                        .getFirstChild().getNodeValue();
                            }

                            if (classBeanChildNode.getNodeName().equals(
                                    "label")) {
                                targetLabel = classBeanChildNode
                                        .getFirstChild().getNodeValue();
                            }

                            if (classBeanChildNode.getNodeName().equals(
                                    "relations")) {

                                NodeList relationsChildNodes = classBeanChildNode
                                        .getChildNodes();

                                // Iterate through each relations
                                // child node
                                for (int relationsChildIndex = 0; relationsChildIndex < relationsChildNodes
                                        .getLength(); relationsChildIndex++) {

                                    Node relationsChildNode = relationsChildNodes
                                            .item(relationsChildIndex);

                                    if (relationsChildNode.getNodeName()
                                            .equals("entry")) {

                                        NodeList entryChildNodes = relationsChildNode
                                                .getChildNodes();

                                        // Iterate through each entry
                                        // child node
                                        for (int entryChildIndex = 0; entryChildIndex < entryChildNodes
                                                .getLength(); entryChildIndex++) {

                                            Node entryChildNode = entryChildNodes
                                                    .item(entryChildIndex);

                                            if (entryChildNode.getNodeName()
                                                    .equals("string")
                                                    && entryChildNode
                                                            .getFirstChild()
                                                            .getNodeValue()
                                                            .equals("C_BASECODE")) {

                                                Element listElement = (Element) ((Element) relationsChildNode)
                                                        .getElementsByTagName(
                                                                "list").item(0);
                                                Element stringElement = (Element) listElement
                                                        .getElementsByTagName(
                                                                "string")
                                                        .item(0);
                                                cBaseCode = stringElement
                                                        .getFirstChild()
                                                        .getNodeValue();

                                            }

                                            if (entryChildNode.getNodeName()
                                                    .equals("string")
                                                    && entryChildNode
                                                            .getFirstChild()
                                                            .getNodeValue()
                                                            .equals("DATA_CODE")) {

                                                Element listElement = (Element) ((Element) relationsChildNode)
                                                        .getElementsByTagName(
                                                                "list").item(0);
                                                Element stringElement = (Element) listElement
                                                        .getElementsByTagName(
                                                                "string")
                                                        .item(0);
                                                dataCode = stringElement
                                                        .getFirstChild()
                                                        .getNodeValue();
                                            }

                                            // As in processTerm, the first classBean with an id in
                                            // the entry's first list becomes the parent. A later
                                            // SuperClass entry would replace it.
                                            if (entryChildNode.getNodeName()
                                                    .equals("string")
                                                    && entryChildNode
                                                            .getFirstChild()
                                                            .getNodeValue()
                                                            .equals("SuperClass")) {

                                                Element listElement = (Element) ((Element) relationsChildNode)
                                                        .getElementsByTagName(
                                                                "list").item(0);

                                                NodeList listChildNodes = listElement
                                                        .getChildNodes();

                                                // Stops the scan after the first superclass with an
                                                // id, so a list [A, B] gives parent A.
                                                boolean idFound = false;
                                                for (int listIndex = 0; listIndex < listChildNodes
                                                        .getLength()
                                                        && !idFound; listIndex++) {

                                                    Node listChildNode = listChildNodes
                                                            .item(listIndex);

                                                    if (listChildNode
                                                            .getNodeName()
                                                            .equals("classBean")) {

                                                        NodeList classBeanChildren = listChildNode
                                                                .getChildNodes();

                                                        // Iterate through each class
                                                        // bean child within list child
                                                        for (int classBeanIndex = 0; classBeanIndex < classBeanChildren
                                                                .getLength(); classBeanIndex++) {

                                                            Node classBeanChild = classBeanChildren
                                                                    .item(classBeanIndex);

                                                            if (classBeanChild
                                                                    .getNodeName()
                                                                    .equals("id")) {
                                                                targetParentId = classBeanChild
                                                                        .getFirstChild()
                                                                        .getNodeValue();
                                                                idFound = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // An empty SubClass list marks a leaf. A term with
                                            // subclasses is stored only so that its children can
                                            // find it as a parent.
                                            if (entryChildNode.getNodeName()
                                                    .equals("string")
                                                    && entryChildNode
                                                            .getFirstChild()
                                                            .getNodeValue()
                                                            .equals("SubClass")) {

                                                Element listElement = (Element) ((Element) relationsChildNode)
                                                        .getElementsByTagName(
                                                                "list").item(0);

                                                // The search covers all descendants of the list, so
                                                // any classBean anywhere inside it counts as a
                                                // subclass.
                                                NodeList classBeanNodes = listElement
                                                        .getElementsByTagName("classBean");

                                                if (classBeanNodes.getLength() == 0) {
                                                    leafNode = true;
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }

                        // The leaf flag is stored with the term, and the next step uses it to
                        // decide whether the id is also added to leafNodeList.
                        TermInfo termInfo = new TermInfo();
                        termInfo.setId(targetId);
                        termInfo.setFullId(targetFullId);
                        termInfo.setDataLabel(targetLabel);
                        termInfo.setParentId(targetParentId);
                        termInfo.setcBaseCode(cBaseCode);
                        termInfo.setDataCode(dataCode);
                        termInfo.setLeafNode(leafNode);

                        // Keyed by id. A term listed again on a later page replaces the earlier
                        // copy.
                        this.getTargetTermsMap().put(termInfo.getId(),
                                termInfo);

                        // A leaf id that appears on two pages is added twice.
                        // constructAndInsertConceptPaths then builds its path twice, and the
                        // existence check keeps the second pass from inserting.
                        if (termInfo.isLeafNode()) {
                            this.getLeafNodeList().add(termInfo.getId());
                        }
                    }

                }
            }

        } while (pageCount < numPages);

    }

}
