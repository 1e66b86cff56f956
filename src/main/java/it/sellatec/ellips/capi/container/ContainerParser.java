package it.sellatec.ellips.capi.container;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Abstract base class of all signature container parsers.
 * 
 * @param <T> the concrete type of container built by the parser.
 */
public abstract class ContainerParser<T> {

	/**
	 * Reads the container from the input.
	 * 
	 * @param in the container data.
	 * @return the container.
	 * @throws CapiException when the input is not a valid container.
	 */
	public abstract T parse(InputHandler in) throws CapiException;
}
