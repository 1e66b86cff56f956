/*
 * Groups a provider's name with its vector of services; only this package can set them, and both
 * stay null until set.
 */
package it.sellatec.ellips.capi.tsl;

import java.util.Vector;

public class TrustServiceProvider{

    private String name=null;
    private Vector<TSPService> services=null;

    protected void setName(String name){this.name=name;}
    public String getName(){return name;}

    protected void setTSPService(Vector<TSPService> services){this.services=services;}
    public Vector<TSPService> getTSPService() {return services;}
}
