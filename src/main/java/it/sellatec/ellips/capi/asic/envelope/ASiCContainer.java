/*
 * Holds what every built ASiC container shares: a frozen copy of the options, the mimetype text
 * and root comment taken from the factory, and a map of content data keyed by file name.
 * Subclasses call the package-private constructor and guard their signature getters with
 * throwExceptionIfUnsupportedGetSignature, which passes the configured and wanted types to
 * ASiCCommonUtils.
 */
package it.sellatec.ellips.capi.asic.envelope;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCOptions;
import it.sellatec.ellips.capi.asic.ImmutableASiCOptions;
import it.sellatec.ellips.capi.asic.parser.util.ASiCContentData;
import it.sellatec.ellips.capi.asic.utils.ASiCCommonUtils;

import java.util.HashMap;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

/**
 * Container for an ASiC object. <br>
 * <br>
 * The content data is kept in a {@code Map} keyed by file name, so the same
 * file cannot be stored twice in the same container.
 *
 */
public abstract class ASiCContainer {

	protected final ImmutableASiCOptions opts;
	protected final String mimetypeContent;
	protected final String mimetypeRootComment;

	/**
	 * Returns a new copy on each call rather than the stored instance.
	 */
	public ImmutableASiCOptions getOpts() {
		return new ImmutableASiCOptions(opts);
	}

	public String getMimetypeContent() {
		return mimetypeContent;
	}

	public String getMimetypeRootComment() {
		return mimetypeRootComment;
	}

	protected void throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE wanted) throws OperationNotSupportedException {
		ASiCCommonUtils.throwExceptionIfUnsupportedGetSignature(opts.getSignatureType(), wanted);
	}

	/**
	 * Initialized before the constructor body runs, so putAll there fills it. putAll copies the
	 * entries, so later addObjectData calls on the factory do not reach a built container, though
	 * the ASiCContentData objects themselves are shared.
	 */
	protected final Map<String, ASiCContentData> data = new HashMap<>();

	ASiCContainer(ASiCOptions opts, ASiCContainerFactory.ASiCFactoryOptions factoryOpts) {
		this.opts = new ImmutableASiCOptions(opts);
		this.mimetypeContent = factoryOpts.getMimetypeContent();
		this.mimetypeRootComment = factoryOpts.getMimetypeRootComment();
		this.data.putAll(factoryOpts.getData());
	}

	public boolean isMimetypePresent() {
		return this.mimetypeContent != null;
	}

	public boolean isMimetypeRootCommentPresent() {
		return this.mimetypeRootComment != null;
	}

}
