/*
 * Opens the named file as a stream, has the dump service run init, and then hands it the stream to
 * import. The file is closed afterwards whether or not the import succeeds.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports a dump file into the repository.
 */
public class ImportDump {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportDump.class);

    private final DumpService dumpService;

    public ImportDump(DumpService dumpService) {
        this.dumpService = dumpService;
    }

    public void run(String dumpZipFileName) throws Exception {
        LOGGER.info("Importing dump: " + dumpZipFileName);

        // A missing or unreadable file throws before init runs; IOExceptions are rethrown
        // unchecked.
        try (InputStream inputStream = new FileInputStream(dumpZipFileName)) {
            dumpService.init();
            dumpService.importDump(inputStream);
            LOGGER.info("Dump import: SUCCESS");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
