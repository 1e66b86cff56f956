package it.sellatec.ellips.capi.container;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.BaseGenerator;
import it.sellatec.ellips.capi.signature.SignatureOptions;

/**
 * Abstract base class of all signature containers.
 * 
 * @param <T> the concrete type of container options.
 * @param <K> the concrete type of entry options.
 */
public abstract class ContainerGenerator<T extends ContainerGeneratorOptions<K>, K extends SignatureOptions>
		extends BaseGenerator<T> {

	/** delegate method for entry options validation */
	protected abstract void specificValidateEntryOptions(K entryOpts) throws CapiException;

	/**
	 * Validates the passed entry options.
	 * 
	 * @param entryOpts the entry options.
	 * @throws CapiException on defect parameters.
	 */
	protected final void validateEntryOptions(K entryOpts) throws CapiException {
		if (entryOpts == null)
			throw new CapiException("Entry options are null.", 1001);

		// Reached only with non-null entry options, so subclass checks need no null guard.
		specificValidateEntryOptions(entryOpts);
	}

	/**
	 * Called before entry submission to the packer.
	 * 
	 * @param opts the options.
	 */
	protected abstract void specificPreProcessEntries(T opts) throws CapiException;

	/**
	 * Called for each submitted entry.
	 * 
	 * @param entryOpts     options about the current entry.
	 */
	protected abstract void specificPackEntry(K entryOpts) throws CapiException;

	/**
	 * Called after entry submission to the packer.
	 */
	protected abstract void specificPostProcessEntries(T opts) throws CapiException;

	/**
	 * Submits all entries by the packer.
	 * 
	 * @param opts the configuration options.
	 */
	public final void pack(T opts) throws CapiException {
		generate(opts);
	};

	/** delegate method for options validation */
	protected abstract void specificValidateOptions(T opts) throws CapiException;

	/**
	 * Validates the passed options.
	 * 
	 * @param opts the options.
	 * @throws CapiException on defect parameters.
	 */
	@Override
	public final void validateOptions(T opts) throws CapiException {
		// check base options
		if (opts == null)
			throw new CapiException("Options are null.", 1001);

		// check list of entries
		if (opts.getSignEntriesOptions() == null)
			throw new CapiException("ASiC options: list of signing entries is null.", 1001);

		// An empty list gets its own error code 1002, distinct from 1001 used for null input.
		if (opts.getSignEntriesOptions().isEmpty())
			throw new CapiException("ASiC options: list of signing entries is empty.",
					1002);

		// Runs after the entry list is known to be non-null and non-empty but before any entry is
		// checked, so subclasses may assume at least one entry yet not that entries are valid.
		specificValidateOptions(opts);

		// check each single entry
		for (K entry : opts.getSignEntriesOptions()) {
			validateEntryOptions(entry);
		}
	}

	/**
	 * Creates the container.
	 */
	@Override
	protected void doGenerate() throws CapiException {
		// Hooks run in strict order: pre-processing once, then each entry in list order, then
		// post-processing once.
		specificPreProcessEntries(options);

		for (K entry : options.getSignEntriesOptions()) {
			specificPackEntry(entry);
		}

		specificPostProcessEntries(options);
	}
}
