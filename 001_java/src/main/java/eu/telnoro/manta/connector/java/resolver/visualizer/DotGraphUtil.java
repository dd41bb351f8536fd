package eu.telnoro.manta.connector.java.resolver.visualizer;

import com.ibm.wala.util.WalaException;
import com.ibm.wala.util.viz.NodeDecorator;

import eu.telnoro.manta.connector.java.model.IEdge;
import eu.telnoro.manta.connector.java.model.IGraph;
import eu.telnoro.manta.connector.java.model.INode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class creating Dot graphs and dumping them into GV files.
 *
 */
public class DotGraphUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(DotGraphUtil.class);

	/**
	 * getLabels receives all edges that share one source and one target. Every returned string
	 * becomes one dot edge line between that pair, so an empty list draws no edge.
	 */
	public interface EdgeDecorator<T> {
		/**
		 * @param edges any collection of edges
		 * @return list of string properties (such as "style=dash" ...) for edges according to their content
		 */
		List<String> getLabels(Set<T> edges);
	}

	/**
	 * This always writes the .dot file. If dotExe is null, nothing is rendered. Otherwise pdf and
	 * then svg are rendered next to it, with the ".dot" extension replaced by the format, so g.dot
	 * gives g.pdf and g.svg. A failed render is retried once on a simplified file, and a second
	 * failure throws.
	 */
	public static void dotify(IGraph g, NodeDecorator<INode> nodeDecor, EdgeDecorator<IEdge> edgeDecor,
							  String title, String dotFileName, String dotExe, NodeDecorator<INode> clusterizer) {
		File dotFile = new File(dotFileName);
		writeDotFile(g, nodeDecor, edgeDecor, title, dotFile, clusterizer);
		if (dotExe != null) {
			Iterable<String> outputFormats = Arrays.asList("pdf", "svg");
			for (String format : outputFormats) {
				int resultCode = generateGraphs(dotExe, format, dotFile.getAbsolutePath());
				if (resultCode != 0) {
					// The simplified content overwrites the .dot file, so any format rendered
					// later also uses it.
					simplifyDotFile(dotFile.toPath());
					resultCode = generateGraphs(dotExe, format, dotFile.getAbsolutePath());
				}
				if (resultCode != 0) {
					throw new IllegalStateException("Failed to generate " + format + " from Dot file. Dot exited with errorCode=" + resultCode);
				}
			}
		}
	}

	/**
	 * Attempt to simplify dot graph by removing splines, called if graph generation fails. Saves the simplified dot instead of old one.
	 * @param filePath path to created dot file
	 */
	private static void simplifyDotFile(Path filePath) {
		LOGGER.debug("Simplifying dot file");
		try {
			List<String> actualFileContent = Files.readAllLines(filePath, StandardCharsets.UTF_8);
			// These substrings, including the leading ", ", must match exactly what
			// transformGraphToDotOutput writes into the graph attributes, or nothing is removed.
			List<String> resultingFileContent = actualFileContent.stream()
					.map(line -> line.replace(", splines=ortho", ""))
					.map(line -> line.replace(", splines=polyline", ""))
					.map(line -> line.replace(", compound=true", ""))
					.collect(Collectors.toList());
			Files.write(filePath, resultingFileContent, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to simplify dot file", e);
		}
	}

	/**
	 * Write the graph g and its associated domain to a dot file destined for "dotFile".
	 */
	private static void writeDotFile(IGraph graph, NodeDecorator<INode> nodeDecor, EdgeDecorator<IEdge> edgeDecor, String title, File dotFile, NodeDecorator<INode> clusterizer) {
		Validate.notNull(graph);
		Validate.notNull(dotFile);

		LOGGER.info("Writing dot {}", dotFile);

		String dotFileContent;
		try {
			dotFileContent = transformGraphToDotOutput(graph, nodeDecor, edgeDecor, title, clusterizer);
		} catch (WalaException e) {
			throw new RuntimeException("Creating dot file content failed!", e);
		}

		File parentDir = dotFile.getParentFile();
		// A bare file name has no parent, so it is written relative to the working directory.
		if (parentDir != null && !parentDir.exists()) {
			Validate.isTrue(parentDir.mkdirs(), "Failed to create parent directory");
		}

		try (FileWriterWithEncoding writer = new FileWriterWithEncoding(dotFile, StandardCharsets.UTF_8)) {
			writer.write(dotFileContent);
		} catch (IOException e) {
			throw new UncheckedIOException("Writing dot file failed!", e);
		}
	}

	/**
	 * Transforms the graph and its associated domain into the content of a dot file.
	 */
	private static String transformGraphToDotOutput(IGraph graph, NodeDecorator<INode> nodeDecor, EdgeDecorator<IEdge> edgeDecor,
													String title, NodeDecorator<INode> clusterizer)
			throws WalaException {

		StringBuffer result = new StringBuffer("digraph \"DirectedGraph\" {\n");

		result.append("graph [concentrate = true");
		if (clusterizer != null) {
			result.append(", splines=polyline, nodesep=5, ranksep=5, sep=5, esep=5, compound=true");
		}
		if (title != null) {
			result.append(",label = \"").append(title).append("\", labelloc=t");
		}
		result.append("];");

		int fontSize = 6;
		String fontColor = "black", fontName = "Arial";
		String fontsizeStr = "fontsize=" + fontSize;
		String fontcolorStr = ",fontcolor=" + fontColor;
		String fontnameStr = ",fontname=" + fontName;

		result.append("center=true;").append(fontsizeStr).append(";node [")
				.append(" color=blue,shape=\"box\"").append(fontsizeStr).append(fontcolorStr).append(fontnameStr).append("];")
				.append("edge [")
				.append(" color=black,").append(fontsizeStr).append(fontcolorStr).append(fontnameStr)
				.append("]; \n");

		//output all the nodes
		if (clusterizer == null) {
			outputNodes(nodeDecor, result, graph.getNodes());
		} else {
			// Graphviz draws a subgraph as a box only when its name starts with "cluster", so the
			// prefix is required.
			Map<String, List<INode>> clusters = clusterify(clusterizer, graph.getNodes());
			for (Map.Entry<String, List<INode>> clusterDef : clusters.entrySet()) {
				result.append("subgraph \"cluster_").append(clusterDef.getKey()).append("\" {").append(" \n")
						.append("color=lightgrey; ")
						.append("fontsize=7.0; fontname=\"Arial Bold\"; style=filled; ")
						.append("label = \"").append(clusterDef.getKey()).append("\"; ").append(" \n");

				outputNodes(nodeDecor, result, clusterDef.getValue());

				result.append("}").append(" \n");
			}
		}

		//output all the edges
		for (INode n : graph.getNodes()) {
			//group outgoing edges in form of: mapOf< source, mapOf< target, setOfSrcTgtEdges>>
			Map<INode, Map<INode, Set<IEdge>>> edges = new HashMap<>();
			for (IEdge edge : graph.getEdgesFrom(n)) {
				INode src = edge.getSource(), tgt = edge.getTarget();
				if (edges.containsKey(src)) {
					if (edges.get(src).containsKey(tgt)) {
						if (!edges.get(src).get(tgt).contains(edge)) {
							edges.get(src).get(tgt).add(edge);
						}
					} else {
						edges.get(src).put(tgt, new HashSet<IEdge>());
						edges.get(src).get(tgt).add(edge);
					}
				} else {
					edges.put(src, new HashMap<INode, Set<IEdge>>());
					edges.get(src).put(tgt, new HashSet<IEdge>());
					edges.get(src).get(tgt).add(edge);
				}
			}

			for (Map.Entry<INode, Map<INode, Set<IEdge>>> srcTgts : edges.entrySet()) {
				INode srcNode = srcTgts.getKey();
				for (Map.Entry<INode, Set<IEdge>> tgt : srcTgts.getValue().entrySet()) {
					INode tgtNode = tgt.getKey();
					Set<IEdge> srcTgtEdges = tgt.getValue();

					// Each node pair is passed to the decorator once with all its edges, so
					// parallel edges can be collapsed or styled together.
					List<String> srcTgtLabels = edgeDecor.getLabels(srcTgtEdges);
					for (String srcTgtLabel : srcTgtLabels) {
						// Edges refer to nodes by the same quoted label used in the node lines.
						// Two different nodes with equal labels therefore become one dot node, and
						// a decorator whose label for a node changes between calls creates an
						// extra node.
						result.append(" ").append(getNodeLabel(srcNode, nodeDecor))
								.append(" -> ")
								.append(getNodeLabel(tgtNode, nodeDecor))
								.append('[').append(srcTgtLabel).append(']')
								.append(" \n");
					}
				}
			}
		}

		return result.append("\n}").toString();
	}

	/**
	 * Outputs a string format of all the nodes into the result
	 */
	private static void outputNodes(NodeDecorator<INode> nodeDecor, StringBuffer result, Collection<INode> dotNodes)
			throws WalaException {
		for (INode node : dotNodes) {
			result.append("   ");
			result.append(getNodeLabel(node, nodeDecor));
			result.append(" [ ]\n");
		}
	}

	/**
	 * If there is no decorator, or it returns null, toString is used. Double quotes become single
	 * quotes so the label cannot close the dot string early, so a"b is written as "a'b".
	 */
	private static String getNodeLabel(INode n, NodeDecorator<INode> d) throws WalaException {
		int MAX_LABEL_LENGTH = Integer.MAX_VALUE;

		String result;
		if (d == null) {
			result = n.toString();
		} else {
			result = d.getLabel(n);
			result = result == null ? n.toString() : result;
		}

		if (result.length() >= MAX_LABEL_LENGTH) {
			result = result.substring(0, MAX_LABEL_LENGTH - 3) + "...";
		}
		//if contains a quoting char -> replace all of them by single quotes
		if (result.contains("\"")) {
			result = result.replace("\"", "'");
		}
		return "\"" + result + "\"";
	}

	/**
	 * Nodes are grouped by the clusterizer's label. A null label is allowed as a HashMap key and
	 * becomes the cluster named "null". Cluster order follows HashMap iteration, not node order.
	 */
	private static Map<String, List<INode>> clusterify(NodeDecorator<INode> clusterizer, Collection<INode> nodes)
			throws WalaException {
		String cluster;
		Map<String, List<INode>> clusters = new HashMap<>();
		for (INode node : nodes) {
			cluster = clusterizer.getLabel(node);
			if (clusters.containsKey(cluster)) {
				clusters.get(cluster).add(node);
			} else {
				List<INode> list = new ArrayList<>();
				list.add(node);
				clusters.put(cluster, list);
			}

		}
		return clusters;
	}

	/**
	 * Create a graphical representation of the graph using dotExe and dotFile,
	 * written to dotFile with its ".dot" extension replaced by (or, without one, extended with)
	 * the given format.
	 * @return exit code of the dot process
	 */
	private static int generateGraphs(String dotExe, String format, String dotFile) {
		Validate.notNull(dotExe);
		Validate.notNull(dotFile);

		// Example: for format svg, out/g.dot (or out/g) is rendered to out/g.svg. The -v flag makes
		// dot verbose, and that output is logged if it fails.
		CommandRunner dotRunner = new CommandRunner(Arrays.asList(dotExe,
				"-T" + format, "-o", dotFile.replaceFirst("\\.dot$", "") + "." + format, "-v", dotFile));

		return dotRunner.returnCode;
	}

	private static class CommandRunner
	{
		private final StringWriter output = new StringWriter();
		private int returnCode;

		CommandRunner(List<String> command)
		{
			LOGGER.info("Running command `{}`", String.join(" ", command));

			Process process;
			try
			{
				// stderr is merged into stdout so that a single stream has to be drained.
				process = new ProcessBuilder(command)
						.redirectErrorStream(true)
						.start();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException("Failed to run command " + String.join(" ", command), e);
			}

			// Output is read to the end before waiting, so dot cannot block on a full pipe.
			// IOUtils.copy returns only at end of stream.
			handleStreams(process);
			waitForProcess(process);

			returnCode = process.exitValue();
			if (returnCode != 0)
			{
				LOGGER.error("Process failed with code {} and outputs \n{}", returnCode, output);
			}
			else
			{
				LOGGER.info("Process finished OK");
			}
		}

		private void handleStreams(Process process)
		{
			try
			{
				// Closing stdin gives the process end of input, in case it reads from it.
				process.getOutputStream().close();
			}
			catch (IOException e)
			{
				LOGGER.warn("Failed to close process stdin!", e);
			}

			InputStream stdout = process.getInputStream();

			try
			{
				IOUtils.copy(stdout, output);
			}
			catch (IOException e)
			{
				LOGGER.warn("Failed to read stdout from process!", e);
			}
		}

		private void waitForProcess(Process process)
		{
			try
			{
				// After the output has ended, this waits at most 1 second, then destroys the
				// process and waits up to 1 more second. exitValue throws
				// IllegalThreadStateException if the process is still running.
				process.waitFor(1, TimeUnit.SECONDS);
				process.destroy();
				process.waitFor(1, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException("Interrupt when waiting for process!", e);
			}
		}
	}

}
