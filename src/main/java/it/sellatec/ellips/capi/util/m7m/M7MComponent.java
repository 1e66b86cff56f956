package it.sellatec.ellips.capi.util.m7m;

import java.io.File;

/**
 * Classe per l'identificazione delle componenti di una busta M7M
 * */

public class M7MComponent extends File {

	private static final long serialVersionUID = -5924093216022056298L;
	/** indice Timestamp */
	public static final int IDX_TST      = 0;
	/** indice Pkcs7 */
	public static final int IDX_P7M      = 1;
	/** estensione Timestamp */
	public static final String EXT_TST   = ".tsr";
	/** estensione Pkcs7 */
	public static final String EXT_P7M   = ".p7m";
	
	
	/** posizione al interno della busta m7m */
	private int envType;
	
	/** Nome dell'elemento al interno della busta m7m */
	private String envName;
	

	/** eventule file destinazione riconosciuto */
	private File targetFile = null;
	
	/**
	 * Costruttore
	 * @param f - file componente m7m
	 * */
	public M7MComponent(File f) {
		// Stores the absolute path of f, so a relative path is resolved against the working
		// directory at construction time. A null f throws NullPointerException.
		super(f.getAbsolutePath());
	}

	
	/**
	 * Setter della posizione del documento nella busta m7m
	 * @param envType
	 * <ul>
	 * <li>{@code M7MComponent.IDX_TST}</li>
	 * <li>{@code M7MComponent.IDX_P7M}</li>
	 * </ul>
	 * */
	public void setEnvType(int envType) {
		// Any int is accepted. When never set, envType is 0, which equals IDX_TST.
		this.envType = envType;
	}
	
	/**
	 * Getter della posizione del documento nella busta m7m
	 * @return
	 * <ul>
	 * <li>{@code M7MComponent.IDX_TST}</li>
	 * <li>{@code M7MComponent.IDX_P7M}</li>
	 * </ul>
	 * */
	public int getEnvType() {
		return this.envType;
	}
	
	/**
	 * Setor del nome del file
	 * @param name - nome del file
	 * */
	public void setEnvName(String name) {
		this.envName = name;
	}
	
	/**
	 * Getter del nome dei file riconosciuto
	 * @return - nome del file
	 * */
	public String getEnvName() {
		return this.envName;
	}
	
	/**
	 * setter per il file target uno tra Timestamp e Pkcs7
	 * @param f - file in form File 
	 * */
	public void setTargetFile(File f) {
		this.targetFile = f;
	}
	
	/**
	 * getter del documento target Timestamp|Pkcs7
	 * @return target file
	 * */
	public File getTargetFile() {
		return this.targetFile;
	}

		
	@Override
	public int hashCode() {
		// Only the path takes part, matching equals: envType, envName and targetFile are ignored.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (null != obj){
			if (this == obj)
				return true;
			// A plain File with the same path is not equal here, since the classes differ.
			if (getClass() != obj.getClass())
				return false;
			return super.equals(obj);
		}
		return false;
	}

}
