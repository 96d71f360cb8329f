/*
 * Merges AnchorText tuples, sorted by target link and then anchor, into one tuple per distinct
 * (link, anchor) pair with the frequencies summed. Each pair stays pending in the current* fields
 * until a different pair arrives, and only then is it passed downstream. close emits the last
 * pending pair and then closes downstream. When opened with fprefix and path, it also writes an
 * index summary of unique links and total frequency. The constructor needs either filename, or
 * both fprefix and path; otherwise it throws.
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
import org.evtemex.tupleflow.OutputClass;
import org.evtemex.tupleflow.StandardStep;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.evtemex.tupleflow.execution.Verified;

@Verified
@InputClass(className = "ciir.umass.edu.tupleflow.link.AnchorText", order = { "+linkTo", "+anchor" })
@OutputClass(className = "ciir.umass.edu.tupleflow.link.AnchorText")
public class ReduceLinkToAnchor extends StandardStep<AnchorText, AnchorText> 
{
	public BufferedWriter out = null;
	public BufferedWriter outIdx = null;
	public long numEntry = 25000000L;
	public boolean compress = false;
	private IncrementalFile inc = null;
	public String currentLink = "";
	public String currentAnchor = "";
	public long currentFreq = 0;
	
	// Counts distinct target links. It starts at 1 for the first link and relies on the sort order
	// so that each link appears as one contiguous run.
	long lid = 1;
	long totalLinkToCount = 0;
	
	public ReduceLinkToAnchor(TupleFlowParameters parameter) throws IOException
	{
		lid = 1;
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
				// The index summary goes to index.txt in the IncrementalFile directory.
				outIdx = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(inc.getDirectory() + "index.txt"), "ASCII"));
				if (!parameter.getXML().containsKey("compress"))
			    	out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(inc.get(true)), "ASCII"));
			    else
			    {
			    	// In compressed mode the file name gets a ".gz" suffix.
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
			numEntry = Long.parseLong(parameter.getXML().get("epf"));
		}
    	
    	System.out.println("[ReduceLinkToAnchor.Begin]");
	}
	@Override
	public void process(AnchorText at) throws IOException 
	{
		// Counts every incoming frequency, merged or not, for the "Link/Anchor Pairs" total.
		totalLinkToCount += at.freq;
		
		// A repeat of the pending pair only adds to it, e.g. (x, "home", 2) then (x, "home", 3)
		// leaves a pending frequency of 5.
		if (currentLink.compareTo(at.linkTo) == 0 &&
			currentAnchor.compareTo(at.anchor) == 0)
		{
			currentFreq += at.freq;
			return;
		}
		// An empty currentLink means nothing is pending yet, which is true only before the first
		// tuple.
		if (currentLink.compareTo("") != 0)
		{
			super.processor.process(new AnchorText(currentAnchor, currentLink, currentFreq, ""));
			// lid rises only when the link changes: (a,x), (a,y), (b,x) give lid 2.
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
	   	// The last pair is still pending when input ends and is only emitted here; without input none is.
	   	if (currentLink.compareTo("") != 0)
	   		super.processor.process(new AnchorText(currentAnchor, currentLink, currentFreq, ""));
		super.processor.close();
		out.close();
		if (outIdx != null)
		{
			// Reports 0 when no input arrived, since lid starts at 1.
			outIdx.write("Unique Link Count = " + (currentLink.compareTo("") != 0 ? lid : 0));
			outIdx.newLine();
			outIdx.write("Link/Anchor Pairs = " + totalLinkToCount);
			outIdx.newLine();
			
			outIdx.close();
		}
		System.out.println("[Done.]");
	}
}
