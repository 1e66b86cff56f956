package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;

import org.slf4j.Logger;

/**
 * Access point of the library classes to their loggers: the loggers are managed by the {@link EllipsLoggerFactory}
 */
public class Trace {

	private Trace() {
	}

	public static Logger getLogger(String name) {
		return EllipsLoggerFactory.getLogger(name);
	}
}
