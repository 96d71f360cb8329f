package ciir.umass.edu.tupleflow.base;

/**
 * The name of one input file, as a record that steps pass on.
 */
public class FileName {
	public String filename;

	public FileName() {
	}

	public FileName(String filename) {
		this.filename = filename;
	}
}
