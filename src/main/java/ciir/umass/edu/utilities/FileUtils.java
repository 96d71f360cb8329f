package ciir.umass.edu.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

public class FileUtils {
	/**
	 * Unpacks the gzip file gz to dir/name. Returns 0 when gz is not in gzip format, else the
	 * number of files unpacked (1).
	 */
	public static int gunzipFile(File gz, File dir, String name) throws IOException
	{
		dir.mkdirs();
		try (InputStream in = new GZIPInputStream(new FileInputStream(gz));
			OutputStream out = new FileOutputStream(new File(dir, name)))
		{
			in.transferTo(out);
			return 1;
		}
		catch (ZipException ex)
		{
			return 0;
		}
	}
}
