/*
 * Contract for writing an imported dump into a graph store: init prepares the store,
 * startProcessing and endProcessing bracket a run, and each store method takes one node kind as a
 * single property map or as a list of maps. In the implementation shown, every call between them
 * uses one shared session.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump;

import java.util.List;
import java.util.Map;

public interface DumpRepository {

    void init();

    void startProcessing();

    void endProcessing();

    void storeSuperRoot(long originalId);

    void storeRevisionRoot(Map<String, Object> properties);

    void storeLayers(List<Map<String, Object>> parameters);

    void storeResources(List<Map<String, Object>> parameters);

    void storeNodes(List<Map<String, Object>> parameters);

    void storeAttributes(List<Map<String, Object>> parameters);

    void storeRevisionNodes(List<Map<String, Object>> parameters);

    void storeSourceRoot(Map<String, Object> properties);

    void storeSourceNodes(List<Map<String, Object>> parameters);

    void storeRelationships(List<Map<String, Object>> parameters);
}
