package ciir.umass.edu.tupleflow.link;

import ciir.umass.edu.tupleflow.base.FileName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.evtemex.tupleflow.ArrayInput;
import org.evtemex.tupleflow.ArrayOutput;
import org.evtemex.tupleflow.Order;
import org.evtemex.tupleflow.OrderedWriter;
import org.evtemex.tupleflow.Parameters;
import org.evtemex.tupleflow.Processor;
import org.evtemex.tupleflow.ReaderSource;
import org.evtemex.tupleflow.TupleFlowParameters;
import org.evtemex.tupleflow.TypeReader;

/**
 * Starts the anchor-log pipeline, doing the host's part: ReadAnchorText over each link file, the
 * records of each file sorted by +linkTo +anchor into one run, and all runs merged into
 * ReduceLinkToAnchor, which hands its pairs to WriteAnchorLog.
 *
 * Arguments: link files, and each step's own parameters as --read.KEY[=VALUE],
 * --reduce.KEY[=VALUE] and --write.KEY[=VALUE].
 */
public class BuildAnchorLog
{
	public static void main(String[] args) throws Exception
	{
		HashMap<String, Parameters> steps = new HashMap<String, Parameters>();
		steps.put("read", new Parameters());
		steps.put("reduce", new Parameters());
		steps.put("write", new Parameters());
		ArrayList<String> files = new ArrayList<String>();
		for (String arg : args)
		{
			if (!arg.startsWith("--"))
			{
				files.add(arg);
				continue;
			}
			int dot = arg.indexOf('.');
			int eq = arg.indexOf('=') < 0 ? arg.length() : arg.indexOf('=');
			steps.get(arg.substring(2, dot)).set(arg.substring(dot + 1, eq), eq < arg.length() ? arg.substring(eq + 1) : "");
		}

		TupleFlowParameters writeParameters = new TupleFlowParameters(steps.get("write"));
		ArrayList<String> errors = new ArrayList<String>();
		WriteAnchorLog.verify(writeParameters, errors::add);
		if (!errors.isEmpty())
		{
			errors.forEach(System.err::println);
			System.exit(1);
		}

		ReduceLinkToAnchor reducer = new ReduceLinkToAnchor(new TupleFlowParameters(steps.get("reduce")));
		reducer.processor = new WriteAnchorLog(writeParameters);
		ReadAnchorText reader = new ReadAnchorText(new TupleFlowParameters(steps.get("read")));

		Order<AnchorText> order = new AnchorText().getOrder("+linkTo", "+anchor");
		ArrayList<TypeReader<AnchorText>> runs = new ArrayList<TypeReader<AnchorText>>();
		for (String file : files)
		{
			SortedRun run = new SortedRun(order);
			reader.processor = run;
			reader.process(new FileName(file));
			reader.close();
			runs.add(order.orderedReader(new ArrayInput(new DataInputStream(new BufferedInputStream(new FileInputStream(run.file))))));
		}
		ReaderSource<AnchorText> merged = order.orderedCombiner(runs, true);
		merged.setProcessor(reducer);
		merged.run();
	}

	/**
	 * Takes the records of one file; close sorts them by the order and writes them as one sorted
	 * run into a temporary file.
	 */
	static class SortedRun implements Processor<AnchorText>
	{
		Order<AnchorText> order;
		ArrayList<AnchorText> records = new ArrayList<AnchorText>();
		File file;

		SortedRun(Order<AnchorText> order)
		{
			this.order = order;
		}

		public void process(AnchorText record)
		{
			records.add(record);
		}

		public void close() throws IOException
		{
			records.sort(order.lessThan());
			file = File.createTempFile("anchors", ".run");
			file.deleteOnExit();
			DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			OrderedWriter<AnchorText> writer = order.orderedWriter(new ArrayOutput(stream));
			for (AnchorText record : records)
				writer.process(record);
			writer.close();
			stream.close();
		}
	}
}
