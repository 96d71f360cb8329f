/*
 * Merges AnchorText tuples, sorted by target link and then anchor, into one line per distinct
 * pair, written as "link\tanchor\tfrequency". Like the reducer, it holds the current pair pending
 * and writes it only when a different pair arrives or in close. In fprefix/path mode the output
 * rolls over to a new IncrementalFile file after every numEntry lines, using the same compression
 * setting. close writes the last pair and then the index summary.
 */
package ciir.umass.edu.tupleflow.link;

import ciir.umass.edu.utilities.IncrementalFile;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

import org.evtemex.tupleflow.InputClass;
import org.evtemex.tupleflow.Processor;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.evtemex.tupleflow.execution.ErrorHandler;

@InputClass(className = "ciir.umass.edu.tupleflow.link.AnchorText", order = { "+linkTo", "+anchor" })
public class WriteAnchorLog implements Processor<AnchorText>
{
	public BufferedWriter out;
	public BufferedWriter outIdx = null;
	public long numEntry = 25000000L;
	public boolean compress = false;
	private IncrementalFile inc = null;
	public String currentLink = "";
	public String currentAnchor = "";
	public long currentFreq = 0;
	
	// Distinct target links, counted the same way as in ReduceLinkToAnchor; it relies on the input
	// being grouped by link.
	long lid = 1;
	long totalLinkToCount = 0;
	// Lines written to the current output file since it was opened.
	private long savedEntry = 0;
	
	public WriteAnchorLog(TupleFlowParameters parameter) throws IOException
	{
		if (parameter.getXML().containsKey("filename"))
		{
			String fname = parameter.getXML().get("filename");
			out = new BufferedWriter(new FileWriter(fname));
		}
		else
		{
			if (parameter.getXML().containsKey("fprefix") && parameter.getXML().containsKey("path"))
			{
				inc = new IncrementalFile(parameter.getXML().get("fprefix"), parameter.getXML().get("path"));
				outIdx = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(inc.getDirectory() + "index.txt"), "ASCII"));
				if (!parameter.getXML().containsKey("compress"))
			    	out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(inc.get(true)), "ASCII"));
			    else
			    {
			    	GZIPOutputStream outz = new GZIPOutputStream(new FileOutputStream(inc.get(true) + ".gz"));
			    	out = new BufferedWriter(new OutputStreamWriter(outz, "ASCII") );
			    	compress = true;
			    }
			}
		    else
		    	throw new IOException("Missing filename!");
		}
		
    	if (parameter.getXML().containsKey("epf"))
		{
			// epf sets the lines-per-file limit; without it the default of 25,000,000 applies.
			numEntry = Long.parseLong(parameter.getXML().get("epf"));
		}
    	
    	System.out.println("[WriteAnchorLog.Begin]");
	}
	@Override
	public void process(AnchorText at) throws IOException
	{
		totalLinkToCount += at.freq;
		
		if (currentLink.compareTo(at.linkTo) == 0 &&
			currentAnchor.compareTo(at.anchor) == 0)
		{
			currentFreq += at.freq;
			return;
		}
		if (currentLink.compareTo("") != 0)
		{
			// Writes the previous pair, which is now complete because the incoming tuple differs
			// from it.
			out.write(currentLink + "\t" + currentAnchor + "\t" + currentFreq);
			out.newLine();
			savedEntry++;

			// Rollover happens only in incremental mode. With epf = 2, writing the second line
			// closes the file and opens the next one. A single filename never rolls over.
			if (inc != null && savedEntry >= numEntry)
			{
				out.close();
				// The next file is opened at the path that inc gives after increase, so earlier
				// files are not overwritten.
				inc.increase();
				// Follows the compression choice made in the constructor, so every file in the
				// series has the same format.
				if (!compress)
			    	out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(inc.get(true)), "ASCII"));
				else
				{
			    	GZIPOutputStream outz = new GZIPOutputStream(new FileOutputStream(inc.get(true) + ".gz"));
			    	out = new BufferedWriter(new OutputStreamWriter(outz, "ASCII") );
				}
				savedEntry = 0;
			}

			if (currentLink.compareTo(at.linkTo) != 0)
				lid++;
		}

		currentLink = at.linkTo;
		currentAnchor = at.anchor;
		currentFreq = at.freq;
	}
	@Override
	public void close() throws IOException 
	{		
   		// Flushes the final pending pair, which process never writes; none is pending without input.
   		if (currentLink.compareTo("") != 0)
   		{
   			// This write does not count toward savedEntry. savedEntry is always below numEntry
   			// after process, so the last file never goes over the limit.
   			out.write(currentLink + "\t" + currentAnchor + "\t" + currentFreq);
   			out.newLine();
   		}
		out.close();
		if (outIdx != null)
		{
			// Reports 0 for empty input, because lid starts at 1.
			outIdx.write("Unique Link Count = " + (currentLink.compareTo("") != 0 ? lid : 0));
			outIdx.newLine();
			outIdx.write("Link/Anchor Pairs = " + totalLinkToCount);
			outIdx.newLine();
			
			outIdx.close();
		}
		System.out.println("[Done]");
	}
	// Performs no checks, so missing or bad parameters show up only when the constructor runs.
	static public void verify(TupleFlowParameters parameters, ErrorHandler handler) 
	{
	}
}
