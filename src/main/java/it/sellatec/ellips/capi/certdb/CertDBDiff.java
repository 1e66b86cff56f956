/*
 * Collects the result of comparing two certificate databases in four lists: items added, items
 * removed, and updated items kept as two parallel lists where index i holds the same item before
 * and after the change. Callers fill it through addAdded, addRemove and addUpdated, test it with
 * hasDiff and write a text report with toFile, while reset empties all four lists so the object
 * can be reused. The getters return the field lists themselves, so the sorting that toFile does is
 * visible to anyone holding them.
 */
package it.sellatec.ellips.capi.certdb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CertDBDiff
{
	public ArrayList<CertDBItem> getUpdatedPre() {
		return updatedPre;
	}

	public ArrayList<CertDBItem> getUpdatedPost() {
		return updatedPost;
	}

	public ArrayList<CertDBItem> getAdded() {
		return added;
	}

	public ArrayList<CertDBItem> getRemoved() {
		return removed;
	}

	/**
	 * updatedPre and updatedPost must stay the same length and aligned by index; addUpdated is the
	 * only shown method that adds to them, and it adds one entry to each.
	 */
	private ArrayList<CertDBItem> updatedPre = new ArrayList<CertDBItem>();
	private ArrayList<CertDBItem> updatedPost = new ArrayList<CertDBItem>();
	private ArrayList<CertDBItem> added = new ArrayList<CertDBItem>();
	private ArrayList<CertDBItem> removed = new ArrayList<CertDBItem>();
	
	public void reset()
	{
		updatedPre.clear();
		updatedPost.clear();
		added.clear();
		removed.clear();
	}
	
	public void copy(CertDBDiff d)
	{
		throw new UnsupportedOperationException();
	}
	
	public void addAdded(CertDBItem ci)
	{
		added.add(ci);
	}
	
	public void addRemove(CertDBItem ci)
	{
		removed.add(ci);
	}
	
	/**
	 * Both items are appended together, so they share an index and the report can print them as a
	 * before/after pair.
	 */
	public void addUpdated(CertDBItem cipre, CertDBItem cipost)
	{
		updatedPre.add(cipre);
		updatedPost.add(cipost);
	}
	
	public boolean hasDiff()
	{
		if(added.isEmpty() && removed.isEmpty() && updatedPre.isEmpty() && updatedPost.isEmpty()) return false;
		return true;
	}
	
	/**
	 * Method to extract only the diff into a diff file
	 * @param filepath
	 * @throws IOException
	 * @throws CertDBException
	 */
	public void toFile(File filepath) throws IOException, CertDBException
	{
		toFile(filepath.getAbsolutePath());
	}
	
	/**
	 * Method to extract only the diff into a diff file
	 * @param filepath
	 * @throws IOException
	 * @throws CertDBException
	 */
	public void toFile(String filepath) throws IOException, CertDBException
	{
		// With nothing to report it returns before touching the file, so an older diff file at
		// that path is left in place.
		if(!hasDiff()) return;
		File dbf_old = new File(filepath);
		// The result of delete is not checked; FileWriter then creates or truncates the file
		// either way.
		dbf_old.delete(); // removing the previous diff file
		BufferedWriter diffBW = null;
		try
		{
			diffBW = new BufferedWriter(new FileWriter(dbf_old)); 
			diffBW.write("CDB DIFFERENCE\n\n");
			diffBW.write("--------------\n");
			diffBW.write(String.format("ADDED (%d)\n",added.size()));
			diffBW.write("--------------\n");
			// Sorting works on the field list itself, so getAdded returns the sorted order after
			// this call.
			Collections.sort(added,CertDBItem.getCompByName());
			for(int i=0;i<added.size();i++)
			{
				diffBW.write(String.format("added: %s",added.get(i).toString()));
				diffBW.write("- - - \n");
			}
			diffBW.write("\n--------------\n");
			diffBW.write(String.format("REMOVED (%d)\n",removed.size()));
			diffBW.write("--------------\n");
			Collections.sort(removed,CertDBItem.getCompByName());
			for(int i=0;i<removed.size();i++)
			{
				diffBW.write(String.format("removed: %s",removed.get(i).toString()));
				diffBW.write("- - - \n");
			}
			diffBW.write("\n--------------\n");
			diffBW.write(String.format("UPDATED (%d)\n",updatedPre.size()));
			diffBW.write("--------------\n");
			// Sorts a list of indices by the name of each pre item, then rewrites both field lists
			// from these copies using that one order, which keeps pairs together. For example, pre
			// names [C, A, B] give order [1, 2, 0], so updatedPre becomes [A, B, C] and
			// updatedPost takes post entries 1, 2 and 0.
			final ArrayList<CertDBItem> pre = new ArrayList<CertDBItem>(updatedPre);
			final ArrayList<CertDBItem> post = new ArrayList<CertDBItem>(updatedPost);
			final Comparator<? super CertDBItem> byName = CertDBItem.getCompByName();
			ArrayList<Integer> order = new ArrayList<Integer>();
			for(int i=0;i<pre.size();i++) order.add(i);
			Collections.sort(order,new Comparator<Integer>() {
				public int compare(Integer a, Integer b) { return byName.compare(pre.get(a), pre.get(b)); }
			});
			for(int i=0;i<order.size();i++)
			{
				updatedPre.set(i, pre.get(order.get(i)));
				// set(i) needs updatedPost to have at least as many entries as updatedPre.
				updatedPost.set(i, post.get(order.get(i)));
			}
			for(int i=0;i<updatedPre.size();i++)
			{
				diffBW.write(String.format("updated pre: %s",updatedPre.get(i).toString()));
				diffBW.write(String.format("updated post: %s",updatedPost.get(i).toString()));
				diffBW.write("- - - \n");
			}
			// Closing inside the try and then nulling the writer tells the finally block that the
			// close already happened, and any error from this close reaches the caller.
			diffBW.close();
			diffBW = null;
		}
		finally
		{
			if(diffBW != null)
			{
				// Reached only after an earlier error; a failure while closing here is swallowed,
				// but that earlier error still reaches the caller.
				try{ diffBW.close(); }catch(IOException e){};
			}
		}
	}
}
