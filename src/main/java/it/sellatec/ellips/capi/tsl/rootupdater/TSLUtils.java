package it.sellatec.ellips.capi.tsl.rootupdater;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;

/**
 * Static methods to manage the interface with TSL files.
 */
public class TSLUtils
{//class TSLUtils

	/**
	 * Converts a two-letter nation code to the full nation name.
	 * 
	 * @param id two-letter nation code.
	 * @return extended nation name.
	 */
	public static String extendedNationId(
		String id
	)
	{//extendedNationId
		// Matching ignores case; a null id throws NullPointerException before any check.
		if(id.equalsIgnoreCase("at")) return "Austria";
		if(id.equalsIgnoreCase("be")) return "Belgium";
		if(id.equalsIgnoreCase("bg")) return "Bulgaria";
		if(id.equalsIgnoreCase("cy")) return "Cyprus";
		if(id.equalsIgnoreCase("cz")) return "Czech Republic";
		if(id.equalsIgnoreCase("de")) return "Germany";
		if(id.equalsIgnoreCase("dk")) return "Denmark";
		if(id.equalsIgnoreCase("ee")) return "Estonia";
		if(id.equalsIgnoreCase("gr")) return "Greece";
		if(id.equalsIgnoreCase("es")) return "Spain";
		if(id.equalsIgnoreCase("fi")) return "Finland";
		if(id.equalsIgnoreCase("fr")) return "France";
		if(id.equalsIgnoreCase("hr")) return "Croatia";
		if(id.equalsIgnoreCase("hu")) return "Hungary";
		if(id.equalsIgnoreCase("ie")) return "Ireland";
		if(id.equalsIgnoreCase("is")) return "Iceland";
		if(id.equalsIgnoreCase("it")) return "Italy";
		if(id.equalsIgnoreCase("li")) return "Liechtenstein";
		if(id.equalsIgnoreCase("lt")) return "Lithuania";
		if(id.equalsIgnoreCase("lu")) return "Luxembourg";
		if(id.equalsIgnoreCase("lv")) return "Latvia";
		if(id.equalsIgnoreCase("mt")) return "Malta";
		if(id.equalsIgnoreCase("nl")) return "Netherlands";
		if(id.equalsIgnoreCase("no")) return "Norway";
		if(id.equalsIgnoreCase("pl")) return "Poland";
		if(id.equalsIgnoreCase("pt")) return "Portugal";
		if(id.equalsIgnoreCase("ro")) return "Romania";
		if(id.equalsIgnoreCase("se")) return "Sweden";
		if(id.equalsIgnoreCase("si")) return "Slovenia";
		if(id.equalsIgnoreCase("sk")) return "Slovakia";
		// Both "org" and "uk" map to the same name, and getNationalityFromUrl returns "uk" for any
		// URL containing "UK_TSL".
		if(id.equalsIgnoreCase("org")||
		   id.equalsIgnoreCase("uk")) return "United Kingdom";

		// Any code not listed above falls through to this value, including the empty string
		// getNationalityFromUrl returns for a null or empty URL.
		return "European Community";
	}//extendedNationId

	/**
	 * Gets the nation of a TSL by parsing its url endpoint.
	 * 
	 * @param nationalTSLUrl retrieve the nationality from...
	 * @return string used as nation code.
	 */
	public static String getNationalityFromUrl(
		String nationalTSLUrl
	)
	{//getNationalityFromUrl
	    //check null or empty parameter
		if(Util.isNullOrEmpty(nationalTSLUrl)) return "";

		//clean string from the beginning 
		String tslUrlKey = nationalTSLUrl.replace("http://", "");
		// replace strips every occurrence, not only a leading one, so what remains starts with the
		// host part.
		tslUrlKey = tslUrlKey.replace("https://", "");

		//just for UK use owner as key
		if (tslUrlKey.contains("UK_TSL"))
		{
			// This test runs before host parsing, looks at the whole remaining URL and is
			// case-sensitive, so "uk_tsl" would not match.
			return "uk";
		}
		//split by slash
		String[] parts = tslUrlKey.split("/");

		//if null or empty return empty
		if(parts.length < 1) return "";

		//read name section
		tslUrlKey = parts[0];

		//split by dot
		parts = tslUrlKey.split("\\.");

		//if null or empty return empty
		if(parts.length < 1) return "";
		
		// The last dot-separated label of the host is the nation code: host "tsl.gov.it" gives
		// "it". A port stays attached, so "x.it:8443" gives "it:8443".
		return parts[parts.length - 1];
	}//getNationalityFromUrl

	/**
	 * Lists certificate loaded into the cdb database object and exports them into a text file.
	 * 
	 * @param cDB cdb database object.
	 * @param outFilePath path of report file to be made.
	 * @param logger where to log info about the method.
	 * @return number of certificates fetched from CertDB.
	 * @throws CertDBException
	 * @throws IOException
	 */
	public static int listDBCertificates(
		CertDB cDB,
		String outFilePath,
		Logger logger
	) throws CertDBException, IOException 
	{//listDBCertificates
		// Counts every entry fetched, whether or not the report file gets written.
		int nCertListed = 0;	//number of certificates fetched 
		if (logger !=null) logger.info("exporting cdb to text file...");
		
		//just in case we have to do something into finally
		FileWriter fw = null;

		try
		{
			// An empty path skips the report, but the database is still listed and counted. A null
			// path throws NullPointerException.
			boolean bPrintOut = true; //false-> listed != exported
			//check output file
			if (outFilePath.isEmpty()) bPrintOut = false;

			File outFile = new File(outFilePath);
			if(bPrintOut)
			{
				// Any previous report is replaced, so the append-mode writer below always starts
				// on an empty file.
				if(outFile.exists())
					outFile.delete();
				outFile.createNewFile();
			}
			// If the file could not be created or is not writable, the report is skipped without
			// error and only the count is returned.
			if(!outFile.exists()||!outFile.canWrite()) bPrintOut = false;

			CertDBItem[] rootEnt, intermediateEnt, endEnt;
			//get certificate from cdb (4: root, 2: intermediate, 1: others)
			rootEnt = cDB.list(4);
			intermediateEnt = cDB.list(2);
			endEnt = cDB.list(1);
			
			nCertListed += rootEnt.length;
			nCertListed += intermediateEnt.length;
			nCertListed += endEnt.length;
			
			//produce a text file if required
			if(bPrintOut)
			{//write in the text file
				fw  = new FileWriter(outFile.getAbsoluteFile(), true); //parameter true to append 
				fw.write("\n------------------------\nCERTIFICATE INTO DATABASE\n------------------------\n");
				fw.write("\nROOT CA ("+String.format("%d", rootEnt.length)+")");
				fw.write("\nINTERMEDIATE CA ("+String.format("%d", intermediateEnt.length)+")");
				fw.write("\nOTHERS ("+String.format("%d", endEnt.length)+")");
				fw.write("\n\nTOTAL CERTIFICATES: "+String.format("%d", nCertListed));

				fw.write("\n//////////////////////////////////////////////////////////////////// ROOT CA:\n");
				for(int i =0; i < rootEnt.length; i++)
					fw.write("\t"+String.format("%d", rootEnt[i].getID())+
						     " "+rootEnt[i].getName()+"\n\t"+rootEnt[i].getSubject()+"\n\n");

				fw.write("\n//////////////////////////////////////////////////////////////////// INTERMEDIATE CA:\n");
				for(int i =0; i < intermediateEnt.length; i++)
					fw.write("\t"+String.format("%d", intermediateEnt[i].getID())+
						     " "+intermediateEnt[i].getName()+"\n\t"+intermediateEnt[i].getSubject()+"\n\n");

				fw.write("\n//////////////////////////////////////////////////////////////////// OTHERS:\n");
				for(int i =0; i < endEnt.length; i++)
					fw.write("\t"+String.format("%d", endEnt[i].getID())+
						     " "+endEnt[i].getName()+"\n\t"+endEnt[i].getSubject()+"\n\n");
				fw.close();
			}//end write in the text file
		}
		catch (CertDBException ex)
		{
			if(logger !=null) logger.error(ex.getMessage(), ex);
			// Logged here, then rethrown unchanged so the caller still sees the original
			// exception.
			throw ex;
		}
		catch (IOException ex)
		{
			if(logger !=null) logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally
		{//close opened object
			// Closes the writer when an exception left it open. Close failures are swallowed so
			// they cannot hide the exception being rethrown.
			if(fw != null)
			try
			{
				fw.close();
			}
			catch(IOException ignored)
			{
			}
		}
		if (logger !=null)
			logger.info(nCertListed + " certificates exported");
		return nCertListed;
	}//listDBCertificates

	/**
	 * Gets the last modified date given a TSL's endpoint.
	 * 
	 * @param TSLUrl url of TSL file.
	 * @param netConf network configuration to be used.
	 * @param logger where to log info about the method.
	 * @return the last update date, or null if unknown or on error.
	 */
	public static Date getLastTSLModifiedDate(
		String TSLUrl,
		NetworkConfig netConf,
		Logger logger
	)
	{//getLastTSLModifiedDate
		try
		{
			//Connect UrlClient to TSL Url, with or without proxy
			UrlClient uClient = new UrlClient (netConf,logger);
			//obtain the date
			Date remoteDate = uClient.getLastModifiedDate(TSLUrl, null);
			// A date equal to the epoch (time 0) means the server gave no date, so null is
			// returned. A null date throws inside this try and also ends in null.
			if (remoteDate.compareTo(new Date(0)) != 0) 
				return remoteDate;
			else 
				return null; 
		}
		catch (Exception ex)
		{
			// Every failure, including network errors, turns into a null return and is never
			// thrown.
			if (logger != null) logger.error(ex.getMessage(), ex);
			return null;
		}
	}//getLastTSLModifiedDate

}//class TSLUtils
