// Part of the stand-in content server: one group of the API's actions (and web paths), answered from the catalog.
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

abstract class Area {

	final Catalog catalog;

	Area(Catalog catalog) {
		this.catalog = catalog;
	}

	/** The answer to ?a=action (turned into JSON), or null when the action is not this area's. */
	Object api(String action, Map<String, String> q) {
		return null;
	}

	/** {bytes, content type} for another path (a web page, a file), or null when the path is not this area's. */
	Object[] page(String path, Map<String, String> q, HttpExchange ex) {
		return null;
	}
}
