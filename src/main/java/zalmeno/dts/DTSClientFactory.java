/*
 * Creates the DTSClient subclass whose fully qualified name is held in tsaData by reflection,
 * calling its public (TSAData, NetworkConfig, String) constructor with the given arguments.
 */
package zalmeno.dts;

import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.tsa.TSAData;

public class DTSClientFactory {

    public static DTSClient createDTSClient(TSAData tsaData, NetworkConfig networkConfig, String requestedUrl) throws IllegalParamException {
        if (tsaData.getDtsClient() != null && !tsaData.getDtsClient().isEmpty()) {
            final String clazz = tsaData.getDtsClient();
            try {
                // Loads without initialising, through DTSClient's class loader; a missing class,
                // missing constructor, failing constructor or non-DTSClient type all end in
                // IllegalParamException.
                final Class dtsClient = Class.forName(clazz, false, DTSClient.class.getClassLoader());
                return (DTSClient) dtsClient.getConstructor(TSAData.class, NetworkConfig.class, String.class).newInstance(tsaData,networkConfig,requestedUrl);
            } catch (Exception e) {
                throw new IllegalParamException("Classloader fails for class:" + clazz + " " + e.getMessage());
            }
        } else {
            throw new IllegalParamException("TSAData dtsClient null or empty");
        }
    }
}
