package eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a dump and hands its records to the {@link DumpRepository}.
 *
 * A dump is a zip of UTF-8 CSV files, each with a header row: superRoot.csv, revisionRoot.csv, layers.csv,
 * resources.csv, nodes.csv, attributes.csv, revisionNodes.csv, sourceRoot.csv, sourceNodes.csv and edges.csv
 * (a missing file stores nothing). Values of originalId, fromOriginalId and toOriginalId are Long, of revision*
 * and *Revision columns Double, of isCommitted Boolean, the rest String; an empty cell sets no property.
 * An edge row needs relationshipType, fromOriginalId, toOriginalId, revisionStart and revisionEnd; its other
 * columns become the relationship's properties.
 */
public class DumpService {

    private static final List<String> EDGE_COLUMNS =
            List.of("relationshipType", "fromOriginalId", "toOriginalId", "revisionStart", "revisionEnd");

    private final DumpRepository dumpRepository;

    public DumpService(DumpRepository dumpRepository) {
        this.dumpRepository = dumpRepository;
    }

    public void init() {
        dumpRepository.init();
    }

    /**
     * Stores the dump read from the stream, nodes first and relationships last. The stream stays open.
     */
    public void importDump(InputStream inputStream) throws IOException {
        Map<String, List<Map<String, Object>>> files = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(inputStream, StandardCharsets.UTF_8);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (!entry.isDirectory()) {
                String name = entry.getName().replaceAll(".*/", "").replaceAll("\\.csv$", "");
                files.put(name, readCsv(new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8))));
            }
        }

        dumpRepository.startProcessing();
        for (Map<String, Object> superRoot : rows(files, "superRoot")) {
            dumpRepository.storeSuperRoot((Long) superRoot.get("originalId"));
        }
        rows(files, "revisionRoot").forEach(dumpRepository::storeRevisionRoot);
        dumpRepository.storeLayers(rows(files, "layers"));
        dumpRepository.storeResources(rows(files, "resources"));
        dumpRepository.storeNodes(rows(files, "nodes"));
        dumpRepository.storeAttributes(rows(files, "attributes"));
        dumpRepository.storeRevisionNodes(rows(files, "revisionNodes"));
        rows(files, "sourceRoot").forEach(dumpRepository::storeSourceRoot);
        dumpRepository.storeSourceNodes(rows(files, "sourceNodes"));

        List<Map<String, Object>> relationships = new ArrayList<>();
        for (Map<String, Object> row : rows(files, "edges")) {
            Map<String, Object> relationship = new HashMap<>();
            Map<String, Object> properties = new HashMap<>(row);
            for (String column : EDGE_COLUMNS) {
                relationship.put(column, properties.remove(column));
            }
            relationship.put("properties", properties);
            relationships.add(relationship);
        }
        dumpRepository.storeRelationships(relationships);
        dumpRepository.endProcessing();
    }

    private static List<Map<String, Object>> rows(Map<String, List<Map<String, Object>>> files, String name) {
        return files.getOrDefault(name, List.of());
    }

    private static List<Map<String, Object>> readCsv(BufferedReader reader) throws IOException {
        List<Map<String, Object>> rows = new ArrayList<>();
        String headerLine = reader.readLine();
        if (headerLine == null) {
            return rows;
        }
        String[] header = headerLine.replace("\uFEFF", "").split(",", -1);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            String[] cells = line.split(",", -1);
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < header.length && i < cells.length; i++) {
                String column = header[i].trim();
                String cell = cells[i].trim();
                if (!cell.isEmpty()) {
                    row.put(column, typed(column, cell));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object typed(String column, String cell) {
        if (column.equals("originalId") || column.endsWith("OriginalId")) {
            return Long.valueOf(cell);
        }
        if (column.startsWith("revision") || column.endsWith("Revision")) {
            return Double.valueOf(cell);
        }
        if (column.equals("isCommitted")) {
            return Boolean.valueOf(cell);
        }
        return cell;
    }
}
