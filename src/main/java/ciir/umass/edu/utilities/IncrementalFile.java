package ciir.umass.edu.utilities;

import java.io.File;

/**
 * A numbered series of files prefix0, prefix1, ... in one folder.
 */
public class IncrementalFile {
	private String prefix;
	private String directory;
	private int number = 0;

	/**
	 * Makes the folder path if it does not exist yet.
	 */
	public IncrementalFile(String prefix, String path)
	{
		this.prefix = prefix;
		new File(path).mkdirs();
		directory = path.endsWith(File.separator) ? path : path + File.separator;
	}

	/**
	 * The folder of the series, with a trailing separator.
	 */
	public String getDirectory()
	{
		return directory;
	}

	/**
	 * The current file of the series: its full path when fullPath is true, else its name.
	 */
	public String get(boolean fullPath)
	{
		return (fullPath ? directory : "") + prefix + number;
	}

	/**
	 * Moves to the next file of the series.
	 */
	public void increase()
	{
		number++;
	}
}
