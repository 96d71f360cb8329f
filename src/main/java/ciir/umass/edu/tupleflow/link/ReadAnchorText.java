/*
 * Turns raw link-record files into a stream of AnchorText tuples, one per record that passes the
 * filters. The constructor reads the switches and loads up to two optional stop lists. process
 * optionally gunzips each input into the temp directory, then reads it line by line. Each line is
 * lowercased and must split into exactly four tab fields: source URL, target URL, anchor and
 * count. Bad records are logged and skipped without ending the file, while a failure opening or
 * reading the file is logged and rethrown.
 */
package ciir.umass.edu.tupleflow.link;

import ciir.umass.edu.tupleflow.base.FileName;
import ciir.umass.edu.utilities.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.evtemex.tupleflow.execution.Verified;

@Verified
@InputClass(className = "ciir.umass.edu.tupleflow.base.FileName")
@OutputClass(className = "ciir.umass.edu.tupleflow.link.AnchorText")
public class ReadAnchorText extends StandardStep<FileName, AnchorText> {
	TupleFlowParameters parameters = null;
	private boolean compress = false;
	private String tmpDir = "";
	private boolean externalOnly = false;
	
	/**
	 * Used as a set: only the presence of a key is checked, and the stored value is always 1.
	 */
	private Hashtable<String, Integer> anchorWhole = null;
	private List<String> anchorContains = null;
	
	public ReadAnchorText(TupleFlowParameters parameters)  throws IOException
	{
		this.parameters = parameters;
		
		if (parameters.getXML().containsKey("compress"))
		{
			compress = true;
			tmpDir = parameters.getXML().get("tmp");
			// Forces a trailing slash so that tmpDir + name forms a path, e.g. "/scratch" becomes
			// "/scratch/".
			if (tmpDir.charAt(tmpDir.length() - 1) != '/')
				tmpDir += "/";
		}
		
		if (parameters.getXML().containsKey("external"))
		{
			externalOnly = true;
			System.out.println("EXTERNAL LINKS ONLY.");
		}
		
		if (parameters.getXML().containsKey("stop-whole"))
		{
			anchorWhole = new Hashtable<String, Integer>();
			getLines(parameters.getXML().get("stop-whole"), anchorWhole);
			System.out.println("stop-whole file loaded. Size = " + anchorWhole.size());
		}
		if (parameters.getXML().containsKey("stop-contain"))
		{
			anchorContains = new ArrayList<String>();
			getLines(parameters.getXML().get("stop-contain"), anchorContains);
			System.out.println("stop-contain file loaded. Size = " + anchorContains.size());
		}
	}
	
	@Override
	public void process(FileName obj) throws IOException
	{
    	String line = "";
    	String filename = obj.filename;
    	
    	System.out.println(filename);
    	
		try 
    	{
    		if (compress)
    		{
    			File zippedFile = new File(filename);
    			String zippedName = zippedFile.getName();
    			// Drops the last three characters, taking them as the ".gz" suffix: "links.gz"
    			// unpacks as "links".
    			String unzippedName = zippedName.substring(0, zippedName.length()-3);
    			int r = FileUtils.gunzipFile(zippedFile, new File(tmpDir), unzippedName);
    			// A zero result is treated as a failed unpack, and the whole input file is
    			// skipped.
    			if (r == 0)
    			{
    				System.out.println(filename + " is not a zip file!");
    				return;
    			}
    			// From here on the unpacked copy is read; it is deleted once reading ends.
    			filename = this.tmpDir + unzippedName;
    		}
    		
    		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "ASCII"));
    		System.out.println(filename);
    		while ((line = in.readLine()) != null) 
    		{
    			line = line.trim();
    			if (line.length() == 0)
    				continue;
				// Lowercasing matches the stop lists, which getLines also lowercases, and makes
				// the later host comparison case-insensitive anyway.
				line = line.toLowerCase();
    			
    			try
    			{
    				String[] s = line.split("\t");
    				// Lines with any other field count are dropped quietly, e.g. "a\tb\tc" or a
    				// line with a fifth field.
    				if (s.length != 4)
    					continue;
    				
					// getDomain yields "" for an unparsable URL, so a source without a host is
					// dropped by the check below.
					String linkTo_domain = getDomain(s[1]);
					String linkFrom_domain = getDomain(s[0]);
					
    				// Drops records whose source has no host, or whose target holds ^, ! or a
    				// double quote; in external mode it also drops same-host links, e.g. two URLs
    				// on one host.
    				if (
					(linkFrom_domain.equals(""))
						||
					(s[1].contains("^") || s[1].contains("!") || 
							(s[1].indexOf("\"") !=-1) )
						||
					(externalOnly && linkTo_domain.compareToIgnoreCase(linkFrom_domain) == 0) //external only...
					)
    					continue;

    				// Single-character anchors are discarded.
    				if (s[2].length() == 1)
    					continue;

    				boolean flag = false;
    				if (anchorContains != null)
    				{
	    				// Stops at the first stop-contain entry found anywhere inside the anchor.
	    				for(int i=0;i<anchorContains.size() && flag == false;i++)
	    				{
	    					if (s[2].contains(anchorContains.get(i)))
	    						flag = true;
	    				}
    				}
    				if (flag)
    					continue;
    				// stop-whole matches only the entire anchor, unlike the substring test above.
    				if (anchorWhole != null && anchorWhole.get(s[2]) != null)
    					continue;
    				
    				// A count that is not a valid long throws here, and the inner catch then
    				// prints the line and moves on.
    				super.processor.process(new AnchorText(s[2].trim(), s[1].trim(), Long.parseLong(s[3]), s[0]));
    			}
    			catch(Exception ex2)
    			{
    				System.out.println(ex2.toString());
    				System.out.println(line);
    			}
    		}         
    		in.close();
    		if (compress)
    			(new File(filename)).delete();
    	} 
    	catch(Exception ex)
    	{
    	    // Logs, then rethrows so the framework sees the failure.
    	    System.out.println(ex.toString());
    	    throw ex;
    	}
    }
	private String getDomain(String url)
	{
		String host = "";
		try
		{
			host = new URL(url).getHost();
		}
		catch(Exception ex)
		{
		}
		return host;
	}
	private void getLines(String filename, Hashtable<String, Integer> lines) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "ASCII"));
		String new_line;
		while ((new_line = in.readLine()) != null)
		{
	        new_line = new_line.trim();
	        if (new_line.length() == 0)
	        	continue;
	        if (new_line.startsWith("##") == false)
	        {
	        	new_line = new_line.toLowerCase();
	        	lines.put(new_line, 1);
	        }
		}            
		in.close();
	}
	private void getLines(String filename, List<String> lines) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "ASCII"));
		String new_line;
		while ((new_line = in.readLine()) != null)
		{
	        new_line = new_line.trim();
	        if (new_line.length() == 0)
	        	continue;
	        if (new_line.startsWith("##") == false)
	        {
	        	new_line = new_line.toLowerCase();
	        	lines.add(new_line);
	        }
		}            
		in.close();
	} 
}
