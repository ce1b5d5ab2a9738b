/* Stand-in for the Moqui framework (stubs/): the context of one service call, a plain map. */
package org.moqui.util;

import java.util.HashMap;

/**
 * Unlike Moqui's ContextStack, this has no push or pop of map layers.
 */
public class ContextStack extends HashMap<String, Object> {
}
