/*
 * A File built from another file's absolute path that also carries an envelope type, 0 until set.
 */
package it.sellatec.ellips.fp;

import java.io.File;

public class SessionFile extends File{

	private int envType;
	public SessionFile(File f) {
		super(f.getAbsolutePath());
	}
	
	public void setEnvType(int envType){
		this.envType = envType;
	}
	
	public int getEnvType(){
		return this.envType;
	}
	
}
