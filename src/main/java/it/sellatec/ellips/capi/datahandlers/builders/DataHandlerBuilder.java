/*
 * Holds every value that any kind of handler may need and turns them into a concrete input or
 * output handler. Callers start from get(). Each choice on a facade creates the next, narrower
 * facade through the getNew...From helpers. Those helpers copy the collected values with
 * copyInfoFrom, then set type, cloudType and s3Type for that stage. buildInput or buildOutput read
 * type first, then cloudType and s3Type, to pick the handler class.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.AmazonS3InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.ArubaCloudS3InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.S3InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.TempFileInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.URLInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.AmazonS3OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ArubaCloudS3OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ByteOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.FileOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.S3OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.StreamOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.URLOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * Allows concatenation of builder classes. To get a builder, just get a {@link GenericDataHandlerBuilderFacade}
 */
public abstract class DataHandlerBuilder {
	
	
	protected static GenericDataHandlerBuilderFacade getNewGenericFacade() {
		return new GenericDataHandlerBuilderFacade();
	}
	
	/**
	 * The endpoint arrives through copyInfoFrom; type is set again so the new facade is URL
	 * whatever was copied.
	 */
	protected static URLDataHandlerBuilderFacade getNewURLFacadeFrom(DataHandlerBuilder from) {
		URLDataHandlerBuilderFacade ret = new URLDataHandlerBuilderFacade();
		ret.copyInfoFrom(from);
		ret.type = DataHandler.DATA_TYPE.URL;
		return ret;
	}
	
	protected static CloudChooserDataHandlerBuilderFacade getNewCloudFacadeFrom(DataHandlerBuilder from) {
		CloudChooserDataHandlerBuilderFacade ret = new CloudChooserDataHandlerBuilderFacade();
		ret.copyInfoFrom(from);
		ret.type = DataHandler.DATA_TYPE.CLOUD;
		return ret;
	}

	/**
	 * Sets both levels here, so the chooser is in CLOUD/S3 state even if from had not set them
	 * yet.
	 */
	protected static S3ChooserDataHandlerBuilderFacade getNewS3FacadeFrom(DataHandlerBuilder from) {
		S3ChooserDataHandlerBuilderFacade ret = new S3ChooserDataHandlerBuilderFacade();
		ret.copyInfoFrom(from);
		ret.type = DataHandler.DATA_TYPE.CLOUD;
		ret.cloudType = DataHandler.CLOUD_TYPE.S3;
		return ret;
	}
	
	/**
	 * This factory and the two that follow set all three levels of the type tree, so any of them
	 * leaves the builder ready for the nested switches in the build methods.
	 */
	protected static GenericS3DataHandlerBuilderFacade getNewGenericS3FacadeFrom(DataHandlerBuilder from) {
		GenericS3DataHandlerBuilderFacade ret = new GenericS3DataHandlerBuilderFacade();
		ret.copyInfoFrom(from);
		ret.type = DataHandler.DATA_TYPE.CLOUD;
		ret.cloudType = DataHandler.CLOUD_TYPE.S3;
		ret.s3Type = DataHandler.S3_TYPE.GENERIC;
		return ret;
	}
	
	protected static AmazonS3DataHandlerBuilderFacade getNewAmazonS3FacadeFrom(DataHandlerBuilder from) {
		AmazonS3DataHandlerBuilderFacade ret = new AmazonS3DataHandlerBuilderFacade();
		ret.copyInfoFrom(from);
		ret.type = DataHandler.DATA_TYPE.CLOUD;
		ret.cloudType = DataHandler.CLOUD_TYPE.S3;
		ret.s3Type = DataHandler.S3_TYPE.AMAZON;
		return ret;
	}
	
	protected static ArubaCloudDataHandlerBuilderFacade getNewArubaCloudFacadeFrom(DataHandlerBuilder from) {
		ArubaCloudDataHandlerBuilderFacade ret = new ArubaCloudDataHandlerBuilderFacade();
		ret.copyInfoFrom(from);
		ret.type = DataHandler.DATA_TYPE.CLOUD;
		ret.cloudType = DataHandler.CLOUD_TYPE.S3;
		ret.s3Type = DataHandler.S3_TYPE.ARUBA;
		return ret;
	}

	
	/**
	 * Returns a fresh facade with every field null. A later choice must set type before building.
	 */
	public static GenericDataHandlerBuilderFacade get(){
		return getNewGenericFacade();
	}

	// --------------------------------------------------------------------------------------------------------------------------
	
	protected String name = null;
	protected Long totalSize = null;
	/**
	 * Null until a facade choice sets it. Switching on a null enum throws NullPointerException in
	 * both build methods.
	 */
	protected DataHandler.DATA_TYPE type = null;
	protected byte[] byteData = null;
	protected File fileData = null;
	/**
	 * Read only for TEMP, and only when fileData is null.
	 */
	protected String prefix = null, suffix = null;
	protected InputStream streamInputData = null;
	protected OutputStream streamOutputData = null;
	protected URL urlEndpoint = null;
	protected URLCredentials urlCreds = null;
	protected NetworkConfig urlNetConf = null;
	/**
	 * Read only in the CLOUD branch; cloudType selects the service and s3Type the S3 variant.
	 */
	protected DataHandler.CLOUD_TYPE cloudType = null;
	protected DataHandler.S3_TYPE s3Type = null;
	/**
	 * Given by the caller for the GENERIC S3 variant and passed unchanged to the generic S3
	 * handlers.
	 */
	protected AmazonS3ClientBuilder genericS3ClientBuilder = null;
	protected String s3Bucket = null, s3Filepath = null;
	protected String as3UserId = null, as3SecretKey = null;
	protected String arubaCloudUserId = null, arubaCloudSecretKey = null, arubaCloudEndpoint = null;
	
	
	protected DataHandlerBuilder() {
		
	}
	
	/**
	 * Shallow copy: arrays, files, streams, the client builder and the URL settings are shared
	 * with from, not duplicated.
	 */
	protected void copyInfoFrom(DataHandlerBuilder from) {
		this.type = from.type;
		this.name = from.name;
		this.totalSize = from.totalSize;
		this.byteData = from.byteData;
		this.fileData = from.fileData;
		this.streamInputData = from.streamInputData;
		this.streamOutputData = from.streamOutputData;
		this.urlCreds = from.urlCreds;
		this.urlEndpoint = from.urlEndpoint;
		this.urlNetConf = from.urlNetConf;
		this.cloudType = from.cloudType;
		this.s3Type = from.s3Type;
		this.s3Bucket = from.s3Bucket;
		this.s3Filepath = from.s3Filepath;
		this.genericS3ClientBuilder = from.genericS3ClientBuilder;
		this.as3UserId = from.as3UserId;
		this.as3SecretKey = from.as3SecretKey;
		this.arubaCloudUserId = from.arubaCloudUserId;
		this.arubaCloudSecretKey = from.arubaCloudSecretKey;
		this.arubaCloudEndpoint = from.arubaCloudEndpoint;
	}
	
	/**
	 * Picks the handler from type, and for CLOUD from cloudType and then s3Type. Example:
	 * get().setCloud().setS3Service().setAmazon() leaves CLOUD, S3 and AMAZON, which reaches the
	 * AmazonS3InputHandler branch. The URL handler gets no name.
	 */
	public InputHandler buildInput() throws FileNotFoundException, IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		switch (this.type) {
			// An explicit file wins. Otherwise a non-null prefix or suffix is used, and failing
			// both a default temporary handler is made.
			case TEMP:
				if (this.fileData != null) {
					return new TempFileInputHandler(this.fileData);
				} else if (this.suffix != null || this.prefix != null) {
					return new TempFileInputHandler(this.prefix, this.suffix);
				} else {
					return new TempFileInputHandler();
				}
			case BYTE:
				return new ByteInputHandler(this.byteData, this.name);
			case FILE:
				return new FileInputHandler(this.fileData, this.name);
			case STREAM:
				return new StreamInputHandler(this.streamInputData, this.name);
			case URL:
				return new URLInputHandler(this.urlEndpoint, this.urlNetConf, this.urlCreds);
			// A cloudType or s3Type with no matching case falls out of the nested switches into
			// default, which throws UnsupportedOperationException. A null cloudType or s3Type
			// throws NullPointerException instead.
			case CLOUD:
				switch (this.cloudType) {
					case S3:
						switch (this.s3Type) {
							case AMAZON:
								return new AmazonS3InputHandler(this.as3UserId, this.as3SecretKey, this.s3Bucket, this.s3Filepath, this.name);
							case GENERIC:
								return new S3InputHandler(this.genericS3ClientBuilder, this.s3Bucket, this.s3Filepath, this.name);
							case ARUBA:
								return new ArubaCloudS3InputHandler(this.arubaCloudEndpoint, this.arubaCloudUserId, this.arubaCloudSecretKey, this.s3Bucket, this.s3Filepath, this.name);
						}
				}
			default: 
				throw new UnsupportedOperationException("Unable to create input handler with the given data, try to add more configuration properties!");
		}
	}

	/**
	 * Mirrors buildInput but passes totalSize to every handler except the TEMP ones. BYTE output
	 * is built from name and size rather than byteData, and FILE output takes no name.
	 */
	public OutputHandler buildOutput() throws IOException, URISyntaxException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		switch (this.type) {
			case TEMP:
				if (this.fileData != null) {
					return new TempFileOutputHandler(this.fileData);
				} else if (this.suffix != null || this.prefix != null) {
					return new TempFileOutputHandler(this.prefix, this.suffix);
				} else {
					return new TempFileOutputHandler();
				}
			case BYTE:
				return new ByteOutputHandler(this.name, this.totalSize);
			case FILE:
				return new FileOutputHandler(this.fileData, this.totalSize);
			case STREAM:
				return new StreamOutputHandler(this.streamOutputData, this.name, this.totalSize);
			case URL:
				return new URLOutputHandler(this.urlEndpoint, this.urlNetConf, this.urlCreds, this.name, this.totalSize);
			case CLOUD:
				switch (this.cloudType) {
					case S3:
						switch (this.s3Type) {
							case AMAZON:
								return new AmazonS3OutputHandler(this.as3UserId, this.as3SecretKey, this.s3Bucket, this.s3Filepath, this.name, this.totalSize);
							case GENERIC:
								return new S3OutputHandler(this.genericS3ClientBuilder, this.s3Bucket, this.s3Filepath, this.name, this.totalSize);
							case ARUBA:
								return new ArubaCloudS3OutputHandler(this.arubaCloudEndpoint, this.arubaCloudUserId, this.arubaCloudSecretKey, this.s3Bucket, this.s3Filepath, this.name, this.totalSize);
						}
				}
			// Unmatched cloud settings reach this point by the same fall-through from CLOUD as in
			// buildInput.
			default: 
				throw new UnsupportedOperationException("Unable to create input handler with the given data, try to add more configuration properties!");
		}
	}


}
