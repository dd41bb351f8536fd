/*
 * Command-line entry point of the rules engine: main parses the arguments into a map, init opens a
 * server session to Neo4j and, if a dump-path option was given, imports that dump through
 * ImportDump, DumpService and DumpRepositoryImpl, and run then evaluates five graph rules with
 * sample parameters and logs each report. The session lives in a field that init sets and that
 * runAllRules, run or the import failure path closes, so init has to be called before run.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump.DumpRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump.DumpRepositoryImpl;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump.DumpService;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump.ImportDump;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleOutput;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.CypherGraphOperationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.GraphOperationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.ServerSessionRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SessionRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule.CentroidResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule.CentroidsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule.CentroidsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule.IndependentFlowsResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule.IndependentFlowsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule.IndependentFlowsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule.IsolatedObjectResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule.IsolatedObjectsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule.IsolatedObjectsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedFlowResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedFlowsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedFlowsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.Rule;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {
    private static final Logger LOGGER = LoggerFactory.getLogger(App.class);
    /**
     * Long name of the only command-line option, and also the key under which parseCmdArgument
     * stores its value and init looks it up.
     */
    private final String ARG_COMMAND_DUMP_PATH = "dump-path";
    /**
     * Set by init and shared by the dump import and every rule; it stays null until init runs.
     */
    private SessionRepository sessionRepository;

    public static void main( String[] args ){
        App app = new App();
        // An empty map means no dump import; a parse error ends the process with status 1 before
        // any session is opened.
        Map<String, String> optionsMap = app.parseCmdArgument(args);
        app.init(optionsMap);
        // run prints and swallows rule failures, so main returns normally even when a rule throws.
        app.run();
    }

    /**
     * Initialize all rules and run each of them with its demo parameters
     * @param sessionRepository open session to Neo4j
     */
    private void runAllRules(SessionRepository sessionRepository){
        // One operation repository over the same session serves all five rules.
        GraphOperationRepository<Node> graphOperationRepository = new CypherGraphOperationRepository(sessionRepository);
        LOGGER.info("Engine start - run all rules");
        //initialize all rules
        Rule<CentroidsRuleParameters, CentroidResult> centroidsRule = new CentroidsRule(sessionRepository, graphOperationRepository);
        Rule<RestrictedFlowsRuleParameters, RestrictedFlowResult> restrictedFlowsRule = new RestrictedFlowsRule(sessionRepository, graphOperationRepository);
        Rule<IsolatedObjectsRuleParameters, IsolatedObjectResult> isolatedObjectsRule = new IsolatedObjectsRule(sessionRepository, graphOperationRepository);
        Rule<LongestChainsRuleParameters, LongestChainsResult> longestChainsRule = new LongestChainsRule(sessionRepository, graphOperationRepository);
        Rule<IndependentFlowsRuleParameters, IndependentFlowsResult> independentFlowsRule = new IndependentFlowsRule(sessionRepository, graphOperationRepository);

        //run rules
        RuleOutput<CentroidResult> centroidsRuleOutput = centroidsRule.evaluate(SampleRuleParametersUtils.initCentroidRuleParameters());
        LOGGER.info("Centroid rule results:{}", centroidsRule.createRuleReport(centroidsRuleOutput).getContent());
        RuleOutput<RestrictedFlowResult> restrictedFlowsRuleOutput = restrictedFlowsRule.evaluate(SampleRuleParametersUtils.initRestrictedFlowsRuleParameters());
        LOGGER.info("Restricted flows rule results:{}", restrictedFlowsRule.createRuleReport(restrictedFlowsRuleOutput).getContent());
        RuleOutput<IsolatedObjectResult> isolatedObjectsRuleOutput = isolatedObjectsRule.evaluate(SampleRuleParametersUtils.initIsolatedObjectsRuleParameters());
        LOGGER.info("Isolated objects rule results:{}", isolatedObjectsRule.createRuleReport(isolatedObjectsRuleOutput).getContent());
        RuleOutput<LongestChainsResult> longestChainsRuleOutput = longestChainsRule.evaluate(SampleRuleParametersUtils.initLongestChainsRuleParameters());
        LOGGER.info("Longest chains rule results:{}", longestChainsRule.createRuleReport(longestChainsRuleOutput).getContent());
        RuleOutput<IndependentFlowsResult> independentFlowsRuleOutput = independentFlowsRule.evaluate(SampleRuleParametersUtils.initIndependentFlowsRuleParameters());
        LOGGER.info("Independent flows rule results:{}", independentFlowsRule.createRuleReport(independentFlowsRuleOutput).getContent());
        // Closed only after the last report, because every rule and the operation repository used
        // this session.
        sessionRepository.close();
        LOGGER.info("Rules engine finished");
    }
    /**
     * Initialize import of dump and other resources
     */
    private void init(Map<String, String> optionsMap){
        LOGGER.info("Run Neo4j");
        // The session is opened whether or not a dump is imported, since the rules need it either
        // way.
        sessionRepository = new ServerSessionRepository();
        // Without the option the rules run on whatever data the database already holds.
        if(optionsMap.containsKey(ARG_COMMAND_DUMP_PATH)){
            DumpRepository dumpRepository = new DumpRepositoryImpl(sessionRepository);
            DumpService dumpService = new DumpService(dumpRepository);
            ImportDump dump = new ImportDump(dumpService);
            // A failed import is printed and stops start-up with an error, so the rules never run
            // on missing or partly imported data.
            try{
                dump.run(optionsMap.get(ARG_COMMAND_DUMP_PATH));
            }catch(Exception e){
                e.printStackTrace();
                // The session is closed before rethrowing because main never reaches run, which
                // would otherwise close it.
                sessionRepository.close();
                throw new IllegalStateException("Dump import failed: " + optionsMap.get(ARG_COMMAND_DUMP_PATH), e);
            }
        }
    }

    /**
     * Running rules
     */
    private void run(){
        try {
            // Any exception is printed rather than rethrown; the close below covers the case where
            // runAllRules did not reach its own close.
            runAllRules(sessionRepository);
        }catch(Exception e){
            e.printStackTrace();
            sessionRepository.close();
        }
    }

    /**
     *
     * @param args params passed from command line
     * @return Obtained default or option parameters
     */
    private Map<String, String> parseCmdArgument(String[] args)  {

        Options options = new Options();

        // Optional option taking one value, e.g. --dump-path dump.zip gives the map
        // {dump-path=dump.zip}.
        options.addOption(Option.builder()
                .longOpt(ARG_COMMAND_DUMP_PATH)
                .desc("Path to the dump zip to import").hasArg()
                .required(false).build());

        Map<String,String> optionsMap = new HashMap<>();
        CommandLineParser parser = new DefaultParser();
        try {
            // With stopAtNonOption set to true, an unrecognised token ends option parsing and is
            // kept as a leftover argument instead of failing the parse.
            CommandLine cmd = parser.parse(options, args, true);
            String dump_zip_file_name = cmd.getOptionValue(ARG_COMMAND_DUMP_PATH);
            // Only a present value is stored, so the map is either empty or holds exactly this one
            // entry.
            if(dump_zip_file_name != null){
                optionsMap.put(ARG_COMMAND_DUMP_PATH, dump_zip_file_name);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // A missing value after --dump-path, for example, lands here and ends the process with
            // status 1.
            System.exit(1);
        }
        return optionsMap;
    }
}
