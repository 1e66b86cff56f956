package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * A generic type for a signature or a timestamp generator. This class is
 * intended to be a base implementation for generic signature generators, or
 * timestamp generation.
 *
 * @param <T>
 *            the type of the generator options
 */
public abstract class BaseGenerator<T> {

    /**
     * The logger for this class
     */
    protected static final Logger logger = EllipsLoggerFactory
            .getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * The generator options
     */
    protected T options;

    /**
     * Validates the generator options. A validation error must throw a CAPI
     * exception to be caught in upstream processing.
     *
     * @param opts
     *            generator options
     * @throws CapiException
     *             when any problem is encountered in options
     */
    public abstract void validateOptions(T opts) throws CapiException;

    /**
     * Performs the generation described by the generator implementations. The
     * options are previously validated and an eventual error must throw a CAPI
     * exception to be caught in upstream processing.
     *
     * @throws CapiException
     *             when any error is detected in generation process. The error
     *             must be described inside the exception.
     */
    protected abstract void doGenerate() throws CapiException;

    /**
     * Stores and validates the provided options, then performs the generation.
     *
     * @param opts
     *            the generator options to use
     * @throws CapiException
     *             when any error is detected in generation process. The error
     *             must be described inside the exception.
     */
    public void generate(T opts) throws CapiException {
        // Options are stored before validation, so validateOptions may read either the argument or
        // the field. If it throws, the rejected options stay stored and doGenerate never runs.
        this.options = opts;
        this.validateOptions(this.options);
        // doGenerate reads this.options and may assume they passed validation. Concurrent generate
        // calls on one instance overwrite each other's options.
        this.doGenerate();
    }

}
