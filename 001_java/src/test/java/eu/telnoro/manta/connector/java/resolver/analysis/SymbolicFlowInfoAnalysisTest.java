package eu.telnoro.manta.connector.java.resolver.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import eu.telnoro.manta.connector.java.resolver.AnalysisTestSupport;
import eu.telnoro.manta.connector.java.resolver.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the whole-program analysis once over {@code samples/analysis/Flow.java}, whose sink methods
 * each receive values along one kind of path, and checks the values in the sinks' invocation
 * contexts. A value only arrives if the bytecode interpreter, the access-path algebra and the class
 * hierarchy look-ups all did their part on that path.
 */
class SymbolicFlowInfoAnalysisTest {

    private static final String FLOW = "sample.flow.Flow";

    @TempDir
    static Path dir;

    private static Configuration cfg;
    private static StaticAnalysisContext staCtx;
    private static SymbolicFlowInfoAnalysis analysis;
    private static Map<String, Map<InvocationContext, MethodFlowSummary>> summaries;

    @BeforeAll
    static void analyse() throws Exception {
        Path scope = AnalysisTestSupport.compile(dir, Paths.get("src/test/resources/samples/analysis/Flow.java"));
        cfg = AnalysisTestSupport.configure(scope, FLOW, "main([Ljava/lang/String;)V", "sample.").build();
        Main.registerLibraryPlugins(cfg);
        cfg.makeWellFormed();
        staCtx = WALAUtils.initLibrary(cfg);
        WALAUtils.buildCallGraphPointers(staCtx);
        analysis = new SymbolicFlowInfoAnalysis(cfg, staCtx);
        // the worklist must reach its fixpoint: the list walk in the sample grows access paths n.next.next...
        summaries = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> analysis.analyzeProgram().getLeft());
    }

    /** What the first argument of {@code Flow.<sink>} holds, over all its invocation contexts. */
    private static <T> Set<T> sinkValues(String sink, String paramDesc, Function<VarFlowData, Set<T>> values) {
        String sig = FLOW + "." + sink + "(" + paramDesc + ")V";
        Map<InvocationContext, MethodFlowSummary> ctx2summ = summaries.get(sig);
        assertNotNull(ctx2summ, "no summary for " + sig);
        Set<T> res = new HashSet<T>();
        for (InvocationContext ctx : ctx2summ.keySet()) {
            VarFlowData vfd = (ctx == null) ? null
                    : ctx.argsFlowData.get(0).get(new LocalVarExpression(sig, 0, "local0", "java.lang.Object"));
            if (vfd != null) res.addAll(values.apply(vfd));
        }
        return res;
    }

    private static Set<String> strings(String sink) {
        return sinkValues(sink, "Ljava/lang/String;", VarFlowData::getConcreteStringValues);
    }

    private static Set<Number> numbers(String sink) {
        return sinkValues(sink, "I", VarFlowData::getConcreteNumberValues);
    }

    @Test
    void stringsFlowThroughFieldsArraysParametersAndReturns() {
        // put in a callee on its receiver (this.held), read in the caller as f.held
        assertEquals(Set.of("field"), strings("sinkField"));
        // g = f carries the tracked path f.held over to g.held
        assertEquals(Set.of("field"), strings("sinkAlias"));
        // put in the caller (h.held), read in a callee on its receiver and returned
        assertEquals(Set.of("into"), strings("sinkInto"));
        // array element stored in the caller, read in a callee through its parameter and returned
        assertEquals(Set.of("array"), strings("sinkArray"));
        // second argument to parameter to return value
        assertEquals(Set.of("param"), strings("sinkParam"));
    }

    @Test
    void callsReachOverridingInheritedAndInterfaceImplementations() {
        // Base.name() dispatches to the override in Sub as well
        assertEquals(Set.of("base", "sub"), strings("sinkVirtual"));
        // Sub.describe() resolves to the inherited Base.describe(), which calls name() on this
        assertEquals(Set.of("base", "sub"), strings("sinkInherited"));
        // interface method to its only implementation
        assertEquals(Set.of("itf"), strings("sinkItf"));
    }

    @Test
    void joinsKeepEveryPredecessorAndLoopsCarryValuesOut() {
        // c ? "left" : "right" leaves different values on the operand stack
        assertEquals(Set.of("left", "right"), strings("sinkJoin"));
        // if/else assigning one local
        assertEquals(Set.of("yes", "no"), strings("sinkIf"));
        // a value assigned in a loop body reaches the code after the loop
        assertEquals(Set.of("before", "inLoop"), strings("sinkLoop"));
        // ... also one read through the loop variable after n = n.next, in the second iteration
        assertEquals(Set.of("none", "node"), strings("sinkList"));
    }

    @Test
    void arithmeticIsEvaluatedOverTheProgramsNumericConstants() throws Exception {
        // x = 7; y = x * 6 - 2: 42 and 40 occur in the source, so both steps are kept
        assertEquals(Set.of(40L), numbers("sinkNum"));
        // (y >> 2) % 4 = 10 % 4
        assertEquals(Set.of(2L), numbers("sinkMod"));
        // x / zero has no value: the marker, not an ArithmeticException that ends the analysis
        assertEquals(Set.of(SpecialValues.UNKNOWN_NUMBER_OBJ), numbers("sinkDiv"));

        NumericConstantsAnalysis nums = new NumericConstantsAnalysis(cfg, staCtx);
        nums.analyzeProgram(summaries.keySet());
        assertTrue(nums.existsConstantInSourceCode(7L), "stored to a local");
        assertTrue(nums.existsConstantInSourceCode(42L), "stored to an array element");
        assertTrue(nums.existsConstantInSourceCode(5000000000L), "put to a static field");
        assertTrue(nums.existsConstantInSourceCode(2.5), "returned");
        assertTrue(nums.existsConstantInSourceCode(1000L), "passed as an argument");
        assertFalse(nums.existsConstantInSourceCode(6L), "only an operand");
    }

    @Test
    void printedSummariesShowTheStateAtEachProgramPoint() {
        String pick = FLOW + ".pick(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;";
        ProgramPoint ret = summaries.get(pick).values().iterator().next().returnLoc2Expr.keySet().iterator().next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            analysis.printMethodSummaries(false);
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        int at = text.indexOf("\t pp: " + ret + System.lineSeparator());
        assertTrue(at >= 0, "return point of pick() not printed");
        String state = text.substring(at, text.indexOf("library callbacks:", at));
        assertTrue(state.contains("local1: ") && state.contains("concretestrings=([param])"), state);
    }
}
