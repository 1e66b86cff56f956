/*
 * Names the XML elements of a trust-service status list as enum constants: scheme information,
 * providers, services, digital identities and pointers to other lists. Each constant stores a
 * string identical to its own identifier. get() therefore returns the same text as name(), for
 * example "TSPService" for TSPService.
 */
package it.sellatec.ellips.capi.tsl;

public enum TSLNodes
{
	SchemeInformation("SchemeInformation"), 
	SchemeOperatorName("SchemeOperatorName"), 
	SchemeName("SchemeName"), 
	TSLType("TSLType"), 
	TSLSequenceNumber("TSLSequenceNumber"), 
	ListIssueDateTime("ListIssueDateTime"), 
	NextUpdate("NextUpdate"), 
	dateTime("dateTime"), 
	TrustServiceStatusList("TrustServiceStatusList"), 
	TrustServiceProviderList("TrustServiceProviderList"), 
	TrustServiceProvider("TrustServiceProvider"), 
	TSPInformation("TSPInformation"), 
	TSPName("TSPName"), 
	Name("Name"), 
	TSPServices("TSPServices"), 
	TSPService("TSPService"), 
	ServiceInformation("ServiceInformation"), 
	ServiceName("ServiceName"), 
	ServiceStatus("ServiceStatus"), 
	ServiceTypeIdentifier("ServiceTypeIdentifier"), 
	ServiceDigitalIdentities("ServiceDigitalIdentities"), 
	ServiceDigitalIdentity("ServiceDigitalIdentity"), 
	DigitalId("DigitalId"), 
	X509Certificate("X509Certificate"), 
	PointersToOtherTSL("PointersToOtherTSL"), 
	OtherTSLPointer("OtherTSLPointer"), 
	TSLLocation("TSLLocation"), 
	AdditionalInformation("AdditionalInformation"), 
	OtherInformation("OtherInformation"), 
	ServiceInformationExtensions("ServiceInformationExtensions"), 
	Extension("Extension"), 
	AdditionalServiceInformation("AdditionalServiceInformation");

	/**
	 * Holds the element name set once by the constructor.
	 */
	private String val;

	private TSLNodes(String s)
	{
		this.val = s;
	}

	public String get()
	{
		return this.val;
	}
}
