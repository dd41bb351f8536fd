package eu.telnoro.manta.connector.java.resolver.analysis;

import java.util.HashSet;
import java.util.Set;

/**
 * Class maintaining state information useful during the testbase analysis.
 */
public class TestBaseContext {

	/** Set of invocation contexts that are still good as method is being explored. */
	protected Set<InvocationContext> currentInvCtxs;
	
	/**
	 * The set starts empty. It is filled only when an "invctx" element is followed by an "args#"
	 * element.
	 */
	public TestBaseContext() {
		this.currentInvCtxs = new HashSet<InvocationContext>();
	}
	
}
