package it.sellatec.ellips.capi.container;

import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.signature.SignatureOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the options of a container generator: the options of each entry to sign and
 * pack.
 * 
 * @param <K> the concrete type of entry options.
 */
public class ContainerGeneratorOptions<K extends SignatureOptions> {

	/** the options of each entry, in packing order; entries are added to the returned list */
	private final List<K> signEntriesOptions = new ArrayList<K>();

	/** where the container is written */
	private OutputHandler outDoc;

	public List<K> getSignEntriesOptions() {
		return signEntriesOptions;
	}

	public OutputHandler getOutDoc() {
		return outDoc;
	}

	public void setOutDoc(OutputHandler outDoc) {
		this.outDoc = outDoc;
	}
}
